/*
 * Draws a playback progress bar for the player named by system and keeps it moving between status
 * updates. pollState reads that gateway's status, and startTimer turns the reported total and
 * current seconds into a Timer task that advances elapsedMillis step by step. updateProgress
 * converts elapsed/total into a fill width, either resizing fillLayout on the UI thread or
 * requesting a home-screen update. onEvent starts, pauses, stops or hides the bar from refresh,
 * Stop/Pause and state events, and applyAttribute moves, resizes or shows it.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;

/**
 * Displays a progress bar, by default a blue bar with a black border on a light gray background.
 */
public class ProgressBarWidget extends AbstractWidget implements EventListener, ValueHolder {
    private RelativeLayout progressLayout;
    private RelativeLayout fillLayout;
    /**
     * Fill width last drawn for the home-screen widget, used to skip updates when the width in
     * whole pixels has not changed.
     */
    private long lastPixels= 0;
    /**
     * One Timer per widget; dispose cancels it for good, and progressTask is the only task
     * scheduled on it, cancelled before every restart.
     */
    private Timer timer= new Timer();
    private TimerTask progressTask;
    /**
     * Progress in milliseconds: elapsedMillis grows by stepMillis on each tick and is measured
     * against totalMillis.
     */
    private long elapsedMillis;
    private long stepMillis;
    private long totalMillis;

    private String system;
    /**
     * Set by every pollState and cleared only just before a requested re-poll, so once any poll
     * has run onStart no longer polls.
     */
    private boolean refreshPending= false;
    
    private String barColor;

    public ProgressBarWidget() {
    }

    public ProgressBarWidget(AbstractWidget parent, Node node) {
        super(parent, node);
        system= XmlUtils.getString(node, "system");
        if (XmlUtils.hasValue(node, "barcolor", String.class))
        	barColor= XmlUtils.getString(node, "barcolor");
    }
    /**
     * Restarts the tick task from a status report. Example: totalsecs 300, currentsecs 45 and
     * width 200 give elapsedMillis 45000 and stepMillis 300000 / 200 = 1500, so each tick adds
     * about one pixel of fill. The width must not be zero, since the int division would throw.
     */
    private void startTimer(int totalsecs,int currentsecs) {
        if (progressTask != null) {
            progressTask.cancel();
            timer.purge();
            progressTask= null;
        }
        elapsedMillis= currentsecs * 1000;
        int totalMSec= totalsecs * 1000;
        stepMillis= totalMSec / this.getWidth();
        totalMillis= totalMSec;
        
        // Home-screen widgets always tick every 1500 ms, so their tick rate does not depend on the
        // bar width.
        if (this.getHomeWidget() != null) {
        	stepMillis= 1500;
        }
        
        // Draws the starting position right away instead of waiting one full step for the first
        // tick.
        updateProgress();

        
        // Runs on the Timer's own thread, which is why updateProgress hands view changes to the UI
        // thread.
        progressTask= new TimerTask() {
            @Override
            public void run() {
                elapsedMillis+= stepMillis;
                updateProgress();
            }
        };
        // A zero or negative step, for example from a total of 0 seconds or a stored width of -1,
        // schedules nothing and leaves the bar still; scheduling is also skipped after dispose,
        // when the cancelled Timer would reject new tasks.
        if (stepMillis > 0 && !isDisposed()) {
            timer.schedule(progressTask, stepMillis, stepMillis);
        }
        else {
            progressTask= null;
        }
    }

    /**
     * True only when system is non-empty and resolves to a gateway whose id equals the event
     * sender; an empty system or an unknown gateway gives false.
     */
    private boolean addAction(Event evt) {
        if (!StringUtils.isEmpty(system)) {
            Gateway gateway= ControlRegistry.getInstance().findGateway(system);
            BluesoundGateway bluesoundGateway= null;
            BluesoundSystem bluesoundSystem= null;
            if (gateway instanceof BluesoundSystem) {
                bluesoundSystem= (BluesoundSystem)gateway;
                bluesoundSystem.getPrimaryGateway();
            }
            else if (gateway instanceof BluesoundGateway) {
                bluesoundGateway= (BluesoundGateway)gateway;
            }

            if (gateway != null && gateway.getGatewayId().equals(evt.getSender())) {
            	return true;
            }
            else if (gateway instanceof StatusProvider) {	
            	if (gateway.getGatewayId().equals(evt.getSender() ) ) {
                  	return true;
               }
            }
        }
        return false;
    }

