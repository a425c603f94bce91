package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.commands.SyncStatus;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;

import java.util.HashMap;
import java.util.Iterator;

public class BluesoundDiscovery implements PropertyProvider, Receiver {

    /**
     * The shared instance: created lazily by getInstance and set back to null by reset.
     */
    private static BluesoundDiscovery instance;  
    
    /**
     * Found gateways keyed by their id, filled by receive; a later reply for the same id replaces
     * the earlier object.
     */
    private HashMap<String, BluesoundGateway> devices = new HashMap<String, BluesoundGateway>();      
    
    private BluesoundDiscovery()
    {
      
    }    
    
    public static BluesoundDiscovery getInstance()
    {
        // Locking on the class makes creation and the first broadcast happen once, even when
        // several threads call this at the same time.
        synchronized(BluesoundDiscovery.class)
        {
            if (instance==null) {
                instance=new BluesoundDiscovery();
                // The broadcast starts as soon as the instance exists, so any caller of
                // getInstance starts discovery.
                instance.sendDiscoveryBroadcast();
            }
        }
        return instance;    
    }
    
    public static void reset()
    {
        // Clearing the map as well as dropping the instance empties the registry for callers that
        // still hold the old instance.
        if (instance != null) {
            instance.devices.clear();
            instance = null;
        }
    }
    
    
    private void sendDiscoveryBroadcast()
    {
        byte[] bytes;
        bytes=new byte[]{6 ,76, 83, 68, 80, 1, 5, 81, 1, (byte)0xff, (byte)0xff };          
        // Uses the same port as the new broadcast below and runs before it starts.
        Broadcast.killBroadcast(11430);                
        synchronized (this) {            
            // Passing this as the receiver sends each reply to receive.
            Broadcast b = new Broadcast(this);
            b.enableResend();
            b.broadcastBytes(bytes, "255.255.255.255", 11430, "0.0.0.0");              
        }
    }  
    
    @Override
    public PropertyDescriptor[] getProperties() {
        return new PropertyDescriptor[]{
            new PropertyDescriptor(PropertyDescriptor.SenderType.System, "BluesoundNetwork", "Network", PropertyDescriptor.ValueType.String, "broadcastresult")
        };
    }

    
    public BluesoundGateway findByName(String lookupName)
    {
        for (Iterator<BluesoundGateway> it=devices.values().iterator(); it.hasNext(); ) {
            BluesoundGateway device=it.next();
            // Despite the method name, the lookup compares against the MAC address and ignores
            // case, so "AA:BB" finds a device with "aa:bb"; a null lookupName or a device without
            // a MAC never matches, and the result is null when nothing matches.
            if ((lookupName!=null) && (device.getMacAddress()!=null) && (device.getMacAddress().toLowerCase().equals(lookupName.toLowerCase()))) return device;
        }
        return null;
    }   
        
    
    @Override
    public void receive(Object data) {
       
         try {   
             
                // Data that is not a DiscoveredDevice throws here, and the catch below logs it.
                DiscoveredDevice dd=(DiscoveredDevice)data;
                SyncStatus status=new SyncStatus();
                BluesoundGateway newDevice=new BluesoundGateway(dd.getDeviceId());                
                newDevice.setNetName(dd.getName());
                // The reply is used only if the gateway's status was parsed; otherwise it is
                // dropped without a log entry.
                newDevice.accept(status);
                if (status.isParsed()) {                    
                    String macAddress=status.getAttribute("mac");
                    // Records which device id the MAC belongs to in the network scanner.
                    NetworkScanner.getInstance().putMacAddress(macAddress, dd.getDeviceId());
                    if (macAddress!=null) {
                        // Logs only the first reply for an id; repeat replies still replace the
                        // stored gateway and fire the event again.
                        if (devices.get(newDevice.getId())==null) Log.logInfo("Bluesound Gateway detected at ip "+dd.getDeviceId(), LogCategory.GATEWAYCOMM);                                      
                        devices.put(newDevice.getId(), newDevice);
                        // The event value is the MAC and the extra is the gateway; a listener
                        // reads the gateway from the extra.
                        EventDispatcher.fire(new Event("Network", "broadcastresult", macAddress, newDevice));
                    }
                    else Log.logError("Error while find mac adress for device "+dd.getDeviceId(), LogCategory.GATEWAYCOMM);                               
                }
                
         }
         catch(Exception ex) {
             Log.logErrorWithCause("Error while processing broadcast result", LogCategory.NETWORK, ex);
         }

    }
    
    public void rescan()
    {
        sendDiscoveryBroadcast();
    }      
    
    
    public BluesoundGateway[] getDevices(){
        // Returns a new array, so later changes to the map do not show up in it.
        return devices.values().toArray(new BluesoundGateway[0]);
    }
         
}
