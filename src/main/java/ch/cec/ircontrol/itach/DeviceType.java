package ch.cec.ircontrol.itach;

/**
 * The iTach models. The constant names are the model names the iTach announces in its
 * discovery beacon ("<-Model=iTachIP2IR>"); the labels are shown as the network name.
 *
 */
public enum DeviceType
{
	iTachIP2IR("iTach IP2IR"),
	iTachWF2IR("iTach WF2IR"),
	iTachIP2SL("iTach IP2SL"),
	iTachWF2SL("iTach WF2SL"),
	iTachIP2CC("iTach IP2CC"),
	iTachWF2CC("iTach WF2CC"),
	iTachFlexEthernet("iTach Flex Ethernet"),
	iTachFlexEthernetPoE("iTach Flex Ethernet PoE"),
	iTachFlexWiFi("iTach Flex WiFi");

	private String label;

	/**
	 * Constructor with the label to display for the model.
	 * @param label Label to display for the model.
	 */
	DeviceType(String label)
	{
		this.label = label;
	}

	/**
	 * Finds the model by its name, as stored in the XML and sent in the beacon, or by its label.
	 * @param label Name or label of the model.
	 * @return The model.
	 * @throws IllegalArgumentException when no model has that name or label.
	 */
	public static DeviceType fromLabel(String label)
	{
		for (DeviceType type : values())
		{
			// Both the constant name and the label are accepted, so the model name from the beacon
			// or the XML and the displayed label resolve to the same model.
			if (type.name().equals(label) || type.label.equals(label))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown iTach model " + label);
	}

	@Override
	public String toString()
	{
		// The label, not the constant name, is returned here; code that stores the model must use
		// name().
		return label;
	}
}
