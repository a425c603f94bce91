package ch.cec.ircontrol.device;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

public class DynamicProperty {
	
	public static enum SourceType {
		Gateway,
		Device,
		System;

		/**
		 * The match ignores case, so "gateway" gives Gateway. Null or unknown names give null.
		 */
		public static SourceType fromString(String name) {
			
			if(name != null) {
				for (SourceType type : SourceType.values()) {
					if(type.toString().toLowerCase().equals(name.toLowerCase())) {
						return type;
					}
				}
			}
			return null;
		}
	}

	private SourceType type;
	private String host;
	private String path;
	private boolean valid = true;
	
	public DynamicProperty(SourceType type, String host, String path) {
		this.path = path;
		this.type = type;
		this.host = host;
	}

	public DynamicProperty(String uri) {
		try {	
			// A null or empty uri skips parsing, leaving type, host and path null.
			if(!StringUtils.isEmpty(uri)) {
				parse(uri);
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error in Dynamic Property Definition", LogCategory.CONFIGURATION, e);
		}
	}
	
	public String toUri() {
		if(valid) {
			// For example, type Device, host "tv" and path "power" give "Device:tv/power".
			return type +  ":" + host + "/" + path;
		}
		
		return "";
	}

	public void parse(String uri) {
		
		// = The new Way ==========================================================
		if(uri.startsWith("service") || uri.startsWith("[service")) {
			// For "[service:hub/light.level]", extractHost gives "hub". The path becomes
			// "light.level]", the closing bracket is cut, and the last dot becomes '#' for a path
			// of "light#level".
			this.type = SourceType.Gateway;
			this.host = DynamicProperty.extractHost(uri);
			
			path = uri.substring(uri.indexOf("/") + 1);
			if(uri.startsWith("[")  && uri.endsWith("]")) {
				path = path.substring(0, path.length() - 1);
			}
			if(this.host.contains("http:") || this.host.contains("https:")) {
				this.type = SourceType.System;
			} else {
				int splitPos = path.lastIndexOf(".");
				path = path.substring(0, splitPos) + "#" + path.substring(splitPos + 1);
			}			
			return;
		}

		// = The old Way ===============================================================
		String[] items = uri.split(":");
		// For "Device:tv/a/b", the type is Device, the host is "tv" and the path rejoins to "a/b".
		// With only one location after the colon, the host stays unset and the path is empty.
		if(items.length == 2 & items[0].length() > 1) {
			this.type = SourceType.fromString(items[0]);
			this.path = "";
			
			String[] locations = items[1].split("/");			
			if(locations.length >= 2) {
				host = locations[0];
				for (int i=1; i<locations.length; i++) {
					if(this.path.length() > 0) {
						this.path = this.path + "/";
					}
					this.path = this.path + locations[i];
				}								
			}
			
		} else if (items.length == 3 && ("http".equals(items[1])
						|| "https".equals(items[1]))) {
			this.type = SourceType.valueOf(items[0]);
			this.host =  items[1] + ":";
			this.path =  items[2].substring("/".length());
		}

	}
	
	/**
	 * Returns the text between "service:" and the next "/", so "service:hub/x" gives "hub". A
	 * bracketed "[service:" form is first cut to its bracket contents, and a uri in neither form
	 * gives null.
	 */
	public static String extractHost(String uri) {
		
		// Old Way
		if(uri == null || !uri.startsWith("service:")) {
			if(uri == null || !uri.contains("[service:")) {
				return null;
			}
			int start = uri.indexOf("[");
			int end = uri.indexOf("]");
			if(start >= 0 && end >= 0) {
				uri = uri.substring(start + "[".length(), end);
			} else {
				return null;
			}
		}
		
		// New Way
		int offset = 0;
		offset += "service:".length();
		uri = uri.substring(offset);
		
		offset = 0;
		int end = uri.indexOf("/");
		
		String result = uri.substring(offset, offset + end);
		
		return result;
	}

	public String getPath() {
		return path;
	}

	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	
	public SourceType getType() {
		return type;
	}
	
	/**
	 * True while no host was parsed or set, for example after an empty uri.
	 */
	public boolean hasNoHost() {
		return host == null;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when type, host and path all match; any other object falls back to
		// Object.equals.
		if(o instanceof DynamicProperty) {
			DynamicProperty target = (DynamicProperty)o;
			
			if(!type.equals(target.getType())) {
				return false;
			}

			if(!host.equals(target.getHost())) {
				return false;
			}

			if(!path.equals(target.getPath())) {
				return false;
			}
			
			return true;
		}
		
		return super.equals(o);
	}	
}
