package ch.cec.ircontrol.data;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Moves an export archive between two devices over a plain TCP stream: the receiving side runs a
 * server on a free port (announced through WifiDirectManager), the sending side connects to it,
 * writes the file and closes the connection. The end of the stream marks the end of the file.
 */
public class WifiDirectTransfer {

	/**
	 * Told when a peer starts sending and when the received file is complete.
	 */
	public interface TransferCallback {
		void onTransferStart();
		void onFileReceived(File file);
	}

	private static final int CONNECT_TIMEOUT = 5000;

	private TransferCallback callback;
	private ServerSocket serverSocket;

	public WifiDirectTransfer(TransferCallback callback) {
		this.callback = callback;
	}

	/**
	 * Opens the server socket on a free port right away, so getPort is valid on return, and
	 * accepts senders one after the other until stopServer is called.
	 */
	public void startServer() {
		try {
			// Port 0 lets the system pick a free port, which getPort then reports.
			serverSocket = new ServerSocket(0);
		} catch (IOException e) {
			Log.logErrorWithCause("Error while opening Wifi Direct transfer server", LogCategory.NETWORK, e);
			return;
		}
		// The thread keeps its own reference because stopServer sets the field to null. Closing
		// the socket makes accept throw, and that ends the loop.
		final ServerSocket server = serverSocket;
		ThreadPool.createDedicatedThread("Wifi Direct Transfer Server").runTask(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket client = server.accept();
						// Senders are served one at a time on this thread. The next accept waits
						// until the current file is complete.
						receiveFile(client);
					} catch (IOException e) {
						// After stopServer, accept failing is the normal way out, so that
						// exception is not logged.
						if (!server.isClosed()) {
							Log.logErrorWithCause("Error while receiving Wifi Direct transfer", LogCategory.NETWORK, e);
						}
					}
				}
				Log.logDebug("Wifi Direct transfer server stopped", LogCategory.NETWORK);
			}
		});
	}

	/**
	 * Writes the incoming stream into a new file in the cache directory. The file is handed to the
	 * callback on the UI thread, since loading it fills the import list.
	 */
	private void receiveFile(Socket client) throws IOException {
		// This runs on the server thread, not the UI thread.
		callback.onTransferStart();
		final File file = File.createTempFile("IRControlImport", ".zip",
				IRControlApplication.getInstance().getApplicationContext().getCacheDir());
		InputStream in = client.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			// There is no length header. Whatever arrives before the peer closes its side is taken
			// as the whole file.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
			client.close();
		}
		Log.logDebug("Wifi Direct transfer received " + file.length() + " bytes", LogCategory.NETWORK);
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				callback.onFileReceived(file);
			}
		});
	}

	public void stopServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Log.logErrorWithCause("Error while closing Wifi Direct transfer server", LogCategory.NETWORK, e);
			}
			// From here on getPort returns -1 and stopServer does nothing.
			serverSocket = null;
		}
	}

	/**
	 * The port the server listens on, or -1 while no server runs.
	 */
	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : -1;
	}

	/**
	 * Sends the file to a receiving server. Blocks until the file is written, so it must not run
	 * on the UI thread. Returns false when the peer can't be reached or the stream breaks.
	 */
	public boolean sendFile(File file, InetAddress address, int port) {
		if (address == null) {
			Log.logError("No Wifi Direct group owner to send " + file.getName() + " to", LogCategory.NETWORK);
			return false;
		}
		// The socket is closed in the finally block on every path, including a failed connect.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				// Flushing before the socket is closed in the finally block lets the receiver read
				// every byte up to end of stream.
				out.flush();
			} finally {
				in.close();
			}
			Log.logDebug("Wifi Direct transfer sent " + file.length() + " bytes to " + address.getHostAddress() + ":" + port, LogCategory.NETWORK);
			return true;
		} catch (IOException e) {
			Log.logErrorWithCause("Error while sending " + file.getName() + " over Wifi Direct", LogCategory.NETWORK, e);
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
