/*
 * Builds and parses the encrypted UDP frames exchanged with a BroadlinkGateway. Subclasses supply
 * a command payload through buildPacket and a device-type byte. encodePacket pads that payload to
 * whole 16-byte blocks, encrypts it with the gateway key in CBC mode, and wraps it in a 0x38-byte
 * header that carries the sequence number, the device id and two checksums. Replies come in
 * through receive, which keeps the whole frame as rawReply and decrypts everything after the
 * header into payload.
 */
package ch.cec.ircontrol.broadlink;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public abstract class BroadlinkCommand
{

	/**
	 * Only ever set to true here, so once a reply is rejected the command stays failed.
	 */
	public boolean failed = false;
	private BroadlinkGateway gateway;

	private byte[]payload;
	private byte[]rawReply;
	
	/**
	 * Initialization vector used for both encrypt and decrypt; the key itself comes from the
	 * gateway on each call.
	 */
	private static byte[]key = new byte[] {
	0x74, 0x08, 0x5C, (byte)0x81, 0x22, 0x3E, 0x6E, 0x21, (byte)0xa8, (byte)0xf0, (byte)0xff, 0x4F, 0x2F, 0x30, 0x57, 0x24
	};
	
	
	public BroadlinkCommand(BroadlinkGateway device)
	{
		this.gateway = device;
	}
	
	public void receive(byte[]data)
	{
		// A frame shorter than the 0x38-byte header has no payload, so it is marked failed instead
		// of being decoded.
		if(data == null || data.length < 0x38)
			failed = true;
		else
		{
			decodeReply(data);
		}
	}

	protected abstract byte[] buildPacket();
	protected abstract byte getDeviceType();

	public byte[] encrypt(byte[] key, byte[] initVector, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return crypt(Cipher.ENCRYPT_MODE, key, initVector, data);
	}

	public byte[] decrypt(byte[] key, byte[] initVector, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return crypt(Cipher.DECRYPT_MODE, key, initVector, data);
	}

	/**
	 * A new Cipher is created for each call, so no cipher state is shared between commands. With
	 * NoPadding, doFinal only accepts data whose length is a multiple of 16, which is why
	 * encodePacket pads first.
	 */
	private byte[] crypt(int mode, byte[] key, byte[] initVector, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm);
		IvParameterSpec iv = new IvParameterSpec(initVector);
		cipher.init(mode, skeySpec, iv);
		return cipher.doFinal(data);
	}
	
	static private String algorithm = "AES";
	static private String transformation = "AES/CBC/NoPadding";
	
	protected byte[] encodePacket(byte[]pck)
	{
		try
		{
			// Zero-pads to the next multiple of 16; for example, a 20-byte packet gains 12 zero
			// bytes and becomes 32, while a 16-byte packet is left unchanged.
			int padding = pck.length % 16;
			if(padding != 0)
			{
				padding = 16 - padding;
				byte[]newPck = new byte[pck.length + padding];
				for(int i = 0; i<pck.length;i++)
					newPck[i] = pck[i];
				pck = newPck;
			}
			
			byte[]enc = encrypt(gateway.getKey(), BroadlinkCommand.key, pck);
			// Header bytes that are not assigned below stay zero.
			byte[]req = new byte[0x38 + enc.length];
			// Written little-endian at 0x28-0x29; only the low 16 bits of the sequence number are
			// kept.
			int genIndex = gateway.nextSequence();
			byte[]id = gateway.getDeviceId();
			req[0x00] = 0x5a;
			req[0x01] = (byte)0xa5;
			req[0x02] = (byte)0xaa;
			req[0x03] = 0x55;
			req[0x04] = 0x5a;
			req[0x05] = (byte)0xa5;
			req[0x06] = (byte)0xaa;
			req[0x07] = 0x55;
			req[0x24] = 0x2a;
			req[0x25] = 0x27;
			req[0x26] = getDeviceType();
			req[0x28] = (byte) (genIndex & 0xff);
			req[0x29] = (byte) (genIndex >> 8);

			req[0x2a] = (byte) 0x52;
			req[0x2b] = (byte) 0x4A;
			req[0x2c] = (byte) 0xF4;
			req[0x2d] = (byte) 0x34;
			req[0x2e] = (byte) 0xEA;
			req[0x2f] = (byte) 0x34;

			req[0x30] = id[0];
			req[0x31] = id[1];
			req[0x32] = id[2];
			req[0x33] = id[3];

			// checksum of the unencrypted payload
			short chk = (short) 0xbeaf;
			for(byte b : pck)
			{
			}
			// Sums the padded plaintext as unsigned bytes, wrapping at 16 bits. For a 16-byte
			// packet whose only nonzero byte is 0x1A, the result is 0xbeaf + 0x1a = 0xbec9, stored
			// low byte first.
			for(int i = 0;i<pck.length;i++)
			{
				chk += (short)(pck[i] & 0xFF);
			}
			req[0x34] = (byte) (chk & 0xFF);
			req[0x35] = (byte) (chk >> 8);
			// The ciphertext must be in place before the whole-frame sum, which covers every byte,
			// including the payload checksum and the still-zero bytes 0x20-0x21.
			System.arraycopy(enc, 0, req, 0x38, enc.length);

			// checksum of the whole packet
			chk = (short) 0xbeaf;
			for(int i = 0; i<req.length;i++)
			{
				chk += 0xFF & (int)req[i];
			}

			req[0x20] = (byte) (chk & 0xFF);
			req[0x21] = (byte) (chk >> 8);

			return req;
		}
		catch(Exception ex)
		{
			// Any exception is logged and turned into null, so a caller of buildPacket can receive
			// a null frame.
			Log.logErrorWithCause("Error while processing Broadlink Operation", LogCategory.GATEWAYCOMM, ex);
			return null;
		}
	}
	
	

	/**
	 * rawReply is stored before decryption, so it stays available even when decryption fails.
	 * Decryption only succeeds when the part after offset 0x38 is a whole number of 16-byte
	 * blocks; otherwise the command is marked failed.
	 */
	private void decodeReply(byte[] deviceReply)
	{
		rawReply = deviceReply;

		byte[] payload = new byte[deviceReply.length - 0x38];
		for (int i = 0x38; i<deviceReply.length; i++)
		{
			payload[i - 0x38] = deviceReply[i];
		}


		try
		{
			this.payload = decrypt(gateway.getKey(), BroadlinkCommand.key, payload);
		}
		catch(Exception ex)
		{
			Log.logErrorWithCause("Error while decoding Broadlink payload", LogCategory.GATEWAYCOMM, ex);
			failed = true;
		}

	}

	public byte[]getPayload()
	{
		return this.payload;
	}

	public byte[]getRawReply()
	{
		return this.rawReply;
	}

	public boolean isFailed()
	{
		return this.failed;
	}
}
