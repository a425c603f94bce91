/*
 * Mirrors a composite control's children as an editable setup screen. buildControls makes a view
 * from a copied widget for each logical child of the root, recursing into nested composites, and
 * records the views per composite in childrenByParent and viewMap. refresh later reconciles those
 * views against the logical controls by updating, moving, inserting or removing them. The add,
 * insert, remove and getControls calls all act on the root's entry in childrenByParent, which
 * exists only once buildControls has run. The background and widget hooks do nothing, and the
 * dirty flag only records setModified.
 */
package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CompositeScreen implements SetupScreen {
	private boolean dirty = false;
	private ch.cec.ircontrol.setup.controls.CompositeControl root = null;
	/**
	 * Created views per composite, keyed by the composite whose controls were read; the root's
	 * list backs getControls, addControl, insertControl and removeControl.
	 */
	private HashMap<ch.cec.ircontrol.setup.controls.CompositeControl, ArrayList<BaseControl>> childrenByParent = new HashMap<ch.cec.ircontrol.setup.controls.CompositeControl, ArrayList<BaseControl>>();
	/**
	 * Per composite, buildControls and buildChildControls store each created view as key and its
	 * source control as value; updateChildren also adds entries for views it inserts.
	 */
	private HashMap<ch.cec.ircontrol.setup.controls.CompositeControl, HashMap<BaseControl,BaseControl>> viewMap = new HashMap<ch.cec.ircontrol.setup.controls.CompositeControl, HashMap<BaseControl,BaseControl>>();
	public CompositeScreen(ch.cec.ircontrol.setup.controls.CompositeControl root){
		this.root = root;
	}
	
	/**
	 * Controls are matched by widget id, so a source control whose id already appears in the
	 * target is skipped even if its other widget values differ.
	 */
	private void copyMissingControls(ch.cec.ircontrol.setup.controls.CompositeControl target, ch.cec.ircontrol.setup.controls.CompositeControl source){
		//Copy any missing controls over to the compositecontrol
		for (BaseControl vC : source.getControls()) {
			//new base control.. is it already in our group of controls?
			Long vCId = vC.getWidget().getWidgetId();
			boolean found = false;
			for (BaseControl c : target.getControls()) {
				if(vCId.equals(c.getWidget().getWidgetId())){
					found = true;
					break;
				}	
			}
			if(!found){
				// The widget is copied so the new view never shares a widget with the source
				// control; it is bound with the target's own scaler and build context.
				AbstractWidget w = vC.getWidget().copy();
				BaseControl newView = WidgetPage.createView(w, target.getGC(), target.getBuildCtx(), source.getContext());
				newView.bind(target.getGC(), target.getBuildCtx(), w);
				target.addView(newView);
				target.addControl(newView);
			}
		}
	}
	
	/**
	 * The list to walk is the tracked list for parent unless a logical parent is given, in which
	 * case a fresh copy of that parent's current controls is used instead.
	 */
	private void updateChildren(ch.cec.ircontrol.setup.controls.CompositeControl parent, ch.cec.ircontrol.setup.controls.CompositeControl logicalParent, AbstractWidget widget) {
		ArrayList<BaseControl> controls = this.childrenByParent.get(parent);
		if(logicalParent != null){
			BaseControl[] logicalControls = logicalParent.getControls();
			controls = new ArrayList<BaseControl>();
			controls.addAll(Arrays.asList(logicalControls));
		}
		//Kill or add children controls.
		HashMap<BaseControl,BaseControl> viewWidgetMap = this.viewMap.get(parent);
		// index counts only controls that stay, because deleted ones skip index++ via continue:
		// for [A, B(deleted), C], A moves to 0, B is removed and C moves to 1.
		int index = 0;
		for (BaseControl c : controls) {
			BaseControl child = viewWidgetMap.get(c);
			if(child != null){ //This is the same widget - so just replace the widget
				//Set the widget to the expected widget values
				child.getWidget().copyFrom(c.getWidget());
				child.getWidget().refresh();
				//Set the widget to the details if it changed on us ;)
				AbstractWidget bcw = ((CompositeWidget)widget).findChildById(child.getWidget().getWidgetId());
				bcw.copyFrom(c.getWidget());
				bcw.refresh();
				//Set the view to the position we expect it to be
				if(c.isDeleted()){ //deleted
					parent.removeControl(child);
					continue;
				}
				else{
					//Reset the position of our control if required.
					parent.moveControl(child, index);
				}
			}
			else{	
				// A control with no view yet gets a copied widget and a new view at index, and a
				// nested composite has its children built right away.
				AbstractWidget w = c.getWidget().copy();
				BaseControl newView = WidgetPage.createView(w, this.root.getGC(), this.root.getBuildCtx(), this.root.getActivity());
				parent.insertControl(newView, w);
				viewWidgetMap.put(c, newView);
				if(c instanceof ch.cec.ircontrol.setup.controls.CompositeControl){
					this.buildChildren((ch.cec.ircontrol.setup.controls.CompositeControl)newView, (ch.cec.ircontrol.setup.controls.CompositeControl)c);
				}
				parent.moveControl(newView, index);
			}
			// Only a view that already existed reaches this branch, since child is null for new
			// views; its subtree is reconciled recursively and then topped up with any controls it
			// lacks.
			if(child instanceof ch.cec.ircontrol.setup.controls.CompositeControl){
				AbstractWidget bcw = ((CompositeWidget)widget).findChildById(child.getWidget().getWidgetId());
				this.updateChildren((ch.cec.ircontrol.setup.controls.CompositeControl)child, (ch.cec.ircontrol.setup.controls.CompositeControl)c,bcw);
				this.copyMissingControls((ch.cec.ircontrol.setup.controls.CompositeControl)child, (ch.cec.ircontrol.setup.controls.CompositeControl)c);
			}
			index++;
		}
		//Kill off leftover objects.
		for (BaseControl oldControl : viewWidgetMap.keySet()) {
			if(!controls.contains(oldControl)){
				parent.removeControl(viewWidgetMap.get(oldControl));
			}
		}
	}
	/**
	 * Unlike buildChildControls, views are attached through restoreControl and nothing is recorded
	 * in childrenByParent or viewMap.
	 */
	private void buildChildren(ch.cec.ircontrol.setup.controls.CompositeControl parent,
			ch.cec.ircontrol.setup.controls.CompositeControl composite) {
		BaseControl[] children = composite.getControls();
		for (BaseControl baseControl : children) {
			AbstractWidget w = baseControl.getWidget().copy();
			BaseControl newView = WidgetPage.createView(w, parent.getGC(), parent.getBuildCtx(), composite.getContext());
			parent.restoreControl(newView, w);
			if(newView instanceof ch.cec.ircontrol.setup.controls.CompositeControl){
				this.buildChildren((ch.cec.ircontrol.setup.controls.CompositeControl)newView, (ch.cec.ircontrol.setup.controls.CompositeControl)baseControl);
			}
		}
	}

	@Override
	public PageType getType() {
		return PageType.COMPOSITE;
	}

	@Override
	public void addControl(BaseControl ctrl) {
		this.childrenByParent.get(this.root).add(ctrl);
	}

	@Override
	public void insertControl(BaseControl control, int i) {
		this.childrenByParent.get(this.root).add(i, control);
	}

	@Override
	public void setBackground(BackgroundWidget widget) {
		//Does nothing
	}

	@Override
	public void buildControls(DisplayScaler scaler, ProgressTask task, RelativeLayout contentLayout) {
		BaseControl[] controls = this.root.getControls();
		ArrayList<BaseControl> uiControls = new ArrayList<BaseControl>();
		this.childrenByParent.put(this.root, uiControls);
		HashMap<BaseControl,BaseControl> map = new HashMap<BaseControl,BaseControl>();
		this.viewMap.put(this.root,map);
		if (controls.length > 0) {
			for (BaseControl baseControl : controls) {
				AbstractWidget w = baseControl.getWidget().copy();
				BaseControl newView = WidgetPage.createView(w, scaler, task, contentLayout.getContext());
				newView.bind(scaler, task, w);
				contentLayout.addView(newView);
				if(baseControl instanceof ch.cec.ircontrol.setup.controls.CompositeControl){
					this.buildChildControls(scaler, task, (ch.cec.ircontrol.setup.controls.CompositeControl)baseControl, (ch.cec.ircontrol.setup.controls.CompositeControl)newView);
				}
				uiControls.add(newView);
				map.put(newView, baseControl);
			}
		}
	}
	
	/**
	 * composite is the logical source and parent the view that receives the new children; tracking
	 * entries are keyed by composite.
	 */
	public void buildChildControls(DisplayScaler scaler, ProgressTask task, ch.cec.ircontrol.setup.controls.CompositeControl composite, ch.cec.ircontrol.setup.controls.CompositeControl parent) {
		BaseControl[] controls = composite.getControls();
		ArrayList<BaseControl> uiControls = new ArrayList<BaseControl>();
		this.childrenByParent.put(composite, uiControls);
		HashMap<BaseControl,BaseControl> map = new HashMap<BaseControl,BaseControl>();
		this.viewMap.put(composite,map);
		if (controls.length > 0) {
			for (BaseControl baseControl : controls) {
				AbstractWidget w = baseControl.getWidget().copy();
				BaseControl newView = WidgetPage.createView(w, scaler, task, parent.getContext());
				newView.bind(scaler, task, w);
				parent.addView(newView);
				parent.addControl(newView);
				if(baseControl instanceof ch.cec.ircontrol.setup.controls.CompositeControl){
					this.buildChildControls(scaler, task, (ch.cec.ircontrol.setup.controls.CompositeControl)baseControl, (ch.cec.ircontrol.setup.controls.CompositeControl)newView);
				}
				uiControls.add(newView);
				map.put(newView, baseControl);
			}
		}
	}

	@Override
	public void addWidgets(AbstractWidget[] widgets) {
		//Does nothing
	}

	@Override
	public void removeControl(BaseControl control) {
		this.childrenByParent.get(this.root).remove(control);
	}

	@Override
	public BaseControl[] getControls() {
		ArrayList<BaseControl> uiControls = this.childrenByParent.get(this.root);
		return uiControls.toArray(new BaseControl[uiControls.size()]);
	}

	@Override
	public int getHeight() {
		// A zero size on the control falls back to the widget's stored size when a widget is
		// present.
		if (this.root.getHeight() == 0 && this.root.getWidget() != null) {
			return this.root.getWidget().getHeight();
		} else {
			return this.root.getHeight();
		}
	}

	@Override
	public int getWidth() {
		if (this.root.getWidth() == 0 && this.root.getWidget() != null) {
			return this.root.getWidget().getWidth();
		} else {
			return this.root.getWidth();
		}
	}

	@Override
	public String getName() {
		return this.root.getWidget().getBgColor();
	}
	
	@Override
	public void setModified() {
		this.dirty = true;
	}

	@Override
	public boolean isModified() {
		return this.dirty;
	}
	
	@Override
	public void refresh() {
		// Passing null as the logical parent makes updateChildren walk the root's tracked list
		// rather than a fresh copy.
		this.updateChildren(this.root, null, this.root.getWidget());
		this.root.canClose();
		this.root.getWidget().refresh();
	}

	@Override
	public BackgroundWidget getBackground(){
		BackgroundWidget b = new BackgroundWidget(PageType.COMPOSITE);
		return b;
	}

}
