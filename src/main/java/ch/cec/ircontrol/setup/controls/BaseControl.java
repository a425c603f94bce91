/*
 * A RelativeLayout that shows one widget in a screen editor, builds a property form for it, moves
 * values between the form and the widget, and starts drag operations to move or copy the control.
 * The usual order is bind(DisplayScaler, ProgressTask, AbstractWidget) to attach the widget, then
 * both bind(FormBuilder) branches to create the fields, then populate() to fill them, then
 * onConfirm() to write them back. The actions and eventHandlers lists are working copies:
 * populate() refills them and onConfirm() replaces the widget's lists with them. The copyOnDrag
 * and moveOnDrag flags change how onTouchEvent, showDialog and setLayoutParams behave.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

/**
 * Subclasses supply the widget (onOpen), copies of themselves (createCopy), setup (init) and the
 * model; they can also narrow the editable fields by overriding getEnableState.
 */
public abstract class BaseControl extends RelativeLayout implements EditableItem {

    // Bit flags selecting which property fields are editable
    public int xFlag = 1;
    public int yFlag = 2;
    public int rightFlag = 4;
    public int bottomFlag = 8;
    public int widthModeFlag = 16;
    public int widthFlag = 32;
    /**
     * Width covers two bits, mode and value, so the mask is 16 + 32 = 48.
     */
    public int widthFlags = widthModeFlag + widthFlag;
    public int heightModeFlag = 64;
    public int heightFlag = 128;
    /**
     * Height likewise combines mode and value: 64 + 128 = 192.
     */
    public int heightFlags = heightModeFlag + heightFlag;
    public int paddingFlag = 256;
    public int hAlignFlag = 512;
    public int vAlignFlag = 1024;
    public int styleFlag = 2048;
    public int bgColorFlag = 4096;
    public int colorFlag = 8192;
    public int visibleFlag = 16384;
    public int rotationFlag = 32768;
    public int enabledFlag = 65536;
    /**
     * The edited widget; bind or setWidget set it and onClose sets it back to null.
     */
    private AbstractWidget widget;
    /**
     * Working list of actions; onConfirm copies it into the widget, so changes made here reach the
     * widget only on confirm.
     */
    private ArrayList<Action> actions = new ArrayList<Action>();
    private ArrayList<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    /**
     * When non-null, restoreSoftInputMode copies it into widget and then clears it.
     */
    private AbstractWidget pendingWidget;
    /**
     * While true, any touch on the enabled control starts a drag, and setLayoutParams stops
     * writing margins into the widget's position.
     */
    private boolean copyOnDrag = false;
    /**
     * Selects the branch of showDialog that drags a registry clone instead of this control.
     */
    private boolean moveOnDrag = false;
    /**
     * Only setState changes it; isCreated and isDeleted read it.
     */
    private ItemState state = ItemState.normal;

    /**
     * When true, a long press opens nothing; populate and setWidget copy it from the widget, and
     * onConfirm writes it back.
     */
    private boolean fixPos = false;
    /**
     * Null means getDeviceStore falls back to the SetupDataManager instance.
     */
    private Registry deviceStore;
    /**
     * Created only when bind(FormBuilder) gets a label width of zero.
     */
    protected TextView idLabel;
    protected EditText nameEdit;

    /**
     * This and the other property fields are created only when bind(FormBuilder) gets a non-zero
     * label width.
     */
    private EditText xEdit;

    private EditText yEdit;

    private EditText rightEdit;

    private EditText bottomEdit;

    private ComboBox widthModeSpinner;

    private EditText widthEdit;

    private ComboBox heightModeSpinner;

    private EditText heightEdit;

    private CheckableButton paddingCheck;

    private EditText paddingLeftEdit;

    private EditText paddingTopEdit;

    private EditText paddingRightEdit;

    private EditText paddingBottomEdit;

    private ComboBox hAlignSpinner;

    private ComboBox vAlignSpinner;

    private EditText bgColorEdit;

    private ImageButton bgColorButton;

    private EditText colorEdit;

    private ImageButton colorButton;

    private ComboBox styleSpinner;

    private CheckableButton shift3DCheck;

    private CheckableButton visibleCheck;

    private CheckableButton enabledCheck;

    private EditText rotationEdit;

    /**
     * Passed on to copies and clones; onClose clears it.
     */
    private DisplayScaler gc;

    private ProgressTask buildContext;

