/*
 * Turns a bundled page template into widgets bound to one chosen device. The form from bind lets
 * the user pick a Template from a fixed catalogue and a device. onConfirm then loads the template
 * layout, indexes the device commands by lower-case id and by template alias, and wraps every
 * template widget in a ControlNode that holds the matched command for each action. getPageXml must
 * run next: it reads the target size from the given controller, rescales every node widget in
 * place and sets loaded. Only after that does getWidgets return anything, pointing each IR action
 * at the matched command and the device's gateway id.
 */
package ch.cec.ircontrol.setup.page;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ImagePickerDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Node;

public class LayoutTemplateSetup extends PageObject {
	/**
	 * Orientation codes stored in each Template; filterTemplates compares entries against these
	 * two values only.
	 */
	public static int orientationPortrait = 0;
	public static int orientationLandscape = 1;
	
	/**
	 * Catalogue offered by both template pickers: 27 landscape entries designed for 1920 x 1128,
	 * followed by 12 portrait entries designed for 1200 x 1848. The width given here is the
	 * divisor in scaleToScreen, so it has to match the coordinate space the widgets in that layout
	 * XML use.
	 */
	private Template[] templates = {
			new Template("Black Carbon Amplifier", "int/page/DarkAmplifier.xml", "int/page/DarkAmplifier.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Carbon CD Player", "int/page/DarkCDPlayer.xml", "int/page/DarkCDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Carbon DVD Player", "int/page/DarkDVDPlayer.xml", "int/page/DarkDVDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Carbon TV", "int/page/DarkTV.xml", "int/page/DarkTV.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Magic Amplifier", "int/page/BlackMagicAmplifier.xml", "int/page/BlackMagicAmplifier.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Magic CD Player", "int/page/BlackMagicCDPlayer.xml", "int/page/BlackMagicCDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Magic DVD Player", "int/page/BlackMagicDVDPlayer.xml", "int/page/BlackMagicDVDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Magic TV", "int/page/BlackMagicTV.xml", "int/page/BlackMagicTV.jpg", 1920, 1128, orientationLandscape),
			new Template("Blue Amplifier", "int/page/BlueAmplifier.xml", "int/page/BlueAmplifier.jpg", 1920, 1128, orientationLandscape),
			new Template("Blue CD Player", "int/page/BlueCDPlayer.xml", "int/page/BlueCDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Blue DVD Player", "int/page/BlueDVDPlayer.xml", "int/page/BlueDVDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Blue TV", "int/page/BlueTV.xml", "int/page/BlueTV.jpg", 1920, 1128, orientationLandscape),
			new Template("Metallic Amplifier Device", "int/page/AmplifierDevice.xml", "int/page/AmplifierDevice.jpg", 1920, 1128, orientationLandscape),
			new Template("Metallic CD Player Device", "int/page/CDPlayerDevice.xml", "int/page/CDPlayerDevice.jpg", 1920, 1128, orientationLandscape),
			new Template("Metallic Tuner Device", "int/page/TunerDevice.xml", "int/page/TunerDevice.jpg", 1920, 1128, orientationLandscape),
			new Template("Lilac Amplifier", "int/page/LilacAmp.xml", "int/page/LilacAmp.jpg", 1920, 1128, orientationLandscape),
			new Template("Lilac CD Player", "int/page/LilacCD.xml", "int/page/LilacCD.jpg", 1920, 1128, orientationLandscape),
			new Template("Lilac DVD Player", "int/page/LilacDVD.xml", "int/page/LilacDVD.jpg", 1920, 1128, orientationLandscape),
			new Template("Lilac TV", "int/page/LilacTV.xml", "int/page/LilacTV.jpg", 1920, 1128, orientationLandscape),
			new Template("Ocean Amplifier", "int/page/OceanAmplifier.xml", "int/page/OceanAmplifier.jpg", 1920, 1128, orientationLandscape),
			new Template("Ocean CD Player", "int/page/OceanCDPlayer.xml", "int/page/OceanCDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Ocean DVD Player", "int/page/OceanDVDPlayer.xml", "int/page/OceanDVDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Ocean TV", "int/page/OceanTV.xml", "int/page/OceanTV.jpg", 1920, 1128, orientationLandscape),
			new Template("Simple Amplifier", "int/page/Amplifier.xml", "int/page/Amplifier.jpg", 1920, 1128, orientationLandscape),
			new Template("Simple CD Player", "int/page/CDPlayer.xml", "int/page/CDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Simple DVD Player", "int/page/DVDPlayer.xml", "int/page/DVDPlayer.jpg", 1920, 1128, orientationLandscape),
			new Template("Simple TV", "int/page/TV.xml", "int/page/TV.jpg", 1920, 1128, orientationLandscape),
			new Template("Black Carbon Amplifier", "int/page/DarkAmplifier_portrait.xml", "int/page/DarkAmplifier_portrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Black Carbon CD Player", "int/page/DarkCDPlayer_portrait.xml", "int/page/DarkCDPlayer_portrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Black Carbon DVD Player", "int/page/DarkDVDPlayer_portrait.xml", "int/page/DarkDVDPlayer_portrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Black Carbon TV", "int/page/DarkTV_portrait.xml", "int/page/DarkTV_portrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Fancy Amplifier", "int/page/FancyAmplifierPortrait.xml", "int/page/FancyAmplifierPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Fancy CD Player", "int/page/FancyCDPlayerPortrait.xml", "int/page/FancyCDPlayerPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Fancy DVD Player", "int/page/FancyDVDPlayerPortrait.xml", "int/page/FancyDVDPlayerPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Fancy TV", "int/page/FancyTVPortrait.xml", "int/page/FancyTVPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Simple Amplifier", "int/page/AmplifierPortrait.xml", "int/page/AmplifierPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Simple CD Player", "int/page/CDPlayerPortrait.xml", "int/page/CDPlayerPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Simple DVD Player", "int/page/DVDPlayerPortrait.xml", "int/page/DVDPlayerPortrait.jpg", 1200, 1848, orientationPortrait),
			new Template("Simple TV", "int/page/TVPortrait.xml", "int/page/TVPortrait.jpg", 1200, 1848, orientationPortrait)
		};
	
