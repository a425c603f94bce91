/*
 * Runs a five-step setup wizard inside a dialog. The steps pick or create an infrared gateway,
 * define or pick a device for it, apply a layout template, bind the template's IR actions to
 * device commands, and finally write a new page. The int field step selects which show…Step method
 * builds the content. The forward and back buttons call nextStep and previousStep, which clear
 * contentLayout, redraw the wizard icon and build the other step from the fields that persist
 * across steps (gateway, device, deviceEditor, selectedTemplate, page). fillContent must run
 * first, since it stores contentLayout and builds step 1. Only the last step registers anything
 * with SetupDataManager, through finishWizard; until then the inner NullStore serves editors and
 * dialogs as a registry that resolves only the wizard's own gateway and device.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.command.SonyCommand;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.RadioButtonView;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageEditor;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.XmlLayoutBuilder;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.page.LayoutTemplateSetup;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wizard dialog to create a new configuration completely new.
 */
public class ConfigWizard extends DialogView {
	/** Variable field control for wizard steps */
	private RelativeLayout contentLayout;
	/** Current step in wizard */
	private int step = 1;
	/** Button to continue to next wizard step	 */
	private Button nextButton;

	// Gateway/Device
	/** Flag indicating the use of the MAC address as unique identifier */
	private boolean storeByMac = true;
	/**
	 * Replaced by every step builder, so it always refers to the form of the step on screen;
	 * setGateway calls applyInputType on it and therefore only works while step 1 is shown.
	 */
	private FormBuilder formBuilder;
	/**
	 * Existing and New radios are kept mutually exclusive by their click listeners, and each also
	 * enables only its own button: Select for existing, Search for new.
	 */
	private RadioButtonView existingRadio;
	private Button selectButton;
	private RadioButtonView newRadio;
	private Button searchButton;
	private EditText gatewayTypeField;
	private EditText gatewayIdField;
	/**
	 * Gateway chosen in step 1, either picked from the filtered list or returned by GatewayWizard;
	 * NullStore hands it out for every gateway lookup, whatever id or type is asked for.
	 */
	private Gateway gateway;
	/**
	 * Filled once, on the first loadGateways call, with the registry gateways of the seven
	 * supported types; it stays null until then and is not re-queried when the user returns to
	 * step 1.
	 */
	private ArrayList<Gateway> gateways;
	/**
	 * True on the New path; it makes gateway ID editable, makes finishWizard register the gateway,
	 * and is the only case in which getGateway returns it.
	 */
	private boolean creatingGateway;
	/**
	 * Device being configured; it is null when useExistingDevice is set until the user picks one
	 * in the chooser, and it is cleared whenever another gateway is chosen.
	 */
	private Device2 device;
	/**
	 * Kept when moving between steps 2 and 3 so the same editor, with its entries, is bound again;
	 * set to null whenever a different gateway is selected so a fresh editor is created for the
	 * new device.
	 */
	private DeviceEditor deviceEditor;
	private CheckableButton storeMacCheck;
	private TextView storeMacLabel;
	private TextView gatewayTypeLabel;
	private TextView gatewayIdLabel;
	private CheckableButton useExistingCheck;
	private TextView useExistingLabel;
	/**
	 * When set, step 2 shows the device chooser instead of the editor, leaving step 1 clears
	 * device, and finishWizard neither saves nor adds the device.
	 */
	private boolean useExistingDevice = false;
	private TextView gatewayHint;
	/**
	 * Exists only after step 2 was built for an iTach gateway; it shows how many codes the
	 * database import added.
	 */
	private TextView importStatus;

	// Template
	private EditText templateField;
	/**
	 * Filled as list rows are created, so a node whose row was not built yet or that is not
	 * populated has no entry and lookups return null.
	 */
	private HashMap<LayoutTemplateSetup.ControlNode, CheckableButton> checkBoxes = new HashMap<LayoutTemplateSetup.ControlNode, CheckableButton>();
	/**
	 * Text views below the list, rewritten by updateCounts, e.g. "12 Actions" and "1 Command".
	 */
	private TextView actionCountView;
	private TextView commandCountView;

	// Page stuff
	private PageDefinition page;
	private PageEditor pageEditor;
	/**
	 * Read by finishWizard to decide between adding a navigation entry on the main page and only
	 * committing Main.xml.
	 */
	private boolean createNavigation = false;

	/**
	 * A new chooser is created for each click on the template button; its callback refers to this
	 * field, so the latest chooser becomes selectedTemplate.
	 */
	private LayoutTemplateSetup templateChooser;
	private TextView deviceHint;
	private ImageButton deviceButton;
	private EditText deviceField;

	private LayoutTemplateSetup.Template chosenTemplate;
	/**
	 * Chooser that produced chosenTemplate; once set, rebuilding step 3 restores name and preview,
	 * and steps 4 and 5 read its device, nodes and widgets.
	 */
	private LayoutTemplateSetup selectedTemplate;

	private ImageView previewImage;

	private TextView orientationLabel;

	private EditText orientationField;

	/**
	 * Constructor.
	 * @param activity Activity owning this dialog.
	 */
	public ConfigWizard(Activity activity, int width,
			int height, int xPos, int yPos) {
		// Size and position are handed unchanged to DialogView; the content itself is built later
		// in fillContent.
		super(activity, width, height, xPos, yPos);
	}

