/*
 * A setup step for a Broadlink Device2 that adds an IR protocol selector to the inherited form.
 * bind must run first, because it creates the selector that populate, onConfirm, setSelected and
 * getSelectedProtocol use. populate preselects the device's saved protocol, and onConfirm writes
 * the choice back.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceStep;
import ch.cec.ircontrol.setup.SetupDataManager;

public class ProtocolEditor extends UdpDeviceStep
{

	private ComboBox protocolList;

	public ProtocolEditor(Device2 device)
	{
		super(device);
	}

	@Override
	public void onConfirm()
	{
		super.onConfirm();
		// No selection stores an empty string, which headerToXml then leaves out of the XML.
		IrProtocol lang = (IrProtocol) protocolList.getSelectedItem();
		if (lang != null)
			getDevice2().setProtocol(lang.getProtocolName());
		else
			getDevice2().setProtocol("");
	}

	public void setSelected(IrProtocol protocol)
	{
		protocolList.setSelectedItem(protocol);

	}

	@Override
	public void bind(FormBuilder form)
	{
		super.bind(form);
		form.addLabel("IR Protocol");
		protocolList = form.addSlider();
		protocolList.setInput(SetupDataManager.getInstance().getLanguages());
		form.newRow();

	}

	@Override
	public void populate()
	{
		super.populate();
		// Only a non-empty saved protocol that SetupDataManager still knows is preselected;
		// otherwise the selector keeps its default.
		if (getDevice2().getProtocol() != null && getDevice2().getProtocol().length() != 0)
		{

			IrProtocol lang = SetupDataManager.getInstance().getLanguage(getDevice2().getProtocol());
			if (lang != null) protocolList.setSelectedItem(lang);
		}
	}

	@Override
	public ch.cec.ircontrol.device.Device2 createDevice()
	{
		ch.cec.ircontrol.device.Device2 created = createGateway();
		return created;
	}

	@Override
	public UdpDeviceGateway createGateway()
	{
		Device2 dev = new Device2();
		// The new device gets the selection's toString as its protocol, plus the entered id and
		// the callback's gateway id, and is connected before it is returned.
		if (protocolList != null && protocolList.getSelectedItem() != null)
			dev.setProtocol(protocolList.getSelectedItem().toString());
		dev.setId(getIdText());
		dev.setGatewayId(getCallback().getGatewayId());
		dev.connect();
		return dev;
	}

	public Device2 getDevice2()
	{
		return (Device2) super.getDevice();
	}

	public String getSelectedProtocol()
	{
		Object selectedItem = protocolList.getSelectedItem();
		return selectedItem != null ? selectedItem.toString() : null;
	}

	@Override
	public Object getModel()
	{
		return getDevice2();
	}

	@Override
	public ch.cec.ircontrol.device.Device2 getDevice4()
	{
		return getDevice2();
	}

}
