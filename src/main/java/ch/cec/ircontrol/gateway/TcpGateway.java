/*
 * Drives a TCP-connected device by running command sequences step by step over one socket held in
 * the object. execute and executeCommand walk a TcpSequence's steps through executeStep.
 * executeStep maps each step's operation to openSocket, closeSocket, sendData, isActive (one raw
 * read) or readLine. extractResult then turns a reply into events through the step's response
 * handlers. The socket, cached address, input stream and reader are shared state, and most public
 * entry points are synchronized on the gateway, so one sequence's steps run without another
 * synchronized caller using the socket between them.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ObservedTcpSequence;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpSequence;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * TCP Gateway implementation
 */
public class TcpGateway extends NetworkGateway{

	/**
	 * Connection shared by every step. When it is null or closed, the next send or read opens a
	 * new one.
	 */
	private Socket socket = null;
	/**
	 * Resolved on first use and cached; nothing in this class clears it after it is set.
	 */
	private InetAddress address = null;
	private InputStream inStream;
	/**
	 * Wraps inStream with the platform default charset. It is recreated when a socket opens and
	 * before each send, and isActive and readLine read from it.
	 */
	private InputStreamReader reader;
	
	public TcpGateway() {
		super();
	}
	
	public TcpGateway(Node node) {
		super(node);
	}

	@Override
	public String getTypeName() {
		return "TCP Gateway";
	}

	// TCP Methods

	private String extractResult(TcpCommand sequence, String response){
		// Walks every response handler of the step and fires events keyed by the device's gateway
		// id. Returns the first value produced, or null when the response is null or no handler
		// yields one.
		Device2 dev=sequence.getRemote();
		String retval=null;
		
		if(response!=null){
			for(ResponseHandler handler:sequence.getResponseHandlers()){
				handler.getType();

				// A "#value" handler extracts text from the response and fires it under the
				// handler's parameter. When the handler has an id, it also fires under
				// commandId#handlerId; for example, command "vol" with handler id "level" fires
				// "vol#level".
				if("#value".equals(handler.getValue())){
					String value=handler.find(response);
					EventDispatcher.fire(new Event(dev.getGatewayId(),handler.getParameter(),value));
					if(retval==null)retval=value;
					if(!StringUtils.isEmpty(handler.getHandlerId())){
						EventDispatcher.fire(new Event(dev.getGatewayId(),sequence.getOwningSequence().getCommandId()+"#"+handler.getHandlerId(),
								value));
					}
				} else {
					// Other handlers act as pattern tests. On a match, the handler's fixed value
					// is fired and, if it is the first hit, returned.
					if(handler.matches(response)){
						EventDispatcher.fire(new Event(dev.getGatewayId(),handler.getParameter(),handler.getValue()));
						if(retval==null)retval=handler.getValue();
					}

					if(handler.matches(response) && !StringUtils.isEmpty(handler.getHandlerId())) {
						EventDispatcher.fire(new Event(dev.getGatewayId(),sequence.getOwningSequence().getCommandId()+"#"+handler.getHandlerId(),
								handler.getValue()));
					}
				}

			}//for
		}//if response!=null

		return retval;
	}

	/**
	 * Close errors are swallowed, and the field keeps the closed socket, so later callers test
	 * isClosed or set the field to null themselves.
	 */
	private void closeSocket(){
		if(socket!=null && !socket.isClosed()){
			Log.logDebug("Close Socket on "+getGatewayId(),LogCategory.GATEWAYCOMM);
			try{
				socket.close();
			}catch (Exception e) {
			}
		}
	}

	/**
	 * When no IP is known, calls initialize and retries resolveIp once. Any open socket is closed
	 * before a new one is made, so only one connection is held. On failure the socket is nulled,
	 * which later makes sendData report the gateway as not connected.
	 */
	private void openSocket(){
		try{
			if(address==null){
				String ip=this.resolveIp();
				if(ip==null){
					initialize();  //Call Initialize to discover device, then try again
					ip=resolveIp();
				}
				if(ip!=null){
					address=InetAddress.getByName(ip);
				}
			}
			if(address!=null ){
				if(socket!=null && !socket.isClosed())
				{
					socket.close();
					socket=null;
				}

				Log.logDebug("Open Socket on "+getGatewayId(),LogCategory.GATEWAYCOMM);
				socket=new Socket();

				socket.setReuseAddress(true);
				// Without a timeout argument, connect waits as long as the platform allows.
				socket.connect(new InetSocketAddress(address,this.getPort())); // no connect timeout

				socket.setReceiveBufferSize(8192);
				// Reads wait at most 5000 ms. A timeout raises an exception that isActive and
				// readLine turn into a disconnected state.
				socket.setSoTimeout(5000);
				
				inStream =socket.getInputStream();
				reader=new InputStreamReader(inStream);
			}
		}
		catch (Exception e) {
			Log.logErrorWithCause("Error while open Socket on Gateway "+ this.getGatewayId(), LogCategory.GATEWAYCOMM, e); 
			closeSocket();
			socket=null;
		}
	}



