/*
 * Keeps Android home-screen widgets and ongoing notifications in step with pages built from setup
 * definitions. onStartCommand dispatches on the intent action. Update and enable requests put
 * widget ids into pendingWidgetIds, and a dedicated worker thread drains them through updateWidget
 * or updateNotification. Click broadcasts resolve the control registered under a control ID and
 * fire its event. Each widget or notification has a HomeWidget context cached in widgetContexts;
 * loadWidget creates it from the page name stored under "WidgetID"+id, and buildNotification
 * creates it from a notification setup. buildRemoteViews turns a context's PageController into
 * RemoteViews and registers every control as an action so later clicks can find it.
 */
package ch.cec.ircontrol.homewidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.PopupHost;
import ch.cec.ircontrol.widget.BitmapWidget;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.TaskBase;

import java.util.HashMap;

/**
 * Registered with EventDispatcher from onCreate to onDestroy, so every dispatched event reaches
 * each cached context through onEvent.
 */
@SuppressWarnings("deprecation")
public class RemoteViewService extends Service implements EventListener {

	// map which contains the HomeWidget for a id (one per widget)
	private HashMap<Integer, HomeWidget> widgetContexts = new HashMap<Integer, HomeWidget>();

	/**
	 * Used as a set of ids waiting to be rendered, with each id mapped to itself, so queueing an
	 * id twice leaves one entry. Writers lock on the map itself.
	 */
	private HashMap<Integer, Integer> pendingWidgetIds = new HashMap<Integer, Integer>();
    /**
     * Loop condition of the gateway worker; set true when a worker starts, false by onDestroy and
     * by UPDATE_ALL when no widgets exist.
     */
    private boolean running = false;
    /**
     * Non-null while a worker exists; the worker sets it back to null when its loop ends.
     */
    private ThreadPool.DedicatedThread gatewayWorker;
    
	/**
	 * Scales by the system density relative to the 160 dpi baseline and rounds, e.g. 100 dp at 480
	 * dpi gives 100 * 3 = 300 px.
	 */
	public static float dpToPx(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
	}

	
    /**
     * Started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
    
    /**
     * App context and log settings are set first so that logging and page loading below can use
     * them. Widgets that already exist are then rebuilt from their stored page names.
     */
    @Override
    public void onCreate() {

       
        MainActivity.setAppContext(this.getApplicationContext());
        LogWriter.loadSettings(this);

		Log.logInfo("Start RemoteView Service", LogCategory.REMOTEVIEW);
		
	    initialiseService();

	    EventDispatcher.addListener(this);
		
		rebuildWidgets();
		
		super.onCreate();
    }

	/**
	 * Covers every widget id the system holds for WidgetProvider, reusing a cached context or
	 * loading one. An id with no stored page name yields null and is skipped.
	 */
	private void rebuildWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName compName = new ComponentName(this, WidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
		
		for (int widgetId : allWidgetIds) {
			Log.logDebug("RemoteView Service rebuild Widget "+widgetId, LogCategory.REMOTEVIEW);
			
			HomeWidget ctx = null;
			
			if(!widgetContexts.containsKey(widgetId)) {
				ctx = loadWidget(widgetId);
			}
			else {
				ctx = (HomeWidget) widgetContexts.get(widgetId);
			}
	        
			if(ctx != null)
				updateWidget(appWidgetManager, ctx);
		}
	}
	
