package ch.cec.ircontrol.harmony;

public class ConnectStreamRequest extends HarmonyRequest {
	private String streamTemplate = "<stream:stream to=\"%%ip%%\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
	
	public ConnectStreamRequest(HarmonyGateway gateway) {
		super(gateway);
	}
	
	public void send() {
		int i = 0;
		// Sends the stream header up to 5 times. It stops early only once matches has disabled
		// the request after a non-null reply.
		while (isEnabled() && i < 5) {
			String request = streamTemplate.replaceAll("%%ip%%", getGateway().resolveIp());
			getGateway().sendAndAwaitReply(this, request);
			i++;
		}
	}
	
	@Override
	public boolean matches(String response) {
		// Any non-null reply counts as an accepted stream. The message is reported as handled even
		// when it is null.
		if (response != null) {
			setEnabled(false);
		}
		return true;
	}
}
