package ch.cec.ircontrol.commands;

/**
 * Interface implemented by classes that can provide an image.
 * 
 *
 */
public interface ImageSource {
}
