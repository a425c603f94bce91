/*
 * Lists the gateway devices found on the local network for one gateway kind and lets the user pick
 * one. loadGateways sets the kind and, for most kinds, stores a discovery service in handlers;
 * reload clears the shared adapter and starts the search again. Results come in three ways:
 * broadcastresult events handled by onEvent, discovery results passed to receive, and broadcast
 * receivers created inside reload. Each way posts its work to the UI thread, filters by
 * gatewayClass and usually drops rows already listed before adding to the adapter, whose rows
 * cellText fills as four text cells. close detaches the dialog and shuts the services down, and
 * getSelectedGatewayPrototype turns a selected DiscoveredDevice into a gateway through its
 * service.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.broadlink.DiscoveryRequest;
import ch.cec.ircontrol.broadlink.BroadlinkGateway.Model;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.devices.DeviceDiscovery;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.devices.MyStromButtonDevice;
import ch.cec.ircontrol.apple.AirPlayService;
import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.discovery.BluesoundDiscovery;
import ch.cec.ircontrol.discovery.ChromecastDiscovery;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.DiscoveryService;
import ch.cec.ircontrol.discovery.IrTransDiscovery;
import ch.cec.ircontrol.discovery.ITachDiscovery;
import ch.cec.ircontrol.discovery.MyStromBulbDiscovery;
import ch.cec.ircontrol.discovery.MyStromDiscovery;
import ch.cec.ircontrol.discovery.OpenHabDiscovery;
import ch.cec.ircontrol.discovery.ServiceRegistry;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.HashMap;

/**
 * The dialog is both the listener added to EventDispatcher in fillContent and a Receiver, whose
 * receive is also called from the MyStromGateway branch of onEvent.
 */
public abstract class GatewaySelectDialog extends DialogView implements EventListener, Receiver {

	/**
	 * Set by loadGateways and null until then. reload, cellText, onEvent and receive all test it
	 * with isAssignableFrom, so a subclass of a listed gateway is handled like its base class.
	 */
	private Class<? extends Gateway> gatewayClass;
	private SelectionPanel selector;
	private SelectableArrayAdapter<Object> adapter;
	/**
	 * Holds one discovery service per gateway kind, keyed by the base class used in loadGateways.
	 * reload restarts these services, close shuts every one down, and getSelectedGatewayPrototype
	 * asks one to build the device.
	 */
	private HashMap<Class<? extends Gateway>, DiscoveryService> handlers = new HashMap<Class<? extends Gateway>, DiscoveryService>();
	private RelativeLayout container;
	/**
	 * Optional text shown under a shortened list. Null keeps the list at full height.
	 */
	private String message;

	/**
	 * The dialog is 620 by 470 units, each passed through DisplayScaler so it scales with the
	 * display.
	 */
	public GatewaySelectDialog(Activity activity, int hres, int vres) {
		super(activity, hres, vres, DisplayScaler.scaleValue(620), DisplayScaler.scaleValue(470));
	}

	public GatewaySelectDialog(Activity activity, int hres, int vres, String message) {
		this(activity, hres, vres);
		this.message = message;
	}

