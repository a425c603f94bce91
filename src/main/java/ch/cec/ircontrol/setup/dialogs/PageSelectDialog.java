/*
 * Lets the user pick one page definition from a single list. The constructor prepares the adapter,
 * whose rows show each page's name and file name. populateByTypes fills it with the registry's
 * pages whose type matches any of the given page types, sorted by name ignoring case. fillContent
 * builds the selection panel, where OK is enabled only while a row is selected, and
 * getSelectedPage returns that row. The registry is the shared setup data manager unless another
 * is set with setDeviceStore.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class PageSelectDialog extends DialogView {

	/**
	 * Optional source of pages; while null, getDeviceStore falls back to the shared setup data
	 * manager instance.
	 */
	private Registry deviceStore;
	private SelectionPanel pageList;
	private Activity activity;
	private SelectableArrayAdapter<PageDefinition> adapter;
	

	public PageSelectDialog(final Activity activity, int x, int y) {
		super(activity, x, y, DisplayScaler.scaleValue(535),
				DisplayScaler.scaleValue(465));

		this.activity = activity;
		adapter = new SelectableArrayAdapter<PageDefinition>(activity,
				R.layout.listitem) {
			@Override
			public View createView(int position, ViewGroup parent) {
				PageDefinition setup = getItem(position);
				PageSelectDialog.this.setTitle("Select Layout");
				
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				
				// Each row is 40 scaled units high and fills the list width.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						DisplayScaler.scaleValue(40));
				layout.setLayoutParams(layoutParams);
				
				TextView nameText = new TextView(layout.getContext());
				nameText.setText(setup.getName());
				nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				nameText.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				textLayoutParams.setMargins(DisplayScaler.scaleValue(6),
						DisplayScaler.scaleValue(3),0, 0);
				nameText.setLayoutParams(textLayoutParams);
				layout.addView(nameText);
				
				TextView keyText = new TextView(layout.getContext());
				keyText.setText(setup.getFileName());
				keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				keyText.setTextColor(Color.BLACK);
				textLayoutParams = new RelativeLayout.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				// The file name column starts 230 from the left, on the same line as the name.
				textLayoutParams.setMargins(DisplayScaler.scaleValue(230),
						DisplayScaler.scaleValue(3),0, 0);
				keyText.setLayoutParams(textLayoutParams);
				layout.addView(keyText);
				
				return layout;
			}

		};
	}

	@Override
	public void fillContent(final RelativeLayout parentLayout, Object content) {

		pageList = new SelectionPanel("") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				PageSelectDialog.this.getOkButton().setEnabled(item != null);
			}
			
		};

		pageList.buildWithDefaultMargins(parentLayout, RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, false);
		pageList.setItemAdapter(adapter);
	}

	public void populateByTypes(PageType2[] types) {
		PageDefinition[] list = getDeviceStore().getSetups();
		// Sorts the array returned by getSetups itself, by lowercased name, so "alpha" comes
		// before "Beta"; a page with a null name would throw NullPointerException here.
		Arrays.sort(list, new Comparator() {
			public int compareNames(PageDefinition o1, PageDefinition o2) {
				return o1.getName().toLowerCase()
						.compareTo(
								o2.getName().toLowerCase());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareNames((PageDefinition)o1, (PageDefinition)o2);
			}
		});
		List<PageDefinition> result = new ArrayList<PageDefinition>();
		for (PageDefinition setup: list) {
			for(PageType2 type : types) {
				// A page matches when its type string equals either the enum constant's name or
				// its toString form. A page is added once per matching type, so passing the same
				// type twice, e.g. {A, A}, lists each matching page twice.
				if (type.name().equals(setup.getType()) || type.toString().equals(setup.getType())) {
					result.add(setup);
				}
			}
		}
		// Results are appended to the adapter without clearing it, so a second call lists the
		// pages again.
		adapter.addAll(result);
	}
		
	/**
	 * Returns the set registry, or the shared setup data manager when none was set; the fallback
	 * is not stored in the field.
	 */
	public Registry getDeviceStore() {
		if (deviceStore == null) {
			return SetupDataManager.getInstance();
		}
		return deviceStore;
	}

	/**
	 * Null when nothing is selected; requires fillContent to have created the panel first.
	 */
	public PageDefinition getSelectedPage() {
		return (PageDefinition)pageList.getSelectedItem();
	}

	public void setDeviceStore(Registry deviceStore) {
		this.deviceStore = deviceStore;
	}

}
