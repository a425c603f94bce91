/*
 * Models one HTTP request of a device together with the handlers that read its reply. The XML
 * constructor reads id, url, method, protocol and body when present, and one ResponseHandler per
 * responsehandler child. toXmlFields writes the fields back after the id, in a fixed order. copyTo
 * gives the target its own copies of the handlers, each pointed at the target, so changing the
 * copy's list leaves the source's list alone. createModel builds an HttpAction from the device's
 * gateway id and the command id.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.HttpAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * A request of an HTTP device: method, protocol prefix, URL (host and path, without the protocol)
 * and an optional body. The reply is matched by the response handlers, which fire events.
 */
public class HttpCommand extends Command {

	public enum HttpMethod {
		GET,
		POST,
		PUT,
		DELETE
	}

	private String url;
	private HttpMethod method = HttpMethod.GET;
	private String protocol = "http://";
	private String body;
	private ArrayList<ResponseHandler> handlers = new ArrayList<ResponseHandler>();

	public HttpCommand(Device2 remote) {
		super(remote);
	}

	public HttpCommand(Device2 remote, Node node) {
		super(remote, node);
		if (XmlUtils.hasValue(node, "url", String.class)) {
			url = XmlUtils.getString(node, "url");
		}
		if (XmlUtils.hasValue(node, "method", String.class)) {
			// valueOf needs the exact constant name, e.g. "POST". Any other text throws
			// IllegalArgumentException out of the constructor.
			method = HttpMethod.valueOf(XmlUtils.getString(node, "method"));
		}
		if (XmlUtils.hasValue(node, "protocol", String.class)) {
			protocol = XmlUtils.getString(node, "protocol");
		}
		if (XmlUtils.hasValue(node, "body", String.class)) {
			body = XmlUtils.getString(node, "body");
		}
		// Each responsehandler child becomes a handler that points at this command, in document
		// order.
		for (Node handlerNode : XmlUtils.getChildNodes(node, "responsehandler")) {
			handlers.add(new ResponseHandler(this, handlerNode));
		}
	}

	@Override
	public Action createModel() {
		return new HttpAction(getRemote().getGatewayId(), getCommandId());
	}

	@Override
	public String toXmlFields(String indent) {
		String result = super.toXmlFields(indent);
		// Method and protocol are always written because they always hold a value. url is written
		// only when set.
		result += indent + "<method>" + method.name() + "</method>\n\r";
		result += indent + "<protocol>" + protocol + "</protocol>\n\r";
		if (url != null) {
			result += indent + "<url>" + StringUtils.escape(url) + "</url>\n\r";
		}
		// An empty body is not written, so it reads back as null, not as "".
		if (body != null && body.length() > 0) {
			result += indent + "<body>" + StringUtils.escape(body) + "</body>\n\r";
		}
		for (ResponseHandler handler : handlers) {
			result += handler.toXml(indent);
		}
		return result;
	}

	/**
	 * The handlers of the copy are copies that belong to it.
	 */
	@Override
	public void copyTo(Command target) {
		super.copyTo(target);
		if (target instanceof HttpCommand) {
			HttpCommand other = (HttpCommand) target;
			other.url = url;
			other.method = method;
			other.protocol = protocol;
			other.body = body;
			// The target's list is cleared first, so copying into a command that has handlers
			// replaces them instead of appending.
			other.handlers.clear();
			for (ResponseHandler handler : handlers) {
				ResponseHandler copy = handler.copy();
				// ResponseHandler.copy keeps the source's command, so each copy is pointed at the
				// target here.
				copy.setCommand(other);
				other.handlers.add(copy);
			}
		}
	}

	@Override
	public Command copy() {
		HttpCommand copy = new HttpCommand(getRemote());
		copyTo(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public EditableItem getEditItem() {
		return new HttpCommandEditor(this);
	}

	/**
	 * A new handler of this command; it is not added to the command.
	 */
	public ResponseHandler newHandler() {
		// The handler points at this command but stays out of its list until setHandlers is called
		// with it.
		return new ResponseHandler(this);
	}

	public ResponseHandler[] getHandlers() {
		// A new array on each call; changing the array does not change the list, but the handlers
		// in it are the same objects.
		return handlers.toArray(new ResponseHandler[handlers.size()]);
	}

	public void setHandlers(ResponseHandler[] handlers) {
		this.handlers.clear();
		// Replaces the list's contents with the given handlers as they are; their command field is
		// not changed.
		this.handlers.addAll(Arrays.asList(handlers));
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