	/**
	 * Device commands keyed by lower-case command id and also by lower-case alias; cleared and
	 * rebuilt on each onConfirm, and a later command with the same key replaces an earlier one.
	 */
	private HashMap<String, Command> commandsByName = new HashMap<String, Command>();
	/**
	 * Top-level nodes in the order onConfirm adds them, header nodes first and then page nodes;
	 * nodes for the children of composite widgets live inside their parent node, not in this list.
	 */
	private ArrayList<ControlNode> nodes = new ArrayList<ControlNode>();
	/**
	 * Set by getPageXml once scaling is done; until then getWidgets returns an empty array.
	 */
	private boolean loaded = false;

	// maps device command names to the command names used by the templates
	private static HashMap<String, String> keyAliases = new HashMap<String, String>();
	static {
		// Keys are compared with the device command id upper-cased, so a device id spelled "Digit
		// 0" or "digit 0" finds this entry.
		keyAliases.put("DIGIT 0", "number0");
		keyAliases.put("DIGIT 1", "number1");
		keyAliases.put("DIGIT 2", "number2");
		keyAliases.put("DIGIT 3", "number3");
		keyAliases.put("DIGIT 4", "number4");
		keyAliases.put("DIGIT 5", "number5");
		keyAliases.put("DIGIT 6", "number6");
		keyAliases.put("DIGIT 7", "number7");
		keyAliases.put("DIGIT 8", "number8");
		keyAliases.put("DIGIT 9", "number9");

		// Bare digit ids lead to the same template names as the DIGIT forms, so devices using
		// either naming reach the number buttons.
		keyAliases.put("0", "number0");
		keyAliases.put("1", "number1");
		keyAliases.put("2", "number2");
		keyAliases.put("3", "number3");
		keyAliases.put("4", "number4");
		keyAliases.put("5", "number5");
		keyAliases.put("6", "number6");
		keyAliases.put("7", "number7");
		keyAliases.put("8", "number8");
		keyAliases.put("9", "number9");

		keyAliases.put("CURSOR UP", "directionup");
		keyAliases.put("CURSOR LEFT", "directionleft");
		keyAliases.put("CURSOR RIGHT", "directionright");
		keyAliases.put("CURSOR DOWN", "directiondown");
		keyAliases.put("ENTER", "select");
		keyAliases.put("BACK", "return");
		keyAliases.put("FUNCTION BLUE", "blue");
		keyAliases.put("FUNCTION RED", "red");
		keyAliases.put("FUNCTION YELLOW", "yellow");
		keyAliases.put("FUNCTION GREEN", "green");

		keyAliases.put("NEXT", "skipforward");
		keyAliases.put("PREVIOUS", "skipbackward");
		keyAliases.put("REVERSE", "rewind");
		keyAliases.put("FORWARD", "fastforward");

		keyAliases.put("POWER ON", "poweron");
		keyAliases.put("POWER OFF", "poweroff");
		keyAliases.put("power_on", "poweron");
		keyAliases.put("power_off", "poweroff");
		keyAliases.put("POWER TOGGLE", "powertoggle");

		// OPEN/CLOSE and OPEN lead to different template names, so a device with both commands can
		// fill two separate template controls.
		keyAliases.put("OPEN/CLOSE", "open");
		keyAliases.put("OPEN", "eject");
		keyAliases.put("TV TYPE", "tvtype");
		keyAliases.put("MENU HOME", "home");
		keyAliases.put("MENU MAIN", "topmenu");
		keyAliases.put("MENU TOP", "topmenu");
		keyAliases.put("MENU SETUP", "setup");

		// DISPLAY and TV TYPE both lead to tvtype; if a device has both, the one onConfirm reaches
		// later owns the tvtype key.
		keyAliases.put("DISPLAY", "tvtype");

		keyAliases.put("VOLUME UP", "volumeup");
		keyAliases.put("VOLUME DOWN", "volumedown");
		keyAliases.put("VOLUME_UP", "volumeup");
		keyAliases.put("VOLUME_DOWN", "volumedown");

		keyAliases.put("INPUT VIDEO", "inputvideo");
		keyAliases.put("INPUT TUNER", "inputtuner");
		keyAliases.put("INPUT AUX", "inputaux");
		keyAliases.put("INPUT CD", "inputcd");
		keyAliases.put("INPUT DVD", "inputdvd");

		keyAliases.put("CHANNEL DOWN", "channeldown");
		keyAliases.put("CHANNEL UP", "channelup");
		keyAliases.put("TEXT", "teletext");
		keyAliases.put("BAND FM", "fm");
		keyAliases.put("BAND AM", "am");
		keyAliases.put("TUNE UP", "scanup");
		keyAliases.put("TUNE DOWN", "scandown");
		keyAliases.put("PRESET DOWN", "prevpreset");
		keyAliases.put("PRESET UP", "nextpreset");
	}

