/*
 * Shows an event handler as a list row of sender and property, and works out in the constructor
 * which device or gateway the handler listens to. findSource accepts a candidate only if it lists
 * the handler's property, and the result is cached in the field named target. isMatch uses that
 * cached kind to decide whether a device or gateway rename applies to the sender. onDialogClosed
 * forwards to the parent, or opens an EventHandlerDialog for a top-level handler.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.EventHandlerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class EventHandler extends ListItem {
	
	/**
	 * Assigned only in the constructor, so it keeps the source found at that moment. It is null
	 * when no device or gateway lists the property.
	 */
	private PropertyProvider target;
	private ch.cec.ircontrol.event.EventHandler source3;

	public EventHandler(ListItem parent, ch.cec.ircontrol.event.EventHandler eventHandler) {
		super(parent);
		this.source3 = eventHandler;
		this.target = findSource();
	}
	
	/**
	 * Compares the property against each descriptor's description text; a null provider counts as
	 * no match.
	 */
	private boolean hasMember(PropertyProvider source, String property) {
		if (source != null) {
			for (PropertyDescriptor p: source.getProperties()) {
				if (property.equals(p.getDescription())) {
					return true;
				}
			}
		}
		return false;	
	}
	
	private PropertyProvider findSource() {
		// The lookup order is trigger-store device, setup device, trigger-store gateway, then
		// setup gateway. The first candidate that lists the property wins, so a device shadows a
		// gateway with the same id.
		Device2 device = ContentStore.getTrigger().findDevice(source3.getSender());
		if (hasMember(device, source3.getProperty())) {
			return device;
		} else {
			device = SetupDataManager.getInstance().findDevice(source3.getSender());
			if (hasMember(device, source3.getProperty())) {
				return device;
			}
		}
		
		Gateway gateway = ContentStore.getTrigger().findGateway(source3.getSender());
		if (hasMember(gateway, source3.getProperty())) {
			return gateway;
		} else {
			gateway = SetupDataManager.getInstance().findGateway(source3.getSender());
			if (hasMember(gateway, source3.getProperty())) {
				return gateway;
			}
		}
		return null;
	}
	
	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(source3.getSender());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);

		tv = new TextView(parent.getContext());
		tv.setText(source3.getProperty());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		tv.setEllipsize(TextUtils.TruncateAt.START);
		tv.setMaxLines(1);
		
		layout.addView(tv);
		
		addCheckBox(layout);
		
		return layout;
	}	

	@Override
	public String getName() {
		return source3.getSender();
	}

	@Override
	public void onDialogClosed(final DialogActivity.ResultListener listener) {
		if (getParent() != null) {
			getParent().onDialogClosed(listener);
		} else {
			// The dialog's onClosed is extended so the listener receives the underlying handler
			// after the base close logic has run. Before it is shown, the dialog gets a repository
			// combining the trigger store and SetupDataManager.
			EventHandlerDialog dialog = new EventHandlerDialog(null, source3) {
				@Override
				public void onClosed() {
					super.onClosed();
					listener.onResult(source3);
				}
			};
			
			dialog.setService(new CompositeRepository(ContentStore.getTrigger(), SetupDataManager.getInstance()));
			
			dialog.show();
		}
	}

	@Override
	public boolean isMatch(ListItem target, String sourceId, String newId) {
		if (this.target != null) {
			// The rename target's kind must match the cached source kind. For example, a handler
			// whose sender resolved to a device ignores a GatewayEntry rename even when the ids
			// are equal, and with no resolved source nothing is renamed.
			if (this.target instanceof Device2 && target instanceof DeviceItem) {
				if (source3.getSender().equals(sourceId)) {
					source3.setSender(newId);
					return true;
				}
			} else if (this.target instanceof Gateway && target instanceof GatewayEntry) {
				if (source3.getSender().equals(sourceId)) {
					source3.setSender(newId);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int getSortOrder() {
		return 17;
	}

	@Override
	public String getDefaultName() {
		// The default name is the property, while getName returns the sender, so the two usually
		// differ.
		return source3.getProperty();
	}

	@Override
	public DataItem[] getDataItems() {
		return new DataItem[0];
	}
	
	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public ListItem[] getSubItems() {
		return new ListItem[0];
	}
	
	@Override
	public String getType() {
		return "Event Handler";
	}
}
