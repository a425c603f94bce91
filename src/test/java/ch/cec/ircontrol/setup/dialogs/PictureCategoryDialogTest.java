/*
 * Exercises the picture chooser of an image button in the screen editor, with public directories
 * supplied by a shadow class. picture writes small PNG files into those directories, and
 * openChooser places a button and opens the PictureCategoryDialog from its setup dialog.
 * openChooser hands the setup dialog back through a one-element array. One test uploads a
 * downloaded picture into the app's files and checks that the button's bitmap is saved in
 * Main.xml. The other adds a category for a phone folder and checks that it is written to
 * PictureCategory.xml and read back after a reset.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.EditorUi.after;
import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.confirm;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static ch.cec.ircontrol.setup.EditorUi.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.PublicDirectoryEnvironment;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.EditorUi;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.ImageButtonSetup;

/** Pictures of image buttons: picked from picture categories, uploaded into the app's own category. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = PublicDirectoryEnvironment.class)
public class PictureCategoryDialogTest {

	@After
	public void tearDown() {
		// endProcess runs after every test, including one that fails midway.
		EditorUi.endProcess();
	}

	/**
	 * mkdirs creates any missing parents, and its result is ignored, so an existing folder is
	 * fine; an existing file of the same name is overwritten.
	 */
	static File picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// 40×30 pixels is enough for a valid PNG. The quality value 100 has no effect on the
		// lossless PNG format.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Places an image button and opens the picture chooser of its setup dialog. */
	static PictureCategoryDialog openChooser(ScreenEditorActivity editor, DialogView[] setup) {
		// Places the button at editor coordinates (500, 400); performClick then opens its setup
		// dialog.
		ImageButtonSetup button = EditorUi.place(editor, ImageButtonSetup.class, 500, 400);
		button.performClick();
		// The setup dialog goes out through setup[0] because the method's return value is the
		// chooser, and callers later confirm or read that setup dialog.
		setup[0] = nextDialog();
		after(setup[0], "Picture", ImageButton.class).performClick();
		EditorUi.settle();
		return nextDialog();
	}

	@Test
	public void pictureUploadedIntoStoredPicturesIsTheButtonsImage() throws Exception {
		picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "power.png");
		ScreenEditorActivity editor = EditorUi.openEditor("Main.xml", PageType.PAGE);
		DialogView[] setup = new DialogView[1];
		PictureCategoryDialog chooser = openChooser(editor, setup);
		// Index 0 selects in the category list; the second test uses index 1 for the picture list.
		pick(chooser, 0, "Stored Pictures");

		// The upload button is read by reflection and must be enabled once Stored Pictures is
		// chosen.
		ImageButton upload = ReflectionHelpers.getField(chooser, "uploadButton");
		assertTrue(upload.isEnabled());
		upload.performClick();
		EditorUi.settle();
		DialogView browser = nextDialog();
		pick(browser, "power.png");
		confirm(browser);
		// An uploaded picture is copied under pic/ in the app's files directory and selected by
		// that relative path, not by its download path.
		assertTrue(new File(IRControlApplication.getFilesDirPath() + "pic/power.png").exists());
		assertEquals("pic/power.png", chooser.getSelectedFile());
		confirm(chooser);
		assertEquals("pic/power.png", after(setup[0], "Picture", EditText.class).getText().toString());
		confirm(setup[0]);
		// Saving writes the page, so Main.xml can then be read back with the new bitmap entry.
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		assertTrue(xml, xml.contains("<bitmap>pic/power.png</bitmap>"));
	}

	/** A picture category made of a folder of the phone is kept in PictureCategory.xml and offers its pictures. */
	@Test
	public void categoryOfAFolderOffersItsPictures() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "remote");
		picture(folder, "amp.png");
		ScreenEditorActivity editor = EditorUi.openEditor("Main.xml", PageType.PAGE);
		DialogView[] setup = new DialogView[1];
		PictureCategoryDialog chooser = openChooser(editor, setup);

		// The chooser's private categoryList panel gives access to its add button.
		SelectionPanel categories = ReflectionHelpers.getField(chooser, "categoryList");
		categories.getAddButton().performClick();
		EditorUi.settle();
		DialogView add = nextDialog();
		after(add, "Name", EditText.class).setText("Remote");
		after(add, "Path", ImageButton.class).performClick();
		EditorUi.settle();
		DialogView browser = nextDialog();
		// Picking a folder row only opens that folder; choosing it needs the tick box.
		pick(browser, Environment.DIRECTORY_PICTURES); // a tap on a folder opens it
		tickRow(browser, "remote"); // its tick box chooses it
		confirm(browser);
		// The chosen folder is stored as an absolute path.
		assertEquals(folder.getAbsolutePath(), after(add, "Path", EditText.class).getText().toString());
		confirm(add);
		String xml = EditorUi.read("PictureCategory.xml");
		assertTrue(xml, xml.contains("Remote") && xml.contains(folder.getAbsolutePath()));

		pick(chooser, 0, "Remote");
		pick(chooser, 1, "amp.png");
		confirm(chooser);
		// A picture from a phone folder keeps its absolute path, unlike the relative pic/ path of
		// stored pictures.
		assertEquals(folder.getAbsolutePath() + "/amp.png", after(setup[0], "Picture", EditText.class).getText().toString());

		// read back as the next start reads it
		ch.cec.ircontrol.setup.SetupDataManager.getInstance().resetInstance();
		// After the reset, the entries are loaded again from the saved files.
		boolean found = false;
		for (ch.cec.ircontrol.setup.PageFileRef category : ch.cec.ircontrol.setup.SetupDataManager.getInstance().getSetupParts()) {
			// |= keeps found true once any entry matches both name and path.
			found |= "Remote".equals(category.getName()) && folder.getAbsolutePath().equals(category.getPath());
		}
		assertTrue(found);
	}

	/** Touches the tick box of the list row showing this name (a file browser choosing a folder). */
	static void tickRow(DialogView browser, String name) {
		// The file browser's list items are File objects, matched by their plain name.
		android.widget.ListView list = EditorUi.find(browser, android.widget.ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((File) list.getItemAtPosition(i)).getName())) {
				android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
				// The row's last child is taken as the tick box container, and its first child
				// receives the touch.
				android.view.ViewGroup box = (android.view.ViewGroup) row.getChildAt(row.getChildCount() - 1);
				long now = android.os.SystemClock.uptimeMillis();
				// The touch goes to a row view built fresh from the adapter, not to one on screen.
				// Down time and event time are both the current uptime.
				box.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
				EditorUi.settle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
