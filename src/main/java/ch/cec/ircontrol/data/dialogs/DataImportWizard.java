/*
 * Builds a step-by-step import dialog from an ImportArchive and shows its pages one at a time in
 * the dialog's content layout. It creates one WizardPage per gateway, device, image, page and
 * page-menu item, and may add a license page. The Continue and Back buttons move pageIndex through
 * the pages list and pass over any page whose isSkippable returns true. showPage connects each
 * page it shows to the Continue button's enabled state. Finish calls runInstall, which runs
 * install on every page in list order on a worker thread, links the imported pages, and then
 * restarts the current activity on the UI thread. pageIndex, the pages list and both buttons are
 * shared by the button listeners, showPage and the installer thread.
 */
package ch.cec.ircontrol.data.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.data.PageTask;
import ch.cec.ircontrol.data.WifiDirectManager;
import ch.cec.ircontrol.data.dialogs.ImportArchive.ImportItem;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.ArrayList;

public class DataImportWizard extends DialogView {

	/**
	 * Pages in the order they are shown and installed: gateways, devices, images, pages, the
	 * optional license page, then page menus.
	 */
	private ArrayList<WizardPage> pages=new ArrayList<WizardPage>();
	private RelativeLayout contentLayout;
	/**
	 * Index into pages of the page currently attached to contentLayout. It starts at 0 and only
	 * the button listeners change it.
	 */
	private int pageIndex=0;
	private ShiftButton nextButton;
	private ShiftButton backButton;
	/**
	 * Set only when the user answers Yes to the delete-all question. runInstall reads it on its
	 * worker thread to clear the existing setup data before installing.
	 */
	private boolean deleteAllRequested=false;
	private ImportArchive importData;
	
	/**
	 * Shows the failure message from the installer's onError, placed above the buttons.
	 */
	private TextView errorText;
	
