/*
 * Lists the kinds of data transfer; each constant carries a readable label, which toString returns
 * in place of the constant name.
 */
package ch.cec.ircontrol.setup;

public enum TransferType {
    BACKUP("Full Backup"),
    EXPORT("Data Export"),
    SERVICEFILE("Service Files"),
    DATAINSTALL("Data Install"),
    UNKNOWN("Unknown");
    String label;
    TransferType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
