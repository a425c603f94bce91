/*
 * Describes one object that a list entry depends on, as a kind plus a target string, and checks
 * whether that object exists. Lookups go to the trigger content store first and then to the setup
 * data manager; both are queried through the same Registry interface. isAvailable also checks
 * picture files on disk and caches its answer. createItem turns a found object into a ListItem.
 * equals and hashCode compare kind and target, so dependency lists can skip duplicates with
 * contains.
 */
package ch.cec.ircontrol.data;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.devices.MyStromButtonDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayTag;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.io.File;

public class DataItem {

	/**
	 * A COMMAND target has the form "device|command", which isResolved splits apart.
	 */
	enum ItemType {PAGE,GATEWAY,DEVICE,MACRO,MACROTASK,PICTURE,COMMAND,PICCATEGORY};
	private ItemType type;
	private String target;
	/**
	 * Stays null until isAvailable first computes a value; after that it holds the cached answer.
	 */
	private Boolean cachedAvailable;
	
	public DataItem(ItemType type, String target) {
		this.type=type;
		this.target=target;
	}

	/**
	 * Uses the registry lookup that matches this item's kind. MACROTASK, PICTURE, COMMAND and
	 * PICCATEGORY leave r null. A found object is returned only if it is an instance of the
	 * requested class, so a device asked for as a Gateway yields null.
	 */
	private <T> T findObject(Class<T> type, Registry registry) {
		Object r=null;
		if (ItemType.PAGE.equals(this.type)) {
			r=registry.findSetup(target);
		} else if (ItemType.GATEWAY.equals(this.type)) {
			r=registry.findGateway(target);
		} else if (ItemType.DEVICE.equals(this.type)) {
			r=registry.findDevice(target);
		} else if (ItemType.MACRO.equals(this.type)) {
			r=registry.findMacro(target);
		} else if (ItemType.MACROTASK.equals(this.type)) {
		} else if (ItemType.PICTURE.equals(this.type)) {
		} else if (ItemType.COMMAND.equals(this.type)) {
		}
		if (r!=null && type.isAssignableFrom(r.getClass())) {
			return (T)r;
		}
		return null;
	}

	/**
	 * Checks the trigger store first. When tryAll is false the setup manager is not consulted, so
	 * a macro held only in setup data gives null for resolveAs(Macro.class, false).
	 */
	@SuppressWarnings("unchecked")
	public <T>T resolveAs(Class<T> klass, boolean tryAll) {
		
		T result=findObject(klass, ContentStore.getTrigger());
		if (result!=null) {
			return result;
		}
		if (!tryAll) return null;
		result=(T)findObject(klass, SetupDataManager.getInstance());
		if (result!=null) {
			return result;
		}
		return null;
	}
	
	/**
	 * The result is cached on the first call, so later changes to the stores are not seen. For a
	 * picture that is not in the trigger store, the cached value is set to TRUE before the file is
	 * checked, and set back to FALSE when the picture turns out to be missing.
	 */
	public boolean isAvailable() {
		if (cachedAvailable!=null) return cachedAvailable; 
		cachedAvailable=FALSE;
		if (isResolved(ContentStore.getTrigger())) {
			return cachedAvailable=TRUE;
		}
		if (isResolved(SetupDataManager.getInstance())) {
			return cachedAvailable=TRUE; 
		}
		if (ItemType.PICTURE.equals(type)) { 
			if (ContentStore.getTrigger().hasFile(target)) {
				return cachedAvailable=TRUE;
			}
			if (target.startsWith("/")) {
				File f=new File(IRControlApplication.resolveFilePath(target));
				cachedAvailable=TRUE;
				if (f.exists()) {
					return TRUE;
				}
			} else {
				File f=new File(IRControlApplication.resolveFilePath(target));
				cachedAvailable=TRUE;
				if (f.exists()) {
					return TRUE;
				}
			}
			// special hardcoded files
			if (target.startsWith("NONE")) return true; 
			if (target.startsWith("[service:")) return true;
			if (target.startsWith("service:")) return true;
			return cachedAvailable=FALSE;
		}
		// Any kind except PICTURE that neither store resolves ends here, and the FALSE cached
		// above stays in place.
		return false;
	}
	