    /**
     * The view is built with the application context, not the context argument. fixPos is still
     * false here, so the long-click listener is always installed. The listener checks fixPos again
     * when pressed, because populate and setWidget can set fixPos directly without removing the
     * listener.
     */
    public BaseControl(final Context context, DisplayScaler gc, ProgressTask ctx) {
        super(IRControlApplication.getInstance().getApplicationContext());
        this.gc = gc;
        this.buildContext = ctx;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        if (!fixPos) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!fixPos) {
                        showDialog();
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Only disables fields, never enables them. Any bit missing from getEnableState turns its
     * fields off. For example, a subclass that leaves out widthFlags (48) gets both the width mode
     * spinner and the width edit disabled. A missing padding bit also unchecks the box and blanks
     * the four padding values.
     */
    private void applyEnableState() {
        int state = getEnableState();
        if ((xFlag & state) == 0) {
            xEdit.setEnabled(false);
        }
        if ((yFlag & state) == 0) {
            yEdit.setEnabled(false);
        }
        if ((rightFlag & state) == 0) {
            rightEdit.setEnabled(false);
        }
        if ((bottomFlag & state) == 0) {
            bottomEdit.setEnabled(false);
        }
        if ((widthModeFlag & state) == 0) {
            widthModeSpinner.setEnabled(false);
        }
        if ((widthFlag & state) == 0) {
            widthEdit.setEnabled(false);
        }
        if ((heightModeFlag & state) == 0) {
            heightModeSpinner.setEnabled(false);
        }
        if ((heightFlag & state) == 0) {
            heightEdit.setEnabled(false);
        }
        if ((paddingFlag & state) == 0) {
            paddingCheck.setChecked(false);
            paddingCheck.setEnabled(false);
            paddingLeftEdit.setText("");
            paddingLeftEdit.setEnabled(false);
            paddingTopEdit.setText("");
            paddingTopEdit.setEnabled(false);
            paddingRightEdit.setText("");
            paddingRightEdit.setEnabled(false);
            paddingBottomEdit.setText("");
            paddingBottomEdit.setEnabled(false);
        }
         if ((hAlignFlag & state) == 0) {
            hAlignSpinner.setEnabled(false);
        }
        if ((vAlignFlag & state) == 0) {
            vAlignSpinner.setEnabled(false);
        }
        if ((styleFlag & state) == 0) {
            styleSpinner.setEnabled(false);
            shift3DCheck.setEnabled(false);
        }
        if ((bgColorFlag & state) == 0) {
            bgColorEdit.setEnabled(false);
            bgColorButton.setEnabled(false);
        }
        if ((colorFlag & state) == 0) {
            colorEdit.setEnabled(false);
            colorButton.setEnabled(false);
        }
        if ((visibleFlag & state) == 0) {
            visibleCheck.setEnabled(false);
        }
        if ((enabledFlag & state) == 0) {
            enabledCheck.setEnabled(false);
        }
        if ((state & rotationFlag) == 0) {
            rotationEdit.setEnabled(false);
        }
    }

    // Scales a value to two thirds of its display size
    protected int dpReduced(int p) {
        // Multiplies before dividing so integer division loses little. For example, if
        // scaleValue(70) returns 70, p = 30 gives 30 * 70 / 105 = 20.
        return p * DisplayScaler.scaleValue(70)/105;
    }

    public abstract BaseControl createCopy(Context context, DisplayScaler gc, ProgressTask ctx);

    /**
     * Writes every form field into the widget. Non-empty numeric text goes through
     * Integer.parseInt, so text that isn't an integer throws. Blank X, Y or a blank width/height
     * value leaves the widget's value unchanged, while a blank right or bottom margin resets it to
     * 0.
     */
    @Override
    public void onConfirm() {
        if (nameEdit.getText().length() > 0) {
            widget.setElementId(nameEdit.getText().toString());
        } else {
            widget.setElementId("");
        }
        if (xEdit.getText().length() > 0) {
            widget.setPosX(Integer.parseInt(xEdit.getText().toString()));
        }
        if (yEdit.getText().length() > 0) {
            widget.setPosY(Integer.parseInt(yEdit.getText().toString()));
        }
        if (rightEdit.getText().length() > 0) {
            widget.setMarginRight(Integer.parseInt(rightEdit.getText().toString()));
        } else {
            widget.setMarginRight(0);
        }
        if (bottomEdit.getText().length() > 0) {
            widget.setMarginBottom(Integer.parseInt(bottomEdit.getText().toString()));
        } else {
            widget.setMarginBottom(0);
        }
        // The widget encodes wrap as -1 and fill as -2
        if (widthModeSpinner.getSelectedItem() == SizeMode.Wrap) {
            widget.setWidth(-1);
        } else if (widthModeSpinner.getSelectedItem() == SizeMode.Fill) {
            widget.setWidth(-2);
        } else {
            // In Value mode with an empty field, the previous width is kept.
            if (widthEdit.getText().length() > 0) {
                widget.setWidth(Integer.parseInt(widthEdit.getText().toString()));
            }
        }
        if (heightModeSpinner.getSelectedItem() == SizeMode.Wrap) {
            widget.setHeight(-1);
        } else if (heightModeSpinner.getSelectedItem() == SizeMode.Fill) {
            widget.setHeight(-2);
        } else {
            if (heightEdit.getText().length() > 0) {
                widget.setHeight(Integer.parseInt(heightEdit.getText().toString()));
            }
        }
        // Padding is written only if at least one of the four fields has text, and missing sides
        // count as 0. For example, left "5" with the rest blank gives setPadding(5, 0, 0, 0). All
        // four blank leaves the old padding but still clears noPadding.
        if (paddingCheck.isChecked()) {
            widget.setNoPadding(false);
            boolean isSet = false;
            int left = 0;
            if (paddingLeftEdit.getText().length() > 0) {
                isSet = true;
                left = Integer.parseInt(paddingLeftEdit.getText().toString());
            }
            int top = 0;
            if (paddingTopEdit.getText().length() > 0) {
                isSet = true;
                top = Integer.parseInt(paddingTopEdit.getText().toString());

            }
            int right = 0;
            if (paddingRightEdit.getText().length() > 0) {
                isSet = true;
                right = Integer.parseInt(paddingRightEdit.getText().toString());
            }
            int bottom = 0;
            if (paddingBottomEdit.getText().length() > 0) {
                isSet = true;
                bottom = Integer.parseInt(paddingBottomEdit.getText().toString());
            }
            if (isSet) {
                widget.setPadding(left, top, right, bottom);
            }

        } else {
            widget.setNoPadding(true);
        }

        // Any selection other than center or right, including none, is stored as "left".
        Object item = hAlignSpinner.getSelectedItem();
        if (Alignment2.center.equals(item)) {
            widget.setHAlign("center");
        } else if (Alignment2.right.equals(item)) {
            widget.setHAlign("right");
        } else {
            widget.setHAlign("left");
        }

        // Unlike horizontal alignment, no matching selection leaves the widget's vertical
        // alignment unchanged.
        item = vAlignSpinner.getSelectedItem();
        if (Alignment.top.equals(item)) {
            widget.setVAlign("top");
        } else if (Alignment.center.equals(item)) {
            widget.setVAlign("center");
        } else if (Alignment.bottom.equals(item)) {
            widget.setVAlign("bottom");
        }

        // Color texts are passed on unparsed, and empty text included.
        widget.setBgColor(bgColorEdit.getText().toString());
        widget.setColor(colorEdit.getText().toString());
        // With no style selected, the widget gets the NONE style value.
        BorderStyle item1 = (BorderStyle) styleSpinner.getSelectedItem();
        if (item1 != null) {
            widget.setStyle(item1.getValue());
        } else {
            widget.setStyle(BorderStyle.Value_NONE.getValue());
        }

        widget.setShift(shift3DCheck.isChecked());
        widget.setVisible(visibleCheck.isChecked());
        widget.setEnabled(enabledCheck.isChecked());
        // Blank rotation text means 0, which matches populate leaving the field blank for a
        // rotation of 0.
        widget.setRotation(rotationEdit.getText().length() > 0 ? Integer.parseInt(rotationEdit.getText().toString()) : 0);

        // Runs after all setters so this view's layout params and rotation reflect the values just
        // stored.
        applyLayout(widget);

        // The widget's actions and events are replaced in list order by the working copies.
        widget.clearActions();
        for (Action action : actions) {
            widget.addAction(action);
        }

        widget.clearEvents();
        for (EventHandler eventHandler : eventHandlers) {
            widget.addEvent(eventHandler);
        }
        widget.setFixPosition(fixPos);
    }

    /**
     * Null actions are dropped here; addEventHandler does no such check.
     */
    public void addAction(Action action) {
        if (action != null) {
            actions.add(action);
        }
    }

    public void addEventHandler(EventHandler eventHandler) {
        eventHandlers.add(eventHandler);
    }

    /**
     * Builds one of two forms depending on the builder's label width. Zero gives only the ID row;
     * any other width gives the full property form. Positions such as dp(415) and dp(500) place
     * the second label and field of a row.
     */
    @Override
    public void bind(FormBuilder fb) {
        fb.setValidatable(this);
        if (fb.getLabelWidth() == 0) {
            idLabel = fb.addLabel("ID");
            nameEdit = fb.addEditText(FormBuilder.FieldType.id);
            fb.newRow();
        } else {
            fb.addLabel("X");
            xEdit = fb.addEditText(FormBuilder.FieldType.number);
            fb.addLabel("Y", dp(415), dp(53));
            yEdit = fb.addEditText(FormBuilder.FieldType.number, dp(500), dp(133));
            fb.newRow();

            fb.addLabel("Right");
            rightEdit = fb.addEditText(FormBuilder.FieldType.number);
            fb.addLabel("Bottom", dp(415), dp(66));
            bottomEdit = fb.addEditText(FormBuilder.FieldType.number, dp(500), dp(133));
            fb.newRow();

            fb.addLabel("Width");
            widthModeSpinner = fb.addSlider();
            widthModeSpinner.setInput(getDimensionTypes());
            // Choosing Wrap or Fill disables and blanks the number field, so onConfirm then stores
            // -1 or -2 instead of a typed value.
            widthModeSpinner.addSelectionListener(new ComboBox.SelectionListener() {
                @Override
                public void onSelectionChanged(Object curValue, int pos) {
                    widthEdit.setEnabled(SizeMode.Value == curValue);

                    if (SizeMode.Value != curValue) {
                        widthEdit.setText("");
                    }
                }
            });
            widthEdit = fb.addEditText(FormBuilder.FieldType.number);
            fb.newRow();

            fb.addLabel("Height");
            heightModeSpinner = fb.addSlider();
            heightModeSpinner.setInput(getDimensionTypes());
            heightModeSpinner.addSelectionListener(new ComboBox.SelectionListener() {
                @Override
                public void onSelectionChanged(Object curValue, int pos) {
                    heightEdit.setEnabled(SizeMode.Value == curValue);

                    if (SizeMode.Value != curValue) {
                        heightEdit.setText("");
                    }
                }
            });

            heightEdit = fb.addEditText(FormBuilder.FieldType.number);
            fb.newRow();

            fb.addLabel("Padding");
            paddingCheck = fb.addCheckBox(dp(100), dp(53));
            // The four padding fields follow the checkbox, which matches onConfirm ignoring them
            // when it is unchecked.
            paddingCheck.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    paddingLeftEdit.setEnabled(isChecked);
                    paddingTopEdit.setEnabled(isChecked);
                    paddingRightEdit.setEnabled(isChecked);
                    paddingBottomEdit.setEnabled(isChecked);
                }
            });
            fb.addLabel("left", dp(153), dp(66));
            paddingLeftEdit = fb.addEditText(FormBuilder.FieldType.number, dp(227), dp(133));
            fb.addLabel("Top", dp(415), dp(66));
            paddingTopEdit = fb.addEditText(FormBuilder.FieldType.number, dp(500), dp(133));
            fb.newRow();

