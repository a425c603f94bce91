/*
 * Builds the settings form for a serial gateway and moves values between its fields and an
 * ItachSerialGateway. bind must run first because it creates every field that populate,
 * isInputValid, onConfirm and createDevice read. populate copies the gateway's values into the
 * fields, and onConfirm writes them back into the same gateway. createDevice builds a new gateway
 * from the fields instead of changing the edited one. The three choice fields hold the gateway's
 * enum constants, so their selected items are cast straight back to those enums.
 */
package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;

/**
 * Form for the serial settings of an ItachSerialGateway. isInputValid() checks the input before onConfirm
 * or createDevice parses it.
 */
public class ItachSerialEditor extends DeviceEditor
{

    /**
     * The text fields hold decimal integers that are read with Integer.parseInt, and the combo
     * boxes hold ItachSerialGateway enum constants.
     */
    private EditText moduleField;
    private EditText portField;
    private EditText baudField;
    private ComboBox flowControlField;
    private ComboBox parityField;
    private ComboBox stopBitsField;
    private EditText serverPortField;

    /**
     * Must stay sorted ascending for the binarySearch in isInputValid().
     */
    private int[] baudRates = new int[] { 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

    public ItachSerialEditor(ItachSerialGateway gateway)
    {
        super(gateway);
    }

    /**
     * Casts the base editor's device to ItachSerialGateway, which is the only type the constructor
     * takes.
     */
    public ItachSerialGateway getGateway()
    {
        return (ItachSerialGateway)super.getDevice();
    }

    /**
     * getModel and getDevice4 both return the edited gateway itself.
     */
    @Override
    public Object getModel()
    {
        return this.getGateway();
    }

    @Override public Device2 getDevice4()
    {
        return this.getGateway();
    }

    /**
     * Parses the fields without checks and relies on isInputValid() having rejected empty or unsupported
     * values.
     */
    @Override public void onConfirm()
    {
        super.onConfirm();
        this.getGateway().setModule(Integer.parseInt(this.moduleField.getText().toString()));
        this.getGateway().setPort(Integer.parseInt(this.portField.getText().toString()));
        this.getGateway().setBaud(Integer.parseInt(this.baudField.getText().toString()));
        this.getGateway().setFlowControl((ItachSerialGateway.FlowControl)flowControlField.getSelectedItem());
        this.getGateway().setParity((ItachSerialGateway.Parity)parityField.getSelectedItem());
        this.getGateway().setStopBits((ItachSerialGateway.StopBits)stopBitsField.getSelectedItem());
        this.getGateway().setServerPort(Integer.parseInt(this.serverPortField.getText().toString()));
    }

    @Override
    public void bind(FormBuilder container)
    {
        super.bind(container);
        container.addLabel("iTach Module");
        // Module and port share one row: the module field sits at the current offset with scaled
        // width 90, then comes a label at scaled x 290 and the port field at scaled x 390.
        this.moduleField = container.addEditText(FormBuilder.FieldType.number, container.getCurrentOffset(), DisplayScaler.scaleValue(90));
        container.setFieldBackground(moduleField, true);
        // A new form shows 1 for module and port and 4999 for the network port further down, and
        // populate replaces these with the gateway's values.
        this.moduleField.setText("1");
        container.addLabel("iTach Port", DisplayScaler.scaleValue(290), DisplayScaler.scaleValue(150));
        this.portField = container.addEditText(FormBuilder.FieldType.number, DisplayScaler.scaleValue(390), DisplayScaler.scaleValue(93));
        container.setFieldBackground(portField, true);
        this.portField.setText("1");
        container.newRow();

        container.addLabel("Baud");
        // Baud gets no default, so isInputValid rejects the form until a rate is typed.
        this.baudField = container.addEditText(FormBuilder.FieldType.number);
        container.setFieldBackground(baudField, true);
        container.newRow();

        container.addLabel("Flowcontrol/Duplex");
        this.flowControlField = container.addSlider();
        container.setFieldBackground(flowControlField, true);
        // setInput with values() lists every constant, and those same objects come back from
        // getSelectedItem for the casts in onConfirm and createDevice.
        this.flowControlField.setInput(ItachSerialGateway.FlowControl.values());
        container.newRow();

        container.addLabel("Parity");
        this.parityField = container.addSlider();
        container.setFieldBackground(parityField, true);
        this.parityField.setInput(ItachSerialGateway.Parity.values());
        container.newRow();

        container.addLabel("Stopbits");
        this.stopBitsField = container.addSlider();
        container.setFieldBackground(stopBitsField, true);
        this.stopBitsField.setInput(ItachSerialGateway.StopBits.values());
        container.newRow();

        container.addLabel("Network Port");
        this.serverPortField = container.addEditText(FormBuilder.FieldType.number);
        container.setFieldBackground(serverPortField, true);
        this.serverPortField.setText(Integer.toString(4999));
        container.newRow();
    }

    @Override
    public void populate()
    {
        super.populate();
        this.moduleField.setText(Integer.toString(this.getGateway().getModule()));
        this.portField.setText(Integer.toString(this.getGateway().getPort()));
        this.baudField.setText(Integer.toString(this.getGateway().getBaud()));
        this.flowControlField.setSelectedItem(this.getGateway().getFlowControl());
        this.parityField.setSelectedItem(this.getGateway().getParity());
        this.stopBitsField.setSelectedItem(this.getGateway().getStopBits());
        this.serverPortField.setText(Integer.toString(this.getGateway().getServerPort()));
    }

    @Override
    public boolean isInputValid()
    {
        // The checks go in field order and stop at the first empty field, and baud is parsed only
        // once it is non-empty.
        if (this.moduleField.getText().length() == 0)
            return false;
        else if (this.portField.getText().length() == 0)
            return false;
        else if (this.baudField.getText().length() == 0)
            return false;
        else
        {
            int baud = Integer.parseInt(this.baudField.getText().toString());
            // binarySearch returns a negative insertion point for a missing value: 9600 is found
            // at index 5, while 1000 gives -3 and fails.
            if (Arrays.binarySearch(this.baudRates, baud) < 0)
                return false;
        }
        // The network port is only checked for being empty, and the base editor's checks run last.
        if (this.serverPortField.getText().length() == 0)
            return false;
        else
            return super.isInputValid();
    }

    @Override
    public Device2 createDevice()
    {
        ItachSerialGateway device = new ItachSerialGateway();
        // The new gateway takes its id from the editor's callback rather than from a form field.
        device.setId(this.getCallback().getGatewayId());
        device.setModule(Integer.parseInt(this.moduleField.getText().toString()));
        device.setPort(Integer.parseInt(this.portField.getText().toString()));
        device.setBaud(Integer.parseInt(this.baudField.getText().toString()));
        device.setFlowControl((ItachSerialGateway.FlowControl)flowControlField.getSelectedItem());
        device.setParity((ItachSerialGateway.Parity)parityField.getSelectedItem());
        device.setStopBits((ItachSerialGateway.StopBits)stopBitsField.getSelectedItem());
        device.setServerPort(Integer.parseInt(this.serverPortField.getText().toString()));
        return device;
    }

}
