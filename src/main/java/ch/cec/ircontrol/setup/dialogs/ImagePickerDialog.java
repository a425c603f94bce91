/*
 * Shows a dialog with a selectable list of layout templates on the left and a grey preview square
 * on the right. The constructor builds the list adapter, whose rows show each template's name and
 * its orientation as "portrait" or "landscape". Callers fill the adapter through addItems, which
 * works any time after construction because fillContent only attaches the existing adapter to the
 * panel it creates. Selecting a row enables OK and decodes that template's image from the
 * application files directory into the preview. getSelectedValue reads the panel's current item,
 * so it needs fillContent to have run first.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import ch.cec.ircontrol.setup.page.LayoutTemplateSetup;
import ch.cec.ircontrol.widget.DisplayScaler;

public abstract class ImagePickerDialog extends DialogView {
	
	private SelectionPanel pageView;
	/**
	 * When true the dialog is 720 scaled units wide and rows are 55 high with the orientation
	 * under the name; when false the dialog is 900 wide and rows are 40 high with the orientation
	 * on the same line.
	 */
	private boolean largeLayout = false;
	private ImageView previewImage;
	private SelectableArrayAdapter<Object> adapter;

	public ImagePickerDialog(Activity activity, String title, int x, int y, boolean largeLayout) {
		// Width depends on the layout flag (720 or 900 before scaling); the height is always 485.
		super(activity, x, y, DisplayScaler.scaleValue(largeLayout ? 720 : 900), DisplayScaler.scaleValue(485));
		setTitle(title);
		this.largeLayout = largeLayout;
		adapter = new SelectableArrayAdapter<Object>(activity, R.layout.listitem) {
	
			@Override
			public View createView(int position, ViewGroup parent) {
				// Every item is cast to a template, so addItems must only receive
				// LayoutTemplateSetup.Template objects or this cast throws ClassCastException.
				LayoutTemplateSetup.Template template = (LayoutTemplateSetup.Template)getItem(position);
				
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						DisplayScaler.scaleValue(largeLayout ? 55 : 40));
				layout.setLayoutParams(layoutParams);
				
				TextView nameText = new TextView(layout.getContext());
				nameText.setText(template.getName());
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
				// Only the portrait constant reads "portrait"; every other orientation value is
				// labelled "landscape".
				keyText.setText(template.getOrientation() == LayoutTemplateSetup.orientationPortrait ? "portrait" : "landscape" );
				keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
				keyText.setTextColor(Color.BLACK);
				textLayoutParams = new RelativeLayout.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				// In the large layout the orientation text sits below the name, 6 from the left
				// and 26 down inside the 55-high row; otherwise it shares the name's line,
				// starting 300 from the left.
				textLayoutParams.setMargins(largeLayout ? DisplayScaler.scaleValue(6) : DisplayScaler.scaleValue(300),
						largeLayout ? DisplayScaler.scaleValue(26) : DisplayScaler.scaleValue(3),
						0, 0);
				keyText.setLayoutParams(textLayoutParams);
				layout.addView(keyText);
				return layout;
			}
	
		};
	}
	
	/**
	 * True for portrait-shaped screens where the width is less than the height; a square screen
	 * counts as not narrow.
	 */
	public static boolean isNarrowScreen() {
		return (DisplayScaler.getScreenWidth() < DisplayScaler.getScreenHeight());
	}

	@Override
	public void fillContent(final RelativeLayout parentLayout, Object content) {
		
		pageView = new SelectionPanel("") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				// OK is enabled only while a row is selected; a null item disables it and leaves
				// the preview as it was.
				ImagePickerDialog.this.getOkButton().setEnabled(item != null);
				LayoutTemplateSetup.Template template = (LayoutTemplateSetup.Template)item;
				if (template != null) {
					IRControlApplication.getInstance();
					// The template's image path is concatenated to the files directory path with
					// no separator added between them.
					String path = IRControlApplication.getFilesDirPath() + template.getImagePath();
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					// If decoding returns null, for example for a missing or unreadable file, the
					// previous preview stays visible.
					if (bitmap != null) previewImage.setImageBitmap(bitmap);
				}
			}
			
		};

		// The list is 280 wide on portrait screens and 422 otherwise; the preview's left margin
		// below is 293 or 435 to match, leaving a 13-unit gap in both cases.
		if (isNarrowScreen()) {
			pageView.buildWithDefaultMargins(parentLayout, DisplayScaler.scaleValue(280), RelativeLayout.LayoutParams.MATCH_PARENT, false);
		} else {
			pageView.buildWithDefaultMargins(parentLayout, DisplayScaler.scaleValue(422), RelativeLayout.LayoutParams.MATCH_PARENT, false);
		}
		pageView.setItemAdapter(adapter);
		
		RelativeLayout previewLayout = new RelativeLayout(parentLayout.getContext());
		previewLayout.setBackgroundColor(Color.LTGRAY);
		// The preview box is a 465 square with a 13 margin on top, right and bottom; its left
		// margin follows the list width.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(465), DisplayScaler.scaleValue(465));
		layoutParams.setMargins(isNarrowScreen() ? DisplayScaler.scaleValue(293) : DisplayScaler.scaleValue(435), DisplayScaler.scaleValue(13),  DisplayScaler.scaleValue(13),  DisplayScaler.scaleValue(13));
		previewLayout.setLayoutParams(layoutParams);
		parentLayout.addView(previewLayout);
		
		// Placeholder label centred vertically in the preview box; the image view is added after
		// it, so it is drawn on top of the label where they overlap.
		TextView title = new TextView(parentLayout.getContext());
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		title.setTextColor(Color.BLACK);
		title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		title.setLayoutParams(titleLayout);
		title.setText("Preview");
		previewLayout.addView(title);
		
		previewImage = new ImageView(parentLayout.getContext());
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		previewImage.setLayoutParams(imageLayoutParams);
		previewLayout.addView(previewImage);
	}

	/**
	 * Appends to whatever the adapter already holds, so repeated calls accumulate entries,
	 * including duplicates.
	 */
	public void addItems(Object[] templates) {
		adapter.addAll(templates);
	}

	/**
	 * Returns null while no row is selected; pageView is only assigned in fillContent, so calling
	 * this earlier throws NullPointerException.
	 */
	public Object getSelectedValue() {
		return pageView.getSelectedItem();
	}

}
