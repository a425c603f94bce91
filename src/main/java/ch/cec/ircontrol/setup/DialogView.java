/*
 * Builds a movable dialog frame in code. The frame has a title bar with an icon square and a
 * title, plus cancel, OK, help and progress icons on the right, above a white content area that
 * subclasses fill through fillContent. The constructor lays out the views and wires the buttons.
 * showAsDialog passes the view and an initial value to DialogActivity.show, and the DialogActivity
 * stored by setDialogActivity is the one that close and setResult later reach. Clicking OK runs
 * onConfirm and the selection listener on the UI thread, then onClose on a pool thread, then
 * canClose and close back on the UI thread. Subclasses hook in by overriding the empty methods.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Locale;

public abstract class DialogView extends RelativeLayout {
	/**
	 * Set only through setDialogActivity. close and setResult dereference it, so it must be
	 * assigned before either is called, and onLayout compares it with the application's current
	 * activity.
	 */
	private DialogActivity dialogActivity;
	private TextView titleView;
	private IconView cancelButton;
	private IconView okButton;
	private RelativeLayout contentView;
	/**
	 * The last value given to setResult, which the OK click also passes to the selection listener.
	 * It stays null until setResult is called.
	 */
	private Object result;
	private ComboBox.SelectionListener selectionListener;
	private OnClickListener cancelListener;
	private ProgressBar progressBar;
	private IconView helpButton;
	/**
	 * The activity given to the constructor. showAsDialog and restoreSoftInputMode change the soft
	 * input mode of its window.
	 */
	private Activity ownerActivity;
	
	/**
	 * Reduces the default locale's language to two letters. A longer code keeps its first two
	 * characters, so "fil" becomes "fi", and a null or shorter code falls back to "en".
	 */
	private String getLanguage()
	{
		String code = Locale.getDefault().getLanguage();
		if (code == null || code.length() != 2)
		{
			if (code != null && code.length() > 2)
			{
				code = code.substring(0, 2);
			}
			else
			{
				code = "en";
			}
		}
		return code;
	}
	
	/**
	 * A null return hides the help icon when the frame is built and makes its click do nothing.
	 * This runs from the constructor, before a subclass's own field initializers, so an override
	 * must not depend on those fields.
	 */
	public String getHelpUrl(String language)
	{
		return null;
	}
	
	public DialogView(Activity activity, int left, int top, int width, int height)
	{
		super(activity);
		
		ownerActivity = activity;
		
		cancelListener = new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v)
			{
				close();
			}	
		};
		
		// The requested position is clamped through DisplayScaler and then used as the top and
		// left margins of the fixed-size frame.
		left = DisplayScaler.clampPosition(left, width, true);
		top = DisplayScaler.clampVertical(top, height, true);
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
		layout.setMargins(left, top, 0, 0);
		setLayoutParams(layout);				
		// This gray shows only as the 2-pixel edge that bkgView's margins leave around it.
		setBackgroundColor(Color.parseColor("#606060"));		

		RelativeLayout bkgView = new RelativeLayout(activity);
		bkgView.setBackgroundColor(Color.parseColor("#7090f0"));
		RelativeLayout.LayoutParams bkgViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bkgViewLayout.setMargins(2, 2, 2, 2);
		bkgView.setLayoutParams(bkgViewLayout);
		this.addView(bkgView);
		
		RelativeLayout titleBar = new RelativeLayout(activity);
		// A square of 46 scaled units at the top left that holds the application icon, inset by 2.
		// Its touch listener drags the whole dialog.
		RelativeLayout.LayoutParams titleBarLayout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(46), DisplayScaler.scaleValue(46));
		titleBarLayout.setMargins(0, 0, 0, 0);
		titleBar.setLayoutParams(titleBarLayout);
		titleBar.setBackgroundColor(Color.parseColor("#80a0ff"));
		bkgView.addView(titleBar);		
		
		RelativeLayout background = new RelativeLayout(activity);		
		background.setBackgroundResource(R.mipmap.ircontrol_icon);
		layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setMargins(2, 2, 2, 2);
		background.setLayoutParams(layout);
		titleBar.addView(background);		
		
		// Allow the window to be moved using the color strip.
		titleBar.setOnTouchListener(new OnTouchListener() {
			Point touchStart;
			Point viewStart;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The touch point is in title-bar coordinates, and the title bar moves with
					// the dialog.
					touchStart = new Point((int) event.getX(), (int) event.getY());
					viewStart = new Point((int) DialogView.this.getX(), (int) DialogView.this.getY());
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)DialogView.this.getLayoutParams();
					// Each move adds the finger's offset from the down point to the current
					// margins, not to viewStart. Only the left margin is clamped.
					layout.leftMargin = DisplayScaler.clampPosition(layout.leftMargin + ((int)event.getX()) - touchStart.x, layout.width, false);
					layout.topMargin = layout.topMargin + ((int)event.getY()) - touchStart.y;
					DialogView.this.setLayoutParams(layout);
				}	
				// Returning true consumes the down event, so the following move events keep
				// reaching this listener.
				return true;
			}
		});
		
		RelativeLayout bkgEdges = new RelativeLayout(bkgView.getContext());
		bkgEdges.setBackgroundColor(Color.BLACK);
		layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Starts 46 scaled units from the top, below the title bar row, and holds the white area
		// that showContent passes to fillContent.
		layout.setMargins(0, DisplayScaler.scaleValue(46), 0, 0);
		bkgEdges.setLayoutParams(layout);
		bkgView.addView(bkgEdges);
		
		contentView = new RelativeLayout(bkgEdges.getContext());
		contentView.setBackgroundColor(Color.WHITE);
		layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(layout);
		bkgEdges.addView(contentView);
		
		titleView = new TextView(bkgView.getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
		titleView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A left margin of 56 places the title just right of the 46-unit icon square.
		layoutParams.setMargins(DisplayScaler.scaleValue(56), DisplayScaler.scaleValue(10), 0, 0);
		titleView.setLayoutParams(layoutParams);
		bkgView.addView(titleView);
		
		cancelButton = new IconView(bkgView.getContext());
		cancelButton.setBackgroundResource(R.drawable.deleteicon);
		layout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
		cancelButton.setLayoutParams(layout);
		bkgView.addView(cancelButton);		
		// Runs onDelete and then close. It does not run onConfirm, onClose or canClose.
		cancelButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v)
			{
				DialogView.this.onDelete();
				DialogView.this.close();
			}
		});
		
		okButton = new IconView(bkgView.getContext());
		okButton.setBackgroundResource(R.drawable.checkicon);
		layout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The right margins 6, 68, 130 and 203 set the 40-unit icons about 62 units apart,
		// counting from the right edge: cancel, OK, help, then the progress spinner.
		layout.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(68), 0);
		okButton.setLayoutParams(layout);		
		// OK starts disabled and is exposed through getOkButton.
		okButton.setEnabled(false);
		bkgView.addView(okButton);		
		okButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v)
			{
				// Order: onConfirm, then the listener gets result with index 0, then onClose on a
				// pool thread. canClose and close run after onClose through executeOnUiThread, even if
				// onClose throws.
				onConfirm();

				// Make the confirmation
				if (selectionListener != null)
				{
					// The index passed is always 0.
					selectionListener.onSelectionChanged(result, 0);
				}
				
				// Close the dialog if allowed
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute()
					{
						try
						{
							onClose();
						}
						finally
						{
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute()
								{
									// canClose runs on the UI thread after onClose has returned or
									// thrown, so it can inspect what onClose left behind. A false
									// result keeps the dialog open.
									if (canClose())
									{
										close();
									}
								}
							});
						}
					}
				}, "OnClose Dialog");			
			}
		});
		
		helpButton = new IconView(bkgView.getContext());
		helpButton.setBackgroundResource(R.drawable.systemhelp);
		layout = new LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(130), 0);
		helpButton.setLayoutParams(layout);
		// The URL is looked up here only to set the icon's visibility. The click handler asks
		// again, but an icon hidden by a null here stays invisible.
		String url = getHelpUrl(getLanguage());
		if (url == null)
		{
			helpButton.setVisibility(View.INVISIBLE);
		}
		bkgView.addView(helpButton);
		helpButton.setOnClickListener(new DebouncedClickListener() {	
			@Override
			public void onSingleClick(View v)
			{
				String url = getHelpUrl(getLanguage());
				if (url != null)
				{
					Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The view intent is started from the application's current activity, not from
					// ownerActivity.
					IRControlApplication.getCurrentActivity().startActivity(install);
				}
			}
		});
		
		progressBar = new ProgressBar(bkgView.getContext());
		layout = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(203), 0);
		progressBar.setLayoutParams(layout);
		bkgView.addView(progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		// Both branches tint the indeterminate spinner white: through DrawableCompat before
		// Lollipop, and through a SRC_IN color filter from Lollipop on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			Drawable colorDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
			android.support.v4.graphics.drawable.DrawableCompat.setTint(colorDrawable, Color.WHITE);
			progressBar.setIndeterminateDrawable(android.support.v4.graphics.drawable.DrawableCompat.unwrap(colorDrawable));
		}
		else
		{
			progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}

		// The hook receives bkgView, the whole frame including the title bar, not the content
		// area. Since it runs from the constructor, it also runs before subclass field
		// initializers.
		onContentReady(bkgView);
	}
	
	public void onContentReady(RelativeLayout content)
	{
		// Override this function to do additional things on the content.
	}

	/**
	 * Called by showContent with the white content area and the value passed to showContent.
	 */
	public abstract void fillContent(RelativeLayout content, Object initialValue);
	
	/**
	 * This is what happens when you click on the OK button. Override it if you
	 * want to.
	 */
	public void onConfirm()
	{
	}
	
	public void onActivityResult(final int operation, final int result, final Intent data)
	{
		
	}

	/**
	 * Display this view as a new dialog.
	 */
	public DialogActivity.DialogEntry showAsDialog(Object initialValue)
	{
		// Change at the last moment
		ownerActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return DialogActivity.show(this, initialValue);
	}

	/**
	 * Override in inherited classes to handle the user pressing the delete key.
	 */
	public void onDelete()
	{
		return;
	}

	/**
	 * Close the dialog.
	 */
	public void close()
	{
		dialogActivity.closeDialog();
	}

	public void showContent(Object initialValue)
	{
		fillContent(contentView, initialValue);
	}

	/**
	 * Override in inherited classes to do something when the dialog opens.
	 */
	public void onOpen()
	{
		return;
	}

	public DialogActivity.DialogEntry showDialog()
	{
		return showAsDialog(null);
	}

	/**
	 * This is what happens when you click on the OK button and the dialog close
	 * command was given. Override it if you want to.
	 */
	public void onClose()
	{
	}

	/**
	 * Override in inherited classes to decide whether dialog can be closed.
	 * 
	 * @return true if dialog can be closed.
	 */
	public boolean canClose()
	{
		return true;
	}

	public DialogActivity getActivity()
	{
		return dialogActivity;
	}	
	
	public ImageButton getCancelButton()
	{
		return cancelButton;
	}
	
	public RelativeLayout getContent()
	{
		return contentView;
	}
	
	public IconView getHelpButton()
	{
		return helpButton;
	}
	
	public ImageButton getOkButton()
	{
		return okButton;
	}
	
	public ProgressBar getProgress()
	{
		return progressBar;
	}
	
	public Object getResult()
	{
		return result;
	}
	
	protected void restoreSoftInputMode()
	{
		// Hide the soft keyboard on the next pass of the UI message queue.
		post(new Runnable() {
			@Override
			public void run()
			{
				ownerActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Only lay out while no dialog activity is set or it is the current activity.
		if (dialogActivity == null || dialogActivity == IRControlApplication.getCurrentActivity())
		{
			super.onLayout(changed, left, top, right, bottom);
		}
	}
	
	protected void setDialogActivity(DialogActivity value)
	{
		dialogActivity = value;
	}
	
	public void setOnSelectionListener(ComboBox.SelectionListener listener)
	{
		selectionListener = listener;
	}
	
	public void setResult(Object result)
	{
		// The value goes to the dialog activity first and is then kept for the OK click and
		// getResult.
		dialogActivity.deliverResult(result);
		this.result = result;
	}
	
	public void setTitle(String value)
	{
		titleView.setText(value);
	}
}
