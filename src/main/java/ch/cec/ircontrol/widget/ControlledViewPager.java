/*
 * A ViewPager whose paging by touch can be switched off and on with setBlocked.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControlledViewPager extends ViewPager
{
	private boolean blocked = false;

	public ControlledViewPager(Context context)
	{
		super(context);
	}

	public ControlledViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While blocked, touches are never intercepted, so they reach the child views.
		if (this.blocked)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		// While blocked, touches that reach the pager are consumed without paging.
		if (this.blocked)
			return true;
		return super.onTouchEvent(ev);
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}
}
