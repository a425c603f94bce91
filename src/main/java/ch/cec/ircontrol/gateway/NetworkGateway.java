/*
 * Base for gateways reached over IP, keeping the configured address and MAC from the XML
 * definition next to a runtime address resolved later. initialize and resolveIp fill the runtime
 * address from the scanner's MAC table, falling back to a broadcast whose reply arrives in
 * receive. A background ping with a one-second timeout then sets the connected state, registers
 * the gateway and, in initialize, saves the address to shared preferences. isReady and
 * isNetworkAvailable require a resolved address and an online network. equals compares by MAC
 * before falling back to configured IPs.
 */
package ch.cec.ircontrol.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.IOException;
import java.net.InetAddress;

import org.w3c.dom.Node;

public abstract class NetworkGateway extends Gateway implements Receiver
{
	/**
	 * Runtime address, which may differ from configuredIp once resolved. Only configuredIp is
	 * written back to XML.
	 */
	private String ip;
	private String configuredIp;
	/**
	 * Cache for a MAC looked up from ip by getMac; macAddress, from XML or setMacAddress, takes
	 * precedence.
	 */
	private String mac;
	private String macAddress;
	private String netName;
	private int port;
	private String portText;
	
	private String hostName;
	
	/**
	 * Serializes the address check and enqueue in enqueueCommand across threads.
	 */
	private final Object lock = new Object();
	
	public NetworkGateway()
	{

	}
	
	protected NetworkGateway(final String gatewayId, final String ip, final int port) 
	{
		super(gatewayId);
		this.ip = ip;
		this.port = port;
	}
	
	public NetworkGateway(Node node)
	{
		super(node);
		try 
		{
			if (XmlUtils.hasValue(node, "ip", String.class))
			{
				configuredIp = XmlUtils.getString(node, "ip");
				ip = configuredIp;
			}
			if (XmlUtils.hasValue(node, "mac", String.class))
			{
				mac = XmlUtils.getString(node, "mac").toLowerCase();
				macAddress = mac;
			}
			if (XmlUtils.hasValue(node, "netname", String.class))
			{
				netName = XmlUtils.getString(node, "netname").toLowerCase();
			}
			// Any exception while reading, for example from the port value, hides the gateway
			// instead of failing construction.
			port = XmlUtils.getInt(node, "port");
			portText = Integer.toString(port);
			
		} 
		catch (Exception e) 
		{
			setVisible(false);
		}
	}
	
	private void saveLastIp()
	{
		if (getIp() != null)
		{
			// Stored per gateway under "LastIP.<gatewayId>"; commit writes synchronously.
			SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LastIP."+getGatewayId(), getIp());
			editor.commit();
		}
	}

	public String resolveIp() 
	{
		// By operator precedence the lookup runs when ip is null, or when it is empty and a MAC
		// address is known. An empty lookup result is stored as null.
		if (ip == null || ip.length() == 0 && macAddress != null)
		{
			ip = NetworkScanner.getInstance().findIpForMac(macAddress);
			if (ip == null || ip.length() == 0)
			{
				ip = null;
			}
		}
		return ip;
	}
	
	public String getIp()
	{
		return ip;
	}

	public String getConfiguredIp() 
	{
		return configuredIp;
	}
	
	public String getNetName()
	{
		return netName;
	}

	public int getPort()
	{
		return port;
	}

	public String getMac()
	{
		if (macAddress != null)
		{
			return macAddress;
		}
		// Once a lookup returns a MAC it is cached and not refreshed when ip later changes.
		if (mac == null && ip != null)
		{
			mac = NetworkScanner.getInstance().getMacForIp(ip);
		}
		return mac;
	}

	public String getMacAddress()
	{
		return macAddress;
	}
	
	public boolean refreshReachable()
	{
		boolean ok = isNetworkAvailable();
		setConnected(ok, true);
		return ok;
	}
	
