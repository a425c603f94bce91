package ch.cec.ircontrol.itach;

/**
 * Relay modes of the iTach module.
 *
 */
public enum RelayModeType
{
	/**
	 * Plain mode names, without the display labels of RelayModeOption.
	 */
	Disabled, SPST, SPDT, DPDT;
}
