/*
 * Holds one event dependency of a widget: the sender, property, operation, optional value with an
 * optional "op" operator, and a list of id/value attributes, read from an XML node or set through
 * setters and written back by toXml. match compares an incoming Event, or a Status2 carried as its
 * extra, with these fields and returns the matched value or null. When the operation differs from
 * the trigger it may run a macro on a pool thread. The text "null" becomes the marker "#null",
 * which match treats as a wildcard for sender and value.
 */
package ch.cec.ircontrol.event;

import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.controls.EditItemHolder;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/*
 * Represents one Event dependency
 */
public class EventHandler implements EditItemHolder {


	private String sender;
	private String property;
	private String operation;
	private String value;
	private String valueOperator;
	private AbstractWidget owner;
	
	/**
	 * Attributes are stored and written to XML with the handler; nothing in this class reads them
	 * while matching.
	 */
	private ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public EventHandler( AbstractWidget owner )
	{
		this.owner = owner;
	}
	
	public EventHandler( Node node, AbstractWidget owner ) 
	{
		this.owner = owner;
		this.sender = XmlUtils.getChildValue(node, "sender");
		// A sender written as "null" becomes "#null", which match accepts for every sender.
		if ( "null".equals( sender ))
			sender = "#null";
		this.property = XmlUtils.getChildValue(node, "property");
		this.operation = XmlUtils.getChildValue(node, "operation");
		if ( operation == null ) operation = "";	// operation is optional

		// Without a value child, value and valueOperator stay null, and match then accepts any
		// value.
		if ( XmlUtils.hasChild( node, "value", String.class ) )
		{
			valueOperator = XmlUtils.getAttribute( XmlUtils.getChild( node, "value" ), "op" );
			value = XmlUtils.getChildValue(node, "value");
			if ( "null".equals(value))
				value = "#null";
			
		}


		// Each attribute child contributes one id/value pair, in document order; null entries are
		// skipped.
		for ( Node attrNode : XmlUtils.getChildren(node, "attribute") )
		{
			if ( attrNode != null )
			{
				String id = XmlUtils.getChildValue(attrNode, "id");
				String value = XmlUtils.getChildValue(attrNode, "value");
				
				attributes.add( new Attribute( id, value ) );
			}
		}
	}
	
	/**
	 * Runs on a ThreadPool thread, so the caller of match does not wait for the macro; operations
	 * not starting with "macro" do nothing.
	 */
	private void runMacroOperation() 
	{

		ThreadPool.execute( new TaskBase() {
			@Override
			public void execute()
			{

				try {
					if ( operation.startsWith( "macro" ) )
					{
						// The macro id is the text between the first two double quotes, e.g. macro
						// "Lights" gives Lights.
						int start = operation.indexOf('"');
						String macroId = operation.substring(start+1, operation.indexOf('"', start+1 ));
						
						Macro macro = ControlRegistry.getInstance().findMacro( macroId );
						
						if ( macro != null )
						{
							macro.execute();
						}
						else
						{
							Log.logError( "Macro not found in EventHandler operation (" + macroId + ")", LogCategory.CONFIGURATION );
						}
					}
					
				} catch ( Exception e )
				{
					// Also reached when the operation has no quotes: start is -1, indexOf from 0
					// returns -1, and substring(0, -1) throws.
					Log.logError( "Error while processing EventHandler operation " + operation, LogCategory.EVENT );	
				}
				
			}
		}, "EventHandler Operation Processor" );

	}

