/*
 * Builds the form that edits one ColorAction: device and command fields with picker buttons, a
 * state slider over every PowerState value, and a color field with a color picker. bind must run
 * first to create the fields; populate then copies the action's values into them and onConfirm
 * writes them back. Text changes in the command and color fields call updateEnabledState, which
 * locks the state and color inputs while the command is getstate. The device picker lists only
 * MyStromBulbDevice, MyStromBulbGroupDevice and OpenHabDevice entries.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;

public class ColorActionEditor extends ActionEditor implements HasDeviceField
{
  private ColorAction action;
  private EditText    deviceEdit;
  private EditText    commandEdit;
  private ComboBox    stateSpinner;
  private EditText    colorEdit;
  /**
   * Set while updateEnabledState runs, because clearing colorEdit there fires the color watcher
   * again.
   */
  private boolean     busy = false;

  public ColorActionEditor(ColorAction action)
  {
    super(action);
    this.action = action;
  }

  private void updateEnabledState()
  {
    // guards against re-entry while the fields are changed from here
    if (busy)
    {
      return;
    }
    this.busy = true;
    // For the getstate command the state is reset to not_set and the color emptied before both
    // inputs are locked, so onConfirm then stores not_set and an empty color.
    if ("getstate".equals(this.commandEdit.getText().toString()))
    {
      this.stateSpinner.setSelectedItem(PowerState.not_set);
      this.stateSpinner.setEnabled(false);
      this.colorEdit.setText("");
      this.colorEdit.setEnabled(false);
    }
    else if (this.colorEdit.getText().length() <= 0)
    {
      this.stateSpinner.setEnabled(true);
      this.colorEdit.setEnabled(true);
    }
    this.busy = false;
  }

  public EditText getDeviceField()
  {
    return this.deviceEdit;
  }

  /**
   * Positions 0 to 2 give device, command and the state's label, anything else goes to the base
   * editor; position 2 calls getLabel on the state, so it needs a non-null state.
   */
  public String getLabel(int position)
  {
    if (position == 0)
    {
      return this.action.getDevice();
    }
    if (position == 1)
    {
      return this.action.getCommand();
    }
    if (position == 2)
    {
      return this.action.getState().getLabel();
    }
    return super.getLabel(position);
  }

  public void onConfirm()
  {
    super.onConfirm();
    // An empty device or command field keeps the action's previous value instead of clearing it.
    if ((this.deviceEdit.getText() != null) && (this.deviceEdit.getText().length() > 0))
    {
      this.action.setDevice(this.deviceEdit.getText().toString());
    }
    if ((this.commandEdit.getText() != null) && (this.commandEdit.getText().length() > 0))
    {
      this.action.setCommand(this.commandEdit.getText().toString());
    }
    // State and color are always written; an empty color is stored as an empty string, which
    // innerXml then leaves out.
    this.action.setState((PowerState) this.stateSpinner.getSelectedItem());
    this.action.setColor(this.colorEdit.getText().toString());
  }

  public void populate()
  {
    super.populate();
    // Null or empty device and command values, and a null color, leave the matching field as it
    // is.
    if ((this.action.getDevice() != null) && (this.action.getDevice().length() > 0))
    {
      this.deviceEdit.setText(this.action.getDevice());
    }
    if ((this.action.getCommand() != null) && (this.action.getCommand().length() > 0))
    {
      this.commandEdit.setText(this.action.getCommand());
    }
    this.stateSpinner.setSelectedItem(this.action.getState());
    if (this.action.getColor() != null)
    {
      this.colorEdit.setText(this.action.getColor());
    }
  }

  public void bind(FormBuilder builder)
  {
    builder.addLabel("Device");
    this.deviceEdit = builder.addEditText(FormBuilder.FieldType.id);
    ImageButton button = builder.addImageButton();
    builder.setFieldBackground(this.deviceEdit, true);
    builder.newRow();
    button.setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        DeviceListDialog dialog = new DeviceListDialog(activity, ch.cec.ircontrol.widget.DisplayScaler.scaleValue(400), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(135))
        {
          public void onConfirm()
          {
            // The chosen device's gateway id becomes the device text, which is the string run2
            // later passes to findDevice.
            ColorActionEditor.this.deviceEdit.setText(this.getSelectedDevice().getGatewayId());
            super.onConfirm();
          }
        };
        dialog.setDeviceStore(ColorActionEditor.this.getManager());
        dialog.showDialog();
        // Only devices of these three classes are listed, and the list is loaded after the dialog
        // is shown.
        dialog.loadDevices(new Class[]{MyStromBulbDevice.class, MyStromBulbGroupDevice.class, OpenHabDevice.class});
      }
    });
    builder.addLabel("Command");
    this.commandEdit = builder.addEditText(FormBuilder.FieldType.id);
    builder.setFieldBackground(this.commandEdit, true);
    ImageButton button1 = builder.addImageButton();
    builder.newRow();
    this.commandEdit.addTextChangedListener(new TextWatcher()
    {
      public void onTextChanged(CharSequence seq, int start, int before, int count)
      {
        // Every text change in the command field re-checks for getstate.
        ColorActionEditor.this.updateEnabledState();
      }

      public void beforeTextChanged(CharSequence seq, int start, int before, int count)
      {
      }

      public void afterTextChanged(Editable seq)
      {
      }
    });
    button1.setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        // Looks up the typed device id; the picker with that device's commands opens only when a
        // Device2 with that id exists.
        Device2 dev = SetupDataManager.getInstance().findDeviceOfType(ColorActionEditor.this.deviceEdit.getText().toString(), Device2.class);
        if (dev != null)
        {
          Activity activity = IRControlApplication.getCurrentActivity();
          ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select Command", ch.cec.ircontrol.widget.DisplayScaler.scaleValue(400), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(135))
          {
            public void onConfirm()
            {
              ColorActionEditor.this.commandEdit.setText(this.getSelectedValue().toString());
              super.onConfirm();
            }
          };
          dialog.showDialog();
          dialog.addItems(dev.getCommands());
        }

        // Checked independently of the lookup above: an id ending in -selected or -all, such as
        // "lights-all", gets a picker whose only entry is setstate.
        if (ColorActionEditor.this.deviceEdit.getText().toString().endsWith("-selected") || ColorActionEditor.this.deviceEdit.getText().toString().endsWith("-all"))
        {
          Activity activity = IRControlApplication.getCurrentActivity();
          ValuePickerDialog dialog1 = new ValuePickerDialog(activity, "Select Command", ch.cec.ircontrol.widget.DisplayScaler.scaleValue(400), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(135))
          {
            public void onConfirm()
            {
              ColorActionEditor.this.commandEdit.setText(this.getSelectedValue().toString());
              super.onConfirm();
            }
          };
          dialog1.showDialog();
          dialog1.addItems(new Object[]{"setstate"});
        }
      }
    });
    builder.addLabel("State");
    this.stateSpinner = builder.addSlider();
    // The slider offers every PowerState value, including not_set.
    this.stateSpinner.setInput(PowerState.values());
    builder.newRow();
    builder.addLabel("Color");
    this.colorEdit = builder.addEditText(FormBuilder.FieldType.text);
    ImageButton button2 = builder.addImageButton();
    builder.newRow();
    this.colorEdit.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void afterTextChanged(Editable s)
      {
        // Runs after the color text changed, so typing or picking a color re-evaluates which
        // inputs are enabled.
        ColorActionEditor.this.updateEnabledState();
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
    button2.setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, ch.cec.ircontrol.widget.DisplayScaler.scaleValue(1000), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(170))
        {
          public void onConfirm()
          {
            super.onConfirm();
            ColorActionEditor.this.colorEdit.setText(this.getSelectedColor());
          }
        };
        // Opens the picker with the current color text as its starting value.
        dialog.showAsDialog(ColorActionEditor.this.colorEdit.getText().toString());
      }
    });
    // The base class rows are bound after this editor's rows.
    super.bind(builder);
  }

  public boolean isInputValid()
  {
    // Device and command must be non-empty before the base class checks run; the color is not
    // checked here.
    if (this.deviceEdit.getText().length() == 0)
    {
      return false;
    }
    if (this.commandEdit.getText().length() == 0)
    {
      return false;
    }
    if (this.stateSpinner == null)
    {
      return false;
    }
    return super.isInputValid();
  }
}
