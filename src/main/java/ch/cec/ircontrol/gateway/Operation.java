package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * This class represents the base class for all Http Operations.
 */
public abstract class Operation {

	public enum HttpMethod { GET, POST, PUT, DELETE }; 
	private JsonObjectHolder connection;
	private String error;
	
	public abstract HttpMethod getMethod();
	public abstract String getPath();
	public abstract String getData();

	public JsonObjectHolder getConnection()
	{
		return connection;
	}

	public JsonObjectHolder getResponse()
	{
		return connection;
	}

	/**
	 * Called with the parsed reply; requests that read the reply override it and call super first.
	 */
	public void processResponse( JsonObjectHolder response )
	{
		setConnection( response );
	}
	
	public void setConnection( JsonObjectHolder connection )
	{
		// Logs an error whenever an error text was set before the connection is assigned.
		this.connection = connection;
		
		if ( this.getName() != null )
			Log.logError( "Error while executing operation " + this.getClass().getSimpleName() + ": " + this.getName(), LogCategory.GATEWAYCOMM );
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getName() {
		return error;
	}

	/**
	 * The error of the operation; requests that read errors from the reply give them through
	 * getErrorDescription.
	 */
	public String getError() {
		return getErrorDescription();
	}

	public String getErrorDescription() {
		return error;
	}

	/**
	 * Values read from the reply by name; null unless a request overrides them.
	 */
	public String getValue(String name) {
		return null;
	}

	public String getParameter(String name) {
		return null;
	}

	public Object getResult() {
		return null;
	}

	public Object getBody() {
		return null;
	}
	
}
