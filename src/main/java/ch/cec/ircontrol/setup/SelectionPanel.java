/*
 * Builds a list picker inside a parent layout: a colored container with an optional header row
 * above a single-choice ListView. The header holds a title plus edit, delete, add and help icons
 * on the right. The panel tracks the chosen row as a position, an item and a highlighted row view.
 * The color setters must run before one of the build methods, because building reads them, and
 * every method that touches the list or the icons needs a build first. Clicks, setSelectedItem and
 * clearSelection update the shared selection fields and call onItemSelected, while select updates
 * them without calling it. An adapter given to setItemAdapter can clear the selection when its
 * data changes.
 */
package ch.cec.ircontrol.setup;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

/**
 * This control allows selecting one item from a list.
 */
public abstract class SelectionPanel {
	/**
	 * Optional. When it is null, sizes go through DisplayScaler's static helpers instead.
	 */
	private DisplayScaler scale;
	private RelativeLayout container;
	private ListView listView;
	/**
	 * A value of -1 means nothing is selected, and clearSelection resets it to -1.
	 */
	private int selectedPosition = -1;
	private Object selectedItem;
	/**
	 * The row currently painted with the selection background. Its background is cleared before
	 * another row is painted.
	 */
	private View selectedView;
	private String title;
	private String textColor = "#FFFFFF";
	private String backgroundColor = "#7090f0";
	private String listBackgroundColor = "#e0e0e0";
	private IconView editButton;
	private IconView deleteButton;
	private IconView addButton;
	private IconView helpButton;
	/**
	 * Null keeps the drawable's own color. Otherwise the first layer of the selection background
	 * is recolored.
	 */
	private String selectionColor = null;
	/**
	 * Header icons in the order applyMargins assigns offsets to them. The header build adds edit,
	 * delete, add and help, and insertButton can add more.
	 */
	private ArrayList<IconView> buttons = new ArrayList<IconView>();
	/**
	 * Six right-edge offsets: 3, 69, 136, 203, 269 and 339 scaled units. They are computed once in
	 * the constructor with the scale it was given.
	 */
	private int[] margins;
	private boolean withHeader;
	/**
	 * When true, every change reported by an adapter given to setItemAdapter clears the selection.
	 */
	private boolean clearOnDataChange = true;

	public SelectionPanel(String title)
	{
		this(title, null);
	}

	public SelectionPanel(String title, DisplayScaler scale)
	{
		this.title = title;
		this.scale = scale;
		margins = new int[] { scaleX(3), scaleX(69), scaleX(136), scaleX(203), scaleX(269), scaleX(339) };
	}
	
	/**
	 * Records the item and the child view at the index and scrolls to it. The click handler clears
	 * that view's background and then replaces it with the clicked row.
	 */
	private void highlightItem(int index)
	{
		selectedItem = listView.getItemAtPosition(index);
		selectedView = listView.getChildAt(index);
		listView.smoothScrollToPosition(index);
	}
	
	/**
	 * Apply the scaling.
	 */
	private int scaleX(int value)
	{
		if (scale != null)
		{
			return scale.scaleX(value);
		}
		else
		{
			return DisplayScaler.scaleValue(value);
		}
	}
	
	private int scaleY(int value)
	{
		if (scale != null)
		{
			return scale.scaleX(value);
		}
		else
		{
			return DisplayScaler.scaleValue(value);
		}
	}
	
	private float scaleText(int size)
	{
		if (scale != null)
			return scale.toScaledFloatPortrait(size);
		else
			return DisplayScaler.toScaledFloat(size);
	}

	/**
	 * Get the URL for the help button.
	 * @param language The language code.
	 * @return The URL to display.
	 */
	public String getHelpUrl(String language)
	{
		return null;
	}
	
