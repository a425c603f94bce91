/*
 * Builds a dialog that lets the user pick an event source, one of its properties and a value for
 * that property. The scope combo fills the sender list through loadControlEvents. Choosing a
 * sender fills the property list through loadScopeEvents and addFilteredEvents, and choosing a
 * property fills the value list through setValues. On confirm the chosen value is stored in
 * propertyValue, unless "[select]" was chosen; in that case the nested ValueDialog collects a
 * free-form value and then closes this dialog. The flag okEnabled, shared with ValueDialog, is
 * what canClose reports.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;
import static ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.bluesound.BluesoundDiscovery;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class EventWizardDialog extends DialogView {

    /**
     * Secondary dialog for typing an individual value, with a picker button for colour and picture
     * types; it writes into the outer dialog's propertyValue and okEnabled fields.
     */
    class ValueDialog extends DialogView {
        /**
         * Decides which picker is offered and which validation rule applies to the typed text.
         */
        final PropertyDescriptor descriptor;
        TextView valueField;
        private ImageButton pickerButton;

        ValueDialog(Activity activity, int x, int y, int width, int height, PropertyDescriptor descriptor) {
            super(activity, x, y, width, height);
            this.descriptor = descriptor;
        }

        @Override
        public void onConfirm() {
            super.onConfirm();
            // Writes the typed text straight into the enclosing dialog's field, so
            // getPropertyValue returns it once the outer dialog closes.
            propertyValue = valueField.getText().toString();
            // The outer dialog was kept open by okEnabled being false; closing it is posted to the
            // UI thread because it changes views.
            ThreadPool.executeOnUiThread(new TaskBase() {
                @Override
                public void execute() {
                    EventWizardDialog.this.close();
                }
            });
        }

        @Override
        public void fillContent(RelativeLayout dialogContentRegion, Object data) {
            // Three columns: label, text field and picker button, matching the column widths set
            // on the next line.
            FormBuilder formBuilder = new FormBuilder(dialogContentRegion, 3);
            formBuilder.setColumnWidths(new int[]{scaleValue(120), scaleValue(200), scaleValue(40)});
            formBuilder.setStartOffset(scaleValue(30));
            formBuilder.setTopOffset(scaleValue(80));
            formBuilder.addLabel("Value");
            this.valueField = formBuilder.addEditText(FormBuilder.FieldType.text);
            this.pickerButton = formBuilder.addImageButton();
            // The picker button keeps its layout slot for other types; it is only hidden, so the
            // form columns stay aligned.
            if (PropertyDescriptor.ValueType.Color.equals(this.descriptor.getValueType())
                    || PropertyDescriptor.ValueType.Picture.equals(this.descriptor.getValueType())) {
                this.pickerButton.setVisibility(View.VISIBLE);
            } else {
                this.pickerButton.setVisibility(View.INVISIBLE);
            }
            this.pickerButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {

                    if (PropertyDescriptor.ValueType.Color.equals(ValueDialog.this.descriptor.getValueType())) {
                        Activity activity = IRControlApplication.getCurrentActivity();
                        // The anonymous subclass copies the chosen colour into the value field
                        // after the picker's own confirm handling has run.
                        ColorPickerDialog dlg = new ColorPickerDialog(activity, scaleValue(300), scaleValue(200)) {
                            @Override
                            public void onConfirm() {
                                super.onConfirm();
                                ValueDialog.this.valueField.setText(getSelectedColor());
                            }
                        };
                        dlg.showDialog();
                    } else if (PropertyDescriptor.ValueType.Picture.equals(ValueDialog.this.descriptor.getValueType())) {
                        Activity activity = IRControlApplication.getCurrentActivity();
                        // Same pattern for pictures: the selected file path becomes the value
                        // text.
                        PictureCategoryDialog dlg = new PictureCategoryDialog(activity, scaleValue(300), scaleValue(200)) {
                            @Override
                            public void onConfirm() {
                                super.onConfirm();
                                ValueDialog.this.valueField.setText(getSelectedFile());
                            }
                        };
                        dlg.showDialog();
                    }
                }
            });
            formBuilder.setValidatable(new Validatable() {
                @Override
                public boolean isInputValid() {
                    // An empty value is never valid, whatever the value type.
                    if (ValueDialog.this.valueField.getText().length() == 0) {
                        return false;
                    }

                    // Colour values must pass the hex colour check, for example text typed by hand
                    // instead of picked.
                    if (PropertyDescriptor.ValueType.Color.equals(ValueDialog.this.descriptor.getValueType()) && !StringUtils.isHexColor(ValueDialog.this.valueField.getText().toString())) {
                        return false;
                    }
                    if (PropertyDescriptor.ValueType.Picture.equals(ValueDialog.this.descriptor.getValueType())) {
                        String text = ValueDialog.this.valueField.getText().toString();
                        // "NONE" is accepted as a picture value without the path checks below.
                        if ("NONE".equals(text)) {
                            return true;
                        }
                        // A picture value needs both a dot and a slash that split it into two or
                        // more parts. "icons/lamp.png" passes, while "lamp.png" fails for lack of
                        // a slash. "icons/" also fails, because split drops the trailing empty
                        // part and leaves one element.
                        if (text.split("[.]").length <= 1 || text.split("/").length <= 1) {
                            return false;
                        }
                    }
                    // Only Int values get a further check; every other type that got this far is
                    // valid.
                    return !PropertyDescriptor.ValueType.Int.equals(ValueDialog.this.descriptor.getValueType()) || StringUtils.isInteger(ValueDialog.this.valueField.getText().toString());
                }
            });
            formBuilder.setOnChangeListener(new FormBuilder.OnChangeListener() {
                @Override
                public void onChange(Validatable item, boolean isValid) {
                    // The OK button follows the validation result on every change, so an invalid
                    // value cannot be confirmed.
                    getOkButton().setEnabled(isValid);
                }
            });
        }

        @Override
        public void onDelete() {
            super.onDelete();
            // Cancelling the value dialog clears the outer okEnabled flag, so canClose on the
            // outer dialog keeps reporting false.
            okEnabled = false;
        }
    }

    /**
     * Scope selector; its selection decides which sender entries are loaded.
     */
    private ComboBox scopeViewer;
    /**
     * Shows the file name of the page whose bindings feed the Control scope; it is enabled only
     * while Control is selected.
     */
    private EditText pageContextField;
    private ImageButton pageContextButton;
    private SelectionPanel senderList;
    private SelectionPanel propertyList;
    private SelectionPanel valueList;

    /**
     * Source of gateways and devices for the Gateway and Device scopes; it is read directly by the
     * loaders, not through getDeviceStore.
     */
    private Registry deviceStore;

    private SelectableArrayAdapter<PropertyDescriptor> eventsAdapter;
    /**
     * Sender rows shown in senderList; the adapter is refilled from this list at the end of
     * loadControlEvents.
     */
    private ArrayList<PropertyDescriptor> selectedEvents = new ArrayList<>();

    private SelectableArrayAdapter<PropertyDescriptor> propertiesAdapter;
    /**
     * Properties of the currently selected sender, collected by addFilteredEvents and shown in
     * propertyList.
     */
    private ArrayList<PropertyDescriptor> filteredEvents = new ArrayList<>();

    private SelectableArrayAdapter<String> valuesAdapter;

    /**
     * Page bindings merged by key and description; kept so that selecting a Control sender can
     * filter them again in loadScopeEvents.
     */
    private ArrayList<PropertyDescriptor> controlEvents = new ArrayList<>();

    /**
     * Reported by canClose; it is set false while a "[select]" value is pending or after the value
     * dialog is cancelled.
     */
    private boolean okEnabled = true;
    /**
     * Result value; it is set on confirm or by ValueDialog, and cleared by onDelete.
     */
    private String propertyValue;

    public EventWizardDialog(Activity activity, String title, int x, int y) {
        // Fixed scaled size of 550 by 720; the panels below are placed with absolute scaled
        // margins inside it.
        super(activity, x, y, scaleValue(550), scaleValue(720));
        setTitle(title);
        // Sender rows show the identifier on the left and the key from a scaled offset of 250.
        this.eventsAdapter = new SelectableArrayAdapter<PropertyDescriptor>(activity, R.layout.listitem) {
            @Override
            public View createView(int offset, ViewGroup parent) {
                PropertyDescriptor descriptor = getItem(offset);
                RelativeLayout rowLayout = new RelativeLayout(parent.getContext());
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleValue(40)));
                TextView textView = new TextView(rowLayout.getContext());
                textView.setText(descriptor.getIdentifier());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(scaleValue(6), scaleValue(3), 0, 0);
                textView.setLayoutParams(textLayout);
                rowLayout.addView(textView);
                textView = new TextView(rowLayout.getContext());
                textView.setText(descriptor.getKey());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
                textView.setTextColor(Color.BLACK);
                // The key is kept to one line and ellipsized at the start, so the end of a long
                // key stays visible.
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.START);
                textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(scaleValue(250), scaleValue(3), scaleValue(6), 0);
                textView.setLayoutParams(textLayout);
                rowLayout.addView(textView);
                return rowLayout;
            }
        };
        // Property rows show only the description, since all rows in this list share the sender's
        // key.
        this.propertiesAdapter = new SelectableArrayAdapter<PropertyDescriptor>(activity, R.layout.listitem) {
            @Override
            public View createView(int offset, ViewGroup parent) {
                PropertyDescriptor item = getItem(offset);
                RelativeLayout rowLayout = new RelativeLayout(parent.getContext());
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleValue(40)));
                TextView textView = new TextView(rowLayout.getContext());
                textView.setText(item.getDescription());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(scaleValue(6), scaleValue(3), 0, 0);
                textView.setLayoutParams(textLayout);
                rowLayout.addView(textView);
                return rowLayout;
            }
        };
        // Value rows show the raw string, including the "#null" and "[select]" markers that
        // setValues adds.
        this.valuesAdapter = new SelectableArrayAdapter<String>(activity, R.layout.listitem) {
            @Override
            public View createView(int offset, ViewGroup parent) {
                String item = getItem(offset);
                RelativeLayout rowLayout = new RelativeLayout(parent.getContext());
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleValue(40)));
                TextView textView = new TextView(rowLayout.getContext());
                textView.setText(item);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(scaleValue(6), scaleValue(3), 0, 0);
                textView.setLayoutParams(textLayout);
                rowLayout.addView(textView);
                return rowLayout;
            }
        };
    }

    /**
     * Rebuilds the property list for the selected sender by scanning every source of the given
     * scope; addFilteredEvents keeps only properties whose key matches the selected sender.
     */
    private void loadScopeEvents(PropertyDescriptor.SenderType senderType, String key) {
        this.filteredEvents.clear();
        if (PropertyDescriptor.SenderType.System.equals(senderType)) {
            // The System scope gathers four fixed sources: the application, the network scanner,
            // the schedule manager and Bluesound discovery.
            addFilteredEvents(IRControlApplication.getInstance().getProperties());
            addFilteredEvents(NetworkScanner.getInstance().getProperties());
            addFilteredEvents(ScheduleManager.getItems());
            addFilteredEvents(BluesoundDiscovery.getInstance().getProperties());
        } else {
            if (PropertyDescriptor.SenderType.Gateway.equals(senderType)) {
                Gateway[] gateways = this.deviceStore.getGateways();
                for (Gateway gateway : gateways) {
                    addFilteredEvents(gateway.getProperties());
                }
            } else if (PropertyDescriptor.SenderType.Device.equals(senderType)) {
                Device2[] devices = this.deviceStore.getDevices();
                for (Device2 device : devices) {
                    addFilteredEvents(device.getProperties());
                }
            } else if (PropertyDescriptor.SenderType.Control.equals(senderType)) {
                // The Control scope reuses the merged bindings from the last loadPageValues call
                // instead of reading the page again.
                addFilteredEvents(this.controlEvents.toArray(new PropertyDescriptor[this.controlEvents.size()]));
            }
        }
        // Sorts by identifier, and by key when identifiers are equal, both ignoring case. For
        // example, two entries with identifier "TV" and keys "tv.power" and "TV.input" sort as
        // "TV.input" then "tv.power". This replaces the description order applied by
        // addFilteredEvents.
        Collections.sort(this.filteredEvents, new Comparator<PropertyDescriptor>() {
            @Override
            public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
                String compareString1 = null;
                String compareString2 = null;
                if (o1.getIdentifier().equals(o2.getIdentifier())) {
                    compareString1 = o1.getKey();
                    compareString2 = o2.getKey();
                } else {
                    compareString1 = o1.getIdentifier();
                    compareString2 = o2.getIdentifier();
                }
                return compareString1.compareToIgnoreCase(compareString2);
            }
        });
        // Clearing here discards what addFilteredEvents appended to the adapter along the way, so
        // the list shows the final sorted entries exactly once.
        this.propertiesAdapter.clear();
        this.propertiesAdapter.addAll(this.filteredEvents);
    }

    /**
     * Rebuilds the sender list for a scope. The properties argument is read only for Control; the
     * other scopes add the first descriptor of each source.
     */
    private void loadControlEvents(PropertyDescriptor.SenderType senderType, PropertyDescriptor[] properties) {
        this.selectedEvents.clear();
        if (PropertyDescriptor.SenderType.System.equals(senderType)) {
            addControlEvents(IRControlApplication.getInstance().getProperties());
            addControlEvents(NetworkScanner.getInstance().getProperties());
            addControlEvents(ScheduleManager.getItems());
            addControlEvents(BluesoundDiscovery.getInstance().getProperties());
        } else {
            if (PropertyDescriptor.SenderType.Gateway.equals(senderType)) {
                Gateway[] gateways = this.deviceStore.getGateways();
                for (Gateway gateway : gateways) {
                    addControlEvents(gateway.getProperties());
                }
            } else if (PropertyDescriptor.SenderType.Device.equals(senderType)) {
                Device2[] devices = this.deviceStore.getDevices();
                for (Device2 device : devices) {
                    addControlEvents(device.getProperties());
                }
            } else if (PropertyDescriptor.SenderType.Control.equals(senderType)) {
                // controlEvents is rebuilt on every Control load, so bindings from a previously
                // chosen page do not linger.
                this.controlEvents.clear();
                if (properties != null) {
                    // merge the values of properties sharing key and description
                    for (PropertyDescriptor property : properties) {
                        boolean found = false;
                        for (PropertyDescriptor knownProperty : this.controlEvents) {
                            // A binding whose key and description match an earlier one adds its
                            // values to that earlier descriptor instead of being listed again. For
                            // example, bindings A(k1, "Text", [x]) and B(k1, "Text", [y]) leave
                            // only A, now holding x and y.
                            if (property.getKey().equals(knownProperty.getKey()) && property.getDescription().equals(knownProperty.getDescription())) {
                                String[] values = property.getValues();
                                for (String value : values) {
                                    knownProperty.addValue(value);
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            this.controlEvents.add(property);
                        }
                    }
                    // one sender entry per key
                    for (PropertyDescriptor newProperty : this.controlEvents) {
                        boolean found = false;
                        for (PropertyDescriptor knownProperty : this.selectedEvents) {
                            if (newProperty.getKey().equals(knownProperty.getKey())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            this.selectedEvents.add(newProperty);
                        }
                    }
                }
            }
        }
        // Same identifier-then-key ordering as the property list, ignoring case.
        Collections.sort(this.selectedEvents, new Comparator<PropertyDescriptor>() {
            @Override
            public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
                String compareString1 = null;
                String compareString2 = null;
                if (o1.getIdentifier().equals(o2.getIdentifier())) {
                    compareString1 = o1.getKey();
                    compareString2 = o2.getKey();
                } else {
                    compareString1 = o1.getIdentifier();
                    compareString2 = o2.getIdentifier();
                }
                return compareString1.compareToIgnoreCase(compareString2);
            }
        });
        this.eventsAdapter.clear();
        this.eventsAdapter.addAll(this.selectedEvents);
    }

    /**
     * Loads a page's bindings as Control sender entries, initialising the page first when it has
     * no pages loaded.
     */
    private void loadPageValues(PageDefinition pageDefinition) {
        // pages not loaded yet are initialised for reading and released afterwards
        boolean isTemporary = false;
        // A page with a null or empty page array is treated as unloaded. It is initialised here
        // and released at the end, so a page that was already open stays loaded.
        if (pageDefinition.getPages() == null || pageDefinition.getPages().length == 0) {
            pageDefinition.init();
            isTemporary = true;
        }
        this.pageContextField.setText(pageDefinition.getFileName());
        ArrayList<PropertyDescriptor> bindings = new ArrayList<>();
        // Bindings of all pages of the definition are pooled before merging, so equal keys on
        // different pages collapse into one sender row.
        for (WidgetPage page : pageDefinition.getPages()) {
            bindings.addAll(Arrays.asList(page.getBindings()));
        }
        loadControlEvents(PropertyDescriptor.SenderType.Control, bindings.toArray(new PropertyDescriptor[bindings.size()]));
        // With a new sender list no sender is selected yet, so the property and value lists are
        // emptied.
        this.propertiesAdapter.clear();
        this.valuesAdapter.clear();
        if (isTemporary) {
            pageDefinition.release();
        }
    }

    /**
     * Fills the value list for a property: "#null" comes first, then the values sorted ignoring
     * case, leaving out "#value".
     */
    private void setValues(PropertyDescriptor descriptor) {
        String[] values = descriptor.getValues();
        // Arrays.sort orders the array returned by getValues in place.
        Arrays.sort(values, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        this.valuesAdapter.clear();
        this.valuesAdapter.add("#null");
        for (String value : values) {
            if (!"#value".equals(value)) {
                this.valuesAdapter.add(value);
            }
        }
        // A count of 1 means only "#null" was added, for example for values ["#value"] or none at
        // all. "[select]" is then offered so the user can enter an individual value. With
        // ["#value", "Off", "on"] the list is "#null", "Off", "on" and gets no "[select]".
        if (this.valuesAdapter.getCount() == 1) {
            this.valuesAdapter.add("[select]");
        }

    }

    @Override
    public String getHelpUrl(String lang) {
        // The null-safe equals on the literal lets lang be null.
        String helpUrl = "de".equals(lang) ? "http://help.example/handbuch/layouts/events/eventhandler-wizard/" : "http://help.example/handbuch/layouts/events/eventhandler-wizard/";
        return helpUrl;
    }

    @Override
    public void onConfirm() {
        // okEnabled is reset before each confirm, so an earlier pending "[select]" does not keep
        // blocking a later normal choice.
        this.okEnabled = true;
        // Choosing "[select]" keeps this dialog from closing and opens ValueDialog for the
        // selected property. That dialog then sets propertyValue itself and closes this dialog.
        if ("[select]".equals(valueList.getSelectedItem())) {
            this.okEnabled = false;
            PropertyDescriptor propertyDescriptor = (PropertyDescriptor) propertyList.getSelectedItem();
            Activity activity = IRControlApplication.getCurrentActivity();
            DialogView dlg = new ValueDialog(activity, scaleValue(470), scaleValue(300), scaleValue(450), scaleValue(300), propertyDescriptor);
            dlg.setTitle("Individual Value");
            dlg.showDialog();
        } else {
            this.propertyValue = (String) valueList.getSelectedItem();
        }
        // okEnabled is already decided here, so canClose returns the updated flag for any check
        // made during super.onConfirm().
        super.onConfirm();
    }

    @Override
    public void fillContent(RelativeLayout dialogContentRegion, Object data) {
        // Same three-column grid as ValueDialog: label, field and button.
        FormBuilder formBuilder = new FormBuilder(dialogContentRegion, 3);
        formBuilder.setStartOffset(scaleValue(16));
        formBuilder.setTopOffset(scaleValue(16));
        formBuilder.setColumnWidths(new int[]{scaleValue(120), scaleValue(200), scaleValue(40)});

        formBuilder.addLabel("Scope");
        this.scopeViewer = formBuilder.addSlider();
        // Scope entries are ordered by enum name ignoring case, not by declaration order.
        PropertyDescriptor.SenderType[] senderTypes = PropertyDescriptor.SenderType.values();
        Arrays.sort(senderTypes, new Comparator<PropertyDescriptor.SenderType>() {
            @Override
            public int compare(PropertyDescriptor.SenderType o1, PropertyDescriptor.SenderType o2) {
                return o1.name().compareToIgnoreCase(o2.name());
            }
        });

        this.scopeViewer.setInput(senderTypes);
        formBuilder.newRow();
        this.scopeViewer.addSelectionListener(new ComboBox.SelectionListener() {
            @Override
            public void onSelectionChanged(Object selection, int offset) {
                PropertyDescriptor.SenderType senderType = (PropertyDescriptor.SenderType) selection;
                // The Control scope needs a page, taken from the current DialogActivity's editor.
                // If the activity is of another type or has no editor, the page controls are
                // enabled but the sender list is left unchanged.
                if (PropertyDescriptor.SenderType.Control.equals(senderType)) {
                    EventWizardDialog.this.pageContextField.setEnabled(true);
                    EventWizardDialog.this.pageContextButton.setEnabled(true);
                    Activity activity = IRControlApplication.getCurrentActivity();
                    if (!(activity instanceof DialogActivity)) {
                        return;
                    }
                    DialogActivity dialogActivity = (DialogActivity) activity;
                    PageDefinition page = dialogActivity.getEditor();
                    if (page == null) {
                        return;
                    }
                    EventWizardDialog.this.loadPageValues(page);
                } else {
                    EventWizardDialog.this.pageContextField.setEnabled(false);
                    EventWizardDialog.this.pageContextButton.setEnabled(false);
                    // The other scopes build their sender list from live sources; null is passed
                    // because page bindings are only used for Control.
                    EventWizardDialog.this.loadControlEvents(senderType, null);
                }
            }
        });

        formBuilder.addLabel("Page Context");
        this.pageContextField = formBuilder.addEditText(FormBuilder.FieldType.text);
        // Disabled until the Control scope is selected in the listener above.
        this.pageContextField.setEnabled(false);
        this.pageContextButton = formBuilder.addImageButton();
        this.pageContextButton.setEnabled(false);
        this.pageContextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                // After the page dialog is confirmed, the chosen page replaces the sender list
                // through loadPageValues.
                PageSelectDialog dlg = new PageSelectDialog(activity, scaleValue(400), scaleValue(200)) {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        PageDefinition pageDefinition = getSelectedPage();
                        loadPageValues(pageDefinition);
                    }
                };
                dlg.showDialog();
                // The page choices are filled with every PageType2 value after the dialog is
                // shown.
                dlg.populateByTypes(PageType2.values());
            }
        });

        // Selecting a sender loads its properties and empties the value list, because no property
        // is selected yet.
        this.senderList = new SelectionPanel("Sender System") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                PropertyDescriptor descriptor = (PropertyDescriptor) item;
                if (descriptor != null) {
                    loadScopeEvents(descriptor.getSenderType(), descriptor.getKey());
                    valuesAdapter.clear();
                }
            }
        };
        // The sender panel sits at top 130, below the form rows, and is 300 high.
        this.senderList.buildWithMargins(dialogContentRegion, scaleValue(16), scaleValue(130), -1, scaleValue(300), true);
        this.senderList.hideButtons();
        this.senderList.setItemAdapter(this.eventsAdapter);

        // Selecting a property fills the value list through setValues.
        this.propertyList = new SelectionPanel("Properties") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                PropertyDescriptor descriptor = (PropertyDescriptor) item;
                if (descriptor != null) {
                    setValues(descriptor);
                }
            }
        };
        // Property and value panels share the bottom area from top 440: properties on the left,
        // 260 wide, and values from left 280.
        this.propertyList.buildWithMargins(dialogContentRegion, scaleValue(16), scaleValue(440), scaleValue(260), -1, true);
        this.propertyList.hideButtons();
        this.propertyList.setItemAdapter(this.propertiesAdapter);

        this.valueList = new SelectionPanel("Values") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                // OK is enabled only while a value is selected, which onConfirm relies on when it
                // reads valueList.
                getOkButton().setEnabled(item != null);
            }
        };
        this.valueList.buildWithMargins(dialogContentRegion, scaleValue(280), scaleValue(440), -1, -1, true);
        this.valueList.hideButtons();
        this.valueList.setItemAdapter(this.valuesAdapter);
    }

    /**
     * Adds one sender row per source: the first descriptor of a non-empty array stands for the
     * whole source. Null or empty arrays add nothing.
     */
    public void addControlEvents(PropertyDescriptor[] properties) {
        if (properties != null && properties.length > 0) {
            this.selectedEvents.add(properties[0]);
        }
    }

    @Override
    public void onDelete() {
        super.onDelete();
        // Cancelling leaves no result, so getPropertyValue returns null afterwards.
        propertyValue = null;
    }

    /**
     * Appends the properties whose key equals the selected sender's key; if no sender is selected,
     * nothing is added. The properties array must not be null when a sender is selected.
     */
    public void addFilteredEvents(PropertyDescriptor[] properties) {
        PropertyDescriptor selectedSender = (PropertyDescriptor) this.senderList.getSelectedItem();
        if (selectedSender != null) {
            for (PropertyDescriptor property : properties) {
                if (property.getKey().equals(selectedSender.getKey())) {
                    this.filteredEvents.add(property);
                }
            }
        }
        // The accumulated list is sorted by description ignoring case after each source is added.
        Collections.sort(this.filteredEvents, new Comparator<PropertyDescriptor>() {
            @Override
            public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
                return o1.getDescription().compareToIgnoreCase(o2.getDescription());
            }
        });
        // The whole accumulated list is appended on each call, so loadScopeEvents clears the
        // adapter and refills it afterwards.
        this.propertiesAdapter.addAll(this.filteredEvents);
    }

    @Override
    public boolean canClose() {
        // Returns false while a "[select]" value is pending or the value dialog was cancelled.
        return this.okEnabled;
    }

    /**
     * Falls back to the SetupDataManager singleton when no store was set; the fallback is not
     * stored in the field.
     */
    public Registry getDeviceStore() {
        if (this.deviceStore == null) {
            return SetupDataManager.getInstance();
        }
        return this.deviceStore;
    }

    /**
     * The event is the property row selected in propertyList, or null when none is selected.
     */
    public PropertyDescriptor getEventDescriptor() {
        return (PropertyDescriptor) this.propertyList.getSelectedItem();
    }

    /**
     * The value from the last confirm: a list entry such as "#null", or text typed in ValueDialog.
     */
    public String getPropertyValue() {
        return this.propertyValue;
    }

    /**
     * Must be set before a Gateway or Device scope is chosen, because the loaders read this field
     * directly.
     */
    public void setDeviceStore(Registry deviceStore) {
        this.deviceStore = deviceStore;
    }
}
