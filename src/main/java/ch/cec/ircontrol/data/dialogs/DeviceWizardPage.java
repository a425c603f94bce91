/*
 * Wizard step that registers one device from an import archive. The constructor looks up the
 * template device by the item's "id", isSkippable resolves that device's gateway, and install
 * creates or reuses a device bound to the gateway and adds it to the setup data. For "IR" items a
 * new device of the gateway's matching class is built. Its commands are copied from the template,
 * except with a HarmonyGateway, where they are fetched for the device id the user typed or picked.
 * The page counts as complete only while that id field is non-empty. The gateway field is set only
 * in isSkippable, so that call must come before the picker button is used.
 */
package ch.cec.ircontrol.data.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.data.dialogs.ImportArchive.ImportItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyDevicePicker;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class DeviceWizardPage extends WizardPage{

	/**
	 * Template device found in ContentStore by the item's "id". It is null when the lookup fails,
	 * and the failure is logged.
	 */
	private Device2 device;
	/**
	 * Gateway of the template device, set in isSkippable and read by the picker button.
	 */
	private Gateway gateway;
	private FormBuilder idForm;
	/**
	 * Holds the HarmonyGateway device id; its content alone decides whether the page is complete.
	 */
	private TextView harmonyIdField;
	
	/**
	 * buildView adds the item's title and text first, then buildForm appends the id section below
	 * them.
	 */
	public void buildPage(){
		buildView();
		buildForm();
	}
	
	private void buildForm(){
		idForm=new FormBuilder(this,4);
		idForm.addVerticalSpace(10);
		idForm.setTextSize(DisplayScaler.toScaledFloat(26));
		idForm.setStartOffset(DisplayScaler.scaleValue(20));
		// Four columns with a 600-unit first column let the headline labels span the row. The id
		// row later switches to three columns of 170/220/66 for label, input and picker button.
		idForm.setColumnWidths(new int[]{DisplayScaler.scaleValue(600),DisplayScaler.scaleValue(1)
							,DisplayScaler.scaleValue(1),DisplayScaler.scaleValue(1)});
		idForm.addLabel("Enter Device Configuration");
		idForm.newRow();
		idForm.setTextSize(DisplayScaler.toScaledFloat(18));
		idForm.addLabel("Enter an ID for the device registration (for example \"cdplayer\" or \"tv\").").setMaxLines(2);
		idForm.newRow();
		idForm.addLabel("To control a device with your Harmony Hub, you have first to configure it in the Harmony " +
				"App.").setLines(2);
	
		idForm.addVerticalSpace(DisplayScaler.scaleValue(60));
		idForm.setColumnWidths(new int[]{DisplayScaler.scaleValue(170),DisplayScaler.scaleValue(220)
				,DisplayScaler.scaleValue(66)});
		idForm.addLabel("Harmony Device ID");
		harmonyIdField=idForm.addTextInput("");
		idForm.setFieldBackground(harmonyIdField, true);
		// Opens a HarmonyDevicePicker and loads the hub's device list in the background. On
		// confirm, the chosen device's "id" is written into the id field and idForm.refresh is
		// called.
		idForm.addImageButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
		    	gateway.getGatewayId();
		    	final HarmonyGateway harmonyGateway=(HarmonyGateway)gateway;
		    	if (harmonyGateway==null) return;
				Activity activity=IRControlApplication.getCurrentActivity();
				final HarmonyDevicePicker picker=new HarmonyDevicePicker(activity,DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(200),
										DisplayScaler.scaleValue(520),DisplayScaler.scaleValue(400)){
					@Override
					public void onConfirm(){
						// The selection is read with getSeectedDevice before super.onConfirm runs.
						JsonObjectNode selectedDevice=getSeectedDevice();
						super.onConfirm();
						harmonyIdField.setText(selectedDevice.getAttribute("id"));
						idForm.refresh();
					}
				};
				// The picker is shown with its progress indicator first. The list arrives later
				// through post, which runs setInput on the picker's UI thread.
				picker.getProgress().setVisibility(View.VISIBLE);
				picker.showDialog();
				ThreadPool.execute(new TaskBase(){
					@Override
					public void execute(){
						// initialize runs on the worker thread and is followed by a 200 ms pause
						// before getDevices is read.
						harmonyGateway.initialize();
						try{
							Thread.sleep(200);
						}catch (Exception ex){}
						picker.post(new Runnable(){
							@Override
							public void run() {
								picker.setInput(harmonyGateway.getDevices());
								picker.getProgress().setVisibility(View.INVISIBLE);
							}
						});
					}
				},"Initialize Harmony Gateway");
			}
		});
		// Input is valid only when the id field is non-empty. setComplete forwards the result to
		// the wizard's Continue button.
		idForm.setValidatable(new Validatable(){
			@Override
			public boolean isInputValid() {
				boolean valid=harmonyIdField.getText().length()>0;
				setComplete(valid);
				return valid;
			}});
		idForm.refresh();
	}
	 
	@Override
	public void install() { 
		SetupDataManager setupManager=null;
		Device2 newDevice=null;
		if ("IR".equals(getConfig().getType())){
			Gateway gateway=ContentStore.getTrigger().findGateway(device.getGatewayKey());
			if (device!=null && gateway==null) Log.logError("Gateway definition in Device "+device.getGatewayKey()+" not found."
					, LogCategory.WIDGET);
			newDevice=createDeviceFromTemplate(gateway,device);
			if (newDevice==null && device!=null) Log.logError("Device from type "+device.getTypeName()+" could not been created."
					, LogCategory.WIDGET);
			if (newDevice==null) return;
			// For a HarmonyGateway, the hub's actions for the entered id are fetched. Each command
			// id, with "/" removed, is looked up as an attribute of the import item and replaced
			// by its value when present. Example: "Power/On" becomes the key "PowerOn"; if the
			// item has PowerOn="power", the command is stored as "power".
			if (gateway instanceof HarmonyGateway){
				HarmonyDevice hDevice=(HarmonyDevice)newDevice;
				hDevice.setDeviceId(harmonyIdField.getText().toString());
				HarmonyCommand[] hCommands=((HarmonyGateway)gateway).getDeviceActions(hDevice,hDevice.getDeviceId());
				for (HarmonyCommand nextCommand:hCommands){
					String commandId=nextCommand.getCommandId().replaceAll("[/]", "");
					String virtName=getConfig().getAttribute(commandId);
					if (virtName!=null) nextCommand.setCommandId(virtName);
					hDevice.addCommand(nextCommand);
				}
			 
			}else{
				// For other gateways, only SignalBase commands are copied, and only when the new
				// device's newCommand also returns a SignalBase. All other commands are dropped.
				Command[] commands=device.getCommands();
				for (Command nextCommand:commands){
					if (nextCommand instanceof SignalBase){
						SignalBase sCommand=(SignalBase)nextCommand;
						Command newCommand=newDevice.newCommand();
						if (newCommand instanceof SignalBase){
							sCommand.copyTo(newCommand);
							newDevice.addCommand(newCommand);
						}
					}
				}	
			}
			// The item's id is applied and the device is added to the trigger store before the
			// mode decides the final id.
			newDevice.setId(getConfig().getAttribute("id"));
			ContentStore.getTrigger().addDevice(newDevice);
			// In "overwrite" mode, the device found by the template's gateway id is removed and
			// the item id is kept. In any other mode a registry-generated id replaces it.
			if ("overwrite".equals(getConfig().getMode())){
				Device2 oldDevice=SetupDataManager.getInstance().findDevice(device.getGatewayId());
				SetupDataManager.getInstance().removeDevice(oldDevice);
			}else newDevice.setId(ControlRegistry.getInstance().generateDeviceId(newDevice, device.getGatewayId()));
			newDevice.setGatewayId(gateway.getGatewayId());
			newDevice.save();
			setupManager=SetupDataManager.getInstance();
		}else{
			// Non-IR items keep the template device and its commands unchanged, apart from the new
			// id and gateway binding.
			Gateway gateway=ContentStore.getTrigger().findGateway(device.getGatewayKey());
			newDevice=device;
			newDevice.setId(ControlRegistry.getInstance().generateDeviceId(newDevice, newDevice.getGatewayId()));
			newDevice.setGatewayId(gateway.getGatewayId());
			newDevice.save();
			setupManager=SetupDataManager.getInstance();
		}
		setupManager.addDevice(newDevice);
		SetupDataManager.getInstance().addFlags(2);
		CccReporter.reportAction(device);
	}
	
	@Override 
	public boolean isSkippable(){
		gateway=ContentStore.getTrigger().findGateway(device.getGatewayKey());
		if (device!=null && gateway==null) Log.logError("Gateway "+device.getGatewayKey()+" not found for device "+
					device.getGatewayId() , LogCategory.WIDGET);
		if (gateway instanceof HarmonyGateway){
			gateway.initialize();
		}else return super.isSkippable(); 
		return false;
	}
	
	public DeviceWizardPage(Context context, ImportItem config) {
		super(context, config);
		device=ContentStore.getTrigger().findDevice(config.getAttribute("id"));
		if (device==null) Log.logError("Device with id "+config.getAttribute("id")+" not found", LogCategory.WIDGET);
		
	}
	/**
	 * Reads a protocol only from IrTransDevice, broadlink Device2 and GcItachDevice templates;
	 * otherwise it stays "" and a warning is logged. The target class follows the gateway type,
	 * and every target except HarmonyDevice and SonyIrDevice gets the protocol. Any other gateway
	 * type returns null, which install logs and stops on.
	 */
	private Device2 createDeviceFromTemplate(Gateway gateway,Device2 template){
		Device2 target=null;
		String protocol="";
		if (template instanceof IrTransDevice) protocol=((IrTransDevice)template).getProtocol();
		else if (template instanceof ch.cec.ircontrol.broadlink.Device2) protocol=((ch.cec.ircontrol.broadlink.Device2)template).getProtocol();
		else if (template instanceof GcItachDevice) protocol=((GcItachDevice)template).getProtocol();
		if (StringUtils.isEmpty(protocol)) Log.logWarning("No protcol definition in template device configuration available", 
				LogCategory.CONFIGURATION);
		if (gateway instanceof IRTransGateway){
			target=new IrTransDevice();
			((IrTransDevice)target).setProtocol(protocol);
		}
		if (gateway instanceof HarmonyGateway) target=new HarmonyDevice();
		if (gateway instanceof BroadlinkGateway){
			target=new ch.cec.ircontrol.broadlink.Device2();
			((ch.cec.ircontrol.broadlink.Device2)target).setProtocol(protocol);
		}
		if (gateway instanceof ItachGateway){
			target=new GcItachDevice();
			((GcItachDevice)target).setProtocol(protocol);
		}
		if (gateway instanceof IrDroidGateway){
			target=new IrDroidDevice();
			((IrDroidDevice)target).setProtocol(protocol);
		}
		if (gateway instanceof SonyIrGateway) target=new SonyIrDevice();
		if (gateway instanceof IRBlasterGateway){
			target=new IRBlasterDevice();
			((IRBlasterDevice)target).setProtocol(protocol);
		}
		return target;
	}
}
