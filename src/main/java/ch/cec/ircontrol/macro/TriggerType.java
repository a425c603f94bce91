/*
 * Lists the kinds of macro triggers. Each constant carries a display label, which toString
 * returns.
 */
package ch.cec.ircontrol.macro;

import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.util.ArrayList;

public enum TriggerType {
	empty("no"),
	date("Fix Date/Time"),
	daily("Daily"),
	weekday("Weekday"),
	monthday("Day of Month"),
	temperature("Temperature");
	
	private String label;
	
	TriggerType(String label) {
		this.label = label;
	}
	
	/**
	 * Omits empty. Offers temperature only when setup data holds at least one BroadlinkGateway.
	 * The rest keep declaration order.
	 */
	public static TriggerType[] getAvailableTypes() {
		ArrayList<TriggerType> result = new ArrayList<TriggerType>();
		for (TriggerType t : TriggerType.values()) {
			if (t.equals(TriggerType.temperature)) {
				Gateway[] gws = SetupDataManager.getInstance().getGatewaysByType(null, BroadlinkGateway.class);
				if (gws.length > 0) {
					result.add(t);
				}
			} else if (!t.equals(TriggerType.empty)) {
				result.add(t);
			}
		}
		return result.toArray(new TriggerType[result.size()]);
	}
	
	/**
	 * A fixed subset that includes empty but leaves out monthday and temperature.
	 */
	public static TriggerType[] getBasicTypes() {
		return new TriggerType[] {
				  TriggerType.empty
				, TriggerType.date
				, TriggerType.daily
				, TriggerType.weekday};
	}

	public String getLabel() {
		return label;
	}
	
	public String toString() {
		return label;
	}
}
