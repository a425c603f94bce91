/*
 * Shows a palette of twelve ready-made control templates on the screen editor's grid, laid out
 * under a hint label as four rows of three fixed-size cells. Every template is built with the
 * editor's settings, initialized and then added to the content. Templates such as
 * ChannelListTemplate receive this dialog and call close() after their own showDialog runs while
 * enabled; close() removes this view from the editor's grid layout and clears the editor's
 * templatesDialog reference. When the editor is read-only, most templates are disabled straight
 * after being added, and this view consumes any touch that reaches it.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.DisplayScaler;

class EnhancedControlsDialog extends DialogView {
    /**
     * Position and size go to DialogView. The owning editor is kept so that close() and
     * fillContent() can reach its grid layout, its templates reference, its settings and its
     * read-only flag.
     */
    EnhancedControlsDialog(ScreenEditorActivity this$0, Activity activity, int left, int top, int width, int height) {
        super(activity, left, top, width, height);
        this.screenEditor = this$0;
    }

    final ScreenEditorActivity screenEditor;

    @Override // ch.cec.ircontrol.setup.DialogView
    public void close() {
        // Closing here means detaching this view from the editor's grid and clearing the editor's
        // templatesDialog reference, so that the editor no longer points at a removed palette.
        screenEditor.gridLayout.removeView(this);
        screenEditor.templatesDialog = null;
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view, so taps on the palette's
        // empty areas are not passed on to views beneath it or to its parent.
        return true;
    }

    @Override // ch.cec.ircontrol.setup.DialogView
    public void fillContent(RelativeLayout content, Object data) {
        TextView label = new TextView(content.getContext());
        label.setText("Drag & Drop your control to the layout screen.");
        label.setTextColor(-16777216);
        // The text size is scaled from 16 in the same way as the margins, so the label keeps its
        // proportion to the cells.
        label.setTextSize(0, DisplayScaler.toScaledFloat(16));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        // The label sits at scaled (30, 20). That is the same left edge as the first template
        // column, with the label above the first row, which starts at 70.
        params.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(20), 0, DisplayScaler.scaleValue(0));
        label.setLayoutParams(params);
        content.addView(label);

// Channel list
        BaseControl irText = new ChannelListTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        // Every cell is 150 by 100 scaled units. Each column is 150 wide plus a 20 gap, so the
        // columns start at 30, 200 and 370 (30 + 150 + 20 = 200). Each row is 100 high plus a 10
        // gap, so the rows start at 70, 180, 290 and 400 (70 + 100 + 10 = 180).
        RelativeLayout.LayoutParams irTextParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        irTextParams.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(70), 0, DisplayScaler.scaleValue(0));
        irText.setLayoutParams(irTextParams);
        irText.enableCopyOnDrag();
        irText.onOpen();
        irText.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(irText);
        // In read-only mode the template is disabled after it has been added. Its showDialog
        // override then skips both the base dialog and close(), so the palette stays open.
        if (screenEditor.readOnly) {
            irText.setEnabled(false);
        }
// Zap
        BaseControl zapText = new ZapTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams zapTextParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the middle cell of row one: its left edge of 200 is one column step of 170 after
        // the first column.
        zapTextParams.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(70), 0, DisplayScaler.scaleValue(0));
        zapText.setLayoutParams(zapTextParams);
        zapText.enableCopyOnDrag();
        zapText.onOpen();
        zapText.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(zapText);
        if (screenEditor.readOnly) {
            zapText.setEnabled(false);
        }
// Composite
        BaseControl compositeText = new CompositeTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams compositeTextParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // The right column starts at 370, which is 200 + 170, so this cell's right edge lands at
        // 520.
        compositeTextParams.setMargins(DisplayScaler.scaleValue(370), DisplayScaler.scaleValue(70), 0, DisplayScaler.scaleValue(0));
        compositeText.setLayoutParams(compositeTextParams);
        compositeText.enableCopyOnDrag();
        compositeText.onOpen();
        compositeText.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(compositeText);
// Device list
        BaseControl deviceDepControl = new DeviceListTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams deviceDepControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // Row two starts at 180 because the first row spans 70 to 170, followed by a 10 gap.
        deviceDepControlParams.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(180), 0, DisplayScaler.scaleValue(0));
        deviceDepControl.setLayoutParams(deviceDepControlParams);
        deviceDepControl.enableCopyOnDrag();
        deviceDepControl.onOpen();
        deviceDepControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(deviceDepControl);
        if (screenEditor.readOnly) {
          deviceDepControl.setEnabled(false);
        }
