/*
 * Behaves exactly like ReadDataRequest and adds only its own type name.
 */
package ch.cec.ircontrol.broadlink;

public class ReadDataLegacyRequest extends ReadDataRequest
{
	public ReadDataLegacyRequest(BroadlinkGateway device)
	{
		super(device);
	}
}
