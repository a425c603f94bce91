/*
 * Setup-screen control for a PageProxy widget. Instead of a page preview it shows a fixed-size
 * gray placeholder, and it hands form building, population and confirmation to the widget's
 * PageObject. pageObject is taken from the widget in init or in bind with a widget, and later
 * calls use it directly. So one of those must run first, with a widget whose page object is set.
 * onOpen gives a new control an empty PageProxy.
 */
package ch.cec.ircontrol.setup.page;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class PageProxyControl extends BaseControl {

	/**
	 * Same instance the widget holds, so values confirmed here change the widget's page.
	 */
	private PageObject pageObject;

	public PageProxyControl(Context context, DisplayScaler scaler, ProgressTask progressTask) {
		super(context, scaler, progressTask);
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask progressTask) {
		return new PageProxyControl(context, scaler, progressTask);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// The base confirm runs first, then the page copies its field values into its own state.
		pageObject.onConfirm();
	}

	@Override
	public void bind(FormBuilder formBuilder) {
		super.bind(formBuilder);

		// The page's fields are added only when the form's label width is zero; otherwise only the
		// base form is built.
		if(formBuilder.getLabelWidth() == 0) {
			pageObject.bind(formBuilder);
			formBuilder.newRow();
		} 
	}

	@Override
	public void init(DisplayScaler scaler, ProgressTask progressTask) {
		pageObject = getWidget().getPageObject();

        RelativeLayout previewMock = new RelativeLayout(getContext());
        previewMock.setBackgroundColor(Color.GRAY);
        // The placeholder is 300 by 250 before DisplayScaler scaling.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(250));
        previewMock.setLayoutParams(params);
        this.addView(previewMock);
	}

	@Override
	public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
		super.bind(scaler, progressTask, widget);

		// Other widget types get only the base binding, with no page object and no placeholder.
		if(widget instanceof PageProxy) {
			setWidget(widget);
			getWidget().attach(scaler, progressTask, this);
			pageObject = getWidget().getPageObject();

	        RelativeLayout previewMock = new RelativeLayout(getContext());
	        previewMock.setBackgroundColor(Color.GRAY);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(250));
	        previewMock.setLayoutParams(params);
	        this.addView(previewMock);
		}
	}

	@Override
	public void populate() {
		super.populate();

		// Fills the page's own fields after the base fields, so the page form must already be
		// bound.
		pageObject.populate();
	}

	@Override
	public AbstractWidget onOpen() {
        PageProxy widget = new PageProxy();
        setWidget(widget);
        return widget;
	}

	@Override
	public String getControlTypeText() {
		return "Page Proxy";
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public PageProxy getWidget() {
		// The cast relies on the base widget being a PageProxy, as set by onOpen or bind.
		return (PageProxy)super.getWidget();
	}

}
