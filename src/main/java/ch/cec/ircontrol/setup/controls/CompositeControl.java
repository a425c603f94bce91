/*
 * Edits a composite control: a container view whose child controls are drawn inside one
 * CompositeWidget. The list controls, the widget's child order and this view's child order are
 * kept in the same order, which is the drawing order. Edits are staged: an added child is marked
 * created, a deleted one is marked deleted and hidden. onConfirm commits these marks, and
 * restoreSoftInputMode rolls them back by dropping created children and showing deleted ones
 * again. widget2 must be set by onOpen, bind or restoreBinding before any method that calls
 * getWidget; the form built by bind(FormBuilder) keeps listAdapter in step with controls.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.ControlSetupPage;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CompositeControl extends BaseControl {

    /**
     * The widget being edited, returned by getWidget. It is null until onOpen, bind or
     * restoreBinding sets it, and onClose sets it back to null.
     */
    private CompositeWidget widget2;
    /**
     * Created only by bind(FormBuilder) when the form's label width is 0. Code outside that form
     * checks it for null, except canClose.
     */
    private SelectableArrayAdapter<BaseControl> listAdapter;
    /**
     * Order in this list is the drawing order; moveControl and refreshActions keep it, the
     * widget's child order and the view order the same.
     */
    private ArrayList<BaseControl> controls = new ArrayList<>();

    public CompositeControl(Context context, DisplayScaler gc, ProgressTask buildCtx) {
        super(context, gc, buildCtx);
    }

    private void initWidget() {
        // Default size of a new composite is 100 by 100 before scaling, with a grey background.
        widget2.setBounds(0, 0, DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(100));
        widget2.setBgColor("#c0c0c0");
    }

    /**
     * Adds a fixed "Composite" caption to this view, 10 dp from the top-left corner, with its text
     * size scaled.
     */
    private void addTitleLabel() {
        TextView textView = new TextView(getContext());
        textView.setText("Composite");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(10), dp(10), 0, 0);
        textView.setLayoutParams(lp);
        addView(textView);
    }

    /**
     * Wraps this control in a CompositeScreen page, stores it as a temporary page and passes the
     * returned name in "PageName" together with Mode "Composite". The editor is started for a
     * result with request code 0 on the hosting activity.
     */
    private void openScreenEditor(){
        Bundle bundle = new Bundle();
        android.content.Intent intent = new android.content.Intent(MainActivity.getAppContext(), ScreenEditorActivity.class);
        ch.cec.ircontrol.setup.CompositeScreen compControl = new ch.cec.ircontrol.setup.CompositeScreen(this);
        PageDefinition pageDef = new PageDefinition(compControl);
        String pageName = SetupDataManager.getInstance().storeTempPage(pageDef);
        bundle.putString("Mode", "Composite");
        bundle.putString("PageName", pageName);
        intent.putExtras(bundle);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public BaseControl createCopy(Context context, DisplayScaler gc, ProgressTask buildCtx) {
        return new CompositeControl(context, gc, buildCtx);
    }

    @Override
    public void onConfirm() {
        // Commits staged child edits after the base class has confirmed this control's own
        // settings.
        super.onConfirm();
        // Iterates over an array copy because children are removed from controls inside the loop,
        // which a for-each over the list itself would reject with a
        // ConcurrentModificationException.
        for (BaseControl item: controls.toArray(new BaseControl[0])) {
            if (item.isDeleted()){
                controls.remove(item);
                getWidget().removeItem(item.getWidget());
            }
            // A created child becomes normal, so a later restoreSoftInputMode no longer drops it.
            if (item.isCreated()){
                item.setState(ItemState.normal);
            }
        }
        // The widget is refreshed first so that applyLayout reads its updated state.
        getWidget().refresh();
        applyLayout(widget2);
        // The view padding mirrors the widget padding; a widget without padding resets the view to
        // zero on every side.
        if(widget2.getPadding() != null) {
            Rect padding = widget2.getPadding();
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        else setPadding(0, 0, 0, 0);
    }

    /**
     * Appends to the list only. Unlike insertControl it changes neither the widget, the views, the
     * state nor the adapter, so the caller must attach the child.
     */
    public void addControl(BaseControl control) {
        controls.add(control);
    }

    public void insertControl(BaseControl control, AbstractWidget widget) {
        // Marked created so that a cancel through restoreSoftInputMode removes it again and
        // onConfirm makes it permanent.
        control.setState(ItemState.created);
        controls.add(control);
        // Nested composites go through restoreBinding, which binds the widget without the title
        // label, layout, attach and padding steps of bind.
        if (control instanceof CompositeControl) {
            CompositeControl composite = (CompositeControl)control;
            composite.restoreBinding(getGC(), getBuildCtx(), widget);
        }
        else {
            control.bind(getGC(), getBuildCtx(), widget);
        }
        // The child widget is attached to this composite's widget, then added to its item list
        // unless it is already there.
        getWidget().attachChild(getGC(), getBuildCtx(), widget);
        getWidget().addItemIfAbsent(widget);
        if (listAdapter != null) {
            listAdapter.add(control);
        }
    }

    /**
     * Does nothing if control is not a child. newPosition is an index into the list after the
     * control is removed, so it must lie between 0 and size minus 1. Example: [A, B, C] with
     * moveControl(A, 2) gives [B, C, A].
     */
    public void moveControl(BaseControl control, int newPosition){
        if (controls.contains(control)) {
            controls.remove(control);
            controls.add(newPosition, control);
            if (listAdapter != null) {
                listAdapter.remove(control);
                listAdapter.insert(control, newPosition);
            }
            // The child widget is looked up by id among the composite's children; if it is not
            // found, only the list, the adapter and the views are reordered.
            AbstractWidget widget = getWidget().findChildById(control.getWidget().getWidgetId());
            if (widget != null) {
                getWidget().addChildAt(widget, newPosition);
            }
            // All views are removed and added again in list order, because later views draw on
            // top; this makes the view order match the list.
            for (BaseControl item : controls){
                removeView(item);
            }
            for (BaseControl item : controls){
                addView(item);
            }
        }
    }

    @Override
    public void bind(final FormBuilder editForm) {
        super.bind(editForm);
        // The sub-control editor is added only when the form's label width is 0; in any other form
        // only the base fields are shown.
        if (editForm.getLabelWidth() == 0) {
            editForm.addLabel("Edit in Layouteditor");
            final ShiftButton iconEditorBtn = new ShiftButton(editForm.getContainer().getContext());
            iconEditorBtn.setShiftedText("Edit", 16);
            iconEditorBtn.setBackgroundResource(R.drawable.setupbutton);
            iconEditorBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
            RelativeLayout.LayoutParams lp = editForm.createLayoutParams(0, 0);
            lp.width = DisplayScaler.scaleValue(120);
            iconEditorBtn.setLayoutParams(lp);
            editForm.getContainer().addView(iconEditorBtn);
            iconEditorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScreenEditor();
                }
            });

            editForm.newRow();


            // Each row shows the control type on the left and the widget tag from 253 scaled
            // units. The left text keeps a right margin of 250 so the two never overlap, and both
            // are cut to one line with an ellipsis.
            listAdapter = new SelectableArrayAdapter<BaseControl>(editForm.getContainer().getContext(), R.layout.listitem) {
                @Override
                public View createView(int listIndex, ViewGroup viewGroup) {
                    RelativeLayout layout = new RelativeLayout(viewGroup.getContext());
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(46));
                    layout.setLayoutParams(lp);
                    BaseControl item = getItem(listIndex);

                    TextView textBox1 = new TextView(layout.getContext());
                    textBox1.setText(item.getControlTypeText());
                    textBox1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textBox1.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams textBoxLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textBoxLp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(250), 0);
                    textBox1.setLayoutParams(textBoxLp);
                    textBox1.setLines(1);
                    textBox1.setEllipsize(TextUtils.TruncateAt.END);
                    layout.addView(textBox1);

                    textBox1 = new TextView(layout.getContext());
                    textBox1.setText(item.getWidget().getTag());
                    textBox1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textBox1.setTextColor(Color.BLACK);
                    textBoxLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textBoxLp.setMargins(DisplayScaler.scaleValue(253), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
                    textBox1.setLayoutParams(textBoxLp);
                    textBox1.setLines(1);
                    textBox1.setEllipsize(TextUtils.TruncateAt.END);
                    layout.addView(textBox1);

                    return layout;
                }
            };
            final ListPanel listPanel = new ListPanel("Sub Controls") {
                // Applies the order shown in the list to the controls and the widget
                @Override
                public void refreshActions() {
                    // Finds the single entry moved in the list and applies the move to controls
                    // and the widget. Example of a move down: shown [A, B, C, D] and adapter [A,
                    // C, D, B]. At i=1 B differs from C, so index1=1, and adapter item 2 is D, not
                    // B, so swapUpDown is true. No later index matches, so index2 becomes 4. B is
                    // then reinserted right after shown[3], which is D, giving [A, C, D, B].
                    super.refreshActions();
                    int index1 = -1;
                    boolean swapUpDown = false;
                    int index2 = -1;
                    // Deleted children stay in controls until confirm but are no longer in the
                    // adapter, so only the shown ones are compared.
                    ArrayList<BaseControl> shown = new ArrayList<>();
                    for (BaseControl item: controls){
                        if (!item.isDeleted()) shown.add(item);
                    }
                    for (int i = 0; i < shown.size(); i++){
                        View sub1 = shown.get(i);
                        BaseControl sub2 = listAdapter.getItem(i);
                        // The first mismatch starts the changed range. If the next adapter entry
                        // equals the shown item, that item was pushed down by one because an item
                        // moved up into i; otherwise the item at i itself moved down.
                        if (index1 == -1 && !sub1.equals(sub2)) {
                            index1 = i;
                            swapUpDown = !listAdapter.getItem(i + 1).equals(sub1);
                        }

                        // index2 is the first later position where both lists agree again, which
                        // ends the changed range; it cannot fire in the same pass that sets
                        // index1, because the items differ there.
                        if (index1 >= 0 && sub1.equals(sub2)) {
                            index2 = i;
                            break;
                        }
                    }
                    // Both orders are the same, so there is nothing to apply.
                    if (index1 == -1) return;
                    // No later match means the changed range runs to the end of the list.
                    if (index2 == -1) index2 = listAdapter.getCount();
                    if (swapUpDown) {
                        BaseControl sub1 = shown.get(index1);
                        controls.remove(sub1);
                        // Moved down: positions are looked up in controls, which may still hold
                        // hidden deleted children, so pos is an index in the full list and is
                        // passed unchanged to the widget.
                        int pos = controls.indexOf(shown.get(index2-1)) + 1;
                        controls.add(pos, sub1);
                        AbstractWidget widget = sub1.getWidget();
                        getWidget().addChildAt(widget, pos);
                    }
                    else {
                        // Moved up: the last item of the range goes back in front of the item that
                        // now follows it. Example: shown [A, B, C, D] and adapter [A, D, B, C]
                        // take D and insert it before B, giving [A, D, B, C].
                        BaseControl sub1 = shown.get(index2 - 1);
                        controls.remove(sub1);
                        int pos = controls.indexOf(shown.get(index1));
                        controls.add(pos, sub1);
                        AbstractWidget widget = sub1.getWidget();
                        getWidget().addChildAt(widget, pos);
                    }
                    // The views are added again in the new list order so that the drawing order
                    // matches.
                    for (BaseControl item: controls){
                        removeView(item);
                    }
                    for (BaseControl item: controls){
                        addView(item);
                    }
                }

                @Override
                public void onSelectionChanged(Object object) {
                    super.onSelectionChanged(object);
                    // Edit and delete act on the selected row, so they are enabled only while a
                    // row is selected.
                    getEditButton().setEnabled(object != null);
                    getDeleteButton().setEnabled(object != null);
                }
            };
            listPanel.attachTo(editForm.getContainer(), DisplayScaler.scaleValue(13), editForm.getTopOffset() + DisplayScaler.scaleValue(10), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) listPanel.getHeader().getLayoutParams();
            // Leaves 90 scaled units of room below the list header inside the form.
            lp1.bottomMargin = DisplayScaler.scaleValue(90);
            listPanel.setAdapter(listAdapter);
            // The list starts with the current children in drawing order.
            listAdapter.addAll(controls);

            listPanel.getAddButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    final Activity activity = IRControlApplication.getCurrentActivity();
                    DialogView dialogView = new DialogView(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(350)) {

                        private ComboBox typeBox;

                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            // The chosen type builds a new control with this control's scaler and
                            // build task. onOpen gives it a fresh default widget, and
                            // insertControl stages both as created.
                            BaseControl control = ((ControlType) typeBox.getSelectedItem()).create(getContext(), getGC(), getBuildCtx());
                            AbstractWidget widget = control.onOpen();
                            insertControl(control, widget);
                        }

                        @Override
                        public void fillContent(RelativeLayout layout, Object obj) {
                            FormBuilder fb = new FormBuilder(layout, 2);
                            fb.setColumnWidths(new int[] {DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(300)});
                            fb.setTopOffset(DisplayScaler.scaleValue(50));
                            fb.addLabel("Control Type");
                            typeBox = fb.addSlider();
                            // Sorted by toString, which is the display name, so the choices appear
                            // in alphabetical order.
                            ControlType[] types = ControlType.values();
                            Arrays.sort(types, new Comparator<ControlType>() {
                                @Override
                                public int compare(ControlType item1, ControlType item2) {
                                    return item1.toString().compareTo(item2.toString());
                                }
                            });
                            typeBox.setInput(types);

                            // OK stays disabled until a type is selected.
                            fb.setValidatable(new Validatable() {
                                @Override
                                public boolean isInputValid() {
                                    return typeBox.getSelectedItem() != null;
                                }
                            });
                            fb.setOnChangeListener(new FormBuilder.OnChangeListener() {
                                @Override
                                public void onChange(Validatable control, boolean valid) {
                                    getOkButton().setEnabled(valid);
                                }
                            });
                        }
                    };
                    dialogView.showDialog();
                    dialogView.setTitle("Add Control");
                }
            });

            listPanel.getEditButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Opens the setup page for the selected child. Saving confirms the child and
                    // refreshes the rows so a changed tag shows at once.
                    final BaseControl control = (BaseControl) listPanel.getSelectedItem();
                    ControlSetupPage page = new ControlSetupPage()
                    {
                        @Override
                        public void onSave(BaseControl widget) {
                            control.onConfirm();
                            listAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onDelete(BaseControl widget) {}
                    };
                    page.showDialog(getActivity(), control);
                    // The page's own delete button is hidden, so children are deleted only through
                    // the list's delete button.
                    page.getDeleteButton().setVisibility(View.INVISIBLE);
                }
            });

            listPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    final BaseControl control = (BaseControl) listPanel.getSelectedItem();
                    YesNoDialog dlg = new YesNoDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(146), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
                        @Override
                        public void fillContent(RelativeLayout layout, Object obj) {
                            super.fillContent(layout, obj);
                            TextView label = new TextView(layout.getContext());
                            label.setText("Delete " + control.getControlTypeText() + " " + control.getWidget().getTag() + "?");
                            label.setTextColor(Color.BLACK);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                            label.setLayoutParams(lp);
                            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            layout.addView(label);
                        }

                        @Override
                        public void onYes() {
                            // The row leaves the list at once, whether or not the deletion is
                            // confirmed later.
                            listAdapter.remove(control);
                            // A child added in this session has nothing to restore, so it is
                            // dropped from the list and the widget at once. Any other child is
                            // only marked deleted and hidden, so a cancel can show it again and
                            // onConfirm removes it for good.
                            if (control.isCreated()) {
                                controls.remove(control);
                                getWidget().removeItem(control.getWidget());
                            }
                            else {
                                control.setState(ItemState.deleted);
                                control.setVisibility(View.INVISIBLE);
                            }
                            super.onYes();
                        }
                    };
                    dlg.showDialog();
                    dlg.setTitle("Delete Control");

                }
            });
        }
    }

    @Override
    public void init(DisplayScaler gc, ProgressTask buildCtx){
        widget2.setPadding(0, 0, 0, 0);
        widget2.setBounds(0, 0, dp(150), dp(100));
        setBackgroundColor(Color.parseColor("#c0c0c0"));

        widget2.attach(gc, buildCtx, this);
        // The caption is added only while the build task is running.
        if(buildCtx.isRunning()) addTitleLabel();
    }

    @Override
    public void bind(DisplayScaler gc, ProgressTask buildCtx, AbstractWidget source) {
        super.bind(gc, buildCtx, source);
        widget2 = (CompositeWidget)source;
        source.setPageContext(buildCtx);
        // No caption is added while the control is in move-on-drag mode.
        if (!isMoveOnDrag()) {
            if(buildCtx.isRunning()) addTitleLabel();
        }
        applyLayout(source);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        source.attach(getGC(), getBuildCtx(), this);
        // Padding is copied only when the widget has some; unlike onConfirm, the view padding is
        // not reset to zero otherwise.
        if(source.getPadding() != null) {
            Rect padding = source.getPadding();
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    /**
     * Unlike the delete dialog this removes the child from the list, the adapter and the widget at
     * once. Because the child is no longer in controls, restoreSoftInputMode cannot show it again,
     * even though it is marked deleted.
     */
    public void removeControl(BaseControl control) {
        controls.remove(control);
        control.setState(ItemState.deleted);
        control.setVisibility(INVISIBLE);
        if (listAdapter != null)
            listAdapter.remove(control);
        if (getWidget() != null && control.getWidget() != null) {
            getWidget().removeItem(control.getWidget());
        }
    }

    /**
     * Binds the widget, attaches it and marks the control created, but unlike insertControl it
     * adds the control neither to controls nor to the adapter.
     */
    public void restoreControl(BaseControl control, AbstractWidget widget) {
        control.setState(ItemState.created);
        if (control instanceof CompositeControl) {
            CompositeControl composite = (CompositeControl)control;
            composite.restoreBinding(getGC(), getBuildCtx(), widget);
        }
        else {
            control.bind(getGC(), getBuildCtx(), widget);
        }
        getWidget().attachChild(getGC(), getBuildCtx(), widget);
    }

    public void restoreBinding(DisplayScaler gc, ProgressTask buildCtx, AbstractWidget source) {
        // Calls BaseControl.bind directly, skipping this class's bind, so no caption, layout,
        // attach or padding step runs here.
        super.bind(gc, buildCtx, source);
        widget2 = (CompositeWidget)source;
        // Sets the widget's bounds again to their current values.
        source.setBounds(source.getPosX(), source.getPosY(), source.getWidth(), source.getHeight());
        setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    @Override
    public boolean isInputValid() {
        return super.isInputValid();
    }

    @Override
    public AbstractWidget onOpen() {
        widget2 = new CompositeWidget();
        setWidget(widget2);
        initWidget();

        return widget2;
    }

    @Override
    public void onClose(){
        // Children are closed before the list and adapter are cleared; afterwards getWidget
        // returns null until a widget is set again.
        super.onClose();
        for (BaseControl item: controls) {
            item.onClose();
        }
        controls.clear();
        if (listAdapter != null) {
            listAdapter.clear();
        }
        widget2 = null;
    }

    /**
     * Only refreshes the list rows; it needs listAdapter from bind(FormBuilder).
     */
    public void canClose(){
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public String getControlTypeText(){
        return "Composite";
    }

    /**
     * Returns a snapshot array in drawing order that still includes children marked deleted but
     * not yet confirmed.
     */
    public BaseControl[] getControls(){
        return controls.toArray(new BaseControl[controls.size()]);
    }

    @Override
    public Object getModel() {
        return getWidget();
    }

    @Override
    public CompositeWidget getWidget() {
        return widget2;
    }

    @Override
    public void restoreSoftInputMode(){
        super.restoreSoftInputMode();
        for (BaseControl item: controls.toArray(new BaseControl[0])) {
            // Children created in this session are dropped, deleted ones are shown again and set
            // back to normal, and every child kept is restored recursively.
            if (item.isCreated()){
                controls.remove(item);
                getWidget().removeItem(item.getWidget());
            }
            else if (item.isDeleted()){
                item.restoreSoftInputMode();
                item.setVisibility(VISIBLE);
                item.setState(ItemState.normal);
            }
            else {
                item.restoreSoftInputMode();
            }
        }
    }

    @Override
    protected AbstractWidget createPreviewWidget() {
        CompositeWidget old = widget2;
        RelativeLayout.LayoutParams oldLp = getLayoutParams();
        float oldRotation = getRotation();
        ControlRegistry registry = ControlRegistry.getInstance();
        AbstractWidget widget = registry.cloneWidget(widget2);
        RelativeLayout layout = new RelativeLayout(getContext());
        widget.attach(getGC(), new ProgressTask(), layout);
        try {
            setWidget(widget);
            super.onConfirm();
        } finally {
            setWidget(old);
            super.setLayoutParams(oldLp);
            setRotation(oldRotation);
        }
        return widget;
    }

    @Override
    protected BaseControl cloneControl() {
        ControlRegistry registry = ControlRegistry.getInstance();
        BaseControl control = registry.cloneControl(this);
        return control;
    }
}