	/**
	 * The Attribute is bound to this handler but not added to its list; setAttributes does that.
	 */
	public EventHandler.Attribute createAttribute( String id, String value )
	{
		return this.new Attribute( id, value );
	}
	
	
	/*
	 * checks if an incoming Event matches the definition in this object and returns the value, if true.
	 */
	public Object match( Event event, String trigger ) 
	{
		// Matches when the event has no sender, this handler's sender is "#null", or the senders
		// are equal; a null handler sender only matches events without a sender.
		if ( event.getSender() == null || "#null".equals( sender) || event.getSender().equals( sender ) )
		{
			
			if ( event.getProperty().equals( property ) )
			{
				// operation matches?
				if ( trigger.equals( operation ) 
						&& event.getValue() != null )
				{
					
					if ("not".equals( valueOperator ) )
					{
						// With op "not", a value must be set and differ from the event value's
						// text, e.g. value "on" matches an event value of "off" and returns it.
						if ( value != null && !"#null".equals( value ) && !value.equals( event.getValue().toString() ) )
						{
							return event.getValue();
						}
					}
					else
					{
						// value matches?
						if ( value == null 
								|| "#null".equals( value )
								|| value.equals( event.getValue().toString() ) )
						{
							// The comparison uses the event value's toString, so handler value "3"
							// matches an Integer 3 and the Integer is returned.
							return event.getValue();
						}
					}
					
					
				}
				else if ( trigger.equals( operation ) 
						&& event.getValue() == null )
				{
					// Returns the string "#null" instead of null so the caller can tell a matched
					// null value from no match.
					if ( value == null
							|| "#null".equals( value ) )
						return "#null";
				}
				else if ( ( operation.length() > 0 && (event.getValue() == null || event.getValue().equals(value) ) )
						|| "#null".equals( value ) ) 
				{
					// Reached only when the trigger differs from the operation; here the event
					// value is compared with Object equals, not its text.
					runMacroOperation();
				}
			}
			
			// Runs when the first block returned nothing, even if the property did not match the
			// event's property.
			if ( event.getExtra() instanceof Status2 )
			{
				Status2 status = (Status2)event.getExtra();
				
				String stateKey = "state.";
				if ( property.startsWith( stateKey ) )
				{
					
					// For property "state.power" the key "power" is looked up in the Status2 and
					// compared with value the same way as above.
					String state = property.substring(stateKey.length());
					if ( status.getValue( state ) != null )
					{
						// operation matches?
						if ( trigger.equals( operation ) )
						{
							if ("not".equals( valueOperator ) )
							{
								if ( value != null && !"#null".equals( value ) && !value.equals( status.getValue( state ) ) )
								{
									return status.getValue( state );
								}
							}
							else
							{
								// value matches?
								if ( value == null 
										|| "#null".equals( value ) 	
										|| value.equals( status.getValue( state ) ) )
								{
									return status.getValue( state );
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String device) {
		this.property = device;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueOperator() {
		return valueOperator;
	}

	public void setValueOperator(String valueOperator) {
		this.valueOperator = valueOperator;
	}

	public class Attribute
	{
		private String id;
		private String value;
		
		public Attribute( String id, String value )
		{
			this.id = id;
			this.value = value;
		}
		
		public String getId()
		{
			return id;
		}
		
		public void setValue( String value )
		{
			this.value = value;
		}
		
		public String getValue()
		{
			return value;
		}

		public void setId(String id) {
			this.id = id;
		}

	    public Attribute copy()
	    {
	    	Attribute d = new Attribute( this.id, this.value );
	    	
	    	return d;
	    }
	    
	    @Override
	    public Object clone()
	    {
	    	return this.copy();
	    }
	}

	/**
	 * Each line gets the intend prefix and ends with "\n\r"; null fields are written as the text
	 * null, which the XML constructor reads back as "#null" for sender and value.
	 */
	public String toXml( String intend )
	{
		String result = intend + "<OnEvent>\n\r";
		result += intend + "\t" + "<sender>" + sender + "</sender>\n\r";
		result += intend + "\t" + "<property>" + property + "</property>\n\r";
		result += intend + "\t" + "<operation>" + operation + "</operation>\n\r";
		result += intend + "\t" + "<sender>" + sender + "</sender>\n\r";
		if ( valueOperator != null && valueOperator.length() > 0 )
			result += intend + "\t" + "<value op=\"" + valueOperator  + "\">" + value + "</value>" + "\n\r";
		else
			result += intend + "\t" + "<value>" + value + "</value>" + "\n\r";
		
		for ( Attribute attr : attributes )
		{
			result += intend + "\t" + "<attribute>\n\r";
			result += intend + "\t" + "\t" + "<id>" + attr.getId() + "</id>\n\r";
			result += intend + "\t" + "\t" + "<value>" + attr.getValue() + "</value>\n\r";
			result += intend + "\t" + "</attribute>\n\r";
		}
		
		result += intend + "</OnEvent>\n\r";
		
		return result;
	}

	/**
	 * Returns copies, so editing them changes nothing here until they are passed to setAttributes.
	 */
	public Attribute[] getAttributes() {
		
		Attribute[] result = new Attribute[attributes.size()];
		for ( int i = 0; i < attributes.size(); i++ )
		{
			result[i] = attributes.get(i).copy();
		}
		
		return result;
	}

	public AbstractWidget getOwner() {
		return owner;
	}

	/**
	 * Stores the given Attribute objects themselves, replacing every previous entry.
	 */
	public void setAttributes(Attribute[] attributes) {
		
		this.attributes.clear();
		Collections.addAll(this.attributes, attributes);
	}

	/**
	 * The copy gets its own list but shares the owner and the same Attribute objects.
	 */
	public EventHandler copy() {
		
		EventHandler d = new EventHandler( this.owner );
		d.sender = this.sender;
		d.property = this.property;
		d.operation = this.operation;
		d.valueOperator = this.valueOperator;
		d.value= this.value;
		d.attributes.addAll( this.attributes );

		return d;
	}

	/**
	 * After this getOwner returns null.
	 */
	public void detach() {
		owner = null;
	}

	@Override
	public Object clone()
	{
		return this.copy();
	}

	@Override
	public EditableItem getEditItem() 
	{
		return new EventEditor( this );
	}


}
