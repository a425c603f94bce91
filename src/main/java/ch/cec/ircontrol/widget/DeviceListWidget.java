/*
 * Shows a selectable list of devices in one of two modes: the players of a Bluesound system when a
 * system id is configured, otherwise the devices of a Philips Hue gateway. attach looks up the
 * gateway in ControlRegistry, starts loadSyncState and then builds a SelectionPanel. The panel's
 * adapter draws each row in code. Picking a Bluesound player makes it the working gateway on a
 * pool thread and fires a "refresh" event, while picking a Hue device sends it a "select" command.
 * onEvent keeps a per-player sync state map and reloads or redraws the list when players connect,
 * the system initializes or refresh events arrive. Configuration is read from XML attributes and
 * written back by toXml and resolveText.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.hue.HueCommand;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import java.util.HashMap;

import org.w3c.dom.Node;

public class DeviceListWidget extends AbstractWidget implements EventListener, ValueHolder
{
	/**
	 * Bluesound system id. When set, it wins over hueGatewayId in attach and toXml, and
	 * loadSyncState does nothing while it is null.
	 */
	private String systemId;
	/**
	 * Hue gateway id, used for building only when systemId is null. getTag, getValue and setValue
	 * check it before systemId.
	 */
	private String hueGatewayId;
	
	/**
	 * Colours are kept as strings. A default stays in place when the XML node lacks the matching
	 * attribute.
	 */
	private String titleColor = "#FFFFFF";
	private String titleBgColor = "#7090f0";
	/**
	 * Used as the panel's selection colour and, in Bluesound rows, painted into the first layer of
	 * the row background when it is a hex colour.
	 */
	private String highlightColor = "#b0c0d0";
	private RelativeLayout contentView;
	private BluesoundSystem bluesoundSystem;
	/**
	 * Sync state per player, keyed by the sender id of each "SyncType" event. Rows look it up by
	 * getGatewayId, so a row shows a state only when both ids match. copyFrom does not copy it, so
	 * a duplicate starts with an empty map.
	 */
	private HashMap<String, BluesoundGateway.SyncType> syncTypes = new HashMap<String, BluesoundGateway.SyncType>();
	private SelectableArrayAdapter<BluesoundGateway> bluesoundAdapter;
	private SelectableArrayAdapter<HueDevice2> hueAdapter;
	/**
	 * One panel per widget, holding whichever list attach built. It is null until then, which
	 * loadSyncState and onEvent check.
	 */
	private SelectionPanel deviceSelector;
	private HueGateway hueGateway;
	private RelativeLayout parentLayout;
	// set while a selection is restored, so that the working gateway is not changed
	private boolean suppressSelection = false;
	/**
	 * Created only by buildBluesoundList, so it does not exist in the Hue mode. It stays disabled
	 * until a player is selected.
	 */
	IconView groupButton;
	
	/**
	 * Defaults for a widget created in code; duplicate uses this constructor and then fills the
	 * fields through copyFrom.
	 */
	public DeviceListWidget()
	{
		this.setBgColor("#e0e0e0");
		this.setColor("#000000");
	}
	
	/**
	 * Each attribute is read only if present, so a missing one keeps the field default; for
	 * example, no "titlecolor" leaves "#FFFFFF".
	 */
	public DeviceListWidget(AbstractWidget parent, Node node)
	{
		super(parent, node);
		
		if (XmlUtils.hasAttribute(node, "system", String.class))
			systemId = XmlUtils.getAttribute(node, "system");
		if (XmlUtils.hasAttribute(node, "huegateway", String.class))
			hueGatewayId = XmlUtils.getAttribute(node, "huegateway");
		if (XmlUtils.hasAttribute(node, "titlecolor", String.class))
			titleColor = XmlUtils.getAttribute(node, "titlecolor");
		if (XmlUtils.hasAttribute(node, "titlebgcolor", String.class))
			titleBgColor = XmlUtils.getAttribute(node, "titlebgcolor");
		if (XmlUtils.hasAttribute(node, "highlightcolor", String.class))
			highlightColor = XmlUtils.getAttribute(node, "highlightcolor");
	}

	/**
	 * Builds the Hue list into mainLayout. hueGateway must already be set, because the device list
	 * is read at the end.
	 */
	private void buildHueList(RelativeLayout mainLayout)
	{
		hueAdapter = new SelectableArrayAdapter<HueDevice2>(mainLayout.getContext(), R.layout.listitem)
		{
			@Override
			public View createView(int position, ViewGroup parent)
			{
				// Each row is a RelativeLayout of fixed height 80 with three single-line labels
				// that end in an ellipsis when too long. Horizontal values pass through scaleY and
				// vertical ones through scaleX, the same pairing used for buildLayout.
				RelativeLayout row = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleX(80));
				row.setLayoutParams(rowParams);
				
				final HueDevice2 item = getItem(position);

				TextView txtName = new TextView(row.getContext());
				String name = item.getName();
				boolean group = item instanceof HueGroup;
				// Groups show their type name, a space and then the name; other devices show the
				// name alone.
				txtName.setText(group ? (item.getTypeName() + " " + name) : name);
				txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(18));
				// With no configured text colour the label falls back to black; the same check
				// repeats for every label.
				if (StringUtils.isEmpty(getColor()))
					txtName.setTextColor(Color.BLACK);
				else
					txtName.setTextColor(getColorValue());
				RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes left, top, right, bottom: the name sits 6 units from the top
				// and both subtitles at 42, below it.
				nameParams.setMargins(scaleY(6), scaleX(6), scaleY(30), scaleX(3));
				txtName.setLayoutParams(nameParams);
				txtName.setLines(1);
				txtName.setEllipsize(TruncateAt.END);
				row.addView(txtName);
				
				TextView txtSubTitle = new TextView(row.getContext());
				String subTitle = "";
				// Lights show their subtitle and groups their type; any other device type leaves
				// this label empty.
				boolean light = item instanceof HueLight;
				if (light)
					subTitle = ((HueLight)item).getSubtitle();
				else if (group)
					subTitle = ((HueGroup)item).getType();
				txtSubTitle.setText(subTitle);
				txtSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(15));
				if (StringUtils.isEmpty(getColor()))
					txtSubTitle.setTextColor(Color.BLACK);
				else
					txtSubTitle.setTextColor(getColorValue());
				RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				subtitleParams.setMargins(scaleY(6), scaleX(42), scaleY(30), scaleX(3));
				txtSubTitle.setLayoutParams(subtitleParams);
				txtSubTitle.setLines(1);
				txtSubTitle.setEllipsize(TruncateAt.END);
				row.addView(txtSubTitle);

				TextView txtSubTitle2 = new TextView(row.getContext());
				subTitle = "";
				// Second label on the subtitle line, starting 250 units in: the model id for
				// lights, and the group class only for groups whose type is exactly "Room";
				// otherwise it stays empty.
				if (light)
					subTitle = ((HueLight)item).getModelId();
				else if (group)
				{
					HueGroup g = (HueGroup)item;
					if ("Room".equals(g.getType()))
						subTitle = g.getGroupClass();
				}
				txtSubTitle2.setText(subTitle);
				txtSubTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(15));
				if (StringUtils.isEmpty(getColor()))
					txtSubTitle2.setTextColor(Color.BLACK);
				else
					txtSubTitle2.setTextColor(getColorValue());
				RelativeLayout.LayoutParams subtitle2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				subtitle2Params.setMargins(scaleY(250), scaleX(42), scaleY(30), scaleX(3));
				txtSubTitle2.setLayoutParams(subtitle2Params);
				txtSubTitle2.setLines(1);
				txtSubTitle2.setEllipsize(TruncateAt.END);
				row.addView(txtSubTitle2);

				return row;
			}
		};
		
		// Selecting a Hue device wraps a "select" action in a HueCommand and hands it to the
		// gateway on a pool thread, off the UI thread.
		deviceSelector = new SelectionPanel("Philips Hue Device", getContainer())
		{
			@Override
			public void onItemSelected(Object item)
			{
				ThreadPool.execute(new TaskBase()
				{
					@Override
					public void execute()
					{
						HueDevice2 hue = (HueDevice2)item;
						HueCommand command = new HueCommand(hue);
						HueActionCommand action = new HueActionCommand();
						action.setCommand("select");
						command.setAction(action);
						hueGateway.execute(hue, command);
					}
				}, "Select HUE Device");
			}
		};
		deviceSelector.setBackgroundColor(titleBgColor);
		deviceSelector.setTextColor(titleColor);
		deviceSelector.setListBackgroundColor(getBgColor());
		deviceSelector.setSelectionColor(highlightColor);
		// Position and size come from the widget's own scaled geometry, and the panel is placed
		// directly into mainLayout.
		deviceSelector.buildLayout(mainLayout, scaleY(getPosX()), scaleX(getPosY()), scaleX(getMarginRight()), scaleY(getMarginBottom()), scaleY(getWidth()), scaleX(getHeight()), true);
		deviceSelector.hideButtons();
		deviceSelector.setClearOnDataChange(false);
		deviceSelector.setItemAdapter(hueAdapter);
		// Devices are read once here; later reloads happen in onEvent when the gateway reports
		// "initialized" as true.
		HueDevice2[] devs = hueGateway.getDevices();
		hueAdapter.addAll(devs);
	}
	
	
	/**
	 * Builds the Bluesound list, the group button and an initial selection. bluesoundSystem must
	 * already be set.
	 */
	private void buildBluesoundList(RelativeLayout mainLayout)
	{
		bluesoundAdapter = new SelectableArrayAdapter<BluesoundGateway>(mainLayout.getContext(), R.layout.listitem)
		{
			@Override
			public View createView(int position, ViewGroup parent)
			{
				RelativeLayout row = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleX(80));
				row.setLayoutParams(rowParams);
				
				final Gateway item = getItem(position);
				// A null item yields an empty row of normal height instead of failing.
				if (item != null)
				{
					// Null when no "SyncType" event has arrived yet for this gateway id.
					BluesoundGateway.SyncType sync = syncTypes.get(item.getGatewayId());
					TextView txtName = new TextView(row.getContext());
					String name = item.getNetworkName();
					// Falls back to the gateway id when the network name is null or empty.
					if (name == null || name.length() == 0)
						name = item.getGatewayId();
					txtName.setText(name);
					txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(18));
					if (StringUtils.isEmpty(getColor()))
						txtName.setTextColor(Color.BLACK);
					else
						txtName.setTextColor(getColorValue());
					RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					nameParams.setMargins(scaleY(6), scaleX(6), scaleY(30), scaleX(3));
					txtName.setLayoutParams(nameParams);
					txtName.setLines(1);
					txtName.setEllipsize(TruncateAt.END);
					row.addView(txtName);

					TextView txtSubTitle = new TextView(row.getContext());
					String subTitle = "";
					// Offline wins over any stored sync state. For connected players, MASTER shows
					// "Master" and SLAVE shows "Slave". CONNECTED and INDEPENDENT both show
					// "Connected", while UNKNOWN or a missing state leaves the label empty.
					if (!item.isConnected())
						subTitle = "Offline";
					else
					{
						if (BluesoundGateway.SyncType.MASTER.equals(sync))
							subTitle = "Master";
						else if (BluesoundGateway.SyncType.CONNECTED.equals(sync))
							subTitle = "Connected";
						else if (BluesoundGateway.SyncType.SLAVE.equals(sync))
							subTitle = "Slave";
						else if (BluesoundGateway.SyncType.INDEPENDENT.equals(sync))
							subTitle = "Connected";
						else if (BluesoundGateway.SyncType.UNKNOWN.equals(sync))
						{
						}
					}
					txtSubTitle.setText(subTitle);
					txtSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(15));
					if (StringUtils.isEmpty(getColor()))
						txtSubTitle.setTextColor(Color.BLACK);
					else
						txtSubTitle.setTextColor(getColorValue());
					RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					subtitleParams.setMargins(scaleY(8), scaleX(40), scaleY(30), scaleX(3));
					txtSubTitle.setLayoutParams(subtitleParams);
					txtSubTitle.setLines(1);
					txtSubTitle.setEllipsize(TruncateAt.END);
					row.addView(txtSubTitle);

					// A 32-unit bulb at the right edge of the row shows the sync state. It is
					// green for MASTER or CONNECTED, yellow for SLAVE and red for INDEPENDENT. It
					// is gray for UNKNOWN, for no state, and for an offline player.
					ImageView syncType = new ImageView(row.getContext());
					RelativeLayout.LayoutParams syncTypeParams = new RelativeLayout.LayoutParams(scaleY(32), scaleX(32));
					syncTypeParams.setMargins(scaleY(0), scaleX(20), scaleY(13), scaleX(6));
					syncTypeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					syncType.setLayoutParams(syncTypeParams);
					if (item.isConnected())
					{
						if (BluesoundGateway.SyncType.MASTER.equals(sync) || BluesoundGateway.SyncType.CONNECTED.equals(sync))
							syncType.setBackgroundResource(R.drawable.greenbulp);
						else if (BluesoundGateway.SyncType.SLAVE.equals(sync))
							syncType.setBackgroundResource(R.drawable.yellowbulp);
						else if (BluesoundGateway.SyncType.INDEPENDENT.equals(sync))
							syncType.setBackgroundResource(R.drawable.redbulp);
						else if (BluesoundGateway.SyncType.UNKNOWN.equals(sync) || sync == null)
							syncType.setBackgroundResource(R.drawable.graybulp);
					}
					else
						syncType.setBackgroundResource(R.drawable.graybulp);
					row.addView(syncType);
				}
				return row;
			}
			
			// Recolours the background of each row the base adapter returns. mutate() gives the
			// drawable its own state, so the colour change does not spread to other drawables
			// loaded from the same resource.
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				Drawable background = row.getBackground();
				// Only a hex colour is parsed, and only a LayerDrawable whose first layer is a
				// GradientDrawable is changed; any other background is left as it is.
				if (highlightColor != null && StringUtils.isHexColor(highlightColor))
				{	
					if (background instanceof LayerDrawable)
				    {
				        background.mutate();
				        LayerDrawable ad = (LayerDrawable)background;
				        Drawable ad0 = ad.getDrawable(0);
				        if (ad0 instanceof GradientDrawable)
				        {
				        	GradientDrawable gd0 = (GradientDrawable)ad0;
				        	gd0.setColor(Color.parseColor(highlightColor));
				        }
				    }
				}
				return row;
			}
		};
		deviceSelector = new SelectionPanel("Bluesound Devices", getContainer())
		{
			// A null selection disables the group button. Unless loadSyncState has raised
			// suppressSelection, the chosen player becomes the system's working gateway on a pool
			// thread. A "refresh" event follows, which onEvent answers by calling loadSyncState.
			@Override
			public void onItemSelected(Object item)
			{
				final BluesoundGateway sel = (BluesoundGateway)item;
				groupButton.setEnabled(item != null);
				if (!suppressSelection)
				{
					ThreadPool.execute(new TaskBase()
					{
						@Override
						public void execute() 
						{
							bluesoundSystem.setWorkingGateway((BluesoundGateway)item);
							EventDispatcher.fire(new Event(null, "refresh", null));
						}
					}, "Set working Bluesound System");
				}
			}
		};
		deviceSelector.setBackgroundColor(titleBgColor);
		deviceSelector.setTextColor(titleColor);
		deviceSelector.setListBackgroundColor(getBgColor());
		deviceSelector.setSelectionColor(highlightColor);
		deviceSelector.buildLayout(mainLayout, scaleY(getPosX()), scaleX(getPosY()), scaleX(getMarginRight()), scaleY(getMarginBottom()), scaleY(getWidth()), scaleX(getHeight()), true);
		deviceSelector.hideButtons();
		deviceSelector.setClearOnDataChange(false);
		deviceSelector.setItemAdapter(bluesoundAdapter);
		// The button sits in the panel's container at its top right and starts disabled.
		groupButton = new IconView(deviceSelector.getContainer().getContext());
		groupButton.setBackgroundResource(R.drawable.greenbulp);
		RelativeLayout.LayoutParams gbParams = new RelativeLayout.LayoutParams(scaleY(40), scaleX(40));
		gbParams.setMargins(0, scaleX(10), scaleY(10), 0);
		gbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		groupButton.setLayoutParams(gbParams);
		groupButton.setEnabled(false);
		deviceSelector.getContainer().addView(groupButton);
		
		groupButton.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				// On a pool thread, asks the system to build a group around the selected player,
				// passing its gateway id as "device". The button is enabled only while a selection
				// exists.
				ThreadPool.execute(new TaskBase()
				{
					@Override
					public void execute()
					{
						BluesoundGateway item = (BluesoundGateway)deviceSelector.getSelectedItem();
						BluesoundAction act = new BluesoundAction(bluesoundSystem.getGatewayId(), "buildGroup");
						act.addParameter("device", item.getGatewayId());
						act.execute();
					}
				}, "Process Bluesound group change");
			}
		});
		// Fills the list right away with the system's current gateways; loadSyncState later
		// replaces them with a fresh set.
		BluesoundGateway[] syss = bluesoundSystem.getGateways();
		bluesoundAdapter.addAll(syss);
		
		// The initial selection is posted so it runs after the panel and groupButton exist,
		// because onItemSelected touches groupButton. It prefers the working gateway and falls
		// back to the default one. Since suppressSelection is false here, it also sets the working
		// gateway and fires "refresh".
		mainLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				BluesoundGateway sel = bluesoundSystem.getWorkingGateway();
				if (sel == null)
					sel = bluesoundSystem.getDefaultGateway();
				if (sel != null)
					deviceSelector.setSelectedItem(sel);
			}
		});
	}
	
	/**
	 * Reloads the Bluesound list and player states, and does nothing unless systemId is set. The
	 * system lookup and gateway updates run on a pool thread, while the list change is posted to
	 * the UI thread.
	 */
	private void loadSyncState()
	{
		if (systemId != null)
		{
			ThreadPool.execute(new TaskBase()
			{
				@Override
				public void execute() 
				{
					final BluesoundSystem system = (BluesoundSystem)ControlRegistry.getInstance().findGateway(systemId);
					if (system != null)
					{
						// When this runs before a list exists, deviceSelector is null and only the
						// gateway updates below take place.
						if (deviceSelector != null)
						{
							ThreadPool.executeOnUiThread(new TaskBase()
							{
								@Override
								public void execute() 
								{
									// The selection is saved before the list is cleared and
									// restored after the new items are added. suppressSelection
									// stops onItemSelected from firing another "refresh", which
									// would call this method again.
									Object sel = deviceSelector.getSelectedItem();
									bluesoundAdapter.clear();
									bluesoundAdapter.addAll(system.getGateways());
									bluesoundAdapter.notifyDataSetChanged();
									if (sel != null)
									{
										suppressSelection = true;
										deviceSelector.setSelectedItem(sel);
										suppressSelection = false;
									}
								}
							});
						}
						// Each gateway of the system is passed to updateActiveGateway. After that,
						// the selected player's status is requested with true as the second
						// argument.
						final BluesoundGateway[] gates = system.getGateways();
						for (BluesoundGateway b : gates)
							system.updateActiveGateway(b);
						
						if (deviceSelector != null)
						{
							final BluesoundGateway sel = (BluesoundGateway)deviceSelector.getSelectedItem();
							if (sel != null)
								system.getStatus(sel, true);
						}
					}
				}
			}, "Load Bluesound SyncState");
		}
	}

	@Override
	public String resolveText(String tabIndent)
	{
		// Writes the widget as a DeviceList element with optional style and id attributes.
		// Children, actions and events follow one tab deeper, and each line ends in "\n\r".
		String indent = tabIndent;
		String s = indent + "<DeviceList";
		if (getStyle() != null && getStyle().length() > 0)
			s += " style=\"" + getStyle() + "\"";
		if (getElementId() != null && getElementId().length() > 0)
			s += " id=\"" + getElementId() + "\"";
		s += ">\n\r";
		s += toXml(indent + "\t");
		s += serializeActions(indent + "\t");
		s += serializeEvents(indent + "\t");
		s += indent + "</DeviceList>\n\r";
		return s;
	}

	@Override
	public void onEvent(Event event)
	{
		// The base handling runs first. The checks below are independent, so one event can match
		// more than one of them.
		super.onEvent(event);
		
		// Stores the sender's new sync state, then invalidates the list on the UI thread so the
		// rows redraw with it. The selected position is read before and selected again afterwards,
		// so the same row stays selected.
		if ("SyncType".equals(event.getProperty()))
		{
			syncTypes.put(event.getSender(), (BluesoundGateway.SyncType)event.getValue());
			ThreadPool.executeOnUiThread(new TaskBase()
			{
				@Override
				public void execute()
				{
					if (deviceSelector != null && bluesoundAdapter != null)
					{
						int selPos = deviceSelector.getSelectedPosition();
						bluesoundAdapter.notifyDataSetInvalidated();
						if (selPos >= 0)
							deviceSelector.select(selPos);
					}
				}
			});
		}
		
		if ("connected".equals(event.getProperty()) && bluesoundSystem != null)
		{
			// A "connected" event from any player of the system causes a reload. If the same
			// sender id appears more than once in the device list, the reload runs more than once.
			String[] activeGates = bluesoundSystem.getDeviceIds();
			for (String g : activeGates)
			{
				if (event.getSender() != null && event.getSender().equals(g))
					this.loadSyncState();
			}
		}
		
		// An "initialized" event counts only when its sender is the configured system.
		if ("initialized".equals(event.getProperty()) && event.getSender() != null && event.getSender().equals(systemId))
			this.loadSyncState();
		
		// Both "refresh" and "Refresh-30" trigger a full reload.
		if ("refresh".equals(event.getProperty()) || "Refresh-30".equals(event.getProperty()))
			this.loadSyncState();
		
		// Hue devices are reloaded only when the configured gateway reports "initialized" with the
		// value Boolean.TRUE; any other value is ignored.
		if (event.getSender() != null && event.getSender().equals(hueGatewayId))
		{
			if ("initialized".equals(event.getProperty()) && Boolean.TRUE.equals(event.getValue()))
			{
				ThreadPool.executeOnUiThread(new TaskBase()
				{
					@Override
					public void execute()
					{
						hueAdapter.clear();
						hueAdapter.addAll(hueGateway.getDevices());
					}
				});
			}
		}
	
	}

	/**
	 * Event attributes have no effect on this widget.
	 */
	@Override
	protected void applyAttribute(Attribute attribute)
	{
	}
	
	/**
	 * Copies only configuration, the ids and colours. Runtime state such as the looked-up
	 * gateways, adapters, panel and sync map is not copied.
	 */
	@Override
	public void copyFrom(AbstractWidget other)
	{
		super.copyFrom(other);
		
		if (other instanceof DeviceListWidget)
		{
			DeviceListWidget b = (DeviceListWidget)other;
			
			systemId = b.systemId;
			hueGatewayId = b.hueGatewayId;
			titleBgColor = b.titleBgColor;
			titleColor = b.titleColor;
			highlightColor = b.highlightColor;
		}
	}

	/**
	 * The gateway is looked up before the list is built because the build methods read its devices
	 * right away. If the Bluesound system is missing, the method returns and no list is built. A
	 * missing Hue gateway is handled the same way.
	 */
	@Override
	public void attach(DisplayScaler scaler, ProgressTask task, RelativeLayout mainLayout)
	{
		super.attach(scaler, task, mainLayout);

		// Kept so that the build methods place the list in the layout given here rather than in
		// contentView.
		parentLayout = mainLayout;
		
		if (systemId != null)
		{
			bluesoundSystem = ControlRegistry.getInstance().findGatewayOfType(systemId, BluesoundSystem.class);
			if (bluesoundSystem == null)
			{
				Log.logFatal("BluesoundSystem " + systemId + " not found", LogCategory.CONFIGURATION, null);
				return;
			}
		}
		else if (hueGatewayId != null)
		{
			hueGateway = ControlRegistry.getInstance().findGatewayOfType(hueGatewayId, HueGateway.class);
			if (hueGateway == null)
			{
				Log.logFatal("Philips Hue Gateway " + hueGatewayId + " not found", LogCategory.CONFIGURATION, null);
				return;
			}
		}
			
		// Called before the list is built, so its UI update applies only if the pool thread
		// reaches the deviceSelector check after the panel exists. In the Hue mode it returns at
		// once because systemId is null.
		loadSyncState();
		
		if (systemId != null)
			buildBluesoundList(parentLayout);
		else if (hueGatewayId != null)
			buildHueList(parentLayout);
	}
	
	/**
	 * Creates the ShiftLayout container for the widget's own geometry; refresh reapplies the
	 * layout to it later.
	 */
	public void createContentView(DisplayScaler scaler, ProgressTask task, RelativeLayout mainLayout)
	{
		contentView = new ShiftLayout(this, mainLayout.getContext());
		
		applyLayout(contentView);
		mainLayout.addView(contentView);
	}

	/**
	 * The value is a gateway id: it replaces the Hue id if one is set, otherwise the system id.
	 * For example, with hueGatewayId "h1", setValue("h2") changes only the Hue id and leaves
	 * systemId untouched.
	 */
	@Override
	public void setValue(String value)
	{
		if (getHueGatewayId() != null)
			hueGatewayId = value;
		else
			systemId = value;
	}

	@Override
	public String toXml(String indent)
	{
		// Ids and colours are written as child elements after the base fields. Only one id is
		// written, with systemId checked first, and empty colours are skipped.
		String s = super.toXml(indent);
		if (systemId != null && systemId.length() > 0)
			s += indent + "<system>" + systemId + "</system>\n\r";
		else if (hueGatewayId != null && hueGatewayId.length() > 0)
			s += indent + "<huegateway>" + hueGatewayId + "</huegateway>\n\r";
		if (!StringUtils.isEmpty(titleBgColor))
			s += indent + "<titlebgcolor>" + titleBgColor + "</titlebgcolor>\n\r";
		if (!StringUtils.isEmpty(titleColor))
			s += indent + "<titlecolor>" + titleColor + "</titlecolor>\n\r";
		if (!StringUtils.isEmpty(highlightColor))
			s += indent + "<highlightcolor>" + highlightColor + "</highlightcolor>\n\r";
		return s;
	}

	/**
	 * clone and copy both return duplicate, a new instance filled through copyFrom.
	 */
	@Override
	public Object clone()
	{
		return duplicate();
	}

	@Override
	public String getName()
	{
		return "DeviceList";
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Prefers the Hue id over the system id, the reverse of attach; returns "" when neither is
	 * set.
	 */
	@Override
	public String getTag()
	{
		if (!StringUtils.isEmpty(hueGatewayId))
			return hueGatewayId;
		else if (!StringUtils.isEmpty(systemId))
			return systemId;
		else
			return "";
	}

	/**
	 * Acts only after createContentView, and the device list itself is not rebuilt here.
	 */
	@Override
	public void refresh()
	{
		if (contentView != null)
		{
			applyLayout(contentView);
		}
	}

	public void setHueGatewayId(String hueGatewayId)
	{
		this.hueGatewayId = hueGatewayId;
	}

	@Override
	public AbstractWidget copy()
	{
		return duplicate();
	}

	public void setTitleBgColor(String titleBgColor)
	{
		this.titleBgColor = titleBgColor;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setTitleColor(String titleColor)
	{
		this.titleColor = titleColor;
	}
	
	public void setHighlightColor(String highlightColor)
	{
		this.highlightColor = highlightColor;
	}

	public String getTitleBgColor()
	{
		return titleBgColor;
	}

	public String getTitleColor()
	{
		return titleColor;
	}

	/**
	 * Mirrors setValue: returns the Hue id when set, otherwise the system id, which may be null.
	 */
	@Override
	public String getValue()
	{
		if (getHueGatewayId() != null)
			return getHueGatewayId();
		else
			return systemId;
	}

	public DeviceListWidget duplicate()
	{
		DeviceListWidget b = new DeviceListWidget();
		b.copyFrom(this);
		return b;
	}

	public String getHueGatewayId()
	{
		return hueGatewayId;
	}

	public String getHighlightColor()
	{
		return highlightColor;
	}
}
