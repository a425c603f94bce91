/*
 * Wizard step that asks how an import treats the existing setup and, on install, can add a page
 * navigation layout to the main page. buildOptions reads the item's mode and delete attributes,
 * adds checkboxes and presets the createPageNavigation and deleteAllData flags, which the checkbox
 * listeners then update. install reads those flags, so it only sees choices made after
 * buildOptions ran; getDeleteAllData exposes the second flag to other code. The executor variant
 * and all other variants follow different rules in both methods.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFactory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.XmlLayoutBuilder;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ImportOptionsStep extends WizardPage {

    /**
     * Stays false unless buildOptions sets it; only the non-executor branch of install reads it.
     */
    private boolean createPageNavigation = false;
    /**
     * Set without asking when delete is ask in the executor variant, otherwise changed only by a
     * checkbox that starts unchecked.
     */
    private boolean deleteAllData = false;

    public ImportOptionsStep(Context context, ImportArchive.ImportItem config) {
        super(context, config);
    }

    @Override
    public void install() {
        // Both branches load Main.xml from the current setup, copy the widget layout of the
        // imported page named by the properties attribute, add an initial page and finally commit
        // Main.xml; any early return skips the commit.
        PageDefinition rootPage = null;

        if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
            // In the executor variant the layout is added only when mode is ask and no widgets
            // page exists yet; the navigation flag is not consulted.
            if (!"ask".equals(getConfig().getMode()) || SetupDataManager.getInstance().hasWidgetsPage()) {
                return;
            }
            rootPage = SetupDataManager.getInstance().findSetup("Main.xml");
            rootPage.init();
            PageDefinition newPage = ContentStore.getTrigger().findSetup(getConfig().getAttribute("properties"));
            if (newPage == null) {
                Log.logError("Page for man page properties not found: " + getConfig().getAttribute("properties"), LogCategory.WIDGET);
                return;
            }

            // Each view of the imported page is built from the content store's archive entry of
            // the same identifier, not from installed files.
            newPage.initViews(new PageFactory() {

                @Override
                public XmlLayoutBuilder createView(String identifier) {
                    XmlLayoutBuilder builder = new XmlLayoutBuilder(null, null);
                    builder.parseStream(ContentStore.getTrigger().openEntry(identifier));
                    return builder;
                }
            });

            if (newPage == null) {
                return;
            }
            SetupDataManager.getInstance().copyWidgetLayout(newPage);
            // Apart from the entry condition and the missing-page log, this true is the only
            // difference from the other branch.
            SetupDataManager.getInstance().addInitialPage(true);
        } else {
            if (!createPageNavigation) {
                return;
            }
            rootPage = SetupDataManager.getInstance().findSetup("Main.xml");
            rootPage.init();
            // Unlike the executor branch, a missing properties page returns without a log entry.
            PageDefinition newPage = ContentStore.getTrigger().findSetup(getConfig().getAttribute("properties"));

            if (newPage == null) {
                return;
            }
            newPage.initViews(new PageFactory() {

                @Override
                public XmlLayoutBuilder createView(String identifier) {
                    XmlLayoutBuilder builder = new XmlLayoutBuilder(null, null);
                    builder.parseStream(ContentStore.getTrigger().openEntry(identifier));
                    return builder;
                }
            });

            if (newPage == null) {
                return;
            }
            SetupDataManager.getInstance().copyWidgetLayout(newPage);
            SetupDataManager.getInstance().addInitialPage(false);
        }
        rootPage.commit();
    }

    public void buildOptions() {
        int offset = buildView();
        // Three columns with scaled widths 50, 500 and 1; each option added below takes a checkbox
        // and its label.
        FormBuilder builder = new FormBuilder(this, 3);
        builder.setTopOffset(offset);
        builder.newRow();
        builder.setTextSize(DisplayScaler.toScaledFloat(18));
        builder.setStartOffset(DisplayScaler.scaleValue(20));
        builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(500),
                DisplayScaler.scaleValue(1)});

        if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
            // With delete ask the executor deletes without showing a checkbox. Any value but no,
            // including a missing attribute, shows the checkbox when data exists: at least one
            // gateway, at least one device, or more than one setup.
            if ("ask".equals(getConfig().getAttribute("delete"))) {
                deleteAllData = true;
            } else if (!"no".equals(getConfig().getAttribute("delete"))
                    && (SetupDataManager.getInstance().getGateways().length > 0
                    || SetupDataManager.getInstance().getDevices().length > 0
                    || SetupDataManager.getInstance().getSetups().length > 1)) {
                CheckableButton checkbox = builder.addCheckBox();
                builder.addLabel("Delete previously installed data?");
                checkbox.setOnClickListener(new DebouncedClickListener() {

                    @Override
                    public void onSingleClick(View v) {
                        deleteAllData = ((CheckableButton) v).isChecked();
                    }
                });
            }

        } else {
            // Navigation is offered only when hasInitialContent is true; mode ask shows a checkbox
            // preset to checked, mode execute turns it on silently, and any other mode leaves it
            // false.
            if (SetupDataManager.getInstance().hasInitialContent()) {
                if ("ask".equals(getConfig().getMode())) {
                    CheckableButton checkbox = builder.addCheckBox();
                    builder.addLabel("Create a page navigation control on the main page?");
                    checkbox.setOnClickListener(new DebouncedClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            createPageNavigation = ((CheckableButton) v).isChecked();
                        }
                    });

                    // The flag is set directly as well, so it starts true whatever setChecked does
                    // with the listener.
                    createPageNavigation = true;
                    checkbox.setChecked(true);
                } else if ("execute".equals(getConfig().getMode())) {
                    createPageNavigation = true;
                }
            }
            // In this variant only delete ask shows the checkbox, and only under the same
            // existing-data test; otherwise deleteAllData stays false.
            if ("ask".equals(getConfig().getAttribute("delete"))
                    && (SetupDataManager.getInstance().getGateways().length > 0
                    || SetupDataManager.getInstance().getDevices().length > 0
                    || SetupDataManager.getInstance().getSetups().length > 1)) {
                CheckableButton checkbox = builder.addCheckBox();
                builder.addLabel("Delete previously installed data?");
                checkbox.setOnClickListener(new DebouncedClickListener() {

                    @Override
                    public void onSingleClick(View v) {
                        deleteAllData = ((CheckableButton) v).isChecked();
                    }
                });
            }
        }

        // The step is marked complete on every path, with or without any checkbox.
        setComplete(true);
    }

    /**
     * Gives the preset from buildOptions or the last checkbox click, and false if buildOptions has
     * not run.
     */
    public boolean getDeleteAllData() {
        return deleteAllData;
    }
}