	/**
	 * Places a 120 x 60 scaled button in the bottom-right corner with 20 scaled margins and labels
	 * it "Finish" only when lastPage is true. Clicks call nextStep. Callers keep the returned
	 * button in nextButton so validation listeners and step logic can enable or disable it.
	 */
	private Button addForwardButton(RelativeLayout parent, boolean lastPage) {
		ShiftButton btn = new ShiftButton(parent.getContext());
		btn.setBackgroundResource(R.drawable.setupbutton);
		btn.setShiftedText(lastPage ? "Finish" : "Continue", 16);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		layoutParams.rightMargin = DisplayScaler.scaleValue(20);
		layoutParams.bottomMargin = DisplayScaler.scaleValue(20);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btn.setLayoutParams(layoutParams);
		parent.addView(btn);
		btn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				nextStep();
			}
		});
		return btn;
	}

	/**
	 * Maps the gateway's class to a new, empty device of the matching family; for null or any
	 * other gateway type no branch matches and null is returned. The first matching instanceof
	 * wins, so the order counts only for gateway classes that extend one another.
	 */
	private Device2 createDevice(Gateway gateway) {
		Device2 result = null;
		if (gateway instanceof IRTransGateway) {
			result = new IrTransDevice();

		} else if (gateway instanceof HarmonyGateway) {
			result = new HarmonyDevice();

		} else if (gateway instanceof BroadlinkGateway) {
			result = new BroadlinkDevice();

		} else if (gateway instanceof ItachGateway) {
			result = new GcItachDevice();

		} else if (gateway instanceof IrDroidGateway) {
			result = new IrDroidDevice();

		} else if (gateway instanceof SonyIrGateway) {
			result = new SonyIrDevice();

		} else if (gateway instanceof IRBlasterGateway) {
			result = new IRBlasterDevice();
		}
		return result;
	}

	/**
	 * Builds step 2. The builder and its large title font are set up before the useExistingDevice
	 * branch so the chooser variant continues on the same builder. Otherwise the device's editor
	 * is bound in create mode to a NullStore with the gateway as callback, and nextButton follows
	 * the validation result that the builder reports.
	 */
	private void showGatewayStep(RelativeLayout contentLayout) {
		// Four columns, the first 600 scaled wide and the others 1, so a single label fills the
		// row.
		formBuilder = new FormBuilder(contentLayout, 4);
		formBuilder.addVerticalSpace(10);
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(26));
		formBuilder.setStartOffset(DisplayScaler
				.scaleValue(20));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });

		if(useExistingDevice){ //choose existing device instead of new
			showChooseDeviceStep(contentLayout);
			return;
		}
		
		formBuilder.addLabel("Enter Device Configuration");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		formBuilder
				.addLabel("Enter an ID for the device registration (for example \"cdplayer\" or \"tv\").");
		formBuilder.newRow();

		// Harmony and Sony gateways get a two-line note that the device must exist in the vendor
		// app first, followed by 60 scaled of space.
		if (this.gateway instanceof HarmonyGateway) {
			formBuilder
					.addLabel(
							"To control a device with your Harmony Hub, you have first to configure it in the\nHarmony App.")
					.setLines(2);
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(60));
		} else if (this.gateway instanceof SonyIrGateway) {
			formBuilder
					.addLabel(
							"To control a device with your Sony tablet/smartphone, you have first to configure it in the Sony IR App.")
					.setLines(2);
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(60));
		}

		// Switches to label, field and button columns (165, 300, 66 scaled) for the rows the
		// editor adds in bind.
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(165),
						DisplayScaler
								.scaleValue(300),
						DisplayScaler
								.scaleValue(66) });

		// Requires device to be non-null, which nextStep provides when createDevice matched the
		// gateway; an editor kept from an earlier visit is reused, so its input is not lost.
		if (deviceEditor == null) {
			deviceEditor = device.createEditor();
		}
		deviceEditor.setEditState(SetupMode.create);
		deviceEditor.setDeviceManager(new NullStore());
		deviceEditor.setCallback(gateway);
		deviceEditor.bind(formBuilder);

		// For iTach gateways an extra row lets the user fill the device's command list from a code
		// database before templates are chosen.
		if (gateway instanceof ItachGateway) {
			formBuilder.setColumnWidths(new int[] {
					DisplayScaler
							.scaleValue(600),
					DisplayScaler.scaleValue(1),
					DisplayScaler.scaleValue(1),
					DisplayScaler.scaleValue(1) });
			

			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			TextView instructionLabel = formBuilder.addLabel(
					"You can load your infrared commands from Control Tower Database or " +
							"learn them with your remote control device. " +
							"The learning feature is provided in a later step in the configuration wizard.");
			instructionLabel.setLines(3);
			// These are the params FormBuilder attached to the label; raising their height to 60
			// scaled gives the three lines room.
			RelativeLayout.LayoutParams lp = (LayoutParams) instructionLabel.getLayoutParams();
			lp.height = DisplayScaler.scaleValue(60);
			
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(80));
			formBuilder.setColumnWidths(new int[] {
					DisplayScaler
							.scaleValue(165),
					DisplayScaler.scaleValue(100),
					DisplayScaler.scaleValue(20),
					DisplayScaler.scaleValue(300) });
			formBuilder.addLabel("Control Tower");
			// Start clears the status and opens ControlTowerDialog for the current device; each
			// parsed code is added to that same device object, so step 4 sees the imported
			// commands.
			formBuilder.addButton("Start").setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					importStatus.setText("");
					Activity owner = IRControlApplication.getCurrentActivity();
					ControlTowerDialog controlTower = new ControlTowerDialog(owner, device, DisplayScaler.scaleValue(360), DisplayScaler.scaleValue(40)){
						@Override
						public void onCodesParsed(IrCode[] irCodes) {
							// Codes are parsed on a background thread; the status label is updated
							// through ThreadPool.executeOnUiThread, and each code becomes a command named
							// after its function.
							super.onCodesParsed(irCodes);
							for (IrCode irCode : irCodes) {
								Command command = device.newCommand();
								command.setCommandId(irCode.getFunction());
								// Only SignalBase commands take over the signal data of the code;
								// any other command keeps just the function name as its id.
								if (command instanceof SignalBase) {
									((SignalBase) command).loadFrom(irCode);
								}
								device.addCommand(command);
							}
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									importStatus.setText(Integer.toString(irCodes.length) + " commands imported");
								}
							});
						}
					};
					controlTower.showDialog();
				}
			});
			formBuilder.nextColumn();
			// Empty until an import finishes, then shows e.g. "12 commands imported" for twelve
			// codes.
			importStatus = formBuilder.addLabel("");
		}
		addBackButton(contentLayout);
		
		nextButton = addForwardButton(contentLayout, false);
		// nextButton mirrors every validity result the builder reports for deviceEditor, so
		// Continue is only usable with valid device input.
		formBuilder.setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChange(Validatable source, boolean isValid) {
				nextButton.setEnabled(isValid);
			}
		});
		formBuilder.setValidatable(deviceEditor);

		formBuilder.refresh();
	}

	/**
	 * Variant of step 2 used when an existing device definition is reused; it relies on
	 * formBuilder already prepared by showGatewayStep. The list dialog is restricted to the device
	 * class createDevice yields for the gateway, and Continue stays off until a device is picked.
	 */
	private void showChooseDeviceStep(RelativeLayout contentLayout) {
		formBuilder.addLabel("Choose Device");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		formBuilder.addLabel("Choose a previously registered Device");
		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));
		formBuilder.setColumnWidths(new int[] { DisplayScaler
				.scaleValue(165),
				DisplayScaler.scaleValue(300),
				DisplayScaler.scaleValue(66) });
		formBuilder.addLabel("Device");
		deviceField = formBuilder.addEditText(FieldType.noteditable);
		deviceButton = formBuilder.addImageButton();
		deviceButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				final DeviceListDialog deviceDialog = new DeviceListDialog(
						activity,
						DisplayScaler.scaleValue(450),
						DisplayScaler.scaleValue(140)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						device = getSelectedDevice();
						deviceField.setText(device.getName());
						nextButton.setEnabled(true);
						// An IRBlaster device with zero commands keeps Continue disabled and
						// explains that commands must be registered first, since later steps bind
						// actions to commands.
						if (device instanceof IRBlasterDevice
								&& device.getCommands().length == 0) {
							deviceHint
									.setText("For an IRBlaster Device you have first to register the commands.");
							nextButton.setEnabled(false);
						} else {
							deviceHint.setText("");
						}
					
					}
				};
				// A throwaway instance from createDevice only supplies the class used as the
				// filter for loadDevices.
				deviceDialog.loadDevices(new Class[] { createDevice(gateway)
						.getClass() });
				deviceDialog.showDialog();
			}
		});
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });
		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));
		deviceHint = formBuilder.addLabel("");
		addBackButton(contentLayout);
		nextButton = addForwardButton(contentLayout, false);
		nextButton.setEnabled(false);

		// When this step is rebuilt with a device already chosen, its name is restored and
		// Continue is enabled at once.
		if (device != null){
			deviceField.setText(device.getName());
			nextButton.setEnabled(true);
		}
	}

	/**
	 * Builds step 3, where the user picks a layout template through
	 * LayoutTemplateSetup.chooseTemplate. The callback copies name and orientation into read-only
	 * fields, loads a preview bitmap and enables Continue. selectedTemplate keeps the chooser so a
	 * later rebuild of this step shows the earlier choice.
	 */
	private void showTemplateStep(RelativeLayout contentLayout) {
		formBuilder = new FormBuilder(contentLayout, 4);
		formBuilder.addVerticalSpace(10);
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(26));
		formBuilder.setStartOffset(DisplayScaler
				.scaleValue(20));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });

		formBuilder.addLabel("Select Layout Template");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		formBuilder
				.addLabel("Select your favorite design theme for your control page.");
		formBuilder.newRow();
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(160),
						DisplayScaler
								.scaleValue(300),
						DisplayScaler
								.scaleValue(50),
						DisplayScaler.scaleValue(1) });
		formBuilder.addLabel("Layout Template");
		templateField = formBuilder.addEditText(FieldType.noteditable);
		ImageButton editTemplateButton = formBuilder.addImageButton();
		formBuilder.newRow();

		editTemplateButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				templateChooser = new LayoutTemplateSetup() {
					@Override
					public void onTemplateChanged() {
						super.onTemplateChanged();
						chosenTemplate = getSelectedTemplate();
						// A null template from the chooser leaves every field and the Continue
						// state as they were.
						if (chosenTemplate != null) {
							templateField.setText(chosenTemplate.getName());
							orientationField.setText(chosenTemplate
									.getOrientation() == LayoutTemplateSetup.orientationLandscape ? "landscape"
									: "portrait");
							orientationLabel.setVisibility(View.VISIBLE);
							orientationField.setVisibility(View.VISIBLE);
							nextButton.setEnabled(true);
							selectedTemplate = templateChooser;
							if (selectedTemplate != null) {
								// The path is the files-directory path and the template's image
								// path joined as plain strings; decodeFile returns null for a
								// missing or undecodable file, and then the preview is left
								// unchanged.
								String imagePath = IRControlApplication
										.getInstance().getFilesDirPath()
										+ chosenTemplate.getImagePath();
								Bitmap bm = BitmapFactory
										.decodeFile(imagePath);
								if (bm != null) {
									previewImage.setImageBitmap(bm);
								}
							}
						}
					}
				};
				templateChooser.chooseTemplate();
			}
		});
		orientationLabel = formBuilder.addLabel("Orientation");
		orientationField = formBuilder.addEditText(FieldType.noteditable);
		formBuilder.newRow();
		
		if(selectedTemplate != null){
			templateField.setText(chosenTemplate.getName());
			orientationField.setText(chosenTemplate
					.getOrientation() == LayoutTemplateSetup.orientationLandscape ? "landscape"
					: "portrait");
			orientationLabel.setVisibility(View.VISIBLE);
			orientationField.setVisibility(View.VISIBLE);
			nextButton.setEnabled(true);
		}
		// The orientation label and field start hidden each time the step is built;
		// onTemplateChanged makes them visible.
		orientationLabel.setVisibility(View.INVISIBLE);
		orientationField.setVisibility(View.INVISIBLE);

		// Preview image of 450 x 260 scaled placed below the form at the builder's current top
		// offset plus 10 scaled, drawn from the top-left with aspect ratio kept.
		previewImage = new ImageView(contentLayout.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(450),
				DisplayScaler.scaleValue(260));
		layoutParams.setMargins(DisplayScaler.scaleValue(20),
				formBuilder.getTopOffset() + DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(20));
		previewImage.setScaleType(ImageView.ScaleType.FIT_START);
		previewImage.setLayoutParams(layoutParams);
		contentLayout.addView(previewImage);

		addBackButton(contentLayout);
		nextButton = addForwardButton(contentLayout, false);

		// Continue starts disabled and is switched on only when a template was chosen before.
		nextButton.setEnabled(false);

		if(selectedTemplate != null){
			nextButton.setEnabled(true);
			String imagePath = IRControlApplication
					.getInstance().getFilesDirPath()
					+ chosenTemplate.getImagePath();
			Bitmap bm = BitmapFactory
					.decodeFile(imagePath);
			if (bm != null) {
				previewImage.setImageBitmap(bm);
			}
		}

	}

	/**
	 * Builds step 4, a list with one entry per control node of the selected template and one line
	 * per IR action of that node. Each line shows the bound command id and offers search, which
	 * picks an existing command of the device, and, for editable devices, add, which learns a new
	 * IR code. Every binding marks the node bound, ticks its checkbox and refreshes the counters
	 * below the list.
	 */
	private void showIrCodesStep(RelativeLayout contentLayout) {
		formBuilder = new FormBuilder(contentLayout, 4);
		formBuilder.addVerticalSpace(10);
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(26));
		formBuilder.setStartOffset(DisplayScaler
				.scaleValue(20));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });

		formBuilder.addLabel("Register IR Codes");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		TextView infoLabel = formBuilder.addLabel("");
		String infoText = "";
		// Harmony and Sony gateways only assign commands registered on the device; for other
		// gateways the text mentions learning and depends on whether the device already has
		// commands.
		if (gateway instanceof HarmonyGateway || gateway instanceof SonyIrGateway) {
			infoText = "Assign the commands registered on the device to the actions defined on the page. "
					+ "Assign an appropriate command to each action, if possible.";
		} else if(device.getCommands().length > 0) {
			infoText = "Assign the commands registered on the device to the listed actions or learn IR Codes for the listed actions. "
					+ "Pressing PLUS symbol starts the learning function. Assign an appropriate command to each action, if possible.";
		} else{
			infoText = "Register IR Codes for the listed actions. "
					+ "Pressing PLUS symbol starts the learning function. Assign an appropriate command to each action, if possible.";
		}
		infoLabel.setText(infoText);
		infoLabel.setLines(3);
		RelativeLayout.LayoutParams lp = (LayoutParams) infoLabel.getLayoutParams();
		lp.height = DisplayScaler.scaleValue(70);
		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
		SelectionPanel panel = new SelectionPanel("Controls") {
			
		};
		// createView builds each row by hand; the x offsets 200 and 350 scaled line up with the
		// "Action" and "Command" headers added to the panel further down.
		final SelectableArrayAdapter<LayoutTemplateSetup.ControlNode> adapter = new SelectableArrayAdapter<LayoutTemplateSetup.ControlNode>(
				contentLayout.getContext(), R.drawable.listitem) {
			@Override
			public View createView(int position, ViewGroup parent) {
				final LayoutTemplateSetup.ControlNode node = this
						.getItem(position);
				RelativeLayout layout = new RelativeLayout(parent.getContext());

				TextView titleLabel = new TextView(layout.getContext());
				titleLabel.setText(node.getWidget().getName());
				titleLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
				titleLabel.setTextColor(Color.BLACK);
				LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(DisplayScaler.scaleValue(6),
						DisplayScaler.scaleValue(3), 0, 0);
				titleLabel.setLayoutParams(layoutParams);
				layout.addView(titleLabel);

				TextView subtitleLabel = new TextView(layout.getContext());
				subtitleLabel.setText(node.getWidget().getLabel());
				subtitleLabel.setTextSize(0, DisplayScaler.toScaledFloat(14));
				subtitleLabel.setTextColor(Color.BLACK);
				layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(DisplayScaler.scaleValue(6),
						DisplayScaler.scaleValue(25), 0, 0);
				subtitleLabel.setLayoutParams(layoutParams);
				layout.addView(subtitleLabel);

				// Grows by 50 scaled per IR action, so with the start of 3 scaled the third IR
				// action sits at 103 scaled.
				int actionTop = DisplayScaler.scaleValue(3);

				Action[] actions = node.getWidget().getActions();
				Command[] commands = node.getCommands();

				// one row per IR action, commands are indexed in the order of the IR actions
				int commandIdx = 0;
				for (Action action : actions) {
					if (!(action instanceof IrAction)) {
						continue;
					}
					TextView actionLabel = new TextView(layout.getContext());
					final IrAction irAction = (IrAction) action;
					actionLabel.setText(irAction.getCommand());
					actionLabel.setTextSize(0,
							DisplayScaler.toScaledFloat(16));
					actionLabel.setTextColor(Color.BLACK);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(DisplayScaler.scaleValue(200),
							actionTop, 0, 0);
					actionLabel.setLayoutParams(layoutParams);
					layout.addView(actionLabel);
					// Assumes node.getCommands has an entry for every IR action of the node; a
					// null entry leaves the command label empty and makes the dialogs take the
					// no-existing-command path.
					final Command existing = commands[commandIdx];
					final TextView commandLabel = new TextView(layout.getContext());
					if (commands[commandIdx] != null) {
						commandLabel.setText(commands[commandIdx].getCommandId());
					}				
					commandLabel.setTextSize(0,
							DisplayScaler.toScaledFloat(16));
					commandLabel.setTextColor(Color.BLACK);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(DisplayScaler.scaleValue(350), actionTop,
							0, 0);
					commandLabel.setLayoutParams(layoutParams);
					layout.addView(commandLabel);

					// Search button at 500 scaled, add button at 560 and node checkbox at 620,
					// each 35 x 35 scaled on the same line as its action.
					ShiftImageButton searchButton = new ShiftImageButton(
							layout.getContext());
					searchButton.setImageResource(R.drawable.lupe);
					layoutParams = new RelativeLayout.LayoutParams(
							DisplayScaler.scaleValue(35),
							DisplayScaler.scaleValue(35));
					layoutParams.setMargins(DisplayScaler.scaleValue(500),
							actionTop, 0, 0);
					searchButton.setLayoutParams(layoutParams);
					layout.addView(searchButton);
					searchButton
							.setOnClickListener(new DebouncedClickListener() {
								@Override
								public void onSingleClick(View v) {
									// The template's device, whose name is passed to loadCommands
									// after the dialog is shown.
									Device2 returnDevice = selectedTemplate
											.getDevice();
									Activity currentActivity = IRControlApplication
											.getCurrentActivity();
									final CommandSelectDialog selectDialog = new CommandSelectDialog(
											currentActivity, DisplayScaler
													.scaleValue(400),
											DisplayScaler.scaleValue(133)) {
										@Override
										public void onConfirm() {
											super.onConfirm();
											commandLabel
													.setText(getSelectedCommand()
															.getCommandId());
											// When the node already holds a Command object only
											// its id is changed, so the template keeps referring
											// to the same instance.
											if (existing != null) {
												existing.setCommandId(getSelectedCommand()
														.getCommandId());
											} else {
												Device2 device = selectedTemplate.getDevice();
												if (existing == null
														&& device != null) {
													Command newCommand = device.newCommand();
													newCommand.setCommandId(irAction
																	.getCommand());
												}
											}
											// In every confirm path the node becomes bound, which
											// makes updateCounts and hasAssignedCommands take its
											// commands into account.
											node.setBound(true);
											CheckableButton cb = checkBoxes.get(node);
											if (cb != null) {
												cb.setChecked(true);
											}
											updateCounts();
										}

									};
									// Lookups made by the dialog go to NullStore and so resolve to
									// the wizard's own gateway and device.
									selectDialog.setDeviceStore(new NullStore());
									selectDialog.showDialog();
									selectDialog.loadCommands(returnDevice
											.getName());
								}

							});
					// The add (learn) button exists only when the template's device reports itself
					// editable.
					if (selectedTemplate.getDevice().isEditable()) {
						ShiftImageButton addButton = new ShiftImageButton(layout.getContext());
						addButton.setImageResource(R.drawable.add);
						layoutParams = new RelativeLayout.LayoutParams(
								DisplayScaler.scaleValue(35),
								DisplayScaler.scaleValue(35));
						layoutParams.setMargins(DisplayScaler.scaleValue(560),
								actionTop, 0, 0);
						addButton.setLayoutParams(layoutParams);
						layout.addView(addButton);
						addButton.setOnClickListener(new DebouncedClickListener() {
							@Override
							public void onSingleClick(View v) {
								final Device2 device = selectedTemplate
										.getDevice();
								// The new command takes the action's command name as id before
								// learning; it is added to the device and saved only in onConfirm.
								final Command newCommand = device.newCommand();
								newCommand.setCommandId(irAction.getCommand());
								final LearnDialog addDialog = new LearnDialog() {
									@Override
									public void onConfirm() {
										super.onConfirm();
										device.addCommand(newCommand);
										device.save();
										SetupDataManager.getInstance()
												.addFlags(2);
										commandLabel.setText(newCommand
												.getCommandId());
										if (existing != null) {
											existing.setCommandId(newCommand.getCommandId());
										}
										node.setBound(true);
										CheckableButton cb = checkBoxes
												.get(node);
										if (cb != null) {
											cb.setChecked(true);
										}
										updateCounts();
									}

								};
								// NullStore is the configuration for the learn dialog, so its
								// lookups see only the wizard's gateway and device.
								addDialog.setConfig(new NullStore());
								addDialog.requestLearn();
								addDialog.show(ConfigWizard.this.getActivity(), gateway, device,
										newCommand);
							}
						});
					}

					actionTop += DisplayScaler.scaleValue(50);
					commandIdx++;
				}

				// Only populated nodes get a checkbox; toggling it sets the node's bound flag,
				// which decides whether its commands count and whether step 4 may be left.
				if (node.isPopulated()) {
					CheckableButton checkButton = new CheckableButton(layout.getContext());
					checkButton.setChecked(node.isBound());
					checkButton
							.setOnClickListener(new DebouncedClickListener() {
								@Override
								public void onSingleClick(View v) {
									node.setBound(((CheckableButton) v)
											.isChecked());
									updateCounts();
								}
							});
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
							DisplayScaler.scaleValue(35),
							DisplayScaler.scaleValue(35));
					layoutParams2.setMargins(DisplayScaler.scaleValue(620),
							DisplayScaler.scaleValue(3), 0, 0);
					checkButton.setLayoutParams(layoutParams2);
					layout.addView(checkButton);
					checkBoxes.put(node, checkButton);

				}
				// 50 scaled for the first action plus 50 per further action, e.g. 3 actions give
				// 150 scaled, matching the actionTop spacing.
				int height = DisplayScaler.scaleValue(50);
				if (actions.length > 1) {
					height += (actions.length - 1)
							* DisplayScaler.scaleValue(50);
				}
				layout.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height));

				return layout;
			}
		};
	
		// Panel placed 20 scaled from the left at the form's current top offset, 670 x 500 scaled,
		// then its container margins are adjusted to keep 90 scaled free at the bottom for the
		// buttons and counters.
		panel.buildWithMargins(contentLayout, DisplayScaler.scaleValue(20), 
				formBuilder.getTopOffset(), DisplayScaler.scaleValue(670), 
					DisplayScaler.scaleValue(500), true);
		((RelativeLayout.LayoutParams) panel.getContainer().getLayoutParams()).bottomMargin = DisplayScaler.scaleValue(90); 
		((RelativeLayout.LayoutParams) panel.getContainer().getLayoutParams()).rightMargin = DisplayScaler.scaleValue(20); 
			
		
		panel.hideButtons();
		panel.setItemAdapter(adapter);
		RelativeLayout panelLayout = panel.getContainer(); 
		TextView labelView = new TextView(panelLayout.getContext());
		labelView.setText("Action (Control)");
		labelView.setTextSize(0, DisplayScaler.toScaledFloat(15));
		labelView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(12), 0, 0);
		labelView.setLayoutParams(lp1);
		panelLayout.addView(labelView);

		labelView = new TextView(panelLayout.getContext());
		labelView.setText("Command (Device)");
		labelView.setTextSize(0, DisplayScaler.toScaledFloat(15));
		labelView.setTextColor(Color.WHITE);
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(12), 0, 0);
		labelView.setLayoutParams(lp1);
		panelLayout.addView(labelView);
		
		// The counters are added to contentLayout rather than the panel and pinned to its bottom
		// with a 60 px bottom margin, which is not scaled.
		actionCountView = new TextView(panelLayout.getContext());
		actionCountView.setTextSize(0, DisplayScaler.toScaledFloat(15));
		actionCountView.setTextColor(Color.BLACK);
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(DisplayScaler.scaleValue(220), DisplayScaler.scaleValue(0), 0, 60);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		actionCountView.setLayoutParams(lp1);
		contentLayout.addView(actionCountView);
		
		commandCountView = new TextView(panelLayout.getContext());
		commandCountView.setTextSize(0, DisplayScaler.toScaledFloat(15));
		commandCountView.setTextColor(Color.BLACK);
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(DisplayScaler.scaleValue(370), DisplayScaler.scaleValue(0), 0, 60);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		commandCountView.setLayoutParams(lp1);
		contentLayout.addView(commandCountView);
		
		// Counts are read straight from selectedTemplate's nodes, so they are correct before the
		// adapter holds any rows.
		updateCounts();
		// The adapter is filled in a posted runnable, which runs after the views built in this
		// step have been attached.
		contentLayout.post(new Runnable() {
			@Override
			public void run() {
				adapter.addAll(selectedTemplate.getAllNodes());

			}
		});
		addBackButton(contentLayout);
		nextButton = addForwardButton(contentLayout, false);

	}

	/**
	 * Builds step 5, the last one, where a PageEditor in create mode collects name and file name
	 * of a new page of type Normal. Continue, labelled Finish, stays disabled until the editor
	 * reports valid input.
	 */
	private void showPageStep(RelativeLayout contentLayout) {
		formBuilder = new FormBuilder(contentLayout, 4);
		formBuilder.addVerticalSpace(10);
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(26));
		formBuilder.setStartOffset(DisplayScaler
				.scaleValue(20));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });

		formBuilder.addLabel("Register Page");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		formBuilder
				.addLabel(
						"Enter a name and a filename for your new page. When pressing the finish button, "
								+ "your new layout page will be created."
								+ "It can be modified in the layout editior after.")
				.setLines(2);
		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));
		formBuilder.setColumnWidths(new int[] {
				DisplayScaler
						.scaleValue(133),
				DisplayScaler
						.scaleValue(300)
				});

		// A new PageDefinition is created on each build, so input from an earlier visit of this
		// step is dropped.
		this.page = new PageDefinition();
		page.setType(PageType2.Normal.name());
		pageEditor = new PageEditor(page);
		pageEditor.setEditState(SetupMode.create);
		pageEditor.bind(formBuilder);
		// The page type is fixed to Normal, so its spinner is disabled.
		pageEditor.getTypeSpinner().setEnabled(false);
		formBuilder.setColumnWidths(new int[]{
				DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(500)});
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
		// The navigation option is offered only when initial content exists; it starts checked
		// with createNavigation true, otherwise createNavigation keeps its previous value.
		if(SetupDataManager.getInstance().hasInitialContent()){
			CheckableButton checkBox = formBuilder.addCheckBox();
			formBuilder.addLabel("Create a page navigation on the main page to navigate to your new page?");
			checkBox.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					createNavigation = ((CheckableButton)v).isChecked();
				}
			});
			this.createNavigation = true;
			checkBox.setChecked(true);
		}
		
		formBuilder.setValidatable(pageEditor);
		formBuilder.setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChange(Validatable source, boolean isValid) {
				nextButton.setEnabled(isValid);
			}
		});
		addBackButton(contentLayout);

		nextButton = addForwardButton(contentLayout, true);
		nextButton.setEnabled(false);
		formBuilder.refresh();
	}

	/**
	 * Mirror of addForwardButton in the bottom-left corner; clicks call previousStep.
	 */
	private Button addBackButton(RelativeLayout parent) {
		ShiftButton btn = new ShiftButton(parent.getContext());
		btn.setBackgroundResource(R.drawable.setupbutton);
		btn.setShiftedText("Back", 16);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		layoutParams.leftMargin = DisplayScaler.scaleValue(20);
		layoutParams.bottomMargin = DisplayScaler.scaleValue(20);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btn.setLayoutParams(layoutParams);
		parent.addView(btn);
		btn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				previousStep();
			}
		});
		return btn;
	}
	

	/**
	 * Prepares step 1 from the cached gateway list and the current selection. With exactly one
	 * supported gateway and no New choice, that gateway is preselected. With a selected gateway
	 * the matching radio is checked and setGateway fills the fields; with none, an empty list
	 * forces the New path and hides the reuse option, otherwise Existing is checked and Select is
	 * left for the user.
	 */
	private void loadGateways() {
		if (gateways == null) {
			gateways = new ArrayList<Gateway>();
			Gateway[] allGateways = ControlRegistry.getInstance().getGateways();
			for (Gateway gateway : allGateways) {
				if (gateway instanceof IRTransGateway
						|| gateway instanceof HarmonyGateway
						|| gateway instanceof BroadlinkGateway
						|| gateway instanceof ItachGateway
						|| gateway instanceof IrDroidGateway
						|| gateway instanceof SonyIrGateway
						|| gateway instanceof IRBlasterGateway) {
					gateways.add(gateway);
				}
			}
		}
		// E.g. a registry with one Harmony hub and one unsupported gateway leaves one entry here,
		// so the hub is chosen without a dialog.
		if (!creatingGateway && gateways.size() == 1) {
			gateway = gateways.get(0);
		}
		if (gateway != null) {
			if (creatingGateway) {
				selectButton.setEnabled(false);
				newRadio.setChecked(true);
				// Existing is disabled while creating only when there is nothing to pick from.
				if (gateways.size() == 0) {
					existingRadio.setEnabled(false);
				}
			} else {
				existingRadio.setChecked(true);
				searchButton.setEnabled(false);
			}
			setGateway(gateway);

		} else {
			if (gateways.size() == 0) {
				existingRadio.setEnabled(false);
				selectButton.setEnabled(false);
				newRadio.setChecked(true);
				creatingGateway = true;
				useExistingCheck.setVisibility(View.INVISIBLE);
				useExistingLabel.setVisibility(View.INVISIBLE);
				
			} else {
				existingRadio.setChecked(true);
				searchButton.setEnabled(false);
			}
		}

	}
	
	/**
	 * Fills the device with the commands its gateway already knows. Harmony actions are fetched
	 * and added right away; a Sony device is initialized and its key commands are added on a
	 * worker thread once initialization completes. The gateway casts rely on device and gateway
	 * being of the same family, which createDevice and the filtered device chooser provide.
	 */
	private void loadDeviceCommands(){
		if (device != null){
			if (device instanceof HarmonyDevice) {
				HarmonyGateway hueGateway = (HarmonyGateway) gateway;
				HarmonyDevice hueDevice = (HarmonyDevice) device;
				for (HarmonyCommand hueCommand : hueGateway
						.getDeviceActions(hueDevice,
								hueDevice.getDeviceId())) {
					hueCommand.setRemote(hueDevice);
					hueDevice.addCommand(hueCommand);
				}
			} else if (device instanceof SonyIrDevice){
				final SonyIrDevice sonyDevice = (SonyIrDevice) device;
				sonyDevice.initializeDevice((SonyIrGateway)gateway, sonyDevice.getDeviceName());
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						SonyIrDevice sonyDevice1 = (SonyIrDevice) device;
						// wait until the device is initialized
						for (int i = 30; !sonyDevice1.isInitialized() && i < 100; i++){
							ThreadPool.sleepMillis(200);
						}
						if (sonyDevice1.isInitialized()){
							for (SonyCommand command: sonyDevice1.createKeyCommands()) {
								command.setRemote(sonyDevice1);
								sonyDevice1.addCommand(command);
							}
						} else {
							// When initialization never completes, no commands are added and only
							// a debug log entry is written.
							Log.logDebug("Could not initialze Sony Device", LogCategory.GATEWAYCOMM);
						}
					}
				}, "Sony Commands Loader");
			}
		}
	}
	
	/**
	 * True when at least one bound node has a first command with a non-blank id; only index 0 is
	 * checked, so a node whose first action has no command but whose second does counts as
	 * unassigned.
	 */
	private boolean hasAssignedCommands(){
		boolean result = false;
		LayoutTemplateSetup.ControlNode[] nodes = selectedTemplate.getAllNodes();
		for (LayoutTemplateSetup.ControlNode controlNode : nodes){
			if (controlNode.isBound()){
				Command[] commands = controlNode.getCommands();
				if (commands.length > 0 && !StringUtils.isBlank(commands[0].getCommandId())){
					result =true;
					
				}
			}
		}
		return result;
	}
	
	/**
	 * Every action of every node is counted, bound or not and IR or not; commands count only for
	 * bound nodes and only with a non-blank id. E.g. two bound nodes with ids "power" and "" give
	 * "1 Command".
	 */
	private void updateCounts(){
		LayoutTemplateSetup.ControlNode[] nodes = selectedTemplate.getAllNodes();
		int actionCount = 0;
		int assignedCommandsCount = 0;
		for (LayoutTemplateSetup.ControlNode controlNode : nodes) {
			if (controlNode.isBound()) {
				Command[] commands = controlNode.getCommands();
				for (Command command : commands){
					if(!StringUtils.isBlank(command.getCommandId())){
						assignedCommandsCount++;
					}
				}
			}
			Action[] actions = controlNode.getWidget().getActions();
			actionCount += actions.length;
			
		}
		actionCountView.setText(Integer.toString(actionCount) + " Actions");
		if (assignedCommandsCount == 1){
			commandCountView.setText(Integer.toString(assignedCommandsCount) + " Command");			
		} else {
			commandCountView.setText(Integer.toString(assignedCommandsCount) + " Commands");
		}
	}

	private void nextStep() {
		// Step 4 cannot be left without at least one assigned command; an error dialog is shown
		// and the step stays as it is.
		if (step == 4 && !hasAssignedCommands()) {
			Activity activity = IRControlApplication.getCurrentActivity();
			MessageDialog dialog = new MessageDialog(activity,
					"You first have to assign commands to continue.",
					DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(200),
					DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(240));
			dialog.setTitle("Error");
			dialog.showDialog();
			return;
		}
		// The content is cleared and the wizard icon re-added with the same size and margins as in
		// fillContent.
		contentLayout.removeAllViews();
		ImageView imgWizard = new ImageView(contentLayout.getContext());
		imgWizard.setBackgroundResource(R.drawable.toolswizard);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(70));
		layoutParams.setMargins(0, DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(20), 10);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgWizard.setLayoutParams(layoutParams);
		contentLayout.addView(imgWizard);

		// Each case increments step before building, so getHelpUrl and NullStore already see the
		// new step while it is built.
		switch (step) {
		case 1:
			step++;
			// A fresh device matching the gateway class is created each time step 1 is left, unless
			// an existing device is to be chosen; createDevice returns null for unlisted gateway
			// types, in which case no gateway is set.
			device = useExistingDevice ? null : createDevice(gateway);
			if (device != null ) {
				device.setGatewayId(gateway.getGatewayId());
			}
			showGatewayStep(contentLayout);
			break;

		case 2:
			step++;
			if (deviceEditor != null) {
				// The editor writes its input into the device before loadDeviceCommands adds
				// gateway commands to it.
				deviceEditor.onConfirm();
				loadDeviceCommands();
			}
			showTemplateStep(contentLayout);
			break;

		case 3:
			step++;
			// The template gets the device before onConfirm so that the nodes shown in step 4 can
			// refer to it.
			selectedTemplate.setDevice(device);
			selectedTemplate.onConfirm();
			showIrCodesStep(contentLayout);
			break;

		case 4:
			step++;
			showPageStep(contentLayout);
			break;

		case 5:
			// The page editor writes its input into page before finishWizard stores it; step stays
			// at 5 and the dialog is closed afterwards.
			pageEditor.onConfirm();
			finishWizard();
			this.onConfirm();
			CccReporter.reportCommand(gateway, device, chosenTemplate.getLayoutPath());
			this.close();
			break;
		}
	}

	/**
	 * Rebuilds the previous step without confirming the current one; there is no case 1 because
	 * step 1 shows no Back button. Going back to step 1 reruns loadGateways, which restores the
	 * selection from the cached list and current gateway.
	 */
	private void previousStep() {
		contentLayout.removeAllViews();
		ImageView imgWizard = new ImageView(contentLayout.getContext());
		imgWizard.setBackgroundResource(R.drawable.toolswizard);
		RelativeLayout.LayoutParams r1layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(70));
		r1layoutParams.setMargins(0, DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(20), 10);
		r1layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgWizard.setLayoutParams(r1layoutParams);
		contentLayout.addView(imgWizard);

		switch (step) {
		case 2:
			step--;
			showInfraredStep(contentLayout);
			break;

		case 3:
			step--;
			// The view is rebuilt first and the editor's populate runs afterwards; because
			// showGatewayStep reuses an existing deviceEditor, the same editor instance is bound
			// again.
			showGatewayStep(contentLayout);
			if (deviceEditor != null) {
				deviceEditor.populate();
			}
			break;

		case 4:
			step--;
			showTemplateStep(contentLayout);
			break;

		case 5:
			step--;
			showIrCodesStep(contentLayout);
			break;
		}
	}

	/**
	 * Stores the wizard result in SetupDataManager: a new gateway, a new device, then the page
	 * with its layout, followed by the flag processing and the release of Main.xml and the new
	 * page. Gateways and devices that already existed are not added again.
	 */
	private void finishWizard() {
		SetupDataManager manager = SetupDataManager.getInstance();

		if (creatingGateway) {
			// A new network gateway keeps only one way to be found: storeByMac clears the
			// configured IP, otherwise the MAC address is cleared.
			if (gateway instanceof NetworkGateway) {
				if (storeByMac) {
					((NetworkGateway) gateway).setConfiguredIp(null);
				} else {
					((NetworkGateway) gateway).setMacAddress(null);
				}

			}
			manager.addGateway(gateway);
			CccReporter.reportDevice(gateway);
		}
		if(!useExistingDevice) {
			// Writes the device with the commands bound or learned during steps 2 to 4.
			device.save();
			manager.addDevice(device);
			CccReporter.reportAction(device);
		}
		
		// The template's widgets must be in the page before commit writes it.
		savePage();

		page.commit();
		// With navigation the initial page is added and the widget layout copied for the new page;
		// otherwise only Main.xml is committed.
		if(createNavigation){
			SetupDataManager.getInstance().addInitialPage(false);
			SetupDataManager.getInstance().copyWidgetLayout(page);
		} else {
			SetupDataManager.getInstance().findSetup("Main.xml").commit();
		}
		
		manager.addSetup(page);
		CccReporter.reportView(page);
		manager.addFlags(1);
		manager.addFlags(2);
		manager.addFlags(4);
		manager.processPendingFlags();
		manager.findSetup("Main.xml").destroy();
		page.destroy();
	}

	/**
	 * Transfers the selected template into the page: the template fills the page's XML view, then
	 * its widgets and widget groups go into the page part and the header part separately.
	 */
	private void savePage() {
		WidgetPage widgetPage = page.getPage(PageType.PAGE);
		WidgetPage headerpage = page.getPage(PageType.HEADER);	
		XmlLayoutBuilder pageview = page.getPageView();
		selectedTemplate.getPageXml(pageview);
	
		widgetPage.addWidgets(selectedTemplate.getWidgets(PageType.PAGE));
		widgetPage.assignWidgetGroup(selectedTemplate.getCompositeLayout());
			
		headerpage.addWidgets(selectedTemplate.getWidgets(PageType.HEADER));
		headerpage.assignWidgetGroup(selectedTemplate.getHeaderLayout());
	}

	/**
	 * Shows or hides the gateway fields of step 1 and decides whether Continue is enabled. A null
	 * gateway hides everything and disables Continue. Gateway ID is editable only when creating,
	 * the MAC option appears only for a new network gateway, and reusing a device is offered only
	 * for existing gateways.
	 */
	private void setGateway(Gateway gateway) {
		if (gateway == null) {
			gatewayTypeLabel.setVisibility(View.INVISIBLE);
			gatewayTypeField.setVisibility(View.INVISIBLE);
			gatewayIdLabel.setVisibility(View.INVISIBLE);
			gatewayIdField.setVisibility(View.INVISIBLE);
			storeMacCheck.setVisibility(View.INVISIBLE);
			storeMacLabel.setVisibility(View.INVISIBLE);
			nextButton.setEnabled(false);
		} else {
			gatewayTypeLabel.setVisibility(View.VISIBLE);
			gatewayTypeField.setVisibility(View.VISIBLE);
			gatewayIdLabel.setVisibility(View.VISIBLE);
			gatewayIdField.setVisibility(View.VISIBLE);

			gatewayTypeField.setText(gateway.getTypeName());
			gatewayIdField.setText(gateway.getGatewayId());
			formBuilder
					.applyInputType(
							gatewayIdField,
							creatingGateway ? FieldType.id
									: FieldType.noteditable);
			if (gateway instanceof NetworkGateway && creatingGateway) {
				storeMacCheck.setVisibility(View.VISIBLE);
				storeMacLabel.setVisibility(View.VISIBLE);
				storeMacCheck.setChecked(storeByMac);
			} else {
				storeMacCheck.setVisibility(View.INVISIBLE);
				storeMacLabel.setVisibility(View.INVISIBLE);
			}
			if (creatingGateway) {
				useExistingCheck.setVisibility(View.INVISIBLE);
				useExistingLabel.setVisibility(View.INVISIBLE);
			} else {
				useExistingCheck.setVisibility(View.VISIBLE);
				useExistingLabel.setVisibility(View.VISIBLE);				
			}
			// An IRBlaster gateway can only go on as an existing gateway with an IRBlaster device
			// already registered; then reuse is switched on by itself, otherwise Continue is
			// disabled and the hint explains the manual registration.
			if(gateway instanceof IRBlasterGateway){
				boolean hasIRDevice = false;
				for(Device2 device : SetupDataManager.getInstance().getDevices()){
					if(device instanceof IRBlasterDevice){
						hasIRDevice = true;
						break;
						}
				}
				if((!creatingGateway)&& hasIRDevice){
					nextButton.setEnabled(true);
					useExistingCheck.setChecked(true);
					useExistingDevice = true;
					gatewayHint.setText("");
				} else {
					nextButton.setEnabled(false);
					gatewayHint.setText("You have for register a Gateway and a Device manually, for configuration with an IRBlaster.");
					useExistingCheck.setVisibility(View.INVISIBLE);
					useExistingLabel.setVisibility(View.INVISIBLE);
				}
			} else {
				nextButton.setEnabled(true);
			}
		}
	}
	
	
	/**
	 * Picks the help page for the current step: German pages when language is "de", English pages
	 * for any other value, with one anchor per step 1 to 5 and a general page for any other step.
	 */
	@Override
	public String getHelpUrl(String language){
		if ("de".equals(language)){
			switch (step) {
			case 1:
				return "http://docs.example/handbuch/erste-schritte/konfiguration-wizard";
			case 2:
				return "http://docs.example/handbuch/erste-schritte/konfiguration-wizard#device";
			case 3:
				return "http://docs.example/handbuch/erste-schritte/konfiguration-wizard#template";
			case 4:
				return "http://docs.example/handbuch/erste-schritte/konfiguration-wizard#ircodes";
			case 5:
				return "http://docs.example/handbuch/erste-schritte/konfiguration-wizard#page";
			default:
				return "http://docs.example/handbuch/konfiguration-wizard";
			}
		} else {
			switch (step) {
			case 1:
				return "http://docs.example/manual/first-steps/configuration-wizard";
			case 2:
				return "http://docs.example/manual/first-steps/configuration-wizard#device";
			case 3:
				return "http://docs.example/manual/first-steps/configuration-wizard#template";
			case 4:
				return "http://docs.example/manual/first-steps/configuration-wizard#ircodes";
			case 5:
				return "http://docs.example/manual/first-steps/configuration-wizard#page";
			default:
				return "http://docs.example/manual/configuration-gateway";
			}
		}
	}
	
	/**
	 * Registry stub that only resolves the wizard's current gateway and device.
	 */
	private class NullStore implements Registry {
		@Override
		public void addDevice(Device2 device) {
		}

		@Override
		public void addGateway(Gateway gateway) {
		}

		@Override
		public void onEvent(Macro macro) {
		}

		@Override
		public void addMacroStep(ScheduledMacro action) {
		}

		@Override
		public void addSection(IrProtocol protocol) {
		}

		@Override
		public void addSetup(PageDefinition setup) {
		}

		@Override
		public void addSetupPart(PageFileRef field) {
		}

		/**
		 * While step is 2 any name lookup finds nothing; in every other step the wizard's current
		 * device is returned for any name.
		 */
		@Override
		public Device2 findDevice(String deviceName) {
			if (step != 2) {
				return device;
			}
			return null;
		}

		/**
		 * Returns the wizard's gateway for any id, also when it is null.
		 */
		@Override
		public Gateway findGateway(String gatewayId) {
			return gateway;
		}

		@Override
		public Macro findMacro(String macroName) {
			return null;
		}

		@Override
		public PageDefinition findSetup(String setupName) {
			return null;
		}

		@Override
		public Gateway[] getGateways() {
			return new Gateway[0];
		}

		@Override
		public Gateway[] getGatewaysByDevice(
				Class<? extends Device2> deviceClass) {
			return new Gateway[0];
		}

		/**
		 * Delegates to findDevice; the cast is unchecked, so the caller gets the wizard's device
		 * whatever type it asks for.
		 */
		@Override
		public <T extends Device2> T findDeviceOfType(String name, Class<T> type) {
			return (T) findDevice(name);
		}

		@Override
		public Device2[] getDevices() {
			return new Device2[0];
		}

		@Override
		public Macro[] getMacros() {
			return new Macro[0];
		}

		@Override
		public Bitmap loadBitmap(String path) {
			return null;
		}

		@Override
		public PictureFile[] getSetupActions(PageFileRef field) {
			return new PictureFile[0];
		}

		/**
		 * Returns the wizard's gateway for any name, with the same unchecked cast as
		 * findDeviceOfType.
		 */
		@Override
		public <T extends Gateway> T findGatewayOfType(String name, Class<T> type) {
			return (T) gateway;
		}

		@Override
		public PageFileRef getSetupPart(String field) {
			return null;
		}

		@Override
		public PageDefinition[] getSetups() {
			return new PageDefinition[0];
		}

		@Override
		public PageFileRef[] getSetupParts() {
			return new PageFileRef[0];
		}
	}

	/**
	 * Entry point from DialogView: draws the wizard icon, hides the dialog's OK button because
	 * navigation runs only through the wizard's own buttons, and moves the help button 68 scaled
	 * from the right. It stores contentLayout for nextStep and previousStep and starts again at
	 * step 1.
	 */
	@Override
	public void fillContent(RelativeLayout contentLayout, Object param) {
		setTitle("Configuration Wizard");
		ImageView imgWizard = new ImageView(contentLayout.getContext());
		imgWizard.setBackgroundResource(R.drawable.toolswizard);
		RelativeLayout.LayoutParams r1layoutParams = new RelativeLayout.LayoutParams(
				DisplayScaler
						.scaleValue(70),
				DisplayScaler
						.scaleValue(70));
		r1layoutParams.setMargins(
				0,
				DisplayScaler
						.scaleValue(10),
				DisplayScaler
						.scaleValue(20),
				10);
		r1layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgWizard.setLayoutParams(r1layoutParams);
		contentLayout.addView(imgWizard);

		getOkButton().setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) getHelpButton()
				.getLayoutParams();
		layoutParams.rightMargin = DisplayScaler
				.scaleValue(68);
		this.contentLayout = contentLayout;
		step = 1;
		showInfraredStep(contentLayout);
	}

	/**
	 * Builds step 1: choose an existing gateway through Select or create one through Search, then
	 * show its type and ID and the MAC and reuse options. All detail fields start hidden, and
	 * setGateway reveals them once a gateway is known. loadGateways runs last because it relies on
	 * the radios, buttons and nextButton created here.
	 */
	public void showInfraredStep(RelativeLayout contentLayout) {
		formBuilder = new FormBuilder(contentLayout, 4);
		formBuilder.addVerticalSpace(10);
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(26));
		formBuilder.setStartOffset(DisplayScaler
				.scaleValue(20));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(600),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });

		formBuilder.addLabel("Infrared Transmitter");
		formBuilder.newRow();
		formBuilder.setTextSize(DisplayScaler
				.toScaledFloat(16));
		formBuilder
				.addLabel(
						"Register your infrared transmitter or select a previously registered one.");
		formBuilder.newRow();
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(60),
						DisplayScaler
								.scaleValue(120),
						DisplayScaler
								.scaleValue(120),
				DisplayScaler
				.scaleValue(50)});
		existingRadio = formBuilder.addRadioButton();
		formBuilder.addLabel("Existing");
		selectButton = formBuilder.addButton("Select");
		formBuilder.newRow();
		newRadio = formBuilder.addRadioButton();
		formBuilder.addLabel("New");
		searchButton = formBuilder.addButton("Search");
		formBuilder.newRow();

		// Switching to Existing clears the current gateway display, so Continue stays off until a
		// gateway is picked through Select.
		existingRadio.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				newRadio.setChecked(false);
				selectButton.setEnabled(true);
				searchButton.setEnabled(false);
				creatingGateway = false;
				useExistingCheck.setEnabled(true);
				setGateway(null);
			}
		});

		selectButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Select only acts while Existing is checked.
				if (!existingRadio.isChecked()) {
					return;
				}
				Activity activity = IRControlApplication.getCurrentActivity();
				GatewayListDialog gatewayListDialog = new GatewayListDialog(activity,
						"Select Gatewway",
						DisplayScaler.scaleValue(350),
						DisplayScaler.scaleValue(140)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						// Picking another gateway drops device and editor so step 2 starts with a
						// device matching the new gateway.
						gateway = getSelectedValue();
						setGateway(gateway);
						device = null;
						deviceEditor = null;
					}

				};
				gatewayListDialog.setItems(gateways
						.toArray(new Gateway[gateways.size()]));
				gatewayListDialog.showDialog();
			}
		});

		newRadio.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// New only acts while its radio ends up checked; it hides the reuse option because
				// a new gateway has no devices to reuse.
				if (!newRadio.isChecked()) {
					return;
				}
				existingRadio.setChecked(false);
				selectButton.setEnabled(false);
				searchButton.setEnabled(true);
				useExistingCheck.setEnabled(true);
				gatewayHint.setText("");
				useExistingCheck.setVisibility(View.INVISIBLE);
				useExistingLabel.setVisibility(View.INVISIBLE);
				gatewayHint.setText("");
				creatingGateway = true;
				setGateway(null);
			}
		});

		searchButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				// GatewayWizard detects transmitters on its own; on confirm the found gateway gets
				// an id suggested by the registry before it is shown.
				new GatewayWizard(activity, "Select your IR Transmitter",
						DisplayScaler.scaleValue(350),
						DisplayScaler.scaleValue(130)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						gateway = getSelectedGateway();
						String gatewayId = ControlRegistry.getInstance()
								.suggestGatewayId(gateway);
						gateway.setId(gatewayId);
						setGateway(gateway);
						deviceEditor = null;
						device = null;
					}
				}.useAutoDetection();
			}
		});

		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(200),
						DisplayScaler
								.scaleValue(200),
						DisplayScaler.scaleValue(10),
						DisplayScaler.scaleValue(50) });

		formBuilder.newRow();
		gatewayTypeLabel = formBuilder.addLabel("Gateway Type");
		gatewayTypeField = formBuilder.addEditText(FieldType.noteditable);
		formBuilder.newRow();

		gatewayIdLabel = formBuilder.addLabel("Gateway ID");
		gatewayIdField = formBuilder.addEditText(FieldType.id);
		formBuilder.newRow();
		formBuilder.setColumnWidths(new int[] {
				DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(300),
				DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(50) });

		storeMacCheck = formBuilder.addCheckBox();
		storeMacLabel = formBuilder
				.addLabel("Store with Mac Address (recommended)");
		storeMacCheck.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Read by finishWizard, which keeps either the MAC address or the configured IP of
				// a new network gateway.
				storeByMac = storeMacCheck.isChecked();
			}
		});
		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));

		useExistingCheck = formBuilder.addCheckBox();
		useExistingLabel = formBuilder.addLabel("Use also an exsiting device definition");
		useExistingCheck.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// For an IRBlaster gateway unticking reuse disables Continue and shows a hint,
				// ticking it enables Continue again; for other gateways only the flag changes.
				useExistingDevice = useExistingCheck.isChecked();
				if(gateway instanceof IRBlasterGateway){
					if (!useExistingDevice) {
						nextButton.setEnabled(false);
						gatewayHint.setText("You have to register a Gateway and a Device manually bevor you can configure an IRBlaster.");
					} else {
						nextButton.setEnabled(true);
						gatewayHint.setText("");
					}
				}
				
			}
		});

		formBuilder.newRow();
		formBuilder.addVerticalSpace(DisplayScaler.scaleValue(10));
		formBuilder
				.setColumnWidths(new int[] {
						DisplayScaler
								.scaleValue(550),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1),
						DisplayScaler.scaleValue(1) });
		gatewayHint = formBuilder.addLabel("");
		gatewayHint.setLines(2);
		

		gatewayTypeLabel.setVisibility(View.INVISIBLE);
		gatewayTypeField.setVisibility(View.INVISIBLE);
		gatewayIdLabel.setVisibility(View.INVISIBLE);
		gatewayIdField.setVisibility(View.INVISIBLE);
		storeMacCheck.setVisibility(View.INVISIBLE);
		storeMacLabel.setVisibility(View.INVISIBLE);
		useExistingCheck.setVisibility(View.INVISIBLE);
		useExistingLabel.setVisibility(View.INVISIBLE);
		
		// nextButton must exist before loadGateways, because setGateway enables or disables it.
		nextButton = addForwardButton(contentLayout, false);
		nextButton.setEnabled(false);
		loadGateways();
	}
	
	public Device2 getDevice(){
		return device;
	}
	
	public Gateway getGateway() {
		// Only a gateway created in this wizard is returned; null when an existing one was used.
		return creatingGateway ? gateway : null;
	}
	
	/**
	 * Null until step 5 has been built at least once.
	 */
	public PageDefinition getPage(){
		return page;
	}



}
