/*
 * Settings form for an iTach gateway that adds gateway discovery, a connector mode selector, two
 * relay selectors and a test-send button to the network fields. populate fills the mode and relay
 * types from the gateway through restoreSelections. Each isInputValid call first tries to detect
 * the mode, either from a registered gateway matching the entered IP or MAC or by querying the
 * unit on a background thread. It then enables or disables the relay selectors and the test button
 * to suit the selected mode. onConfirm writes the mode back to the gateway, plus both relay
 * choices in relay-sensor mode.
 */
package ch.cec.ircontrol.itach;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.command.IrTestSetupPanel;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class ItachSetupView extends NetworkSettingsView {
	/**
	 * Set while populateRelaySelectors changes selector contents; a nested call during that time
	 * returns at once.
	 */
	private boolean updating = false;
	/**
	 * While null, restoreSelections takes the mode and relay types from its arguments; otherwise
	 * it reads the mode from the spinner.
	 */
	private ConnectorType mode;
	private RelayModeOption relayOneType;
	private RelayModeOption relayTwoType;
	private ComboBox modeSpinner;
	private ComboBox relayOneSelector;
	private ComboBox relayTwoSelector;
	private ItachGateway settings;
	private ShiftButton sendTestButton;

	public ItachSetupView(ItachGateway gatewayToBind) {
		super(gatewayToBind);
		settings = gatewayToBind;
	}

	private void restoreSelections(final ConnectorType connectorType, RelayModeOption relayTypeA, RelayModeOption relayTypeB) {
		// In this branch only null fields are filled, so relay types kept from an earlier call win
		// over the arguments, and the selectors are then rebuilt.
		if (mode == null) {
			if (mode == null)
				mode = connectorType;
			if (relayOneType == null)
				relayOneType = relayTypeA;
			if (relayTwoType == null)
				relayTwoType = relayTypeB;
			populateRelaySelectors();
		} else
			mode = (ConnectorType) modeSpinner.getSelectedItem();

		if (ConnectorType.RELAYSENSOR.equals(mode)) {
			// In relay-sensor mode, DPDT on relay one disables and clears relay two; otherwise a
			// disabled relay two is re-enabled at DISABLED unless the stored relay one type is
			// DPDT.
			if (RelayModeOption.DPDT.equals(relayOneSelector.getSelectedItem())) {
				if (relayTwoSelector.isEnabled()) {
					relayTwoSelector.setEnabled(false);
					relayTwoSelector.setSelectedItem(null);
				}
			} else {
				if (!RelayModeOption.DPDT.equals(relayOneType) && !relayTwoSelector.isEnabled()) {
					relayTwoSelector.setEnabled(true);
					relayTwoSelector.setSelectedItem(RelayModeOption.DISABLED);
				}
			}

			// Any enabled relay selector left without a choice is set to DISABLED, so after this
			// call every enabled selector shows a value.
			if ((relayOneSelector.getSelectedItem() == null) && relayOneSelector.isEnabled()) {
				relayOneSelector.setSelectedItem(RelayModeOption.DISABLED);
			}
			if ((relayTwoSelector.getSelectedItem() == null) && relayTwoSelector.isEnabled()) {
				relayTwoSelector.setSelectedItem(RelayModeOption.DISABLED);
			}
		}
	}

	/**
	 * Builds a temporary gateway from the IP and MAC fields, either of which may be empty; returns
	 * null when both are.
	 */
	private ItachGateway detectNetworkName() {
		if (getMacField().getText().length() > 0 || getIpField().getText().length() > 0) {

			ItachGateway itachTestGw = new ItachGateway();
			if (getIpField().getText().length() > 0)
				itachTestGw.setIp(getIpField().getText().toString());
			if (getMacField().getText().length() > 0)
				itachTestGw.setMacAddress(getMacField().getText().toString());
			return itachTestGw;
		}
		return null;
	}

	private void detectMode() {
		if (getMacField().getText().length() > 0 || getIpField().getText().length() > 0) {
			final ItachGateway probe = detectNetworkName();
			// Search for registered
			for (Gateway gw : ControlRegistry.getInstance().getGatewaysByClass(ItachGateway.class)) {
				// The first registered gateway matching the probe decides: if its link type is
				// known, its settings are restored and detection ends; if not, the search stops
				// and the unit is queried.
				if (probe.matchesGateway(gw)) {
					ItachGateway itach = (ItachGateway) gw;
					// See if gateway has already been probed
					if (itach.getLinkType() != null) {
						restoreSelections(itach.getLinkType(), itach.getRelayA(), itach.getRelayB());
						return; // Found Gateway
					}
					break;
				}
			}

			// The network query runs only while the mode spinner has no selection; it reads the IR
			// mode of 1:1 and the relay types of 1:1 and 1:3, and the result is applied on the UI
			// thread only when a connector type came back.
			if (modeSpinner.getSelectedItem() == null)
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						// If resolveIp returns null, all queries are skipped.
						if (probe != null && probe.resolveIp() != null) {
							GetIrCommand getMode = new GetIrCommand(1, 1);
							probe.executeRequest(getMode);
							final ConnectorType connectorType = getMode.getMode();

							GetRelayCommand getRelaySensorA = new GetRelayCommand(1, 1);
							probe.executeRequest(getRelaySensorA);
							final RelayModeOption relayTypeA = getRelaySensorA.getRelayType();
							GetRelayCommand getRelaySensorB = new GetRelayCommand(1, 3);
							probe.executeRequest(getRelaySensorB);
							final RelayModeOption relayTypeB = getRelaySensorB.getRelayType();

							if (connectorType != null) {
								ThreadPool.executeOnUiThread(new TaskBase() {
									
									@Override
									public void execute() {
										restoreSelections(connectorType, relayTypeA, relayTypeB);
									}
								});
							}
						}
					}
				}, "Itach Mode Detector");

		}

	}

	private void populateRelaySelectors() {
		if (updating)
			return;
		updating = true;
		modeSpinner.setSelectedItem(mode);
		// Relay selectors are refilled only in relay-sensor mode; relay one offers all values and
		// relay two the default modes, but once a type is active either one offers just DISABLED
		// and that type.
		if (ConnectorType.RELAYSENSOR.equals(mode)) {
			// Relay Controlling A
			if (RelayModeOption.DISABLED.equals(relayOneType) || relayOneType == null) {
				relayOneSelector.setInput(RelayModeOption.values());
			} else {
				// Don't allow Disabled option when a mode is active
				relayOneSelector.setInput(new RelayModeOption[] { RelayModeOption.DISABLED, relayOneType });
			}
			relayOneSelector.setSelectedItem(relayOneType);

			// Relay Controlling B
			if (RelayModeOption.DISABLED.equals(relayTwoType) || relayTwoType == null) {
				relayTwoSelector.setInput(RelayModeOption.getDefaultModes());
			} else {
				// Don't allow Disabled option when a mode is active
				relayTwoSelector.setInput(new RelayModeOption[] { RelayModeOption.DISABLED, relayTwoType });
			}
			relayTwoSelector.setSelectedItem(relayTwoType);
		}
		updating = false;
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// The link type is always saved; relay settings are saved only in relay-sensor mode, so
		// other modes leave the gateway's stored relay configuration as it was.
		settings.setLinkType((ConnectorType) modeSpinner.getSelectedItem());
		if (ConnectorType.RELAYSENSOR.equals(modeSpinner.getSelectedItem())) {
			settings.setRelayConfiguration((RelayModeOption) relayOneSelector.getSelectedItem(),
					(RelayModeOption) relayTwoSelector.getSelectedItem());
		}
	}

	@Override
	public void bind(FormBuilder layoutBuilder) {
		super.bind(layoutBuilder);

		// Gateway search button
		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();

				// Search for itach Gateways using the Discovery protocol

				GatewaySelectDialog dlg = new GatewaySelectDialog(activity, 600, 200) {

					@Override
					public void onConfirm() {
						// The chosen host goes into the MAC field and the default port into the
						// port field, and the service type becomes the gateway's device type name.
						DiscoveredDevice gateway = (DiscoveredDevice) getSelectedGateway();
						ItachSetupView.this.getMacField().setText(gateway.getHost());
						ItachSetupView.this.getPortField().setText(Integer.toString(ItachGateway.getDefaultPort()));
						ItachSetupView.this.settings.setDeviceTypeName(gateway.getServiceType());
						super.onConfirm();
					}

					@Override
					public void fillContent(RelativeLayout contentPanel, Object content) {
						super.fillContent(contentPanel, content);

						// Load available Itach gateways
						loadGateways(ItachSetupView.this.settings.getClass());
					}

				};
				dlg.showDialog();
			}
		});

		// Device Mode for Itach IR module
		layoutBuilder.addLabel("Mode");
		modeSpinner = layoutBuilder.addSlider();
		modeSpinner.setInput(ConnectorType.values());

		// Relays
		layoutBuilder.newRow();
		// Saved so the three narrower relay columns apply only to this row; they are restored
		// after the next newRow.
		int[] originalWidth = layoutBuilder.getColumnWidths();
		// Change column widths temporarily
		layoutBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(165), DisplayScaler.scaleValue(145),
				DisplayScaler.scaleValue(150) });

		layoutBuilder.addLabel("Relay configuration");
		relayOneSelector = layoutBuilder.addSlider();
		relayOneSelector.setInput(RelayModeOption.values());
		relayTwoSelector = layoutBuilder.addSlider();
		relayTwoSelector.setInput(RelayModeOption.getDefaultModes());

		// Restore width
		layoutBuilder.newRow();
		layoutBuilder.setColumnWidths(originalWidth);
		
		sendTestButton = new ShiftButton(layoutBuilder.getContainer().getContext());
		sendTestButton.setShiftedText("Send Test", 16);
	  RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
	  relativeParam.setMargins(DisplayScaler.scaleValue(13), layoutBuilder.getTopOffset(), 0, 0);
		sendTestButton.setLayoutParams(relativeParam);
		sendTestButton.setBackgroundResource(R.drawable.setupbutton);
		layoutBuilder.getContainer().addView(sendTestButton);
		sendTestButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				
				// The test uses a temporary gateway with id ITachTest built from the current
				// fields rather than the bound settings; a filled MAC field wins over the IP
				// field, and its IP is looked up through NetworkScanner.
				ItachGateway itachTestGw = new ItachGateway();
				itachTestGw.setId("ITachTest");
				String ip = "";
				if (ItachSetupView.this.getMacField().getText().length() > 0) {
					itachTestGw.setMacAddress(ItachSetupView.this.getMacField().getText().toString());
					// IP unknown try to find it now
					ip = NetworkScanner.getInstance().findIpForMac(ItachSetupView.this.getMacField().getText().toString());
					itachTestGw.setIp(ip);
				} else if (ItachSetupView.this.getIpField().getText().length() > 0) {
					ip = ItachSetupView.this.getIpField().getText().toString();
					itachTestGw.setIp(ip);
				}
				// Falls back to the gateway default port when the port field is empty or not numeric.
				try {
					itachTestGw.setPort(Integer.parseInt(ItachSetupView.this.getPortField().getText().toString()));
				} catch (NumberFormatException e) {
					itachTestGw.setPort(ItachGateway.getDefaultPort());
				}
				itachTestGw.resolveIp();

				Activity activity = IRControlApplication.getCurrentActivity();
				IrTestSetupPanel dlg = new IrTestSetupPanel(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(450));
				dlg.setTitle("Global Cach\u00e9 iTach Test");
				dlg.setGateway(itachTestGw);
				dlg.showDialog();
			}
		});

		layoutBuilder.newRow();
		layoutBuilder.newRow();

		// Runs at the end of bind and replaces any port text set before it with 4998.
		getPortField().setText(Integer.toString(4998));

		addWarningView(layoutBuilder);
	}

	@Override
	public void populate() {
		super.populate();
		// Mode and relay types come from the bound gateway; a null link type leaves mode null, so
		// a later detection can still fill it.
		restoreSelections(settings.getLinkType(), settings.getRelayA(), settings.getRelayB());
		if (settings.hasExtraSettings()) {
			showWarning(settings.getExtraInfo());
		}
	}

	@Override
	public boolean isInputValid() {
		// Detection runs before the mode is read, so a mode restored from a matching registered
		// gateway applies on this call, while a network query result arrives later on the UI
		// thread.
		detectMode();
		ConnectorType connectMode = (ConnectorType) modeSpinner.getSelectedItem();
		if (connectMode != null) {
			switch (connectMode) {
			case IR:
			case IRTRIPORT:
			case IR_BLASTER:
			case IRTRIPORT_BLASTER:
				sendTestButton.setVisibility(View.VISIBLE);
				// Disable selectors for IR links
				relayOneSelector.setEnabled(false);
				relayTwoSelector.setEnabled(false);
				if (relayOneSelector.getSelectedItem() != null)
					relayOneSelector.setSelectedItem(null);
				if (relayTwoSelector.getSelectedItem() != null)
					relayTwoSelector.setSelectedItem(null);
				break;
			case RELAYSENSOR:
				// Relay-sensor mode hides the test button and enables only relay one, leaving
				// relay two's state to restoreSelections; other modes change nothing here.
				sendTestButton.setVisibility(View.INVISIBLE);
				// Enable relay selection for relay links
				relayOneSelector.setEnabled(true);
				break;
			default:
				break;
			}

		}
		return super.isInputValid();
	}
}
