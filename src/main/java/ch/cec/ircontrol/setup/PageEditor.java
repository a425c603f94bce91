/*
 * Form editor for a PageDefinition's name, file name, type, enabled flag and base size.
 * setEditState must run before bind, because create mode makes the file name editable and offers a
 * type selector, while other modes show the type as read-only text. bind creates the fields that
 * populate, isInputValid and onConfirm later use. onConfirm writes the values back and commits the
 * page, which notifies the page's listener.
 */
package ch.cec.ircontrol.setup;

import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

public class PageEditor implements EditableItem {
	private EditText nameField;
	private EditText fileNameField;
	private EditText pageTypeField;
	private ComboBox typeSpinner;
	private CheckableButton enabledCheck;
	private TextView pageTypeTitle;
	private TextView pageTypeLabel;
	private PageDefinition page;
	private FormBuilder formListener;
	private EditText heightField;
	private EditText widthField;
	private SetupMode editState;

	public PageEditor(PageDefinition page) {
		this.page = page;
	}

	/**
	 * Both size fields are parsed as integers; isInputValid checks only that they are not empty.
	 */
	@Override
	public void onConfirm() {
		String fileName = fileNameField.getText().toString();

		if (!fileName.endsWith(".xml")) {
			fileName = fileName + ".xml";
		}

		page.setName(nameField.getText().toString());
		page.setFileName(fileName);

		// The selector exists only in create mode, so a page that is being edited keeps its type.
		if (typeSpinner != null) {
			page.setType(typeSpinner.getSelectedItem().toString());
		}

		page.setEnabled(enabledCheck.isChecked());
		// Height is applied before width, so the width setter's view update sees both new values.
		page.setBasePageHeight(Integer.parseInt(heightField.getText().toString()));
		page.setBasePageWidth(Integer.parseInt(widthField.getText().toString()));

		page.commit();
	}

	@Override
	public void bind(FormBuilder form) {
		this.formListener = form;

		form.addLabel("Name");
		nameField = form.addTextInput("");
		form.setFieldBackground(nameField, true);
		form.newRow();

		form.addLabel("Filename");
		fileNameField = form.addTextInput("");

		// Only a new page may choose its file name; when editing, the field is read-only.
		if (SetupMode.create.equals(editState)) {
			form.setFieldBackground(fileNameField, true);
		} else {
			fileNameField.setEnabled(false);
		}

		form.newRow();

		if (SetupMode.create.equals(editState)) {
			pageTypeTitle = form.addLabel("Pagetype");
			typeSpinner = form.addSlider();
			typeSpinner.setInput(new PageType2[] { PageType2.Normal, PageType2.View, PageType2.Widget, PageType2.Notification });
			form.newRow();

			// Normal is selected before the listener is registered, so the listener does not run
			// while the Enabled box and size fields below are still unset.
			typeSpinner.setSelectedItem(PageType2.Normal);

			// Each choice presets the base size. Notification enables the Enabled box and uses a
			// 400dp width with the platform's large-icon height. Widget uses 432dp plus 20 pixels
			// by 330dp, View clears both fields, and any other choice uses the screen size and
			// unchecks Enabled.
			typeSpinner.addSelectionListener(new ComboBox.SelectionListener() {
				@Override
				public void onSelectionChanged(Object currentObject, int currentIndex) {
					PageType2 selectItem = (PageType2) typeSpinner.getSelectedItem();

					if (PageType2.Notification.equals(selectItem)) {
						enabledCheck.setEnabled(true);

						widthField.setText(Integer.toString((int) DisplayScaler.dpToPx(400)));
						heightField.setText(Integer.toString((int) IRControlApplication.getInstance().getResources().getDimension(android.R.dimen.notification_large_icon_height)));
					} else if (PageType2.Widget.equals(selectItem)) {
						enabledCheck.setEnabled(false);
						enabledCheck.setChecked(false);
						widthField.setText(Integer.toString((int) DisplayScaler.dpToPx(432) + 20));
						heightField.setText(Integer.toString((int) DisplayScaler.dpToPx(330)));
					} else if (PageType2.View.equals(selectItem)) {
						enabledCheck.setEnabled(false);
						enabledCheck.setChecked(false);

						widthField.setText("");
						heightField.setText("");
					} else {
						enabledCheck.setEnabled(false);
						enabledCheck.setChecked(false);

						widthField.setText(Integer.toString(DisplayScaler.getScreenWidth()));
						heightField.setText(Integer.toString(DisplayScaler.getScreenHeight()));

					}

				}
			});
		} else {
			pageTypeLabel = form.addLabel("Pagetype");
			pageTypeField = form.addTextInput("");
			pageTypeField.setEnabled(false);
			form.newRow();
		}

		form.addLabel("Enabled");
		enabledCheck = form.addCheckBox();
		// Only the Notification choice, or a Notification type shown in populate, makes this box
		// editable.
		enabledCheck.setEnabled(false);
		form.newRow();

		form.addLabel("Base Width");
		widthField = form.addEditText(FormBuilder.FieldType.number);
		form.setFieldBackground(widthField, true);
		form.newRow();

		form.addLabel("Base Height");
		heightField = form.addEditText(FormBuilder.FieldType.number);
		form.setFieldBackground(heightField, true);
		form.newRow();

		// Screen size is the starting value; populate replaces it with the page's stored size.
		widthField.setText(Integer.toString(DisplayScaler.getScreenWidth()));
		heightField.setText(Integer.toString(DisplayScaler.getScreenHeight()));
	}

