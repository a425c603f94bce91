/*
 * Shows a widget template as a list row with a live, scaled-down preview. createView renders the
 * widget through its own DisplayScaler into a preview box of scaled size 55 by 55, and adds the
 * children of composite widgets through addChildWidgets. To the left of the preview it shows the
 * name and the tag, and to the right the explicit size. The widget's default size is cached on the
 * first call to createView and is used when the widget has no explicit size.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class WidgetItem extends ControlNode {

	private Point defaultSize;
	private AbstractWidget widget;

	public WidgetItem(ListItem source, AbstractWidget widget) {
		super(source, widget);
		this.widget = widget;
	}
	
	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		RelativeLayout previewLayout = new RelativeLayout(parent.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(55), DisplayScaler.scaleValue(55));
		// The preview box sits at left margin 480, between the tag column and the size label at
		// 540.
		layoutParams.setMargins(DisplayScaler.scaleValue(480), DisplayScaler.scaleValue(2), 0, 0);
		previewLayout.setLayoutParams(layoutParams);
		layout.addView(previewLayout);
		previewLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// Sets the widget's own position to 0,0 so that the preview draws at the box's origin.
		// This changes the widget object itself.
		widget.setPosX(0);
		widget.setPosY(0);
		int maxWidth = DisplayScaler.scaleValue(55);
		int maxHeight = DisplayScaler.scaleValue(55);
		int width = widget.getWidth();
		int height = widget.getHeight();
		if (this.defaultSize == null)
			this.defaultSize = widget.getSize();
		// A negative width or height means no explicit size, so the cached default is used. A zero
		// in either one skips the preview.
		if (width < 0)
			width = this.defaultSize.x;
		if (height < 0)
			height = this.defaultSize.y;
		if (width > 0 && height > 0) {
			// scale the preview so that the widget fits into the preview box
			int Xborder;
			int Yborder;
			// Picks the side that limits the fit. Example with the box at 55 by 55: for a 200 by
			// 100 widget, 100 * 55 / 200 = 27 <= 55, so the width scales, and on a 1280 by 800
			// screen Xborder = 4654 and Yborder = 2909.
			if (height * maxWidth / width <= maxHeight) {
				Xborder = DisplayScaler.getScreenWidth() * width / maxWidth;
				Yborder = DisplayScaler.getScreenHeight() * width / maxWidth;
			}
			else {
				Xborder = DisplayScaler.getScreenWidth() * height / maxHeight;
				Yborder = DisplayScaler.getScreenHeight() * height / maxHeight;
			}
			// Continuing the example: 100 * 4654 / 1280 = 363.
			int canvasWidth = 100 * Xborder / 1280;
			DisplayScaler newScaler = new DisplayScaler(Xborder, Yborder, canvasWidth);
			ProgressTask task = new ProgressTask();
			// The task is already cancelled and stopped before it is used. It is only handed to
			// control creation and binding.
			task.cancel();
			task.stop();
			BaseControl newControl = WidgetPage.createView(widget, newScaler, task, parent.getContext());
			// The preview root keeps a fixed position, while the child controls added below are
			// set up for drag moves.
			newControl.setFixPos(true);
			newControl.bind(newScaler, task, widget);
			previewLayout.addView(newControl);
			if (newControl instanceof CompositeControl)
				addChildWidgets(newScaler, task, (CompositeControl)newControl);
			int previewWidth = newScaler.scaleX(newControl.getWidget().getWidth());
			if (previewWidth > 0) { 
				// Centres the preview horizontally. Example: preview width 35 gives push (55 - 35)
				// / 2 = 10. A zero or negative push leaves the margin as it is.
				int push = (maxWidth - previewWidth) / 2;
				if (push > 0)
					newControl.getLayoutParams().leftMargin = push;
			}
		}
		

		TextView trigger = new TextView(parent.getContext());
		trigger.setText(widget.getName());
		trigger.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		trigger.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		trigger.setLayoutParams(layoutParams);
		layout.addView(trigger);

		
		TextView tag = new TextView(parent.getContext());
		tag.setText(widget.getTag());
		tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tag.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tag.setLayoutParams(layoutParams);
		// A long tag is cut at the start, so its end stays visible on one line in the 300-wide
		// column.
		tag.setEllipsize(TextUtils.TruncateAt.START);
		tag.setMaxLines(1);
		layout.addView(tag);
		
		// Uses the widget's explicit size only, so a widget that falls back to its default size
		// shows no size label.
		if (widget.getWidth() > 0 && widget.getHeight() > 0) {
			TextView error = new TextView(parent.getContext());
			error.setText(Integer.toString(widget.getWidth()) + " x " + Integer.toString(widget.getHeight()));
			error.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			error.setTextColor(Color.BLACK);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(DisplayScaler.scaleValue(540), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
			error.setLayoutParams(layoutParams);
			layout.addView(error);
		}
		
		addCheckBox(layout);
		
		return layout;
	}

	/**
	 * Recursive and depth first: each child is placed at its scaled posX and posY and registered
	 * with the group both as a view and as a control before its own children are added.
	 */
	public void addChildWidgets(DisplayScaler scaler, ProgressTask task, CompositeControl group) {
		for (AbstractWidget widget: group.getWidget().getItems()) {
			BaseControl control = WidgetPage.createView(widget, scaler, task, group.getContext());
			control.enableMoveOnDrag();
			control.bind(scaler, task, widget);

			control.getLayoutParams().leftMargin = scaler.scaleX(control.getWidget().getPosX());
			control.getLayoutParams().topMargin = scaler.scaleY(control.getWidget().getPosY());
			group.addView(control);
			group.addControl(control);
			if (control instanceof CompositeControl)
				addChildWidgets(scaler, task, (CompositeControl)control);
		}
	}

	@Override
	public String getType() {
		return "Widget Template";
	}

	@Override
	protected int getSortOrder() {
		return 13;
	}
	
	public AbstractWidget getWidget() {
		return this.widget;
	}

}
