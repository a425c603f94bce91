/*
 * An image button shows a looping error indicator built from its errorbitmap images while
 * Log.isEnabled() is true. The constructor reads Event handlers, an optional ActionError and the
 * bitmap names from the node. attach and onEvent start the indicator through loadServiceText. A
 * dedicated thread then posts a bitmap change to the UI thread every 300 ms and clears the image
 * once logging stops. The shared indicatorTask field marks a running indicator, prevents a second
 * thread, and decides whether getFirstAction returns ActionError.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public class ErrorStateWidget extends ImageButtonWidget implements EventListener {

    /**
     * Each handler is matched against every incoming event using the "onerror" key.
     */
    private ArrayList<EventHandler> events = new ArrayList();
    /**
     * Bitmap names in document order; when the list is empty, loadServiceText never starts a
     * thread.
     */
    private ArrayList<String> errorBitmaps = new ArrayList();
    private Action actionError;
    /**
     * Non-null only while an indicator thread runs; the thread clears it itself when its loop
     * ends.
     */
    private ThreadPool.DedicatedThread indicatorTask;

    public ErrorStateWidget(AbstractWidget parentWidget, Node node) {
        super(parentWidget, node);
        for (Node eventNode : XmlUtils.getChildren(node, "Event")) {
            if (eventNode != null) {
                this.events.add(new EventHandler(eventNode, this));
            }
        }
        Node actionErrorNode = XmlUtils.getChild(node, "ActionError");
        if (actionErrorNode != null) {
            this.actionError = PageController.createAction(actionErrorNode);
        }
        for (Node errorBitmapNode : XmlUtils.getChildren(node, "errorbitmap")) {
            if (errorBitmapNode != null) {
                this.errorBitmaps.add(XmlUtils.getText(errorBitmapNode));
            }
        }
    }

    // cycles through the error bitmaps every 300 ms while the error state lasts
    private synchronized void loadServiceText() {
        // Together with synchronized, this check keeps at most one indicator thread per widget.
        if (this.indicatorTask != null || this.errorBitmaps.size() == 0) {
            return;
        }
        this.indicatorTask = ThreadPool.createDedicatedThread("ErrorState Indicator");
        this.indicatorTask.runTask(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the anonymous tasks advance a shared counter; with
                // three bitmaps it runs 0, 1, 2, 0, and so on.
                final int[] index = new int[]{0};
                // Logging being turned off is the only way out of the loop, since an interrupted
                // sleep is ignored.
                while (Log.isEnabled()) {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        final String errorBitmap = (String) ErrorStateWidget.this.errorBitmaps.get(index[0]);

                        @Override
                        public void execute() {
                            ErrorStateWidget.this.setBitmap(this.errorBitmap);
                            index[0]++;
                            if (index[0] >= ErrorStateWidget.this.errorBitmaps.size()) {
                                index[0] = 0;
                            }
                        }
                    });
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
                // The field is cleared before the image reset is posted, so a later
                // loadServiceText can start a new thread.
                ErrorStateWidget.this.indicatorTask = null;
                ThreadPool.executeOnUiThread(new TaskBase() {
                    @Override
                    public void execute() {
                        try {
                            ErrorStateWidget.this.setBitmap(null);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void handleAction(Action action) {
        super.handleAction(action);
    }

    @Override
    public void onEvent(Event event) {
        ThreadPool.executeOnUiThread(new ValueTask<Event>(event) {
            @Override
            public void execute() {
                try {
                    Iterator iterator = ErrorStateWidget.this.events.iterator();
                    while (iterator.hasNext()) {
                        // Every handler is checked: TRUE starts the indicator and FALSE clears the
                        // current image, while null leaves it unchanged.
                        Object result = ((EventHandler) iterator.next()).match((Event) getValue(), "onerror");
                        if (Boolean.TRUE.equals(result)) {
                            ErrorStateWidget.this.loadServiceText();
                        }
                        if (Boolean.FALSE.equals(result)) {
                            ErrorStateWidget.this.setBitmap(null);
                        }
                    }
                    // A "refresh" event brings the widget in line with the current logging state;
                    // any exception raised while handling is swallowed.
                    if ("refresh".equals(((Event) getValue()).getProperty())) {
                        if (Log.isEnabled()) {
                            ErrorStateWidget.this.loadServiceText();
                        } else {
                            ErrorStateWidget.this.setBitmap(null);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void attach(DisplayScaler deviceItem, ProgressTask progress, RelativeLayout layout) {
        super.attach(deviceItem, progress, layout);
        // Starts the indicator at once if logging is already on when the widget is placed.
        if (Log.isEnabled()) {
            loadServiceText();
        }
    }

    @Override
    protected Action getFirstAction() {
        // ActionError replaces the normal first action only while the indicator thread is running.
        if (this.actionError != null) {
            if (this.indicatorTask != null) {
                return this.actionError;
            }
            return super.getFirstAction();
        }
        return super.getFirstAction();
    }
}
