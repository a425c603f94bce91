/*
 * Shows the albums of a Bluesound gateway as a scrolling grid of tiles, and loads cover art only
 * for rows near the viewport. attach builds the scroll container and, after the first layout,
 * fills it on a worker thread. fillAlbums queries the gateway, places each AlbumItem by row and
 * column, and posts view changes to the UI thread. Scrolling moves the window of loaded rows
 * through the four show/hide methods, which change each item's show counter via updateArt. A
 * polling worker reloads the grid when the search text changes, and a genre event reloads it once.
 */
package ch.cec.ircontrol.widget;

import android.animation.Animator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AlbumList.Album;
import ch.cec.ircontrol.commands.Songs.AlbumSong;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Its value, through setValue and getValue, is the gateway name. It reacts to the search-text and
 * genre events.
 */
public class AlbumList extends AbstractWidget implements EventListener, ValueHolder {

	/**
	 * Content layout inside the ScrollView that holds every AlbumItem. dispose sets it to null,
	 * and fillAlbums and its posted tasks check for that to stop.
	 */
	private RelativeLayout scrollContent;
	private ProgressBar loadingSpinner;
	/**
	 * Outer layout placed at the widget's scaled position. It holds the ScrollView and is passed
	 * as the parent of the track popup.
	 */
	private RelativeLayout container2;

	/**
	 * Latest requested search. The update worker compares it with lastSearch, the text of the last
	 * reload, and reloads while they differ, so several quick changes end in one reload of the
	 * newest text.
	 */
	private String searchText = "";
	private String lastSearch = "";
	/**
	 * Set by dispose to end the polling loop of updateWorker.
	 */
	private boolean stopped = false;
	/**
	 * Created on the first search event and reused after that. dispose only drops the reference;
	 * the loop itself ends through stopped.
	 */
	private ThreadPool.DedicatedThread updateWorker;

	private String system;
	private int columns;
	/**
	 * Measured width of scrollContent divided by columns, for example 1000 / 4 = 250.
	 */
	private int columnWidth;

	/**
	 * Items in album order, so the item at row r and column c sits at index r * columns + c. The
	 * row methods rely on this. Additions and clearing take this list's lock.
	 */
	private final ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
	/**
	 * Scaled height of the album template, set from the first item built. onScrollChanged divides
	 * by it to turn pixel offsets into row numbers.
	 */
	private int rowHeight;
	private int viewportHeight;
	/**
	 * onScrollChanged treats it as the first visible row of the previous scroll. fillAlbums seeds
	 * it with the highest row shown at the start.
	 */
	private int lastShownRow;
	/**
	 * Last visible row recorded at the previous scroll; it starts at zero.
	 */
	private int lastLoadedRow;
	/**
	 * Row numbers whose art is counted as shown, in ascending order. The hide methods trim its
	 * ends and the show methods extend them.
	 */
	private LinkedList<Integer> visibleRows = new LinkedList<Integer>();
	/**
	 * These composites stay as empty CompositeWidgets when the XML has no matching Composite.
	 * resolveText serializes them.
	 */
	private CompositeWidget albumWidget = new CompositeWidget();
	private CompositeWidget songPopupWidget = new CompositeWidget();

	private Node albumNode;

	/**
	 * Its position and size place the double-tap track popup.
	 */
	private Node songPopupNode;

	/**
	 * Creates a blank instance through the no-argument constructor and lets copyFrom transfer the
	 * state. clone and duplicate both return this copy.
	 */
	public AlbumList copy() {
		AlbumList albumList = new AlbumList();
		albumList.copyFrom(this);
		return albumList;
	}

	public AlbumList() {

	}

	/**
	 * Reads the gateway from the system child text and the column count from the columns
	 * attribute. It then picks the Composite children with id Album and SongPopup; other ids are
	 * ignored, and a later duplicate replaces an earlier one.
	 */
	public AlbumList(AbstractWidget parent, Node node) {
		super(parent, node);

		system = XmlUtils.getChildText(node, "system");
		columns = XmlUtils.getIntAttribute(node, "columns");

		Node[] composites = XmlUtils.getChildren(node, "Composite");
		for (Node compositNode : composites) {
			if ("Album".equals(XmlUtils.getAttribute(compositNode, "id"))) {
				albumNode = compositNode;
				albumWidget = new CompositeWidget(this, compositNode);
			} else if ("SongPopup".equals(XmlUtils.getAttribute(compositNode, "id"))) {
				songPopupNode = compositNode;
				songPopupWidget = new CompositeWidget(this, compositNode);
			}
		}
	}

