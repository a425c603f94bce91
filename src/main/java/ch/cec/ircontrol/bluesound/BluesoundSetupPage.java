/*
 * Setup page for a BluesoundSystem that lists the Bluesound devices belonging to it. populate
 * fills the list with duplicates of the stored gateways, so every change is made on working
 * copies. The user can add or edit a device through a dialog, delete one, or run a wizard that
 * broadcasts for 60 seconds and adds each new device it finds. onConfirm applies the changes to
 * SetupDataManager and to the system: it removes queued deletions and then writes back each listed
 * device marked by pause(). A device changed in the dialog or found by the wizard is paused, and a
 * paused device counts as changed.
 */
package ch.cec.ircontrol.bluesound;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class BluesoundSetupPage  extends GatewayEditor {

    /**
     * The list panel; its add, edit, delete and wizard (help) buttons are wired in bind.
     */
    private SelectionPanel deviceList;
    /**
     * Holds the working copies shown in the list; it is created in bind, so populate and onConfirm
     * need bind to have run first.
     */
    private SelectableArrayAdapter<BluesoundGateway> adapter; 
    
    /**
     * Devices deleted in the list, kept until onConfirm removes them from the store; deleting a
     * device only takes it out of the adapter until then.
     */
    private ArrayList<BluesoundGateway> removedDevices=new ArrayList<BluesoundGateway>();
    
    public BluesoundSetupPage(BluesoundSystem gateway){
        super(gateway);
    }
    
    /**
     * A null device opens the dialog in add mode; the device is passed to showAsDialog and arrives
     * in fillContent as data.
     */
    private void showEditDialog(final BluesoundGateway device)
    {
        Activity context = IRControlApplication.getCurrentActivity();
        DialogView dialog = new DialogView(context, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(170), DisplayScaler.scaleValue(570), DisplayScaler.scaleValue(470)) {

            // The gateway the dialog works on: the device passed in, or a new BluesoundGateway in
            // add mode.
            private Gateway gateway;
            private EditableItem editItem;
                        
            @Override
            public void onConfirm() {
                // Commits the form to the gateway, then pauses it so that onConfirm of the page
                // treats it as changed.
                editItem.onConfirm();
                gateway.pause();
                // A new gateway is appended to the list and the warning hidden; an edited one is
                // already in the adapter, so only a redraw is needed.
                if (SetupMode.create == editItem.getEditState()) {
                    adapter.add((BluesoundGateway)gateway);
                    hideWarning();
                }
                else adapter.notifyDataSetChanged();                
                super.onConfirm();                                                              
            }
            
           
            @Override
            public void fillContent(RelativeLayout containerView, Object data) {
                // Null when the dialog was opened by the add button.
                gateway = (Gateway) data;                
                setTitle(device == null ? "Add Bluesound Device" : "Edit Bluesound Device");
                FormBuilder builder=new FormBuilder(containerView, 3);
                builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(165), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(46)});
                builder.setTopOffset(DisplayScaler.scaleValue(13));
                if (gateway!=null) {                                    
                    editItem=gateway.getEditItem();
                    editItem.setEditState(SetupMode.edit);
                    editItem.bind(builder);   
                    // Only edit mode fills the form from existing values; a new gateway starts
                    // with an empty form.
                    editItem.populate();
                }
                else {
                    gateway=new BluesoundGateway();
                    editItem=gateway.getEditItem();
                    editItem.setEditState(SetupMode.create);
                    editItem.bind(builder);
                }                    
                builder.addEditItem(editItem);
                builder.refresh();
                // OK stays disabled until the form listener below reports valid input.
                getOkButton().setEnabled(false);
                builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(Validatable validatable, boolean valid) {
                        getOkButton().setEnabled(valid);
                    }
                });    
                         
            }             
            
        };
        dialog.showAsDialog(device);
    }   
    
    
    @Override
    public void onConfirm()
    {
        // The base editor confirms first; then deletions are applied before additions and updates.
        super.onConfirm();       
        for (Iterator<BluesoundGateway> it=removedDevices.iterator(); it.hasNext();) {
            BluesoundGateway removedDevice=(BluesoundGateway)it.next();            
            // The lookup goes by gateway id because list entries are duplicates, so this finds the
            // stored object.
            BluesoundGateway willBeRemoved= SetupDataManager.getInstance().findGatewayOfType(removedDevice.getGatewayId(), BluesoundGateway.class);
            // A device that was never stored, such as one added and deleted in the same session,
            // gives null and is skipped.
            if (willBeRemoved!=null) {
                SetupDataManager.getInstance().removeGateway(willBeRemoved);
                // Records a change in the store with flag 1, as each store change in this method
                // does.
                SetupDataManager.getInstance().addFlags(1);
                getBluesoundSetup().removeDevice(willBeRemoved.getGatewayId());
                getBluesoundSetup().pause();
            }
        }
        for (int i=0; i<adapter.getCount(); i++) {
            BluesoundGateway bluesoundDevice= adapter.getItem(i);
            // Only paused entries are written back; the others are unchanged copies.
            if (bluesoundDevice.isPaused()) {                
                BluesoundGateway updatedDevice=SetupDataManager.getInstance().findGatewayOfType(bluesoundDevice.getGatewayId(), BluesoundGateway.class);
                if (updatedDevice!=null) {
                    // A device already in the store is updated in place from the working copy.
                    updatedDevice.copyFrom(bluesoundDevice);
                    bluesoundDevice.pause();
                    SetupDataManager.getInstance().addFlags(1);
                }
                else {
                    // An id not in the store is a new device: it is added to the store and its id
                    // added to the system.
                    SetupDataManager.getInstance().addGateway(bluesoundDevice);
                    bluesoundDevice.pause();
                    SetupDataManager.getInstance().addFlags(1);
                    getBluesoundSetup().addDevice(bluesoundDevice.getGatewayId());
                    getBluesoundSetup().pause();
                }
                
            }
            
        }
          
    }

    
    @Override
    public void bind(FormBuilder builder)
    {
        super.bind(builder);    
        // The clear row appears only when cached files exist at bind time; the button disables
        // itself after one clear.
        if (ImageCache.hasCachedFiles()) {
            builder.addLabel("Image Cache");
            final ShiftButton clearButton=new ShiftButton(builder.getContainer().getContext());
            clearButton.setShiftedText("Clear", 16);
            clearButton.setBackgroundResource(R.drawable.setupbutton);        
            RelativeLayout.LayoutParams lp=builder.createLayoutParams(0, 0);
            lp.width=DisplayScaler.scaleValue(120);
            clearButton.setLayoutParams(lp);
            builder.getContainer().addView(clearButton);
            clearButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ImageCache.clearCache();
                    clearButton.setEnabled(false);
                }
            });
            builder.newRow();        
        }         
        
        
        Activity context = IRControlApplication.getCurrentActivity();
        // Each row shows the network name at the left, the gateway id at scaled x 300, and for
        // network gateways an IP or MAC line below.
        adapter=new SelectableArrayAdapter<BluesoundGateway>(context, R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent)
            {                            
                BluesoundGateway device=getItem(position);                                                                       
                RelativeLayout view=new RelativeLayout(parent.getContext());
                AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(65));
                view.setLayoutParams(lp);
                TextView nameLabel=new TextView(view.getContext());
                nameLabel.setText(device.getNetworkName());
                nameLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
                nameLabel.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams lp1 =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(3), 0, 0);              
                nameLabel.setLayoutParams(lp1);
                view.addView(nameLabel);                  
                nameLabel=new TextView(view.getContext());
                nameLabel.setText(device.getGatewayId());
                nameLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
                nameLabel.setMaxLines(1);
                // Truncating at the start keeps the end of a long id visible.
                nameLabel.setEllipsize(TextUtils.TruncateAt.START);
                nameLabel.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams lp2 =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(3), 10, 0);              
                nameLabel.setLayoutParams(lp2);
                view.addView(nameLabel);                                  
                if (device instanceof NetworkGateway) {
                    TextView statusLabel=new TextView(view.getContext());
                    // Shows the configured IP when there is one, otherwise the MAC address.
                    statusLabel.setText(device.getConfiguredIp()!=null ? device.getConfiguredIp() : device.getMacAddress());
                    statusLabel.setTextSize(0, DisplayScaler.toScaledFloat(16));
                    statusLabel.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams lp3 =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp3.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(32), 0, 0);              
                    statusLabel.setLayoutParams(lp3);
                    view.addView(statusLabel);
                }
                                     
                return view;
            }                     
        };         
        
        addWarningView(builder);
        
        deviceList=new SelectionPanel("Bluesound Devices") {
            @Override
            public void onItemSelected(Object item)
            {
                super.onItemSelected(item);
                // Edit and delete work on the selected item, so they are enabled only while there
                // is one.
                getEditButton().setEnabled(item!=null);
                getDeleteButton().setEnabled(item!=null);
            }
      
        };
        
        
        deviceList.buildWithMargins(builder.getContainer(), DisplayScaler.scaleValue(10), builder.getTopOffset()+DisplayScaler.scaleValue(3), -1, -1, true);             
        deviceList.setItemAdapter(adapter); 
        deviceList.getHelpButton().setBackgroundResource(R.drawable.toolswizard);        
        deviceList.getHelpButton().setEnabled(true);
        // The wizard runs on the thread pool: it registers a listener, rescans, listens for 60
        // seconds and then removes the listener.
        deviceList.getHelpButton().setOnClickListener(new DebouncedClickListener() {
            
            @Override
            public void onSingleClick(View view) {
                ThreadPool.execute(new TaskBase() {

                            @Override
                            public void execute() {
                                EventListener l = new EventListener() {

                                    @Override
                                    public void onEvent(Event evt) {
                                        // Accepts only system events (null sender) for the
                                        // "broadcastresult" property that carry a gateway as
                                        // extra, which is what BluesoundDiscovery fires.
                                        if (evt.getSender() == null && "broadcastresult".equals(evt.getProperty()) && (evt.getExtra() instanceof BluesoundGateway)) {
                                           
                                            final BluesoundGateway device = (BluesoundGateway) evt.getExtra();
                                            // The network name is escaped with StringUtils.escape
                                            // before it is shown.
                                            device.setNetName(StringUtils.escape(device.getNetworkName()));                                        
                                            
                                            // Results are dropped while the page is not shown;
                                            // otherwise they are posted so that the adapter
                                            // changes on the UI thread, as Android views require.
                                            if (builder.getContainer().isShown()) {
                                                builder.getContainer().post(new Runnable() {
                                                    @Override
                                                    public void run() {                                                        
                                                        try {
                                                            // skip devices that are already listed
                                                            for (int i = 0; i < adapter.getCount(); i++) {
                                                                // Compares MAC addresses so a device already listed
                                                                // is not added twice; any exception here or in add
                                                                // is swallowed, and the device is then not added.
                                                                if (adapter.getItem(i).getMacAddress().equals(device.getMacAddress())) return;
                                                            }
                                                            adapter.add(device);
                                                            // Pausing marks the discovered device as new, so
                                                            // onConfirm stores it.
                                                            device.pause();
                                                        }
                                                        catch (Exception e) {
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                                // The listener is registered before the rescan, so replies that
                                // arrive right after the broadcast are not missed.
                                EventDispatcher.addListener(l);
                                try {                                  
                                    BluesoundDiscovery.getInstance().rescan();                                    
                                    // Keeps listening for 60000 ms, which is 60 seconds, and
                                    // blocks this pool thread for that time.
                                    Thread.sleep(60000);
                                } catch (Exception ex) {
                                    Log.logErrorWithCause("Error while broadcasting Bluesound Network", LogCategory.GATEWAYCOMM, ex);
                                }
                                // Runs after a failure too, because the catch above does not
                                // rethrow.
                                EventDispatcher.removeListener(l);

                            }
                        }, "Bluesound Gateway Wizard");
            }
        });
        deviceList.getAddButton().setOnClickListener(new DebouncedClickListener() {
            
            @Override
            public void onSingleClick(View view) {              
                showEditDialog(null);
            }
        });
        deviceList.getEditButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                 BluesoundGateway device = (BluesoundGateway) deviceList.getSelectedItem();
                 showEditDialog(device);
            }
        });        
        deviceList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                BluesoundGateway device = (BluesoundGateway) deviceList.getSelectedItem();
                // Deletion only queues the device and takes it out of the list; the store changes
                // in onConfirm.
                removedDevices.add(device); 
                adapter.remove(device);
            }
            
        });          
        
    }
    
    
    @Override
    public void populate() {
        super.populate();                
        // Ids come from the system; an id with no stored gateway is skipped, and duplicates are
        // listed so that edits reach the store only on confirm.
        for (Iterator<String> it=Arrays.asList(getBluesoundSetup().getDeviceIds()).iterator(); it.hasNext();) {
            String id=it.next();
            BluesoundGateway device=(BluesoundGateway)SetupDataManager.getInstance().findGateway(id);
            if (device!=null) adapter.add((BluesoundGateway)device.duplicate());
        }
        // The warning view shows the system's extra info whenever the system reports extra
        // settings.
        if (getBluesoundSetup().hasExtraSettings()) showWarning(getBluesoundSetup().getExtraInfo());
        super.populate();
    }

    
    public BluesoundSystem getBluesoundSetup()
    {
        // The cast holds because the constructor accepts only a BluesoundSystem.
        return (BluesoundSystem) super.getGateway();
    }   

    @Override
    public Gateway getGateway() {
       return getBluesoundSetup();
    }
    
}