	/**
	 * Checks whether the target device is provided by a special gateway
	 * (Chromecast, myStrom or a Hue gateway named inside the device id).
	 */
	private boolean isSpecialTarget(Registry gwd, String targetdevice) {
		
		Gateway g = gwd.findGateway(targetdevice);
		if (g instanceof ChromecastGateway) {
			return true;
		}
		if (g instanceof MyStromBulb) {
			return true;
		}
		if (g instanceof MyStromButtonDevice) {
			return true;
		}
		{
			// Needs two different dashes, the first not at index 0. For "light-Bridge-7", pos2=5
			// and pos3=12, so the text "Bridge" between them is looked up as a Hue gateway.
			int pos2=targetdevice.indexOf("-");
			int pos3=targetdevice.lastIndexOf("-");
			if (pos2>0 && pos3>0 && pos3>pos2) {
				String name=targetdevice.substring(pos2+1, pos3);
				g= gwd.findGateway(name);
				if (g instanceof HueGateway) {
					return true;
				}
			}
		}
		{
			if (targetdevice.endsWith("-selected")) {
				// For "Bridge-selected" the suffix is cut off and "Bridge" is looked up.
				String name=targetdevice.substring(0,targetdevice.length()-"-selected".length());
				g= gwd.findGateway(name);
				if (g instanceof HueGateway) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Checks a single registry. PICTURE and MACROTASK always return false here, so pictures count
	 * as available only through the file checks in isAvailable.
	 */
	public boolean isResolved(Registry gwd) {
		if (ItemType.PAGE.equals(type)) {
			PageDefinition pg = gwd.findSetup(target);
			return pg!=null;						
		} else if (ItemType.GATEWAY.equals(type)) {
			Gateway g = gwd.findGateway(target);
			return g!=null;
		} else if (ItemType.DEVICE.equals(type)) {
			Device2 d = gwd.findDevice(target);
			if (d!=null) {
				return true;	
			}
			if (isSpecialTarget(gwd, target)) {
				return true;
			}
			// A device id may also name a GatewayTag gateway directly, or after a "CC-" prefix is
			// removed: "CC-Kitchen" looks up "Kitchen".
			if (gwd.findGateway(target) instanceof GatewayTag) {
				return true;
			}
			if (target.startsWith("CC-")) {
				if (gwd.findGateway(target.substring(3)) instanceof GatewayTag) {
					return true;
				}
			}
		} else if (ItemType.MACRO.equals(type)) {
			Macro macro=gwd.findMacro(target);
			return macro!=null;
		} else if (ItemType.MACROTASK.equals(type)) {
			return false;
		} else if (ItemType.PICCATEGORY.equals(type)) {
			return gwd.getSetupPart(target) != null;
		} else if (ItemType.PICTURE.equals(type)) {
			return false;
		} else if (ItemType.COMMAND.equals(type)) {
			// The character class splits on a literal '|'. "TV|power" gives ["TV","power"]. "TV|"
			// gives ["TV"] because split drops trailing empty strings, so it fails the length
			// check.
			String[] h = target.split("[|]");
			if (h!=null && h.length==2) {
				Device2 d = gwd.findDevice(h[0]);
				// A device found by name must also own the command. Special targets and GatewayTag
				// gateways are accepted without any command check.
				if (d!=null) {
					if (d.findCommand(h[1])!=null) {
						return true;
					}
				} else if (isSpecialTarget(gwd, h[0])) {
					return true;
				} else if (gwd.findGateway(h[0]) instanceof GatewayTag){ 
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A picture's folder is the part before its last '/' and must exist as a setup part in either
	 * store. For "icons/tv.png" the folder is "icons". A name with no slash, or with its only
	 * slash at index 0, counts as missing. Service folders never count as missing, and other kinds
	 * return false.
	 */
	public boolean isMissingCategory() {
		if (ItemType.PICTURE.equals(type)) {
			int pos=target.lastIndexOf("/");
			if (pos>0) {
				String refTarget=target.substring(0,pos);
				if (refTarget.startsWith("service:")) return false;
				if (refTarget.startsWith("[service:")) return false;
				refTarget.startsWith("/");
				if (ContentStore.getTrigger().getSetupPart(refTarget)!=null) return false;
				if (SetupDataManager.getInstance().getSetupPart(refTarget)!=null) return false;
				return true;
			}
			return true;
		}
		return false;
	}
		
	public ItemType getType() {
		return type;
	}

	/**
	 * Resolves against both stores and passes a null source to the new item. Returns null when the
	 * object is not found, for MACROTASK and COMMAND, and for the picture "NONE".
	 */
	public ListItem createItem() {
		if (ItemType.PAGE.equals(type)) {
			PageDefinition r=resolveAs(PageDefinition.class, true);
			if (r!=null) {
				return new PageTask(null, r);
			}
		} else if (ItemType.GATEWAY.equals(type)) {
			Gateway r=resolveAs(Gateway.class, true);
			if (r!=null) {
				return new GatewayEntry(null, r);
			}
		} else if (ItemType.DEVICE.equals(type)) {
			Device2 r=resolveAs(Device2.class, true);
			if (r!=null) {
				return new DeviceItem(null, r);
			}
		} else if (ItemType.MACRO.equals(type)) {
			Macro r=resolveAs(Macro.class, true);
			// Unlike the other cases, a MacroEntry is created even when the macro does not resolve,
			// so r may be null.
			return new MacroEntry(null, r);
		} else if (ItemType.MACROTASK.equals(type)) {
		} else if (ItemType.PICCATEGORY.equals(type)) {
			// A category item is built from the target name without any store lookup.
			return new SetupItemTask(null,target);
		} else if (ItemType.PICTURE.equals(type)) {
			if (!"NONE".equals(target)) {
				return new FileItem(null,target);
			}
		} else if (ItemType.COMMAND.equals(type)) {
		}
		return null;
	}
	
	@Override
	public boolean equals(Object other) {
		// Calls od.target.equals, so the other item's target must not be null. A mismatch falls
		// back to identity comparison.
		if (other instanceof DataItem) {
			DataItem od=(DataItem)other;
			if (od.target.equals(target) && od.type.equals(type)) {
				return true;
			}
		}
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal items get equal hashes.
		return 31*(type==null?0:type.hashCode())+(target==null?0:target.hashCode());
	}
	
	
}
