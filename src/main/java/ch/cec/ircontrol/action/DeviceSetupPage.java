/*
 * Edits a BluesoundAction through a form with a system field, an optional device field, an
 * operation field and a list panel of extra name/value parameters. bind builds the fields and the
 * panel, populate fills them from the action, and onConfirm rebuilds the action's parameters from
 * scratch. System and device are stored as parameters named system and device, and populate keeps
 * those two out of the list so that onConfirm does not add them twice. Add, edit and delete act
 * only on the list adapter; the action sees those changes only when onConfirm runs.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;

import java.util.ArrayList;

public class DeviceSetupPage extends ActionEditor
{
  /**
   * Backs the Values panel and is the list onConfirm copies the extra parameters from.
   */
  private SelectableArrayAdapter<BluesoundAction.Parameter> attributeList;
  private BluesoundAction         settings;
  private EditText                systemEdit;
  private EditText                deviceEdit;
  private EditText                operationEdit;

  public DeviceSetupPage(BluesoundAction settings)
  {
    super(settings);
    this.settings = settings;
  }

  public String getLabel(int fieldId)
  {
    if (fieldId == 1)
    {
      this.settings.getParameterValue("device");
    }
    if (fieldId == 1)
    {
      return this.settings.getOperation();
    }

    return super.getLabel(fieldId);
  }

  public void onConfirm()
  {
    super.onConfirm();
    // The system is kept both as the action's system and as a parameter named system.
    this.settings.setSystem(this.systemEdit.getText().toString());
    // Clearing first means parameters deleted from the list, and a device field that was emptied,
    // drop out of the action.
    this.settings.clearParameters();
    this.settings.addParameter("system", this.systemEdit.getText().toString());
    // An empty device field adds no device parameter; with system "s1", no device and one list
    // item a=1, the parameters become system=s1 and a=1.
    if (this.deviceEdit.getText().length() > 0)
    {
      this.settings.addParameter("device", this.deviceEdit.getText().toString());
    }
    this.settings.setOperation(this.operationEdit.getText().toString());
    // List items follow system and device, in adapter order.
    for (int i = 0; i < this.attributeList.getCount(); i++)
    {
      BluesoundAction.Parameter item = this.attributeList.getItem(i);
      this.settings.addParameter(item.getName(), item.getValue());
    }
  }

  public void populate()
  {
    super.populate();
    this.systemEdit.setText(this.settings.getSystem());
    this.deviceEdit.setText(this.settings.getParameterValue("device"));
    this.operationEdit.setText(this.settings.getOperation());
    BluesoundAction.Parameter[] params = this.settings.getParameters();
    ArrayList<BluesoundAction.Parameter> data = new ArrayList<>();
    for (BluesoundAction.Parameter value : params)
    {
      // device and system have their own fields, so they are kept out of the list.
      if ((!"device".equals(value.getName())) && (!"system".equals(value.getName())))
      {
        data.add(value);
      }
    }
    this.attributeList.addAll(data);
  }

  public void bind(FormBuilder builder)
  {
    builder.addLabel("Bluesound System");
    this.systemEdit = builder.addEditText(FormBuilder.FieldType.text);
    builder.setFieldBackground(this.systemEdit, true);
    ImageButton button = builder.addImageButton();
    builder.newRow();
    button.setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select Bluesound System", ch.cec.ircontrol.widget.DisplayScaler.scaleValue(350), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(250))
        {
          public void onConfirm()
          {
            super.onConfirm();
            // The picker is filled with gateways, so the selection is cast to Gateway and its
            // gateway id becomes the system text.
            Gateway value = (Gateway)this.getSelectedValue();
            DeviceSetupPage.this.systemEdit.setText(value.getGatewayId());
          }
        };
        dialog.showDialog();
        dialog.addItems(ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class));
      }
    });
    builder.addLabel("Bluesound Device");
    this.deviceEdit = builder.addEditText(FormBuilder.FieldType.text);
    ImageButton button1 = builder.addImageButton();
    builder.newRow();
    button1.setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        // Devices can be picked only once the system field names a BluesoundSystem; otherwise the
        // click does nothing.
        BluesoundSystem system = SetupDataManager.getInstance().findGatewayOfType(DeviceSetupPage.this.systemEdit.getText().toString(), BluesoundSystem.class);
        if (system != null)
        {
          ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select Bluesound Device", ch.cec.ircontrol.widget.DisplayScaler.scaleValue(350), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(250))
          {
            public void onConfirm()
            {
              super.onConfirm();
              Gateway value = (Gateway)this.getSelectedValue();
              DeviceSetupPage.this.deviceEdit.setText(value.getGatewayId());
            }
          };
          dialog.showDialog();
          // Each id in the system's getDeviceIds() array is resolved to a BluesoundGateway. An id that
          // does not resolve is left out of the array passed to the dialog.
          ArrayList<BluesoundGateway> found = new ArrayList<>();
          for (int i = 0; i < system.getDeviceIds().length; i++)
          {
            BluesoundGateway gw = SetupDataManager.getInstance().findGatewayOfType((system.getDeviceIds()[i]), BluesoundGateway.class);
            if (gw != null)
            {
              found.add(gw);
            }
          }
          BluesoundGateway[] gateways = found.toArray(new BluesoundGateway[0]);
          dialog.addItems(gateways);
        }
      }
    });
    builder.addLabel("Operation");
    this.operationEdit = builder.addEditText(FormBuilder.FieldType.text);
    builder.setFieldBackground(this.systemEdit, true);
    builder.newRow();
    final SelectionPanel panel = new SelectionPanel("Values")
    {
      public void onItemSelected(Object item)
      {
        super.onItemSelected(item);
        // Each selection event enables edit and delete only when the item is non-null, so their
        // handlers below work on a selected parameter.
        this.getEditButton().setEnabled(item != null);
        this.getDeleteButton().setEnabled(item != null);
      }
    };
    panel.buildWithMargins(builder.getContainer(), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(150), builder.getTopOffset(), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(320),
        ch.cec.ircontrol.widget.DisplayScaler.scaleValue(150), true);
    // Each row shows the parameter name and value as two black text views inside a RelativeLayout.
    this.attributeList = new SelectableArrayAdapter<BluesoundAction.Parameter>(builder.getContainer().getContext(), R.drawable.listitem)
    {
      public View createView(int position, ViewGroup parent)
      {
        BluesoundAction.Parameter item = this.getItem(position);
        RelativeLayout container = new RelativeLayout(parent.getContext());
        // -1 is MATCH_PARENT for the width; each row is 40 scaled pixels high.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, ch.cec.ircontrol.widget.DisplayScaler.scaleValue(40));
        container.setLayoutParams(params);
        TextView name = new TextView(container.getContext());
        name.setText(item.getName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat(18));
        name.setTextColor(Color.BLACK);
        // -2 is WRAP_CONTENT for both dimensions.
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(-2, -2);
        lparam.setMargins(ch.cec.ircontrol.widget.DisplayScaler.scaleValue(6), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(3), 0, 0);
        name.setLayoutParams(lparam);
        container.addView(name);
        TextView value = new TextView(container.getContext());
        value.setText(item.getValue());
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat(18));
        value.setTextColor(Color.BLACK);
        lparam = new RelativeLayout.LayoutParams(-2, -2);
        // The value sits 120 scaled pixels from the left, so values line up in a second column
        // beside names placed at 6.
        lparam.setMargins(ch.cec.ircontrol.widget.DisplayScaler.scaleValue(120), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(3), 0, 0);
        value.setLayoutParams(lparam);
        container.addView(value);
        return container;
      }
    };
    panel.setItemAdapter(this.attributeList);
    panel.getAddButton().setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        // A null parameter opens the dialog in add mode.
        DeviceSetupPage.this.showAttributeDialog(activity, null);
      }
    });
    panel.getEditButton().setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        Activity activity = IRControlApplication.getCurrentActivity();
        // Passes the selected parameter, so the dialog edits that object in place.
        DeviceSetupPage.this.showAttributeDialog(activity, (BluesoundAction.Parameter) panel.getSelectedItem());
      }
    });
    panel.getDeleteButton().setOnClickListener(new DebouncedClickListener()
    {
      public void onSingleClick(View v)
      {
        // Removes the selected parameter from the list only; the action keeps it until onConfirm
        // rebuilds the parameters.
        DeviceSetupPage.this.attributeList.remove((BluesoundAction.Parameter) panel.getSelectedItem());
      }
    });
    // Moves the form's top offset below the panel so the base editor's rows, bound next, start
    // under it.
    builder.setTopOffset(builder.getTopOffset() + ch.cec.ircontrol.widget.DisplayScaler.scaleValue(170));
    super.bind(builder);
  }

  /**
   * Opens an id/value dialog that adds a new parameter to the list when given null and edits the
   * given parameter otherwise.
   */
  private void showAttributeDialog(Activity activity, final BluesoundAction.Parameter parameter)
  {
    DialogView dialog = new DialogView(activity, ch.cec.ircontrol.widget.DisplayScaler.scaleValue(200), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(220), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(500),
        ch.cec.ircontrol.widget.DisplayScaler.scaleValue(400))
    {
      private EditText idEdit;
      private EditText valueEdit;

      public void onConfirm()
      {
        if (parameter != null)
        {
          // Editing changes the parameter object the adapter already holds, so
          // notifyDataSetChanged is needed to redraw its row.
          parameter.setName(this.idEdit.getText().toString());
          parameter.setValue(this.valueEdit.getText().toString());
          DeviceSetupPage.this.attributeList.notifyDataSetChanged();
        } else
        {
          // The new parameter goes into the list only; the page's onConfirm later copies it into
          // the action.
          BluesoundAction.Parameter param = DeviceSetupPage.this.settings.newParameter(this.idEdit.getText().toString(), this.valueEdit.getText().toString());
          DeviceSetupPage.this.attributeList.add(param);
        }
        super.onConfirm();
      }

      public void fillContent(RelativeLayout content, Object data)
      {
        FormBuilder builder = new FormBuilder(content);
        builder.setStartOffset(ch.cec.ircontrol.widget.DisplayScaler.scaleValue(20));
        builder.setTopOffset(ch.cec.ircontrol.widget.DisplayScaler.scaleValue(30));
        builder.setColumnWidths(new int[]{ch.cec.ircontrol.widget.DisplayScaler.scaleValue(120), ch.cec.ircontrol.widget.DisplayScaler.scaleValue(250)});
        builder.addLabel("Property ID");
        this.idEdit = builder.addEditText(FormBuilder.FieldType.text);
        builder.setFieldBackground(this.idEdit, true);
        builder.newRow();
        builder.addLabel("Value");
        this.valueEdit = builder.addEditText(FormBuilder.FieldType.text);
        builder.setFieldBackground(this.valueEdit, true);
        if (parameter != null)
        {
          this.idEdit.setText(parameter.getName());
          this.valueEdit.setText(parameter.getValue());
        }
        builder.setValidatable(new Validatable()
        {
          public boolean isInputValid()
          {
            // Both id and value must be non-empty; id "volume" with an empty value keeps OK
            // disabled.
            return (idEdit.getText().length() > 0) && (valueEdit.getText().length() > 0);
          }
        });
        builder.setOnChangeListener(new FormBuilder.OnChangeListener()
        {
          public void onChange(Validatable object, boolean valid)
          {
            // The OK button follows the validity result on every change.
            getOkButton().setEnabled(valid);
          }
        });
      }
    };
    dialog.showDialog();
    // The title depends on the mode: Add Attribute for a null parameter, Edit Attribute otherwise.
    dialog.setTitle(parameter == null ? "Add Attribute" : "Edit Attribute");
  }
}
