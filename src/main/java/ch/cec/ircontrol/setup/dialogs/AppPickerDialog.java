/*
 * Abstract dialog that lists the installed apps that have a launch intent, sorted by label, and
 * lets the user pick one. The constructor creates the list adapter, whose rows show the app icon,
 * label and package name. fillContent builds a selection panel on that adapter and enables OK only
 * while an item is selected. loadInstalledApps fills the adapter and may run before or after the
 * dialog content exists, since the adapter is made in the constructor. getSelectedValue reads the
 * panel and so needs fillContent to have run.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AppPickerDialog extends DialogView {

	private Activity activity;
	private SelectionPanel appList;
	/**
	 * The items are held as Object, but createView casts each one to ApplicationInfo, so only
	 * ApplicationInfo items may be added.
	 */
	private SelectableArrayAdapter<Object> adapter;

	public AppPickerDialog(Activity myparent, String title, int centerX, int centerY)
	{
		super(myparent,
				centerX, centerY, DisplayScaler.scaleValue(535), DisplayScaler.scaleValue(465));
		setTitle(title);
		activity = myparent;
		adapter = new SelectableArrayAdapter<Object>(myparent, R.layout.listitem)
        {
            @Override
            public View createView(int position, ViewGroup parent) {
                ApplicationInfo item = (ApplicationInfo) this.getItem(position);
                RelativeLayout row = new RelativeLayout(parent.getContext());
                // Row height is a scaled 80; the 70-high icon with a 3 top margin fits inside it.
                row.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayScaler.scaleValue(80)));
                ImageView icon = new ImageView(row.getContext());
                icon.setImageDrawable(item.loadIcon(IRControlApplication.getInstance().getPackageManager()));
                RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(70));
                lparam.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                icon.setLayoutParams(lparam);
                row.addView(icon);
                TextView name = new TextView(row.getContext());
                name.setText(item.loadLabel(IRControlApplication.getInstance().getPackageManager()));
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(24));
                name.setTextColor(Color.BLACK);
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Left margin 90 places the text right of the icon, which ends at 6 + 70 = 76.
                lparam.setMargins(DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(3), 0, 0);
                name.setLayoutParams(lparam);
                row.addView(name);
                TextView pkg = new TextView(row.getContext());
                pkg.setText(item.packageName);
                pkg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                pkg.setTextColor(Color.BLACK);
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The package name sits at offset 35, on a second line below the label at offset
                // 3.
                lparam.setMargins(DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(35), 0, 0);
                pkg.setLayoutParams(lparam);
                row.addView(pkg);
                return row;
            }
        };
}


	@Override
    public void fillContent(RelativeLayout layout, Object parent) {
		appList = new SelectionPanel("") {
			@Override
			public void onItemSelected(Object item)
			{
				super.onItemSelected(item);
				// A deselection (null) disables OK again.
				AppPickerDialog.this.getOkButton().setEnabled(item != null);
			}
		};

		appList.buildWithDefaultMargins(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		appList.setItemAdapter(adapter);
	}

	public Object getSelectedValue()
	{
		// Returns the selected ApplicationInfo, or whatever the panel reports when nothing is
		// chosen; appList is only set once fillContent has run.
		return appList.getSelectedItem();
	}

	public void loadInstalledApps()
    {
		List<ApplicationInfo> apps = IRControlApplication.getInstance().getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		List<ApplicationInfo> objapps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo app : apps)
		{
			// Only packages the launcher can start are kept; apps without a launch intent are
			// dropped.
			if (IRControlApplication.getInstance().getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
				objapps.add(app);
		}
		// The sort is case-insensitive by display label, and labels are loaded again on each
		// comparison.
		Collections.sort(objapps, new Comparator() {

			@Override
			public int compare(Object item1, Object item2)
			{
				PackageManager manager = IRControlApplication.getInstance().getPackageManager();
				return ((ApplicationInfo) item1).loadLabel(manager).toString().compareToIgnoreCase(((ApplicationInfo) item2).loadLabel(manager).toString());
			}
		});

        // addAll appends, so calling loadInstalledApps twice lists every app twice.
        adapter.addAll(objapps);

	}

	
}
