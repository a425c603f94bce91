package ch.cec.ircontrol.irdroid;

import java.util.ArrayList;

/**
 * Converts a Pronto style IR sequence into the IrDroid binary format.
 */
public class IrDroidCodec {

    /**
     * Expects space-separated hex tokens: token 1 gives the carrier divisor, tokens from index 4
     * on are burst lengths in carrier cycles.
     */
    protected static byte[]parseIrSequence(String irSequence) {
        ArrayList<Byte> byteArray = new ArrayList<Byte>();
        String[] tokens = irSequence.split(" ");
        final double resolution = 0.241246;
        // frequency in Hz
        int frequency = (int) (1000000.0 / (resolution * Integer.parseInt(tokens[1], 16)));
        // tokens from index 4 on: pulse/pause lengths in pulse counts
        for (int i = 4; i < tokens.length; i++) {
            // get pulse/pause length in microseconds
            int pulseLength = Integer.parseInt(tokens[i], 16);
            // Converted through long so large counts do not overflow before the division.
            int microsec = (int) (pulseLength * 1000000L / frequency);
            // convert microseconds to IRDroid internal value
            int internalValue = (int) ((long) microsec * 396L / 8192L);
            // Each length is written as two bytes, high byte first; values above 0xFFFF lose their
            // upper bits.
            byteArray.add((byte) (internalValue >> 8));
            byteArray.add((byte) (internalValue & 0xFF));
        }

        // stop signal
        byteArray.add((byte) 0xFF);
        byteArray.add((byte) 0xFF);
        byteArray.size();
        byte[] bytes = new byte[byteArray.size()];
        for (int i = 0; i < byteArray.size(); i++) {
            bytes[i] = byteArray.get(i);
        }
        return bytes;
    }

}
