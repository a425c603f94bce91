/*
 * Runs a two-column setup screen: the left panel lists the page definitions and the right panel
 * lists the fragments (WidgetPage parts) of the selected page. Each panel is a SelectionPanel
 * backed by a SelectableArrayAdapter. onCreateView builds both panels and wires their add, edit,
 * delete and copy buttons, then loads the pages on a ThreadPool worker, sorts them by name
 * ignoring case and fills the adapter back on the UI thread. Selecting a page calls loadFragments.
 * The dialogs change a PageDefinition, then call saveSetup, which only sets a flag, and
 * refreshSetup, which writes the pages file. leftPanelWidth chooses between fixed-width columns
 * and two equal halves, and the page rows read it too.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.CopyLayoutDialog;
import ch.cec.ircontrol.setup.dialogs.FreeLimitDialogs;
import ch.cec.ircontrol.setup.dialogs.PageEditDialog;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Every field except leftPanelWidth is assigned in onAttach or onCreateView, so the helper methods
 * below assume onCreateView has already run.
 */
public class PageSetupFragment extends Fragment
{
  /**
   * Zero means the screen is wide enough for the fixed 550 and 500 scaled-unit columns. A positive
   * value is the pixel width each of the two columns gets when it is not. The page row builder
   * also reads it to choose between one-line and two-line rows.
   */
  private int leftPanelWidth;
  /**
   * Host activity cast in onAttach. It supplies the page store and is the parent of every dialog
   * opened here.
   */
  private SetupActivity activity;
  /**
   * Set in onAttach only when the context implements Callbacks, and cleared again in onDetach.
   */
  private Callbacks callbacks;
  /**
   * Root of the inflated layout. Both panels and the ad banner are added to it, and loadFragments
   * posts its work through it.
   */
  private RelativeLayout contentLayout;
  /**
   * Looked up in the activity rather than in this fragment's view. Its context builds the adapters
   * and its handler delays the main-page edit dialog.
   */
  private RelativeLayout titleLayout;
  private SelectionPanel pageList;
  /**
   * Kept ordered by lower-cased name, both by the initial sorted load and by insertPageSorted.
   */
  private SelectableArrayAdapter<PageDefinition> pageAdapter;
  private SelectionPanel fragmentList;
  /**
   * Holds the fragments of the page selected in pageList. It is cleared whenever the selection
   * changes or a page is added, copied or deleted.
   */
  private SelectableArrayAdapter<WidgetPage> fragmentAdapter;
  /**
   * Enabled only while pageList has a selection.
   */
  private IconView copyButton;
  /**
   * Created only when the trouble level is positive.
   */
  private RelativeLayout adLayout;

  /**
   * Writes the pages file. Every edit flow calls this last, after the in-memory change and
   * saveSetup.
   */
  private void refreshSetup()
  {
    SetupDataManager.getInstance().writePagesFile();
  }

