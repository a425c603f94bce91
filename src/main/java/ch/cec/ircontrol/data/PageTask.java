package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFactory;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.WidgetPage;
import ch.cec.ircontrol.setup.XmlLayoutBuilder;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.TvListWidget;
import ch.cec.ircontrol.widget.ZapControlWidget;

import java.util.ArrayList;

/**
 * Shows one PageDefinition as a list row, with its widgets as marked ControlNode children and
 * their dependencies as data items. getWidgets initialises the page once, from content store
 * entries when marked and through page.init otherwise. It then gathers the widgets of the sections
 * that match the page type and caches them in pageItems. getSubItems, getDataItems and isMatch all
 * read through that cache. detach releases the page and clears both fields, after which any method
 * that reads the page fails. Two tasks are equal when their pages have the same file name.
 */
public class PageTask extends ListItem {

	private PageDefinition page;
	/**
	 * collectWidgets briefly points this at each section's widgets, and getWidgets then replaces
	 * it with the combined array. A non-null value therefore means the widgets have been gathered.
	 */
	private AbstractWidget[] pageItems;
	
	public PageTask( ListItem parent, PageDefinition page ) {
		super( parent );
		this.page = page;
	}

	private void initWidget( AbstractWidget widget ) {
		// The widget gets a scaler built with zeros, a MAIN-mode progress task and a new layout on
		// the current activity, so a current activity must exist.
		widget.attach( new DisplayScaler( 0, 0 , 0 ), new ProgressTask( ProgressTask.Mode.MAIN ), new RelativeLayout( IRControlApplication.getCurrentActivity() ) );
	}

	private void collectWidgets(final ArrayList<AbstractWidget> result, PageDefinition pageDefinition, final PageType pageType) {
		// A section the page does not have returns null and is skipped.
		WidgetPage widgetPage =  pageDefinition.getPage( pageType );
		if( widgetPage != null ) {
			pageItems = widgetPage.getWidgets();
			for( AbstractWidget widget : pageItems ) {
				result.add( widget );
				
				if( widget instanceof CompositeWidget ) {
					
				}

				// For a TvListWidget, both the widget and its inner composite are attached.
				if( widget instanceof TvListWidget ) {
					initWidget( widget );
					TvListWidget listWidget = (TvListWidget)widget;
					initWidget( listWidget.getComposite() );
				}

				if( widget instanceof  ZapControlWidget) {
					initWidget( widget );
				}
			}
		}
	}

	/**
	 * Recursion is depth-first and pre-order: composite C holding A and composite D holding B
	 * gives C, A, D, B. Each nested item gets a marked node and is attached, but nodes enter
	 * result only when addToResult is true.
	 */
	private void collectNested( final ArrayList<ListItem> result, CompositeWidget widget, boolean addToResult ) {
		RelativeLayout relativeLayout = new RelativeLayout( IRControlApplication.getInstance().getApplicationContext() );

		widget.attach( new DisplayScaler( 0, 0 , 0 ), new ProgressTask( ProgressTask.Mode.MAIN ), relativeLayout );

		AbstractWidget[] items = widget.getItems();
		for( AbstractWidget item : items ) {
			final ControlNode node = new ControlNode( this, item );
			node.setMarked();
			if( addToResult ) {
				result.add( node );
			}
			if( item instanceof CompositeWidget ) {
				collectNested( result, (CompositeWidget) item, addToResult );
			}
		}
	}

	public String[] getPageNames() {
		// Each call builds a new controller and reloads the tabs from the page's file; nothing is
		// cached.
		PageController controller = new PageController( page.getFileName() );
		controller.loadTabs();
		return controller.getTabFiles();
	}

	@Override
	public RelativeLayout createView( ViewGroup parent ) {
		RelativeLayout layout = new RelativeLayout( parent.getContext() );
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue( 50 ) );
		layout.setLayoutParams( layoutParams );
		TextView txtName = new TextView( parent.getContext() );
		txtName.setText( page.getName() );
		txtName.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtName.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The name sits at scaled x 6 and the type at 300, each with a right margin of 13.
		layoutParams2.setMargins( DisplayScaler.scaleValue( 6 ),  DisplayScaler.scaleValue( 10 ), DisplayScaler.scaleValue( 13 ), 0 );
		txtName.setLayoutParams( layoutParams2 );

		layout.addView( txtName );

		TextView txtType = new TextView( parent.getContext() );
		txtType.setText( page.getType() );
		txtType.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtType.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.setMargins( DisplayScaler.scaleValue( 300 ),  DisplayScaler.scaleValue( 10 ), DisplayScaler.scaleValue( 13 ), 0 );
		txtType.setLayoutParams( layoutParams3 );

		layout.addView( txtType );
		
		addCheckBox( layout );