    /**
     * Any running task is cancelled first; the timer starts again only when the status reports ok,
     * with getCode taken as total seconds and getCount as current seconds, so a status that is not
     * ok leaves the bar stopped where it was. A gateway that is not a StatusProvider, or returns
     * no status, changes nothing.
     */
    private void pollState() {
        refreshPending= true;
        Gateway gateway= ControlRegistry.getInstance().findGateway(system);
        if (gateway instanceof StatusProvider) {
            StatusProvider.StatusInfo stat= ((StatusProvider)gateway).getStatusInfo();
            if (stat != null) {
                if (progressTask != null) {
                    progressTask.cancel();
                    timer.purge();
                    progressTask= null;
                }
                if (stat.isOk())
                	startTimer(stat.getCode(), stat.getCount());
            }
        }
     }

    /**
     * Example: width 200, elapsedMillis 45000 and totalMillis 300000 give 200 * 45000 / 300000 =
     * 30 pixels; the product is taken in long before dividing, so it neither overflows int nor
     * rounds to zero early.
     */
    private void updateProgress() {
        if (this.getHomeWidget() != null) {
            int pixels= 0;
            if (totalMillis > 0) {
                pixels= (int)(this.getWidth() * elapsedMillis / totalMillis);
                // Past the end the width is clamped to full and the status is polled again, which
                // restarts the timer from the player's current values when it reports ok.
                if (pixels > this.getWidth()) {
                	// if pixels are higher then width, we wait to refresh our info
                	pixels = this.getWidth();
                	pollState();
                }
            }
            // Only a changed pixel count triggers requestUpdate, so ticks that do not move the
            // fill by a whole pixel cost no home-screen update.
            if (pixels != lastPixels) {
            	requestUpdate();
                lastPixels= pixels;
            }
            return;
        }
        // fillLayout exists only after attach; until then in-app updates are skipped.
        if (this.fillLayout != null) {
            // The fill width must change on the UI thread, so this runs through executeOnUiThread.
            ThreadPool.executeOnUiThread(new TaskBase() {
                @Override
                public void execute() {
                    // Recomputed inside the task so it uses the values current when the UI thread
                    // runs it, clamped to the bar width.
                    int pixels= totalMillis > 0 ? (int)(getWidth() * elapsedMillis / totalMillis) : 0;
                    if (pixels > getWidth())
                    	pixels = getWidth();
                    RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(scaleY(pixels),scaleX(getHeight()) );
                    fillLayout.setLayoutParams(lparam);
                }
            });
        }
    }

    public ProgressBarWidget copy20() {
        ProgressBarWidget bar= new ProgressBarWidget();
        bar.copyFrom(this);
        return bar;
    }

    @Override
    public RemoteViews bindHomeWidget(HomeWidget homeWidget, Point base) {
        super.bindHomeWidget(homeWidget, base);
        RemoteViews views= new RemoteViews(homeWidget.getContext().getPackageName(), R.xml.progress_layout);
        applyRemoteLayout(views, R.id.progress, base);
        
        int pixels = 0;
        if (totalMillis > 0) {
        	pixels = (int)(this.getWidth() * elapsedMillis / totalMillis);
            if (pixels > getWidth())
            	pixels = getWidth();
        }
        // The fill is sized by right padding equal to the unfilled part: width 200 with 30 pixels
        // done gives padding 170.
        views.setViewPadding(R.id.progress, 0, 0, getWidth() - pixels, 0);
        // Recording the drawn width keeps updateProgress from requesting the same update again
        // straight away.
        this.lastPixels = pixels;
        
        return views;
    }

    @Override
    public String resolveText(String indent) {
        String res= indent + "<ProgressBar>\n\r";
        res+= toXml(indent + "\t");
        res+= serializeActions(indent + "\t");
        res+= serializeEvents(indent + "\t");
        res+= indent + "</ProgressBar>\n\r";
        return res;
    }

    @Override
    public void dispose() {
    	super.dispose();
        // The task is cancelled before the Timer itself, and a cancelled Timer ends its thread, so
        // the widget cannot tick after this.
        if (progressTask != null) {
            progressTask.cancel();
            timer.purge();
            progressTask= null;
        }
        timer.cancel();
    }

