/*
 * Shows a dialog that chooses how one list element is imported and lets the user browse its
 * sub-elements. For a resolved element, fillContent builds a radio form. A pending element, one
 * whose id already exists or a picture with no valid category, gets Overwrite, Rename ID (with
 * name and category fields where they apply) and Ignore; other resolved elements get Import and
 * Ignore. The radios are preset from the element's current import mode, and onConfirm writes the
 * choice back. Below the form, a SelectionPanel lists the element's children under section titles;
 * editing a child either goes through its onDialogClosed callback or opens a nested dialog of this
 * class, and both paths rebuild the list afterwards.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.RadioButtonView;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementEditDialog extends DialogView {

    /**
     * The element whose import mode this dialog edits and whose children it lists.
     */
    private ListItem element;
    /**
     * Labelled Overwrite for pending elements and Import for the others; onConfirm maps it
     * accordingly.
     */
    private RadioButtonView overwriteOption;
    /**
     * Created only for pending elements, so it stays null in the Import/Ignore form.
     */
    private RadioButtonView renameOption;
    private RadioButtonView ignoreOption;
    /**
     * Created only in the pending form; the browse button is added only when the element is a
     * SetupItemTask.
     */
    private EditText idText;
    private ImageButton browseButton;

    /**
     * Exists only for pending SetupItemTask elements.
     */
    private EditText nameText;

    /**
     * Created near the end of fillContent; reloadList uses it, so it must not run earlier.
     */
    private SelectableArrayAdapter<ListItem> elementAdapter;

    /**
     * Exists only for pending FileItem elements and holds the picture category.
     */
    private ComboBox categorySpinner;

    public ElementEditDialog(ListItem item,Activity parent, int x, int y)
    {
        super(parent, x, y, DisplayScaler.scaleValue(800), DisplayScaler.scaleValue(700));
        element = item;
        // The dialog is titled with the element's name.
        setTitle(item.getName());
    }

    /**
     * Keeps the items whose class is the given type or a subclass of it, adds a title row only if
     * at least one matches, and sorts the matches with ListItem's compareTo; two DeviceItems and
     * one GatewayEntry give a "Devices" title followed by the two sorted devices.
     */
    private void addSection(ListItem[] items, Class<? extends ListItem> type,String name)
    {
        List<ListItem> all = new ArrayList<ListItem>();
        for (ListItem item:items)
        {
            if (type.isAssignableFrom(item.getClass())) {
                all.add(item);
            }
        }

        if(all.size() > 0)
            elementAdapter.add(new TitleItem(name));

        Collections.sort(all);
        elementAdapter.addAll(all);

    }

    private void reloadList()
    {
        elementAdapter.clear();
        ListItem[] items = element.getSubItems();
        for(ListItem item: items)
        {
            // Each child's state is refreshed and its mark cleared before the sections are built,
            // so the rows show current readiness.
            item.refreshState();
            item.clearMark();
        }

        // The section order is fixed here; a child that matches none of these types is not listed.
        addSection(items,PageTask.class,"Pages");
        addSection(items,GatewayEntry.class,"Gateways");
        addSection(items,DeviceItem.class,"Devices");
        addSection(items,MacroEntry.class,"Macros");
        addSection(items,ActionItem.class,"Actions");
        addSection(items,ControlNode.class,"Controls");
        addSection(items,DirectoryEntry.class,"Directory Entries");
        addSection(items,FileItem.class,"Pictures");
        addSection(items,DynamicProperty.class,"Dynamic Property");
        addSection(items,EventHandler.class,"Event Handler");




    }



    @Override
    public void onConfirm() {
        super.onConfirm();
        // An unresolved element keeps its import mode, because no form was built for it.
        if (element.isResolved()) {
            // A picture's setup entry is reset to the original first, so a category picked in the
            // spinner lasts only if Rename is the confirmed choice.
            if (element instanceof FileItem) {
                ((FileItem) element).setSetupEntry(((FileItem) element).getOriginalSetupEntry());
            }
            // The same radio maps to OVERWRITE for a pending element and to IMPORT for a
            // non-pending one.
            if (overwriteOption.isChecked()) {
                if (element.isPending()) {
                    element.setImportMode(ListItem.ImportMode.OVERWRITE);
                } else {
                    element.setImportMode(ListItem.ImportMode.IMPORT);

                }
            } else if (renameOption != null && renameOption.isChecked()) {
                element.setImportMode(ListItem.ImportMode.RENAME);
                // The new key is read from the id field; a SetupItemTask also takes the entered
                // name, and a picture takes the selected category.
                element.setKey(idText.getText().toString());
                if (element instanceof SetupItemTask) {
                    ((SetupItemTask) element).setName(nameText.getText().toString());
                }
                if (element instanceof FileItem) {
                    ((FileItem) element).setSetupEntry((PageFileRef) categorySpinner.getSelectedItem());
                }
            } else if (ignoreOption.isChecked()) {
                element.setImportMode(ListItem.ImportMode.IGNORE);
            }
        }

    }

    @Override
    public void fillContent(RelativeLayout content, Object onShowArgs) {
        if(element.isResolved()) {
            FormBuilder form ;

            Validatable validatable;


            if (element.isPending()) {


                // The pending form has four columns; the first row is a single wide column for the
                // explanatory label.
                form = new FormBuilder(content, 4);
                form.setColumnWidths(new int[]{DisplayScaler.scaleValue(500),DisplayScaler.scaleValue(10),DisplayScaler.scaleValue(10),DisplayScaler.scaleValue(10)});
                // A broken picture is told it has no valid category; every other pending element
                // is told its id already exists.
                form.addLabel((element instanceof FileItem && element.isBroken())?"Element with id \"" + element.getDefaultName() + "\" has no valid picture category": "Element with id \"" + element.getDefaultName() + "\" already exists");
                form.newRow();
                form.setColumnWidths(new int[]{DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(120),DisplayScaler.scaleValue(240),DisplayScaler.scaleValue(50)});
                overwriteOption = form.addRadioButton();
                form.addLabel("Overwrite");

                form.newRow();
                renameOption = form.addRadioButton();

                form.addLabel("Rename ID");
                // The Rename row holds the id field, plus a browse button for a SetupItemTask,
                // whose name field goes on the next row.
                idText = form.addEditText(FormBuilder.FieldType.text);
                if (element instanceof SetupItemTask) {
                    browseButton = form.addImageButton();
                    form.newRow();
                    form.addLabel("");
                    form.addLabel("Name");
                    nameText = form.addEditText(FormBuilder.FieldType.text);
                }
                if (element instanceof FileItem) {
                    form.newRow();
                    form.addLabel("");
                    form.addLabel("Category");
                    categorySpinner = form.addSlider();
                    CompositeRepository repository = new CompositeRepository(ContentStore.getTrigger(), SetupDataManager.getInstance());
                    // The category choices are the setup parts of the same composite repository
                    // that DeviceItem's CommandSetup uses.
                    categorySpinner.setInput(repository.getSetupParts());
                }



                form.newRow();

                ignoreOption = form.addRadioButton();
                form.addLabel("Ignore");

                // The OK button follows the form's validity.
                form.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(Validatable validatable, boolean isValid) {
                        getOkButton().setEnabled(isValid);
                    }
                });

                // a renamed ID must not collide with an existing element
                validatable = new Validatable() {
                    @Override
                    public boolean isInputValid() {
                        // Only Rename is checked: an empty id is invalid, and so is an id matching
                        // an available item of the element's type; renaming a DeviceItem to "tv"
                        // while a device "tv" exists disables OK. For element types not listed
                        // here, item stays null and any non-empty id passes.
                        if (renameOption.isChecked()) {
                            if (idText.getText().length() == 0) {
                                return false;
                            }

                            String key = idText.getText().toString();
                            DataItem item = null;
                            if (element instanceof PageTask) {
                                item = new DataItem(DataItem.ItemType.PAGE, key);
                            }
                            if(element instanceof GatewayEntry) {
                                item = new DataItem(DataItem.ItemType.GATEWAY, key);
                            }
                            if(element instanceof DeviceItem) {
                                item = new DataItem(DataItem.ItemType.DEVICE, key);
                            }
                            if(element instanceof MacroEntry) {
                                item = new DataItem(DataItem.ItemType.MACRO, key);
                            }
                            if(element instanceof FileItem) {
                                item = new DataItem(DataItem.ItemType.PICTURE, key);
                            }
                            if (item != null && item.isAvailable()) {
                                return false;
                            }

                        }
                        return true;
                    }
                };


            } else {
                // A non-pending element gets a three-column Import/Ignore form that is always
                // valid.
                form = new FormBuilder(content,3);
                form.setColumnWidths(new int[]{DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(120),DisplayScaler.scaleValue(240)});
                overwriteOption = form.addRadioButton();
                form.addLabel("Import");

                form.newRow();

                ignoreOption = form.addRadioButton();
                form.addLabel("Ignore");

                form.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(Validatable validatable, boolean isValid) {
                        getOkButton().setEnabled(isValid);

                    }
                });

                validatable = new Validatable() {
                    @Override
                    public boolean isInputValid() {
                        return true;
                    }
                };
            }

            form.setValidatable(validatable);
            form.refresh();

            // The radios are preset from the current import mode, with fields that do not apply
            // disabled; IMPORT and OVERWRITE both check the first radio.
            if(ListItem.ImportMode.IMPORT.equals(element.getImportMode())) {
                overwriteOption.setChecked(true);
                if (idText != null) {
                    idText.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }
            }

            if(ListItem.ImportMode.OVERWRITE.equals(element.getImportMode())) {
                overwriteOption.setChecked(true);
                idText.setEnabled(false);
                if (nameText != null) {
                    nameText.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }
            }
            // Rename puts the key back in the id field and the name in the name field; for a
            // picture, the category is selected and the id field shows the element name instead of
            // the key.
            if(ListItem.ImportMode.RENAME.equals(element.getImportMode())) {
                renameOption.setChecked(true);
                idText.setText(element.getKey());
                if (nameText != null) {
                    nameText.setEnabled(true);
                    nameText.setText(element.getName());
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(true);
                    categorySpinner.setSelectedItem(((FileItem)element).getSetupEntry());
                    idText.setText(element.getName());
                }
            }
            if(ListItem.ImportMode.IGNORE.equals(element.getImportMode())) {
                ignoreOption.setChecked(true);
                if (idText != null) {
                    idText.setEnabled(false);
                }
                if (nameText != null) {
                    nameText.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }

            }

            // The radios are made exclusive by hand: each listener unchecks the others and clears
            // or disables the rename fields, and Overwrite and Ignore always re-enable OK.
            overwriteOption.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ignoreOption.setChecked(false);
                    if (renameOption != null) {
                        renameOption.setChecked(false);
                        idText.setEnabled(false);
                        idText.setText("");
                    }
                    if (element instanceof SetupItemTask && nameText != null) {
                        nameText.setText("");
                        nameText.setEnabled(false);
                    }
                    if (categorySpinner != null) {
                        categorySpinner.setEnabled(false);
                    }

                    getOkButton().setEnabled(true);
                }
            });

            if(renameOption != null) {

                renameOption.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        overwriteOption.setChecked(false);
                        ignoreOption.setChecked(false);
                        // Choosing Rename fills the id field with the default name and the name
                        // field with the current name; for a picture, the id field then shows the
                        // element name instead.
                        idText.setText(element.getDefaultName());
                        idText.setEnabled(true);
                        if (element instanceof SetupItemTask) {
                            nameText.setText(element.getName());
                            nameText.setEnabled(true);
                        }
                        if (categorySpinner != null) {
                            categorySpinner.setEnabled(true);
                            categorySpinner.setSelectedItem(((FileItem)element).getSetupEntry());
                            idText.setText(element.getName());

                        }

                    }
                });
            }

            ignoreOption.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    overwriteOption.setChecked(false);
                    if (renameOption != null) {
                        renameOption.setChecked(false);
                        idText.setEnabled(false);
                        idText.setText("");
                        if (element instanceof SetupItemTask) {
                            nameText.setText("");
                            nameText.setEnabled(false);
                        }
                        if (categorySpinner != null) {
                            categorySpinner.setEnabled(false);
                        }
                    }
                    getOkButton().setEnabled(true);
                }
            });




            if(browseButton != null) {
                browseButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {

                        // The file browser opens on external storage, and the absolute path of the
                        // chosen file is put into the id field before the browser confirms.
                        FileBrowser fileBrowser = new FileBrowser(ElementEditDialog.this.getActivity(), 500, 110) {
                            @Override
                            public void onConfirm() {
                                File file = getSelectedFile();
                                idText.setText(file.getAbsolutePath());
                                super.onConfirm();
                            }
                        };
                        fileBrowser.showAsDialog(Environment.getExternalStorageDirectory());
                        fileBrowser.setTitle("Select Directory");
                        fileBrowser.enableSelection();
                        fileBrowser.listDirectory(Environment.getExternalStorageDirectory());


                    }
                });
            }
        }

        final SelectionPanel selectionPanel = new SelectionPanel("Elements"){
            @Override
            public void onItemSelected(Object item) {
                // Title rows are not elements, so selecting one disables Edit.
                getEditButton().setEnabled(item!= null && ! (item instanceof  TitleItem));
                super.onItemSelected(item);

            }
        };

        int lastRowY,maxRowY;

        // The second margin passed to buildWithMargins grows with the form above it: 13 with no
        // form, 100 for Import/Ignore, 270 when Rename adds name or category rows, and 220
        // otherwise.
        if(!element.isResolved()) {
            lastRowY = DisplayScaler.scaleValue(13);
            maxRowY = DisplayScaler.scaleValue(13);
        } else {
            if (!element.isPending()) {
                lastRowY = DisplayScaler.scaleValue(13);
                maxRowY = DisplayScaler.scaleValue(100);
            } else if(element instanceof SetupItemTask || element instanceof FileItem) {
                lastRowY = DisplayScaler.scaleValue(13);
                maxRowY = DisplayScaler.scaleValue(270);
            }
            else {
                lastRowY = DisplayScaler.scaleValue(13);
                maxRowY = DisplayScaler.scaleValue(220);
            }

        }

        selectionPanel.buildWithMargins(content, lastRowY, maxRowY,-1,-1,true);
        // Only Edit is used here, so Add and Delete are hidden.
        selectionPanel.getAddButton().setVisibility(View.INVISIBLE);
        selectionPanel.getDeleteButton().setVisibility(View.INVISIBLE);
        selectionPanel.getEditButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                final ListItem item = (ListItem) selectionPanel.getSelectedItem();
                // A group item is edited through onDialogClosed; its result callback posts the
                // reload to the UI thread because the reload changes the adapter and the panel.
                if(item.isGroup()) {
                    item.onDialogClosed(new DialogActivity.ResultListener() {
                        @Override
                        public void onResult(Object value) {
                            ThreadPool.executeOnUiThread(new TaskBase() {
                                @Override
                                public void execute() {
                                    // The selected position is saved before the reload and
                                    // selected again afterwards, so the selection survives the
                                    // rebuild.
                                    int index = selectionPanel.getSelectedPosition();
                                    item.refreshState();
                                    reloadList();
                                    elementAdapter.notifyDataSetChanged();
                                    selectionPanel.select(index);
                                }
                            });
                        }
                    });
                    return;
                }

               // Any other item opens a nested dialog; when it closes, the list is rebuilt and the
               // previous position selected again.
               new ElementEditDialog(item,ElementEditDialog.this.getActivity(), DisplayScaler.scaleValue(280), DisplayScaler.scaleValue(120)){
                   @Override
                   public void close() {
                       super.close();
                       int index = selectionPanel.getSelectedPosition();
                       reloadList();
                       selectionPanel.select(index);
                       elementAdapter.notifyDataSetInvalidated();

                   }
               }.showDialog();

            }
        });




        elementAdapter = new SelectableArrayAdapter<ListItem>(content.getContext(), R.layout.listitem ){
            @Override
            public View createView(int position, ViewGroup parent) {
                // Each row is drawn by the list item itself, for example DeviceItem's two-label
                // row.
                return getItem(position).createView(parent);
            }
        };
        selectionPanel.setItemAdapter(elementAdapter);

        // The first fill runs only after the adapter has been given to the panel.
        reloadList();




    }
}
