/*
 * Shows a scrollable popup with one row per entry from a ZapControlWidget.EntryMap, sorted by
 * ascending id, and each row has the entry's image and a delete button. The constructor builds the
 * view tree and installs a touch interceptor. It then calls populate before layoutRows, because
 * layoutRows positions the rows that populate creates. The rows and deleteButtons lists track the
 * container's children. A delete click removes the entry from both lists, the container and the
 * entry map, then lays out the remaining rows again.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageType;

public class ItemListPopup extends PopupWindow {
	private CompositeWidget tvContext;
	private ArrayList<ItemRow> rows = new ArrayList<ItemRow>();
	private ArrayList<ImageButton> deleteButtons = new ArrayList<ImageButton>();
	private DisplayScaler metrics;
	private ProgressTask setupContext;
	private ZapControlWidget.EntryMap listener;
	private RelativeLayout container;
	
	public ItemListPopup(DisplayScaler metrics, ProgressTask setupContext, CompositeWidget tvContext, ZapControlWidget.EntryMap listener) {		
		super(tvContext.createView().getContext());
		this.metrics = metrics;
		this.setupContext = setupContext;
		this.listener = listener;
		
		// The constructor parameter shadows the field, so the field ends up holding the nested
		// "TVContext" widget, not the widget that was passed in.
		AbstractWidget ltvContext = tvContext.getItemByName("TVContext");
		if (ltvContext instanceof CompositeWidget) {
			this.tvContext = (CompositeWidget) ltvContext;
			this.tvContext.setVisible(true);
		}
		
		final RelativeLayout root = new RelativeLayout(tvContext.createView().getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tvContext.getWidth(), tvContext.getHeight());
		root.setPadding(0, scaleY(13), 0, scaleY(13));
		root.setLayoutParams(params);
		root.setBackgroundColor(tvContext.parseColor(tvContext.getBgColor()));
		this.setContentView(root);
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		
		ScrollView scroll = new ScrollView(root.getContext());
		scroll.setLayoutParams(new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(scroll);
	
		container = new RelativeLayout(root.getContext());
		scroll.addView(container);
		
		// Event coordinates are relative to the popup. A press at x = -5, or at y equal to the
		// height, counts as outside: it clicks and dismisses. Every other event is passed to root
		// and consumed.
		this.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN &&
						(x < 0 || 
						x >= getWidth() || 
						y < 0 || 
						y >= getHeight())) {
					root.playSoundEffect(SoundEffectConstants.CLICK);
					ItemListPopup.this.dismiss();
					return true;
				}
				
				root.dispatchTouchEvent(event);
				
			    return true;
			}
		});
		
		populate();
		layoutRows();	
	}
	
	/**
	 * Linear search by entry id that returns null when no row matches. The delete handler depends
	 * on bind having set the button's view id to that entry id.
	 */
	private ItemRow findRow(Integer id) {
		for(ItemRow i : rows) {
			if (i.getItemKey().equals(id)) return i;
		}
		return null;
	}
	
	public int scaleX(int x) {
		return metrics.scaleX(x);
	}
	
	public void populate() {
		// Sorting a new list leaves the entry map's own collection in its original order.
		ArrayList<DirectoryEntry> allEntries = new ArrayList<DirectoryEntry>();
		allEntries.addAll(listener.getAllEntries());
		
		Collections.sort(allEntries, new Comparator<DirectoryEntry>() {
			@Override
			public int compare(DirectoryEntry a, DirectoryEntry b) {
				return ((Integer) a.getId()).compareTo(b.getId());
			}
		});
		
		for(DeviceDirectory.DirectoryEntry e : allEntries) 
		{
			ItemRow itemRow = new ItemRow(this.getContentView().getContext(), metrics, setupContext);
			itemRow.bind(e);
			container.addView(itemRow);
			rows.add(itemRow);
			
			ImageButton deleteButton = (ImageButton)itemRow.getDeleteView().createView();
			deleteButtons.add(deleteButton);
			
			// The handler reads the entry id from the clicked view's id, not from the loop
			// variable, so each button identifies its own row.
			deleteButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					ImageButton deleteButton = (ImageButton)v;
					listener.getEntry(((Integer)deleteButton.getId()));
					ItemRow current = findRow(((Integer)deleteButton.getId()));
					rows.remove(current);
					container.removeView(current);
					deleteButtons.remove(deleteButton);
					container.removeView(deleteButton);
					listener.removeEntry(((Integer)deleteButton.getId()));
					layoutRows();
				}
			});
		}
	}
	
	public int scaleY(int y) {
		return metrics.scaleY(y);
	}
	
	/**
	 * Each row is scaleX(width) by scaleY(height) at left margin scaleX(posX). Row i's top margin
	 * is i * scaleY(height + 10). For example, with height 60, row 2 sits at 2 * scaleY(70), so
	 * the 10-unit gap is scaled together with the row.
	 */
	public void layoutRows() {
		for(int i=0; i < rows.size(); i++) {
			int width = tvContext.getWidth();
			int height = tvContext.getHeight();
			int x = tvContext.getPosX();
			int lSpace = 10;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					scaleX(width), 
					scaleY(height));
			p.setMargins(scaleX(x), i * scaleY(height + lSpace), 0, 0);
			ItemRow itemRow = rows.get(i);
			itemRow.setLayoutParams(p);
		}
	}
	
	/**
	 * A single row showing an entry's image and its delete button.
	 */
	private class ItemRow extends RelativeLayout {
		private ImageButtonWidget deleteView;
		private ImageButtonWidget itemView;
		private DirectoryEntry item;
		
		/**
		 * Builds a separate widget tree from the TVContext node for each row and keeps the
		 * "TVItem" and "DeleteButton" image-button widgets. bind must run before getItemKey,
		 * because item is unset until then.
		 */
		public ItemRow(Context context, DisplayScaler metrics, ProgressTask setupContext) {
			super(context);
			tvContext.applyLayout(this);
			
			PageController controller = new PageController(metrics, setupContext);
			
			controller.buildNode(tvContext.getNode(), this, PageType.ELEMENT);
			
			AbstractWidget rThumbBtn = controller.findWidget("TVItem");
			if (rThumbBtn instanceof ImageButtonWidget) {
				itemView = (ImageButtonWidget)rThumbBtn;
			}
			
			AbstractWidget rDeleteBtn = controller.findWidget("DeleteButton");
			if (rDeleteBtn instanceof ImageButtonWidget) {
				deleteView = (ImageButtonWidget) rDeleteBtn;
			}
		}
		
		public Integer getItemKey() {
			return item.getId();
		}
		
		public void bind(DirectoryEntry entry) {
			item = entry;
			// The entry id becomes the delete button's view id, which is how the click handler
			// finds the row and the entry.
			itemView.setBitmap(item.getBitmap());
			deleteView.createView().setId(item.getId());
		}
		
		public ImageButtonWidget getDeleteView() {
			return deleteView;
		}
		
		/**
		 * Rows are equal when their entry ids match, and rows.remove in the delete handler relies
		 * on this equality.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ItemRow) {
				return ((ItemRow) o).getItemKey().equals(this.getItemKey());
			}
			return super.equals(o);
		}
	}
}
