/*
 * Shows one control page loaded from the file named by the "ControlFile" intent extra. It builds
 * the page body into the grid layout and the page's header fragment into the title layout, and
 * acts as the page's ControlHost. While alive it is registered with EventDispatcher and passes
 * every event on to the page; onDestroy destroys the page and unregisters. Back is routed to a
 * listener set through setClickListener if there is one, otherwise the activity closes unless the
 * page is locked.
 */
package ch.cec.ircontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.PageType;

public class ControlPageActivity extends AppCompatActivity implements ControlHost, EventListener {
    private int designWidth = 1920;
    private int designHeight = 1128;
    private RelativeLayout contentLayout;
    private PageController page;
    private View.OnClickListener backListener;

    @Override
    public PageController getPageController() {
        return page;
    }

    @Override
    public void setClickListener(View.OnClickListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public void onEvent(Event event) {
        page.onEvent(event);
    }

    @Override
    public void unlock(String status) {}

    @Override
    public boolean tryLock(String name) {
        return true;
    }

    @Override
    public View getRootView() {
        return contentLayout;
    }

    @Override
    public void onBackPressed() {

        if (backListener != null) {
            // The listener is called with a null view, so a listener installed through
            // setClickListener must not use its view argument.
            backListener.onClick(null);
        } else {
            // With no listener installed, a locked page swallows the back press and the activity
            // stays open.
            if (! page.isLocked()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_control_page);

        contentLayout = (RelativeLayout) findViewById(R.id.gridlayout);
        // The launching intent must carry extras; getExtras returns null without them, and this
        // line then throws a NullPointerException.
        String fileName = this.getIntent().getExtras().getString("ControlFile");

        page = new PageController(fileName);
        // The body is built at the page's own base size.
        page.build(page.getBaseSize(), contentLayout);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.titlelayout);
        page.buildFragment(PageType.HEADER, headerLayout);
        // Registration comes after the page is built, so no event is forwarded before build has
        // run.
        EventDispatcher.addListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the page, then stops receiving events.
        page.destroy();
        EventDispatcher.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        //we don't want an animation on this kind of activities
        overridePendingTransition(0, 0);
    }

}
