/*
 * Header row for a list: it holds only a title string and draws it in black over a grey band. It
 * has sort order 0 and reports no sub-items and no data items, and isMatch always returns false.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.widget.DisplayScaler;

public class TitleItem extends ListItem {
	
    private String title;

    /**
     * Created without a parent; the title serves as both name and default name.
     */
    public TitleItem(String title) {
    	super(null);
        this.title = title;
    }

    @Override
    public RelativeLayout createView(ViewGroup parent) {
    	// The outer frame fixes the row height at 60 scaled units. The inner layout fills it and
    	// carries the grey background behind the text.
    	RelativeLayout frame = new RelativeLayout(parent.getContext());
    	
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
		frame.setLayoutParams(params);

		RelativeLayout fl = new RelativeLayout(parent.getContext());
		fl.setBackgroundColor(Color.parseColor("#b0b0b0"));
		fl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		frame.addView(fl);
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(26));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		par.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(par);
		fl.addView(tv);
		
        return frame;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
	protected int getSortOrder() {
		// Sort order 0; FileItem uses 5.
		return 0;
	}

	@Override
	public boolean isMatch(ListItem obj, String oldPath, String newPath) {
		// A title holds no path, so a rename never changes it.
		return false;
	}

	@Override
    public String getDefaultName() {
        return title;
    }

	@Override
	public DataItem[] getDataItems() {
		return new DataItem[0];
	}

	@Override
	public String getType() {
		return "Title";
	}
	
	@Override
	public ListItem[] getSubItems() {
		return new ListItem[0];
	}
}
