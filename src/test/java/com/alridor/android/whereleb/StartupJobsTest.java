/*
 * Exercises entry points the app does not start itself: Splash intents carrying a target or an
 * item, GCM registration and messages, and the home-screen widget. Robolectric only records
 * started activities and services. So each test reads the recorded intents back, through
 * nextStarted or nextService, and runs a recorded WhereLebService by hand with run when its effect
 * is needed. Tests reset or rely on the RUNNINGAPP preference to choose between the two Splash
 * paths: with WhereLeb started underneath, or without it.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.SplashTest.nextStarted;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.data.WidgetProvider;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Jobs that the system or another app starts: Splash with a target, push messages and the
 * home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	private final Application app = RuntimeEnvironment.getApplication();

	/** The newest service started of the given class, waiting for it at most 10 s. */
	private Intent nextService(Class<?> service) throws InterruptedException {
		// Started services are drained in turn and any of another class are dropped. The one
		// returned is the first match found. If no match appears before waitFor gives up, the slot
		// ends as null.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			while ((next[0] = shadowOf(app).getNextStartedService()) != null) {
				if (next[0].getComponent().getClassName().equals(service.getName())) {
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	private static <T extends Service> T run(Class<T> service, Intent intent) {
		// Creating the service and delivering the intent through startCommand with flags 0 and
		// start id 1 runs the work the real system would start.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	private void appNotRunning() {
		// With RUNNINGAPP false, Splash treats the app as not running and starts WhereLeb under
		// the target.
		DataAccess.getInstance().setPreference(PreferenceType.RUNNINGAPP, false);
	}

	@Test
	public void splashWithATargetOpensItsListOverWhereLeb() throws Exception {
		String[] targets = {"movies", "events", "news", "gas"};
		// A command of 0 marks the gas target, which opens GasInformation instead of a
		// SearchResults list and so has no command extra to check.
		int[] commands = {R.string.movies, R.string.events, R.string.news, 0};
		for (int i = 0; i < targets.length; i++) {
			// The preference is reset on every round so each Splash takes the not-running path,
			// whatever an earlier round left behind.
			appNotRunning();
			Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class).putExtra("target", targets[i])).setup();

			// The newest comes first: the target, then WhereLeb under it.
			Intent target = nextStarted();
			assertEquals(WhereLeb.class.getName(), nextStarted().getComponent().getClassName());
			if (commands[i] == 0) {
				assertEquals(GasInformation.class.getName(), target.getComponent().getClassName());
			} else {
				assertEquals(SearchResults.class.getName(), target.getComponent().getClassName());
				assertEquals(commands[i], target.getIntExtra("command", -1));
			}
		}
	}

	@Test
	public void splashWithAnItemOpensItsDetailsOverWhereLeb() throws Exception {
		appNotRunning();
		TestBackend.splashDone();
		@SuppressWarnings("unchecked")
		ArrayList<ItemView> items = (ArrayList<ItemView>) DataAccess.getInstance().getWidgetItems().getList();
		String[] targets = {"placedetails", "moviedetails", "eventdetails"};
		Class<?>[] kinds = {PlaceView.class, MovieView.class, EventView.class};
		Class<?>[] screens = {PlaceDetails.class, MovieDetails.class, EventDetails.class};
		// These are the extra keys under which each details screen receives its item, in the same
		// order as targets.
		String[] keys = {"business", "movie", "event"};
		for (int i = 0; i < targets.length; i++) {
			ItemView item = null;
			// The first widget item of each view class is taken. Ad and non-ad places are not told
			// apart here.
			for (ItemView candidate : items) {
				if (item == null && kinds[i].isInstance(candidate)) {
					item = candidate;
				}
			}
			appNotRunning();
			Intent intent = new Intent(app, Splash.class).putExtra("target", targets[i]).putExtra("item", item);
			Robolectric.buildActivity(Splash.class, intent).setup();

			Intent details = nextStarted();
			assertEquals(WhereLeb.class.getName(), nextStarted().getComponent().getClassName());
			assertEquals(screens[i].getName(), details.getComponent().getClassName());
			assertEquals(item.getTitle(), ((ItemView) details.getParcelableExtra(keys[i])).getTitle());
		}
	}

	@Test
	public void splashWithAnItemWhileTheAppRunsOpensJustItsDetails() throws Exception {
		// RUNNINGAPP is true by default and while WhereLeb is up.
		TestBackend.splashDone();
		PlaceView place = PlaceJobsTest.found("Zaatar");
		Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class).putExtra("target", "placedetails").putExtra("item", place)).setup();

		Intent details = nextStarted();
		assertEquals(PlaceDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(place.getTitle(), ((ItemView) details.getParcelableExtra("business")).getTitle());
	}

	@Test
	public void aScreensResumeRefreshesStaleData() throws Exception {
		WhereLebJobsTest.home();

		// Showing the home screen records a WhereLebService start. Running it by hand must make
		// the app ask the backend for fresh data, which shows up as an "all" entry in the backend
		// log.
		run(WhereLebService.class, nextService(WhereLebService.class));

		assertTrue(waitFor(() -> backend.logged("all") != null));
	}

	@Test
	public void pushRegistrationHandsTheIdToTheBackend() throws Exception {
		WhereLebJobsTest.home();

		Intent registration = nextService(GCMIntentService.class);
		// onHandleIntent is called directly on the recorded registration intent, so the work runs
		// synchronously on this thread.
		Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);

		assertTrue(waitFor(() -> backend.logged("gcm") != null));
	}

	@Test
	public void aPushMessageTapOpensItsTargetList() throws Exception {
		// This intent mimics a GCM RECEIVE delivery, with the text to show and the list it should
		// open.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "New movies this week").putExtra("target", "movies");
		Robolectric.buildService(GCMIntentService.class, message).create().get().onHandleIntent(message);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(7589);
		assertNotNull(notification);
		// Sending the notification's content intent only records a WhereLebService start. That
		// start is run next so the service can open the list.
		notification.contentIntent.send();
		run(WhereLebService.class, nextService(WhereLebService.class));

		// RUNNINGAPP is true by default and while WhereLeb is up, so the list opens without Splash.
		Intent list = nextStarted();
		assertEquals(SearchResults.class.getName(), list.getComponent().getClassName());
		assertEquals(R.string.movies, list.getIntExtra("command", -1));
	}

	@Test
	public void withTwoWidgetsPlacedTheFirstOpensEachKindOfItemItShows() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Two widgets are placed, but only the first one's view is read and tapped.
		int first = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
		shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
		TestBackend.splashDone();
		@SuppressWarnings("unchecked")
		ArrayList<ItemView> items = (ArrayList<ItemView>) DataAccess.getInstance().getWidgetItems().getList();
		// The first featured place, recently added place, movie and event.
		Set<String> kinds = new HashSet<String>();
		for (int i = 0; i < items.size(); i++) {
			ItemView item = items.get(i);
			// The key joins the class name with the ad flag, so a PlaceView ad gives
			// "…PlaceViewtrue" and a plain place "…PlaceViewfalse". Other kinds always end in
			// "false". Only the first index of each key is tested.
			if (!kinds.add(item.getClass().getName() + (item instanceof PlaceView && ((PlaceView) item).getIsAd()))) {
				continue;
			}
			// Setting WIDGETINDEX to i and broadcasting the auto-update makes the widget show item
			// i. The wait then checks that the details are visible and that the title matches this
			// item.
			DataAccess.getInstance().setPreference(PreferenceType.WIDGETINDEX, i);
			app.sendBroadcast(new Intent(WidgetProvider.ACTION_AUTO_UPDATE));
			View view = shadowOf(widgets).getViewFor(first);
			assertTrue(waitFor(() -> view.findViewById(R.id.rlDetails).getVisibility() == View.VISIBLE
					&& ((TextView) view.findViewById(R.id.txtTitle)).getText().toString().equals(item.getTitle())));

			view.findViewById(R.id.llParts).performClick();
			// The tap only records a service start. The test checks that the intent carries the
			// tapped item rather than running it.
			Intent tap = nextService(WhereLebService.class);
			assertNotNull(item.getTitle(), tap);
			assertEquals(item.getTitle(), ((ItemView) tap.getParcelableExtra("item")).getTitle());
		}
		// Four distinct kinds must have appeared: featured place, recently added place, movie and
		// event.
		assertEquals(4, kinds.size());
	}

	@Test
	public void theWidgetShowsABackendItemAndItsTapOpensItsDetails() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the next scheduled alarm's PendingIntent triggers the widget's first update
		// without waiting for the real schedule.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		assertTrue(waitFor(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.rlDetails).getVisibility() == View.VISIBLE));
		String title = ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.txtTitle)).getText().toString();
		shadowOf(widgets).getViewFor(id).findViewById(R.id.llParts).performClick();
		run(WhereLebService.class, nextService(WhereLebService.class));

		Intent details = nextStarted();
		// Whatever the widget showed first must be a place, since its details open in PlaceDetails
		// under the "business" key.
		assertEquals(PlaceDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(title, ((ItemView) details.getParcelableExtra("business")).getTitle());
	}
}
