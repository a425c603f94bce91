/*
 * Wizard page that resolves one gateway named by an import item's config and decides how it is
 * installed into the setup. The constructor looks the gateway up by the config's "id". createView
 * then builds a FormBuilder form: either the Existing/New mode section for an "ir" scan, where
 * initGateways picks or offers a gateway, or type and ID fields with Search and manual-edit
 * buttons for a network gateway in "new" mode. Selection callbacks write selectedGateway,
 * isNewMode and storeMacAddress, and the form's Validatable reads them to set completion.
 * install() later acts on those fields: IR configs register the selected gateway, "new" adds the
 * imported gateway, and "keep" reuses a matching setup gateway or adds the imported one.
 */
package ch.cec.ircontrol.data.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.RadioButtonView;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.data.dialogs.ImportArchive.ImportItem;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.GatewayEditor;
import ch.cec.ircontrol.setup.dialogs.GatewayListDialog;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.setup.dialogs.GatewayWizard;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class GatewayDialog extends WizardPage {
	
	/**
	 * Gateway from the import content whose id equals the config's "id"; stays null when the
	 * lookup fails, which is only logged.
	 */
	private Gateway gateway;
	/**
	 * Gateway chosen by the user through the list, wizard or select dialog, or picked
	 * automatically; validation and the IR install path depend on it being non-null.
	 */
	private Gateway selectedGateway;
	/**
	 * Decides which address a paused network gateway keeps in install: true keeps the MAC and
	 * clears the configured IP, false does the opposite. It defaults to true and follows the
	 * checkbox.
	 */
	private boolean storeMacAddress;
	
	// controls
	private RadioButtonView existingRadio;
	private RadioButtonView newRadio;
	private Button selectButton;
	
	private TextView gatewayTypeLabel;
	private EditText typeField;
	private TextView idLabel;
	private EditText idField;
	private TextView macLabel;
	private CheckableButton storeMacCheckBox;
	private TextView hintText;
	private Button searchButton;
	private FormBuilder form;
	
	/**
	 * True once the user takes the New option, so a detected gateway is installed instead of an
	 * existing one being reused; it also enables ID editing and the duplicate-ID check.
	 */
	private boolean isNewMode;
	/**
	 * Built lazily on the first initGateways call and reused afterwards; holds only the registered
	 * gateways of the IR transmitter types listed there.
	 */
	private ArrayList<Gateway> gateways;
	

	public GatewayDialog(Context context, ImportItem config) {
		super(context, config);
		
		// A miss leaves gateway null and is only logged; methods such as install dereference
		// gateway without checking.
		gateway = ContentStore.getTrigger().findGateway(config.getAttribute("id"));
		
		if (gateway == null) {
			Log.logError("Gateway with id " + config.getAttribute("id") + " not found", LogCategory.WIDGET);
		}
	}
	
	/**
	 * Copies address data from the chosen gateway into the imported one, gives it an id generated
	 * from the selected gateway and the config id, and shows it with the MAC option checked. When
	 * gateway is a NetworkGateway, selectedGateway is cast too, so it must be one as well.
	 */
	private void applySelectedGateway() {
		if (gateway instanceof NetworkGateway) {
			((NetworkGateway) gateway).setMacAddress(((NetworkGateway)selectedGateway).getMacAddress());
			((NetworkGateway) gateway).setConfiguredIp(((NetworkGateway)selectedGateway).getConfiguredIp());
		}
		gateway.setId(ControlRegistry.getInstance().generateGatewayId(selectedGateway, getConfig().getAttribute("id")));

		typeField.setText(gateway.getTypeName());
		idField.setText(gateway.getGatewayId());
		storeMacCheckBox.setChecked(true);
		storeMacAddress = true;
		form.refresh();
	}
	
	
	
	/**
	 * Needs the controls from createModeSection, which createView builds first; it sets the
	 * initial radio, button and completion state from the candidate list.
	 */
	private void initGateways() {
		if (gateways == null) {
			gateways = new ArrayList<Gateway>();
			for (Gateway gateway : ControlRegistry.getInstance().getGateways()) {
				// Only these IR transmitter types are offered; all other registered gateways are
				// left out of the list.
				if (gateway instanceof IRTransGateway || gateway instanceof HarmonyGateway
						|| gateway instanceof BroadlinkGateway || gateway instanceof ItachGateway
						|| gateway instanceof IrDroidGateway || gateway instanceof SonyIrGateway 
						|| gateway instanceof IRBlasterGateway) {
					gateways.add(gateway);
				}
			}
		}
		
		// Exactly one candidate outside New mode is chosen automatically. For example, a registry
		// holding one IRTransGateway ends up with Existing checked, Search disabled, the page
		// complete and the details shown.
		if (!isNewMode && gateways.size() == 1) {
			selectedGateway = gateways.get(0);
		}
		
		if (selectedGateway != null) {
			if (isNewMode) {
				selectButton.setEnabled(false);
				newRadio.setChecked(true);
				if (gateways.size() == 0) {
					existingRadio.setEnabled(false);
				}
			}
			else {
				existingRadio.setChecked(true);
				searchButton.setEnabled(false);
				this.setComplete(true);
			}
			setGateway(selectedGateway);
		}
		else {
			// With no candidates, Existing and Select are disabled and the page is forced into New
			// mode.
			if (gateways.size() == 0) {
				existingRadio.setEnabled(false);
				selectButton.setEnabled(false);
				newRadio.setChecked(true);
				isNewMode = true;
			}
			else {
				existingRadio.setChecked(true);
				searchButton.setEnabled(false);
			}
		}
		
		storeMacAddress = true;

		
		// Accepts only a selection with a non-empty ID. In New mode the ID must also be unknown to
		// the ControlRegistry, so a new gateway cannot reuse an existing ID. The result also
		// drives setComplete.
		this.form.setValidatable(new Validatable() {
			
			@Override
			public boolean isInputValid() {

				boolean wasOk = (selectedGateway != null) && idField.getText().length() > 0;
				if (wasOk) {
					Gateway existingGateway = ControlRegistry.getInstance().findGateway(idField.getText().toString());
					// reject if new gateway with existing Id
					if (isNewMode && existingGateway != null)
					{
						wasOk = false;
					}
				}
				setComplete(wasOk);
				return wasOk;
			}
		});
	}


	/**
	 * Null hides every detail row. Otherwise it fills type and ID, lets the ID be edited only in
	 * New mode, and shows the MAC option only for a network gateway in New mode.
	 */
	private void setGateway(Gateway gateway) {
		if (gateway == null) {
			gatewayTypeLabel.setVisibility(View.INVISIBLE);
			typeField.setVisibility(View.INVISIBLE);
			idLabel.setVisibility(View.INVISIBLE);
			idField.setVisibility(View.INVISIBLE);
			storeMacCheckBox.setVisibility(View.INVISIBLE);
			macLabel.setVisibility(View.INVISIBLE);
		}
		else {
			gatewayTypeLabel.setVisibility(View.VISIBLE);
			typeField.setVisibility(View.VISIBLE);
			idLabel.setVisibility(View.VISIBLE);
			idField.setVisibility(View.VISIBLE);
			typeField.setText(gateway.getTypeName());
			idField.setText(gateway.getGatewayId());
			this.form.applyInputType(idField, isNewMode ? FormBuilder.FieldType.id : FormBuilder.FieldType.noteditable);
			
			if (!(gateway instanceof NetworkGateway) ||  !isNewMode) {
				storeMacCheckBox.setVisibility(View.INVISIBLE);
				macLabel.setVisibility(View.INVISIBLE);
			}
			else {
				storeMacCheckBox.setVisibility(View.VISIBLE);
				macLabel.setVisibility(View.VISIBLE);
				storeMacCheckBox.setChecked(storeMacAddress);
			}
		}
		
		this.form.refresh();
	}

	/**
	 * Adds the id of each imported BluesoundGateway that the system lacks and pauses the system
	 * after each addition; ids it already has are skipped.
	 */
	private void setup(BluesoundSystem system) {
		for (Gateway gateway : ContentStore.getTrigger().getGateways()) {
			if (gateway instanceof BluesoundGateway) {
				if (!system.hasDevice(gateway.getGatewayId())) {
					system.addDevice(gateway.getGatewayId());
					system.pause();
				}
			}
		}
	}

	@Override
	public void onShow() {
		super.onShow();
	}

	@Override
	public void onHide() {
		super.onHide();
		// The selected gateway's id is switched to the config id only while it is added to the
		// import content, then set back to the ID field's value.
		if ("IR".equals(getConfig().getType()) && selectedGateway != null) {
			selectedGateway.setId(getConfig().getAttribute("id"));
			ContentStore.getTrigger().addGateway(selectedGateway);
			selectedGateway.setId(idField.getText().toString());
		}
	}

	@Override
	public void install() {
		// idField is null when createView built no fields, for example for a non-network gateway
		// outside "new" mode; the gateway then keeps its own id.
		if (idField != null) {
			gateway.setId(idField.getText().toString());
		}
		// "ipid" names another imported gateway whose configured IP and MAC are copied; both are
		// cast to NetworkGateway.
		if (getConfig().getAttribute("ipid") != null) {
			Gateway ipGateway = ContentStore.getTrigger().findGateway(getConfig().getAttribute("ipid"));
			((NetworkGateway) gateway).setConfiguredIp(((NetworkGateway) ipGateway).getConfiguredIp());
			((NetworkGateway) gateway).setMacAddress(((NetworkGateway) ipGateway).getMacAddress());
		}

		// For IR configs the selected gateway replaces the imported one. It is added to the import
		// content under the config id and then takes the ID field's value; only in New mode is it
		// also paused and added to the setup data.
		if ("IR".equals(getConfig().getType())) {
			gateway = selectedGateway;
			gateway.setId(ControlRegistry.getInstance().generateGatewayId(gateway, getConfig().getAttribute("id")));
			if (!isNewMode) {
				gateway.setId(getConfig().getAttribute("id"));
				ContentStore.getTrigger().addGateway(gateway);
				gateway.setId(idField.getText().toString());
			}
			else {
				gateway.setId(getConfig().getAttribute("id"));
				ContentStore.getTrigger().addGateway(gateway);

				gateway.setId(idField.getText().toString());
				gateway.pause();
				SetupDataManager.getInstance().addGateway(gateway);
			}
		}
		else if ("new".equals(getConfig().getMode())) {
			// "new" always adds the imported gateway to the setup, paused, under a freshly
			// generated id.
			gateway.setId(ControlRegistry.getInstance().generateGatewayId(gateway, getConfig().getAttribute("id")));
			gateway.pause();
			SetupDataManager.getInstance().addGateway(gateway);
		}
		else if ("keep".equals(getConfig().getMode())) {
			// The first setup gateway that matches wins. When both are network gateways they need
			// the same XML type plus the same configured IP, or failing that the same MAC; when
			// either side is not a network gateway, the XML type alone decides.
			Gateway match = null;
			for (Gateway g : SetupDataManager.getInstance().getGateways()) {
				if (gateway instanceof NetworkGateway && g instanceof NetworkGateway) {
					NetworkGateway networkCandidate = (NetworkGateway)g;
					if (networkCandidate.getConfiguredIp() != null && networkCandidate.getConfiguredIp().equals(((NetworkGateway)gateway).getConfiguredIp())
							&& gateway.getXmlType().equals(networkCandidate.getXmlType())) {
						match = g;
						break;
					}
					else if (networkCandidate.getMacAddress() != null && networkCandidate.getMacAddress().equals(((NetworkGateway)gateway).getMacAddress())
							&& gateway.getXmlType().equals(networkCandidate.getXmlType())) {
						match = g;
						break;
					}
				}
				else if (gateway.getXmlType().equals(g.getXmlType())) {
					match = g;
					break;
				}
			}
			// On a match the imported gateway takes the existing id. For a Bluesound system, the
			// imported players are added to the matched system instead.
			if (match != null) {
				gateway.setId(match.getGatewayId());
				if (gateway instanceof BluesoundSystem) {
					setup((BluesoundSystem) match);
					gateway.setId(match.getGatewayId());
				}
			}
			else {
				// Without a match the imported gateway is added paused; a Bluesound system also
				// has its worker started and receives the imported players.
				gateway.pause();
				SetupDataManager.getInstance().addGateway(gateway);
				if (gateway instanceof BluesoundSystem) {
					((BluesoundSystem) gateway).startWorker();
					setup((BluesoundSystem) gateway);
				}
			}
		}
		
		// A paused gateway, as the adding branches above leave it, keeps one kind of address when
		// it is a network gateway not fed by "ipid". Example: with storeMacAddress true the
		// configured IP becomes empty and the MAC stays.
		if (gateway.isPaused()) {
			if (gateway instanceof NetworkGateway && getConfig().getAttribute("ipid") == null) {
				if (storeMacAddress) {
					((NetworkGateway)gateway).setConfiguredIp("");
				}
				else {
					((NetworkGateway)gateway).setMacAddress("");
				}
			}
			SetupDataManager.getInstance().addFlags(1);
		}
		// Every install path ends by reporting the final gateway.
		CccReporter.reportDevice(gateway);
	}

	public void createView() {
		// The form is placed below the offset that buildView returns and laid out in three
		// columns.
		int topOffset = buildView();
		form = new FormBuilder(this, 3);
		form.setTopOffset(topOffset);
		form.setTextSize(DisplayScaler.toScaledFloat(18));
		form.setStartOffset(DisplayScaler.scaleValue(20));
		
		// An "ir" scan uses the Existing/New mode section. Otherwise fields are built only for a
		// network gateway in "new" mode, and every other case shows just the base view.
		if ("ir".equals(getConfig().getAttribute("scan"))) {
			createModeSection();
			initGateways();
		}
		else {
			// create
			form.setColumnWidths(new int[] { DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(1), DisplayScaler.scaleValue(1) });
			// create controls
			if (gateway != null) {
				if ("new".equals(getConfig().getMode()) && gateway instanceof NetworkGateway) {
					form.setColumnWidths(new int[] { DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(80) });
					form.newRow();
					gatewayTypeLabel = this.form.addLabel("Gateway Type");
					typeField = this.form.addEditText(FormBuilder.FieldType.noteditable);
					searchButton = this.form.addButton("Search");
					form.newRow();
					idLabel = this.form.addLabel("Gateway ID");
					idField = this.form.addEditText(FormBuilder.FieldType.id);
					form.newRow();
					// With "ipid" set, install copies the address from that gateway, so Search is
					// hidden and no MAC option is offered.
					if (getConfig().getAttribute("ipid") != null) {
						searchButton.setVisibility(View.INVISIBLE);
					}
					else {
						form.setColumnWidths(new int[] { DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(10)});
						storeMacCheckBox = this.form.addCheckBox();
						macLabel = this.form.addLabel("Store with Mac Address (recommended)");
						
						storeMacCheckBox.setOnClickListener(new DebouncedClickListener() {
							
							@Override
							public void onSingleClick(View v) {
								storeMacAddress = storeMacCheckBox.isChecked();
							}
						});
						
						form.newRow();
						form.addVerticalSpace(DisplayScaler.scaleValue(10));
						searchButton.setOnClickListener(new DebouncedClickListener() {
							
							@Override
							public void onSingleClick(View v) {
								Activity activity = IRControlApplication.getCurrentActivity();
								if ("ir".equals(getConfig().getAttribute("scan"))) {
									new GatewayWizard(activity, "Select your IR Transmitter", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(130)) {
										@Override
										public void onConfirm() {
											super.onConfirm();
											selectedGateway = this.getSelectedGateway();
											applySelectedGateway();
				                        }
									}.useAutoDetection();
								}
								else {
									// "scan" names an imported gateway whose class decides which
									// gateways the selector loads; if it is not found, the
									// imported gateway's own class is used.
									Gateway searchedGateway = ContentStore.getTrigger().findGateway(getConfig().getAttribute("scan"));
									if (searchedGateway == null) {
										searchedGateway = gateway;
									}
									GatewaySelectDialog selector = new GatewaySelectDialog(activity, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(130)) {
										@Override
										public void onConfirm() {
											super.onConfirm();
											selectedGateway = this.getSelectedGatewayPrototype();
											applySelectedGateway();
				                        }

									};
									// The dialog is shown first and then filled with gateways of
									// the searched class.
									selector.showDialog();
									selector.loadGateways(searchedGateway.getClass());
									Log.logDebug("Broadcast Scan Gateway Type: " + searchedGateway.getClass().getName(), LogCategory.WIDGET);
								}
							}
						});
					}
					// for manual edit of a gateway	
					form.setColumnWidths(new int[] { DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(1) });
					form.newRow();
					Button editManually = form.addButton("edit");
					form.addLabel("Configure Gateway manually");
					// Clears MAC and IP before opening the editor, so onClose can tell whether the
					// user entered either one; only then are the fields shown and the page marked
					// complete.
					editManually.setOnClickListener(new DebouncedClickListener() {
						
						@Override
						public void onSingleClick(View v) {
							((NetworkGateway)gateway).setMacAddress(null);
							((NetworkGateway)gateway).setConfiguredIp(null);
							Activity activity = IRControlApplication.getCurrentActivity();
							new GatewayEditor() {
								
									@Override
									public void onClose() {
										super.onClose();
										if (!StringUtils.isEmpty(((NetworkGateway)gateway).getMacAddress()) || !StringUtils.isEmpty(((NetworkGateway)gateway).getConfiguredIp())) {
											setGateway(gateway);
											setComplete(true);
										}
								}
							}.show(activity, gateway);
						}
					});
				}
			}

			// Needs a gateway chosen through Search and a non-empty ID that SetupDataManager does
			// not know yet. Manual editing bypasses this by calling setComplete directly.
			this.form.setValidatable(new Validatable() {
				
				@Override
				public boolean isInputValid() {
					boolean wasOk = (selectedGateway != null) && idField.getText().length() > 0;
					if (wasOk) {
						Gateway existingGateway = SetupDataManager.getInstance().findGateway(idField.getText().toString());
						// reject if new gateway with existing Id
						if (existingGateway != null)
						{
							wasOk = false;
						}
					}
					setComplete(wasOk);
					return wasOk;
				}
			});
			form.refresh();
		}
	}
	
	/**
	 * Builds four-column rows: Existing with Select, New with Search, then the hidden detail
	 * fields and a two-line hint. Its listeners keep the two radios mutually exclusive by hand,
	 * and it ends by calling onShow.
	 */
	public void createModeSection() {
		this.form.newRow();
		this.form.setColumnWidths(new int[] { DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(120) , DisplayScaler.scaleValue(50) });
		existingRadio = this.form.addRadioButton();
		this.form.addLabel("Existing");
		selectButton = this.form.addButton("Select");
		form.newRow();
		newRadio = this.form.addRadioButton();
		this.form.addLabel("New");
		searchButton = this.form.addButton("Search");
		form.newRow();
		
		// Switching to Existing drops any selection and hides the details, so a gateway has to be
		// picked again through Select.
		existingRadio.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View v) {
				newRadio.setChecked(false);
				selectButton.setEnabled(true);
				searchButton.setEnabled(false);
				isNewMode = false;
				selectedGateway = null;
				setGateway(null);
			}
		});
		
		selectButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Select has no effect unless Existing is checked.
				if (!existingRadio.isChecked()) {
					return;
				}
				final Activity activity = IRControlApplication.getCurrentActivity();
				GatewayListDialog dialog = new GatewayListDialog(activity, "Select Gatewway", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(140)) {
					
					@Override
					public void onConfirm() {
						super.onConfirm();
						selectedGateway = this.getSelectedValue();
						setGateway(selectedGateway);
					}
				};
				// The list offers only the candidates that initGateways collected; initGateways
				// runs after this method, before any click can happen.
				dialog.setItems(gateways.toArray(new Gateway[gateways.size()]));
				dialog.showDialog();
			}
		});

		newRadio.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Clicking an already unchecked New radio does nothing.
				if (!newRadio.isChecked()) {
					return;
				}
				existingRadio.setChecked(false);
				selectButton.setEnabled(false);
				searchButton.setEnabled(true);
				hintText.setText("");
				hintText.setText("");
				isNewMode = true;
				setGateway(null);
			}
		});
		
		// Search opens the IR wizard with auto-detection; the detected gateway gets an id
		// suggested by the registry before it is shown.
		searchButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();

				new GatewayWizard(activity, "Select your IR Transmitter", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(130)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						selectedGateway = this.getSelectedGateway();
						
						String gatewayId = ControlRegistry.getInstance().suggestGatewayId(selectedGateway);
						selectedGateway.setId(gatewayId);
						setGateway(selectedGateway);
                    }
				}.useAutoDetection();
			}
		});

		// create
		form.setColumnWidths(new int[] { DisplayScaler.scaleValue(160), DisplayScaler.scaleValue(280), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(50) });
		// create controls
		form.newRow();
		gatewayTypeLabel = this.form.addLabel("Gateway Type");
		typeField = this.form.addEditText(FormBuilder.FieldType.noteditable);
		form.newRow();
		idLabel = this.form.addLabel("Gateway ID");
		idField = this.form.addEditText(FormBuilder.FieldType.id);
		form.newRow();
		form.setColumnWidths(new int[] { DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(50) });
		storeMacCheckBox = this.form.addCheckBox();
		macLabel = this.form.addLabel("Store with Mac Address (recommended)");
		
		storeMacCheckBox.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				storeMacAddress = storeMacCheckBox.isChecked();
			}
		});
		
		form.newRow();
		form.addVerticalSpace(DisplayScaler.scaleValue(10));
		
		form.newRow();
		form.addVerticalSpace(DisplayScaler.scaleValue(10));
		form.setColumnWidths(new int[] { DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(1), DisplayScaler.scaleValue(1), DisplayScaler.scaleValue(1) });
		hintText = this.form.addLabel("");
		hintText.setLines(2);
		
		// The details stay hidden until setGateway receives a gateway.
		gatewayTypeLabel.setVisibility(View.INVISIBLE);
		typeField.setVisibility(View.INVISIBLE);
		idLabel.setVisibility(View.INVISIBLE);
		idField.setVisibility(View.INVISIBLE);
		storeMacCheckBox.setVisibility(View.INVISIBLE);
		macLabel.setVisibility(View.INVISIBLE);
		
		onShow();
	}
}
