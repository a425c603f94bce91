/*
 * Controls one Bluesound player over HTTP. Commands sent through send answer repeated status and
 * sync queries from recent results, and otherwise are throttled and serialized before reaching
 * processCommand. processCommand makes sure the gateway is connected and initialized, points the
 * command at the device, runs it, and records status, sync role, volume and artwork changes.
 * initialize loads the capture-service station list and checks a status request; its success sets
 * the flag that isReachable2, accept(DynamicProperty) and processCommand depend on. Event and
 * dynamic properties are built from status, sync attributes and presets, and a different
 * registered instance with the same gateway id answers these instead of this one. DNS-SD
 * announcements matched by IP or MAC trigger initialization.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.os.Looper;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundDiscovery;
import ch.cec.ircontrol.bluesound.BluesoundGatewayDevice;
import ch.cec.ircontrol.bluesound.BluesoundServiceConfig;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.BluesoundCommand;
import ch.cec.ircontrol.commands.ImageSource;
import ch.cec.ircontrol.commands.Presets;
import ch.cec.ircontrol.commands.Presets.Preset;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.commands.Status2.PlaybackSource;
import ch.cec.ircontrol.commands.SyncStatus;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.SourceType;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.device.StatusProvider.StatusInfo;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastHostTarget;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Gateway zu Bluesound Geräten
 */
