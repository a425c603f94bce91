/*
 * Checks how ResponseHandler picks a value out of a device reply: the first capture group if the
 * expression has one, otherwise the whole match, null when nothing matches, and no match at all
 * for an empty expression.
 */
package ch.cec.ircontrol.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseHandlerTest {

	@Test
	public void valueIsTheFirstGroupOrTheWholeMatch() {
		ResponseHandler handler = new ResponseHandler(null);
		handler.setExpression("VOL=(\\d+)");
		assertEquals("23", handler.find("OK VOL=23 MUTE=0"));
		handler.setExpression("MUTE=\\d");
		assertEquals("MUTE=0", handler.find("OK VOL=23 MUTE=0"));
		assertNull(handler.find("ERR"));
	}

	@Test
	public void anEmptyExpressionNeverMatches() {
		ResponseHandler handler = new ResponseHandler(null);
		handler.setExpression("");
		assertFalse(handler.matches("anything"));
	}
}
