/*
 * Combines several Bluesound players, each reached through a BluesoundGateway, into one gateway
 * that the rest of the app can address by a single id. The configured device ids come from XML.
 * initialize resolves them into gateway objects and orders the grouped players so that a master
 * sits at index 0. Requests arrive through execute and handleRequest, which turn operation strings
 * into Action objects or direct commands sent to the working gateway. Results are fanned out as
 * events on the player id, the system id and the "SELECTEDGATEWAY" id. Status responses are cached
 * in ImageCache, and network calls run on ThreadPool tasks that the caller usually waits for.
 */
package ch.cec.ircontrol.bluesound;

import android.graphics.Bitmap;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.c.actions.Action;
import ch.cec.ircontrol.c.actions.PlayAlbum;
import ch.cec.ircontrol.c.actions.AdjustVolume;
import ch.cec.ircontrol.c.actions.DeleteItem;
import ch.cec.ircontrol.c.actions.GroupSlaves;
import ch.cec.ircontrol.c.actions.LogSyncState;
import ch.cec.ircontrol.c.actions.PlayFile;
import ch.cec.ircontrol.c.actions.PlayPreset;
import ch.cec.ircontrol.c.actions.PlayPresetByNumber;
import ch.cec.ircontrol.c.actions.PlayUrl;
import ch.cec.ircontrol.c.actions.PlaybackControl;
import ch.cec.ircontrol.c.actions.PublishPresets;
import ch.cec.ircontrol.c.actions.RemoveLaterSongs;
import ch.cec.ircontrol.c.actions.RenameItem;
import ch.cec.ircontrol.c.actions.SeekRelative;
import ch.cec.ircontrol.c.actions.SendCommand;
import ch.cec.ircontrol.c.actions.StopPlayback;
import ch.cec.ircontrol.c.actions.SyncDevices;
import ch.cec.ircontrol.commands.AlbumList;
import ch.cec.ircontrol.commands.AlbumList.Album;
import ch.cec.ircontrol.commands.Genres;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.commands.Playlist;
import ch.cec.ircontrol.commands.Presets.Preset;
import ch.cec.ircontrol.commands.Songs;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.commands.Status2.PlaybackSource;
import ch.cec.ircontrol.commands.SyncStatus;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.BluesoundGateway.SyncType;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.gateway.ImageProvider;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Item;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.RadioMenu;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Acts as a Gateway for requests, as a StatusProvider and ImageProvider for UI bindings, and as a
 * Receiver for discovery results.
 */
public class BluesoundSystem extends Gateway implements StatusProvider, ImageProvider, Receiver {

	/**
	 * Configured player ids in configuration order. xmlWithId persists them, and initialize
	 * resolves them into gateway objects.
	 */
	private ArrayList<String> deviceIds = new ArrayList<String>();
	/**
	 * Resolved gateway objects, added only by initialize and never duplicated there. The lookup
	 * methods and getDefaultGateway search this list.
	 */
	private ArrayList<BluesoundGateway> gateways = new ArrayList<BluesoundGateway>();
	/**
	 * Players that are part of a group. Index 0 is read as the master by getDefaultGateway and
	 * getPrimaryGateway, and slaves follow it.
	 */
	private ArrayList<BluesoundGateway> activeGateways = new ArrayList<BluesoundGateway>();
	/**
	 * Genre names from the first successful Genres query. The list also serves as the lock for the
	 * loader task.
	 */
	private ArrayList<String> genres = new ArrayList<String>();
	/**
	 * Optional genre filter for buildSearchQuery. Null means no genre filter.
	 */
	private String genre = null;
	/**
	 * Player chosen explicitly through setWorkingGateway. While it is null, getWorkingGateway
	 * falls back to getDefaultGateway.
	 */
	private BluesoundGateway selectedGateway;

	/**
	 * Leaves every list empty; devices can later be added with addDevice.
	 */
	public BluesoundSystem() {

	}

	/**
	 * Reads the text of each <device> child into deviceIds, which is the same format that
	 * xmlWithId writes back.
	 */
	public BluesoundSystem(Node node) {
		super(node);
		for (Node deviceNode : XmlUtils.getChildNodes(node, "device")) {
			if (deviceNode != null) {
				deviceIds.add(XmlUtils.getText(deviceNode));
			}
		}
		// The returned instance is discarded, so only the side effects of getInstance matter here.
		MulticastDns.getInstance();
	}