	/**
	 * Releases art for rows that left the top but keeps one row above newFirstRow loaded. It walks
	 * from the first tracked row up to newFirstRow - 2. For example, with tracking starting at row
	 * 0 and newFirstRow 3, rows 0 and 1 are released and row 2 stays.
	 */
	private void hideRowsAbove(int newFirstRow) {

		if (visibleRows.size() > 0) {

			int oldFirstRow = visibleRows.peekFirst();
			int row = oldFirstRow;

			while (row < newFirstRow - 1) {
				for (int col = 0; col < columns; col++) {
					int pos = row * columns + col;
					if (pos < albums.size()) {
						AlbumItem art = albums.get(pos);
						// updateArt clamps show at zero, so this check passes for every item and
						// each one gets a decrement request.
						if (art.getShow() >= 0) {
							art.updateArt(false);
						}
					}
				}
				// A row is removed from the list only while it is still at the head, which keeps
				// visibleRows in step with the released rows.
				if (row == oldFirstRow) {
					visibleRows.removeFirst();
					oldFirstRow = visibleRows.peekFirst();
				}
				row++;
			}
		}
	}

	/**
	 * Loads art for rows coming back at the top. It walks down from the row above the first
	 * tracked row to newFirstRow - 1, leaving one row of margin. For example, first tracked row 4
	 * and newFirstRow 2 load rows 3, 2 and 1. With nothing tracked the walk starts at -2, so for
	 * any newFirstRow of 0 or more it does nothing.
	 */
	private void showRowsAbove(int newFirstRow) {

		int oldFirstRow;
		if (visibleRows.size() > 0) {
			oldFirstRow = visibleRows.peekFirst();
		} else {
			oldFirstRow = -1;
		}

		int row = oldFirstRow - 1;

		while (row > newFirstRow - 2) {
			for (int col = 0; col < columns; col++) {
				int pos = row * columns + col;

				// The lower bound matters because the walk reaches row -1 when newFirstRow is 0.
				if (pos < albums.size() && pos >= 0) {
					AlbumItem art = albums.get(pos);
					// Items whose counter is already positive are skipped, so a row that is still
					// loaded is not counted twice.
					if (art.getShow() <= 0) {
						art.updateArt(true);
					}
				}
			}
			// Each row is pushed to the front, which keeps the list ascending.
			if (row < oldFirstRow && row >= 0) {
				visibleRows.add(0, new Integer(row));
			}
			row--;
		}
	}

