/*
 * Base for DAAP requests to an Apple TV gateway. Subclasses supply the path, HTTP method and
 * trigger; writeTag builds the request body as tag, length and data records; parseResponse decodes
 * a reply into a tag-to-value map. Decoding picks a type for each tag from three fixed tables, and
 * formatName, getParameter and getInt read the decoded values back.
 */
package ch.cec.ircontrol.apple;

import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public abstract class DaapMessage implements GatewayInfo
{
	/**
	 * Tags absent from all three tables are still recorded, but with a null value.
	 */
	private static final String[] intTagCodes = 
	{"mstt", "mlid", "cmsr", "caps", "cash", "carp", "cafs", "cavs", "caas", "caar", "ceQA", "casc", "caks", "cant", "cast", "casu", "mstm", "msdc"};
	private static final String[] stringTagCodes = 
	{"minm", "cann", "cana", "cang", "canl", "asaa", "asal", "asar", "ascn", "asgn", "assa", "assu", "mcnm", "mcna"};
	private static final String[] booleanTagCodes = 
	{"mslr", "msal", "cafe", "cave", "cavc"};
	private AppleTvGateway session;
	/**
	 * Values accumulate across parseResponse calls and are never cleared, so a later reply
	 * overwrites only the tags it contains.
	 */
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/**
	 * Created by the first writeTag call; getBytes needs at least one writeTag call before it.
	 */
	private ByteArrayOutputStream output;

	public enum HttpMethod
	{
		GET, POST;
	}

	public DaapMessage(AppleTvGateway aSession)
	{
		session = aSession;
	}
	
	private boolean isIntTag(String tag)
	{
		for (String lIntTag : intTagCodes)
		{
			if (lIntTag.equals(tag))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isStringTag(String tag)
	{
		for (String lStringTag : stringTagCodes)
		{
			if (lStringTag.equals(tag))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isBooleanTag(String tag)
	{
		for (String lBooleanTag : booleanTagCodes)
		{
			if (lBooleanTag.equals(tag))
			{
				return true;
			}
		}
		return false;
	}
	
	public abstract String getTrigger();

	public abstract String getPath();

	public abstract HttpMethod getMethod();

	@Override
	public Object getModel()
	{
		return null;
	}

	@Override
	public String formatName(String aName)
	{
		// Booleans, null values and unknown names all format as an empty string.
		Object value = values.get(aName);
		if (value instanceof Integer) 
			return Integer.toString(((Integer)value).intValue());
		if (value instanceof String)
			return (String)value;
		return "";
	}

	public String getParameter(String aName)
	{
		return formatName(aName);
	}
	
	public void writeTag(String tag, String aData)
	{
		if (output == null) output = new ByteArrayOutputStream();
		try
		{
			output.write(tag.getBytes());
			
			// big-endian 4-byte length
			int length = aData.length();
			// For example, a length of 300 gives the bytes 00 00 01 2C.
			byte[] size =
			{
			  (byte) ((length >> 24) & 0xFF), (byte) ((length >> 16) & 0xFF),
			  (byte) ((length >> 8) & 0xFF), (byte) (length & 0xFF)      
			};
			output.write(size);
			output.write(aData.getBytes());
		}
		catch (Exception e)
		{
		}
			
	}

	public void parseResponse(byte[] buffer)
	{
		// Eight bytes is the minimum for the outer container's tag and length header.
		if (buffer == null || buffer.length < 8)
		{
			Log.logError("DAAP Result too short", LogCategory.GATEWAYCOMM);
			return;
		}
		String tag = "";
		for (int i = 0; i < 4; i++) tag += (char)buffer[0 + i];
	    byte msb = buffer[7];
	    byte n4 = buffer[6];
	    byte n3 = buffer[5];
	    byte n2 = buffer[4];
	    // The outer container's tag is stored with a null value and its declared length is not
	    // used; parsing continues at offset 8 over the rest of the buffer.
	    values.put(tag, null);
	    int offset = 8;
	    String log = "" + tag;
	    while (offset < buffer.length)
	    {
		    if (buffer.length - offset < 8)
		    {
		    	Log.logError("DAAP Result truncated", LogCategory.GATEWAYCOMM);
		    	break;
		    }
		    tag = "";
			for (int i = 0; i < 4; i++) tag += (char)buffer[offset + i];
		    int l4 = (buffer[offset + 7] & 0xFF) + ((buffer[offset + 6] & 0xFF) << 8)
		    		+ ((buffer[offset + 5] & 0xFF) << 16) + ((buffer[offset + 4] & 0xFF) << 24);
		    // A length that is negative or reaches past the buffer stops parsing and keeps the
		    // values decoded so far, instead of throwing on the copy.
		    if (l4 < 0 || l4 > buffer.length - offset - 8)
		    {
		    	Log.logError("DAAP Result has invalid length for " + tag, LogCategory.GATEWAYCOMM);
		    	break;
		    }
		    
		    byte[] pivot = new byte[l4];
		    System.arraycopy(buffer, offset + 8, pivot, 0, l4);
		    // Each item is skipped as a whole, so a nested container's own items are not decoded;
		    // only its tag is recorded, with a null value.
		    offset += 8 + l4;
		    
		    // An int tag longer than four bytes falls through and is stored as null.
		    if (isIntTag(tag) && l4 <= 4)
		    {
		    	int value = bytesToInt(pivot);
		    	values.put(tag, value);
		    	log += ", " + tag + " " + value;
		    	continue;
		    }
		    if (isStringTag(tag))
		    {
		    	String value = new String(pivot, 0, l4);
		    	values.put(tag, value);
		    	log += ", " + tag + " " + value;
		    	continue;
		    }
		    // A zero-length boolean also falls through to a null value.
		    if (isBooleanTag(tag) && l4 > 0)
		    {
		    	Boolean value = (pivot[0] == 0) ? false : true;
		    	values.put(tag, value);
		    	log += ", " + tag + " " + value;
		    	continue;
		    }
	    	values.put(tag, null);
	    	log += ", " + tag;
	    	continue;
	    }

	    Log.logDebug("DAAP Result: " + log, LogCategory.GATEWAYCOMM);
	}
	
	public int getInt(String aName)
	{
		Object value = values.get(aName);
		if (value instanceof Integer) 
			return ((Integer)value);
		// Absent and non-integer values both return 0, so a result of 0 cannot tell them apart.
		return 0;
	}
	
	public int bytesToInt(byte[] bytes)
	{
		int n4 = 0;
		int n3 = 0;
		int n2 = 0;
		int n1 = 0;
		// With four bytes the result is big-endian, for example 00 00 01 2C gives 300.
		if (bytes.length == 4)
		{
			n4 = bytes[3] & 0xFF;
		}
		if (bytes.length >= 3)
		{
			n3 = bytes[2] & 0xFF;
		}
		if (bytes.length >= 2)
		{
			n2 = bytes[1] & 0xFF;
		}
		if (bytes.length >= 1)
		{
			n1 = bytes[0] & 0xFF;
		}
		return n4 + (n3 << 8) + (n2 << 16) + (n1 << 24);
	}

	public AppleTvGateway getSession()
	{
		return session;
	}

	public byte[] getBytes()
	{
		return output.toByteArray();
	}
}
