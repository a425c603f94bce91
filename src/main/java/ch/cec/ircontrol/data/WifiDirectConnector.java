/*
 * Shows a dialog listing WiFi Direct peers that a WifiDirectManager reports, and connects to the
 * one the user picks. The constructor registers a state listener on the manager and builds the
 * dialog; fillContent creates the peer list and starts discovery. Peers reported as available are
 * added to the list once, OK calls connectToPeer, and a connected state closes the dialog and
 * calls onConnected. The connected flag gates close, so the dialog closes and the listener is
 * removed only after a connection or a delete. The dialog appears only when dismiss is called.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.data.WifiDirectManager.WifiPeer;
import ch.cec.ircontrol.data.WifiDirectManager.WifiState;
import ch.cec.ircontrol.data.WifiDirectManager.WifiStateListener;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class WifiDirectConnector {

	/**
	 * Created in fillContent and null until the dialog content has been filled.
	 */
	private SelectableArrayAdapter<WifiPeer> adapter;
	private SelectionPanel transferPanel;
	private DialogView dialog;
	private WifiDirectManager service;
	private WifiStateListener listener;
	/**
	 * The last item passed to onItemSelected; null until a peer is chosen, or after the selection
	 * is cleared.
	 */
	private WifiPeer selected;
	/**
	 * Gate for close: while false, close does nothing.
	 */
	private boolean connected = false;
	/**
	 * Created in onContentReady; onConfirm hides it, and no code shown here makes it visible
	 * again.
	 */
	private IconView reloadButton;
	
	/**
	 * The dialog is tied to the activity that IRControlApplication reports as current at
	 * construction time, and it is not shown until dismiss is called.
	 */
	public WifiDirectConnector(final WifiDirectManager service) {
		this.service = service;
		
		final Activity activityContext = IRControlApplication.getCurrentActivity();

		this.listener = new WifiStateListener() {

			@Override
			public void onWifiStateChanged(final WifiState state, final Object value) {
				
				// State events may come from other threads; list and UI changes are posted through
				// ThreadPool.executeOnUiThread, and other states are ignored.
				TaskBase listHandler = null;
				// Available-service events whose value is not a WifiPeer are dropped.
				if (state == WifiState.STATE_SERVICE_AVAILABLE) { 
					if (!(value instanceof WifiPeer)) {
						return;
					}
					listHandler = new TaskBase() {
						@Override
						public void execute() {
							// The linear scan uses WifiPeer.equals, so a peer reported more than
							// once, for example by the two discovery requests, appears only once.
							for (int i = 0; i < adapter.getCount(); i++) {
								if (adapter.getItem(i).equals(value)) {
									return;
								}
							}
							adapter.add((WifiPeer) value);
						}
					};
				}
				else if (state == WifiState.STATE_CONNECTED) {
					// The flag is set before close, because close would otherwise ignore the call
					// and leave the listener registered.
					connected = true;
					dialog.close();
					onConnected();
					return;
				}
				else if (state == WifiState.STATE_ERROR) {
					// On error, OK is enabled again and the progress bar hidden so the user can
					// retry, and then a message box is shown.
					listHandler = new TaskBase() {

						@Override
						public void execute() {
							dialog.getOkButton().setEnabled(true);
							dialog.getProgress().setVisibility(View.INVISIBLE);

							Activity context = IRControlApplication.getCurrentActivity();
							MessageDialog message = new MessageDialog(context, "Error while connecting to WifiDirect device.",
														DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(200),
														DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(250));
							message.showDialog();
						}
					};
				}
				else {
					return;
				}
				
				ThreadPool.executeOnUiThread(listHandler);
			}
		};
		// Removed again only in close, once the connected flag lets close proceed.
		service.addListener(listener);
		
		dialog = 
			new DialogView(activityContext, 
				DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(200), 
				DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(470)) 
		{

			// Starts the service discovery and shows the progress bar while peers are discovered,
			// asks once more after 5 s, and hides the bar about 350 s later. Each click on reload
			// starts another such thread.
			private void observeProgress() {
				WifiDirectConnector.this.service.requestServices();
				getProgress().setVisibility(View.VISIBLE);
				
				ThreadPool.execute(new TaskBase() {
					
					@Override
					public void execute() throws InterruptedException {
						Thread.sleep(5000);
						WifiDirectConnector.this.service.requestServices();
						Thread.sleep(350000);
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								getProgress().setVisibility(View.INVISIBLE);
							}
						});
					}
				}, "Progressbar Observer");
			}
			@Override
			public void onConfirm() {
				super.onConfirm();
				getProgress().setVisibility(View.VISIBLE);
				getOkButton().setEnabled(false);
				reloadButton.setVisibility(View.INVISIBLE);
				final WifiPeer device = (WifiPeer) (transferPanel.getSelectedItem());
				WifiDirectConnector.this.service.connectToPeer(device);
				// Resetting the flag keeps close blocked until a later connected state sets it
				// again.
				connected = false;
			}
			@Override
			public void onContentReady(final RelativeLayout panel) {
			super.onContentReady(panel);
				
			reloadButton = new IconView(panel.getContext());
			reloadButton.setBackgroundResource(R.drawable.reload);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(136), 0);

			reloadButton.setLayoutParams(params);
			panel.addView(reloadButton);
			
			reloadButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(final View v) {
					observeProgress();
				}
			});
			
			}
			@Override
			public void fillContent(final RelativeLayout panel, Object context) {

				RelativeLayout.LayoutParams rsparams;
				
				final TextView text = new TextView(panel.getContext());
				text.setText("Start Datatransfer function on the other IRControl system and switch to the Import tab. On devices working with the " +
							 "IRControl Executor App start the Import function.");
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
				text.setTextColor(Color.BLACK);
				rsparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rsparams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10));
				text.setLayoutParams(rsparams);
				text.setLines(4);
				text.setEllipsize(TextUtils.TruncateAt.END);
				panel.addView(text);

				transferPanel = new SelectionPanel("Other IRControl Systems") {
					
					@Override
					public String getHelpUrl(final String language) {
						if ("de".equals(language)) {
							return "http://help.example/handbuch/datatransfer/wifi-direct/";
						}
						else {
							return "http://help.example/manual/datatransfer/wifi-direct/";
						}
					}

					@Override
					public void onItemSelected(final Object item) {
						super.onItemSelected(item);
						// OK is usable only while a peer is selected, and choosing one hides the
						// progress bar.
						getOkButton().setEnabled(item != null);
						selected = (WifiPeer) item;
						getProgress().setVisibility(View.INVISIBLE);
					}
				};
				transferPanel.buildWithMargins(panel, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(130), 
							DisplayScaler.scaleValue(580), DisplayScaler.scaleValue(300), true);
				transferPanel.hideButtons();
				transferPanel.applyMargins();

				adapter = new SelectableArrayAdapter<WifiDirectManager.WifiPeer>(panel.getContext(), R.layout.listitem) {

					@Override
					public View createView(int position, ViewGroup parent) {
					    RelativeLayout layout = new RelativeLayout(parent.getContext());
					    layout.setLayoutParams(new AbsListView.LayoutParams(
					    		ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(55)));
					    
					    WifiPeer item = getItem(position);
					    TextView text = new TextView(layout.getContext());
					    text.setText(item.getDeviceName());
					    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
					    text.setTextColor(Color.BLACK);
					    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					    params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(6), 0);
					    text.setLayoutParams(params);
					    text.setLines(1);
						text.setEllipsize(TextUtils.TruncateAt.END);
					    layout.addView(text);
					    text = new TextView(layout.getContext());
					    text.setText(item.getDeviceAddress());
					    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
					    text.setTextColor(Color.BLACK);
					    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					    params.setMargins(DisplayScaler.scaleValue(340), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(6), 0);
					    text.setLayoutParams(params);
					    text.setLines(1);
						text.setEllipsize(TextUtils.TruncateAt.END);
					    layout.addView(text);
					    
					    return layout;
					}
					
				};
				transferPanel.setItemAdapter(adapter);
	
				/* Start an observer thread that hides the progress bar
				 * again after 350 seconds.
				 */
				observeProgress();
			}
			
			@Override
			public void onDelete() {
				connected = true;
				super.onDelete();
			}

			@Override
			public void close() {
				if (connected) {
					WifiDirectConnector.this.service.removeListener(listener);
					super.close();
				}
			}

		};
		dialog.setTitle("Connect to IRControl System");
	}

	/**
	 * Called after a connected state closes the dialog; empty here, so subclasses override it to
	 * act on the connection.
	 */
	public void onConnected() {}

	/**
	 * Shows the dialog built in the constructor.
	 */
	public void dismiss() {
		dialog.showDialog();
	}
	
	/**
	 * Returns the peer last selected in the list.
	 */
	public WifiPeer getSelected() {
		return selected;
	}

}
