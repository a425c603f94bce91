/*
 * Shows the privacy policy in a web view inside a scrolling dialog, with a data analytics checkbox
 * and, optionally, an Accept button. The checkbox only edits the analyticsEnabled field, which
 * starts from the reporter's current setting; that setting is written back only through Accept or
 * OK, so the delete action leaves it unchanged. With the Accept button, OK is hidden and accepting
 * also records the policy as accepted in the application; without it, OK is enabled and confirms.
 * Subclasses override onAccepted and onDeclined, the latter called from the dialog's delete
 * action.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class PrivacyPolicyDialog {
	
	private boolean showAcceptButton;
	/**
	 * Working copy of the analytics choice; the checkbox toggles it, and it is applied only on
	 * accept or confirm.
	 */
	private boolean analyticsEnabled;

	public PrivacyPolicyDialog(boolean showAcceptButton) {
		this.showAcceptButton = showAcceptButton;
		this.analyticsEnabled = CccReporter.isEnabled();
	}
	
	public void show() {
		Activity activity = IRControlApplication.getCurrentActivity();
		// Measures the current activity first, so the scaling calls below use its screen size.
		DisplayScaler.measure(activity);
		int screenWidth = 1000;
		int screenHeight = 700;
		int width = DisplayScaler.scaleValue(screenWidth);
		// The base size is 1000 wide by 700 high in scaled units, swapped below when the screen is
		// taller than wide.
		int height = DisplayScaler.scaleValue(screenHeight);
		// portrait screens get the dialog rotated
		if (DisplayScaler.getScreenHeight() > DisplayScaler.getScreenWidth()) {
			width = DisplayScaler.scaleValue(screenHeight);
			height = DisplayScaler.scaleValue(screenWidth);
		}
		
		// On screens narrower than 700 the scale is reset for a 600-wide layout; width and height
		// were computed with the earlier scale, while the position and the contents use the new
		// one.
		if (DisplayScaler.getScreenWidth() < 700) {
			DisplayScaler.setScaleForWidth(600);
		}
		// The size is finally capped at the screen size, e.g. a width of 1000 on an 800-wide
		// screen becomes 800.
		if (height > DisplayScaler.getScreenHeight()) height = DisplayScaler.getScreenHeight();
		if (width > DisplayScaler.getScreenWidth()) width = DisplayScaler.getScreenWidth();
		
		DialogView dialog = new DialogView(activity,
										   DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(30),
										   width, height) {
			
			@Override
			public void onConfirm() {
				// OK path: base confirm first, then the analytics choice is stored and onAccepted
				// fires; acceptPrivacyPolicy is not called on this path.
				super.onConfirm();
				CccReporter.setEnabled(analyticsEnabled);
				onAccepted();
			}
			
			@Override
			public void fillContent(RelativeLayout parentLayout,
					Object content) {
				
				parentLayout.setBackgroundColor(Color.LTGRAY);

				ScrollView scrollView = new ScrollView(parentLayout.getContext());
				RelativeLayout.LayoutParams scrollViewLayout =
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// The scroll view stops 80 above the bottom, leaving a strip for the checkbox, its
				// label and the Accept button.
				int bottomSpace = DisplayScaler.scaleValue(80);
				scrollViewLayout.setMargins(0, 0, 0, bottomSpace);
				scrollView.setLayoutParams(scrollViewLayout);
				scrollView.setScrollbarFadingEnabled(false);
				parentLayout.addView(scrollView);

				
				WebView webView = new WebView(parentLayout.getContext());
				// The German language code loads the German policy page; any other code loads the
				// default page.
				webView.loadUrl("de".equals(IRControlApplication.getLanguageCode()) ? "http://www.vendor.example/ppde.html" : "http://www.vendor.example/pp.html");
				scrollView.addView(webView);
				
				CheckableButton checkBox = new CheckableButton(parentLayout.getContext());
				RelativeLayout.LayoutParams checkboxLayout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(50));
				checkboxLayout.setMargins(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(20));
				checkboxLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				checkBox.setLayoutParams(checkboxLayout);
				parentLayout.addView(checkBox);
				
				// The checkbox starts from the reporter's setting read in the constructor.
				checkBox.setChecked(analyticsEnabled);
				checkBox.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
						analyticsEnabled = checked;
					}
				});
				
				TextView analyticsText = new TextView(parentLayout.getContext());
				analyticsText.setText("Enable Data Analytics (for improvement of IRControl)");
				analyticsText.setTextColor(Color.BLACK);
				analyticsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
				analyticsText.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams analyticsTextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					DisplayScaler.scaleValue(60));
				// The label starts 80 from the left, past the 50-wide checkbox at 20, and keeps
				// 150 clear on the right for the 120-wide Accept button and its 10 margin.
				analyticsTextLayout.setMargins(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(0),
						DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(10));
				analyticsTextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				analyticsText.setLayoutParams(analyticsTextLayout);
				parentLayout.addView(analyticsText);
				
				if (showAcceptButton) {
					ShiftButton acceptButton = new ShiftButton(parentLayout.getContext());
					acceptButton.setShiftedText("Accept", 20);
					acceptButton.setBackgroundResource(R.drawable.setupbutton);
					RelativeLayout.LayoutParams acceptButtonLayout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120),
						DisplayScaler.scaleValue(60));
					acceptButtonLayout.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(0),
							DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10));
					acceptButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					acceptButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					acceptButton.setLayoutParams(acceptButtonLayout);
					parentLayout.addView(acceptButton);
					
					acceptButton.setOnClickListener(new DebouncedClickListener() {
						@Override
						public void onSingleClick(View view) {
							// Stores the choice and marks the policy accepted in the application
							// before the dialog closes.
							CccReporter.setEnabled(analyticsEnabled);
							IRControlApplication.getInstance().acceptPrivacyPolicy();
							// close() is used here rather than onConfirm, so onAccepted is
							// called directly on this path.
							close();
							PrivacyPolicyDialog.this.onAccepted();
						}
					});
					// The Accept button replaces OK, so OK is hidden rather than only disabled.
					this.getOkButton().setVisibility(View.INVISIBLE);
				} else {
					this.getOkButton().setEnabled(true);
				}
			}

			@Override
			public void onDelete() {
				// The delete action counts as declining: after the base handling, onDeclined fires
				// and the analytics choice is not stored.
				super.onDelete();
				onDeclined();
			}
			
		};
		
		dialog.setTitle("Privacy Policy");
		dialog.showDialog();
	}
	
	/**
	 * Both hooks have empty bodies; callers override them to react to acceptance or decline.
	 */
	public void onAccepted() {}
	
	public void onDeclined() {}
	
}