		return layout;
	}
	
	@Override
	public String getName() {
		return page.getName();
	}

	@Override
	public void onDialogClosed( DialogActivity.ResultListener listener ) {
		// There is no dialog of its own; editing is passed up to the parent, and nothing happens
		// when there is no parent.
		if( getParent() != null ) {
			getParent().onDialogClosed( listener );
		}
	}

	@Override
	public boolean isMatch( ListItem control, String oldValue, String newValue ) {
		boolean result = false;
		// The page's own rename does not set result, so true means at least one child ControlNode
		// matched.
		if( control instanceof PageTask && page.getFileName().equals( oldValue ) ) {
		  	page.setFileName( newValue );
		}
		// The nodes are rebuilt from the cached widgets on every call, so changes made by the
		// children land on those shared widgets.
		ListItem[] subControls = getSubItems();
		for( ListItem subControl : subControls ) {
			if( subControl instanceof ControlNode ) {
				result = subControl.isMatch( control, oldValue, newValue ) || result;
			}
		}
		return result;
	}

	@Override
	public String getDefaultName() {
		return page.getFileName();
	}
	
	@Override
	public DataItem[] getDataItems() {
		ArrayList< DataItem > result = new ArrayList< DataItem >();
		AbstractWidget[] items = getWidgets();
		for( AbstractWidget widget : items ) {
			addWidgetDeps( result, widget );
		}
		return result.toArray( new DataItem[ result.size() ] );
	}
	
	@Override
	public ListItem[] getSubItems() {
		final ArrayList< ListItem > result = new ArrayList< ListItem >();

		for( final AbstractWidget widget : getWidgets() ) {
			final ControlNode node = new ControlNode( this, widget );
			node.setMarked();
			result.add( node );

			// Nested items of a ZapControlWidget are attached but not listed. PageProxy and
			// TvListWidget contents are not walked. Any other composite has its nested items
			// listed recursively.
			if( widget instanceof ZapControlWidget ) {
				collectNested( result, (CompositeWidget)widget, false );
			} else if( !( widget instanceof PageProxy ) && !( widget instanceof TvListWidget ) && widget instanceof CompositeWidget ) {
				collectNested( result, (CompositeWidget) widget, true );
			}
		}

		return result.toArray( new ListItem[ result.size() ] );
	}

	@Override
	public boolean isGroup() {
		// An unresolved page of the View type counts as a group; every other case defers to the
		// base class.
		if( PageType2.View.name().equals( page.getType() ) && !isResolved() ) {
			return true;
		}
		return super.isGroup();
	}

	@Override
	public boolean equals( Object value ) {
		if( value instanceof PageTask ) {
			PageTask that = (PageTask) value;
			// Only the file names are compared, so this requires a non-null page on both sides,
			// which no longer holds after detach.
			return page.getFileName().equals( that.page.getFileName() );
		}
		else {
			return super.equals( value );
		}
	}
	
	@Override
	public String getType() {
		return "Page";
	}
	
	@Override
	protected int getSortOrder() {
		return 1;
	}

	public AbstractWidget[] getWidgets() {
		if( pageItems == null ) {
			ArrayList< AbstractWidget > result = new ArrayList< AbstractWidget >();

			if( isMarked() ) {
				// Marked pages load their layouts by parsing the content store trigger's entries,
				// which need no current layout context.
				page.initViews( new PageFactory() {
					@Override
					public XmlLayoutBuilder createView( String fileName ) {
						XmlLayoutBuilder result = new XmlLayoutBuilder( null, null );
						result.parseStream( ContentStore.getTrigger().openEntry( fileName ) );
						return result;
					}
				});
			} else {
				page.init();
			}

			// The page type picks the sections. Notification pages gather two sections and View
			// pages one. Any other type, including null, gathers nine sections in the listed
			// order, and that order sets the widget order.
			if( PageType2.Widget.toString().equals( page.getType() ) ) {
				collectWidgets( result, page, PageType.WIDGET );
			} else if( PageType2.Notification.toString().equals( page.getType() ) ) {
				collectWidgets( result, page, PageType.NOTIFICATION );
				collectWidgets( result, page, PageType.BIGNOTIFICATION );
			} else if( PageType2.View.toString().equals( page.getType() ) ) {
				collectWidgets( result, page, PageType.VIEW );
			} else {
				collectWidgets( result, page, PageType.PAGE );
				collectWidgets( result, page, PageType.HEADER );
				collectWidgets( result, page, PageType.CONTEXT );
				collectWidgets( result, page, PageType.SUBPAGE1 );
				collectWidgets( result, page, PageType.CONTEXT1 );
				collectWidgets( result, page, PageType.SUBPAGE2 );
				collectWidgets( result, page, PageType.CONTEXT2 );
				collectWidgets( result, page, PageType.SUBPAGE3 );
				collectWidgets( result, page, PageType.CONTEXT3 );
			}
			// An empty result is cached too, so the page is never initialised twice before detach.
			pageItems = result.toArray( new AbstractWidget[result.size() ] );
		}
		return pageItems;
	}

	@Override
	public void detach() {
		// The null check makes repeated detach calls harmless, and the base detach runs every
		// time.
		if( page != null ) {
			page.release();
			pageItems = null;
			page = null;
		}
		super.detach();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	protected ImportMode defaultImportMode() {
		// OVERWRITE when the setup data manager already resolves a PAGE item with this file name,
		// IMPORT otherwise.
		DataItem page = new DataItem( DataItem.ItemType.PAGE, this.page.getFileName() );
		boolean resolved = page.isResolved( SetupDataManager.getInstance() );
		return resolved? ImportMode.OVERWRITE : ImportMode.IMPORT;
	}

	public PageDefinition getPage() {
		return page;
	}
}