    @Override
    public void onEvent(Event evt) {
        super.onEvent(evt);
        if (isDisposed())
        	return;
        // Both refresh properties clear refreshPending and poll on a background thread, keeping
        // the gateway status call off the calling thread.
        if ("Refresh-30".equals(evt.getProperty())) {
            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    refreshPending= false;
                    pollState();
                }
            }, "Initialize ProgressBar");
        }
        else if ("refresh".equals(evt.getProperty())) {
            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    refreshPending= false;
                    pollState();
                }
            }, "Initialize ProgressBar");
        }
        else {
        	  // system must be set here, as it is dereferenced directly. Stop empties and redraws
        	  // the bar only while a task is running; Pause cancels the task but keeps
        	  // elapsedMillis, so the fill stays where it is.
        	  if (system.equals(evt.getSender()) && "Stop".equals(evt.getProperty()) && progressTask != null) {
        	      progressTask.cancel();
                  timer.purge();
                  elapsedMillis = 0;
                  progressTask= null;
                  updateProgress();
        	   }
        	   if (system.equals(evt.getSender()) && "Pause".equals(evt.getProperty())) {
        	      if (progressTask == null) {
                      return;
                 } 
                progressTask.cancel();
                timer.purge();
                progressTask= null;
                return;
              }
        	// State events carrying a Status2 are handled only when addAction matches their sender
        	// to the configured gateway; the event value picks the action.
        	if ("state".equals(evt.getProperty()) && evt.getExtra() instanceof Status2) {
        		Status2 status = (Status2)evt.getExtra();
        		if (status == null)
        			return;
        		if (addAction(evt)) {
        	       if ("play".equals(evt.getValue())) {
        	           setVisible(true);
        	           
        	           // With no task running the status is polled to learn the position;
        	           // otherwise the timer restarts from the event's totlen and secs values,
        	           // which must be numeric or parseInt throws.
        	           if (progressTask == null) {
        	               ThreadPool.execute(new TaskBase() {
        	                   @Override
        	                   public void execute() {
        	                       refreshPending= false;
        	                       pollState();
        	                   }
        	               }, "Initialize ProgressBar");

        	           }
        	           else {
        	             startTimer(Integer.parseInt(status.getValue("totlen")), Integer.parseInt(status.getValue("secs")));
        	             updateProgress();
        	           }
        	        }
                  else {
                	    // pause keeps the fill, stop empties and redraws it, stream hides the bar
                	    // and zeroes elapsed time without redrawing, and any other value only
                	    // halts ticking; each returns early when no task is running.
                	    if ("pause".equals(evt.getValue())) {
                	       setVisible(true); 
                           if (progressTask == null) {
                               return;
                          } 
                         progressTask.cancel();
                         timer.purge();
                       }
                       else if ("stop".equals(evt.getValue())) {
                     	    setVisible(true);
                     	 
                     	    if (progressTask == null) {
             	                  return;
             	            }
                     	    progressTask.cancel();
                     	    timer.purge();
                     	    elapsedMillis= 0;
                     	    progressTask= null;
                     	    updateProgress();
                     	   
                       }
                      else if ("stream".equals(evt.getValue())) {
                     	    setVisible(false);
                       
                     	    if (progressTask == null) {
                   	          return;
                   	        }
                     	     
                     	    progressTask.cancel();
                     	    timer.purge();
                     	    elapsedMillis= 0;
                     	   
                       }
                       else {
                     	  
                     	  if (progressTask == null) {
                  	          return;
                  	      }
                     	  progressTask.cancel();
                   	      timer.purge();
                   	    
                       }
                	  
                     // Reached by every non-play branch that had a running task, so progressTask
                     // is not left pointing at a cancelled task.
                     progressTask= null;
                  }
                
        		}
        	}
        }
    }

    @Override
    protected synchronized void applyAttribute(final Attribute atr) {
    	final String id= atr.getId();
    	final String val= atr.getValue();
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
            	synchronized(ProgressBarWidget.this) { if (isDisposed()) return; 
            	if ("visible".equals(id)) {
                    boolean refresh = false;
                    if ("true".equals(val) && !isVisible()) {
                        setVisible(true);
                        refresh = true;
                    } 
                    if ("false".equals(val) && isVisible()) {
                    	setVisible(false);
                    	refresh = true;
                    }
                    if (refresh)
                    	requestUpdate();
                }
            	else if ("x".equals(id)) {
            		// x, y, width and height need progressLayout from attach and a numeric value,
            		// and each returns early when the value is unchanged; horizontal values go
            		// through scaleY and vertical ones through scaleX, as in attach, and only x
            		// skips requestUpdate.
            		if (getPosX() == Integer.parseInt(val))
            			return;
            		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                    lparam.leftMargin = scaleY(Integer.parseInt(val));
                    setPosX(Integer.parseInt(val));
            		
                    progressLayout.requestLayout();
            		
            	}
            	else if ("y".equals(id)) {
            		if (getPosY() == Integer.parseInt(val))
            			return;
            		boolean refresh = true;
            		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                    lparam.topMargin = scaleX(Integer.parseInt(val));
                    setPosY(Integer.parseInt(val));
                    progressLayout.requestLayout();
                	if (refresh)
                		requestUpdate();
            		
            	}
            	else if ("width".equals(id)) {
            		if (getWidth() == Integer.parseInt(val))
            			return;
            		boolean refresh = true;
            		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                    lparam.width = scaleY(Integer.parseInt(val));
                    setWidth(Integer.parseInt(val));
                    progressLayout.requestLayout();
                	if (refresh)
                		requestUpdate();
            		
            	}
            	else if ("height".equals(id)) {
            		if (getHeight() == Integer.parseInt(val))
            			return;
            		boolean refresh = true;
            		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                    lparam.height = scaleX(Integer.parseInt(val));
                    setHeight(Integer.parseInt(val));
                    progressLayout.requestLayout();
                	if (refresh)
                		requestUpdate();
            		
            	}        	
           	
        		}
            }
        });
        super.applyAttribute(atr);
    }

    @Override
    public void copyFrom(AbstractWidget widget) {
        super.copyFrom(widget);
        if (widget instanceof  ProgressBarWidget) {
            ProgressBarWidget srcBar= (ProgressBarWidget) widget;
            system= srcBar.system;
            barColor= srcBar.barColor;
        }
    }
    @Override
    public void attach(DisplayScaler scaler, ProgressTask taskmanager, RelativeLayout container) {
    	super.attach(scaler,taskmanager,container);
    	int width = this.getWidth();
    	int height = this.getHeight();
    	// Only -1 is remapped, to -2, which is ViewGroup.LayoutParams.WRAP_CONTENT; -2 and real
    	// sizes pass through unchanged.
    	width = width == -1? -2: width;
    	height = height == -1? -2: height;
    	RelativeLayout.LayoutParams lparama = new RelativeLayout.LayoutParams(scaleY(width), scaleX(height));
    	// layoutSuppressed drops all margins; otherwise the widget's position becomes the left and
    	// top margins.
    	if (layoutSuppressed)
    		lparama.setMargins(0, 0, 0, 0);	
    	else 
    		lparama.setMargins(scaleY(getPosX()), scaleX(getPosY()), scaleY(getMarginRight()), scaleX(getMarginBottom()));
    	// top, or any other value, adds no rule, so the bar stays at its top margin; center and
    	// bottom align it within the container.
    	if (!"top".equals(getVAlign())) {
            if ("center".equals(getVAlign()))
            		lparama.addRule(RelativeLayout.CENTER_VERTICAL);
            else if ("bottom".equals(getVAlign()))
            	   lparama.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        progressLayout = new RelativeLayout(container.getContext());
        progressLayout.setBackgroundResource(R.drawable.progressbarbase);
        progressLayout.setLayoutParams(lparama);
        
        // Colors apply only when the background loads as a GradientDrawable: border from getColor,
        // black by default, and fill from getBgColor, light gray by default.
        Drawable draw = progressLayout.getBackground();
        if (draw instanceof GradientDrawable) {
        	if (StringUtils.isEmpty(this.getColor()))
        		((GradientDrawable)draw).setStroke(DisplayScaler.scaleValue(2), Color.BLACK);
        	else
                ((GradientDrawable)draw).setStroke(DisplayScaler.scaleValue(2), parseColor(getColor()));
        	if (StringUtils.isEmpty(this.getBgColor()))
        		((GradientDrawable)draw).setColor(parseColor("#D0D0D0"));
        	else
               ((GradientDrawable)draw).setColor(parseColor(getBgColor()));
       }
        container.addView(progressLayout);
        // The fill starts zero pixels wide at the bar's height, as a child of progressLayout;
        // updateProgress later sets its width.
        RelativeLayout.LayoutParams lparamb = new RelativeLayout.LayoutParams(0, scaleX(height));

    	if (layoutSuppressed)
    		lparamb.setMargins(0, 0, 0, 0);	
    	else 
    		lparamb.setMargins(scaleY(getPosX()), scaleX(getPosY()), scaleY(getMarginRight()), scaleX(getMarginBottom()));
    	
    	this.fillLayout = new RelativeLayout(container.getContext());
        fillLayout.setBackgroundResource(R.drawable.progressbarinnerbar);
        this.fillLayout.setLayoutParams(lparamb);
        Drawable draw2 = fillLayout.getBackground();
        if (draw2 instanceof GradientDrawable) {
        	if (StringUtils.isEmpty(this.barColor))
        		((GradientDrawable)draw2).setColor(parseColor("#2080FF"));
        	else
                ((GradientDrawable)draw2).setColor(parseColor(this.barColor));
            ((GradientDrawable)draw2).setStroke(DisplayScaler.scaleValue(2), Color.TRANSPARENT);
       }
        progressLayout.addView(fillLayout);
        
        // The first status poll runs in the background so the bar reaches the player's current
        // position after attaching.
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                pollState();
            }
        }, "Initialize Bluesound Progressbar");
    }

    @Override
    public void setValue(String val) {
    	system= val;
    }

    @Override
    public String toXml(String xindent) {
         String rc = super.toXml(xindent);
         // system is always written and barcolor only when set, matching how the constructor reads
         // them.
         rc+=xindent + "<system>" + system + "</system>";
         if (!StringUtils.isEmpty(barColor))
        	 rc+=xindent + "<barcolor>" + barColor + "</barcolor>";
         return rc;
    }
    @Override
    public void setVisible(boolean visible) {
        // Unchanged visibility returns early, avoiding a UI post and a requestUpdate; INVISIBLE
        // keeps the bar's space in the layout.
        if (isVisible() == visible)
            return;
        super.setVisible(visible);
        if (progressLayout != null) {
            ThreadPool.executeOnUiThread(new TaskBase() {
                @Override
                public void execute() {
                	if (visible)
                	     progressLayout.setVisibility(View.VISIBLE);
                	else
                		 progressLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
        requestUpdate();
    }
    @Override
    public Object clone() {
        return copy20();
    }
    
	@Override
	public String getName() {
		return "ProgressBar";
	}
	public void setSystem(String system) {
		this.system= system;
	}

	public void setBarColor(String color) {
		this.barColor = color;	
	}
	
	@Override
	public AbstractWidget copy() {
		return copy20();
	}

	/**
	 * These five are the attributes applyAttribute handles itself.
	 */
	@Override
	public WidgetProperty[] getAttributeSpecs() {	
        ArrayList<WidgetProperty> props= new ArrayList<WidgetProperty>();
        props.addAll(Arrays.asList(super.getAttributeSpecs()));
		props.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		props.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		props.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		props.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		props.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		return props.toArray(new WidgetProperty[props.size()]);
	}

	@Override
	public String getTag() {
		return this.system;
	}
	public String getSystemName() {
	    return system;
	}
	

	@Override
	public void refresh() {
	     // Rebuilds the views by removing progressLayout, and with it fillLayout, from its parent
	     // and attaching again to the same parent, which also starts a new poll; a widget never
	     // attached has no parent and nothing happens.
	     RelativeLayout parentConatiner = null;
	    
	     if (progressLayout != null) {
	    	parentConatiner = (RelativeLayout)progressLayout.getParent();
	    	parentConatiner.removeView(progressLayout);
	    	progressLayout = null;
	     }
	     if (parentConatiner != null)
	    	 attach(this.getContainer(), this.getPageContext(), parentConatiner);
	}
	
	public String getBarColor() {
		return barColor;
	}



	@Override
	public String getValue() {
		return this.system;
	}

	@Override
	public void onStart() {
		super.onStart();
		// refreshPending is already true once any poll has run, so a restart does not poll a
		// second time.
		if (refreshPending)
			return;
		ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                pollState();
            }
        }, "Progress Bar initialisation");
	}
}
