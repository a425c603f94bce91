package ch.cec.ircontrol.action;

import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.openhab.ValueAction;

/**
 * One kind of action the user can add to a control, a macro or a key slot: the action class and
 * the name shown for it. The class needs a public constructor without arguments.
 */
public class ActionType {

	/**
	 * The types are offered in this order. Each class appears once, since equals and fromClass
	 * match by class alone.
	 */
	private static final ActionType[] TYPES = new ActionType[] {
		new ActionType(IrAction.class, "Infrared Action"),
		new ActionType(RadioControlAction.class, "Radio Control Action"),
		new ActionType(GenericDeviceAction.class, "Device Action"),
		new ActionType(HttpAction.class, "HTTP Action"),
		new ActionType(MacroAction.class, "Macro Action"),
		new ActionType(PageAction.class, "Page Action"),
		new ActionType(CommandAction.class, "Command Action"),
		new ActionType(ContextMenuAction.class, "Context Menu Action"),
		new ActionType(MyStromAction.class, "MyStrom Action"),
		new ActionType(ColorAction.class, "Color Action"),
		new ActionType(HueActionCommand.class, "Hue Light Action"),
		new ActionType(ValueAction.class, "openHAB Action"),
		new ActionType(ChromecastAction.class, "Chromecast Action"),
		new ActionType(BluesoundAction.class, "Bluesound Action")
	};

	private Class<? extends Action> actionClass;
	private String label;

	private ActionType(Class<? extends Action> actionClass, String label) {
		this.actionClass = actionClass;
		this.label = label;
	}

	public static ActionType[] getAvailableTypes() {
		// Returns a copy, so callers can't reorder or replace entries of the shared table.
		return TYPES.clone();
	}

	/**
	 * The type of exactly this class, or null when the class is not offered.
	 */
	public static ActionType fromClass(Class<?> actionClass) {
		for (ActionType type : TYPES) {
			// Matches the exact class only: a subclass of an offered class gives null.
			if (type.actionClass.equals(actionClass)) {
				return type;
			}
		}
		return null;
	}

	public Class<? extends Action> getActionClass() {
		return actionClass;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ActionType) {
			return actionClass.equals(((ActionType) other).actionClass);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return actionClass.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}