	@Override
	public synchronized void initialize() 
	{	
		// Order matters: a MAC-table lookup, then a broadcast if the address is still unknown and
		// discovery is allowed, then resolveIp via the configured MAC.
		if (ip == null && mac != null)
		{
			ip = NetworkScanner.getInstance().getIpForMac(mac, false);
			
		}
		if (ip == null && canDiscover())
		{
			createWorkerThread();
		}
		
		ip = resolveIp();
		
		if (ip != null)
		{
			ThreadPool.execute(new TaskBase()
			{
				@Override
				public void execute() throws IOException
				{
					if(InetAddress.getByName(ip).isReachable(1000/*timeout*/))
					{	
						Log.logInfo("Gateway "+getGatewayId()+" detected at "+ip, LogCategory.GATEWAYCOMM);
						updateConnected(true);
						registerIfOnline();
						saveLastIp();
					}
					else
					{
						updateConnected(false);
					}
					// Runs after either ping outcome and sets the hostName used by getNetworkName.
					InetAddress name = InetAddress.getByName(resolveIp());
	                hostName = name.getCanonicalHostName();
				}
				@Override
				public void onError()
				{
					Log.logInfo("Gateway "+getGatewayId()+" not reachable at "+ip, LogCategory.GATEWAYCOMM);
					updateConnected(false);
				}
			}, "Send Ping to Gateway "+getGatewayId());
		}
		else
		{
			Log.logDebug("Could not find ip address for mac: "+mac, LogCategory.GATEWAYCOMM);
			updateConnected(false);
		}
	}
	
	@Override
	public void receive(Object response) 
	{
		final DiscoveredDevice device = (DiscoveredDevice) response;
		// Acts only while no address is known: it reloads the ARP table and looks up the
		// configured MAC. Unlike initialize, a successful ping here does not save the address.
		if (ip == null || ip.length() == 0)
		{
			NetworkScanner.getInstance().loadArpTable();
			ip = NetworkScanner.getInstance().findIpForMac(getMacAddress());
			if (ip == null || ip.length() == 0)
			{
				ip = null;
				return;
			}
			ThreadPool.execute(new TaskBase()
			{
				@Override
				public void execute() throws IOException
				{
					if(InetAddress.getByName(ip).isReachable(1000/*timeout*/))
					{	
						Log.logInfo("Gateway "+getGatewayId()+" detected at "+ip, LogCategory.GATEWAYCOMM);
						updateConnected(true);
						registerIfOnline();
					}
					else
					{
						updateConnected(false);
					}
					
				}
				@Override
				public void onError()
				{
					Log.logInfo("Gateway "+getGatewayId()+" not reachable at "+ip, LogCategory.GATEWAYCOMM);
					updateConnected(false);
				}
			}, "Send Ping to Gateway "+getGatewayId());
		}
		
	}
	
	@Override
	public String xmlWithId(String intend)
	{
		String xml = "";
		xml += super.xmlWithId(intend);
		if (configuredIp != null && configuredIp.length() > 0)
		{
			// Only the configured address is written, so addresses found at runtime stay out of
			// the definition.
			xml += intend + "<ip>"+configuredIp+"</ip>\n\r";
		}
		if (netName != null && netName.length() > 0)
		{
			xml += intend + "<netname>"+netName+"</netname>\n\r";
		}
		
		// The MAC is written whenever known, so a gateway known only by MAC can still be located.
		if (macAddress != null && macAddress.length() > 0)
		{
			xml += intend + "<mac>"+macAddress+"</mac>\n\r";
		}
		xml += intend + "<port>"+port+"</port>\n\r";
		
		return xml;
	}

	@Override
	public void enqueueCommand(Device2 device, Command command)
	{
		synchronized(lock)
		{
			// A missing address triggers initGateway, but the command is queued either way.
			if (resolveIp() == null || ip.length() == 0)
			{
				ControlRegistry.getInstance().initGateway(this, true);
			}
			super.enqueueCommand(device, command);
		}
	}
	