	@Override
	public void populate() {
		// Fills the fields from the page. In create mode the selector is set by enum name, so a
		// stored label such as "Page" fails valueOf and leaves the selection unchanged.
		nameField.setText(page.getName());
		fileNameField.setText(page.getFileName());

		if (pageTypeField != null && page.getType() != null) {
			pageTypeField.setText(page.getType());
		}

		if (typeSpinner != null && !StringUtils.isEmpty(page.getType())) {
			try {
				PageType2 pageType = PageType2.valueOf(page.getType());
				typeSpinner.setSelectedItem(pageType);
			} catch (Exception e) {
				// not a known page type name
			}
		}

		enabledCheck.setChecked(page.isEnabled());

		// In create mode pageTypeField is null, so this step disables and unchecks Enabled
		// whatever the stored type.
		if (pageTypeField != null && PageType2.Notification.name().equals(pageTypeField.getText().toString())) {
			enabledCheck.setEnabled(true);
		} else {
			enabledCheck.setEnabled(false);
			enabledCheck.setChecked(false);
		}
		
		widthField.setText(Integer.toString(page.getBasePageWidth()));
		heightField.setText(Integer.toString(page.getBasePageHeight()));
	}

	@Override
	public boolean isInputValid() {
		// Rejects empty name, file name or size fields. In create mode it also rejects a file name
		// that SetupDataManager already knows, checked both as typed and with ".xml" appended, so
		// "main" is refused when "main.xml" exists.
		if (nameField.getText().length() == 0) {
			return false;
		}

		if (fileNameField.getText().length() == 0) {
			return false;
		}

		if (heightField.getText().length() == 0) {
			return false;
		}

		if (widthField.getText().length() == 0) {
			return false;
		}
		
		if (SetupMode.create.equals(editState)) {
			if (SetupDataManager.getInstance().findSetup(fileNameField.getText().toString()) != null) {
				return false;
			}

			if (SetupDataManager.getInstance().findSetup(fileNameField.getText().toString() + ".xml") != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * typeSpinner exists only after bind in create mode, which this method needs.
	 */
	public void lockSize() {
		heightField.setBackgroundResource(R.drawable.simpleedit);
		heightField.setEnabled(false);

		widthField.setBackgroundResource(R.drawable.simpleedit);
		widthField.setEnabled(false);

		this.typeSpinner.setEnabled(false);
	}

	@Override
	public Object getModel() {
		return null;
	}

	public ComboBox getTypeSpinner() {
		return typeSpinner;
	}

	@Override
	public void setEditState(SetupMode setupMode) {
		this.editState = setupMode;
	}

	@Override
	public SetupMode getEditState() {
		return SetupMode.edit;
	}
}
