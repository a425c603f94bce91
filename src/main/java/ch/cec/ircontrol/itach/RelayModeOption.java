package ch.cec.ircontrol.itach;

/**
 * Relay mode options with their display labels.
 *
 */
public enum RelayModeOption
{
	DISABLED("Disabled"),
	SPST_SPST("SPST / SPST"),
	SPDT("SPDT"),
	DPDT("DPDT");
	
	private String label;
	
	/**
	 * Constructor with the label to display in the edit fields.
	 * @param label Label to display in the edit fields.
	 */
	private RelayModeOption(String label)
	{
		this.label = label;
	}
	
	public static RelayModeOption[] getDefaultModes()
	{
		// DPDT is left out of the default list.
		return new RelayModeOption[] { DISABLED, SPST_SPST, SPDT };
	}
	
	/**
	 * Converts the name to the label.
	 */
	@Override
	public String toString()
	{
		// The label, not the constant name, is what edit fields show.
		return(label);
	}
}
