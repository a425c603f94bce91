/*
 * Setup form for an Intertechno power device that adds a model section under the common UDP device
 * fields. When creating, bind offers a slider of all models; picking one instantiates that command
 * class and embeds its editor in a nested form laid out under the slider. When editing, the model
 * is fixed, shown by name, and its editor is embedded the same way. onConfirm and createTempDevice
 * pass the model editor's values into a model and hand it to the device, which regenerates its on,
 * off and reset sequences from it.
 */
package ch.cec.ircontrol.device;

import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.ir.commands.GroupCommand;
import ch.cec.ircontrol.ir.commands.GroupCommandEditor;
import ch.cec.ircontrol.ir.commands.IrCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommandEditor;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupMode;

public class IntertechnoPowerDeviceEditor extends UdpDeviceStep {

    private IntertechnoPowerDevice powerDevice;
    private ComboBox modelSelector;
    private EditText modelNameField;
    private RelativeLayout modelLayout;
    private IrCommand selectedModel;
    private EditableItem modelEditor;
    private String modelName;
    /**
     * The nested form for the current model editor; it is replaced each time the model changes.
     */
    private FormBuilder modelChooser;

    public IntertechnoPowerDeviceEditor(IntertechnoPowerDevice device) {
        super(device);
        powerDevice = device;
    }

    /**
     * Detaches the previous nested form first, so its change events stop reaching the outer form
     * once a new model is chosen. The new form uses three columns and copies the outer form's
     * start offset and column widths so the model fields line up with the fields above, and any
     * change in it refreshes the outer builder.
     */
    private void buildModelChooser(final FormBuilder builder) {
        if (modelChooser != null) {
            modelChooser.setOnChangeListener(null);
            modelChooser.setValidatable(null);
        }
        modelChooser = new FormBuilder(modelLayout, 3) {
            @Override
            protected void notifyChanged() {
                builder.refresh();
            }

        };
        modelChooser.setStartOffset(builder.getStartOffset());
        modelChooser.setColumnWidths(builder.getColumnWidths());
        modelEditor.bind(modelChooser);
        builder.refresh();
    }

    /**
     * The model editor confirms first so its values are in the model before setModel regenerates
     * the device's command sequences from it.
     */
    @Override
    public void onConfirm() {
        super.onConfirm();
        modelEditor.onConfirm();
        powerDevice.setModel(selectedModel);
        powerDevice.setModelType(modelName);
    }

    @Override
    public void bind(final FormBuilder builder) {
        super.bind(builder);
        builder.addLabel("Device model");
        // The slider is only offered when a device is created; when editing, the model can't be
        // changed and its name is shown read-only.
        if (getEditState() == SetupMode.create) {
            modelSelector = builder.addSlider();
            modelSelector.setInput(DeviceModels.getAllModels());
            builder.setFieldBackground(modelSelector, true);
            builder.newRow();
            // The model editor gets its own layout below the current row, pushed down by the top
            // offset plus one row spacing.
            modelLayout = new RelativeLayout(builder.getContainer().getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.setMargins(0, builder.getTopOffset() + builder.getRowSpacing(), 0, 0);
            modelLayout.setLayoutParams(layoutParams);
            modelLayout.setPadding(0, 0, 0, 0);
            builder.getContainer().addView(modelLayout);
            modelSelector.addSelectionListener(new ComboBox.SelectionListener() {

                @Override
                public void onSelectionChanged(Object selected, int selectedIndex) {
                    modelLayout.removeAllViews();
                    DeviceModels.ModelInfo modelInfo = (DeviceModels.ModelInfo) selected;
                    modelName = modelInfo.getName();
                    try {
                        // Needs a public no-argument constructor on the command class; any failure
                        // here is only logged.
                        selectedModel = (IrCommand) modelInfo.getModelClass().newInstance();
                        modelEditor = selectedModel.getEditItem();
                        buildModelChooser(builder);
                        return;
                    } catch (Exception ex) {
                        Log.logErrorWithCause("Error while crateing IT Deivce ", LogCategory.GATEWAYCOMM, ex);
                    }
                }
            });
        } else {
            modelNameField = builder.addEditText(FormBuilder.FieldType.text);
            modelNameField.setEnabled(false);
            builder.newRow();
            modelLayout = new RelativeLayout(builder.getContainer().getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.setMargins(0, builder.getTopOffset() + builder.getRowSpacing(), 0, 0);
            modelLayout.setPadding(0, 0, 0, 0);
            modelLayout.setLayoutParams(layoutParams);
            builder.getContainer().addView(modelLayout);
            modelEditor = powerDevice.getModel().getEditItem();
            buildModelChooser(builder);
        }
    }

    /**
     * Reads modelNameField, which only the edit branch of bind creates, so this runs when editing
     * an existing device after bind. The name comes from DeviceModels by the model's class, so a
     * device read with type ITLR-7000 shows ITR-7000.
     */
    @Override
    public void populate() {
        super.populate();
        modelName = DeviceModels.getModelInfo(powerDevice.getModel().getClass()).getName();
        modelNameField.setText(modelName);
        selectedModel = powerDevice.getModel();
        modelEditor.populate();
    }

    /**
     * The form stays invalid until a model is chosen and its editor exists and accepts its input;
     * only then are the common fields checked. Any exception counts as invalid.
     */
    @Override
    public boolean isInputValid() {
        try {
            if (selectedModel != null) {
                if (modelEditor == null)
                    return false;
                if (!modelEditor.isInputValid())
                    return false;
                return super.isInputValid();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both factory methods build a fresh device from the form without touching the edited one.
     */
    @Override
    public Device2 createDevice() {
        return createTempDevice();
    }

    @Override
    public UdpDeviceGateway createGateway() {
        return createTempDevice();
    }

    /**
     * Creates a new model of the same class instead of reusing selectedModel, so the edited model
     * is left untouched. The form's values reach the copy through bind for a selector editor and
     * saveTo for a group editor; any other editor leaves the copy as constructed. Returns null if
     * any step throws.
     */
    public IntertechnoPowerDevice createTempDevice() {
        try {
            IntertechnoPowerDevice device = new IntertechnoPowerDevice();
            IrCommand mod = (IrCommand) selectedModel.getClass().newInstance();
            if (modelEditor instanceof SelectorCommandEditor) {
                ((SelectorCommandEditor) modelEditor).bind((SelectorCommand) mod);
            } else if (modelEditor instanceof GroupCommandEditor) {
                ((GroupCommandEditor) modelEditor).saveTo((GroupCommand) mod);
            }
            device.setModel(mod);
            device.setGatewayId(getCallback().getGatewayId());
            return device;
        } catch (Exception ex) {
            Log.logErrorWithCause("Error while creating temp ITPowerDevice", LogCategory.GATEWAYCOMM, ex);
        }
        return null;
    }

}