// ProgressBar
        BaseControl progressBarControl = new ProgressBarTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams progressBarControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the middle of row two, at the same left edge as the zap template above it.
        progressBarControlParams.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(180), 0, DisplayScaler.scaleValue(0));
        progressBarControl.setLayoutParams(progressBarControlParams);
        progressBarControl.enableCopyOnDrag();
        progressBarControl.onOpen();
        progressBarControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(progressBarControl);
// Dimmer
        BaseControl dimmerControl = new DimmerTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams dimmerControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the right end of row two, aligned under the composite template.
        dimmerControlParams.setMargins(DisplayScaler.scaleValue(370), DisplayScaler.scaleValue(180), 0, DisplayScaler.scaleValue(0));
        dimmerControl.setLayoutParams(dimmerControlParams);
        dimmerControl.enableCopyOnDrag();
        dimmerControl.onOpen();
        dimmerControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(dimmerControl);
        if (screenEditor.readOnly) {
            dimmerControl.setEnabled(false);
        }
// Video
        BaseControl videoControl = new VideoTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams videoControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // Row three starts at 290, which is 180 + 110, one row step below row two.
        videoControlParams.setMargins(DisplayScaler.scaleValue(30),DisplayScaler.scaleValue(290), 0, DisplayScaler.scaleValue(0));
        videoControl.setLayoutParams(videoControlParams);
        videoControl.enableCopyOnDrag();
        videoControl.onOpen();
        videoControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(videoControl);
        if (screenEditor.readOnly) {
            videoControl.setEnabled(false);
        }
// Linked view
        BaseControl viewLinkControl = new ViewLinkTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams viewLinkControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the middle of row three.
        viewLinkControlParams.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(290), 0, DisplayScaler.scaleValue(0));
        viewLinkControl.setLayoutParams(viewLinkControlParams);
        viewLinkControl.enableCopyOnDrag();
        viewLinkControl.onOpen();
        viewLinkControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(viewLinkControl);
        if (screenEditor.readOnly) {
            viewLinkControl.setEnabled(false);
        }
// Tab control
        BaseControl tabControl = new TabTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams tabControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the right end of row three.
        tabControlParams.setMargins(DisplayScaler.scaleValue(370), DisplayScaler.scaleValue(290), 0, DisplayScaler.scaleValue(0));
        tabControl.setLayoutParams(tabControlParams);
        tabControl.enableCopyOnDrag();
        tabControl.onOpen();
        tabControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(tabControl);
        if (screenEditor.readOnly) {
            tabControl.setEnabled(false);
        }
// Navigator pad
        BaseControl navigatorControl = new NavigatorPadTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams navigatorControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // The last row starts at 400, which is 290 + 110, so its cells reach down to 500.
        navigatorControlParams.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(400), 0, DisplayScaler.scaleValue(0));
        navigatorControl.setLayoutParams(navigatorControlParams);
        navigatorControl.enableCopyOnDrag();
        navigatorControl.onOpen();
        navigatorControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(navigatorControl);
        if (screenEditor.readOnly) {
            navigatorControl.setEnabled(false);
        }
// Page menu
        BaseControl pageMenuControl = new PageMenuTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams pageMenuControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the middle of the last row.
        pageMenuControlParams.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(400), 0, DisplayScaler.scaleValue(0));
        pageMenuControl.setLayoutParams(pageMenuControlParams);
        pageMenuControl.enableCopyOnDrag();
        pageMenuControl.onOpen();
        pageMenuControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(pageMenuControl);
        if (screenEditor.readOnly) {
            pageMenuControl.setEnabled(false);
        }
// Web View
        BaseControl webViewControl = new WebViewTemplate(this, content.getContext(), screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        RelativeLayout.LayoutParams webViewControlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(100));
        // This is the final cell, bottom right, spanning scaled x 370 to 520 and y 400 to 500.
        webViewControlParams.setMargins(DisplayScaler.scaleValue(370),DisplayScaler.scaleValue(400), 0, DisplayScaler.scaleValue(0));
        webViewControl.setLayoutParams(webViewControlParams);
        webViewControl.enableCopyOnDrag();
        webViewControl.onOpen();
        webViewControl.init(screenEditor.getSettings().getBaseSize(), screenEditor.getSettings().getLoader());
        content.addView(webViewControl);
        if (screenEditor.readOnly) {
            webViewControl.setEnabled(false);
        }
    }
}
