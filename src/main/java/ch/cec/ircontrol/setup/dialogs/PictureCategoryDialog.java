/*
 * Two-pane dialog for choosing picture files: categories from the registry on the left, the
 * selected category's files on the right. Selecting a category reloads the files and enables
 * upload only when the category has an internal id; categories can be added through a small form
 * or, if not internal, deleted after a prompt. Upload copies an image into the files directory
 * under the category's internal id or path and inserts it in name order. After setExistingFiles,
 * files not yet present get checkboxes read through getSelectedFiles; otherwise getSelectedFile
 * returns the single selection.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PictureCategoryDialog extends DialogView {


    private SelectableArrayAdapter<PageFileRef> categoryAdapter;
    private SelectionPanel categoryList;
    private SelectableArrayAdapter<PictureFile> fileAdapter;
    private SelectionPanel fileList;
    /**
     * Switches file rows into checkbox mode; it is set only by setExistingFiles and nothing here
     * resets it.
     */
    private boolean hasExistingFiles = false;
    /**
     * Files the caller already has; each row is matched against these by category folder plus file
     * name.
     */
    private ArrayList<PictureFile> existingFiles = new ArrayList<>();
    /**
     * Files ticked in checkbox mode, in tick order; unticking removes an entry, and nothing here
     * clears the list when the category changes.
     */
    private ArrayList<PictureFile> selectedFiles = new ArrayList<>();
    /**
     * Optional registry; while null, getDeviceStore uses the shared setup data manager.
     */
    private Registry deviceStore;
    /**
     * Created in fillContent inside the file list's command area; enabled only while the selected
     * category has a non-null internal id.
     */
    private ImageButton uploadButton;

    public PictureCategoryDialog(Activity activity, int i, int i2) {
        super(activity, i, i2, DisplayScaler.scaleValue(735), DisplayScaler.scaleValue(670));
    }


    /**
     * Asks before removing a category; on yes the category leaves the list and the setup data, the
     * categories file is rewritten, and the file list is emptied with upload disabled.
     */
    private void confirmDeleteCategory(PageFileRef page) {
        YesNoDialog mDlg = new YesNoDialog(getActivity(), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
            @Override
            public void fillContent(RelativeLayout relativeLayout, Object object) {
                super.fillContent(relativeLayout, object);
                TextView labelView = new TextView(relativeLayout.getContext());
                labelView.setText("Delete " + page.getName() + "?");
                labelView.setTextColor(0xFF000000);
                labelView.setTextSize(0, DisplayScaler.toScaledFloat(18));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(13), 0);
                labelView.setLayoutParams(lp);
                labelView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                relativeLayout.addView(labelView);

            }

            @Override
            public void onYes() {
                // Removal goes to the shared setup data manager instance and is persisted at once
                // by rewriting the categories file.
                categoryAdapter.remove(page);
                SetupDataManager.getInstance().removePictureCategory(page);
                SetupDataManager.getInstance().writePictureCategoriesFile();
                // With the category gone its files are no longer shown, and upload stays off until
                // another category is selected.
                uploadButton.setEnabled(false);
                fileAdapter.clear();
                super.onYes();
            }

            @Override
            public void close() {
                super.close();
            }
        };
        mDlg.showDialog();

        mDlg.setTitle("Delete Picture Category");
    }

    /**
     * Copies the file at from into directory to under fileName, creating missing directories
     * first; the target is to and fileName joined with one slash. Nothing is returned, so callers
     * cannot tell whether the copy succeeded.
     */
    private void copyFile(String from, String fileName, String to) {
        InputStream in = null;
        OutputStream out = null;

        try {


            //create output directory if it doesn't exist
            File dir = new File (to);
            if (!dir.exists())
            {
                // If the directories cannot be made, opening the output stream fails and is logged
                // by the catch below.
                dir.mkdirs();
            }


            in = new FileInputStream(from);
            out = new FileOutputStream(to+"/"+fileName);

            // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the bytes
            // actually read in each pass are written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();


        }catch (Exception ex) {
            // Any failure, whether opening, reading or writing, is logged under the file-system
            // category and not rethrown.
            Log.logErrorWithCause("Error while copying file ", LogCategory.FILESYSTEM, ex);
        }

    }
    /**
     * Asks before deleting a picture file; on yes the row leaves the file list and the file at the
     * picture's full path is deleted from disk.
     */
    private void confirmDeleteFile(PictureFile imageFile) {
        YesNoDialog mDlg = new YesNoDialog(getActivity(), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
            @Override
            public void fillContent(RelativeLayout relativeLayout, Object object) {
                super.fillContent(relativeLayout, object);
                TextView labelView = new TextView(relativeLayout.getContext());
                labelView.setText("Delete " + imageFile.getName() + "?");
                labelView.setTextColor(0xFF000000);
                labelView.setTextSize(0, DisplayScaler.toScaledFloat(18));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(13), 0);
                labelView.setLayoutParams(lp);
                labelView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                relativeLayout.addView(labelView);

            }

            @Override
            public void onYes() {
                // The file object is built from the picture's full path before the row is removed
                // from the adapter.
                File file = new File(imageFile.getPath());
                fileAdapter.remove(imageFile);
                file.delete();
                super.onYes();
            }

            @Override
            public void close() {
                super.close();
            }
        };
        mDlg.showDialog();

        mDlg.setTitle("Delete Picture File");
    }

    /**
     * Opens a name and path form. OK is enabled only while both fields are non-empty, and
     * confirming creates a category from the two values, adds it to the list and to the shared
     * manager, and rewrites the categories file.
     */
    private void showAddCategoryDialog() {
        final DialogView mDialog = new DialogView(this.getActivity(), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(400)) {

            EditText nameEdit;
            EditText pathEdit;

            @Override
            public void onConfirm() {
                final PageFileRef page = new PageFileRef(nameEdit.getText().toString(), pathEdit.getText().toString(), false);
                categoryAdapter.add(page);
                SetupDataManager.getInstance().addSetupPart(page);
                SetupDataManager.getInstance().writePictureCategoriesFile();
                super.onConfirm();
            }

            @Override
            public void fillContent(RelativeLayout container, Object parameter) {
                final FormBuilder fb = new FormBuilder(container, 3);
                fb.setTopOffset(DisplayScaler.scaleValue(20));
                fb.setStartOffset(DisplayScaler.scaleValue(15));
                // Three columns: label 150, field 300, and a 70-wide column that holds the browse
                // button in the path row.
                fb.setColumnWidths(new int[]{DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(70)});
                fb.addLabel("Name");
                nameEdit = fb.addEditText(FormBuilder.FieldType.text);
                fb.setFieldBackground(nameEdit, true);
                fb.newRow();
                fb.addLabel("Path");
                pathEdit = fb.addEditText(FormBuilder.FieldType.text);
                ImageButton browseBtn = fb.addImageButton();
                fb.setFieldBackground(pathEdit, true);
                fb.newRow();
                // Same rule as the edit dialog's validator: both fields need at least one
                // character.
                fb.setValidatable(new Validatable() {
                    @Override
                    public boolean isInputValid() {
                        return nameEdit.getText().length() > 0 && pathEdit.getText().length() > 0;
                    }
                });

                fb.setOnChangeListener(new FormBuilder.OnChangeListener() {

                    @Override
                    public void onChange(Validatable sender, boolean valid) {
                        getOkButton().setEnabled(valid);
                    }
                });
                browseBtn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        RelativeLayout layout = (RelativeLayout)v.getRootView().findViewById(R.id.titlelayout);
                        // The chosen directory's absolute path replaces the path field; the
                        // browser opens on external storage with selection enabled.
                        FileBrowser fb = new FileBrowser(getActivity(),500,110) {
                            @Override
                            public void onConfirm() {
                                File file = getSelectedFile();
                                pathEdit.setText(file.getAbsolutePath());
                                super.onConfirm();
                            }

                        };
                        fb.showAsDialog(Environment.getExternalStorageDirectory());
                        fb.setTitle("Select Directory");
                        fb.enableSelection();
                        fb.listDirectory(Environment.getExternalStorageDirectory());
                    }
                });


            }
        };
        mDialog.showDialog();
        mDialog.setTitle("Add Picture Category");
    }

    @Override
    public String getHelpUrl(String language) {
        // The German help page is returned for "de", the English one for every other language,
        // including null.
        return "de".equals(language) ? "http://manual.example/handbuch/layouts/bildauswahl-dialog/" : "http://manual.example/manual/layouts/image-dialog/";
    }

    @Override
    public void fillContent(RelativeLayout container, Object parameter) {
        // Category panel; its selection handler drives the upload button, both delete buttons, OK
        // and the file list.
        categoryList = new SelectionPanel("Picture Category") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                if (item != null) {
                    PageFileRef page = (PageFileRef) item;
                    // Upload is allowed whenever the internal id is non-null, even when it is
                    // empty; the upload handler then falls back to the category path for an empty
                    // id.
                    uploadButton.setEnabled(page.getInternalId() != null);
                    // A newly chosen category starts with no file selected, so file delete and OK
                    // are turned off; category delete is usable only for non-internal categories.
                    fileList.getDeleteButton().setEnabled(false);
                    getDeleteButton().setEnabled(!page.isInternal());
                    getOkButton().setEnabled(false);
                    PageFileRef selectedPageFileRef = (PageFileRef) categoryList.getSelectedItem();
                    // Files come from the registry for the selected category and replace the
                    // previous list.
                    PictureFile[] files = getDeviceStore().getSetupActions(selectedPageFileRef);
                    fileAdapter.clear();
                    fileAdapter.addAll(files);
                    ThreadPool.executeWithPriority(new TaskBase() {
                        @Override
                        public void execute() {

                        }
                    }, "Picture List Loader",  1);
                }
            }
        };
        categoryAdapter = new SelectableArrayAdapter<PageFileRef>(getActivity(), R.layout.listitem) {

            @Override
            public View createView(int position, ViewGroup parent) {
                PageFileRef page = getItem(position);
                RelativeLayout card = new RelativeLayout(parent.getContext());
                // Category rows are 53 high and show only the name.
                card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(53)));
                TextView nameLabel = new TextView(card.getContext());
                nameLabel.setText(page.getName());
                nameLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
                nameLabel.setTextColor(0xFF000000);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), 0, 0);
                nameLabel.setLayoutParams(lp);
                card.addView(nameLabel);

                return card;
            }
        };

        // The category list is 300 wide; -1 equals MATCH_PARENT for the height.
        categoryList.build(container, DisplayScaler.scaleValue(300), -1);
        categoryList.setAdapter(categoryAdapter);
        ((RelativeLayout.LayoutParams) categoryList.getAddButton().getLayoutParams()).rightMargin = DisplayScaler.scaleValue(3);
        ((RelativeLayout.LayoutParams) categoryList.getDeleteButton().getLayoutParams()).rightMargin = DisplayScaler.scaleValue(70);
        // Categories cannot be edited here; INVISIBLE hides the edit button but keeps its space in
        // the layout.
        categoryList.getEditButton().setVisibility(View.INVISIBLE);
        categoryList.getAddButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAddCategoryDialog();
            }
        });
        categoryList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                PageFileRef page = (PageFileRef) categoryList.getSelectedItem();
                // Delete always acts on the category selected at click time.
                confirmDeleteCategory(page);
            }
        });

        // Categories are loaded once here; later additions and deletions update the adapter
        // directly.
        categoryAdapter.addAll(getDeviceStore().getSetupParts());

        fileList = new SelectionPanel("") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                PageFileRef page = (PageFileRef) categoryList.getSelectedItem();
                PictureFile file = (PictureFile) item;
                // File delete is enabled only for files in an internal category whose relative
                // path does not start with "int/"; e.g. "int/a.png" stays protected while
                // "user/a.png" can be deleted.
                if (item != null && page != null && page.isInternal() && !file.getRelativePath().startsWith("int/")) {
                    getDeleteButton().setEnabled(true);
                } else {
                    getDeleteButton().setEnabled(false);
                }
                // OK follows the file selection; in checkbox mode the ticks also switch it.
                getOkButton().setEnabled(item != null);
            }
        };
        // The file list starts 325 from the left, just past the 300-wide category list, with a 13
        // top margin.
        fileList.buildWithMargins(container, DisplayScaler.scaleValue(325),DisplayScaler.scaleValue(13), -1, -1, true);
        fileAdapter = new SelectableArrayAdapter<PictureFile>(getActivity(), R.layout.listitem) {

            @Override
            public View createView(int position, ViewGroup parent) {
                final PictureFile file = getItem(position);
                RelativeLayout card = new RelativeLayout(parent.getContext());
                card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(70)));
                TextView nameLabel = new TextView(card.getContext());
                nameLabel.setText(file.getName());
                nameLabel.setTextSize(0, DisplayScaler.toScaledFloat(16));
                nameLabel.setTextColor(0xFF000000);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMargins(DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(13), 0);
                nameLabel.setLayoutParams(lp);
                card.addView(nameLabel);
                TextView sizeLabel = new TextView(card.getContext());
                sizeLabel.setTextSize(0, DisplayScaler.toScaledFloat(14));
                sizeLabel.setTextColor(0xFF000000);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMargins(DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(13), 0);
                sizeLabel.setLayoutParams(lp);
                card.addView(sizeLabel);
                TextView bytesLabel = new TextView(card.getContext());
                bytesLabel.setTextSize(0, DisplayScaler.toScaledFloat(14));
                bytesLabel.setTextColor(0xFF000000);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The byte-count label's right margin grows from 13 to 18 in checkbox mode.
                lp.setMargins(DisplayScaler.scaleValue(260), DisplayScaler.scaleValue(30), (hasExistingFiles) ? DisplayScaler.scaleValue(18) : DisplayScaler.scaleValue(13), 0);
                bytesLabel.setLayoutParams(lp);
                card.addView(bytesLabel);

                ImageView preview = new ImageView(card.getContext());
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
                rp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6));
                preview.setLayoutParams(rp);
                card.addView(preview);

                // The bitmap is loaded each time a row is created; a null result leaves the
                // thumbnail and both size texts empty.
                Bitmap bmp = getDeviceStore().loadBitmap(file.getPath());

                if (bmp != null) {
                    // Both texts describe the bitmap as loaded, before scaling; the byte count is
                    // its in-memory size, not the file size.
                    String sizeText = bmp.getWidth() + " x " + bmp.getHeight();
                    String bytesText = bmp.getByteCount() + " Bytes";
                    Matrix matrix = new Matrix();
                    // The larger of the two ratios is used so the short side fills 80; e.g. a 160
                    // by 80 bitmap with 80 scaled units gives 0.5 and 1.0, so it is scaled by 1.0
                    // and stays 160 by 80.
                    float scaleWidth = ((float) DisplayScaler.scaleValue(80)) / bmp.getWidth();
                    float scaleHeight = ((float) DisplayScaler.scaleValue(80)) / bmp.getHeight();
                    matrix.postScale(Math.max(scaleWidth, scaleHeight),
                            Math.max(scaleWidth, scaleHeight));
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    preview.setImageBitmap(bmp);
                    bytesLabel.setText(bytesText);
                    sizeLabel.setText(sizeText);
                }

                // Checkboxes are only offered for files not already present
                if (!isExistingFile(file) && hasExistingFiles) {
                    // The checkbox sits in a 100-wide strip at the row's right edge; this
                    // container returns true for every touch, so touches it receives are not
                    // passed on to the row.
                    RelativeLayout imgContainer = new RelativeLayout(card.getContext()) {
                        @Override
                        public boolean onTouchEvent(MotionEvent motionEvent) {
                            return true;
                        }
                    };
                    RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(100), ViewGroup.LayoutParams.MATCH_PARENT);
                    rp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imgContainer.setLayoutParams(rp1);
                    card.addView(imgContainer);
                    ImageView img = new ImageView(card.getContext()) {

                        @Override
                        public boolean onTouchEvent(MotionEvent event) {
                            // Toggling happens on finger up: a file already in selectedFiles is
                            // removed and shown unchecked, otherwise it is added and shown
                            // checked; OK stays enabled while at least one file is ticked.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                int resourceId;

                                if (selectedFiles.contains(file)) {
                                    selectedFiles.remove(file);
                                    resourceId = R.drawable.checkbox_unchecked;
                                } else {
                                    selectedFiles.add(file);
                                    resourceId = R.drawable.checkbox_checked;
                                }
                                setImageResource(resourceId);
                                if (selectedFiles.size() > 0) {
                                    getOkButton().setEnabled(true);
                                } else {
                                    getOkButton().setEnabled(false);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // The view handles the touch itself, so the click sound is played
                                // by hand on finger down.
                                playSoundEffect(SoundEffectConstants.CLICK);
                            }
                            return true;
                        }


                    };
                    img.setImageResource(R.drawable.checkbox_unchecked);
                    rp1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(46), DisplayScaler.scaleValue(46));
                    rp1.setMargins(0, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(3), 0);
                    rp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    img.setLayoutParams(rp1);

                    imgContainer.addView(img);

                    // Rows are rebuilt when the list redraws, so the tick state is restored from
                    // selectedFiles rather than kept in the view.
                    if (selectedFiles.contains(file)) {
                        img.setImageResource(R.drawable.checkbox_checked);
                    } else {
                        img.setImageResource(R.drawable.checkbox_unchecked);
                    }
                }
                return card;
            }
        };
        fileList.setAdapter(fileAdapter);
        // Files cannot be added or edited through the panel buttons; the upload button placed
        // below takes that role.
        fileList.getEditButton().setVisibility(View.INVISIBLE);
        fileList.getAddButton().setVisibility(View.INVISIBLE);
        ((RelativeLayout.LayoutParams) fileList.getDeleteButton().getLayoutParams()).rightMargin = DisplayScaler.scaleValue(3);


        // The upload button is a 40 square at 6,5 in the file panel's command container and starts
        // disabled until a category is chosen.
        RelativeLayout commandLayout = fileList.getContainer();
        uploadButton = new IconView(commandLayout.getContext());
        uploadButton.setBackgroundResource(R.drawable.upload);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        lp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(5), 0, 0);
        uploadButton.setLayoutParams(lp);
        uploadButton.setEnabled(false);
        commandLayout.addView(uploadButton);
        uploadButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {

                RelativeLayout layout = (RelativeLayout)v.getRootView().findViewById(R.id.titlelayout);

                FileBrowser dlgFileBrowser = new FileBrowser(getActivity(),DisplayScaler.scaleValue(335),DisplayScaler.scaleValue(80)) {
                    @Override
                    public void onConfirm() {

                        File file = getSelectedFile();
                        PageFileRef selectedPage = (PageFileRef) categoryList.getSelectedItem();

                        String path;
                        // The target folder is the category's internal id when it is non-empty,
                        // else its path; isExistingFile, getSelectedFile and getSelectedFiles
                        // repeat this rule, so they must change together.
                        if(selectedPage.getInternalId() != null && selectedPage.getInternalId().length() > 0) {
                            path = selectedPage.getInternalId();
                        } else {
                            path = selectedPage.getPath();
                        }

                        // The copy goes to the files directory plus the category-relative path.
                        // The directory is created if it is missing, and an existing file of the
                        // same name is overwritten.
                        copyFile(file.getPath(), file.getName(), PageController.getFilesDirPath() + path);

                        // The new entry gets the bare file name, the category folder and the full
                        // destination path; copyFile returns nothing, so the entry is added
                        // whatever the copy's outcome.
                        PictureFile fileCommand = new PictureFile(file.getName(),path, PageController.getFilesDirPath() + path + "/" + file.getName());

                        int insertPos = -1;

                        // Keep the list sorted by name
                        for(int i = 0; i < fileAdapter.getCount(); i++) {
                            PictureFile fileRef = fileAdapter.getItem(i);
                            // Inserts before the first entry with a greater name, compared
                            // case-sensitively; e.g. "b.png" into [a.png, c.png] lands at index 1,
                            // and a name already present is placed after the existing row, giving
                            // two rows.
                            if(fileRef.getName().compareTo(fileCommand.getName()) > 0) {
                                fileAdapter.insert(fileCommand, i);
                                insertPos = i;
                                break;
                            }
                        }

                        // No greater name was found, so the new file goes to the end.
                        if(insertPos == -1) {
                            fileAdapter.add(fileCommand);
                        }

                        fileList.setSelectedItem(fileCommand);


                        super.onConfirm();
                    }
                };

                dlgFileBrowser.showDialog();
                dlgFileBrowser.setTitle("Select picture file to upload");
                // The browser lists only the image extensions and opens on the downloads folder.
                dlgFileBrowser.setFileExtendsions(SetupDataManager.imageExtensions);
                dlgFileBrowser.showDownloads();

            }
        });

        fileList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                PictureFile file = (PictureFile) fileList.getSelectedItem();
                confirmDeleteFile(file);
            }
        });
        setTitle("Select picture file");
    }

    /**
     * True when some existing file's relative path equals the selected category's folder plus "/"
     * plus this file's name. A category must be selected whenever existingFiles is non-empty; with
     * no existing files it returns false without reading the selection.
     */
    public boolean isExistingFile(PictureFile file) {

        for (PictureFile existingFile : existingFiles) {

            PageFileRef selectedPage = (PageFileRef) categoryList.getSelectedItem();

            String path;
            if(selectedPage.getInternalId() != null && selectedPage.getInternalId().length() > 0) {
                path = selectedPage.getInternalId();
            } else {
                path = selectedPage.getPath();
            }
            if ((path + "/" + file.getName()).equals(existingFile.getRelativePath())) {
                return true;
            }
        }

        return false;
    }

    public Registry getDeviceStore() {
        if (deviceStore == null) {
            return SetupDataManager.getInstance();
        }
        return deviceStore;
    }

    /**
     * Returns the selected file as category folder plus "/" plus name, e.g. "photos/cat.png" for a
     * category path "photos", or null when no file is selected.
     */
    public String getSelectedFile() {
        PictureFile file = (PictureFile) fileList.getSelectedItem();

        if (file != null) {
            PageFileRef selectedPage = (PageFileRef) categoryList.getSelectedItem();

            String path;
            if(selectedPage.getInternalId() != null && selectedPage.getInternalId().length() > 0) {
                path = selectedPage.getInternalId();
            } else {
                path = selectedPage.getPath();
            }

            return path + "/" + file.getName();
        } else {
            return null;
        }
    }

    /**
     * Builds one relative path for each ticked file, in tick order; every path uses the category
     * selected now. A category must be selected whenever a file is ticked, and no ticks give an
     * empty array.
     */
    public String[] getSelectedFiles() {
        PageFileRef page = (PageFileRef) categoryList.getSelectedItem();
        String[] resultFiles = new String[selectedFiles.size()];

        for (int i = 0; i < selectedFiles.size(); i++) {

            PictureFile file = selectedFiles.get(i);

            String path;
            if(page.getInternalId() != null && page.getInternalId().length() > 0) {
                path = page.getInternalId();
            } else {
                path = page.getPath();
            }
            resultFiles[i] = path + "/" + file.getName();

        }
        return resultFiles;
    }

    public void setDeviceStore(Registry store) {
        this.deviceStore = store;
    }

    /**
     * Appends to any earlier existing files and turns on checkbox mode; rows created after this
     * call show checkboxes for files not yet present.
     */
    public void setExistingFiles(PictureFile[] files) {
        this.existingFiles.addAll(Arrays.asList(files));
        this.hasExistingFiles = true;
    }


}
