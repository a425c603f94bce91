package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.SequenceProvider;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Command that sends a text sequence to a serial or TCP port; its response handlers match the
 * reply. The sequence is stored as typed, so "\r", "\n", "\t" and "\\" stand for the control
 * characters and are resolved only in the payload.
 */
public class SequenceCommand extends Command implements SequenceProvider
{
	private String sequence;
	private ArrayList<ResponseHandler> handlers = new ArrayList<ResponseHandler>();
	private Action action;

	public SequenceCommand(Device2 remote)
	{
		super(remote);
	}

	public SequenceCommand(Device2 remote, Node node)
	{
		super(remote, node);
		if (XmlUtils.hasValue(node, "sequence", String.class))
			sequence = XmlUtils.getValue(node, "sequence");
		// Each responsehandler child becomes one handler, in document order.
		for (Node child : XmlUtils.getChildNodes(node, "responsehandler"))
			handlers.add(new ResponseHandler(this, child));
	}

	@Override
	public Action createModel()
	{
		Device2 device = getRemote();
		return new GenericDeviceAction(device.getId(), getCommandId());
	}

	@Override
	public String toXmlFields(String indent)
	{
		String result = super.toXmlFields(indent);
		// The sequence is written with its backslash escapes unresolved; only getPayload resolves
		// them.
		if (sequence != null)
			result += indent + "<sequence>" + StringUtils.escape(sequence) + "</sequence>\n\r";
		for (ResponseHandler handler : handlers)
			result += handler.toXml(indent);
		return result;
	}

	/**
	 * Copies the sequence and a copy of each handler, bound to the target.
	 */
	@Override
	public void copyTo(Command target)
	{
		super.copyTo(target);
		if (target instanceof SequenceCommand)
		{
			SequenceCommand command = (SequenceCommand) target;
			command.sequence = sequence;
			// Existing handlers of the target are dropped first, so copying twice does not
			// duplicate them.
			command.handlers.clear();
			for (ResponseHandler handler : handlers)
			{
				ResponseHandler copy = handler.copy();
				// Each copy points at the target command, so handlers answer for the command that
				// holds them.
				copy.setCommand(command);
				command.handlers.add(copy);
			}
		}
	}

	@Override
	public Command copy()
	{
		// copy and clone both build a new SequenceCommand through duplicate, never through
		// Object.clone.
		return duplicate();
	}

	@Override
	public Object clone()
	{
		return duplicate();
	}

	public SequenceCommand duplicate()
	{
		SequenceCommand result = new SequenceCommand(getRemote());
		copyTo(result);
		return result;
	}

	@Override
	public EditableItem getEditItem()
	{
		return new SequenceEditor(this);
	}

	public String getSequence()
	{
		return sequence;
	}

	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * The sequence with its escapes resolved, as it goes out on the wire; null without a sequence.
	 */
	public String getPayload()
	{
		if (sequence == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// For example, the typed text PWR\r becomes "PWR" plus a carriage return, \\ becomes one
		// backslash, and \x stays \x.
		for (int i = 0; i < sequence.length(); i++)
		{
			char c = sequence.charAt(i);
			// A backslash at the very end has no following character and is sent as it is.
			if (c == '\\' && i + 1 < sequence.length())
			{
				char next = sequence.charAt(i + 1);
				if (next == 'r')
					c = '\r';
				else if (next == 'n')
					c = '\n';
				else if (next == 't')
					c = '\t';
				else if (next != '\\')
				{
					// An unknown escape is sent as written.
					sb.append(c);
					continue;
				}
				// Skips the escape letter that was just resolved.
				i++;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String getData()
	{
		return getPayload();
	}

	@Override
	public ResponseHandler[] getSequences()
	{
		// A new array each call; changing it does not change the handler list.
		return handlers.toArray(new ResponseHandler[handlers.size()]);
	}

	public ResponseHandler[] getResponseHandlers()
	{
		return getSequences();
	}

	/**
	 * Replaces all handlers; the handlers are kept as given, not copied.
	 */
	public void setResponseHandlers(ResponseHandler[] responseHandlers)
	{
		handlers.clear();
		// An empty array leaves the command without handlers.
		handlers.addAll(Arrays.asList(responseHandlers));
	}

	/**
	 * A new, empty handler bound to this command; it is not added to the command.
	 */
	public ResponseHandler newResponseHandler()
	{
		return new ResponseHandler(this);
	}

	/**
	 * The action that started the command last.
	 */
	public Action getAction()
	{
		return action;
	}

	public void setAction(Action action)
	{
		this.action = action;
	}
}
