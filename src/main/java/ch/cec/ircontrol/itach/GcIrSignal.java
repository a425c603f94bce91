/*
 * IR signal for a Global Caché device that adds a comma-separated sequence string to the base
 * signal fields. The sequence is read from and written to a gcirsequence XML element and derived
 * from an IrCode by dropping its first three fields. Every copy method carries it along, and it is
 * edited through GcIrLearnTask.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class GcIrSignal extends SignalBase {

  private String sequence;

  public GcIrSignal(int device, int subdevice, int function, boolean combine) {
    super(device, subdevice, function, combine);
  }

  public GcIrSignal(Device2 deviceFromXml) {
    super(deviceFromXml);
  }

  public GcIrSignal(Device2 deviceFromXml, Node signalNode) {
    super(deviceFromXml, signalNode);
    if (XmlUtils.hasValue(signalNode, "gcirsequence", String.class)) {
      sequence = XmlUtils.getValue(signalNode, "gcirsequence");
    }
  }

  @Override
  public String toXmlFields(String indent) {
    String xml = super.toXmlFields(indent);
    if (sequence != null && sequence.length() > 0)
      xml += indent + "<gcirsequence>" + sequence + "</gcirsequence>\n\r";
    return xml;
  }

  @Override
  public void loadFrom(IrCode data) {
    // Example: a code1 of "a,b,c,d,e" stores "d,e"; three fields or fewer store an empty string.
    String[] sequenceParts = data.getCode1().split(",");
    StringBuffer sb = new StringBuffer();
    // Keep the parts from index 3 on
    for (int i = 3; i < sequenceParts.length; i++) {
      if (sb.length() > 0)
        sb.append(",");
      sb.append(sequenceParts[i]);
    }
    sequence = sb.toString();
  }

  public void copyTo(GcIrSignal copy) {
    super.copyTo(copy);
    copy.sequence = sequence;
  }

  @Override
  public void setFromDurations(ArrayList<Long> nonZeroSections) {
    // Scale each duration by 23.11 and store it as two bytes
    byte[] sequence = new byte[nonZeroSections.size() * 2];
    // The local array shadows the sequence field and goes to setIrSequence, so the string sequence
    // is left unchanged; e.g. 1000 / 23.11 truncates to 43, stored as 0x00, 0x2B, and values above
    // 65535 keep only their low 16 bits.
    for (int i = 0; i < nonZeroSections.size(); i++) {
      int value = (int) (nonZeroSections.get(i) / 23.11);
      sequence[i * 2] = (byte) ((value >> 8) & 0xff);
      sequence[i * 2 + 1] = (byte) (value & 0xff);
    }

    setIrSequence(sequence);
  }

  
  public GcIrSignal copySignal() {
    // copy, clone and duplicate all come here: a new signal on the same remote, filled by copyTo
    // with the base fields and then the sequence.
    GcIrSignal copy = new GcIrSignal(getRemote());
    copyTo(copy);
    return copy; 
  }
  
  @Override
  public Command copy() {
    return copySignal();
  }

  @Override
  public Object clone() {
    return copySignal();
  }

  @Override
  public SignalBase duplicate() {
    return copySignal();
  }
  
  public void setSequence(String sequence) {
    this.sequence = sequence;
  }

  @Override
  public EditableItem getEditItem() {
    return new GcIrLearnTask(this);
  }

  public String getSequence() {
    return sequence;
  }
}
