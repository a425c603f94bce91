/*
 * GET on the bare rest path. It confirms the server answers and reads its version.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class OpenHabStatusRequest extends OpenHabRequest {

	public OpenHabStatusRequest(OpenHabGateway gateway){
		super(gateway, null);
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return getGateway().getRestPath();
	}

	@Override
	public String getData() {
		return null;
	}
	
	public String getVersion(){
		if (getConnection() != null){
			// The first child of the response is expected to be an object carrying a "version"
			// attribute. Without a connection, "" is returned.
			return ((JsonObjectNode)getConnection().getChildren()[0]).getAttribute("version");
		}
		return "";
	}
}
