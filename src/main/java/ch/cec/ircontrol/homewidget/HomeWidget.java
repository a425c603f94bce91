/*
 * Holds the state of one launcher widget instance: one page controller per page type, and a list
 * of widget actions whose list index serves as the action id. Incoming events are passed to every
 * controller. Replacing a controller destroys the old one, and clearAll destroys all controllers
 * and drops the actions.
 */
package ch.cec.ircontrol.homewidget;

import android.content.ComponentName;
import android.content.Context;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a HomeWidget in the Launcher
 * holds its page controllers and a list of actions
 */
public class HomeWidget implements EventListener {
	private HashMap<PageType, PageController> controllers = new HashMap<PageType, PageController>();
	private ArrayList<AbstractWidget> actions = new ArrayList<AbstractWidget>();
	private int widgetId;
	private boolean remoteViewCreated = false;
	private ComponentName componentName;

	public HomeWidget(int id, ComponentName name) {
		this.widgetId = id;
		this.componentName = name;
	}

	/**
	 * The returned index is the id later passed to getAction; ids hold only until clearActions or
	 * clearAll empties the list.
	 */
	public int addAction(AbstractWidget action) {
		actions.add(action);
		return actions.size() - 1;
	}

	public PageController getController(PageType page) {
		return controllers.get(page);
	}

	public AbstractWidget getAction(int actionId) {
		// Ids past the end, for example after clearActions, give null instead of an exception.
		if (actionId >= actions.size()) {
			return null;
		}
		return actions.get(actionId);
	}

	public void clearActions() {
		actions.clear();
	}

	public String getControllerName() {
		// The widget page takes precedence over the notification page; with neither registered the
		// name is empty.
		PageController controller = controllers.get(PageType.WIDGET);
		if (controller == null) {
			controller = controllers.get(PageType.NOTIFICATION);
		}
		if (controller != null) {
			return controller.getPageName();
		} 
		return "";
	}

	public void setController(PageType page, PageController controller) {
		// The previous controller for the same page is destroyed before it is replaced.
		if (controllers.get(page) != null) {
			controllers.get(page).destroy();
			controllers.remove(page);
		}
		controllers.put(page, controller);
		Log.logDebug("Register new Maincontroller for Widget " + widgetId + " FragmentType " + page.getText(), LogCategory.REMOTEVIEW);
	}

	public int getWidgetId() {
		return widgetId;
	}

	/**
	 * Home widgets live outside any activity, so their views are built with the application.
	 */
	public Context getContext() {
		return IRControlApplication.getInstance();
	}

	@Override
	public void onEvent(Event event) {
		// Dispatch runs over a copied array, so a controller replaced while handling the event
		// does not disturb the loop.
		PageController[] cs = controllers.values().toArray(new PageController[controllers.size()]);
		for (PageController c : cs) {
			c.onEvent(event);
		}
	}

	public boolean hasActions() {
		return actions.size() > 0;
	}

	public ComponentName getComponentName() {
		return componentName;
	}

	public void clearAll() {
		for (PageController c : controllers.values()) {
			c.destroy();
		}
		controllers.clear();
		actions.clear();
	}

	public boolean isRemoteViewCreated() {
		return remoteViewCreated;
	}

	public void setRemoteViewCreated() {
		this.remoteViewCreated = true;
		Log.logDebug("Set Remote View to created", LogCategory.REMOTEVIEW);
	}
}
