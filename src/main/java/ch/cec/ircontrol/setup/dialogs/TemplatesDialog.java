/*
 * A dialog that lists saved control templates as scaled live previews, for dragging onto a layout
 * screen. fillContent() adds a description label, then fills a SelectionPanel from the
 * ControlRegistry templates through an adapter. The adapter's createView() builds each row: a
 * preview control with its own DisplayScaler, plus the name, tag and size. addChildControls()
 * recursively builds the children of composite controls. Starting a drag on a preview closes the
 * dialog, and the delete button removes the selected template from both the registry and the list.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ControlRegistry;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class TemplatesDialog extends DialogView {


    private SelectableArrayAdapter<AbstractWidget> templateAdapter;
    private SelectionPanel selectionPanel;


    public TemplatesDialog(Activity activity, int width, int height, Context context, DisplayScaler screen) {
        // The dialog size is fixed here; the context and screen arguments are not used.
        super(activity, width, height, DisplayScaler.scaleValue(560), DisplayScaler.scaleValue(640));
    }


    /**
     * Visits only the descendants of the given group, not the group itself. Each descendant, at
     * every depth, is made non-clickable and non-focusable.
     */
    private void disableTouch(ViewGroup viewGroup) {
        for ( int i = 0; i < viewGroup.getChildCount(); i++ ) {
            View child = viewGroup.getChildAt(i);
            child.setClickable(false);
            child.setFocusable(false);
            if ( child instanceof ViewGroup ) {
                disableTouch((ViewGroup)child);
            }
        }
    }

    @Override
    public String getHelpUrl(String language) {
        // Returns the German manual page for "de" and the English page for any other language,
        // including null.
        if ("de".equals(language)) {
            return "http://manual.example/handbuch/layouts/control-templates/";
        }
        else {
            return "http://manual.example/manual/layouts/actions/control-templates/";
        }
    }

    @Override
    public void fillContent(RelativeLayout contentView, Object initArgument) {
        setTitle("Control Templates");
        TextView descrLabel = new TextView(contentView.getContext());
        descrLabel.setText("Drag & Drop your control to the layout screen.");
        descrLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        descrLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams descrLabelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descrLabelLayoutParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(20), 0, 0);
        descrLabel.setLayoutParams(descrLabelLayoutParams);
        contentView.addView(descrLabel);

        selectionPanel = new SelectionPanel("") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                // Delete is enabled only while a template is selected, so the delete handler
                // always has an item to remove.
                selectionPanel.getDeleteButton().setEnabled(item != null);
            }
        };

        templateAdapter = new SelectableArrayAdapter<AbstractWidget>(contentView.getContext(), R.layout.listitem) {

            @Override
            public View createView(int position, ViewGroup parent) {
                AbstractWidget templateWidget = getItem(position);
                RelativeLayout view = new RelativeLayout(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(120)));
                RelativeLayout display = new RelativeLayout(parent.getContext());
                RelativeLayout.LayoutParams displayLayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(220), DisplayScaler.scaleValue(110));
                displayLayoutParams.setMargins(DisplayScaler.scaleValue(5), DisplayScaler.scaleValue(5), 15, 0);
                displayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                display.setLayoutParams(displayLayoutParams);
                view.addView(display);
                // Each template is drawn at the top-left of its preview area, whatever position it
                // was saved with.
                templateWidget.setPosX(0);
                templateWidget.setPosY(0);
                int displayMaxWidth = DisplayScaler.scaleValue(220);
                int displayMaxHeight = DisplayScaler.scaleValue(110);
                int templateWidth = templateWidget.getWidth();
                int templateHeight = templateWidget.getHeight();
                int resizedWidth;
                int resizedHeight;
                // scale the screen so that the template fits into the preview area
                if (templateWidth > 0 && templateHeight * displayMaxWidth / templateWidth <= displayMaxHeight) {
                    resizedWidth = DisplayScaler.getScreenWidth() * templateWidth / displayMaxWidth;
                    resizedHeight = DisplayScaler.getScreenHeight() * templateWidth / displayMaxWidth;
                }
                else {
                    resizedWidth = DisplayScaler.getScreenWidth() * templateHeight / displayMaxHeight;
                    resizedHeight = DisplayScaler.getScreenHeight() * templateHeight / displayMaxHeight;
                }
                // The font size grows with the virtual width: with the 2327 from the example
                // above, 100 * 2327 / 1280 = 181.
                int newFontSize = 100 * resizedWidth / 1280;
                DisplayScaler displayScaler = new DisplayScaler(resizedWidth, resizedHeight, newFontSize);
                ProgressTask progressTask = new ProgressTask();
                BaseControl control = WidgetPage.createView(templateWidget, displayScaler, progressTask, contentView.getContext());
                control.enableMoveOnDrag();
                // Only the top-level preview control gets copy-on-drag; the children added in
                // addChildControls() get move-on-drag only.
                control.enableCopyOnDrag();
                control.bind(displayScaler, progressTask, templateWidget);
                display.addView(control);
                if (control instanceof CompositeControl) {
                    addChildControls(displayScaler, progressTask, (CompositeControl)control);
                }
                int widgetScaledWidth = displayScaler.scaleX(control.getWidget().getWidth());
                if (widgetScaledWidth > 0) {
                    // Centres the preview horizontally when its scaled width is narrower than the
                    // 220-unit area. For example, a scaled width of 160 gives a margin of (220 -
                    // 160) / 2 = 30.
                    int leftMargin = (displayMaxWidth - widgetScaledWidth) / 2;
                    if (leftMargin > 0) {
                        control.getLayoutParams().leftMargin = leftMargin;
                    }
                }
                control.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // The dialog closes as soon as a drag starts, so the layout screen
                        // underneath can take the drop. The close goes through the UI thread.
                        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                            ThreadPool.executeOnUiThread(new TaskBase() {
                                @Override
                                public void execute() {
                                    TemplatesDialog.this.close();
                                }
                            });
                        }
                        // Returning false at drag start means this view takes no further events
                        // from that drag.
                        return false;
                    }
                });
                // Taps inside the preview no longer go to its child views.
                disableTouch((ViewGroup)control);
                TextView label = new TextView(view.getContext());
                label.setText(templateWidget.getName());
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(22));
                label.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelLayoutParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(14), 0, 0);
                label.setLayoutParams(labelLayoutParams);
                view.addView(label);
                TextView descr = new TextView(view.getContext());
                descr.setText(templateWidget.getTag());
                descr.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                descr.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams descrLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                descrLayoutParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(50), 0, 0);
                descr.setLayoutParams(descrLayoutParams);
                view.addView(descr);
                // The size line is shown only when both dimensions are positive.
                if (templateWidget.getWidth() > 0 && templateWidget.getHeight() > 0) {
                    TextView size = new TextView(view.getContext());
                    size.setText(Integer.toString(templateWidget.getWidth()) + " x " + Integer.toString(templateWidget.getHeight()));
                    size.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    size.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams sizeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    sizeLayoutParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(70), 0, 0);
                    size.setLayoutParams(sizeLayoutParams);
                    view.addView(size);
                }
                return view;
            }
        };

        AbstractWidget[] widgetTemplates = ControlRegistry.getInstance().getTemplates();
        templateAdapter.addAll(widgetTemplates);
        // The list area is 800 x 530 scaled units; the panel's add button is hidden, so templates
        // can only be removed here.
        selectionPanel.buildWithMargins(contentView, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(800), DisplayScaler.scaleValue(530), true);
        selectionPanel.getAddButton().setVisibility(View.INVISIBLE);
        selectionPanel.setItemAdapter(templateAdapter);
        selectionPanel.allowItemFocus();
        selectionPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                AbstractWidget toRemove = (AbstractWidget) selectionPanel.getSelectedItem();
                // The template is removed from the registry and the adapter, so the list stays in
                // step with the registry.
                ControlRegistry.getInstance().removeTemplate(toRemove);
                templateAdapter.remove(toRemove);
                templateAdapter.notifyDataSetChanged();
            }
        });

        // The dialog has nothing to confirm, so the OK button is hidden.
        getOkButton().setVisibility(View.INVISIBLE);
    }

    /**
     * Recurses through nested composites. Each child is placed at its own widget position, scaled
     * by the preview's DisplayScaler, and added both as a child view and as a control of its
     * parent.
     */
    public void addChildControls(DisplayScaler displayScaler, ProgressTask progressTask, CompositeControl parentControl) {
        for (AbstractWidget child : parentControl.getWidget().getItems()) {
            BaseControl control = WidgetPage.createView(child, displayScaler, progressTask, parentControl.getContext());
            control.enableMoveOnDrag();
            control.bind(displayScaler, progressTask, child);
            control.getLayoutParams().leftMargin = displayScaler.scaleX(control.getWidget().getPosX());
            control.getLayoutParams().topMargin = displayScaler.scaleY(control.getWidget().getPosY());
            parentControl.addView(control);
            parentControl.addControl(control);
            if (control instanceof CompositeControl) {
                addChildControls(displayScaler, progressTask, (CompositeControl)control);
            }
        }
    }
}