	/**
	 * Set by either template picker; read by scaleToScreen and onConfirm.
	 */
	private Template selectedTemplate;
	/**
	 * Set by the device dialog or setDevice; its commands feed the lookup and its gateway id is
	 * written into bound actions.
	 */
	private Device2 selectedDevice;

	private EditText templateField;
	private EditText deviceField;
	/**
	 * Composite group of the template, with placement switched to PAGE in onConfirm; exposed
	 * through getCompositeLayout.
	 */
	BackgroundWidget compositeLayout;
	BackgroundWidget headerLayout;

	/**
	 * Target page width taken from the controller in getPageXml; together with the template width
	 * it gives the scale factor.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Multiplies before dividing so integer truncation happens once: with a 1920-wide template and
	 * a 1280 target, 300 becomes 300 * 1280 / 1920 = 200, and 301 also becomes 200. Width alone
	 * sets the factor, so vertical values use the same ratio and the aspect is kept. Needs a
	 * selected template.
	 */
	private int scaleToScreen(int value) {
		return value * this.screenWidth / selectedTemplate.getWidth();
	}
	
	/**
	 * Pairs a template widget with the device commands matched to its actions, and records whether
	 * the widget should be kept when widgets are handed out.
	 */
	public class ControlNode {
		private AbstractWidget widget;
		/**
		 * Parallel to the widget's actions at the time the node is built: slot i holds the command
		 * for action i, or null where action i is not an IR action.
		 */
		private Command[] commands;
		private boolean bound = false;
		private boolean empty = false;
		private ch.cec.ircontrol.setup.PageType pageKind;
		private ControlNode[] children;
		
