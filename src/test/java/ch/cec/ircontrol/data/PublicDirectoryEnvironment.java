package ch.cec.ircontrol.data;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Public directories as Android gives them: new File(external storage, type), so the app's "/Download"
 * stays under the emulated external storage. Robolectric's own shadow resolves a type with a leading
 * '/' against the host's root directory.
 */
@Implements(Environment.class)
public class PublicDirectoryEnvironment extends ShadowEnvironment {

	@Implementation
	protected static File getExternalStoragePublicDirectory(String type) {
		// new File(parent, "/Download") joins the child onto the parent path, so the leading '/'
		// does not make the result absolute and the directory stays under external storage.
		return new File(getExternalStorageDirectory(), type);
	}
}