            fb.addLabel("right", dp(153), dp(66));
            paddingRightEdit = fb.addEditText(FormBuilder.FieldType.number, dp(227), dp(133));
            fb.addLabel("Bottom", dp(415), dp(66));
            paddingBottomEdit = fb.addEditText(FormBuilder.FieldType.number, dp(500), dp(133));
            fb.newRow();

            fb.addLabel("H Align");
            hAlignSpinner = fb.addSlider();
            hAlignSpinner.setInput(Alignment2.values());
            fb.addLabel("V Align", dp(415), dp(66));
            vAlignSpinner = fb.addSlider(dp(500), dp(133));
            vAlignSpinner.setInput(Alignment.values());
            fb.newRow();

            fb.addLabel("Style");
            styleSpinner = fb.addSlider();
            styleSpinner.setInput(BorderStyle.values());
            fb.addLabel("3D Shift", dp(415), dp(66));
            shift3DCheck = fb.addCheckBox();
            fb.newRow();

            fb.addLabel("Color");
            colorEdit = fb.addTextInput("");
            colorButton = fb.addImageButton();
            // Opens a picker seeded with the current text; only its confirm writes the chosen
            // color back into the field.
            colorButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    new ColorPickerDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120)) {
                        @Override
                        public void onConfirm() {
                            colorEdit.setText(getSelectedColor());
                        }
                    }.showAsDialog(colorEdit.getText().toString());
                }
            });

            fb.addLabel("BG Color", dp(415), dp(66));
            bgColorEdit = fb.addEditText(FormBuilder.FieldType.text, dp(500), dp(133));
            bgColorButton = fb.addImageButton(dp(650), dp(33));
            fb.newRow();
            bgColorButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    new ColorPickerDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120)) {
                        @Override
                        public void onConfirm() {
                            bgColorEdit.setText(getSelectedColor());
                        }
                    }.showAsDialog(bgColorEdit.getText().toString());
                }
            });

            fb.addLabel("Visible");
            visibleCheck = fb.addCheckBox();
            fb.addLabel("Enabled", dp(415), dp(66));
            enabledCheck = fb.addCheckBox();
            fb.newRow();

            fb.addLabel("Rotation");
            rotationEdit = fb.addEditText(FormBuilder.FieldType.number);
            fb.newRow();

            // Must come last because it touches every field created above.
            applyEnableState();
        }
    }

    /**
     * Gives the view an explicit size only when the widget is right- or bottom-aligned and both
     * size values are positive; otherwise it wraps content. For example, hAlign "right" with size
     * 120 x 40 gives 120 x 40 params plus ALIGN_PARENT_RIGHT, while "left" gives WRAP_CONTENT.
     * Alignment strings are compared with the enum constant names.
     */
    public void applyLayout(AbstractWidget pd) {
        Point size = pd.getSize();
        RelativeLayout.LayoutParams rlp = null;
        if ((pd.getHAlign() != null && (Alignment2.right.name().equals(pd.getHAlign())) || (pd.getVAlign() != null && Alignment.bottom.name().equals(pd.getVAlign())))
                && size.x > 0 && size.y > 0) {

            rlp = new RelativeLayout.LayoutParams(size.x, size.y);
        } else {
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        rlp.leftMargin = pd.getPosX();
        rlp.topMargin = pd.getPosY();
        rlp.rightMargin = pd.getMarginRight();
        rlp.bottomMargin = pd.getMarginBottom();
        setRotation(pd.getRotation());
        if (Alignment2.center.name().equals(pd.getHAlign())) {
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (Alignment2.right.name().equals(pd.getHAlign())) {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            rlp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (Alignment.center.name().equals(pd.getVAlign())) {
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else if (Alignment.bottom.name().equals(pd.getVAlign())) {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // rlp is typed as RelativeLayout.LayoutParams, so this calls the overload below, which
        // writes leftMargin and topMargin back into the widget's position unless copy-on-drag is
        // active.
        setLayoutParams(rlp);
    }

    public abstract void init(DisplayScaler gc, ProgressTask ctx);

    /**
     * Lays the view out from the widget before calling suppressLayout on it; the gc and ctx
     * arguments are not stored.
     */
    public void bind(DisplayScaler gc, ProgressTask ctx, AbstractWidget wi) {
        widget = wi;
        applyLayout(widget);
        wi.suppressLayout();
    }

    protected int dp(int size) {
        return DisplayScaler.scaleValue(size);
    }

    /**
     * Fills the form from the widget and refills the working lists. X, Y, right and bottom text is
     * set when the field is editable or the value is non-zero. For example, with xFlag removed,
     * posX 0 leaves the field blank while posX 12 shows "12".
     */
    @Override
    public void populate() {
        int state = getEnableState();
        nameEdit.setText(widget.getElementId());

        if ((xFlag & state) != 0 || widget.getPosX() != 0) {
            xEdit.setText(Integer.toString(widget.getPosX()));
        }

        if ((yFlag & state) != 0 || widget.getPosY() != 0) {
            yEdit.setText(Integer.toString(widget.getPosY()));
        }

        if ((rightFlag & state) != 0 || widget.getMarginRight() != 0) {
            rightEdit.setText(Integer.toString(widget.getMarginRight()));
        }


        if ((bottomFlag & state) != 0 || widget.getMarginBottom() != 0) {
            bottomEdit.setText(Integer.toString(widget.getMarginBottom()));
        }

        // Width -1 selects Wrap, -2 selects Fill, and any other value selects Value and shows the
        // number, mirroring the encoding in onConfirm.
        if (widget.getWidth() == -1) {
            widthModeSpinner.setSelectedItem(SizeMode.Wrap);
        } else if (widget.getWidth() == -2) {
            widthModeSpinner.setSelectedItem(SizeMode.Fill);
        } else {
            widthModeSpinner.setSelectedItem(SizeMode.Value);
            widthEdit.setText(Integer.toString(widget.getWidth()));
        }

        if (widget.getHeight() == -1) {
            heightModeSpinner.setSelectedItem(SizeMode.Wrap);
        } else if (widget.getHeight() == -2) {
            heightModeSpinner.setSelectedItem(SizeMode.Fill);
        } else {
            heightModeSpinner.setSelectedItem(SizeMode.Value);
            heightEdit.setText(Integer.toString(widget.getHeight()));
        }

        // A null noPadding counts as padding on. Padding values are shown only when noPadding is
        // explicitly false and a padding rect exists.
        if (Boolean.FALSE.equals(widget.getNoPadding()) || widget.getNoPadding() == null) {
            paddingCheck.setChecked(true);
            paddingLeftEdit.setEnabled(true);
            paddingTopEdit.setEnabled(true);
            paddingRightEdit.setEnabled(true);
            paddingBottomEdit.setEnabled(true);
        } else {
            paddingCheck.setChecked(false);
            paddingLeftEdit.setEnabled(false);
            paddingTopEdit.setEnabled(false);
            paddingRightEdit.setEnabled(false);
            paddingBottomEdit.setEnabled(false);
        }

        if (Boolean.FALSE.equals(widget.getNoPadding())) {
            Rect padding = widget.getPadding();
            if (padding != null) {
                paddingLeftEdit.setText(Integer.toString(padding.left));
                paddingTopEdit.setText(Integer.toString(padding.top));
                paddingRightEdit.setText(Integer.toString(padding.right));
                paddingBottomEdit.setText(Integer.toString(padding.bottom));
            }
        }

        // An alignment string other than the three known ones leaves the spinner's selection as it
        // was.
        String ha = widget.getHAlign();
        if (ha == null || ha.equals("left")) {
            hAlignSpinner.setSelectedItem(Alignment2.left);
        } else if (ha.equals("center")) {
            hAlignSpinner.setSelectedItem(Alignment2.center);
        } else if (ha.equals("right")) {
            hAlignSpinner.setSelectedItem(Alignment2.right);
        }

        String va = widget.getVAlign();
        if (va == null || va.equals("top")) {
            vAlignSpinner.setSelectedItem(Alignment.top);
        } else if (va.equals("center")) {
            vAlignSpinner.setSelectedItem(Alignment.center);
        } else if (va.equals("bottom")) {
            vAlignSpinner.setSelectedItem(Alignment.bottom);
        }


        colorEdit.setText(widget.getColorString());
        bgColorEdit.setText(widget.getBgColor());
        // Unknown or null style strings show as NONE.
        String style = widget.getStyle();
        if ("3D".equals(style)) {
            styleSpinner.setSelectedItem(BorderStyle.Value_3D);
        } else if ("round".equals(style)) {
            styleSpinner.setSelectedItem(BorderStyle.Value_ROUND);
        } else if ("silver".equals(style)) {
            styleSpinner.setSelectedItem(BorderStyle.Value_SILVER);
        } else if ("border".equals(style)) {
            styleSpinner.setSelectedItem(BorderStyle.Value_BORDER);
        } else if ("shadow".equals(style)) {
            styleSpinner.setSelectedItem(BorderStyle.Value_SHADOW);
        } else {
            styleSpinner.setSelectedItem(BorderStyle.Value_NONE);
        }

        shift3DCheck.setChecked(widget.isShift());
        if (widget.isVisible()) {
            visibleCheck.setChecked(true);
        } else {
            visibleCheck.setChecked(false);
        }
        enabledCheck.setChecked(widget.isEnabled());
        fixPos = widget.isFixPosition();

        int rotation = widget.getRotation();
        if (rotation != 0) {
            rotationEdit.setText(Integer.toString(rotation));
        }

        // The lists are rebuilt from copy() of each widget action and event; only onConfirm hands
        // them back to the widget.
        actions.clear();
        for (Action action : widget.getActions()) {
            addAction(action.copy());
        }

        eventHandlers.clear();
        for (EventHandler eventHandler : widget.getEvents()) {
            addEventHandler(eventHandler.copy());
        }
    }

    public void removeAction(Action item) {
        actions.remove(item);
    }

    public void removeEventHandler(EventHandler item) {
        eventHandlers.remove(item);
    }

    @Override
    public boolean isInputValid() {
        return true;
    }

    public abstract AbstractWidget onOpen();

    /**
     * Runs this view's own onTouchEvent first, and child views receive the event only when that
     * returns false. In copy-on-drag mode children therefore never see the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!onTouchEvent(ev)) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    /**
     * Picks the view to drag and starts the drag. While the editor is placing a control, an
     * invalid widget stops the drag before it starts. moveOnDrag drags a registry clone with a new
     * id left at this control's margins. copyOnDrag leaves a fresh copy in place and drags this
     * control. Placing mode drags a clone from cloneControl. Otherwise this control itself is
     * dragged.
     */
    protected void showDialog() {
        boolean dragging = false;
        if ((getActivity() instanceof ScreenEditorActivity) && ((ScreenEditorActivity)getActivity()).isPlacingControl()) {
            dragging = true;
        }
        if (dragging && !widget.isValid()) {
            return;
        }

        // The clip data is empty; the dragged control travels as the drag's local state.
        ClipData data = ClipData.newPlainText("", "");
        BaseControl ce = this;
        if (moveOnDrag) {
            BaseControl newControl = ControlRegistry.getInstance().cloneControl(this);
            RelativeLayout.LayoutParams srcLp1 = getLayoutParams();
            RelativeLayout.LayoutParams destLp1 = new RelativeLayout.LayoutParams(srcLp1.width, srcLp1.height);
            destLp1.leftMargin = srcLp1.leftMargin;
            destLp1.topMargin = srcLp1.topMargin;
            newControl.getWidget().assignId(true);
            newControl.setLayoutParams(destLp1);
            ((ViewGroup)getParent()).addView(newControl);
            copyOnDrag = false;
            ce = newControl;
        } else if (copyOnDrag) {
            // The copy stays in place while this control is dragged
            BaseControl newControl = createCopy(getContext(), getGC(), getBuildCtx());
            newControl.onOpen();
            newControl.init(gc, buildContext);
            RelativeLayout.LayoutParams srcLp = getLayoutParams();
            RelativeLayout.LayoutParams destLp = new RelativeLayout.LayoutParams(srcLp.width, srcLp.height);
            destLp.leftMargin = srcLp.leftMargin;
            destLp.topMargin = srcLp.topMargin;
            // Set before setLayoutParams so the copy's own setLayoutParams skips writing margins
            // into its widget position.
            newControl.enableCopyOnDrag();
            newControl.setLayoutParams(destLp);
            // Cleared so this control's later layout changes update its widget position again and
            // further touches no longer start a drag.
            copyOnDrag = false;
            onCopied();
            ((ViewGroup)getParent()).addView(newControl);
        } else if (dragging) {
            BaseControl newControl = cloneControl();
            RelativeLayout.LayoutParams srcLp = getLayoutParams();
            RelativeLayout.LayoutParams destLp = new RelativeLayout.LayoutParams(srcLp.width, srcLp.height);
            destLp.leftMargin = srcLp.leftMargin;
            destLp.topMargin = srcLp.topMargin;
            newControl.setLayoutParams(destLp);
            ((ViewGroup)getParent()).addView(newControl);
            ce = newControl;
        }
        final BaseControl ce2 = ce;
        boolean started = startDrag(data, new View.DragShadowBuilder(ce2) {
            @Override
            public void onDrawShadow(Canvas canvas) {
            }

            // A copy made for this drag is not laid out yet; since Android 9 a shadow of 0 x 0 is
            // refused, so an empty shadow takes at least one pixel.
            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                outShadowSize.set(Math.max(1, ce2.getWidth()), Math.max(1, ce2.getHeight()));
                outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
            }
        }, ce2, 0);
        // A failed start is logged; only in move mode is the added clone taken out again.
        if (!started) {
            Log.logError("Error while starting drag operation", LogCategory.UI);
            if (moveOnDrag) {
                ((ViewGroup)getParent()).removeView(ce2);
            }
        }
    }

    /**
     * Hook that onTouchEvent calls before a copy drag, but not in move mode; empty here.
     */
    public void onBeforeCopy() {

    }

    /**
     * Drops references to the widget and helpers; after this, getWidget returns null.
     */
    public void onClose() {
        this.widget = null;
        this.pendingWidget = null;
        this.buildContext = null;
        this.gc = null;
    }

    public Action[] getActions() {
        return actions.toArray(new Action[actions.size()]);
    }

    public Activity getActivity() {
        return IRControlApplication.getCurrentActivity();
    }

    public ProgressTask getBuildCtx() {
        return buildContext;
    }

    public abstract String getControlTypeText();

    public Registry getDeviceStore() {
        if (deviceStore == null) {
            return SetupDataManager.getInstance();
        } else {
            return deviceStore;
        }
    }

    /**
     * Wrap is not offered by default, though populate can still select it for a width of -1.
     */
    public SizeMode[] getDimensionTypes() {
        return new SizeMode[]{SizeMode.Value, SizeMode.Fill};
    }

    /**
     * No edit state is kept; setEditState ignores its argument.
     */
    @Override
    public SetupMode getEditState() {
        return null;
    }

    public int getEnableState() {
        // All seventeen bits are set, 0 through 16, giving 131071. Subclasses override this to
        // lock fields.
        return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | paddingFlag | hAlignFlag | vAlignFlag | styleFlag | bgColorFlag | colorFlag | visibleFlag | enabledFlag | rotationFlag;
    }

    public EventHandler[] getEventHandlers() {
        return eventHandlers.toArray(new EventHandler[eventHandlers.size()]);
    }

    public DisplayScaler getGC() {
        return gc;
    }

    @Override
    public RelativeLayout.LayoutParams getLayoutParams() {
        // The cast relies on the params being RelativeLayout ones, which the constructor and
        // applyLayout always set.
        return (RelativeLayout.LayoutParams) super.getLayoutParams();
    }

    @Override
    public abstract Object getModel();

    public AbstractWidget getWidget() {
        return widget;
    }

    public void restoreSoftInputMode() {
        if (pendingWidget != null) {
            widget.copyFrom(pendingWidget);
            pendingWidget = null;
        }
    }

    /**
     * Builds a fresh widget from the current form values without changing this control. It swaps
     * in a new widget from onOpen, attached to a detached layout, and runs onConfirm on it. The
     * finally block restores the widget, layout params and rotation that onConfirm's applyLayout
     * changed. super.setLayoutParams is used so restoring does not write margins into the old
     * widget's position.
     */
    protected AbstractWidget createPreviewWidget() {
        AbstractWidget oldWi = this.widget;
        RelativeLayout.LayoutParams oldLp = getLayoutParams();
        float oldRotation = getRotation();
        AbstractWidget pd = onOpen();
        RelativeLayout l = new RelativeLayout(getContext());
        pd.attach(getGC(), new ProgressTask(), l);

        try {
            this.widget = pd;
            onConfirm();
        } finally {
            this.widget = oldWi;
            super.setLayoutParams(oldLp);
            setRotation(oldRotation);
        }

        return pd;
    }

    /**
     * The widget copy gets a new id via assignId before binding, so the clone and the original
     * differ in id.
     */
    protected BaseControl cloneControl() {
        BaseControl newControl = createCopy(getContext(), getGC(), getBuildCtx());
        AbstractWidget newWi = getWidget().copy();
        newWi.assignId(true);
        newControl.bind(gc, buildContext, newWi);
        return newControl;
    }

    public boolean isFixPos() {
        return fixPos;
    }

    public boolean isCreated() {
        return state.equals(ItemState.created);
    }

    public boolean isDeleted() {
        return state.equals(ItemState.deleted);
    }

    public void clearActions() {
        actions.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch on an enabled control in copy mode starts a drag and consumes the event.
        if (copyOnDrag && isEnabled()) {
            if (!moveOnDrag) {
                onBeforeCopy();
            }
            showDialog();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void onCopied() {

    }

    public void enableCopyOnDrag() {
        this.copyOnDrag = true;
    }

    public void enableMoveOnDrag() {
        this.moveOnDrag = true;
    }

    public boolean isMoveOnDrag() {
        return moveOnDrag;
    }

    public boolean isCopyOnDrag() {
        return copyOnDrag;
    }

    public void setDeviceStore(Registry deviceStore) {
        this.deviceStore = deviceStore;
    }

    @Override
    public void setEditState(SetupMode state) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Mirrors the flag to the widget, so a widget must be bound.
        getWidget().setEnabled(enabled);
    }

    /**
     * Replaces the listener only when the value changes; fixing the position removes the
     * long-press dialog.
     */
    public void setFixPos(boolean fixPos) {
        if (this.fixPos != fixPos) {
            this.fixPos = fixPos;
            setOnLongClickListener(fixPos ? null : new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDialog();
                    return true;
                }
            });
        }
    }

    /**
     * Only sets the form text; the widget changes when onConfirm runs. setWidth works the same
     * way.
     */
    public void setHeight(int h) {
        heightEdit.setText(Integer.toString(h));
    }

    /**
     * An overload, not an override, so only callers passing RelativeLayout params sync the left
     * and top margins into the widget's position. The sync is skipped while copy-on-drag is active
     * or no widget is bound.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        super.setLayoutParams(params);
        if (widget != null && !copyOnDrag) {
            widget.setPosX(params.leftMargin);
            widget.setPosY(params.topMargin);
        }
    }

    /**
     * Deleting hides the widget, and going from deleted back to normal shows it again; other
     * transitions change only the state.
     */
    public void setState(ItemState state) {
        if (state.equals(ItemState.deleted)) {
            getWidget().setVisible(false);
        }
        if (state.equals(ItemState.normal) && isDeleted()) {
            getWidget().setVisible(true);
        }
        this.state = state;
    }

    /**
     * Unlike bind, this does not run applyLayout, but it does take fixPos from the widget.
     */
    protected void setWidget(AbstractWidget widget) {
        this.widget = widget;
        widget.suppressLayout();
        fixPos = widget.isFixPosition();
    }

    public void setWidth(int w) {
        widthEdit.setText(Integer.toString(w));
    }

    public boolean canDrag() {
        return true;
    };

    /**
     * normal is the start value; deleted hides the widget while set.
     */
    enum ItemState {
        normal,
        deleted,
        created;
    }
}
