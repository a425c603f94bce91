package ch.cec.ircontrol.itach;

/**
 * The connector type is used to select a connector 
 * from the available ones on the iTach module.
 * 
 * 
 *
 */
public enum ConnectorType
{
	/**
	 * Each label is returned by toString, so it is the text shown in menus; renaming a label
	 * changes what users see.
	 */
	IR("IR"),
	IR_BLASTER("IR Blaster"),
	IRTRIPORT("IR Triport"),
	IRTRIPORT_BLASTER("IR Triport Blaster"),
	SERIAL("Serial"),
	RELAYSENSOR("Relay Sensor"),
	RELAY("Relay"),
	SENSOR("Sensor"),
	SENSOR_NOTIFY("Sensor Notify");
	
	private String label;
	
	/**
	 * Constructor with a name to diplay for the connector.
	 * @param label Name to give the connector
	 */
	ConnectorType(String label)
	{
		this.label = label;
	}
	
	/**
	 * The text represents the connector in menus and selection dialogs.
	 * @return The name o the connector. 
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
