/*
 * Tells device setup whether a device is being created or edited.
 */
package ch.cec.ircontrol.setup;

public enum SetupMode
{
  create,
  edit
}
