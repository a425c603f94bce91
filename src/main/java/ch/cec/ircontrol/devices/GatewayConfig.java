/*
 * Network settings form for a MyStromBulb gateway, with discovery-based filling of address fields.
 * bind shows the base view's hidden button, which opens a dialog listing discovered gateways of
 * the bulb's class. On confirm the dialog fills the MAC field from ARP for the chosen IP and sets
 * the port to the bulb's default. bind also presets the port field to that default.
 */
package ch.cec.ircontrol.devices;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;

public class GatewayConfig extends NetworkSettingsView
    {

        /**
         * The constructor casts the gateway, so this form only accepts a MyStromBulb.
         */
        private MyStromBulb parent;

        public GatewayConfig(NetworkGateway gateway)
            {
                super(gateway);
                parent=(MyStromBulb) gateway;
            }

        @Override
        public void bind(FormBuilder form)
            {
                super.bind(form);
                getHiddenButton().setVisibility(View.VISIBLE);
                getHiddenButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Activity activity=IRControlApplication.getCurrentActivity();
                        GatewaySelectDialog dialog=new GatewaySelectDialog(activity,600,200)
                            {
                                @Override
                                public void onConfirm()
                                    {
                                        DiscoveredDevice gateway=(DiscoveredDevice) getSelectedGateway();
                                        // The discovered device id is used as an IP for the ARP
                                        // lookup of the MAC.
                                        GatewayConfig.this.getMacField().setText(NetworkScanner.getInstance().getMacForIp(gateway.getDeviceId()));
                                        GatewayConfig.this.getPortField().setText(Integer.toString(MyStromBulb.getDefaultPort()));
                                        super.onConfirm();
                                    }

                                @Override
                                public void fillContent(RelativeLayout container, Object data) {
                                    super.fillContent(container,data);
                                    loadGateways(parent.getClass());
                                }
                            };
                        DialogActivity.show(dialog,null);
                    }
                });
                // Presets the port field to the bulb default each time the form is bound.
                getPortField().setText(Integer.toString(MyStromBulb.getDefaultPort()));

            }
    }
