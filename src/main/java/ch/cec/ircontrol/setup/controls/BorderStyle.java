/*
 * Lists the border styles. Each one pairs a display label, which toString returns, with a stored
 * value, which getValue returns; Value_NONE holds empty strings for both.
 */
package ch.cec.ircontrol.setup.controls;

public enum BorderStyle {

	Value_NONE("","")
  , Value_3D("3D", "3D")
  , Value_ROUND("Round", "round")
  , Value_SILVER("Silver", "silver")
  , Value_BORDER("Border", "border")
  , Value_SHADOW("Shadow", "shadow");

  BorderStyle(String label, String value) {
    this.label = label;
    this.value = value;
  }
  private String label;
  private String value;
  
  public String getValue() {
    return value;
  }
  
  public String toString() {
  	return label;
  }
}
