/*
 * Package-private enum of chip types, with CDC and NONE as further values.
 */
package ch.cec.ircontrol.irdroid;

/**
 * Ftdi chip type
 */
enum FtdiChipType {
    FT232RL,
    FT2232C,
    FT232H,
    FT2232D,
    FT2232HL,
    FT4232HL,
    FT230X,
    CDC,
    NONE

}
