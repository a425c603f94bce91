/*
 * Connects to a Chromecast at its network address and port, turns pause, play, mute and volume
 * commands into client calls, and serves volume, title, track length, current time and cover image
 * as dynamic properties. A connection is made in initialize, but only once an IP is known and no
 * client exists yet. The multicast DNS match in accept(DnsService) and the discovery listener
 * started by createWorkerThread both lead to initialize. Property reads and PlaybackInfo go
 * through fetchStatus and fetchMediaStatus, which share cached results and timestamps.
 * isReachable2 only checks whether a client object has been created.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.discovery.ChromecastDiscovery;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.GatewayTag;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.MulticastHostTarget;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

import su.litvak.chromecast.api.v2.Application;
import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.MediaStatus;
import su.litvak.chromecast.api.v2.Status;
import su.litvak.chromecast.api.v2.Volume;

public class ChromecastGateway extends NetworkGateway implements StatusProvider, GatewayTag, MulticastHostTarget {

	/**
	 * Null until connectDevice runs; every command and property read checks it first.
	 */
	private ChromeCast chromecast;
	private String friendlyName;
	private Status status;
	private MediaStatus mediaStatus;
	/**
	 * Millisecond times of the last fetch attempt, used for the one-second cache; zero means
	 * nothing has been fetched yet.
	 */
	private long statusTime;
	private long mediaStatusTime;
	
	/**
	 * Registered with ControlRegistry, either here or lazily in initialize when the no-argument
	 * constructor was used.
	 */
	private ChromecastDevice deviceListener;
	
	public ChromecastGateway() {
	}
	
	public ChromecastGateway(Node n) {
		super(n);
		deviceListener = new ChromecastDevice(getGatewayId());
		deviceListener.setGatewayId(getGatewayId());
		ControlRegistry.getInstance().addDevice(deviceListener);
		// Only touches the MulticastDns singleton; the returned instance is not kept.
		MulticastDns.getInstance();
	}
	
	/**
	 * Returns the port 8009, which the settings view puts into its port field.
	 */
	public static int getDefaultPort() {
		return 8009;
	}
	
	/**
	 * Builds the client from the resolved IP and the configured port, then connects. Exceptions
	 * are logged, not thrown, and the "detected" line is logged even after a failure.
	 */
	private void connectDevice() {
		MulticastDns.getInstance();
	
		try {
			// The field is set before connect is called, so it stays non-null if connect throws,
			// and isReachable2 then returns true.
			chromecast = new ChromeCast(resolveIp(), getPort());
			chromecast.connect();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while initialize Chromecast Gateway", LogCategory.GATEWAYCOMM, e);
		}
		Log.logInfo("Chromecast Device detected " + getGatewayId(), LogCategory.GATEWAYCOMM);
	}
	
	/**
	 * Example: a fetch at 0 ms is reused by a call at 800 ms, and a call at 1200 ms fetches again.
	 * statusTime is set before the loop. If all five tries fail, the field keeps its older value,
	 * and calls within the next second get that older value back.
	 */
	private Status fetchStatus() {
		if (chromecast != null) {
			if (statusTime == 0 || status == null || (new Date().getTime() - statusTime) > 1000) {
				statusTime = new Date().getTime();
				for (int i = 0; i < 5; i++) {
					try {
						status = chromecast.getStatus();
						return status;
					} catch (Exception e) {
						ThreadPool.sleepMillis(100);
					}
				}
				// Reached after five failed tries, each followed by a 100 ms pause; the method
				// then returns null.
				Log.logError("Error while receiving Status on Chromcast " + getGatewayId(), LogCategory.GATEWAYCOMM);
			} else {
				return status;
			}
		}
		return null;
	}
	
	/**
	 * Same one-second cache and five-try loop as fetchStatus. A loop pass that finds no running
	 * app retries without sleeping.
	 */
	private MediaStatus fetchMediaStatus() {
		if (chromecast != null) {
			if (mediaStatusTime == 0 || mediaStatus == null || (new Date().getTime() - mediaStatusTime) > 1000) {
				mediaStatusTime = new Date().getTime();
				for (int i = 0; i < 5; i++) {
					try {
						// May return the cached status rather than asking the device.
						Status status = fetchStatus();
						if (status != null) {
							Application runningApp = status.getRunningApp();
							if (runningApp != null) {
								mediaStatus = chromecast.getMediaStatus();
								return mediaStatus;
							}
						}
					} catch (Exception e) {
						ThreadPool.sleepMillis(100);
					}
				}
				// Also logged when no app was running during any of the five passes, even though
				// no exception was thrown.
				Log.logError("Error while receiving Status on Chromcast " + getGatewayId(), LogCategory.GATEWAYCOMM);
			} else {
				return mediaStatus;
			}
		}
		return null;
	}
	
	@Override
	public DynamicProperty[] getProperties2() {
		// These five paths match the branches handled in accept(DynamicProperty).
		return new DynamicProperty[] { new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "volume"), new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "image"), new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "title"), new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "tracklen"), new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "currenttime") };
	}
	
	@Override
	public String getTypeName() {
		return "Chromecast";
	}
	
	@Override
	public PropertyDescriptor[] getProperties() {
		List<PropertyDescriptor> l = new ArrayList<PropertyDescriptor>();
		l.addAll(Arrays.asList(super.getProperties()));
	
		// Matches the "initialized" event fired from initialize.
		PropertyDescriptor p = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.Boolean, "initialized");
		p.addValue("true");
		p.addValue("false");
		l.add(p);
	
		return (PropertyDescriptor[]) l.toArray(new PropertyDescriptor[l.size()]);
	}
	
	@Override
	public Object accept(DynamicProperty property) {
		int i = 0;
		while (true) {

			// wait until the device delivers a status
			try {
				// Waits at most 50 × 100 ms = 5 s for a status. i keeps its value across restarts
				// of the outer loop, and a throwing getStatus also counts one step. Once i reaches
				// 50, getStatus is no longer called, so the loop cannot spin forever.
				for (; i < 50 && (chromecast == null || chromecast.getStatus() == null); i++) {
					ThreadPool.sleepMillis(100);
				}
			} catch (Exception e) {
				i++;
				continue;
			}
		
			if (property != null) {

				try {
					
					if ("volume".equals(property.getPath())) {

						// getVolume asks the device directly and does not use the one-second
						// cache.
						Integer vol = getVolume();
						if (vol != null) {
							return Integer.toString(vol.intValue());
						}

					} else if ("title".equals(property.getPath())) {

						
						Status status = fetchStatus();
						if (chromecast != null && status != null) {
							MediaStatus s = fetchMediaStatus();
							if (s != null) {
								if (s.media != null) {
									if (s.media != null) {
										// Returns the metadata value under "title" unchanged; it
										// can be null.
										return s.media.metadata.get("title");
									}
								}
							}
						}
						
					} else if ("tracklen".equals(property.getPath())) {
					
						Status status = fetchStatus();
						if (chromecast != null && status != null) {
							MediaStatus s = fetchMediaStatus();
							if (s != null) {
								if (s.media != null) {
									if (s.media != null) {
										// The fraction is truncated, so a duration of 215.7 gives
										// "215".
										return Integer.toString(s.media.duration.intValue());
									}
								}
							}
						}				
	
					} else if ("currenttime".equals(property.getPath())) {
					
						Status status = fetchStatus();
						if (chromecast != null && status != null) {
							MediaStatus s = fetchMediaStatus();
							if (s != null) {
								if (s.media != null) {
									if (s.media != null) {
										// Truncated to whole units, so a currentTime of 42.9 gives
										// "42".
										return Integer.toString((int) s.currentTime);
									}
								}
							}
						}
						
					} else if ("image".equals(property.getPath())) {

						Status status = fetchStatus();
						if (chromecast != null && status != null) {
							MediaStatus s = fetchMediaStatus();
							if (s != null) {
								if (s.media != null) {
									if (s.media != null) {
										// The image is taken as a list of maps. The "url" of the
										// first entry is downloaded with ImageFetch, and the
										// resulting bitmap is returned.
										Object images = s.media.metadata.get("images");
										if (images instanceof ArrayList && ((ArrayList)images).size() > 0) {
											Object img = ((ArrayList)images).get(0);
											if (img instanceof HashMap) {
												String url = ((HashMap)img).get("url").toString();
												
												ImageFetch fetch = new ImageFetch(url);									
												fetch.get();
												return fetch.getBitmap();
											}
										}
										
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// After a failure, control falls through to super.accept.
					Log.logErrorWithCause("Error while receiving Chromecast Property " + property.getPath(), LogCategory.GATEWAYCOMM, e);
				}
			
			}
			// Reached for unknown paths, for a null property, and whenever no value could be read.
			return super.accept(property);
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
	
		// The "initialized" event fires after connectDevice even when connecting failed.
		if (getIp() != null && !isReachable2()) {
			connectDevice();
			EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
		}
		// Covers gateways built with the no-argument constructor.
		if (deviceListener == null) {
			deviceListener = new ChromecastDevice(getGatewayId());
			deviceListener.setGatewayId(getGatewayId());
			ControlRegistry.getInstance().addDevice(deviceListener);
		}
	}
	
	@Override
	public void execute(Device2 d, Command cmd) {
	
		Log.logDebug("Process Command " + cmd.getCommandId() + " on ChromeCast Gateway " + getGatewayId(), LogCategory.GATEWAYCOMM);
	
		// Commands of other types are ignored, as are unknown command ids.
		if (cmd instanceof ChromecastCommand) {
			try {
				if ("pause".equals(cmd.getCommandId())) {
					if (chromecast != null) {
						chromecast.pause();
						chromecast.getRunningApp();
					}
				} else if ("play".equals(cmd.getCommandId())) {
					if (chromecast != null) {
						chromecast.play();
					}
				} else if ("muteon".equals(cmd.getCommandId())) {
					if (chromecast != null) {
						chromecast.setMuted(true);
					}
				} else if ("muteoff".equals(cmd.getCommandId())) {
					if (chromecast != null) {
						chromecast.setMuted(false);
					}
				} else if ("volume".equals(cmd.getCommandId())) {
					if (chromecast != null) {
						String level = ((ChromecastCommand)cmd).getCommand();
						if (StringUtils.isNumeric(level)) {
							// The command text is a percentage, so "75" becomes a level of 0.75.
							float nlevel = Float.parseFloat(level) / 100;
							chromecast.setVolume(nlevel);
						}
					}
				}
			} catch (Exception e) {
					Log.logErrorWithCause("Error while processing ChromeCast Command ", LogCategory.GATEWAYCOMM, e);
			}
		}
	}
	
	public void setFriendlyName(String s) {
		this.friendlyName = s;
	}
	
	@Override
	public boolean accept(DnsService srv) {
		// Only a Google Cast service whose host equals the configured IP is accepted.
		if (srv.getDisplayName().endsWith("_googlecast._tcp.local")) {
			if (getIp() != null && getIp().equals(srv.getHost())) {
				if (!isReachable2()) {
					initialize();
					// The "fn" attribute of the service becomes the friendly name, but only when
					// this call did the initializing.
					setFriendlyName(srv.getAttribute("fn"));
				}
				// Marks the gateway as connected on every matching announcement, even if it was
				// already reachable.
				updateConnected(true);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void createWorkerThread() {
	
		// The listener compares the configured MAC, in lower case, with the discovered host. If no
		// IP is set yet, it stores the device id as the configured IP and initializes the gateway.
		ChromecastDiscovery discover = new ChromecastDiscovery();
		
		discover.setListener(new Receiver() {
			
			@Override
			public void receive(Object obj) {
				
				if (obj instanceof DiscoveredDevice) {
					
					DiscoveredDevice device = (DiscoveredDevice)obj;
					if (getMacAddress() != null && getMacAddress().toLowerCase().equals(((DiscoveredDevice)obj).getHost())) {
						// OK -- found
						if (getIp() == null) {
							setConfiguredIp(device.getDeviceId());
							// auto name
							setFriendlyName(getNetworkName());
							if (!isReachable2()) {
								initialize();
							}
						}
					}
				}
			}
		});
		
		discover.launch();
	}
	
	public ChromecastDevice getDeviceListener() {
		return deviceListener;
	}
	
	@Override
	protected boolean isReady() {
		return true;
	}
	
	@Override
	public boolean isReachable2() {
		return chromecast != null;
	}
	
	@Override
	public String getNetworkName() {
		// Looked up lazily through the UPnP gateway and kept once found. While the name stays
		// null, every call tries the lookup again.
		if (friendlyName == null && getIp() != null) {
			try {
				UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
				if (upnp != null) {
					UpnpDevice device = upnp.findByLocation(resolveIp());
					if (device != null) {
						friendlyName = device.getInfo("friendlyName");
					}
				}
			} catch (Exception e) {
				Log.logError("Error while determine UPnP Name of Chromcast Device", LogCategory.GATEWAYCOMM);
			}
		}
		return friendlyName;
	}
	
	public Integer getVolume() {
		try {
			if (chromecast == null) {
				Log.logWarning("ChromeCast Device " + getGatewayId() + " is not initialized.", LogCategory.GATEWAYCOMM);
			} else {
				Status status = chromecast.getStatus();
				if (status != null) {
					Volume vol = status.volume;
					if (vol != null) {
						// Converts the 0.0–1.0 level to a truncated percent, so 0.456 gives 45.
						return new Integer((int)(vol.level.floatValue() * 100));
					}
				}
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while determine Volume of ChromeCast Device", LogCategory.GATEWAYCOMM, e);
		}
		return null;
	}
	
	@Override
	public boolean hasWorkerThread() {
		return true;
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.krfb;
	}
	
	@Override
	public String getXmlType() {
		return "ChromeCast";
	}
	
	@Override
	public boolean canDiscover() {
		return true;
	}
	
	@Override
	public boolean isSecure() {
		return true;
	}
	
	public boolean hasStatusInfo() {
		return true;
	}
	
	@Override
	public EditableItem getEditItem() {
		return new ChromecastGatewayView(this);
	}
	
	@Override
	public StatusInfo getStatusInfo() {
		return new PlaybackInfo();
	}
	
	/**
	 * Takes one snapshot of status and media status when it is created. Duration, position and
	 * playing state are read from that snapshot, and 1 (or false) is returned when no media status
	 * is available.
	 */
	private class PlaybackInfo implements StatusInfo {
		
		private Status status;
		private MediaStatus mediaStatus;
		
		public PlaybackInfo() {
			status = fetchStatus();
			mediaStatus = fetchMediaStatus();
		}
		
		@Override
		public int getCode() {
			if (mediaStatus != null) {
				if (mediaStatus.media != null && mediaStatus.media.duration != null) {
					return mediaStatus.media.duration.intValue();
				}
			}
			return 1;
		}
		
		@Override
		public int getCount() {
			if (mediaStatus != null) {
				return (int) mediaStatus.currentTime;
			}
			return 1;
		}
	
		@Override
		public boolean isOk() {
			if (mediaStatus != null) {
				return mediaStatus.playerState.equals(MediaStatus.PlayerState.PLAYING);
			}
			return false;
		}
	}
}
