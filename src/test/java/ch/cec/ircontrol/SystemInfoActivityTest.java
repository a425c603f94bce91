package ch.cec.ircontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.net.NetworkInfoActivity;
import ch.cec.ircontrol.setup.SetupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SystemInfoActivityTest {

	/** System info from the setup drawer: its device info, log, threads and gateway tabs each fill the screen. */
	@Test
	public void systemInfoShowsItsFourTabs() {
		MainActivity main = AppHost.launch();
		Activity info = AppHost.clickAndFollow(main, "System Info");
		View screen = info.getWindow().getDecorView();
		AppHost.findText(screen, "Info").performClick();
		AppHost.settle();
		assertTrue(AppHost.texts(screen).contains("Base Window width"));
		AppHost.findText(screen, "Threads").performClick();
		AppHost.settle();
		assertTrue(AppHost.texts(screen).contains("Used"));
		AppHost.findText(screen, "Log").performClick();
		AppHost.settle();
		assertTrue(AppHost.texts(screen), AppHost.texts(screen).contains("Baseconfiguration installed"));
		AppHost.findText(screen, "Gateways").performClick();
		AppHost.settle();
		assertTrue(AppHost.texts(screen), AppHost.texts(screen).contains("IP / Mac"));
	}

	/** The Log tab, picked while another screen holds the log, shows the log once the other lets it go. */
	@Test
	public void logHeldElsewhereIsShownOnceReleased() throws Exception {
		MainActivity main = AppHost.launch();
		Activity info = AppHost.clickAndFollow(main, "System Info");
		View screen = info.getWindow().getDecorView();
		Object other = new Object();
		assertTrue(LogWriter.acquire(other));
		AppHost.findText(screen, "Log").performClick();
		LogWriter.release(other);
		for (int i = 0; i < 50 && !AppHost.texts(screen).contains("Baseconfiguration installed"); i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		assertTrue(AppHost.texts(screen), AppHost.texts(screen).contains("Baseconfiguration installed"));
	}

	/** Network info lists the network devices and the multicast DNS hosts the app knows. */
	@Test
	public void networkInfoListsWhatTheAppKnowsOfTheNetwork() {
		MainActivity main = AppHost.launch();
		new SetupMenu().showNetworkInfo(main);
		Activity network = AppHost.follow(main);
		assertTrue(network instanceof NetworkInfoActivity);
		String shown = AppHost.texts(network.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Network Devices") && shown.contains("MulticastDNS Devices"));
	}
}
