/*
 * Shows the configured gateways as a sorted list in a selection panel and lets the user add, edit,
 * delete and wizard-configure them, persisting changes through SetupDataManager. onAttach keeps
 * the SetupActivity; onCreateView needs it to find the title layout, and the background loader
 * checks it before posting the sorted list to the UI thread, because onDetach clears it. The edit
 * and delete paths call markSetupChanged and then reloadGateways, which writes the gateways file.
 * The wizard path writes the file too, but marks the change only for gateways that are not
 * internal. Internal gateways stay in the store but are never listed. When the application's
 * trouble level is above zero, an ad is placed according to orientation and rebuilt on each
 * configuration change.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.InternalGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.GatewayEditor;
import ch.cec.ircontrol.setup.dialogs.GatewayWizard;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GatewaySetupFragment extends android.support.v4.app.Fragment
{
    private RelativeLayout contentLayout;
    private RelativeLayout titleLayout;
    /**
     * Panel that owns the list view and its add, edit and delete buttons. Its selection drives
     * which gateway the edit and delete buttons act on.
     */
    private SelectionPanel listPanel;
    /**
     * Backing list of the panel. It is filled by the background loader and kept ordered by
     * insertGateway for later additions.
     */
    private SelectableArrayAdapter<Gateway> adapter;
    /**
     * Set in onAttach only when the context does not implement Host, and set to null in onDetach.
     * The background loader checks it before posting to the UI thread.
     */
    private SetupActivity activity;
    private View rootView;
    /**
     * Wrapper around the current AdView. onConfigurationChanged detaches it and drops the
     * reference before showAd builds a new one for the new orientation.
     */
    private RelativeLayout adLayout;


    /**
     * Marker interface with no methods. If the attached context implements it, onAttach stores it
     * in callbacks instead of setting activity.
     */
    public interface Host
    { }

    private Host callbacks;

    /**
     * Reads the orientation from the application-wide resources rather than from the fragment's
     * own context, so it can be called before the view exists.
     */
    public static boolean isPortrait()
    {
        return IRControlApplication.getInstance().getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A null gateway means the dialog creates a new one, which is read back with getGateway on
     * close. A non-null gateway is edited by the dialog itself, so only the rows need redrawing.
     */
    private void showEditDialog(final Gateway gateway)
    {
        new GatewayEditor()
        {
            @Override
            public void onClose()
            {
                super.onClose();
                // New gateways are placed in sorted position in the list, added to the setup data
                // and reported before the file is written.
                if(gateway == null)
                {
                    Gateway newGateway = getGateway();
                    GatewaySetupFragment.this.insertGateway(newGateway);
                    SetupDataManager.getInstance().addGateway(newGateway);
                    CccReporter.reportDevice(newGateway);
                    markSetupChanged();
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }
                // For a new gateway this runs a second time after the call inside the branch;
                // addFlags gets the same argument both times.
                markSetupChanged();
                reloadGateways();
            }
        }.show(getActivity(), gateway);
    }

    /**
     * Despite its name, this only writes the gateways file from SetupDataManager; nothing is read
     * back, and the adapter is not refreshed here.
     */
    private void reloadGateways()
    {
        SetupDataManager.getInstance().writeGatewaysFile();
    }

    /**
     * Asks for confirmation before removing the gateway from the list and the store. For a
     * BluesoundSystem, each gateway whose id appears in its device id list is also removed from
     * the store.
     */
    private void confirmDelete(final Gateway gateway)
    {
        YesNoDialog confirm = new YesNoDialog(activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(270))
        {
            @Override
            public void fillContent(RelativeLayout parent, Object tag)
            {
                super.fillContent(parent, tag);
                TextView title = new TextView(parent.getContext());
                // The question names both the type and the id, for example "Delete Network Gateway
                // living-room?".
                title.setText("Delete " + gateway.getTypeName() + " " + gateway.getGatewayId() + "?");
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                rl.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(27), DisplayScaler.scaleValue(13), 0);
                title.setLayoutParams(rl);
                title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                parent.addView(title);
            }

            @Override
            public void onYes()
            {
                // Removes from the adapter first so the list updates, then from the activity's
                // store, which is the data that gets persisted.
                adapter.remove(gateway);
                activity.getStore().removeGateway(gateway);
                if (gateway instanceof BluesoundSystem)
                {
                    BluesoundSystem bs = (BluesoundSystem)gateway;
                    // The devices belonging to a Bluesound system are stored as separate gateways,
                    // so each one is looked up by id and removed as well.
                    for(String id : bs.getDeviceIds())
                    {
                        Gateway bsgw = activity.getStore().findGateway(id);
                        activity.getStore().removeGateway(bsgw);
                    }
                }
                markSetupChanged();
                reloadGateways();
                // The base onYes runs last, so the dialog stays open until the removal and reload
                // are done.
                super.onYes();
            }
        };
        confirm.showDialog();
        confirm.setTitle("Delete Gateway");
    }

    /**
     * Raises flag value 1 on the setup data manager. The add, edit and delete paths call this
     * before writing the gateways file.
     */
    private void markSetupChanged()
    {
        SetupDataManager.getInstance().addFlags(1);
    }

    private void showAd()
    {
        // Ads are built only when the application's trouble level is above zero; otherwise
        // adLayout stays null.
        if (IRControlApplication.getInstance().getTroubleLevel() > 0)
        {
            AdView adView;
            AdRequest.Builder builder;
            // Portrait uses a leaderboard banner aligned to the bottom of the content. Landscape
            // uses a medium rectangle offset 850 by 160 scaled units, to the right of the 650-unit
            // list.
            if(isPortrait())
            {
                adLayout = new RelativeLayout(contentLayout.getContext());
                RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adLayout.setLayoutParams(rp1);

                adView = new AdView(titleLayout.getContext());
                adView.setAdSize(AdSize.LEADERBOARD);
                adView.setAdUnitId(IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_3));
                adLayout.addView(adView);
                RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(rp2);

                builder = new AdRequest.Builder();
            }
            else
            {
                adLayout = new RelativeLayout(contentLayout.getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DisplayScaler.scaleValue(850), DisplayScaler.scaleValue(160), 0, 0);
                adLayout.setLayoutParams(params);

                adView = new AdView(titleLayout.getContext());
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_3));
                adLayout.addView(adView);
                RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(rp2);

                builder = new AdRequest.Builder();
            }

            adView.loadAd(builder.build());
            // The ad wrapper is added last, so it is drawn above the list panel inside
            // contentLayout.
            contentLayout.addView(adLayout);
        }
    }

    // Inserts the gateway keeping the list ordered by type name, then by gateway id
    public void insertGateway(Gateway gateway)
    {
        // Stays -1 when no existing entry sorts after the new one, in which case the gateway is
        // appended. Example: for the list [Bluesound/a, Network/b, Network/d], inserting Network/c
        // stops at Network/d because the types are equal and "d" > "c", so index is 2.
        int index = -1;
        for(int i=0; i < adapter.getCount(); i++)
        {
            Gateway ge = adapter.getItem(i);
            // Both comparisons ignore case. An entry qualifies if its type is greater, or if the
            // types are equal and its id is greater.
            if( (ge.getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) == 0 &&
                    ge.getGatewayId().toLowerCase().compareTo(gateway.getGatewayId().toLowerCase()) > 0) ||
                    ge.getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) > 0)
            {
                index = i;
                break;
            }

        }

        if(index != -1)
        {
            adapter.insert(gateway, index);
        }
        else
        {
            adapter.add(gateway);
        }

        // Selecting the inserted gateway also runs onItemSelected, which updates the edit and
        // delete buttons.
        listPanel.setSelectedItem(gateway);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only one of callbacks and activity gets set. onCreateView dereferences activity, so it
        // relies on the context being a SetupActivity that does not implement Host.
        if (context instanceof Host)
        {
            callbacks = (Host) context;
        }
        else
        {
            this.activity = (SetupActivity)context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Layout is adjusted only when ads are shown; otherwise the list keeps its margins and
        // nothing is rebuilt.
        if(IRControlApplication.getInstance().getTroubleLevel() > 0)
        {
            // The old ad must be removed before showAd creates a new one, or both would remain in
            // contentLayout.
            if (adLayout != null)
            {
                ViewParent parent = adLayout.getParent();
                if(parent instanceof ViewGroup)
                {
                    ((ViewGroup) parent).removeView(adLayout);
                    adLayout = null;
                }
            }

            // In portrait, 100 dp is left below the list so the bottom-aligned banner does not
            // cover it. In landscape, the ad sits beside the list, so a small margin is enough.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                //portrait
                ((RelativeLayout.LayoutParams)listPanel.getContainer().getLayoutParams()).bottomMargin = (int)DisplayScaler.dpToPx(100);
            }
            else
            {
                //landscape
                ((RelativeLayout.LayoutParams)listPanel.getContainer().getLayoutParams()).bottomMargin = DisplayScaler.scaleValue(13);
            }

            showAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list lives in the fragment's own content layout, but the title layout is looked up
        // in the activity. This requires activity to be set by onAttach.
        rootView = inflater.inflate(R.layout.fragment_gateway_setup, container, false);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.fragmentcontent);
        titleLayout = (RelativeLayout)activity.findViewById(R.id.titlelayout);

        contentLayout.setScrollContainer(false);
        titleLayout.setScrollContainer(false);

        listPanel = new SelectionPanel("Gateways"){
            @Override
            public String getHelpUrl(String language)
            {
                if("de".equals(language))
                {
                    return "http://manual.example/handbuch/erste-schritte/erfassung-gateway/";
                }
                else
                {
                    return "http://manual.example/manual/first-steps/register-gateway/";
                }

            }

            @Override
            public void onItemSelected(Object item)
            {
                super.onItemSelected(item);

                Gateway gateway = (Gateway)item;
                // Editing is allowed only for gateways that report themselves editable. Deletion
                // is allowed for any selected gateway, and both buttons are disabled when nothing
                // is selected.
                getEditButton().setEnabled(gateway != null && gateway.isEditable());

                getDeleteButton().setEnabled(gateway != null);
            }
        };

        adapter = new SelectableArrayAdapter<Gateway>(titleLayout.getContext(), R.layout.listitem)
        {
            @Override
            public View createView(int position, ViewGroup parent)
            {
                Gateway gateway = getItem(position);
                RelativeLayout item = new RelativeLayout(parent.getContext());
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(65)));

                ImageView icon = new ImageView(item.getContext());
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(45));
                rl.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(0), 0);
                icon.setLayoutParams(rl);
                icon.setImageResource(gateway.getIconResource());
                item.addView(icon);

                TextView type = new TextView(item.getContext());
                type.setText(gateway.getTypeName());
                type.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                type.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                rl4.setMargins(DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(3), 0, 0);
                type.setLayoutParams(rl4);
                item.addView(type);

                TextView name = new TextView(item.getContext());
                name.setText(gateway.getGatewayId());
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.START);
                name.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                rl2.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(3), 10, 0);
                name.setLayoutParams(rl2);
                item.addView(name);

                // Network gateways get a second line under the type. It shows the configured IP,
                // or the MAC address when no IP is configured.
                if(gateway instanceof NetworkGateway )
                {
                    NetworkGateway wgateway = (NetworkGateway)gateway;
                    TextView ip = new TextView(item.getContext());
                    ip.setText(wgateway.getConfiguredIp() != null ? wgateway.getConfiguredIp(): wgateway.getMacAddress());
                    ip.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
                    ip.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    rl3.setMargins(DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(32), 0, 0);
                    ip.setLayoutParams(rl3);
                    item.addView(ip);
                }

                // Gateways with extra settings get a warning icon pinned to the right edge of the
                // row.
                if(gateway.hasExtraSettings())
                {
                    ImageView warningIcon = new ImageView(item.getContext());
                    warningIcon.setBackgroundResource(R.drawable.warning);
                    RelativeLayout.LayoutParams rl5 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(45));
                    rl5.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(0));
                    rl5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    warningIcon.setLayoutParams(rl5);
                    item.addView(warningIcon);
                }

                return item;
            }
        };
        listPanel.build(contentLayout, DisplayScaler.scaleValue(650), FrameLayout.LayoutParams.MATCH_PARENT);
        listPanel.setItemAdapter(adapter);
        // The activity is captured in a local variable because the field can become null in
        // onDetach while the task runs.
        final SetupActivity loadActivity = activity;
        ThreadPool.execute(new TaskBase()
                           {
                               @Override
                               public void execute()
                               {
                                   final Gateway[] gateways = loadActivity.getStore().getGateways();
                                   ArrayList<Gateway> gwlist = new ArrayList<Gateway>();
                                   for(Gateway g : gateways)
                                   {
                                       // Internal gateways are filtered out of the list; the
                                       // wizard path likewise adds them only to the store.
                                       if(g instanceof InternalGateway)
                                       {
                                           continue;
                                       }
                                       gwlist.add(g);
                                   }

                                   // Sorts by type name only. Equal names compare as 0, and
                                   // different names are compared in lowercase. For example,
                                   // "network" vs "Network" gives 0, so such entries keep their
                                   // store order, since Collections.sort is stable. Ids are not
                                   // compared here, unlike in insertGateway.
                                   Collections.sort(gwlist, new Comparator()
                                   {
                                       @Override
                                       public int compare(Object gw1, Object gw2)
                                       {
                                           Gateway g1 = (Gateway)gw1;
                                           Gateway g2 = (Gateway)gw2;
                                           String order1, order2;
                                           if(g1.getTypeName().equals(g2.getTypeName()))
                                           {
                                               order1 = g1.getTypeName();
                                               order2 = g2.getTypeName();
                                           }
                                           else
                                           {
                                               order1 = g1.getTypeName().toLowerCase();
                                               order2 = g2.getTypeName().toLowerCase();
                                           }
                                           return order1.compareTo(order2);
                                       }
                                   });

                                   // If the fragment was detached while loading, the result is
                                   // dropped instead of touching the adapter.
                                   if(activity != null)
                                   {
                                       final ArrayList<Gateway> finalGwList = gwlist;
                                       activity.runOnUiThread(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               // The adapter is changed only on the UI thread;
                                               // clear before addAll so a repeated load does not
                                               // duplicate rows.
                                               adapter.clear();
                                               adapter.addAll(finalGwList.toArray(new Gateway[finalGwList.size()]));
                                           }
                                       });
                                   }
                               }
                           },
                           "Gateway Setup Load");

        listPanel.getAddButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // A null gateway makes the editor create a new one.
                showEditDialog(null);
            }

        });

        listPanel.getEditButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                Gateway gateway = (Gateway)listPanel.getSelectedItem();
                showEditDialog(gateway);
            }
        });

        listPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                Gateway gateway = (Gateway)listPanel.getSelectedItem();
                confirmDelete(gateway);
            }
        });

        // Wizard button placed in the panel's container 270 scaled units from the right edge. It
        // is registered with the panel at index 3 before the panel applies its margins.
        IconView confButton = new IconView(getActivity());
        confButton.setBackgroundResource(R.drawable.toolswizard);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        rlParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(270), 0);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confButton.setLayoutParams(rlParams);
        listPanel.getContainer().addView(confButton);
        listPanel.insertButton(confButton, 3);
        listPanel.applyMargins();

        confButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                new GatewayWizard(activity, "Gateway Configure Wizard",
                        DisplayScaler.scaleValue(300),
                        DisplayScaler.scaleValue(120))
                {
                    @Override
                    public void onConfirm()
                    {
                        super.onConfirm();
                        // Each result from the wizard is persisted. Internal gateways go straight
                        // into the store, and all others are inserted into the list, added to the
                        // setup data and flagged. Every gateway is reported.
                        for(Gateway gateway : getResult())
                        {
                            // Wizard results have their configured IP cleared, so NetworkGateway rows
                            // show the MAC address.
                            if(gateway instanceof  NetworkGateway)
                            {
                                ((NetworkGateway)gateway).setConfiguredIp(null);
                            }
                            if(gateway instanceof InternalGateway)
                            {
                                activity.getStore().addGateway(gateway);
                            }
                            else
                            {
                                GatewaySetupFragment.this.insertGateway(gateway);
                                SetupDataManager.getInstance().addGateway(gateway);
                                markSetupChanged();
                            }
                            CccReporter.reportDevice(gateway);
                        }
                        // Runs once after the loop, writing the file for the whole batch.
                        reloadGateways();
                    }
                }.showDialog();
            }
        });

        // Called at the end so the ad is added after the list panel and drawn above it.
        showAd();

        return rootView;
    }

    @Override
    public void onDetach()
    {
        // Clearing activity makes the background loader skip its UI update if it finishes after
        // detach.
        super.onDetach();
        callbacks = null;
        activity = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
