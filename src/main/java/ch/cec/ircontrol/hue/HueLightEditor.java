/*
 * Builds the setup form for a Hue light in one of two modes. In create mode it offers only a
 * search button and a status area. A click asks the gateway to search, then polls the new-lights
 * list in the background until its lastscan value changes, shows the names found and reloads the
 * gateway's devices; lightsFound then decides whether the form can be confirmed. In the other mode
 * the name is editable, while type, model id, software version and manufacturer are read-only.
 * populate() fills these fields from the HueLight, and onConfirm() writes a non-empty name back.
 */
package ch.cec.ircontrol.hue;

import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class HueLightEditor extends DeviceEditor {

	private EditText 	nameField;
	private EditText 	typeField;
	private EditText 	modelIdField;
	private EditText	swVersionField;
	private EditText	manufacturerField;
	private TextView	statusText;

	/**
	 * Set only when a poll sees a new lastscan value; isInputValid() in create mode returns it.
	 */
	private boolean     lightsFound = false;
	public HueLightEditor(Device2 device) {
		super(device);
	}

	@Override
	public void onConfirm() {
		// Create mode has no fields to read, so confirmation skips both the base handling and the
		// name update.
		if (SetupMode.create.equals(getEditState())) {
			return;
		}
		super.onConfirm();
		
		HueLight device = (HueLight) getDevice();
		// An empty name field keeps the device's current name.
		if (nameField.getText() != null && nameField.getText().length() > 0) {
			device.setName(nameField.getText().toString());		
		}
   	}
	
	@Override
	public void bind(final FormBuilder builder) {
		if (SetupMode.create.equals(getEditState())) {
			
			builder.newRow();
			builder.addLabel("Search for new lights");
			ImageButton searchButton = builder.addImageButton();
			searchButton.setEnabled(true);
			
			builder.newRow();
			
			statusText = builder.addLabel("");
			
			statusText.setLines(10);
			// The label's params are cast to RelativeLayout params and widened to fill the parent;
			// top gravity keeps the ten-line text starting at the top.
			LayoutParams layoutParams = (LayoutParams) statusText.getLayoutParams();
			layoutParams.width  = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.MATCH_PARENT;
			statusText.setGravity(Gravity.TOP);
			statusText.setLayoutParams(layoutParams);
			
			searchButton.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View v) {
					// In create mode the callback is taken as the HueGateway; without one, a click
					// does nothing.
					final HueGateway gateway = (HueGateway) getCallback();
					if (gateway != null) {
						
						statusText.setText("Search ...");
						// Network calls and sleeps run on ThreadPool, and each status update is
						// posted to the view's thread, since Android views may be changed only
						// there.
						ThreadPool.execute(new TaskBase() {
							
							@Override
							public void execute() throws InterruptedException {
								final SearchLightsRequest searchRequest = new SearchLightsRequest(gateway);
								gateway.processRequest(searchRequest);
								
								if (searchRequest.getErrorDescription() != null) {
									statusText.post(new Runnable() {
										
										@Override
										public void run() {
											statusText.setText(searchRequest.getErrorDescription());
										}
									});
									return;
								}
								
								GetNewLightsRequest newLightsRequest = new GetNewLightsRequest(gateway);
								gateway.processRequest(newLightsRequest);
								// A failure here ends the task without posting anything, so the
								// status keeps showing "Search ...".
								if (newLightsRequest.getErrorDescription() != null) {
									return;
								}
								
								// The lastscan value read before polling is the baseline; a later
								// different value means the bridge reports a new scan.
								String lastScan = newLightsRequest.getLastScan();
								// 24 polls 5 seconds apart wait about two minutes; if nothing
								// changes in that time, the task ends without a status update.
								for (int i = 0; i < 24; i++) {
									Thread.sleep(5000);
									
									// Leaving the form stops the polling at the next wake-up, up
									// to 5 seconds later.
									if (!builder.getContainer().isShown()) {
										// the editor is not shown anymore
										return;
									}	
									
									GetNewLightsRequest nextRequest = new GetNewLightsRequest(gateway);
									gateway.processRequest(nextRequest);
									if (nextRequest.getErrorDescription() == null &&
										!lastScan.equals(nextRequest.getLastScan())) {
										// new lights found !
										
										lightsFound = true;
										
										// Each object child of the reply is taken as a new light
										// and other children are skipped; lights named A and B
										// give "A, B".
										JsonNode[] children = nextRequest.getConnection().getObject().getChildren();
										String lightNames = "";
										for (JsonNode jsonNode : children) {
											if (jsonNode instanceof JsonObjectNode) {
												if (lightNames.length() > 0) {
													lightNames += ", ";
												}
												lightNames += ((JsonObjectNode) jsonNode).getAttribute("name");
											}
										}
		
										// A changed scan with no object children still leaves
										// lightsFound true.
										if (lightNames.length() == 0) {
											statusText.post(new Runnable() {
												
												@Override
												public void run() {
													statusText.setText("No new lights found.");
													builder.refresh();													
												}
											});
										}
										else {
											// After new lights, the gateway is paused and its
											// devices are reloaded in a further background task,
											// looked up again by gateway id.
											gateway.pause();
											// Copied into a final local so the posted Runnable can
											// read it.
											final String foundNames = lightNames;
											statusText.post(new Runnable() {
												
												@Override
												public void run() {
													statusText.setText("New lights found.\r\n(" + foundNames + ")");
													builder.refresh();
													ThreadPool.execute(new TaskBase() {
														
														@Override
														public void execute() {
															HueGateway gatewayCopy = ControlRegistry.getInstance().findGatewayOfType(gateway.getGatewayId(), HueGateway.class);
															gatewayCopy.refreshDevices();
														}
													}, "Hue Lights Update");
												}
											});
										}
										return;
									}
								}
							}
						}, "Search for new Hue Lights");
					}
				}

			});

			return;
		}
		
		super.bind(builder);

		builder.addLabel("Name");
		nameField = builder.addEditText(FieldType.text);
		builder.setFieldBackground(nameField, true);
		
		builder.newRow();
		builder.addLabel("Type");
		typeField = builder.addEditText(FieldType.text);
		builder.newRow();
		typeField.setEnabled(false);

		builder.addLabel("Model ID");
		modelIdField = builder.addEditText(FieldType.text);
		builder.newRow();
		modelIdField.setEnabled(false);

		builder.addLabel("SW Version");
		swVersionField = builder.addEditText(FieldType.text);
		builder.newRow();
		swVersionField.setEnabled(false);

		builder.addLabel("Manufacturer Name");
		manufacturerField = builder.addEditText(FieldType.text);
		builder.newRow();
		manufacturerField.setEnabled(false);
		
		// no input filter on the id field
		idField.setFilters(new InputFilter[] {});
	}

	@Override
	public void populate() {
		super.populate();
		
		HueLight device = (HueLight) getDevice();
		// Relies on bind() having run outside create mode, because only that path creates these
		// fields.
		typeField.setText(device.getType());
		nameField.setText(device.getName());
		modelIdField.setText(device.getModelId());
		swVersionField.setText(device.getSwVersion());
		manufacturerField.setText(device.getManufacturerName());
	}

	@Override
	public boolean isInputValid() {
		if (SetupMode.create.equals(getEditState())) {
			return lightsFound;
		}

		// Outside create mode an empty name fails before the base checks run.
		if (nameField.getText().length() == 0) {
			return false;
		}
		return super.isInputValid();
	}
	
	@Override
	public Device2 createDevice() {
		return null;
	}
	
	public boolean hasLightsFound() {
		return lightsFound;
	}
	
	@Override
	public String getIdText() {
		// Same "HUE-<gateway>-<id>" shape as HueLight.getGatewayId, with the callback's string
		// form in the gateway position.
		return "HUE-" + getCallback() + "-" +  super.getIdText();		
	}	
}