	/**
	 * Returns the text for cell col, 0 to 3, of a row. The branch is chosen by the value's runtime
	 * type, and for GatewayItem and the OpenHabGateway branch also by gatewayClass. Order matters:
	 * GatewayItem is tested before the OpenHabGateway branch, and NetworkGateway before
	 * DiscoveredDevice. Unmatched types and columns fall through to an empty string.
	 */
	private String cellText(Object value, int col) {
		if(value instanceof HarmonyGateway.HarmonyGatewayInfo) {
			HarmonyGateway.HarmonyGatewayInfo item = (HarmonyGateway.HarmonyGatewayInfo)value;
			switch(col) {
				case 0: return item.getFriendlyName();
				case 1: return item.getNetName();
				case 2: return item.getIp();
				case 3: return item.getHostName();
			}
		}
		else if(value instanceof UpnpDevice) {
			UpnpDevice item = (UpnpDevice)value;
			switch(col) {
				// The UPnP device's description fields are read by key. Its name is used as the
				// address for the host name lookup in column 3.
				case 0: return item.getInfo("friendlyName");
				case 1: return item.getInfo("deviceType");
				case 2: return item.getName();
				case 3: return NetworkScanner.getInstance().getHostName(item.getName());
			}
		}
		else if(value instanceof GatewaySelectDialog.GatewayItem) {
			// An IntertechnoGateway item has no name set, so column 0 is a fixed label. The host
			// name found on discovery is stored as label and shown in column 3.
			if(IntertechnoGateway.class.isAssignableFrom(gatewayClass)) {
				GatewaySelectDialog.GatewayItem item = (GatewaySelectDialog.GatewayItem)value;
				switch (col) {
					case 0:
						return "Intertechno ITGW-433";
					case 1:
						return item.getType();
					case 2:
						return item.getId();
					case 3:
						return item.getLabel();
				}
			}
			else if(ch.cec.ircontrol.broadlink.BroadlinkGateway.class.isAssignableFrom(gatewayClass)) {
				GatewaySelectDialog.GatewayItem item = (GatewaySelectDialog.GatewayItem)value;
				switch (col) {
					case 0:
						return item.getName();
					case 1:
						return item.getType();
					case 2:
						return item.getId();
					case 3:
						return NetworkScanner.getInstance().getHostName(item.getId());
				}
			}
		}
		else if(OpenHabGateway.class.isAssignableFrom(gatewayClass)) {
			DnsService item = (DnsService)value;
			switch(col) {
				case 0: return item.getServiceName();
				case 1: return item.getHostName();
				case 2: return item.getHost();
				case 3: return NetworkScanner.getInstance().getHostName(item.getHost());
			}
		}
		else if(value instanceof NetworkGateway) {
			NetworkGateway item = (NetworkGateway)value;
			switch(col) {
				case 0: return item.getNetworkName();
				case 1: return item.getTypeName();
				case 2: return item.getIp();
				case 3: return NetworkScanner.getInstance().getHostName(item.getIp());
			}
		}
		else if(value instanceof DiscoveredDevice) {
			DiscoveredDevice item = (DiscoveredDevice)value;
			switch(col) {
				case 0: return item.getName();
				case 1: return item.getServiceType();
				case 2: return item.getDeviceId();
				case 3: return NetworkScanner.getInstance().getHostName(item.getDeviceId());
			}
		}
		return "";
	}

