package ch.cec.ircontrol.controls;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.ArrayList;

/**
 * Lays out a form in a RelativeLayout row by row: each add method puts its view into the next
 * column of the current row, at left = start offset + the widths of the columns before it and
 * top = top offset; newRow moves the top offset down by one row and starts again at the first
 * column.
 * <br/>
 * The form also tracks the validity of its input: every change of a field built here calls
 * notifyChanged, which asks the validatables (isInputValid) and tells the OnChangeListener, e.g. to
 * enable the OK button of the dialog only while the input is valid.
 * <br/>
 * The label width is not a size: the setup dialogs use it to tell an editor which part of its form
 * to build (0 for the control page, nonzero for the layout page or labelled rows).
 */
public class FormBuilder {

    /**
     * Kind of input of an edit field: text, id (letters, digits, '_', '-', '.', and the space
     * and '/' of command names such as "POWER TOGGLE" or "OPEN/CLOSE"), noteditable
     * (shown, not typed; set by the program), number, signednumber, floatnumber (signed decimal),
     * password, uppercase and ccf (Pronto hex codes, e.g. "0000 006C 0022").
     */
    public enum FieldType {
        text, number, id, noteditable, signednumber, floatnumber, password, uppercase, ccf
    }

    public interface OnChangeListener {
        /**
         * @param validatable the validatable that was asked, null if the form has none
         * @param valid       true if the input of the form is valid
         */
        void onChange(Validatable validatable, boolean valid);
    }

    private RelativeLayout container;
    private int[] columnWidths;
    private int column = 0;
    /**
     * With these defaults a row is 40 + 10 = 50 scaled high, and a default column field is 150 - 5
     * = 145 scaled wide.
     */
    private int startOffset = DisplayScaler.scaleValue(13);
    private int topOffset = DisplayScaler.scaleValue(13);
    private int itemHeight = DisplayScaler.scaleValue(40);
    private int rowGap = DisplayScaler.scaleValue(10);
    private int cellGap = DisplayScaler.scaleValue(5);
    private float textSize = DisplayScaler.toScaledFloat(18);
    private int labelWidth = 0;
    private ArrayList<Validatable> validatables = new ArrayList<Validatable>();
    private EditableItem editItem;
    private OnChangeListener onChangeListener;

    public FormBuilder(RelativeLayout container) {
        this(container, 2);
    }

    /**
     * The columns start equally wide (150 scaled) until setColumnWidths is called.
     */
    public FormBuilder(RelativeLayout container, int columns) {
        this.container = container;
        // The number of columns is fixed here unless setColumnWidths replaces the array.
        this.columnWidths = new int[columns];
        for (int i = 0; i < columns; i++) {
            this.columnWidths[i] = DisplayScaler.scaleValue(150);
        }
    }

    // ---------------------------------------------------------------
    // position
    // ---------------------------------------------------------------

    public void newRow() {
        // Example: top 13 after one row becomes 13 + 50 = 63 scaled.
        this.topOffset += getRowSpacing();
        this.column = 0;
    }

    /**
     * Leaves the current column empty.
     */
    public void nextColumn() {
        // There is no check against the number of columns.
        this.column++;
    }

    public void addVerticalSpace(int space) {
        this.topOffset += space;
    }

    /**
     * The left position of the current column.
     */
    public int getCurrentOffset() {
        int offset = startOffset;
        // Columns past the last add nothing. With widths {150, 150}, columns 2 and 3 both start at
        // start + 300.
        for (int i = 0; i < column && i < columnWidths.length; i++) {
            offset += columnWidths[i];
        }
        return offset;
    }

    /**
     * Layout parameters for the current cell, which is used up by this call. A left of 0 places
     * the view at the current column, any other left is the position in the container; a width of
     * 0 gives the width of the current column. The height is the item height.
     */
    public RelativeLayout.LayoutParams createLayoutParams(int left, int width) {
        // A left of 0 always means the current column, so position 0 in the container cannot be
        // asked for.
        int x = left != 0 ? left : getCurrentOffset();
        int w = width;
        if (w == 0) {
            // Past the last column the width is 0; Math.max keeps a column narrower than the gap
            // at 0.
            w = column < columnWidths.length ? Math.max(0, columnWidths[column] - cellGap) : 0;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, itemHeight);
        params.setMargins(x, topOffset, 0, 0);
        // The column is used up even when an explicit left is given.
        this.column++;
        return params;
    }

