/*
 * Describes one property a PropertyProvider exposes: who sends it, its identifier and key, the
 * type of its value, a description and an ordered list of distinct known values.
 */
package ch.cec.ircontrol.event;

import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;

/**
 * Represents one Property of an {@link PropertyProvider}.
 * Can be used get detailed information about one of the properties provided by an {@link PropertyProvider}.
 */
public class PropertyDescriptor {

	public enum ValueType { String, Int, Picture, Color, Boolean, Individual }
	public enum SenderType { Control, System, Gateway, Device }
	
	private ValueType valueType;
	private String identifier;
	private String key;
	private String description;
	private SenderType senderType;
	private ArrayList<String> values = new ArrayList<String>();
	
	public PropertyDescriptor( SenderType senderType, String identifier, String key, ValueType valueType, String description )
	{
		this.senderType = senderType;
		this.identifier = identifier;
		this.key = key;
		this.valueType = valueType;
		this.description = description;
		// A key that StringUtils.isEmpty reports as empty is stored as "#null".
		if ( StringUtils.isEmpty( key ) )
			this.key = "#null";
	}
	
	public SenderType getSenderType()
	{
		return senderType;
	}
	
	/**
	 * Keeps insertion order and ignores duplicates; a null value is stored once as "#null".
	 */
	public void addValue( String value )
	{
		if ( value != null )
		{
			if ( !values.contains( value ) )
				values.add(value);
		}
		else
		{
			if ( !values.contains( "#null" ) )
				values.add( "#null" );
		}
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	public String getKey()
	{
		return key;
	}

	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Builds a new array on each call, so callers cannot change the stored list.
	 */
	public String[] getValues()
	{
		return values.toArray( new String[values.size()] );
	}
	
	public ValueType getValueType()
	{
		return valueType;
	}
	
}
