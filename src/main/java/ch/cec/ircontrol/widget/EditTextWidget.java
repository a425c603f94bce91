/*
 * A single-line text input widget is read from an XML node, written back to XML, and turned into
 * an Android EditText when it is attached to a layout. The constructor or copyFrom sets size,
 * enabled and focusable. attach builds the view and a TextWatcher that runs every "ontextchanged"
 * action on each edit. applyAttribute applies attribute changes on the UI thread. editText exists
 * only between attach and dispose, so setEnabled and the focus helpers need attach to have run
 * first.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.List;

import org.w3c.dom.Node;

public class EditTextWidget extends AbstractWidget implements EventListener {
	
	/**
	 * Created in attach and set to null in dispose; every method that touches it assumes attach
	 * has already run.
	 */
	private EditText editText;

	private TextWatcher textWatcher;

	/**
	 * Text size in unscaled units, 12 when the node has no value; attach scales it through
	 * DisplayScaler.
	 */
	private int size;

    /**
     * Kept as the raw node string; null means the node had no value, so toXml omits the element
     * and attach leaves the view's default.
     */
    private String enabled;

    private String focusable;
    
    /**
     * Used by duplicate, which fills the fields afterwards through copyFrom.
     */
    public EditTextWidget() {
    	
    }

	public EditTextWidget(AbstractWidget parentWidget, Node node) {
        super(parentWidget, node);
        size = XmlUtils.getInt(node, "size", Integer.valueOf(12));
        if (XmlUtils.hasValue(node, "enabled", String.class)) {
            enabled = XmlUtils.getString(node, "enabled");
        }
        if (XmlUtils.hasValue(node, "focusable", String.class)) {
            focusable = XmlUtils.getString(node, "focusable");
        }
    }

    /**
     * Sets both the normal and the touch-mode flag, whereas attach sets only the normal one.
     */
    private void setFocusableState(boolean focusable) {
    	editText.setFocusable(focusable);
    	editText.setFocusableInTouchMode(focusable);
    }

    /**
     * SHOW_FORCED opens the soft keyboard for the view's window even without a user request, then
     * focus moves to the field.
     */
    private void focusAndShowKeyboard() {
    	InputMethodManager imm = (InputMethodManager) IRControlApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        editText.requestFocus();
    }

    @Override
	public String resolveText(String offset) {
        // Lines end in "\n\r"; children are indented one tab deeper than the element, and style is
        // written only when it is non-empty.
        String xml = offset + "<EditText";
        if (getStyle() != null && getStyle().length() > 0)
            xml += " style=\"" + getStyle() + "\"";
        xml += ">\n\r";
        xml += toXml(offset + "\t");
        xml += serializeActions(offset + "\t");
        xml += serializeEvents(offset + "\t");
        xml += offset + "</EditText>\n\r";
		return xml;
	}

	@Override
	public void copyFrom(AbstractWidget o) {
		super.copyFrom(o);

		if (o instanceof EditTextWidget) {
			EditTextWidget copy = (EditTextWidget) o;
			// Values flow from the argument into this widget; duplicate relies on that by calling
			// copyFrom on the new instance with this as the argument.
			size = copy.size;
            enabled = copy.enabled;
            focusable = copy.focusable;
		}
	}

	@Override
	public void attach(DisplayScaler deviceItem, ProgressTask progress, RelativeLayout layout) {
        super.attach(deviceItem, progress, layout);

		final Activity activity = IRControlApplication.getCurrentActivity();
		editText = new android.support.v7.widget.AppCompatEditText(activity);
		
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The scaled value is applied as raw pixels, so 12 becomes whatever
		// DisplayScaler.toScaledFloat(12) returns for this display.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(size));
		editText.setSingleLine();
		applyLayout(editText);

		int colorValue = getColorValue();
		// A colour value of 0 counts as unset and falls back to black.
		if (colorValue != 0) {
			editText.setTextColor(colorValue); 
		} else {
			editText.setTextColor(Color.BLACK);
		}
		layout.addView(editText);

        // Only the exact string "false" disables the field; any other value keeps the default
        // enabled state.
        if ("false".equals(enabled)) {
            editText.setEnabled(false);
        }

        if ("true".equals(focusable)) {
            editText.setFocusable(true);
        } else if ("false".equals(focusable)) {
            editText.setFocusable(false);
        }
		
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Action[] actions = getActionsNamed("ontextchanged");
				for (Action action : actions) {
					
					if (action != null) {
						// Each action is copied so that the stored action keeps its "edit.text"
						// placeholder for later edits; with input "abc", the copy is sent with
						// value "abc".
						Action copyAction = action.copy();
						if (copyAction instanceof CommandAction) {
							CommandAction commandAction = (CommandAction) copyAction;
							// the placeholder "edit.text" is replaced by the current input
							if ("edit.text".equals(commandAction.getValue())) {
								commandAction.setValue(editText.getText().toString());
							}
						}
						runAction(copyAction);
					}
				}
			}
			
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		editText.addTextChangedListener(textWatcher);
	}

	/**
	 * The copy has no view yet, so it must be attached before setEnabled or attribute changes
	 * reach it.
	 */
	public EditTextWidget duplicate() {
		EditTextWidget copy = new EditTextWidget();
		copy.copyFrom(this);
		return copy;
	}

	@Override
	public String toXml(String offset) {
        String xml = super.toXml(offset);
		// Size is always written, even the default 12, while enabled and focusable appear only
		// when set.
		xml += offset + "<size>" + size + "</size>\n\r";
        if (enabled != null) {
            xml += offset + "<enabled>" + enabled + "</enabled>\n\r";
        }
        if (focusable != null) {
            xml += offset + "<focusable>" + focusable + "</focusable>\n\r";
        }
		return xml;
	}

	@Override
	public void refresh() {
	}
	
	@Override
	protected void applyAttribute(final Attribute value) {
		
		// The attribute change is posted through ThreadPool.executeOnUiThread rather than applied directly,
		// because it touches the view.
		ThreadPool.executeOnUiThread(new ValueTask<Attribute>(value) {

			@Override
			public void execute() {

				final Attribute get = getValue();
				// Boolean.parseBoolean makes anything but a case-insensitive "true" mean false;
				// "focus" acts only on the value "set", and unknown ids are ignored. These changes
				// affect only the view, not the enabled and focusable fields written by toXml.
				if ("enabled".equals(get.getId())) {
					
					setEnabled(Boolean.parseBoolean(get.getValue()));
					
				} else if ("focusable".equals(get.getId())) {

                    setFocusableState(Boolean.parseBoolean(get.getValue()));

                } else if ("text".equals(get.getId())) {
					
					editText.setText(get.getValue());
					
				} else if ("focus".equals(get.getId()) && "set".equals(get.getValue())) {

                    focusAndShowKeyboard();
                }
				

			}
		});
		

	}	

	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
	}

	@Override
	public Object clone() {
		EditTextWidget copy = duplicate();
		return copy;
	}


	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if (editText != null) {
			// The watcher is removed before the view reference is dropped, so later text changes
			// no longer run actions through this widget.
			editText.removeTextChangedListener(textWatcher);
			editText = null;
		}
	}
}
