/*
 * Provides a zapping control that steps through a device's directory entries and runs each entry's
 * macro. When attached, named child widgets are found and wired up. A fling on the cloud image
 * moves to the next or previous entry, tapping a store button jumps to its entry, and dropping an
 * item on the waste bin adds that entry to a set which navigation skips. Store buttons and waste
 * entries are read from a per-gateway ".zap" XML file after wiring and are written back on
 * dispose, but only if something changed. createDefaultLayout builds the default child tree and
 * the gesture layer used in the editor.
 */
package ch.cec.ircontrol.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * currentEntry, zapView and the waste map are shared state: navigation reads currentEntry and the
 * waste map, then updates zapView; clicks and drops change all three.
 */
public class ZapControlWidget extends CompositeWidget implements Textual, Marker {
	/**
	 * The main view showing the current entry; it is created in addZapItemView and stays null when
	 * PrimaryTVContext or TVItem is absent.
	 */
	private ZapItemView zapView;
	private BitmapWidget cloud;

	/**
	 * Set in setupWasteBin; EntryMap.removeEntry and addEntry call it, so they need attach to have
	 * found a WasteBin child.
	 */
	private WasteBinWidget wasteBin;
	/**
	 * Used only as a layout template for the popup: its alignment, position and size place the
	 * ItemListPopup, and the widget itself stays hidden.
	 */
	private CompositeWidget wasteBinDialog;
	
	/**
	 * Created in setupCloudGesture after the cloud touch listener is set; that listener is its
	 * only user.
	 */
	private GestureDetector gestureDetector;
	private ZapStoreWidget zapStore;
	/**
	 * Entry currently shown in zapView; next and previous navigation start from its order.
	 */
	private DirectoryEntry currentEntry = null;
    /**
     * Entries dropped on the waste bin, keyed by entry id; navigation skips them unless their name
     * is "NONE".
     */
    private EntryMap entries = new EntryMap();
    private String deviceId;
    private Device2 device;
	/**
	 * Created only by createDefaultLayout, so refresh does nothing at runtime.
	 */
	private RelativeLayout gestureLayer;
	
	/**
	 * Holds the waste set plus a dirty flag that saveConfig uses to decide whether the file must
	 * be rewritten.
	 */
	public class EntryMap {
		private HashMap<Integer, DirectoryEntry> entriesById = new HashMap<Integer, DirectoryEntry>();
		public boolean dirty = false;
		public DirectoryEntry getEntry(Integer entryId) {
			return entriesById.get(entryId);
		}

		public Collection<DirectoryEntry> getAllEntries() {
			return entriesById.values();
		}

		/**
		 * Marks the map dirty so the next dispose persists the change; putting an existing id
		 * replaces it and still counts as a change.
		 */
		public void putEntry(Integer entryId, DirectoryEntry entry) {
			entriesById.put(entryId, entry);
			dirty = true;
		}

		/**
		 * After removing the last entry the bin switches to its empty bitmap; removing an unknown
		 * id still sets dirty.
		 */
		public void removeEntry(Object entryId) {
			entriesById.remove(entryId);
			if(entriesById.isEmpty()) {
				wasteBin.showEmpty();
			}

			dirty = true;
		}

		/**
		 * Reads every "waste" child's integer "id" attribute and resolves it against the device
		 * directory; an unknown id is stored with whatever getDirectoryEntry returns.
		 */
		public void loadWaste(Node node) {
			for (Node waste : XmlUtils.getChildren(node, "waste")) {
				if (waste != null) {
					Integer id = XmlUtils.getIntAttribute(waste, "id");
					DirectoryEntry entry = device.getDirectoryEntry(id);
					entriesById.put(id, entry);
				}
			}
			
			// Cleared after loading so a freshly read file does not count as a change and is not
			// rewritten on dispose.
			dirty = false;
		}

		public boolean isEmpty() {
			return entriesById.isEmpty();
		}

		public boolean isDirty() {
			return dirty;
		}
	}
	
	/**
	 * A laid-out copy of a widget subtree whose "TVItem" image button shows one entry's bitmap and
	 * runs that entry's macro; it is also the local state of every drag it starts.
	 */
	public class ZapItemView extends RelativeLayout implements View.OnTouchListener {
		private DirectoryEntry entry;
		private ImageButtonWidget tvItem;
		private boolean dragEnabled = false;
		private Macro macro;
		
