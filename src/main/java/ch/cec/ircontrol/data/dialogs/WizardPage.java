/*
 * Base view for one wizard step, bound to one ImportItem whose "title" and "text" attributes fill
 * the header and whose skip flag drives isSkippable. Subclasses implement install and report input
 * state through setComplete, which forwards it to any listener the wizard has attached. The
 * complete flag is kept while no listener is attached and replayed when one is set.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.data.dialogs.ImportArchive.ImportItem;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

public abstract class WizardPage extends RelativeLayout{
	private ImportItem config;
	private OnChangeListener validationListener;
	private boolean complete=false;
	
	/**
	 * Adds labels only for a non-empty title and text. Text over 150 characters or with more than
	 * two lines gets a 5-line, 140-unit label plus 40 units of space; otherwise it gets 2 lines
	 * and 60 units. Example: a 200-character single-line text takes the 5-line branch. Returns the
	 * form's top offset after these rows.
	 */
	protected int buildView(){
		FormBuilder form=new FormBuilder(this,2);
		form.setColumnWidths(new int[]{DisplayScaler.scaleValue(580),DisplayScaler.scaleValue(1)});
		String title=getTitle();
		if (!StringUtils.isEmpty(title)) {
			form.addVerticalSpace(10);
			form.setTextSize(DisplayScaler.toScaledFloat(26));
			form.setStartOffset(DisplayScaler.scaleValue(20));
			form.addLabel(title);
			form.newRow();
			form.addVerticalSpace(-DisplayScaler.scaleValue(10));
		}
		String text=getText();
		if (!StringUtils.isEmpty(text)) {
			form.setTextSize(DisplayScaler.toScaledFloat(18));
			
			TextView label=form.addLabel(text);
			if (text.length()>150 || countLines(text)>2) {	
				label.setLines(5);
				label.getLayoutParams().height=DisplayScaler.scaleValue(140);
				form.newRow();
				form.addVerticalSpace(DisplayScaler.scaleValue(40));
			}else {	
				label.setLines(2);
				label.getLayoutParams().height=DisplayScaler.scaleValue(60);
				form.newRow();
			}
		}
		return form.getTopOffset();
	}
	private int countLines(String text){
		// String.split drops trailing empty strings, so "a\nb\n" counts as 2 lines.
		String[] lines=text.split("[\n]");
		return lines.length;
	}
	public boolean isSkippable(){
		return config.isSkipped();
	}
	public void onShow(){}
	public void onHide(){}
	public abstract void install();
	public ImportItem getConfig(){ return config; }
	protected String getText() { return config.getAttribute("text"); }
	protected String getTitle() { return config.getAttribute("title"); }
	
	/**
	 * The listener is notified, with a null control, before the new value is stored.
	 */
	public void setComplete(boolean complete){
		if (validationListener!=null) validationListener.onChange(null,complete);
		this.complete=complete;
	}
	
	/**
	 * Setting a listener replays the current state at once; passing null detaches without a
	 * callback.
	 */
	public void setValidationListener(OnChangeListener validationListener){
		this.validationListener=validationListener;
		if (this.validationListener!=null) setComplete(complete); 
	}
	public WizardPage(Context context,ImportItem config) {
		super(context);
		this.config=config;
	}
}
