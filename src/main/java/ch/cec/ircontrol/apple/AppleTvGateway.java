/*
 * Drives a networked media device over HTTP with DAAP-style requests. initialize fetches server
 * info and, when a remote GUID is configured, logs in to obtain the session id that later requests
 * and the artwork URL depend on. Every request goes through the synchronized execute(DaapMessage),
 * which sends the message, reads the response body and hands it to the message for parsing. User
 * commands become prompt-entry or playback requests run on the thread pool. A play-status response
 * cached for one second feeds the status info, the dynamic properties (title, artist, artwork,
 * times) and the state events fired when the caps flags change.
 */
package ch.cec.ircontrol.apple;

import android.graphics.Bitmap;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.GatewayTag;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;

public class AppleTvGateway extends NetworkGateway implements StatusProvider, GatewayTag {
	
	/**
	 * Pairing identifier read from the remoteguid XML element or set after pairing; while it is
	 * empty, initialize skips login and hasExtraSettings reports the gateway as needing setup.
	 */
	private String remoteGuid;
	/**
	 * Set only by a successful login, in initialize and when execute parses a LoginRequest; null
	 * makes accept return null and isReachable2 return false.
	 */
	private String sessionId;
	private String serverName; 
	/**
	 * Device registered with ControlRegistry under this gateway id; the XML constructor creates
	 * it, while the no-arg constructor leaves it null until initialize creates it.
	 */
	private AppleTvDevice gatewayListener;
	/**
	 * Millisecond timestamp of cachedStatus; a response younger than 1000 ms is reused instead of
	 * sending another playstatusupdate.
	 */
	private long cachedStatusTime;
	private PlaybackCommandRequest cachedStatus;
	/**
	 * Status response for which the artwork was last stored in ImageCache; accept compares the
	 * current status with it via equals to decide whether the cached bitmap can be reused.
	 */
	private PlaybackCommandRequest cachedArtwork;
	/**
	 * Caps value from the previous status fetch, so a state event fires only when the value
	 * differs; starting at 0, the first non-zero caps value fires one.
	 */
	private long lastCaps = 0;
	
	public AppleTvGateway() {
		super();
	}

	public AppleTvGateway(Node node) {
		super(node);
		if (XmlUtils.hasValue(node, "remoteguid", String.class)) {
			this.remoteGuid = XmlUtils.getValue(node, "remoteguid");
		}
		this.gatewayListener = new AppleTvDevice(this.getGatewayId());
		this.gatewayListener.setGatewayId(this.getGatewayId());
		ControlRegistry.getInstance().addDevice(this.gatewayListener);
	}
	
	/**
	 * Adapts a play-status response, possibly null, to StatusInfo: getCode is the track length,
	 * getCount the elapsed part and isOk whether the play flag is set; missing values fall back to
	 * 1, 1 and false.
	 */
	private class PlaybackInfo implements StatusInfo {

		private PlaybackCommandRequest status;
		
		public PlaybackInfo(PlaybackCommandRequest status) {
			super();
			this.status = status;
		} 
		
		@Override
		public int getCode() {
			String total = this.status == null ? null : this.status.getParameter("cast");
			if(StringUtils.isNotEmpty(total)) {
				// Integer division, e.g. cast=245300 gives 245.
				return Integer.parseInt(total) / 1000;
			}
			return 1;
		}

		@Override
		public int getCount() {
			String left = this.status == null ? null : this.status.getParameter("cant");
			if(StringUtils.isNotEmpty(left)) {
				// Total minus remaining, each divided by 1000: cast=245300 and cant=45300 give 245
				// - 45 = 200.
				return this.getCode() - (Integer.parseInt(left) / 1000);				
			}
			return 1;
		}

