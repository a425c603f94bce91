/*
 * Plays the remote side of a pairing handshake. It advertises a touch-remote service over JmDNS
 * with the pairing key in its TXT record, answers pairing HTTP requests on port 60503 and, when
 * the code matches, replies with a DMAP-tagged "cmpa" block. deviceId (at least four characters)
 * and serverName must be set before start and before any request, because both the TXT record and
 * handleRequest read them. start registers the advertisement and begins a two-second locator loop,
 * and stop ends that loop and tears down JmDNS. startWebServer and stopWebServer own the server
 * socket, and a successful pairing hands the new nonce as hex to onUpdate.
 */
package ch.cec.ircontrol.apple;

import android.text.TextUtils;

import ch.cec.ircontrol.gateway2.Md5Hash;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApplePairingServer
{

	/**
	 * Loop flag for the web server. stopWebServer clears it before closing the socket, so the
	 * accept exception that the close causes is not logged as an error.
	 */
	private boolean webServerRunning = true;
    /**
     * Cleared by stop. The locator loop checks it only between rounds.
     */
    private boolean discovering = true;
    private ServerSocket serverSocket;
    /**
     * Sent as the "Pair" TXT value and used as the prefix of the data hashed into the expected
     * pairing code.
     */
    private String pairingKey = "82244618866AA140";
    /**
     * Regenerated for every request that has a GET line. Requests are handled one at a time on the
     * web server thread.
     */
    private byte[] nonce;
    private String nonceHex;
    private String serverName;

    private String deviceId = null;
    /**
     * Static, so the JmDNS state is shared by all instances. stop dereferences these fields, so
     * the first task of start must have finished before stop runs.
     */
    private static javax.jmdns.JmDNS jmDns;
    private static javax.jmdns.ServiceListener serviceListener;
    private static javax.jmdns.ServiceInfo serviceInfo;

    /**
     * Writes each byte as two uppercase hex digits, with negative bytes taken unsigned, so an
     * 8-byte nonce gives 16 characters and -1 gives "FF".
     */
    private String toHex(byte[] bytes)
    {
        String result = "";
        for (byte b : bytes)
        {
            result += String.format("%02X", b);
        }
        return result;
    }

    private void handleRequest(Socket client) throws IOException
    {
        PrintStream writer = null;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line;
            String parameter = null;
            // TextUtils.isEmpty also treats null as empty, so the loop ends at end of stream, at a
            // blank line, or at the first GET line.
            while (!TextUtils.isEmpty(line = reader.readLine()))
            {
                if (line.startsWith("GET /"))
                {
                    // For "GET /pair?pairingcode=AB&x=1 HTTP/1.1" this yields
                    // "pair?pairingcode=AB&x=1". Without a following space, substring throws and
                    // the outer catch logs the error.
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    parameter = line.substring(start, end);
                    break;
                }
            }
            // Without a GET line nothing is written; the finally block still closes the streams.
            if (parameter == null)
                return;
            SecureRandom r = new SecureRandom();
            nonce = new byte[8];
            r.nextBytes(nonce);
            nonceHex = toHex(nonce);
            // line still holds the GET line here, because the break left the loop before the next
            // read.
            Log.logDebug("HTTP Request: " + line, LogCategory.NETWORK);
            // expected pairing code: MD5 of the pairing key followed by the PIN characters as UTF-16LE
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            baos.write(pairingKey.getBytes());
            // Needs deviceId to be non-null with at least four characters; otherwise the exception
            // is caught and logged and no reply is sent.
            for (int i = 0; i < 4; i++)
            {
                baos.write(deviceId.charAt(i));
                baos.write(0);
            }
            String requestedHash = "";
            int p = line.indexOf("pairingcode");
            p++;
            if (p >= 0)
            {
                // Only a value followed by '&' is taken. Otherwise requestedHash stays empty and
                // is compared as such.
                int p1 = line.indexOf("&", p);
                if (p1 >= p)
                {
                    requestedHash = line.substring(p + "pairingcode".length(), p1);
                }
            }
            Md5Hash md5 = new Md5Hash(baos.toByteArray());
            String expectedHash = md5.getHash();
            writer = new PrintStream(client.getOutputStream());
            // The comparison ignores case, so upper- and lowercase hex codes both match.
            if (requestedHash.compareToIgnoreCase(expectedHash) != 0)
            {
                writer.println("HTTP/1.0 401 UNAUTHORIZED");
                writer.println("Content-Type: text/html");
                writer.println("Content-Length: 0");
                writer.println("Content-Type: application/x-dmap-tagged");
                writer.println();
                writer.flush();
            }
            else
            {
                byte[] pair = nonce;
                byte[] version = new byte[]
                {
                    0, 0, 0, 8
                };
                byte[] name = serverName.getBytes();
                // Each length field is four bytes, but only the last one carries the value, so
                // lengths are only encoded correctly below 256.
                byte[] nameLength = new byte[]
                {
                    0, 0, 0, (byte) (name.length)
                };
                byte[] type = "Android".getBytes();
                byte[] typeLength = new byte[]
                {
                    0, 0, 0, (byte) (type.length)
                };
                // Each DMAP item is a 4-byte tag, a 4-byte big-endian length and the value. For a
                // serverName of "Remote" the size is 8+8+8+8+6+8+7 = 53, and dataLength holds 45,
                // the bytes after the cmpa header.
                byte[] data = new byte[8 + 8 + pair.length + 8 + name.length + 8 + type.length];
                byte[] dataLength = new byte[]
                {
                    0, 0, 0, (byte) (data.length - 8)
                };
                System.arraycopy("cmpa".getBytes(), 0, data, 0, 4);
                System.arraycopy(dataLength, 0, data, 4, 4);
                System.arraycopy("cmpg".getBytes(), 0, data, 8, 4);
                // The array named version is the cmpg length field, 8, for the 8-byte nonce
                // written at offset 16.
                System.arraycopy(version, 0, data, 12, 4);
                System.arraycopy(pair, 0, data, 16, 8);
                System.arraycopy("cmnm".getBytes(), 0, data, 24, 4);
                System.arraycopy(nameLength, 0, data, 28, 4);
                System.arraycopy(name, 0, data, 32, name.length);
                System.arraycopy("cmty".getBytes(), 0, data, 32 + name.length + 0, 4);
                System.arraycopy(typeLength, 0, data, 32 + name.length + 4, 4);
                System.arraycopy(type, 0, data, 32 + name.length + 8, type.length);
                Log.logDebug("Send DAAP " + Arrays.toString(data), LogCategory.GATEWAYCOMM);
                writer.println("HTTP/1.0 200 OK");
                writer.println("Content-Type: text/html");
                writer.println("Content-Length: " + Integer.toString(data.length));
                writer.println("Content-Type: application/x-dmap-tagged");
                writer.println();
                writer.write(data);
                writer.flush();
                // Called only after the reply has been flushed.
                onUpdate(nonceHex);
            }
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while processing Pairing Request", LogCategory.GATEWAYCOMM, e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    // Receives the pairing value sent to the remote after a successful pairing; does nothing by default
    public void onUpdate(String pin)
    {
    }

    public void start()
    {
        ThreadPool.execute(new TaskBase()
        {
            public void execute() throws IOException
            {
                NetworkScanner scanner = NetworkScanner.getInstance();
                // Binds JmDNS to the scanner's local address rather than to all interfaces.
                jmDns = javax.jmdns.JmDNS.create(InetAddress.getByName(scanner.getLocalIpAddress()));
                serviceListener = new javax.jmdns.ServiceListener()
                {

                    public void serviceAdded(javax.jmdns.ServiceEvent event)
                    {
                        Log.logDebug("Multicast DNS Service added " + event.getName() + " (" + event.getType() + ")", LogCategory.GATEWAYCOMM);
                        // Asks JmDNS to resolve each touch-able service that appears;
                        // serviceResolved only logs the result.
                        jmDns.requestServiceInfo(event.getType(), event.getName());
                    }

                    public void serviceRemoved(javax.jmdns.ServiceEvent event)
                    {
                        Log.logDebug("Multicast DNS Service removed " + event.getName() + " (" + event.getType() + ")", LogCategory.GATEWAYCOMM);
                    }

                    public void serviceResolved(javax.jmdns.ServiceEvent ev)
                    {
                        Log.logDebug("Multicast DNS Service resolved " + ev.getName() + " (" + ev.getType() + ")", LogCategory.GATEWAYCOMM);
                    }
                };
                Log.logDebug("Add Servicelistener to Multicast DNS _touch-able._tcp.local.", LogCategory.GATEWAYCOMM);

                jmDns.addServiceListener("_touch-able._tcp.local.", serviceListener);
                Map<String, String> map = new HashMap<String, String>();
                // serverName must already be set, because it fills both DvNm and RemNm.
                map.put("DvNm", serverName);
                map.put("RemV", "3.2.3");
                map.put("DvTy", "Android");
                map.put("RemNm", serverName);
                map.put("txtvers", "1");
                map.put("Pair", pairingKey);
                Log.logDebug("Start Pairing Service on port 60503 on Multicast DNS _touch-remote._tcp.local.", LogCategory.GATEWAYCOMM);
                // Weight and priority are zero. The advertised port is the one startWebServer
                // listens on, so peers reach handleRequest.
                serviceInfo = javax.jmdns.ServiceInfo.create("_touch-remote._tcp.local.", "IRControl", 60503, 0, 0, map);
                jmDns.registerService(serviceInfo);
            }
        }, "ApplePairing Processor");

        ThreadPool.execute(new TaskBase()
        {
            public void execute() throws IOException
            {
                // Each round creates a fresh JmDNS instance, lists touch-remote services, closes
                // it and sleeps two seconds, so stopping can take up to one full round.
                while (discovering)
                {
                    NetworkScanner scanner = NetworkScanner.getInstance();
                    javax.jmdns.JmDNS discover = javax.jmdns.JmDNS.create(InetAddress.getByName(scanner.getLocalIpAddress()));
                    discover.list("_touch-remote._tcp.local.");
                    discover.close();
                    ThreadPool.sleepMillis(2000);
                }
            }
        }, "Multicast DNS _touch-remote._tcp.local. Service Locator");

    }

    /**
     * Runs the teardown on a pool thread and returns before it completes. Because jmDns is set to
     * null at the end, a second stop without a new start fails inside the task.
     */
    public void stop()
    {
        ThreadPool.execute(new TaskBase()
        {
            public void execute() throws IOException
            {
                discovering = false;
                Log.logDebug("Remove Servicelistener to Multicast DNS _touch-able._tcp.local.", LogCategory.GATEWAYCOMM);
                jmDns.removeServiceListener("_touch-able._tcp.local.", serviceListener);
                Log.logDebug("Stop Pairing Service on Multicast DNS _touch-remote._tcp.local.", LogCategory.GATEWAYCOMM);
                jmDns.unregisterService(serviceInfo);
                jmDns.unregisterAllServices();
                jmDns.close();
                jmDns = null;
            }
        }, "ApplePairing Terminator");

    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * Connections are served one after another on a single pool thread, so a client that never
     * sends a blank line holds up all the others.
     */
    public void startWebServer()
    {
        webServerRunning = true;
        ThreadPool.execute(new TaskBase()
        {
            public void execute() throws IOException
            {
                Log.logDebug("Start Webserver on Port 60503", LogCategory.GATEWAYCOMM);
                // Created before the try, so a bind failure on the port is not handled by the
                // catch below.
                serverSocket = new ServerSocket(60503);
                try
                {
                    while (webServerRunning)
                    {
                        Socket client = serverSocket.accept();
                        Log.logDebug("HTTP Request received from IP " + client.getInetAddress().getHostAddress(), LogCategory.GATEWAYCOMM);
                        handleRequest(client);
                        client.close();
                    }
                }
                catch (Exception e)
                {
                    if (webServerRunning)
                    {
                        Log.logErrorWithCause("Error in Webserver on Port 60503. Server stopped. ", LogCategory.CONFIGURATION, e);
                    }
                }
            }
        }, "ApplePairing Webserver");

    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public void stopWebServer()
    {
        // Must be cleared before the close, so the webserver task treats the resulting accept
        // exception as a normal stop.
        webServerRunning = false;
        try
        {
            Log.logDebug("Stop Webserver on Port 60503", LogCategory.GATEWAYCOMM);
            // If no server is running, the exception from the null socket is swallowed and the
            // call does nothing.
            serverSocket.close();
            serverSocket = null;
        }
        catch (Exception e)
        {
        }
    }

}