public class BluesoundGateway extends NetworkGateway implements
		StatusProvider, MulticastHostTarget {

	/**
	 * Set in processCommand from each SyncStatus reply: SLAVE when a master is named, MASTER when
	 * slaves are listed, CONNECTED when this gateway equals the system's primary gateway,
	 * otherwise INDEPENDENT; UNKNOWN until the first sync reply.
	 */
	public static enum SyncType {
		MASTER, CONNECTED, SLAVE, INDEPENDENT, UNKNOWN
	};

	
	/**
	 * Found lazily by getSource, set by setSource, and carried over by copyFrom and duplicate.
	 */
	private BluesoundSystem source;
	private int volume;
	/**
	 * Appended to, never cleared, by initialize from the "radiotime" items of the Capture
	 * RadioBrowse reply; searched by getInputType, hasStation and resolveStation.
	 */
	private ArrayList<BluesoundServiceConfig> radioStations = new ArrayList<BluesoundServiceConfig>();
	private PlaybackSource output = null;
	/**
	 * Last Status2 sent or reused by send; lastStatusTime records when it was stored and drives
	 * the 1000 ms reuse window and getSeconds.
	 */
	private Status2 status;
	/**
	 * Last SyncStatus reply; its attributes feed getSyncState, getExtSources and the syncstate
	 * properties.
	 */
	private SyncStatus syncInfo;
	/**
	 * Cleared when the MAC or configured IP changes, so getNetworkName looks the name up again.
	 */
	private String cachedName;
	private long lastStatusTime = 0;
	private long lastSyncTime = 0;
	/**
	 * Its throttle is called before every non-image command while holding the lock on this
	 * gateway.
	 */
	private Doser cache;
	private int seconds;
	/**
	 * Image value of the last status that fired ImageChanged; set to null when its bitmap fails to
	 * load, so the next status carrying that image fires the event again.
	 */
	private String lastImage;
	private SyncType syncType = SyncType.UNKNOWN;
	private boolean initialized = false;

	/**
	 * Wraps one status reply for StatusProvider: the code is the track length "totlen", the count
	 * is the elapsed "secs", and ok only when the state is "play".
	 */
	private class PlaybackInfo implements StatusInfo {

		private Status2 status;

		public PlaybackInfo(Status2 s2) {
			this.status = s2;
		}

		@Override
		public int getCode() {
			// Both values come from the status reply and are parsed with parseInt; a missing or
			// non-numeric "totlen" or "secs" gives 0.
			String v = status.getValue("totlen");
			return (v != null && StringUtils.isInteger(v)) ? Integer.parseInt(v) : 0;
		}

		@Override
		public int getCount() {
			String v = status.getValue("secs");
			return (v != null && StringUtils.isInteger(v)) ? Integer.parseInt(v) : 0;
		}

		@Override
		public boolean isOk() {
			return "play".equals(status.getValue("state"));
		}

	}

	/**
	 * Serializes getPresets, so only one caller at a time checks the cache and loads presets.
	 */
	private final Object presetsLock = new Object();
	/**
	 * initialize checks this lock and returns at once while another thread holds it, instead of
	 * waiting for that run.
	 */
	private final ReentrantLock initLock = new ReentrantLock();
	
	public BluesoundGateway() {
		cache = new Doser(100);
	}

	public BluesoundGateway(String name) {
		// Uses port 11000 and a temporary type id until the gateway is configured.
		super("gw.bluesound.temp", name, 11000);
		cache = new Doser(100);
	}

	public BluesoundGateway(Node node) {
		super(node);
		cache = new Doser(100);
	}

	private long lastUpdate=0;
	private long lastSecsTime=0;
	
	@Override
	protected void createWorkerThread() {
		// no Thread
	}

	@Override
	public Object clone() {
		// Delegates to duplicate, which copies connection settings, name and source but not
		// status, sync info or stations.
		return duplicate();
	}

	/**
	 * Returns the source of the first station whose URL equals the argument and whose input type
	 * is known: "spdif" and "analog" both give OPTICAL, "bluetooth" gives BLUETOOTH. A matching
	 * station with another type is skipped, and no match gives UNKNOWN.
	 */
	public PlaybackSource getInputType(String pretUrl) {
		for (BluesoundServiceConfig preset : radioStations) {
			if (preset == null)
				continue;
			if (preset.getUrl().equals(pretUrl)) {
				if (preset.getInputType().equals("spdif"))
					return PlaybackSource.OPTICAL;
				if (preset.getInputType().equals("analog"))
					return PlaybackSource.OPTICAL;
				if (preset.getInputType().equals("bluetooth"))
					return PlaybackSource.BLUETOOTH;
			}
		}
		return PlaybackSource.UNKNOWN;
	}

	@Override
	public int getIconResource() {
		return R.drawable.media_optical_audio;
	}

	/**
	 * Gibt die zugeordnete System Instanz zurück
	 */
	public BluesoundSystem getSource() {
		// The result is cached only when found; while no system lists this gateway id, every call
		// searches the registry again and null is returned.
		if (source==null) {
			Gateway[] bluesoundSystems = ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class);
			for (Gateway g : bluesoundSystems) {
				BluesoundSystem bg = (BluesoundSystem)g;
				if (bg.hasDevice(getGatewayId())) {
					source = (BluesoundSystem)bg;
					break;
				}
			}
		}
		return source;
	}

	@Override
	public String getTypeName() {
		return "Bluesound Gateway";
	}

	@Override
	public String getXmlType() {
		return "BluesoundDevice";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		// A different registered instance with the same id answers, so all copies report the same
		// property set.
		Gateway g = ControlRegistry.getInstance().findGatewayOfType(getGatewayId(), BluesoundGateway.class);
		if (g != null && g != this)  return g.getProperties();
		
		ArrayList<PropertyDescriptor> res = new ArrayList<PropertyDescriptor>();
		res.addAll(Arrays.asList(super.getProperties()));
		PropertyDescriptor status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.Boolean,"initialized");
		status.addValue("true");
		status.addValue("false");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"state");
		status.addValue("stop");
		status.addValue("play");
		status.addValue("pause");
		status.addValue("stream");
		status.addValue("connecting");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"input");
		status.addValue("NETWORK");
		status.addValue("OPTICAL");
		status.addValue("TUNEIN");
		status.addValue("BLUETOOTH");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"NetworkAvailable");
		status.addValue("true");
		status.addValue("false");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"OpticalAvailable");
		status.addValue("true");
		status.addValue("false");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"TuneInAvailable");
		status.addValue("true");
		status.addValue("false");
		res.add(status);
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"BluetoothAvailable");
		status.addValue("true");
		status.addValue("false");
		res.add(status);
		res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"ImageChanged"));
		status = new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"SyncType");
		status.addValue("MASTER");
		status.addValue("SLAVE");
		status.addValue("CONNECTED");
		status.addValue("INDEPENDENT");
		status.addValue("UNKNOWN");
		res.add(status);
		res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.Int,"Volume"));
		res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,"WorkingGateway"));
		
		// One property per sync attribute whose name starts with "extsource_"; none before the
		// first sync reply.
		for (String val: getExtSources())  {
			if (val == null) continue;
			if (val.startsWith("extsource_"))
				res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.String,val));
		}
		// Presets may need a device round trip; a failure is logged and the list is returned
		// without preset entries.
		try {
			Preset[] presets = getPresets();
			for (Preset preset : presets) {
				res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.Int,"preset_name#"+preset.getId()));
				res.add(new PropertyDescriptor(SenderType.Gateway,getTypeName(),getGatewayId(),ValueType.Int,"preset_image#"+preset.getId()));
			}

		} catch (Exception e) {
			Log.logErrorWithCause("Error while calculate Bluesound Presets EventDescriptors", LogCategory.GATEWAYCOMM, e);
		}
		return res.toArray(new PropertyDescriptor[res.size()]);
	}
	
	/**
	 * Liest die Presets 
	 */
	public Preset[] getPresets() {
		synchronized (presetsLock) {
			Object o = ImageCache.getCachedRequest(getGatewayId()+".presets");
			if (o != null) return ((Presets)o).getPresets();
			// On the main looper thread the load is handed to ThreadPool.executeBlocking, and the
			// result is read from the task's tag right after that call returns.
			if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
				// Im UI Thread Async ausführen 
				CancellableTask task = new CancellableTask() {
	
					@Override
					public void execute() {
						Preset[] presets = loadPresets();
						setTag(presets);
					}
				};
				ThreadPool.executeBlocking(task, "Bluesound Presets Loader");
				return (Preset[])task.getTag();
			}
			return loadPresets();
		}
	}

	/**
	 * When not initialized, initialize is tried once if the network and connection are up;
	 * otherwise, or if it still fails, an empty array results and nothing is cached.
	 */
	private Preset[] loadPresets() {
		if (!isReachable2()) {
			if (!isNetworkAvailable() || !isConnected()) return new Preset[0];
			initialize();
			if (!isReachable2()) return new Preset[0];
		}
		Presets presets = new Presets();
		accept(presets);
		if (presets.isParsed()) {
			ImageCache.putRequestWithTtl(getGatewayId()+".presets", presets, 120000);
			Preset[] pres = presets.getPresets();
			// Only the first preset without an image is handled, since the loop breaks after it.
			// Its playlist name is everything after the first 11 characters, e.g.
			// "/Load?name=Jazz" gives "Jazz", which is matched against the /Playlists reply
			// (cached with the same lifetime as presets) to copy its image.
			for (Preset pre : pres) {
				if (StringUtils.isEmpty(pre.getImage())) {
					String plname = pre.getUrl().substring("/Load?name=".length());
					ValueResponse vp = null;
					Object o = ImageCache.getCachedRequest(getGatewayId()+".playlists");
					if (o != null) vp = (ValueResponse)o;
					else {
						// Laden Image nachlesen
						vp = new ValueResponse("/Playlists");
						accept(vp);
						ImageCache.putRequestWithTtl(getGatewayId()+".playlists", vp, 120000);
					}
					Node node = XmlUtils.findNode(vp.getDocument(), "playlists");
					if (node != null) {
						for (Node name : XmlUtils.findNodes(node, "name")) {
							if (plname.equals(XmlUtils.getText(name)))
								pre.setImage(XmlUtils.getChildText(name,"image"));
						}
					}
					break;
				}
			}
			return pres;
		}
		return new Preset[0];
	}

	/**
	 * Gibt ein Preset mit der spezifischen ID zurück
	 */
	public Preset getPreset(int id) {
		// Linear search over the possibly cached presets; null when no preset has the id.
		Preset[] pres = getPresets();
		for (Preset p:pres) {
			if (p.getId()==id) return p;
		}
		return null;
	}
	
	@Override
	public DynamicProperty[] getProperties2() {
		Gateway g = ControlRegistry.getInstance().findGatewayOfType(getGatewayId(),BluesoundGateway.class);
		// When the registry holds another instance for this id, that instance answers. Without a
		// registered instance this one answers.
		if (g != null && g != this)	return g.getProperties2();
		
		ArrayList<DynamicProperty> res = new ArrayList<DynamicProperty>();
		
		// Falls back to the first BluesoundSystem in the setup data when none lists this gateway;
		// without any system the result is empty.
		BluesoundSystem bs = getSource(); 
		if (bs==null) {
			Gateway[] g2 = SetupDataManager.getInstance().getGatewaysByType(null, BluesoundSystem.class);
			if (g2.length>0) bs = (BluesoundSystem)g2[0];
		}
		if (bs != null) {
			// Offers "state#" for each value name in the current status, "syncstate#" for each
			// sync attribute and a name and image entry per preset.
			Status2 info = bs.getStatus(this, false);
			if (info != null) {
				for (String val : info.getValueNames()) {
					res.add(new DynamicProperty(SourceType.Gateway,getGatewayId(), "state#"+val));
				}
			}
			for (String val : getExtSources()) {
				res.add(new DynamicProperty(SourceType.Gateway,getGatewayId(), "syncstate#"+val));
			}
			Preset[] xp = getPresets();
			for (Preset p:xp) {
				res.add(new DynamicProperty(SourceType.Gateway,getGatewayId(),"preset_name#"+p.getId()));
				res.add(new DynamicProperty(SourceType.Gateway,getGatewayId(),"preset_image#"+p.getId()));
			}
		}
		return res.toArray(new DynamicProperty[res.size()]);
	}
	
	@Override
	public Object accept(DynamicProperty evt) {
		// Up to two initialize attempts 200 ms apart; still uninitialized gives null.
		if (!initialized) {
			for (int i = 0; i < 2; i++){
				ThreadPool.sleepMillis(200);
				initialize();
				if (initialized) break;
			}
		}
		if (!initialized) return null;
		// Dotted paths come first: "state.title1" reads the status without forcing a request, and
		// "state.image" returns the bitmap the source loads for that value.
		String[] path = evt.getPath().split("[.]");
		if (path.length==2) {
			if ("state".equals(path[0])) {
				Status2 info = getSource().getStatus(this,false);
				if (info != null) {
					String val = info.getValue(path[1]);
					if ("image".equals(path[1])) {
						return source.loadImage(val);
					}
					return val;
				}
			}
			if ("syncstate".equals(path[0])) {
				return getSyncState(path[1]);
			}
		}
		// Hash paths: "state#secs" forces a fresh status when the stored one is missing or
		// unparsed.
		path = evt.getPath().split("[#]");
		if (path.length==2) {
			if ("state".equals(path[0])) {
				Status2 info = getSource().getStatus(this,false);
				if (info == null || !info.isParsed())
					info = getSource().getStatus(this,true);
				if (info != null && info.isParsed()) {
					String val = info.getValue(path[1]);
					if ("image".equals(path[1])) {
						Bitmap b = source.loadImage(val);
						if (b==null) {
							Log.logError("Error while loading Bitmap "+val, LogCategory.GATEWAYCOMM);
							lastImage = null;
						}
						return b;
					}
					return val;
				}
			} else
			if ("syncstate".equals(path[0])) {
				return getSyncState(path[1]);
			} else
			if ("preset_name".equals(path[0])) {
				// A non-numeric or unknown preset id gives "".
				if (StringUtils.isInteger(path[1])) {
					Preset p = getPreset(Integer.parseInt(path[1]));
					if (p != null) {
						return p.getName();
					}
				}
				return "";
			} else
			if ("preset_image".equals(path[0])) {
				if (StringUtils.isInteger(path[1])) {
					int index = Integer.parseInt(path[1]);
					Preset p = getPreset(index);
					if (p != null) {
						// A preset without image gives ""; a failed load is retried up to 20 times
						// 200 ms apart, blocking up to about 4 seconds, and may still return null.
						String url = p.getImage();
						if (url == null) return "";
						Bitmap b = source.loadImage(url);
						if (b == null) {
							for (int i = 0; i < 20; i++ ) {
								// ACHTUNG blockiert
								ThreadPool.sleepMillis(200);
								b = source.loadImage(url);
								if (b != null) break;
							}
						}
						return b;
					}
				}
				return "";
			}
		}
		
		// Any unrecognized path gives "".
		return "";
	}
	
	@Override
	public void initialize() {
		// ist bereits isInitializing?
		if (initLock.isLocked()) return;
		try {
			initLock.lock();
			// Checked again under the lock, so a second caller that got past the early check
			// returns at once.
			if (initialized) return;
			
			// Marks the gateway connected only when an IP is known and the network is available.
			if (!isConnected()) {
				// Is Alive ping uns initial IP check
				if (getIp()==null || !isNetworkAvailable()) {
					Log.logDebug("Bluesound Gateway "+getGatewayId()+" does not alive. Initialization not possible.",LogCategory.GATEWAYCOMM);
					return;
				}
				updateConnected(true);
			}
			// Without a BluesoundSystem the flag stays false.
			if (getSource()==null) return;
			super.initialize();
			// Set before the requests below because they go through processCommand, which calls
			// initialize while the flag is false; that call would return at once here since this
			// thread holds initLock, and the request would fail.
			initialized = true;
			// Laden Stationen
			ValueResponse vp = new ValueResponse(
					"RadioBrowse");
			vp.addParam("service", "Capture");
			accept(vp);
			// A failed request is retried once after blocking 10 seconds; a second failure clears
			// the flag.
			if (!vp.isParsed()) {
				// Log Fehler
				Log.logDebug("Bluesound Gatewy Initialization failed. Retry in 10 sec", LogCategory.GATEWAYCOMM);
				ThreadPool.sleepMillis(10000);
				accept(vp);
				if (!vp.isParsed()) {
					Log.logDebug("RadioBrowse Request invalid", LogCategory.GATEWAYCOMM);
					initialized = false;
					return;
				}
			}
			if (vp.isParsed()) {
				Document doc = vp.getDocument();
				if (doc != null && XmlUtils.hasNode(doc, "radiotime",String.class)) {
					for (Node k : XmlUtils.findNodes(
							XmlUtils.findNode(doc,
									"radiotime"),
							"item")) {
						BluesoundServiceConfig pc = new BluesoundServiceConfig(
								k);
						radioStations.add(pc);
					}
				}
			}
			// Status testen
			Status2 status = new Status2();
			// Goes through send, so a status stored within the last 1000 ms can answer this check
			// without a device call.
			accept(status);
			if (!status.isParsed() && !status.isParsed()) {
				Log.logDebug("Bluesound Gatewy Initialization failed. Retry in 10 sec", LogCategory.GATEWAYCOMM);
				ThreadPool.sleepMillis(10000);
				accept(status);
				if (!status.isParsed()) {
					Log.logDebug("Status Request invalid", LogCategory.GATEWAYCOMM);
					initialized = false;
					return;
				}
			}
			// The initialized event fires only after both the station and status requests have
			// parsed.
			EventDispatcher.fire(new Event(getGatewayId(),"initialized","true"));
			initialized = true;
		} finally {
			initLock.unlock();
		}
	}

	/**
	 * Stamps the time, so getSeconds returns this value for the next 6 seconds.
	 */
	public void setSeconds(int seconds) {
		this.seconds = seconds;
		lastSecsTime = new Date().getTime();
	}

	public void setOutput(PlaybackSource output) {
		this.output = output;
	}

	public void setSource(BluesoundSystem source) {
		this.source = source;
	}

	@Override
	public void execute(Device2 sender, Command com) {
		// Only BluesoundGatewayDevice commands are handled. Volume is sent directly with "level"
		// and a non-empty "tell_slaves"; every other operation is passed to the system, and the
		// command is refreshed afterwards.
		if (com instanceof BluesoundGatewayDevice) {
			BluesoundGatewayDevice mp = (BluesoundGatewayDevice) com;
			BluesoundAction action = mp.getDevice();
			if ((action).getOperation().equals("Volume")) {
				ValueResponse vp = new ValueResponse("Volume");
				vp.addParam("level", action.getParameterValue("level"));
				if (action.getParameterValue("tell_slaves") != null && action.getParameterValue("tell_slaves").length()>0)
					vp.addParam("tell_slaves", action.getParameterValue("tell_slaves"));
				accept(vp);
			} else {
				getSource().handleRequest(action);
			}
			mp.refresh();
		}
	}

	public void copyFrom(BluesoundGateway old) {
		this.source = old.source;
		this.cachedName = old.cachedName;
		setMacAddress(old.getMacAddress());
		setConfiguredIp(old.getConfiguredIp());
		setPort(old.getPort());
		setId(old.getGatewayId());
	}

	public boolean accept(BluesoundCommand com) {
		return send(com, false);
	}
	
	public boolean send(BluesoundCommand com, boolean force) {
		// A Status2 request within 1000 ms of the last one is answered from the stored status,
		// once that has been parsed, unless force is set, so several views polling together cause
		// one device call. The new request then becomes the stored status before it is sent.
		if (com instanceof Status2) {
			if (new Date().getTime() < (lastStatusTime + 1000) && status != null && status.isParsed() && !force) {
				status.copyTo(com);
				return true;
			}
			status = (Status2) com;
			lastStatusTime = new Date().getTime();
		} 
		// A SyncStatus within 1000 ms of the last one is answered from the stored reply unless
		// forced; unlike status, no parsed check is made.
		if (com instanceof SyncStatus && new Date().getTime() < (lastSyncTime + 1000) && syncInfo != null  && !force) {
			((SyncStatus) syncInfo).copyStatusTo((SyncStatus) com);
			return true;
		}
		// Play and Pause update "state" in the stored status and in the ".status" cache entry
		// before sending, so readers see the new state at once.
		if (com instanceof ValueResponse && ("Play".equals(com.getCommandName())||"Pause".equals(com.getCommandName()))) {
			if (status != null) status.putValue("state", com.getCommandName().toLowerCase());
			Object o = ImageCache.getCachedRequest(getGatewayId()+".status");
			if (o instanceof Status2) ((Status2)o).putValue("state", com.getCommandName().toLowerCase());
		}
		// Image commands skip the lock and throttle, so they do not wait behind other commands.
		if (com instanceof ImageSource ) {
			return processCommand(com);
		} else {
			// The sync reply and its time are stored after the request whether or not it
			// succeeded.
			synchronized (this) {
				cache.throttle();
				boolean ok = processCommand(com);
				if (com instanceof SyncStatus) {
					syncInfo = (SyncStatus) com;
					lastSyncTime = new Date().getTime();
				}
				return ok;
			}
		}
	}

	/**
	 * Diese Methode setzt die Commands an Bluesound ab
	 */
	public boolean processCommand(BluesoundCommand com) {
		// Each gate fails with false without sending: offline, no resolvable IP, network
		// unavailable, or initialization failing.
		if (!NetworkScanner.getInstance().isOnline()) return false;
		if (resolveIp() == null) return false; // IP resolvieren
		if (!isConnected()) {
			if (!isNetworkAvailable()) return false;
			updateConnected(true);
		}
		if (!initialized) {
			initialize();
			if (!initialized) return false;
		}
		try {
			// A relative path gets the base URL built from the resolved IP and the gateway port.
			if (com.getPath() != null && !com.getPath().startsWith("http://"))
				com.setUrl(new URL("http://" + resolveIp() + ":" + getPort()));
			// A null reply counts as failure; isNetworkAvailable is called and its result ignored.
			if (com.get() == null) {
				isNetworkAvailable();
				return false;
			}
			if (com instanceof SyncStatus) {
				SyncStatus syncInfo = (SyncStatus) com;
				cachedName = syncInfo.getAttribute("name");
				String master = syncInfo.getMaster();
				String[] sl = syncInfo.getSlaves();
				// E.g. a reply with no master and two slaves gives MASTER; SyncType is fired on
				// every sync reply, even when unchanged.
				syncType = master != null ? SyncType.SLAVE
						: (sl.length > 0) ? SyncType.MASTER
								: (source != null && equals(source
										.getPrimaryGateway())) ? SyncType.CONNECTED
										: SyncType.INDEPENDENT;
				if (syncType != null) {
					EventDispatcher.fire(new Event(getGatewayId(),"SyncType",syncType));
					if (syncInfo.getAttribute("extsource_isBluos") != null) {
						EventDispatcher.fire(new Event(getGatewayId(),"extsource_isBluos",syncInfo.getAttribute("extsource_isBluos")));
					}
				}
				this.syncInfo = syncInfo;
			}
			// ImageChanged fires only when the image differs from lastImage; that status then
			// becomes the stored status and is cached under ".status".
			if (com instanceof Status2) {
				String image = com.getValue("image");
				if (image != null && !image.equals(lastImage)) {
					lastImage = image;
					status = (Status2) com;
					lastStatusTime = new Date().getTime();
					ImageCache.putRequest(getGatewayId()+".status", com);
					EventDispatcher.fire(new Event(getGatewayId(),"ImageChanged",image));
				}
			}
			// volume changes only on a Volume reply carrying an integer "volume" value.
			if (com instanceof ValueResponse && "Volume".equals(com.getCommandName())) {
				String vol = com.getValue("volume");
				if (!StringUtils.isEmpty(vol) && StringUtils.isInteger(vol))
					volume = Integer.parseInt(vol);
			}
			return true;
		} catch (Exception e) {
			// Any exception is logged and the command reports false.
			Log.logErrorWithCause("Error while processing Bluesound Command " + com.getCommandName(),
					LogCategory.GATEWAYCOMM, e);
			isNetworkAvailable();
		}
		return false;
	}

	/**
	 * True when any station URL starts with the argument, its input type equals it, or a special
	 * case matches: the capture string matches spdif or analog, "optical" matches analog,
	 * "bluetooth" matches bluetooth.
	 */
	public boolean hasStation(String stationUrl) {
		for (BluesoundServiceConfig preset : radioStations) {
			if (preset != null) {
				if (preset.getUrl().startsWith(stationUrl))
					return true;
				if (preset.getInputType().equals(stationUrl))
					return true;
				if (stationUrl.contains("Capture:hw:1,0/1/25/2")
						&& preset.getInputType().equals("spdif"))
					return true;
				if (stationUrl.contains("Capture:hw:1,0/1/25/2")
						&& preset.getInputType().equals("analog"))
					return true;
				if (stationUrl.toLowerCase().contains("optical") && preset.getInputType().equals("analog"))
					return true;
				if (stationUrl.toLowerCase().contains("bluetooth") && preset.getInputType().equals("bluetooth"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Same rules as hasStation, but the lowercased URL is compared and that station's URL
	 * returned; no match returns the argument unchanged.
	 */
	public String resolveStation(String station) {
		for (BluesoundServiceConfig preset : radioStations) {
			if (preset == null) continue;
			if (preset.getUrl().toLowerCase().startsWith(station))
				return preset.getUrl();
			if (preset.getInputType().equals(station))
				return preset.getUrl();
			if (station.contains("Capture:hw:1,0/1/25/2")
					&& preset.getInputType().equals("spdif"))
				return preset.getUrl();
			if (station.contains("Capture:hw:1,0/1/25/2")
					&& preset.getInputType().equals("analog"))
				return preset.getUrl();
			if (station.toLowerCase().contains("optical") && preset.getInputType().equals("analog"))
				return preset.getUrl();
			if (station.toLowerCase().contains("bluetooth") && preset.getInputType().equals("bluetooth"))
				return preset.getUrl();
		}
		return station;
	}

	/**
	 * Returns only what setOutput stored; nothing here derives it from the status.
	 */
	public PlaybackSource getActiveSource() {
		return this.output;
	}

	@Override
	public void setMacAddress(String macAddress) {
		super.setMacAddress(macAddress);
		this.cachedName = null;
	}
	
	@Override
	public void setConfiguredIp(String configuredIp) {
		super.setConfiguredIp(configuredIp);
		this.cachedName = null;
	}

	@Override
	public boolean isReachable2() {
		return initialized;
	}

	@Override
	public String getNetworkName() {
		// Aus dem Discovery Request lesen
		if (cachedName == null) {
			// Looks the gateway up among discovered devices by MAC; "NOT CONNECTED" is not cached,
			// so the next call searches again.
			BluesoundGateway info = BluesoundDiscovery.getInstance().findByName(getMac());
			if (info != null)
				this.cachedName = info.getNetworkName();
			if (this.cachedName == null)
				return "NOT CONNECTED";
		}
		return cachedName;
	}

	public String getSyncState(String attributeName) {
		// Gives "" before any sync reply has been stored.
		if (syncInfo != null)
			return syncInfo.getAttribute(attributeName);
		return "";
	}

	public int getSeconds() {
		// The seconds value is refreshed at most once every 6 seconds. When the last status is
		// at most 5 seconds old its "secs" value is used; otherwise a forced status request is
		// made.
		if ((new Date().getTime() - lastSecsTime) > (6000)) {
			// Status abfragen
			if (status != null && (new Date().getTime() - lastStatusTime) <= (5000)) {
				String xp = status.getValue("secs");
				if (StringUtils.isInteger(xp)) {
					seconds = Integer.parseInt(xp);
					// The 6-second window counts from the status time: a status 2 seconds old
					// allows the next refresh after 4 more seconds.
					lastSecsTime = lastStatusTime;
				}
			} else {
				// Needs getSource to be non-null; the forced request bypasses the 1000 ms reuse in
				// send.
				String xp = getSource().getStatus(this, true).getValue("secs");
				if (StringUtils.isInteger(xp)) {
					seconds = Integer.parseInt(xp);
					lastSecsTime = new Date().getTime();
				}
			}
		}
		return seconds;
	}

	public SyncType getSyncType() {
		return syncType;
	}
	
	/**
	 * Versucht in jedem Fall die Connection aufzubauen
	 * und alive zu setzen.
	 */
	public void activate() {
		// Sets the flag without calling initialize, so the station list stays empty and no
		// initialized event fires.
		updateConnected(true);
		initialized = true;
	}

	/**
	 * Status, sync info and stations are not copied, so the copy starts uninitialized.
	 */
	public BluesoundGateway duplicate() {
		BluesoundGateway bg = new BluesoundGateway();
		bg.setSource(this.source);
		bg.cachedName = this.cachedName;
		bg.setMacAddress(getMacAddress());
		bg.setConfiguredIp(getConfiguredIp());
		bg.setPort(getPort());
		bg.setId(getGatewayId());
		return bg;
	}

	public String[] getExtSources() {
		// Empty until the first sync reply.
		if (syncInfo != null) return syncInfo.getAttributeNames();
		return new String[0];
	}

	public boolean isNetworkGateway() {
		return true;
	}

	@Override
	public String getExtraAddress() {
		// Returns "title1" whenever the stored state is not "stop", including when no state is
		// present.
		if (this.status != null && !"stop".equals(this.status.getValue("state"))) {
			// Name
			return status.getValue("title1");
		}
		return null;
	}
	
	@Override
	public EditableItem getEditItem() {
		return new GatewaySelectionEditor(this);
	}

	@Override
	public StatusInfo getStatusInfo() {
		// Uses send, so a status stored within 1000 ms may answer; null when the request fails.
		Status2 s2 = new Status2();
		if (accept(s2)) {
			return new PlaybackInfo(s2);
		}
		return null;
	}

	@Override
	public boolean accept(DnsService srv) {
		// Only display names ending in "_musc._tcp.local" are considered.
		if (!(srv.getDisplayName() != null && srv.getDisplayName().endsWith("_musc._tcp.local"))) 
			return false;;
		// A host equal to the known IP matches first; an uninitialized gateway then initializes,
		// otherwise it is only marked connected.
		if (getIp() != null && getIp().equals(srv.getHost())) {
			if (!isReachable2()) {
				initialize();
			} else
				updateConnected(true);
			return true;
		}
		String mac = srv.getAttribute("mac");
		// A 12-character MAC is split into pairs joined by colons and lowercased before comparing
		// with getMac.
		if (mac != null && mac.length()==12) mac = (mac.substring(0,2)+":"+mac.substring(2,4)+":"+mac.substring(4,6)+":"+
			mac.substring(6,8)+":"+mac.substring(8,10)+":"+mac.substring(10)).toLowerCase();
		if (getMac() != null && getMac().equals(mac)) {
			// The announced host is taken as IP only when none is known yet.
			if (getIp() == null)
				setIp(srv.getHost());
			if (!isReachable2()) {
				initialize();
			} else
				updateConnected(true);
			return  true;
		} 
		return false;		
	}
	
}
