/*
 * Sends infrared keys to Sony devices through the IrManager library. initialize activates the
 * manager; once the activation callback fires, the registered devices are stored by instance id,
 * the gateway is marked active and registerIfOnline is called. execute casts to the Sony device
 * and command types and sends the key once, or in a repeating loop for long-press and repeat
 * commands. isNetworkAvailable, isActive and getExtraAddress all depend on state filled by that
 * callback.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SonyCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.IrManager;
import com.sony.remotecontrol.ir.IrManagerFactory;
import com.sony.remotecontrol.ir.Key;
import com.sony.remotecontrol.ir.Status;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/*
 * With this Gateway Sony IR Devices may be controlled 
 */
public class SonyIrGateway extends Gateway {

    /**
     * Keyed by each device's instance id as a decimal string, the same form DeviceInfo uses.
     */
    private HashMap<String, Device> devices = new HashMap<String, Device>();
    private IrManager manager;
    /**
     * Stays false until onActivated runs; isNetworkAvailable returns it.
     */
    private boolean activated = false;

    public SonyIrGateway() {  }
	
	public SonyIrGateway( Node node ) {
		super(node);
	}

	private void sendCommand( SonyIrDevice irDevice, SonyCommand command )
    {
    	String deviceId = irDevice.getDeviceName();
        final Key key = irDevice.getKey(command.getSonyKey());
        Device sonyDevice = irDevice.getSonyDevice();
        if ( sonyDevice == null )
        {
            Log.logError( "Sony Device could not bee detected." , LogCategory.CONFIGURATION);
            return;
        }
        
    	if ( key == null )
    		Log.logError( "Sony key " + command.getSonyKey() + " not found on Device " + deviceId, LogCategory.CONFIGURATION );

    	// The loop runs until the command reports completion or 200 rounds of 100 ms, about 20
    	// seconds, have passed.
    	if ( command.isLongPress() || command.isRepeat() )
	    {
			Log.logDebug( "Start Volume Timing", LogCategory.GATEWAYCOMM );
			
		    int count = 0;
	    	while ( !command.isComplete() & count < 200  )
	    	{
			    // Only long-press or inverted commands send the key in each round; a repeat
			    // command that is neither just waits here.
			    if ( ( command.isLongPress() || command.isInverted() ) && sonyDevice.sendKey(key) )
					Log.logDebug( "Process command " + command.getCommandId() + " (" + command.getSonyKey() + ") to Sony Device " + getGatewayId() + " (" + deviceId + ")", LogCategory.GATEWAYCOMM );
	
			    count++;
	
	    		try {
	    			// An interrupted sleep is ignored and the loop goes on.
	    			Thread.sleep(100);
	    		} catch (Exception ex ) {}
	    	}
			Log.logDebug( "Send Volume Timing", LogCategory.GATEWAYCOMM );
	    }
	    else
	    {
	    	// A single send; success and failure are both logged at debug level.
	    	if ( sonyDevice.sendKey(key) )
	    		Log.logDebug( "Process command " + command.getCommandId() + " (" + command.getSonyKey() + ") to Sony Device " + getGatewayId() + " (" + deviceId + ")", LogCategory.GATEWAYCOMM );
	    	else
	    		Log.logDebug( "Error while processing command " + command.getCommandId() + " (" + command.getSonyKey() + ") to Sony Device " + getGatewayId() + " (" + deviceId + ")", LogCategory.GATEWAYCOMM );
	    }
    }
    

	@Override
	public String getTypeName() {
		return "Sony IR Gateway";
	}
	
	public Device getDevice( String id )
	{
		return devices.get( id );
	}

	@Override
    public void initialize()
    {

    	// Activation is asynchronous: devices and activated are only set once onActivated is
    	// called.
    	manager = IrManagerFactory.getNewInstance();
        manager.activate(MainActivity.getAppContext(), new IrManager.Listener() {
			@Override
			public void onError(Status error) {
				Log.logError("Error on Sony IR System " + error, LogCategory.GATEWAYCOMM);

			}

			@Override
			public void onActivated(IrManager irManager) {

				Log.logInfo( "Sony Gateway " + getGatewayId() + " activated", LogCategory.GATEWAYCOMM );
				
                for (Device device : irManager.getRegisteredDevices()) {
                	devices.put( Integer.toString(device.getInstanceId()), device);
    				Log.logDebug( "Sony Device " + device.getDeviceName() + " detected", LogCategory.GATEWAYCOMM );
                }
                
                // Set before registerIfOnline, so isNetworkAvailable already returns true during
                // that call.
                activated = true;
                
                SonyIrGateway.this.registerIfOnline();
			}

			// Devices registered or removed after activation do not change the devices map.
			@Override
			public void onDeviceUnregistered(Device arg0) {
				
			}

			@Override
			public void onDeviceRegistered(Device arg0) {
				
			}

			@Override
			public void onDeviceAttributeChanged(Device arg0) {
				
			}
		});
        
    }

	@Override
	public void execute(Device2 device, Command command) {

			// A device or command of another type throws ClassCastException here.
			sendCommand( (SonyIrDevice)device, (SonyCommand)command );
		
	}


	public class DeviceInfo {
		
		private String manufacturer;
		private String name;
		private String id;
		
		public DeviceInfo( String manufacturer, String name, int id )
		{
			this.manufacturer = manufacturer;
			this.name = name;
			this.id = Integer.toString(id);
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}

		
	}


	/**
	 * Lists every device found at activation; empty before activation.
	 */
	public DeviceInfo[] isActive() {

		ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
		
		for ( Device device : devices.values() )
		{
			result.add( new DeviceInfo( device.getManufacturerName(), device.getDeviceName(), device.getInstanceId() ) );
		}
		
		return result.toArray( new DeviceInfo[result.size()] );
	}


	@Override
	public boolean isNetworkAvailable() {
		return activated;
	}


	@Override
	public String getNetworkName() {
		return null;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.transmit;
	}
	
	@Override
	public boolean equals( Object other )
	{
		if ( other instanceof SonyIrGateway )
		{
			// Every SonyIrGateway equals every other one.
			return true; // only one SonyGateway allowed
		}
		else
			return super.equals(other);
	}

	@Override
	public String getXmlType() {
		return "SonyInfrared";
	}


	@Override
	public EditableItem getEditItem() {
		return new SonyIrGatewayEditor( this );
	}

	@Override
	public String getExtraAddress() 
	{
		// For example, two detected devices give "2 Devices"; with none the result is null.
		DeviceInfo[] devices = isActive();
		if ( devices != null && devices.length > 0 )
			return devices.length + " Devices";
		
		return null;
	}

}