	/**
	 * Runs on a worker thread. View changes are posted through ThreadPool.executeOnUiThread, while the item
	 * list and layout are built here.
	 */
	private void fillAlbums(String search) {

		// Without the named gateway nothing is shown and the spinner stays in place.
		BluesoundSystem bluesound = ControlRegistry.getInstance().findGatewayOfType(system, BluesoundSystem.class);
		if (bluesound == null) {
			Log.logError("No gateway configured in album list", LogCategory.CONFIGURATION);
			return;
		}
		ch.cec.ircontrol.commands.AlbumList albumList = bluesound.buildSearchQuery(search);

		// If the query is not ready it is retried every two seconds. After 21 failed retries,
		// about 42 seconds, the fill gives up with the spinner still showing.
		if (albumList == null) {
			Log.logError("Album Request not available", LogCategory.GATEWAYCOMM);
			int count = 0;
			while (albumList == null) {
				if (count > 20) {
					return;
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				albumList = bluesound.buildSearchQuery(search);
				count++;
			}
		}
		Album[] albums = albumList.getAlbums();
		int column = 0, row = 0, y = 0;

		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				scrollContent.removeView(loadingSpinner);
			}
		});
		// scrollContent was measured in the layout pass that started the fill, so its width is
		// known here.
		this.columnWidth = scrollContent.getMeasuredWidth() / columns;
		for (final Album album : albums) {
			// dispose clears scrollContent, which ends the loop early; items built so far stay in
			// albums.
			if (scrollContent == null) {
				return;
			}
			final AlbumItem item = new AlbumItem(scrollContent.getContext(), album, albumNode);
			// A composite is built from the template for every album just to read its height.
			CompositeWidget composite = new CompositeWidget(this, albumNode);

			// The width leaves a scaled 5-pixel gap between tiles. x is column * columnWidth, and
			// y grows by rowHeight for each completed row.
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(columnWidth - scaleY(5),
					scaleX(composite.getHeight()));
			rl.setMargins(this.columnWidth * column, y, 0, 0);
			item.setLayoutParams(rl);

			if (rowHeight == 0) {
				rowHeight = scaleX(composite.getHeight());
			}
			// Rows up to one past the viewport get art at once. For example, viewport 900 and
			// rowHeight 200 give 900 / 200 + 2 = 6, so rows 0 to 5 are shown.
			boolean show = row < viewportHeight / rowHeight + 2;
			if (show && column == 0) {
				// we create new row
				this.visibleRows.add(new Integer(row));
				this.lastShownRow = row;
			}
			final boolean show1 = show;
			// The view is added, its widgets are bound and, for a shown row, its art is requested,
			// all in one UI task, with bindViews running after addView.
			ThreadPool.executeOnUiThread(new TaskBase() {
				@Override
				public void execute() {
					try {
						if (scrollContent != null) {
							scrollContent.addView(item);
							item.bindViews();
							if (show1) {
								item.updateArt(true);
							}
						}
					} catch (Throwable t) {
						Log.logErrorWithCause("Error while Album fill task", LogCategory.WIDGET, t);
					}
				}
			});
			// The item enters albums on this worker thread, possibly before the posted addView has
			// run.
			synchronized (this.albums) {
				this.albums.add(item);
			}
			// The column wraps to zero after columns items, which advances the row and the y
			// offset.
			column++;
			if (column == columns) {
				y += rowHeight;
				row++;
				column = 0;
			}
		}
	}

	/**
	 * Synchronized on the widget, the same lock that updateArt's tasks take, so counter changes
	 * wait until the whole reload, refill included, has returned. lastSearch is set first so the
	 * polling worker sees this text as handled.
	 */
	private synchronized void reload(String search) {
		this.lastSearch = search;

		// The old items are taken out of albums, and the row list is cleared, under one lock, so
		// the refill starts from an empty grid.
		final AlbumItem[] toDelete;
		synchronized (this.albums) {
			toDelete = this.albums.toArray(new AlbumItem[this.albums.size()]);
			this.albums.clear();
			this.visibleRows.clear();
		}

		// The views are removed on the UI thread first, and only then released on a separate pool
		// thread. This detaches the items from the layout before release recycles their bitmaps.
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				for (AlbumItem item : toDelete) {
					scrollContent.removeView(item);
				}
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						for (AlbumItem item : toDelete) {
							item.release();
						}
					}
				}, "AlbumList Picture recycler");
			}
		});
		// The refill runs on the calling thread, which is the update worker or a pool thread.
		this.fillAlbums(search);
	}

	/**
	 * Loads art for rows entering at the bottom, from lastLoadedRow + 2 up to newLastRow + 1. For
	 * example, lastLoadedRow 5 and newLastRow 7 load rows 7 and 8. Row 6 was already loaded as the
	 * margin row of the previous call.
	 */
	private void showRowsBelow(int newLastRow) {
		int oldLastRow = visibleRows.size() > 0 ? visibleRows.peekLast() : -1;
		int row = this.lastLoadedRow + 2;

		while (row < newLastRow + 2) {
			for (int col = 0; col < columns; col++) {
				int pos = row * columns + col;
				if (pos < albums.size()) {
					AlbumItem art = albums.get(pos);
					if (art.getShow() <= 0) {
						art.updateArt(true);
					}
				}
			}
			// Only rows beyond the last tracked one are appended, which keeps the list ascending
			// and free of duplicates.
			if (row > oldLastRow) {
				this.visibleRows.add(new Integer(row));
			}
			row++;
		}
	}

	/**
	 * Releases art for rows that left the bottom, walking down from the last tracked row to
	 * newLastRow + 2, so one row below the viewport stays loaded. For example, last tracked row 9
	 * and newLastRow 6 release rows 9 and 8.
	 */
	private void hideRowsBelow(int newLastRow) {
		int oldLastRow;
		if (visibleRows.size() > 0) {
			oldLastRow = visibleRows.peekLast();
		} else {
			oldLastRow = -1;
		}
		int row = oldLastRow;

		while (row > newLastRow + 1) {
			for (int col = 0; col < columns; col++) {
				int pos = row * columns + col;
				if (pos < albums.size() && pos >= 0) {
					AlbumItem art = albums.get(pos);
					if (art.getShow() >= 0) {
						art.updateArt(false);
					}
				}
			}
			if (row == oldLastRow) {
				visibleRows.removeLast();
				oldLastRow = visibleRows.peekLast();
			}
			row--;
		}
	}

	/**
	 * Clearing scrollContent stops a running fill and its pending UI tasks, and stopped ends the
	 * polling worker. Every current item is released under the albums lock.
	 */
	@Override
	public void dispose() {
		super.dispose();

		this.scrollContent = null;
		this.stopped = true;
		this.updateWorker = null;
		synchronized (this.albums) {
			for (AlbumItem item : this.albums) {
				item.release();
			}
			this.albums.clear();
		}
	}

	/**
	 * Search-text events go through the polling worker, so rapid changes collapse into one reload.
	 * A genre event reloads the current search right away.
	 */
	@Override
	public void onEvent(Event e) {
		super.onEvent(e);
		if ("bluesound.searchtext".equals(e.getProperty())) {
			Object search = e.getValue();
			// A null value is treated as an empty search.
			if (search == null) {
				search = "";
			}
			synchronized (this.albums) {
				if (this.searchText.equals(search)) {
					return;
				}
				this.searchText = search.toString();

				// The worker is created once, under the albums lock. It polls every 100 ms until
				// dispose sets stopped.
				if (this.updateWorker == null) {
					this.updateWorker = ThreadPool.createDedicatedThread("Album List Update Worker");
					updateWorker.runTask(new Runnable() {
						public void run() {
							while (!stopped) {
								if (!searchText.equals(lastSearch)) {
									reload(searchText);
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {

								}
							}
						}
					});
				}
			}
		}
		if ("bluesound.genre".equals(e.getProperty())) {
			// A genre change reloads the current search on a pool thread, not through the worker.
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					reload(searchText);
				}
			}, "Refrehs Album List");
		}
	}

	/**
	 * Writes an AlbumList element containing the base fields with system and columns, then the
	 * actions, the events and both templates. Each is nested one tab deeper, and lines end in
	 * \n\r.
	 */
	@Override
	public String resolveText(String prefix) {
		String result = prefix + "<AlbumList>\n\r";
		result += toXml(prefix + "\t");
		result += serializeActions(prefix + "\t");
		result += serializeEvents(prefix + "\t");
		result += albumWidget.resolveText(prefix + "\t");
		result += songPopupWidget.resolveText(prefix + "\t");
		result += prefix + "</AlbumList>\n\r";
		return result;
	}

	/**
	 * Adds the gateway name and the column count as child elements after the base fields.
	 */
	@Override
	public String toXml(String prefix) {
		String result = super.toXml(prefix);
		result += prefix + "<system>" + system + "</system>\n\r";
		result += prefix + "<columns>" + columns + "</columns>\n\r";
		return result;
	}

	/**
	 * Does nothing; the content changes only through scrolling, reload and events.
	 */
	@Override
	public void refresh() {
	}

	/**
	 * Builds the positioned outer layout, a ScrollView whose scroll callback drives the row
	 * loading, and a content layout with a loading spinner. It then defers the first fill until
	 * the layout has been measured.
	 */
	@Override
	public void attach(DisplayScaler scaler, ProgressTask task, RelativeLayout container) {
		super.attach(scaler, task, container);

		int w = getWidth();
		int h = getHeight();
		// A size of -1 (Android's MATCH_PARENT value) becomes -2 (WRAP_CONTENT) before scaling. As
		// everywhere in this widget, widths go through scaleY and heights through scaleX.
		if (w == -1) {
			w = -2;
		}
		if (h == -1) {
			h = -2;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleY(w), scaleX(h));
		params.setMargins(scaleY(getPosX()), scaleX(getPosY()), 0, 0);

		container2 = new RelativeLayout(container.getContext());
		container2.setLayoutParams(params);
		container.addView(container2);

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		// The scroll callback turns each scroll offset into a first and a last visible row, and
		// updates the loaded window on both edges.
		final ScrollView scrollView = new ScrollView(container.getContext()) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				try {
					// For example, with rowHeight 200, viewportHeight 900 and t 450, firstShownRow
					// is 2 and lastShownRow is 1350 / 200 = 6. Exceptions from this bookkeeping
					// are logged rather than thrown out of the callback.
					int firstShownRow = t / rowHeight;
					int lastShownRow = (t + viewportHeight) / rowHeight;
					// Each edge is handled on its own, and each branch records the new row so the
					// next scroll compares against it.
					if (firstShownRow > AlbumList.this.lastShownRow) {
						hideRowsAbove(firstShownRow);
						AlbumList.this.lastShownRow = firstShownRow;
					} else if (firstShownRow < AlbumList.this.lastShownRow) {
						showRowsAbove(firstShownRow);
						AlbumList.this.lastShownRow = firstShownRow;
					}
					if (lastShownRow > AlbumList.this.lastLoadedRow) {
						showRowsBelow(lastShownRow);
						AlbumList.this.lastLoadedRow = lastShownRow;
					}
					if (lastShownRow < AlbumList.this.lastLoadedRow) {
						hideRowsBelow(lastShownRow);
						AlbumList.this.lastLoadedRow = lastShownRow;
					}

				} catch (Exception ex) {
					Log.logErrorWithCause("Error while scoll Album list ", LogCategory.UI, ex);
				}
			}

		};
		scrollView.setPadding(0, 0, 0, 0);
		scrollView.setLayoutParams(params);
		container2.addView(scrollView);

		scrollContent = new RelativeLayout(container.getContext());
		scrollView.addView(scrollContent);

		// The spinner shows until fillAlbums obtains an album query. It is 65 by 65 scaled pixels,
		// centred, 165 scaled pixels from the top.
		this.loadingSpinner = new ProgressBar(container.getContext());
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(65));
		spinnerParams.setMargins(0, DisplayScaler.scaleValue(165), 0, 0);
		spinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.loadingSpinner.setLayoutParams(spinnerParams);
		scrollContent.addView(this.loadingSpinner);

		// The listener removes itself on its first call, so the fill happens once per attach,
		// after layout has measured the views. When offline nothing is loaded.
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (!NetworkScanner.getInstance().isOnline()) {
					return;
				}
				ThreadPool.execute(new TaskBase() {

					@Override
					public void execute() {
						// The viewport height is read after layout and decides how many rows get
						// art first.
						viewportHeight = scrollView.getMeasuredHeight();
						// The first fill passes a null search; later fills go through reload with
						// searchText.
						fillAlbums(null);
					}
				}, "fill AlbumList");
			}
		});

		// The templates are attached to fresh layouts that are not added to the page.
		this.albumWidget.attach(scaler, task, new RelativeLayout(container.getContext()));
		this.songPopupWidget.attach(scaler, task, new RelativeLayout(container.getContext()));
	}

	/**
	 * One tile of the grid. It builds the album template into itself, binds title, artist, art and
	 * play button, and handles drag, taps and the drop animation.
	 */
	public class AlbumItem extends RelativeLayout implements TrackClickListener {
		private ImageView artView;
		private boolean fitXY = false;
		private GestureDetector gestureDetector;
		private Album album;
		private CompositeWidget itemNode;
		private PageController dragHelper;

		/**
		 * Count of outstanding show requests. Art loads while it is positive; at zero or below the
		 * art is cleared and the count reset to zero.
		 */
		private int show = 0;
		/**
		 * Set by release; loadArt and clearArt do nothing once it is true.
		 */
		private boolean released = false;
		private Bitmap artBitmap;
		private ImageButtonWidget playButton;

		/**
		 * itemNode is a separate composite of the template, read for its onSingleTab actions and
		 * element id. The paused dragHelper builds the albumNode template into this layout, so
		 * findWidget can reach those widgets.
		 */
		public AlbumItem(Context context, Album currentAlbum, Node node) {
			super(context);
			this.album = currentAlbum;
			this.itemNode = new CompositeWidget(null, node);
			this.dragHelper = new PageController(getContainer(), getPageContext());
			this.dragHelper.setPaused(true);
			this.dragHelper.buildNode(albumNode, this, PageType.ELEMENT);
		}

		/**
		 * Runs on the art loader thread and fetches the artwork synchronously. The UI thread then
		 * scales it to the tile size, column width minus the 5-pixel gap by rowHeight.
		 */
		private void loadArt() {
			if (released) {
				return;
			}
			BluesoundSystem bluesound = ControlRegistry.getInstance().findGatewayOfType(system, BluesoundSystem.class);
			if (bluesound == null) {
				return;
			}
			artBitmap = bluesound.getArtwork(album);

			ThreadPool.executeOnUiThread(new TaskBase() {
				@Override
				public void execute() {
					if (artView != null) {
						Bitmap scaled = ImageCache.scaleBitmap(artBitmap, columnWidth - DisplayScaler.scaleValue(5), rowHeight);
						artView.setImageBitmap(scaled);
						if (fitXY) {
							artView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}
				}
			});
		}

		/**
		 * Clears the ImageView before recycling the bitmap, both on the UI thread, so the view
		 * does not draw a recycled bitmap.
		 */
		private void clearArt() {
			if (released) {
				return;
			}
			ThreadPool.executeOnUiThread(new TaskBase() {
				@Override
				public void execute() {
					if (artView != null) {
						artView.setImageBitmap(null);
					}
					if (artBitmap != null) {
						artBitmap.recycle();
						artBitmap = null;
					}
				}
			});
		}

		private int getShow() {
			return show;
		}

		/**
		 * Binds the template widgets by id. AlbumArt supplies the ImageView and the stretch flag,
		 * AlbumTitle gets the title, AlbumArtist gets the value of getArt, and PlayButton is wired
		 * to the drop animation. Missing or differently typed widgets are skipped.
		 */
		public synchronized void bindViews() {
			if (album == null) {
				return;
			}

			AbstractWidget artWidget = dragHelper.findWidget("AlbumArt");
			if (artWidget instanceof BitmapWidget) {
				artView = ((BitmapWidget) artWidget).getImageView();
				artView.setClickable(false);
				if (((BitmapWidget) artWidget).isStretch()) {
					fitXY = true;
				}
			}
			AbstractWidget text = dragHelper.findWidget("AlbumTitle");
			if (text instanceof TextWidget) {
				((TextWidget) text).setText(album.getTitle());
			}
			text = dragHelper.findWidget("AlbumArtist");
			if (text instanceof TextWidget) {
				((TextWidget) text).setText(album.getArt());
			}

			AbstractWidget playWidget = dragHelper.findWidget("PlayButton");
			if (playWidget instanceof ImageButtonWidget) {
				playButton = (ImageButtonWidget) playWidget;
				// A null popup, song and rect make onTrackClicked animate this tile and then add
				// the whole album with playback.
				playButton.createView().setOnClickListener(new DebouncedClickListener(){
					@Override
					public void onSingleClick(View v) {
						onTrackClicked(null, null, null);
						
					}		
				});				
			}

			// A long press starts a system drag with an empty clip and this item as local state.
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ClipData data = ClipData.newPlainText("", "");
					// The shadow is the tile drawn at 70 percent size. 0.35 of the width and
					// height is the centre of that scaled drawing, so the finger sits in its
					// middle.
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
						@Override
						public void onDrawShadow(Canvas canvas) {
							canvas.scale(0.7f, 0.7f);
							AlbumItem.this.draw(canvas);
						}

						@Override
						public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
							super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
							shadowTouchPoint.set((int) (getWidth() * 0.35), (int) (getHeight() * 0.35));
						}
					};
					if (!view.startDrag(data, shadowBuilder, view, 0)) {
						Log.logError("Error while drag", LogCategory.UI);
					}
					return true;
				}
			});

			// A single tap runs each onSingleTab action of the template on its own pool thread,
			// after that action's delay. Returning false leaves the tap unconsumed.
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				public boolean onSingleTapUp(MotionEvent event) {
					Action[] onSingleTabActions = itemNode.getActionsNamed("onSingleTab");
					if (onSingleTabActions != null) {
						for (Action action : onSingleTabActions) {
							ThreadPool.execute(new ValueTask<Action>(action) {
								@Override
								public void execute() throws InterruptedException {
									Action action = getValue();
									if (action.getDelay() > 0) {
										Thread.sleep(action.getDelay());
									}
									// A sendevent command whose context is this element's id
									// becomes an event for this item's own widgets instead of
									// being executed.
									if (action.getContext() != null && action.getContext().equals(itemNode.getElementId())) {
										if (action instanceof CommandAction) {
											CommandAction commandAction = (CommandAction) action;
											if ("sendevent".equals(commandAction.getCommand())) {
												dragHelper.onEvent(new Event(null, commandAction.getArgument(), commandAction.getValue()));
												return;
											}
										}
									}
									action.execute();
								}
							}, "Execute onSigleTab Action");
						}
					}
					return false;
				}
			});
			// A double tap plays a click and opens the track popup, placed from the SongPopup
			// template. It also blocks touches on the main page until the popup releases its
			// cover.
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				public boolean onDoubleTap(MotionEvent e) {
					BluesoundSystem bluesound = ControlRegistry.getInstance().findGatewayOfType(system, BluesoundSystem.class);
					final RelativeLayout mainPage = (RelativeLayout) IRControlApplication.getCurrentMainActivity().getRootView();
					playSoundEffect(SoundEffectConstants.CLICK);
					CompositeWidget widget = new CompositeWidget(null, songPopupNode);
					// left and top hold the template position; right and bottom hold its right and
					// bottom margins.
					Rect globalRect = new Rect(scaleY(widget.getPosX()), scaleX(widget.getPosY()), scaleY(widget.getMarginRight()),
							scaleX(widget.getMarginBottom()));
					final TrackListPopup popup = new TrackListPopup(getContext(), globalRect, scaleY(widget.getWidth()),
							scaleX(widget.getHeight()), container2, album, AlbumItem.this, bluesound) {
						@Override
						public void releaseCover() {
							super.releaseCover();
							((RelativeLayout) IRControlApplication.getCurrentMainActivity().getRootView()).setOnTouchListener(null);
						}
					};

					// This listener consumes every touch on the root view; releaseCover removes it
					// again.
					mainPage.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
			});
		};

		/**
		 * Replaces the queue with one song. Stop, Clear, then Add of the song's file from
		 * LocalMusic at the end run in that order on one pool thread.
		 */
		public void playAlbum(final AlbumSong song) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					new BluesoundAction(system, "Stop").execute();
					new BluesoundAction(system, "Clear").execute();
					BluesoundAction add = new BluesoundAction(system, "Add");
					add.addParameter("service", "LocalMusic");
					add.addParameter("file", song.getFileName());
					add.addParameter("where", "last");
					add.execute();
				}
			}, "Play Album");
		}

		/**
		 * Animates a copy of this tile to the track list's play item, then plays the given song
		 * or, without a song, adds and plays the whole album. It runs on a pool thread and posts
		 * view changes to the UI thread. Without a TrackList widget on the page it returns before
		 * anything is queued.
		 */
		public void onTrackClicked(final TrackListPopup popup, final AlbumSong song, final Rect globalRect) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					ControlHost activity = IRControlApplication.getCurrentMainActivity();
					final ViewGroup contentView = (ViewGroup) activity.getRootView();
					final View dragView = new View(contentView.getContext()) {
						@Override
						protected void onDraw(Canvas canvas) {
							canvas.scale(0.7f, 0.7f);
							AlbumItem.this.draw(canvas);
						}
					};
					Rect myRect = new Rect();
					contentView.getGlobalVisibleRect(myRect);

					Rect myPosition;
					// From the popup, the given rect is changed in place. It keeps its left, takes
					// this tile's width and is raised by 35 percent of the tile's height, so a
					// height of 200 gives top - 70 and bottom = top + 200.
					if (globalRect != null) {
						myPosition = globalRect;
						Rect childPosition = new Rect();
						AlbumItem.this.getGlobalVisibleRect(childPosition);
						int height = childPosition.bottom - childPosition.top;
						myPosition.right = myPosition.left - childPosition.left + childPosition.right;
						myPosition.top -= (int) ((height / 2) * 0.7);
						myPosition.bottom = myPosition.top + height;
					} else {
						myPosition = new Rect();
						AlbumItem.this.getGlobalVisibleRect(myPosition);
					}
					int width = myPosition.right - myPosition.left;
					// This offset centres the 70 percent drawing in the full-size view: width 300
					// gives (300 - 210) / 2 = 45.
					int dragShadowMargin = (int) (width - (width * 0.7)) / 2;

					RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, myPosition.bottom - myPosition.top);
					// Margins are measured from the root view's visible rect.
					rl.setMargins(myPosition.left - myRect.left + dragShadowMargin, myPosition.top - myRect.top + dragShadowMargin, 0,
							0);
					dragView.setLayoutParams(rl);
					AbstractWidget widget = activity.getPageController().findWidget("TrackList");
					if (!(widget instanceof TrackListWidget)) {
						return;
					}

					final TrackListWidget trackList = (TrackListWidget) widget;
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							contentView.addView(dragView);
							trackList.showEditPanel();
						}
					});
					// The pause lets the edit panel show before the play item's position is read.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					CompositeWidget playItem = trackList.getPlayItem();
					final View playWidgetView = playItem.createView();
					Rect targetRect = new Rect();
					playWidgetView.getGlobalVisibleRect(targetRect);
					dragView.setX(myPosition.left - myRect.left + dragShadowMargin);
					dragView.setY(myPosition.top - myRect.top + dragShadowMargin);
					// The target is 40 pixels right of and below the play item's top-left corner,
					// taken relative to the root.
					final int finalX = targetRect.left + 40;
					final int finalY = targetRect.top - myRect.top + 40;

					// The duration equals the straight-line distance in pixels, read as
					// milliseconds: dx 300 and dy 400 give 500 ms.
					double distance = Math
							.sqrt((Math.pow(Math.abs(finalX - dragView.getX()), 2) + (Math.pow(Math.abs((finalY - dragView.getY())), 2))));
					final int finalDistance = (int) distance;

					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							dragView.animate().x(finalX).y(finalY).setDuration(finalDistance).setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// The play or add, the popup closing, the removal of the drag
									// view and the panel switch all wait for the end of the
									// animation. The track list refreshes 500 ms later.
									if (song == null) {
										addAlbum(true);
									} else {
										playAlbum(song);
									}
									if (popup != null) {
										popup.close();
									}
									contentView.removeView(dragView);
									trackList.showNormalPanel();
									contentView.postDelayed(new Runnable() {
										@Override
										public void run() {
											trackList.refreshTracklist();
										}
									}, 500);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							}).start();
						}
					});
				}
			}, "DragToPlay Animation");
		}

		/**
		 * Queues a counter change on a pool thread. The change and the resulting load or clear run
		 * under the AlbumList lock, so they are serialized with each other and with reload. For
		 * example, two shows and one hide leave show at 1 with the art loaded.
		 */
		public synchronized void updateArt(final boolean show) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					synchronized (AlbumList.this) {
						if (show) {
							AlbumItem.this.show++;
						} else {
							AlbumItem.this.show--;
						}
						if (AlbumItem.this.show > 0) {
							if (artBitmap == null) {
								loadArt();
							}
						} else {
							if (artBitmap != null) {
								clearArt();
							}
							AlbumItem.this.show = 0;
						}
					}
				}
			}, "Album Art Loader");
		}

		/**
		 * Runs after the item leaves the layout. It marks the item released, drops the listeners,
		 * the album and the view, and recycles the bitmap; getAlbum returns null afterwards.
		 */
		public synchronized void release() {
			released = true;
			setOnLongClickListener(null);
			if (gestureDetector != null) {
				gestureDetector.setOnDoubleTapListener(null);
			}
			album = null;
			artView = null;
			if (artBitmap != null) {
				artBitmap.recycle();
				artBitmap = null;
			}
		}

		/**
		 * Sends AddAlbum with the title and the getArt value as artist. With play, the queue is
		 * first stopped and cleared and play -1 is passed.
		 */
		public void addAlbum(final boolean play) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					if (play) {
						new BluesoundAction(system, "Stop").execute();
						new BluesoundAction(system, "Clear").execute();
					}
					BluesoundAction add = new BluesoundAction(system, "AddAlbum");
					add.addParameter("album", album.getTitle());
					add.addParameter("artist", album.getArt());
					if (play) {
						add.addParameter("play", "-1");
					}
					add.execute();
				}
			}, "Play Album");
		}

		/**
		 * Every touch reaches the gesture detector first; one it consumes, such as a double tap,
		 * never reaches the children. The detector is created in bindViews.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
			return super.dispatchTouchEvent(event);
		}

		public Album getAlbum() {
			return this.album;
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	public AbstractWidget duplicate() {
		return copy();
	}

	/**
	 * The value is the gateway name; setting it does not reload the list.
	 */
	@Override
	public void setValue(String value) {
		this.system = value;
	}

	@Override
	public String getValue() {
		return this.system;
	}

	/**
	 * Told when a track (or, with null arguments, the whole album) is picked in a track list
	 * popup; as the local state of an album drag it hands its album to the drop target.
	 */
	public interface TrackClickListener {
		void onTrackClicked(TrackListPopup popup, AlbumSong song, Rect globalRect);

		Album getAlbum();
	}
}
