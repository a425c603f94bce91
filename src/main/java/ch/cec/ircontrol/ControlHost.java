package ch.cec.ircontrol;

import android.view.View;

import ch.cec.ircontrol.log.PageController;

/**
 * An activity that hosts a control page. Widgets reach it through
 * IRControlApplication.getCurrentMainActivity().
 */
public interface ControlHost {

    /**
     * The page shown by this host, or null when it shows none.
     */
    public PageController getPageController();

    /**
     * A listener that takes over the back key; null gives the back key its normal use again.
     */
    public void setClickListener(View.OnClickListener listener);

    /**
     * Locks the gestures of the page (swipe, drawers) for the named owner. Returns false when
     * another owner holds the lock.
     */
    public boolean tryLock(String owner);

    /**
     * The root view of the page shown.
     */
    public View getRootView();

    /**
     * Releases the gesture lock, when the named owner holds it.
     */
    public void unlock(String owner);
}