		public ControlNode(AbstractWidget newWidget, Command[] newCommands, ch.cec.ircontrol.setup.PageType newPageKind) {
			widget = newWidget;
			commands = newCommands;
			pageKind = newPageKind;
			// A node counts as bound as soon as one command has a non-empty id, so a widget is
			// kept if at least one of its IR actions found a command with an id. A widget with no
			// actions at all is marked empty but still bound, so controls without actions are
			// kept.
			if ((newCommands) != null && newCommands.length > 0) { 
				for (Command cmd : newCommands) {
					if ((cmd != null) && (cmd.getCommandId() != null) && (cmd.getCommandId().length() > 0)) {
						bound = true;
					}
				}
			} else {
				this.empty = true;
				this.bound = true;
			}
			
			// Children go through collectNode, so each gets the same command lookup and OpenHAB
			// action replacement as a top-level widget; they are kept in this node only, tagged
			// PAGE, and never added to the outer nodes list.
			if (newWidget instanceof CompositeWidget) {
				AbstractWidget[] childWidgets = ((CompositeWidget)newWidget).getItems();
				ArrayList<ControlNode> children1 = new ArrayList<ControlNode>();
				for (AbstractWidget child : childWidgets) {
					collectNode(child, children1);
				}
				children = children1.toArray(new ControlNode[children1.size()]);
			}
		}
		
		public void setBound(boolean bound) {
			this.bound = bound;
		}

		public boolean isPopulated() {
			return !empty;
		}
		public ch.cec.ircontrol.setup.PageType getPageKind() {
			return pageKind;
		}
		public AbstractWidget getWidget() {
			return widget;
		}
		public Command[] getCommands() {
			return commands;
		}
		public boolean isBound() {
			return bound;
		}
		public ControlNode[] getChildren() {
			return children;
		}
		/**
		 * Depth-first with the parent before its children: a composite with two leaf children
		 * yields [composite, child1, child2].
		 */
		public ControlNode[] flatten() {
			ArrayList<ControlNode> array = new ArrayList<ControlNode>();
			array.add(this);
			if (children != null) {
				for (ControlNode child : children) {
					array.addAll(Arrays.asList(child.flatten()));
				}
			}
			return array.toArray(new ControlNode[array.size()]);
		}
	}

	/**
	 * Builds one PAGE node for a widget. Each IR action's command name is lower-cased and looked
	 * up; a hit stores the device command, a miss stores a new command from the selected device's
	 * createCommand, and non-IR actions leave their slot null.
	 */
	private void collectNode(AbstractWidget widget, ArrayList<ControlNode> nodes) {
		Action[] actions = widget.getActions();
		Command[] commands = new Command[actions.length];
		for (int i = 0; i < actions.length; i++) {
			Action action = actions[i];
			if (action instanceof IrAction) {
				IrAction irAction = (IrAction)action;
				Command alias = commandsByName.get(irAction.getCommand().toLowerCase());				
				if (alias != null)
					commands[i] = alias;
				
				if (alias == null)
					commands[i] = getDevice().createCommand();
			}
		}
	
		// For an OpenHAB device every action, IR or not, is passed to onEvent with a new
		// ValueAction, which then takes its place on the widget. The commands array was built from
		// the old actions, so this step has to stay after the lookup.
		if (selectedDevice instanceof OpenHabDevice) {
			widget.clearActions();
			for (Action action : actions) {
				ValueAction valAction = new ValueAction();
				action.onEvent(valAction);
				widget.addAction(valAction);
			}
		}
		
		ControlNode node = new ControlNode(widget, commands, ch.cec.ircontrol.setup.PageType.PAGE);
		nodes.add(node);
	}
	