		/**
		 * With addDropListener, a drop on the button runs the macro with a click sound when the
		 * dragged view equals this one, meaning it holds the same entry id.
		 */
		public ZapItemView(Context context, AbstractWidget widget, boolean addDropListener) {
			this(context, widget);
			
			if(addDropListener) {
				tvItem.createView().setOnDragListener(new View.OnDragListener() {
					@Override
					public boolean onDrag(View v, DragEvent event) {
						if (event.getAction() == DragEvent.ACTION_DROP) {
							if (event.getLocalState().equals(ZapItemView.this)) {
								runMacro(true);
							}
						}
						return true;
					}
				});
			}			
		}
		
		/**
		 * Inflates the widget's node into this layout and looks up "TVItem" among the built
		 * widgets; tvItem is used right away, so the node must contain an image button with that
		 * name.
		 */
		public ZapItemView(Context context, AbstractWidget widget) {
			super(context);
			// apply position from tv context
			widget.applyLayout(this);
			
			PageController controller = new PageController(getContainer(), getPageContext());
			controller.buildNode(widget.getNode(), this, PageType.ELEMENT);
			
			AbstractWidget item = controller.findWidget("TVItem");
			if (item instanceof ImageButtonWidget) {
				tvItem = (ImageButtonWidget) item;
			}
			
			// While dragEnabled is false, a touch down on the container or the button starts a
			// drag at once (see onTouch).
			widget.createView().setOnTouchListener(this);
			tvItem.createView().setOnTouchListener(this);
			
			// A tap runs this entry's macro without sound and then makes the same entry the main
			// view's current entry.
			tvItem.createView().setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					runMacro(false);
					DirectoryEntry entry = device.getDirectoryEntry(getEntryId());
					zapView.setEntry(entry);
					currentEntry = entry;
				}
				
			});
			
			// A long press starts the same drag as a touch down; returning false lets other
			// handling of the long click go on.
			tvItem.createView().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ClipData data = ClipData.newPlainText("", "");
					DragShadowBuilder shadowBuilder = new DragShadowBuilder(ZapItemView.this);
					startDrag(data, shadowBuilder, ZapItemView.this, 0);
					return false;
				}
			});
		}
		
		/**
		 * Builds a new view from another widget's layout that shows this view's entry; the entry
		 * must already be set, because getEntryId reads it.
		 */
		public ZapItemView copyForEntry(AbstractWidget widget) {
			ZapItemView itemView = new ZapItemView(createView().getContext(), widget);
			itemView.setEntryById(getEntryId());
			
			return itemView;
		}
		
		/**
		 * Ids the device does not know are ignored and the view keeps its previous entry.
		 */
		public void setEntryById(int entryId) {
			DirectoryEntry entry = device.getDirectoryEntry(entryId);
			if(entry != null) {
				setEntry(entry);
			}			
		}
		
		/**
		 * Rebuilds the macro from the entry id every time, so bitmap and macro always belong to
		 * the same entry; entry must not be null.
		 */
		public void setEntry(DirectoryEntry entry) {
			this.entry = entry;
			tvItem.setBitmap(entry.getBitmap());
			macro = device.buildMacro(entry.getId());
		}
		
		/**
		 * Does nothing until setEntry has produced a macro; the sound plays on the calling thread
		 * and the macro runs on a pool thread, so a slow macro does not hold up the UI.
		 */
		public void runMacro(boolean playSoundEffect) {
			if(macro != null) {
				if(playSoundEffect) {					
					playSoundEffect(SoundEffectConstants.CLICK);
				}
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						macro.execute();
					}
				}, "Zap View Action Executor");
				
			}
		}
		
		/**
		 * Two item views are equal when they show the same entry id, whatever their layout; this
		 * is what the drop listener compares.
		 */
		@Override
		public boolean equals(Object other) {
			if(other instanceof ZapItemView) {
				return ((ZapItemView) other).getEntryId().equals(getEntryId());
			}
			return super.equals(other);
		}
		
		public Integer getEntryId() {
			return entry.getId();
		}

		/**
		 * Consuming ACTION_DOWN starts the drag right away; after setButtonMode(true) the event is
		 * passed on, so clicks and long clicks handle it instead.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN && !dragEnabled) {
				ClipData data = ClipData.newPlainText("", "");
				DragShadowBuilder shadowBuilder = new DragShadowBuilder(this);
				startDrag(data, shadowBuilder, this, 0);
				return true;
			}
			return false;
		}

		public void setButtonMode(boolean dragEnabled) {
			this.dragEnabled = dragEnabled;
		}
	}

	public ZapControlWidget() {
		super();
	}
	
	/**
	 * The "device" attribute is resolved at once; if the device is not registered yet, attach
	 * tries the lookup again.
	 */
	public ZapControlWidget(AbstractWidget parent, Node source) {
		super(parent, source);
		
		if (XmlUtils.hasAttribute(source, "device", String.class)) {
			deviceId = XmlUtils.getAttribute(source, "device");
			device = ControlRegistry.getInstance().findDevice(deviceId);
		}
	}

	/**
	 * Drops of item views add their entry to the waste set; the bin turns to 300 degrees while a
	 * drag hovers and returns to 0 when it leaves or ends.
	 */
	private void setupWasteBin(WasteBinWidget wasteBin) {
		this.wasteBin = wasteBin;
		
		this.wasteBin.getImageView().setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				if (event.getAction() == DragEvent.ACTION_DROP) {
					if(event.getLocalState() instanceof ZapItemView) {
						ZapItemView itemView = (ZapItemView) event.getLocalState();
						Integer entryId = itemView.getEntryId();
						DirectoryEntry remove = device.getDirectoryEntry(entryId);
						addEntry(remove);
					}
				} else if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					ZapControlWidget.this.wasteBin.getImageView().setRotation(300);
				} else if(event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					ZapControlWidget.this.wasteBin.getImageView().setRotation(0);
				}
				return true;
			}
		});
		
		// Touching the bin plays a click and opens the waste popup; the event is consumed, so the
		// bin image gets no further handling of it.
		this.wasteBin.getImageView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					getContainer2().playSoundEffect(SoundEffectConstants.CLICK);
					showWasteDialog();
					return true;
				}
				return false;
			}
		});
		
		// Sets the starting bitmap from the waste set, which is still empty here because
		// loadConfig runs after this in attach.
		if(entries.isEmpty()) {			
			this.wasteBin.showEmpty();
		} else {
			this.wasteBin.loadBitmap();
		}
	}

	/**
	 * Places the main item view using PrimaryTVContext's size and offset, centred horizontally
	 * when that context's hAlign is "center".
	 */
	private void addZapItemView(AbstractWidget primaryTvContext, AbstractWidget tvWidget) {
		RelativeLayout.LayoutParams zapViewParams = new RelativeLayout.LayoutParams(
				scaleY(primaryTvContext.getWidth()), scaleX(primaryTvContext.getHeight()));
		zapViewParams.setMargins(scaleY(primaryTvContext.getPosX()), scaleX(primaryTvContext.getPosY()), 0, 0);
		if("center".equals(primaryTvContext.getHAlign())) {
			zapViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		
		View viewHolder = createView();
		
		zapView = new ZapItemView(viewHolder.getContext(), primaryTvContext, true);
		zapView.setLayoutParams(zapViewParams);
		addChildView(zapView);
		
		// Without a device the view has no entry and no macro, so navigation and taps do nothing
		// useful.
		if(device != null) {
			DirectoryEntry defaultEntry = device.getDirectoryEntry(1);
			zapView.setEntry(defaultEntry);
			currentEntry = defaultEntry;
		}
	}

	/**
	 * The listener returns true for every event, so the cloud keeps getting the whole gesture and
	 * the detector can see the fling.
	 */
	private void setupCloudGesture(BitmapWidget widget) {		
		this.cloud = widget;
		View cloudView = cloud.getImageView();
		cloudView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				// Only the horizontal distance counts: with a threshold of 75 scaled, a swipe from
				// x=400 to x=200 gives -200 and moves next, while one from 200 to 400 gives +200
				// and moves previous; a distance exactly equal to the threshold does neither.
				float diffX = arg1.getX() - arg0.getX();
				
				if(diffX < DisplayScaler.scaleValue(75)) {
					showNextEntry();
				}
				
				if(diffX > DisplayScaler.scaleValue(75)) {
					showPreviousEntry();
				}
				
				return true;
			}

			@Override
			public void onLongPress(MotionEvent arg0) {
			}

			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
		};
		View view = cloud.getImageView();
		gestureDetector = new GestureDetector(view.getContext(), gestureListener);
	}
	
	/**
	 * In the editor the gesture layer lies over the whole widget, so it takes the widget's own
	 * layout; refresh lays it out again after the settings change.
	 */
	private void setupGestureLayer(RelativeLayout layer) {
		applyLayout(layer);
	}
	
	/**
	 * Wraps the store composite; loadConfig adds buttons through this wrapper and saveConfig reads
	 * them back from it.
	 */
	private void initZapStore(CompositeWidget zapStoreWidget) {
		zapStore = new ZapStoreWidget(getContainer(), zapStoreWidget);
	}
	
	/**
	 * Positions the popup relative to this widget's on-screen rectangle, taking offsets and size
	 * from the hidden WasteBinDialog template.
	 */
	private void showWasteDialog() {
		//create dialog
		DisplayScaler context = getContainer();
		ItemListPopup popup = new ItemListPopup(context, getPageContext(), wasteBinDialog, entries);
		
		Rect wrapperRect = new Rect();
		createView().getGlobalVisibleRect(wrapperRect);
		
		// Right-aligned: the popup's right edge meets the widget's, e.g. right=1000 with a scaled
		// width of 230 gives x=770, and its height stretches from posY down to the widget's
		// bottom.
		if("right".equals(wasteBinDialog.getHAlign())) {
			popup.showAtLocation(createView(), Gravity.NO_GRAVITY, wrapperRect.right - scaleY(wasteBinDialog.getWidth()), wrapperRect.top + scaleX(wasteBinDialog.getPosY()));
			popup.update(scaleY(wasteBinDialog.getWidth()), wrapperRect.bottom - scaleX(wasteBinDialog.getPosY()) - wrapperRect.top);
		} else {
			popup.showAtLocation(createView(), Gravity.NO_GRAVITY, wrapperRect.left + scaleY(wasteBinDialog.getPosX()), wrapperRect.top + scaleX(wasteBinDialog.getPosY()));
			popup.update(scaleY(wasteBinDialog.getWidth()), scaleX(wasteBinDialog.getHeight()));
		}
	}
	
	/**
	 * Orders are treated as 1-based and directory positions as 0-based, so order-2 is the entry
	 * before the current one; at order 1 nothing happens.
	 */
	private void showPreviousEntry() {
		if(currentEntry.getOrder().equals(1)) {
			return;
		}
		DirectoryEntry entry = device.getDirectoryEntryAt(currentEntry.getOrder() - 2);
		
		// check if previous available
		if(entry == null) {
			entry = device.getDirectoryEntryAt(1);
		}
	
		// Walks backward past entries in the waste set, but never past one named "NONE"; if the
		// walk runs off the start, the current entry is kept and its macro runs again.
		while(entry != null && entries.getEntry(entry.getId()) != null && !"NONE".equals(entry.getName())) {
			entry = device.getDirectoryEntryAt(entry.getOrder() - 2);
		}
		
		currentEntry = entry == null ? currentEntry : entry;
		zapView.setEntry(currentEntry);
		zapView.runMacro(true);
	}
	
	/**
	 * Order n as a position gives the entry after the current one; after the last entry the walk
	 * wraps to position 0.
	 */
	private void showNextEntry() {
		DirectoryEntry entry = null;
		if(currentEntry != null) {
			entry = device.getDirectoryEntryAt(currentEntry.getOrder());
		}
		
		// check if next available
		if(entry == null) {
			entry = device.getDirectoryEntryAt(0);
		}

		DirectoryEntry start = entry;
		// Skips entries in the waste set and wraps at the end; on coming back to the start entry
		// it gives up, and the current entry stays shown.
		while(entry != null && entries.getEntry(entry.getId()) != null && !"NONE".equals(entry.getName())) {
			entry = device.getDirectoryEntryAt(entry.getOrder());
			if(entry == null) {
				entry = device.getDirectoryEntryAt(0);
			}
			if(entry != null && entry.getId().equals(start.getId())) {
				entry = null;
			}
		}
		
		currentEntry = entry == null ? currentEntry : entry;
		zapView.setEntry(currentEntry);
		zapView.runMacro(true);
	}

	/**
	 * Reads the gateway's ".zap" file, if there is one, and rebuilds the store buttons and waste
	 * set from it; any failure is only logged, so whatever loaded before the error remains.
	 */
	private void loadConfig() {
		if(device == null) {
			return;
		}
		
		try {
			IRControlApplication.getInstance();
			String fileName = IRControlApplication.getFilesDirPath() + "config/" + device.getGatewayId() + ".zap";
			File config = new File(fileName);
			if (config.exists()) {
				FileInputStream stream = new FileInputStream(config);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(stream);
				stream.close();
				Node zapstore = XmlUtils.findChild(doc, "zapstore");
				// Each "prefered" node becomes a new item view cloned from the store's TV context
				// layout, added in file order.
				for(Node prefered : XmlUtils.getChildren(zapstore, "prefered")) {
					if(prefered != null) {
						Integer id = XmlUtils.getIntAttribute(prefered, "id");
						DirectoryEntry entry = device.getDirectoryEntry(id);
						ZapItemView button = new ZapItemView(createView().getContext(), zapStore.getTvContext());
						button.setEntry(entry);
						zapStore.addButton(button);
					}
				}
				
				entries.loadWaste(zapstore);
				
				// Switches the bin to its full bitmap when waste entries were loaded; without this
				// it would still show the empty picture set in setupWasteBin.
				if(!entries.isEmpty()) {
					wasteBin.loadBitmap();
				}
			}
		} catch(Exception e) {
			Log.logError("Error while reading Zap Widget config", LogCategory.FILESYSTEM);
		}
	}
	
	/**
	 * Serialises as an element with an optional id attribute and a device child; with indent "",
	 * id "z1" and device "gw" it begins "<ZapControl id="z1">" and then "<device>gw</device>" one
	 * tab deeper, each line ending in "\n\r".
	 */
	@Override
	public String resolveText(String indent) {
		String result = indent + "<ZapControl";
		
		if (getElementId() != null && getElementId().length() > 0) {
			result += " id=\"" + getElementId() + "\"";
		}
		result += ">\n\r";
		
		if(!StringUtils.isEmpty(deviceId)) {
			result += indent + "\t<device>" + deviceId + "</device>\n\r";
		}
		
		result += toXml(indent + "\t");

		result += serializeActions(indent + "\t");
		result += serializeEvents(indent + "\t");
		
		result += indent + "</ZapControl>\n\r";
		return result;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		saveConfig();
	}
	
	/**
	 * The full bitmap is loaded before inserting, while the set is still empty; afterwards the
	 * view moves on to the next entry that is not in the waste set.
	 */
	public void addEntry(DirectoryEntry entry) {
		if(entries.isEmpty()) {
			wasteBin.loadBitmap();
		}
		entries.putEntry(entry.getId(), entry);
		showNextEntry();
	}
	
	/**
	 * Copies only the device id and device reference; views, the waste set and store contents are
	 * not carried over.
	 */
	@Override
	public void copyFrom(AbstractWidget widget) {
		super.copyFrom(widget);
		
		if (widget instanceof ZapControlWidget) {
			ZapControlWidget wwidget = (ZapControlWidget) widget;

			this.deviceId = wwidget.deviceId;
			this.device = wwidget.device;
		}

	}
	
	@Override
	public void attach(DisplayScaler scaler, ProgressTask context, RelativeLayout container) {
		if (device == null) {
			device = ControlRegistry.getInstance().findDevice(deviceId);
		}
		
		setElementMode();

		super.attach(scaler, context, container);
		
		// The parts are wired in this order because loadConfig at the end needs zapStore and
		// wasteBin already set; the local variables shadow the fields, and the init helpers set
		// the fields.
		AbstractWidget cloud = getItemByName("ZapCloud");
		if(cloud instanceof BitmapWidget) {
			setupCloudGesture((BitmapWidget)cloud);
		}

		AbstractWidget primaryTvContext = getItemByName("PrimaryTVContext");
		AbstractWidget tvWidget = getItemByName("TVItem");
		if(tvWidget != null && primaryTvContext != null) {
			primaryTvContext.setVisible(true);
			addZapItemView(primaryTvContext, tvWidget);
		}
		
		AbstractWidget zapStore = getItemByName("ZapStore");
		if(zapStore instanceof CompositeWidget) {
			zapStore.setVisible(true);
			initZapStore((CompositeWidget) zapStore);
		}
		
		AbstractWidget wasteBin = getItemByName("WasteBin");
		if(wasteBin instanceof WasteBinWidget) {
			wasteBin.setVisible(true);
			setupWasteBin((WasteBinWidget)wasteBin);
		}
		
		AbstractWidget wasteBinDialog = getItemByName("WasteBinDialog");
		if(wasteBinDialog instanceof CompositeWidget) {
			this.wasteBinDialog = (CompositeWidget) wasteBinDialog;
			this.wasteBinDialog.setVisible(false);
		}

		loadConfig();
	}
	
	/**
	 * Prefers the resolved device's gateway id and falls back to the stored id when the device is
	 * not registered.
	 */
	@Override
	public String getText() {
		if (device != null) {
			return device.getGatewayId();
		}

		return deviceId;
	}
	
	/**
	 * Attaches this widget, covers it with a ShiftLayout gesture layer, then makes sure every
	 * named part exists: parts already there are reused and made non-highlighted or hidden, and
	 * missing ones are created with scaled default sizes and added.
	 */
	public void createDefaultLayout(DisplayScaler scaler, ProgressTask context, RelativeLayout container) {
		super.attach(scaler, context, container);
		
		gestureLayer = new ShiftLayout(this, container.getContext());
		setupGestureLayer(gestureLayer);
		container.addView(gestureLayer);

		AbstractWidget wasteBin = getItemByName("WasteBin");
		if(wasteBin != null) {
			wasteBin.setVisible(false);
		} else {
			WasteBinWidget binWidget = new WasteBinWidget();
			binWidget.setElementId("WasteBin");
			binWidget.attach(scaler, context, getContainer2());
			binWidget.setEmptyBitmap("pic/wastebin_empty.png");
			binWidget.setFullBitmap("pic/wastebin_full.png");
			binWidget.setWidth(DisplayScaler.scaleValue(135));
			binWidget.setHeight(DisplayScaler.scaleValue(135));
			binWidget.setBgColor("transparent");
			binWidget.setBitmap("NONE");
			binWidget.setHAlign("right");
			binWidget.setMarginRight(DisplayScaler.scaleValue(25));
			binWidget.setPosY(DisplayScaler.scaleValue(35));
			addItem(binWidget);
			binWidget.setHighlightedFlag(false);
		}
		
		// The dialog is hidden in both branches; it only acts as the template that showWasteDialog
		// measures.
		AbstractWidget wasteDialog = getItemByName("WasteBinDialog");
		CompositeWidget wasteBinDialog = null;
		if(wasteDialog != null) {
			wasteDialog.setVisible(false);
			wasteBinDialog = (CompositeWidget) wasteDialog;
		} else {
			wasteBinDialog = new CompositeWidget();
			wasteBinDialog.attach(scaler, context, getContainer2());
			wasteBinDialog.setElementId("WasteBinDialog");
			wasteBinDialog.setHAlign("right");
			wasteBinDialog.setPosY(DisplayScaler.scaleValue(165));
			wasteBinDialog.setWidth(DisplayScaler.scaleValue(230));
			wasteBinDialog.setHeight(-1);
			wasteBinDialog.setBgColor("#a0afff");
			wasteBinDialog.attach(scaler, context, getContainer2());
			addItem(wasteBinDialog);
			wasteBinDialog.setVisible(false);
		}
		
		// The waste dialog's TVContext, with its TVItem and delete button, is the layout template
		// for rows in the waste popup.
		AbstractWidget tvContextWidget = getItemByName("TVContext");
		CompositeWidget tvContext = null;
		if(tvContextWidget != null) {
			tvContextWidget.setVisible(false);
			tvContext = (CompositeWidget) tvContextWidget;
		} else {
			tvContext = new CompositeWidget();
			tvContext.setElementId("TVContext");
			tvContext.setPosX(DisplayScaler.scaleValue(32));
			tvContext.setWidth(DisplayScaler.scaleValue(165));
			tvContext.setHeight(DisplayScaler.scaleValue(65));
			tvContext.attach(scaler, context, wasteBinDialog.getContainer2());
			wasteBinDialog.addItem(tvContext);
			tvContext.setHighlightedFlag(false);
		}

		AbstractWidget tvContextItem = tvContext.getItemByName("TVItem");
		if(tvContextItem != null) {
			tvContextItem.setHighlightedFlag(false);
		} else {
			ImageButtonWidget tvItem = new ImageButtonWidget();
			tvItem.setElementId("TVItem");
			tvItem.setWidth(DisplayScaler.scaleValue(110));
			tvItem.setHeight(DisplayScaler.scaleValue(66));
			tvItem.setBitmap("NONE");
			tvItem.setStyle("silver");
			tvItem.attach(scaler, context, tvContext.getContainer2());
			tvContext.addItem(tvItem);
			tvItem.setHighlightedFlag(false);
		}
		
		AbstractWidget deleteButton = getItemByName("DeleteButton");
		if(deleteButton != null) {
			deleteButton.setHighlightedFlag(false);
		} else {
			ImageButtonWidget delete = new ImageButtonWidget();
			delete.setElementId("DeleteButton");
			delete.setPosX(DisplayScaler.scaleValue(133));
			delete.setPosY(DisplayScaler.scaleValue(17));
			delete.setWidth(DisplayScaler.scaleValue(33));
			delete.setHeight(DisplayScaler.scaleValue(33));
			delete.setBgColor("#00000000");
			delete.setBitmap("pic/delete.png");
			delete.attach(scaler, context, tvContext.getContainer2());
			tvContext.addItem(delete);
			tvContext.setHighlightedFlag(false);
		}
		
		AbstractWidget primaryTvContextWidget = getItemByName("PrimaryTVContext");
		CompositeWidget primaryTvContext = null;
		if(primaryTvContextWidget != null) {
			primaryTvContextWidget.setHighlightedFlag(false);
			primaryTvContext = (CompositeWidget) primaryTvContextWidget;
		} else {
			primaryTvContext = new CompositeWidget();
			primaryTvContext.setElementId("PrimaryTVContext");
			primaryTvContext.setPosY(DisplayScaler.scaleValue(66));
			primaryTvContext.setHAlign("center");
			primaryTvContext.setWidth(DisplayScaler.scaleValue(133));
			primaryTvContext.setHeight(DisplayScaler.scaleValue(80));
			primaryTvContext.attach(scaler, context, getContainer2());
			addItem(primaryTvContext);
			primaryTvContext.setHighlightedFlag(false);
		}

		// The main view uses this TVItem; attach needs both PrimaryTVContext and TVItem before it
		// builds zapView.
		AbstractWidget primartyTvContextItem = primaryTvContext.getItemByName("TVItem");
		if(primartyTvContextItem != null) {
			primartyTvContextItem.setHighlightedFlag(false);
		} else {
			ImageButtonWidget primaryTvItem = new ImageButtonWidget();
			primaryTvItem.setElementId("TVItem");
			primaryTvItem.setWidth(DisplayScaler.scaleValue(133));
			primaryTvItem.setHeight(DisplayScaler.scaleValue(80));
			primaryTvItem.setBitmap("NONE");
			primaryTvItem.setStyle("silver");
			primaryTvItem.attach(scaler, context, primaryTvContext.getContainer2());
			primaryTvContext.addItem(primaryTvItem);
			primaryTvItem.setHighlightedFlag(false);
		}
		
		AbstractWidget cloudWidget = getItemByName("ZapCloud");
		BitmapWidget cloud = null;
		if(cloudWidget != null) {
			cloudWidget.setHighlightedFlag(false);
		} else {
			cloud = new BitmapWidget();
			cloud.setElementId("ZapCloud");
			cloud.setPosY(DisplayScaler.scaleValue(233));
			cloud.setHAlign("center");
			cloud.setWidth(DisplayScaler.scaleValue(335));
			cloud.setHeight(DisplayScaler.scaleValue(250));
			cloud.setBgColor("transparent");
			cloud.setBitmap("pic/zapgesture.png");
			cloud.attach(scaler, context, getContainer2());
			addItem(cloud);
			cloud.setHighlightedFlag(false);
		}
		
		AbstractWidget zapStoreWidget = getItemByName("ZapStore");
		CompositeWidget zapStore = null;
		if(zapStoreWidget != null) {
			zapStoreWidget.setHighlightedFlag(false);
			zapStore = (CompositeWidget) zapStoreWidget;
		} else {
			zapStore = new CompositeWidget();
			zapStore.setElementId("ZapStore");
			zapStore.setWidth(DisplayScaler.scaleValue(160));
			zapStore.setHeight(-2);
			zapStore.setBgColor("#a0afff");
			zapStore.attach(scaler, context, getContainer2());
			addItem(zapStore);
			zapStore.setHighlightedFlag(false);
		}
		
		// The store's TVContext holding a TVItem is the layout template cloned for each preferred
		// button.
		AbstractWidget zapTvContextWidget = zapStore.getItemByName("TVContext");
		CompositeWidget zapTvContext = null;
		if(zapTvContextWidget != null) {
			zapTvContextWidget.setHighlightedFlag(false);
			zapTvContext = (CompositeWidget) zapTvContextWidget;
		} else {
			zapTvContext = new CompositeWidget();
			zapTvContext.setElementId("TVContext");
			zapTvContext.setWidth(DisplayScaler.scaleValue(110));
			zapTvContext.setHeight(DisplayScaler.scaleValue(66));
			zapTvContext.attach(scaler, context, zapStore.getContainer2());
			zapStore.addItem(zapTvContext);
			zapTvContext.setHighlightedFlag(false);
		}
		
		AbstractWidget zapTvContextItem = zapTvContext.getItemByName("TVItem");
		if(zapTvContextItem != null) {
			zapTvContextItem.setHighlightedFlag(false);
		} else {
			ImageButtonWidget zapTvItem = new ImageButtonWidget();
			zapTvItem.setElementId("TVItem");
			zapTvItem.setWidth(DisplayScaler.scaleValue(110));
			zapTvItem.setHeight(DisplayScaler.scaleValue(66));
			zapTvItem.setBitmap("NONE");
			zapTvItem.setStyle("silver");
			zapTvItem.attach(scaler, context, zapTvContext.getContainer2());
			zapTvContext.addItem(zapTvItem);
			zapTvContext.setHighlightedFlag(false);
		}
	}
	
	@Override
	public Object clone() {
		return duplicate();
	}
	
	@Override
	public String getName() {
		return "Zap Control";
	}

	@Override
	public void setText(String text) {
		device = ControlRegistry.getInstance().findDevice(text);
		deviceId = text;
	}
	
	@Override
	public String getTag() {
		return getText();
	}
	
	@Override
	public void refresh() {
		if(gestureLayer != null) {
			setupGestureLayer(gestureLayer);
		}
	}
	
	@Override
	public boolean isValid() {
		return false;
	}
	
	@Override
	public AbstractWidget copy() {
		return duplicate();
	}
	
	public CompositeWidget copyComposite() {
		return duplicate();
	}
	
	public ZapControlWidget duplicate() {
		ZapControlWidget result = new ZapControlWidget();
		result.copyFrom(this);
		return result;
	}
	
	/**
	 * '&' is replaced first so the entities added afterwards are not escaped twice: "A&B <1>"
	 * becomes "A&amp;B &lt;1&gt;".
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Skips writing when neither the store reports a change nor the waste set is dirty; otherwise
	 * the gateway's file is deleted and written again in full.
	 */
	protected void saveConfig() {
		if((zapStore == null || !zapStore.isChanged()) && !entries.isDirty()) {
			return;
		}
		
		try {
			IRControlApplication.getInstance();
			String fileName = IRControlApplication.getFilesDirPath() + "config/" + device.getGatewayId() + ".zap";
			File config = new File(fileName);
			config.delete();
			config.getParentFile().mkdirs();
			config.createNewFile();
			
			// Append mode is harmless because the file was just recreated empty; preferred buttons
			// come first in store order, then waste entries in the map's iteration order.
			FileWriter writer = new FileWriter(config, true);
			writer.write("<?xml version='1.0' encoding='UTF-8'?>\r\n");
			writer.write("<zapstore>" + "\r\n");
			for(ZapItemView button : zapStore.getButtons()) {
				Integer entryId = button.getEntryId();
				DirectoryEntry entry = device.getDirectoryEntry(entryId);
				writer.write("<prefered><id>" + button.getEntryId() + "</id><name>" + escapeXml(entry.getName()) + "</name></prefered>\r\n");
			}
			
			for(DirectoryEntry entry : entries.getAllEntries()) {
				writer.write("<waste><id>" + entry.getId() + "</id><name>" + escapeXml(entry.getName()) + "</name></waste>\r\n");
			}
			
			writer.write("</zapstore>" + "\r\n");
			writer.flush();
			writer.close();
		} catch (Exception e) {
			// Write errors are only logged; the file can be left partly written or missing.
			Log.logError("Error while writing Zap configuration for " + device.getGatewayId(), LogCategory.FILESYSTEM);
		}
	}
}