	/**
	 * Fills genres once, in the background. The emptiness check runs on the caller's thread before
	 * the task is queued, so a non-empty list makes later calls do nothing.
	 */
	private void loadGenres() {
		if (genres.size() > 0)
			return;

		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				// Holding the genres lock keeps two loader tasks from appending at the same time.
				synchronized (genres) {
					BluesoundGateway gateway = getDefaultGateway();
					// Without any gateway the list stays empty, so a later call to loadGenres (for
					// example from addDevice) tries again.
					if(gateway==null)
						return;
					
					Genres genresCmd = new Genres();
					gateway.accept(genresCmd);

					genres.addAll(Arrays.asList(genresCmd.getGenres()));

				}
			}
			
		}, "Bluesound GenreLoader");
	}

	/**
	 * Writes to the image cache on a pool thread so that the artwork lookup that found the bitmap
	 * returns at once.
	 */
	private void cacheArtwork(final String key, final Bitmap bitmap) {
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				ImageCache.storeBitmap(key, bitmap);
			}
		}, "Cache Store Process");
	}

	/**
	 * Publishes the same four availability flags twice: under the player's id and under the system
	 * id, so bindings to either receive them. Network and TuneIn are always reported as true.
	 * Optical and Bluetooth come from hasStation, called with the enum constant names. A null
	 * gateway fires nothing.
	 */
	private void fireAvailability(BluesoundGateway gateway) {

		if (gateway != null) {
			EventDispatcher.fire(new Event(gateway.getGatewayId(), "NetworkAvailable", true));
			EventDispatcher.fire(new Event(gateway.getGatewayId(), "TuneInAvailable", true));
			EventDispatcher.fire(new Event(gateway.getGatewayId(), "OpticalAvailable", gateway
					.hasStation(PlaybackSource.OPTICAL.name())));
			EventDispatcher.fire(new Event(gateway.getGatewayId(), "BluetoothAvailable", gateway
					.hasStation(PlaybackSource.BLUETOOTH.name())));

			EventDispatcher.fire(new Event(getGatewayId(), "NetworkAvailable", true));
			EventDispatcher.fire(new Event(getGatewayId(), "TuneInAvailable", true));
			EventDispatcher.fire(new Event(getGatewayId(), "OpticalAvailable", gateway
					.hasStation(PlaybackSource.OPTICAL.name())));
			EventDispatcher.fire(new Event(getGatewayId(), "BluetoothAvailable", gateway
					.hasStation(PlaybackSource.BLUETOOTH.name())));

		}
	}

	/**
	 * Looks in the image cache first, then fetches over the network through loadAlbumArtwork, and
	 * stores a fetched bitmap in the background. The cache key drops the first character and turns
	 * each '/' into '_'. For example, "/Artwork?service=LocalMusic&album=A&artist=B" becomes
	 * "Artwork?service=LocalMusic&album=A&artist=B". A null path, or a fetch that yields no
	 * bitmap, gives null.
	 */
	private Bitmap loadArtwork(final String path) {
		if (path != null) {
			if (path.startsWith("/"))
				;

			Bitmap bitmap = ImageCache.loadBitmap(path.substring(1).replaceAll("[/]", "_"));

			if (bitmap != null)
				return bitmap;

			bitmap = loadAlbumArtwork(path);

			if (bitmap != null) {
				cacheArtwork(path, bitmap);
				return bitmap;
			}

		}
		return null;
	}

	/**
	 * Integer.toHexString('&') is "26", so each '&' becomes "%26". For example, "Simon &
	 * Garfunkel" becomes "Simon %26 Garfunkel". This stops an ampersand inside a value from
	 * starting a new query parameter. Other characters, spaces included, pass through unchanged.
	 */
	private String escapeAmpersand(String art) {
		return art.replaceAll("[&]", "%" + Integer.toHexString('&'));
	}

	/**
	 * Sends an ImageFetch to the default gateway on a pool thread and waits for it. The bitmap
	 * travels back as the task's tag. A null or empty path returns null without any request.
	 */
	private Bitmap loadAlbumArtwork(final String path) {

		if (StringUtils.isEmpty(path))
			return null;

		CancellableTask task = new CancellableTask(Thread.currentThread()) {

			@Override
			public void execute() {
				BluesoundGateway gateway = getDefaultGateway();
				ImageFetch fetchImageCmd = new ImageFetch(path);
				gateway.accept(fetchImageCmd);
				setTag(fetchImageCmd.getBitmap());
			}
		};
		ThreadPool.executeBlocking(task, "Load Album Artwork");
		return (Bitmap) task.getTag();
	}

	/**
	 * Lists bindable values as "state#<name>" for each value in the cached status and
	 * "syncstate#<source>" for each external source. accept(DynamicProperty) splits these paths on
	 * '#'.
	 */
	@Override
	public DynamicProperty[] getProperties2() {
		ArrayList<DynamicProperty> result = new ArrayList<DynamicProperty>();

		BluesoundGateway gateway = getWorkingGateway();

		// Before initialize has filled gateways, the first configured id is looked up in the
		// registry so that properties can still be listed.
		if (gateway == null && deviceIds.size() > 0) {
			String deviceId = deviceIds.get(0);
			gateway = ControlRegistry.getInstance().findGatewayOfType(deviceId, BluesoundGateway.class);
		}

		if (gateway != null) {
			Status2 status = getStatus(gateway, false);
			// When offline or without a status, only the syncstate entries are produced.
			if (status != null)
			for (String name : status.getValueNames()) {
				result.add(new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "state#" + name));
			}

			for (String name : gateway.getExtSources()) {
				result.add(new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "syncstate#" + name));
			}
		}

		return result.toArray(new DynamicProperty[result.size()]);
	}

	@Override
	public String getTypeName() {
		return "Bluesound System";
	}

	/**
	 * Returns the base gateway's descriptors followed by this system's fixed descriptors, each
	 * with its allowed values, and then two descriptors per preset of the working or first
	 * configured player.
	 */
	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();

		result.addAll(Arrays.asList(super.getProperties()));

		PropertyDescriptor initialization = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.Boolean, "initialized");
		initialization.addValue("true");
		initialization.addValue("false");
		result.add(initialization);

		PropertyDescriptor state = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "state");
		state.addValue("stop");
		state.addValue("play");
		state.addValue("pause");
		state.addValue("stream");
		state.addValue("connecting");
		result.add(state);

		result.add(new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.String,
				"refreshTrack"));

		PropertyDescriptor input = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "input");
		input.addValue("NETWORK");
		input.addValue("OPTICAL");
		input.addValue("TUNEIN");
		input.addValue("BLUETOOTH");
		result.add(input);

		PropertyDescriptor network = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "NetworkAvailable");
		network.addValue("true");
		network.addValue("false");
		result.add(network);

		PropertyDescriptor optical = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "OpticalAvailable");
		optical.addValue("true");
		optical.addValue("false");
		result.add(optical);

		PropertyDescriptor tuneIn = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "TuneInAvailable");
		tuneIn.addValue("true");
		tuneIn.addValue("false");
		result.add(tuneIn);

		PropertyDescriptor blueTooth = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(),
				ValueType.String, "BluetoothAvailable");
		blueTooth.addValue("true");
		blueTooth.addValue("false");
		result.add(blueTooth);

		// defaultGateway and Volume carry no value list, so any value is accepted.
		result.add(new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.String,
				"defaultGateway"));
		result.add(new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.Int, "Volume"));

		BluesoundGateway gateway = getWorkingGateway();

		if (gateway == null && deviceIds.size() > 0) {
			String deviceId = deviceIds.get(0);
			gateway = ControlRegistry.getInstance().findGatewayOfType(deviceId, BluesoundGateway.class);
		}

		if (gateway != null) {
			try {
				// For a preset with id 3, this adds "preset_name#3" and "preset_image#3".
				Preset[] presets = gateway.getPresets();
				for (Preset preset : presets) {
					result.add(new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.Int,
							"preset_name#" + preset.getId()));
					result.add(new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.Int,
							"preset_image#" + preset.getId()));
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while receiving Bluesound Presets", LogCategory.GATEWAYCOMM, e);
			}
		}

		return result.toArray(new PropertyDescriptor[result.size()]);
	}

	/**
	 * Builds a LocalMusic artwork query from the album's title and getArt (used as the artist).
	 * With title "Bookends" and art "Simon & Garfunkel", the result is
	 * "/Artwork?service=LocalMusic&album=Bookends&artist=Simon %26 Garfunkel".
	 */
	public Bitmap getArtwork(Album album) {
		final String query = "/Artwork?service=LocalMusic&album=%album%&artist=%artist%";

		final String artistQuery = query.replace("%artist%", escapeAmpersand(album.getArt())).replace("%album%",
				escapeAmpersand(album.getTitle()));

		return loadArtwork(artistQuery);
	}

	/**
	 * Synchronized on this system, so concurrent callers wait for each other, including any
	 * network request in progress. Offline returns null. Without refresh, a Status2 cached under
	 * "<id>.status" is returned as is. Otherwise a blocking request runs, and only a parsed
	 * response is published through onStatusChanged and cached. An unparsed response is still
	 * returned to the caller.
	 */
	public synchronized Status2 getStatus(final BluesoundGateway gateway, final boolean refresh) {

		if (!NetworkScanner.getInstance().isOnline())
			return null;

		Object o = ImageCache.getCachedRequest(gateway.getGatewayId() + ".status");

		if (o instanceof Status2 && !refresh)
			return (Status2) o;

		CancellableTask task = new CancellableTask() {

			@Override
			public void execute() {
				Status2 status = new Status2();
				gateway.send(status, refresh);
				if (status.isParsed()) {
					onStatusChanged(gateway.getGatewayId(), status);
					ImageCache.putRequest(gateway.getGatewayId() + ".status", status);
				}
				setTag(status);
			}
		};
		ThreadPool.executeBlocking(task, "Get Bluesound System status");
		return (Status2) task.getTag();
	}

	/**
	 * Reorders activeGateways from a fresh SyncStatus. A slave is appended if it is absent, a
	 * master is moved to index 0, and a standalone player is removed unless it is the only entry.
	 * For example, with [B] where B is a slave, a master A gives [A, B]. If the request fails, the
	 * list is left alone and UNKNOWN is returned.
	 */
	public SyncType updateActiveGateway(BluesoundGateway gateway) {
		// Determines whether the gateway is a master or a slave
		SyncStatus syncStatus = new SyncStatus();
		if (gateway.accept(syncStatus)) {

			if (syncStatus.getMaster() != null && syncStatus.getMaster().length() > 0) {
				// Device is a slave
				if (!activeGateways.contains(gateway))
					activeGateways.add(gateway);
			} else if (syncStatus.getSlaves().length > 0) {
				// Device is master
				if (activeGateways.size() == 0) {
					activeGateways.add(gateway);
				} else {
					if (activeGateways.contains(gateway)) {
						activeGateways.remove(gateway);
					}
					activeGateways.add(0, gateway);
				}
			} else {
				// The device is standalone, its not active
				if (activeGateways.contains(gateway) && !(activeGateways.size() == 1 && activeGateways.get(0).equals(gateway))) {
					activeGateways.remove(gateway);
				}

			}
		} else
			return SyncType.UNKNOWN;

		return gateway.getSyncType();
	}

	/**
	 * For this system, returns the "volume" value from a fresh status of the working gateway. Both
	 * branches below make the same calls whatever the group size. For any other gateway, returns
	 * the "volume" attribute from that player's SyncStatus. Null comes back when the gateway is
	 * null, its IP does not resolve, or no value is present.
	 */
	public Integer getVolume(Gateway gateway) {

		String volumeStr = null;

		if (gateway != null && gateway.equals(this)) {
			Status2 status = null;
			// The group size does not change which player is asked: both paths query the working
			// gateway.
			if (activeGateways.size() <= 1) {
				BluesoundGateway bluesoundGateway = getWorkingGateway();

				if (bluesoundGateway == null || bluesoundGateway.resolveIp() == null)
					return null;

				status = getStatus(bluesoundGateway, true);

				if (status == null)
					return null;

				volumeStr = status.getValue("volume");

				if (volumeStr == null || !StringUtils.isNumeric(volumeStr))
					return null;

			} else {
				// Only the working device is asked
				BluesoundGateway bluesoundGateway = getWorkingGateway();

				if (bluesoundGateway == null || bluesoundGateway.resolveIp() == null)
					return null;

				status = getStatus(bluesoundGateway, true);

				if (status == null)
					return null;

				volumeStr = status.getValue("volume");

				if (volumeStr == null || !StringUtils.isNumeric(volumeStr))
					return null;

			}

			volumeStr = status.getValue("volume");
		} else {

			if (gateway == null)
				return null;

			// Any gateway other than this system must be a BluesoundGateway, otherwise the cast
			// throws ClassCastException.
			BluesoundGateway bluesoundGateway = (BluesoundGateway) gateway;

			if (bluesoundGateway.resolveIp() == null)
				return null;

			// Volume of a single device
			SyncStatus status = new SyncStatus();
			bluesoundGateway.send(status, true);

			volumeStr = status.getAttribute("volume");

			// Only emptiness is checked here, so non-numeric text reaches Integer.parseInt, which
			// throws NumberFormatException.
			if (volumeStr == null || volumeStr.length() <= 0)
				return null;

			volumeStr = status.getAttribute("volume");
		}

		return Integer.parseInt(volumeStr);
	}

	/**
	 * Resolves the paths listed by getProperties2. "state#volume" splits into ["state", "volume"]
	 * and reads the cached status. "state#image" is passed to loadImage as "state.image".
	 * "syncstate#<x>" is delegated to the working gateway. Any other form, or a missing gateway or
	 * status, gives null.
	 */
	@Override
	public Object accept(DynamicProperty property) {

		String[] name = property.getPath().split("[#]");

		if (name.length == 2) {

			if ("state".equals(name[0])) {
				if ("image".equals(name[1])) {
					return loadImage(name[0] + "." + name[1]);
				} else {
					BluesoundGateway gateway = getWorkingGateway();
					Status2 status = gateway != null ? getStatus(gateway, false) : null;
					if (status != null) {
						return status.getValue(name[1]);
					}
				}
			}

			if ("syncstate".equals(name[0])) {
				BluesoundGateway gateway = getWorkingGateway();
				if (gateway != null) {
					return gateway.accept(property);
				}
			}
		}

		return null;
	}

	/**
	 * Resolves each configured id through the registry, skipping ids it cannot find. New gateways
	 * are recorded and linked back to this system. activeGateways is rebuilt from scratch:
	 * reachable masters are inserted at index 0, slaves are appended, and standalone players are
	 * left out. For ids [S, M], where S is a slave and M a master, the result is [M, S]. Genres
	 * load afterwards, and "initialized" is fired last.
	 */
	@Override
	public void initialize() {
		BluesoundDiscovery.getInstance();
		activeGateways.clear();
		for (String id : deviceIds) {
			BluesoundGateway gateway = ControlRegistry.getInstance().findGatewayOfType(id, BluesoundGateway.class);

			if (gateway == null) {
				continue;
			}

			if (!gateways.contains(gateway)) {
				gateways.add(gateway);
				gateway.setSource(this);
			}

			if (gateway.isNetworkAvailable()) {

				// Masters go to the front of the active list, slaves to the end
				SyncStatus syncStatus = new SyncStatus();
				if (gateway.send(syncStatus, true)) {
					if (syncStatus.getSlaves().length > 0) {
						activeGateways.add(0, gateway);
					} else if (syncStatus.getMaster() != null && syncStatus.getMaster().length() > 0) {
						activeGateways.add(gateway);
					}
				}
			}
		}

		loadGenres();
		EventDispatcher.fire(new Event(getGatewayId(), "initialized", "true"));
	}

	/**
	 * Sets the whole group's volume through the default gateway with tell_slaves=1, then publishes
	 * the new level under the system id. Nothing happens without a gateway.
	 */
	public void setVolume(int progress) {

		if (getDefaultGateway() != null) {

			ValueResponse volumeCmd = new ValueResponse("Volume");
			volumeCmd.putParam("level", String.valueOf(progress));
			volumeCmd.putParam("tell_slaves", "1");
			getDefaultGateway().accept(volumeCmd);
			EventDispatcher.fire(new Event(getGatewayId(), "Volume", progress));
		}

	}

	/**
	 * Maps an operation string to work. The four grouping and publishing operations at the top
	 * build an Action that runs at the end of the method. Every other recognised operation
	 * finishes inside its own branch and returns. An unknown operation does nothing.
	 * getWorkingGateway returns null only when no gateway has been resolved.
	 */
	public void handleRequest(BluesoundAction request) {

		Action action = null;

		if (request.getOperation().equals("setSyncStatus"))
			action = new GroupSlaves(this, request);
		else if (request.getOperation().equals("buildGroup"))
			action = new SyncDevices(this, request);
		else if (request.getOperation().equals("fireSyncStatus"))
			action = new LogSyncState(this, request);
		else if (request.getOperation().equals("firePresetStatus"))
			action = new PublishPresets(this, request);
		else if (request.getOperation().equals("fireStatus")) {

			// Bypasses the status cache: a fresh Status2 goes straight to onStatusChanged, and the
			// cache is not updated.
			BluesoundGateway gateway = getWorkingGateway();

			if (gateway != null) {
				Status2 statusCmd = new Status2();
				gateway.accept(statusCmd);
				onStatusChanged(gateway.getGatewayId(), statusCmd);
			}
			return;
		} else if (request.getOperation().equals("Stop")) {
			action = new StopPlayback(this, request);
			action.execute();
			String gatewayState = ((StopPlayback) action).getResult();
			if (gatewayState == null)
				return;
			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));

			if (selectedGateway != null) {
				EventDispatcher.fire(new Event(selectedGateway.getGatewayId(), "state", gatewayState));
			} else {
				return;
			}

			EventDispatcher.fire(new Event("SELECTEDGATEWAY", "state", gatewayState));
			return;
		} else if (request.getOperation().equals("PlayTuneIn")) {
			// The parameter keys, including "titel1", are copied unchanged into the Play command
			// for the working gateway.
			ValueResponse playCmd = new ValueResponse("Play");
			playCmd.putParam("titel1", request.getParameterValue("titel1"));
			playCmd.putParam("preset_id", request.getParameterValue("preset_id"));
			playCmd.putParam("image", request.getParameterValue("image"));
			playCmd.putParam("url", request.getParameterValue("url"));
			getWorkingGateway().accept(playCmd);
			return;
		} else if (request.getOperation().equals("Play")) {
			// After the action runs, a fresh status is requested so it can travel with the
			// SELECTEDGATEWAY event. The action's target player also gets a state event when it
			// has one.
			action = new PlaybackControl(this, request);
			action.execute();

			Status2 statusCmd = new Status2();
			getWorkingGateway().send(statusCmd, true);

			String gatewayState = ((PlaybackControl) action).getResult();
			if (gatewayState == null)
				return;

			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));

			if (selectedGateway != null) {
				EventDispatcher.fire(new Event(selectedGateway.getGatewayId(), "state", gatewayState));
				EventDispatcher.fire(new Event("SELECTEDGATEWAY", "state", gatewayState, statusCmd));
			}

			BluesoundGateway targetGateway = ((PlaybackControl) action).getTargetDevice();
			if (targetGateway == null)
				return;

			EventDispatcher.fire(new Event(targetGateway.getGatewayId(), "state", gatewayState));
			return;
		} else if (request.getOperation().equals("Skip")) {
			// A "refresh" event with no sender fires even when the action returned no state.
			action = new SendCommand(this, request);
			action.execute();
			String gatewayState = ((SendCommand) action).getResult();
			if (gatewayState != null) {
				EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));
			}
			Event event = new Event(null, "refresh", null);
			EventDispatcher.fire(event);
			return;

		} else if (request.getOperation().equals("Back")) {
			action = new SendCommand(this, request);
			action.execute();

			String gatewayState = ((SendCommand) action).getResult();
			if (gatewayState != null)
				EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));

			Event event = new Event(null, "refresh", null);
			EventDispatcher.fire(event);

			return;
		} else if (request.getOperation().equals("FastFwBw")) {
			// Seeking fires no events.
			action = new SeekRelative(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("FinishAfterTrack")) {
			// After later songs are removed, a global "refreshTrack" event prompts track views to
			// reload.
			action = new RemoveLaterSongs(this, request);
			action.execute();
			Event event = new Event(null, "refreshTrack", null);
			EventDispatcher.fire(event);
			return;
		} else if (request.getOperation().startsWith("Play?url=Capture")) {
			action = new SendCommand(this, request);
			action.execute();
			String gatewayState = ((SendCommand) action).getResult();
			if (gatewayState == null)
				return;

			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));
			if (selectedGateway == null)
				return;
			// getWorkingGateway returns selectedGateway whenever that is set, so this event goes
			// to the selected player.
			EventDispatcher.fire(new Event(getWorkingGateway().getGatewayId(), "state", gatewayState));
			EventDispatcher.fire(new Event("SELECTEDGATEWAY", "state", gatewayState));
			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));
			return;
		} else if (request.getOperation().equals("Clear")) {
			action = new SendCommand(this, request);
			action.execute();
			Event event = new Event(null, "refreshTrack", null);
			EventDispatcher.fire(event);
			return;
		} else if (request.getOperation().equals("AddAlbum")) {
			action = new PlayAlbum(this, request);
			action.execute();

			return;
		} else if (request.getOperation().equals("Add")) {
			action = new PlayFile(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("PlayTunePreset")) {
			action = new PlayPresetByNumber(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("Delete")) {
			action = new DeleteItem(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("Volume")) {
			ValueResponse volumeCmd = new ValueResponse("Volume");
			volumeCmd.putParam("level", request.getParameterValue("level"));

			if (activeGateways.size() > 1) {
				volumeCmd.putParam("tell_slaves", request.getParameterValue("tell_slaves"));
			}

			getWorkingGateway().accept(volumeCmd);
			return;
		} else if (request.getOperation().equals("AddVolume")) {
			action = new AdjustVolume(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("Move")) {
			action = new RenameItem(this, request);
			action.execute();
			return;
		} else if (request.getOperation().equals("FireAvailableInput")) {

			BluesoundGateway gateway = null;

			if (request.getParameterValue("device") == null)
				gateway = getWorkingGateway();
			else
				gateway = findGatewayById(request.getParameterValue("device"));

			fireAvailability(gateway);
			return;
		} else if (request.getOperation().equals("Input")) {
			String selected = request.getParameterValue("input");

			if (selected == null) {
				Log.logError("Null parameter in Bluesound Input Action", LogCategory.CONFIGURATION);
				return;
			}

			PlaybackSource activeInput = null;

			if (PlaybackSource.NETWORK.toString().equals(selected))
				activeInput = PlaybackSource.NETWORK;
			else if (PlaybackSource.TUNEIN.toString().equals(selected))
				activeInput = PlaybackSource.TUNEIN;
			else if (PlaybackSource.OPTICAL.toString().equals(selected)) {
				PlayUrl playOpticalCmd = new PlayUrl(this, request);
				playOpticalCmd.execute();
			} else if (PlaybackSource.BLUETOOTH.toString().equals(selected)) {
				PlayUrl pairBluetoothCmd = new PlayUrl(this, request);
				pairBluetoothCmd.execute();
			} else if (PlaybackSource.UPNP.toString().equals(selected))
				activeInput = PlaybackSource.UPNP;

			if (getWorkingGateway() != null) {
				getWorkingGateway().setOutput(activeInput);
				EventDispatcher.fire(new Event(getWorkingGateway().getGatewayId(), "input", selected));
				EventDispatcher.fire(new Event(getGatewayId(), "input", selected));
			}

			Event event = new Event(getGatewayId(), "input", selected);
			EventDispatcher.fire(event);
			return;
		} else if (request.getOperation().equals("WorkingDevice")) {

			String systemId = request.getSystem();
			String gatewayId = request.getParameterValue("device");

			if (systemId == null || gatewayId == null)
				return;

			BluesoundGateway gateway = null;

			if ("DEFAULT".equals(gatewayId))
				gateway = getDefaultGateway();
			else
				gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, BluesoundGateway.class);

			if (gateway == null)
				return;

			setWorkingGateway(gateway);

			return;
		}

		else if (request.getOperation().equals("Preset")) {
			action = new PlayPreset(this, request);
			action.execute();
			String gatewayState = ((PlayPreset) action).getResult();
			if (gatewayState == null)
				return;

			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));
			EventDispatcher.fire(new Event(((PlayPreset) action).getTargetDevice().getGatewayId(), "state", gatewayState));

			if (selectedGateway == null)
				return;

			EventDispatcher.fire(new Event(selectedGateway.getGatewayId(), "state", gatewayState));
			EventDispatcher.fire(new Event("SELECTEDGATEWAY", "state", gatewayState, gatewayState));
			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState));

			return;
		}

		// Only setSyncStatus, buildGroup, fireSyncStatus and firePresetStatus reach this point
		// with an action.
		if (action != null) {

			action.execute();
		}

	}

	/**
	 * Only BluesoundGatewayDevice commands are handled. A Volume request naming a device is handed
	 * whole to that player's execute. Everything else goes to handleRequest. refresh() runs
	 * afterwards in both cases, even when the named device is not found.
	 */
	@Override
	public void execute(Device2 source, Command command) {

		if (command instanceof BluesoundGatewayDevice) {

			BluesoundGatewayDevice refreshCommand = (BluesoundGatewayDevice) command;
			BluesoundAction request = refreshCommand.getDevice();

			String deviceId = request.getParameterValue("device");
			if (deviceId != null && deviceId.length() > 0 && "Volume".equals(request.getOperation())) {
				BluesoundGateway gateway = findGatewayById(deviceId);
				if (gateway != null)
					gateway.execute(null, command);
			} else {
				handleRequest(request);
			}

			refreshCommand.refresh();
		}

	}

	/**
	 * A negative index appends. An index beyond the list size makes ArrayList throw
	 * IndexOutOfBoundsException. Duplicates are not checked.
	 */
	public void insertActiveGateway(BluesoundGateway gateway, int index) {
		if (index >= 0)
			activeGateways.add(index, gateway);
		else
			activeGateways.add(gateway);
	}

	/**
	 * Forwards each discovery event to BluesoundDiscovery first. It then asks a temporary gateway
	 * built from the discovered id for its SyncStatus and records the reported "mac" against that
	 * id in NetworkScanner. The temporary gateway is not added to gateways. An event that is not a
	 * DiscoveredDevice makes the cast throw.
	 */
	@Override
	public void receive(Object event) {

		BluesoundDiscovery.getInstance().receive(event);

		DiscoveredDevice discovered = (DiscoveredDevice) event;

		Log.logInfo("Bluesound Gateway detected at ip " + discovered.getDeviceId(), LogCategory.GATEWAYCOMM);

		SyncStatus syncStatus = new SyncStatus();
		BluesoundGateway gateway = new BluesoundGateway(discovered.getDeviceId());
		gateway.accept(syncStatus);

		String mac = syncStatus.getAttribute("mac");

		// The mapping is stored even when mac is null; the error is logged only afterwards.
		NetworkScanner.getInstance().putMacAddress(mac, discovered.getDeviceId());

		if (mac == null)
			Log.logError("Error while find mac address for device " + discovered.getDeviceId(), LogCategory.GATEWAYCOMM);
	}

	/**
	 * Removes the id only. gateways and activeGateways keep any object already resolved for it.
	 */
	public void removeDevice(String id) {
		deviceIds.remove(id);
	}

	/**
	 * Ignores a status without a "state" value. Otherwise the state is published with the full
	 * status attached under the player's id, and mirrored to SELECTEDGATEWAY and the system id
	 * when the player is the selected one. The input is published next, and the player is marked
	 * connected.
	 */
	public void onStatusChanged(final String gatewayId, Status2 gatewayState) {
		if (gatewayState.getValue("state") == null)
			return;

		EventDispatcher.fire(new Event(gatewayId, "state", gatewayState.getValue("state"), gatewayState));

		if (selectedGateway != null && selectedGateway.getGatewayId().equals(gatewayId)) {
			EventDispatcher.fire(new Event("SELECTEDGATEWAY", "state", gatewayState.getValue("state"), gatewayState));
			EventDispatcher.fire(new Event(getGatewayId(), "state", gatewayState.getValue("state"), gatewayState));
		}

		fireInput(gatewayId, gatewayState);

		BluesoundGateway gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, BluesoundGateway.class);
		gateway.updateConnected(true);
	}

	/**
	 * URL-encodes the album title and getArt as UTF-8 before sending Songs to the working gateway.
	 * For example, "Simon & Garfunkel" becomes "Simon+%26+Garfunkel". If encoding fails, the error
	 * is logged and the raw text is sent.
	 */
	public Songs querySongs(Album contextItem) {

		String albumTitle = contextItem.getTitle();
		String artistName = contextItem.getArt();

		try {
			albumTitle = URLEncoder.encode(albumTitle, "UTF-8");
			artistName = URLEncoder.encode(artistName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.logError("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}

		Songs result = new Songs();
		result.putParam("album", albumTitle);
		result.putParam("artist", artistName);
		result.putParam("service", "LocalMusic");
		getWorkingGateway().accept(result);

		return result;
	}

	/**
	 * Appends one <device> line per configured id after the base XML, each with the prefix and a
	 * "\n\r" ending. The XML constructor reads these lines back.
	 */
	@Override
	public String xmlWithId(String prefix) {
		String result = "";

		result += super.xmlWithId(prefix);

		for (String id : deviceIds) {
			result += prefix + "<device>" + id + "</device>\n\r";
		}

		return result;
	}

	/**
	 * Removes the first occurrence only; nothing happens if the gateway is absent.
	 */
	public void removeActiveGateway(BluesoundGateway gateway) {
		activeGateways.remove(gateway);
	}

	/**
	 * Sends the level to one player without the tell_slaves parameter that setVolume adds, then
	 * publishes the level under that player's id.
	 */
	public void setGatewayVolume(BluesoundGateway gateway, int progress) {

		ValueResponse volumeCmd = new ValueResponse("Volume");
		volumeCmd.putParam("level", String.valueOf(progress));
		gateway.accept(volumeCmd);
		EventDispatcher.fire(new Event(gateway.getGatewayId(), "Volume", progress));

	}

	/**
	 * A player's own active source takes precedence. Otherwise the source is derived from the
	 * status "service" value. TuneIn gives TUNEIN and UPnP gives UPNP. Capture is resolved from
	 * streamUrl by the gateway. Any other service counts as NETWORK. The event is mirrored to
	 * SELECTEDGATEWAY and the system id only when this player is the working gateway.
	 */
	public void fireInput(final String gatewayId, final Status2 status) {

		String activeService = status.getValue("service");
		String streamUrl = status.getValue("streamUrl");
		BluesoundGateway gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, BluesoundGateway.class);

		PlaybackSource input = null;

		if (gateway != null && gateway.getActiveSource() != null)
			input = gateway.getActiveSource();
		else {
			if ("TuneIn".equals(activeService))
				input = PlaybackSource.TUNEIN;
			else if ("UPnP".equals(activeService))
				input = PlaybackSource.UPNP;
			else if ("Capture".equals(activeService))
				input = gateway.getInputType(streamUrl);
			else {
				// LocalMusic and any other service count as network playback
				input = PlaybackSource.NETWORK;
			}
		}

		EventDispatcher.fire(new Event(gatewayId, "input", input));

		if (getWorkingGateway() != null && getWorkingGateway().getGatewayId().equals(gatewayId)) {
			EventDispatcher.fire(new Event("SELECTEDGATEWAY", "input", input));
			EventDispatcher.fire(new Event(getGatewayId(), "input", input));
		}
	}

	/**
	 * Returns a new array, so changes to it do not affect the configured list.
	 */
	public String[] getDeviceIds() {
		return deviceIds.toArray(new String[deviceIds.size()]);
	}

	/**
	 * activeGateways and selectedGateway are left as they are.
	 */
	public void clearDevices() {
		gateways.clear();
		deviceIds.clear();
	}

	/**
	 * A null gateway is ignored. Otherwise this records the selection, announces it, asks bound
	 * views to refresh, fetches a fresh status (which publishes state and input when parsed) and
	 * republishes the availability flags.
	 */
	public void setWorkingGateway(BluesoundGateway gateway) {
		if (gateway != null) {
			this.selectedGateway = gateway;

			EventDispatcher.fire(new Event(gateway.getGatewayId(), "WorkingGateway", gateway.getGatewayId()));
			EventDispatcher.fire(new Event(null, "refresh", null));
			getStatus(gateway, true);
			fireAvailability(gateway);
		}
	}

	/**
	 * Only records the id. The gateway object is resolved at the next initialize, so the genre
	 * load here can only use gateways already known.
	 */
	public void addDevice(String gatewayId) {
		deviceIds.add(gatewayId);
		loadGenres();
	}

	/**
	 * Reports true if any resolved player is reachable, and false when none have been resolved
	 * yet.
	 */
	@Override
	public boolean isNetworkAvailable() {

		for (BluesoundGateway gateway : gateways) {
			if (gateway.isNetworkAvailable())
				return true;
		}

		return false;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Asks the default gateway for the TuneIn radio menu and wraps the returned document as a
	 * RadioMenu with no parent. Returns null without a gateway or a document.
	 */
	public Item browseRadio() {

		if (getDefaultGateway() != null) {
			ValueResponse radioStations = new ValueResponse("RadioBrowse");
			radioStations.putParam("service", "TuneIn");
			getDefaultGateway().accept(radioStations);

			Document document = radioStations.getDocument();

			if (document != null) {
				return new RadioMenu(this, null, document);
			}
		}

		return null;
	}

	/**
	 * Searches resolved gateways only; a configured id that was never resolved gives null.
	 */
	public BluesoundGateway findGatewayById(String id) {

		for (BluesoundGateway gateway : gateways) {
			if (id.equals(gateway.getGatewayId()))
				return gateway;
		}

		return null;
	}

	public String[] getGenres() {
		return genres.toArray(new String[genres.size()]);
	}

	/**
	 * Searches configured ids, so it can return true before initialize has resolved the gateway.
	 */
	public boolean hasDevice(String id) {
		for (String deviceId : deviceIds) {
			if (deviceId.equals(id))
				return true;
		}

		return false;
	}

	/**
	 * Matches the given name against each gateway's resolveIp() result.
	 */
	public BluesoundGateway findGatewayByName(String name) {

		for (BluesoundGateway gateway : gateways) {
			if (name.equals(gateway.resolveIp()))
				return gateway;
		}

		return null;
	}

	@Override
	public String getNetworkName() {
		return null;
	}

	/**
	 * "state.image" means the art of the current track. A Bitmap cached under that key is used
	 * first. Otherwise the query is built from the working gateway's status: LocalMusic with
	 * artist and album becomes an escaped artwork query, while TuneIn or Capture use the status
	 * "image" value directly. Any other service leaves the query null, so the result is null.
	 * Other paths are cached by the path itself, and a fetched bitmap is stored synchronously.
	 */
	@Override
	public Bitmap loadImage(String path) {

		if ("state.image".equals(path)) {

			Object cached = ImageCache.getCachedRequest(path);

			if (cached != null && cached instanceof Bitmap) {
				return (Bitmap) cached;
			} else {
				BluesoundGateway gateway = getWorkingGateway();
				String artQuery = null;
				if (gateway != null) {

					Status2 status = getStatus(gateway, false);

					if (status != null) {
						String name = path.substring("state.".length());
						String value = status.getValue(name);

						if ("LocalMusic".equals(status.getValue("service")) && status.getValue("artist") != null
								&& status.getValue("album") != null) {
							artQuery = "/Artwork?service=LocalMusic&album=%album%&artist=%artist%";
							artQuery = artQuery.replace("%artist%", escapeAmpersand(status.getValue("artist")))
									.replace("%album%", escapeAmpersand(status.getValue("album")));
						} else if ("TuneIn".equals(status.getValue("service"))
								|| "Capture".equals(status.getValue("service"))) {
							artQuery = status.getValue("image");
						}
						return loadArtwork(artQuery);
					}
				}
			}
		} else {
			Bitmap bitmap = ImageCache.loadBitmap(path);

			if (bitmap != null)
				return bitmap;

			bitmap = loadAlbumArtwork(path);

			if (bitmap != null)
				ImageCache.storeBitmap(path, bitmap);

			return bitmap;
		}

		return null;
	}

	public String getGenre() {
		return genre;
	}

	/**
	 * Accepts three forms. "state.volume" reads the status value "volume". "syncstate.<x>" asks
	 * the working gateway for that sync state. "service.exist(TuneIn)" cuts the prefix to
	 * "TuneIn)", drops the last character and answers "true" or "false". Anything else, or a
	 * missing status, gives an empty string.
	 */
	@Override
	public String getImagePath(String path) {
		if (path.startsWith("state.")) {
			BluesoundGateway gateway = getWorkingGateway();
			if (gateway != null) {
				Status2 status = getStatus(gateway, false);
				if (status != null)
					return status.getValue(path.substring("state.".length()));
			}
		} else if (path.startsWith("syncstate.")) {
			return getWorkingGateway().getSyncState(path.substring("syncstate.".length()));
		} else if (path.startsWith("service.exist(")) {
			String serviceName = path.substring("service.exist(".length());
			serviceName = serviceName.substring(0, serviceName.length() - 1);
			return (hasService(serviceName)) ? "true" : "false";
		}

		return "";
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.media_optical_audio;
	}

	/**
	 * Adds expr when a query is given. An active genre adds genre, section=all and sort=alpha.
	 * When neither is present, only section=all is set. For example, query "abc" with genre "Jazz"
	 * sends expr, genre, section and sort. Returns null without a reachable default gateway or
	 * when the request fails.
	 */
	public AlbumList buildSearchQuery(String query) {
		AlbumList albumList = new AlbumList();

		try {
			if (query != null && query.length() > 0)
				albumList.putParam("expr", URLEncoder.encode(query, "UTF-8"));

			if (genre != null) {
				albumList.putParam("genre", URLEncoder.encode(genre, "UTF-8"));
				albumList.putParam("section", "all");
				albumList.putParam("sort", "alpha");
			}

			if ((query == null || query.length() == 0) && genre == null) {
				albumList.putParam("section", "all");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		BluesoundGateway gateway = getDefaultGateway();

		if (gateway == null || gateway.resolveIp() == null)
			return null;

		if (gateway.accept(albumList))
			return albumList;

		return null;
	}

	@Override
	public String getXmlType() {
		return "BluesoundSystem";
	}

	/**
	 * Service checks always use the working gateway's station list, and report false when no
	 * gateway exists.
	 */
	public boolean hasService(String name) {
		BluesoundGateway bluesoundGateway = getWorkingGateway();
		if (bluesoundGateway != null)
			return bluesoundGateway.hasStation(name);
		return false;
	}

	public BluesoundGateway[] getGateways() {
		return gateways.toArray(new BluesoundGateway[gateways.size()]);
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new BluesoundSetupPage(this);
	}

	/**
	 * An empty device list always counts as needing extra settings; otherwise the base class
	 * decides.
	 */
	@Override
	public boolean hasExtraSettings() {

		if (deviceIds.size() == 0)
			return true;

		return super.hasExtraSettings();
	}

	@Override
	public String getExtraInfo() {

		if (hasExtraSettings())
			return "There are no Bluesound devices configured.";

		return super.getExtraInfo();
	}

	/**
	 * Status information always comes from the working gateway, or is null when none exists.
	 */
	@Override
	public StatusInfo getStatusInfo() {

		BluesoundGateway gateway = getWorkingGateway();

		if (gateway != null)
			return gateway.getStatusInfo();

		return null;
	}

	public BluesoundGateway[] getActiveGateways() {
		return activeGateways.toArray(new BluesoundGateway[activeGateways.size()]);
	}

	public void clearActiveGateways() {
		activeGateways.clear();
	}

	/**
	 * Picks a connected master first, then a connected first gateway. The loop then replaces that
	 * choice with the first connected entry of gateways whenever one exists. For example, with
	 * active [M] and gateways [A, M] both connected, A is returned. If nothing is connected,
	 * gateways[0] is returned anyway. Null results only when gateways is empty.
	 */
	public BluesoundGateway getDefaultGateway() {
		BluesoundGateway gateway = null;

		if (activeGateways.size() > 0 && activeGateways.get(0).isConnected())
			gateway = activeGateways.get(0);

		if (gateway == null && gateways.size() > 0) {
			if (gateways.get(0).isConnected())
				gateway = gateways.get(0);
		}

		for (BluesoundGateway g : gateways) {
			if (g.isConnected()) {
				gateway = g;
				break;
			}
		}

		if (gateway == null && gateways.size() > 0)
			return gateways.get(0);

		return gateway;
	}

	/**
	 * Unlike getDefaultGateway, this ignores the connection state and returns null when no group
	 * exists.
	 */
	public BluesoundGateway getPrimaryGateway() {
		if (activeGateways.size() > 0)
			return activeGateways.get(0);

		return null;
	}

	/**
	 * The explicit selection always wins; there is no check that the selected player is still
	 * connected.
	 */
	public BluesoundGateway getWorkingGateway() {
		if (selectedGateway == null)
			return getDefaultGateway();

		return selectedGateway;
	}

	/**
	 * Returns the working gateway's playlist, or null when there is no gateway or the request
	 * fails.
	 */
	public Playlist getPlaybackState() {

		Playlist playlist = new Playlist();

		BluesoundGateway gateway = getWorkingGateway();
		if (gateway != null && gateway.accept(playlist))
			return playlist;

		return null;
	}

}