	@Override
	public void bind(FormBuilder form) {
		// Builds the two picker rows and the warning text; picking only stores the choices, and
		// nothing is loaded until onConfirm.
		form.addLabel("Layout Template");
		templateField = form.addEditText(FormBuilder.FieldType.noteditable);
		form.setFieldBackground(templateField, true);
		form.setFieldBackground(templateField, true);
		form.addImageButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View view) {
				Activity activity = IRControlApplication.getCurrentActivity();
				// Confirming stores the chosen template and shows its name in the read-only field;
				// items are added after showDialog, in the order filterTemplates gives.
				ImagePickerDialog dialog = new ImagePickerDialog(activity, "Template", DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(180), ImagePickerDialog.isNarrowScreen()) {
					
					@Override
					public void onConfirm() {
						super.onConfirm();
						Template template = (Template)getSelectedValue();
						LayoutTemplateSetup.this.selectedTemplate = template;
						templateField.setText(template.getName());
					}
				};
				dialog.showDialog();
				
				dialog.addItems(filterTemplates());
			}
		});

		form.newRow();
		
		form.addLabel("Device");
		deviceField = form.addEditText(FormBuilder.FieldType.noteditable);
		form.setFieldBackground(deviceField, true);
		form.addImageButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View view) {
				Activity activity = IRControlApplication.getCurrentActivity();

				// The list is limited to the device classes passed to loadDevices below;
				// confirming stores the device and shows its gateway id.
				DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
					
					@Override
					public void onConfirm() {
						super.onConfirm();
						LayoutTemplateSetup.this.selectedDevice = getSelectedDevice();
						deviceField.setText(getSelectedDevice().getGatewayId());
					}
				};
				dialog.showDialog();
				
				dialog.loadDevices(new Class[] {IrTransDevice.class, SonyIrDevice.class, 
						ch.cec.ircontrol.broadlink.BroadlinkDevice.class, HarmonyDevice.class, OpenHabDevice.class, IrDroidDevice.class, 
						IRBlasterDevice.class, GcItachDevice.class});
			}
		});

		form.newRow();
		
		// The warning text is split over four labels, each followed by vertical spacing.
		form.addLabel("All your actual controls on your layout page will be deleted!", DisplayScaler.scaleValue(13), LinearLayout.LayoutParams.WRAP_CONTENT);
		form.addVerticalSpace(DisplayScaler.scaleValue(35));

		form.addLabel("Actions on controls will be matched to the command of your selected", DisplayScaler.scaleValue(13), LinearLayout.LayoutParams.WRAP_CONTENT);
		form.addVerticalSpace(DisplayScaler.scaleValue(20));

		form.addLabel("device if possible. After initialization of the template page, you can", DisplayScaler.scaleValue(13), LinearLayout.LayoutParams.WRAP_CONTENT);
		form.addVerticalSpace(DisplayScaler.scaleValue(20));

		form.addLabel("edit it like any other layout page.", DisplayScaler.scaleValue(13), LinearLayout.LayoutParams.WRAP_CONTENT);
		form.addVerticalSpace(DisplayScaler.scaleValue(20));
	}

	/**
	 * Nothing is read from or written to XML; template and device choices exist only in memory for
	 * this setup.
	 */
	@Override
	public void loadFromXml(Node node) {
		}

	@Override
	public String toXml(String defaultDevice) {
		return null;
	}
	/**
	 * Position is always scaled, while width and height are scaled only when positive, so zero or
	 * negative values pass through unchanged. Text size, image size and padding of the text and
	 * image kinds scale as well, and composites recurse into their items, so one call rescales a
	 * whole widget subtree in place.
	 */
	private void scaleWidget(AbstractWidget widget) {
		widget.setPosX(scaleToScreen(widget.getPosX()));
		widget.setPosY(scaleToScreen(widget.getPosY()));
		if (widget.getWidth() > 0)
			widget.setWidth(scaleToScreen(widget.getWidth()));
			
		if (widget.getHeight() > 0)
			widget.setHeight(scaleToScreen(widget.getHeight()));

		if (widget instanceof TextButtonWidget) {
			TextButtonWidget textWidget = (TextButtonWidget)widget;
			textWidget.setTextSize(scaleToScreen(textWidget.getTextSize()));
		}
			
		if (widget instanceof TextWidget) {
			TextWidget textWidget = (TextWidget)widget;
			textWidget.setTextSize(scaleToScreen(textWidget.getTextSize()));
		}
			
		if (widget instanceof ImageButtonWidget) {
			ImageButtonWidget imageWidget = (ImageButtonWidget)widget;
			imageWidget.setTextSize(scaleToScreen(imageWidget.getTextSize()));
			imageWidget.setImageWidth(scaleToScreen(imageWidget.getImageWidth()));
			imageWidget.setImageHeight(scaleToScreen(imageWidget.getImageHeight()));
			imageWidget.setImagePadding(scaleToScreen(imageWidget.getImagePadding()));
		}

		if (widget instanceof CompositeWidget) {
			scaleGroup((CompositeWidget)widget);
		}
	}

	/**
	 * Sets the device without the dialog; onConfirm and getWidgets read it.
	 */
	public void setDevice(Device2 selectedDevice) {
        this.selectedDevice = selectedDevice;
	}

	/**
	 * Scales each direct item; deeper composites are reached through scaleWidget's own recursion.
	 */
	private void scaleGroup(CompositeWidget group) {
		for (AbstractWidget widget : group.getItems()) {
			scaleWidget(widget);
		}

	}

	/**
	 * Read-only description of one catalogue entry; toString returns the name, so anything that
	 * lists it through toString shows the name.
	 */
	public class Template {
		private String imagePath;
		private int orientation;
		private String name;
		@Override
		public String toString() {
			return name;
		}
		private String layoutPath;
		private int height;
		private int width;
		public String getName() {
			return name;
		}
		public String getLayoutPath() {
			return layoutPath;
		}
		public int getWidth() {
			return width;
		}
		public int getOrientation() {
			return orientation;
		}
		public Template(String newName, String newLayoutPath, String newImagePath, int newWidth, int newHeight, int newOrientation) {
			this.name = newName;
			this.layoutPath = newLayoutPath;
			this.imagePath = newImagePath;
			this.height = newHeight;
			this.width = newWidth;
			this.orientation = newOrientation;
		}
		public String getImagePath() {
			return imagePath;
		}

	}
	
	// on portrait screens the portrait templates are listed first
	private Template[] filterTemplates() {
		// A new array of equal length is filled by two passes that keep catalogue order within
		// each orientation: with 12 portrait and 27 landscape entries, slots 0 to 11 get the
		// portrait ones and 12 to 38 the landscape ones. Every slot is filled only because each
		// entry carries one of the two orientation codes.
		Template[] templates = new Template[this.templates.length];
		if (DisplayScaler.isPortrait()) {
			int i1 = 0;
			for (int i = 0; i < this.templates.length; i++) {
				if (this.templates[i].orientation == orientationPortrait) {
					templates[i1] = this.templates[i];
					i1++;
				}
			}
			for (int i = 0; i < this.templates.length; i++) {
				if (this.templates[i].orientation == orientationLandscape) {
					templates[i1] = this.templates[i];
					i1++;
				}
			}
			return templates;
		} else {
			// On a landscape screen the catalogue array itself is returned, so landscape entries
			// come first.
			return this.templates;
		}
	}
	
	/**
	 * Edit mode, populate and the model play no part in this page: the setter and populate do
	 * nothing and both getters return null.
	 */
	@Override
	public void setEditState(SetupMode mode) {
	}

	@Override
	public void populate() {
		
	}

	@Override
	public SetupMode getEditState() {
		return null;
	}

	@Override
	public String getPageXml(PageController controller) {
		// Needs onConfirm first; otherwise nodes is empty and nothing is scaled.
		this.screenWidth = controller.getBaseSize().getSourceWidth();
		this.screenHeight = controller.getBaseSize().getSourceHeight();
		// scale the template controls to the target page size
		for (ControlNode node : nodes) {
			// Scales each top-level widget in place from template coordinates to the target width;
			// composites carry their children along. Scaling happens again on every call.
			scaleWidget(node.getWidget());
		}
		
		loaded = true;
		return null;
	}

	@Override
	public Object getModel() {
		return null;
	}
	
	/**
	 * Walks a composite's child nodes. A bound child gets its IR actions pointed at its matched
	 * command id and the device's gateway id, then its own children are handled. An unbound
	 * child's widget is removed from the parent composite. The loop runs over the node's children
	 * array, not the group's items, so removals do not disturb it.
	 */
	private void bindChildren(ControlNode node) {
		if (node.getChildren() == null)
			return;
		
		for (ControlNode child : node.getChildren()) {
			AbstractWidget widget = child.getWidget();
			if (child.isBound()) {
				Action[] actions = widget.getActions();
				Command[] nodeCommands = child.getCommands();
				for (int i = 0; i < actions.length; i++) {
					Action action = actions[i];
					// Index i pairs action and command, relying on the widget's actions keeping
					// the order and length they had when the node was built.
					if (action instanceof IrAction && nodeCommands[i] != null) {
						IrAction irAction = (IrAction)action;
						irAction.setCommand(nodeCommands[i].getCommandId());
						irAction.setDevice(selectedDevice.getGatewayId());
					}
				}
				bindChildren(child);
			} else {
				CompositeWidget group = (CompositeWidget)node.getWidget();
				group.removeItem(widget);
			}
		}
	}
	
	/**
	 * Returns the bound top-level widgets of the requested kind after binding their IR actions and
	 * pruning unbound children. Binding changes the action objects on those widgets, so each call
	 * writes the same values into them again.
	 */
	public AbstractWidget[] getWidgets(ch.cec.ircontrol.setup.PageType pageKind) {
		if (!this.loaded)
			return new AbstractWidget[] {};
		
		ArrayList<AbstractWidget> widgets = new ArrayList<AbstractWidget>();
		for (ControlNode node : nodes) {
			if (node.isBound() && node.getPageKind().equals(pageKind)) {
				Action[] actions = node.getWidget().getActions();
				Command[] nodeCommands = node.getCommands();
				for (int i = 0; i < actions.length; i++) {
					Action action = actions[i];
					// Null slots mark non-IR actions; placeholder commands from createCommand are
					// written too, with whatever id they hold.
					if (action instanceof IrAction && nodeCommands[i] != null) {
						IrAction irAction = (IrAction)action;
						irAction.setCommand(nodeCommands[i].getCommandId());
						irAction.setDevice(selectedDevice.getGatewayId());
					}
				}
				widgets.add(node.getWidget());
				if (node.getWidget() instanceof CompositeWidget) {
					bindChildren(node);
				}
			}
		}
		return widgets.toArray(new AbstractWidget[widgets.size()]);
	}
	
	@Override
	public void onConfirm() {
		// Both collections are rebuilt from scratch, so confirming again with another template or
		// device leaves no earlier nodes or keys behind.
		commandsByName.clear();
		nodes.clear();
		Activity activity = IRControlApplication.getCurrentActivity();
		RelativeLayout panel = new RelativeLayout(activity);
		// The first controller builds the template into a throwaway panel; its composite group
		// becomes compositeLayout and its widgets become the PAGE nodes at the end.
		PageController temp = new PageController(selectedTemplate.getLayoutPath());
		temp.buildGroup(temp.getBaseSize(), panel, ch.cec.ircontrol.setup.PageType.ELEMENT);
		compositeLayout = temp.getGroup(ch.cec.ircontrol.setup.PageType.COMPOSITE);
		compositeLayout.setPlacement(ch.cec.ircontrol.setup.PageType.PAGE);

		// A second controller over the same layout path has its widgets removed before the header
		// fragment is built into a separate panel; that gives headerLayout and the widgets used
		// for the HEADER nodes below.
		PageController temp3 = new PageController(selectedTemplate.getLayoutPath());
		temp3.buildGroup(temp3.getBaseSize(), panel, ch.cec.ircontrol.setup.PageType.ELEMENT);
		for (AbstractWidget widget : temp3.getWidgets()) {
			temp3.removeWidget(widget);
		}
		
		RelativeLayout panelWrap = new RelativeLayout(activity);
		temp3.buildFragment(ch.cec.ircontrol.setup.PageType.HEADER, panelWrap);
		headerLayout = temp3.getGroup(ch.cec.ircontrol.setup.PageType.HEADER);
		
		AbstractWidget widgets[] = temp.getWidgets();
		
		// Each device command is indexed under its own lower-case id and, when keyAliases knows
		// its upper-cased id, under the alias too: a command "Cursor Up" is stored as "cursor up"
		// and "directionup", so a template action named "directionUp" finds it. This has to run
		// before the node loops, which do the lookups.
		for (Command command : selectedDevice.getCommands()) {
			commandsByName.put(command.getCommandId().toLowerCase(), command);
			String code = keyAliases.get(command.getCommandId().toUpperCase());
			if (code != null) {
				commandsByName.put(code.toLowerCase(), command);
			}
		}

		// Same matching and OpenHAB replacement as collectNode, but these nodes are tagged HEADER;
		// children of composites among them still go through collectNode inside ControlNode.
		for (AbstractWidget widget : temp3.getWidgets()) {
			Action[] actions = widget.getActions();
			Command[] commands = new Command[actions.length];
			for (int i = 0; i < actions.length; i++) {
				Action action = actions[i];
				if (action instanceof IrAction) {
					IrAction irAction = (IrAction)action;
					Command alias = commandsByName.get(irAction.getCommand().toLowerCase());				
					if (alias != null)
						commands[i] = alias;
					
					if (alias == null)
						commands[i] = getDevice().createCommand();
				}
			}
		
			if (selectedDevice instanceof OpenHabDevice) {
				widget.clearActions();
				for (Action action : actions) {
					ValueAction valAction = new ValueAction();
					action.onEvent(valAction);
					widget.addAction(valAction);
				}
			}
			ControlNode node = new ControlNode(widget, commands, ch.cec.ircontrol.setup.PageType.HEADER);
			nodes.add(node);
		}

		// Page widgets come last, so nodes lists header nodes before page nodes.
		for (AbstractWidget widget : widgets) {
			collectNode(widget, nodes);
		}		
	}

	@Override
	public boolean isInputValid() {
		// onConfirm reads both values without null checks, so both pickers need a value first.
		return selectedTemplate != null && selectedDevice != null;
	}

	public Device2 getDevice() {
		return selectedDevice;
	}

	public BackgroundWidget getCompositeLayout() {
		return compositeLayout;
	}

	public BackgroundWidget getHeaderLayout() {
		return headerLayout;
	}

	/**
	 * Empty hook called after chooseTemplate's dialog is confirmed; a subclass can override it to
	 * react to the new template.
	 */
	public void onTemplateChanged() {
		
	}

	/**
	 * Same picker as the form's template button, but it updates no text field and calls
	 * onTemplateChanged instead.
	 */
	public void chooseTemplate() {
		Activity activity = IRControlApplication.getCurrentActivity();
		ImagePickerDialog dialog = new ImagePickerDialog(activity, "Template", DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(180), ImagePickerDialog.isNarrowScreen()) {
			
			@Override
			public void onConfirm() {
				super.onConfirm();
				Template template = (Template)getSelectedValue();
				LayoutTemplateSetup.this.selectedTemplate = template;
				LayoutTemplateSetup.this.onTemplateChanged();
			}
		};
		dialog.showDialog();
		dialog.addItems(filterTemplates());
	}

	public Template getSelectedTemplate() {
		return selectedTemplate;
	}
	/**
	 * Every node from the last onConfirm, header and page alike, with each composite followed by
	 * its descendants in depth-first order.
	 */
	public ControlNode[] getAllNodes() {
		ArrayList<ControlNode> list = new ArrayList<ControlNode>();
		for (ControlNode node : nodes) {
			list.addAll(Arrays.asList(node.flatten()));
		}
		return list.toArray(new ControlNode[list.size()]);
	}
}
