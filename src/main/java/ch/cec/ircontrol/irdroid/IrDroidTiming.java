/*
 * Holds a device, subdevice, command, repeat count and FtdiChipType value, each set once by the
 * package-private constructor.
 */
package ch.cec.ircontrol.irdroid;

class IrDroidTiming {
    int device;
    int subdevice;
    int command;
    int repeatCount;
    FtdiChipType sequence;

    IrDroidTiming(int device, int subdevice, int command, int repeatCount, FtdiChipType sequence) {
        this.device = device;
        this.subdevice = subdevice;
        this.command = command;
        this.repeatCount = repeatCount;
        this.sequence = sequence;
    }
}
