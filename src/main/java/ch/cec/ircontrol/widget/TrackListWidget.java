/*
 * Shows the playlist of the Bluesound gateway named by systemId as a selectable Android list,
 * plays a track when its row is selected, lets the user reorder rows in sort mode, and accepts
 * albums or single songs dragged onto it. attach builds the views and adapter, then after the
 * first layout pass loadTracklist fetches the playlist on a worker thread and merges it into the
 * adapter on the UI thread. onEvent turns gateway state events into scrolling and an end-of-song
 * timer, and turns refresh events into a reload. A drag shows an edit panel of composite children,
 * and a drop over the child with id "play" stops and clears playback before adding. trackAdapter,
 * bitmapCache, suppressRefresh, sortMode and lastMoveTime are shared between worker threads and
 * the UI thread, and trackAdapter doubles as the lock for list updates.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AlbumList;
import ch.cec.ircontrol.commands.Playlist;
import ch.cec.ircontrol.commands.Songs;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AlbumList.TrackClickListener;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Receives gateway events through EventListener, and holds systemId as its ValueHolder value
 * through getValue and setValue.
 */
public class TrackListWidget extends AbstractWidget implements EventListener,
		ValueHolder {

	/**
	 * Gateway id used to look up the BluesoundSystem and passed to every BluesoundAction. It is
	 * written as the system element by toXml.
	 */
	private String systemId;
	private ListPanel sortableList;
	private RelativeLayout rootLayout;
	/**
	 * Rows of the current playlist, created in attach, so it is null before attach runs. scrollTo
	 * and loadTracklist both synchronize on it, so a selection never interleaves with a list
	 * rebuild.
	 */
	private SelectableArrayAdapter<Playlist.PlaylistSong> trackAdapter;
	/**
	 * Album art keyed by song id. AlbumArtLoader fills it on worker threads and createView reads
	 * it. loadTracklist drops an entry when it replaces or removes that song's row.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/**
	 * Header of the list panel that holds the sort button. It is visible whenever no drag is over
	 * the widget.
	 */
	private RelativeLayout normalLayout;
	/**
	 * Overlay panel holding the drop targets from childItems. It starts GONE and is filled on the
	 * first showEditPanel call.
	 */
	private RelativeLayout editLayout;
	/**
	 * Id of the working gateway, recorded by loadTracklist. onEvent only handles state events from
	 * this sender, and ignores SyncType and WorkingGateway events that come from it.
	 */
	private String playingId = null;
	/**
	 * Each composite DOM node yields one widget here and a separate one in childNodes. The ones
	 * here are attached to editLayout by showEditPanel.
	 */
	private ArrayList<CompositeWidget> childItems = new ArrayList<CompositeWidget>();
	/**
	 * Widgets that resolveText serializes and attach attaches. They come from the same nodes as
	 * childItems but are distinct instances.
	 */
	private ArrayList<CompositeWidget> childNodes = new ArrayList<CompositeWidget>();
	/**
	 * Child whose element id is "play", found by showEditPanel. While it is null, a drop never
	 * counts as being over play.
	 */
	private CompositeWidget playItem;
	/**
	 * Time in ms of the last onScrolled call. It stays null until the user first scrolls.
	 */
	private Long lastMoveTime;
	/**
	 * Set while Stop and Clear run for a drop onto play, so that onEvent ignores refreshTrack,
	 * SyncType and WorkingGateway events that arrive in that window.
	 */
	private boolean suppressRefresh = false;
	/**
	 * Timer scheduled by handleStateEvent for the end of the current song. Each new state event
	 * cancels it and may replace it.
	 */
	private TimerTask refreshTask;
	private IconView sortButton;
	/**
	 * Mirror of the list's edit mode. While it is true, scrollTo neither selects nor scrolls.
	 */
	private boolean sortMode = false;

	/**
	 * Used by cloneWidget, which fills the state through copyFrom.
	 */
	public TrackListWidget() {
	}

	public TrackListWidget(AbstractWidget parent, Node dom) {
		super(parent, dom);
		this.systemId = XmlUtils.getChildText(dom, "system");

		// Looks for lowercase "composite" children first and falls back to "Composite" only when
		// none are found.
		Node[] childNodes = XmlUtils.getChildNodes(dom, "composite");
		if (childNodes == null || childNodes.length == 0) {
			childNodes = XmlUtils.getChildNodes(dom, "Composite");
		}
		// Each non-null node produces two independent CompositeWidget instances, one for the edit
		// panel and one for serialization and attach.
		for (Node child : childNodes) {
			if (child != null) {
				this.childItems.add(new CompositeWidget(this, child));
				this.childNodes.add(new CompositeWidget(this, child));
			}
		}
	}

	/**
	 * Can be called from any thread, because the work is posted to the UI thread and runs under
	 * the adapter lock.
	 */
	private void scrollTo(int index) {
		final int position = index;
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				synchronized (trackAdapter) {
					if (!sortMode) {
						sortableList.selectRow(position);
						// While items are being dragged, the list is not redrawn. A redraw is
						// allowed only once 5000 ms have passed since the last onScrolled, or if
						// nothing has moved yet.
						if (lastMoveTime == null
								|| (new Date().getTime() - lastMoveTime) > 5000) {
							sortableList.scrollToSelected();
						}
					}
				}
			}

		});
	}

	/**
	 * Runs on a worker thread, so the network request does not block the drag gesture that
	 * triggered it.
	 */
	private void moveTrack(final int oldIndex, final int newIndex) {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				// If the gateway cannot be found, nothing is sent and the ids are not renumbered.
				BluesoundSystem system = (BluesoundSystem) ControlRegistry.getInstance().findGateway(systemId);
				if (system != null) {
					final BluesoundAction moveAction = new BluesoundAction(systemId, "Move");
					moveAction.addParameter("old", Integer.toString(oldIndex));
					moveAction.addParameter("new", Integer.toString(newIndex));
					system.handleRequest(moveAction);
					// After the move, the ids are renumbered to the new positions. refreshActions
					// relies on each id matching its index before the next drag.
					for (int i = 0; i < trackAdapter.getCount(); i++) {
						trackAdapter.getItem(i).setId(Integer.toString(i));
					}
				}
			}
		}, "Move Bluesound Tracks");
	}

	private void handleAlbumDrop(DragEvent event) {
		// Only called when the drag's local state is a TrackClickListener, which supplies the
		// dragged album.
		TrackClickListener notifier = (TrackClickListener) event.getLocalState();
		final AlbumList.Album album = notifier.getAlbum();

		// Coordinates are copied into plain ints before the worker task starts, so the task never
		// touches the DragEvent.
		final int eventY = (int) event.getY();
		final int eventX = (int) event.getX();
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				boolean overPlay;
				// The play target's rectangle is built from its position and measured size, and
				// the drop must lie strictly inside it. For example, with top 100 and height 50
				// the bottom is 150, so a drop at y=150 is not over play.
				Rect location = new Rect();
				if (playItem != null) {
					playItem.createView().getGlobalVisibleRect(location);
					location.top = scaleX(playItem.getPosY());
					location.left = scaleY(playItem.getPosX());
					location.bottom = location.top
							+ playItem.createView().getMeasuredHeight();
					location.right = location.left
							+ playItem.createView().getMeasuredWidth();

					if (location.left < eventX && location.right > eventX
							&& location.bottom > eventY && location.top < eventY) {
						overPlay = true;
					} else {
						overPlay = false;
					}
				} else {
					overPlay = false;
				}
				// Stop and Clear run with suppressRefresh set, and the finally block resets the
				// flag even if one of them throws.
				if (overPlay) {
					try {
						suppressRefresh = true;
						new BluesoundAction(systemId, "Stop").execute();
						new BluesoundAction(systemId, "Clear").execute();
					} finally {
						suppressRefresh = false;
					}
				}
				final boolean scrollToTop = overPlay;
				// The reset override returns to the normal panel and reloads the list. If the
				// queue was cleared, it also scrolls to the first row.
				BluesoundAction albumlistAction = new BluesoundAction(systemId,
						"AddAlbum") {
					@Override
					public void reset() {
						showNormalPanel();
						refreshTracklist();
						if (scrollToTop) {
							scrollTo(0);
						}
					}
				};
				albumlistAction.addParameter("album", album.getTitle());
				albumlistAction.addParameter("artist", album.getArt());
				// The "play" parameter is only added when the queue was cleared.
				if (overPlay) {
					albumlistAction.addParameter("play", "-1");
				}
				albumlistAction.execute();
			}
		}, "Tracklist Builder");
	}

	/**
	 * Synchronized on the widget, so it also waits while loadTracklist or refreshTracklist holds
	 * the lock.
	 */
	private synchronized void handleStateEvent(Status2 vals) {
		String song = vals.getValue("song");
		if (song != null) {
			// The "song" value is used directly as the row index to select.
			scrollTo(Integer.parseInt(song));
		}
		PageController pageController = IRControlApplication
				.getCurrentMainActivity().getPageController();
		// Any pending end-of-song timer is cancelled on every state event, so at most one timer is
		// scheduled from here.
		if (refreshTask != null && pageController != null) {
			pageController.cancelTask(refreshTask);
		}
		// A timer is only scheduled for LocalMusic playback in the play or connecting state.
		if ("LocalMusic".equals(vals.getValue("service"))
				&& ("play".equals(vals.getValue("state")) || "connecting"
						.equals(vals.getValue("state")))) {
			try {
				// Remaining seconds is totlen minus secs. For example, 240 - 200 gives 40, so
				// refreshState is scheduled in 40000 ms. Missing or non-numeric values make
				// parseInt throw, and the catch logs that.
				int remaining = Integer.parseInt(vals.getValue("totlen"))
						- Integer.parseInt(vals.getValue("secs"));
				if (remaining > 0) {
					refreshTask = new TimerTask() {

						@Override
						public void run() {
							refreshState();
						}
					};
					Log.logDebug("Start State Refresh in " + remaining
							+ " secs", LogCategory.WIDGET);
					if (pageController != null) {
						pageController.scheduleTask(refreshTask,
								remaining * 1000);
					}
				}
			} catch (Exception ex) {
				Log.logErrorWithCause(
						"Error while processing state Event " + ex.toString(),
						LogCategory.GATEWAYCOMM, ex);
			}
		}
	}

	/**
	 * Sends Play with the row's id on a worker thread, through runAction.
	 */
	private void playTrack(final String id) {
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				BluesoundAction play = new BluesoundAction(systemId, "Play");
				play.addParameter("id", id);
				runAction(play);
			}
		}, "TrackList Play");

	}

	/**
	 * Does nothing unless the list exists and is in edit mode. Otherwise it toggles once to leave
	 * edit mode and clears the button highlight (0 is transparent).
	 */
	private void exitSortMode() {
		if (sortableList != null && sortableList.isEditMode()) {
			sortButton.setBackgroundColor(0);
			sortableList.toggleEditMode();
			sortMode = false;
		}
	}

	private void refreshState() {

	}

	/**
	 * Synchronized on the widget, and blocking while it retries, so handleStateEvent and
	 * refreshTracklist wait until it finishes.
	 */
	private synchronized void loadTracklist() {
		BluesoundSystem gw = (BluesoundSystem) ControlRegistry.getInstance()
				.findGateway(systemId);
		if (gw == null) {
			Log.logError("No gateway configured in album list",
					LogCategory.CONFIGURATION);
			return;
		}
		Playlist playlist = gw.getPlaybackState();
		// playingId is updated before the playlist check, so event filtering follows the working
		// gateway even when no playlist is returned.
		playingId = gw.getWorkingGateway().getGatewayId();
		if (playlist == null) {
			Log.logError("Playlist Request not available", LogCategory.GATEWAYCOMM);
			// Retries up to 11 times, 2 s apart (about 22 s), then returns without changing the
			// list.
			int i = 0;
			while (playlist == null) {
				if (i > 10)
					return;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				playlist = gw.getPlaybackState();
				i++;
			}
			if (playlist == null)
				return;
		}
		final Playlist.PlaylistSong[] songs = playlist.getSongs();
		Log.logDebug("Tacklist: " + songs.length + " tracks to show", LogCategory.WIDGET);
		// The adapter is only changed on the UI thread, using the songs array captured here.
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				synchronized (trackAdapter) {
					try {
						if (songs.length == 0) {
							trackAdapter.clear();
						} else {
							// Change notifications are turned off during the merge. The finally
							// block turns them back on and sends a single notify.
							trackAdapter.setNotifyOnChange(false);
							Playlist.PlaylistSong song;

							// Merges in place. A row equal to the song at the same position is
							// kept along with its cached art; any other row is replaced and its
							// art dropped. For example, adapter [A,B,C] merged with songs [A,D]
							// keeps A, replaces B with D, and then the trailing C is removed.
							for (int i = 0; i < songs.length; i++) {
								song = songs[i];
								Playlist.PlaylistSong item = null;
								if (trackAdapter.getCount() > i) {
									item = trackAdapter.getItem(i);
								}
								if (item == null) {
									trackAdapter.add(song);
								} else if (!song.equals(item)) {
									trackAdapter.remove(item);
									trackAdapter.insert(song, i);
									bitmapCache.remove(item.getSongId());
								}
							}
							// Extra rows are always removed at index songs.length, which shifts
							// the next extra row into that spot.
							if (trackAdapter.getCount() > songs.length) {
								int removeCount = trackAdapter.getCount()
										- songs.length;
								for (int j = 0; j < removeCount; j++) {
									Log.logDebug("Remove from tracklist at pos "
											+ songs.length, LogCategory.WIDGET);
									Playlist.PlaylistSong item = trackAdapter
											.getItem(songs.length);
									if (item != null) {
										trackAdapter.remove(item);
										bitmapCache
												.remove(item.getSongId());
										Log.logDebug(
												"Remove Album Art "
														+ item.getTitle(),
												LogCategory.WIDGET);
									}
								}
							}
						}
					} catch (Throwable ex) {
						// Errors are logged and swallowed, and the finally block still restores
						// notifications.
						Log.logError("Error while filling track list",
								LogCategory.CORE);
					} finally {
						trackAdapter.setNotifyOnChange(true);
						trackAdapter.notifyDataSetChanged();
					}

				}
			}
		});
	}

	@Override
	public String resolveText(String indent) {
		String result = indent + "<TrackList>\n\r";
		result += toXml(indent + "\t");
		result += serializeActions(indent + "\t");

		for (CompositeWidget comp : childNodes) {
			result += comp.resolveText(indent + "\t");
		}

		result += serializeEvents(indent + "\t");
		result += indent + "</TrackList>\n\r";

		return result;
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
	}

	@Override
	public void onEvent(Event evt) {
		// State events are only handled if they come from playingId and carry a Status2. They are
		// processed off the calling thread.
		if (("state".equals(evt.getProperty()))
				&& playingId != null && playingId.equals(evt.getSender())) {
			if (evt.getExtra() instanceof Status2) {
				ThreadPool.execute(new ValueTask<Status2>(
						(Status2) evt.getExtra()) {
					@Override
					public void execute() {
						handleStateEvent(getValue());
					}

				}, "Set Tricklist Plast state.");
			}
		} else if (("refreshTrack".equals(evt.getProperty()) && !suppressRefresh)
				|| ("SyncType".equals(evt.getProperty())
						&& "CONNECTED".equals(evt.getValue().toString()) && !evt
						.getSender().equals(playingId)) && !suppressRefresh) {
			exitSortMode();
			refreshTracklist();
		} else if ("WorkingGateway".equals(evt.getProperty())
				&& !evt.getSender().equals(playingId) && !suppressRefresh) {
			exitSortMode();
			refreshTracklist();
		}
	}

	@Override
	public void attach(DisplayScaler scaler, ProgressTask pageContext,
			final RelativeLayout parent) {
		super.attach(scaler, pageContext, parent);

		int width = getWidth();
		int height = getHeight();
		// A width or height of -1 means fill the parent.
		if (width == -1) {
			width = LayoutParams.MATCH_PARENT;
		}
		if (height == -1) {
			height = LayoutParams.MATCH_PARENT;
		}

		LayoutParams params = new LayoutParams(scaleY(width), scaleX(height));
		params.setMargins(scaleY(getPosX()), scaleX(getPosY()),
				scaleY(getMarginRight()), scaleX(getMarginBottom()));

		rootLayout = new RelativeLayout(parent.getContext());
		rootLayout.setLayoutParams(params);
		rootLayout.setPadding(0, 0, 0, 0);
		parent.addView(rootLayout);
		rootLayout.setBackgroundColor(Color.LTGRAY);

		rootLayout.setOnDragListener(new View.OnDragListener() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Any drop leaves sort mode first, then is handled according to the type of the
				// drag's local state.
				if (event.getAction() == DragEvent.ACTION_DROP) {
					exitSortMode();
					if (event.getLocalState() instanceof TrackClickListener) {
						handleAlbumDrop(event);
						return true;
					} else if (event.getLocalState() instanceof TrackListPopup.TrackItem) {
						@SuppressWarnings("rawtypes")
						TrackListPopup.TrackItem notifier = (TrackListPopup.TrackItem) event.getLocalState();
						final Songs.AlbumSong song = notifier.getTrack();
						// The drop point is local to rootLayout. Adding rootLayout's global offset
						// turns it into screen coordinates, which match playItem's global visible
						// rectangle.
						Point rootOffset = new Point();
						rootLayout.getGlobalVisibleRect(new Rect(), rootOffset);
						final int eventY = (int) event.getY() + rootOffset.y;
						final int eventX = (int) event.getX() + rootOffset.x;

						ThreadPool.execute(new TaskBase() {
							@Override
							public void execute() {
								Rect location = new Rect();
								if (playItem != null) {
									playItem.createView().getGlobalVisibleRect(
											location);
								}
								boolean overPlay;
								if (playItem != null
										&& location.left < eventX
										&& location.right > eventX
										&& location.bottom > eventY
										&& location.top < eventY) {
									overPlay = true;
								} else {
									overPlay = false;
								}
								try {
									suppressRefresh = true;
									if (overPlay) {
										new BluesoundAction(systemId, "Stop")
												.execute();
										new BluesoundAction(systemId, "Clear")
												.execute();
									}
								} finally {
									suppressRefresh = false;
								}
								// Appends the song file to the end of the LocalMusic queue. It
								// adds playnow only when the queue was just cleared. reset reloads
								// the list and scrolls to the top.
								BluesoundAction albumsongAction = new BluesoundAction(
										systemId, "Add") {
									@Override
									public void reset() {
										Log.logDebug("Call List Refresher",
												LogCategory.WIDGET);

										refreshTracklist();
										scrollTo(0);
									}
								};
								albumsongAction
										.addParameter("service", "LocalMusic");
								albumsongAction.addParameter("file",
										song.getFileName());
								albumsongAction.addParameter("where", "last");
								if (overPlay) {
									albumsongAction.addParameter("playnow",
											"-1");
								}
								albumsongAction.execute();
							}
						}, "TrackList Song Builder");
					}
					return true;
				} else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					if (event.getLocalState() instanceof TrackClickListener
							|| event.getLocalState() instanceof TrackListPopup.TrackItem) {
						showEditPanel();
						return true;
					}
					return true;
				} else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {

					// When the drag leaves the widget or ends, the normal panel comes back.
					if (event.getLocalState() instanceof TrackClickListener
							|| event.getLocalState() instanceof TrackListPopup.TrackItem) {

						showNormalPanel();
					}
				} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {

					if (event.getLocalState() instanceof TrackClickListener
							|| event.getLocalState() instanceof TrackListPopup.TrackItem) {

						showNormalPanel();
					} else if (event.getLocalState() instanceof ImageButton) {

					}
				} else {
					return true;
				}

				return true;
			}
		});

		LayoutParams editListParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		editListParams.setMargins(DisplayScaler.scaleValue(2),
				DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2),
				DisplayScaler.scaleValue(2));

		trackAdapter = new SelectableArrayAdapter<Playlist.PlaylistSong>(
				parent.getContext(), R.layout.listitem) {

			@Override
			public View createView(int index, ViewGroup arg2) {
				Playlist.PlaylistSong item = (Playlist.PlaylistSong) getItem(index);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, scaleX(80)));

				ImageView album = new ImageView(layout.getContext());
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
						scaleY(76), scaleX(76));
				imgParams.setMargins(scaleY(1), scaleX(2), scaleY(2),
						scaleX(2));
				album.setLayoutParams(imgParams);
				layout.addView(album);
				// On a cache miss, an AlbumArtLoader is started. It fills the cache, so later rows
				// for that song find the art there.
				Bitmap cachedArtwork = bitmapCache.get(item.getSongId());
				if (cachedArtwork != null) {
					album.setImageBitmap(cachedArtwork);
				}else{
					Log.logDebug("Bitmap for not available for song " + item.getSongId(), LogCategory.WIDGET);
					new AlbumArtLoader(album, item).load();
				}
				
				TextView title = new TextView(layout.getContext());
				title.setText(item.getTitle());
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						scaleSize(15));
				title.setTextColor(android.graphics.Color.BLACK);
				title.setLines(1);
				title.setEllipsize(TextUtils.TruncateAt.END);
				LayoutParams titleParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleParams.setMargins(scaleY(82), scaleX(5), 0,
						0);
				title.setLayoutParams(titleParams);
				layout.addView(title);

				TextView artist = new TextView(layout.getContext());
				artist.setText(item.getArt());
				artist.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						scaleSize(15));
				artist.setTextColor(android.graphics.Color.BLACK);
				artist.setLines(1);
				artist.setEllipsize(TextUtils.TruncateAt.END);
				LayoutParams artistParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				artistParams.setMargins(scaleY(82), scaleX(35), 0,
						0);
				artist.setLayoutParams(artistParams);
				layout.addView(artist);

				return layout;
			}
		};
		// Hooks into ListPanel so that a finished drag in edit mode sends a Move, a selection
		// plays, and each scroll is timestamped.
		this.sortableList = new ListPanel("") {
			@Override
			public void refreshActions() {
				super.refreshActions();
				// The moved range is found where song ids stop matching their positions
				int oldIndex = -1;
				int newIndex = -1;
				boolean stable = true;
				int index = 0;

				// Example: moving row 1 to row 3 leaves ids [0,2,3,1,4]. At index 1, id 2 is
				// index+1, so oldIndex=1. At index 4 the id matches again, so newIndex=3, giving
				// Move(1,3). For [0,3,1,2,4], newIndex=1 and oldIndex falls back to the last index
				// of the run, 3.
				for (index = 0; index < trackAdapter.getCount(); index++) {
					Playlist.PlaylistSong song = trackAdapter.getItem(index);
					int id = Integer.parseInt(song.getId());
					if (id != index && stable) {
						if (id == index + 1) {
							oldIndex = index;
						} else {
							newIndex = index;
						}
						stable = false;
					} else if (id == index && !stable) {
						if (oldIndex == -1) {
							oldIndex = index - 1;
						} else {
							newIndex = index - 1;
						}
						break;
					}
				}
				// The run of mismatches reached the end of the list, so the open end is the last
				// index.
				if (oldIndex >= 0 && newIndex == -1) {
					newIndex = trackAdapter.getCount() - 1;
				} else if (oldIndex == -1 && newIndex >= 0) {
					oldIndex = trackAdapter.getCount() - 1;
				}
				if (oldIndex >= 0 && newIndex >= 0) {
					moveTrack(oldIndex, newIndex);
				}
			}

			@Override
			public void onSelectionChanged(Object item) {
				super.onSelectionChanged(item);
				Playlist.PlaylistSong plistSong = ((Playlist.PlaylistSong) item);
				if (plistSong != null) {
					playTrack(plistSong.getId());
				}
			}

			@Override
			public void onScrolled(int newPosition) {
				super.onScrolled(newPosition);
				lastMoveTime = new Date().getTime();
			}
		};
		// The panel's header becomes normalLayout. Its body is pushed down 80 units so the rows
		// sit below the sort button.
		this.sortableList.attachTo(rootLayout, 0, 0, -1, -1, false);
		this.normalLayout = this.sortableList.getHeader();
		((RelativeLayout.LayoutParams) this.normalLayout.getLayoutParams())
				.setMargins(0, 0, 0, 0);
		this.sortableList.setAdapter(trackAdapter);
		RelativeLayout cont = this.sortableList.getBody();
		LayoutParams contParams = (RelativeLayout.LayoutParams) cont
				.getLayoutParams();
		contParams.setMargins(0, scaleX(80), 0, 0);
		cont.setLayoutParams(contParams);
		this.normalLayout.setBackgroundResource(android.R.color.background_light);

		sortButton = new IconView(this.normalLayout.getContext());
		sortButton.setImageResource(R.drawable.docsort);
		sortButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		sortButton.setPadding(0, 0, 0, 0);

		LayoutParams sortPrms = new RelativeLayout.LayoutParams(scaleY(70),
				scaleX(70));
		sortPrms.setMargins(0, scaleX(10), scaleY(10), 0);
		sortPrms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		sortButton.setLayoutParams(sortPrms);
		normalLayout.addView(sortButton);

		// Toggles edit mode and reads the result back into sortMode. The button is black while
		// sorting.
		sortButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View arg0) {
				sortableList.toggleEditMode();
				sortMode = sortableList.isEditMode();
				if (sortMode) {
					sortButton.setBackgroundColor(Color.BLACK);
				} else {
					sortButton.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});

		LayoutParams normalListParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		normalListParams.setMargins(DisplayScaler.scaleValue(2),
				DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2),
				DisplayScaler.scaleValue(2));

		// Overlay for drop targets, kept GONE until a drag enters.
		editLayout = new RelativeLayout(parent.getContext());
		editLayout.setLayoutParams(editListParams);
		rootLayout.addView(editLayout);
		editLayout.setBackgroundResource(android.R.color.background_light);
		editLayout.setVisibility(View.GONE);

		// The listener removes itself first, so the initial load runs at most once, and only when
		// the network scanner reports being online.
		parent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						parent.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						if (NetworkScanner.getInstance().isOnline()) {
							ThreadPool.execute(new TaskBase() {

								@Override
								public void execute() {
									loadTracklist();
									refreshState();
								}
							}, "Update TrackList");
						}
					}
				});

		// Each serialized child is attached with its own new RelativeLayout as the parent.
		for (CompositeWidget comp : childNodes) {
			comp.attach(getContainer(), this.getPageContext(),
					new RelativeLayout(parent.getContext()));
		}
	}

	@Override
	public void setValue(String value) {
		systemId = value;
	}

	@Override
	public String toXml(String indent) {
		String result = super.toXml(indent);
		result += indent + "<system>" + systemId + "</system>\n\r";
		return result;
	}

	@Override
	public Object clone() {
		return this.cloneWidget();
	}

	@Override
	public void refresh() {

	}

	@Override
	public AbstractWidget copy() {
		return this.cloneWidget();
	}

	public void showEditPanel() {
		normalLayout.setVisibility(View.INVISIBLE);
		editLayout.setVisibility(View.VISIBLE);
		// Children are attached only the first time, while editLayout is still empty. That is also
		// when playItem is picked.
		if (editLayout.getChildCount() == 0) {
			for (CompositeWidget comp : childItems) {
				comp.attach(getContainer(), getPageContext(), editLayout);
				if ("play".equals(comp.getElementId())) {
					playItem = comp;
				} else if ("add".equals(comp.getElementId())) {
				}
			}
		}
	}

	public void showNormalPanel() {
		// Views may only be changed on the main thread, so calls from other threads are posted to
		// normalLayout's queue.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			editLayout.setVisibility(View.INVISIBLE);
			normalLayout.setVisibility(View.VISIBLE);
		} else {
			this.normalLayout.post(new Runnable() {
				@Override
				public void run() {
					editLayout.setVisibility(View.INVISIBLE);
					normalLayout.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	@Override
	public String getValue() {
		return systemId;
	}

	/**
	 * Synchronized on the widget, so it waits for a running loadTracklist or handleStateEvent. The
	 * reload itself runs on a worker thread.
	 */
	public synchronized void refreshTracklist() {
		recycleBitmaps();
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				loadTracklist();
				refreshState();
			}
		}, "TrackList Refresh");
	}

	public CompositeWidget getPlayItem() {
		return playItem;
	}

	public TrackListWidget cloneWidget() {
		TrackListWidget clone = new TrackListWidget();
		clone.copyFrom(this);
		return clone;
	}
	
	/**
	 * Fetches one song's artwork on a worker thread, caches it by song id, and sets it on the
	 * row's ImageView on the UI thread.
	 */
	private class AlbumArtLoader{
		private ImageView imageView;
		private Playlist.PlaylistSong track;
		private Bitmap artBitmap;
		
		public AlbumArtLoader(ImageView imageView, Playlist.PlaylistSong track){
			this.imageView = imageView;
			this.track = track;
		}
		
		private void load(){
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
		            BluesoundSystem system = (BluesoundSystem) ControlRegistry.getInstance().findGateway(systemId);
		            AlbumList.Album album = AlbumList.fromSong(track);
		            // If the gateway or the artwork is missing, nothing is cached and the view
		            // stays empty. The next createView for that song tries again.
		            if(system != null) {
		            	artBitmap = system.getArtwork(album);
		            	if(artBitmap != null){
		    				bitmapCache.put(track.getSongId(), artBitmap);
		            		ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									imageView.setImageBitmap(artBitmap);
									Log.logDebug("Bitmap assigned " + track.getSongId(), LogCategory.WIDGET);
								}
		            		});
		            	}
		            }
				}
			}, "Tracklist Image Loader for song " + track.getSongId());
		}
	}

}
