/*
 * Shows the dialog that adds or edits one gateway. fillContent either binds the form of an
 * existing gateway or offers a type slider, whose GatewayCreateListener builds a new gateway and
 * form through createGatewayForm. GatewayTypeListener passes the form's validity to the OK button.
 * onConfirm commits the form, pauses the model and returns it as the result. gatewayModel and
 * gatewayForm are shared with those listeners, and the current model is also written into the
 * owning GatewayEditor's gateway field.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.gateway.CommonGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayRegistry;
import ch.cec.ircontrol.gateway.GatewayRegistry.GatewayType;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

class EditorDialog extends DialogView
{
	/**
	 * Holds the container of the most recently created type form, so that a later type selection
	 * can remove it before adding its own.
	 */
	private RelativeLayout container;
	/**
	 * Owner that receives the current model in its gateway field and is notified through onClose
	 * after confirmation.
	 */
	final GatewayEditor editor;
	/**
	 * Gateway passed in for editing; null means the dialog adds a new one.
	 */
	final Gateway gateway;
	/**
	 * Gateway currently being edited: either the passed gateway or the one created for the chosen
	 * type. onConfirm and getHelpUrl read it.
	 */
	Gateway gatewayModel;
	EditableItem gatewayForm;
	/**
	 * Edit state applied to an existing gateway's form; null leaves the form's own state
	 * unchanged.
	 */
	final SetupMode mode;

	EditorDialog(GatewayEditor editor, Activity activity, int dialogViewWidth, int dialogViewHeight,
			             int maxWidth, int maxHeight, Gateway gateway, SetupMode mode)
	{
		super(activity, dialogViewWidth, dialogViewHeight,maxWidth,maxHeight);
		this.editor=editor;
		this.gateway=gateway;
		this.mode=mode;
	}


	/**
	 * Replaces any earlier type form with a new container and binds a fresh gateway of the chosen
	 * type in create state. The class is instantiated reflectively, so it needs an accessible
	 * no-argument constructor. Any exception during creation or binding is logged, and null is
	 * returned.
	 */
	EditableItem createGatewayForm(RelativeLayout layout, FormBuilder builder, GatewayType gatewayType)
	{
		EditableItem nwItem = null;
		if (container != null)
		{
			layout.removeView(container);
			container = null;
		}
		RelativeLayout.LayoutParams mlp;
		container = new RelativeLayout(layout.getContext());
		mlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 66-unit top margin places the form below the type row. The builder offset is then
		// reset to 0 because this margin already supplies the gap.
		mlp.topMargin = DisplayScaler.scaleValue(66);
		container.setLayoutParams(mlp);
		layout.addView(container);
		// Points the builder at the new container, so the fields bound below land there instead of
		// in the dialog layout.
		builder.setContainer(container);
		builder.setTopOffset(0);
		try
		{
			nwItem = gatewayType.getType().newInstance().getEditItem();
			nwItem.setEditState(SetupMode.create);
			nwItem.bind(builder);
		}
		catch (Exception e)
		{
			Log.logErrorWithCause("Error while createing Gateway instance ", LogCategory.CORE, e);
			nwItem = null;
		}
		return nwItem;
	}

	/**
	 * Picks the manual page for the current gateway's class. The checks run in order and the first
	 * match wins, so a class that extends another listed class must be tested before it. A null or
	 * unlisted model falls through to the gateways index page. Only the code "de" selects the
	 * German pages; any other code, including null, selects the English ones.
	 */
	@Override
	public String getHelpUrl(String aLangCode)
	{
		if ("de".equals(aLangCode))
		{
			if (gatewayModel instanceof BluesoundSystem)
				return "http://docs.example/handbuch/gateways/bluesound-system/";
			if (gatewayModel instanceof CommonGateway)
				return "http://docs.example/handbuch/gateways/common-network-gateway/";
			if (gatewayModel instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway)
				return "http://docs.example/handbuch/gateways/broadlink-rm-pro/";	
			if (gatewayModel instanceof ChromecastGateway)
				return "http://docs.example/handbuch/gateways/chromecast/";
			if (gatewayModel instanceof HarmonyGateway)
				return "http://docs.example/handbuch/gateways/harmony-gateway/";
			if (gatewayModel instanceof HttpGateway)
				return "http://docs.example/handbuch/gateways/http-gateway/";
			if (gatewayModel instanceof IRBlasterGateway)
				return "http://docs.example/handbuch/gateways/irblaster-gateway/";
			if (gatewayModel instanceof IrDroidGateway)
				return "http://docs.example/handbuch/gateways/irdroid-gateway/";
			if (gatewayModel instanceof IntertechnoGateway)
				return "http://docs.example/handbuch/gateways/intertechno-itgw-433/";
			if (gatewayModel instanceof MyStromBulb)
				return "http://docs.example/handbuch/gateways/mystrom-bulb/";
			if (gatewayModel instanceof MyStromGateway)
				return "http://docs.example/handbuch/gateways/mystrom-gateway/";
			if (gatewayModel instanceof OpenHabGateway)
				return "http://docs.example/handbuch/gateways/openhab/";
			if (gatewayModel instanceof HueGateway)
				return "http://docs.example/handbuch/gateways/philips-hue/";
			if (gatewayModel instanceof SonyIrGateway)
				return "http://docs.example/handbuch/gateways/sony-gateway/";
			if (gatewayModel instanceof UdpGateway)
				return "http://docs.example/handbuch/gateways/udp-gateway/";
			if (gatewayModel instanceof ItachGateway)
				return "http://docs.example/handbuch/gateways/global-cache-itach-gateway/";
			if (gatewayModel instanceof AppleTvGateway)
				return "http://docs.example/handbuch/gateways/apple-tv/";
			if (gatewayModel instanceof TcpGateway)
				return "http://docs.example/handbuch/gateways/tcp-gateway/";
			return "http://docs.example/handbuch/gateways/";
		}
		else
		{
			if (gatewayModel instanceof BluesoundSystem)
				return "http://docs.example/manual/gateways/bluesound-system/";
			if (gatewayModel instanceof CommonGateway)
				return "http://docs.example/manual/gateways/common-network-gateway/";
			if (gatewayModel instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway)
				return "http://docs.example/manual/gateways/broadlink-rm-pro/";	
			if (gatewayModel instanceof ChromecastGateway)
				return "http://docs.example/manual/gateways/chromecast/";
			if (gatewayModel instanceof HarmonyGateway)
				return "http://docs.example/manual/gateways/harmony-gateway/";
			if (gatewayModel instanceof HttpGateway)
				return "http://docs.example/manual/gateways/http-gateway/";
			if (gatewayModel instanceof IRBlasterGateway)
				return "http://docs.example/manual/gateways/irblaster-gateway/";
			if (gatewayModel instanceof IrDroidGateway)
				return "http://docs.example/manual/gateways/irdroid-gateway/";
			if (gatewayModel instanceof IntertechnoGateway)
				return "http://docs.example/manual/gateways/intertechno-itgw-433/";
			if (gatewayModel instanceof MyStromBulb)
				return "http://docs.example/manual/gateways/mystrom-bulb/";
			if (gatewayModel instanceof MyStromGateway)
				return "http://docs.example/manual/gateways/mystrom-gateway/";
			if (gatewayModel instanceof OpenHabGateway)
				return "http://docs.example/manual/gateways/openhab/";
			if (gatewayModel instanceof HueGateway)
				return "http://docs.example/manual/gateways/philips-hue/";
			if (gatewayModel instanceof SonyIrGateway)
				return "http://docs.example/manual/gateways/sony-ir-gateway/";
			if (gatewayModel instanceof UdpGateway)
				return "http://docs.example/manual/gateways/udp-gateway/";
			if (gatewayModel instanceof ItachGateway)
				return "http://docs.example/manual/gateways/global-cache-itach-gateway/";
			if (gatewayModel instanceof AppleTvGateway)
				return "http://docs.example/manual/gateways/apple-tv/";
			if (gatewayModel instanceof TcpGateway)
				return "http://docs.example/manual/gateways/tcp-gateway/";
			return "http://docs.example/manual/gateways/";
		}
	}

	/**
	 * Expects gatewayForm and gatewayModel to be set, which holds once an existing gateway is
	 * bound or a type is chosen. The form is confirmed first, then the model is paused, and the
	 * result is stored before the base confirmation runs. The editor is notified last.
	 */
	@Override
	public void onConfirm()
	{
		gatewayForm.onConfirm();
		gatewayModel.pause();
		setResult(gatewayModel);
		super.onConfirm();
		editor.onClose();
	}


	/**
	 * An existing gateway gets its type name shown read-only and its populated form. A null
	 * gateway gets a slider of the registry types instead, and choosing one builds the form
	 * through GatewayCreateListener.
	 */
	@Override
	public void fillContent(RelativeLayout layout, Object result)
	{
		gatewayModel = gateway;
		setTitle((gateway == null) ? "Add Gateway" : "Edit Gateway");
		FormBuilder builder = new FormBuilder(layout, 3);
		// Three columns: label, input and a narrow trailing column, each scaled from design units.
		builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(165), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(46) });
		// OK stays disabled until GatewayTypeListener receives a valid change from the form.
		getOkButton().setEnabled(false);
		builder.setOnChangeListener(new GatewayTypeListener(this));
		builder.setTopOffset(DisplayScaler.scaleValue(13));
		builder.addLabel("Type of Gateway");
		if (gatewayModel != null)
		{
			gatewayForm = gatewayModel.getEditItem();
			builder.addTextInput(gatewayModel.getTypeName()).setEnabled(false);
			builder.newRow();
			if (mode!=null)
				gatewayForm.setEditState(mode);
			gatewayForm.bind(builder);
			gatewayForm.populate();
			builder.addEditItem(gatewayForm);
			// Publishes the edited gateway so that GatewayEditor.getGateway returns it.
			editor.gateway=gatewayModel;
			// For network settings forms, the button from getHiddenButton is made INVISIBLE, which
			// still reserves its space in the layout.
			if ( gatewayForm instanceof NetworkSettingsView )
			{
				((NetworkSettingsView)gatewayForm).getHiddenButton().setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			ComboBox slider = builder.addSlider();
			slider.setInput(GatewayRegistry.getAvailableTypes());
			slider.addSelectionListener(new GatewayCreateListener(this,builder,layout));
		}
		builder.refresh();
	}

}
