/*
 * Hosts the setup screens. Four toggle tabs (gateway, device, pages, macros) swap a new fragment
 * into the content container, and exactly one tab stays checked at a time. A title bar holds a
 * wizard button that opens ConfigWizard, whose confirmed result is inserted into whichever
 * fragment is current. onCreate lays everything out in scaled pixels, starts on the gateway tab
 * and checks on a background thread whether to open the wizard at once. Back presses go to the
 * last registered listener first, and only with none registered are pending flags processed and
 * the activity closed. The ControlHost lock, click and root-view methods are stubs.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.dialogs.ConfigWizard;
import ch.cec.ircontrol.setup.dialogs.FreeLimitDialogs;
import ch.cec.ircontrol.setup.dialogs.FreeVersionReminder;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.ArrayList;

public class SetupActivity extends android.support.v7.app.AppCompatActivity implements
		ControlHost {

	private ToggleButton deviceButton;
	private ToggleButton gatewayButton;
	private ToggleButton pagesButton;
	private ToggleButton macrosButton;

	private android.support.v4.app.Fragment currentFragment;
	private SetupDataManager appState;

	private ShiftImageButton wizardButton;
	/**
	 * Holds the four tabs in the order gateway, device, pages, macros; uncheckOtherTabs walks it
	 * to keep a single tab selected.
	 */
	private ToggleButton[] tabButtons;
	private boolean wizardShown = false;
	private PageController controller;
	
	/**
	 * onBackPressed hands a back press to the last entry, with a null view, instead of leaving the
	 * activity.
	 */
	private ArrayList<View.OnClickListener> backPressListeners = new ArrayList<View.OnClickListener>();
	/**
	 * A ToggleButton flips its state before the listener runs, so an unchecked sender means an
	 * already-selected tab was tapped: it is re-checked and no new fragment is created. The
	 * reminder check runs on every tap, including these.
	 */
	private void onTabClicked(View view) {
		final ToggleButton sender = (ToggleButton) view;
		if (sender.isChecked()) {
			uncheckOtherTabs(sender);
			if (sender.equals(this.gatewayButton)) {
				showGatewayFragment();
			}
			if (sender.equals(this.deviceButton)) {
				showDeviceFragment();
			}
			if (sender.equals(this.pagesButton)) {
				showPagesFragment();
			}
			if (sender.equals(this.macrosButton)) {
				showMacrosFragment();
			}
		} else {
			sender.setChecked(true);
		}
        FreeVersionReminder.checkAndShowReminder();
	}

	private void uncheckOtherTabs(ToggleButton sender) {
		for (ToggleButton tb : tabButtons) {
			if (!tb.equals(sender)) {
				tb.setChecked(false);
			}
		}
	}

	/**
	 * Unlicensed users with 4 or more setups get the limit dialog instead of the wizard; with 3
	 * setups the wizard still opens.
	 */
	private void showWizard() {
		if(!IRControlApplication.isLicensed() && SetupDataManager.getInstance().getSetups().length >= 4){
			FreeLimitDialogs.showFreeLimit();
			return;
		}
		// All four arguments go through scaleValue so the dialog follows the current display
		// scale.
		new ConfigWizard(this, scaleValue(250), scaleValue(100),
				scaleValue(700), scaleValue(620)) {

			// The confirmed result goes to the current fragment by its type; a null gateway is not
			// inserted, and a macros fragment receives nothing.
			@Override
			public void onConfirm() {
				super.onConfirm();
				if (currentFragment instanceof PageSetupFragment) {
					((PageSetupFragment) currentFragment)
							.insertPageSorted(this.getPage());
				}
				if (currentFragment instanceof GatewaySetupFragment) {
					Gateway g = this.getGateway();
					if (g != null) {
						((GatewaySetupFragment) currentFragment)
								.insertGateway(g);
					}
				}
				if (currentFragment instanceof DeviceSetupFragment) {
					((DeviceSetupFragment) currentFragment)
							.insertDevice(this.getDevice());
				}

			}
		}.showDialog();
	}

	/**
	 * Each call builds a new fragment: it replaces the current one if there is one, otherwise it
	 * is added to the empty container, and currentFragment is updated before the commit.
	 */
	private void showGatewayFragment() {
		GatewaySetupFragment fragment = new GatewaySetupFragment();
		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (currentFragment != null) {
			fragmentTransaction.replace(R.id.content, fragment);
		} else {
			fragmentTransaction.add(R.id.content, fragment);
		}
		currentFragment = fragment;
		fragmentTransaction.commit();
	}

	private void showDeviceFragment() {
		DeviceSetupFragment fragment = new DeviceSetupFragment();
		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (currentFragment != null) {
			fragmentTransaction.replace(R.id.content, fragment);
		} else {
			fragmentTransaction.add(R.id.content, fragment);
		}
		currentFragment = fragment;
		fragmentTransaction.commit();
	}

	private void showPagesFragment() {
		PageSetupFragment fragment = new PageSetupFragment();
		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (currentFragment != null) {
			fragmentTransaction.replace(R.id.content, fragment);
		} else {
			fragmentTransaction.add(R.id.content, fragment);
		}
		currentFragment = fragment;
		fragmentTransaction.commit();
	}

	private void showMacrosFragment() {
		MacroSetupFragment fragment = new MacroSetupFragment();
		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (currentFragment != null) {
			fragmentTransaction.replace(R.id.content, fragment);
		} else {
			fragmentTransaction.add(R.id.content, fragment);
		}
		currentFragment = fragment;
		// Unlike the other tabs, this transaction is committed with commitAllowingStateLoss() rather
		// than commit().
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public PageController getPageController() {
		return controller;
	}

	@Override
	public void setClickListener(View.OnClickListener listener) {
	}

	@Override
	public boolean tryLock(String pageName) {
		return false;
	}

	@Override
	public View getRootView() {
		return null;
	}

	@Override
	public void unlock(String titleString) {

	}

	public android.support.v4.app.Fragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * The tab is checked first so onTabClicked sees a checked sender and switches to the macros
	 * fragment instead of re-checking.
	 */
	public void selectMacrosTab() {
		this.macrosButton.setChecked(true);
		this.onTabClicked(macrosButton);
	}
	
	public SetupDataManager getStore() {
		return appState;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Only the most recently added listener is called, and it gets no view.
		if (backPressListeners.size() > 0){
			this.backPressListeners.get(this.backPressListeners.size()-1).onClick(null);
		}else{
			SetupDataManager.getInstance().processPendingFlags();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Remeasures so that later scaleValue calls use the new display dimensions.
		DisplayScaler.measure(this);
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		this.setContentView(R.layout.activity_setup);
		// Without an app context, the activity finishes and MainActivity is started with
		// CLEAR_TOP. onCreate returns right afterwards.
		if(MainActivity.getAppContext() == null){
            finish();
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return;
		}
        // Must run before any scaleValue or toScaledFloat call below, since every size in this
        // method is derived from it.
        DisplayScaler.measure(this);
        
		RelativeLayout title = (RelativeLayout) this
				.findViewById(R.id.titlelayout);
		title.setScrollContainer(false);
		RelativeLayout.LayoutParams gridLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) this
				.findViewById(R.id.gridlayout)).getLayoutParams();
		// 70 matches the tab button height, so the grid and content areas start just below the tab
		// row.
		gridLayoutParams.topMargin = DisplayScaler.scaleValue(70);
		
		RelativeLayout.LayoutParams conentLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) this
				.findViewById(R.id.content)).getLayoutParams();
		conentLayoutParams.topMargin = DisplayScaler.scaleValue(70);
		
		this.gatewayButton = (ToggleButton) this.findViewById(R.id.btnGateway);
		RelativeLayout.LayoutParams gatewayParams = (RelativeLayout.LayoutParams) this.gatewayButton
				.getLayoutParams();
		gatewayParams.width = scaleValue(182);
		gatewayParams.height = scaleValue(70);
		// Text size is given in raw pixels from a scaled value, so it follows the display scale
		// rather than the system font setting.
		gatewayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

		this.deviceButton = (ToggleButton) this.findViewById(R.id.btnDevice);
		RelativeLayout.LayoutParams deviceParams = (RelativeLayout.LayoutParams) this.deviceButton
				.getLayoutParams();
		deviceParams.width = scaleValue(180);
		// Tabs sit side by side: left margins of 180, 360 and 540 follow 180-unit widths, and the
		// filler button starts at 720.
		deviceParams.leftMargin = scaleValue(180);
		deviceParams.height = scaleValue(70);
		deviceButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

		this.pagesButton = (ToggleButton) this.findViewById(R.id.btnPages);
		RelativeLayout.LayoutParams pageParams = (RelativeLayout.LayoutParams) this.pagesButton
				.getLayoutParams();
		pageParams.width = scaleValue(180);
		pageParams.leftMargin = scaleValue(360);
		pageParams.height = scaleValue(70);
		pagesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));


		this.macrosButton = (ToggleButton) this.findViewById(R.id.btnMacros);
		RelativeLayout.LayoutParams macroParams = (RelativeLayout.LayoutParams) this.macrosButton
				.getLayoutParams();
		macroParams.width = scaleValue(180);
		macroParams.leftMargin = scaleValue(540);
		macroParams.height = scaleValue(70);
		macrosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));


		RelativeLayout.LayoutParams emptyParams = (RelativeLayout.LayoutParams) ((Button) this
				.findViewById(R.id.btnEmpty)).getLayoutParams();
		emptyParams.height = scaleValue(70);
		emptyParams.leftMargin = scaleValue(720);

		ImageView setupImage = new ImageView(this);
		setupImage.setImageResource(R.drawable.setup2);
		RelativeLayout.LayoutParams setupImageParams = new RelativeLayout.LayoutParams(
				scaleValue(53), scaleValue(53));
		setupImageParams.topMargin = scaleValue(10);
		setupImageParams.leftMargin = scaleValue(35);
		setupImage.setLayoutParams(setupImageParams);
		title.addView(setupImage);
		
		TextView setupText = new TextView(this);
		setupText.setText("Setup");
		setupText.setTextColor(0xffffffff);
		setupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
		RelativeLayout.LayoutParams setupTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		setupTextParams.topMargin = scaleValue(12);
		setupTextParams.leftMargin = scaleValue(100);
		setupText.setLayoutParams(setupTextParams);
		title.addView(setupText);
		

		this.tabButtons = new ToggleButton[] { this.gatewayButton,
				this.deviceButton, this.pagesButton, this.macrosButton };
		for (ToggleButton btn : this.tabButtons) {
			btn.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					onTabClicked(v);
				}
			});
		}
		// setChecked does not fire the click listener, so the first fragment is shown directly.
		this.gatewayButton.setChecked(true);
		showGatewayFragment();
		appState = SetupDataManager.getInstance();
		controller = new PageController(null);
		MacroRecorder.getInstance().showStopButton(this);
		// The soft keyboard does not resize or pan the layout.
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		wizardButton = new ShiftImageButton(title.getContext());
		wizardButton.setImageResource(R.drawable.toolswizard);
		wizardButton.setPadding(scaleValue(6), scaleValue(6), scaleValue(6), scaleValue(6));
		wizardButton.setBackgroundResource(R.drawable.setupbutton);
		RelativeLayout.LayoutParams wizardButtonParams = new RelativeLayout.LayoutParams(
				scaleValue(53), scaleValue(53));
		wizardButtonParams.setMargins(0, scaleValue(10), scaleValue(20), 10);
		// The wizard button is pinned to the right edge of the title bar.
		wizardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		wizardButton.setLayoutParams(wizardButtonParams);
		title.addView(wizardButton);
		wizardButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				showWizard();
			}
		});
		
		IRControlApplication.getInstance().showInterstitialAd();

		// Open the wizard automatically when no gateway is configured yet
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				if (SetupDataManager.getInstance().getGateways().length == 0) {
					if(IRControlApplication.isLicensed() || SetupDataManager.getInstance().getSetups().length < 4){
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								showWizard();
							}
						});
					}
				}
			}
		}, "Configuration Wizard Loader");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references to the setup data and page controller once the activity is
		// destroyed.
		appState = null;
		controller = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing 0 for both animations turns off the transition animation when the activity is
		// paused.
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