	public boolean matchesGateway(Object other) 
	{
		if (other instanceof NetworkGateway)
		{
			NetworkGateway gateway = (NetworkGateway) other;
			
			// Unlike equals, gateway ids are not compared, so the same device under different ids
			// matches.
			if (getXmlType() == null || !getXmlType().equals(gateway.getXmlType()))
			{
				return false;
			}
			
			String m1 = getMacAddress();
			if (m1 == null)
			{
				m1 = NetworkScanner.getInstance().getMacForIp(getConfiguredIp());
			}
			String m2 = gateway.getMacAddress();
			if (m2 == null)
			{
				m2 = NetworkScanner.getInstance().getMacForIp(gateway.getConfiguredIp());
			}
			
			// MACs are compared in lower case. If either is unknown, configured IPs are compared
			// instead, and with neither pair available the result is false.
			if (m1 != null && m2 != null)
			{
				return m1.toLowerCase().equals(m2.toLowerCase());
			}
			else if (getConfiguredIp() != null && gateway.getConfiguredIp() != null)
			{
				return getConfiguredIp().equals(gateway.getConfiguredIp());
			}
			return false;
		}
		
		return super.equals(other);
	
	}

	public abstract boolean canDiscover();

	protected void createWorkerThread() 
	{
		Broadcast searchTask = new Broadcast(this);
		// Broadcasts on the gateway's own port with this gateway as the Receiver for replies.
		searchTask.sendWhatsUp(port);
	}

	public void setPort(int port) 
	{
		this.port = port;
	}

	@Override
	public boolean isNetworkAvailable()
	{
		if (!NetworkScanner.getInstance().isOnline())
		{
			return false;
		}
		final String theIp = resolveIp();
		if (theIp != null && theIp.length() > 0)
		{
			CancellableTask task = new CancellableTask()
			{
				@Override
				public void execute() throws IOException
				{
					if(InetAddress.getByName(theIp).isReachable(1000/*timeout*/))
					{
						setTag(Boolean.TRUE);
					}
				}
				
			};
			// The result is read from the task's tag after executeBlocking returns; the tag is set
			// only on a successful ping, so timeouts and errors count as unreachable.
			ThreadPool.executeBlocking(task, "Send Ping to "+getGatewayId());
			if (Boolean.TRUE.equals(task.getTag()))
			{
				updateConnected(true);
				return true;
			}
		}
		updateConnected(false);

		return false;
	}

	public void setMacAddress(String resolvedAddress) 
	{
		macAddress = resolvedAddress;
		
	}

	@Override
	protected boolean isReady() 
	{
		if (resolveIp() != null)
		{
			if (resolveIp().length() == 0)
			{
				return false;
			}
			if (!NetworkScanner.getInstance().isOnline())
			{
				return false;
			}
			return super.isReady();
		}
		return false;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof NetworkGateway)
		{
			NetworkGateway gateway = (NetworkGateway) other;
			
			if (getXmlType() == null || !getXmlType().equals(gateway.getXmlType()))
			{
				return false;
			}
			
			// Beyond matchesGateway, equals also requires equal gateway ids before the same MAC
			// and configured-IP comparison.
			if (!getGatewayId().equals(gateway.getGatewayId()))
			{
				return false;
			}
			
			String m1 = getMacAddress();
			if (m1 == null)
			{
				m1 = NetworkScanner.getInstance().getMacForIp(getConfiguredIp());
			}
			String m2 = gateway.getMacAddress();
			if (m2 == null)
			{
				m2 = NetworkScanner.getInstance().getMacForIp(gateway.getConfiguredIp());
			}
			
			if (m1 != null && m2 != null)
			{
				return m1.toLowerCase().equals(m2.toLowerCase());
			}
			else if (getConfiguredIp() != null && gateway.getConfiguredIp() != null)
			{
				return getConfiguredIp().equals(gateway.getConfiguredIp());
			}
			return false;
		}
		
		return super.equals(other);
	}
	
	public void setConfiguredIp(String ipAddress) 
	{
		configuredIp = ipAddress;
		// Also replaces the runtime address, whereas setIp changes only the runtime one.
		ip = configuredIp;
	}

	@Override
	public String getNetworkName()
	{
		UpnpDiscovery upnp = ControlRegistry.getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
		if (upnp != null)
		{
			// A UPnP device at this ip supplies its friendly name; otherwise hostName is returned,
			// which stays null until initialize's reverse lookup has run.
			UpnpDevice device = upnp.findByLocation(ip);
			if (device != null)
			{
				return device.getInfo("friendlyName");
			}
		}
		return hostName;
	}

	public void setNetName(String netName) 
	{
		this.netName = netName;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	
}
