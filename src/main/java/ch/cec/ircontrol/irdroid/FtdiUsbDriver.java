package ch.cec.ircontrol.irdroid;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB driver for serial mode using FTDI chips.
 * 
 */
public class FtdiUsbDriver {
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbDeviceConnection connection;
	private UsbEndpoint[] inEndpoints;
	private UsbEndpoint[] outEndpoints;
	private UsbInterface[] interfaces = new UsbInterface[4];
	private boolean asciiMode = false;
	private int[] latencyTimers = new int[4];

	private IrDroidTiming activeEntry;

	/**
	 * The first entry whose IDs match is the one used, so of entries sharing a vendor and product
	 * pair only the earliest is ever selected. The entry with both IDs zero matches any USB
	 * communication-class device and stays last so that exact ID matches are tried first.
	 */
	private final static IrDroidTiming[] knownDevices = new IrDroidTiming[] {
			new IrDroidTiming(0x0403, 0x6001, 6, 1, FtdiChipType.FT232RL), // FT232
																			// =
																			// FT232RL
			new IrDroidTiming(0x0403, 0x6014, 9, 1, FtdiChipType.FT232H), // FT232H
			new IrDroidTiming(0x0403, 0x6010, 5, 2, FtdiChipType.FT2232C), // FT2232C/D/L
			new IrDroidTiming(0x0403, 0x6010, 5, 2, FtdiChipType.FT2232D), // FT2232C/D/L
			new IrDroidTiming(0x0403, 0x6010, 7, 2, FtdiChipType.FT2232HL), // FT2232H
			new IrDroidTiming(0x0403, 0x6011, 8, 4, FtdiChipType.FT4232HL), // FT4232H
			new IrDroidTiming(0x0403, 0x6015, 10, 1, FtdiChipType.FT230X), // FT230X
			new IrDroidTiming(0x0584, 0xB020, 4, 1, FtdiChipType.FT232RL),
			new IrDroidTiming(0x0584, 0xB02F, 4, 1, FtdiChipType.FT232RL), new IrDroidTiming(0x0, 0x0, 0, 1, FtdiChipType.CDC) };

	/**
	 * Only the vendor ID of this entry is compared. Any device of that vendor is refused by both
	 * matchDevice and connectDevice.
	 */
	private final static IrDroidTiming ignoredDevice = new IrDroidTiming(0x1519, 0, 0, 1, FtdiChipType.NONE);

	/**
	 * A timeout of zero puts no time limit on the transfers that use it.
	 */
	private static final int TIMEOUT = 0;

	/**
	 * Every packet of a bulk read starts with 2 status bytes, leaving 62 payload bytes per 64-byte
	 * packet.
	 */
	private final int packetSize = 64;
	/**
	 * Holds one bulk read. After the status bytes are stripped, bufferPos and bufferAvail track
	 * the unread payload at the front.
	 */
	private byte[] buffer = new byte[4096];
	private int bufferPos;
	private int bufferAvail;
	private int charCount = 0;
	private int bytesTransferred = 0;
	private boolean dataReady = false;

	private boolean viaInterface = false;

	/**
	 * create driver instance
	 * 
	 * @param manager
	 *            USB manager used to open the devices
	 */
	public FtdiUsbDriver(UsbManager manager) {
		usbManager = manager;
		bufferPos = 0;
		bufferAvail = 0;
		for (int i = 0; i < 4; i++)
			latencyTimers[i] = 0x08;
	}