    // ---------------------------------------------------------------
    // fields
    // ---------------------------------------------------------------

    public TextView addLabel(String text) {
        return addLabel(text, 0, 0);
    }

    public TextView addLabel(String text, int left, int width) {
        TextView label = new TextView(container.getContext());
        label.setText(text);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setLayoutParams(createLayoutParams(left, width));
        container.addView(label);
        return label;
    }

    public EditText addEditText(FieldType type) {
        return addEditText(type, 0, 0);
    }

    public EditText addEditText(FieldType type, int left, int width) {
        return addField(type, left, width, null);
    }

    /**
     * A text field that starts with the given text.
     */
    public EditText addTextInput(String text) {
        return addField(FieldType.text, 0, 0, text);
    }

    private EditText addField(FieldType type, int left, int width, String text) {
        EditText field = new EditText(container.getContext());
        field.setSingleLine(true);
        field.setTextColor(Color.BLACK);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        field.setGravity(Gravity.CENTER_VERTICAL);
        // Set before applyInputType; setFieldBackground also sets the text padding.
        setFieldBackground(field, false);
        applyInputType(field, type);
        // Set before the watcher is added, so the starting text does not call notifyChanged. A
        // null text leaves the field empty.
        field.setText(text);
        field.setLayoutParams(createLayoutParams(left, width));
        container.addView(field);
        // Every later change, setText from populate included, refreshes the form's validity.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyChanged();
            }
        });
        return field;
    }

    /**
     * Sets how the field is typed into; see FieldType. Filters set on the field before are
     * replaced.
     */
    public void applyInputType(EditText field, FieldType type) {
        // Clears the filters of an earlier type, so a field whose type changes keeps no old
        // filter.
        field.setFilters(new InputFilter[0]);
        switch (type) {
            case number:
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case signednumber:
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case floatnumber:
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case password:
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case uppercase:
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                field.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                break;
            case id:
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Space, '.', '/' and '-' are literal inside the class, so "OPEN/CLOSE" passes.
                field.setFilters(new InputFilter[] { new CharacterFilter("[A-Za-z0-9_. /-]") });
                break;
            case ccf:
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // AllCaps runs first, but the class also allows a-f.
                field.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new CharacterFilter("[0-9A-Fa-f ]") });
                break;
            case noteditable:
                field.setInputType(InputType.TYPE_NULL);
                // Without a key listener nothing can be typed; the program still sets the text.
                field.setKeyListener(null);
                break;
            default:
                field.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * A browse button beside a field; the caller sets its click listener (and may set another
     * image).
     */
    public ShiftImageButton addImageButton() {
        return addImageButton(0, 0);
    }

    public ShiftImageButton addImageButton(int left, int width) {
        ShiftImageButton button = new ShiftImageButton(container.getContext());
        button.setImageResource(R.drawable.lupe);
        button.setBackgroundResource(R.drawable.setupbutton);
        int padding = DisplayScaler.scaleValue(6);
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(createLayoutParams(left, width));
        container.addView(button);
        return button;
    }

    /**
     * A drop down list; its items are set by the caller with setInput.
     */
    public ComboBox addSlider() {
        return addSlider(0, 0);
    }

    public ComboBox addSlider(int left, int width) {
        ComboBox comboBox = new ComboBox(container.getContext());
        comboBox.setTextSize(textSize);
        comboBox.setLayoutParams(createLayoutParams(left, width));
        container.addView(comboBox);
        // A new selection refreshes validity as a typed change does.
        comboBox.addSelectionListener(new ComboBox.SelectionListener() {
            @Override
            public void onSelectionChanged(Object item, int index) {
                notifyChanged();
            }
        });
        return comboBox;
    }

    public CheckableButton addCheckBox() {
        return addCheckBox(0, 0);
    }

    public CheckableButton addCheckBox(int left, int width) {
        return addCheckable(new CheckableButton(container.getContext()), left, width);
    }

    /**
     * One option of a group; the caller switches the other options off.
     */
    public RadioButtonView addRadioButton() {
        return addCheckable(new RadioButtonView(container.getContext()), 0, 0);
    }

    /**
     * The box is square, as high as a field.
     */
    private <T extends CheckableButton> T addCheckable(T box, int left, int width) {
        RelativeLayout.LayoutParams params = createLayoutParams(left, width);
        // The cell is still used up; only the width becomes the item height, 40 scaled by default.
        params.width = itemHeight;
        box.setLayoutParams(params);
        container.addView(box);
        box.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyChanged();
            }
        });
        return box;
    }

    public Button addButton(String text) {
        ShiftButton button = new ShiftButton(container.getContext());
        button.setShiftedText(text, 16);
        button.setBackgroundResource(R.drawable.setupbutton);
        // Always placed at the current column with its width.
        button.setLayoutParams(createLayoutParams(0, 0));
        container.addView(button);
        return button;
    }

    /**
     * Marks a field that must be filled in (marked = true) or shows it as a plain field.
     */
    public void setFieldBackground(View field, boolean marked) {
        field.setBackgroundResource(marked ? R.drawable.simpleeditmark : R.drawable.simpleedit);
        if (field instanceof TextView) {
            // The background resets the padding; the text keeps a small distance to the border.
            field.setPadding(DisplayScaler.scaleValue(6), 0, DisplayScaler.scaleValue(6), 0);
        }
    }

    // ---------------------------------------------------------------
    // validation
    // ---------------------------------------------------------------

    /**
     * The validatable of the form; replaces those set or added before. Null leaves the form
     * without one.
     */
    public void setValidatable(Validatable validatable) {
        this.validatables.clear();
        if (validatable != null) {
            this.validatables.add(validatable);
        }
    }

    public void addValidatable(Validatable validatable) {
        this.validatables.add(validatable);
    }

    /**
     * The editor bound to this form; it is asked beside the validatables. An editor added later
     * replaces it, e.g. when the type chosen in the form changes, and the listener hears at once
     * whether the new editor is valid.
     */
    public void addEditItem(EditableItem item) {
        // Only one editor is kept; the validatables stay.
        this.editItem = item;
        refresh();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    /**
     * Asks the validatables and the editor whether the input is valid and tells the listener. The
     * form is valid when all of them are; with none it is valid. Without a listener nothing is
     * asked.
     */
    public void refresh() {
        if (onChangeListener == null) {
            return;
        }
        boolean valid = true;
        Validatable source = editItem;
        // The listener hears the editor if one is set, else the first validatable. Checking stops
        // at the first invalid one.
        for (Validatable validatable : validatables) {
            if (source == null) {
                source = validatable;
            }
            if (!validatable.isInputValid()) {
                valid = false;
                break;
            }
        }
        // The editor is asked only when every validatable is valid.
        if (valid && editItem != null) {
            valid = editItem.isInputValid();
        }
        onChangeListener.onChange(source, valid);
    }

    /**
     * Called on every change of a field of this form; overridden by nested forms to refresh the
     * form around them.
     */
    protected void notifyChanged() {
        refresh();
    }

    // ---------------------------------------------------------------
    // settings
    // ---------------------------------------------------------------

    public RelativeLayout getContainer() {
        return container;
    }

    /**
     * The following views go into this container; the caller sets the top offset for it.
     */
    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    public int[] getColumnWidths() {
        return columnWidths;
    }

    public void setColumnWidths(int[] columnWidths) {
        // The array is used as given, so later changes to it move the views added afterwards.
        this.columnWidths = columnWidths;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    /**
     * The text size in pixels of the labels and fields added afterwards.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * The height of the fields added afterwards; the rows keep their gap below them.
     */
    public void setItemSize(int itemHeight) {
        // getRowSpacing uses this height, so the rows after this call are spaced by it too.
        this.itemHeight = itemHeight;
    }

    /**
     * The distance from the top of one row to the top of the next.
     */
    public int getRowSpacing() {
        return itemHeight + rowGap;
    }

    /**
     * Lets an input through only if each of its characters matches the character class given,
     * e.g. "[0-9A-Fa-f ]".
     */
    private static class CharacterFilter implements InputFilter {
        private final String allowed;

        CharacterFilter(String allowed) {
            this.allowed = allowed;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // Each character is matched alone against the class. One disallowed character
                // rejects the whole insertion, e.g. a pasted "00 G1" adds nothing. Returning null
                // accepts the input unchanged.
                if (!String.valueOf(source.charAt(i)).matches(allowed)) {
                    return "";
                }
            }
            return null;
        }
    }
}
