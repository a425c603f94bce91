/*
 * Runs a setup dialog that discovers gateways on the network and collects them into a list the
 * user can review, edit and prune. Starting detection launches a set of discovery services on the
 * thread pool with this wizard as their listener. Each discovered device arrives through receive,
 * is turned into a gateway by the service that supports its class, and is posted to the main
 * thread for sorted insertion. A controller task stops the services after sixty seconds. On
 * confirm, every listed gateway not marked as a duplicate is paused and copied into the result,
 * with Bluesound players grouped under one shared system.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.apple.AirPlayService;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.discovery.ChromecastDiscovery;
import ch.cec.ircontrol.discovery.BroadcastDiscovery;
import ch.cec.ircontrol.discovery.BluesoundDiscovery;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.DiscoveryService;
import ch.cec.ircontrol.discovery.HarmonyDiscovery;
import ch.cec.ircontrol.discovery.HttpDiscovery;
import ch.cec.ircontrol.discovery.IntertechnoDiscovery;
import ch.cec.ircontrol.discovery.IrTransDiscovery;
import ch.cec.ircontrol.discovery.ITachDiscovery;
import ch.cec.ircontrol.discovery.MyStromBulbDiscovery;
import ch.cec.ircontrol.discovery.MyStromDiscovery;
import ch.cec.ircontrol.discovery.OpenHabDiscovery;
import ch.cec.ircontrol.discovery.ServiceRegistry;
import ch.cec.ircontrol.discovery.SonyDiscovery;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.irblaster.IRBlasterBroadcastService;
import ch.cec.ircontrol.irdroid.IrdroidDetector;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.ArrayList;

public abstract class GatewayWizard extends DialogView implements Receiver {
	/**
	 * Discovery services of the current run; findStarter and stopStarters both scan this array, so
	 * it must be set by startDetection before any device is received.
	 */
	private DiscoveryService[] starters;
	private SelectableArrayAdapter<Gateway> gatewayAdapter;
	private SelectionPanel gatewayList;
	private Activity activity;
	/**
	 * Gateways the user removed; isKnown checks this list so that a removed gateway reported again
	 * by discovery is not listed a second time. Access is guarded by locking the list itself.
	 */
	private ArrayList<Gateway> removedGateways = new ArrayList<>();
	/**
	 * True only after useAutoDetection; it selects the transmitter-only page in fillContent and
	 * the smaller service set in startDetection.
	 */
	private boolean detecting = false;
	/**
	 * Already stored gateways matched during insertion; they are drawn in gray, cannot be edited,
	 * do not enable OK and are left out of the result.
	 */
	private ArrayList<Gateway> duplicates = new ArrayList<>();
	private ArrayList<Gateway> results = new ArrayList<>();
	/**
	 * Set only by the selection panel of the auto-detection page; stays null on the full wizard
	 * page.
	 */
	private Gateway selectedGateway;

	public GatewayWizard(Activity activity, String title, int x, int y) {
		super(activity, x, y, DisplayScaler.scaleValue(640), DisplayScaler.scaleValue(660));
		this.setTitle(title);
		this.activity = activity;
		gatewayAdapter = new SelectableArrayAdapter<Gateway>(activity, R.layout.listitem) {
			@Override
			public View createView(int i, ViewGroup viewGroup) {
				Gateway item =  getItem(i);
				boolean isDouble = isDuplicate(item);
				RelativeLayout container = new RelativeLayout(viewGroup.getContext());
				container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(65)));

				ImageView icon = new ImageView(container.getContext());
				RelativeLayout.LayoutParams iconlayout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(45),
						DisplayScaler.scaleValue(45));
				iconlayout.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(0), 0);
				icon.setLayoutParams(iconlayout);
				icon.setImageResource(item.getIconResource());
				container.addView(icon);

				TextView name  = new TextView(container.getContext());
				name.setText(item.getTypeName());
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				if (isDouble) {
					name.setTextColor(Color.GRAY);
				} else {
					name.setTextColor(Color.BLACK);
				}
				RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				nameLayout.setMargins(DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(3), 0, 0);
				name.setLayoutParams(nameLayout);
				container.addView(name);

				TextView description = new TextView(container.getContext());
				String netName;
				// Bluesound gateways always show the generic network name, while other network
				// gateways prefer their own net name and fall back to it only when that is empty.
				if (item instanceof  BluesoundGateway) {
					netName = item.getNetworkName();
				}
				else {
					if (item instanceof  NetworkGateway) {
						NetworkGateway ni = (NetworkGateway)item;
						if (!StringUtils.isEmpty(ni.getNetName())) netName = ni.getNetName();
						else netName = item.getNetworkName();
					}
					else netName = item.getNetworkName();
				}
				description.setText(netName);
				description.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				// Ellipsizing at the start keeps the end of a long network name visible on a
				// single line.
				description.setMaxLines(1);description.setEllipsize(TextUtils.TruncateAt.START);
				if (isDouble) {
					description.setTextColor(Color.GRAY);
				} else
					description.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams descriptionlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				descriptionlayout.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(3), 10, 0);
				description.setLayoutParams(descriptionlayout);
				container.addView(description);

				if (item instanceof NetworkGateway) {
					NetworkGateway networkGateway = (NetworkGateway)item;

					TextView mac = new TextView(container.getContext());
					mac.setText(networkGateway.getMac());
					mac.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
					if (isDouble) {
						mac.setTextColor(Color.GRAY);
					} else {
						mac.setTextColor(Color.BLACK);
					}
					RelativeLayout.LayoutParams macLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					macLayout.setMargins(DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(32), 0, 0);
					mac.setLayoutParams(macLayout);
					container.addView(mac);

					TextView ip = new TextView(container.getContext());
					ip.setText(networkGateway.getConfiguredIp());
					ip.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
					if (isDouble) {
						ip.setTextColor(Color.GRAY);
					} else
						ip.setTextColor(Color.BLACK);
					RelativeLayout.LayoutParams iplayout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					iplayout1.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(32), 0, 0);
					ip.setLayoutParams(iplayout1);
					container.addView(ip);
				}

				return container;
			}
		};
	}

	/**
	 * Returns the first service in the current run whose supports accepts the class, or null when
	 * none does, in which case receive drops the device.
	 */
	private DiscoveryService findStarter(Class<? extends Gateway> c) {
		for(DiscoveryService d : starters) {
			if (d.supports(c)) return d;
		}
		return null;
	}

	/**
	 * Everything below runs on the main thread, so adapter changes and the id lookup happen in
	 * posting order.
	 */
	private void addGateway(final Gateway gateway) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				gateway.setId(generateId(gateway));
				// Gateways already in the list, removed earlier, or matching the excluded address
				// are silently ignored.
				if (!isKnown(gateway)) {
					Gateway[] knownm = SetupDataManager.getInstance().getGatewaysByType(null, gateway.getClass());
					boolean isAlreadyKnown = false;
					// Each stored gateway of the same class for which the inner scan over the
					// stored list finds a match is added to duplicates; separately, a match
					// between a stored gateway and the new one marks the new gateway as already
					// known.
					for (Gateway f : knownm) {
						boolean isdouble = false;
						for (Gateway ff : knownm) {
							if (isSameGateway(ff, f)) { isdouble = true; break;}
						}
						if (isdouble) duplicates.add(f);
						if(isSameGateway(gateway, f)) isAlreadyKnown = true;
					}
					// OK is only switched on here, never off; a new gateway that matches a stored
					// one leaves the button as it was.
					if (!isAlreadyKnown) getOkButton().setEnabled(true);

					// keep the list sorted by type name, then by ip
					synchronized (this) {
						int insertIndex = -1;
						for (int i = 0; i < gatewayAdapter.getCount(); i++) {
							Gateway base = gatewayAdapter.getItem(i);
							if (base.getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) == 0)
							{
								if (base instanceof  NetworkGateway && gateway instanceof NetworkGateway)
								{
									String ipBase = ((NetworkGateway) base).resolveIp().toLowerCase();
									if (ipBase.compareTo(((NetworkGateway) gateway).resolveIp().toLowerCase()) > 0)
									{
										gatewayAdapter.insert(gateway, i);
										insertIndex = i;
										break;
									}
								}
								// Equal type names that do not give an insert point move on, so
								// the new gateway ends up after the entries of its type or before
								// the first larger type.
								continue;
							}
							if (base.getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) > 0)
							{
								gatewayAdapter.insert(gateway, i);
								insertIndex = i;
								break;
							}

						}
						// No larger entry was found, so the gateway goes to the end; this also
						// covers an empty list.
						if (insertIndex == -1) gatewayAdapter.add(gateway);
					}

					gatewayAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Two network gateways of the same class match by MAC when both have one; if either MAC is
	 * null, they match by configured IP when both IPs are set. Every other case, including
	 * different classes or both IPs missing, falls back to equals.
	 */
	private boolean isSameGateway(Gateway one, Gateway two) {
		if (one instanceof NetworkGateway && two instanceof NetworkGateway) {
			NetworkGateway n1 = (NetworkGateway)one; 
			NetworkGateway n2 = (NetworkGateway)two;
               if (n1.getClass().equals(n2.getClass())) {
		            if (n1.getMac() == null || n2.getMac() == null) {
		               if (n1.getConfiguredIp() != null && n2.getConfiguredIp() != null)
		                  return n1.getConfiguredIp().equals(n2.getConfiguredIp());
		            } else
		               return n1.getMac().equals(n2.getMac());
               }
		}
		return one.equals(two);
	}
	
	/**
	 * Known means the gateway resolves to the fixed excluded address, matches an entry already in
	 * the adapter, or matches one the user removed.
	 */
	private boolean isKnown(Gateway g) {
		if (g instanceof NetworkGateway) {
			if ("192.168.1.1".equals(((NetworkGateway)g).resolveIp())) return true;
		}
		for(int i = 0; i < gatewayAdapter.getCount(); i++) {
			if (isSameGateway(g, gatewayAdapter.getItem(i))) return true;
		}
		synchronized (removedGateways) {
			for(Gateway f : removedGateways) {
				if (f != null && isSameGateway(f, g)) return true;
			}
		}
		return false;
	}

	private boolean isDuplicate(Gateway g) {
		for(Gateway f : duplicates) {
			if (isSameGateway(f, g)) return true;
		}
		return false;
	}

	/**
	 * Counts up from 1 until an id is free both in stored setup data and in the adapter. With an
	 * XML type of Foo and gw.foo-01 stored and gw.foo-02 listed, it returns gw.foo-03. Counters
	 * past 99 simply grow to three digits.
	 */
	private String generateId(Gateway gateway) {
		int i = 0;
		while (true) {
			i++;
			String id = "gw." + gateway.getXmlType().toLowerCase() + "-" + String.format("%02d", i);
			if (SetupDataManager.getInstance().findGateway(id) != null) continue;
			boolean used = false;
			for (int j = 0; j < gatewayAdapter.getCount(); j++) {
				Gateway d = gatewayAdapter.getItem(j);
				if (d.getGatewayId() != null && d.getGatewayId().equals(id)) {used = true; break;}
			}
			if (!used) return id;
		}
	}

	private void showRemoveDialog(final Gateway gateway) {
		YesNoDialog dlg = new YesNoDialog(activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145),
				DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(270)) {
			@Override
			public void fillContent(RelativeLayout container, Object data) {
				super.fillContent(container, data);
				TextView questionLabel = new TextView(container.getContext());
				questionLabel.setText("Remove " + gateway.getTypeName() + " " +  gateway.getGatewayId() + "?");
				questionLabel.setTextColor(Color.BLACK);
				questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				RelativeLayout.LayoutParams qlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				qlayout.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(27),
						DisplayScaler.scaleValue(13), 0);
				questionLabel.setLayoutParams(qlayout);
				questionLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				container.addView(questionLabel);
			}
			
			@Override
			public void onYes() {
				// Removes the panel's current selection at the moment Yes is pressed, then records
				// it so later discovery does not bring it back.
				Gateway d = (Gateway)gatewayList.getSelectedItem();
				gatewayAdapter.remove(d);
				synchronized(removedGateways) {removedGateways.add(d);}
				super.onYes();
			}
		};
		// The title is set after showDialog, once the dialog has been shown.
		dlg.showDialog();
		dlg.setTitle("Remove Gateway");
	}

	/**
	 * Safe to call before any run has started, because a null array is skipped.
	 */
	private void stopStarters() {
		if (starters != null) {
			for (DiscoveryService d : starters) {
				d.shutDown();
			}
		}
	}

	private void startDetection() {
		ServiceRegistry reg = ServiceRegistry.getInstance();
		// Auto-detection starts seven transmitter-related services; the full wizard starts
		// fifteen. Some come as shared instances from the registry, the rest are created fresh for
		// this run.
		if (detecting) {
			this.starters = new DiscoveryService[] {reg.getService(HttpDiscovery.class),
					reg.getService(IrTransDiscovery.class), new HarmonyDiscovery(), new SonyDiscovery(),
					new IrdroidDetector(), new IRBlasterBroadcastService(), new ITachDiscovery()
			};
		} else {
			this.starters = new DiscoveryService[] {reg.getService(HttpDiscovery.class), reg.getService(IrTransDiscovery.class),
					reg.getService(BroadcastDiscovery.class), reg.getService(MyStromBulbDiscovery.class),
					new BluesoundDiscovery(), new HarmonyDiscovery(), new IntertechnoDiscovery(),
					new OpenHabDiscovery(), new SonyDiscovery(), new IrdroidDetector(), new ChromecastDiscovery(),
					new IRBlasterBroadcastService(), new ITachDiscovery(), new AirPlayService(), new MyStromDiscovery()};
		}
		for(DiscoveryService d : starters) {
			// Each service is launched on its own pool task with this wizard as listener, so its
			// devices reach receive.
			ThreadPool.execute(new CancellableTask(d) {
				@Override
				public void execute() {
					DiscoveryService toStart = (DiscoveryService)getValue();
					toStart.setListener(GatewayWizard.this);
					toStart.launch();
				}
			}, "Broadcast Starter");
		}

		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() throws InterruptedException {
				// Discovery runs for a fixed sixty seconds; the progress indicator is then hidden
				// on the main thread and every service in the current run is shut down.
				Thread.sleep(60000);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getProgress().setVisibility(View.INVISIBLE);
					}
				});
				stopStarters();
			}
		}, "GatewayWizard controller");
	}

	/**
	 * Enables OK as soon as one listed gateway is not a duplicate, and disables it otherwise,
	 * including for an empty list.
	 */
	private void updateOkButton() {
		boolean enabled = false;
		for (int i = 0; i < gatewayAdapter.getCount(); i++) {
			Gateway g = gatewayAdapter.getItem(i);
			if (!isDuplicate(g)) {
				getOkButton().setEnabled(true);
				return;
			}
		}
		getOkButton().setEnabled(enabled);
	}

	@Override
	public String getHelpUrl(String language) {
		if ("de".equals(language)) return "http://manual.example/handbuch/gateways/gateway-setup-wizard/";
		return "http://manual.example/manual/gateways/gateway-configuration-wizard/";
	}

	@Override
	public void onConfirm() {
		// Discovery is stopped first so no further gateways are added while the result is built.
		super.onConfirm();
		stopStarters();
		Gateway blubestarter = null;
		for (int i = 0; i < gatewayAdapter.getCount(); i++) {
			Gateway g = gatewayAdapter.getItem(i);
			if (!isDuplicate(g)) {
				if (g instanceof NetworkGateway) {
					NetworkGateway ng = (NetworkGateway) g;
					if (ng.getMac() != null && ng.getMac().length() > 0 && ng.getConfiguredIp() != null && ng.getConfiguredIp().length() > 0) {
					}
				}
				g.pause();
				if (g instanceof BluesoundGateway) {
					// The first Bluesound gateway creates one BluesoundSystem with its own
					// generated id, which is placed in results before that player. Each player's
					// id is then added to it, so two players give results of system, player 1,
					// player 2.
					if (blubestarter == null) {
						blubestarter = new BluesoundSystem();
						((BluesoundSystem)blubestarter).setId(generateId(blubestarter));
						results.add(blubestarter);
					}
					results.add(g);
					((BluesoundSystem)blubestarter).addDevice(g.getGatewayId());
				}
				else results.add(g);
			}
		}
	}

	@Override
	public void fillContent(RelativeLayout container, Object data) {
		// In auto-detection mode the transmitter page replaces this whole layout.
		if (detecting) {
			buildIrPage(container, data);
			return;
		}
		TextView text = new TextView(container.getContext());
		text.setTransformationMethod(null);
		text.setText("This Wizards detects and configures all known gateways (for example infrared transmitter) automatically. To use this option you have to enable broadcasting on your Network. If broadcasting feature is not available, you have to configure your gateways manually, by entering mac address or ip.");
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayout.setMargins(DisplayScaler.scaleValue(10), 
				DisplayScaler.scaleValue(20), 
				DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(10)
		);
		text.setLayoutParams(textLayout);
		container.addView(text);
		gatewayList = new SelectionPanel("Detected Gateways") {
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				getDeleteButton().setEnabled(item != null);
				// Delete works for any selected row, but Edit is refused for duplicates, which are
				// never written to the result.
				getEditButton().setEnabled(item != null && !isDuplicate((Gateway)item));
			}
		};
		gatewayList.buildWithMargins(container, 
				DisplayScaler.scaleValue(10), 
				DisplayScaler.scaleValue(130), 
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				true);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)gatewayList.getContainer().getLayoutParams();
		layout.bottomMargin = DisplayScaler.scaleValue(70);
		gatewayList.setItemAdapter(gatewayAdapter);
		gatewayList.getAddButton().setVisibility(View.INVISIBLE);
  	  	final ShiftButton startButton = new ShiftButton(container.getContext());
  	  	startButton.setShiftedText("Start", 16);
  	  	startButton.setBackgroundResource(R.drawable.setupbutton);
  	  	RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120),
  	  			DisplayScaler.scaleValue(50));
  	  	layout1.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(0), 
  	  			DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(13));
  	  	layout1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  	  	layout1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  	  	startButton.setLayoutParams(layout1);
			startButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					getProgress().setVisibility(View.VISIBLE);
					startButton.setEnabled(false);
					startDetection();
				}
			});
  	  	container.addView(startButton);
  	  	// OK stays off until addGateway lists a gateway that is not already stored.
  	  	getOkButton().setEnabled(false);

		gatewayList.getEditButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				GatewayEditor editor = new GatewayEditor() {
					@Override
					public void onClose() {
						super.onClose();
						// The adapter is refreshed on close so edited names, MAC or IP show in the
						// row.
						gatewayAdapter.notifyDataSetChanged();
					}
				};
				Gateway gateway = (Gateway)gatewayList.getSelectedItem();
				editor.showForState(getActivity(), gateway, SetupMode.create);
			}
		});

		gatewayList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The dialog does not block, so this check runs right after it is shown, before
				// the user answers.
				showRemoveDialog((Gateway)gatewayList.getSelectedItem());
				updateOkButton();
			}
		});
	}  

	@Override
	public void receive(Object object) {
		Gateway g = null;
		if (object instanceof DiscoveredDevice) {
			DiscoveredDevice d = (DiscoveredDevice)object;
			Class<?> c = d.getDeviceClass();
			if (c != null && Gateway.class.isAssignableFrom(c)) {
				// Only devices whose class is a Gateway subtype and that have a supporting service
				// in the current run become gateways; everything else is ignored.
				DiscoveryService s = findStarter((Class<Gateway>)c);
				if (s != null) g = s.createDevice(d);
			}
		}
		if (g != null) {
			// The id is assigned on the main thread when the posted gateway is handled, so
			// generateId sees every gateway added to the adapter before it.
			addGateway(g);
		}
	}

	@Override
	public void onDelete() {
		super.onDelete();
		// Removing the dialog also shuts down any discovery still running, so services do not keep
		// reporting to a discarded wizard.
		stopStarters();
	}
	/**
	 * Builds the auto-detection page and starts detection right away, with no Start button.
	 * Selecting a non-duplicate row enables OK and is remembered as the selected gateway.
	 */
	public void buildIrPage(RelativeLayout container, Object data) {
		TextView text = new TextView(container.getContext());
		text.setTransformationMethod(null);
		text.setText("This Wizards will detect your IR Transmitter on network." +
				"To use this option you have to enable broadcasting on your network." +
				" If broadcasting feature is not available, you have to configure your gateway manually," +
				" before starting the configuration wizard.");
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayout.setMargins(DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(20),
				DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(10)
		);
		text.setLayoutParams(textLayout);
		container.addView(text);
		gatewayList = new SelectionPanel("Detected Gateways") {
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item != null && !isDuplicate((Gateway) item))
					getOkButton().setEnabled(true);
				else
					getOkButton().setEnabled(false);
				selectedGateway = (Gateway) item;
			}
		};
		gatewayList.buildWithMargins(container,
				DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(130),
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				false);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)gatewayList.getContainer().getLayoutParams();
		gatewayList.setItemAdapter(gatewayAdapter);
		getProgress().setVisibility(View.VISIBLE);
		startDetection();
	}

	@Override
	public Gateway[] getResult() {
		return results.toArray(new Gateway[results.size()]);
	}

	public Gateway getSelectedGateway() {
		return selectedGateway;
	}

	/**
	 * The flag must be set before showDialog, because showing the dialog calls fillContent, which
	 * reads it to choose the page.
	 */
	public void useAutoDetection() {
		detecting = true;
		getHelpButton().setVisibility(View.INVISIBLE);
		showDialog();
	}
}
