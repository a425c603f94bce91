package ch.cec.ircontrol.event;

/**
 * Generated when a system or Gateway Property is changed.
 * The application may connect to Properties of implementations of {@link PropertyProvider} with the {@link EventListener}.<br><br>
 * To propagate Events internally, use class {@link EventDispatcher} 
 */
public class Event {

	/**
	 * Plain holder filled in by the constructors and never changed afterwards; there are no
	 * setters.
	 */
	private String sender;
	private String property;
	private Object value;
	/**
	 * Stays null unless the four-argument constructor is used; EventHandler.match reads it for
	 * Status2 state checks.
	 */
	private Object extra;
	
	/**
	 * Creates a new Event on behalf of the given Sender.
	 * @param sender The Id of the sender Object
	 * @param property The property identifier
	 * @param value The changed value
	 */
	public Event( String sender, String property, Object value )
	{
		this.sender = sender;
		this.property = property;
		this.value = value;
	}
	
	/**
	 * Creates a new Event on behalf of the given Sender.
	 * @param sender The Id of the sender Object
	 * @param property The property identifier
	 * @param value The changed value
	 * @param extra If required, a context dependent arbitrary object
	 */
	public Event( String sender, String property, Object value, Object extra )
	{
		// Chains to the three-argument constructor so that sender, property and value are set in
		// one place.
		this(sender,property,value);
		this.extra = extra;
	}
	
	/**
	 * @return The identifier of the sender Object
	 */
	public String getSender()
	{
		return sender;
	}
	
	/**
	 * @return any context dependent object
	 */
	public Object getExtra()
	{
		return extra;
	}
	
	/**
	 * @return The identifier of the changed Property
	 */
	public String getProperty()
	{
		return property;
	}
	
	/**
	 * @return The changed Value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Leaves out the extra object, so two events differing only in extra print the same.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Event "); 
		buf.append("Sender: "); buf.append(sender); 
		buf.append(" Property: "); buf.append(property);
		buf.append(" Value: ");  buf.append(value);
		
		return buf.toString();
	}
	
}
