/*
 * Shows a genre picker over a parent layout for a gateway found by name and cast to
 * BluesoundSystem. A full-size overlay catches touches, and a panel added after it holds a title,
 * a list of the system's genres and, while a genre is set, a clear button next to the current
 * genre. Picking or clearing a genre writes it to the system, fires a "bluesound.genre" event with
 * the genre or an empty value, and dismisses. A tap on the overlay outside the panel, or a click
 * through a ControlHost activity's listener, also dismisses. dismiss clears that listener and
 * removes both views. When the gateway lookup fails, the method logs and returns with the overlay
 * and the empty panel already attached and no listeners set.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

public class GenrePopup extends LinearLayout {

  /**
   * Holds both the overlay and the panel; dismiss removes both from it.
   */
  private RelativeLayout parentLayout;
  /**
   * Placed by its margins, which the touch listener also reads for its hit test.
   */
  private RelativeLayout popupLayout;
  private BluesoundSystem genreSystem;
  private Activity activity;

  public GenrePopup(Activity activity, RelativeLayout parentLayout, String label, String system, String xPos, String yPos) {
    super(activity);

    this.activity = activity;
    this.parentLayout = parentLayout;

    // The overlay fills the parent and comes to the front; the panel is added afterwards, so it
    // sits above the overlay.
    RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params0.setMargins(0, 0, 0, 0);
    this.setLayoutParams(params0);
    this.setFocusable(true);
    parentLayout.addView(this);
    parentLayout.bringChildToFront(this);


    // The panel is 360x400 in scaled units; xPos and yPos are cut to two thirds before scaling,
    // e.g. 300 becomes scaleValue(200), and parseInt throws on a non-numeric position.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(360), DisplayScaler.scaleValue(400));
    params.setMargins(DisplayScaler.scaleValue((2 * Integer.parseInt(xPos)) / 3), DisplayScaler.scaleValue((2 * Integer.parseInt(yPos)) / 3), 0, 0);

    popupLayout = new RelativeLayout(activity);
    popupLayout.setPadding(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6));
    popupLayout.setBackgroundResource(android.R.color.background_light);
    popupLayout.setLayoutParams(params);
    parentLayout.addView(popupLayout);

    // A gateway of another type makes this cast throw ClassCastException.
    genreSystem = (BluesoundSystem) ControlRegistry.getInstance().findGateway(system);

    if (genreSystem == null) {
      Log.logError("Bluesound System " + system + "not found!", LogCategory.CONFIGURATION);
      return;
    }

    String[] genres = genreSystem.getGenres();

    RelativeLayout titleBar = new RelativeLayout(activity);
    RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(106));
    titleBarParams.setMargins(0, 0, 0, 0);
    titleBar.setLayoutParams(titleBarParams);
    popupLayout.addView(titleBar);

    TextView titleText = new TextView(activity);
    RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleTextParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), 0, 0);
    titleText.setPadding(0, 0, 0, 0);
    titleText.setLayoutParams(titleTextParams);
    titleText.setLines(1);
    titleText.setTextSize(0, DisplayScaler.toScaledFloat(16));
    titleText.setTextColor(Color.BLACK);
    titleText.setText(label);
    titleBar.addView(titleText);

    // The clear button and the current genre appear only while a genre is set.
    if (genreSystem.getGenre() != null) {
      ShiftImageButton deleteButton = new ShiftImageButton(activity);
      deleteButton.setImageResource(R.drawable.deletesign);
      RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(30));
      deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      deleteButtonParams.setMargins(0, DisplayScaler.scaleValue(3), 0, 0);
      deleteButton.setPadding(0, 0, 0, 0);
      deleteButton.setLayoutParams(deleteButtonParams);
      titleBar.addView(deleteButton);
      deleteButton.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick(View view) {
          genreSystem.setGenre(null);
          EventDispatcher.fire(new Event(null, "bluesound.genre", "", null));
          dismiss();
        }
      });

      TextView genreText = new TextView(activity);
      RelativeLayout.LayoutParams genreTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      genreTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      // Both views align to the right edge; the right margin of 40 keeps the text clear of the
      // 30-wide button.
      genreTextParams.setMargins(DisplayScaler.scaleValue(66), 0, DisplayScaler.scaleValue(40), 0);
      genreText.setPadding(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6));
      genreText.setLayoutParams(genreTextParams);
      genreText.setLines(1);
      genreText.setTextSize(0, DisplayScaler.toScaledFloat(16));
      genreText.setBackgroundResource(R.color.extralightgray);
      genreText.setEllipsize(TextUtils.TruncateAt.END);
      genreText.setTextColor(Color.BLACK);
      genreText.setText(genreSystem.getGenre());
      titleBar.addView(genreText);
    }

    RelativeLayout.LayoutParams genrePlayListLvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    // The list starts 40 scaled units down, wraps its width and fills the remaining height.
    genrePlayListLvParams.setMargins(0, DisplayScaler.scaleValue(40), 0, 0);
    ListView genreList = new ListView(activity);
    genreList.setLayoutParams(genrePlayListLvParams);
    genreList.setBackgroundResource(R.color.extralightgray);
    popupLayout.addView(genreList);
    genreList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, genres) {

      @Override
      public View getView(int i, View convertView, ViewGroup parent) {
        RelativeLayout itemView = new RelativeLayout(parent.getContext());
        itemView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));
        TextView itemText = new TextView(itemView.getContext());
        itemText.setText(this.getItem(i).toString());
        itemText.setTextSize(0, DisplayScaler.toScaledFloat(18));
        itemText.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
        itemText.setLayoutParams(itemParams);
        itemText.setLines(1);
        itemText.setEllipsize(TextUtils.TruncateAt.END);
        itemView.addView(itemText);
        return itemView;
      }
    });
    genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same genres array that backs the adapter.
        genreSystem.setGenre(genres[position]);
        EventDispatcher.fire(new Event(null, "bluesound.genre", genres[position], null));
        dismiss();
      }
    });

    // The host's click listener is replaced so that a click there closes the popup; dismiss sets
    // it back to null.
    if ( activity instanceof ControlHost ) {
      ((ControlHost) activity).setClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick(View view) {
          dismiss();
        }
      });
    }
    this.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        try {
          int xTouch = (int) event.getX();
          int yTouch = (int) event.getY();


          // The overlay starts at the parent's origin with zero margins, so touch coordinates
          // compare directly with the panel's margins, width and visible height.
          RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
          Rect layoutRect = new Rect();
          popupLayout.getLocalVisibleRect(layoutRect);

          // touches inside the popup are swallowed, touches outside close it
          if ((xTouch > layout.leftMargin) && (xTouch < layout.leftMargin + layout.width) &&
              (yTouch > layout.topMargin) && (yTouch < layout.topMargin + layoutRect.height())) {
            return true;
          }

          // Plays a click because this tap dismisses without a normal click event.
          popupLayout.playSoundEffect(SoundEffectConstants.CLICK);
          dismiss();

          return true;
        } catch (Throwable t) {
          // On any failure the touch is logged and still reported as consumed.
          Log.logErrorWithCause("Error while closing Genre Popup", LogCategory.UI, t);
        }
        return true;
      }
    });

  }

  private void dismiss() {

    if (activity instanceof ControlHost) {
      ((ControlHost) activity).setClickListener((View.OnClickListener) null);
    }

    parentLayout.removeView(popupLayout);
    parentLayout.removeView(this);
  }


  /**
   * Consumes any touch the listener does not handle, so views under the overlay don't receive it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

}
