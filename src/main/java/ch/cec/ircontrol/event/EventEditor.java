package ch.cec.ircontrol.event;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.EventWizardDialog;
import ch.cec.ircontrol.widget.WidgetProperty;

import java.util.ArrayList;

/**
 * Form editor for an EventHandler: sender, property, operation and value of the event, and the
 * values the handler sets on the attributes of its widget. The sender, property and value can be
 * typed or picked with the event wizard from what the system, the gateways, the devices and the
 * controls of the registry report.
 */
public class EventEditor implements EditableItem {
	/**
	 * The EventHandler edited by this form; onConfirm writes the fields back into it.
	 */
	private EventHandler handler;
	private SetupMode editState;
	private Registry registry;
	private EditText senderField;
	private EditText propertyField;
	private EditText operationField;
	private ComboBox operatorSpinner;
	private EditText valueField;
	/**
	 * Empty until bind finds an owner widget, so populate and onConfirm loop zero times when there
	 * is none.
	 */
	private String[] attributeNames = new String[0];
	private EditText[] attributeFields = new EditText[0];

	public EventEditor(EventHandler handler) {
		this.handler = handler;
	}

	/**
	 * The registry whose gateways and devices the event wizard offers as senders.
	 */
	public void bind(Registry registry) {
		this.registry = registry;
	}

	@Override
	public void bind(FormBuilder builder) {
		builder.addLabel("Sender");
		senderField = builder.addEditText(FieldType.text);
		builder.setFieldBackground(senderField, true);
		ImageButton wizardButton = builder.addImageButton();
		wizardButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				EventWizardDialog wizard = new EventWizardDialog(IRControlApplication.getCurrentActivity(), "Event Wizard",
						scaleValue(200), scaleValue(40)) {
					@Override
					public void close() {
						// A picked event fills sender, property and value; "#null" stands for any
						// value, which the empty value field means. A cancelled wizard has no value.
						PropertyDescriptor event = getEventDescriptor();
						if (event != null && getPropertyValue() != null) {
							senderField.setText(event.getKey());
							propertyField.setText(event.getDescription());
							valueField.setText("#null".equals(getPropertyValue()) ? "" : getPropertyValue());
						}
						super.close();
					}
				};
				wizard.setDeviceStore(registry);
				wizard.showDialog();
			}
		});
		builder.newRow();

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
			// Only attributes named in the owner's specs get a field. populate skips any other
			// attribute of the handler, and onConfirm replaces all attributes, so those others are
			// dropped.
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
	public void populate() {
		senderField.setText(handler.getSender() == null ? "" : handler.getSender());
		propertyField.setText(handler.getProperty() == null ? "" : handler.getProperty());
		operationField.setText(handler.getOperation() == null ? "" : handler.getOperation());
		// Any operator other than "not", including null, shows as "=".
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
		// "=" is stored as a null operator, so populate shows it as "=" again.
		handler.setValueOperator("not".equals(operatorSpinner.getSelectedItem()) ? "not" : null);
		// An empty value matches every value of the event
		handler.setValue(valueField.length() > 0 ? valueField.getText().toString() : "#null");
		ArrayList<EventHandler.Attribute> attributes = new ArrayList<EventHandler.Attribute>();
		for (int i = 0; i < attributeNames.length; i++) {
			// An empty field leaves its attribute out, so clearing a field removes that attribute
			// from the handler.
			if (attributeFields[i].length() > 0) {
				attributes.add(handler.createAttribute(attributeNames[i], attributeFields[i].getText().toString()));
			}
		}
		handler.setAttributes(attributes.toArray(new EventHandler.Attribute[attributes.size()]));
	}

	@Override
	public boolean isInputValid() {
		// Operation and value may stay empty; an empty value is stored as "#null".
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