  /**
   * The page whose file is Main.xml is never deleted. Instead a yes/no dialog asks whether to
   * recreate it, and the result reaches the listener below.
   */
  private void offerMainPageReplacement()
  {
    YesNoDialog dialog = new YesNoDialog(this.activity
			, DisplayScaler.scaleValue(400)
			, DisplayScaler.scaleValue(145)
			, DisplayScaler.scaleValue(420)
			, DisplayScaler.scaleValue(300))
			{
	// Adds two centred lines of opaque black text, the message and the question, placed 26 and 52
	// scaled units from the top. Text size unit 0 is pixels.
	@Override
	public void fillContent(RelativeLayout layout, Object input) {
		super.fillContent(layout, input);
		TextView message = new TextView(layout.getContext());
		message.setText("You can\'t deletesign the main page!");
		message.setTextColor(ViewCompat.MEASURED_STATE_MASK);
		message.setTextSize(0, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
		message.setLayoutParams(params);
		message.setTextAlignment(4);
		layout.addView(message);
		TextView question = new TextView(layout.getContext());
		question.setText("Creating a new one instead?");
		question.setTextColor(ViewCompat.MEASURED_STATE_MASK);
		question.setTextSize(0, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(-1, -2);
		questionParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(52), DisplayScaler.scaleValue(13), 0);
		question.setLayoutParams(questionParams);
		question.setTextAlignment(4);
		layout.addView(question);
	}

	// Sets the result to TRUE before super.onYes, so it is in place when the dialog hands it to
	// the listener.
	@Override
	public void onYes() {
		this.setResult(Boolean.TRUE);
		super.onYes();
	}
};
    // onResult does not inspect the result value. It opens the page edit dialog 200 ms later on
    // the UI thread through titleLayout's handler.
    dialog.showDialog().setListener(new DialogActivity.ResultListener() {

        @Override
        public void onResult(Object result) {
            PageSetupFragment.this.titleLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The main page is found by its file name. Its base size is reset to the
                    // current screen dimensions before it is edited.
                    final PageDefinition mainPage = PageSetupFragment.this.activity.getStore().findSetup("Main.xml");
                    mainPage.setBasePageHeight(DisplayScaler.getScreenHeight());
                    mainPage.setBasePageWidth(DisplayScaler.getScreenWidth());
                    new PageEditDialog(PageSetupFragment.this.activity) {

                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            // On confirm the page is rebuilt and committed, the setup is flagged,
                            // the fragment rows are redrawn and the file is written, in that
                            // order.
                            mainPage.recreate();
                            mainPage.commit();
                            PageSetupFragment.this.saveSetup();
                            PageSetupFragment.this.fragmentAdapter.notifyDataSetChanged();
                            PageSetupFragment.this.refreshSetup();
                        }
                    }.showAsDialog(mainPage);
                }
            }, 200L);
        }
    });
  }

  /**
   * Installs without a licence are limited to four pages. With four or more already in the
   * adapter, the free-limit dialog is shown instead. For example, a copy from 3 pages makes 4, and
   * the next copy is refused.
   */
  private void copyPage(final PageDefinition page)
  {
    if((!IRControlApplication.isLicensed()) && (this.pageAdapter.getCount() >= 4))
    {
      this.showPageLimit();
      return;
    }

    CopyLayoutDialog dialog = new CopyLayoutDialog(IRControlApplication.getCurrentActivity());
    dialog.showAsDialog(page).setListener(new DialogActivity.ResultListener() {

        @Override
        public void onResult(Object result) {
            // CopyLayoutDialog returns the new PageDefinition. It is registered through
            // replacePage and addSetup and reported. It is then placed in sorted order, which also
            // selects it, before its fragment list is cleared and the copy is initialised.
            PageDefinition copy = (PageDefinition)result;
            SetupDataManager.getInstance().replacePage(page, copy);
            SetupDataManager.getInstance().addSetup(copy);
            CccReporter.reportView(copy);
            PageSetupFragment.this.insertPageSorted(copy);
            PageSetupFragment.this.fragmentAdapter.clear();
            copy.init();
            PageSetupFragment.this.saveSetup();
            PageSetupFragment.this.refreshSetup();
        }
    });
  }

  /**
   * Used by both copyPage and addPage when the four-page free limit is hit.
   */
  private void showPageLimit()
  {
    FreeLimitDialogs.showFreeLimit();
  }

  /**
   * A null page returns without touching the fragment list.
   */
  private void loadFragments(final PageDefinition page)
  {
    if(page == null)
    {
      return;
    }

    // The indicator is shown and the list cleared at once. init and the refill run later in a
    // Runnable posted to the UI thread.
    WaitIndicator.setVisible(true);
    this.fragmentAdapter.clear();
    this.contentLayout.post(new Runnable() {

        @Override
        public void run() {
            page.init();
            WidgetPage[] fragments = page.getPages();
            // Clearing again inside the runnable means that when several loads are queued, the
            // list ends up holding only the fragments of the last one to run.
            PageSetupFragment.this.fragmentAdapter.clear();
            PageSetupFragment.this.fragmentAdapter.addAll(fragments);
            PageSetupFragment.this.fragmentList.getAddButton().setEnabled(true);
            WaitIndicator.setVisible(false);
        }
    });
  }

  /**
   * Only sets flag 4 on SetupDataManager. The file itself is written by refreshSetup.
   */
  private void saveSetup()
  {
    SetupDataManager.getInstance().addFlags(4);
  }

  /**
   * Asks the user for one new fragment type for the page, offering only types allowed by the rules
   * below, and adds it on confirm.
   */
  private void addFragment(final PageDefinition page)
  {
    ArrayList types = new ArrayList();
    // Among the types named here: a type is offered only when the page lacks it. COMPOSITE,
    // ELEMENT and VIEW are never offered. CONTEXT needs none of CONTEXT1 to 3. CONTEXTn needs no
    // CONTEXT and an existing SUBPAGEn. SUBPAGE2 needs SUBPAGE1, and SUBPAGE3 needs both. WIDGET
    // is offered only on "Widget" pages. A "Notification" page is offered only NOTIFICATION and
    // BIGNOTIFICATION. Example: a plain page holding SUBPAGE1 and SUBPAGE2 is offered SUBPAGE3,
    // CONTEXT, CONTEXT1 and CONTEXT2, but not CONTEXT3.
    for(PageType type : PageType.values())
    {
      // offer only missing fragment types that fit the page type and the fragments already present
      if(page.getPage(type) == null && !type.equals(PageType.COMPOSITE) && !type.equals(PageType.ELEMENT) && (type.equals(PageType.CONTEXT)
          ? page.getPage(PageType.CONTEXT1) == null && page.getPage(PageType.CONTEXT2) == null && page.getPage(PageType.CONTEXT3) == null
          : type.equals(PageType.CONTEXT1) ? page.getPage(PageType.CONTEXT) == null && page.getPage(PageType.SUBPAGE1) != null
          : type.equals(PageType.CONTEXT2) ? page.getPage(PageType.CONTEXT) == null && page.getPage(PageType.SUBPAGE2) != null
          : type.equals(PageType.CONTEXT3) ? page.getPage(PageType.CONTEXT) == null && page.getPage(PageType.SUBPAGE3) != null
          : type.equals(PageType.SUBPAGE2) ? page.getPage(PageType.SUBPAGE1) != null
          : type.equals(PageType.SUBPAGE3) ? page.getPage(PageType.SUBPAGE1) != null && page.getPage(PageType.SUBPAGE2) != null
          : !type.equals(PageType.VIEW) && (type.equals(PageType.WIDGET) ? "Widget".equals(page.getType())
          : !type.equals(PageType.NOTIFICATION) && !type.equals(PageType.BIGNOTIFICATION) || "Notification".equals(page.getType())))
          && (!"Notification".equals(page.getType()) || type.equals(PageType.NOTIFICATION) || type.equals(PageType.BIGNOTIFICATION)))
      {
        types.add(type);
      }
    }

    // With no eligible type, no dialog is opened at all.
    if(types.size() == 0)
    {
      return;
    }

    // The anonymous dialog captures this array as the input of its type selector.
    final Object[] choices = types.toArray();
    DialogView dialog = new DialogView(this.activity, DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(170), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
	// Created in fillContent and read in onConfirm, so it is set once the dialog has been filled.
	private ComboBox typeCombo;

	@Override
	public String getHelpUrl(String language) {
		String url;
		if("de".equals(language)) {
			url = "http://docs.example/handbuch/layouts/fragments/";
		}
		else {
			url = "http://docs.example/manual/layouts/fragments/";
		}

		return url;
	}

	@Override
	public void fillContent(RelativeLayout layout, Object input) {
		// A two-column form: one label and one selector placed 46 scaled units from the top.
		FormBuilder form = new FormBuilder(layout, 2);
		form.setTopOffset(DisplayScaler.scaleValue(46));
		form.setColumnWidths(new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(200)});
		form.addLabel("Fragment Type");
		this.typeCombo = form.addSlider();
		this.typeCombo.setInput(choices);
		form.setFieldBackground(this.typeCombo, true);
	}

	@Override
	public void onConfirm() {
		// With nothing selected, confirm changes nothing and super.onConfirm is not called.
		if(this.typeCombo.getSelectedItem() != null) {
			PageType type = (PageType)this.typeCombo.getSelectedItem();
			page.addPage(type);
			PageSetupFragment.this.fragmentAdapter.add(page.getPage(type));
			// Choosing SUBPAGE1 also adds SUBPAGE2, so the two arrive as a pair. This matches the
			// delete rule that keeps SUBPAGE1 while SUBPAGE2 exists.
			if(type.equals(PageType.SUBPAGE1)) {
				page.addPage(PageType.SUBPAGE2);
				PageSetupFragment.this.fragmentAdapter.add(page.getPage(PageType.SUBPAGE2));
			}

			page.commit();
			PageSetupFragment.this.saveSetup();
			super.onConfirm();
			PageSetupFragment.this.refreshSetup();
		}
	}
};
    dialog.showDialog();
    dialog.setTitle("Create Fragment");
    // The OK button is enabled explicitly after the dialog is shown.
    dialog.getOkButton().setEnabled(true);
  }

  /**
   * Only when the trouble level is positive, a leaderboard-size Google Mobile Ads view is added to
   * contentLayout. Rule 12 aligns it to the parent's bottom, and an ad is requested right away.
   */
  private void addAdBanner()
  {
    if(IRControlApplication.getInstance().getTroubleLevel() > 0)
    {
      this.adLayout = new RelativeLayout(this.contentLayout.getContext());
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
      params.addRule(12);
      this.adLayout.setLayoutParams(params);
      AdView adView = new AdView(this.titleLayout.getContext());
      adView.setAdSize(AdSize.LEADERBOARD);
      // The ad unit id comes from the application, keyed by AD_UNIT_ID_5.
      adView.setAdUnitId(IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_5));
      this.adLayout.addView(adView);
      adView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
      adView.loadAd(new AdRequest.Builder().build());
      this.contentLayout.addView(this.adLayout);
    }
  }

  /**
   * Same four-page free limit as copyPage. On confirm, the PageEditDialog result is added to the
   * store, reported, inserted sorted and selected, then initialised and persisted.
   */
  public void addPage()
  {
    if((!IRControlApplication.isLicensed()) && (this.pageAdapter.getCount() >= 4))
    {
      this.showPageLimit();
      return;
    }

    PageEditDialog dialog = new PageEditDialog(this.activity) {

        @Override
        public void onConfirm() {
            super.onConfirm();
            PageDefinition page = (PageDefinition)this.getResult();
            PageSetupFragment.this.activity.getStore().addSetup(page);
            CccReporter.reportView(page);
            PageSetupFragment.this.insertPageSorted(page);
            PageSetupFragment.this.fragmentAdapter.clear();
            page.init();
            PageSetupFragment.this.saveSetup();
            PageSetupFragment.this.refreshSetup();
        }
    };
    dialog.showDialog();
    dialog.setTitle("Add Page");
  }

  /**
   * Scans linearly for the first page whose lower-cased name sorts after the new one and inserts
   * there. Example: with "alpha" and "Gamma", "Beta" goes in at index 1. An equal name does not
   * count as later, so duplicates land after the existing ones.
   */
  public void insertPageSorted(PageDefinition page)
  {
    int index;
    for(index = 0; index < this.pageAdapter.getCount(); ++index) {
        if(this.pageAdapter.getItem(index).getName().toLowerCase().compareTo(page.getName().toLowerCase()) > 0) {
            this.pageAdapter.insert(page, index);
            break;
        }
      }

    // no later name found: append at the end
    if(index == this.pageAdapter.getCount()) {
        this.pageAdapter.add(page);
    }

    // Selecting the new page lets pageList react as it does to a user selection.
    this.pageList.setSelectedItem(page);
  }

  /**
   * Opens the given page in PageEditDialog. On confirm the page rows are redrawn and destroy is
   * called on the page. The page is then reselected, its fragments reloaded and the setup
   * persisted. The pages panel's edit button calls this.
   */
  public void deletePage(final PageDefinition page)
  {
    new PageEditDialog(this.activity) {

        @Override
        public void onConfirm() {
            super.onConfirm();
            PageSetupFragment.this.pageAdapter.notifyDataSetChanged();
            page.destroy();
            PageSetupFragment.this.fragmentAdapter.clear();
            PageSetupFragment.this.saveSetup();
            PageSetupFragment.this.pageList.setSelectedItem(page);
            PageSetupFragment.this.loadFragments(page);
            PageSetupFragment.this.refreshSetup();
        }
    }.showAsDialog(page);
  }

  @Override
  public void onAttach(Context context)
  {
    // Both branches cast to SetupActivity, so the host must be one.
    super.onAttach(context);
    if((context instanceof Callbacks))
    {
      // A context implementing Callbacks is stored as callbacks and also as activity;
      // otherwise the context is cast to SetupActivity.
      this.callbacks = (Callbacks) context;
      this.activity = (SetupActivity) context;
      return;
    }

    this.activity = (SetupActivity) context;
  }

  /**
   * Recomputes the column layout from the new window width, converted from dp to pixels.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    int windowWidth = DisplayScaler.toPixels(configuration.screenWidthDp);
    Log.logDebug("New Window with: " + windowWidth, LogCategory.UI);
    // Needs 13+13+12 scaled units of margins plus the 550-wide page column, and 500 more for
    // fragments. Example at scale 1: a 1000 px window is below 1088, so leftPanelWidth = (1000 −
    // 25 − 13) / 2 = 481, and the fragment column starts at 25 + 481 = 506.
    int requiredWidth = DisplayScaler.scaleValue(13) + DisplayScaler.scaleValue(13) + DisplayScaler.scaleValue(12) + DisplayScaler.scaleValue(550);
    if(requiredWidth + DisplayScaler.scaleValue(500) > windowWidth) {
        this.leftPanelWidth = (windowWidth - DisplayScaler.scaleValue(25) - DisplayScaler.scaleValue(13)) / 2;
    }
    else {
      this.leftPanelWidth = 0;
    }

    if(IRControlApplication.getInstance().getTroubleLevel() > 0) {
        DisplayScaler.toPixels(100);
    }

    // A positive width gives two equal columns. Zero restores the fixed 550 and 500 columns,
    // starting 13 and 575 scaled units from the left.
    if(this.leftPanelWidth > 0) {
        this.pageList.placeContainer(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(13), this.leftPanelWidth, -1);
        this.fragmentList.placeContainer(DisplayScaler.scaleValue(25) + this.leftPanelWidth, DisplayScaler.scaleValue(13), this.leftPanelWidth, 
            -1);
    }
    else {
        this.pageList.placeContainer(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(550), -1);
        this.fragmentList.placeContainer(DisplayScaler.scaleValue(575), DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(500), 
            -1);
    }

    // Each panel gets a 100 dp bottom margin under the same trouble-level test that decides
    // whether addAdBanner adds the bottom-aligned banner.
    if(IRControlApplication.getInstance().getTroubleLevel() > 0) {
        ((RelativeLayout.LayoutParams)this.fragmentList.getContainer().getLayoutParams()).bottomMargin = ((int)DisplayScaler.dpToPx(100f));
        ((RelativeLayout.LayoutParams)this.pageList.getContainer().getLayoutParams()).bottomMargin = ((int)DisplayScaler.dpToPx(100f));
    }

    // Invalidating the page adapter rebuilds its rows, whose height and text placement depend on
    // leftPanelWidth.
    this.pageAdapter.notifyDataSetInvalidated();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflates fragment_page_setup and builds every control in code. The page list is filled
    // later, asynchronously, at the end of this method.
    View view = inflater.inflate(R.layout.fragment_page_setup, container, false);
    this.contentLayout = (RelativeLayout)view.findViewById(R.id.fragmentcontent);
    this.titleLayout = (RelativeLayout)this.activity.findViewById(R.id.titlelayout);
    // Page selection enables edit, delete and copy whenever an item is present, then loads that
    // page's fragments.
    this.pageList = new SelectionPanel("Pages") {

        @Override
        public String getHelpUrl(String language) {
            return "de".equals(language) ? "http://docs.example/handbuch/layouts/pages/" : "http://docs.example/manual/layouts/pages/";
        }

        @Override
        public void onItemSelected(Object item) {
            super.onItemSelected(item);
            this.getEditButton().setEnabled(item != null);
            this.getDeleteButton().setEnabled(item != null);
            PageSetupFragment.this.copyButton.setEnabled(item != null);
            PageDefinition page = (PageDefinition)item;
            PageSetupFragment.this.loadFragments(page);
            // Fragment adding stays enabled unless the page is of type Widget, or is a
            // Notification page that already has a BIGNOTIFICATION. A null selection also leaves
            // it enabled.
            if(((item == null) || (!PageType2.Widget.name().equals(page.getType()))) && ((item == null) || (!PageType2.Notification.name().equals(page.getType())) || (page.getPage(PageType.BIGNOTIFICATION) == null))) {
                PageSetupFragment.this.fragmentList.getAddButton().setEnabled(true);
            }
            else {
                PageSetupFragment.this.fragmentList.getAddButton().setEnabled(false);
            }
        }
    };
    // When leftPanelWidth is positive, rows are 70 scaled units tall with the file name under the
    // page name. Otherwise rows are 52 tall with the file name on the same line, 260 units from
    // the left. The icon depends on the page type: View, Widget, Notification, or a generic layout
    // icon.
    this.pageAdapter = new SelectableArrayAdapter<PageDefinition>(this.titleLayout.getContext(), R.layout.listitem) {

        @Override
        public View createView(int position, ViewGroup parent) {
            PageDefinition page = this.getItem(position);
            RelativeLayout row = new RelativeLayout(parent.getContext());
            row.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue((PageSetupFragment.this.leftPanelWidth > 0 ? 70 : 52))));
            TextView nameView = new TextView(row.getContext());
            nameView.setText(page.getName());
            nameView.setTextSize(0, DisplayScaler.toScaledFloat(18));
            nameView.setTextColor(ViewCompat.MEASURED_STATE_MASK);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(-2, -2);
            nameParams.setMargins(DisplayScaler.scaleValue(56), DisplayScaler.scaleValue(PageSetupFragment.this.leftPanelWidth > 0 ? 6 : 10), 0, 0);
            nameView.setLayoutParams(nameParams);
            row.addView(nameView);
            TextView fileView = new TextView(row.getContext());
            fileView.setText(page.getFileName());
            fileView.setTextSize(0, DisplayScaler.toScaledFloat(18));
            fileView.setTextColor(ViewCompat.MEASURED_STATE_MASK);
            RelativeLayout.LayoutParams fileParams = new RelativeLayout.LayoutParams(-2, -2);
            int fileLeft = PageSetupFragment.this.leftPanelWidth > 0 ? DisplayScaler.scaleValue(56) : DisplayScaler.scaleValue(260);
            int fileTop = PageSetupFragment.this.leftPanelWidth > 0 ? DisplayScaler.scaleValue(36) : DisplayScaler.scaleValue(10);
            fileParams.setMargins(fileLeft, fileTop, 0, 0);
            fileView.setLayoutParams(fileParams);
            row.addView(fileView);
            ImageView iconView = new ImageView(row.getContext());
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(45));
            int iconTop = PageSetupFragment.this.leftPanelWidth > 0 ? DisplayScaler.scaleValue(13) : DisplayScaler.scaleValue(3);
            iconParams.setMargins(DisplayScaler.scaleValue(3), iconTop, DisplayScaler.scaleValue(3), 0);
            iconView.setLayoutParams(iconParams);
            if(PageType2.View.name().equals(page.getType())) {
                iconView.setImageResource(R.drawable.preferences_plugin);
            }
            else if(PageType2.Widget.name().equals(page.getType())) {
                iconView.setImageResource(R.drawable.user_desktop);
            }
            else if(PageType2.Notification.name().equals(page.getType())) {
                iconView.setImageResource(R.drawable.knotes);
            }
            else {
                iconView.setImageResource(R.drawable.layout);
            }

            row.addView(iconView);
            return row;
        }
    };
    // Same width test as onConfigurationChanged, but applied to the full screen width, since no
    // configuration is available yet.
    this.leftPanelWidth = 0;
    if(DisplayScaler.scaleValue(13) + DisplayScaler.scaleValue(13) + DisplayScaler.scaleValue(12) + DisplayScaler.scaleValue(550) + DisplayScaler.scaleValue(500) > DisplayScaler.getScreenWidth())
    {
      this.leftPanelWidth = (DisplayScaler.getScreenWidth() - DisplayScaler.scaleValue(25) - DisplayScaler.scaleValue(13)) / 2;
    }

    if(this.leftPanelWidth > 0)
    {
      this.pageList.build(this.contentLayout, this.leftPanelWidth, -1);
    }
    else
    {
      this.pageList.build(this.contentLayout, DisplayScaler.scaleValue(550), -1);
    }

    this.pageList.setItemAdapter(this.pageAdapter);
    if(IRControlApplication.getInstance().getTroubleLevel() > 0)
    {
      ((RelativeLayout.LayoutParams)this.pageList.getContainer().getLayoutParams()).bottomMargin = ((int)DisplayScaler.dpToPx(100f));
    }

    // The copy button sits 40×40 at the right edge of the pages panel (rule 11, 203 units of right
    // margin). It starts disabled, is registered as the panel's button at index 3, and the panel
    // margins are then re-applied.
    RelativeLayout pageContainer = this.pageList.getContainer();
    this.copyButton = new IconView(pageContainer.getContext());
    this.copyButton.setBackgroundResource(R.drawable.copy);
    RelativeLayout.LayoutParams copyParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
    copyParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(203), 0);
    copyParams.addRule(11);
    this.copyButton.setLayoutParams(copyParams);
    this.copyButton.setEnabled(false);
    pageContainer.addView(this.copyButton);
    this.pageList.insertButton(this.copyButton, 3);
    this.pageList.applyMargins();
    this.pageList.getAddButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            PageSetupFragment.this.addPage();
        }
    });
    // The edit button opens the selected page through deletePage, which shows PageEditDialog.
    this.pageList.getEditButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            PageDefinition page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
            PageSetupFragment.this.deletePage(page);
        }
    });
    this.pageList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            // The main page file is never removed; the user is offered its replacement instead.
            if("Main.xml".equals(((PageDefinition)PageSetupFragment.this.pageList.getSelectedItem()).getFileName())) {
                PageSetupFragment.this.offerMainPageReplacement();
                return;
            }

            YesNoDialog dialog = new YesNoDialog(PageSetupFragment.this.activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(146), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
	private PageDefinition page;

	@Override
	public void fillContent(RelativeLayout layout, Object input) {
		super.fillContent(layout, input);
		// The page to delete is taken from the selection when the dialog is filled, and onYes
		// works on this captured page.
		this.page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
		TextView message = new TextView(layout.getContext());
		message.setText("Delete Page " + this.page.getName() + "?");
		message.setTextColor(ViewCompat.MEASURED_STATE_MASK);
		message.setTextSize(0, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
		message.setLayoutParams(params);
		message.setTextAlignment(4);
		layout.addView(message);
	}

	@Override
	public void onYes() {
			// The selected row leaves the adapter and the captured page leaves the store. Existing
			// SUBPAGE1 to 3 files, named by tabFileName, are deleted from the app's files
			// directory, and then the page's own file. File.delete reports failure by returning
			// false, which is ignored here.
			PageSetupFragment.this.pageAdapter.remove((PageDefinition)PageSetupFragment.this.pageList.getSelectedItem());
			PageSetupFragment.this.saveSetup();
			PageSetupFragment.this.activity.getStore().removePage(this.page);
			String fileName = this.page.getFileName();
			if(this.page.getPage(PageType.SUBPAGE1) != null) {
				new File(MainActivity.getAppContext().getFilesDir(), this.page.tabFileName(fileName, PageType.SUBPAGE1)).delete();
			}

			if(this.page.getPage(PageType.SUBPAGE2) != null) {
				new File(MainActivity.getAppContext().getFilesDir(), this.page.tabFileName(fileName, PageType.SUBPAGE2)).delete();
			}

			if(this.page.getPage(PageType.SUBPAGE3) != null) {
				new File(MainActivity.getAppContext().getFilesDir(), this.page.tabFileName(fileName, PageType.SUBPAGE3)).delete();
			}

			new File(MainActivity.getAppContext().getFilesDir(), fileName).delete();
			// No page is selected any more, so the fragment list is emptied and its edit and
			// delete buttons are disabled.
			PageSetupFragment.this.fragmentAdapter.clear();
			PageSetupFragment.this.fragmentList.getEditButton().setEnabled(false);
			PageSetupFragment.this.fragmentList.getDeleteButton().setEnabled(false);
			super.onYes();
			PageSetupFragment.this.refreshSetup();
		}
};
            dialog.showDialog();
            dialog.setTitle("Delete Page");
        }
    });
    this.copyButton.setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            PageSetupFragment.this.copyPage((PageDefinition)PageSetupFragment.this.pageList.getSelectedItem());
        }
    });
    this.fragmentList = new SelectionPanel("Fragments") {

        @Override
        public String getHelpUrl(String language) {
            return "de".equals(language) ? "http://docs.example/handbuch/layouts/fragments/" : "http://docs.example/manual/layouts/fragments/";
        }

        @Override
        public void onItemSelected(Object item) {
            super.onItemSelected(item);
            this.getEditButton().setEnabled(item != null);
            // Edit follows the selection alone, while delete goes through the dependency rules in
            // updateButtons.
            this.updateButtons();
        }

        // only optional fragments that no other fragment depends on may be deleted
        @Override
        protected void updateButtons() {
            // Delete is off for no selection, WIDGET and NOTIFICATION. It is off for SUBPAGE1
            // while SUBPAGE2 or CONTEXT1 exists, for SUBPAGE2 while SUBPAGE3 or CONTEXT2 exists,
            // and for SUBPAGE3 while CONTEXT3 exists. It is off for any other type except CONTEXT,
            // CONTEXT1 to 3 and BIGNOTIFICATION. Example: with SUBPAGE1, SUBPAGE2 and CONTEXT2,
            // CONTEXT2 must go before SUBPAGE2 can.
            PageDefinition page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
            WidgetPage fragment = (WidgetPage)this.getSelectedItem();
            if(fragment == null || fragment.getType().equals(PageType.WIDGET) || fragment.getType().equals(PageType.NOTIFICATION)
                    || !fragment.getType().equals(PageType.BIGNOTIFICATION) && !fragment.getType().equals(PageType.CONTEXT)
                    && (fragment.getType().equals(PageType.SUBPAGE1)
                    ? page.getPage(PageType.SUBPAGE2) != null || page.getPage(PageType.CONTEXT1) != null
                    : fragment.getType().equals(PageType.SUBPAGE2) ? page.getPage(PageType.SUBPAGE3) != null || page.getPage(PageType.CONTEXT2) != null
                    : fragment.getType().equals(PageType.SUBPAGE3) ? page.getPage(PageType.CONTEXT3) != null
                    : !fragment.getType().equals(PageType.CONTEXT1) && !fragment.getType().equals(PageType.CONTEXT2) && !fragment.getType().equals(PageType.CONTEXT3))) {
                this.getDeleteButton().setEnabled(false);
                return;
            }

            this.getDeleteButton().setEnabled(true);
        }
    };
    // Fragment rows are a single line, 52 scaled units tall, showing the display name.
    this.fragmentAdapter = new SelectableArrayAdapter<WidgetPage>(this.titleLayout.getContext(), R.layout.listitem) {

        @Override
        public View createView(int position, ViewGroup parent) {
            WidgetPage fragment = this.getItem(position);
            RelativeLayout row = new RelativeLayout(parent.getContext());
            row.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(52)));
            TextView nameView = new TextView(row.getContext());
            nameView.setText(fragment.getDisplayName());
            nameView.setTextSize(0, DisplayScaler.toScaledFloat(18));
            nameView.setTextColor(ViewCompat.MEASURED_STATE_MASK);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), 0, 0);
            nameView.setLayoutParams(params);
            row.addView(nameView);
            return row;
        }
    };
    if(this.leftPanelWidth > 0)
    {
      this.fragmentList.buildWithMargins(this.contentLayout, DisplayScaler.scaleValue(25) + this.leftPanelWidth, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(this.leftPanelWidth), -1, true);
    }
    else
    {
      this.fragmentList.buildWithMargins(this.contentLayout, DisplayScaler.scaleValue(575), DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(500), -1, true);
    }

    this.fragmentList.setItemAdapter(this.fragmentAdapter);
    if(IRControlApplication.getInstance().getTroubleLevel() > 0)
    {
      ((RelativeLayout.LayoutParams)this.fragmentList.getContainer().getLayoutParams()).bottomMargin = ((int)DisplayScaler.dpToPx(100f));
    }

    this.fragmentList.getEditButton().setBackgroundResource(R.drawable.editscreen);
    this.fragmentList.getEditButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            // Opens ScreenEditorActivity for the selected page and fragment. The wait indicator is
            // hidden again in onResume.
            WaitIndicator.setVisible(true);
            Bundle extras = new Bundle();
            Intent intent = new Intent(PageSetupFragment.this.activity.getApplicationContext(), ScreenEditorActivity.class);
            final PageDefinition page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
            if(page == null) {
                return;
            }

            // A one-shot listener: on the first change it unregisters itself and flags the setup
            // as changed.
            page.setListener(new PageDefinition.PageListener() {

                @Override
                public void onChanged() {
                    page.setListener(null);
                    PageSetupFragment.this.saveSetup();
                }
            });
            WidgetPage fragment = (WidgetPage)PageSetupFragment.this.fragmentList.getSelectedItem();
            // The editor receives the page's file name and the fragment's PageType as a serialized
            // extra.
            extras.putString("page", page.getFileName());
            extras.putSerializable("fragment", fragment.getType());
            intent.putExtras(extras);
            // Flag 65536 is FLAG_ACTIVITY_NO_ANIMATION. Request code 0 identifies the result in
            // the host activity.
            intent.addFlags(65536);
            PageSetupFragment.this.activity.startActivityForResult(intent, 0);
        }
    });
    this.fragmentList.getAddButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            PageDefinition page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
            PageSetupFragment.this.addFragment(page);
        }
    });
    this.fragmentList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {

        @Override
        public void onSingleClick(View clicked) {
            // The fragment is captured when the button is clicked, before the dialog opens.
            final WidgetPage fragment = (WidgetPage)PageSetupFragment.this.fragmentList.getSelectedItem();
            YesNoDialog dialog = new YesNoDialog(PageSetupFragment.this.activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(420), DisplayScaler.scaleValue(300)) {
	@Override
	public void fillContent(RelativeLayout layout, Object input) {
		super.fillContent(layout, input);
		TextView message = new TextView(layout.getContext());
		message.setText("Delete page fragment " + fragment.getDisplayName() + "?");
		message.setTextColor(ViewCompat.MEASURED_STATE_MASK);
		message.setTextSize(0, DisplayScaler.toScaledFloat(18));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
		message.setLayoutParams(params);
		message.setTextAlignment(4);
		layout.addView(message);
	}

	@Override
	public void onYes() {
			// Without a fragment or a selected page nothing is removed, but the dialog still
			// closes and the file is still written.
			if(fragment != null) {
				PageDefinition page = (PageDefinition)PageSetupFragment.this.pageList.getSelectedItem();
				if(page != null) {
					// The page is updated and committed before the row is removed from the
					// adapter, then the change is flagged.
					page.removePage(fragment);
					page.commit();
					PageSetupFragment.this.fragmentAdapter.remove(fragment);
					PageSetupFragment.this.saveSetup();
				}
			}

			super.onYes();
			PageSetupFragment.this.refreshSetup();
		}
};
            dialog.showDialog();
            dialog.setTitle("Delete Fragment");
        }
    });
    // Fragment adding stays disabled until a page is selected and its fragments are loaded.
    this.fragmentList.getAddButton().setEnabled(false);
    // The page list loads off the UI thread. Sorting a copy leaves the array returned by getSetups
    // in its order.
    ThreadPool.execute(new TaskBase() {

        @Override
        public void execute() {
            PageDefinition[] setups = PageSetupFragment.this.activity.getStore().getSetups();
            final PageDefinition[] sorted = Arrays.copyOf(setups, setups.length);
            // Same lower-cased name order as insertPageSorted, so later inserts keep the list
            // sorted.
            Arrays.sort(sorted, new Comparator() {

                public int compareByName(PageDefinition first, PageDefinition second) {
                    return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
                }

                @Override
                public int compare(Object first, Object second) {
                    return this.compareByName(((PageDefinition)first), ((PageDefinition)second));
                }
            });
            // The adapter is only changed on the UI thread, after sorting is done.
            PageSetupFragment.this.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PageSetupFragment.this.pageAdapter.clear();
                    PageSetupFragment.this.pageAdapter.addAll(sorted);
                }
            });
        }
    }, "Page Setup Load");
    // The ad banner is added after both panels have been built.
    this.addAdBanner();
    return view;
  }

  @Override
  public void onDetach()
  {
    // Drops the callbacks reference stored in onAttach.
    super.onDetach();
    this.callbacks = null;
  }

  @Override
  public void onResume()
  {
    // Hides any wait indicator left by loadFragments or by the screen editor launch when this
    // fragment comes back to the front.
    WaitIndicator.setVisible(false);
    super.onResume();
  }

  /**
   * An empty interface: onAttach records a host that implements it as callbacks.
   */
  public interface Callbacks
  {
  }
}
