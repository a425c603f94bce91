/*
 * Dialog for choosing one dynamic property of a gateway, device, the app store gateway or the
 * application. The constructor only builds the frame, and show displays it. setSelected and
 * setService should come before show, because fillContent reads both. Inside the form, the
 * subsystem button opens a DeviceSelectDialog. When a source is confirmed there, its properties
 * are loaded on a pool thread, sorted, and put into the list on the UI thread. A property preset
 * with setSelected is instead resolved back to its source by populateList and shown preselected.
 * The selected field holds the result after confirm.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.device.DeviceDescriptor;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.gateway.AppStoreGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;
import java.util.Comparator;

public class DynamicPropertiesDialog
{
    /**
     * Created anew each time fillContent builds the content; null before that.
     */
    private SelectableArrayAdapter<DynamicProperty> adapter;
    /**
     * Source whose properties are listed. It is set by the subsystem picker or by populateList
     * from the preset property.
     */
    private DeviceDescriptor target;
    /**
     * Panel showing the property list; it reports picks into selected.
     */
    private SelectionPanel dialog;
    /**
     * Kept so that both the picker and populateList can write the chosen source into the form.
     */
    private EditText subsystemEdit;
    /**
     * Preset via setSelected or picked in the list; this is what getSelected returns.
     */
    private DynamicProperty selected;
    private Registry service;
    private DialogView frame;
    
    public DynamicPropertiesDialog() {
        super();
        final Activity currentActivity = IRControlApplication.getCurrentActivity();
        final int scaleValue = DisplayScaler.scaleValue(400);
        final int scaleValue2 = DisplayScaler.scaleValue(80);
        final int scaleValue3 = DisplayScaler.scaleValue(550);
        final int scaleValue4 = DisplayScaler.scaleValue(500);
        // The frame is built here but shown only by show, leaving room to call setSelected and
        // setService first.
        this.frame = new DialogView(currentActivity, scaleValue, scaleValue2, scaleValue3, scaleValue4) {
            @Override
            public String getHelpUrl(final String s) {
                if ("de".equals(s)) {
                    return "http://docs.example/handbuch/layouts/dynamische-attribute/";
                }
                return "http://docs.example/manual/layouts/dynamic-attributes/";
            }
            
            @Override
            public void onConfirm() {
                super.onConfirm();
                // The hook runs after the base confirm handling, so subclasses can read
                // getSelected there.
                DynamicPropertiesDialog.this.onClosed();
            }
            
            @Override
            public void fillContent(final RelativeLayout relativeLayout, final Object o) {
                // Three columns: label, edit text and picker button, at scaled widths of 120, 240
                // and 50.
                final FormBuilder formBuilder = new FormBuilder(relativeLayout, 3);
                formBuilder.setTopOffset(DisplayScaler.scaleValue(20));
                formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(50) });
                formBuilder.addLabel("Subsystem");
                DynamicPropertiesDialog.this.subsystemEdit = formBuilder.addEditText(FormBuilder.FieldType.text);
                // The picker uses the same registry as this dialog. A confirmed source replaces
                // target and reloads the list.
                formBuilder.addImageButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(final View view) {
                        final DeviceSelectDialog deviceSelectDialog = new DeviceSelectDialog() {
                            @Override
                            public void onClosed() {
                                super.onClosed();
                                // getProgress belongs to the enclosing frame. It is switched on
                                // while properties load and off once the list is refilled.
                                getProgress().setEnabled(true);
                                DynamicPropertiesDialog.this.target = this.getSelected();
                                // After a pick, the field shows the chosen source's gateway id.
                                DynamicPropertiesDialog.this.subsystemEdit.setText(DynamicPropertiesDialog.this.target.getGatewayId());
                                // Properties are read off the UI thread, the list is filled back on it
                                ThreadPool.execute(new TaskBase() {
                                    @Override
                                    public void execute() {
                                        final DynamicProperty[] properties2 = DynamicPropertiesDialog.this.target.getProperties2();
                                        // Sorts by path ignoring case, so "alpha" comes before
                                        // "Beta" and "Power" equals "power".
                                        Arrays.sort(properties2, new Comparator() {
                                            public int compareByName(final DynamicProperty dynamicProperty, final DynamicProperty dynamicProperty2) {
                                                return dynamicProperty.getPath().compareToIgnoreCase(dynamicProperty2.getPath());
                                            }
                                            
                                            @Override
                                            public int compare(final Object o, final Object o2) {
                                                return this.compareByName((DynamicProperty)o, (DynamicProperty)o2);
                                            }
                                        });
                                        // The adapter is touched only on the UI thread; the worker
                                        // only fetches and sorts.
                                        ThreadPool.executeOnUiThread(new TaskBase() {
                                            @Override
                                            public void execute() {
                                                // Clearing first makes a new pick replace the
                                                // previous source's properties instead of adding to
                                                // them.
                                                DynamicPropertiesDialog.this.adapter.clear();
                                                DynamicPropertiesDialog.this.adapter.addAll(properties2);
                                                getProgress().setEnabled(false);
                                            }
                                        });
                                    }
                                }, "Dynamic Properties Loader");
                            }
                        };
                        // populateList reads the registry, so it must come after setService.
                        deviceSelectDialog.setService(DynamicPropertiesDialog.this.getService());
                        deviceSelectDialog.populateList();
                    }
                });
                formBuilder.newRow();
                // OK follows whether a property is selected, and the pick becomes the dialog's
                // result.
                DynamicPropertiesDialog.this.dialog = new SelectionPanel("Dynamic Properties") {
                    @Override
                    public void onItemSelected(final Object selected) {
                        super.onItemSelected(selected);
                        getOkButton().setEnabled(selected != null);
                        DynamicPropertiesDialog.this.selected = (DynamicProperty)selected;
                    }
                };
                DynamicPropertiesDialog.this.adapter = new SelectableArrayAdapter<DynamicProperty>(relativeLayout.getContext(), R.layout.listitem) {
                    @Override
                    public View createView(final int n, final ViewGroup viewGroup) {
                        final DynamicProperty dynamicProperty = this.getItem(n);
                        final RelativeLayout relativeLayout = new RelativeLayout(viewGroup.getContext());
                        relativeLayout.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(40)));
                        final TextView textView = new TextView(relativeLayout.getContext());
                        textView.setText(dynamicProperty.getPath());
                        textView.setTextSize(0, DisplayScaler.toScaledFloat(18));
                        textView.setTextColor(-16777216);
                        // Paths use one line and are shortened in the middle, so both the start
                        // and the end of a long path stay visible.
                        textView.setLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                        layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                        textView.setLayoutParams(layoutParams);
                        relativeLayout.addView(textView);
                        return relativeLayout;
                    }
                };
                // The panel starts below the subsystem row, at a scaled top margin of 100.
                DynamicPropertiesDialog.this.dialog.buildWithMargins(relativeLayout, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(100), -1, -1, true);
                DynamicPropertiesDialog.this.dialog.hideButtons();
                DynamicPropertiesDialog.this.dialog.setItemAdapter(DynamicPropertiesDialog.this.adapter);
                // Only a property preset before show is resolved and preselected here. Otherwise
                // the list stays empty until a source is picked.
                if (DynamicPropertiesDialog.this.selected != null) {
                    DynamicPropertiesDialog.this.populateList();
                }
            }
        };
    }
    
    /**
     * Finds the source of the preset property. Type Gateway uses findGateway on the host, and type
     * Device uses findDevice. Any other type matches the hosts "AppStore" and "IRControl" to the
     * app store gateway and the application. If nothing matches, target keeps its earlier value,
     * and while that is null nothing is listed. Requires selected to be non-null.
     */
    private void populateList() {
        if (DynamicProperty.SourceType.Gateway == this.selected.getType()) {
            final DeviceDescriptor gateway = this.getService().findGateway(this.selected.getHost());
            if (gateway != null) {
                this.target = gateway;
            }
        }
        else if (DynamicProperty.SourceType.Device == this.selected.getType()) {
            final DeviceDescriptor device = this.getService().findDevice(this.selected.getHost());
            if (device != null) {
                this.target = device;
            }
        }
        else if ("AppStore".equals(this.selected.getHost())) {
            this.target = new AppStoreGateway();
        }
        else if ("IRControl".equals(this.selected.getHost())) {
            this.target = IRControlApplication.getInstance();
        }
        if (this.target != null) {
            // The preset is kept in a local so it can be selected in the list once the list is
            // filled.
            final DynamicProperty selected = this.selected;
            // Here the field shows the host string of the preset, while the picker writes the
            // gateway id.
            this.subsystemEdit.setText(this.selected.getHost());
            final DynamicProperty[] properties2 = this.target.getProperties2();
            // This sort compares paths case-sensitively, so "Zoom" comes before "alpha". The
            // picker's sort ignores case.
            Arrays.sort(properties2, new Comparator() {
                public int compareByName(final DynamicProperty dynamicProperty, final DynamicProperty dynamicProperty2) {
                    return dynamicProperty.getPath().compareTo(dynamicProperty2.getPath());
                }
                
                @Override
                public int compare(final Object o, final Object o2) {
                    return this.compareByName((DynamicProperty)o, (DynamicProperty)o2);
                }
            });
            // The adapter was just created by fillContent, so adding here does not duplicate
            // entries.
            this.adapter.addAll(properties2);
            this.dialog.setSelectedItem(selected);
        }
    }
    
    public void onClosed() {
    }
    
    public void setSelected(final DynamicProperty selected) {
        this.selected = selected;
    }
    
    public void setService(final Registry service) {
        this.service = service;
    }
    
    public void show() {
        this.frame.showDialog();
    }
    
    public DynamicProperty getSelected() {
        return this.selected;
    }
    
    /**
     * Falls back to the SetupDataManager singleton when no registry was set.
     */
    public Registry getService() {
        if (this.service == null) {
            return SetupDataManager.getInstance();
        }
        return this.service;
    }
}
