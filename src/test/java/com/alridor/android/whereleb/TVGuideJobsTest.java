/*
 * Walks the TV guide's first-run path. With no stored favourites, TVGuide asks for channels
 * through ChannelSelector. The selector's result is fed back by hand. The guide is then checked
 * for the chosen favourites, for what the News 24 tile reports as on air, and for the programme
 * list that a tap on a favourite opens. onAirAt derives the expected programme from the clock, so
 * the check holds at any time of day.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.ListingsJobsTest.row;
import static com.alridor.android.whereleb.ListingsJobsTest.rows;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.alridor.android.whereleb.detailsviews.ChannelDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TVGuideJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void setUp() {
		TestBackend.splashDone();
	}

	/** What News 24 shows at the time: a round of 30, 60 and 30 minutes from midnight. */
	private static String onAirAt(long time) {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Minutes since local midnight, taken modulo 120, give the place within the two-hour
		// round. At 10:45 this is 645 % 120 = 45, which is "Debate". At 01:35 it is 95, which is
		// "World Report".
		long minute = (time - midnight.getTimeInMillis()) / 60000 % 120;
		return minute < 30 ? "News Bulletin" : minute < 90 ? "Debate" : "World Report";
	}

	@Test
	public void firstStartPicksChannelsThenShowsWhatIsOnAndAChannelsProgrammes() throws Exception {
		// WhereLeb's TV guide button hands over the stored favourites: none yet.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVGuide.class);
		// An explicit null extra stands for "no favourites stored", which makes the guide open the
		// selector at once.
		intent.putExtra("favoritechannels", (String) null);
		TVGuide guide = Robolectric.buildActivity(TVGuide.class, intent).setup().get();
		IntentForResult pick = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(ChannelSelector.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(100, pick.requestCode);

		ChannelSelector selector = Robolectric.buildActivity(ChannelSelector.class, pick.intent).setup().get();
		ListView channels = (ListView) selector.findViewById(R.id.lstFvoriteChannels);
		waitFor(() -> channels.getAdapter() != null);
		row(channels, R.id.txtChannelTitle, "Cedar One").findViewById(R.id.toggleChannel).performClick();
		row(channels, R.id.txtChannelTitle, "News 24").findViewById(R.id.toggleChannel).performClick();
		selector.findViewById(R.id.btnDone).performClick();
		// Robolectric does not return results between activities, so the selector's result code
		// and intent are handed back to the guide under the original request.
		shadowOf(guide).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		// The load time is taken before waiting, so the on-air check can allow for the clock
		// crossing a programme boundary while the guide loads.
		long loaded = System.currentTimeMillis();
		ListView favourites = (ListView) guide.findViewById(R.id.lstFvoriteChannels);
		Gallery showingNow = (Gallery) guide.findViewById(R.id.galShowingNow);
		waitFor(() -> showingNow.getAdapter() != null && showingNow.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Cedar One", "News 24"), rows(favourites, R.id.txtChannelTitle));
		String onAir = null;
		for (int i = 0; i < showingNow.getAdapter().getCount(); i++) {
			View tile = showingNow.getAdapter().getView(i, null, showingNow);
			if ("News 24".contentEquals(((TextView) tile.findViewById(R.id.txtChannelTitle)).getText()))
				onAir = ((TextView) tile.findViewById(R.id.txtProgramTitle)).getText().toString();
		}
		// Matching either the load time or now tolerates a programme change between the two.
		assertTrue(onAir.equals(onAirAt(loaded)) || onAir.equals(onAirAt(System.currentTimeMillis())));

		row(favourites, R.id.txtChannelTitle, "News 24").findViewById(R.id.llChannel).performClick();
		IntentForResult open = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(100, open.requestCode);
		ChannelDetails details = Robolectric.buildActivity(ChannelDetails.class, open.intent).setup().get();
		ListView programmes = (ListView) details.findViewById(R.id.lstChannelPrograms);
		// The first programme in the channel's details must be the one the guide showed as on air.
		assertEquals(onAir, rows(programmes, R.id.txtProgramTitle).get(0));
	}
}