	@Override
	public void fillContent(RelativeLayout contentLayout,Object content) {
		setTitle("Data Import");
		// The wizard finishes through its own Continue/Finish button, so the dialog's OK button is
		// hidden and the help button gets a scaled 68-unit right margin.
		getOkButton().setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams hParams=(RelativeLayout.LayoutParams)getHelpButton().getLayoutParams();
		hParams.rightMargin=DisplayScaler.scaleValue(68);
		
		this.contentLayout=contentLayout;
		// Gateway, device and page steps fill the content layout with a 10-unit right margin.
		// Image, license and menu steps get no layout parameters here.
		for (ImportItem nextItem : importData.getGateways()) { 
			GatewayDialog page=new GatewayDialog(contentLayout.getContext(),nextItem);
			RelativeLayout.LayoutParams pParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			pParams.rightMargin=DisplayScaler.scaleValue(10);
			page.setLayoutParams(pParams);
			page.createView(); 
			pages.add(page);
		}
		for (ImportItem nextItem : importData.getDevices()) { 
			DeviceWizardPage page=new DeviceWizardPage(contentLayout.getContext(),nextItem);
			RelativeLayout.LayoutParams pParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			pParams.rightMargin=DisplayScaler.scaleValue(10);
			page.setLayoutParams(pParams);
			page.buildPage();
			pages.add(page); 
		}
		for (ImportItem nextItem : importData.getImages()) { 
			ImportFileStep page=new ImportFileStep(contentLayout.getContext(),nextItem);
			page.release();
			pages.add(page); 
		}
		for (ImportItem nextItem : importData.getPages()) { 
			PageSettingsDialog page=new PageSettingsDialog(contentLayout.getContext(),nextItem);
			RelativeLayout.LayoutParams pParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			pParams.rightMargin=DisplayScaler.scaleValue(10);
			page.setLayoutParams(pParams);
			page.cancel(); 
			pages.add(page);
		}
		// The license page is added for an unlicensed executor variant and for the ircontrol
		// variant whatever its license state.
		if (IRControlApplication.getVariant()==IRControlApplication.VARIANT_EXECUTOR && !TrialManager.isLicensed()) {
			IpacLicenseDialog ipacPage=new IpacLicenseDialog(contentLayout.getContext());
			ipacPage.confirm();
			pages.add(ipacPage);
		}else if (IRControlApplication.getVariant()==IRControlApplication.VARIANT_IRCONTROL) {
			IpacLicenseDialog ipacPage=new IpacLicenseDialog(contentLayout.getContext());
			ipacPage.confirm();
			pages.add(ipacPage);
		}
		// Page-menu steps come last. When the archive has any, the final page is an
		// ImportOptionsStep, which is the page the Finish handler checks for the delete-all
		// option.
		for (ImportItem nextItem : importData.getPageMenus()) {
			ImportOptionsStep page=new ImportOptionsStep(contentLayout.getContext(),nextItem);
			page.buildOptions(); 
			pages.add(page);
		}
		
		nextButton=new ShiftButton(contentLayout.getContext());
		nextButton.setBackgroundResource(R.drawable.setupbutton);
		nextButton.setShiftedText("Continue",16);
		LayoutParams nParams=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		nParams.rightMargin=DisplayScaler.scaleValue(20);
		nParams.bottomMargin=DisplayScaler.scaleValue(20);
		nParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextButton.setLayoutParams(nParams);
		contentLayout.addView(nextButton);
		nextButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// On the last page the button acts as Finish: it either asks about deleting all
				// data or installs directly.
				if (pageIndex==pages.size()-1) {
					WizardPage page=pages.get(pages.size()-1);
					if (page instanceof ImportOptionsStep ) {
						// With delete-all chosen, installation waits for the answer. onYes sets
						// deleteAllRequested and then calls runInstall, while any other answer
						// leaves the wizard on this page.
						if (((ImportOptionsStep)page).getDeleteAllData()) {
							final Activity activity=IRControlApplication.getCurrentActivity();
							final YesNoDialog question=new YesNoDialog(activity,DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(160),DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(250)) {
								@Override 
								public void fillContent(RelativeLayout contentLayout,Object content){
									super.fillContent(contentLayout,content);
									TextView text=new TextView(contentLayout.getContext());
									text.setText("Do you really want to delete all previously registered data?");
									text.setTextColor(Color.BLACK);
									text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
									LayoutParams tParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									tParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
									text.setLayoutParams(tParams);
									text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
									contentLayout.addView(text);
								}
								@Override
								public void onYes(){
									super.onYes();
									deleteAllRequested=true;
									runInstall();
								}
							};
							question.showDialog();
							question.setTitle("Delete All Data");
							return;
						}
					} 
					runInstall();
					return;
				} 
				// The page being left is hidden and loses its listener, so later validation calls
				// on it no longer toggle Continue.
				WizardPage nextPage=DataImportWizard.this.pages.get(pageIndex);
				nextPage.onHide();
				nextPage.setValidationListener(null);
				DataImportWizard.this.contentLayout.removeView(nextPage);
				// Steps forward past skippable pages, and onShow runs on every page reached,
				// including skipped ones. Example: from index 1 with page 2 skippable and page 3
				// not, pageIndex goes to 2 and then 3, page 3 is shown, and page 2 still received
				// onShow.
				do {
					pageIndex++;
					WizardPage newPage=DataImportWizard.this.pages.get(pageIndex);
					newPage.onShow();
					if (!newPage.isSkippable()) break;
				}while (true);
				showPage(pageIndex);
			}
		});

		backButton=new ShiftButton(contentLayout.getContext());
		backButton.setBackgroundResource(R.drawable.setupbutton);
		backButton.setShiftedText("Back",16);
		backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Unlike Continue, Back calls neither onHide on the page it leaves nor onShow on
				// the pages it passes.
				WizardPage prevPage=DataImportWizard.this.pages.get(pageIndex);
				prevPage.setValidationListener(null);
				DataImportWizard.this.contentLayout.removeView(prevPage);
				// Steps backward past skippable pages in the same way.
				do {
					pageIndex--;
					WizardPage newPage=DataImportWizard.this.pages.get(pageIndex);
					if (!newPage.isSkippable()) break;
				}while (true);
				showPage(pageIndex);
			}
		});
		LayoutParams bParams=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		bParams.leftMargin=DisplayScaler.scaleValue(20);
		bParams.bottomMargin=DisplayScaler.scaleValue(20);
		bParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backButton.setLayoutParams(bParams);
		contentLayout.addView(backButton);
		
		errorText=new TextView(contentLayout.getContext());
		errorText.setTextColor(Color.BLACK);
		errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
		// The error text sits 120 units above the bottom, which clears the 60-unit buttons and
		// their 20-unit bottom margin.
		LayoutParams eParams=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(580), DisplayScaler.scaleValue(50));
		eParams.leftMargin=DisplayScaler.scaleValue(20);
		eParams.bottomMargin=DisplayScaler.scaleValue(120);
		eParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		errorText.setLayoutParams(eParams);
		contentLayout.addView(errorText);
		// without a license, too many pages replace the wizard with the limit notice
		if (!IRControlApplication.isLicensed() && !hasMainConfig()) {
			// Example: 3 existing setups plus 2 imported pages gives 5 > 4, so every page built
			// above is dropped and only the FreeLimitDialog remains. An archive with a "main" page
			// bypasses this check.
			if (SetupDataManager.getInstance().getSetups().length + importData.getPages().length>4) {
				pages.clear();
				FreeLimitDialog freeLimitPage=new FreeLimitDialog(getContext());
				freeLimitPage.close();
				pages.add(freeLimitPage);
			}
		}
		showPage(pageIndex);
	}
	/**
	 * Attaches the page at pageIndex and lets it drive Continue: the button starts disabled, then
	 * the page's setComplete enables or disables it. setValidationListener replays the page's
	 * stored complete flag right away, so a page completed earlier re-enables Continue on return.
	 * Back is hidden on the first page, and Continue reads Finish on the last.
	 */
	private void showPage(final int pageIndex){
		if (pageIndex==0) backButton.setVisibility(View.INVISIBLE);
		else backButton.setVisibility(View.VISIBLE);
		if (pageIndex==(pages.size()-1)) nextButton.setText("Finish");
		else nextButton.setText("Continue");
		nextButton.setEnabled(false);
		
		WizardPage page=pages.get(pageIndex);
		
		page.setValidationListener(new OnChangeListener(){
			@Override
			public void onChange(Validatable control, boolean complete) {
				nextButton.setEnabled(complete);
			}});
		contentLayout.addView(page);
	}
	
	/**
	 * True when any PageSettingsDialog page's import item has mode "main". It lifts the free page
	 * limit and, in runInstall, decides whether the base configuration must be reinstalled after
	 * clearing.
	 */
	private boolean hasMainConfig() {
		for (WizardPage nextPage:pages) {
			if (nextPage instanceof PageSettingsDialog) {
				ImportItem item=((PageSettingsDialog)nextPage).getConfig();
				if ("main".equals(item.getMode())) return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows the progress indicator and disables both buttons before handing the whole installation
	 * to a worker thread.
	 */
	private void runInstall(){
		getProgress().setVisibility(View.VISIBLE);
		if (backButton!=null) backButton.setEnabled(false);
		if (nextButton!=null) nextButton.setEnabled(false);
		ThreadPool.execute(new TaskBase(){
			@Override
			public void execute() {
				CccReporter.reportNote(importData.getFileName());
				Log.logDebug("Process ipac import: "+importData.getFileName(), LogCategory.CONFIGURATION);
				if (deleteAllRequested) {
					// hasMainConfig is read before clearAll. When the import brings no main page,
					// installBaseConfiguration restores a base setup after the clear.
					boolean hasMainPage=hasMainConfig();
					SetupDataManager.getInstance().clearAll();
					if (!hasMainPage) {
						Activity activity=IRControlApplication.getCurrentActivity();
						SetupDataManager.getInstance().installBaseConfiguration(activity);
					}
				}
				ArrayList<PageSettingsDialog> menuPages=new ArrayList<PageSettingsDialog>();
				// install is called on every page, skipped ones included, in list order.
				// PageSettingsDialog pages are collected for the linking pass below.
				for (WizardPage nextPage:pages){
					Log.logDebug("Process Install Page "+nextPage.getTitle(), LogCategory.CONFIGURATION);
					nextPage.install();
					if (nextPage instanceof PageSettingsDialog) menuPages.add((PageSettingsDialog) nextPage);
				}
				// Each imported page is matched against every imported page, itself included,
				// using the target's "id" attribute and file name. n imported pages give n*n
				// isMatch calls.
				for (PageSettingsDialog nextMenu:menuPages) {
					PageTask task=new PageTask(null,nextMenu.getPage());
					for (PageSettingsDialog nextTarget:menuPages) {
						task.isMatch(new PageTask(null,nextTarget.getPage()),nextTarget.getConfig().getAttribute("id"),nextTarget.getPage().getFileName());
					}
				}
				// After a delete-all, a setup named "Main.bak.xml" is removed if one exists.
				if (deleteAllRequested) {
					PageDefinition setup=SetupDataManager.getInstance().findSetup("Main.bak.xml");
					if (setup!=null) SetupDataManager.getInstance().removePage(setup);
				}
				SetupDataManager.getInstance().processPendingFlags();
				// Once installed, the buttons' listeners are cleared and both references dropped,
				// and the pages list is emptied.
				if (backButton!=null) {
					backButton.clearListeners();
					backButton=null;
				}
				if (nextButton!=null) {
					nextButton.clearListeners();
					nextButton=null;
				}
				pages.clear();
				menuPages.clear();
				WifiDirectManager.getInstance().shutdown();
				// View teardown and the activity restart are handed to executeOnUiThread so they run after
				// the background work is complete.
				ThreadPool.executeOnUiThread(new TaskBase(){
					@Override
					public void execute() {
						contentLayout.removeAllViews();
						contentLayout=null;
						importData.close();
						importData=null;
						IRControlApplication.getInstance().restartActivity(IRControlApplication.getCurrentActivity());
					}
				});
			}
			@Override
			public void onError(){
				ThreadPool.executeOnUiThread(new TaskBase(){
					@Override
					public void execute() {
						errorText.setText("Error while processing installation data");
						getProgress().setVisibility(View.INVISIBLE);
					}
				});
			}
		}, "Data Installer Process");
	}
	/**
	 * The dialog is 640 scaled units wide on screens at least 720 wide and 540 otherwise, and 580
	 * high. loadPages runs here so the archive's item lists are ready when fillContent builds the
	 * pages.
	 */
	public DataImportWizard(Activity parent,ImportArchive importData,int titleSize,int buttonSize){
		super(parent,titleSize,buttonSize
			 ,DisplayScaler.scaleValue(DisplayScaler.getScreenWidth()>=720?640:540),DisplayScaler.scaleValue(580));
		this.importData=importData;
		this.importData.loadPages();
	}
}
