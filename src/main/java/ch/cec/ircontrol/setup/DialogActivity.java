/*
 * Shows a dialog view in its own activity, with one static stack of entries shared by every
 * instance. show pushes the view, its data and the current activity onto the stack, then starts
 * this activity for a result. onCreate takes the top entry, wraps its view in a scroll view and
 * hands it the data. deliverResult passes a result to the top entry's listener, and closeDialog
 * pops and clears that entry before finishing. The bottom entry's activity serves as the page
 * controller and the editor source, and the orientation seen at creation is requested again on
 * resume.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;

import java.util.Stack;

public class DialogActivity extends Activity implements ControlHost {

	public static interface ResultListener {
		void onResult(Object result);
	}

	/**
	 * Holds one dialog request: the view to show, the activity it was launched from, its input
	 * data and the listener told of a result.
	 */
	public static class DialogEntry {
		private Object data;
		private Activity activity;
		private DialogView dialogView;
		private ResultListener listener;
		private Object result;

		public DialogEntry(DialogView dialogView, Activity activity, Object data) {
			super();
			this.dialogView = dialogView;
			this.data = data;
			this.activity = activity;
		}

		public Object getData() {
			return data;
		}

		public void setListener(ResultListener listener) {
			this.listener = listener;
		}
		/**
		 * Stores the result and passes it on at once; with no listener set, the result is only
		 * kept.
		 */
		public void setResult(Object result) {
			this.result = result;
			if (listener != null) {
				listener.onResult(result);
			}
		}
		public Activity getActivity() {
			return activity;
		}
		public DialogView getDialogView() {
			return dialogView;
		}

		/**
		 * Drops every reference, so a popped entry no longer holds the view or the launching
		 * activity.
		 */
		public void clear() {
			dialogView=null;
			data=null;
			result=null;
			activity=null;
			listener=null;

		}

	}

	private DialogView dialogView;
	private int originalOrientation ;
	private RelativeLayout rootLayout;
	/**
	 * Static, so nested dialogs share it; the top is the dialog being shown and index 0 is the
	 * first one opened.
	 */
	private static Stack<DialogEntry> entries = new Stack<DialogEntry>();


	private RelativeLayout view;

	/**
	 * Iterates from index 0 upward and returns the first launching activity that is an instance of
	 * clazz, or null; any exception is logged and also gives null.
	 */
	public static Activity findActivity(Class clazz) {
		try {
			for (DialogEntry entry: entries) {
				if (clazz.isAssignableFrom(entry.getActivity().getClass())) {
					return entry.getActivity();
				}
			}
		}
		catch (Exception ex) {
			Log.logErrorWithCause("Error while find Activity in Dialog Stack", LogCategory.UI, ex);
		}
		return null;
	}

	/**
	 * The entry is pushed before the activity starts because the new instance's onCreate reads the
	 * top of the stack; the caller may set a listener on the returned entry.
	 */
	public static DialogEntry show(DialogView dlg, Object data) {
		Activity activity = IRControlApplication.getCurrentActivity();
		DialogEntry entry = new DialogEntry(dlg, activity, data);
		entries.add(entry);

		Intent intent = new Intent(IRControlApplication.getInstance().getApplicationContext(), DialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		activity.startActivityForResult(intent, 0);

		return entry;

	}

	public static int getStackSize() {
		return entries.size();
	}

	/**
	 * Clears each entry and empties the stack but finishes no DialogActivity.
	 */
	public static void dismissAll() {
		for (DialogEntry entry : entries) {
			entry.clear();
		}
		entries.clear();

	}

	@Override
	public PageController getPageController() {
		// Delegates to the first dialog's launching activity, which must implement ControlHost or
		// the cast throws; with an empty stack, get(0) throws.
		return ((ControlHost)entries.get(0).getActivity()).getPageController();
	}

	@Override
	public void setClickListener(View.OnClickListener listener) {
	}

	/**
	 * Targets the top entry, so it must run before closeDialog pops it; on an empty stack, peek
	 * throws EmptyStackException.
	 */
	protected void deliverResult(Object result) {
		entries.peek().setResult(result);
	}

	@Override
	public boolean tryLock(String cmd) {
		return false;
	}

	@Override
	public View getRootView() {
		return view;
	}

	@Override
	public void unlock(String status) {
	}

	/**
	 * Pops only when an entry exists, so finish still runs on an empty stack; errors are logged,
	 * not rethrown.
	 */
	protected void closeDialog() {
		try {
			if (entries.size() > 0) {
				DialogEntry entry = entries.pop();
				entry.clear();
			}
			finish();
		}
		catch (Exception ex) {
			Log.logErrorWithCause("Error while closing DialogActivity ", LogCategory.UI,ex);
		}

	}

	/**
	 * Gives a page only when the first dialog was opened from a ScreenEditorActivity; otherwise
	 * null.
	 */
	public PageDefinition getEditor() {
		Activity activity = entries.get(0).getActivity();
		if (activity instanceof ScreenEditorActivity) {
			return ((ScreenEditorActivity) activity).getPage();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (dialogView != null) {
			dialogView.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Lets the dialog view close itself; the default back handling runs only when onCreate set
		// no view.
		if (dialogView != null) {
			dialogView.close();
		}
		else {
			super.onBackPressed();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// With no entry there is nothing to show, so the activity stays open with no content.
			if (entries.size() == 0) {
				Log.logError("DialogActivity was called with empty Dialog Stack", LogCategory.CORE);
				return;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			DialogEntry entry = entries.peek();

			dialogView = entry.getDialogView();
			dialogView.setDialogActivity(this);

			rootLayout  = new RelativeLayout(this);
			Activity parent = entry.getActivity();

			RelativeLayout.LayoutParams lp  =new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			rootLayout.setLayoutParams(lp);
			this.setContentView(rootLayout);

			rootLayout.setEnabled(false);

			// create ScrollView
			ScrollView scrollView = new ScrollView(rootLayout.getContext());

			scrollView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			rootLayout.addView(scrollView);

			// create Layout
			RelativeLayout innerLayout = new RelativeLayout(scrollView.getContext());
			RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			innerLayout.setLayoutParams(ilp);


			scrollView.addView(innerLayout);
			innerLayout.addView(dialogView);
			dialogView.showContent(entry.getData());

			if (Build.VERSION.SDK_INT >= 21) {
				this.getWindow().setAllowReturnTransitionOverlap(false);
			}

			// Kept so onResume can ask for the same orientation again.
			originalOrientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;
		}
		catch (Exception ex) {
			Log.logErrorWithCause("Error while creating Dialog Activity", LogCategory.UI, ex);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (dialogView != null ) {
			dialogView.restoreSoftInputMode();
		}
	}


    @Override
    public void onPause() {

        super.onPause();

        // Zero resource ids turn off the enter and exit animations, matching the no-animation flag
        // set in show.
        overridePendingTransition(0, 0);

    }


	@Override
	protected void onResume() {

		super.onResume();

		try {
			int currentOrientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation ;

			// restore the orientation the dialog was created with
			if (currentOrientation != originalOrientation) {
				// Only portrait is tested, so any other original value, such as undefined or
				// square, leads to landscape.
				if (Configuration.ORIENTATION_PORTRAIT  == originalOrientation) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		}
		catch (IllegalStateException ex) {
			Log.logInfo("Because of restrction from Android OS, it is not possible to change screen orientation", LogCategory.UI);
		}

		// Resize mode lets the window shrink for the keyboard, so the scroll view can still reach
		// every field.
		Window window = this.getWindow();
		if (window != null) {
			window.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		if (dialogView != null) {
			dialogView.requestLayout();
		}

	}
}
