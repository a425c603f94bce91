/*
 * Widget setup screen: it shows a dialog listing the widget pages, waiting in the background for
 * the app's services if they are not ready, and on OK binds the widget id to the chosen page. The
 * binding is stored in the IRControlSettings preferences under WidgetID plus the id, with the page
 * file name as value. The activity then asks RemoteViewService to draw the widget and returns the
 * id with RESULT_OK. Cancel or a missing widget id finish without setResult, so the activity
 * result is RESULT_CANCELED.
 */
package ch.cec.ircontrol.homewidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;
import java.util.Comparator;

public class WidgetSetupActivity extends AppCompatActivity  implements ControlHost  {
	private SelectionPanel pageSelector;
	private SelectableArrayAdapter<PageDefinition> itemAdapter;
	private PageController mainController;
	private  int widgetId;

	@Override
	public PageController getPageController() {
		return mainController;
	}

	@Override
	public void setClickListener(View.OnClickListener listener) {
	}

	@Override
	public boolean tryLock(String section) {
		return false;
	}

	@Override
	public View getRootView() {
		return mainController.getRootView();
	}

	@Override
	public void unlock(String subTitle) {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IRControlApplication.getInstance().startSystem(false);
		// The screen is measured here, before any of the scaled sizes below are computed.
		DisplayScaler.measure(this);

		Log.logInfo("Start Widget Setup Activity", LogCategory.REMOTEVIEW);

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		int w = 0;
		if (extras != null) {
			// A missing extra leaves 0, the value of INVALID_APPWIDGET_ID, so the check below
			// finishes the activity.
			w = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0); 
		}

		// If they gave us an intent without the widget id, just bail.
		widgetId = w;
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		} 

		RelativeLayout root = new RelativeLayout(this);
		setContentView(root);
		DialogView dialog = new DialogView(this, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(500)) {
			@Override
			public void fillContent(RelativeLayout frame, Object parameter) {
				pageSelector = new SelectionPanel("Select Page") {
					@Override
					public void onItemSelected(Object item) {
						super.onItemSelected(item);
						// OK is usable only while a page is selected.
						getOkButton().setEnabled(item != null);
					}

				};
				pageSelector.build(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				pageSelector.hideButtons();

				// Each row is a 45-unit scaled layout showing the page name in black text scaled
				// from 18.
				itemAdapter = new SelectableArrayAdapter<PageDefinition>(WidgetSetupActivity.this, R.layout.listitem) {
					@Override
					public View createView(int position, ViewGroup parent) {
						PageDefinition item = getItem(position);
						RelativeLayout itemLayout = new RelativeLayout(parent.getContext());
						int itemHeight = DisplayScaler.scaleValue(45);
						itemLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

						TextView itemText = new TextView(itemLayout.getContext());
						itemText.setText(item.getName());
						itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
						itemText.setTextColor(Color.BLACK);
						RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						textLayout.setMargins(DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0, 0);
						itemText.setLayoutParams(textLayout);
						itemLayout.addView(itemText);

						return itemLayout;
					}
				};

				// If the services are not ready yet, a background poller fills the list later
				// while the progress indicator shows.
				if (IRControlApplication.getInstance().areServicesReady()) {
					populateList();
				} else {
					getProgress().setVisibility(View.VISIBLE);
					TaskBase task = new TaskBase() {

						@Override
						public void execute() {
							// Checks every 500 ms, at most 40 times, so it gives up after about 20
							// seconds, leaving the progress indicator shown and the list empty.
							for (int i = 0; i < 40; i++) {
								if (IRControlApplication.getInstance().areServicesReady()) {
									TaskBase task = new TaskBase() {
										@Override
										public void execute() {
											populateList();
											getProgress().setVisibility(View.INVISIBLE);
										}
									};
									// Filling the list touches views, so it is handed to the UI
									// thread.
									ThreadPool.executeOnUiThread(task);
									return;
								}
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
							}
						}
					};
					ThreadPool.execute(task, "Widgetsetup Startup poller");
				}
			}	

			private void populateList() {
				pageSelector.setItemAdapter(itemAdapter);
				PageDefinition[] setups = ControlRegistry.getInstance().getSetupsByType(PageType2.Widget);
				// Pages are ordered by their lowercased names, so alpha sorts before Beta.
				Arrays.sort(setups, new Comparator<Object>() {
					public int compareItems(PageDefinition p1, PageDefinition p2) {
						return p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
					}

					@Override
					public int compare(Object arg0, Object arg1) {
						return compareItems((PageDefinition) arg0, (PageDefinition) arg1);
					}
				});
				itemAdapter.addAll(setups);
			}
		};
		dialog.setTitle("IRControl Widget");
		dialog.showContent(null);

		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(500));
		lparams.setMargins(DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(100), 0, 0);
		dialog.setLayoutParams(lparams);
		root.addView(dialog);
		dialog.getOkButton().setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View v) {
				AppWidgetManager.getInstance(WidgetSetupActivity.this);
				PageDefinition page = (PageDefinition) pageSelector.getSelectedItem();
				Log.logDebug("Link Widget " + widgetId + " to Page " + page.getFileName(), LogCategory.REMOTEVIEW);
				// commit writes synchronously, so the binding is stored before the update intent
				// below is sent.
				SharedPreferences.Editor prefs = WidgetSetupActivity.this.getSharedPreferences("IRControlSettings", 0).edit();
				prefs.putString("WidgetID" + widgetId, page.getFileName());
				prefs.commit();
				// The launcher sends no update after configuration: the service draws the widget from its page now.
				Intent update = new Intent(WidgetSetupActivity.this, RemoteViewService.class);
				update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				startService(update);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}

		});
		// Finishing without setResult returns RESULT_CANCELED.
		dialog.getCancelButton().setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSingleClick(View v) {
				finish();
			}
		});
	}
}
