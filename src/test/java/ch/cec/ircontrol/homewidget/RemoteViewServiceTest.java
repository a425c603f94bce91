/*
 * Drives the app's home-screen widget and its notification pages through Robolectric's widget,
 * notification and service shadows, as a launcher and the page setup would. Each test writes page
 * files and their Pages.xml entries with addPage or builds pages in memory, then repeatedly hands
 * the queued service starts to a single RemoteViewService with runServices inside await until the
 * widget view or notification shows the expected text. The service controller and start counter
 * are shared by all helpers of one test and are torn down after it. Settings link a widget to its
 * page through the "WidgetID" preference key.
 */
package ch.cec.ircontrol.homewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.setup.DialogView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The home-screen widget as a launcher drives it: a widget of the app is placed, its configure activity links it to a
 * page of type Widget, the service draws that page into the widget and a click on it runs the page's action.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewServiceTest {

	/**
	 * Page of type Widget, 400 by 200, with one text button labelled "Lamp on" whose COMMAND
	 * action sends the event property "lamp" with value "on"; the tests find that event to prove
	 * the click reached the page's action.
	 */
	private static final String LAMP_PAGE = "<?xml version='1.0' encoding='UTF-8'?><Items>\n"
			+ "\t<basePageWidth>400</basePageWidth>\n\t<basePageHeight>200</basePageHeight>\n\t<type>Widget</type>\n"
			+ "\t<TextButton>\n\t\t<x>10</x>\n\t\t<y>10</y>\n\t\t<width>200</width>\n\t\t<height>80</height>\n"
			+ "\t\t<text>Lamp on</text>\n\t\t<size>20</size>\n"
			+ "\t\t<Action type=\"COMMAND\"><command>sendevent</command><argument>lamp</argument><value>on</value></Action>\n"
			+ "\t</TextButton>\n</Items>\n";

	/**
	 * Page of type Notification with one text "Now playing" and no action; the notification tests
	 * read that text back from the inflated notification layout.
	 */
	private static final String PLAYER_PAGE = "<?xml version='1.0' encoding='UTF-8'?><Items>\n"
			+ "\t<basePageWidth>400</basePageWidth>\n\t<basePageHeight>200</basePageHeight>\n\t<type>Notification</type>\n"
			+ "\t<Text>\n\t\t<x>10</x>\n\t\t<y>10</y>\n\t\t<width>300</width>\n\t\t<height>60</height>\n"
			+ "\t\t<text>Now playing</text>\n\t\t<size>20</size>\n\t</Text>\n</Items>\n";

	/**
	 * Created on the first RemoteViewService start that runServices finds, reused for every later
	 * start in the same test, and destroyed after it.
	 */
	private ServiceController<RemoteViewService> service;
	/**
	 * Incremented before each startCommand so every delivered start gets its own id, starting at
	 * 1.
	 */
	private int startId;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void configuredWidgetShowsItsPageAndAClickRunsThePageAction() throws Exception {
		// Starts the app so its files directory and Pages.xml exist before addPage reads and
		// extends that list.
		AppHost.launch();
		addPage("Lamp", "Lamp.xml", "Widget", "", LAMP_PAGE);

		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Placing the widget makes the provider ask for a service start, which stays queued until
		// runServices delivers it.
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.xml.widget_layout);
		runServices();
		// the provider starts the service with startForegroundService: Android 8+ ends the app unless it goes to the foreground
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

		// the launcher opens the configure activity of the widget, where the user picks the page
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The ACTION_APPWIDGET_CONFIGURE intent carries the widget id, which the activity needs to
		// know which widget to link.
		WidgetSetupActivity setup = AppHost.start(WidgetSetupActivity.class, configure);
		// Delivers the starts the activity asked for so its page list is filled before it is
		// searched.
		runServices();
		ListView pages = find(setup.getWindow().getDecorView(), ListView.class);
		// Only the one page of type Widget added above is listed.
		assertEquals(1, pages.getCount());
		// Selects the first row, then the dialog's OK confirms it; the activity must then report
		// RESULT_OK for the launcher to keep the widget.
		pages.performItemClick(pages.getChildAt(0), 0, 0);
		find(setup.getWindow().getDecorView(), DialogView.class).getOkButton().performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		// The choice is stored as the page's file name under "WidgetID" plus the widget id in the
		// "IRControlSettings" preferences, which is where the service looks up a widget's page.
		assertEquals("Lamp.xml", app.getSharedPreferences("IRControlSettings", 0).getString("WidgetID" + widgetId, null));

		// A one-element array, because the lambda below can only assign to an element of an
		// effectively final local.
		final View[] button = new View[1];
		// The widget view appears only after the service has handled the update, so each round
		// delivers pending starts and looks for the button again.
		await(() -> {
			runServices();
			View view = shadowOf(manager).getViewFor(widgetId);
			button[0] = view == null ? null : view.findViewById(R.id.btnWidget);
			return button[0] != null;
		});
		assertEquals("Lamp on", ((TextView) button[0]).getText().toString());

		// Copy-on-write, because the event may be added from another thread while the await
		// condition reads the list.
		final CopyOnWriteArrayList<Event> events = new CopyOnWriteArrayList<Event>();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// Keeps only the events of the "lamp" property, so events from the app's own
				// startup do not count.
				if ("lamp".equals(event.getProperty())) {
					events.add(event);
				}
			}
		};
		EventDispatcher.addListener(listener);
		try {
			// The click goes through the widget's pending intent, so the action runs only after
			// the resulting service start is delivered.
			button[0].performClick();
			await(() -> {
				runServices();
				return !events.isEmpty();
			});
			assertEquals("on", events.get(0).getValue());
			// The sender is "RV" followed by the widget id, for example "RV1" for widget 1, naming
			// the widget the click came from.
			assertEquals("RV" + widgetId, events.get(0).getSender());
		} finally {
			// Removed in finally so a failed assertion does not leave the listener recording into
			// later tests.
			EventDispatcher.removeListener(listener);
		}
	}

	@Test
	public void resizedWidgetKeepsItsPageWhenTheLauncherRebuildsIt() throws Exception {
		AppHost.launch();
		addPage("Lamp", "Lamp.xml", "Widget", "", LAMP_PAGE);
		int widgetId = placeWidget("Lamp.xml");
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());

		// the user resizes the widget; later the launcher builds its view again (rotation, restart)
		Bundle options = new Bundle();
		// New size limits stored as the widget's options: a maximum width of 300 and a minimum
		// height of 100.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
		manager.updateAppWidgetOptions(widgetId, options);
		Application app = RuntimeEnvironment.getApplication();
		// An explicit broadcast to the provider, carrying the widget id and the options, as the
		// launcher sends after a resize.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(app, WidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		// Runs the broadcast on the main looper so the provider's reaction, including any service
		// start, is queued before runServices.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		// Builds the view again from the last RemoteViews the widget was given; the text must
		// still be "Lamp on", so the resize must not lose the page link.
		shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		assertEquals("Lamp on", shownText(widgetId));
	}

	@Test
	public void editedPageIsDrawnIntoTheWidgetShowingIt() throws Exception {
		AppHost.launch();
		addPage("Lamp", "Lamp.xml", "Widget", "", LAMP_PAGE);
		int widgetId = placeWidget("Lamp.xml");

		// the page setup saves the changed page and announces the change
		Files.write(new File(IRControlApplication.getFilesDirPath(), "Lamp.xml").toPath(),
				LAMP_PAGE.replace("Lamp on", "Lamp off").getBytes(StandardCharsets.UTF_8));
		// The widget must show "Lamp off" afterwards, so the service has to read the page file
		// again rather than keep the drawn copy.
		EventDispatcher.fireSystemEvent(1, "Lamp.xml");
		await(() -> {
			runServices();
			return "Lamp off".equals(shownText(widgetId));
		});
	}

	/** Places a widget of the app on the home screen, linked to the page as its configure activity links it, and drawn. */
	private int placeWidget(String page) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.xml.widget_layout);
		// Commits the same preference the configure activity writes, so the service can find the
		// page without the activity.
		app.getSharedPreferences("IRControlSettings", 0).edit().putString("WidgetID" + widgetId, page).commit();
		// Asks for an update of just this widget; the await below delivers the start and waits
		// until the button shows any text.
		app.startService(new Intent(app, RemoteViewService.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		await(() -> {
			runServices();
			return shownText(widgetId) != null;
		});
		return widgetId;
	}

	/** The text of the widget's button as the home screen shows it, null while there is none. */
	private static String shownText(int widgetId) {
		// Null until the service has given the widget its first view, and null again if that view
		// has no btnWidget.
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
		View button = view == null ? null : view.findViewById(R.id.btnWidget);
		return button == null ? null : ((TextView) button).getText().toString();
	}

	@Test
	public void notificationPageShowsAsOngoingNotificationUntilThePageIsDeleted() throws Exception {
		AppHost.launch();
		// The extra notiId field makes -1 the notification id the service uses for this page, so
		// the notification is looked up under -1.
		addPage("Player", "Player.xml", "Notification", "\t<notiId>-1</notiId>\n", PLAYER_PAGE);
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// the service builds a notification for every page of type Notification
		await(() -> {
			runServices();
			return shadowOf(notifications).getNotification(-1) != null;
		});
		Notification shown = shadowOf(notifications).getNotification(-1);
		// The flag must be set, so the user cannot swipe the notification away.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification is posted on the "ircontrol" channel, which Android 8 and later require
		// for it to be shown.
		assertEquals("ircontrol", shown.getChannelId());
		// Inflates the notification's custom layout so its text view can be read as the user would
		// see it.
		View content = shown.contentView.apply(app, null);
		assertEquals("Now playing", ((TextView) content.findViewById(R.id.text)).getText().toString());

		// deleting the page in the setup takes its notification away
		SetupDataManager.getInstance().removePage(ControlRegistry.getInstance().findSetup("Player.xml"));
		await(() -> {
			runServices();
			return shadowOf(notifications).getNotification(-1) == null;
		});
	}

	@Test
	public void twoNotificationPagesMadeInTheSetupShowTwoNotifications() throws Exception {
		AppHost.launch();
		// Each page gets its notification id while being added, so the ids read back below tell
		// the two notifications apart.
		PageDefinition player = createNotificationPage("Player", "Player.xml", "Now playing");
		PageDefinition weather = createNotificationPage("Weather", "Weather.xml", "Sunny");
		// Writes the page list so the app, and with it the service, sees both new pages.
		SetupDataManager.getInstance().writePagesFile();

		await(() -> {
			runServices();
			// Both notifications must exist with their own texts; if the two pages shared an id,
			// one text would replace the other.
			return "Now playing".equals(notificationText(player.getNotiId())) && "Sunny".equals(notificationText(weather.getNotiId()));
		});
	}

	/** A page of type Notification with one text, as the page editor creates it and the layout editor fills it. */
	private static PageDefinition createNotificationPage(String name, String file, String text) throws Exception {
		// Built with the setters the page editor uses; the notification page holds one text widget
		// read from XML.
		PageDefinition page = new PageDefinition();
		page.setName(name);
		page.setFileName(file);
		page.setType("Notification");
		page.setEnabled(true);
		page.setBasePageHeight(200);
		page.setBasePageWidth(400);
		String xml = "<Text><x>10</x><y>10</y><width>300</width><height>60</height><text>" + text + "</text><size>20</size></Text>";
		page.getPage(PageType.NOTIFICATION).addWidget(new TextWidget(null, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
		// The page is committed before it is handed to the setup data manager.
		page.commit();
		SetupDataManager.getInstance().addSetup(page);
		return page;
	}

	/** The text a notification shows, null while there is no such notification. */
	private static String notificationText(int id) {
		Application app = RuntimeEnvironment.getApplication();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Inflates the notification's content view to read the text of its R.id.text view.
		return shown == null ? null : ((TextView) shown.contentView.apply(app, null).findViewById(R.id.text)).getText().toString();
	}

	/** Writes a page file and lists it in Pages.xml, as the page setup saves them, and lets the app read the list. */
	static void addPage(String name, String file, String type, String fields, String xml) throws Exception {
		// Requires Pages.xml to exist already with a closing Items tag; without that file
		// readAllBytes throws.
		String dir = IRControlApplication.getFilesDirPath();
		Files.write(new File(dir, file).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		File pages = new File(dir, "Pages.xml");
		String index = new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8);
		// The fields string goes in verbatim just before the closing Page tag, for example a
		// notiId element.
		String entry = "\t<Page>\n\t\t<name>" + name + "</name>\n\t\t<file>" + file + "</file>\n\t\t<type>" + type
				+ "</type>\n\t<enabled>true</enabled>\n\t\t<basePageWidth>400</basePageWidth>\n\t\t<basePageHeight>200</basePageHeight>\n" + fields
				+ "\t</Page>\n";
		try (FileOutputStream out = new FileOutputStream(pages)) {
			// The new entry is put before every closing Items tag; a well-formed list has exactly
			// one.
			out.write(index.replace("</Items>", entry + "</Items>").getBytes(StandardCharsets.UTF_8));
		}
		// Reloads the page list so the registry knows the new page before the test goes on.
		new PageController("Pages.xml").build(null, null);
	}

	/** Hands the service starts the app asked for to the one RemoteViewService instance, as Android does. */
	private void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains the queue of started services; starts of any other service are taken off and
		// dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!RemoteViewService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				// The first start creates the service, as Android would; later starts reuse it and
				// only run startCommand.
				service = Robolectric.buildService(RemoteViewService.class, intent).create();
			}
			// Each start is delivered with its own intent and a new start id.
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Fails the test once 8 seconds have passed and the condition still does not hold.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling the main looper each round runs work posted from service or worker threads,
			// which the condition may depend on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search of a view tree, returning the first view of the given type, the root
	 * itself included, or null if none matches.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
