/*
 * Receives widget broadcasts and forwards them as intents to RemoteViewService. Click broadcasts
 * carry the widget id and a ControlID straight to the service. Enabled, deleted and
 * options-changed broadcasts pass their own action along, and onUpdate sends one intent with no
 * action for each widget id. Each service start uses a foreground start from Android O on, and a
 * failed start is logged rather than thrown.
 */
package ch.cec.ircontrol.homewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * this class processes Broadcast-Intents from Android and starts the RemoteViewService
 */
public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, final Intent intent) {
		// The base class dispatches the standard widget broadcasts, which is how onUpdate gets
		// called.
		super.onReceive(context, intent);
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// A click without a ControlID extra is forwarded with -1, and a broadcast without a widget
		// id forwards INVALID_APPWIDGET_ID.
		final int controlId = intent.getIntExtra("ControlID", -1);
		Log.logDebug("Widget Provider Action " + intent.getAction(), LogCategory.REMOTEVIEW);
		AppWidgetManager.getInstance(context);
		new ComponentName(context, WidgetProvider.class);

		if ("Click".equals(intent.getAction())) {
			try {
				Intent serviceIntent = new Intent(context.getApplicationContext(), RemoteViewService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				serviceIntent.setAction("Click");
				serviceIntent.putExtra("ControlID", controlId);
				serviceIntent.setPackage(context.getPackageName());
				// From Android O, starting a service from the background requires
				// startForegroundService.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					context.startForegroundService(serviceIntent);
				} else {
					context.startService(serviceIntent);
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while starting RemoteViewSerivce for processing Click Event", LogCategory.REMOTEVIEW, e);
			}
			// Click broadcasts stop here and are not checked against the lifecycle actions below.
			return;
		}

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
			startWidgetService(context, appWidgetId, intent.getAction());
		}
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			startWidgetService(context, appWidgetId, intent.getAction());
		}
		if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
			startWidgetService(context, appWidgetId, intent.getAction());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.logDebug("On Update", LogCategory.REMOTEVIEW);
		for (int i = 0; i < N; i++) {
			// Each widget id gets its own service intent with a null action.
			startWidgetService(context, appWidgetIds[i] , null);
		}
	}

	private void startWidgetService(Context context, int appWidgetId, String action) {
		try {
			Intent intent = new Intent(context.getApplicationContext(), RemoteViewService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setAction(action);
			intent.setPackage(context.getPackageName());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Exception e) {
			Log.logFatal("Error while starting RemoteViewSerivce", LogCategory.REMOTEVIEW, e);
		}

	}
}
