package ch.cec.ircontrol.generic;

/**
 * Marks a gateway that only sends the IR codes it is given and keeps no command list of its own;
 * the codes of its devices are imported through the data import dialog.
 */
public interface GenericGateway {
}
