/*
 * Sends a getdevices request and parses the carriage-return separated reply into a gateway id and
 * a list of connector type names; getError reports an error until an id has been found.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;

public class GetDevicesCommand extends DeviceCommand {

	private String gatewayId;
	private String[] deviceTypes;

	@Override
	public String getCommand() {
		return "getdevices\r\n";
	}

	@Override
	public void handleResponse(String response) {
		if (response != null) {
			String[] lines = response.split("[\r]");
			// The id is the second of exactly two space-separated tokens on the first line, read
			// only when the reply has more than two lines; e.g. lines "x G", "y IR",
			// "endlistdevices" give id G and types [IR].
			if (lines.length > 2) {
				// First line
				String[] params = lines[0].split(" ");
				if (params.length == 2) {
					gatewayId = params[1];
				}
			}
			ArrayList<String> devicelist = new ArrayList<String>();
			for (int i = 1; i < lines.length; i++) {
				// Skip last line
				if (lines[i].startsWith("endlistdevices"))
					continue;
				String[] params = lines[i].split(" ");
				if (params.length == 2) {
					devicelist.add(params[1]);
				}
			}

			deviceTypes = devicelist.toArray(new String[devicelist.size()]);
		}
	}

	public ConnectorType getDeviceType() {
		if (deviceTypes != null && deviceTypes.length > 0) {
			try {
				// Only the first listed type is mapped; a name that ConnectorType lacks is logged
				// and gives null.
				return ConnectorType.valueOf(deviceTypes[0]);
			} catch (Exception e) {
				Log.logError("Unkonwn ItachLinkType " + deviceTypes[0], LogCategory.GATEWAYCOMM);
			}
		}
		return null;
	}

	public int getDeviceCount() {
		if (deviceTypes != null) {
			return deviceTypes.length;
		}
		return 0;
	}

	@Override
	public String getError() {
		if (StringUtils.isEmpty(gatewayId))
			return "Unknown Error";
		return super.getError();
	}
}
