/*
 * Opens a dialog right away to edit an existing directory entry, or to create one when the given
 * entry is null. The form has a name field and a picture field; the picture button opens a
 * category dialog whose selected file is written into the picture field. OK is enabled only while
 * both fields are non-empty. On confirm, an existing entry is updated in place, or a new one is
 * made through DeviceDirectory.createEntry; then onChannelSaved runs, and getChannel returns the
 * result.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * This class opens a dialog to change the channel entry.
 */

public class ChannelEditor
{

	/**
	 * Entry being edited; for a new channel it stays null until confirm creates it.
	 */
	private DirectoryEntry channel;
	private Activity activity;

	public ChannelEditor(Activity myparent, final DirectoryEntry mychannel)
	{
		activity = myparent;
		channel = mychannel;
		DialogView dialog = new DialogView(myparent, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500),
				DisplayScaler.scaleValue(300))
		{
			private EditText nameText;
			private EditText pictureText;

			@Override
			public void onConfirm()
			{
				// Existing entries are changed in place, so holders of that object see the new
				// name and picture.
				if (channel != null) {
					channel.setName(nameText.getText().toString());
					channel.setBitmap(pictureText.getText().toString());
				} else {
					channel = DeviceDirectory.createEntry(nameText.getText().toString(), pictureText.getText().toString());
				}
				onChannelSaved();
				super.onConfirm();
			}

			@Override
			public void fillContent(RelativeLayout layout, Object parent)
			{
				setTitle(mychannel != null ? "Edit Channel" : "Add Channel");

				FormBuilder buildform = new FormBuilder(layout, 3);
				buildform.setTopOffset(DisplayScaler.scaleValue(30));
				buildform.setStartOffset(DisplayScaler.scaleValue(13));
				// The third column, a scaled 50, holds the picture-chooser button next to the
				// picture field.
				int[] columnwidths = new int[] { DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(50) };
				buildform.setColumnWidths(columnwidths);
				buildform.addLabel("Name");
				nameText = buildform.addEditText(FieldType.text);
				buildform.setFieldBackground(nameText, true);
				buildform.newRow();
				buildform.addLabel("Picture");
				pictureText = buildform.addEditText(FieldType.text);
				buildform.setFieldBackground(pictureText, true);
				ImageButton imgbutton = buildform.addImageButton();
				imgbutton.setOnClickListener(new DebouncedClickListener()
				{
					@Override
					public void onSingleClick(View parent)
					{
						PictureCategoryDialog catdlg = new PictureCategoryDialog(activity, 300, 120)
						{

							@Override
							public void onConfirm()
							{
								// The chosen file replaces whatever path was typed in the picture
								// field.
								pictureText.setText(getSelectedFile());
								super.onConfirm();
							}
						};
						catdlg.showDialog();
					}
				});
				buildform.addValidatable(new Validatable()
				{
					@Override
					public boolean isInputValid()
					{
						// Both fields must hold at least one character; content is not checked
						// further.
						return nameText.getText().length() > 0 && pictureText.getText().length() > 0;
					}
				});
				buildform.setOnChangeListener(new OnChangeListener()
				{

					@Override
					public void onChange(Validatable validatable, boolean isvalid)
					{
						getOkButton().setEnabled(isvalid);
					}
				});
				// Existing values are filled in after the validation listener is set up.
				if (mychannel != null) {
					nameText.setText(mychannel.getName());
					pictureText.setText(mychannel.getBitmap());
				}
			}
		};
		dialog.showDialog();
	}

	/**
	 * Hook that runs after the entry is saved and before the dialog closes; it does nothing here.
	 */
	public void onChannelSaved()
	{};

	/**
	 * Returns the edited or newly created entry; for a new channel it stays null if the dialog was
	 * cancelled.
	 */
	public DirectoryEntry getChannel()
	{
		return channel;
	}
}
