/*
 * Loads a UPnP service description (SCPD XML) from a URL once, at construction, and indexes its
 * state variables and actions by name. load fetches the document over HTTP and parses it. It fills
 * the state-variable map before the action map, because each Argument resolves its related state
 * variable through findStateVariable while it is being built. If the URL is malformed or no stream
 * comes back, both maps stay empty, and a parse error keeps whatever was added before it. Callers
 * then look actions up with getAction.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpnpService2
{
	/**
	 * One argument of an action; stateVariable is null when no state variable with the related
	 * name was loaded.
	 */
	public class Argument
	{
		String name;
		String direction;
		String relatedStateVariableName;
		StateVariable stateVariable;

		public Argument(Node node)
		{
			this.name = XmlUtils.getAttribute(node, "name");
			this.direction = XmlUtils.getAttribute(node, "direction");
			this.relatedStateVariableName = XmlUtils.getAttribute(node, "relatedStateVariable");
			// This lookup only succeeds because load fills the state table before it builds any
			// action.
			this.stateVariable = UpnpService2.this.findStateVariable(this.relatedStateVariableName);
		}

		public String getName() {
			return this.name;
		}

		public String getDirection() {
			return this.direction;
		}
	}

	public class Action
	{
		private ArrayList<Argument> arguments = new ArrayList();
		private String name;

		public Action(Node node) {
			this.name = XmlUtils.getAttribute(node, "name");
			Node list = XmlUtils.findChild(node, "argumentList");
			// An action without an argumentList keeps an empty argument list.
			if (list != null)
			{
				Node[] nodes = XmlUtils.findChildren(list, "argument");
				for (Node childNode : nodes)
					this.arguments.add(new Argument(childNode));
			}
		}

		public String getName()
		{
			return this.name;
		}

		public ArrayList<UpnpService2.Argument> getArguments()
		{
			return this.arguments;
		}
	}

	public class StateVariable
	{
		private boolean sendEvents = false;
		private ArrayList<String> allowedValues = new ArrayList();
		private String name;
		private String dataType;

		public StateVariable(Node node)
		{
			// Only the exact value "yes" turns events on; a missing attribute or any other text
			// leaves false.
			if ("yes".equals(XmlUtils.getAttributeValue(node, "sendEvents")))
				this.sendEvents = true;
			this.name = XmlUtils.getAttribute(node, "name");
			this.dataType = XmlUtils.getAttribute(node, "dataType");
			// Without an allowedValueList the allowed values stay empty and the constructor
			// returns early.
			if (!XmlUtils.hasValue(node, "allowedValueList", String.class))
				return;
			Node allowedNode = XmlUtils.findChild(node, "allowedValueList");
			Node[] values = XmlUtils.findChildren(allowedNode, "allowedValue");
			for (Node valueNode : values)
				this.allowedValues.add(XmlUtils.getText(valueNode));
		}

		public String getName()
		{
			return this.name;
		}
	}

	/**
	 * State variables keyed by name; a repeated name replaces the earlier entry.
	 */
	private HashMap<String, StateVariable> services = new HashMap();

	/**
	 * Actions keyed by name, with the same replace-on-duplicate rule.
	 */
	private HashMap<String, Action> actions = new HashMap();

	protected UpnpService2(String SCPDUrl)
	{
		load(SCPDUrl);
	}

	private void load(String SCPDUrl)
	{
		InputStream in = null;
		try
		{
			URL url = new URL(SCPDUrl);
			in = new HttpRequest(url, "").get();
		}
		catch (MalformedURLException e)
		{
			Log.logError("Error while execute HTTP GET " + SCPDUrl, LogCategory.NETWORK);
		}
		// Nothing to parse when the URL could not be built or no stream came back.
		if (in == null)
			return;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the document comes from the network, so external entities are not resolved
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// parser does not support these features
			}
			Document doc = factory.newDocumentBuilder().parse(in);
			Node scpdRoot = XmlUtils.findChild(doc, "scpd");

			// Parsed before the action list so that Argument constructors can find their state
			// variables.
			Node stateVariables = XmlUtils.findChild(scpdRoot, "serviceStateTable");
			if (stateVariables != null)
			{
				Node[] serviceNodeList = XmlUtils.findChildren(stateVariables, "stateVariable");
				for (Node child : serviceNodeList)
				{
					StateVariable service = new StateVariable(child);
					this.services.put(service.getName(), service);
				}
			}
			Node actionList = XmlUtils.findChild(scpdRoot, "actionList");
			Node[] actionNodeList = XmlUtils.findChildren(actionList, "action");
			for (Node child : actionNodeList)
			{
				Action action = new Action(child);
				this.actions.put(action.getName(), action);
			}
		}
		catch (Exception e)
		{
			// Any parse failure is only logged; entries already put into the maps remain usable.
			Log.logError("Error while parsing UPnP SCPD for " + SCPDUrl, LogCategory.NETWORK);
		}
		finally
		{
			try {
				// Once a stream was obtained it is closed on every path; close errors are ignored.
				in.close();
			} catch (Exception e)
			{
			}
		}
	}

	private StateVariable findStateVariable(String s) {
		return (StateVariable) this.services.get(s);
	}

	/**
	 * Returns null for an unknown name, and for every name when loading failed.
	 */
	public Action getAction(String name)
	{
		return (Action) this.actions.get(name);
	}
}
