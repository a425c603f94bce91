/*
 * Settings form for a MyStrom gateway built on the shared network settings view. In create mode it
 * adds a checkbox, checked by default, that makes onConfirm also create and store a power switch
 * device bound to the gateway. The hidden button opens a picker restricted to MyStrom gateways
 * that copies a discovered device's MAC and the default port into the form.
 */
package ch.cec.ircontrol.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class MyStromGatewayEditor extends NetworkSettingsView
{

	/**
	 * Mirrors the checkbox and is read only by onConfirm; it becomes true only when bind runs in
	 * create mode.
	 */
	private boolean generateDefinition = false;
	private MyStromGateway myStromGateway;
	public MyStromGatewayEditor(NetworkGateway gateway) 
	{
		super(gateway);
		myStromGateway = (MyStromGateway) gateway;
	}
	
	/**
	 * Creates a PowerSwitchDevice using the gateway's id as both its gateway id and its own id,
	 * saves it, registers it with SetupDataManager and writes the device list.
	 */
	private void detectNetworkName()
	{
		PowerSwitchDevice powerDevice = new PowerSwitchDevice();
		powerDevice.setGatewayId(getGateway().getGatewayId());
		powerDevice.setId(getGateway().getGatewayId());
	
		powerDevice.save();
		SetupDataManager.getInstance().addDevice(powerDevice);
		SetupDataManager.getInstance().saveDevicesAndDelete();
	}
	
	@Override
	public void onConfirm()
	{
		super.onConfirm();
		// Runs after super.onConfirm, so the device is created only once the form's own confirm
		// handling has completed.
		if (generateDefinition)
		{
			detectNetworkName();
		}
	}

	@Override
	public void bind(FormBuilder builder)
	{
		super.bind(builder);
		if (SetupMode.create.equals(getEditState()))
		{
			builder.nextColumn();
			// Set before the box is checked below, so the flag matches the default even without a
			// change callback.
			generateDefinition = true;
			int offset = builder.getCurrentOffset();
			CheckableButton generateDefinitionChecker = builder.addCheckBox();
			generateDefinitionChecker.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					generateDefinition = isChecked;
				}
			});
			
			builder.addLabel("generate a device definition", offset + DisplayScaler.scaleValue(50), 360);
			generateDefinitionChecker.setChecked(true);
		}
		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{
				final Activity currentActivity = IRControlApplication.getCurrentActivity();
				DialogActivity.show(new GatewaySelectDialog(currentActivity, 600, 200)
				{
					@Override
					public void onConfirm()
					{
						if (getSelectedGateway() instanceof DiscoveredDevice)
						{
							DiscoveredDevice discovered = (DiscoveredDevice) getSelectedGateway();
							// The discovered device id is passed to the scanner's MAC lookup as an
							// IP address, and the port field is reset to the default 80.
							getMacField().setText(NetworkScanner.getInstance().getMacForIp(discovered.getDeviceId()));
							getPortField().setText(Integer.toString(MyStromGateway.getDefaultPort()));
						}
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout panel, Object content)
					{
						super.fillContent(panel, content);
						loadGateways(myStromGateway.getClass());
					}
				}, null);
			}
		});
		// Runs in every edit state, so bind always ends with the port field at the default port,
		// overwriting any value set by super.bind.
		getPortField().setText(Integer.toString(MyStromGateway.getDefaultPort()));
	}

}