	/**
	 * Re-renders the notification of an existing context. The context must already hold a
	 * NOTIFICATION controller; the method returns early when the page name is null or its setup is
	 * unknown or disabled.
	 */
	private void updateNotification(HomeWidget ctx) {
		Log.logDebug("Update Notification "+ctx.getWidgetId(), LogCategory.REMOTEVIEW);
		
		String setupName = ctx.getController(PageType.NOTIFICATION).getPageName();
		
		if(setupName == null || setupName == null) {
			return;
		}
		
		PageDefinition setup = ControlRegistry.getInstance().findSetup(setupName);
		
		if(setup == null || !setup.isEnabled())
			return;

		// Drops the actions of the previous render before buildRemoteViews registers each control
		// again.
		ctx.clearActions();
		
		RemoteViews notificationView = buildRemoteViews(setup, ctx, PageType.NOTIFICATION);
		// Null when the context has no BIGNOTIFICATION controller or that page has no widgets;
		// then only the normal content view is set.
		RemoteViews bigNotificationView = buildRemoteViews(setup, ctx, PageType.BIGNOTIFICATION);
		
	    android.support.v4.app.NotificationCompat.Builder mBuilder = null;
	    
	    // The same "ircontrol" channel as buildNotification: Android 8+ shows no notification without a channel.
	    mBuilder = new android.support.v4.app.NotificationCompat.Builder(IRControlApplication.getInstance().getApplicationContext(), "ircontrol");
	    
	    mBuilder.setSmallIcon(R.mipmap.ircontrol_icon);
	    mBuilder.setAutoCancel(false);
	    // Ongoing and not auto-cancelled, so the notification stays until removeNotification or
	    // cancelAllNotifications removes it.
	    mBuilder.setOngoing(true);
	    mBuilder.setPriority(Notification.PRIORITY_MAX);
	    mBuilder.setCategory("transport");
	    
	    if(bigNotificationView != null)
	    	mBuilder.setCustomBigContentView(bigNotificationView);
	    
	    mBuilder.setCustomContentView(notificationView);

	    NotificationManager manager = (NotificationManager) IRControlApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	    if(manager != null) {
	    	// The widget id doubles as the notification id, so notifying again replaces the
	    	// previous notification for this context.
	    	manager.notify(ctx.getWidgetId(), mBuilder.build());
	    }
	}
	
	// builds notification
	private void buildNotification(PageDefinition setup) {
		Log.logDebug("Build Notification "+setup.getNotiId(), LogCategory.REMOTEVIEW);
		
		if(!setup.isEnabled())
			return;
		
        PageController page = new PageController(setup.getFileName());
        
        page.buildGroup(null, null, ch.cec.ircontrol.setup.PageType.NOTIFICATION);
		
        ComponentName compName = new ComponentName(this, WidgetProvider.class);
       
		HomeWidget ctx = new HomeWidget(setup.getNotiId(), compName);
		ctx.setController(PageType.NOTIFICATION,  page);
		widgetContexts.put(ctx.getWidgetId(), ctx);

		// Uses a second controller built from the same file; its group widgets are cleared so that
		// only the BIGNOTIFICATION fragment's widgets remain in it.
		if(page.hasFragment(ch.cec.ircontrol.setup.PageType.BIGNOTIFICATION)) {
			PageController page2 = new PageController(setup.getFileName());
			page2.buildGroup(null, null, ch.cec.ircontrol.setup.PageType.NOTIFICATION);
			page2.clearWidgets();
			page2.buildFragment(ch.cec.ircontrol.setup.PageType.BIGNOTIFICATION, null);
			
			ctx.setController(PageType.BIGNOTIFICATION,  page2);
		}
		
		ctx.clearActions();

		RemoteViews notificationView = buildRemoteViews(setup, ctx, PageType.NOTIFICATION);
		RemoteViews bigNotificationView = buildRemoteViews(setup, ctx, PageType.BIGNOTIFICATION);
		
	    android.support.v4.app.NotificationCompat.Builder mBuilder = null;
	    
	    mBuilder = new android.support.v4.app.NotificationCompat.Builder(IRControlApplication.getInstance().getApplicationContext(), "ircontrol");
	    
	    mBuilder.setSmallIcon(R.mipmap.ircontrol_icon);
	    mBuilder.setAutoCancel(false);
	    mBuilder.setOngoing(true);
	    mBuilder.setPriority(Notification.PRIORITY_MAX);
	    mBuilder.setCategory("transport");
	    
	    if(bigNotificationView != null)
	    	mBuilder.setCustomBigContentView(bigNotificationView);
	    
	    mBuilder.setCustomContentView(notificationView);

	    NotificationManager manager = (NotificationManager) IRControlApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	    if(manager != null) {
	    	manager.notify(ctx.getWidgetId(), mBuilder.build());
	    }
	}
	
