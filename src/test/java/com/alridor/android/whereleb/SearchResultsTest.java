/*
 * Checks that a search intent shaped like the one the system sends, carrying only the typed text
 * under SearchManager.QUERY, makes SearchResults list the matching places. The query "Zaatar" must
 * yield exactly one row, titled "Zaatar Terrace".
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alridor.android.whereleb.views.PlaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Test
	public void aSystemSearchListsThePlacesFoundForItsQuery() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestBackend.splashDone();

		// What onSearchRequested() delivers: the typed text in SearchManager.QUERY, no "find".
		Intent search = new Intent(app, SearchResults.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Zaatar");
		SearchResults screen = Robolectric.buildActivity(SearchResults.class, search).setup().get();
		ListView list = (ListView)screen.findViewById(R.id.searchList);
		// The adapter can be set before any rows arrive, so this waits for at least one row. The
		// exact count of one is asserted afterwards, which also catches extra matches.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

		ListAdapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals("Zaatar Terrace", ((PlaceView)rows.getItem(0)).getTitle());
	}
}
