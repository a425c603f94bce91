package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;

/**
 * Base of the forms that edit one action. Subclasses add their fields in bind and then call
 * super.bind, which adds the trigger row. populate fills the form from the action, onConfirm
 * writes it back, isInputValid tells whether the form is valid.
 */
public class ActionEditor implements EditableItem {

	private Action action;
	private ComboBox trigger;
	private String initialTrigger;
	private SetupMode editState = SetupMode.edit;
	private Registry manager;

	public ActionEditor(Action action) {
		this.action = action;
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("Trigger");
		trigger = form.addSlider();
		form.setFieldBackground(trigger, true);
		form.newRow();
	}

	/**
	 * Shows the action's trigger, or the initial trigger for an action that has none yet.
	 */
	@Override
	public void populate() {
		String value = action.getTrigger();
		if (value == null || value.length() == 0) {
			value = initialTrigger;
		}
		// The trigger field exists only after bind; before it, populate leaves the trigger row
		// alone.
		if (value != null && trigger != null) {
			// A trigger the list lacks becomes the list's only item, so it can still be selected.
			if (trigger.indexOf(value) < 0) {
				trigger.setInput(new String[] { value });
			}
			trigger.setSelectedItem(value);
		}
	}

	/**
	 * The initial trigger is the name the widget shows for its tap, which the widgets run from the
	 * empty trigger: chosen for an action that had another, it is stored empty.
	 */
	@Override
	public void onConfirm() {
		if (trigger != null && trigger.getSelectedItem() != null) {
			String value = trigger.getSelectedItem().toString();
			// With initial trigger "Tap" and stored "Hold", picking "Tap" stores "". An action
			// already holding "Tap" keeps "Tap".
			action.setTrigger(value.equals(initialTrigger) && !value.equals(action.getTrigger()) ? "" : value);
		} else if (action.getTrigger() == null) {
			action.setTrigger(initialTrigger);
		}
	}

	@Override
	public boolean isInputValid() {
		return true;
	}

	/**
	 * The text of the given line in the action list; the base has none.
	 */
	public String getLabel(int row) {
		return "";
	}

	public Action getAction() {
		return action;
	}

	public ComboBox getTrigger() {
		return trigger;
	}

	public void setInitialTrigger(String initialTrigger) {
		this.initialTrigger = initialTrigger;
	}

	@Override
	public Object getModel() {
		return action;
	}

	@Override
	public SetupMode getEditState() {
		return editState;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}

	public void setManager(Registry manager) {
		this.manager = manager;
	}

	/**
	 * Falls back to the shared SetupDataManager when no registry was set.
	 */
	public Registry getManager() {
		if (manager == null) {
			return SetupDataManager.getInstance();
		}
		return manager;
	}
}
