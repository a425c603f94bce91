/*
 * Drives the Pages tab of the setup screen and checks the page and fragment lists against the
 * files written under the app's files directory. openPagesTab opens the setup, cancels the wizard,
 * switches to the tab and keeps its two panels, so every test calls it first. row finds a list
 * entry by the text it shows, and file reads a stored file so the tests can check what was written
 * after each confirm or delete.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.ComboBox;

/**
 * The Pages tab of the setup screen: the page list, a page added with its properties, its fragments added and
 * deleted, a page copied and a page deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PageSetupFragmentTest {

	private SetupActivity setup;
	/**
	 * Panel of pages, read from the fragment's field named pageList.
	 */
	private SelectionPanel pages;
	/**
	 * Panel of the selected page's fragments, read from the fragment's field named fragmentList.
	 */
	private SelectionPanel fragments;

	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	private void openPagesTab() {
		setup = SetupUi.openSetup();
		SetupUi.cancel(SetupUi.nextDialog(DialogView.class)); // the wizard opens while no gateway exists
		// The setup screen opens on another tab, so the Pages tab has to be clicked before its
		// panels are read.
		SetupUi.click(setup.getWindow().getDecorView(), "Pages");
		pages = SetupUi.field(setup.getCurrentFragment(), "pageList");
		fragments = SetupUi.field(setup.getCurrentFragment(), "fragmentList");
	}

	private static String file(String name) {
		try {
			return new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath(), name).toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static ListView rows(SelectionPanel panel) {
		return SetupUi.find(panel.getContainer(), ListView.class);
	}

	/**
	 * Returns the first entry whose shown text matches, or null when none does, which the deletion
	 * checks rely on.
	 */
	private static Object row(SelectionPanel panel, String text) {
		ListView list = rows(panel);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Any entry that is not a PageDefinition is cast to WidgetPage, so a list holding
			// other item types would throw here.
			String name = item instanceof PageDefinition ? ((PageDefinition) item).getName() : ((WidgetPage) item).getDisplayName();
			if (text.equals(name)) {
				return item;
			}
		}
		return null;
	}

	private void addPage(String name, String file) {
		pages.getAddButton().performClick();
		DialogView add = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(add, "Name", name);
		// The filename is typed without an extension; the page is stored as Kitchen.xml.
		SetupUi.type(add, "Filename", file);
		SetupUi.confirm(add);
	}

	@Test
	public void pageIsAddedItsFragmentsAddedAndDeletedAndThePageDeleted() {
		openPagesTab();
		// The base configuration starts with two pages, a main page and a help page.
		assertEquals(2, rows(pages).getCount()); // the base configuration's main and help pages
		addPage("Kitchen", "Kitchen");

		assertEquals(3, rows(pages).getCount());
		assertTrue(file("Pages.xml").contains("<file>Kitchen.xml</file>"));
		assertTrue(new File(IRControlApplication.getFilesDirPath(), "Kitchen.xml").exists());
		assertNotNull(row(fragments, "Main Fragment"));

		fragments.getAddButton().performClick();
		DialogView add = SetupUi.nextDialog(DialogView.class);
		// Choosing CONTEXT adds a fragment listed as Context Slider and a Context element in the
		// page file.
		SetupUi.find(add, ComboBox.class).setSelectedItem(PageType.CONTEXT);
		SetupUi.confirm(add);
		assertNotNull(row(fragments, "Context Slider"));
		assertTrue(file("Kitchen.xml").contains("<Context"));

		fragments.getAddButton().performClick();
		add = SetupUi.nextDialog(DialogView.class);
		// Choosing SUBPAGE1 is expected to show "Subpage 2" in the list and to create two files,
		// Kitchen.tab_1.xml and Kitchen.tab_2.xml.
		SetupUi.find(add, ComboBox.class).setSelectedItem(PageType.SUBPAGE1);
		SetupUi.confirm(add);
		assertNotNull(row(fragments, "Subpage 2"));
		File tab1 = new File(IRControlApplication.getFilesDirPath(), "Kitchen.tab_1.xml");
		File tab2 = new File(IRControlApplication.getFilesDirPath(), "Kitchen.tab_2.xml");
		assertTrue(tab1.exists() && tab2.exists());
		assertTrue(file("Kitchen.xml").contains("<Context")); // the context fragment is kept when a subpage is added

		SetupUi.pick(fragments, row(fragments, "Context Slider"));
		assertTrue(fragments.getDeleteButton().isEnabled());
		fragments.getDeleteButton().performClick();
		SetupUi.click(SetupUi.nextDialog(YesNoDialog.class), "Yes");
		assertNull(row(fragments, "Context Slider"));
		assertFalse(file("Kitchen.xml").contains("<Context"));

		// Deleting the page is expected to remove its entry in Pages.xml, its page file and both
		// tab files.
		SetupUi.pick(pages, row(pages, "Kitchen"));
		pages.getDeleteButton().performClick();
		SetupUi.click(SetupUi.nextDialog(YesNoDialog.class), "Yes");
		assertEquals(2, rows(pages).getCount());
		assertFalse(file("Pages.xml").contains("Kitchen.xml"));
		assertFalse(new File(IRControlApplication.getFilesDirPath(), "Kitchen.xml").exists());
		assertFalse(tab1.exists() || tab2.exists());
	}

	@Test
	public void pagePropertiesAreEdited() {
		openPagesTab();
		SetupUi.pick(pages, row(pages, "Help"));
		pages.getEditButton().performClick();
		DialogView edit = SetupUi.nextDialog(DialogView.class);
		assertEquals("Help.xml", SetupUi.after(edit, "Filename", android.widget.EditText.class).getText().toString());
		SetupUi.type(edit, "Name", "Manual");
		SetupUi.type(edit, "Base Width", "1024");
		SetupUi.confirm(edit);

		SetupDataManager.getInstance().resetInstance();
		// Looked up by file name after a reset, so the renamed page must keep Help.xml as its file
		// while its name and base width change.
		PageDefinition stored = SetupDataManager.getInstance().findSetup("Help.xml");
		assertEquals("Manual", stored.getName());
		assertEquals(1024, stored.getBasePageWidth());
	}

	@Test
	public void pageIsCopiedWithItsLayout() {
		openPagesTab();
		SetupUi.pick(pages, row(pages, "Help"));
		((android.view.View) SetupUi.field(setup.getCurrentFragment(), "copyButton")).performClick();
		DialogView copy = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(copy, "Name", "Help 2");
		SetupUi.type(copy, "Filename", "Help2");
		SetupUi.confirm(copy);

		assertEquals(3, rows(pages).getCount());
		assertTrue(file("Pages.xml").contains("<file>Help2.xml</file>"));
		// The copy has to carry the original's layout, and its text is matched in URL-encoded
		// form, with + for each space.
		assertTrue(file("Help2.xml").contains("<text>Gateways+send+the+commands")); // texts are stored URL-encoded
	}
}
