/*
 * Builds a grid of buttons, one per visible page from the control registry, and opens the chosen
 * page when a button is pressed. attach creates the menu's own layout, waits briefly for the
 * registry, then calls refreshPages. refreshPages lists and sorts the pages, picks the most
 * frequent button colour scheme from the first pages, sizes the grid from the widget's dimensions
 * and lays the buttons out, adding a scroll view when they don't all fit. A "pagesrefreshed"
 * system event repeats this on the UI thread. Attribute changes such as position, size, visibility
 * and rotation are also applied on the UI thread.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class PageMenu extends AbstractWidget implements EventListener {
	/**
	 * Created by attach or attachView and set to null by dispose; onEvent and applyAttribute check
	 * it to tell whether the widget is attached.
	 */
	private RelativeLayout menuLayout;
	/**
	 * Either menuLayout itself or, when the pages overflow the visible grid, a taller layout
	 * inside a scroll view.
	 */
	private RelativeLayout gridLayout;
	/**
	 * Null when no text-bearing buttons were found, in which case created buttons keep their
	 * default colours.
	 */
	private StyleKey commonStyle;
	private int columnCount;
	private int rowCount;

	public PageMenu() {
	}

	public PageMenu(AbstractWidget parentWidget, Node xmlNode) {
		super(parentWidget, xmlNode);
	}

	/**
	 * Each button is 260 wide and 160 high. Its PageAction opens the page's file and is marked to
	 * return afterwards.
	 */
	private TextButtonWidget createPageItem(PageDefinition p) {
		TextButtonWidget w= new TextButtonWidget();
		w.setText(p.getName());
		w.setCornerRadius(20);
		w.setPadding(16,16,16,16);
		
		// The key's fields are set from the sampled widget's getColorString, getBgColor and
		// getStyle. Here they go back through setColor, setBgColor and setStyle, so each value
		// returns to the setter that matches its getter.
		if (commonStyle!=null) {
			w.setStyle(commonStyle.getBorderColor());
			w.setColor(commonStyle.getBackgroundColor());
			w.setBgColor(commonStyle.getTextColor());
		}
		
		w.setWidth(20+240);
		w.setHeight(160);
		w.setShift(true);
		PageAction pa = new PageAction();
    pa.setFile(p.getFileName());
    pa.setReturns(true);
    w.addAction(pa);
		return w;
	}
	
	/**
	 * Requires columnCount and rowCount to be set first, as refreshPages does.
	 */
	private void layoutItems(PageDefinition[] pages) {
		gridLayout=menuLayout;
		// With 3 columns and 3 rows, 10 pages exceed the 9 cells, so a scroll view is added.
		if (columnCount*rowCount<pages.length) {
			// create scroll viewer
			ScrollView sv = new ScrollView(menuLayout.getContext());
			gridLayout=new RelativeLayout(menuLayout.getContext());
			// addView gives the child default layout params, which the next two lines resize.
			sv.addView(gridLayout);
			// The height covers every row needed. For 10 pages in 3 columns that is (10+2)/3 = 4
			// rows, so 4*180+40 = 760 before scaling.
			gridLayout.getLayoutParams().height=scaleX((((pages.length+columnCount-1)/columnCount) * (160+20) + 40 )); 
			gridLayout.getLayoutParams().width=scaleY(getWidth());
			menuLayout.addView(sv);
		} 
		gridLayout.measure(0, 0);
		// Centres the columns, assuming 300 per column. A measured width of 1000 with 3 columns
		// gives (1000-900)/2 = 50.
		int margin = (gridLayout.getMeasuredWidth()-columnCount*300)/2;
		
		int k = 0;
		int m=0;
		// Buttons fill the grid row by row. k is the column and m the row, and k wraps to 0 once
		// it reaches columnCount.
		for (PageDefinition pd: pages) {
			TextButtonWidget w=createPageItem(pd);
			w.setPosX(20 + k++ * (240+20+20) + margin);
			w.setPosY(20 + m * (160+20));
			w.attach(getContainer(), getPageContext(), gridLayout);
			if (k>=columnCount) {
				k=0;
				m++;
			}
		}		
		
		
	}
	
	//
	// get the "flattened" widget list, but skip image buttons without text
	// 
	private AbstractWidget[] flattenPage(WidgetPage wp) {
		ArrayList<AbstractWidget> l = new ArrayList<AbstractWidget>();
		// Other widget types are dropped. Composites are expanded in place, so their buttons keep
		// their position in the page order.
		for (AbstractWidget aw: wp.getWidgets()) {
			if (aw instanceof TextButtonWidget) {
				l.add(aw);
			} else if (aw instanceof ImageButtonWidget) {
				ImageButtonWidget ib = (ImageButtonWidget) aw;
				if (!StringUtils.isEmpty(ib.getText())) l.add(aw);
			} else if (aw instanceof CompositeWidget) {
				l.addAll(Arrays.asList(flattenPages((CompositeWidget)aw)));
			}
		}
		return l.toArray(new AbstractWidget[l.size()]);
	}
	
	
	//
	// get the "flattened" widget list, but skip image buttons without text
	// 
	private AbstractWidget[] flattenPages(CompositeWidget cw) {
		ArrayList<AbstractWidget> l = new ArrayList<AbstractWidget>();
		for (AbstractWidget aw:cw.getItems()) {
			if (aw instanceof TextButtonWidget) {
				l.add(aw);
			} else if (aw instanceof ImageButtonWidget) {
				ImageButtonWidget ib = (ImageButtonWidget) aw;
				if (!StringUtils.isEmpty(ib.getText())) l.add(aw);
			} else if (aw instanceof CompositeWidget) {
				l.addAll(Arrays.asList(flattenPages((CompositeWidget)aw)));
			}
		}
		return l.toArray(new AbstractWidget[l.size()]);
	}
	
	/**
	 * Hashable key for a colour scheme, used to count how often each scheme appears among the
	 * sampled buttons.
	 */
	private class StyleKey {
		private String backgroundColor;
		private String textColor;
		private String borderColor;
		
		public StyleKey(AbstractWidget aw) {
			this(aw.getColorString(),aw.getBgColor(),aw.getStyle());
		}
		
		public StyleKey(String bgColor, String textColor, String border) {
			backgroundColor=bgColor;
			this.textColor=textColor;
			borderColor=border;
			// Background and text colours are lower-cased, so "#FFFFFF" and "#ffffff" count as the
			// same scheme. A null gets a default; the border keeps its case.
			this.backgroundColor = bgColor==null ? "#000000" : bgColor.toLowerCase();
			this.textColor = textColor==null ? "#ffffff" : textColor.toLowerCase();
			if (border==null) borderColor="silver";
		}
		
		public String getBackgroundColor() {
			return backgroundColor;
		}
		
		public String getTextColor() {
			return textColor;
		}
		
		public String getBorderColor() {
			return borderColor;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof StyleKey) {
				StyleKey sk = (StyleKey) o;
				return sk.borderColor.equals(borderColor) && sk.backgroundColor.equals(backgroundColor) && sk.textColor.equals(textColor);
			}
			return super.equals(o);
		}
		
		@Override
		public int hashCode() {
			// Equal fields give equal concatenations, so hashCode agrees with equals.
			return (backgroundColor+textColor+borderColor).hashCode();
		}
	}
	
	/**
	 * Sets commonStyle to the colour scheme used by the most sampled buttons.
	 */
	private void chooseCommonStyle(PageDefinition[] defs) {
		ArrayList<AbstractWidget> l = new ArrayList<AbstractWidget>();
		ArrayList<PageDefinition> loaded = new ArrayList<PageDefinition>();
		// analyse only the first pages
		for (int i=0;i<defs.length;i++) {
		  PageDefinition pd=defs[i];
		  // Pages with no view yet are loaded by this method and so are released again at its end.
		  if (pd.getPageView()==null) loaded.add(pd);
	    PageType pageType=PageType.PAGE;
	    // Multi pages are read through their first subpage and are not initialised here.
	    if (PageType2.Multi.name().equals(pd.getType())) pageType=PageType.SUBPAGE1;
	    else pd.init();
	    AbstractWidget[] aw = flattenPage(pd.getPage(pageType));
			l.addAll(Arrays.asList(aw));
			// Stops once a page with index above 3 is done and some button has been found. So at
			// least the first five pages are sampled, or more if the earlier ones had none.
			if (l.size()>0 && i>3) break;
		}
		HashMap<StyleKey,Integer> stats = new HashMap<StyleKey,Integer>();
		for (AbstractWidget aw: l) {
			StyleKey sk = new StyleKey(aw);
			Integer prev = stats.get(sk);
			if (prev==null) stats.put(sk, new Integer(1));
			else stats.put(sk, new Integer(prev+1));
		}
		int max=0;
		StyleKey last=null;
		// The comparison is strict, so on a tie the scheme met first in HashMap iteration order
		// wins.
		for (StyleKey sk: stats.keySet()) {
			Integer m = stats.get(sk);
			if (m>max) {
				last=sk;
				max=m;
			}
		}
		commonStyle=last;
		// free the pages loaded here; one loaded before may be the page this menu is being built on
	  for (PageDefinition pd: loaded) {
	    pd.release();
	  } 
	}
	

	/**
	 * Clears the menu first, so an uninitialised registry leaves it empty until the next refresh
	 * event.
	 */
	private void refreshPages() {
		menuLayout.removeAllViews();
		// get the pages stored...
		if (ControlRegistry.getInstance().isInitialized()) {
			PageDefinition[] pages = getVisiblePages();
			chooseCommonStyle(pages);
			
			// Columns are the usable width over a 280 pitch (240 plus two margins of 20). For
			// example, a width of 1000 at scale 1 gives (1000-40)/280 = 3. Rows use a 180 pitch,
			// so 600 high gives (600-40)/180 = 3.
			columnCount=(scaleY(getWidth())-scaleY(40))/scaleY(240+20+20);
			rowCount=(scaleX(getHeight())-scaleX(40))/scaleX(160+20);
			layoutItems(pages);
		}
	}
	
  /**
   * Keeps Normal pages, matched by enum name or toString, and Multi pages. Other types and any
   * page whose file is "Main.xml" are dropped. The rest are sorted by name, ignoring case.
   */
  private PageDefinition[] getVisiblePages() {
    ArrayList<PageDefinition> l = new ArrayList<PageDefinition>();
    for (PageDefinition pd: ControlRegistry.getInstance().getSetups()) {
      if (!PageType2.Normal.name().equals(pd.getType()) && !PageType2.Normal.toString().equals(pd.getType())) {
        if (PageType2.Multi.name().equals(pd.getType()) && !"Main.xml".equals(pd.getFileName())) {
          l.add(pd);
        }
      } else if (!"Main.xml".equals(pd.getFileName())){
        l.add(pd);
      }
    }
    Collections.sort(l, new Comparator() {
      int compareNames(PageDefinition p1, PageDefinition p2) {
        return p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
      }
      @Override
      public int compare(Object o1, Object o2) {
        return compareNames((PageDefinition)o1, (PageDefinition)o2);
      }
    });
    return l.toArray(new PageDefinition[l.size()]);
  }
	
	@Override
	public String resolveText(String prepend) {
		// Emits a PageMenu element, with the inherited XML, actions and events indented one tab
		// deeper, and "\n\r" line endings.
		String ret = prepend + "<PageMenu>\n\r";
		ret += toXml(prepend + "\t");
		ret += serializeActions(prepend + "\t");
		ret += serializeEvents(prepend + "\t");
		ret += prepend + "</PageMenu>\n\r";
		return ret;
	}

	@Override
	public void dispose() {
		menuLayout=null;
	}

	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
		// The rebuild is queued on the UI thread because refreshPages changes Android views. It is
		// skipped when the widget is not attached.
		if ("system".equals(event.getSender()) && "pagesrefreshed".equals(event.getProperty())) {
			if (menuLayout!=null) {
	      ThreadPool.executeOnUiThread(new TaskBase() {
	        @Override
	        public void execute() {
	          refreshPages();
	        }
	      });
			}
		}
	}

	@Override
	protected synchronized void applyAttribute(final Attribute a) {
		final String id = a.getId();
		final String value = a.getValue();
		// The view changes run later on the UI thread. They lock the widget and re-check disposal,
		// since dispose may happen in between.
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
			  synchronized (PageMenu.this) {
			    if (isDisposed()) return;
			    boolean update = false;
			    // Visibility changes only when the value differs from the current state. An update
			    // is requested only then.
			    if ("visible".equals(id)) {
			      if ("true".equals(value)) {
			        if (!isVisible()) {
			          setVisible(true);
			          update = true;
			        }
			      }
			      if ("false".equals(value)) {
			        if (isVisible()) {
			          setVisible(false);
			          update = true;
			        }
			      }
			    } else if ("rotate".equals(id)) {
			      if (StringUtils.isInteger(value)) {
			        if (menuLayout!=null)
		            menuLayout.setRotation(Integer.parseInt(value)); 
		          else if  (menuLayout!=null) 
		            menuLayout.setRotation(Integer.parseInt(value));
			      }
			    } else if ("x".equals(id)) {
			      // set the layout
			      if (getPosX()!=Integer.parseInt(value) && menuLayout!=null) {
				      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
				      p.leftMargin=scaleY(Integer.parseInt(value));
				      setPosX(Integer.parseInt(value));
				      menuLayout.requestLayout();
			      }
			    } else if ("y".equals(id)) {
            if (getPosY()!=Integer.parseInt(value) && menuLayout!=null) {
              RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
              p.topMargin=scaleX(Integer.parseInt(value));
              setPosY(Integer.parseInt(value));
              menuLayout.requestLayout();
              update = true;
            }
          } else if ("width".equals(id)) {
            if (getWidth()!=Integer.parseInt(value) && menuLayout!=null) {
              RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
              p.width=scaleY(Integer.parseInt(value));
              setWidth(Integer.parseInt(value));
              menuLayout.requestLayout();
              update = true;
            }
          } else if ("height".equals(id)) {
            if (getHeight()!=Integer.parseInt(value) && menuLayout!=null) {
              RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
              p.height=scaleX(Integer.parseInt(value));
              setHeight(Integer.parseInt(value));
              menuLayout.requestLayout();
              update = true;
            }
          }
          // Only changes that altered something request a redraw.
          if (update) {
            requestUpdate();
          }
        }
			}
		});
		super.applyAttribute(a);
	}

	@Override
	public void copyFrom(AbstractWidget source) {

		super.copyFrom(source);
		if (source instanceof PageMenu) {
			
		} 
	}



	@Override
	public void attach(DisplayScaler container, ProgressTask pageContext,
			RelativeLayout view) {
    // The three-argument form attaches with underStatusbar set to false, and the four-argument
    // form does not read that flag.
    attach(container, pageContext, view, false);
	}
	
  @Override
  public void attach(DisplayScaler container, ProgressTask pageContext,
      RelativeLayout view, boolean underStatusbar) {
    super.attach(container, pageContext, view);
    menuLayout=new RelativeLayout(view.getContext());
    view.addView(menuLayout);
    applyLayout(menuLayout);

    // wait a little if not initialized
    for (int i=0;!ControlRegistry.getInstance().isInitialized() && i<20;i++) {
      ThreadPool.sleepMillis(100L);
    }
    
    refreshPages();
  }
	
	/**
	 * Attaches an empty menu layout without building the page buttons. They appear on the next
	 * "pagesrefreshed" event.
	 */
	public void attachView(DisplayScaler container, ProgressTask pageContext, RelativeLayout view) {
	  super.attach(container, pageContext, view);
	  menuLayout=new RelativeLayout(view.getContext());
	  applyLayout(menuLayout);
	  view.addView(menuLayout);
	}

	
	@Override
	public Object clone() {
		// Clone and copy both return a new PageMenu filled through copyFrom.
		return createCopy();
	}

	@Override
	public String getName() {
		return "Page Menu";
	}

	@Override
	public void refresh() {
		applyLayout(menuLayout);
	}

	@Override
	public AbstractWidget copy() {
		return createCopy();
	}
	
	@Override
	public String[] getAttributeNames() {
		// These are event names, not the settable attributes listed by getAttributeSpecs.
		return new String[] { "onstart", "onstatechange", "onrefresh" };
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		ArrayList<WidgetProperty> specs = new ArrayList<WidgetProperty>();
		specs.addAll(Arrays.asList(super.getAttributeSpecs()));
		// These specs match the ids that applyAttribute handles.
		specs.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		specs.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
    specs.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
    specs.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
    specs.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
    specs.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		return specs.toArray(new WidgetProperty[specs.size()]);
	}

	
  public PageMenu createCopy() {
    PageMenu pm = new PageMenu();
    pm.copyFrom(this);
    return pm;
  }
  
}
