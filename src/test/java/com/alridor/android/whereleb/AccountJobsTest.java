/*
 * Robolectric tests of the account screens against the TestBackend rule's server. Each test starts
 * from launchApp and opens a screen through open or profile with the extras its caller would send.
 * It waits for background work with waitFor and plays any activity the screen starts, such as the
 * gallery, camera or settings, by handing a result back with receiveResult. Sign-in state lives in
 * the DataAccess singleton, read through me(), so it carries from one screen to the next within a
 * test.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.PlaceJobsTest.delivered;
import static com.alridor.android.whereleb.PlaceJobsTest.launchApp;
import static com.alridor.android.whereleb.PlaceJobsTest.pickedPicture;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.WebViewDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Account jobs from the screens: user profiles and the ranks page, Facebook sign-in, sign-up with
 * a picture, profile and picture update, sign-out, and the user's own places.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void openApp() throws Exception {
		launchApp();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent extras) {
		// setClass addresses the extras-only intent to the screen, so callers pass just the
		// extras; setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(screen, delivered(extras.setClass(RuntimeEnvironment.getApplication(), screen))).setup().get();
	}

	private static Activity_UserProfile profile(Intent extras) throws Exception {
		final Activity_UserProfile screen = open(Activity_UserProfile.class, extras);
		// The info section appears once the profile has loaded, so later assertions see the filled
		// fields.
		assertTrue(waitFor(() -> screen.findViewById(R.id.rlInfo).getVisibility() == View.VISIBLE));
		// Dropping the activities started during loading means the activity the test's own click
		// starts is the next one found.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView)screen.findViewById(id)).setText(text);
	}

	private static AuthenticationProfile me() {
		return DataAccess.getInstance().getAuthenticationProfile();
	}

	/** Picks the gallery picture from the photo dialog and waits until the screen shows it. */
	private static void pickPicture(final Activity screen) throws Exception {
		final ImageView photo = (ImageView)screen.findViewById(R.id.ivPhoto);
		// The drawable from before picking is kept so the wait below can tell when the picked
		// picture replaces it.
		final Drawable before = photo.getDrawable();
		photo.performClick();
		// Item 0 of the photo dialog is the gallery, as the ACTION_PICK intent that follows
		// confirms; item 1 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = SplashTest.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked picture comes back as the result of the very intent the screen started.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, pickedPicture());
		assertTrue(waitFor(() -> photo.getDrawable() != before));
	}

	@Test
	public void reviewerProfileListsTheirReviewsAndBookmarks() throws Exception {
		// aboutme 0 with a userid opens another user's profile; aboutme 1 without a userid opens
		// the signed-in user's own profile.
		Activity_UserProfile screen = profile(new Intent().putExtra("aboutme", 0).putExtra("userid", 1));
		assertEquals("Rana Haddad", text(screen, R.id.txtName));
		assertEquals("3 reviews", text(screen, R.id.txtReviewCount));
		assertEquals(3, ((ViewGroup)screen.findViewById(R.id.llFeeds)).getChildCount());
		assertEquals(3, ((ViewGroup)screen.findViewById(R.id.llBookmarks)).getChildCount());

		// Clicking the first feed row opens that place, with a ref naming the profile page and the
		// user it came from.
		screen.findViewById(R.id.llFeeds).findViewById(R.id.rlFeed).performClick();
		Intent place = SplashTest.nextStarted();
		assertEquals(PlaceDetails.class.getName(), place.getComponent().getClassName());
		assertEquals("userpage:1", place.getStringExtra("ref"));
	}

	@Test
	public void aboutMeShowsOwnProfileAndTheRanksPage() throws Exception {
		DataAccess.getInstance().signIn("maya@mail.example", "maya123");
		Activity_UserProfile screen = profile(new Intent().putExtra("aboutme", 1));
		assertEquals("Maya Khoury", text(screen, R.id.txtName));
		assertEquals("3 reviews", text(screen, R.id.txtReviewCount));

		screen.findViewById(R.id.rlRanks).performClick();
		Intent ranks = SplashTest.nextStarted();
		// The ranks screen is built from the intent the profile started, so the URL checked is the
		// one WebViewDetails actually loads.
		WebViewDetails page = Robolectric.buildActivity(WebViewDetails.class, delivered(ranks)).setup().get();
		assertEquals(ranks.getStringExtra("link"), shadowOf((WebView)page.findViewById(R.id.wvGeneric)).getLastLoadedUrl());
		assertTrue(ranks.getStringExtra("link").endsWith("mobile/ranks.php"));
	}

	@Test
	public void facebookButtonSignsInWithTheFacebookAccount() throws Exception {
		final Login login = open(Login.class, new Intent());
		login.findViewById(R.id.rlFacebookLogin).performClick();
		// Login finishes with RESULT_OK once the Facebook sign-in is through, and the profile then
		// holds the Facebook account's data.
		assertTrue(waitFor(login::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Rami", me().getFirstName());
		assertTrue(me().getSubscriberID() > 7);
	}

	@Test
	public void signUpWithAPictureRegistersWithThatPicture() throws Exception {
		final Signup signup = open(Signup.class, new Intent().putExtra("signup", 1));
		type(signup, R.id.edtFirstName, "Nadia");
		type(signup, R.id.edtLastName, "Farah");
		type(signup, R.id.edtEmail, "nadia@mail.example");
		type(signup, R.id.edtPassword, "nadia123");
		type(signup, R.id.edtMobile, "03 555 666");
		pickPicture(signup);

		signup.findViewById(R.id.btn).performClick();
		assertTrue(waitFor(signup::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals("Welcome Nadia", ShadowToast.getTextOfLatestToast());
		// The stored picture URL shows that the server received the picked picture for the new
		// member.
		assertTrue(me().getProfilePicURL().matches(".*img/members/u8_\\d+\\.jpg"));
	}

	/** Stands in for the device's media store as a camera intent meets it: a file is scanned in place. */
	public static class MediaScanner extends PlaceJobsTest.Gallery {
		/**
		 * Every call answers with the file named by arg as the stream URI; method and extras are
		 * not read.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	@Test
	public void signUpKeepsItsFieldsAndTheCameraPictureWhenRecreated() throws Exception {
		// With a camera present, the photo dialog offers the camera as its second item.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Registered under the media store's authority, so the app's media store calls reach
		// MediaScanner instead.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ActivityController<Signup> controller = Robolectric.buildActivity(Signup.class,
				delivered(new Intent(RuntimeEnvironment.getApplication(), Signup.class).putExtra("signup", 1))).setup();
		type(controller.get(), R.id.edtFirstName, "Nadia");
		controller.get().findViewById(R.id.ivPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = SplashTest.nextStarted();
		// The camera app writes its picture where it is told.
		try (FileOutputStream out = new FileOutputStream(((Uri)camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// Rotated while the camera app is in front.
		controller.recreate();
		Signup signup = controller.get();
		assertEquals("Nadia", text(signup, R.id.edtFirstName));
		final ImageView photo = (ImageView)signup.findViewById(R.id.ivPhoto);
		final Drawable before = photo.getDrawable();
		// The result carries no data, so the recreated screen can find the picture only through
		// the output location it saved before recreation; if that state is lost, the wait below
		// fails.
		shadowOf(signup).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> photo.getDrawable() != before));
	}

	@Test
	public void settingsUpdateTheProfileAndThePicture() throws Exception {
		DataAccess.getInstance().signIn("karim@mail.example", "karim123");
		Signup settings = open(Signup.class, new Intent());
		type(settings, R.id.edtFirstName, "Kareem");
		settings.findViewById(R.id.btnUpdate).performClick();
		// The update runs in the background, so the toast is awaited rather than read at once.
		assertTrue(waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Kareem", me().getFirstName());

		pickPicture(settings);
		assertTrue(waitFor(() -> "Picture updated".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(me().getProfilePicURL().matches(".*img/members/u2_\\d+\\.jpg"));
	}

	@Test
	public void signOutFromSettingsLeadsBackToSignIn() throws Exception {
		DataAccess.getInstance().signIn("maya@mail.example", "maya123");
		Activity_UserProfile aboutMe = profile(new Intent().putExtra("aboutme", 1));
		// The edit link starts the settings screen, which this test then builds from that same
		// intent.
		aboutMe.findViewById(R.id.txtEdit).performClick();
		Intent edit = SplashTest.nextStarted();
		Signup settings = Robolectric.buildActivity(Signup.class, delivered(edit)).setup().get();
		// On the settings screen this button signs out: the subscriber ID becomes -1 and the
		// screen finishes at once.
		settings.findViewById(R.id.btn).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(-1, me().getSubscriberID());

		// Handing the settings result back to the profile makes it start Login and finish itself.
		shadowOf(aboutMe).receiveResult(edit, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(Login.class.getName(), SplashTest.nextStarted().getComponent().getClassName());
		assertTrue(aboutMe.isFinishing());
	}

	@Test
	public void myPlacesRefreshAfterAFailedLoadListsTheBookmarks() throws Exception {
		DataAccess.getInstance().signIn("rana@mail.example", "rana123");
		// With the server stopped, the first load fails and the status bar shows.
		backend.server.stop();
		final MyPlaces places = Robolectric.buildActivity(MyPlaces.class).setup().get();
		assertTrue(waitFor(() -> places.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE));

		// The new server takes the port from the host string the app calls, so the refresh reaches
		// it.
		backend.server = BackendServer.start(Uri.parse(places.getString(R.string.host)).getPort());
		places.findViewById(R.id.txtRefresh).performClick();
		final ListView list = (ListView)places.findViewById(R.id.lstMyBookmarks);
		// The list may have no adapter yet, so the adapter is checked for null before the two
		// bookmarks are counted.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
	}
}
