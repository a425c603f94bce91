/*
 * Interface for objects that expose an array of response handlers.
 */
package ch.cec.ircontrol.command;

public interface SequenceProvider {

    ResponseHandler[] getSequences();
    
}
