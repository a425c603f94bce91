/*
 * Builds the edit form for a gateway: one ID field, plus an optional warning icon and text.
 * setEditState has to come before bind, because bind enables the field only when a gateway is
 * being created. bind has to come before populate, onConfirm or isInputValid, since it creates the
 * field they use. onConfirm writes the edited text back through setId.
 */
package ch.cec.ircontrol.gateway;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class GatewayEditor implements EditableItem {
	
	/**
	 * Null until bind runs.
	 */
	private EditText idField;
	/**
	 * Stays null unless addWarningView is called, and showWarning and hideWarning then do nothing.
	 */
	private TextView warningText;
	private ImageView warningIcon;
	protected SetupMode editState;
	private Gateway gateway;

	public GatewayEditor(Gateway gateway) {
		this.gateway = gateway;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}

	@Override
	public void populate() {
		idField.setText(gateway.getGatewayId());
	}

	@Override
	public void onConfirm() {
		gateway.setId(idField.getText().toString());
	}

	@Override
	public Object getModel() {
		return gateway;
	}
	
	@Override
	public void bind(FormBuilder formBuilder) {
		formBuilder.addLabel("ID");
		idField = formBuilder.addEditText(FormBuilder.FieldType.id);

		// The id can only be typed in while a gateway is being created; in any other mode the
		// field is disabled.
		if(editState != SetupMode.create)
			idField.setEnabled(false);
		else
			formBuilder.setFieldBackground(idField, true);
		formBuilder.newRow();
	}

	/**
	 * Outside create mode the id can't change, so it always passes. In create mode it passes only
	 * when the id is non-empty and no gateway with that id is found.
	 */
	@Override
	public boolean isInputValid() {
		if(editState != SetupMode.create) {
			return true;
		}
		if(idField.length() > 0) {
			Gateway foundGateway = SetupDataManager.getInstance().findGatewayOfType(idField.getText().toString(), Gateway.class);
			if(foundGateway == null || foundGateway.equals(this)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public SetupMode getEditState() {
		return editState;
	}
	
	public void showWarning(String message) {
		if(warningIcon != null && warningText != null) {
			warningIcon.setVisibility(View.VISIBLE);
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(message);
		}
	}
	
	public void hideWarning() {
		if(warningIcon != null && warningText != null) {
			warningIcon.setVisibility(View.INVISIBLE);
			warningText.setVisibility(View.INVISIBLE);
		}
	}
	
	public void addWarningView(FormBuilder formBuilder) {
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));
		
		warningIcon = new ImageView(formBuilder.getContainer().getContext());
		warningIcon.setBackgroundResource(R.drawable.warning);
		// The icon is scaled to 45 units and the text gets a left margin of 70 scaled units, which
		// places the text to the right of the icon on the same row.
		RelativeLayout.LayoutParams warningIconLayout = formBuilder.createLayoutParams(0, 0);
		warningIconLayout.width = DisplayScaler.scaleValue(45);
		warningIconLayout.height = DisplayScaler.scaleValue(45);
		warningIcon.setLayoutParams(warningIconLayout);
		formBuilder.getContainer().addView(warningIcon);
		warningIcon.setVisibility(View.INVISIBLE);
		
		warningText = formBuilder.addLabel("");
		RelativeLayout.LayoutParams warningTextLayout = formBuilder.createLayoutParams(0, 0);
		warningTextLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		warningTextLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		warningTextLayout.leftMargin = DisplayScaler.scaleValue(70);
		// Adds 10 unscaled pixels on top of whatever top margin createLayoutParams returned.
		warningTextLayout.topMargin += 10;
		warningText.setLayoutParams(warningTextLayout);
		warningText.setVisibility(View.INVISIBLE);
		formBuilder.newRow();
	}
	
	public Object getExtraModel() {
		return null;
	}
	
	/**
	 * The ID field, which names the gateway.
	 */
	public EditText getNameField() {
		return idField;
	}

	public Gateway getGateway() {
		return gateway;
	}
	
}