	/**
	 * Packs the visible buttons against the right edge: the n-th visible button in list order gets
	 * margins[n], and hidden buttons keep their old margin. For example, with delete hidden, edit
	 * gets 3, add moves from 136 to 69 and help moves from 203 to 136.
	 */
	public void applyMargins()
	{
		for (int i = 0, j = 0; i < buttons.size(); i++)
		{
			IconView button = buttons.get(i);
			int marginValue = margins[j];
			if (button.getVisibility() == View.VISIBLE)
			{
				j++;
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)button.getLayoutParams();
				layout.rightMargin = marginValue;
				button.setLayoutParams(layout);
			}
		}
	}

	public void select(int position)
	{
		// Positions past the end are ignored.
		if (position >= listView.getAdapter().getCount())
			return;
		
		selectedItem = listView.getItemAtPosition(position);
		// The adapter position is converted to an on-screen child index, so the row may be null
		// when it is off screen.
		selectedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
		// Here the row is only marked as selected; no selection background is painted as in the
		// click path.
		if (selectedView != null)
			selectedView.setSelected(true);
		selectedPosition = position;
		listView.smoothScrollToPosition(position);
	}

	/**
	 * Position and size the container.
	 */
	public void placeContainer(int left, int top, int width, int height)
	{
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
		// Replaces the container's layout params, so the right and bottom margins go back to 13
		// scaled units.
		layout.setMargins(left, top, scaleX(13), scaleY(13));
		container.setLayoutParams(layout);
	}

	public void build(ViewGroup parent, int width, int height)
	{
		// Shows the header and leaves 13 scaled units of margin on every side.
		buildWithDefaultMargins(parent, width, height, true);
	}
	
	public void buildWithDefaultMargins(ViewGroup parent, int width, int height, boolean withHeader)
	{
		buildWithMargins(parent, scaleX(13), scaleY(13), width, height, withHeader);
	}

	/**
	 * Build the selection panel.
	 *			
	 * @param parent The parent layout to add the panel to.
	 */
	public void buildWithMargins(ViewGroup parent, int leftMargin, int topMargin, int width, int height, boolean withHeader)
	{
		buildLayout(parent, leftMargin, topMargin, scaleX(13), scaleY(13), width, height, withHeader);
	}

	public void buildLayout(ViewGroup parent, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int width, int height, boolean withHeader)
	{
		// Kept for updateButtons, which touches the icons only when a header was built.
		this.withHeader = withHeader;
		container = new RelativeLayout(parent.getContext());
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
		layout.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		container.setLayoutParams(layout);
		parent.addView(container);
		container.setBackgroundColor(Color.parseColor(backgroundColor));
		container.setScrollContainer(false);
		
		if (withHeader)
		{
			TextView label = new TextView(container.getContext());
			label.setText(title);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(20));
			label.setTextColor(Color.parseColor(textColor));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(scaleX(10), scaleY(10), 0, 0);
			label.setLayoutParams(layoutParams);
			container.addView(label);
			
			// Icons are 50 units with a custom scale and 40 otherwise. The list frame below starts
			// 56 or 46 units down to match.
			int buttonSize = scale != null ? 50 : 40;
			editButton = new IconView(container.getContext());
			editButton.setBackgroundResource(R.drawable.pencil);
			RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(scaleX(buttonSize), scaleX(buttonSize));
			buttonLayout.setMargins(0, scaleY(3), scaleX(3), 0);
			buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			editButton.setLayoutParams(buttonLayout);
			// Edit and delete start disabled, and updateButtons enables delete once an item is
			// selected.
			editButton.setEnabled(false);
			container.addView(editButton);
			// The order of these add calls sets the order that applyMargins follows: edit, delete,
			// add, help.
			buttons.add(editButton);
			
			deleteButton = new IconView(container.getContext());
			deleteButton.setBackgroundResource(R.drawable.delete);
			buttonLayout = new RelativeLayout.LayoutParams(scaleX(buttonSize), scaleX(buttonSize));
			buttonLayout.setMargins(0, scaleY(3), scaleX(69), 0);
			buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteButton.setLayoutParams(buttonLayout);
			deleteButton.setEnabled(false);
			container.addView(deleteButton);
			buttons.add(deleteButton);
			
			addButton = new IconView(container.getContext());
			addButton.setBackgroundResource(R.drawable.add);
			buttonLayout = new RelativeLayout.LayoutParams(scaleX(buttonSize), scaleX(buttonSize));
			buttonLayout.setMargins(0, scaleY(3), scaleX(136), 0);
			buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addButton.setLayoutParams(buttonLayout);
			container.addView(addButton);
			buttons.add(addButton);
			
			helpButton = new IconView(container.getContext());
			helpButton.setBackgroundResource(R.drawable.systemhelp);
			layout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.setMargins(0, scaleY(3), scaleX(203), 0);
			helpButton.setLayoutParams(layout);
			// Visibility is decided once from the current language code, and the click handler
			// asks again.
			String url = getHelpUrl(IRControlApplication.getLanguageCode());
			if (url == null)
			{
				helpButton.setVisibility(View.INVISIBLE);
			}
			container.addView(helpButton);
			buttons.add(helpButton);
			
			helpButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v)
				{
					String url = getHelpUrl(IRControlApplication.getLanguageCode());
					if (url != null)
					{
						Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						IRControlApplication.getCurrentActivity().startActivity(install);
					}
				}
			});
		}

		RelativeLayout listFrame = new RelativeLayout(container.getContext());
		listFrame.setBackgroundColor(Color.parseColor("#808080"));
		RelativeLayout.LayoutParams listFrameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (withHeader)
		{
			listFrameLayout.setMargins(0, scaleY(scale != null ? 56 : 46), 0, 0);
		}
		listFrame.setLayoutParams(listFrameLayout);
		container.addView(listFrame);
		
		listView = new ListView(container.getContext());		
		listView.setScrollbarFadingEnabled(false);
		// Single-choice mode, which clearSelection relies on when it unchecks through
		// setItemChecked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		RelativeLayout.LayoutParams listLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (withHeader)
		{
			listLayout.setMargins(2, 2, 2, 2);
		}
		listView.setLayoutParams(listLayout);
		listView.setFocusable(false);
		// If listBackgroundColor has been emptied, the list falls back to the extralightgray
		// resource.
		if (StringUtils.isNotEmpty(listBackgroundColor))
		{
			listView.setBackgroundColor(Color.parseColor(listBackgroundColor));
		}
		else
		{
			listView.setBackgroundResource(R.color.extralightgray);
		}
		listFrame.addView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// clearSelection runs first, so on every click an override of onItemSelected is
				// called with null and then with the clicked item.
				clearSelection();				
				highlightItem(position);				
				Object item = listView.getItemAtPosition(position);
				selectedItem = item;
				selectedPosition = position;				
				onItemSelected(item);
				// Clears the background of the view that highlightItem just recorded, before the
				// clicked row is painted.
				if (selectedView != null)
				{
					selectedView.setBackground(null);
				}
				view.setBackgroundResource(R.drawable.listselected);
				Drawable d = view.getBackground();
				// mutate gives this row its own drawable state, so the recoloring below does not
				// change other views that use the same resource.
				d.mutate();				
				if (selectionColor != null && StringUtils.isNotEmpty(selectionColor) && d instanceof LayerDrawable)
				{
					Drawable center = ((LayerDrawable)d).getDrawable(0);
					if (center instanceof GradientDrawable)
					{
						((GradientDrawable)center).setColor(Color.parseColor(selectionColor));
					}
				}
				// From here on, the clicked row, not the child found by highlightItem, is the one
				// that later clears reset.
				selectedView = view;
			}
		});
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
		listView.setAdapter(adapter);
	}

	public void setItemAdapter(SelectableArrayAdapter adapter)
	{
		listView.setAdapter(adapter);
		adapter.setSelector(this);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged()
			{
				// Each data change clears the selection unless setClearOnDataChange(false) was
				// called, because stored positions and row views may no longer match the data.
				super.onChanged();
				if (clearOnDataChange)
				{
					SelectionPanel.this.clearSelection();
				}
			}
		});
	}
	
	public void insertButton(IconView button, int position)
	{
		// Only inserts the button into the applyMargins order; the view is not added to the
		// container. applyMargins casts its layout params to RelativeLayout.LayoutParams.
		buttons.add(position, button);
	}

	/**
	 * Called when an item on the list is selected.
	 * 			
	 * @param selectedItem The selected item as it is returned by the ListView.
	 */
	public void onItemSelected(Object selectedItem)
	{
		// Override in inherited class to do something when an item is selected.
	}
	
	public void setClearOnDataChange(boolean value)
	{
		clearOnDataChange = value;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	public void setSelectedItem(Object item)
	{
		// The item is stored even when no row equals it. The search uses equals and stops at the
		// first match; with no match, selectedPosition keeps its previous value.
		selectedItem = item;
		for (int i = 0; i < listView.getCount(); i++)
		{
			if (listView.getItemAtPosition(i).equals(item))
			{
				selectedPosition = i;
				break;
			}
		}
		
		// Called before the row is repainted, with the item exactly as given.
		onItemSelected(item);
		
		// The adapter position is converted to an on-screen child index.
		if (selectedView != null)
		{
			selectedView.setBackground(null);
		}
		selectedView = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
		if (selectedView != null)
		{
			selectedView.setBackgroundResource(R.drawable.listselected);
			Drawable d = selectedView.getBackground();
			d.mutate();
			if (selectionColor != null && StringUtils.isNotEmpty(selectionColor) && d instanceof LayerDrawable)
			{
				Drawable center = ((LayerDrawable)d).getDrawable(0);
				if (center instanceof GradientDrawable)
				{
					((GradientDrawable)center).setColor(Color.parseColor(selectionColor));
				}
			}
		}
		listView.smoothScrollToPosition(selectedPosition);
	}

	public void setBackgroundColor(String color)
	{
		backgroundColor = color;
	}

	/**
	 * If you have cleanup to do after an item is deselected, override this.
	 */
	public void clearSelection()
	{
		listView.setItemChecked(listView.getSelectedItemPosition(), false);
		listView.invalidateViews();
		selectedItem = null;
		if (selectedView != null)
		{
			selectedView.setBackground(null);
			selectedView = null;
		}
		// onItemSelected(null) runs before selectedPosition is reset, so during that call
		// getSelectedPosition still reports the old row.
		onItemSelected(null);
		selectedPosition = -1;
	}

	public void setTextColor(String value)
	{
		textColor = value;
	}
	
	public void setListBackgroundColor(String value)
	{
		listBackgroundColor = value;
	}

	public void allowItemFocus()
	{
		listView.setItemsCanFocus(true);
	}
	
	public RelativeLayout getContainer()
	{
		return container;
	}
	
	public void setSelectionColor(String value)
	{
		selectionColor = value;
	}
	
	protected void updateButtons()
	{
		// With a header, a selection enables delete, and no selection disables both edit and
		// delete. Edit is left unchanged while something is selected.
		if (withHeader)
		{
			if (selectedItem != null)
			{
				deleteButton.setEnabled(true);
			}
			else
			{
				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
			}
		}
	}
	
	public Object getSelectedItem() 
	{
		return selectedItem;
	}
	
	public ImageButton getAddButton()
	{
		return addButton;
	}
	
	public IconView getDeleteButton()
	{
		return deleteButton;
	}
	
	public IconView getEditButton()
	{
		return editButton;
	}
	
	public IconView getHelpButton()
	{
		return helpButton;
	}
	
	public void hideButtons()
	{
		// The icons exist only after a header build. INVISIBLE keeps their space, and a later
		// applyMargins call skips them.
		addButton.setVisibility(View.INVISIBLE);
		editButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);
	}
}