	/**
	 * Empties the list and starts a new search for gatewayClass. The tests are separate ifs, not
	 * an else chain, so a class matching several of them starts each search. Services are read
	 * from handlers, so for those kinds loadGateways must have stored one first. Before
	 * fillContent has built the adapter this returns at once; fillContent then calls reload itself
	 * once a class is set.
	 */
	private void reload() {
		if(adapter == null) {
			return;
		}
		adapter.clear();
		if(ChromecastGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(ChromecastGateway.class);
			handler.startDiscovery();
		}
		// After the clear, HarmonyGatewayInfo rows come back only through onEvent. The worker is
		// created on a pool thread, not on the UI thread.
		if(HarmonyGateway.class.isAssignableFrom(gatewayClass)) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					new HarmonyGateway().createWorkerThread();
				}
			}, "Send Harmony Broadcast");
		}
		// MyStromGateway rows come both from this service and from UPnP replies that onEvent turns
		// into DiscoveredDevice values and forwards to receive.
		if(MyStromGateway.class.isAssignableFrom(gatewayClass)) {
			UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
			upnp.isActive();
			DiscoveryService handler = handlers.get(MyStromGateway.class);
			handler.startDiscovery();
		}
		if(MyStromBulb.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(MyStromBulb.class);
			handler.startDiscovery();
		}
		if(MyStromButtonDevice.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(MyStromButtonDevice.class);
			handler.startDiscovery();
		}
		// HueGateway has no service in handlers. Its rows arrive as UPnP broadcastresult events,
		// which onEvent filters.
		if(HueGateway.class.isAssignableFrom(gatewayClass)) {
			UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
			upnp.isActive();
		}
		if(OpenHabGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(OpenHabGateway.class);
			handler.startDiscovery();
		}
		if(AppleTvGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(AppleTvGateway.class);
			handler.startDiscovery();
		}
		// An earlier broadcast on the port is stopped before the request task is queued, so the new
		// one can listen on it right away.
		if(ch.cec.ircontrol.broadlink.BroadlinkGateway.class.isAssignableFrom(gatewayClass)) {
			Broadcast.killBroadcast(ch.cec.ircontrol.broadlink.BroadlinkGateway.getPort2());
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					// Replies are handled in this receiver, off the UI thread. For that reason the
					// adapter is touched only inside the posted Runnable.
					new DiscoveryRequest(new Receiver() {
						@Override
						public void receive(Object in) {
							// The source is the raw reply packet. The device code read from it
							// maps to a Model, whose label becomes the item's name.
							DiscoveredDevice d = (DiscoveredDevice) in;
							byte[] data = (byte[]) d.getSource();
							// device code: little endian at offset 52
							int code = (data[52] & 0xFF) | ((data[53] & 0xFF) << 8);
							Model model = Model.fromCode(code);
							final String type = model.getLabel();
							NetworkScanner.getInstance().lookupHostName(d.getDeviceId());
							String name = NetworkScanner.getInstance().getHostName(d.getDeviceId());
							// The host name becomes the item's label and the model label its name.
							// cellText shows the name in column 0 and the service type in column
							// 1.
							final GatewayItem item = new GatewayItem(name, d.getDeviceId(), d.getServiceType());
							item.setName(type);
							GatewaySelectDialog.this.post(new Runnable() {
								@Override
								public void run() {
									// Duplicates are found with GatewayItem.equals, which compares
									// ids. Repeated replies from one address therefore add a
									// single row, and since the check runs on the UI thread it
									// cannot race another add.
									for (int i = 0; i < GatewaySelectDialog.this.adapter.getCount(); ++i) {
										Object it = GatewaySelectDialog.this.adapter.getItem(i);
										if (it.equals(item)) {
											return;
										}
									}
									GatewaySelectDialog.this.adapter.add(item);
								}
							});
						}
					}).collectBroadcastAddresses();
				}
			}, "Gateway Broadcast");
		}
		// Same pattern as the BroadlinkGateway search: stop any broadcast on the default port,
		// send a query from the pool, and add each reply on the UI thread unless an item with the
		// same id is listed. Items here keep name null, which cellText does not read for this
		// kind.
		if(IntertechnoGateway.class.isAssignableFrom(gatewayClass)) {
			final IntertechnoGateway gateway = new IntertechnoGateway();
			Broadcast.killBroadcast(IntertechnoGateway.getDefaultPort());
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					new Broadcast(new Receiver() {
						@Override
						public void receive(Object in) {
							DiscoveredDevice d = (DiscoveredDevice) in;
							NetworkScanner.getInstance().lookupHostName(d.getDeviceId());
							String name = NetworkScanner.getInstance().getHostName(d.getDeviceId());
							final GatewayItem item = new GatewayItem(name, d.getDeviceId(), d.getServiceType());
							GatewaySelectDialog.this.post(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < GatewaySelectDialog.this.adapter.getCount(); ++i) {
										Object it = GatewaySelectDialog.this.adapter.getItem(i);
										if (it.equals(item)) {
											return;
										}
									}
									GatewaySelectDialog.this.adapter.add(item);
								}
							});
						}
					}).sendWhatsUp(IntertechnoGateway.getDefaultPort());
				}
			}, "Gateway Broadcast");
		}
		if(IRTransGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(IRTransGateway.class);
			handler.startDiscovery();
		}
		if(ItachGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(ItachGateway.class);
			handler.startDiscovery();
		}
		if(BluesoundGateway.class.isAssignableFrom(gatewayClass)) {
			DiscoveryService handler = handlers.get(BluesoundGateway.class);
			handler.startDiscovery();
		}
	}

	@Override
	public void onContentReady(RelativeLayout parent) {
		super.onContentReady(parent);

		IconView reload = new IconView(parent.getContext());
		reload.setBackgroundResource(R.drawable.reload);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(136), 0);
		reload.setLayoutParams(params);
		parent.addView(reload);
		reload.setOnClickListener( new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				reload();
			}
		});
	}

	@Override
	public void fillContent(RelativeLayout parent, Object target) {

		this.setTitle("Select Gateway Device");
		this.container = parent;

		adapter = new SelectableArrayAdapter<Object>(this.getActivity(), R.layout.listitem) {
			@Override
			public View createView(int position, ViewGroup parent) {

				Object value = getItem(position);
				RelativeLayout panel = new RelativeLayout(parent.getContext());
				panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(66)));

				TextView title = new TextView(panel.getContext());
				title.setText(cellText(value, 0));
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				title.setTextColor(0xFF000000);
				title.setLines(1);
				// Truncating at the start keeps the end of a long name visible.
				title.setEllipsize(TextUtils.TruncateAt.START);
				RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(265), ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_title.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
				title.setLayoutParams(lp_title);
				panel.addView(title);

				TextView text1 = new TextView(panel.getContext());
				text1.setText(cellText(value, 1));
				text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				text1.setMaxLines(1);
				text1.setEllipsize(TextUtils.TruncateAt.START);
				text1.setTextColor(0xFF000000);
				RelativeLayout.LayoutParams lp_text1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_text1.setMargins(DisplayScaler.scaleValue(275), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
				text1.setLayoutParams(lp_text1);
				panel.addView(text1);

				TextView text2 = new TextView(panel.getContext());
				text2.setText(cellText(value, 2));
				text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
				text2.setTextColor(0xFF000000);
				RelativeLayout.LayoutParams lp_text2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_text2.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(36), 0, 0);
				text2.setLayoutParams(lp_text2);
				panel.addView(text2);

				TextView text3 = new TextView(panel.getContext());
				text3.setText(cellText(value, 3));
				text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
				text3.setTextColor(0xFF000000);
				RelativeLayout.LayoutParams lp_text3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_text3.setMargins(DisplayScaler.scaleValue(275), DisplayScaler.scaleValue(36), 0, 0);
				text3.setLayoutParams(lp_text3);
				panel.addView(text3);

				return panel;
			}
		};

		selector = new SelectionPanel("") {
			@Override
			public void onItemSelected(Object item) {
				// OK is enabled only while a row is selected; a null item disables it again.
				getOkButton().setEnabled(item != null);
			}
		};

		if(this.message == null) {
			selector.buildWithDefaultMargins(parent, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
			selector.setItemAdapter(adapter);
		}
		else {
			selector.buildWithDefaultMargins(parent, RelativeLayout.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(360), false);
			selector.setItemAdapter(adapter);
			TextView text = new TextView(getActivity());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			text.setText(message);
			text.setTextColor(0xFF000000);
			RelativeLayout.LayoutParams text_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			text_params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(380), 0, 0);
			text.setLayoutParams(text_params);
			parent.addView(text);
		}

		EventDispatcher.addListener(this);
		if(gatewayClass != null) {
			reload();
		}
	}

	@Override
	public synchronized void onEvent(final Event event) {
		if("broadcastresult".equals(event.getProperty())) {
			post(new Runnable() {
				@Override
				public void run() {
					Object in = event.getExtra();
					// HarmonyGatewayInfo values are added with no duplicate check.
					if (HarmonyGateway.class.isAssignableFrom(gatewayClass)) {
						if (!(in instanceof HarmonyGateway.HarmonyGatewayInfo)) return;
					} else if (MyStromGateway.class.isAssignableFrom(gatewayClass)) {
						if (in instanceof UpnpDevice) {
							UpnpDevice dev = (UpnpDevice)in;
							if(!dev.matches("mystrom")) return;
							// The MAC address found for the device's address is passed as the
							// second DiscoveredDevice argument and the friendly name as the third.
							// receive then drops the device if an equal one is already listed.
							String type = NetworkScanner.getInstance().getMacForIp(dev.getName());
							DiscoveredDevice d = new DiscoveredDevice(dev.getName(), type, dev.getInfo("friendlyName"), null);
							d.setDeviceClass(MyStromGateway.class);
							receive(d);
						}
						return;
					} else if(HueGateway.class.isAssignableFrom(gatewayClass)) {
						if(in instanceof UpnpDevice ) {
							UpnpDevice dev = (UpnpDevice)in;
							// Two HueGateway devices count as the same when their names are equal,
							// the value also shown in column 2.
							if (!dev.matches("hue")) return;
							boolean alreadyInList = false;
							for (int i = 0; i < adapter.getCount(); ++i) {
								Object it = adapter.getItem(i);
								if (it instanceof UpnpDevice) {
									UpnpDevice old = (UpnpDevice) it;
									if (old.getName().equals(dev.getName())) {
										alreadyInList = true;
										break;
									}
								}
							}
							if( alreadyInList) return;
						}
						else return;
					} else if(IntertechnoGateway.class.isAssignableFrom(gatewayClass)) {
						return;
					} else if(OpenHabGateway.class.isAssignableFrom(gatewayClass) || AppleTvGateway.class.isAssignableFrom(gatewayClass)) {
						if (in instanceof DnsService) {
							DnsService dev = (DnsService)in;
							// Only services whose name contains that SSL service string pass.
							// Duplicates are matched by host name against DnsService rows only.
							if(!(dev.getServiceName().indexOf("_openhab-server-ssl._tcp.local") >=0 )) return;
							// Den Cache leeren
							NetworkScanner.getInstance().clearCache();
							for(int i = 0; i < adapter.getCount(); ++i) {
								// Items of other kinds, such as those added through receive, are
								// skipped before the cast.
								if (!(adapter.getItem(i) instanceof DnsService)) continue;
								DnsService old = (DnsService)adapter.getItem(i);
								if(old.getHostName().equals(dev.getHostName())) {
									return;
								}
							}
						}
						else return;
					} else if(BluesoundGateway.class.isAssignableFrom(gatewayClass)) {
						if (in instanceof BluesoundGateway ) {
							// A BluesoundGateway value makes the discovery singleton rescan before
							// the duplicate check, which matches rows by MAC address.
							ch.cec.ircontrol.bluesound.BluesoundDiscovery.getInstance().rescan();
							boolean alreadyInList = false;
							for (int i = 0; i < adapter.getCount(); ++i) {
								if (!(adapter.getItem(i) instanceof BluesoundGateway)) continue;
								BluesoundGateway old = (BluesoundGateway)adapter.getItem(i);
								if (old.getMac().equals(((BluesoundGateway)in).getMac())) {
									alreadyInList = true;
									break;
								}
							}
							if( alreadyInList) return;
						}
						else return;
					}
					else return;
					// Reached only by a value that passed the filter of its branch.
					adapter.add(in);
				}
			});
		}
	}

	/**
	 * Sets the gateway kind and starts its first search. The else-if chain acts on the first
	 * matching kind only. HarmonyGateway and HueGateway add results straight to the list and start
	 * no search. BroadlinkGateway and IntertechnoGateway need no service. Every other kind stores
	 * a service in handlers under its base class and registers the dialog as its listener before
	 * reload, because reload reads the service from handlers.
	 */
	public void loadGateways(Class<? extends Gateway> gatewayClass) {
		// Den Cache leeren
		NetworkScanner.getInstance().clearCache();
		this.gatewayClass = gatewayClass;
		ServiceRegistry registry = ServiceRegistry.getInstance();
		if(HarmonyGateway.class.isAssignableFrom(gatewayClass)) {
			adapter.addAll(HarmonyGateway.closeSocket());
		}
		else if(ChromecastGateway.class.isAssignableFrom(gatewayClass)) {
			// ChromecastGateway is the only kind whose service is created here instead of taken
			// from ServiceRegistry.
			ChromecastDiscovery handler = new ChromecastDiscovery();
			handlers.put(ChromecastGateway.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(MyStromGateway.class.isAssignableFrom(gatewayClass)) {
			// Port 1900 is the standard SSDP port used by UPnP search; an earlier broadcast on it is
			// stopped before searching so replies can be received.
			Broadcast.killBroadcast(1900);
			UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
			upnp.isActive();
			MyStromDiscovery handler = registry.getService(MyStromDiscovery.class);
			handlers.put(MyStromGateway.class, handler);
			handler.setListener(this);
			// The service is started directly instead of through reload, so rows already in the
			// list are kept.
			handler.startDiscovery();
		} else if(MyStromBulb.class.isAssignableFrom(gatewayClass)) {
			MyStromBulbDiscovery handler = registry.getService(MyStromBulbDiscovery.class);
			handlers.put(MyStromBulb.class, handler);
			handler.setListener(this);
			reload();
		} else if(MyStromButtonDevice.class.isAssignableFrom(gatewayClass)) {
			DeviceDiscovery handler = registry.getService(DeviceDiscovery.class);
			handlers.put(MyStromButtonDevice.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(HueGateway.class.isAssignableFrom(gatewayClass)) {
			UpnpDiscovery upnp = (UpnpDiscovery)ControlRegistry.getInstance().findGateway("gw.UPnP");
			// Later HueGateway devices arriving through onEvent are checked by name against these
			// rows.
			adapter.addAll(upnp.searchDevices("hue"));
		}
		else if(ch.cec.ircontrol.broadlink.BroadlinkGateway.class.isAssignableFrom(gatewayClass)) {
			reload();
		}
		else if(IntertechnoGateway.class.isAssignableFrom(gatewayClass)) {
			reload();
		}
		else if(IRTransGateway.class.isAssignableFrom(gatewayClass)) {
			IrTransDiscovery handler = registry.getService(IrTransDiscovery.class);
			handlers.put(IRTransGateway.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(OpenHabGateway.class.isAssignableFrom(gatewayClass)) {
			OpenHabDiscovery handler = registry.getService(OpenHabDiscovery.class);
			handlers.put(OpenHabGateway.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(AppleTvGateway.class.isAssignableFrom(gatewayClass)) {
			AirPlayService handler = registry.getService(AirPlayService.class);
			handlers.put(AppleTvGateway.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(BluesoundGateway.class.isAssignableFrom(gatewayClass)) {
			BluesoundDiscovery handler = registry.getService(BluesoundDiscovery.class);
			handlers.put(BluesoundGateway.class, handler);
			handler.setListener(this);
			reload();
		}
		else if(ItachGateway.class.isAssignableFrom(gatewayClass)) {
			ITachDiscovery handler = registry.getService(ITachDiscovery.class);
			handlers.put(ItachGateway.class, handler);
			handler.setListener(this);
			reload();
		}
	}

	@Override
	public void receive(final Object value) {
		post( new Runnable() { @Override public void run() {
			synchronized (this) {
				if (value instanceof DiscoveredDevice) {
					DiscoveredDevice device = (DiscoveredDevice) value;
					if (ChromecastGateway.class.isAssignableFrom(gatewayClass)
							|| IRTransGateway.class.isAssignableFrom(gatewayClass)
							|| BluesoundGateway.class.isAssignableFrom(gatewayClass)
							|| MyStromGateway.class.isAssignableFrom(gatewayClass)
							|| MyStromButtonDevice.class.isAssignableFrom(gatewayClass)
							|| MyStromBulb.class.isAssignableFrom(gatewayClass)
							|| ItachGateway.class.isAssignableFrom(gatewayClass)
							|| AppleTvGateway.class.isAssignableFrom(gatewayClass)) {
						boolean alreadyInList = false;
						for (int i = 0; i < adapter.getCount(); ++i) {
							if (adapter.getItem(i) instanceof DiscoveredDevice) {
								DiscoveredDevice old = (DiscoveredDevice) adapter.getItem(i);
								if (old.equals(device)) {
									alreadyInList = true;
									break;
								}
							}
						}
						if (!alreadyInList) {
							// addAll is given the single device.
							adapter.addAll(device);
						}
					}
				}
			}
		}});
	}

	@Override
	public void close() {
		EventDispatcher.removeListener(this);
		for(DiscoveryService service : handlers.values()) {
			service.shutDown();
			service.clearListener();
		}
		super.close();
    }

	/**
	 * Returns the selected row in whatever type the list holds, such as HarmonyGatewayInfo,
	 * UpnpDevice, GatewayItem, DnsService, BluesoundGateway or DiscoveredDevice. Callers must
	 * check the type.
	 */
	public Object getSelectedGateway() {
		return selector.getSelectedItem();
	}

	/**
	 * Builds a gateway only from a selected DiscoveredDevice, through the service stored for
	 * gatewayClass. handlers is keyed by base class, so the lookup finds a service only when
	 * gatewayClass is that exact class. Any other selection, or none, returns null.
	 */
	public Gateway getSelectedGatewayPrototype() {
		Object item = selector.getSelectedItem();
		if(item instanceof DiscoveredDevice) {
			DiscoveryService service = handlers.get(gatewayClass);
			return service.createDevice((DiscoveredDevice)item);
		}
		return null;
	}

	/**
	 * Row value for BroadlinkGateway and IntertechnoGateway replies. The constructor stores its
	 * name argument as label (the host name) and leaves name null until setName.
	 */
	public class GatewayItem {

		private String id;
		private String name;
		private String label;
		private String type;

		public GatewayItem(String name, String id, String type) {
			this.id = id;
			this.label = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public String getType() {
			return type;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof GatewayItem) {
				return ((GatewayItem) o).getId().equals(this.id);
			}
			return super.equals(o);
		}
	}
}
