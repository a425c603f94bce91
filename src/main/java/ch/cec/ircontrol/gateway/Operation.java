package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * This class represents the base class for all Http Operations.
 */
public abstract class Operation implements GatewayInfo {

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

	@Override
	public String getName() {
		return error;
	}
	
}
