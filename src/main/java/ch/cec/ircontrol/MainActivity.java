package ch.cec.ircontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * The launcher. It starts the system, installs the base configuration on the first run and then
 * shows the main page "Main.xml" as the bottom control page.
 */
public class MainActivity extends TabControlpageActivity {
    /**
     * Set in onCreate to the application context, so it outlives this activity; it stays null
     * until the first onCreate.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Returns the application's list of activities; this class keeps none of its own.
     */
    public static Activity[] getActivities() {
        return IRControlApplication.getActivities();
    }

    /**
     * Stops all services and closes every activity.
     */
    public static void shutDown() {
        // Services are stopped before the activities are closed.
        IRControlApplication.getInstance().shutdownServices();
        IRControlApplication.finishActivities();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base configuration is installed before the system parses it.
        setAppContext(getApplicationContext());
        SetupDataManager.getInstance().checkAppVersion(this);
        IRControlApplication.getInstance().startSystem(true);

        // A restart of this page brings its own "ControlFile"; the launcher intent has none.
        if (!getIntent().hasExtra("ControlFile")) {
            getIntent().putExtra("ControlFile", "Main.xml");
            getIntent().putExtra("MainActivity", true);
        }
        super.onCreate(savedInstanceState);
    }
}
