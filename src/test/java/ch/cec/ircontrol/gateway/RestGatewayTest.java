/*
 * Starts an OpenHab HTTP server, builds gateway gw.rest pointing at it, and sends two GET
 * operations. send stores the reply or the error on the operation object itself and has finished
 * before the assertions read them, so it runs on the test thread.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.OpenHab;

/**
 * The REST gateway as the app reads it from its configuration, sending operations to a REST server stand-in
 * on 127.0.0.1 (the openHAB one): a JSON reply reaches the operation, an error status becomes its error.
 */
@RunWith(RobolectricTestRunner.class)
public class RestGatewayTest {

	private OpenHab server;

	@After
	public void tearDown() {
		ControlRegistry.getInstance().reset();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The smallest operation: GET on the given path, with null data because a GET carries no body.
	 */
	private static Operation get(final String path) {
		return new Operation() {
			@Override
			public HttpMethod getMethod() {
				return HttpMethod.GET;
			}

			@Override
			public String getPath() {
				return path;
			}

			@Override
			public String getData() {
				return null;
			}
		};
	}

	@Test
	public void replyReachesTheOperationAndAnErrorStatusIsItsError() throws Exception {
		server = new OpenHab();
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"Rest\" id=\"gw.rest\"><ip>127.0.0.1</ip>"
				+ "<port>" + server.getPort() + "</port></Gateway></Items>");
		RestGateway gateway = ControlRegistry.getInstance().findGatewayOfType("gw.rest", RestGateway.class);
		Operation version = get("/rest");
		Operation missing = get("/rest/items/Missing");

		gateway.send(version);
		gateway.send(missing);

		assertNull(version.getError());
		// The /rest reply is JSON whose version attribute is "2".
		assertEquals("2", version.getResponse().getObject().getAttribute("version"));
		// The error text is passed as the assertion message, so a failure shows what came back
		// instead.
		assertTrue(missing.getError(), missing.getError().startsWith("HTTP Error"));
	}
}
