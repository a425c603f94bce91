package ch.cec.ircontrol.command;

import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Matches the reply to a command against a regular expression and names the event that a match
 * fires: the parameter is the event name, the value the event value. The value "#value" takes the
 * text the expression finds (its first group, or the whole match) as the event value.
 */
public class ResponseHandler {

	private Command command;
	private String handlerId;
	private String expression;
	private String parameter;
	private String value;

	public ResponseHandler(Command command) {
		this.command = command;
	}

	public ResponseHandler(Command command, Node node) {
		this.command = command;
		// Each field is read only when present; absent ones stay null and toXml leaves them out.
		if (XmlUtils.hasValue(node, "id", String.class)) {
			handlerId = XmlUtils.getString(node, "id");
		}
		if (XmlUtils.hasValue(node, "expression", String.class)) {
			expression = XmlUtils.getString(node, "expression");
		}
		if (XmlUtils.hasValue(node, "parameter", String.class)) {
			parameter = XmlUtils.getString(node, "parameter");
		}
		if (XmlUtils.hasValue(node, "value", String.class)) {
			value = XmlUtils.getString(node, "value");
		}
	}

	/**
	 * True when the expression occurs in the reply; an empty expression or reply never matches.
	 */
	public boolean matches(String reply) {
		return createMatcher(reply) != null;
	}

	/**
	 * The first group of the first match, or the whole match when the expression has no group;
	 * null when nothing matches.
	 */
	public String find(String reply) {
		Matcher matcher = createMatcher(reply);
		if (matcher == null) {
			return null;
		}
		// If the first group did not take part in the match, group(1) is null.
		if (matcher.groupCount() > 0) {
			return matcher.group(1);
		}
		return matcher.group();
	}

	private Matcher createMatcher(String reply) {
		// A null reply or a null or empty expression never matches.
		if (reply == null || expression == null || expression.length() == 0) {
			return null;
		}
		// The expression is compiled on every call; one that is not a valid pattern makes
		// Pattern.compile throw, so matches and find throw too.
		Matcher matcher = Pattern.compile(expression).matcher(reply);
		// find searches anywhere in the reply. For "vol=(\d+)" on "ok vol=42", find returns "42";
		// without the group it returns "vol=42".
		if (matcher.find()) {
			return matcher;
		}
		return null;
	}

	/**
	 * "value" for a handler that passes the found text on, "match" for one that sends its fixed
	 * value.
	 */
	public String getType() {
		// Only the exact text "#value" counts; any other value, null included, is a fixed match
		// value.
		return "#value".equals(value) ? "value" : "match";
	}

	public ResponseHandler copy() {
		// The copy shares the command.
		ResponseHandler copy = new ResponseHandler(command);
		copy.handlerId = handlerId;
		copy.expression = expression;
		copy.parameter = parameter;
		copy.value = value;
		return copy;
	}

	public String toXml(String indent) {
		String result = indent + "<responsehandler>\n\r";
		// An empty id is left out like a missing one.
		if (handlerId != null && handlerId.length() > 0) {
			result += indent + "\t<id>" + handlerId + "</id>\n\r";
		}
		if (expression != null) {
			result += indent + "\t<expression>" + StringUtils.escape(expression) + "</expression>\n\r";
		}
		if (parameter != null) {
			result += indent + "\t<parameter>" + StringUtils.escape(parameter) + "</parameter>\n\r";
		}
		if (value != null) {
			result += indent + "\t<value>" + StringUtils.escape(value) + "</value>\n\r";
		}
		result += indent + "</responsehandler>\n\r";
		return result;
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public String getHandlerId() {
		return handlerId;
	}

	public void setHandlerId(String handlerId) {
		this.handlerId = handlerId;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
