/*
 * Wraps one widget as an item in a setup data list: it draws a row with the widget's name and tag,
 * and it exposes what the widget depends on as child items. getSubItems rebuilds those children on
 * every call. It draws them from the widget's actions, pictures, dynamic properties, linked pages,
 * devices, gateways, nested widgets and event handlers, and it looks devices and gateways up in
 * ContentStore.getTrigger() first and then in SetupDataManager. isMatch replaces a reference equal
 * to a description with a new id directly in the widget, then passes the same request to some of
 * the children. refreshState and compareByTypeAndName fit the node into the list's readiness
 * checks and sorting.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.ControlSetupPage;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.page.BluesoundPage;
import ch.cec.ircontrol.setup.page.PageObject;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BitmapWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.PowerSwitchWidget2;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.widget.Textual;
import ch.cec.ircontrol.widget.ValueHolder;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.WebViewWidget;

import java.util.ArrayList;
import java.util.List;

public class ControlNode extends ListItem {
		/**
		 * The widget shown by this node; isMatch writes into it directly, so a match changes the
		 * live widget and not a copy held by the node.
		 */
		private AbstractWidget source;
		
		/**
		 * The widget must not be null, since the name, tag, sub items and every comparison
		 * dereference it without a check.
		 */
		public ControlNode(ListItem parent, AbstractWidget widget) {
			super(parent);
			source = widget;
		}

		@Override
		public RelativeLayout createView(ViewGroup parent) {
			RelativeLayout.LayoutParams params;
			
			RelativeLayout layout = new RelativeLayout(parent.getContext());
			layout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
			
			TextView text = new TextView(parent.getContext());
			text.setText(source.getName());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			text.setTextColor(Color.BLACK);
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
			text.setLayoutParams(params);
			layout.addView(text);
			
			text = new TextView(parent.getContext());
			text.setText(source.getTag());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			text.setTextColor(Color.BLACK);
			params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
			text.setLayoutParams(params);
			// The tag is truncated at its start, so on a long tag the end stays readable on the
			// single line.
			text.setEllipsize(TextUtils.TruncateAt.START);
			text.setMaxLines(1);
			layout.addView(text);

			addCheckBox(layout);
			return layout;
		}
		
		@Override
		public String getName() {
			return source.getName();
		}
		
		@Override
		public void onDialogClosed(final DialogActivity.ResultListener listener) {
			Activity context = IRControlApplication.getCurrentActivity();
			final DisplayScaler scaler = new DisplayScaler(0, 0, 0);
			final ProgressTask progress = new ProgressTask(ProgressTask.Mode.MAIN);
			final BaseControl control = WidgetPage.createView(source, scaler, progress, context.getApplicationContext());
			control.bind(scaler, progress, source);

			ControlSetupPage page = new ControlSetupPage() {
				@Override
				public void onSave(BaseControl view) {
				    control.onConfirm();
				    if (listener != null) {
				    	listener.onResult(control);
				    }
				}

				@Override
				public void onDelete(BaseControl view) {
					view.getWidget().dispose();
				}
			};
			
			// The page gets the same two stores, trigger content first and setup data second, that
			// getSubItems searches for devices and gateways.
			page.setDeviceStore(new CompositeRepository(ContentStore.getTrigger(), SetupDataManager.getInstance()));
			page.setMode(-1);
			page.showDialog(context, control);
			// The delete button is hidden after showDialog, so the page opens without offering
			// deletion.
			page.getDeleteButton().setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean isMatch(ListItem entry, String description, String id) {
			boolean result = false;
			
			if (entry instanceof FileItem) {
				if (source instanceof BitmapWidget) {
					BitmapWidget bitmap = ((BitmapWidget) source);
					if (bitmap.getBitmapSource() != null && bitmap.getBitmapSource().equals(description)) {
						bitmap.setBitmap(id);
						result = true;
					}
				}
				else if (source instanceof ImageButtonWidget) {
					ImageButtonWidget button = ((ImageButtonWidget) source);
					if (button.getBitmap() != null && button.getBitmap().equals(description)) {
						button.setBitmap(id);
						result = true;
					}
				}
			}
			
			// Setup task matches are prefix matches: source "A/x.png" with description "A" and id
			// "B" becomes "B/x.png". As in the branches above, a missing bitmap source is
			// skipped.
			if (entry instanceof SetupItemTask) {
				if (source instanceof BitmapWidget) {
					BitmapWidget bitmap = ((BitmapWidget) source);
					if (bitmap.getBitmapSource() != null && bitmap.getBitmapSource().startsWith(description)) {
						bitmap.setBitmap(id + bitmap.getBitmapSource().substring(description.length()));
						result = true;
					}
				}
				else if (source instanceof ImageButtonWidget) {
					ImageButtonWidget button = ((ImageButtonWidget) source);
					if (button.getBitmap() != null && button.getBitmap().startsWith(description)) {
						button.setBitmap(id + button.getBitmap().substring(description.length()));
						result = true;
					}
				}
			}
			
			// For device entries the reference is the text of a Textual widget, which getSubItems
			// also reads as a device id.
			if (entry instanceof DeviceItem) {
				if (source instanceof Textual) {
					Textual button = (Textual) source;
					if (button.getText() != null && button.getText().equals(description)) {
						button.setText(id);
						result = true;
					}
				}
			}

			// A widget that is both a ValueHolder and Textual can have its value and its text
			// rewritten in the same call, since the second check is not an else.
			if (entry instanceof GatewayEntry) {
				if (source instanceof ValueHolder) {
					ValueHolder holder = (ValueHolder) source;
					if (holder.getValue() != null && holder.getValue().equals(description)) {
						holder.setValue(id);
						result = true;
					}
				}
				if (source instanceof Textual) {
					Textual textual = (Textual) source;
					// Only texts that begin with "HUE-" plus the gateway name plus "-" are
					// rewritten, and only that prefix is replaced.
					if (textual.getText() !=  null 
					 && textual.getText().startsWith("HUE-" + description + "-")) {
						// Example: text "HUE-hall-lamp3", description "hall", id "attic"; the
						// prefix "HUE-hall-" matches, substring(8) keeps "-lamp3", and the new
						// text is "HUE-attic-lamp3".
						textual.setText("HUE-" + id + textual.getText().substring(("HUE-" + description).length()));
						result = true;
					}
				}
			}

			// For page entries only a view link's view name is compared, and it is replaced
			// through setView.
			if (entry instanceof PageTask) {
				if (source instanceof ViewLinkWidget) {
					String viewName = ((ViewLinkWidget) source).getViewName();
					if (viewName != null && viewName.equals(description)) {
						((ViewLinkWidget) source).setView(id);
						result = true;
					}
				}
			}

			// getSubItems builds the children again here, after the rewrites above. Only
			// ActionItem, FileItem, DynamicProperty and EventHandler children get the request, so
			// nested ControlNode, DeviceItem, GatewayEntry and PageTask children are not asked. No
			// child is skipped after a match.
			for (ListItem item : getSubItems()) {
				if (item instanceof ActionItem) {
					if (item.isMatch(entry, description, id)) {
						result = true;
					}
				}
				else if (item instanceof FileItem) {
					if (item.isMatch(entry, description, id)) {
						result = true;
					}
				}
				else if (item instanceof   DynamicProperty) {
					if (item.isMatch(entry, description, id)) {
						result = true;
					}
				}
				else if (item instanceof EventHandler) {
					if (item.isMatch(entry, description, id)) {
						result = true;
					}
				}
			}
			
			return result;
		}

		@Override
		public int compareByTypeAndName(ListItem item) {
			if (item instanceof ControlNode) {
				ControlNode next = (ControlNode) item;
				if (!getName().equals(item.getName())) {
					return getName().compareToIgnoreCase(item.getName());
				}
				else {
					if (!StringUtils.isEmpty(source.getTag()) && !StringUtils.isEmpty(next.source.getTag())) {
						// Tagged nodes sort before untagged ones.
						return source.getTag().compareToIgnoreCase(next.source.getTag());
					}
					else if (StringUtils.isEmpty(source.getTag()) && !StringUtils.isEmpty(next.source.getTag())) {
						return 1;
					}
					else if (StringUtils.isEmpty(next.source.getTag()) && !StringUtils.isEmpty(source.getTag())) {
						return -1;
					}
					else {
						return 0;
					}
				}
			}
			else {
				return super.compareByTypeAndName(item);
			}
		}
		
		@Override
		public String getDefaultName() {
			// The widget's element id serves as the default name.
			return source.getElementId();
		}
		
		@Override
		public DataItem[] getDataItems() {
			ArrayList<DataItem> result = new ArrayList<DataItem>();
			addWidgetDeps(result, source);
			return result.toArray(new DataItem[result.size()]);
		}

		@Override
		public int compareTo(Object another) {
			return compareByTypeAndName((ListItem) another);
		}

		@Override
		public ListItem[] getSubItems() {
			List<ListItem> list = new ArrayList<ListItem>();

			for (Action action : source.getActions()) {
				list.add(new ActionItem(ControlNode.this, action));
			}
			
			if (source instanceof BitmapWidget) {
				// "NONE" and an empty source both mean no picture, so no FileItem is added for
				// them.
				if (!"NONE".equals(((BitmapWidget) source).getBitmapSource())
					&& !StringUtils.isEmpty(((BitmapWidget) source).getBitmapSource())) {
					FileItem item = new FileItem(ControlNode.this, ((BitmapWidget) source).getBitmapSource());
					item.setParent(ControlNode.this);
					list.add(item);
				}
				// Two classes share the name DynamicProperty, so full names tell the device
				// property apart from the data item wrapping it.
				ch.cec.ircontrol.device.DynamicProperty prop = ((BitmapWidget) source).getDynamicSource();
				if (prop != null) {
					ch.cec.ircontrol.data.DynamicProperty property = new ch.cec.ircontrol.data.DynamicProperty(ControlNode.this, prop);
					property.setParent(ControlNode.this);
					list.add(property);
				}
			}
			else if (source instanceof ImageButtonWidget) {
				if (!"NONE".equals(((ImageButtonWidget) source).getBitmap())
					&& !StringUtils.isEmpty(((ImageButtonWidget) source).getBitmap())) {
					FileItem item = new FileItem(ControlNode.this, ((ImageButtonWidget) source).getBitmap());
					item.setParent(ControlNode.this);
					list.add(item);
				}
				ch.cec.ircontrol.device.DynamicProperty prop = ((ImageButtonWidget) source).getDynamicBitmapSource();
				if (prop != null) {
					ch.cec.ircontrol.data.DynamicProperty property = new ch.cec.ircontrol.data.DynamicProperty(ControlNode.this, prop);
					property.setParent(ControlNode.this);
					list.add(property);
				}
				prop = ((ImageButtonWidget) source).getDynamicTextSource();
				if (prop != null) {
					ch.cec.ircontrol.data.DynamicProperty property = new ch.cec.ircontrol.data.DynamicProperty(ControlNode.this, prop);
					property.setParent(ControlNode.this);
					list.add(property);
				}
			}
			else if (source instanceof TextButtonWidget) {
				ch.cec.ircontrol.device.DynamicProperty prop = ((TextButtonWidget) source).getDynamicProperty();
				if (prop != null) {
					ch.cec.ircontrol.data.DynamicProperty property = new ch.cec.ircontrol.data.DynamicProperty(ControlNode.this, prop);
					property.setParent(ControlNode.this);
					list.add(property);
				}
			}
			else if (source instanceof TextWidget) {
				ch.cec.ircontrol.device.DynamicProperty prop = ((TextWidget) source).getDynamicSource();
				if (prop != null) {
					ch.cec.ircontrol.data.DynamicProperty property = new ch.cec.ircontrol.data.DynamicProperty(ControlNode.this, prop);
					property.setParent(ControlNode.this);
					list.add(property);
				}
			}
			else if (source instanceof PowerSwitchWidget2) {
				PowerSwitchWidget2 power = (PowerSwitchWidget2) source;
				// Here only empty names are skipped, not "NONE"; each non-empty on, off or out
				// picture becomes its own FileItem.
				if (!StringUtils.isEmpty(power.getBitmapOn())) {
					FileItem item = new FileItem(ControlNode.this, power.getBitmapOn());
					item.setParent(ControlNode.this);
					list.add(item);
				}
				if (!StringUtils.isEmpty(power.getBitmapOff())) {
					FileItem item = new FileItem(ControlNode.this, power.getBitmapOff());
					item.setParent(ControlNode.this);
					list.add(item);
				}
				if (!StringUtils.isEmpty(power.getBitmapOut())) {
					FileItem item = new FileItem(ControlNode.this, power.getBitmapOut());
					item.setParent(ControlNode.this);
					list.add(item);
				}
			}
			else if (source instanceof ViewLinkWidget) {
				String viewName = ((ViewLinkWidget) source).getViewName();
				// A linked page becomes a child only when findSetup finds it, so an unknown view
				// name adds nothing.
				PageDefinition setup = ContentStore.getTrigger().findSetup(viewName);
				if (setup != null) {
					PageTask page = new PageTask(ControlNode.this, setup);
					page.setParent(ControlNode.this);
					list.add(page);
				}
			}
			else if (source instanceof TabControl) {
				for (TabControl.Tab tab : ((TabControl) source).getTabs()) {
					PageDefinition setup = ContentStore.getTrigger().findSetup(tab.getViewName());
					if (setup != null) {
						PageTask page = new PageTask(ControlNode.this, setup);
						page.setParent(ControlNode.this);
						list.add(page);
					}
				}
			}
		
			if (source instanceof Textual) {
				String itemId = ((Textual) source).getText();
				if (!StringUtils.isEmpty(itemId)) {
					// A device found in neither store is still listed by its id, so the reference
					// stays visible in the tree.
					Device2 device = ContentStore.getTrigger().findDevice(itemId);
					if (device == null) {
						device = SetupDataManager.getInstance().findDevice(itemId);
					}
					if (device != null) {
						DeviceItem item = new DeviceItem(ControlNode.this, device);
						item.setParent(ControlNode.this);
						list.add(item);
					}
					else {
						DeviceItem item = new DeviceItem(ControlNode.this, itemId);
						item.setParent(ControlNode.this);
						list.add(item);
					}
				}
			}

			if (source instanceof ValueHolder) {
				String itemId = ((ValueHolder) source).getValue();
				if (!StringUtils.isEmpty(itemId)) {
					Gateway gateway = ContentStore.getTrigger().findGateway(itemId);
					if (gateway == null) {
						gateway = SetupDataManager.getInstance().findGateway(itemId);
					}
					// The gateway entry is added with its id even when neither store returns a
					// gateway, in which case it holds null.
					GatewayEntry item = new GatewayEntry(ControlNode.this, gateway, itemId);
					list.add(item);
				}
			}

			if (source instanceof PageProxy) {
				PageObject page = ((PageProxy) source).getPageObject();
				// Only Bluesound page objects contribute; their system name is used as the gateway
				// id without an emptiness check.
				if (page instanceof BluesoundPage) {
					String itemId = ((BluesoundPage) page).getSystemName();
					Gateway gateway = ContentStore.getTrigger().findGateway(itemId);
					if (gateway == null) {
						gateway = SetupDataManager.getInstance().findGateway(itemId);
					}
					GatewayEntry item = new GatewayEntry(ControlNode.this, gateway, itemId);
					list.add(item);
				}
			}

			if (source instanceof CompositeWidget) {
				for (AbstractWidget item : ((CompositeWidget) source).getItems()) {
					// Each nested widget becomes a ControlNode child, so composite widgets form a
					// tree of nodes.
					list.add(new ControlNode(ControlNode.this, item));
				}
			}

			if (source instanceof WebViewWidget) {
				// These actions are added in addition to those from getActions at the top.
				for (Action action : ((WebViewWidget) source).getAllActions()) {
					list.add(new ActionItem(ControlNode.this, action));
				}
			}
			
			for (ch.cec.ircontrol.event.EventHandler item : source.getEvents()) {
				EventHandler entry = new EventHandler(ControlNode.this, item);
				list.add(entry);
			}
			
			return list.toArray(new ListItem[list.size()]);
		}
	
		@Override
		public String getType() {
			return "Control";
		}
		
		@Override
		protected int getSortOrder() {
			return 4;
		}
		
		@Override
		public void refreshState() {
			if (ImportMode.IGNORE.equals(getImportMode())) {
				return;
			}
			if (source instanceof CompositeWidget) {
				if (isMarked() && isResolved()) {
					initImportMode(defaultImportMode());
				}
				ArrayList<DataItem> deps = new ArrayList<DataItem>();
				for (Action action : source.getActions()) {
					addActionDeps(deps, action);
				}
				for (DataItem item : deps) {
					if (item.isMissingCategory()) {
						setBroken(true);
						return;
					}
					else if (!item.isAvailable()) {
						setReady(false);
						return;
					}
				}
			}
			super.refreshState();
		}
	}
