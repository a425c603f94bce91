/*
 * Abstract dialog that lists devices from a registry so the user can pick one. The constructor
 * prepares an adapter that draws each device as a row showing its type, gateway id and subtitle,
 * plus a linked gateway when one is named. fillContent places a SelectionPanel over that adapter
 * and enables OK only while something is selected. loadDevices filters the registry's devices in a
 * ThreadPool task, sorts them and adds them to the adapter on the UI thread, while addDevice adds
 * a single device directly. getSelectedDevice reads the panel's current item, so fillContent must
 * have run first.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class DeviceListDialog extends DialogView {
	private SelectableArrayAdapter<Device2> adapter;
	private SelectionPanel selector;
	private Registry deviceStore;
	
	public DeviceListDialog(Activity activity, int x, int y) {
		super(activity, x, y, DisplayScaler.scaleValue(620), DisplayScaler.scaleValue(435));
		
		// Each row is a fixed-height layout with the type at the top left, the id text starting
		// 300 scaled units to the right, and the gateway line below the type.
		adapter = new SelectableArrayAdapter<Device2>(activity, R.layout.listitem) {
			@Override
			public View createView(int index, ViewGroup parent) {
				DeviceListDialog.this.setTitle("Select Device");
				
				Device2 device = this.getItem(index);
				
				RelativeLayout content = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(66));
				content.setLayoutParams(layout);
				
				TextView typeView = new TextView(content.getContext());
				typeView.setText(device.getTypeName());
				typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				typeView.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams typeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				typeLayout.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
				typeView.setLayoutParams(typeLayout);
				content.addView(typeView);
				
				TextView gatewayView = new TextView(content.getContext());
				String idText;
				
				String gatewayId = device.getGatewayId();
				String subTitle = device.getSubtitle();
				if(subTitle != null) {
					idText = gatewayId + " (" + subTitle + ")";
				}
				else {
					idText = gatewayId;
				}
				gatewayView.setText(idText);
				gatewayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				gatewayView.setMaxLines(1);
				// Long id text keeps its end and loses characters at the start.
				gatewayView.setEllipsize(TextUtils.TruncateAt.START);
				gatewayView.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams gatewayLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				gatewayLayout.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
				gatewayView.setLayoutParams(gatewayLayout);
				content.addView(gatewayView);

				// The gateway name is looked up in SetupDataManager; if nothing is found, the raw
				// name is shown after "Unknown Gateway".
				if(device.getGatewayName() != null) {
					String linkId = device.getGatewayName();
					Gateway gateway = SetupDataManager.getInstance().findGateway(linkId);
					
					TextView linkView = new TextView(content.getContext());
					if(gateway != null) {
						linkView.setText(gateway.getTypeName() + ": " + gateway.getGatewayId());
					}
					else {
						linkView.setText("Unknown Gateway: " + linkId);
					}
					linkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
					linkView.setTextColor(Color.BLACK);
					RelativeLayout.LayoutParams linkLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					linkLayout.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(36), 0, 0);
					linkView.setLayoutParams(linkLayout);
					content.addView(linkView);
				}
				
				return content;
			}
		};
	}
	
	@Override
	public void fillContent(RelativeLayout content, Object context) {
		selector = new SelectionPanel("") {
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				
				// OK is enabled only while an item is selected.
				DeviceListDialog.this.getOkButton().setEnabled(item != null);
			}
		};
		selector.buildWithDefaultMargins(content, 
				   						 RelativeLayout.LayoutParams.MATCH_PARENT, 
				   						 RelativeLayout.LayoutParams.MATCH_PARENT, 
				   						 false);
		selector.setItemAdapter(adapter);
	}
	
	public void addDevice(Device2 device) {
		adapter.add(device);
	}
	
	/**
	 * Varargs form with no options, which keeps every device that is an instance of any of the
	 * given classes.
	 */
	public void loadDevices(Class<? extends Device2>... classes) {
		this.loadDevices(classes, 0);
	}
	
	/**
	 * Options are bit flags: 8 requires the exact class rather than a subclass, 1 keeps devices
	 * with at least one command, and 2 and 4 keep devices whose capabilities have that bit. With
	 * no bit other than 8 set, every class match is kept. Example: options 9 keeps only
	 * exact-class devices that have commands. The adapter is filled by the task, not by this call
	 * itself.
	 */
	public void loadDevices(final Class<? extends Device2>[] classes, final int options) {
		final ArrayList<Device2> matches = new ArrayList<Device2>();
		
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				Device2[] devices = getDeviceStore().getDevices();
				
				for(Device2 device : devices) {
					for(Class<? extends Device2> clazz : classes) {
						if(clazz.isInstance(device)) {
							// option bit 8: only devices of exactly the given class
							if((options & 8) != 8 || clazz.equals(device.getClass())) {
								if(!matches.contains(device)) {
									// Capabilities are refreshed before bits 2 and 4 are tested
									// against them.
									device.refreshCapabilities();
									
									if((options & ~8) == 0) {
										matches.add(device);
									}
									if((options & 1) == 1) {
										if(device.getCommands() != null && device.getCommands().length > 0) {
											matches.add(device);
										}
									}
									if((options & 2) == 2) {
										if((device.getCapabilities() & 2) != 0) {
											matches.add(device);
										}
									}
									if((options & 4) == 4) {
										if((device.getCapabilities() & 4) != 0) {
											matches.add(device);
										}
									}
								}
							}
						}
					}
				}
				
				// Sorts by type name, and by gateway id among devices with the same type name.
				Collections.sort(matches, new Comparator() {
					public int compareDevices(Device2 lhs, Device2 rhs) {
						String lhsKey, rhsKey;
					
						if(lhs.getTypeName().equals(rhs.getTypeName())) {
							lhsKey = lhs.getGatewayId();
							rhsKey = rhs.getGatewayId();
						}
						else {
							lhsKey = lhs.getTypeName();
							rhsKey = rhs.getTypeName();
						}
						
						return lhsKey.compareTo(rhsKey);
					}

					@Override
					public int compare(Object o1, Object o2) {
						return this.compareDevices((Device2) o1, (Device2) o2);
					}
				});

				// Adapter changes are posted to the UI thread.
				ThreadPool.executeOnUiThread(new TaskBase() {
					@Override
					public void execute() {
						adapter.addAll(matches);
					}
				});
			}
		}, "Load Device List");
	}
	
	/**
	 * If no registry was set explicitly, the SetupDataManager singleton is used.
	 */
	public Registry getDeviceStore() {
		if(deviceStore == null) {
			return SetupDataManager.getInstance();
		}
		else {
			return deviceStore; 
		}
	}
	
	public Device2 getSelectedDevice() {
		return (Device2) selector.getSelectedItem();
	}

	public void setDeviceStore(Registry registry) {
		this.deviceStore = registry;
	}
}
