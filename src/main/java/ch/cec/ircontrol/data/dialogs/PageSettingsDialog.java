/*
 * Installs one imported page definition into the setup data. The constructor picks the page from
 * the import content by the config's "id", or by "id_portrait" on a portrait display when that
 * attribute is non-empty; a miss is only logged. install() builds the page's views from
 * import-content entries, optionally binds a configured device and gateway, and chooses the file
 * name by config mode. It then commits and marks the page, starts the trial, adds the page to
 * SetupDataManager and reports it.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;

import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.data.dialogs.ImportArchive.ImportItem;
import ch.cec.ircontrol.data.DeviceItem;
import ch.cec.ircontrol.data.GatewayEntry;
import ch.cec.ircontrol.data.PageTask;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFactory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.XmlLayoutBuilder;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

public class PageSettingsDialog extends WizardPage {
	
	private PageDefinition page;

	public PageSettingsDialog(Context context, ImportItem config) {
		super(context, config);
		
		page = ContentStore.getTrigger().findSetup(config.getAttribute("id"));
		
		// Example: in portrait with id_portrait set, the portrait page replaces the one found by
		// "id"; in landscape, or with id_portrait empty, the "id" page stays.
		if (DisplayScaler.isPortrait() & !StringUtils.isEmpty(config.getAttribute("id_portrait"))) {
			page = ContentStore.getTrigger().findSetup(config.getAttribute("id_portrait"));
			if (page == null) {
				Log.logError("Page " + config.getAttribute("id_portrait") + " not found", LogCategory.WIDGET);
			}
		}
		else {
			if (page == null) {
				Log.logError("Page " + config.getAttribute("id") + " not found", LogCategory.WIDGET);
			}
		}
	}
	

	@Override
	public void install() {
		// Each view is parsed from the import-content entry named by pageName.
		page.initViews(new PageFactory() {
			
			@Override
			public XmlLayoutBuilder createView(String pageName) {
				XmlLayoutBuilder builder = new XmlLayoutBuilder(null, null);
				builder.parseStream(ContentStore.getTrigger().openEntry(pageName));
				return builder;
			}
		});
		// Device and gateway bindings below are applied through this task; either may be absent,
		// and one that is named but not found is only logged.
		PageTask task = new PageTask(null, page);
		String deviceId = this.getConfig().getAttribute("device");
		if (!StringUtils.isEmpty(deviceId)) {
			Device2 device = ContentStore.getTrigger().findDevice(deviceId);
			if (device == null) {
				Log.logError("Device defined in Page definition not found " + deviceId, LogCategory.WIDGET);
			}
			else {
				// Binds the page to the configured device and its gateway. A device that is not found
				// is only logged and not bound.
				task.isMatch(new DeviceItem(null, device), deviceId, device.getGatewayId());
			}
		}
		String gwId = this.getConfig().getAttribute("gateway");
		// gateway does not have to be assigned
		if (!StringUtils.isEmpty(gwId)) {
			Gateway gateway = ContentStore.getTrigger().findGateway(gwId);
			if (gateway == null) {
				Log.logError("Gateway defined in Page definition not found " + gwId, LogCategory.WIDGET);
			}
			else {
				task.isMatch(new GatewayEntry(null, gateway), gwId, gateway.getGatewayId());
			}
		}
		// "main" installs the page as Main.xml. With initial content the current Main.xml is
		// dropped; otherwise an existing one is committed and kept as Main.bak.xml.
		if ("main".equals(getConfig().getMode())) {
			page.setFileName("Main.xml");
			if (SetupDataManager.getInstance().hasInitialContent()) {
				PageDefinition old = SetupDataManager.getInstance().findSetup("Main.xml");
				SetupDataManager.getInstance().removePage(old);
			}
			else {
				PageDefinition old = SetupDataManager.getInstance().findSetup("Main.xml");
				if (old != null) {
					SetupDataManager.getInstance().removePage(old);
					old.commit();
					old.setFileName("Main.bak.xml");
					SetupDataManager.getInstance().addSetup(old);
				}
			}
		}
		else if ("overwrite".equals(getConfig().getMode())) {
			// "overwrite" removes the setup page that has the config id and installs the new page
			// under that same id.
			PageDefinition old = SetupDataManager.getInstance().findSetup(getConfig().getAttribute("id"));
			if (old != null) {
				SetupDataManager.getInstance().removePage(old);
			}
			page.setFileName(getConfig().getAttribute("id"));
		}
		else {
			// Any other mode sets the config id first, so generateSetupId sees it, then takes the
			// generated setup id as the file name.
			page.setFileName(getConfig().getAttribute("id"));
			page.setFileName(ControlRegistry.getInstance().generateSetupId(page));
		}
		// The file name is settled before commit, and the page is committed before it is added to
		// the setup data.
		page.commit();
		page.markIpacPage();
		
		TrialManager.startTrial();
		SetupDataManager.getInstance().addSetup(page);
		SetupDataManager.getInstance().addFlags(4);
		CccReporter.reportView(page);
	}
	
	public void cancel() {
		this.buildView();
	}

	public PageDefinition getPage() {
		return page;
	}
}
