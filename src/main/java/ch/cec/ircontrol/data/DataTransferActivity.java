/*
 * Runs the screen that moves configuration data out of and into the app, switching between an
 * export page and an import page with two toggle buttons and remembering the choice in buttonSet
 * across rebuilds and saved state. On export, the checked entries of exportList, or a full backup,
 * are written by the shared ContentStore trigger into a zip under a public storage folder, or into
 * a temp file that is sent over Wi-Fi Direct to a connected peer. On import, an archive picked
 * from storage or received by the Wi-Fi Direct server is opened and its contents are listed in
 * importList. Each entry can then be edited, and the archive is applied according to its
 * TransferType. ContentStore.getTrigger() is state shared by both directions; it is cleared on
 * mode switches, before each load and export, and on destroy. The Wi-Fi Direct manager is set up
 * in onResume and torn down in onDestroy, while its state listener is created earlier, in
 * buildExportLayout.
 */
package ch.cec.ircontrol.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.data.dialogs.DataImportWizard;
import ch.cec.ircontrol.data.dialogs.ImportArchive;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.TransferType;
import ch.cec.ircontrol.setup.WaitIndicator;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.FreeLimitDialogs;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataTransferActivity extends AppCompatActivity
        implements ControlHost, WifiDirectTransfer.TransferCallback
{
    private EditText filenameField;
    private TextView filenameLabel;
    private TextView statusView;
    private TextView infoView;
    private TextView warningView;
    private EditText pathField;
    private EditText descriptionField;
    private EditText deviceField;
    private ComboBox mainPageSpinner;
    private CheckableButton followDependenciesBox;
    private CheckableButton fullBackupBox;
    private RelativeLayout contentLayout;
    /**
     * Mirrors the full backup checkbox; while true, runExport writes a full backup of the files
     * directory and canExport accepts the form without any checked entry.
     */
    private boolean fullBackupChecked = false;
    /**
     * Set on the first configuration change; from then on buildExportPage reloads export entries
     * only when the kept adapter is empty, so a rebuild does not append the same entries a second
     * time.
     */
    private boolean configChanged = false;
    private boolean portrait = false;
    /**
     * Current mode: 0 before any choice, 1 for export, 2 for import. It is saved under "buttonset"
     * and read by buildExportLayout and onConfigurationChanged to decide which page a rebuild
     * shows.
     */
    private int buttonSet = 0;
    /**
     * Both adapters are created once and then reused by every rebuild, so their entries survive
     * orientation changes; a mode switch empties the other direction's adapter.
     */
    private SelectableArrayAdapter<ListItem> exportList;
    private SelectableArrayAdapter<ListItem> importList;
    /**
     * Visited set shared by one recursive checkDependencies run; it is non-null only while such a
     * run is in progress and is dropped by the call that created it.
     */
    private ArrayList<ListItem> visitedItems;
    /**
     * Archive opened by the last loadImportFile; the data install wizard receives it when Process
     * is pressed.
     */
    private ImportArchive importData;
    private ToggleButton exportButton;
    private ToggleButton importButton;
    private ToggleButton[] modeButtons;
    private WifiDirectManager wifiP2pManager;
    private WifiDirectManager.WifiStateListener p2pStateListener;
    /**
     * Receiving server of the import page, started in buildImportPage and stopped when export mode
     * is chosen or the activity is destroyed.
     */
    private WifiDirectTransfer wifiServer;
    private ShiftButton processButton;
    private ShiftButton loadButton;
    /**
     * Name of the Wi-Fi Direct peer chosen as export target; while it is non-empty the path
     * browser does nothing. resetDeviceFields sets it back to null on disconnect.
     */
    private String exportPath;
    /**
     * Absolute path of the archive to import, set either by the Load file browser or by
     * onFileReceived.
     */
    private String importFilePath;
    /**
     * Type of the loaded archive; the import Process button dispatches on it, and a null type
     * matches no branch.
     */
    private TransferType importType;
    /**
     * Description and warning of the last loaded archive are kept in fields so a rebuilt import
     * page shows them again.
     */
    private String description;
    private String warningText;

    /**
     * Handles a click on a mode toggle. A click that unchecks the toggle that is already active
     * checks it again, so one mode always stays selected. Choosing export withdraws the import
     * receiver, both its service registration and its server, before building the export page.
     * Choosing import builds the import page, which starts the receiver. Each branch empties the
     * list of the other direction.
     */
    private void selectMode(View view)
    {
        ToggleButton actButton = (ToggleButton)view;
        if (actButton.isChecked())
        {
            uncheckOtherModes(actButton);
            // The old page's views are removed before the new page is built into the same
            // container.
            contentLayout.removeAllViews();
            if (actButton.equals(exportButton))
            {
                wifiP2pManager.unregisterTransferService();
                if (wifiServer != null)
                {
                    wifiServer.stopServer();
                }
                buttonSet = 1;
                buildExportPage();
                importList.clear();
            }
            if (actButton.equals(importButton))
            {
                buttonSet = 2;
                buildImportPage();
                exportList.clear();
            }
        }
        else
        {
            actButton.setChecked(true);
        }
    }

    private void uncheckOtherModes(ToggleButton checkedButton)
    {
        for (ToggleButton button : modeButtons)
        {
            if (button.equals(checkedButton)) continue;
            button.setChecked(false);
        }
    }

    /**
     * Propagates a change of element's name from originalName to newName through the import list.
     * The element itself goes first. Then each other FileItem for which isMatch returns true is
     * refreshed, and after that the non-file entries in the same way, so when a non-file entry
     * refreshes, each matching file entry has already been refreshed. notifyDataSetInvalidated
     * makes the list redraw every row with its new state.
     */
    private void updateDependents(ListItem element, String originalName, String newName)
    {
        element.isMatch(element, originalName, newName);
        element.refreshState();
        for (int i = 0; i < importList.getCount(); i++)
        {
            ListItem item = importList.getItem(i);
            if (item instanceof FileItem && item != element && item.isMatch(element, originalName, newName))
            {
                item.refreshState();
            }
        }
        for (int i = 0; i < importList.getCount(); i++)
        {
            ListItem item = importList.getItem(i);
            if (item instanceof FileItem) continue;
            if (item != element && item.isMatch(element, originalName, newName))
            {
                item.refreshState();
            }
        }
        importList.notifyDataSetInvalidated();
    }

    /**
     * Switches the export list between a single placeholder row and the real selectable entries.
     * While a full backup is chosen, dependency following and the main page choice are disabled
     * and the selection is cleared, since runExport then does not read the list. Unchecking
     * reloads fresh entries from the registries, so earlier check marks are not kept, and the main
     * page choices stay empty until refreshExportTargets is called.
     */
    private void setFullBackup(boolean checked)
    {
        exportList.clear();
        if (checked)
        {
            exportList.add(new TitleItem("Full Backup"));
            followDependenciesBox.setEnabled(false);
            mainPageSpinner.setEnabled(false);
            mainPageSpinner.setSelectedItem(null);
        }
        else
        {
            loadExportItems();
            followDependenciesBox.setEnabled(true);
            mainPageSpinner.setEnabled(true);
            mainPageSpinner.setInput(new Object[0]);
        }
    }

    /**
     * Removes the media store row whose DATA column equals the file's absolute path, deleting a
     * second time if the file still exists afterwards, and reports whether the file is gone.
     * startExport calls it before an existing export file is overwritten. The result is also true
     * when the file never existed.
     */
    public static boolean deleteMediaFile(final Context context, final File folder)
    {
        String[] selectionArgs = new String[] { folder.getAbsolutePath() } ;
        final String selection = MediaStore.Files.FileColumns.DATA + "=?";
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Files.getContentUri("external");
        // delete from media store
        resolver.delete(uri, selection, selectionArgs);
        if (folder.exists())
        {
            resolver.delete(uri, selection, selectionArgs);
        }
        return !folder.exists();
    }

    /**
     * Called from the Wi-Fi Direct state listener when a peer connects; the view change is posted
     * to the UI thread. filenameLabel is assigned only in buildImportPage, so nothing happens
     * until the import page has been built at least once. After that the filename row shows the
     * peer's name and Load is disabled while the peer stays connected.
     */
    private void showDeviceName(final String deviceName)
    {
        ThreadPool.executeOnUiThread(new TaskBase()
        {
            @Override
            public void execute()
            {
                if (filenameLabel != null)
                {
                    filenameLabel.setText("IRControl Device");
                    filenameField.setText(deviceName);
                    loadButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Builds the whole screen from scratch: title bar, mode toggles, the page for the current
     * buttonSet, and the Wi-Fi Direct state listener. It runs from onCreate and again on each
     * configuration change, so whatever it creates is recreated each time, while adapters,
     * buttonSet and the last import description live in fields and survive. Sizes are passed
     * through DisplayScaler after measure has been called, rather than used as raw pixels.
     */
    private void buildExportLayout()
    {
        setContentView(R.layout.activity_data_transfer);
        // Orientation is read once per build; both pages use portrait to choose between a stacked
        // layout and a side-by-side one.
        portrait = (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        DisplayScaler.measure(this);
        RelativeLayout titlelayout = (RelativeLayout)findViewById(R.id.titlelayout);
        RelativeLayout gridlayout = (RelativeLayout)findViewById(R.id.gridlayout);
        ((RelativeLayout.LayoutParams)gridlayout.getLayoutParams()).topMargin = DisplayScaler.scaleValue(70);
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.datatransfer);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
        params.topMargin = DisplayScaler.scaleValue(10);
        params.leftMargin = DisplayScaler.scaleValue(35);
        view.setLayoutParams(params);
        titlelayout.addView(view);

        TextView title = new TextView(this);
        title.setText("Datatransfer");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayScaler.scaleValue(12);
        params.leftMargin = DisplayScaler.scaleValue(100);
        title.setLayoutParams(params);
        titlelayout.addView(title);

        // h is the toggle row height and also the content's top margin, so the page starts right
        // below the toggles. w is one toggle's width: the import toggle starts at w and the empty
        // filler at 2w.
        int h = DisplayScaler.scaleValue(70);
        int w = DisplayScaler.scaleValue(180);
        contentLayout = (RelativeLayout)findViewById(R.id.content);
        ((RelativeLayout.LayoutParams)contentLayout.getLayoutParams()).topMargin = h;

        exportButton = (ToggleButton)findViewById(R.id.btnExport);
        params = (RelativeLayout.LayoutParams)exportButton.getLayoutParams();
        params.width = w + DisplayScaler.scaleValue(2);
        params.height = h;
        exportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        importButton = (ToggleButton)findViewById(R.id.btnImport);
        params = (RelativeLayout.LayoutParams)importButton.getLayoutParams();
        params.width = w;
        params.leftMargin = w * 1;
        params.height = h;
        importButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        RelativeLayout button = (RelativeLayout)findViewById(R.id.btnEmpty);
        params = (RelativeLayout.LayoutParams)button.getLayoutParams();
        params.height = h;
        params.leftMargin = w * 2;

        modeButtons = new ToggleButton[] { exportButton, importButton };
        for (final ToggleButton modeButton : modeButtons)
        {
            modeButton.setOnClickListener(new DebouncedClickListener()
            {
                @Override
                public void onSingleClick(View view)
                {
                    selectMode(view);
                    // Each mode click also clears the shared ContentStore, so state gathered for
                    // one direction is not carried into the other.
                    ContentStore.getTrigger().clear();
                }
            });
        }
        // A rebuild in import mode goes through selectMode, which also starts the receiving
        // server; the export branch builds its page directly without touching Wi-Fi Direct.
        if (buttonSet == 2)
        {
            importButton.setChecked(true);
            selectMode(importButton);
        }
        else
        {
            exportButton.setChecked(true);
            buildExportPage();
        }
        // The listener is only created here; onResume registers it with the manager, which works
        // on first start because onCreate runs this method before onResume.
        WaitIndicator.show();
        p2pStateListener = new WifiDirectManager.WifiStateListener()
        {

            @Override
            public void onWifiStateChanged(WifiDirectManager.WifiState eventType, Object data)
            {
                // A connection event carries the peer as data and other data types are ignored; a
                // disconnect resets the device fields of whichever page exists.
                if (eventType == WifiDirectManager.WifiState.STATE_CONNECTED)
                {
                    if (data instanceof WifiP2pDevice)
                    {
                        WifiP2pDevice device = (WifiP2pDevice)data;
                        showDeviceName(device.deviceName);
                    }
                }
                else if (eventType == WifiDirectManager.WifiState.STATE_DISCONNECTED)
                {
                    resetDeviceFields();
                }
            }
        };
        IRControlApplication.getInstance().requestStoragePermission(this);
        IRControlApplication.getInstance().showInterstitialAd();
    }

    /**
     * Builds the export page: a selection panel listing exportList, plus a form with the export
     * options, the target and the Process button. In portrait the form sits above the panel, which
     * is pushed down by 270 scaled units. In landscape the form lives in a ScrollView that starts
     * 800 units from the left, to the right of the 760-wide panel that begins at 13. Listeners tie
     * the form to state: follow dependencies sets the ContentStore modified flag, full backup
     * swaps the list contents, and the validator keeps Process enabled only while canExport holds.
     */
    private void buildExportPage()
    {
        SelectionPanel panel = new SelectionPanel("IRControl Objects")
        {
            @Override
            public String getHelpUrl(String language)
            {
                if ("de".equals(language)) return "http://docs.example/manual/datatransfer/export/";
                return "http://docs.example/manual/datatransfer/export/";
            }

            @Override
            public void onItemSelected(Object item)
            {
                super.onItemSelected(item);
            }
        };
        panel.buildWithMargins(this.contentLayout, DisplayScaler.scaleValue(13), portrait
                ? DisplayScaler.scaleValue(270) : DisplayScaler.scaleValue(13),
                DisplayScaler.scaleValue(760), RelativeLayout.LayoutParams.MATCH_PARENT, true);
        panel.hideButtons();
        panel.applyMargins();
        // Created only once; later rebuilds reuse the same adapter and its entries.
        if (exportList == null)
        {
            this.exportList = new SelectableArrayAdapter<ListItem>(this, R.layout.listitem)
            {
                @Override
                public View createView(int index, ViewGroup parent)
                {
                    // Each entry supplies its own row view.
                    return getItem(index).createView(parent);
                }
            };
        }
        panel.setItemAdapter(exportList);
        RelativeLayout container;
        if (portrait)
        {
            container = this.contentLayout;
        }
        else
        {
            // Only landscape wraps the form in a scroll container, because there the form shares
            // the height with the panel beside it.
            ScrollView scroll = new ScrollView(contentLayout.getContext());
            this.contentLayout.addView(scroll);
            container = new RelativeLayout(contentLayout.getContext());
            scroll.addView(container);
            RelativeLayout.LayoutParams editParams = new RelativeLayout
                    .LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            editParams.setMargins(DisplayScaler.scaleValue(800), 0, 0, 0);
            scroll.setLayoutParams(editParams);
        }
        // Three columns per row: a label, a field, and an optional picker button such as the ones
        // for device and path.
        FormBuilder builder = new FormBuilder(container, 3);
        builder.setStartOffset(portrait ? DisplayScaler.scaleValue(12) : DisplayScaler.scaleValue(0));
        if (portrait)
        {
            builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(170), DisplayScaler.scaleValue(210), DisplayScaler.scaleValue(100) });
            builder.setTopOffset(DisplayScaler.scaleValue(10));
        }
        else
        {
            builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(170), DisplayScaler.scaleValue(250), DisplayScaler.scaleValue(100) });
            builder.setTopOffset(DisplayScaler.scaleValue(40));
        }
        builder.addLabel("Follow dependencies");
        followDependenciesBox = builder.addCheckBox();
        builder.newRow();
        followDependenciesBox.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // checkDependencies only does work while this modified flag is set, so the box
                // switches the automatic checking of dependent entries on and off.
                ContentStore.getTrigger().setModified(isChecked);
            }
        });
        builder.addLabel("Main Page");
        mainPageSpinner = builder.addSlider();
        builder.newRow();
        builder.addLabel("Full backup");
        fullBackupBox = builder.addCheckBox();
        builder.newRow();
        builder.addLabel("IRControl Device");
        deviceField = builder.addEditText(FormBuilder.FieldType.noteditable);
        ImageButton deviceButton = builder.addImageButton();
        builder.newRow();
        // Opens the peer picker. On connection the peer's name becomes the export target in
        // exportPath and in the device field, and the filename and path fields are cleared and
        // disabled; a non-empty device field is what sends startExport and runExport down the
        // network branch.
        deviceButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                WifiDirectConnector dialog = new WifiDirectConnector(wifiP2pManager)
                {
                    @Override
                    public void onConnected()
                    {
                        super.onConnected();
                        WifiDirectManager.WifiPeer peer = getSelected();
                        deviceField.setText(peer.getDeviceName());
                        exportPath = peer.getDeviceName();
                        filenameField.setText("");
                        filenameField.setEnabled(false);
                        pathField.setText("");
                        pathField.setEnabled(false);
                    }
                };
                dialog.dismiss();
            }
        });
        // In portrait the status label takes the first block, and the remaining fields continue in
        // a second block that starts 420 units in, with narrower columns.
        if (portrait)
        {
            statusView = builder.addLabel("");
            statusView.getLayoutParams().width = DisplayScaler.scaleValue(300);
            builder.newRow();
            builder.setStartOffset(DisplayScaler.scaleValue(420));
            builder.setTopOffset(DisplayScaler.scaleValue(10));
            builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(210), DisplayScaler.scaleValue(100) });
        }
        builder.addLabel("Description");
        descriptionField = builder.addEditText(FormBuilder.FieldType.text);
        builder.newRow();
        fullBackupBox.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                fullBackupChecked = isChecked;
                setFullBackup(isChecked);
            }
        });
        builder.addLabel("Path");
        pathField = builder.addEditText(FormBuilder.FieldType.noteditable);
        // The default target is the public Downloads folder, written relative to external storage
        // because runExport resolves it with getExternalStoragePublicDirectory.
        pathField.setText("/" + Environment.DIRECTORY_DOWNLOADS);
        pathField.setFocusable(false);
        ImageButton imageButton = builder.addImageButton();
        builder.newRow();
        imageButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // No folder choice while a peer is the target.
                if (StringUtils.isNotEmpty(exportPath)) return;
                RelativeLayout titlelayout = (RelativeLayout)v.getRootView().findViewById(R.id.titlelayout);
                FileBrowser dialog = new FileBrowser(DataTransferActivity.this, 500, 110)
                {
                    @Override
                    public void onConfirm()
                    {
                        String selectedPath = getSelectedFile().getAbsolutePath();
                        String path = selectedPath;
                        // The chosen folder is made relative to the external storage root for the
                        // same lookup; with a root of /storage/emulated/0, choosing
                        // /storage/emulated/0/Music/ir yields /Music/ir. Paths outside that root
                        // are kept whole.
                        if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        {
                            path = path.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
                        }
                        pathField.setText(path);
                        super.onConfirm();
                    }
                };
                dialog.showAsDialog(Environment.getExternalStorageDirectory());
                dialog.setTitle("Select Directory");
                dialog.enableSelection();
                dialog.listDirectory(Environment.getExternalStorageDirectory());
            }
        });
        builder.addLabel("Filename");
        filenameField = builder.addEditText(FormBuilder.FieldType.text);
        builder.setFieldBackground(filenameField, true);
        builder.newRow();
        // Portrait places Process below the fields at offset 520; landscape only adds an empty row
        // before it.
        if (portrait)
        {
            builder.addVerticalSpace(DisplayScaler.scaleValue(10));
            builder.setStartOffset(DisplayScaler.scaleValue(520));
        }
        else
        {
            builder.newRow();
        }
        processButton = new ShiftButton(builder.getContainer().getContext());
        processButton.setShiftedText("Process", 16);
        processButton.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        // Process is placed at the builder's current offsets, so it lands wherever the preceding
        // rows left them.
        params1.setMargins(builder.getStartOffset(), builder.getTopOffset(), 0, 0);
        processButton.setLayoutParams(params1);
        builder.getContainer().addView(processButton);
        processButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                startExport();
            }
        });
        builder.refresh();
        if (!portrait)
        {
            // In landscape the status label follows Process at the builder's next position.
            statusView = builder.addLabel("");
        }
        // After a rebuild with a peer still chosen, its name is shown again and the local target
        // fields stay disabled.
        if (exportPath != null)
        {
            deviceField.setText(exportPath);
            pathField.setEnabled(false);
            filenameField.setEnabled(false);
        }
        // The validator also empties the status line whenever the builder checks the form, so an
        // old result message goes away once the form is edited.
        builder.setValidatable(new Validatable()
        {
            @Override
            public boolean isInputValid()
            {
                statusView.setText("");
                return canExport();
            }
        });
        builder.setOnChangeListener(new FormBuilder.OnChangeListener()
        {
            @Override
            public void onChange(Validatable current, boolean valid)
            {
                processButton.setEnabled(valid);
            }
        });
        builder.refresh();
        // Entries are loaded on a normal build; after a configuration change only when the kept
        // adapter is empty, because loadExportItems appends rather than replaces.
        if (!configChanged || exportList.getCount() == 0) loadExportItems();
    }

    /**
     * Decides whether Process may be pressed. With neither a filename nor a device, the answer
     * comes from importList: true only if it exists and holds entries. Otherwise a filename
     * containing a slash or backslash is refused; after that a full backup is accepted, and
     * without one at least one checked export entry is needed. Example: filename "tv" with nothing
     * checked gives false; checking one page makes it true; "a/tv" stays false in every case.
     */
    private boolean canExport()
    {
        if (filenameField.getText().length() == 0 && deviceField.getText().length() == 0)
        {
            return (importList != null ? importList.getCount() != 0 : false);
        }
        else
        {
            if (filenameField.getText().toString().indexOf('/') >= 0) return false;
            if (filenameField.getText().toString().indexOf('\\') >= 0) return false;
            if (fullBackupChecked) return true;
            for (int i = 0; i < exportList.getCount(); i++)
            {
                if (exportList.getItem(i).isChecked()) return true;
            }
        }
        return false;
    }

    /**
     * Entry point of Process on the export page. With a peer chosen the export runs at once, with
     * no file checks. For a local target the name gets .zip unless it already ends in zip,
     * ignoring case. If that file exists, a yes/no dialog asks first, and on yes its media store
     * entry is removed before runExport writes the file again. Example: "backup" becomes
     * backup.zip, while "backup.ZIP" is kept as typed.
     */
    private void startExport()
    {
        if (deviceField.getText().length() > 0)
        {
            try
            {
                runExport();
            }
            catch (Exception e)
            {
                Log.logErrorWithCause("Error while creating temporary file " , LogCategory.FILESYSTEM, e);
            }
        }
        else
        {
            String text = filenameField.getText().toString();
            final String name = !text.toLowerCase().endsWith("zip") ? text + ".zip" : text;
            final File file = new File(Environment.getExternalStoragePublicDirectory(pathField.getText().toString()), name);
            if (file.exists())
            {
                new YesNoDialog(this, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145),
                        DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265))
                {
                    @Override
                    public void fillContent(RelativeLayout content, Object params)
                    {
                        super.fillContent(content, params);
                        TextView label = new TextView(content.getContext());
                        label.setText("File " + name + " already exists.\nDo you want to overwrite it?");
                        label.setTextColor(0xFF000000);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams
                                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                        label.setLayoutParams(params1);
                        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        content.addView(label);
                    }

                    @Override
                    public void onYes()
                    {
                        deleteMediaFile(DataTransferActivity.this, file);
                        runExport();
                        super.onYes();
                    }
                }.showDialog();
            }
            else
            {
                runExport();
            }
        }
    }

    /**
     * Writes the export and passes it on. It clears ContentStore, stores the chosen start page as
     * the trigger, picks the target file, and writes either a full backup of the files directory
     * or a zip of the checked entries. Then it either sends the file to the peer on a pool thread
     * or announces it to the media scanner. The wait indicator and the disabled Process button set
     * at the start are reset at the end of both paths, on the UI thread in the network case.
     */
    private void runExport()
    {
        statusView.setText("");
        WaitIndicator.setVisible(true);
        processButton.setEnabled(false);
        ContentStore.getTrigger().clear();
        String startPage = null;
        Object selection = mainPageSpinner.getSelectedItem();
        // Only a page chosen in the spinner counts; no choice, or the page stored as Main.xml,
        // leaves the start page null.
        if (selection instanceof PageTask)
        {
            PageDefinition page = ((PageTask)selection).getPage();
            if (!"Main.xml".equals(page.getFileName())) startPage = page.getFileName();
        }
        ContentStore.getTrigger().setTrigger(startPage);

        String name = filenameField.getText().toString();
        // .zip is appended unless the name already ends with it, ignoring case; "data" becomes
        // data.zip.
        if (!name.toLowerCase().endsWith(".zip")) name += ".zip";

        File file = null;
        // For a peer target the archive goes into a temp file, which the sending task deletes
        // after the transfer.
        if (deviceField.getText().length() > 0)
        {
            try
            {
                file = File.createTempFile("IRControlData", "zip");
            }
            catch (Exception e)
            {
                Log.logErrorWithCause("Error while creating temporary file " , LogCategory.FILESYSTEM, e);
                return;
            }
        }
        else
        {
            file = new File(Environment.getExternalStoragePublicDirectory(pathField.getText().toString()), name);
        }
        try
        {
            if (fullBackupChecked)
            {
                ContentStore.getTrigger().createBackupZip(file, IRControlApplication.getInstance().getFilesDirPath(), descriptionField.getText().toString());
            }
            else
            {
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (int i = 0; i < exportList.getCount(); i++)
                {
                    ListItem item = exportList.getItem(i);
                    if (item.isChecked()) items.add(item);
                }
                ContentStore.getTrigger().exportZip(file, items.toArray(new ListItem[items.size()])
                        , descriptionField.getText().toString());
                // The success text is set here only for a local target; for a peer, the send
                // result sets the message later.
                if (deviceField.getText().length() == 0) statusView.setText("Export successfully processed");
            }
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while creating Backup File", LogCategory.FILESYSTEM, e);
            statusView.setText("Error while processing export");
        }
        if (deviceField.getText().length() > 0)
        {
            final File exportFile = file;
            // The send blocks until the transfer ends, so it runs on a pool thread and only the
            // resulting messages go back to the UI thread.
            ThreadPool.execute(new TaskBase()
            {
                @Override
                public void execute()
                {
                    WifiDirectTransfer transfer = new WifiDirectTransfer(DataTransferActivity.this);
                    WifiDirectManager wifiDirectManager = WifiDirectManager.getInstance();
                    // Runs on a pool thread. The UI updates are handed back through executeOnUiThread,
                    // because views may only be touched from the UI thread.
                    boolean result = transfer.sendFile(exportFile, wifiDirectManager.getGroupOwnerAddress(), wifiDirectManager.getServicePort());
                    TaskBase task;
                    if (result)
                    {
                        task = new TaskBase()
                        {
                            @Override
                            public void execute()
                            {
                                statusView.setText("Export successfully transmitted");
                                WaitIndicator.setVisible(false);
                                processButton.setEnabled(true);
                            }
                        };
                    }
                    else
                    {
                        task = new TaskBase()
                        {
                            @Override
                            public void execute()
                            {
                                statusView.setText("Error while transfer Export");
                                WaitIndicator.setVisible(false);
                                processButton.setEnabled(true);
                            }
                        };
                    }
                    ThreadPool.executeOnUiThread(task);
                    exportFile.delete();
                }
            }, "Wifi Server Data Transfer");
        }
        else
        {
            // The scan broadcast lets the media store index the new zip so apps that query the
            // media store can find it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            WaitIndicator.setVisible(false);
            processButton.setEnabled(true);
        }
    }

    /**
     * Appends every exportable object to exportList under title rows, in a fixed order: pages,
     * devices, gateways, macros, macro tasks, pictures, picture categories, control templates.
     * Pages, devices, gateways and macros are sorted ignoring case, pictures are sorted within
     * each folder, and the other groups keep the order their source returns. It never clears the
     * list first, so calling it on a filled adapter duplicates the entries.
     */
    private void loadExportItems()
    {
        exportList.add(new TitleItem("Pages"));
        PageDefinition[] pArray = ControlRegistry.getInstance().getSetups();
        // Raw Comparator: compare casts both objects and compareNames orders pages by name,
        // ignoring case.
        Arrays.sort(pArray, new Comparator()
        {
            public int compareNames(PageDefinition arg0, PageDefinition arg1)
            {
                return arg0.getName().compareToIgnoreCase(arg1.getName());
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareNames((PageDefinition)o1, (PageDefinition)o2);
            }
        });
        for (PageDefinition page : pArray)
        {
            PageTask item = new PageTask(null, page);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Devices"));
        Device2[] dArray = ControlRegistry.getInstance().getDevices();
        Arrays.sort(dArray, new Comparator()
        {
            // Devices with the same type name are ordered by gateway id, all others by type name,
            // both ignoring case; two "TV" devices compare their gateway ids, while any "Receiver"
            // sorts before any "TV".
            public int compareNames(Device2 arg0, Device2 arg1)
            {
                String s0;
                String s1;
                if (arg0.getTypeName().equals(arg1.getTypeName()))
                {
                    s0 = arg0.getGatewayId();
                    s1 = arg1.getGatewayId();
                }
                else
                {
                    s0 = arg0.getTypeName();
                    s1 = arg1.getTypeName();
                }
                return s0.compareToIgnoreCase(s1);
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareNames((Device2)o1, (Device2)o2);
            }
        });
        for (Device2 device : dArray)
        {
            // Devices that are not visible are never offered for export.
            if (!device.isVisible()) continue;
            DeviceItem item = new DeviceItem(null, device);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Gateways"));
        Gateway[] gArray = ControlRegistry.getInstance().getGateways();
        Arrays.sort(gArray, new Comparator()
        {
            // Gateways use the same rule as devices: gateway id within one type name, type name
            // otherwise.
            public int compareNames(Gateway arg0, Gateway arg1)
            {
                String s0;
                String s1;
                if (arg0.getTypeName().equals(arg1.getTypeName()))
                {
                    s0 = arg0.getGatewayId();
                    s1 = arg1.getGatewayId();
                }
                else
                {
                    s0 = arg0.getTypeName();
                    s1 = arg1.getTypeName();
                }
                return s0.compareToIgnoreCase(s1);
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareNames((Gateway)o1, (Gateway)o2);
            }
        });
        for (Gateway gateway : gArray)
        {
            // The gateway with id gw.UPnP is never listed.
            if ("gw.UPnP".equals(gateway.getGatewayId())) continue;
            GatewayEntry item = new GatewayEntry(null, gateway);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Macros"));
        Macro[] mArray = ControlRegistry.getInstance().getMacros();
        Arrays.sort(mArray, new Comparator()
        {
            public int compareNames(Macro arg0, Macro arg1)
            {
                return arg0.getMacroId().compareToIgnoreCase(arg1.getMacroId());
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareNames((Macro)o1, (Macro)o2);
            }
        });
        for (Macro macro : mArray)
        {
            MacroEntry item = new MacroEntry(null, macro);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Macro Tasks"));
        // Macro tasks keep the order the registry returns.
        ScheduledMacro[] tArray = ControlRegistry.getInstance().getMacroSteps();
        for (ScheduledMacro scheduledMacro : tArray)
        {
            MacroTask item = new MacroTask(null, scheduledMacro);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Pictures"));
        // Pictures are collected folder by folder from the setup parts; an internal part lives in
        // the app files directory, in a folder named by its internal id.
        for (PageFileRef part : SetupDataManager.getInstance().getSetupParts())
        {
            String path = part.getPath();
            if (part.isInternal()) path = IRControlApplication.getFilesDirPath() + "/" + part.getInternalId();
            File directory = new File(path);
            File[] files = directory.listFiles();
            // listFiles returns null when the path is not a readable directory; such parts are
            // skipped.
            if (files == null) continue;
            Arrays.sort(files, new Comparator()
            {
                public int compareNames(File arg0, File arg1)
                {
                    return arg0.getName().compareToIgnoreCase(arg1.getName());
                }

                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareNames((File) o1, (File) o2);
                }
            });
            for (File file : files)
            {
                if (file.isDirectory()) continue;
                boolean isPicture = false;
                // A file counts as a picture when its lowercased name ends with one of the image
                // extensions; subfolders and other files are skipped.
                for (String ext : SetupDataManager.imageExtensions)
                {
                    if (file.getName().toLowerCase().endsWith(ext))
                    {
                        isPicture = true;
                        break;
                    }
                }
                if (!isPicture) continue;
                // Internal pictures are identified by their part's internal id, all others by
                // their folder path, each together with the file name.
                FileItem item = part.isInternal() ? new FileItem(null, part.getInternalId(), file.getName())
                        : new FileItem(null, path, file.getName());
                exportList.add(item);
            }
        }
        exportList.add(new TitleItem("Picture Categories"));
        for (PageFileRef part : SetupDataManager.getInstance().getSetupParts())
        {
            // Internal parts get no category entry.
            if (part.isInternal()) continue;
            SetupItemTask item = new SetupItemTask(null, part);
            exportList.add(item);
        }
        exportList.add(new TitleItem("Control Templates"));
        // Templates come from the setup controls registry, a different class from the
        // ControlRegistry used for pages, devices and gateways above.
        for (AbstractWidget template : ch.cec.ircontrol.setup.controls.ControlRegistry.getInstance().getTemplates())
        {
            WidgetItem item = new WidgetItem(null, template);
            exportList.add(item);
        }
    }

    /**
     * Builds the import page. When the Wi-Fi Direct manager exists, it first starts a receiving
     * server and registers it as a transfer service, so a peer can push an archive that arrives
     * through onFileReceived. The panel lists importList with only its edit button visible; the
     * form holds Load, Process, the filename, the archive description and a warning line. Process
     * starts disabled and is enabled by updateProcessButton after a load or an edit.
     */
    private void buildImportPage()
    {
        if (wifiP2pManager != null)
        {
            wifiServer = new WifiDirectTransfer(this);
            wifiServer.startServer();
            Log.logDebug("WifiServer started on Port " + wifiServer.getPort(), LogCategory.NETWORK);
            wifiP2pManager.registerTransferService(wifiServer);
        }
        final SelectionPanel panel = new SelectionPanel("IRControl Objects")
        {
            @Override
            public String getHelpUrl(String language)
            {
                if ("de".equals(language)) return "http://docs.example/handbuch/datatransfer/import/";
                return "http://docs.example/manual/datatransfer/import/";
            }

            @Override
            public void onItemSelected(Object item)
            {
                // Editing needs a real entry, so a title row or no selection disables the edit
                // button.
                getEditButton().setEnabled(item != null && !(item instanceof TitleItem));
                super.onItemSelected(item);
            }
        };
        panel.buildWithMargins(this.contentLayout, DisplayScaler.scaleValue(13), portrait
                ? DisplayScaler.scaleValue(220) : DisplayScaler.scaleValue(13),
                DisplayScaler.scaleValue(760), RelativeLayout.LayoutParams.MATCH_PARENT, true);
        panel.getAddButton().setVisibility(View.INVISIBLE);
        panel.getDeleteButton().setVisibility(View.INVISIBLE);
        panel.applyMargins();
        panel.getEditButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                final ListItem selected = (ListItem)panel.getSelectedItem();
                // Group entries run their own dialog and report back through the listener, after
                // which the entry and the list are refreshed.
                if (selected.isGroup())
                {
                    selected.onDialogClosed(new DialogActivity.ResultListener()
                    {
                        @Override
                        public void onResult(Object result)
                        {
                            selected.refreshState();
                            importList.notifyDataSetInvalidated();
                        }
                    });
                }
                else
                {
                    // Mode and key are captured before the dialog opens so they can be compared
                    // with the values after confirm.
                    final ListItem.ImportMode oldMode = selected.getImportMode();
                    final String originalKey = selected.getKey();
                    new ElementEditDialog(selected, DataTransferActivity.this,
                            DisplayScaler.scaleValue(280), DisplayScaler.scaleValue(120))
                    {
                        private boolean done = false;

                        @Override
                        public void onConfirm()
                        {
                            super.onConfirm();
                            // A busy dialog without buttons covers the screen while the dependents
                            // are updated.
                            final DialogView busyDialog = new DialogView(DataTransferActivity.this, DisplayScaler.scaleValue(500)
                                    , DisplayScaler.scaleValue(250), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250))
                            {
                                @Override
                                public void fillContent(RelativeLayout content, Object params)
                                {
                                    TextView t = new TextView(content.getContext());
                                    t.setText("Update dependencies ...");
                                    t.setTextColor(0xFF000000);
                                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params1.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(13), 0);
                                    t.setLayoutParams(params1);
                                    t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    content.addView(t);
                                }
                            };
                            busyDialog.getOkButton().setVisibility(View.INVISIBLE);
                            busyDialog.getCancelButton().setVisibility(View.INVISIBLE);
                            busyDialog.showAsDialog(null);
                            // The update is deferred by 100 ms on the UI thread so the busy dialog
                            // can be drawn before the work blocks it.
                            this.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // For a rename, dependents are updated only when the key
                                    // differs from the one captured before the dialog; the old
                                    // name is the default name, or the previous key if the entry
                                    // was already renamed. Example: default "TV" renamed to "TV2"
                                    // updates TV to TV2; renaming it again to "TV3" updates TV2 to
                                    // TV3. For any other mode with a previous key, dependents move
                                    // from that key to the title.
                                    if (ListItem.ImportMode.RENAME.equals(selected.getImportMode()))
                                    {
                                        if (originalKey == null || !originalKey.equals(selected.getKey()))
                                        {
                                            String oldName = selected.getDefaultName();
                                            if (ListItem.ImportMode.RENAME.equals(oldMode))
                                            {
                                                oldName = originalKey;
                                            }
                                            updateDependents(selected, oldName, selected.getKey());
                                        }
                                    }
                                    else
                                    {
                                        if (originalKey != null) updateDependents(selected, originalKey, selected.getTitle());
                                    }
                                    // Moving into IGNORE withdraws the entry from ContentStore,
                                    // and moving out of it adds the entry back; either change can
                                    // alter other entries' states, so the whole list is refreshed.
                                    if (ListItem.ImportMode.IGNORE.equals(selected.getImportMode()))
                                    {
                                        ContentStore.getTrigger().deactivate(selected);
                                    }
                                    else if (ListItem.ImportMode.IGNORE.equals(oldMode))
                                    {
                                        ContentStore.getTrigger().activate(selected);
                                    }
                                    if (ListItem.ImportMode.IGNORE.equals(selected.getImportMode())
                                            || ListItem.ImportMode.IGNORE.equals(oldMode)) refreshImportItems();
                                    busyDialog.close();
                                    // Process is re-evaluated because the edit may have fixed or
                                    // ignored a broken entry.
                                    updateProcessButton();
                                    done = true;
                                }
                            }, 100L);
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data)
                        {
                            super.onActivityResult(requestCode, resultCode, data);
                        }

                        // Calls to close on this dialog do nothing; only onDelete's explicit
                        // super.close dismisses it.
                        @Override
                        public void close()
                        {
                        }

                        @Override
                        public void onDelete()
                        {
                            super.onDelete();
                            super.close();
                            // After a delete, the entry's state is refreshed one step later and
                            // Process is re-evaluated.
                            this.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    selected.refreshState();
                                    updateProcessButton();
                                    importList.notifyDataSetInvalidated();
                                }
                            }, 100L);
                        }
                    }.showDialog();
                }
            }
        });
        if (importList == null)
        {
            this.importList = new SelectableArrayAdapter<ListItem>(this, R.layout.listitem)
            {
                @Override
                public View createView(int index, ViewGroup parent)
                {
                    return getItem(index).createView(parent);
                }
            };
        }
        panel.setItemAdapter(importList);
        FormBuilder builder = new FormBuilder(this.contentLayout, 3);
        if (portrait)
        {
            builder.setStartOffset(DisplayScaler.scaleValue(13));
            builder.setTopOffset(DisplayScaler.scaleValue(16));
        }
        else
        {
            builder.setStartOffset(DisplayScaler.scaleValue(800));
            builder.setTopOffset(DisplayScaler.scaleValue(40));
        }
        builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(170), DisplayScaler.scaleValue(280), DisplayScaler.scaleValue(100) });
        loadButton = new ShiftButton(builder.getContainer().getContext());
        loadButton.setShiftedText("Load", 16);
        loadButton.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        params.setMargins(builder.getStartOffset(), builder.getTopOffset(), 0, 0);
        loadButton.setLayoutParams(params);
        builder.getContainer().addView(loadButton);
        // Load opens a file browser on Downloads, limited to archive extensions. Confirming
        // records the path, hides the browser and shows a busy dialog; once that dialog has filled
        // its content, it schedules loadImportFile 100 ms later and then closes itself.
        loadButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                FileBrowser fileBrowser = new FileBrowser(DataTransferActivity.this,
                        DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(635), DisplayScaler.scaleValue(565))
                {
                    @Override
                    public void onConfirm()
                    {
                        File selectedFile = getSelectedFile();
                        importFilePath = selectedFile.getAbsolutePath();
                        filenameField.setText(selectedFile.getName());
                        this.setVisibility(View.INVISIBLE);
                        DialogView busyDialog = new DialogView(DataTransferActivity.this, DisplayScaler.scaleValue(500)
                                , DisplayScaler.scaleValue(250), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250))
                        {
                            @Override
                            public void fillContent(RelativeLayout content, Object params)
                            {
                                TextView t = new TextView(content.getContext());
                                t.setText("Load and analyze data ...");
                                t.setTextColor(0xFF000000);
                                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params2.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(13), 0);
                                t.setLayoutParams(params2);
                                t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                content.addView(t);
                                this.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadImportFile();
                                        // close here resolves to the busy dialog's own close, not
                                        // the browser's.
                                        close();
                                    }
                                }, 100L);
                            }
                        };
                        busyDialog.getOkButton().setVisibility(View.INVISIBLE);
                        busyDialog.getCancelButton().setVisibility(View.INVISIBLE);
                        busyDialog.showAsDialog(null);
                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data)
                    {
                        super.onActivityResult(requestCode, resultCode, data);
                        super.close();
                    }

                    // As with the edit dialog, close is a no-op; the browser is dismissed only
                    // through the explicit super.close calls.
                    @Override
                    public void close()
                    {
                    }

                    @Override
                    public void onDelete()
                    {
                        super.onDelete();
                        super.close();
                    }
                };
                fileBrowser.showDialog();
                fileBrowser.setTitle("Load IRControl archive ...");
                fileBrowser.setFileExtendsions(ContentStore.ARCHIVE_EXTENSIONS);
                fileBrowser.showDownloads();
            }
        });
        processButton = new ShiftButton(builder.getContainer().getContext());
        processButton.setShiftedText("Process", 16);
        processButton.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        // Process sits 170 scaled units right of Load, on the same row.
        params1.setMargins(builder.getStartOffset() + DisplayScaler.scaleValue(170), builder.getTopOffset(), 0, 0);
        processButton.setLayoutParams(params1);
        builder.getContainer().addView(processButton);
        processButton.setEnabled(false);
        processButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // Dispatches on the type of the loaded archive: a backup replaces the stored data,
                // a service file is imported over it, a data install opens a wizard, and an
                // ordinary export is applied from the entries prepared in ContentStore.
                if (TransferType.BACKUP.equals(importType))
                {
                    restoreBackup();
                }
                else if (TransferType.SERVICEFILE.equals(importType))
                {
                    restoreService();
                }
                else if (TransferType.DATAINSTALL.equals(importType))
                {
                    new DataImportWizard(DataTransferActivity.this, importData, DisplayScaler.scaleValue(300)
                            , DisplayScaler.scaleValue(80)).showDialog();
                }
                else if (TransferType.EXPORT.equals(importType))
                {
                    // An ordinary export must pass the page limit first; after it is applied, a
                    // used trial is started and the activity restarted.
                    if (checkImportLimit())
                    {
                        ContentStore.getTrigger().applyConfiguration();
                        TrialManager.startTrialIfUsed();
                        IRControlApplication.getInstance().restartActivity(DataTransferActivity.this);
                    }
                }
            }
        });
        builder.newRow();
        builder.setTopOffset(builder.getTopOffset() + DisplayScaler.scaleValue(25));
        // filenameLabel is assigned only here, so the Wi-Fi callbacks use it as a sign that the
        // import page exists.
        filenameLabel = builder.addLabel("Filename");
        filenameField = builder.addEditText(FormBuilder.FieldType.noteditable);
        filenameField.setFocusable(false);
        builder.newRow();
        builder.addLabel("Description");
        // The description and warning from the last load are shown again when the page is rebuilt.
        infoView = builder.addLabel(description);
        infoView.setLines(2);
        builder.newRow();
        // The last row uses raw widths rather than scaled ones, giving the warning almost the
        // whole row.
        builder.setColumnWidths(new int[] { 750, 10, 10 });
        warningView = builder.addLabel(warningText);
        warningView.setTextColor(0xFFFF0000);
    }

    /**
     * Undoes a peer connection on both pages, posted to the UI thread; each view is checked for
     * null because only the views of the pages built so far exist. exportPath is cleared together
     * with the device field, which lets the path browser work again.
     */
    private void resetDeviceFields()
    {
        ThreadPool.executeOnUiThread(new TaskBase()
        {
            @Override
            public void execute()
            {
                if (filenameLabel != null) filenameLabel.setText("Filename");
                if (filenameField != null)
                {
                    filenameField.setText("");
                    filenameField.setEnabled(true);
                }
                if (loadButton != null)
                {
                    loadButton.setEnabled(true);
                }
                if (deviceField != null)
                {
                    deviceField.setText("");
                    exportPath = null;
                }
                if (pathField != null)
                {
                    pathField.setText("/" + Environment.DIRECTORY_DOWNLOADS);
                    pathField.setEnabled(true);
                }
                WaitIndicator.setVisible(false);
            }
        });
    }

    /**
     * Limits unlicensed use to four pages after import: the existing setup count plus every
     * imported page not set to IGNORE. Example: 3 existing pages and 2 imported ones reach 5 on
     * the second, so the limit dialog shows and false is returned; with the second ignored, the
     * total stays 4 and the import may go ahead.
     */
    private boolean checkImportLimit()
    {
        if (IRControlApplication.isLicensed()) return true;
        int existingPages = SetupDataManager.getInstance().getSetups().length;
        for (int i = 0; i < importList.getCount(); i++)
        {
            ListItem item = importList.getItem(i);
            if (!(item instanceof PageTask)) continue;
            if (ListItem.ImportMode.IGNORE.equals(item.getImportMode())) continue;
            existingPages++;
            if (existingPages > 4)
            {
                FreeLimitDialogs.showPageLimit();
                return false;
            }
        }
        return true;
    }

    /**
     * Enables Process only when the import list has entries and no broken entry is left active.
     * Example: a list holding one broken page set to IGNORE still allows Process, while the same
     * page in any other mode blocks it.
     */
    private void updateProcessButton()
    {
        boolean proceed = importList.getCount() > 0;
        for (int i = 0; i < importList.getCount(); i++)
        {
            ListItem item = importList.getItem(i);
            if (item.isBroken())
            {
                if (ListItem.ImportMode.IGNORE.equals(item.getImportMode())) continue;
                proceed = false;
                break;
            }
        }
        processButton.setEnabled(proceed);
    }

    /**
     * Imports a service archive over the current content without clearing it first, then restarts
     * the activity; a failure is only logged and the activity stays open.
     */
    private void restoreService()
    {
        File file = new File(importFilePath);
        File contentDir = IRControlApplication.getInstance().getFilesDir();
        try
        {
            ContentStore.getTrigger().importBackup(file, contentDir);
            IRControlApplication.getInstance().restartActivity(DataTransferActivity.this);
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while restore Backup File " + importFilePath, LogCategory.FILESYSTEM, e);
        }
    }

    /**
     * Restores a full backup: everything except system data is cleared first, then the archive is
     * unpacked into the files directory, a used trial is started and the activity restarted. A
     * failure is only logged.
     */
    private void restoreBackup()
    {
        File file = new File(importFilePath);
        File contentDir = IRControlApplication.getInstance().getFilesDir();
        try
        {
            ContentStore.getTrigger().clearStoreExceptSystem();
            ContentStore.getTrigger().importBackup(file, contentDir);
            TrialManager.startTrialIfUsed();
            IRControlApplication.getInstance().restartActivity(DataTransferActivity.this);
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while restore Backup File " + importFilePath, LogCategory.CORE, e);
        }
    }

    /**
     * Opens the archive at importFilePath and fills importList according to its type: an ordinary
     * export gets its full contents, the other types a single title row. It also shows the
     * description, compares versions for the warning, and updates Process. ContentStore and the
     * list are cleared first, so a new load fully replaces the previous one.
     */
    private void loadImportFile()
    {
        ContentStore.getTrigger().clear();
        importList.clear();
        try
        {
            importData = ContentStore.getTrigger().openArchive(importFilePath);
            this.importType = importData.getType();
            if (TransferType.BACKUP.equals(this.importType))
            {
                TitleItem item = new TitleItem("Full Backup");
                importList.add(item);
                importList.notifyDataSetChanged();
            }
            else if (TransferType.EXPORT.equals(this.importType))
            {
                loadZipContents();
                importList.notifyDataSetChanged();
            }
            else if (TransferType.SERVICEFILE.equals(this.importType))
            {
                TitleItem item = new TitleItem("Service Update");
                importList.add(item);
                importList.notifyDataSetChanged();
            }
            else if (TransferType.DATAINSTALL.equals(this.importType))
            {
                TitleItem item = new TitleItem("Data Installation");
                importList.add(item);
                importList.notifyDataSetChanged();
            }
            this.description = importData.getDescription();
            infoView.setText(description);
            warningText = "";
            // Versions are compared as floats; an archive version of 2.5 against an app version of
            // 2.4 sets the warning. A version that does not parse throws, so the catch below logs
            // it and the wait indicator and Process are not updated.
            if (Float.parseFloat(importData.getVersion()) > Float.parseFloat(IRControlApplication.getVersion()))
            {
                warningText = "WARNING: Import File was created with a newer IRControl Version";
            }
            warningView.setText(warningText);
            WaitIndicator.setVisible(false);
            updateProcessButton();
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while loading Zip File", LogCategory.CORE, e);
        }
    }

    /**
     * Lists the contents of an export archive. Each known XML entry is parsed into the shared
     * store and built with a zero-sized DisplayScaler, and the objects read back are wrapped as
     * marked, resolved entries, sorted and appended under a title row. Pictures come from entry
     * names alone, templates after clearing the stored widgets. An exception stops the remaining
     * sections, but the entries added so far are still registered and refreshed below.
     */
    private void loadZipContents()
    {
        ContentStore store = ContentStore.getTrigger();
        try
        {
            ZipFile file = new ZipFile(importFilePath);
            // The store keeps the open archive so later steps can read entries from it.
            store.setArchive(file);
            // A missing entry skips its whole section, title row included.
            ZipEntry entry = file.getEntry("Pages.xml");
            if (entry != null)
            {
                importList.add(new TitleItem("Pages"));
                store.parseStream(file.getInputStream(entry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (PageDefinition setupPart : store.getPageArray())
                {
                    PageTask item = new PageTask(null, setupPart);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            ZipEntry gatewayEntry = file.getEntry("device/Gateways.xml");
            if (gatewayEntry != null)
            {
                importList.add(new TitleItem("Gateways"));
                store.parseStream(file.getInputStream(gatewayEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (Gateway setupItem : store.getGateways2())
                {
                    GatewayEntry item = new GatewayEntry(null, setupItem);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            ZipEntry deviceEntry = file.getEntry("device/Devices.xml");
            if (deviceEntry != null)
            {
                importList.add(new TitleItem("Devices"));
                store.parseStream(file.getInputStream(deviceEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (Device2 s : store.getDevices())
                {
                    DeviceItem item = new DeviceItem(null, s);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            ZipEntry macroEntry = file.getEntry("Macros.xml");
            if (macroEntry != null)
            {
                importList.add(new TitleItem("Macros"));
                store.parseStream(file.getInputStream(macroEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (Macro s : store.getMacros())
                {
                    MacroEntry item = new MacroEntry(null, s);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            ZipEntry macroTaskEntry = file.getEntry("MacroTasks.xml");
            if (macroTaskEntry != null)
            {
                importList.add(new TitleItem("Macro Tasks"));
                store.parseStream(file.getInputStream(macroTaskEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (ScheduledMacro s : store.getMacroTasks())
                {
                    MacroTask item = new MacroTask(null, s);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            ZipEntry categoryEntry = file.getEntry("PictureCategory.xml");
            if (categoryEntry != null)
            {
                importList.add(new TitleItem("Picture Categories"));
                store.parseStream(file.getInputStream(categoryEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (PageFileRef s : store.getSetupParts())
                {
                    SetupItemTask item = new SetupItemTask(null, s);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
            // Picture entries are recognised by path prefix; the title row is added lazily before
            // the first match, and the pictures keep the archive's entry order, unsorted.
            boolean isFirst = true;
            Enumeration<? extends ZipEntry> entrys = file.entries();
            while (entrys.hasMoreElements())
            {
                entry = entrys.nextElement();
                if (entry.getName().startsWith("int/pic/") || entry.getName().startsWith("pic/")
                        || entry.getName().startsWith("/storage"))
                {
                    if (isFirst)
                    {
                        importList.add(new TitleItem("Pictures"));
                        isFirst = false;
                    }
                    FileItem item = new FileItem(null, entry.getName());
                    item.setMarked();
                    item.setResolved();
                    importList.add(item);
                    // The store is told about each picture entry so it can be extracted when the
                    // import is applied.
                    store.registerFile(entry.getName());
                }
            }
            ZipEntry templateEntry = file.getEntry("device/ControlTemplates.xml");
            if (templateEntry != null)
            {
                importList.add(new TitleItem("Control Templates"));
                // Stored widgets are cleared before parsing, so the list shows only the templates
                // from this archive.
                store.clearWidgets();
                store.parseStream(file.getInputStream(templateEntry));
                store.build(new DisplayScaler(0, 0, 0), null);
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (AbstractWidget s : store.getWidgets())
                {
                    WidgetItem item = new WidgetItem(null, s);
                    item.setMarked();
                    item.setResolved();
                    items.add(item);
                }
                Collections.sort(items);
                importList.addAll(items);
            }
        }
        catch (Exception e)
        {
            Log.logErrorWithCause("Error while load Import Zip", LogCategory.CORE, e);
        }
        // Every entry is registered with ContentStore before any of them refreshes, so each
        // refresh can see all entries of the archive.
        for (int i = 0; i < importList.getCount(); i++)
        {
            ListItem item = importList.getItem(i);
            ContentStore.getTrigger().addItem(item);
        }
        for (int i = 0; i < importList.getCount(); i++)
        {
            importList.getItem(i).refreshState();
        }
        importList.notifyDataSetChanged();
    }

    /**
     * Builds a new controller with a zero-sized scaler on every call; nothing is cached.
     */
    @Override
    public PageController getPageController()
    {
        return new PageController(new DisplayScaler(0, 0, 0), new ProgressTask(ProgressTask.Mode.MAIN));
    }

    /**
     * This screen has no host click handling, root view or locking, so these ControlHost methods
     * do nothing, return null or refuse the lock.
     */
    @Override
    public void setClickListener(View.OnClickListener clickListener)
    {
    }

    /**
     * Checks, in exportList, every entry that the given entry depends on, recursively, but only
     * while the ContentStore modified flag is set. The first call creates visitedItems and removes
     * it when done; nested calls share it, so each child is visited once and cycles end. Example:
     * a page using a device that needs a gateway checks the device and then the gateway; if the
     * gateway pointed back to the page, the page is skipped as already visited.
     */
    public void checkDependencies(ListItem item)
    {
        boolean isOriginator = false;
        if (ContentStore.getTrigger().isModified())
        {
            if (visitedItems == null)
            {
                isOriginator = true;
                visitedItems = new ArrayList<ListItem>();
            }
            for (ListItem child : item.getActiveChildren())
            {
                if (visitedItems.contains(child)) continue;
                visitedItems.add(child);
                checkDependencies(child);
                for (int idx = 0; idx < exportList.getCount(); idx++)
                {
                    ListItem l = exportList.getItem(idx);
                    if (l.equals(child))
                    {
                        l.setChecked(true);
                    }
                }
            }
            if (isOriginator) visitedItems = null;
        }
    }

    @Override
    public View getRootView()
    {
        return null;
    }

    @Override
    public void unlock(String status)
    {
    }

    /**
     * Rebuilds the main page choices from the checked pages. If the page stored as Main.xml is
     * checked, it becomes the only choice and is selected. Otherwise the choices are an empty
     * entry followed by the checked pages, and the selection falls back to the empty entry when
     * the previous one is no longer offered.
     */
    public void refreshExportTargets()
    {
        exportList.notifyDataSetChanged();
        ArrayList<Object> pageList = new ArrayList<Object>();
        pageList.add("");
        Object oldSelection = mainPageSpinner.getSelectedItem();
        ListItem newMain = null;
        boolean hasOld = false;
        for (int i = 0; i < exportList.getCount(); i++)
        {
            ListItem item = exportList.getItem(i);
            if (!(item instanceof PageTask)) continue;
            if (!item.isChecked()) continue;
            pageList.add(item);
            if ("Main.xml".equals(((PageTask)item).getPage().getFileName()))
            {
                newMain = item;
            }
            if (item.equals(oldSelection)) hasOld = true;
        }
        if (newMain != null)
        {
            mainPageSpinner.setInput(new Object[] { newMain });
            mainPageSpinner.setSelectedItem(newMain);
        }
        else
        {
            mainPageSpinner.setInput(pageList.toArray());
            if (!hasOld) mainPageSpinner.setSelectedIndex(0);
        }
    }

    @Override
    public boolean tryLock(String text)
    {
        return false;
    }

    /**
     * Called by the transfer server when a peer starts sending; on the UI thread, once the import
     * page exists, the list is emptied and Process disabled until the file is loaded.
     */
    @Override
    public void onTransferStart()
    {
        ThreadPool.executeOnUiThread(new TaskBase()
        {
            @Override
            public void execute()
            {
                if (filenameLabel != null)
                {
                    importList.clear();
                    processButton.setEnabled(false);
                    WaitIndicator.setVisible(true);
                }
            }
        });
    }

    /**
     * The received file replaces importFilePath and is loaded at once, just as a file chosen with
     * Load would be.
     */
    @Override
    public void onFileReceived(File file)
    {
        Log.logDebug("Load Import File", LogCategory.CORE);
        importFilePath = file.getAbsolutePath();
        loadImportFile();
    }

    /**
     * Refreshes every import entry's state and redraws the list; the edit dialog calls it when an
     * entry moves into or out of IGNORE.
     */
    public void refreshImportItems()
    {
        for (int i = 0; i < importList.getCount(); i++)
        {
            importList.getItem(i).refreshState();
        }
        importList.notifyDataSetInvalidated();
    }

    /**
     * Rebuilds the whole layout for the new orientation and carries the visible values across. In
     * import mode only the filename needs copying, since the list, description and warning live in
     * fields. In export mode the checkboxes, main page, path and filename are restored,
     * setFullBackup puts the list into the matching state, and Process is re-validated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
        if (buttonSet == 2)
        {
            String name = filenameField.getText().toString();
            buildExportLayout();
            filenameField.setText(name);
            updateProcessButton();
        }
        else
        {
            boolean dependencies = followDependenciesBox.isChecked();
            Object page = mainPageSpinner.getSelectedItem();
            boolean backup = fullBackupChecked;
            String path = pathField.getText().toString();
            String name = filenameField.getText().toString();
            buildExportLayout();
            followDependenciesBox.setChecked(dependencies);
            mainPageSpinner.setSelectedItem(page);
            fullBackupBox.setChecked(backup);
            pathField.setText(path);
            filenameField.setText(name);
            setFullBackup(backup);
            processButton.setEnabled(canExport());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is built before onResume creates the Wi-Fi Direct manager; onResume relies on
        // the listener created here.
        buildExportLayout();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each export entry is detached before the list is cleared.
        if (exportList != null)
        {
            for (int i = 0; i < exportList.getCount(); i++)
            {
                exportList.getItem(i).detach();
            }
            exportList.clear();
        }
        if (importList != null) importList.clear();
        if (visitedItems != null) visitedItems.clear();
        if (mainPageSpinner != null) mainPageSpinner.setInput(new Object[0]);
        contentLayout = null;
        // The listener is removed before the manager is shut down and the field set to null.
        wifiP2pManager.removeListener(p2pStateListener);
        wifiP2pManager.shutdown();
        wifiP2pManager = null;
        if (wifiServer != null)
        {
            wifiServer.stopServer();
            wifiServer = null;
        }
        // Click listeners are removed from the mode toggles.
        for (ToggleButton modeButton : modeButtons)
        {
            modeButton.setOnClickListener(null);
        }
        ContentStore.getTrigger().clear();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Switches off the transition animation when the screen is left.
        overridePendingTransition(0, 0);
    }

    /**
     * Runs after onCreate has built the export page; if import was the saved mode, it switches to
     * the import page through the same path as a click.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        buttonSet = savedInstanceState.getInt("buttonset");
        if (buttonSet == 2)
        {
            importButton.setChecked(true);
            selectMode(importButton);
        }
    }

    /**
     * The manager is created and started only when none exists, so it is set up on the first
     * resume and again only after onDestroy has cleared it; the state listener from
     * buildExportLayout is registered at the same time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (wifiP2pManager == null)
        {
            wifiP2pManager = WifiDirectManager.getInstance();
            wifiP2pManager.initialize();
            wifiP2pManager.setServiceResponseListeners();
            wifiP2pManager.requestServices();
            wifiP2pManager.addListener(p2pStateListener);
        }
    }

    /**
     * Only the mode is saved; the page content is rebuilt from the registries or from the import
     * file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("buttonset", buttonSet);
    }
}
