package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.SplashTest.nextStarted;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.WriteReview;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.PlaceView;
import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs that go through the backend stand-in, started from the app's screens and DataAccess
 * as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	/**
	 * The Robolectric application, used as the context for intents, alarms and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startApp() {
		TestBackend.splashDone();
	}

	/** The titles of the rows a list shows. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A null adapter yields an empty list, so a poll that runs before the list is bound simply
		// fails and retries; every row must be an ItemView.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((ItemView)adapter.getItem(i)).getTitle());
		return titles;
	}

	/** All the text shown under a view. */
	private static String text(View view) {
		// Each text view's text ends with a newline, and other views without children add nothing,
		// so a group holding text views A and B gives A, newline, B, newline.
		if (view instanceof TextView)
			return ((TextView)view).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
			sb.append(text(((ViewGroup)view).getChildAt(i)));
		return sb.toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText)screen.findViewById(id)).setText(text);
	}

	/** Signs in a seeded user as Login does. */
	private static void signIn() {
		// Asserting SUCCESS here makes a failed sign-in show up at its cause rather than later in
		// the test.
		assertEquals(WebCode.SUCCESS, DataAccess.getInstance().signIn("rana@mail.example", "rana123"));
	}

	/** The details screen of a place found by a search, opened with the extras a search row sends. */
	private PlaceDetails openPlace(String name) throws Exception {
		// Page 1 of a search by name; the first result is taken as the place.
		PlaceView place = (PlaceView)DataAccess.getInstance().getSearchResults(1, name).getPlaces().get(0);
		// The ref names the search the place came from, as a search row would send it.
		Intent intent = new Intent(app, PlaceDetails.class).putExtra("business", place).putExtra("ref", "search:" + name);
		PlaceDetails details = Robolectric.buildActivity(PlaceDetails.class, intent).setup().get();
		// The social section appears once the details have loaded.
		assertTrue(waitFor(() -> details.findViewById(R.id.llSocial).getVisibility() == View.VISIBLE));
		return details;
	}

	@Test
	public void searchScrolledToItsEndAddsTheSecondPage() throws Exception {
		Intent intent = new Intent(app, SearchResults.class).setAction(Intent.ACTION_SEARCH);
		intent.putExtra("location", "Hamra, Beirut").putExtra("find", "restaurants").putExtra("findid", -1);
		SearchResults screen = Robolectric.buildActivity(SearchResults.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.searchList);
		// Ten places and the untitled "more" row; the seed has twelve restaurants.
		assertTrue(waitFor(() -> titles(list).size() == 11));
		// titles builds a new list on each call, so this sub-list keeps the first page after the
		// list grows.
		List<String> firstPage = titles(list).subList(0, 10);

		// Scrolling the "more" row into view asks for page 2.
		list.setSelection(10);
		// Waits for any change in size; the exact count is checked below.
		assertTrue(waitFor(() -> titles(list).size() != 11));

		List<String> secondPage = titles(list).subList(10, titles(list).size());
		assertEquals(2, secondPage.size());
		for (String title : secondPage)
			assertFalse(title, firstPage.contains(title));
	}

	@Test
	public void reviewWrittenFromPlaceDetailsShowsWhenTheDetailsReloadAndIsSharedOnFacebook() throws Exception {
		signIn();
		PlaceDetails details = openPlace("Pasta Fresca");
		// Posts are counted first so the check below holds whatever was posted before.
		int posts = Facebook.getPosts().size();

		details.findViewById(R.id.rlWriteReview).performClick();
		// Taken as a started-for-result intent so the review's result can be handed back under the
		// same intent.
		Intent write = shadowOf(details).getNextStartedActivityForResult().intent;
		WriteReview review = Robolectric.buildActivity(WriteReview.class, write).setup().get();
		((RatingBar)review.findViewById(R.id.ratingBar)).setRating(4);
		type(review, R.id.edtReview, "Fresh pasta, slow service.");
		((CheckBox)review.findViewById(R.id.chkFacebookShare)).setChecked(true);
		review.findViewById(R.id.btn).performClick();
		assertTrue(waitFor(review::isFinishing));

		// Handing back the review's result is what makes the details reload and show the new
		// review.
		shadowOf(details).receiveResult(write, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
		assertTrue(waitFor(() -> text(details.findViewById(R.id.llPlaceReviews)).contains("Fresh pasta, slow service.")));
		// The post describes the place with the review, under the site's name as its caption.
		assertTrue(waitFor(() -> Facebook.getPosts().size() == posts + 1));
		// The new post sits at index posts, the count taken before the review.
		Bundle post = Facebook.getPosts().get(posts);
		assertEquals("Fresh pasta, slow service.", post.getString("description"));
		assertEquals(review.getString(R.string.websitedomain), post.getString("caption"));
	}

	@Test
	public void signUpSignOutAndSignInKeepTheUserInThePreferences() throws Exception {
		DataAccess data = DataAccess.getInstance();
		Signup signup = Robolectric.buildActivity(Signup.class, new Intent(app, Signup.class).putExtra("signup", 1)).setup().get();
		type(signup, R.id.edtFirstName, "Hala");
		type(signup, R.id.edtLastName, "Sabbagh");
		type(signup, R.id.edtEmail, "hala@mail.example");
		type(signup, R.id.edtPassword, "hala123");
		type(signup, R.id.edtMobile, "03 555 666");
		signup.findViewById(R.id.btn).performClick();
		// "Forgot to choose a profile picture?" No.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(signup::isFinishing));
		// USERID is read as an Integer; the cast fails if the preference holds any other type.
		int id = (Integer)data.getPreference(PreferenceType.USERID);
		assertTrue(id > 0);
		assertEquals("Hala", data.getPreference(PreferenceType.FIRSTNAME));

		// Without the signup extra, Signup is the settings screen, whose button signs out.
		Signup settings = Robolectric.buildActivity(Signup.class).setup().get();
		settings.findViewById(R.id.btn).performClick();
		// assertEquals boxes -1 to an Integer here, so the signed-out value must be stored as an
		// Integer to match.
		assertEquals(-1, data.getPreference(PreferenceType.USERID));

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.edtEmail, "hala@mail.example");
		type(login, R.id.edtPassword, "hala123");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(waitFor(login::isFinishing));
		// The same ID comes back on sign-in, so the account stayed on the server while the user
		// was signed out.
		assertEquals(id, data.getPreference(PreferenceType.USERID));
		assertEquals("Hala", data.getPreference(PreferenceType.FIRSTNAME));
	}

	@Test
	public void placeBookmarkedOnItsDetailsIsListedInMyPlaces() throws Exception {
		signIn();
		PlaceDetails details = openPlace("Pasta Fresca");
		details.findViewById(R.id.rlAddToMyPlaces).performClick();
		// The bookmark request shows a progress dialog, and its closing marks the request done.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(waitFor(() -> !progress.isShowing()));

		MyPlaces myPlaces = Robolectric.buildActivity(MyPlaces.class).setup().get();
		// The list view may be missing until My Places has loaded, so it is checked for null
		// first.
		assertTrue(waitFor(() -> myPlaces.findViewById(R.id.lstMyBookmarks) != null
				&& titles(myPlaces.findViewById(R.id.lstMyBookmarks)).contains("Pasta Fresca")));
	}

	@Test
	public void anOwnedPlaceReleasedLeavesTheOwnedPlacesAndCannotBeReleasedAgain() throws Exception {
		signIn();
		DataAccess data = DataAccess.getInstance();
		PlaceView place = (PlaceView)data.getSearchResults(1, "Pasta Fresca").getPlaces().get(0);
		assertEquals(WebCode.SUCCESS, data.ownPlace(place).getCode());
		assertEquals(1, data.getMyOwnedPlaces(false).getDataList().getList().size());

		assertEquals(WebCode.SUCCESS, data.unOwnPlace(place.getItemID()).getCode());
		assertEquals(0, data.getMyOwnedPlaces(false).getDataList().getList().size());
		// The server refuses to release a place the user no longer owns.
		assertEquals(WebCode.ERROR, data.unOwnPlace(place.getItemID()).getCode());
	}

	@Test
	public void alarmRefreshFillsMoviesEventsNewsAndGas() throws Exception {
		// Splash arms the alarm; once Splash is through, the alarm starts the service in a process
		// of its own.
		Robolectric.buildActivity(Splash.class).setup();
		// Takes the activity Splash starts off the started list.
		nextStarted();
		// Resets the DataAccess singleton, so the service finds no data left by the test's own
		// process.
		TestBackend.resetDataAccess();
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Fires the armed alarm's PendingIntent; idling the main looper then delivers it, which
		// starts the service.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<WhereLebService> service = Robolectric.buildService(WhereLebService.class, shadowOf(app).getNextStartedService());
		// create and startCommand run as the system would, and the service stops itself once the
		// refresh is done.
		service.create().startCommand(0, 1);
		assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));

		DataAccess data = DataAccess.getInstance();
		assertFalse(data.getAllMovies(false).getList().isEmpty());
		assertFalse(data.getEvents(false).getList().isEmpty());
		assertFalse(data.getNewsItems(null, false).getList().isEmpty());
		// A local octane 95 price above 0 shows the gas predictions were fetched.
		assertTrue(data.getGasPredictions(false).getLocalOctane95Price() > 0);
	}
}
