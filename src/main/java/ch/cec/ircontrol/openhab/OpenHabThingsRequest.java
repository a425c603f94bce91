/*
 * GET on the rest path plus "/things". The gateway parses its response into OpenHabThing objects.
 */
package ch.cec.ircontrol.openhab;

public class OpenHabThingsRequest extends OpenHabRequest {

	public OpenHabThingsRequest(OpenHabGateway gateway){
		super(gateway, null);
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return getGateway().getRestPath() + "/things";
	}

	@Override
	public String getData() {
		return null;
	}
}