		@Override
		public boolean isOk() {
			String caps = this.status == null ? null : this.status.getParameter("caps");
			if(StringUtils.isNotEmpty(caps)) {
				Long capsStatus = Long.parseLong(caps);
				// Same bit that fetchPlayStatus maps to the play event.
				if((capsStatus & 0x4000000) == 0x4000000) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	private int counter = 0;
	/**
	 * Each call returns the next value of an instance counter, starting at 1.
	 */
	public int isActive() {
		return ++counter;
	}
	
	/**
	 * Returns the current play status, reusing the cached response while it is under a second old,
	 * and fires a state event when the caps flags differ from the previous fetch. Returns null
	 * when the request reports an error through a non-empty name; the cache then stays unchanged.
	 */
	private PlaybackCommandRequest fetchPlayStatus() {
		PlaybackCommandRequest request = null;
		// Refreshes when nothing is cached yet or the cache is older than 1000 ms.
		if(cachedStatusTime == 0 || cachedStatus == null || (new Date().getTime() - this.cachedStatusTime) > 1000) {
			request = new PlaybackCommandRequest(this, "playstatusupdate");
			this.execute(request);
			if(!StringUtils.isEmpty(request.getName())) { // error
				return null;
			} else {
				cachedStatus = request;
				cachedStatusTime = new Date().getTime();
			}
		} else {
			request = cachedStatus;
		}
		// Cached responses pass through here too, but their caps already equal lastCaps, so no
		// event fires again.
		String caps = request.getParameter("caps");
		if(StringUtils.isNotEmpty(caps)) {
			// the caps bit flags encode the playback state; events fire only on a change
			Long capsStatus = Long.parseLong(caps);
			// Checked first, so a value with this bit and both pause bits set, e.g. 0x7000000,
			// reports play.
			if((capsStatus & 0x4000000) == 0x4000000) {
				if(lastCaps != capsStatus) {
					Event playEvent = new Event(this.getGatewayId(), "state", "play");
					EventDispatcher.fire(playEvent);
				}
			}
			// Both bits of 0x3000000 have to be set for pause; any other state is stop.
			else if((capsStatus & 0x3000000) == 0x3000000) {
				if(lastCaps != capsStatus) {
					Event pauseEvent = new Event(this.getGatewayId(), "state", "pause");
					EventDispatcher.fire(pauseEvent);
				}				
			} else {
				if(lastCaps != capsStatus) {
					Event stopEvent = new Event(this.getGatewayId(), "state", "stop");
					EventDispatcher.fire(stopEvent);
				}				
			}
			// Updated after every parsed caps value, cached ones included.
			lastCaps = capsStatus;
		}
		
		return request;
	}
	
	@Override
	public StatusInfo getStatusInfo() {
		// fetchPlayStatus can return null on error, and PlaybackInfo then reports its default
		// values.
		return new PlaybackInfo(this.fetchPlayStatus());
	}
	
	@Override
	public DynamicProperty[] getProperties2() {
		// These six paths are the ones accept answers for this gateway.
		DynamicProperty[] res = { 
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "image"),
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "title"),
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "artist"),
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "album"),
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "tracklen"),
				new DynamicProperty(DynamicProperty.SourceType.Gateway, this.getGatewayId(), "remainingtime")
		};
		return res;
	}
	
	@Override
	public String getTypeName() {
		return "Apple TV";
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> res = new ArrayList<PropertyDescriptor>();
		res.addAll(Arrays.asList(super.getProperties()));
		// A string property whose three values match the state events fired by fetchPlayStatus and
		// the command handler.
		PropertyDescriptor state = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, this.getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.String, "state");
		state.addValue("play");
		state.addValue("pause");
		state.addValue("stop");
		res.add(state);
		return res.toArray(new PropertyDescriptor[res.size()]);
	}

	@Override
	public synchronized Object accept(DynamicProperty property) {		
		if(this.sessionId == null) {
			return null;
		}
		if("image".equals(property.getPath())) {
			PlaybackCommandRequest playStatus = this.fetchPlayStatus();
			// A null status skips the cache check, so the artwork is downloaded anyway.
			if(playStatus != null && playStatus.equals(cachedArtwork)) {
				Bitmap bmp = ImageCache.loadBitmap("AppleTV_"+this.getGatewayId()+"_Image");
				if(bmp != null) {
					return bmp;
				}
			} 
			String httpUrl = "http://"+this.resolveIp()+":"+this.getPort()+"/ctrl-int/1/nowplayingartwork?mw=1024&mh=1024&session-id="+this.getSessionId();
			ImageFetch img = new ImageFetch(httpUrl);
			img.get();
			if(img.getBitmap() != null) {
				ImageCache.storeBitmap("AppleTV_"+this.getGatewayId()+"_Image", img.getBitmap(), true);
				// Only a successful download records the status, so a failed fetch is retried on
				// the next call.
				cachedArtwork = playStatus;
			}
			return img.getBitmap();
		}
		PlaybackCommandRequest playStatus = this.fetchPlayStatus();
		if(playStatus != null) {
			if("title".equals(property.getPath())) {
				return playStatus.getParameter("cann");
			}
			if("artist".equals(property.getPath())) {
				return playStatus.getParameter("cana");
			}
			if("album".equals(property.getPath())) {
				return playStatus.getParameter("canl");
			}
			if("tracklen".equals(property.getPath())) {
				return playStatus.getParameter("cast");
			}
			if("remainingtime".equals(property.getPath())) {
				return playStatus.getParameter("cant");
			}
		}
		// Reached for unlisted paths and whenever the status fetch failed.
		return super.accept(property);
	}
	
	@Override
	public synchronized void initialize() {
		super.initialize();
		
		if(this.gatewayListener == null) {
			this.gatewayListener = new AppleTvDevice(this.getGatewayId());
			this.gatewayListener.setGatewayId(this.getGatewayId());
			ControlRegistry.getInstance().addDevice(this.gatewayListener);
		}
		if(resolveIp() == null) {
			return;
		}
		ServerInfoRequest serverInfoRequest = new ServerInfoRequest(this);
		this.execute(serverInfoRequest);
		// An mstt of 200 marks a successful response.
		if("200".equals(serverInfoRequest.getParameter("mstt"))) {
			this.serverName = serverInfoRequest.getParameter("minm");
		}
		if(StringUtils.isEmpty(this.remoteGuid)) {
			Log.logInfo("There is no remote Session ID for Apple TV "+(" on "+this.resolveIp())+". Login not possible.", LogCategory.CONFIGURATION);
			return;
		}
		LoginRequest loginRequest = new LoginRequest(this);
		this.execute(loginRequest);
		if("200".equals(loginRequest.getParameter("mstt"))) {
			// Stored as decimal text of mlid; execute already set it from getMlid while parsing
			// this login, and this line sets it again.
			this.sessionId = Integer.toString(loginRequest.getInt("mlid"));
			Log.logInfo("Logged in on Apple TV on "+this.resolveIp(), LogCategory.GATEWAYCOMM);
		} else {
			return;
		}
	}
	
	/**
	 * Sends one message to ip:port/trigger and lets the message parse the response body.
	 * Exceptions are logged, not thrown, so callers detect failure only through the message's own
	 * state, such as getName in fetchPlayStatus. Synchronized, so requests to the device never
	 * overlap.
	 */
	public synchronized void execute(DaapMessage message) {

		InputStream in = null;
		
		try {
			URL url = new URL("http://"+this.resolveIp()+":"+this.getPort()+"/"+message.getTrigger());
			Log.logDebug("HTTP "+url.toString(), LogCategory.NETWORK);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);	
			// Only POST messages change the method and enable output; others keep the connection's
			// default method.
			if(DaapMessage.HttpMethod.POST.equals(message.getMethod())) {
				connection.setRequestMethod(message.getMethod().toString());
				connection.setDoInput(true);
				connection.setDoOutput(true);
			}
			connection.addRequestProperty("Viewer-Only-Client", "1");
			connection.addRequestProperty("Client-DAAP-Version", "3.10");
			// A non-null message path is written as the request body; writeBytes keeps only the
			// low byte of each char.
			String msgBody = message.getPath();
			if(msgBody != null) {
				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				os.writeBytes(msgBody);
				os.flush();
				os.close();
			}
			// For error status codes getInputStream throws, which lands in the catch block and is
			// logged.
			connection.connect();
			in = connection.getInputStream();
			
			Log.logDebug("HTTP Result " + Integer.toString(connection.getResponseCode()), LogCategory.NETWORK);
			if(connection.getResponseCode() == 200) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int len = 0;
				// Reads 1024-byte chunks until read returns -1, collecting the whole body in
				// memory.
				while(len != -1 && len < 65536) {
					len = in.read(chunk);
					if(len != -1) {
						baos.write(chunk, 0, len);
					}
				}
				byte[] body = baos.toByteArray();
				message.parseResponse(body);
				// A parsed login also updates the session id here.
				if(message instanceof LoginRequest) {
					LoginRequest loginResponse = (LoginRequest)message;
					this.sessionId = loginResponse.getMlid();
				}
			} else if(connection.getResponseCode() == 204) { // no content
				
			} else {
				Log.logDebug("HTTP Error "+connection.getResponseCode(), LogCategory.NETWORK);
			}
			connection.disconnect();
		} catch(Exception e) {
			Log.logErrorWithCause("Error while executing HTTP Command", LogCategory.NETWORK, e);			
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void execute(Device2 device, final Command command) {
		if(command instanceof AppleCommand) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					PromptEntryRequest request = null;
					PlaybackCommandRequest playbackRequest = null;
					if("topmenu".equals(command.getCommandId()) || "menu".equals(command.getCommandId())) {
						request = new PromptEntryRequest(AppleTvGateway.this, command.getCommandId());
					} else if("select".equals(command.getCommandId())) {
						request = new PromptEntryRequest(AppleTvGateway.this, command.getCommandId());
					} else if("play".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("pause".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("fastreverse".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("fastforward".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("skipreverse".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("skipforward".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("playresume".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("playstatusupdate".equals(command.getCommandId())) {
						playbackRequest = new PlaybackCommandRequest(AppleTvGateway.this, command.getCommandId());
					} else if("left".equals(command.getCommandId())) {
						// The first two gesture steps are sent here; the final touchUp goes
						// through the shared execute at the end.
						request = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=75,100");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=50,100");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=50,100");
					} else if("right".equals(command.getCommandId())) {
						request = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=50,100");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=75,100");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=75,100");
					} else if("up".equals(command.getCommandId())) {
						request = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=20,275");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=20,250");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=20,250");
					} else if("down".equals(command.getCommandId())) {
						request = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=20,250");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=20,275");
				        AppleTvGateway.this.execute(request);
				        request = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=20,275");
					} else {
						Log.logError("There is no operation for command "+command.getCommandId()+" on Gateway "+AppleTvGateway.this.getGatewayId(), LogCategory.CONFIGURATION);
						return;
					}
					// Playback requests return here, so the execute at the end runs only for menu,
					// select and direction ids.
					if(playbackRequest != null) {
						AppleTvGateway.this.execute(playbackRequest);
						// without an error the play state is reported right away
						if(playbackRequest.getName() == null) {
							if("play".equals(command.getCommandId())) {
								EventDispatcher.fire(new Event(AppleTvGateway.this.getGatewayId(), "state", "play"));
							}
							if("pause".equals(command.getCommandId())) {
								EventDispatcher.fire(new Event(AppleTvGateway.this.getGatewayId(), "state", "pause"));
							}
						}
						return;
					}
					AppleTvGateway.this.execute(request);
				}
			}, "Apple TV Command Process");		
		}
	}

	public void setRemoteGuid(String remoteGuid) {
		this.remoteGuid = remoteGuid;
	}

	public AppleTvDevice getGatewayListener() {
		return gatewayListener;
	}

	@Override
	public String xmlWithId(String uid) {
		String baseResult = "" + super.xmlWithId(uid);
		if (this.remoteGuid != null && this.remoteGuid.length()>0) {
			baseResult += uid+"<remoteguid>"+remoteGuid+"</remoteguid>\n\r";
		}
		return baseResult;
	}

	public String getRemoteGuid() {
		return remoteGuid;
	}


	public String getSessionId() {
		return sessionId;
	}


	@Override
	public boolean isReachable2() {
		return (this.sessionId != null); 
	}

	@Override
	public String getNetworkName() {
		return this.serverName;
	}	
	
	/**
	 * Sends the logout request on a pool thread; sessionId is left unchanged here.
	 */
	public void logout() {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				LogoutRequest request = new LogoutRequest(AppleTvGateway.this);
				AppleTvGateway.this.execute(request);				
			}
		}, "Apple Logout Process");		
		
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
		return "AppleTV";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}
		
	@Override
	public boolean isSecure() { return true; }

	public boolean supportsPairing() { return true; }

	@Override
	public EditableItem getEditItem() {
		return new AppleTvSetup(this);
	}
	
	@Override
	public boolean hasExtraSettings() {
		if(StringUtils.isEmpty(this.remoteGuid)) {
			return true;
		}
		return super.hasExtraSettings();
	}
	
	@Override
	public String getExtraInfo() {
		if(this.hasExtraSettings()) {
			return "Gateway is not paired with Apple TV";
		}
		return super.getExtraInfo();
	}
		
}
