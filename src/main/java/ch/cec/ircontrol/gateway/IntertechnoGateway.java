package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.EditableItem;

import org.w3c.dom.Node;

/**
 * Class representing an Intertechno Gateway device
 */
public class IntertechnoGateway extends UdpGateway {

	public IntertechnoGateway() {	}

	/**
	 * Constructor taking an XML Node containing the gateway configuration parameters
	 * @param gatewaychild XML Node
	 */
	public IntertechnoGateway(Node gatewaychild) {
		super(gatewaychild);
	}
		
   
	/**
	 * Gets the default port number, can be used by gateway detection algorithms
	 * @return port number for Intertechno Gateways
	 */
	public static int getDefaultPort() {
		return 49880;
	}
	
	/**
	 * Gets the type name of the gateway
	 * @return returns the type name to be displayed to the user
	 */
	@Override
	public String getTypeName() {
		return "Intertechno ITGW-433";
	}
	
    /**
     * gets the device icon resource name
     * @return device icon resource name id
     */
    @Override
    public int getIconResource() {
    	return R.drawable.metalic_power;
    }
    
    /**
     * gets the XML type id for the gateway type
     * @return gets the gateway XML type id
     */
    @Override
    public String getXmlType() {
    	return "Intertechno";
    }

	/**
	 * gets the edit screen for the gateway item
	 * @return gateway item edit control
	 */
	@Override
	public EditableItem getEditItem() {
		return new IntertechnoGatewayView(this);
	}
    
}
