/*
 * Minimal HTTP/1.0 server that handles one connection at a time on a single background thread. It
 * reads request lines until the first "GET /" line or a blank line, and replies 500 if no GET line
 * was seen. Otherwise it passes the client address and path to onRequest and replies 200 with an
 * empty body. Subclasses such as the one in ButtonBroker override onRequest to act on the path.
 */
package ch.cec.ircontrol.devices;

import android.text.TextUtils;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer implements Runnable
    {
        private boolean running;
        private final int port;
        private ServerSocket serverSocket;

        public WebServer(int port) {
            this.port=port;
        }

        /**
         * The ServerSocket is opened on the new thread, so a failed bind is logged there and is
         * not thrown to the caller.
         */
        public void start()
        {
            running = true;
            new Thread(this).start();
        }

        // Called with the client address and the requested path of each GET request.
        public void onRequest(String host, String action)
        {
        }

        private void sendError(PrintStream ps)
        {
            ps.println("HTTP/1.0 500 Internal Server Error");
            ps.flush();
        }

        /**
         * Returns null for an empty name and otherwise picks the type by suffix, with octet-stream
         * as the default.
         */
        private String getMimeType(String fileName)
        {
            if (TextUtils.isEmpty(fileName))
                return null;

            String mimeType = "application/octet-stream";
            if (fileName.endsWith(".html"))
                mimeType = "text/html";
            else if (fileName.endsWith(".js"))
                mimeType = "application/javascript";
            else if (fileName.endsWith(".css"))
                mimeType = "text/css";

            return mimeType;
        }

        private void handleRequest(Socket s) throws IOException
        {
            BufferedReader socketReader = null;
            PrintStream socketWriter = null;
            try
            {
                socketReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String requestString = null;
                String requestedFile = null;
                // Stops at the blank line that ends the headers, at end of stream, or at the first
                // GET line.
                while (!TextUtils.isEmpty((requestString = socketReader.readLine())))
                {
                    if (requestString.startsWith("GET /"))
                    {
                        // "GET /aabbccddeeff-single HTTP/1.1" yields "aabbccddeeff-single": the
                        // leading slash is dropped, and without a version the path runs to the end
                        // of the line.
                        int start = requestString.indexOf('/') + 1;
                        int end = requestString.indexOf(' ', start);
                        if (end < 0)
                            end = requestString.length();
                        requestedFile = requestString.substring(start, end);
                        break;
                    }
                }
                // requestString is the GET line, or null or empty when the loop ended without one.
                Log.logDebug("HTTP Request on port "+port+": " + requestString,LogCategory.NETWORK);

                socketWriter = new PrintStream(s.getOutputStream());

                if (requestedFile == null)
                {
                    sendError(socketWriter);
                    return;
                }
                // The callback runs on the server thread before the response is written, so a slow
                // handler delays both this reply and the next connection.
                onRequest(s.getInetAddress().getHostAddress(),requestedFile);

                // The body is always empty, so Content-Length is 0.
                byte[] body = new byte[0];

                socketWriter.println("HTTP/1.0 200 OK");
                socketWriter.println("Content-Type: " + getMimeType(requestedFile));
                socketWriter.println("Content-Length: " + body.length);
                socketWriter.println();

                socketWriter.write(body);
                socketWriter.flush();
            }
            finally {
                // Closing the socket's stream also closes the socket, so the later s.close in run
                // has nothing left to release.
                if (socketWriter != null)
                    socketWriter.close();
                if (socketReader != null)
                    socketReader.close();
            }
        }

        @Override
        public void run()
        {
            try
            {
                serverSocket = new ServerSocket(port);
                while (running)
                {
                    // Connections are accepted and handled one after another, never in parallel.
                    Socket s = serverSocket.accept();
                    try
                    {
                        handleRequest(s);
                    } catch (Exception e) {
                        // A failed request is logged and the loop keeps accepting.
                        Log.logErrorWithCause("Web server request error.",LogCategory.NETWORK,e);
                    }
                    s.close();
                }
            } catch (IOException e) {
                // A failure to open or accept on the server socket ends the thread.
                Log.logErrorWithCause("Web server error.",LogCategory.NETWORK,e);
            }
        }
    }