	// initialises service if not already done
	private void initialiseService() {
		IRControlApplication.getInstance().startSystem(true);
		
		if(ControlRegistry.getInstance().getSetups().length > 0)
			return;
		
        LogWriter.loadSettings(this);
		
		TaskBase initialise = new TaskBase() {
			@Override
			public void execute() {
				final String[] pagesToLoad = {"Pages.xml"};

				for(String page : pagesToLoad) {
					PageController controller = new PageController(page);
					controller.buildGroup(null, null, ch.cec.ircontrol.setup.PageType.WIDGET);
				}
			}
		};
		
		ThreadPool.execute(initialise, "Service Initialisation");
	}
	
	
	// removes the notification of a context
	private void removeNotification(HomeWidget ctx) {
		
		Log.logDebug("Remove Notification "+ctx.getWidgetId(), LogCategory.REMOTEVIEW);
		
		NotificationManager manager = (NotificationManager) IRControlApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if(manager != null) {
			manager.cancel(ctx.getWidgetId());
			ctx.clearAll();
		}
	}
	
	/**
	 * Synchronized so that concurrent commands cannot create two workers. When a worker already
	 * exists, interrupting it cuts its 5-second sleep short so that newly queued ids are handled
	 * at once.
	 */
	private synchronized void startGatewayWorker() {
		if(gatewayWorker != null) {
			gatewayWorker.interrupt();
			return;
		}
		
		running = true;
		
		Runnable worker = new Runnable() {
			
			@Override
			public void run() {
					// Takes one pending id per pass and loops again without sleeping while ids
					// remain; it sleeps only when the queue is empty.
					while(running) {
						if(pendingWidgetIds.size() > 0) {
							try {
				            
				    		int id;
				    		synchronized (pendingWidgetIds) {
				    			// Any pending id is taken; because each key equals its value,
				    			// removing by the value drops exactly that entry.
				    			id = pendingWidgetIds.values().iterator().next();
				    			pendingWidgetIds.remove(id);
				    		}
				    		
				    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(RemoteViewService.this);
				    		
				    		HomeWidget ctx = null;
				    		if(!widgetContexts.containsKey(id)) {
				    			ctx = loadWidget(id);
				    		}
				    		else {
				    			ctx = (HomeWidget) widgetContexts.get(id);
				    		}
				    		
				    		if(ctx != null) {
				            	// Negative ids belong to notification contexts; others are
				            	// home-screen widgets.
				            	if(ctx.getWidgetId() < 0) {
				            		updateNotification(ctx);
				            	}else {
				            		updateWidget(appWidgetManager, ctx);
				            	}
				            }
						}catch(Exception e) {
							// A failure on one id is logged, and the loop goes on with the next
							// one.
							Log.logErrorWithCause("Error while updateting widget", LogCategory.REMOTEVIEW, e);
						}
							// process pending ids without waiting
							continue;
			        }
					
					try {
						// An interrupt only ends the sleep early; the loop then checks running and
						// the queue again.
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e1) {}
				}

				// Cleared so that the next startGatewayWorker call creates a new worker instead of
				// interrupting a finished one.
				gatewayWorker = null;
			}
		};
		
		gatewayWorker = ThreadPool.createDedicatedThread("Gateway Worker");
		gatewayWorker.runTask(worker);
	}
	
	
	 private void cancelAllNotifications() {
         
         NotificationManager manager = (NotificationManager) IRControlApplication.getInstance().getSystemService(IRControlApplication.getInstance().NOTIFICATION_SERVICE);
         if(manager != null) {
        	 manager.cancelAll();
         }
         
 }
	