	/**
	 * connect the given interface of a device, closing any previous connection
	 * 
	 * @param dev
	 *            the device to be examined
	 * @param iface
	 *            the interface to be opened
	 * @return true if the device was connected
	 */
	private boolean connectDevice(UsbDevice dev, UsbInterface iface, int index) {
		// Any open connection is closed first, so a call with a null device and interface acts as
		// a disconnect and returns false.
		if (connection != null) {
			// target device already opened?
			UsbDeviceConnection conn = connection;
			// free reference
			if (this.interfaces[index] != null) {
				conn.releaseInterface(this.interfaces[index]);
				this.interfaces[index] = null;
			}
			conn.close();
			usbDevice = null;
			connection = null;
		}
		if (dev == null || iface == null) {
			return false;
		}
		// open selected device
		UsbDeviceConnection conn = usbManager.openDevice(dev);
		if (conn != null) {
			for (IrDroidTiming entry : knownDevices) {
				if (dev.getVendorId() == ignoredDevice.device) {
					return false;
				}
				// && binds tighter than ||: either the zero-ID entry meets a communication-class
				// device, or vendor and product match exactly.
				if (entry.device == 0 && entry.subdevice == 0
						&& dev.getDeviceClass() == UsbConstants.USB_CLASS_COMM
						|| (dev.getVendorId() == entry.device && dev
								.getProductId() == entry.subdevice)) {
					usbDevice = dev;
					connection = conn;
					this.interfaces[index] = iface;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get I/O endpoints for the given interfaces
	 * 
	 * @param intf
	 *            interfaces to be bound
	 * @param count
	 * @return false if the first interface or an endpoint is missing
	 */
	private boolean bindEndpoints(UsbInterface[] intf, int count) {
		// Entries 0 to count-1 must be non-null, and count must not exceed the endpoint array
		// length.
		if (intf[0] == null) {
			return false;
		}
		// endpoint 0 is input, endpoint 1 output
		for (int n = 0; n < count; n++) {
			// Each interface must have endpoint 0 as IN and endpoint 1 as OUT.
			UsbEndpoint in = intf[n].getEndpoint(0);
			UsbEndpoint out = intf[n].getEndpoint(1);
			if (in == null || out == null) {
				return false;
			}
			inEndpoints[n] = in;
			outEndpoints[n] = out;
		}
		return true;
	}

	/**
	 * find interfaces found for the given device
	 * 
	 * @param dev
	 *            given device
	 * @param devId
	 *            device id to look for
	 * @param subdevId
	 *            sub device id to look for
	 * @return array of four (maximum possible) interfaces. The remaining
	 *         entries are null if no more interface was found
	 */
	private UsbInterface[] findInterfaces(UsbDevice dev, int devId, int subdevId) {
		// The ID test does not depend on ix, so either every interface is collected or none is. A
		// device with more than four interfaces would run past the array.
		UsbInterface[] interfaces = new UsbInterface[4];
		int count = dev.getInterfaceCount();
		int ix;
		int pos = 0;
		for (ix = 0; ix < count; ix++) {
			UsbInterface intf = dev.getInterface(ix);
			if (dev.getVendorId() == devId && dev.getProductId() == subdevId) {
				interfaces[pos] = intf;
				pos++;
			}
		}
		return interfaces;
	}

	/**
	 * computed the divisor(s) from the given base clock and the requested
	 * baudrate
	 * 
	 * The routine avoids overflow problems with int32 data types, however
	 * actual rates are truncated to an integer.
	 * 
	 * @param baud
	 *            requested baudrate
	 * @param clock
	 *            clock frequency
	 * @return divisor parameter
	 */
	private int calcBaudValue(int baud, int clock) {

		// Example: 9600 baud at 48 MHz gives divisor 312 and xBits 2500. Bit 2 of 2500 is set, so
		// frac is 1<<14 and the result is 312 | 16384 = 16696.
		int divisor = clock / 16 / baud;

		// use half bit ?
		int xBits = clock / 2 / baud;
		int frac;

		if ((xBits & 0x4) != 0)
			frac = 1 << 14;
		else if ((xBits & 0x2) != 0)
			frac = 2 << 14;
		else if ((xBits & 0x1) != 0)
			frac = 3 << 14;
		else
			frac = 0;

		return divisor | frac;
	}

	/**
	 * Set baud rate for standard devices
	 * 
	 * @param baudRate
	 */
	private void sendBaudRate(int baudRate) {
		// set default mode
		byte[] lctl = { 0, 0, 0, 0, 0, 0, 8 };

		// The rate goes little-endian into bytes 0 to 3 of the 7-byte CDC line coding. Bytes 4 and
		// 5 stay 0 (one stop bit, no parity) and byte 6 gives 8 data bits.
		byte baud1 = (byte) (baudRate & 0xff);
		byte baud2 = (byte) ((baudRate & 0xff00) >> 8);
		byte baud3 = (byte) ((baudRate & 0xff0000) >> 16);
		// Only the low 8 bits survive the byte cast, so sign extension from >> does no harm.
		byte baud4 = (byte) ((baudRate & 0xff000000 & 0xffffffff) >> 24);
		lctl[0] = baud1;
		lctl[1] = baud2;
		lctl[2] = baud3;
		lctl[3] = baud4;
		connection.controlTransfer(0x21, 0x20, 0x00, 0x00, lctl, 7, 0);
	}

	/**
	 * Reset all detected FTDI ports to serial mode and set the baud rate on all
	 * devices. Repeats the settings for all instances of multi port chips.
	 * 
	 * @param connection
	 *            USB connection class for bulk transfers to be set up
	 * @param baudRate
	 *            baud rate to be set. Same rate used for all detected ports
	 */
	private void resetPorts(UsbDeviceConnection connection, int baudRate) {
		// Each setting is repeated for every port of the chip. Ports are numbered from 1 in the
		// index field.
		for (int n = 0; n < activeEntry.repeatCount; n++) {
			// reset port to serial mode
			connection.controlTransfer(0x40, 0, 0, n + 1, null, 0, TIMEOUT);
			connection.controlTransfer(0x40, 0, 1, n + 1, null, 0, TIMEOUT);
			connection.controlTransfer(0x40, 0, 2, n + 1, null, 0, TIMEOUT);
			// set bit mode also for standard devices
			connection.controlTransfer(0x40, 2, 0, n + 1, null, 0, TIMEOUT);
			// set line mode
			setLineMode(baudRate, n + 1);
			// flush port
			connection.controlTransfer(0x40, 4, 8, n + 1, null, 0, TIMEOUT);
		}
	}

	/**
	 * use this for standard devices
	 * 
	 * @param connection
	 *            USB connection class for bulk transfers to be set up
	 * @param baudRate
	 *            baud rate to be set. Same rate used for all detected ports
	 */
	private void initPort(UsbDeviceConnection connection, int baudRate) {
		// If the claim fails, nothing is configured, yet open() still returns true.
		if (connection.claimInterface(interfaces[0], true) == false) {
			return;
		}

		// init the bitstream communication at a given baud rate
		// -> set 8N1

		byte[] ctrl = { (byte) 0x80, 0x25, 0, 0, 0, 0, 0x08 };

		connection.controlTransfer(0x21, 0x20, 0x00, 0x00, ctrl, 7, 0);

		sendBaudRate(baudRate);

		viaInterface = true;
	}

	/**
	 * calculate divisor for high speed devices
	 * 
	 * @param baud
	 *            the currently selected baud rate
	 * @param clock
	 *            base clock input frequency
	 * 
	 * @return divisor parameter
	 */
	private int calcHighSpeedDivisor(int baud, int clock) {
		int frac;
		// Example: 9600 baud at 120 MHz gives 1250. The result is cut to 16 bits and the
		// high-speed clock bit 17 is set.
		int divisor = clock / 10 / baud;

		int xBits = divisor * 8; // 3 bit integer, 2 bit real

		if ((xBits & 0x4) != 0)
			frac = 1 << 14;
		else if ((xBits & 0x2) != 0)
			frac = 2 << 14;
		else if ((xBits & 0x1) != 0)
			frac = 3 << 14;
		else
			frac = 0;

		return ((divisor | frac) & 0xFFFF) | 0x20000;
	}

	/**
	 * Compute the divisor for the given baud rate and the given chip type. The
	 * rates supported are device configuration related!!!
	 * 
	 * @param baud
	 *            baudrate to be used
	 * @param type
	 *            chip type
	 * @return divisor parameter, 0 for unsupported chip types
	 */
	private int calcDivisor(int baud, FtdiChipType type) {
		// Rates above 3 MHz fall back to 9600 on the 48 MHz chips. The H-series chips fall back
		// to 9600 outside 1200 to 12,000,000. Every other chip type gets 0.
		if (type == FtdiChipType.FT232RL || type == FtdiChipType.FT230X
				|| type == FtdiChipType.FT2232C) {
			if (baud <= 3000000)
				return calcBaudValue(baud, 48000000);
			else
				return calcBaudValue(9600, 48000000);
		} else if (type == FtdiChipType.FT232H || type == FtdiChipType.FT2232HL
				|| type == FtdiChipType.FT4232HL) {
			if (baud > 12000000 || baud < 1200) {
				baud = 9600;
			}
			return calcHighSpeedDivisor(baud, 120000000);
		}
		return 0;
	}

	/**
	 * Set the communication parameters. These settings are device specific
	 * 
	 * @return false if no connection is open
	 */
	public boolean setLineMode(int baud, int index) {
		if (connection == null)
			return false;
		// CDC devices take the rate through the line coding, and index is not used.
		if (viaInterface) {
			sendBaudRate(baud);
		} else {
			int divisor = calcDivisor(baud, activeEntry.sequence);
			// The low 16 bits of the divisor travel as the value. Higher bits go into the index,
			// in its high byte for H-series chips and beside the port number otherwise.
			if (activeEntry.sequence == FtdiChipType.FT2232HL
					|| activeEntry.sequence == FtdiChipType.FT4232HL
					|| activeEntry.sequence == FtdiChipType.FT232H)
				index |= (divisor >> 8 & 0xFF00);
			else
				index |= divisor >> 16;
			connection.controlTransfer(0x40, 3, divisor, index, null, 0,
					TIMEOUT);
		}
		return true;
	}

	/**
	 * Check if the given device is supported by the driver. On success the
	 * matching interfaces will be connected.
	 * 
	 * @param device
	 * @return true if match found
	 */
	public boolean matchDevice(UsbDevice device) {
		// The first matching entry becomes activeEntry, and its repeatCount interfaces are
		// connected at indexes 0 upward.
		UsbInterface[] interfaces = new UsbInterface[4];
		for (IrDroidTiming entry : knownDevices) {
			// never connect to the ignored vendor
			if (device.getVendorId() == ignoredDevice.device) {
				return false;
			}
			if (entry.device == 0 && entry.subdevice == 0
					&& device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
				// If there are several CDC data interfaces, the last one found is kept.
				for (int ix = 0; ix < device.getInterfaceCount(); ix++) {
					if (device.getInterface(ix).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
						interfaces[0] = device.getInterface(ix);
					}
				}
				if (interfaces[0] == null) {
					return false;
				}
			} else {
				interfaces = findInterfaces(device, entry.device,
						entry.subdevice);
			}
			if (interfaces[0] != null) {
				for (int n = 0; n < entry.repeatCount; n++) {
					connectDevice(device, interfaces[n], n);
					this.activeEntry = entry;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the first two endpoints of interface 0 are examined and sorted by direction. If both
	 * point the same way, one slot stays null.
	 */
	private boolean bindDefaultEndpoints() {
		if (interfaces[0] == null)
			return false;
		for (int n = 0; n < 2; n++) {
			UsbEndpoint ep = interfaces[0].getEndpoint(n);
			if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				inEndpoints[0] = ep;
			else
				outEndpoints[0] = ep;
		}
		if (inEndpoints == null || outEndpoints == null)
			return false;
		return true;
	}

	/**
	 * write bulk data to USB device
	 * 
	 * @param data
	 *            byte buffer with data
	 * @return number of bytes written. If < 0 a transmit error occurred (-1)
	 */
	public int write(byte[] data) {
		int res = writeBytes(data, data.length, 0);
		return res;
	}

	/**
	 * Raw data write to given channel. Actually the echoed status bytes will
	 * not be checked for validity
	 * 
	 * @param data
	 *            byte buffer with data
	 * @param length
	 *            number of bytes to write
	 * @param id
	 *            gateway id to use (trigger input). -1 is returned for out of
	 *            range chip ids
	 * @return a value >= 0 denotes the number of bytes written, -1 a write
	 *         error
	 */
	public int writeBytes(byte[] data, int length, int id) {
		// The id must be below the port count of the active entry. Data goes out in chunks of up
		// to 4096 bytes, and the position advances only by bytes actually sent, so a short
		// transfer resumes where it stopped.
		if (id >= activeEntry.repeatCount)
			return -1;

		byte[] chunk = new byte[4096];
		int pos = 0;
		while (pos < length) {
			int count = 4096;
			if (pos + count > length)
				count = length - pos;
			System.arraycopy(data, pos, chunk, 0, count);
			int res = connection.bulkTransfer(outEndpoints[id], chunk, count,
					0);
			if (res < 0)
				return -1;
			pos += res;
		}

		return pos;
	}

	/**
	 * read bulk data from USB device
	 * 
	 * @param data
	 *            byte buffer to receive data
	 * @return number of bytes read
	 */
	public int read(byte[] data) {
		return readBytes(data, 0);
	}

	/**
	 * Raw data read from given channel. The method extracts the data by
	 * discarding the repeated status bytes in the buffer area.
	 * 
	 * @param data
	 *            byte buffer to receive data
	 * @param id
	 *            Trigger input to use which maps on a given transmission
	 *            channel. See specific gateway implementation for details
	 * @return number of bytes read
	 */
	public int readBytes(byte[] data, int id) {
		// CDC data carries no status bytes. The 100 ms timeout lets a read return empty, and
		// errors are reported as 0.
		if (viaInterface) {
			int res = connection.bulkTransfer(inEndpoints[id], data,
					data.length, 100);
			if (res < 0)
				res = 0;
			return res;
		} else {
			if (id >= activeEntry.repeatCount)
				return -1;
			// When enough payload is already buffered, the request is served without a USB
			// transfer.
			if (data.length <= bufferAvail) {
				if (!asciiMode) {
					System.arraycopy(buffer, bufferPos, data, 0, data.length);
					bufferPos += data.length;
				} else {
					// filter status bytes
					for (int n = 0; n < data.length; n++) {
						data[n] = buffer[bufferPos++];
						charCount++;
						// Advances charCount until its last decimal digit, counted from 0, equals
						// the received ASCII digit.
						while ((charCount - 1) % 10 != data[n] - 0x30) {
							charCount++;
						}
					}
					bytesTransferred += data.length;
					dataReady = true;
				}
				bufferAvail -= data.length;
				return data.length;
			}
			int remaining = data.length;
			int prior = 0;
			if (bufferAvail > 0) {
				prior = bufferAvail;
				remaining -= bufferAvail;
				System.arraycopy(buffer, bufferPos, data, 0, bufferAvail);
			}
			// A failed transfer of -1 gives zero packets and a bufferAvail of -1, so nothing is
			// copied and only the bytes buffered before it are counted.
			int res = connection.bulkTransfer(inEndpoints[id], buffer,
					buffer.length, 0);
			// Example: 130 bytes received make 2 full packets plus 1 partial, which is 3 packets
			// and 130 - 6 = 124 payload bytes.
			int packets = res / packetSize;
			packets += res % packetSize > 0 ? 1 : 0;
			// payload size without the 2 status bytes of each packet
			bufferAvail = res - 2 * packets;

			int writePos = 0;
			int pos;
			// cleanup status bytes from data
			for (int n = 0; n < packets; n++) {
				pos = n * packetSize;
				if (viaInterface) {
					for (int i = 0; i < packetSize; i++) {
						buffer[writePos++] = buffer[pos + i];
					}
				} else {
					for (int i = 2; i < packetSize; i++) { // data starts after
															// the status bytes
						buffer[writePos++] = buffer[pos + i];
					}
				}
			}
			bufferPos = 0;

			int read = prior;
			while (bufferAvail > 0 && remaining > 0) {
				data[read++] = buffer[bufferPos++];
				if (asciiMode) {
					// filter status bytes
					charCount++;
					while ((charCount - 1) % 10 != data[read - 1] - 0x30) {
						charCount++;
					}
				}
				bufferAvail--;
				remaining--;
			}
			if (asciiMode) {
				if (read > 0) {
					bytesTransferred += read;
					dataReady = true;
				}
				if (dataReady) {
					dataReady = false;
				}
			}
			return read;
		}
	}

	/**
	 * Disconnect this instance
	 */
	public void close() {
		// Nothing is done if no device was ever matched. CDC connections release interfaces 0 and
		// 1, while FTDI ports are disconnected one index at a time.
		if (this.activeEntry == null)
			return;
		if (viaInterface) {
			if (connection != null) {
				if (interfaces[0] != null) {
					connection.releaseInterface(interfaces[0]);
					interfaces[0] = null;
				}
				if (interfaces[1] != null) {
					connection.releaseInterface(interfaces[1]);
					interfaces[1] = null;
				}
				connection.close();
			}
			usbDevice = null;
			connection = null;
		} else {
			for (int n = 0; n < this.activeEntry.repeatCount; n++)
				connectDevice(null, null, n);
		}
	}

	/**
	 * Device detached method
	 * 
	 * @param intent
	 */
	public void onDetached(Intent intent) {
		UsbDevice dev = (UsbDevice) intent
				.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// only clear own device as it could have been removed during a
		// disconnect
		String deviceName = dev.getDeviceName();
		if (usbDevice != null && usbDevice.getDeviceName().equals(deviceName)) {
			connectDevice(null, null, 0);
		}
	}

	/**
	 * open the matched device and set up the ports
	 * 
	 * @param baudRate
	 *            baud rate to use (all channels)
	 * @return true if the device is connected to a usb device
	 */
	public boolean open(int baudRate) {
		// matchDevice must have succeeded first. The device class decides between the CDC path and
		// the FTDI path, and the endpoint arrays are sized to the port count.
		if (activeEntry == null) {
			return false;
		}
		// open with driver / check state
		UsbDevice dev = usbDevice;
		if (dev == null)
			return false;
		if (dev.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
			viaInterface = true;
		} else
			viaInterface = false;

		inEndpoints = new UsbEndpoint[activeEntry.repeatCount];
		outEndpoints = new UsbEndpoint[activeEntry.repeatCount];

		if (viaInterface) {
			if (bindDefaultEndpoints() == false) {
				return false;
			}
		} else {
			if (bindEndpoints(interfaces, activeEntry.repeatCount) == false) {
				return false;
			}
		}
		if (viaInterface) {
			initPort(connection, baudRate);
		} else
			resetPorts(connection, baudRate);
		return true;
	}

}
