/*
 * Setup control for a text label widget. It builds a form with text, dynamic text, font size, max
 * lines and alignment inputs, fills that form from the widget in populate, and writes the values
 * back in onConfirm. The form fields exist only after bind(FormBuilder) has created them on a form
 * whose label width is zero, so populate and onConfirm depend on that call coming first. onOpen
 * makes a new TextWidget with defaults, while bind with a widget adopts an existing TextWidget and
 * shows its dynamic value truncated.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertiesDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.TextWidget;

public class ToggleControlView extends BaseControl {

    /**
     * Form inputs created in bind(FormBuilder); they stay null when the form's label width is not
     * zero.
     */
    private EditText labelInput;
    private EditText dynamicInput;
    private ComboBox alignInput;
    private EditText fontSizeInput;
    private EditText maxLinesInput;

    public ToggleControlView(Context context, DisplayScaler scaler, ProgressTask progressTask) {
        super(context, scaler, progressTask);


    }

    private void configureDefaults() {
        getWidget().setText("Text Label");
        // The default size of 13 goes through the display scaler, so it follows the screen scale.
        int textSize = (int) DisplayScaler.toScaledFloat((13));
        getWidget().setTextSize(textSize);
        getWidget().setPadding(0, 0, 0, 0);
        getWidget().setBounds(0, 0, -1, -1);
        getWidget().setNoPadding(true);
    }

    @Override
    public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask progressTask) {
        // Copies are made through createControl, so a subclass that overrides that method also
        // controls what createCopy returns.
        return createControl(context, scaler, progressTask);
    }

    @Override
    public void onConfirm() {
        getWidget().setText(labelInput.getText().toString());
        getWidget().setDynamicText(dynamicInput.getText().toString());

        // An empty field leaves the widget's value unchanged; a non-empty one goes through
        // Integer.parseInt, which throws NumberFormatException for text that is not an int.
        if (fontSizeInput.getText().length() > 0) {
            getWidget().setTextSize(Integer.parseInt(fontSizeInput.getText().toString()));
        }

        if (maxLinesInput.getText().length() > 0) {
            getWidget().setMaxLines(Integer.parseInt(maxLinesInput.getText().toString()));
        }

        getWidget().setTextAlign(alignInput.getSelectedItem().toString());
        // refresh runs only after both the fields set here and the base properties have been
        // written.
        super.onConfirm();
        getWidget().refresh();

        // When the widget has a dynamic value, the truncated text is set from the raw input string
        // rather than from the stored value.
        if (!StringUtils.isEmpty(getWidget().getDynamicTextValue())) {
            getWidget().setTruncatedText(dynamicInput.getText().toString());
        }

    }

    @Override
    public void bind(FormBuilder form) {
        // Fields are built only when the label width is zero; otherwise only the base form is
        // added and the field references stay unset, so populate and onConfirm need a form that
        // passed this check.
        if (form.getLabelWidth() == 0) {
            form.addLabel("Text");
            labelInput = form.addTextInput("");

            form.newRow();
            form.addLabel("Dynamic Text");
            dynamicInput = form.addTextInput("");

            form.addImageButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    DynamicPropertiesDialog dialog = new DynamicPropertiesDialog() {
                        @Override
                        public void onClosed() {
                            super.onClosed();

                            // The selected property replaces the field text in its URI form.
                            DynamicProperty property = getSelected();
                            dynamicInput.setText(property.toUri());
                        }
                    };
                    dialog.show();
                    // The service and the current selection are set after show; the selection is
                    // seeded with a property parsed from the field's current text.
                    dialog.setService(getDeviceStore());
                    dialog.setSelected(new DynamicProperty(dynamicInput.getText().toString()));
                }
            });


            form.newRow();
            form.addLabel("Font size");
            fontSizeInput = form.addEditText(FormBuilder.FieldType.number);

            form.newRow();
            form.addLabel("max. Lines");
            maxLinesInput = form.addEditText(FormBuilder.FieldType.number);


            form.newRow();
            form.addLabel("Text Align");
            alignInput = form.addSlider();

            // The alignment combo offers the Alignment2 values; onConfirm stores the selected
            // item's toString().
            alignInput.setInput(Alignment2.values());


            form.newRow();
        }
        super.bind(form);
    }

    @Override
    public void init(DisplayScaler scaler, ProgressTask progressTask) {
        // getControlTypeText returns the same string that configureDefaults sets, so both init
        // paths start with identical text.
        getWidget().setText(getControlTypeText());
        getWidget().setPadding(0, 0, 0, 0);
        getWidget().setBounds(0, 0, -1, -1);
        getWidget().attach(scaler, progressTask, this, true);
    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
        super.bind(scaler, progressTask, widget);
        // Only TextWidget instances are adopted; getWidget casts to TextWidget, so any other type
        // would fail there.
        if (widget instanceof TextWidget) {
            setWidget(widget);
            getWidget().attach(scaler, progressTask, this);

            // A stored dynamic value is shown right away through setTruncatedText.
            if (!StringUtils.isEmpty(getWidget().getDynamicTextValue())) {
                getWidget().setTruncatedText(getWidget().getDynamicTextValue());
            }


        }
    }

    public ToggleControlView createControl(Context context, DisplayScaler scaler, ProgressTask progressTask) {
        return new ToggleControlView(context, scaler, progressTask);
    }

    @Override
    public void populate() {
        super.populate();
        labelInput.setText(getWidget().getText());
        dynamicInput.setText(getWidget().getDynamicTextValue());

        // Zero counts as unset for size and max lines, so the field stays empty and onConfirm then
        // leaves the value alone.
        if (getWidget().getTextSize() != 0) {
            fontSizeInput.setText(Integer.toString(getWidget().getTextSize()));
        }

        if (getWidget().getMaxLines() != 0) {
            maxLinesInput.setText(Integer.toString(getWidget().getMaxLines()));
        }

        // A null or empty alignment keeps the combo's current selection.
        if (getWidget().getTextAlign() != null && getWidget().getTextAlign().length() > 0) {
            alignInput.setSelectedItem(getWidget().getTextAlign());
        }
    }

    @Override
    public boolean isInputValid() {
        // The result equals the base result.
        boolean hasChanges = super.isInputValid();
        boolean ret = false;
        if (hasChanges) {
            ret = true;
        }
        return ret;
    }

    @Override
    public TextWidget getWidget() {
        return (TextWidget) super.getWidget();
    }

    @Override
    public AbstractWidget onOpen() {
        // Defaults are applied after setWidget because configureDefaults works through getWidget.
        TextWidget widget = new TextWidget();
        setWidget(widget);
        configureDefaults();
        return widget;
    }

    @Override
    public String getControlTypeText() {
        return "Text Label";
    }

    @Override
    public SizeMode[] getDimensionTypes() {
        return SizeMode.values();
    }

    // properties that can be edited for this control
    @Override
    public int getEnableState() {
        return xFlag | yFlag
                | rightFlag
                | bottomFlag
                | widthFlags
                | heightFlags
                | paddingFlag
                | hAlignFlag
                | vAlignFlag
                | styleFlag
                | bgColorFlag
                | colorFlag
                | visibleFlag
                | rotationFlag
               ;

    }

    @Override
    public Object getModel() {
        return getWidget();
    }
}
