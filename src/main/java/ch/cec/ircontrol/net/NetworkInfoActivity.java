/*
 * Builds a read-only network report screen. onCreate sizes a title bar and a scrolling text view
 * from DisplayScaler measurements, then starts one pool task that runs the section builders in
 * turn. Each builder reads device data from its own source: the network scanner's MAC table, the
 * UPnP gateway, multicast DNS, Bluesound gateways and Harmony hubs. It sorts that data and formats
 * lines as SpannableStrings with tab stops and absolute text sizes. Every line reaches the screen
 * through appendText, which posts it to the UI thread, so the builders never touch the output view
 * directly and the report appears in the order the lines were produced.
 */
package ch.cec.ircontrol.net;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.harmony.json.JsonArrayNode;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.upnp.UpnpService;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;

public class NetworkInfoActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * The multi-line text view that holds the whole report. onCreate creates it before the builder
	 * task starts, since every appendText task dereferences it.
	 */
	private TextView outputView;
	/**
	 * The layout that addToGrid adds views to. It is assigned in onCreate before the builder task
	 * is started.
	 */
	private RelativeLayout gridLayout;
	/**
	 * Set in onCreate for small or low-resolution screens; there it only selects the smaller top
	 * and bottom margins.
	 */
	private boolean compactMode = false;

	// Converts a dotted IPv4 address into a number for sorting, -1 if it is not an IPv4 address
	private long ipToLong(String ip) {
		// Null and empty strings fall straight through to -1, so hosts without an address sort
		// before every real IPv4 address, whose values are all zero or more.
		if (ip != null && ip.length() > 0) {
			String[] parts = ip.split("[.]");
			if (parts != null && parts.length == 4) {
				return ((long) Integer.parseInt(parts[0]) << 24) + (Integer.parseInt(parts[1]) << 16)
						+ (Integer.parseInt(parts[2]) << 8) + Integer.parseInt(parts[3]);
			}
		}
		return -1;
	}

	/**
	 * Can be called from any thread; the text is appended only later, when the UI thread runs the
	 * posted task.
	 */
	private void appendText(final SpannableString text) {
		// Posts the append as a task through ThreadPool.executeOnUiThread, because the builders run on a
		// pool thread while outputView belongs to the activity; appends keep the order in which
		// they were posted.
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				outputView.append(text);
			}
		});
	}

	/**
	 * Can be called from any thread; the gridLayout field is read when the posted task runs, not
	 * when it is posted.
	 */
	private void addToGrid(final View view) {
		// Posts the view addition as a task through ThreadPool.executeOnUiThread, for the same reason as
		// appendText.
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				gridLayout.addView(view);
			}
		});
	}

	/**
	 * Lists every MAC the network scanner knows, ordered by the numeric value of its IP, one line
	 * each with IP, MAC and resolved host name. Each MAC is also added to the grid as its own text
	 * view.
	 */
	private void addNetworkDevices() {
		SpannableString headerString = new SpannableString("Network Devices\n\n");
		headerString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(24)), 0, headerString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(headerString);
		String[] macs = NetworkScanner.getInstance().getKnownMacs();
		Arrays.sort(macs, new Comparator() {
			public int compareIps(String mac1, String mac2) {
				String ip1 = NetworkScanner.getInstance().findIpForMac(mac1);
				String ip2 = NetworkScanner.getInstance().findIpForMac(mac2);
				// Both ipToLong results lie between -1 and 2^32-1, so the long difference cannot
				// overflow. Long.signum brings it back to -1, 0 or 1 for the int result, and MACs
				// with no known IP (-1) sort first.
				return Long.signum(ipToLong(ip1) - ipToLong(ip2));
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareIps((String) o1, (String) o2);
			}
		});
		for (String mac : macs) {
			String ip = NetworkScanner.getInstance().findIpForMac(mac);
			String name = "";
			// Reverse lookup of the host name. Any exception is logged under NETWORK and leaves
			// the name empty, so one unresolved device does not stop the list.
			try {
				InetAddress h = InetAddress.getByName(ip);
				name = h.getCanonicalHostName();
			} catch (Exception ex) {
				Log.logErrorWithCause("Error while look for network name", LogCategory.NETWORK, ex);
			}
			// A single-line black MAC label at scaled size 16, built on the builder thread and
			// handed to addToGrid, which adds it on the UI thread.
			final TextView tv = new TextView(this);
			tv.setText(mac);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
			tv.setTextColor(Color.BLACK);
			tv.setLines(1);
			addToGrid(tv);
			SpannableString info = new SpannableString(ip + "\t" + mac + "\t" + name + "\n");
			// Two tab stops put the MAC and host name into columns at 180 and 400 pixels; unlike
			// the other sections, these values are not passed through DisplayScaler.scaleValue.
			info.setSpan(new TabStopSpan() {
				@Override
				public int getTabStop() {
					return 180;
				}
			}, 0, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			info.setSpan(new TabStopSpan() {
				@Override
				public int getTabStop() {
					return 400;
				}
			}, 0, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			info.setSpan(new AbsoluteSizeSpan(DisplayScaler.scaleValue(16)), 0, info.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(info);
		}
	}

	/**
	 * Appends one blank line sized like body text, so the gap between groups has the height of a
	 * 16-unit line rather than the view's default text size.
	 */
	private void addSeparator() {
		SpannableString separatorString = new SpannableString("\n");
		separatorString.setSpan(new AbsoluteSizeSpan(DisplayScaler.scaleValue(16)), 0, separatorString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(separatorString);
	}

	/**
	 * Lists UPnP devices sorted by friendlyName. For each device it prints a title with the base
	 * URL, then its sorted headers, its sorted info values and its service types, each block
	 * indented by a leading tab.
	 */
	private void addUpnpDevices() {
		SpannableString headerString = new SpannableString("\nUPnP Devices\n\n");
		headerString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(24)), 0, headerString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(headerString);
		// The findGatewayOfType result is used without a null check, so this section needs a
		// gateway registered as gw.UPnP.
		UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
		UpnpDevice[] devices = upnp.getDevices();
		Arrays.sort(devices, new Comparator() {
			public int compareDevices(UpnpDevice dev1, UpnpDevice dev2) {
				String name1 = dev1.getInfo("friendlyName");
				String name2 = dev2.getInfo("friendlyName");
				// Devices whose friendlyName is missing are placed ahead of named ones; named
				// devices compare by upper-cased name, so letter case does not affect the order.
				if (name1 == null) {
					return -1;
				} else if (name2 == null) {
					return 2;
				} else {
					return dev1.getInfo("friendlyName").toUpperCase()
							.compareTo(dev2.getInfo("friendlyName").toUpperCase());
				}
			}

			@Override
			public int compare(Object sel1, Object sel2) {
				return compareDevices((UpnpDevice) sel1, (UpnpDevice) sel2);
			}
		});
		for (UpnpDevice dev : devices) {
			final SpannableString titleString = new SpannableString(
					dev.getInfo("friendlyName") + "\t" + dev.getBaseUrl() + "\n");
			// Puts the base URL at scaled 350, the same column the header and info rows below use
			// for their values.
			titleString.setSpan(new TabStopSpan() {
				@Override
				public int getTabStop() {
					return DisplayScaler.scaleValue(350);
				}
			}, 0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, titleString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(titleString);

			// Header names are sorted in place before listing; addSeparator then puts a blank line
			// between the title and the header block.
			String[] names = dev.getHeaderNames();
			Arrays.sort(names);
			addSeparator();
			for (String name : names) {
				// Each row begins with a tab, so the name starts at the 80 stop and the value at
				// 350, indenting the rows under the device title.
				SpannableString headerInfo = new SpannableString("\t" + name + "\t" + dev.getHeader(name) + "\n");
				headerInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(80);
					}
				}, 0, headerInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				headerInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(350);
					}
				}, 0, headerInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				headerInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, headerInfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(headerInfo);
			}
			// A second blank line separates the headers from the device info values, which use the
			// same two-column layout.
			addSeparator();
			names = dev.getInfoNames();
			Arrays.sort(names);
			for (String name : names) {
				SpannableString headerInfo = new SpannableString("\t" + name + "\t" + dev.getInfo(name) + "\n");
				headerInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(80);
					}
				}, 0, headerInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				headerInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(350);
					}
				}, 0, headerInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				headerInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, headerInfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(headerInfo);
			}
			// A blank line built inline rather than through addSeparator; it ends the info block
			// before the service list.
			SpannableString separatorString = new SpannableString("\n");
			separatorString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, separatorString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(separatorString);

			UpnpService[] services = dev.getServices();
			// Service types keep the order getServices returns; each row has a single column, so
			// one tab stop is enough.
			for (UpnpService service : services) {
				SpannableString serviceInfo = new SpannableString("\t" + service.getServiceType() + "\n");
				serviceInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(80);
					}
				}, 0, serviceInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				serviceInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, serviceInfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(serviceInfo);
			}
			// The closing separator is added only when at least one service was printed, so a
			// device without services gets no extra blank line.
			if (services != null && services.length > 0) {
				addSeparator();
			}
		}
	}

	/**
	 * Lists multicast DNS hosts: one title line with address and host name, then an SRV line and a
	 * Port line for each SRV record, then one line per attribute.
	 */
	public void addMdnsDevices() {
		SpannableString headerString = new SpannableString("\nMulticastDNS Devices\n\n");
		headerString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(24)), 0, headerString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(headerString);
		MulticastDns mdns = MulticastDns.getInstance();
		DnsService[] devices = mdns.getHosts();
		Arrays.sort(devices, new Comparator() {
			public int compareHosts(DnsService service1, DnsService service2) {
				String host1 = service1.getHost();
				String host2 = service2.getHost();
				if (host1.equals(host2)) {
					return service1.getHostName().toUpperCase().compareTo(service2.getHostName().toUpperCase());
				} else {
					return Long.signum(ipToLong(host1) - ipToLong(host2));
				}
			}

			@Override
			public int compare(Object sel1, Object sel2) {
				return compareHosts((DnsService) sel1, (DnsService) sel2);
			}
		});
		for (DnsService host : devices) {
			SpannableString titleString = new SpannableString(host.getHost() + "\t" + host.getHostName() + "\n");
			titleString.setSpan(new TabStopSpan() {
				@Override
				public int getTabStop() {
					return DisplayScaler.scaleValue(180);
				}
			}, 0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, titleString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(titleString);
			SpannableString separatorString = new SpannableString("\n");
			separatorString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, separatorString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(separatorString);
			// Each SRV record gets its own line, which falls back to the host's display name when
			// the record's target is empty.
			for (DnsService.SrvRecord rec : host.getSrvRecords()) {
				String name = rec.getTarget();
				if (StringUtils.isEmpty(name)) {
					name = host.getDisplayName();
				}
				SpannableString hostInfo = new SpannableString("\tSRV: " + name + "\n");
				hostInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(180);
					}
				}, 0, hostInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(hostInfo);
				// The port comes from the host, not the record, so every record of one host shows
				// the same port.
				SpannableString portInfo = new SpannableString("\tPort:" + host.getPort() + "\n");
				portInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(380);
					}
				}, 0, portInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				portInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(180);
					}
				}, 0, portInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(portInfo);
				separatorString = new SpannableString("\n");
				separatorString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, separatorString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(separatorString);
			}
			// Attribute rows put the name and value in columns at scaled 180 and 380.
			for (String attrName : host.getAttributeNames()) {
				SpannableString hostInfo = new SpannableString(
						"\t" + attrName + "\t" + host.getAttribute(attrName) + "\n");
				hostInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(180);
					}
				}, 0, hostInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				hostInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(380);
					}
				}, 0, hostInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				hostInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, hostInfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(hostInfo);
			}
			// As with UPnP services, a trailing blank line is added only when attributes were
			// printed.
			if (host.getAttributeNames() != null && host.getAttributeNames().length > 0) {
				addSeparator();
			}
		}
	}

	/**
	 * Lists every HarmonyGateway in registry order: its network name and sorted properties, then
	 * for each device its sorted attributes and the functions of each control group.
	 */
	public void addHarmonyHubs() {
		SpannableString headerString = new SpannableString("\nLogitech Harmony Hubs\n\n");
		headerString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(24)), 0, headerString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(headerString);
		Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(HarmonyGateway.class);
		for (Gateway gw : gateways) {
			HarmonyGateway hub = (HarmonyGateway) gw;
			SpannableString gwString = new SpannableString(hub.getNetworkName() + "\n");
			gwString.setSpan(new AbsoluteSizeSpan(DisplayScaler.scaleValue(16)), 0, gwString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			appendText(gwString);
			String[] propNames = hub.getPropertyNames();
			Arrays.sort(propNames);
			for (String propName : propNames) {
				SpannableString hostInfo = new SpannableString(propName + "\t" + hub.getProperty(propName) + "\n");
				hostInfo.setSpan(new TabStopSpan() {
					@Override
					public int getTabStop() {
						return DisplayScaler.scaleValue(300);
					}
				}, 0, hostInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				hostInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, hostInfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(hostInfo);
			}
			// Each device opens with a separator and gets another after its attributes, which sets
			// the function list apart from the attribute rows.
			for (JsonObjectNode device : hub.getDevices()) {
				String[] attributeNames = device.getAttributeNames();
				Arrays.sort(attributeNames);
				addSeparator();
				for (String attributeName : attributeNames) {
					SpannableString attrInfo = new SpannableString(
							"\t" + attributeName + "\t" + device.getAttribute(attributeName) + "\n");
					attrInfo.setSpan(new TabStopSpan() {
						@Override
						public int getTabStop() {
							return DisplayScaler.scaleValue(80);
						}
					}, 0, attrInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					attrInfo.setSpan(new TabStopSpan() {
						@Override
						public int getTabStop() {
							return DisplayScaler.scaleValue(350);
						}
					}, 0, attrInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					attrInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, attrInfo.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					appendText(attrInfo);
				}
				addSeparator();
				// A device without a controlGroup array prints only its attributes.
				JsonArrayNode cgNode = device.getArrayByName("controlGroup");
				if (cgNode != null) {
					// Only object children of controlGroup are read, and each one's function array
					// is sorted by node name before listing.
					for (JsonNode cgChild : cgNode.getChildren()) {
						if (cgChild instanceof JsonObjectNode) {
							JsonObjectNode cgChildObj = (JsonObjectNode) cgChild;
							JsonNode[] sortedCgCildren = cgChildObj.getArrayByName("function").getChildren();
							Arrays.sort(sortedCgCildren, new Comparator() {
								public int compareNodes(JsonNode sel1, JsonNode sel2) {
									return ((JsonObjectNode) sel1).getName().compareTo(((JsonObjectNode) sel2).getName());
								}

								@Override
								public int compare(Object sel1, Object sel2) {
									return compareNodes((JsonNode) sel1, (JsonNode) sel2);
								}
							});
							for (JsonNode functionChild : sortedCgCildren) {
								// Each function row shows the node name and its action attribute
								// in columns at scaled 220 and 350.
								if (functionChild instanceof JsonObjectNode) {
									JsonObjectNode functionNode = (JsonObjectNode) functionChild;
									SpannableString functionInfo = new SpannableString("\t" + functionNode.getName()
											+ "\t" + functionNode.getAttribute("action") + "\n");
									functionInfo.setSpan(new TabStopSpan() {
										@Override
										public int getTabStop() {
											return DisplayScaler.scaleValue(220);
										}
									}, 0, functionInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									functionInfo.setSpan(new TabStopSpan() {
										@Override
										public int getTabStop() {
											return DisplayScaler.scaleValue(350);
										}
									}, 0, functionInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									functionInfo.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0,
											functionInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									appendText(functionInfo);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lists Bluesound gateways sorted by upper-cased network name. Disconnected gateways are
	 * skipped entirely; for a connected one, each external source is shown with its sync state.
	 */
	public void addBluesoundDevices() {
		SpannableString headerString = new SpannableString("Bluesound Devices\n\n");
		headerString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(24)), 0, headerString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appendText(headerString);
		Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(BluesoundGateway.class);
		Arrays.sort(gateways, new Comparator() {
			public int compareGateways(Gateway gw1, Gateway gw2) {
				return gw1.getNetworkName().toUpperCase().compareTo(gw2.getNetworkName().toUpperCase());
			}

			@Override
			public int compare(Object sel1, Object sel2) {
				return compareGateways((Gateway) sel1, (Gateway) sel2);
			}
		});
		for (Gateway gw : gateways) {
			BluesoundGateway bs = (BluesoundGateway) gw;
			if (bs.isConnected()) {
				SpannableString gwString = new SpannableString(bs.getNetworkName() + "\n");
				gwString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, gwString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendText(gwString);
				String[] categories = bs.getExtSources();
				// A null or empty source list prints just the gateway name, with no separator
				// after it.
				if (categories != null && categories.length != 0) {
					Arrays.sort(categories);
					for (String cat : categories) {
						SpannableString catString = new SpannableString(cat + "\t" + bs.getSyncState(cat) + "\n");
						catString.setSpan(new TabStopSpan() {
							@Override
							public int getTabStop() {
								return DisplayScaler.scaleValue(250);
							}
						}, 0, catString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						catString.setSpan(new AbsoluteSizeSpan((int) DisplayScaler.toScaledFloat(16)), 0, catString.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						appendText(catString);
					}
					addSeparator();
				}
			}
		}
	}

	/**
	 * Order matters here: DisplayScaler.measure must run before any scaleValue call, and
	 * outputView and gridLayout must be assigned before the builder task starts, because its
	 * posted appends use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		DisplayScaler.measure(this);
		// On the executor variant, a screen whose longer side is under 1024 pixels gets its scale
		// recomputed before the title views are sized.
		if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 1024
				&& IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
			DisplayScaler.updateScale();
		}
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
		RelativeLayout grid = (RelativeLayout) findViewById(R.id.gridlayout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grid.getLayoutParams();
		params.topMargin = DisplayScaler.scaleValue(70);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.dialoginformation);
		// The icon is 53 units square at top 10 and left 35, so it ends at 88, and the title text
		// at left 100 sits just to its right.
		params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
		params.topMargin = DisplayScaler.scaleValue(10);
		params.leftMargin = DisplayScaler.scaleValue(35);
		imageView.setLayoutParams(params);
		titleLayout.addView(imageView);
		TextView textView = new TextView(this);
		textView.setText("Network Info");
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = DisplayScaler.scaleValue(12);
		params.leftMargin = DisplayScaler.scaleValue(100);
		textView.setLayoutParams(params);
		titleLayout.addView(textView);
		// Under 700 px on the longest side, compactMode is set only for the executor variant,
		// which also rescales. Otherwise it is set when the long side times baseScale divided by
		// scale is under 1280; for example, a 1024 px side with equal scales gives 1024, which is
		// compact.
		if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 700) {
			if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
				DisplayScaler.updateScale();
				compactMode = true;
			}
		} else {
			if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) * DisplayScaler.getBaseScale()
					/ DisplayScaler.getScale() < 1280) {
				compactMode = true;
			}
		}
		// A shorter side under 610 px forces a scale that fits a 610-unit width; this happens
		// after the title views are already sized.
		if (Math.min(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 610) {
			DisplayScaler.setScaleForWidth(610);
		}
		int marginTop = DisplayScaler.scaleValue(70);
		int marginBottom = DisplayScaler.scaleValue(180);
		// Compact mode reduces the top margin from 70 to 50 scaled units.
		if (compactMode) {
			marginTop = DisplayScaler.scaleValue(50);
			marginBottom = DisplayScaler.scaleValue(140);
		}
		gridLayout = (RelativeLayout) findViewById(R.id.gridlayout);
		params = (RelativeLayout.LayoutParams) gridLayout.getLayoutParams();
		params.topMargin = marginTop;
		// The ScrollView wraps outputView so the report can grow past the screen height.
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		gridLayout.addView(scrollView);
		outputView = new TextView(this);
		outputView.setTextColor(Color.BLACK);
		// The multi-line flag together with setSingleLine(false) lets the appended newlines break
		// lines.
		outputView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		outputView.setSingleLine(false);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		outputView.setLayoutParams(params);
		scrollView.addView(outputView);
		gridLayout = new RelativeLayout(this);
		// The builders run in one pool task named Build Network Info, which keeps the DNS lookups
		// and gateway reads off the UI thread. Sections appear in call order because each
		// appendText post is queued in turn.
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				addNetworkDevices();
				addUpnpDevices();
				addMdnsDevices();
				addBluesoundDevices();
				addHarmonyHubs();
			}
		}, "Build Network Info");
	}
}
