package ch.cec.ircontrol.event;

import android.widget.EditText;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.ComboBox.SelectionListener;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.WidgetProperty;

import java.util.ArrayList;

/**
 * Form editor for an EventHandler: sender, property, operation and value of the event, and the
 * values the handler sets on the attributes of its widget. The sender can be typed or picked
 * from the gateways and devices of the registry.
 */
public class EventEditor implements EditableItem {
	private EventHandler handler;
	private SetupMode editState;
	private Registry registry;
	private EditText senderField;
	private ComboBox senderSpinner;
	private EditText propertyField;
	private EditText operationField;
	private ComboBox operatorSpinner;
	private EditText valueField;
	private String[] attributeNames = new String[0];
	private EditText[] attributeFields = new EditText[0];

	public EventEditor(EventHandler handler) {
		this.handler = handler;
	}

	/**
	 * The registry whose gateways and devices are offered as senders.
	 */
	public void bind(Registry registry) {
		this.registry = registry;
	}

	@Override
	public void bind(FormBuilder builder) {
		builder.addLabel("Sender");
		senderField = builder.addEditText(FieldType.text);
		builder.setFieldBackground(senderField, true);
		builder.newRow();

		if (registry != null) {
			ArrayList<String> senders = new ArrayList<String>();
			for (Gateway gateway : registry.getGateways()) {
				senders.add(gateway.getGatewayId());
			}
			for (Device2 device : registry.getDevices()) {
				senders.add(device.getId());
			}
			builder.addLabel("Gateway / Device");
			senderSpinner = builder.addSlider();
			senderSpinner.setInput(senders.toArray());
			senderSpinner.addSelectionListener(new SelectionListener() {
				@Override
				public void onSelectionChanged(Object item, int position) {
					if (item != null) {
						senderField.setText(item.toString());
					}
				}
			});
			builder.newRow();
		}

		builder.addLabel("Property");
		propertyField = builder.addEditText(FieldType.text);
		builder.setFieldBackground(propertyField, true);
		builder.newRow();

		builder.addLabel("Operation");
		operationField = builder.addEditText(FieldType.text);
		builder.newRow();

		builder.addLabel("Value");
		operatorSpinner = builder.addSlider();
		operatorSpinner.setInput(new String[] { "=", "not" });
		operatorSpinner.setSelectedIndex(0);
		builder.newRow();
		builder.addLabel("");
		valueField = builder.addEditText(FieldType.text);
		builder.newRow();

		// One row for each attribute the widget accepts
		if (handler.getOwner() != null) {
			WidgetProperty[] specs = handler.getOwner().getAttributeSpecs();
			attributeNames = new String[specs.length];
			attributeFields = new EditText[specs.length];
			for (int i = 0; i < specs.length; i++) {
				attributeNames[i] = specs[i].getName();
				builder.addLabel(attributeNames[i]);
				attributeFields[i] = builder.addEditText(FieldType.text);
				builder.newRow();
			}
		}
	}

	@Override
	public void onDelete() {
		senderField.setText(handler.getSender() == null ? "" : handler.getSender());
		propertyField.setText(handler.getProperty() == null ? "" : handler.getProperty());
		operationField.setText(handler.getOperation() == null ? "" : handler.getOperation());
		operatorSpinner.setSelectedIndex("not".equals(handler.getValueOperator()) ? 1 : 0);
		valueField.setText(handler.getValue() == null ? "" : handler.getValue());
		for (EventHandler.Attribute attr : handler.getAttributes()) {
			for (int i = 0; i < attributeNames.length; i++) {
				if (attributeNames[i].equals(attr.getId())) {
					attributeFields[i].setText(attr.getValue());
				}
			}
		}
	}

	@Override
	public void onConfirm() {
		handler.setSender(senderField.getText().toString());
		handler.setProperty(propertyField.getText().toString());
		handler.setOperation(operationField.getText().toString());
		handler.setValueOperator("not".equals(operatorSpinner.getSelectedItem()) ? "not" : null);
		// An empty value matches every value of the event
		handler.setValue(valueField.length() > 0 ? valueField.getText().toString() : "#null");
		ArrayList<EventHandler.Attribute> attributes = new ArrayList<EventHandler.Attribute>();
		for (int i = 0; i < attributeNames.length; i++) {
			if (attributeFields[i].length() > 0) {
				attributes.add(handler.createAttribute(attributeNames[i], attributeFields[i].getText().toString()));
			}
		}
		handler.setAttributes(attributes.toArray(new EventHandler.Attribute[attributes.size()]));
	}

	@Override
	public boolean close() {
		return senderField.length() > 0 && propertyField.length() > 0;
	}

	@Override
	public Object getModel() {
		return handler;
	}

	@Override
	public SetupMode getEditState() {
		return editState;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}
}
