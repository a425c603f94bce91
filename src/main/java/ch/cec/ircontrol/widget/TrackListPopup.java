/*
 * Shows a modal album popup over a parent RelativeLayout. The popup has two parts: this instance,
 * a full-size translucent overlay, and a separately added panel holding cover art, title, the
 * getArt text, a play button and a scrollable track list. The constructor builds the fixed part at
 * once. It then queries the album's songs on a pool thread and adds the total time and one
 * TrackItem row per song on the UI thread. A touch outside the panel, a click reported by the main
 * activity, or the header play button calls close, which detaches both views and recycles the
 * cover bitmap.
 */
package ch.cec.ircontrol.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AlbumList;
import ch.cec.ircontrol.commands.Songs;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.AlbumList.TrackClickListener;

import java.util.ArrayList;

public class TrackListPopup extends LinearLayout{
	private RelativeLayout parent;
	/**
	 * Panel added to parent as a sibling of this overlay rather than as its child, so close has to
	 * remove both views.
	 */
	private RelativeLayout popup ;
	/**
	 * Rows are placed here by top margin, not stacked automatically, so each row's offset is
	 * computed when it is added.
	 */
	private RelativeLayout trackList;
	private BluesoundSystem controller;
	private AlbumList.Album track;
	private TrackClickListener listener;
	private ImageView coverView;
	/**
	 * Artwork bitmap from the controller; releaseCover recycles it and sets it to null, so it must
	 * not be drawn after close.
	 */
	private Bitmap cover;

	public TrackListPopup(final Context context, Rect position, int popupWidth,
			int popupHeight, RelativeLayout parent,
			AlbumList.Album track, final TrackClickListener listener, BluesoundSystem controller) {
		super(context);
		
		this.controller = controller;
		this.parent = parent;
		this.track = track;
		this.listener = listener;
		
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parentParams.setMargins(0, 0,0, 0);
		this.setLayoutParams(parentParams);
		
		this.setFocusable(true);
		
		// The overlay is added and raised before the panel is added, so the panel, added later,
		// sits above the dimmed overlay.
		parent.addView(this);
		parent.bringChildToFront(this);
		
		// Translucent black that dims everything behind the popup.
		this.setBackgroundColor(Color.parseColor("#90000000"));

		RelativeLayout.LayoutParams popUpParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		// The panel's size is fixed by popupWidth and popupHeight, and its position comes only
		// from the margins taken from position.
		popUpParams.setMargins(position.left, position.top, position.right, position.bottom);
		
		popup = new RelativeLayout(context);
		popup.setPadding(DisplayScaler.scaleValue(3) , DisplayScaler.scaleValue(3) , DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3));		
		popup.setBackgroundResource(android.R.color.background_light);
		popup.setLayoutParams(popUpParams);
		parent.addView(popup);
		
		cover = controller.getArtwork(track);
		
