/*
 * Abstract base for one entry in a data-transfer list. Subclasses supply the view, name, type,
 * sort order, sub-items and the DataItems the entry depends on. The protected helpers walk actions
 * and widgets, including nested composites, and append DataItems that are not already in the list.
 * getActiveChildren turns the available DataItems into child entries. refreshState sets the ready
 * and broken flags shown by addStatusIcons. A marked entry shows status icons. An unmarked one
 * shows a checkbox whose click asks DataTransferActivity to check dependencies.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.CommandAction.CommandType;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.data.DataItem.ItemType;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.SourceType;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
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
import ch.cec.ircontrol.widget.TabControl.Tab;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.widget.Textual;
import ch.cec.ircontrol.widget.ValueHolder;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.ZapControlWidget;

import java.util.ArrayList;

public abstract class ListItem implements Comparable {

	enum ImportMode {IMPORT,OVERWRITE,RENAME, IGNORE};
	/**
	 * Set by initImportMode: true for every mode except IMPORT.
	 */
	public boolean pending;
	private boolean checked;
	/**
	 * Chooses between status icons (marked) and a checkbox in addCheckBox.
	 */
	private boolean marked=false;
	/**
	 * Set only by setResolved and never cleared here. It gates the import-mode icon and the
	 * import-mode setup in refreshState.
	 */
	private boolean resolved=false;
	/**
	 * Becomes false in refreshState when any DataItem is unavailable. It chooses the yellow status
	 * icon over the green one.
	 */
	private boolean ready=true;
	/**
	 * Set in refreshState from DataItem.isMissingCategory; it selects the red status icon.
	 */
	private boolean broken=false;
	private ListItem parent;
	private String  key;
	private ImportMode importMode;
	protected String displayName;
	private CheckableButton checkBox;
	private ListItem source;
	
	public ListItem(ListItem source) {
		this.source=source;
	}
	
	/**
	 * Takes effect only while importMode is still null, so the first call wins. setImportMode
	 * overwrites the mode but leaves pending unchanged. For example, OVERWRITE makes pending true.
	 */
	public void initImportMode(ImportMode mode) {
		if (importMode==null) {
			importMode=mode;
			pending=! ImportMode.IMPORT.equals(importMode);
		}
	}
	
	public void setParent(ListItem parent) {
		this.parent=parent;
	}
	
	public abstract RelativeLayout createView(ViewGroup parent);
	
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		
	}
	
	/**
	 * Fixes displayName to the default name the first time a key is set, if no name was given
	 * before.
	 */
	public void setKey(String key) {
		if (displayName==null) {
			displayName=getDefaultName();
		}
		this.key=key;
	}
	
	/**
	 * Checks the action's type in turn; the first matching branch adds its items and returns.
	 * Duplicates are skipped through DataItem.equals. A DeviceCommand for device "TV" and command
	 * "power" adds DEVICE "TV" and COMMAND "TV|power", in the format DataItem.isResolved splits.
	 */
	protected void addActionDeps(ArrayList<DataItem> deps,Action action) {
		if (action instanceof DeviceCommand) {
			DeviceCommand dc=(DeviceCommand)action;
			String dev=dc.getDevice();
			if (dev!=null) {
				DataItem item=new DataItem(ItemType.DEVICE, dev);
				if (!deps.contains(item)) 
					deps.add(item);
				item=new DataItem(ItemType.COMMAND,dev+"|"+dc.getCommand());
				if (!deps.contains(item)) 
					deps.add(item);
			}
			return;				
		}
		if (action instanceof CommandAction) {
			CommandAction ca=(CommandAction)action;
			// Only the fireDynamicProperty command adds anything. Its argument is parsed as a
			// DynamicProperty, and sources other than Device and Gateway are ignored.
			if (CommandType.fireDynamicProperty.getLabel().equals(ca.getCommand())) {
				DynamicProperty ref=new DynamicProperty(ca.getArgument());
				DataItem item=null;
				if (SourceType.Device.equals(ref.getType())) {
					item=new DataItem(ItemType.DEVICE,ref.getHost());
					if (deps.contains(item)) {
						return;
					}
				} else if (SourceType.Gateway.equals(ref.getType())) { 
					item=new DataItem(ItemType.GATEWAY,ref.getHost());
					if (deps.contains(item)) {
						return;
					}
				} else {
					return;
				}
				deps.add(item);
			}
			return;
		}
		if (action instanceof PageAction) {
			String file=((PageAction)action).getFile();
			if (file==null) {
				return;
			}
			DataItem item=new DataItem(ItemType.PAGE, file);
			if (deps.contains(item)) return;
			deps.add(item);
			return;
		}
		if (action instanceof MacroAction) {
			String id=((MacroAction)action).getMacroId();
			if (id==null) {
				return;
			}
			DataItem item=new DataItem(ItemType.MACRO, id);
			if (deps.contains(item)) return;
			deps.add(item);
			return;
		}
		if (action instanceof BluesoundAction) {
			String system=((BluesoundAction)action).getSystem();
			if (system==null) {
				return;
			}
			DataItem item=new DataItem(ItemType.GATEWAY, system);
			if (deps.contains(item)) return;
			deps.add(item);
			return;
		}
	}

	/**
	 * A reference whose source is neither a gateway nor a device adds nothing.
	 */
	protected void addDeviceRefDeps(ArrayList<DataItem> deps,DynamicProperty ref) {
		if (SourceType.Gateway.equals(ref.getType())) {
			DataItem item=new DataItem(ItemType.GATEWAY,  ref.getHost());
			if (!deps.contains(item)) 
				deps.add(item);
		}
		if (SourceType.Device.equals(ref.getType())) {
			DataItem item=new DataItem(ItemType.DEVICE,  ref.getHost());
			if (!deps.contains(item)) 
				deps.add(item);
		}
	}
	
	/**
	 * Action dependencies come first, then content specific to the widget type. A ZapControlWidget
	 * skips the type-specific block but still goes through the interface checks below. A
	 * CompositeWidget recurses into its children through addContainerDeps.
	 */
	protected void addWidgetDeps(ArrayList<DataItem> deps,AbstractWidget w) {
		Action[] actions = w.getActions();
		for (Action action:actions) {
			addActionDeps(deps,action);
		}
		if (!(w instanceof ZapControlWidget)) {
			if (w instanceof CompositeWidget) {
				addContainerDeps(deps,(CompositeWidget)w);
			} else if (w instanceof ImageButtonWidget) {
				ImageButtonWidget ibw=(ImageButtonWidget)w;
				String picture = ibw.getBitmap();
				// The value "NONE" and empty names are not added as pictures.
				if (picture!=null && !"NONE".equals(picture)) {
					if (picture.length()>0) {
						DataItem item=new DataItem(ItemType.PICTURE,picture);
						if (!deps.contains(item)) 
							deps.add(item);						
					}
				}
				DynamicProperty ref = ibw.getDynamicBitmapSource();
				if (ref!=null) {
					addDeviceRefDeps(deps, ref);
				}
				ref = ibw.getDynamicTextSource();
				if (ref!=null) {
					addDeviceRefDeps(deps, ref);
				}
			} else if (w instanceof BitmapWidget) {
				BitmapWidget bw=(BitmapWidget)w;
				String picture = bw.getBitmapSource();
				if (picture!=null && !"NONE".equals(picture)) {
					if (picture.length()>0) {
						DataItem item=new DataItem(ItemType.PICTURE,picture);
						if (!deps.contains(item)) 
							deps.add(item);						
					}
				}
				DynamicProperty ref = bw.getDynamicSource();
				if (ref!=null) {
					addDeviceRefDeps(deps, ref);
				}				
			} else if (w instanceof TextWidget) {
				DynamicProperty ref = ((TextWidget)w).getDynamicSource();
				if (ref!=null) {
					addDeviceRefDeps(deps, ref);
				}				
			} else if (w instanceof TextButtonWidget) {
				DynamicProperty ref = ((TextButtonWidget)w).getDynamicProperty();
				if (ref!=null) {
					addDeviceRefDeps(deps, ref);
				}				
			} else if (w instanceof PowerSwitchWidget2) {
				// These three pictures are appended directly, without the contains check used in
				// the other branches.
				PowerSwitchWidget2 pw=(PowerSwitchWidget2)w;
				if (!StringUtils.isEmpty(pw.getBitmapOn())){
					deps.add(new DataItem(ItemType.PICTURE,pw.getBitmapOn()));
				}
				if (!StringUtils.isEmpty(pw.getBitmapOff())){
					deps.add(new DataItem(ItemType.PICTURE,pw.getBitmapOff()));
				}
				if (!StringUtils.isEmpty(pw.getBitmapOut())){
					deps.add(new DataItem(ItemType.PICTURE,pw.getBitmapOut()));
				}								
			} 			
		}
		// The text of a Textual widget is recorded as a device name, and the value of a
		// ValueHolder as a gateway name.
		if (w instanceof Textual) {
			String text = ((Textual)w).getText();
			if (!StringUtils.isEmpty(text)) {
				DataItem item=new DataItem(ItemType.DEVICE,text);
				if (!deps.contains(item)) 
					deps.add(item);
			}
		}
		if (w instanceof ValueHolder) {
			String value = ((ValueHolder)w).getValue();
			if (!StringUtils.isEmpty(value)) {
				DataItem item=new DataItem(ItemType.GATEWAY,value);
				if (!deps.contains(item)) 
					deps.add(item);				
			}
		}
		if (w instanceof PageProxy) {
			PageObject po = ((PageProxy)w).getPageObject();
			if (po instanceof BluesoundPage) {
				String systemName = ((BluesoundPage)po).getSystemName();
				if (!StringUtils.isEmpty(systemName)) {
					DataItem item=new DataItem(ItemType.GATEWAY,systemName);
					if (!deps.contains(item)) 
						deps.add(item);					
				}
					
			}
		}
		// View links and each tab add the page they point to.
		if (w instanceof ViewLinkWidget) {
			String targetPage = ((ViewLinkWidget)w).getViewName();
			DataItem item=new DataItem(ItemType.PAGE,targetPage);
			if (!deps.contains(item)) 
				deps.add(item);
		}
		if (w instanceof TabControl) {
			Tab[] tabs = ((TabControl)w).getTabs();
			for (Tab t:tabs) {
				String targetPage = t.getViewName();
				DataItem item=new DataItem(ItemType.PAGE,targetPage);
				if (!deps.contains(item)) 
					deps.add(item);				
			}
		}
	}
	
	/**
	 * Attaches the composite to a throwaway layout, with a zero scaler and a main-mode progress
	 * task, before reading its items. Each child then goes through addWidgetDeps, so nesting is
	 * followed to any depth.
	 */
	protected void addContainerDeps(ArrayList<DataItem> deps,CompositeWidget w) {
		RelativeLayout dummyView=new RelativeLayout(IRControlApplication.getInstance().getApplicationContext());
		ProgressTask progress=new ProgressTask(ProgressTask.Mode.MAIN);
		DisplayScaler scaler=new DisplayScaler(0, 0, 0);
		w.attach(scaler, progress, dummyView);
		AbstractWidget[] items = w.getItems();
		for (AbstractWidget ww:items) {
			addWidgetDeps(deps,ww);
		}
	}
	
	public abstract DataItem[] getDataItems();
	
	public void setChecked(boolean checked) {
		this.checked=checked;
	}
	
	public abstract String getName();
	public abstract String getDefaultName();
	public abstract String getType();
	protected abstract int getSortOrder();
	
	public boolean isChecked() {
		return checked;
	}
	
	public boolean isGroup() {
		return false;
	}
	
	/**
	 * Sorts by sort order first and then by name, ignoring case. With orders 2 and 5 the result is
	 * -3, so the first item comes first.
	 */
	public int compareByTypeAndName(ListItem item) {
		if (getSortOrder()!=item.getSortOrder()) {
			return getSortOrder()-item.getSortOrder();
		} 
		return getName().compareToIgnoreCase(item.getName());
	}
	
	public boolean isResolved() {
		return resolved;
	}
	
	public abstract ListItem[] getSubItems();
	
	/**
	 * Releases the checkbox, if one was created, and drops the link to the parent.
	 */
	public void detach() {
		if (checkBox!=null) {
			checkBox.release();
		}
		parent=null;
	}
	
	public ListItem getParent() {
		return parent;
	}
	
	public boolean isPending() {
		return pending;
	}

	public ImportMode getImportMode() {
		return importMode;
	}

	public void setMarked() {
		this.marked = true;
	}

	public void clearMark() {
		this.marked = false;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		if (displayName!=null) {
			return displayName;
		} else {
			return getDefaultName();
		}
	}

	public ListItem getSource() {
		return source;
	}

	/**
	 * Each DataItem's isAvailable answer is cached, so later store changes do not alter the
	 * result. Items whose createItem returns null are skipped.
	 */
	public ListItem[] getActiveChildren() {
		ArrayList<ListItem> childs=new ArrayList<>();
		DataItem[] dataItems = getDataItems();
		for (DataItem item:dataItems) {
			if (item.isAvailable()) {
				ListItem newItem = item.createItem();
				if (newItem!=null)
					childs.add(newItem);
			}
		}
		return childs.toArray(new ListItem[childs.size()]);
	}
	
	public abstract boolean isMatch(ListItem item,String key, String type);
	
	protected void addCheckBox(ViewGroup parent) {
		if (marked) {
			addStatusIcons(parent);
			return;
		} 
		checkBox=new CheckableButton(parent.getContext());
		checkBox.setChecked(isChecked());
		// On checking, the item is marked checked. A buttonless progress dialog is built but shown
		// only when the trigger store is modified. The dependency check and export-target refresh
		// run 100 ms later through postDelayed on the button, and the dialog is closed under the
		// same modified condition. Unchecking casts the current activity straight to
		// DataTransferActivity.
		checkBox.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View button) {
				Activity activity=IRControlApplication.getCurrentActivity();
				boolean cb = ((CheckableButton)button).isChecked();
				if (cb) {
					ListItem.this.setChecked(true);
					
					final DialogView dialog = new DialogView(activity,
							DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(250), 
							DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250)) {
						
						@Override
						public void fillContent(RelativeLayout layout, Object event) {
							TextView label=new TextView(layout.getContext());
							label.setText("Load dependent objects ...");
							label.setTextColor(Color.BLACK);
				    		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
				    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    		params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(13), 0);
				    		label.setLayoutParams(params);
				    		label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				    		layout.addView(label);							
						}
					};
					dialog.getOkButton().setVisibility(View.INVISIBLE);
					dialog.getCancelButton().setVisibility(View.INVISIBLE);
					if (ContentStore.getTrigger().isModified()) {
						dialog.showAsDialog(null);
					}
					if (activity instanceof DataTransferActivity) {
						button.postDelayed(new Runnable() {
							@Override
							public void run() {
								((DataTransferActivity)activity).checkDependencies(ListItem.this);
								if (activity instanceof DataTransferActivity) {
									((DataTransferActivity)activity).refreshExportTargets();
									if (ContentStore.getTrigger().isModified()) {
										dialog.close();
									}
								}
							}
						}, 100);
					}
				} else {
					ListItem.this.setChecked(false);
					((DataTransferActivity)activity).refreshExportTargets();
				}
			}
		});
		// A 35x35 scaled checkbox placed at x=720, at the same column as the status icon.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35),DisplayScaler.scaleValue(35));
		params.setMargins(DisplayScaler.scaleValue(720),DisplayScaler.scaleValue(3),0, 0);
		checkBox.setLayoutParams(params);
		parent.addView(checkBox);
	}
	
	private void addStatusIcons(ViewGroup parent) {
		RelativeLayout.LayoutParams ready_params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(25),DisplayScaler.scaleValue(25));
		ready_params.setMargins(DisplayScaler.scaleValue(720),DisplayScaler.scaleValue(13),0, 0);
		ImageView statusImage=new ImageView(parent.getContext());
		statusImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		statusImage.setLayoutParams(ready_params);
		parent.addView(statusImage);
		// Red if broken; otherwise green if ready and yellow if not.
		statusImage.setImageResource(broken ? R.drawable.redbulp:(ready?R.drawable.greenbulp:R.drawable.yellowbulp));
		if (marked) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35),DisplayScaler.scaleValue(35));
			params.setMargins(DisplayScaler.scaleValue(680),DisplayScaler.scaleValue(6),0, 0);
			ImageView markImage=new ImageView(parent.getContext());
			markImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			markImage.setLayoutParams(params);
			parent.addView(markImage);
			// The mark icon shows the import mode only once the item is resolved. IMPORT leaves it
			// blank.
			if (resolved) {
				if (ImportMode.IMPORT.equals(importMode)) {
					markImage.setImageDrawable(null);
				} else if (ImportMode.OVERWRITE.equals(importMode)){
					markImage.setImageResource(R.drawable.file_red); 				
				} else if (ImportMode.RENAME.equals(importMode)) {
					markImage.setImageResource(R.drawable.filerename); 										
				} else if (ImportMode.IGNORE.equals(importMode)) {
					markImage.setImageResource(R.drawable.delete);                               
				}
			}
		}		
	}

	public boolean isMarked() {
		return marked;
	}

	/**
	 * Sets the import mode the first time a marked and resolved item is refreshed. broken is
	 * overwritten for each item examined. The loop stops at the first unavailable item with ready
	 * false: for items [A available, B unavailable], ready is false and broken comes from B.
	 */
	public void refreshState() {
		if (isMarked() && resolved) {
			initImportMode(defaultImportMode());
		}
		DataItem[] items = getDataItems();
		for (DataItem item:items) {
			if (item.isMissingCategory()) {
				broken=true;
			} else {
				broken=false;
			}
			if (!item.isAvailable()) {
				ready=false;
				return;
			}
		}
		ready=true;
	}

	/**
	 * The mode handed to initImportMode by refreshState; subclasses may return another one.
	 */
	protected ImportMode defaultImportMode() {
		return ImportMode.IMPORT;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isBroken() {
		return broken;
	}

	public void setImportMode(ImportMode importMode) {
		this.importMode = importMode;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setBroken(boolean broken) {
		this.broken = broken;
	}

	public void setResolved() {
		this.resolved = true;
	}

	/**
	 * Casts the argument, so comparing with anything other than a ListItem throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareByTypeAndName((ListItem)another);
	}
	
}
