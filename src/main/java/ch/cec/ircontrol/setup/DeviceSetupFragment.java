/*
 * Shows the setup store's devices in a selection panel and lets the user add, edit and delete
 * them. onCreateView builds the panel and its row adapter, wires the three buttons and starts
 * loadDevices, which reads the store on a pool thread and fills the adapter, sorted, on the UI
 * thread. Adding and editing go through a CommandSetup dialog and deleting through a yes/no
 * dialog; each finishing path calls endEditing to save the device list. Almost every method relies
 * on setupActivity, which onAttach must set before onCreateView runs. When the application's
 * trouble level is above zero, an ad container is added to the content layout and rebuilt on each
 * orientation change.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.CommandSetup;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Comparator;

public class DeviceSetupFragment extends Fragment
{
	/**
	 * Reads the orientation through the application singleton, so it needs no attached activity;
	 * it decides the ad layout both when the view is created and in loadAds.
	 */
	public static boolean isPortrait()
	{
		return IRControlApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Host activity, assigned in onAttach; it supplies the device store, the UI thread, the dialog
	 * owner and the title layout.
	 */
	private SetupActivity setupActivity;

	private DeviceSetupCallbacks callbacks;
	private RelativeLayout contentLayout;
	/**
	 * Only its context is used, for the adapter and the ad views; it is looked up on the activity,
	 * not inside this fragment's layout.
	 */
	private RelativeLayout titleLayout;
	/**
	 * Current ad container, or null when none is shown; loadAds replaces it on each call.
	 */
	private RelativeLayout adLayout;

	private SelectionPanel devicesPanel;
	private SelectableArrayAdapter<Device2> deviceAdapter;


	/**
	 * Saves the device list through the data manager; called last after a confirmed delete and
	 * after each dialog result in editDevice.
	 */
	private void endEditing ()
	{
		SetupDataManager.getInstance().saveDevicesAndDelete();
	}

	/**
	 * The device is captured when the delete button is pressed, so both callbacks act on that
	 * device even if the selection changes while the dialog is open.
	 */
	private void confirmDelete (final Device2 device)
	{
		final YesNoDialog dialog = new YesNoDialog(setupActivity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(285))
		{

			@Override
			public void fillContent (RelativeLayout colorLayout, Object data)
			{
				super.fillContent(colorLayout, data);

				// Hue groups and lights get an extra warning appended, so deleting a Hue light
				// with id "Desk" shows "Delete Device Desk?" followed by the bridge note.
				String text = "Delete Device " + device.getGatewayId() + "?";
				if (device instanceof HueGroup) {
					text += "\n\r\n\rGroup will be deleted on your Hue Bridge too!";
				}
				if (device instanceof HueLight) {
					text += "\n\r\n\rLight will be deleted on your Hue Bridge too!";
				}

				TextView loading = new TextView(colorLayout.getContext());
				loading.setText(text);
				loading.setTextColor(Color.BLACK);
				loading.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
				RelativeLayout.LayoutParams title = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				title.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
				loading.setLayoutParams(title);
				loading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				colorLayout.addView(loading);
			}

			@Override
			public void onYes ()
			{
				// The device leaves the adapter and the store before it is saved and the dialog's
				// own onYes runs; saving the list through endEditing is the final step.
				deviceAdapter.remove(device);
				setupActivity.getStore().removeDevice(device);
				showStatus();
				device.save();
				super.onYes();
				endEditing();
			}
		};

		dialog.showDialog();
		dialog.setTitle("Delete Device");
	}

	/**
	 * Sets flag 2 on the data manager after a delete or a valid edit; other list reloads do not
	 * set it.
	 */
	private void showStatus ()
	{
		SetupDataManager.getInstance().addFlags(2);
	}


	/**
	 * A null device means a new one is being created, as the add button passes. The onShow
	 * callback applies the result: a valid device is saved and, if it was being created, inserted
	 * into the list and the store; an invalid one triggers orphan collection and a full reload.
	 * onHide reloads the list from the store.
	 */
	private void editDevice (final Device2 device)
	{
		new CommandSetup()
		{
			@Override
			public void onShow ()
			{
				super.onShow();

				// getRemote returns the device the dialog worked on, which for an add is a new
				// object rather than the null passed in.
				Device2 currentDevice = getRemote();
				boolean validDevice = currentDevice.isValid();

				if (validDevice) {
					currentDevice.save();
				}

				if (validDevice) {

					// Only newly created devices are inserted in sorted place, added to the store
					// and reported; for an edited device, invalidating the adapter redraws its row
					// with the changed values.
					if (currentDevice.getSetupMode().equals(SetupMode.create)) {
						insertDevice(currentDevice);
						setupActivity.getStore().addDevice(currentDevice);
						CccReporter.reportAction(currentDevice);
					}

					deviceAdapter.notifyDataSetInvalidated();
					showStatus();

				} else {
					SetupDataManager.getInstance().collectOrphanDevices();
					loadDevices();
				}
				endEditing();
			}

			@Override
			public void onHide ()
			{
				loadDevices();
			}
		}.initialize(setupActivity, device);
	}

	/**
	 * The store is read off the UI thread, while the adapter is only changed inside runOnUiThread,
	 * as Android list adapters require.
	 */
	private void loadDevices ()
	{
		ThreadPool.execute(new TaskBase()
		{
			@Override
			public void execute ()
			{
				final Device2[] list = setupActivity.getStore().getDevices();
				setupActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						// A copy is sorted so the array the store returned keeps its own order.
						Device2[] sorted = Arrays.copyOf(list, list.length);
						// sort by type name, then by id within the same type
						Arrays.sort(sorted, new Comparator<Device2>()
						{
							@Override
							public int compare (Device2 lhs, Device2 rhs)
							{
								return compareDevices(lhs, rhs);
							}

							private int compareDevices (Device2 lhs, Device2 rhs)
							{
								String lGatewayId;
								String rGatewayId;
								// Devices of different types compare by lowercased type name, so
								// "Amp" sorts before "tv"; devices of the same type compare by
								// gateway id with case kept, so id "Zone" sorts before "attic"
								// because uppercase letters come first.
								if (lhs.getTypeName().equals(rhs.getTypeName())) {
									lGatewayId = lhs.getGatewayId();
									rGatewayId = rhs.getGatewayId();

								} else {
									lGatewayId = lhs.getTypeName().toLowerCase();
									rGatewayId = rhs.getTypeName().toLowerCase();
								}

								return lGatewayId.compareTo(rGatewayId);
							}
						});
						deviceAdapter.clear();
						deviceAdapter.addAll(sorted);
					}
				});
			}

		}, "Device Setup Load");
	}

	/**
	 * Each call builds a fresh container: in portrait a leaderboard aligned to the bottom, in
	 * landscape a medium rectangle placed 850 scaled units from the left and 160 from the top. The
	 * old container must be detached first, as onConfigurationChanged does, or two would be shown.
	 */
	private void loadAds ()
	{
		if (IRControlApplication.getInstance().getTroubleLevel() > 0) {

			AdView adView;
			AdRequest adRequest ;

			if (isPortrait()) {

				adLayout = new RelativeLayout(contentLayout.getContext());
				RelativeLayout.LayoutParams lpRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lpRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adLayout.setLayoutParams(lpRl);

				adView = new AdView(titleLayout.getContext());
				AdSize size = AdSize.LEADERBOARD;
				adView.setAdSize(size);
				adView.setAdUnitId(IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_4));

				adLayout.addView(adView);

				RelativeLayout.LayoutParams lpAD = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(lpAD);

				adRequest = new AdRequest.Builder().build();

			} else {

				adLayout = new RelativeLayout(contentLayout.getContext());
				RelativeLayout.LayoutParams lpRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lpRl.setMargins(DisplayScaler.scaleValue(850), DisplayScaler.scaleValue(160), 0, 0);
				adLayout.setLayoutParams(lpRl);

				adView = new AdView(titleLayout.getContext());
				AdSize size = AdSize.MEDIUM_RECTANGLE;
				adView.setAdSize(size);
				adView.setAdUnitId(IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_4));

				adLayout.addView(adView);

				RelativeLayout.LayoutParams lpAD = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(lpAD);

				adRequest = new AdRequest.Builder().build();
			}

			// Both branches build the same plain request; only the ad size and the container's
			// placement differ.
			adView.loadAd(adRequest);
			contentLayout.addView(adLayout);
		}
	}


	/**
	 * A context implementing DeviceSetupCallbacks is kept as callbacks and leaves setupActivity
	 * unassigned; any other context must be a SetupActivity or the cast throws ClassCastException.
	 */
	@Override
	public void onAttach (Context context)
	{
		super.onAttach(context);

		if (context instanceof DeviceSetupCallbacks) {
			callbacks = (DeviceSetupCallbacks)context;
		} else {
			setupActivity = (SetupActivity)context;
		}
	}


	@Override
	public void onResume ()
	{
		super.onResume();
	}


	/**
	 * On rotation, when ads are active, the old container is detached, the panel's bottom margin
	 * is set to 100dp in portrait, leaving room for the bottom banner, or 13 scaled units in
	 * landscape, and the ads are rebuilt for the new orientation.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (IRControlApplication.getInstance().getTroubleLevel() > 0) {

			if (adLayout != null) {
				ViewParent viewGroup = adLayout.getParent();
				// adLayout is cleared only after it has been removed from a parent view group.
				if (viewGroup instanceof ViewGroup) {
					((ViewGroup)viewGroup).removeView(adLayout);
					adLayout = null;
				}
			}

			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)devicesPanel.getContainer().getLayoutParams();
				lParams.bottomMargin = (int)DisplayScaler.dpToPx(100.0F);
				loadAds();
			} else {
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)devicesPanel.getContainer().getLayoutParams();
				lParams.bottomMargin = DisplayScaler.scaleValue(13);
				loadAds();
			}
		}
	}


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * setupActivity must already be set here, since its title layout and store are used while
	 * building the view.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_device_setup, container, false);
		contentLayout = (RelativeLayout)rootView.findViewById(R.id.fragmentcontent);
		contentLayout.setScrollContainer(false);

		titleLayout = (RelativeLayout)setupActivity.findViewById(R.id.titlelayout);

		devicesPanel = new SelectionPanel("Devices")
		{

			@Override
			public void onItemSelected (Object item)
			{
				super.onItemSelected(item);
				// Edit is enabled for any selection; delete also needs the device to report itself
				// editable, and a null selection disables both.
				getEditButton().setEnabled(item != null);
				Device2 device = (Device2)item;
				getDeleteButton().setEnabled(item != null && device.isEditable());
			}

			@Override
			public String getHelpUrl (String language)
			{
				// The German manual page is returned only for the exact code "de"; every other
				// language, including null, gets the English page.
				if ("de".equals(language)) {
					return "http://docs.example/handbuch/erste-schritte/erfassung-device/";
				} else {
					return "http://docs.example/manual/first-steps/register-device/";
				}
			}
		};
		// Each row is built anew, 66 scaled units tall: the type name at the left, the gateway id
		// at 260 units, ellipsized at its start so a long id keeps its tail, and a second line
		// naming the gateway when the device has a gateway name.
		deviceAdapter = new SelectableArrayAdapter<Device2>(titleLayout.getContext(), R.layout.listitem)
		{
			@Override
			public View createView (int position, final ViewGroup parent)
			{
				Device2 remote = getItem(position);

				RelativeLayout itemContentLayout = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams relativeParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(66));
				itemContentLayout.setLayoutParams(relativeParams);

				TextView name = new TextView(itemContentLayout.getContext());
				name.setText(remote.getTypeName());
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				name.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lpName.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
				name.setLayoutParams(lpName);
				itemContentLayout.addView(name);

				name = new TextView(itemContentLayout.getContext());
				name.setText(remote.getGatewayId());
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				name.setMaxLines(1);
				name.setEllipsize(TextUtils.TruncateAt.START);
				name.setTextColor(Color.BLACK);
				lpName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lpName.setMargins(DisplayScaler.scaleValue(260), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
				name.setLayoutParams(lpName);
				itemContentLayout.addView(name);

				if (remote.getGatewayName() != null) {

					String gatewayKey = remote.getGatewayKey();
					Gateway gateway = setupActivity.getStore().findGatewayOfType(gatewayKey, Gateway.class);

					TextView gatewayName = new TextView(itemContentLayout.getContext());

					// A key with no matching gateway in the store still gets a row line, as
					// "Unknown Gateway: " followed by the key.
					String gatewayComposedName = (gateway != null) ? gateway.getTypeName() + ": " + gateway.getGatewayId() : "Unknown Gateway: " + gatewayKey;
					gatewayName.setText(gatewayComposedName);
					gatewayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
					gatewayName.setTextColor(Color.BLACK);
					RelativeLayout.LayoutParams lpGatewayName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lpGatewayName.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(36), 0, 0);
					gatewayName.setLayoutParams(lpGatewayName);
					itemContentLayout.addView(gatewayName);
				}

				return itemContentLayout;
			}
		};

		// The panel is 550 scaled units wide and fills the content height.
		devicesPanel.build(contentLayout, DisplayScaler.scaleValue(550), ViewGroup.LayoutParams.MATCH_PARENT);

		// In portrait with ads, the 100dp bottom margin matches the value onConfigurationChanged
		// sets, so the list stays clear of the banner.
		if (IRControlApplication.getInstance().getTroubleLevel() > 0) {
			if (isPortrait()) {
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)devicesPanel.getContainer().getLayoutParams();
				lParams.bottomMargin = (int)DisplayScaler.dpToPx(100.0F);
			}
		}

		devicesPanel.setAdapter(deviceAdapter);

		// Add passes null to start a new device; delete and edit use the current selection, which
		// onItemSelected has already checked when enabling those buttons.
		devicesPanel.getAddButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick (View v)
			{
				editDevice(null);
			}
		});

		devicesPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick (View v)
			{
				Device2 device = (Device2)devicesPanel.getSelectedItem();
				confirmDelete(device);
			}
		});

		devicesPanel.getEditButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick (View v)
			{
				Device2 device = (Device2)devicesPanel.getSelectedItem();
				editDevice(device);
			}
		});

		loadDevices();

		if (IRControlApplication.getInstance().getTroubleLevel() > 0) {
			loadAds();
		}

		return rootView;
	}

	/**
	 * Only callbacks is released; setupActivity keeps its reference.
	 */
	@Override
	public void onDetach ()
	{
		super.onDetach();
		callbacks = null;
	}

	/**
	 * Places the device before the first entry whose lowercased type name is greater, or whose
	 * type matches and whose lowercased gateway id is greater, and appends it if none qualifies;
	 * then selects it. Inserting TV "b" into [Amp "a", TV "a", TV "c"] stops at TV "c" and lands
	 * at index 2.
	 */
	public void insertDevice (Device2 newDevice)
	{
		boolean placed = false;
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			Device2 remote = deviceAdapter.getItem(i);
			if ((remote.getTypeName().toLowerCase().compareTo(newDevice.getTypeName().toLowerCase()) == 0 &&
					remote.getGatewayId().toLowerCase().compareTo(newDevice.getGatewayId().toLowerCase()) > 0) ||
					remote.getTypeName().toLowerCase().compareTo(newDevice.getTypeName().toLowerCase()) > 0) {
				deviceAdapter.insert(newDevice, i);
				placed = true;
				break;
			}
		}

		if (!placed) {
			deviceAdapter.add(newDevice);
		}

		devicesPanel.setSelectedItem(newDevice);
	}


	/**
	 * Has no methods; a host implementing it is only stored in callbacks.
	 */
	public interface DeviceSetupCallbacks
	{
	}
}