	 /**
	  * On Android 8 and later, creates the "ircontrol" channel that every notification built here
	  * uses, with low importance and no vibration.
	  */
	 private void createNotificationChannel() {
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            NotificationManager notificationManager = getSystemService(NotificationManager.class);

	            NotificationChannel mChannel = new NotificationChannel("ircontrol", "IRControl", NotificationManager.IMPORTANCE_LOW);
	            // Configure the notification channel.
	            mChannel.setDescription("IRControl Notifications");
	            mChannel.enableVibration(false);

	            if (notificationManager != null) {
	            	notificationManager.createNotificationChannel(mChannel);
	            }
	        } 
	 }	 
	 
	/**
	 * Lays pages out on a virtual canvas 3000 units wide and basePageHeight tall. Padding places
	 * the page inside it: top-left for Notification setups, centred otherwise. It then adds the
	 * background, then every visible control, and wires clicks. Returns null when the context has
	 * no controller for viewType or the page has no widgets.
	 */
	public RemoteViews buildRemoteViews(PageDefinition setup, HomeWidget ctx, PageType viewType){
    	
	    int width = setup.getBasePageWidth();
	    int height = setup.getBasePageHeight();
        Point size = new Point(width, height); 

		RemoteViews updateViews = null;
    	int basePageHeight = 1800;
    	
        if(PageType.BIGNOTIFICATION.equals(viewType)) {

            updateViews = new RemoteViews(ctx.getContext().getPackageName(), R.xml.bignotification_layout);

            // The big notification canvas is 256 dp tall, converted to pixels; widgets and normal
            // notifications use 1800.
            basePageHeight = (int) DisplayScaler.dpToPx(256);
        }
        else {
        	updateViews = new RemoteViews(ctx.getContext().getPackageName(), R.xml.widget_layout);
        	
            basePageHeight = 1800;

        }
        
        updateViews.removeAllViews(R.id.containerlayout);
        
        int plValue = 0;
        int prValue = 0;
        int ptValue = 0;
        int pbValue = 0;
        
        // Notification pages sit at the top-left, e.g. width 1000 and height 200 on a 1800 canvas
        // give right 2000 and bottom 1600. Other pages are centred, e.g. 1000 x 600 gives 1000
        // left and right and 600 top and bottom.
        if(PageType2.Notification.name().equals(setup.getType())) {
        	plValue = 0;
        	prValue = 3000 - width;
        	ptValue = 0;
        	pbValue = basePageHeight - height;
        }
        else {
        	prValue = (3000-width)/2;
        	plValue = (3000-width)/2;
        	ptValue = (basePageHeight-height)/2;
        	pbValue = (basePageHeight-height)/2;
        }        

        updateViews.setViewPadding(R.id.containerlayout, plValue, ptValue, prValue, pbValue);
        
        PageController page = ctx.getController(viewType);
    	
    	if(page == null || page.getWidgets().length == 0)
    		return null;
    	
        BackgroundWidget widget = page.getGroup(viewType);
        
        // Start events fire only on the first render of a context; updateWidget sets the created
        // flag afterwards.
        if(!ctx.isRemoteViewCreated()) {
	        widget.fireEvent("onstart");
        }
        
       // A background colour is applied only when the value parses as a colour.
       if(widget.getBgColor() != null && StringUtils.isColor(widget.getBgColor()))
        	updateViews.setInt(R.id.containerlayout, "setBackgroundColor", Color.parseColor(widget.getBgColor()));
        
        if(!StringUtils.isEmpty(widget.getPictureName())) {
        	BitmapWidget bitmap = new BitmapWidget();
        	bitmap.setBitmap(widget.getPictureName());
        	
        	// -1 is the default size. Stretch uses the page size instead, and an explicit positive
        	// group size overrides both.
        	bitmap.setHeight(-1);
        	bitmap.setWidth(-1);

        	if (widget.isStretch()) {
        		bitmap.setStretch(true);
        		bitmap.setHeight(height);
                bitmap.setWidth(width);
        	}
        	else {
        		bitmap.setHAlign("center");
        		bitmap.setVAlign("center");
        	}
        	

            if(widget.getWidth() > 0 && widget.getHeight() > 0) {
            	bitmap.setWidth(widget.getWidth());
            	bitmap.setHeight(widget.getHeight());
            }
            
            RemoteViews remoteView = bitmap.bindHomeWidget(ctx, size);
            
            if (remoteView != null) {
            	updateViews.addView(R.id.containerlayout, remoteView);
            	
            	bitmap.onStart();
            }
        }
       
        // The update action sends ACTION_APPWIDGET_UPDATE with this widget id back to this
        // service, which queues the id for the worker to re-render.
        Intent intent = new Intent(this.getApplicationContext(), getClass());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
 	
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ctx.getWidgetId());
        widget.setUpdateAction(new UpdateWidgetAction(getApplicationContext(), intent));

        for(AbstractWidget widget2 : page.getWidgets()) {
        	// Every control is registered, invisible ones too, before the visibility check, so the
        	// IDs handed out here stay the ones that click intents carry.
        	int controlID = ctx.addAction(widget2);

            intent = new Intent(this.getApplicationContext(), getClass());
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
             intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ctx.getWidgetId());
             widget2.setUpdateAction(new UpdateWidgetAction(getApplicationContext(), intent));
        	
        	if(!widget2.isVisible()) {
        		continue;
        	}
        	
        	RemoteViews updatedView = null;
            
            updatedView = widget2.bindHomeWidget(ctx, size);
            
            if (updatedView == null) {
                Log.logError("WidgetType " + widget2.getName() + " could not been created for Android Home Widget due to limitations of Android OS.", LogCategory.CONFIGURATION);
            }else {
            	updateViews.addView(R.id.containerlayout, updatedView);
            	
            	if(!ctx.isRemoteViewCreated()) {
            		widget2.onStart();
            	}

            	// A control gets a click intent when its first action triggers on "click" or on an
            	// empty trigger, or when it is a popup host that is currently showing.
            	boolean isMarked = widget2.getActions().length > 0 && ("click".equals(widget2.getActions()[0].getTrigger()) || "".equals(widget2.getActions()[0].getTrigger()));
            	
            	if(!isMarked && widget2 instanceof PopupHost && ((PopupHost) widget2).isShowing()) {
            		isMarked = true;
            	}
            	
            	if(isMarked){
                        Intent mClickIntent = new Intent(getApplicationContext(), WidgetProvider.class);
                        mClickIntent.setAction("Click");
                        // Re-registers for click listeners
                        mClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ctx.getWidgetId());
                        mClickIntent.putExtra("ControlID", controlID);
                        
                        // Request codes must differ per control, or FLAG_UPDATE_CURRENT would
                        // overwrite another control's intent. Widget 5, control 12 gives 5012. The
                        // mask maps negative notification ids to positive values, e.g. -2 becomes
                        // 65534.
                        int actionID = (ctx.getWidgetId() & 0xffff) * 1000 + controlID;
                        PendingIntent mClickPI = PendingIntent.getBroadcast(getApplicationContext(), actionID, mClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                        
                        // Popup hosts attach the click to the view at their own index; other
                        // controls attach it to btnWidget.
                        updatedView.setOnClickPendingIntent(widget2 instanceof PopupHost ? ((PopupHost) widget2).getIndex() : R.id.btnWidget, mClickPI);
            	}
            }
        }
       
        return updateViews;
    }
    
	/**
	 * Always reloads the context from preferences, replacing any cached one, before rendering.
	 */
	public void updateWidgetById(int id) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
		HomeWidget ctx = loadWidget(id);
        
		if(ctx != null)
			updateWidget(appWidgetManager, ctx);
	}

	/**
	 * Pushes views only when the stored page name matches a known setup. The context is marked as
	 * created either way.
	 */
	public void updateWidget(AppWidgetManager appWidgetManager, final HomeWidget ctx) {
		
		Log.logDebug("RemoteView Service Update Widget "+ctx.getWidgetId(), LogCategory.REMOTEVIEW);

		  SharedPreferences prefs = getSharedPreferences("IRControlSettings", 0);  
		  String setupName = prefs.getString("WidgetID" + ctx.getWidgetId(), null);
		 
		  PageDefinition setup = ControlRegistry.getInstance().findSetup(setupName);
		  if(setup != null) {
			  ctx.clearActions();
			  RemoteViews updateViews = buildRemoteViews(setup, ctx, PageType.WIDGET);
	          appWidgetManager.updateAppWidget(ctx.getWidgetId(), updateViews);
		  }
		  
		  ctx.setRemoteViewCreated();
	}

	/**
	 * Synchronized so that events are not delivered to contexts concurrently.
	 */
	@Override
	public synchronized void onEvent(Event event) {
		for (HomeWidget ctx : widgetContexts.values()) {
			ctx.onEvent(event);
		}
	}
	
	/**
	 * Reads the page name stored under "WidgetID"+id and builds the whole page. The new context
	 * replaces any cached one for the id. With no stored name it logs an error and returns null.
	 */
	public HomeWidget loadWidget(int id) {
		
		SharedPreferences prefs = getSharedPreferences("IRControlSettings", 0);  
		
        String setupName = prefs.getString("WidgetID" + id, null);
        Log.logDebug("Page = " + setupName, LogCategory.REMOTEVIEW);

	    if(setupName != null) {

	        PageController page = new PageController(setupName);
	        
	        page.build(null, null);

	        ComponentName compName = new ComponentName(this, WidgetProvider.class);
	        
	        HomeWidget ctx = new HomeWidget(id, compName);
	        ctx.setController(PageType.WIDGET, page);
			widgetContexts.put(ctx.getWidgetId(), ctx);
			
			return ctx;
		}
		else
			Log.logError("There is no page reference stored for widget id "+id, LogCategory.REMOTEVIEW);
		
		return null;
	}
	
    @Override
    public void onDestroy() {
    	// The worker sees this at its next pass and ends its loop.
    	running = false;
    	
    	EventDispatcher.removeListener(this);
 
        super.onDestroy();
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    	// Android 8 and later require a foreground notification soon after startForegroundService,
    	// so the channel is created before startForeground.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
		
			createNotificationChannel();	
			// The widget provider starts this service with startForegroundService: Android ends the app unless it
			// goes to the foreground.
			startForeground(1, new android.support.v4.app.NotificationCompat.Builder(this, "ircontrol").setSmallIcon(R.mipmap.ircontrol_icon).build());
		}
    	
        if (intent != null) {
        	
        	Log.logDebug("RemoteView Service Action: "+intent.getAction(), LogCategory.REMOTEVIEW);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

			
			// Drops all contexts and queued ids and cancels every notification. No return follows,
			// so the intent still runs through the checks below and the worker is started.
			if("SHUTDOWN".equals(intent.getAction())) {
            	
                widgetContexts.clear();
                synchronized (pendingWidgetIds) {
                	pendingWidgetIds.clear();
                }
                
				ComponentName compName = new ComponentName(this, WidgetProvider.class);
				appWidgetManager.getAppWidgetIds(compName);
			
                cancelAllNotifications();
            }
        	
			// Cancels all notifications, reloads and renders every widget, then rebuilds every
			// Notification setup. The service stops when no widgets exist, even if notifications
			// were built. This branch returns without starting the worker.
			if("UPDATE_ALL".equals(intent.getAction())) {
            	
				ComponentName compName = new ComponentName(this, WidgetProvider.class);
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
				
                cancelAllNotifications();
                
                for (int i = 0; i < allWidgetIds.length; i++) {
                    
        			HomeWidget ctx = loadWidget(allWidgetIds[i]);
                
        			if(ctx != null)
        				updateWidget(appWidgetManager, ctx);
                }
                
                PageDefinition[] setups = ControlRegistry.getInstance().getSetupsByType(PageType2.Notification);
                for(PageDefinition setup : setups) {
		    		buildNotification(setup);
                }
                
                if (allWidgetIds.length == 0) {
                	running = false;
                	this.stopSelf();
                }
                
                  return super.onStartCommand(intent, flags, startId);
            }

            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            		
            HomeWidget ctx = widgetContexts.get(widgetId);
            
            if(ctx != null) {
            	Log.logDebug("RemoteView Context found for Widget: "+ctx.getControllerName(),  LogCategory.REMOTEVIEW);
            }
            
            String packageName = intent.getPackage();
            
	        // Update and enable requests are queued, and so is any other action for an id with no
	        // cached context. A Click for an uncached id therefore only loads and queues the
	        // widget, and the click itself is not executed.
	        if ((AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ||
	        		AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction()) ||
	        		ctx == null) && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            // Queue the widget for the gateway worker, loading its context if needed
	        	if(ctx == null)
                	ctx = loadWidget(widgetId);
	        	
	            if (ctx != null) {
	            	synchronized (pendingWidgetIds) {
	            		// Rendering happens later on the worker, which is started or woken at the
	            		// end of this method.
	            		pendingWidgetIds.put(widgetId, widgetId);
	            	}
	            }
	            
	        }else if ("Click".equals(intent.getAction())) {
	        	
	        	// A missing ControlID extra gives -1, which is rejected below together with an
	        	// invalid widget id.
	        	int controlID = intent.getIntExtra("ControlID", -1);
	            
	        	
	        	if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && controlID != -1) {
	        		
	        		if(ctx != null) {
		    			HomeWidget fCtx = ctx;
					        
						AbstractWidget widget = fCtx.getAction(controlID);
						
						// update context if there is no action on widget
						if(widget == null || !fCtx.hasActions()) {
							
							Log.logDebug("There are no Action Widgets on RemoteView Context. Rebuild Context", LogCategory.REMOTEVIEW);
							
							if(widgetId < 0) {
								updateNotification(fCtx);
							}else {
								updateWidget(appWidgetManager, fCtx);
							}
								widget = fCtx.getAction(controlID);
						}
							
						if(widget != null) {
							Log.logDebug("RemoteView Service execute Action on Widget: "+widgetId+" / "+widget.getName()+" / "+widget.getTag(), LogCategory.REMOTEVIEW);
							// A popup host is reset; any other control fires its event only when
							// it has actions.
							if(widget instanceof PopupHost) {
								((PopupHost)widget).reset();
							}else{
						    	if (widget.getActions().length > 0) {
						    		widget.fireEvent("");
						    	} else {
						    		Log.logDebug("There is no Action to execute on Widget "+widgetId+" / "+widget.getName()+" / "+widget.getTag(), LogCategory.REMOTEVIEW);
						    	}
							}
						} else {
							Log.logDebug("Widget with controlID "+controlID+" not found. Action could not been executed", LogCategory.REMOTEVIEW);
						}
	        		} else {
	        			Log.logError("RemoteView Service Control not registered "+controlID, LogCategory.REMOTEVIEW);
	        		}
	        	}else {
	        		Log.logError("RemoteView Service Control not registered "+controlID, LogCategory.REMOTEVIEW);
	        	}
	            
	        }else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
 
	        	// Only the centring padding is recomputed; the page itself is not rebuilt. An
	        	// unknown setup falls back to 200 x 150, giving (3000-200)/2 = 1400 horizontally
	        	// and (1800-150)/2 = 825 vertically.
	        	if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		            // Reset the inner layout to accomodate the new dimensions
		            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
		
		            int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		            int minHeight = widgetOptions
		                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
		            minWidth = (int) dpToPx(minWidth);
		            minHeight = (int) dpToPx(minHeight);
		         
		            SharedPreferences prefs = getSharedPreferences("IRControlSettings", 0);  

		            String setupName = prefs.getString("WidgetID" + widgetId, null);
		    
		            PageDefinition setup = ControlRegistry.getInstance().findSetup(setupName);
		            
		            int width = 200;
		            int height = 150;
		    	    if(setup != null) {
		    		    width = setup.getBasePageWidth();
		    		    height = setup.getBasePageHeight();
		    		    
		    	    }
		    	    
		            RemoteViews updateViews = new RemoteViews(packageName, R.xml.widget_layout);
		            
		            int prValue = (3000-width)/2;
		            int ptValue = (1800-height)/2;
		            int pbValue = (1800-height)/2;

		            updateViews.setViewPadding(R.id.containerlayout, prValue,ptValue,prValue,pbValue);
		                	
		            // A partial update: a full one would keep only the padding as the widget's views.
		            appWidgetManager.partiallyUpdateAppWidget(widgetId, updateViews);
	        	}
	        	
	        } else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
	        	
	        	// Clears and forgets the context and removes the stored page name, so the id no
	        	// longer loads. commit writes synchronously.
	        	if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		        	Log.logDebug("RemoteView Service Delete Widget: "+widgetId,  LogCategory.REMOTEVIEW);

			        ctx = widgetContexts.get(widgetId);
			        
			        if(ctx != null)
		        		ctx.clearAll();
			        
			        widgetContexts.remove(widgetId);
			        

		          	SharedPreferences widgetSettings = getSharedPreferences("IRControlSettings", 0);  
	        	    
	        		SharedPreferences.Editor editor = widgetSettings.edit();
	        		
	        		editor.remove("WidgetID" + widgetId);
	        		editor.commit();
		    	}
	        
	        } else if("UPDATE_PAGE".equals(intent.getAction())) {
		        ComponentName compName = new ComponentName(this, WidgetProvider.class);
		          
		        String setupName = intent.getStringExtra("PageFile");
		        
		        if(setupName != null) {
			        
			    	PageDefinition setup = ControlRegistry.getInstance().findSetup(setupName);
			    	
			    	if(setup != null) {
			    		
			    		if("Widget".equals(setup.getType())) {
						    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
						    for (int i = 0; i < allWidgetIds.length; i++) {
						    int id = allWidgetIds[i];
						    	
						    ctx = widgetContexts.get(id);
						
						    if(ctx != null) {
						    	if(!ctx.getController(PageType.WIDGET).getPageName().equals(setupName))
						    		continue;
						    	
						    	ctx.clearAll();
						    	PageController page = new PageController(setupName);
						    	page.build(null, null);
						    	ctx.setController(PageType.WIDGET, page);
						    }else {
						    	
						    	ctx = loadWidget(id);  
						    	
						    	if(ctx == null)
						    		continue;
						    }
						    
					            updateWidget(appWidgetManager, ctx);
						    }
			    		}else if("Notification".equals(setup.getType())) {
			    			
						    ctx = widgetContexts.get(setup.getNotiId());
							if(ctx != null) {
						    	removeNotification(ctx);
							}
							
							try {
						    	buildNotification(setup);
							}catch(Exception e) {
								Log.logErrorWithCause("Error while building notification", LogCategory.REMOTEVIEW, e);
							}
			    		}
			    	}
		        }
	         
	        }else if("REMOVE_NOTIFICATION".equals(intent.getAction())) {
	        	
		    	// The widget id extra identifies the notification context to cancel.
		    	ctx = widgetContexts.get(widgetId);
		    	
	        	if(ctx != null)
	        		removeNotification(ctx);
	        }
	       
        }
        
		// Runs for every command except UPDATE_ALL, so ids queued above get processed.
		startGatewayWorker();
          
        return super.onStartCommand(intent, flags, startId);
    }
}