		final RelativeLayout content = new RelativeLayout(context);
		// The header is 100 scaled units high, matching the square cover; the text columns start
		// at 110, which leaves a 10-unit gap after the cover.
		RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(100));
		contentLayout.setMargins(0, 0,0, 0);
		content.setLayoutParams(contentLayout);
		popup.addView(content);
		
		coverView = new ImageView(context);
		RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(100));
		layoutParamsImage.setMargins(0, 0,0, 0);
		coverView.setPadding(0, 0,0, 0);
		coverView.setLayoutParams(layoutParamsImage);
		coverView.setImageBitmap(cover);
		content.addView(coverView);

		TextView text = new TextView(context);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.setMargins(DisplayScaler.scaleValue(110), 0, 0, 0);
		text.setPadding(0, 0,0, 0);
		text.setLayoutParams(textParams);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		text.setLines(1);
		text.setEllipsize(TruncateAt.END);
		text.setTextColor(Color.BLACK);
		text.setText(track.getTitle());
		content.addView(text);
		
		TextView artText = new TextView(context);
		RelativeLayout.LayoutParams artTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Same column as the title, but 20 scaled units lower, so the two single-line texts stack.
		artTextParams.setMargins(DisplayScaler.scaleValue(110), DisplayScaler.scaleValue(20), 0, 0);
		artText.setPadding(0, 0,0, 0);
		artText.setLayoutParams(artTextParams);
		artText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		artText.setLines(1);
		artText.setEllipsize(TruncateAt.END);
		artText.setTextColor(Color.BLACK);
		artText.setText(track.getArt());
		content.addView(artText);
		
		RelativeLayout.LayoutParams playButtonLayout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		playButtonLayout.setMargins(0, DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(20), 0);
		playButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
		ImageButton player = new ImageButton(context);
		player.setBackgroundResource(R.drawable.playbutton);
		player.setPadding(0, 0,	0, 0);
		player.setLayoutParams(playButtonLayout);
		content.addView(player);
		
		// The header button closes the popup first, then reports a click with null popup, song and
		// rectangle.
		player.setOnClickListener(new DebouncedClickListener() {		
			@Override
			public void onSingleClick(View v) {
				close();
				listener.onTrackClicked(null, null, null);				
			}
		});
		
		RelativeLayout.LayoutParams trackListPopupParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The list starts 110 scaled units down, just below the 100-high header.
		trackListPopupParams.setMargins(0,DisplayScaler.scaleValue(110), 0, 0);
				
		ScrollView trackListPopup = new ScrollView(context);		
		trackListPopup.setPadding(0, 0,0, 0);
		trackListPopup.setLayoutParams(trackListPopupParams);
		trackListPopup.setBackgroundResource(R.color.extralightgray);
		popup.addView(trackListPopup);
		
		trackList = new RelativeLayout(context);		
		trackListPopup.addView(trackList);
		
		
		// Routes clicks handled by the main activity to close; close resets that listener to null
		// again.
		IRControlApplication.getCurrentMainActivity().setClickListener(new DebouncedClickListener() {		
			@Override
			public void onSingleClick(View v) {
				close();				
			}
		});
		// Coordinates are in the overlay's frame, which fills parent, so they are compared with
		// the panel's margins. Width comes from the layout params and height from the visible
		// rect. Example: leftMargin 50 and width 300 give an x range of 51 to 349, so x=200 is
		// swallowed, while x=400 plays a click and closes. Both paths return true.
		this.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				RelativeLayout.LayoutParams popupDimension = (RelativeLayout.LayoutParams) popup.getLayoutParams();
				Rect r = new Rect();
				popup.getLocalVisibleRect(r);
				
				// touches inside the popup are consumed, touches outside close it
				if(x > popupDimension.leftMargin && x < (  popupDimension.leftMargin + popupDimension.width ) &&
				   y > popupDimension.topMargin && y < (  popupDimension.topMargin + r.height() )){
					return true;
				}
				popup.playSoundEffect(SoundEffectConstants.CLICK);
				close();				
			    return true;
			}
		});
		
		
		// The song query runs on a pool thread so the UI is not blocked while the controller
		// answers.
		ThreadPool.execute(new TaskBase() {
			public void execute() {	
				// The query runs off the UI thread; the view building below is handed to
				// ThreadPool.executeOnUiThread, and the views it creates must be added on the UI thread.
				final Songs songs = controller.querySongs(track);
				ThreadPool.executeOnUiThread(new TaskBase() {							
					
					public void execute() {	
						TextView time = new TextView(context);
						RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						timeParams.setMargins(DisplayScaler.scaleValue(110), 0, 0, 0);
						timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						time.setPadding(0, 0,0, 0);
						time.setLayoutParams(timeParams);
						time.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
						time.setTextColor(Color.BLACK);
						// Total album length, added to the header bottom-aligned under the text
						// column.
						time.setText(formatTime(songs.getTime()));
						content.addView(time);					
							
						Songs.AlbumSong[] albumSongs = songs.getSongs();
						for(int i=0;i<albumSongs.length;i++){
							RelativeLayout.LayoutParams trackParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(56));
							// Every row is 56 scaled units high and offset by its index, so the
							// third row (i=2) starts at 112 scaled units.
							trackParams.topMargin = DisplayScaler.scaleValue(56) * i;
							TrackItem item = new TrackItem(context, albumSongs[i]);
							item.build();
							item.setLayoutParams(trackParams);
							trackList.addView(item);
							// trackItems is already initialised here, because field initialisers
							// run right after super and before the constructor body.
							trackItems.add(item);
						}
					}
				});
			}
		},"TrackList Popup");
				
	}
	
	private ArrayList<TrackItem> trackItems = new ArrayList<>();

	/**
	 * Splits the seconds into minutes and remainder, then pads each by prefixing "00" and keeping
	 * the last two characters. Example: 185 gives min 3 and sec 5, then "003" becomes "03" and
	 * "005" becomes "05", so the result is "03:05".
	 */
	private String formatTime(int seconds){
		int min = seconds / 60;
		int sec = seconds - (min*60);
		
		String minString = "00" + min;
		minString = minString.substring(minString.length() - 2);
		
		String secString = "00" + sec;
		secString = secString.substring(secString.length() - 2);
		
		return minString + ":" + secString;
	}
	
	/**
	 * The null check makes repeated calls harmless, since the bitmap is recycled only once.
	 */
	public void releaseCover(){
		if(cover != null){
			cover.recycle();	
			cover = null;
		}
	}
		
	/**
	 * One song row. As an inner class it shares the popup's listener, coverView and formatTime.
	 */
	public class TrackItem extends RelativeLayout{
		private Songs.AlbumSong entry;
		public TrackItem(Context context, Songs.AlbumSong entry) {
			super(context);		
			this.entry = entry;
			this.setBackgroundResource(R.drawable.trackitem);
		}		
		
		public void build(){
			LayoutParams content = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			content.setMargins(0, 0, 0, 2);
			
			RelativeLayout contentLayout = new RelativeLayout(getContext());
			contentLayout.setPadding(0, 0, 0, 0);
			contentLayout.setLayoutParams(content);
			addView(contentLayout);
			
			// A small play icon on the left; the number column starts at 35 and the title at 70 to
			// its right.
			LayoutParams playButtonLayout = new LayoutParams(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(20));
			playButtonLayout.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(16), 0, 0);
		
			ImageButton player = new ImageButton(contentLayout.getContext());
			player.setBackgroundResource(R.drawable.playbutton);
			player.setPadding(0, 0,	0, 0);
			player.setLayoutParams(playButtonLayout);
			contentLayout.addView(player);			
			
			player.setOnClickListener(new DebouncedClickListener() {		
				@Override
				public void onSingleClick(View v) {
					// Hands the listener this popup, the song and the row's on-screen bounds from
					// getGlobalVisibleRect.
					Rect r = new Rect();
					TrackItem.this.getGlobalVisibleRect(r);					
					listener.onTrackClicked(TrackListPopup.this, entry, r);				
				}
			});			
			
			LayoutParams numberLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			numberLayout.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(16), 0, 0);
			
			TextView number = new TextView(getContext());
			number.setText("#" + entry.getTrack());
			number.setMaxLines(1);
			number.setEllipsize(TruncateAt.END);
			number.setTextColor(Color.BLACK);
			number.setLayoutParams(numberLayout);
			number.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			number.setPadding(0, 0, 0, 0);
			contentLayout.addView(number);
			
			LayoutParams titleLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The 56-unit right margin keeps the ellipsized title clear of the right-aligned
			// duration.
			titleLayout.setMargins(DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(16), DisplayScaler.scaleValue(56), 0);
			
			TextView title = new TextView(getContext());
			title.setText(entry.getTitle());
			title.setMaxLines(1);
			title.setEllipsize(TruncateAt.END);
			title.setTextColor(Color.BLACK);
			title.setLayoutParams(titleLayout);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			title.setPadding(0, 0, 0, 0);
			contentLayout.addView(title);
			
			LayoutParams timeLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timeLayout.setMargins(0, DisplayScaler.scaleValue(16), DisplayScaler.scaleValue(6), 0);
			timeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
			TextView time = new TextView(getContext());
			time.setText(formatTime(entry.getTime()));
			time.setMaxLines(1);
			time.setEllipsize(TruncateAt.END);
			time.setTextColor(Color.BLACK);
			time.setLayoutParams(timeLayout);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			time.setPadding(0, 0, 0, 0);
			contentLayout.addView(time);
			
			this.setOnLongClickListener(new OnLongClickListener() {						
				@Override
				public boolean onLongClick(View v) {
					
			        // The clip data carries nothing; the row view itself is passed to startDrag as
			        // local state, so a drop target can identify the row that way.
			        ClipData data = ClipData.newPlainText("", "");
			       
			        DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v) {
						@Override
						public void onDrawShadow(Canvas canvas) {
							canvas.getClipBounds();

							// draw text on the canvas   
							Paint p = new Paint();                  
							p.setColor(Color.BLACK);                 
							p.setTextSize(12);            
							// The title is drawn before the canvas is scaled, so it stays at
							// normal size. Its baseline at 176 scaled units falls just under the
							// enlarged cover and inside the 184-unit shadow height.
							canvas.drawText(entry.getTitle(),0,DisplayScaler.scaleValue(176),p);
							// Enlarges the 100-unit cover so it fills the 168-unit shadow width,
							// since 100 × 1.68 = 168.
							canvas.scale(1.68f,  1.68f);
							
							coverView.draw(canvas);
						}
						
						@Override
						public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {									
					        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
					        outShadowSize.set(DisplayScaler.scaleValue(168),DisplayScaler.scaleValue(184));
							// The touch point is the centre of the 168 by 184 shadow, so the
							// finger stays in the middle of it while dragging.
							outShadowTouchPoint.set(DisplayScaler.scaleValue(84), DisplayScaler.scaleValue(92));
						}            
					}; 
					
					v.startDrag(data, shadowBuilder, v, 0);
					return true;
				}
			});		
		}

		public Songs.AlbumSong getTrack(){
			return entry;
		}
		
	}
	
	/**
	 * Clears the activity click hook, removes the panel and overlay from parent, then frees the
	 * cover. Any failure is logged, not thrown, so callers can close unconditionally.
	 */
	public void close(){
		try{
			IRControlApplication.getCurrentMainActivity().setClickListener((View.OnClickListener) null);
			if(parent != null){
				parent.removeView(popup);
				parent.removeView(this);
			}
			releaseCover();
		} catch (Throwable t) {			
			Log.logErrorWithCause("Error while closing TrackList Popup", LogCategory.UI, t);
		}
		
	}
	
	/**
	 * Consumes every touch event that reaches the overlay, so views beneath the popup do not
	 * receive it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
