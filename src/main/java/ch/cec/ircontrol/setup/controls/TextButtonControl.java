/*
 * Builds the setup form and the designer placeholder for a text button widget. onOpen creates a
 * widget with scaled size and font defaults. bind adds text, dynamic text, font size and alignment
 * fields when the builder's label width is zero, populate fills them from the widget, and
 * onConfirm writes them back before the shared properties are applied and the widget is refreshed.
 * A dialog lists the device store's dynamic properties and puts the chosen property's URI into the
 * dynamic text field.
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
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.TextButtonWidget;

/**
 * Configure a text button
 */
public class TextButtonControl extends BaseControl {
	
	private EditText textInput;
	private EditText dynamicTextInput;
	private ComboBox alignInput;
	private EditText fontSizeInput;
	
	public TextButtonControl(Context context, DisplayScaler gc,
			ProgressTask buildCtx) {
		super(context, gc, buildCtx);
	}
	
	/**
	 * A new widget is 120 by 80 scaled pixels with no padding and a font size scaled from 9.
	 */
	private void setupDefaults() {
		getWidget().setWidth(DisplayScaler.scaleValue(120));
		getWidget().setHeight(DisplayScaler.scaleValue(80));
		getWidget().setNoPadding(true);
		// Scaled default font size; onConfirm falls back to a fixed 14 when the field is empty.
		int defaultFontSize = (int)DisplayScaler.toScaledFloat(9);
		getWidget().setTextSize(defaultFontSize);
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler gc,
			ProgressTask buildCtx) {
		// Goes through the public createControl, which a subclass can override to return its own
		// type.
		return createControl(context, gc, buildCtx);
	}

	@Override
	public void onConfirm() {
		// The widget fields are set before super.onConfirm, which then applies the shared
		// properties.
		getWidget().setTextAlign(alignInput.getSelectedItem().toString());
		getWidget().setText(textInput.getText().toString());
		getWidget().setDynamicText(dynamicTextInput.getText().toString());
		// An empty field gives 14; "12" gives 12 through parseInt.
		if(fontSizeInput.getText().length() > 0) 
			getWidget().setTextSize(Integer.parseInt(fontSizeInput.getText().toString()));
		else 
			getWidget().setTextSize(14);
		super.onConfirm();
		getWidget().refresh();
	}
	
	@Override
	public void bind(FormBuilder builder) {
		// The specific fields are added only for zero label width; super.bind runs in both cases,
		// so these fields sit above the shared ones.
		if(builder.getLabelWidth() == 0) {
			builder.addLabel("Text");
			
			textInput = builder.addTextInput("");	
			builder.setFieldBackground(textInput, true);
			builder.newRow();	
			
			builder.addLabel("Dynamic Text");			
			dynamicTextInput = builder.addTextInput("");
			
			builder.addImageButton().setOnClickListener(new DebouncedClickListener() {
				
				@Override
				public void onSingleClick(View v) {
					// When the dialog closes, the selected property's URI is written into the
					// dynamic text field; the current field text is wrapped as a DynamicProperty
					// to preselect it.
					DynamicPropertiesDialog dynDialog = new DynamicPropertiesDialog() {
						@Override
						public void onClosed() {
							super.onClosed();
							DynamicProperty property = getSelected();
							dynamicTextInput.setText(property.toUri());
						}
					};

					dynDialog.show();
					dynDialog.setService(getDeviceStore());
					dynDialog.setSelected(new DynamicProperty(dynamicTextInput.getText().toString()));
				}
			});

			
			builder.newRow();
			builder.addLabel("Font size");
			fontSizeInput = builder.addEditText(FormBuilder.FieldType.number);
			
			builder.newRow();
			builder.addLabel("Text Align");
			alignInput = builder.addSlider();						
			// onConfirm stores the selected alignment as its toString text, and populate selects
			// it by that stored text.
			alignInput.setInput(Alignment2.values());
			builder.newRow();
		}
		super.bind(builder);
	}

	@Override
	public void init(DisplayScaler gc, ProgressTask buildCtx) {
		
		// The designer placeholder shows the control type text on silver with zero padding and 160
		// by 90 dp bounds.
		getWidget().setText(getControlTypeText());
		getWidget().setBgColor("silver");
		getWidget().setPadding(0, 0, 0, 0);
		getWidget().setBounds(0, 0, dp(160), dp(90));
		getWidget().attach(gc, buildCtx, this);
	}
		
	@Override
	public void bind(DisplayScaler gc, ProgressTask buildCtx,
			AbstractWidget model) {
		
		// The widget is set and attached before the base bind, the reverse of the tab control's
		// order.
		if(model instanceof TextButtonWidget) {
			setWidget(model);
			getWidget().attach(gc, buildCtx, this);
		}
		super.bind(gc, buildCtx, model);
	}

	public TextButtonControl createControl(Context context, DisplayScaler gc,
			ProgressTask buildCtx) {
		return new TextButtonControl(context, gc, buildCtx);
	}
	
	@Override
	public void populate() {
		
		super.populate();
		textInput.setText(getWidget().getText());
		dynamicTextInput.setText(getWidget().getDynamicText());
		// Shows the stored size, so confirming without a change writes the same value back.
		fontSizeInput.setText(Integer.toString(getWidget().getTextSize()));
		// A null or empty stored alignment leaves the slider on its current item.
		if(getWidget().getTextAlign() != null && getWidget().getTextAlign().length() > 0) {
			alignInput.setSelectedItem(getWidget().getTextAlign());
		}
	}

	@Override
	public AbstractWidget onOpen() {
		TextButtonWidget widget = new TextButtonWidget();
		setWidget(widget);
		setupDefaults();
		return widget;
	}

	@Override
	public String getControlTypeText() {
		return "Text Button";
	}
	
	@Override
	public SizeMode[] getDimensionTypes() {
		// Every SizeMode is offered for width and height.
		return SizeMode.values();
	}

	@Override
	public int getEnableState() {
				
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | paddingFlag | hAlignFlag | vAlignFlag | styleFlag | bgColorFlag | colorFlag | visibleFlag | enabledFlag | rotationFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}
	
	@Override
	public TextButtonWidget getWidget() {
		return (TextButtonWidget)super.getWidget();
	}
}
