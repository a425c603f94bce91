package ch.cec.ircontrol;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher on a fresh install and writes what the screen shows to target/start.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = AppHost.launch();
		// The path is relative to the working directory, the module directory when Maven runs the
		// test.
		File png = AppHost.screenshot(main, new File("target/start.png"));
		System.out.println("The start screen is in " + png.getAbsolutePath());
	}
}
