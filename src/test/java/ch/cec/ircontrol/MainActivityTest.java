/*
 * Launches a fresh install and checks that the base configuration files are written, the welcome
 * page is shown, and the page buttons and setup drawer entries open their activities without
 * crashing.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.setup.SetupActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {

	@Test
	public void firstStartInstallsTheBaseConfigurationAndShowsTheMainPage() {
		MainActivity main = AppHost.launch();
		assertTrue(new File(main.getFilesDir(), "IRControl.xml").exists());
		assertTrue(new File(main.getFilesDir(), "Pages.xml").exists());
		String shown = AppHost.texts(main.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Welcome."));
		assertNotNull(AppHost.findText(main.getWindow().getDecorView(), "Help"));
	}

	@Test
	public void pageButtonOpensItsPage() {
		MainActivity main = AppHost.launch();
		Activity help = AppHost.clickAndFollow(main, "Help");
		assertTrue(help instanceof TabControlpageActivity);
		assertTrue(AppHost.texts(help.getWindow().getDecorView()).contains("Gateways send the commands"));
	}

	@Test
	public void setupDrawerOpensTheSetupScreensWithoutACrash() {
		MainActivity main = AppHost.launch();
		Activity setup = AppHost.clickAndFollow(main, "Setup your IRControl");
		assertTrue(setup instanceof SetupActivity);
		// Each tab is clicked and settled in turn, so work it posts to the main thread runs and an
		// exception surfaces here.
		for (String tab : new String[] { "Devices", "Pages", "Macros", "Gateways" }) {
			AppHost.findText(setup.getWindow().getDecorView(), tab).performClick();
			AppHost.settle();
		}
		// The clicks go to the main page again; clickAndFollow first drains earlier requests, so
		// the returned activity is the one this click asked for.
		assertTrue(AppHost.clickAndFollow(main, "System Info") instanceof SystemInfoActivity);
		assertTrue(AppHost.clickAndFollow(main, "About IRControl") instanceof AboutActivity);
	}
}
