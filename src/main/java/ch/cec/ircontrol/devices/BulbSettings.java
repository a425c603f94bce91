/*
 * Edits which bulbs belong to a MyStromBulbGroupDevice, using a working list that only reaches the
 * owner on confirm. bind builds a selection panel backed by an adapter, and populate fills that
 * adapter from the owner's bulb ids. The add button appends a bulb picked from a device dialog,
 * and the delete button removes the selected entry. onConfirm replaces the owner's bulbs with the
 * adapter contents in list order. bind must run before populate and onConfirm, because both use
 * the adapter that bind creates.
 */
package ch.cec.ircontrol.devices;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class BulbSettings extends DeviceEditor
    {
        /**
         * Working copy of the group's bulbs; the owner is not touched until onConfirm copies it
         * back.
         */
        private SelectableArrayAdapter<MyStromBulbDevice> bulbAdapter;
        private SelectionPanel bulbSection;
        /**
         * The same object handed to the superclass, kept with its concrete type so the bulb
         * methods can be called.
         */
        private MyStromBulbGroupDevice owner;

        public BulbSettings(MyStromBulbGroupDevice owner)
            {
                super(owner);
                this.owner=owner;
            }



        /**
         * Clears the owner first and then re-adds each adapter entry, so the owner ends up with
         * exactly the list shown, in the same order; the add paths here do not filter duplicates.
         */
        @Override
        public void onConfirm()
            {
                super.onConfirm();
                owner.clearBulbs();
                for (int i=0;i<bulbAdapter.getCount();i++)
                    {
                        MyStromBulbDevice bulb=bulbAdapter.getItem(i);
                        owner.addBulb(bulb);
                    }
            }

        @Override
        public void bind(FormBuilder form)
            {
                super.bind(form);
                Activity activity=IRControlApplication.getCurrentActivity();
                bulbAdapter=new SelectableArrayAdapter<MyStromBulbDevice>(activity,R.layout.listitem)
                    {
                        @Override
                        public View createView(int position, ViewGroup parent)
                            {
                            MyStromBulbDevice device=getItem(position);
                                // Each row is built in code: 65 scaled pixels high, with one black
                                // label showing the bulb's type name at 18 scaled pixels, offset
                                // 10 right and 3 down.
                                RelativeLayout panel=new RelativeLayout(parent.getContext());
                                panel.setLayoutParams(new AbsListView.LayoutParams(
                                        AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(65)));
                                TextView label = new TextView(panel.getContext());
                                label.setText(device.getTypeName());
                                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                                label.setTextColor(Color.BLACK);
                                RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                label_params.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(3), 0, 0);
                                label.setLayoutParams(label_params);
                                panel.addView(label);
                                return panel;
                            }
                    };
                // The override enables edit and delete only while an item is selected and disables
                // them again when the selection becomes null.
                bulbSection=new SelectionPanel("MyStrom Bulbs")
                    {
                        @Override
                        public void onItemSelected(Object selectedItem) {
                            super.onItemSelected(selectedItem);
                            getEditButton().setEnabled(selectedItem!=null);
                            getDeleteButton().setEnabled(selectedItem!=null);
                        }

                    };
                // Placed 10 scaled pixels from the left and 3 below the form's current top offset,
                // filling the rest of the container.
                bulbSection.buildWithMargins(form.getContainer(), DisplayScaler.scaleValue(10),
                        form.getTopOffset()+DisplayScaler.scaleValue(3),
                        FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,true);
                bulbSection.setItemAdapter(bulbAdapter);

                bulbSection.getAddButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Activity activity=IRControlApplication.getCurrentActivity();
                        DeviceListDialog dialog=new DeviceListDialog(activity,DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(135))
                            {
                                @Override
                                public void onConfirm()
                                    {
                                        // The dialog was loaded with MyStromBulbDevice only, so
                                        // the cast matches its entries; the bulb is added before
                                        // the dialog's own confirm handling runs.
                                        bulbAdapter.add((MyStromBulbDevice) getSelectedDevice());
                                        super.onConfirm();
                                    }
                            };
                        // The dialog lists devices from this editor's device manager.
                        dialog.setDeviceStore(BulbSettings.this.getDeviceManager());
                        dialog.showDialog();
                        // Devices are loaded after the dialog is shown.
                        dialog.loadDevices(MyStromBulbDevice.class);

                    }
                });

                // Starts disabled until onItemSelected sees a non-null selection.
                bulbSection.getEditButton().setEnabled(false);

                bulbSection.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Removes whatever the panel currently reports as selected.
                        MyStromBulbDevice selectedDevice=(MyStromBulbDevice) bulbSection.getSelectedItem();
                        bulbAdapter.remove(selectedDevice);
                    }
                });
            }

        @Override
        public void populate() {
            super.populate();

            for (String id:owner.getBulbIds())
                {
                    // Ids that no longer resolve to a bulb are skipped, so confirming afterwards
                    // also drops them from the owner, because onConfirm rebuilds it from the
                    // adapter alone.
                    MyStromBulbDevice bulb=SetupDataManager.getInstance().findDeviceOfType(id, MyStromBulbDevice.class);
                    if (bulb!=null)
                        {
                            bulbAdapter.add(bulb);
                        }
                }
            super.populate();

        }

        @Override
        public Device2 createDevice()
            {
                return null;
            }


    }
