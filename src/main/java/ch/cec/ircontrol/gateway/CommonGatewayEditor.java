/*
 * Settings form for a common gateway: it reuses the network settings view, shows the port field as
 * disabled and accepts input once the address alone is valid.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.controls.FormBuilder;

public class CommonGatewayEditor extends NetworkSettingsView{
	
	public CommonGatewayEditor(NetworkGateway g){
		super(g);
	}
	
	@Override public void bind(FormBuilder dialog){
		super.bind(dialog);
		dialog.setFieldBackground(getPortField(), false);//port->disabled
	}
	
	@Override
	public boolean isInputValid(){
		return super.isAddressValid();
	}

}
