package ch.cec.ircontrol.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;

import org.w3c.dom.Node;

/**
 * Shows a progress indicator that can be hidden or shown through the "visible" event attribute. It
 * has no extra configuration of its own.
 */
public class PowerSwitchWidget extends AbstractWidget implements EventListener {

	private ProgressBar progressBar;
	
	/**
	 * Constructor
	 */
	public PowerSwitchWidget() {
		
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param parent the parent that owns this object
	 * @param node the XML node of this object
	 */
	public PowerSwitchWidget(
			AbstractWidget parent,
			Node node) {
		
		super(parent, node);
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#clone()
	 */
	@Override
	public Object clone() {
		
		return copyWidget();
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#copy()
	 */
	@Override
	public AbstractWidget copy() {
		
		return copyWidget();
	}
	
	/**
	 * Copies the whole widget
	 * 
	 * @return the copied widget
	 */
	public PowerSwitchWidget copyWidget() {
		
		PowerSwitchWidget bw = new PowerSwitchWidget();
		bw.copyFrom(this);
		return bw;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#resolveText(java.lang.String)
	 */
	@Override
	public String resolveText(
			String indent) {
		
		String s = indent + "<WaitState";
		if (getStyle() != null && getStyle().length() > 0)
			s += " style=\"" + getStyle() + "\"";
		s += ">\n\r";
		s += toXml(indent + "\t");
		s += serializeActions(indent + "\t");
		s += serializeEvents(indent + "\t");
		s += indent + "</WaitState>\n\r";
		return s;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#dispose()
	 */
	@Override
	public void dispose() {

		super.dispose();
		progressBar = null;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.event.EventListener#onEvent(ch.cec.ircontrol.event.Event)
	 */
	@Override
	public void onEvent(
			Event event) {

		super.onEvent(event);
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#attach(ch.cec.ircontrol.widget.DisplayScaler, ch.cec.ircontrol.log.ProgressTask, android.widget.RelativeLayout)
	 */
	@Override
	public void attach(
			DisplayScaler scaler, 
			ProgressTask task,
			RelativeLayout view) {
		
		super.attach(scaler, task, view);
		progressBar = new ProgressBar(view.getContext());
		applyLayout(progressBar);
		view.addView(progressBar);
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#setVisible(boolean)
	 */
	@Override
	public void setVisible(
			boolean flag) {
		
		// Before attach and after dispose progressBar is null; the call is then ignored.
		ProgressBar bar = progressBar;
		if (bar == null)
			return;
		if (flag)
			bar.setVisibility(View.VISIBLE);
		else
			bar.setVisibility(View.INVISIBLE);
	}

	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#toXml(java.lang.String)
	 */
	@Override
	public String toXml(
			String indent) {

		String s = super.toXml(indent);
		return s;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#refresh()
	 */
	@Override
	public void refresh() {
		// Nothing to do
	}

	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#applyAttribute(ch.cec.ircontrol.event.EventHandler.Attribute)
	 */
	@Override
	protected void applyAttribute(
			EventHandler.Attribute attribute) {
		
		// Visibility changes are posted through executeOnUiThread so that views are touched off the calling
		// thread. Values other than "true" or "false" are ignored.
		ThreadPool.executeOnUiThread(new ValueTask<EventHandler.Attribute>(attribute) {

			@Override
			public void execute() {

				EventHandler.Attribute attr = getValue();
				if ("visible".equals(attr.getId())) {
					if ("true".equals(attr.getValue()))
						PowerSwitchWidget.this.setVisible(true);
					
					if ("false".equals(attr.getValue()))
						PowerSwitchWidget.this.setVisible(false);
				}
			}});
	}
}
