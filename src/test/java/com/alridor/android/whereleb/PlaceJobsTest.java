/*
 * Every test starts from launchApp, then opens PlaceDetails for the first place a DataAccess
 * search returns, passed through delivered so it arrives parcelled. details() waits for the social
 * row, the sign that the place has loaded, and clears recorded intents, so SplashTest.nextStarted
 * then gives the intent that the test's own tap started. Server calls are checked through
 * TestBackend.logged by action. Gallery and pickedPicture stand in for the picture picker in the
 * upload tests. The last two tests hold back image downloads to check that a reused view keeps its
 * latest picture.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MapViewLocation;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.PlaceImageGallery;
import com.alridor.android.whereleb.detailsviews.PlaceImages;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.ImageViewPager;
import com.alridor.android.whereleb.views.PlaceView;
import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Place jobs from the details screen: branches, events, pictures, call, map and directions, share,
 * check-in and photo upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void openApp() throws Exception {
		launchApp();
	}

	/** Opens the app from its launcher screen and waits until the main screen is started. */
	public static void launchApp() throws Exception {
		// Splash may start other screens before the main one; each recorded intent is taken in
		// turn, and any that does not name WhereLeb is dropped.
		Robolectric.buildActivity(Splash.class).setup();
		Intent next;
		do {
			next = SplashTest.nextStarted();
		} while (!WhereLeb.class.getName().equals(next.getComponent().getClassName()));
	}

	/** The first row a search for the text gives, as the search list hands it on. */
	public static PlaceView found(String text) {
		// Page 1 of the search, first place; a search that finds nothing fails here.
		return DataAccess.getInstance().getSearchResults(1, text).getPlaces().get(0);
	}

	/**
	 * Puts the item under the key the screen reads and builds the screen from the parcelled
	 * intent, so the screen works on its own copy and not on the test's object.
	 */
	public static <T extends Activity> T open(Class<T> screen, String key, Parcelable item) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		i.putExtra(key, item);
		return Robolectric.buildActivity(screen, delivered(i)).setup().get();
	}

	/** The intent as the started screen gets it: its extras pass through a parcel. */
	public static Intent delivered(Intent sent) {
		// Writes the whole intent, extras included, to a parcel and reads it back; without
		// rewinding to position 0 the read would start past the data.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent got = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The app's class loader, so parcelables such as PlaceView can be rebuilt when the screen
		// reads its extras.
		got.setExtrasClassLoader(PlaceView.class.getClassLoader());
		return got;
	}

	/** A picture in the device gallery, as the picker's result intent points at it. */
	public static Intent pickedPicture() throws Exception {
		// Copies a test image into the cache dir, registers Gallery under the media store's
		// authority and returns a content URI under the external images table; Gallery ignores the
		// URI, so the id 1 only gives it the right shape.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery1.png");
		InputStream in = PlaceJobsTest.class.getResourceAsStream("/backend/img/p1.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(in.readAllBytes());
		out.close();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Gallery.path = file.getPath();
		return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
	}

	/** Stands in for the device's media store: every picture is the one file set in path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates sees the path set after setup.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor takes whatever columns are asked for, but its one row holds the path then
			// 0, so the projection must have exactly two columns or addRow throws.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {path, 0});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports a PNG, which matches the only picture it serves.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Waits until llSocial shows, then clears the recorded intents so the next one found comes
	 * from the test's own tap.
	 */
	private static PlaceDetails details(String name) throws Exception {
		final PlaceDetails screen = open(PlaceDetails.class, "business", found(name));
		assertTrue(waitFor(() -> screen.findViewById(R.id.llSocial).getVisibility() == View.VISIBLE));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return screen;
	}

	private static void signIn() {
		DataAccess.getInstance().signIn("maya@mail.example", "maya123");
	}

	@Test
	public void branchesOpenTheirOwnDetails() throws Exception {
		PlaceDetails screen = details("Mezze Corner");
		ViewGroup branches = (ViewGroup)screen.findViewById(R.id.llBranches);
		assertEquals(2, branches.getChildCount());
		branches.getChildAt(0).findViewById(R.id.rlClickableBar).performClick();
		Intent branch = SplashTest.nextStarted();
		assertEquals(PlaceDetails.class.getName(), branch.getComponent().getClassName());
		// The first branch row opens the place with id 104, and its ref extra marks it as a
		// branch.
		assertEquals(104, ((PlaceView)branch.getParcelableExtra("business")).getItemID());
		assertEquals("branch", branch.getStringExtra("ref"));
	}

	@Test
	public void eventsOfAVenueOpenEventDetails() throws Exception {
		PlaceDetails screen = details("Blue Note Hall");
		ViewGroup events = (ViewGroup)screen.findViewById(R.id.llPlaceEvents);
		assertEquals(3, events.getChildCount());
		events.getChildAt(0).findViewById(R.id.rlEventForm).performClick();
		Intent event = SplashTest.nextStarted();
		assertEquals(EventDetails.class.getName(), event.getComponent().getClassName());
		assertTrue(event.getBooleanExtra("fromplace", false));
	}

	@Test
	public void anotherPlaceOpenedOverTheScreenShowsOnlyItsOwnEvents() throws Exception {
		Intent first = new Intent(RuntimeEnvironment.getApplication(), PlaceDetails.class).putExtra("business", found("Blue Note Hall"));
		ActivityController<PlaceDetails> screen = Robolectric.buildActivity(PlaceDetails.class, delivered(first)).setup();
		ViewGroup events = (ViewGroup)screen.get().findViewById(R.id.llPlaceEvents);
		assertEquals(3, events.getChildCount());
		// newIntent hands a second place to the live screen; the events container read earlier
		// must now hold its one event, so the first place's three are cleared, not kept.
		screen.newIntent(delivered(new Intent(RuntimeEnvironment.getApplication(), PlaceDetails.class).putExtra("business", found("Warehouse 9"))));
		assertEquals(1, events.getChildCount());
	}

	@Test
	public void phoneRowDialsAndLogsTheCall() throws Exception {
		PlaceDetails screen = details("Zaatar Terrace");
		screen.findViewById(R.id.trPhone1).performClick();
		Intent dial = SplashTest.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI holds the number's digits with no spaces between them.
		assertEquals("tel: 01350101", dial.getDataString());
		assertTrue(waitFor(() -> backend.logged("call") != null));
		// The call log entry names the place id and ends with the dialled number.
		assertTrue(backend.logged("call").contains("entryid=101") && backend.logged("call").endsWith("phone=01350101"));
	}

	@Test
	public void addressRowOpensTheMapWhoseDirectionsStartMapsAndAreLogged() throws Exception {
		PlaceDetails screen = details("Zaatar Terrace");
		screen.findViewById(R.id.trAddress).performClick();
		Intent map = SplashTest.nextStarted();
		assertEquals(MapViewLocation.class.getName(), map.getComponent().getClassName());

		MapViewLocation location = Robolectric.buildActivity(MapViewLocation.class, delivered(map)).setup().get();
		location.findViewById(R.id.rlDirections).performClick();
		Intent directions = SplashTest.nextStarted();
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		assertTrue(directions.getDataString().contains("(Zaatar Terrace)"));
		assertTrue(waitFor(() -> backend.logged("directions") != null));
		assertTrue(backend.logged("directions").contains("entryid=101"));
	}

	@Test
	public void shareStartsAChooserWithTheContactInfo() throws Exception {
		PlaceDetails screen = details("Zaatar Terrace");
		screen.findViewById(R.id.txtShare).performClick();
		Intent chooser = SplashTest.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Zaatar Terrace contact info!", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Taps check-in, answers the Facebook question and reports a fix until the row says so. */
	private void checkIn(String name, int answer) throws Exception {
		// A new fix is simulated on every poll until the row reads checked in, so a fix that comes
		// before the screen listens is not the only one.
		final PlaceDetails screen = details(name);
		screen.findViewById(R.id.rlCheckIn).performClick();
		// The button pressed decides whether the check-in also posts to Facebook.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		final LocationManager lm = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		final TextView txtCheckIn = (TextView)screen.findViewById(R.id.txtCheckIn);
		assertTrue(waitFor(() -> {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(33.8969);
			fix.setLongitude(35.4832);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			return txtCheckIn.getText().toString().equals(screen.getString(R.string.place_details_checkedin));
		}));
	}

	@Test
	public void checkInWithAndWithoutTheFacebookPost() throws Exception {
		signIn();
		int posts = Facebook.getPosts().size();
		checkIn("Zaatar Terrace", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(backend.logged("checkin").contains("entryid=101"));
		// Declining leaves the post count as it was.
		assertEquals(posts, Facebook.getPosts().size());

		checkIn("Bean There", AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> Facebook.getPosts().size() == posts + 1));
		assertEquals("Bean There", Facebook.getPosts().get(posts).getString("name"));
	}

	@Test
	public void galleryPictureIsUploadedAndListed() throws Exception {
		signIn();
		final PlaceDetails screen = details("Mezze Corner Jounieh");
		assertEquals(View.GONE, screen.findViewById(R.id.rlGallery).getVisibility());
		screen.findViewById(R.id.rlAddPhoto).performClick();
		// Item 0 of the add-photo dialog picks from the gallery; the camera test uses item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = SplashTest.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Delivers the picker's result for the pick intent, pointing at the test picture.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, pickedPicture());
		assertTrue(waitFor(() -> screen.findViewById(R.id.rlGallery).getVisibility() == View.VISIBLE));
		screen.findViewById(R.id.rlGallery).performClick();
		PlaceView shown = SplashTest.nextStarted().getParcelableExtra("business");
		// The first picture of the updated place is the one the backend stored for the upload.
		assertTrue(shown.getImages().get(0).getFullImageURL().endsWith("g105_1.jpg"));
	}

	@Test
	public void cameraPictureIsUploadedWhenTheScreenIsMadeAgainMeanwhile() throws Exception {
		signIn();
		// The camera feature is switched on before the screen is built; recorded intents are
		// cleared so the next one found is the camera's.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent place = new Intent(RuntimeEnvironment.getApplication(), PlaceDetails.class).putExtra("business", found("Mezze Corner Jounieh"));
		ActivityController<PlaceDetails> controller = Robolectric.buildActivity(PlaceDetails.class, delivered(place)).setup();
		controller.get().findViewById(R.id.rlAddPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = SplashTest.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the test picture to the file the screen named in EXTRA_OUTPUT, as the camera
		// would.
		Files.copy(PlaceJobsTest.class.getResourceAsStream("/backend/img/p1.png"), Paths.get(((Uri)camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);

		// The camera takes the memory, so the screen is made again before the picture comes back.
		final PlaceDetails screen = controller.recreate().get();
		// The result comes to the recreated screen with request code 102 and null data, so the
		// screen can find the photo only from what it kept across recreate.
		shadowOf(screen).callOnActivityResult(102, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> screen.findViewById(R.id.rlGallery).getVisibility() == View.VISIBLE));
	}

	@Test
	public void picturesOpenTheGridWhichOpensTheGalleryAtTheTappedPicture() throws Exception {
		PlaceDetails screen = details("Zaatar Terrace");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPic3).getVisibility());
		screen.findViewById(R.id.rlGallery).performClick();
		PlaceImages images = Robolectric.buildActivity(PlaceImages.class, delivered(SplashTest.nextStarted())).setup().get();
		GridView grid = (GridView)images.findViewById(R.id.gViewThumbs);
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping position 1 must open the gallery at page 1.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

		PlaceImageGallery gallery = Robolectric.buildActivity(PlaceImageGallery.class, delivered(SplashTest.nextStarted())).setup().get();
		assertEquals(1, ((ImageViewPager)gallery.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void aGridCellScrolledToAnotherPictureKeepsItWhenTheEarlierDownloadEnds() throws Exception {
		PlaceDetails screen = details("Zaatar Terrace");
		screen.findViewById(R.id.rlGallery).performClick();
		Intent open = delivered(SplashTest.nextStarted());
		final ArrayList<PlaceUploadedImage> pictures = ((PlaceView)open.getParcelableExtra("business")).getImages();
		PlaceImages images = Robolectric.buildActivity(PlaceImages.class, open).setup().get();
		GridView grid = (GridView)images.findViewById(R.id.gViewThumbs);
		final DataAccess data = DataAccess.getInstance();
		// Waits until the first thumbnail is in memory, then empties the memory cache so the
		// cell's load below must download again.
		assertTrue(waitFor(() -> data.getBitmapFromMemCache(pictures.get(0).getDefaultImageURL(), null, 1) != null));
		data.deleteMemCache();
		// The third picture, fetched here at 160 by 160; assertSame below expects the cell to end
		// up with this very bitmap object.
		Bitmap third = data.getBitmapFromURL(screen.getString(R.string.host) + pictures.get(2).getDefaultImageURL(), ImageCacheProvider.CacheType.TWODAYS, new Size(160, 160), 1);

		// A cell loads the first picture and is scrolled to the third before that load is shown.
		ImageView cell = (ImageView)grid.getAdapter().getView(0, null, grid);
		// Polls up to 500 times 20 ms, ten seconds, until the first picture is back in memory; its
		// result still waits on the main looper, which has not run.
		for (int i = 0; i < 500 && data.getBitmapFromMemCache(pictures.get(0).getDefaultImageURL(), null, 1) == null; i++)
			Thread.sleep(20);
		// Passes the same cell back for position 2, as scrolling reuses a view.
		grid.getAdapter().getView(2, cell, grid);
		Thread.sleep(200);
		// The pause lets background work end, and idling the main looper delivers every pending
		// result, the stale first picture included.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(third, ((BitmapDrawable)cell.getDrawable()).getBitmap());
	}

	@Test
	public void aGalleryPageKeepsItsPictureWhenTheDownloadForItsViewsEarlierPageEnds() throws Exception {
		// Seven pictures: page 6 takes the view of page 0, and its picture is in memory already.
		final ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < 7; i++)
			urls.add("img/gallery/late" + i + ".png");
		final DataAccess data = DataAccess.getInstance();
		// Picture 6 is put in memory before the gallery opens, at 480 by 800 with the same last
		// argument as the cache check below.
		data.getBitmapFromURL(Configuration.HOSTNAME + urls.get(6), ImageCacheProvider.CacheType.TWOWEEKS, new Size(480, 800), 2);
		// The three download threads are kept busy, so page 0's download ends only after the swipes.
		final CountDownLatch busy = new CountDownLatch(3), free = new CountDownLatch(1);
		for (int i = 0; i < 3; i++)
			data.getThreadManager().addPriorityWorker(() -> {
				busy.countDown();
				try {
					free.await();
				} catch (InterruptedException e) {
				}
			}, ThreadManager.WorkerType.DISPLAYLIST);
		assertTrue(busy.await(10, TimeUnit.SECONDS));

		// selected is picture 0, so the gallery opens at page 0 and asks for its download first.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaceImageGallery.class).putStringArrayListExtra("images", urls)
				.putExtra("selected", new PlaceUploadedImage(urls.get(0), urls.get(0))).putExtra("title", "Late pictures");
		PlaceImageGallery gallery = Robolectric.buildActivity(PlaceImageGallery.class, delivered(open)).setup().get();
		ImageViewPager pager = (ImageViewPager)gallery.findViewById(R.id.viewpager);
		// Swipes one page at a time without animation, so page 6 takes the view page 0 had.
		for (int page = 1; page <= 6; page++)
			pager.setCurrentItem(page, false);
		// Found by picture 6's tag; its drawable is what the page shows before page 0's download
		// ends.
		ImageView six = (ImageView)pager.findViewWithTag(urls.get(6));
		Drawable shown = six.getDrawable();
		// Frees the workers, so page 0's held-back download now runs and ends.
		free.countDown();
		assertTrue(waitFor(() -> data.getBitmapFromMemCache(urls.get(0), null, 2) != null));
		Thread.sleep(200);
		// Delivers the late result for page 0; the view now on page 6 must still show the same
		// drawable.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, six.getDrawable());
	}
}
