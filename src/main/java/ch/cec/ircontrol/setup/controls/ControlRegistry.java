/*
 * Keeps one process-wide list of template widgets, loaded on the first getInstance call from
 * device/ControlTemplates.xml under the app's files directory. Both cloneWidget and cloneControl
 * copy a widget by writing it out as XML with resolveText and parsing it back through
 * PageController. addControlCopy and removeTemplate rewrite the whole file from the list, while
 * addTemplate changes only the list in memory.
 */
package ch.cec.ircontrol.setup.controls;

import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ControlRegistry {

    private static ControlRegistry instance;
    private ArrayList<AbstractWidget> templates = new ArrayList<AbstractWidget>();


    private ControlRegistry(){
    }

    /**
     * Synchronized so that only one instance is created and loadTemplates runs once.
     */
    public static synchronized ControlRegistry getInstance(){
        if (instance == null) {
            instance = new ControlRegistry();
            instance.loadTemplates();
        }
        return instance;
    }

    private void loadTemplates() {
        String filePath;
        filePath = IRControlApplication.getFilesDirPath() + "device/ControlTemplates.xml";
        // A missing file leaves the template list empty.
        if (!new File(filePath).exists()){
            return;
        }
        PageController ctrl = new PageController("device/ControlTemplates.xml");
        // The file is parsed without a display scaler or parent layout; only the resulting widgets
        // are kept.
        ctrl.build((DisplayScaler) null, (RelativeLayout) null);
        AbstractWidget[] items = ctrl.getWidgets();
        templates.addAll(Arrays.asList(items));
    }

    private void saveTemplates() {
        // Rebuilds the file from all templates in order, each serialised with a tab indent.
        String xmlDoc = "<?xml version='1.0' encoding='UTF-8'?>\n\r";
        xmlDoc += "<Items>\n\r";
        for(AbstractWidget item: this.templates) {
            xmlDoc += item.resolveText("\t");
        }
        xmlDoc += "</Items>\n\r";
        try {
            String filePathUnoptimized = IRControlApplication.getFilesDirPath() + "device/ControlTemplates.xml";
            File file = new File(filePathUnoptimized);
            // FileOutputStream truncates an existing file, so each save replaces the old contents;
            // failures are logged and the list in memory stays unchanged.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(xmlDoc.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.logErrorWithCause("Error while writing device/ControlTemplates.xml", LogCategory.FILESYSTEM, e);
        }
    }

    public void addControlCopy(BaseControl control){
        AbstractWidget widget;
        // Composite previews are also attached to a fresh layout with a zero scaler before they
        // are stored; other controls store the cloned preview as it is.
        if (control instanceof CompositeControl) {
            widget = control.createPreviewWidget();
            widget = cloneWidget(widget);
            RelativeLayout parentView = new RelativeLayout(IRControlApplication.getCurrentActivity());
            widget.attach(new DisplayScaler(0, 0, 0), new ProgressTask(), parentView);
            if (widget != null) templates.add(widget);
        }
        else {
            widget = control.createPreviewWidget();
            widget = cloneWidget(widget);
            if (widget != null)
                templates.add(widget);
        }
        saveTemplates();
    }

    public void addTemplate(AbstractWidget widget){
        // Stores a copy rather than the given widget, so later edits to the original do not change
        // the template.
        widget = cloneWidget(widget);
        RelativeLayout parentView = new RelativeLayout(IRControlApplication.getCurrentActivity());
        widget.attach(new DisplayScaler(0, 0, 0), new ProgressTask(), parentView);
        if (widget != null)
            templates.add(widget);
    }

    public BaseControl cloneControl(BaseControl control) {
        AbstractWidget w = control.getWidget();
        AbstractWidget widget = cloneWidget(w);
        // The copy is built with a zero scaler and a new build task; its widget is a reparsed
        // copy, so the two controls share no widget.
        DisplayScaler gc = new DisplayScaler(0, 0, 0);
        ProgressTask buildContext = new ProgressTask();
        BaseControl result = control.createCopy(control.getContext(), gc, buildContext);
        result.bind(gc, buildContext, widget);
        if (control instanceof CompositeControl){
            // createCopy returns an empty composite, so its child views are rebuilt from the
            // cloned widget.
            WidgetPage.addChildViews(gc, buildContext, (CompositeControl) result);
        }
        // Only direct child views are made not clickable; deeper descendants keep their setting.
        for(int i = 0; i <  result.getChildCount(); i++) {
            View child = result.getChildAt(i);
            child.setClickable(false);
        }
        return result;
    }

    public void removeTemplate(AbstractWidget widget){
        templates.remove(widget);
        saveTemplates();
    }

    public AbstractWidget[] getTemplates(){
        return templates.toArray(new AbstractWidget[templates.size()]);
    }

    /**
     * Wraps the serialised widget in an Items element and parses it. It returns the single parsed
     * widget, or null when the text yields zero or several widgets.
     */
    public AbstractWidget cloneWidget(AbstractWidget source) {
        String xmlContent = source.resolveText("");
        xmlContent = "<Items> "+xmlContent+"</Items>";
        PageController ctrl = new PageController(null);
        ctrl.buildFromString(null, null, xmlContent);
        AbstractWidget[] widgets = ctrl.getWidgets();
        if (widgets.length == 1) {
            AbstractWidget newItem = widgets[0];
            return newItem;
        }
        return null;
    }



}