	/**
	 *Methode führt einen Schritt aus; wird von executeCommand und execute benutzt
	 */
	public String executeStep(TcpCommand cmd, boolean analyse){
		// One step carries one operation, so at most one branch below runs. With analyse true, the
		// raw reply is replaced by extractResult's first handler value and events fire; with
		// false, the raw text is returned.
		String response=null;
		if(cmd instanceof TcpCommand){
			
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.OPEN_SOCKET)){
				openSocket();
			}
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.CLOSE_SOCKET)){
				closeSocket();
			}
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.RECEIVE_DATA)){
				response= isActive();
				if(analyse){
					response= extractResult((TcpCommand)cmd, response);
				}
			}
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.READ_LINE)){
				response= readLine();
				if(analyse){
					response = extractResult((TcpCommand)cmd, response);
				}
			}
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.SEND_DATA) ){
				sendData(cmd.getData());
			}
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.SEND_RECEIVE_DATA)){
				sendData(cmd.getData());
				response= isActive();
				if(analyse){
					response= extractResult((TcpCommand)cmd, response);
				}
			}
			// Self-contained exchange: opens a fresh socket, sends, reads one chunk and closes, so
			// no connection outlives the step.
			if(cmd.getOperation().equals(TcpCommand.TcpOperation.OPEN_SEND_RECEIVE_CLOSE)){
				openSocket();
				sendData(cmd.getData());
				response= isActive();
				if(analyse){
					response= extractResult((TcpCommand)cmd, response);
				}
				closeSocket();
			}
		}
		return response;
	}


	/**
	 * Runs a TcpSequence without firing events and returns the last non-null step reply. Returns
	 * null for other commands, or when the gateway is not connected, without trying to reconnect.
	 */
	public synchronized String executeCommand(Device2 device,Command command,String valueStr) {
		if(command instanceof TcpSequence){
			TcpSequence seq=(TcpSequence)command;

			if(!isConnected())return  null;

			TcpCommand[] cmds=seq.getCommands();
			String response=null;
			for(TcpCommand cmd:cmds){	
				cmd.setAction(seq.getTarget());
				String lastResponse=executeStep(cmd,false);
				if(lastResponse!=null){
					if(valueStr!=null){
						// Example: with valueStr "power" and a handler with id "power" and a
						// pattern value, a matching reply becomes "true" and any other reply
						// "false"; a "#value" handler instead yields the extracted text. Replies
						// of steps with no such handler pass through unchanged.
						for(ResponseHandler h:cmd.getResponseHandlers()){
							if(valueStr.equals(h.getHandlerId())){
								if("#value".equals(h.getValue())){
									lastResponse=h.find(lastResponse);
								}
								else if(h.matches(lastResponse)){
									lastResponse="true";
								}
								else{
									lastResponse="false";
								}
							}
						}
						response=lastResponse;
					}
					else response=lastResponse;
				}
			}
			return response;

		}//TcpSequence
		return null;
	}

	@Override
	public synchronized void execute(Device2 d,Command command){
		// Unlike executeCommand, a disconnected gateway is marked connected again when
		// isNetworkAvailable succeeds, and execution then proceeds.
		if(!isConnected()){
			if(!isNetworkAvailable())return;
			updateConnected(true);
			
		}
		if(command instanceof TcpSequence){
			TcpSequence seq=(TcpSequence)command;
			String response=null;
			TcpCommand[] cmds=seq.getCommands();

			for(TcpCommand cmd:cmds){

				cmd.setAction(seq.getTarget());
				String lastResponse=executeStep(cmd,true);
				if(lastResponse!=null)response=lastResponse;
			}
			// Only the last non-null reply reaches an ObservedTcpSequence, after all steps have
			// run.
			if((seq instanceof ObservedTcpSequence) && (response!=null)) ((ObservedTcpSequence)seq).receive(response);
		}
	}

	//TCP Methods
	public interface ResponseMatcher{
		/**
		 * Called with each chunk read in sendAndAwaitReply; returning true ends the wait.
		 */
		boolean matches(String response);
	}

	/**
	 * Sends one line, then reads 1024-byte chunks until the matcher accepts one or 30000 ms pass,
	 * and finally closes and nulls the socket. Each chunk is tested alone, so the matcher never
	 * sees text split across two reads as one piece. The 30000 ms check runs only after a read
	 * returns.
	 */
	public synchronized void sendAndAwaitReply(ResponseMatcher matcher, String seq){
		hasPendingCommands();
		try {
			if (address == null) {
				String ip = this.resolveIp();
				if (ip == null) {
					initialize();  // Call Initialize to discover device, then try again
					ip = resolveIp();
				}
				if (ip != null) {
					address = InetAddress.getByName(ip);
				}
			}
			if(address != null) {
				if(socket==null){
					socket = new Socket(address, this.getPort());
					socket.setReceiveBufferSize(8192);
				}
				InputStream in=socket.getInputStream();
				PrintWriter outWriter = new PrintWriter(socket.getOutputStream(), true);
				outWriter.println(seq);
				outWriter.flush();
				long st = new Date().getTime();
				StringBuilder odat = new StringBuilder();

				byte[] cbuf=new byte[1024];
				while(in!=null){
					int nr=in.read(cbuf);
					// A read of -1 (end of stream) skips the matcher, and the loop then ends only
					// through the 30000 ms check.
					if(nr!=-1&& matcher.matches(new String(cbuf, 0, nr))){
						break;
					}
					if(new Date().getTime() - st > 30000) break;
				}

				socket.close();
				socket=null;
				
			} else {
				Log.logError("TCP Error on Gateway "+getGatewayId()+" - Gateway is not connected", LogCategory.NETWORK);
				updateConnected(false);
			}
		} catch (Exception e) {
			// Any failure closes and drops the socket and marks the gateway disconnected.
			Log.logErrorWithCause("TCP Error on Gateway "+ this.getGatewayId()+": "+  e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
			closeSocket();
			socket=null;
			updateConnected(false);
		}

	}


	/**
	 * Writes the text with no line ending. The reader is first rebuilt on a usable socket, or a
	 * socket is opened if none is usable. If opening failed, the gateway is marked disconnected
	 * and nothing is sent.
	 */
	public synchronized void sendData(String seq) {

		try {
			if (socket != null && !socket.isClosed()) {
				inStream = socket.getInputStream();
				reader = new InputStreamReader(inStream);
			} else {
				this.openSocket();
			}
			if (socket != null) {
				Log.logDebug("Send " + seq.toCharArray().length + " Bytes Data to " + this.getGatewayId(),
						LogCategory.GATEWAYCOMM);

				PrintWriter outWriter = new PrintWriter(socket.getOutputStream(), true);
				// print(char[]) encodes with the platform default charset, and the logged count is
				// a character count.
				outWriter.print(seq.toCharArray());
				outWriter.flush();
			} else {
				Log.logError("TCP Error on Gateway " + getGatewayId() + " - Gateway is not connected", LogCategory.NETWORK);
				updateConnected(false);
			}
		} catch (Exception e) {
			Log.logErrorWithCause("TCP Error on Gateway " + this.getGatewayId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
			updateConnected(false);
		}
	}//send


	/**
	 * Performs one blocking read of up to 4096 characters on the shared reader, opening a socket
	 * first if needed. Returns null on end of stream or error.
	 */
	public synchronized String isActive() {
			String retString = null;
		try {
			if (socket == null || socket.isClosed()) this.openSocket();
			if (socket != null) {
				Log.logDebug("Read Data from " + this.getGatewayId(), LogCategory.GATEWAYCOMM);
				char[] cbuf = new char[4096];
				int nr = reader.read(cbuf);

				if(nr <= 0 ){
					Log.logDebug("0 Bytes Data received from " + this.getGatewayId(), LogCategory.GATEWAYCOMM);

				} else {
					// The copy stops at nr-1, so the last character read is left out; for example,
					// a read of the 3 characters "OK\r" returns "OK".
					retString = String.copyValueOf(cbuf,0,nr-1);
					Log.logDebug("Data received from " + this.getGatewayId() + " " + retString, LogCategory.GATEWAYCOMM);
					if(retString.length()<80)
						Log.logDebug("Data: " + retString, LogCategory.GATEWAYCOMM);
				}
			}
		} catch (Exception e) {
			Log.logErrorWithCause("TCP Error on Gateway " + this.getGatewayId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
			updateConnected(false);
		}
		return retString;
	}

	/**
	 * Reads one character at a time until LF (10), CR (13) or end of stream, returning the text
	 * without the terminator. With CR LF, the LF stays for the next call, which then returns an
	 * empty line. A read timeout returns null and marks the gateway disconnected, discarding any
	 * partial line.
	 */
	public synchronized String readLine() {
		String retString = null;
		try {
			if (socket == null || socket.isClosed()) this.openSocket();
			if (socket != null) {
				Log.logDebug("Read Line from " + this.getGatewayId(), LogCategory.GATEWAYCOMM);
				String line = "";
				int c;
				while(true){
				   c= reader.read();
				   if(c==-1 || c==10 || c==13) break;
				   line+=(char)c;
				}
				retString = line;

				Log.logDebug("Data received from " + this.getGatewayId() + " " + retString, LogCategory.GATEWAYCOMM);
				if(retString.length()<80)
					Log.logDebug("Data: " + retString, LogCategory.GATEWAYCOMM);
			}
		} catch (Exception e) {
			Log.logErrorWithCause("TCP Error on Gateway " + this.getGatewayId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
			updateConnected(false);
		}
		return retString;
	}

	//Main Gateway Methods
	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public String getXmlType() {
		return "TCP";
	}

	@Override
	public boolean canDiscover() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new TcpGatewayEditor(this);
	}
}
