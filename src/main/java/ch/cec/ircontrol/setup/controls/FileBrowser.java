/*
 * Shows a dialog that lists one directory at a time and lets the user pick a file, or in selection
 * mode a directory. listDirectory filters and sorts the entries into fileAdapter, which builds
 * each row. The SelectionPanel made in fillContent reports taps: a directory is opened, and a file
 * enables OK when it passes the extension filter. In editing mode fillContent also adds delete,
 * view, upload and download buttons. Upload and download open a second FileBrowser as a picker and
 * copy the file in its onConfirm.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileBrowser extends DialogView {

    /**
     * Directory shown now; set by listDirectory and by opening a folder, and used as the target
     * for delete refreshes and uploads.
     */
    private File currentDir;
    private SelectionPanel filePage;
    private SelectableArrayAdapter<File> fileAdapter;
    /**
     * In selection mode listDirectory hides plain files and each row gets a checkbox, so only
     * directories can be picked.
     */
    private boolean selectable = false;
    /**
     * Read when fillContent builds the toolbar, so enableEditing must be called before that; it
     * also adds file sizes to rows.
     */
    private boolean editable = false;

    /**
     * Null means no filter; otherwise a file passes when its lowercased name ends with one of the
     * entries.
     */
    private String[] fileExtensions;
    private IconView deleteButton;
    private IconView searchButton;
    private IconView uploadButton;
    private IconView downloadButton;
    /**
     * Checkbox view that was checked last, kept so the next tap can uncheck it; only one row shows
     * as checked at a time.
     */
    private ImageView selectedCheckBox;


    /**
     * Entries are compared against the lowercased file name, so they only match when written in
     * lower case; for example ".xml" matches "Remote.XML".
     */
    public void setFileExtendsions(String[] extensions) {
        this.fileExtensions = extensions;
    }

    /**
     * Uses a fixed dialog size of 635 by 565, scaled to the display.
     */
    public FileBrowser(Activity activity, int top, int left) {
        this(activity, top, left, DisplayScaler.scaleValue(635), DisplayScaler.scaleValue(565));
    }

    public FileBrowser(Activity activity, int top, int left, int width, int height) {
        super(activity, top, left, width, height);

        // Builds each row in code: a 56 px row with a 46 px icon, the name, an optional size label
        // and an optional checkbox.
        fileAdapter = new SelectableArrayAdapter<File>(activity, R.layout.listitem) {

            @Override
            public View createView(final int position, ViewGroup parent) {

                final File fileItem = getItem(position);


                final RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
                relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(56)));

                int iconId = R.drawable.file;

                ImageView image = new ImageView(relativeLayout.getContext());

                // Image extensions are checked against the lowercased name, but the two archive
                // checks compare the name as is, so their case must match.
                if (!fileItem.isDirectory()) {
                    boolean imageFound = false;
                    for (String ext : SetupDataManager.imageExtensions) {
                        if (fileItem.getName().toLowerCase().endsWith(ext)) {
                            imageFound = true;
                            break;
                        }
                    }
                    if (imageFound) {
                        iconId = R.drawable.image;
                    } else if (fileItem.getName().endsWith(ContentStore.ARCHIVE_EXTENSIONS[0])) {
                        iconId = R.drawable.archive;
                    } else if (fileItem.getName().endsWith(ContentStore.ARCHIVE_EXTENSIONS[1])) {
                        iconId = R.drawable.system_run;
                    } else {
                        iconId = R.drawable.file;
                    }
                } else {
                    iconId = R.drawable.folder;
                }

                image.setImageResource(iconId);

                RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
                        DisplayScaler.scaleValue(46),
                        DisplayScaler.scaleValue(46)
                );

                imageParam.setMargins(DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0, 0);
                image.setLayoutParams(imageParam);
                relativeLayout.addView(image);

                TextView text1 = new TextView(relativeLayout.getContext());
                text1.setText(fileItem.getName());
                text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                text1.setTextColor(Color.BLACK);
                text1.setEllipsize(TextUtils.TruncateAt.END);

                RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The left margin of 56 clears the 46 px icon and its 3 px margin, and the right
                // margin of 100 keeps the name clear of the 100 px checkbox column and the size
                // label.
                nameParam.setMargins(
                        DisplayScaler.scaleValue(56),
                        DisplayScaler.scaleValue(10),
                        DisplayScaler.scaleValue(100),
                        0
                );
                text1.setLayoutParams(nameParam);
                relativeLayout.addView(text1);

                // Sizes are shown only in editing mode and only for files, as the raw byte count
                // from File.length.
                if (editable && !fileItem.isDirectory()) {
                    TextView sizeText = new TextView(relativeLayout.getContext());
                    sizeText.setText(Long.toString(fileItem.length()) + " Bytes");
                    sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(14));
                    sizeText.setTextColor(Color.BLACK);

                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param2.setMargins(0, DisplayScaler.scaleValue(15), DisplayScaler.scaleValue(10), 0);
                    sizeText.setLayoutParams(param2);
                    relativeLayout.addView(sizeText);

                }

                if (selectable) {
                    // Swallows touches around the checkbox so they do not reach the list row
                    RelativeLayout checkContainer =
                            new RelativeLayout(relativeLayout.getContext()) {
                                @Override
                                public boolean onTouchEvent(MotionEvent event) {
                                    return true;
                                }
                            };
                    RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                            DisplayScaler.scaleValue(100), -1);
                    param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    checkContainer.setLayoutParams(param1);


                    relativeLayout.addView(checkContainer);

                    // Every touch event on the checkbox, not only the first, re-selects this row
                    // and enables OK; the click sound plays only on ACTION_DOWN so a press makes
                    // one sound.
                    ImageView checkbox = new ImageView(relativeLayout.getContext()) {
                        @Override
                        public boolean onTouchEvent(MotionEvent event) {

                            if (selectedCheckBox != null) {
                                selectedCheckBox.setImageResource(R.drawable.checkbox_unchecked);
                            }

                            filePage.select(position);
                            setImageResource(R.drawable.checkbox_checked);
                            selectedCheckBox = this;

                            getOkButton().setEnabled(true);

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                playSoundEffect(SoundEffectConstants.CLICK);
                            }
                            return true;
                        }
                    };
                    checkbox.setImageResource(R.drawable.checkbox_unchecked);


                    RelativeLayout.LayoutParams checkImageParam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(46), DisplayScaler.scaleValue(46));
                    checkImageParam.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0);
                    checkImageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    checkbox.setLayoutParams(checkImageParam);
                    checkContainer.addView(checkbox);

                    // Rows are rebuilt whenever the list redraws, so the checked state is restored
                    // from the panel's current selection and not kept in the view.
                    if (fileItem.equals(getSelectedFile()))
                        checkbox.setImageResource(R.drawable.checkbox_checked);
                    else
                        checkbox.setImageResource(R.drawable.checkbox_unchecked);
                }

                return relativeLayout;
            }
        };


        // Asks for storage permission 300 ms after construction, through whichever activity is
        // current at that moment.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = IRControlApplication.getCurrentActivity();

                IRControlApplication.getInstance().requestStoragePermission(currentActivity);
            }
        }, 300);
    }

    /**
     * Copies src into dst under the given name, creating dst first if needed. Any failure is
     * logged and not passed on, so the caller cannot tell whether the copy happened.
     */
    private void copyFile(String src, String name, String dst) {

        try {

            File dstDir = new File(dst);
            if (dstDir.exists() == false) {
                dstDir.mkdirs();
            }
            // Stops when source and target are the same file, because opening a FileOutputStream
            // on it would truncate it before it is read.
            if (new File(src).getCanonicalFile().equals(new File(dst, name).getCanonicalFile())) {
                return;
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst + "/" + name);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024 byte blocks; a 2500 byte file is read as 1024, 1024 and 452 bytes,
            // then read returns -1.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.logErrorWithCause("Error while copying file ", LogCategory.FILESYSTEM, e);
        }
    }

    /**
     * Sorts the array in place; for example "b.txt", "Apps" (a folder) and "a.TXT" become Apps,
     * a.TXT, b.txt.
     */
    private void sortFiles(File[] fileArray) {
        Arrays.sort(fileArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            // Directories first, then case-insensitive by name
            private int compareFiles(File file1, File file2) {

                if (file1.isDirectory() && !file2.isDirectory())
                    return -1;
                else if (!file1.isDirectory() && file2.isDirectory())
                    return 1;
                else
                    return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });
    }

    @Override
    public void fillContent(RelativeLayout container, Object data) {

        filePage = new SelectionPanel("Files") {
            @Override
            public void onItemSelected(Object selectedItem) {
                // The base call runs first so getSelectedItem returns the item just tapped.
                super.onItemSelected(selectedItem);

                File fileItem = (File) getSelectedItem();

                if (fileItem != null) {
                    // Opening a folder disables OK, and listDirectory disables it again once the
                    // new list is added.
                    if (fileItem.isDirectory()) {
                        currentDir = fileItem;
                        listDirectory(fileItem);
                        getOkButton().setEnabled(false);
                    } else {
                        boolean ok = editable;
                    }

                    boolean foundExtension = false;
                    // The filter runs for folders as well as files, so with no filter set a tapped
                    // folder ends with OK enabled.
                    if (fileExtensions != null) {
                        for (String extension : fileExtensions) {
                            if (fileItem.getName().toLowerCase().endsWith(extension)) {
                                foundExtension = true;
                                break;
                            }
                        }
                    } else {
                        foundExtension = true;
                    }

                    if (foundExtension) {
                        getOkButton().setEnabled(true);
                    } else
                        getOkButton().setEnabled(false);

                }

                // The edit buttons exist only in editing mode, so touching them otherwise would
                // hit null fields.
                if (editable) {

                    searchButton.setEnabled(getSelectedItem() != null);
                    deleteButton.setEnabled(getSelectedItem() != null);
                    downloadButton.setEnabled(getSelectedItem() != null);
                }

            }
        };

        filePage.build(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        filePage.setItemAdapter(fileAdapter);
        filePage.allowItemFocus();
        // The panel's own add, delete and edit buttons are hidden; this dialog's buttons take
        // their place.
        filePage.getAddButton().setVisibility(View.INVISIBLE);
        filePage.getDeleteButton().setVisibility(View.INVISIBLE);
        filePage.getEditButton().setVisibility(View.INVISIBLE);

        final IconView up = new IconView(filePage.getContainer().getContext());
        up.setBackgroundResource(R.drawable.arrow_up);
        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
                DisplayScaler.scaleValue(40),
                DisplayScaler.scaleValue(40)
        );
        imageParam.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0);
        imageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        up.setLayoutParams(imageParam);
        filePage.getContainer().addView(up);

        up.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // At the file system root getParentFile returns null and the tap does nothing.
                File parent = currentDir.getParentFile();
                if (parent != null) {
                    listDirectory(parent);
                }
            }
        });

        if (editable) {


            deleteButton = new IconView(filePage.getContainer().getContext());
            deleteButton.setBackgroundResource(R.drawable.delete);

            RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40),
                    DisplayScaler.scaleValue(40)
            );
            deleteParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(63), 0);
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteButton.setLayoutParams(deleteParams);
            deleteButton.setEnabled(false);
            filePage.getContainer().addView(deleteButton);

            deleteButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The file is captured when the button is tapped, so the dialog deletes that
                    // file even if the selection changes while it is open.
                    final File selectedItem = (File) filePage.getSelectedItem();


                    Activity activity = IRControlApplication.getCurrentActivity();

                    YesNoDialog dialog = new YesNoDialog(
                            activity,
                            DisplayScaler.scaleValue(400),
                            DisplayScaler.scaleValue(146),
                            DisplayScaler.scaleValue(400),
                            DisplayScaler.scaleValue(265)) {


                        @Override
                        public void fillContent(RelativeLayout container, Object data) {
                            super.fillContent(container, data);


                            TextView text = new TextView(container.getContext());
                            text.setText("Delete File " + selectedItem.getName() + "?");
                            text.setTextColor(Color.BLACK);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));

                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            param.setMargins(
                                    DisplayScaler.scaleValue(13),
                                    DisplayScaler.scaleValue(26),
                                    DisplayScaler.scaleValue(13),
                                    0
                            );

                            text.setLayoutParams(param);

                            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            container.addView(text);

                        }

                        @Override
                        public void onYes() {
                            super.onYes();
                            Log.logSystem("Delete file " + selectedItem.getAbsolutePath(), LogCategory.APPLICATION);
                            // The result of delete is not checked; the list is rebuilt from
                            // currentDir, so a file that could not be deleted simply stays listed.
                            selectedItem.delete();

                            listDirectory(currentDir);

                        }
                    };
                    dialog.showDialog();
                }
            });

            searchButton = new IconView(filePage.getContainer().getContext());
            searchButton.setBackgroundResource(R.drawable.lupe);

            RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40),
                    DisplayScaler.scaleValue(40)
            );
            searchParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(123), 0);
            searchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchButton.setLayoutParams(searchParams);
            searchButton.setEnabled(false);
            filePage.getContainer().addView(searchButton);

            searchButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    File selectedItem = (File) filePage.getSelectedItem();

                    // The viewer is 1000 px wide after scaling, but no wider than the screen; with
                    // a scaled width of 1000 on an 800 px screen it becomes 800.
                    int width = DisplayScaler.scaleValue(1000);

                    if (DisplayScaler.getScreenWidth() < width) {
                        width = DisplayScaler.getScreenWidth();
                    }

                    FileViewer fileBrowser = new FileViewer(getActivity(),
                            DisplayScaler.scaleValue(50),
                            DisplayScaler.scaleValue(30),
                            width,
                            DisplayScaler.scaleValue(650)
                    );
                    // The file is set before showDialog because FileViewer reads it while building
                    // its content, and OK is disabled since the viewer only displays text.
                    fileBrowser.setFile(selectedItem);
                    fileBrowser.showDialog();
                    fileBrowser.getOkButton().setEnabled(false);
                    fileBrowser.setTitle(selectedItem.getName());

                }
            });

            uploadButton = new IconView(filePage.getContainer().getContext());
            uploadButton.setBackgroundResource(R.drawable.upload);

            RelativeLayout.LayoutParams uploadParams = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40),
                    DisplayScaler.scaleValue(40)
            );

            uploadParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(183), 0);
            uploadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            uploadButton.setLayoutParams(uploadParams);
            filePage.getContainer().addView(uploadButton);

            uploadButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {

                    // Picks a file from Downloads and copies it into this browser's current directory
                    FileBrowser fileBrowser = new FileBrowser(getActivity(),
                            DisplayScaler.scaleValue(335),
                            DisplayScaler.scaleValue(80)) {
                        @Override
                        public void onConfirm() {
                            Log.logSystem("Upload file " + currentDir.getAbsolutePath() + "/" + getSelectedFile().getName(), LogCategory.APPLICATION);
                            File src = getSelectedFile();
                            copyFile(src.getPath(), src.getName(), currentDir.getPath());

                            FileBrowser.this.listDirectory(currentDir);
                            super.onConfirm();
                        }
                    };

                    fileBrowser.showDialog();
                    fileBrowser.setTitle("Upload");
                    // The picker starts in the public Downloads directory and does not enable
                    // selection mode, so it lists files.
                    fileBrowser.showDownloads();
                }
            });


            downloadButton = new IconView(filePage.getContainer().getContext());
            downloadButton.setBackgroundResource(R.drawable.download);

            RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40),
                    DisplayScaler.scaleValue(40)
            );
            downloadParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(243), 0);
            downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            downloadButton.setLayoutParams(downloadParams);
            filePage.getContainer().addView(downloadButton);

            downloadButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Picks a target directory and copies this browser's selected file into it
                    FileBrowser fileBrowser = new FileBrowser(getActivity(),
                            DisplayScaler.scaleValue(335),
                            DisplayScaler.scaleValue(80)) {
                        @Override
                        public void onConfirm() {

                            // The file to copy comes from the outer browser, and the target is the
                            // directory picked in this picker.
                            File src = FileBrowser.this.getSelectedFile();

                            copyFile(src.getPath(), src.getName(), getSelectedFile().getPath());

                            File file = new File(getSelectedFile().getAbsolutePath() + "/" + src.getName());

                            // Asks the media scanner to index the new copy so it shows up to other
                            // apps and to USB file transfers.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(file));
                            getActivity().sendBroadcast(intent);
                            super.onConfirm();
                        }
                    };

                    fileBrowser.showDialog();
                    fileBrowser.setTitle("Download to path");
                    // Selection mode hides plain files, so the picker lists only directories and
                    // its checkbox picks the target.
                    fileBrowser.enableSelection();
                    fileBrowser.showDownloads();

                }
            });

        }
    }

    /**
     * Lists dir into the adapter, keeping folders and, unless in selection mode, files that pass
     * the filter. If listFiles returns null, for example for an unreadable path, currentDir still
     * changes but the list stays as it was.
     */
    public void listDirectory(File dir) {

        currentDir = dir;

        File[] f = currentDir.listFiles();

        if (f != null) {
            ArrayList<File> arrayList = new ArrayList<File>();
            for (File item : f) {
                if (!item.isDirectory()) {
                    if (selectable)
                        continue;
                    if (fileExtensions != null) {
                        for (String extension : fileExtensions) {
                            if (item.getName().toLowerCase().endsWith(extension)) {
                                arrayList.add(item);
                            }
                        }
                        continue;
                    }
                }
                arrayList.add(item);
            }

            final File[] result = (File[]) arrayList.toArray(new File[arrayList.size()]);

            sortFiles(result);

            // filePage exists only after fillContent has run, so this guard lets listDirectory be
            // called before the panel is built.
            if (filePage != null) {
                filePage.clearSelection();
            }

            // The adapter is cleared now but filled by a posted runnable, so the new entries
            // appear on a later pass of the UI thread, followed by disabling OK.
            fileAdapter.clear();

            post(new Runnable() {
                public void run() {
                    fileAdapter.addAll(result);
                    getOkButton().setEnabled(false);
                }
            });
        }
    }

    /**
     * Only valid after fillContent has built filePage; returns null when nothing is selected.
     */
    public File getSelectedFile() {
        return (File) filePage.getSelectedItem();
    }

    public void showDownloads() {
        listDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * Takes effect on the next call to listDirectory, so it must come before showDownloads or any
     * other listing.
     */
    public void enableSelection() {
        selectable = true;
    }

    public void enableEditing() {
        editable = true;
    }


}
