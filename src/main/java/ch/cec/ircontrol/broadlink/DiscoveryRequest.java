/*
 * Builds the 0x30-byte discovery packet from the local time and network address and broadcasts it
 * to port 80, either at one address or at the global broadcast address. Replies go to the Receiver
 * given at construction, which BroadlinkGateway uses to read the device model.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DiscoveryRequest extends Broadcast
{
	public DiscoveryRequest(Receiver c)
	{
		super(c);
	}

	public void collectBroadcastAddresses()
	{
		discoverAt("255.255.255.255");
	}

	public void discoverAt(String destinationAddress)
	{
		byte[] packet = new byte[0x30];
		int timezone;
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(new Date());
		// raw offset is in milliseconds, the packet expects hours
		timezone = c.getTimeZone().getRawOffset() / 3600000;

		// The offset is in whole hours; a negative one is stored as offset plus 254 in byte 8 with
		// bytes 9 to 11 set to 0xff, so -3 gives 251.
		if (timezone < 0)
		{
			packet[8] = (byte) (timezone + 255 - 1);
			packet[9] = (byte) (0xff);
			packet[10] = (byte) 0xff;
			packet[11] = (byte) 0xff;
		}
		else
		{
			packet[8] = (byte) timezone;
			packet[9] = (byte) 0x00;
			packet[10] = (byte) 0x00;
			packet[11] = (byte) 0x00;
		}

		// The year is little-endian at 0x0c and 0x0d, and its last two digits appear again at
		// 0x10.
		packet[0x0c] = (byte) (c.get(Calendar.YEAR) & 0xff); // year
		packet[0x0d] = (byte) (c.get(Calendar.YEAR) >> 8); // year
		packet[0x0e] = (byte) c.get(Calendar.HOUR_OF_DAY);
		packet[0x0f] = (byte) c.get(Calendar.MINUTE);
		packet[0x10] = (byte) (c.get(Calendar.YEAR) % 100);
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		// Calendar counts Sunday as 1, so the subtraction gives Sunday 0 through Saturday 6; the
		// month at 0x13 is Calendar's zero-based value, with January 0.
		packet[0x11] = (byte) (weekday == -1 ? (weekday + 6) : weekday);
		packet[0x12] = (byte) c.get(Calendar.DATE);
		packet[0x13] = (byte) c.get(Calendar.MONTH);

		byte[] network = NetworkScanner.getInstance().getIpBytes();
		// The local IPv4 address is copied only when exactly four bytes come back; otherwise 0x18
		// to 0x1b stay zero.
		if (network.length == 4)
		{
			packet[0x18] = (byte) (network[0]);
			packet[0x19] = (byte) (network[1]);
			packet[0x1a] = (byte) (network[2]);
			packet[0x1b] = (byte) (network[3]);
		}

		// The number of the source port
		packet[0x1c] = (byte) 80;
		packet[0x1d] = (byte) 0;

		packet[0x26] = (byte) 6; // 0x06

		for (int i = 0; i < packet.length; i++)
		{
			byte b = packet[i];
		}

		broadcastBytes(packet, destinationAddress, 80, null);
	}
}
