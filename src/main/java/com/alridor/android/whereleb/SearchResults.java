/*
 * Activity that shows one scrollable list of places, or two flippable lists (cinemas and movies,
 * event venues and events, or news items and news sources), depending on the intent that opens it.
 * showLayout reads the intent: a SEARCH action loads place results from the search box's query,
 * while a "command" extra picks the go-out, nearby, movies, events or news mode and stores it in
 * commandID and title. Data is fetched on background threads and posted back through the
 * activity's handler to rebuild the adapters. Scrolling to the end of a place list requests the
 * next page, guarded by isRequestingMore and pageID. Taps are routed by each row's tag to a
 * details activity, a browser, a branch chooser or a news-source toggle.
 */
package com.alridor.android.whereleb;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.base.WhereLebAdapter;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataAccess.DataType;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.PreferencesProvider;
import com.alridor.android.whereleb.data.QueryResult;
import com.alridor.android.whereleb.data.Region;
import com.alridor.android.whereleb.data.ThreadManager.WorkerType;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.NewsDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.WebViewDetails;
import com.alridor.android.whereleb.lib.ExpandableSearchBox;
import com.alridor.android.whereleb.lib.ExpandableSearchBox.ISearchBox;
import com.alridor.android.whereleb.lib.ViewFlipper;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.ItemView.AdType;
import com.alridor.android.whereleb.views.ItemView.ImageFetcher;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.NewsItemView;
import com.alridor.android.whereleb.views.NewsView;
import com.alridor.android.whereleb.views.PlaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResults extends WhereLebActivity {
	/**
	 * Shared DataAccess singleton; every fetch, preference read and background queue in this
	 * activity goes through it.
	 */
	private DataAccess dataAccess;
	/**
	 * Adapter of the single place list used by search, nearby and go-out modes; it is rebuilt when
	 * each first page arrives.
	 */
	private SearchAdapter placeViewAdapter = null;
	/**
	 * Adapter of the front list (searchList) in the two-list modes; displayListItems creates it or
	 * refills it.
	 */
	private LifeStyleAdapter itemViewAdapter = null;
	/**
	 * Adapter of the back list (searchListBack); onNewIntent clears it and onActivityResult
	 * redraws it.
	 */
	private LifeStyleAdapter itemViewAdapterBack = null;
	/**
	 * Paging guard: set when a next-page request starts. A page handler clears it only when the
	 * page returned places without a network error, so a failed or empty page stops further
	 * paging. SearchAdapter also sets or clears it when it draws the last row.
	 */
	private boolean isRequestingMore = false;
	/**
	 * True while one of the cinema, event or news loads is running, from the cached read until the
	 * matching update method finishes, so extra refresh taps are ignored.
	 */
	private boolean isRefreshing = false;
	/**
	 * Next page to request. Page 1 is fetched by the show methods, so paging starts at 2; it goes
	 * up only after a successful page and is reset in onNewIntent.
	 */
	private int pageID = 2;
	/**
	 * Screen title from the intent. In the two-list modes it also holds the name of the page the
	 * flip label leads to, and flipPage compares it with fixed page names.
	 */
	private String title = "";
	/**
	 * -1 marks search mode; otherwise the string resource ID passed as "command", which selects
	 * the mode and the referral text.
	 */
	private int commandID = -1;
	/**
	 * Coordinates from the intent extras; nearby paging and the near-me referral read these
	 * fields.
	 */
	private float lat, lon = 0;
	private OnClickListener itemClickListener = null;
	/**
	 * Only the first flip is sent to page tracking.
	 */
	private boolean firstFlip = true;
	private ExpandableSearchBox searchBox = null;
	/**
	 * Location text for the status bar; it is also passed on to any new search so the next screen
	 * shows the same location.
	 */
	private String statusBarLocation = null;
	/**
	 * Label that flips between the two lists; its text always names the page it leads to.
	 */
	private TextView txtFlip = null;

	@Override
	protected void saveInstanceState(Bundle savedInstanceState) {

	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {

	}

	/**
	 * Back first collapses an expanded search box and consumes the key; otherwise default handling
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExpandableSearchBox searchBox = (ExpandableSearchBox) findViewById(R.id.searchBox);
			if (searchBox != null && searchBox.isExpanded()) {
				searchBox.collapse();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets up the layout and listeners before showLayout, because showLayout sets commandID and
	 * title, and initFlipperListener depends on both.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataAccess = DataAccess.getInstance();

		setContentView(R.layout.activity_searchresults);

		txtFlip = (TextView) findViewById(R.id.txtFlip);

		TextView txtRefresh = (TextView) findViewById(R.id.txtRefresh);
		// Refresh hides the menu, scrolls both lists to the top and forces a reload for the
		// current mode; search, go-out and nearby modes match no branch, so refresh does nothing
		// there.
		txtRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				resetStatusBar();

				ListView lView = (ListView) findViewById(R.id.searchList);
				ListView lViewBack = (ListView) findViewById(R.id.searchListBack);

				lView.setSelectionFromTop(0, 0);
				lViewBack.setSelectionFromTop(0, 0);

				if (commandID == R.string.movies)
					showCinemas(true);
				else if (commandID == R.string.events)
					showEvents(true);
				else if (commandID == R.string.news)
					showNews(true);

			}
		});

		showHeaderNone();

		// One listener is shared by every row; handleItemClick decides what to open from the row's
		// tag.
		itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemClick(v);
			}
		};

		searchBox = (ExpandableSearchBox) findViewById(R.id.searchBox);
		searchBox.setSearchListener(new ISearchBox() {

			@Override
			public void onSearch(String find, int findID, Region region) {
				// A new search empties the current result list, fades it back to full opacity and
				// starts this activity again with the query, suggestion ID, region and status-bar
				// location.
				ListView lView = (ListView) findViewById(R.id.searchList);
				if (lView.getAdapter() != null) {
					((SearchAdapter) lView.getAdapter()).clear();
					((SearchAdapter) lView.getAdapter()).notifyDataSetChanged();
				}

				Animation animFadeIn = new AlphaAnimation(0.5f, 1f);
				animFadeIn.setFillAfter(true);
				animFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
				animFadeIn.setDuration(400);
				animFadeIn.setAnimationListener(new Animation.AnimationListener() {
					// Removing and re-adding the search box makes it the last child of the
					// RelativeLayout, so it is drawn above the lists that were just animated.
					public void onAnimationEnd(Animation arg0) {
						RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
						rlContainer.removeView(searchBox);
						rlContainer.addView(searchBox);
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationStart(Animation arg0) {
					}
				});
				lView.startAnimation(animFadeIn);

				Intent i = new Intent(getApplicationContext(), SearchResults.class);
				i.setAction("android.intent.action.SEARCH");
				Bundle b = new Bundle();
				b.putString("find", find.trim());
				b.putInt("findid", findID);
				b.putParcelable("near", region);
				b.putString("location", statusBarLocation);
				i.putExtras(b);
				startActivity(i);
			}

			@Override
			public void onExpanded() {
				// Dims both lists to half opacity while the box is open; fillAfter keeps them
				// dimmed until onCollapsing or onSearch fades the front list back.
				Animation animFadeOut = new AlphaAnimation(1f, 0.5f);
				animFadeOut.setFillAfter(true);
				animFadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
				animFadeOut.setFillAfter(true);
				animFadeOut.setDuration(400);
				ListView lView = (ListView) findViewById(R.id.searchList);
				ListView lViewBack = (ListView) findViewById(R.id.searchListBack);
				lView.startAnimation(animFadeOut);
				lViewBack.startAnimation(animFadeOut);
			}

			@Override
			public void onCollapsed() {
			}

			@Override
			public void onCollapsing() {
				// Fades the front list back to full opacity as the box closes, then puts the
				// search box back on top as in onSearch.
				Animation animFadeIn = new AlphaAnimation(0.5f, 1f);
				animFadeIn.setFillAfter(true);
				animFadeIn.setInterpolator(new AccelerateInterpolator());
				animFadeIn.setFillAfter(true);
				animFadeIn.setDuration(400);
				animFadeIn.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
						rlContainer.removeView(searchBox);
						rlContainer.addView(searchBox);
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationStart(Animation arg0) {
					}
				});
				ListView lView = (ListView) findViewById(R.id.searchList);
				lView.startAnimation(animFadeIn);
			}

		});

		ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);
		// Status icon starts green; resetStatusBar turns it red when the location is unavailable.
		ivStatus.setImageResource(R.drawable.green);

		Intent intent = getIntent();
		// Loads the content for the starting intent, then wires the flip label for the chosen
		// mode.
		showLayout(intent);
		initFlipperListener();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (itemViewAdapterBack != null)
			itemViewAdapterBack.notifyDataSetChanged();

		resetStatusBar();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A new intent reuses this activity. Paging restarts at page 2, and the list stays hidden
		// until the new results make it visible again.
		pageID = 2;

		ListView lView = (ListView) findViewById(R.id.searchList);
		lView.setVisibility(View.INVISIBLE);

		if (itemViewAdapterBack != null)
			itemViewAdapterBack.clearList();

		isRequestingMore = false;

		showLayout(intent);

		// Header and flip label are fixed after showLayout, because the new intent has reset title
		// even if the back list is still on screen.
		setHeaderSwitcherOnNewIntent(title);
	}

	/**
	 * Builds the referral string sent with a details screen: an optional extra and a pipe, then a
	 * mode tag. For example, extra "advertisement" in go-out mode with title "Pubs" gives
	 * "advertisement|goout:Pubs". News mode adds nothing, so with no extra the result is empty.
	 */
	private String getReferral(String extra) {
		String referral = "";
		if (extra != null)
			referral += extra + "|";

		if (commandID == R.string.movies)
			referral += "movietheaters";
		else if (commandID == R.string.events)
			referral += "eventvenues";
		else if (commandID == R.string.goout)
			referral += "goout:" + title;
		else if (commandID == R.string.nearme)
			referral += "nearme:" + title + "|lat:" + lat + "|lon:" + lon;
		else if (commandID == -1)
			referral += "search:" + title;

		return referral;
	}

	private void initFlipperListener() {
		// Only the two-list modes (movies, events, news) get a flip label; search, go-out and
		// nearby show a single list.
		if (commandID != -1 && commandID != R.string.goout && commandID != R.string.nearme) {
			setHeaderSwitcher(title);

			txtFlip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
					rlMenu.setVisibility(View.GONE);

					// Each mode passes its front page name and back page name; flipPage decides
					// the direction from the current title.
					if (commandID == R.string.movies) {
						txtFlip.setText("Movie theaters");
						flipPage("Now Showing", "Movie theaters");
					} else if (commandID == R.string.events) {
						txtFlip.setText("Event venues");
						flipPage("Featured events", "Event venues");
					} else if (commandID == R.string.news) {
						txtFlip.setText("Latest news");
						flipPage("News sources", "Latest news");
					}
				}
			});
		}
	}

	private void setHeaderText(String title) {
		TextView txtTitle = getHeaderTitleView();
		txtTitle.setText(title);
	}

	/**
	 * If the back list is still visible, the front-page title from the new intent is renamed to
	 * the back page's name, so later flips compare against the page actually on screen. The header
	 * then gets the same mapping as in setHeaderSwitcher.
	 */
	private void setHeaderSwitcherOnNewIntent(String title) {
		TextView txtTitle = getHeaderTitleView();

		ListView lstBusinessesBack = (ListView) findViewById(R.id.searchListBack);

		if (lstBusinessesBack.getVisibility() == View.VISIBLE) {
			if (title.compareTo("Now Showing") == 0) {
				title = "Movie theaters";
				this.title = "Movie theaters";
			} else if (title.compareTo("Featured events") == 0) {
				title = "Event venues";
				this.title = "Event venues";
			} else if (title.compareTo("News sources") == 0) {
				title = "Latest news";
				this.title = "Latest news";
			}
		}

		txtFlip.setText(title);

		if (title.compareTo("Now Showing") == 0)
			txtTitle.setText("Movie Theaters");
		else if (title.compareTo("Movie theaters") == 0)
			txtTitle.setText("Now Showing");
		else if (title.compareTo("Featured events") == 0)
			txtTitle.setText("Event Venues");
		else if (title.compareTo("Event venues") == 0)
			txtTitle.setText("Events in Town");
		else if (title.compareTo("News sources") == 0)
			txtTitle.setText("Latest News");
		else if (title.compareTo("Latest news") == 0)
			txtTitle.setText("News Sources");
	}

	/**
	 * The flip label shows title, and the header shows the other page's name: title "Now Showing"
	 * gives the header "Movie Theaters". Titles outside the six known names leave the header
	 * unchanged.
	 */
	private void setHeaderSwitcher(String title) {
		TextView txtTitle = getHeaderTitleView();

		txtFlip.setText(title);

		if (title.compareTo("Now Showing") == 0)
			txtTitle.setText("Movie Theaters");
		else if (title.compareTo("Movie theaters") == 0)
			txtTitle.setText("Now Showing");
		else if (title.compareTo("Featured events") == 0)
			txtTitle.setText("Event Venues");
		else if (title.compareTo("Event venues") == 0)
			txtTitle.setText("Events in Town");
		else if (title.compareTo("News sources") == 0)
			txtTitle.setText("Latest News");
		else if (title.compareTo("Latest news") == 0)
			txtTitle.setText("News Sources");
	}

	private void handleCinemaClick(CinemaView cView) {
		Intent i = new Intent(getApplicationContext(), CinemaDetails.class);
		Bundle b = new Bundle();
		b.putParcelable("cinema", cView);

		String referral = getReferral(null);

		b.putString("ref", referral);
		i.putExtras(b);

		startActivity(i);
	}

	private void handleAdClick(ItemView o) {
		if (o.getAdType() == AdType.ITEM) {
			String referral = getReferral("advertisement");

			try {
				handlePlaceClick((PlaceView) o.getAdItemView(), referral);
			} catch (Exception e) {
			}
		} else if (o.getAdType() == AdType.EVENT) {
			try {
				handleEventClick((EventView) o.getAdItemView());
			} catch (Exception e) {
			}
		} else if (o.getAdType() == AdType.MOVIE) {
			try {
				handleMovieClick((MovieView) o.getAdItemView());
			} catch (Exception e) {
			}
		} else if (o.getAdType() == AdType.WEB) {
			try {
				String url = o.getAdWebLink();
				if (url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			} catch (Exception e) {
			}
		} else if (o.getAdType() == AdType.INSIDEWEB) {
			try {
				String url = o.getAdWebLink();
				if (url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;

					Intent i = new Intent(getApplicationContext(), WebViewDetails.class);
					Bundle b = new Bundle();
					b.putString("title", o.getAdTitle());
					b.putString("link", url);
					i.putExtras(b);

					startActivity(i);
				}
			} catch (Exception e) {
			}
		} else if (o.getAdType() == AdType.RICH) {
			try {
				String url = o.getAdWebLink();
				if (url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A place whose category is "cinemas" (compared in lower case, US locale) is wrapped in a
	 * CinemaView and opens cinema details; any other place opens place details. A null referral is
	 * replaced by the one for the current mode.
	 */
	private void handlePlaceClick(PlaceView pView, String referral) {
		Intent i;
		Bundle b = new Bundle();

		if (pView.getCategory() != null && pView.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0) {
			CinemaView cView = new CinemaView(pView);
			b.putParcelable("cinema", cView);
			i = new Intent(getApplicationContext(), CinemaDetails.class);
		} else {
			b.putParcelable("business", pView);
			i = new Intent(getApplicationContext(), PlaceDetails.class);
		}

		if (referral == null)
			referral = getReferral(null);

		b.putString("ref", referral);

		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Started for a result so onActivityResult can redraw the back list when the user returns.
	 */
	private void handleMovieClick(MovieView mView) {
		Intent i = new Intent(getApplicationContext(), MovieDetails.class);
		Bundle b = new Bundle();
		b.putParcelable("movie", mView);
		i.putExtras(b);

		startActivityForResult(i, 1);
	}

	/**
	 * Toggles a news source's checkbox and stores the banned sources as one preference string of
	 * pipe-wrapped IDs. ID 7 becomes "|7|", which never matches inside "|17|". Checking a banned
	 * source removes its token; unchecking an allowed source appends it. In either case the news
	 * is refiltered locally with updateNews(false, ...). Other combinations leave the preference
	 * unchanged.
	 */
	private void handleNewsSourceClick(View view, NewsView nView) {
		CheckBox chkGet = (CheckBox) view.findViewById(R.id.chkSource);
		chkGet.setChecked(!chkGet.isChecked());

		nView.setIsBanned(!chkGet.isChecked());

		String id = "|" + nView.getItemID() + "|";
		String bannedSources = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.BANNEDNEWSOURCES);
		if (bannedSources != null && bannedSources.contains(id)) {
			if (chkGet.isChecked() == true) {
				bannedSources = bannedSources.replace(id, "");
				DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.BANNEDNEWSOURCES, bannedSources);

				updateNews(false, bannedSources);
			}
		} else {
			if (chkGet.isChecked() == false) {
				if (bannedSources == null)
					bannedSources = id;
				else if (!bannedSources.contains(id))
					bannedSources += id;

				DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.BANNEDNEWSOURCES, bannedSources);

				updateNews(false, bannedSources);
			}
		}
	}

	private void handleNewsItemClick(NewsItemView niView) {
		Intent i = new Intent(getApplicationContext(), NewsDetails.class);
		Bundle b = new Bundle();
		b.putParcelable("newsitem", niView);
		i.putExtras(b);

		startActivity(i);
	}

	private void handleEventClick(EventView eView) {
		Intent i = new Intent(getApplicationContext(), EventDetails.class);
		Bundle b = new Bundle();
		b.putParcelable("event", eView);
		i.putExtras(b);

		startActivity(i);
	}

	/**
	 * Shows a branch chooser that starts with one placeholder entry, which BranchAdapter draws as
	 * a loading row while its item ID is 0. A worker thread fetches the branches. On success they
	 * replace the placeholder. If the fetch fails or returns no places, the dialog closes and the
	 * place itself opens instead.
	 */
	private void handleShowBranches(PlaceView place) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.iconsmall);
		builder.setTitle(R.string.generic_branches);

		final ArrayList<PlaceView> branches = new ArrayList<PlaceView>();
		branches.add(new PlaceView());

		final BranchAdapter adapter = new BranchAdapter(this, R.layout.view_branch, branches);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Opens the tapped branch with the fixed referral "branch" and closes the chooser.
				PlaceView branch = branches.get(arg1);
				Intent i = new Intent(getBaseContext(), PlaceDetails.class);
				Bundle b = new Bundle();
				b.putParcelable("business", branch);
				b.putString("ref", "branch");
				i.putExtras(b);

				startActivity(i);
				arg0.dismiss();
			}
		});

		final AlertDialog dialog = builder.setCancelable(true).show();
		dialog.setCanceledOnTouchOutside(true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				final QueryResult res = DataAccess.getInstance().getPlaceBranches(place);

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (res != null && res.getCode() == WebCode.SUCCESS && res.getPlaces() != null && res.getPlaces().size() > 0)
							adapter.setBranches(res.getPlaces());
						else {
							dialog.dismiss();
							handlePlaceClick(place, null);
						}
					}
				});
			}
		}).start();
	}

	private void handleItemClick(View view) {
		Object o = view.getTag();
		// The adapters store each row's item in its tag. Ads are checked first, so an ad item
		// always goes to handleAdClick whatever it wraps.
		if (o instanceof ItemView && ((ItemView) o).getIsAd()) {
			handleAdClick((ItemView) o);
		} else if (o instanceof CinemaView) {
			handleCinemaClick((CinemaView) o);
		} else if (o instanceof PlaceView) {
			PlaceView place = (PlaceView) o;
			// A place with more than one branch asks which branch to open; any other place opens
			// directly.
			if (place.getBranchCount() > 1)
				handleShowBranches(place);
			else
				handlePlaceClick(place, null);
		} else if (o instanceof MovieView) {
			handleMovieClick((MovieView) o);
		} else if (o instanceof NewsView) {
			handleNewsSourceClick(view, (NewsView) o);
		} else if (o instanceof NewsItemView) {
			handleNewsItemClick((NewsItemView) o);
		} else if (o instanceof EventView) {
			handleEventClick((EventView) o);
		}
	}

	/**
	 * If title equals the front page name, the front list flips to the back (mode 1) and title
	 * becomes the back name; otherwise the lists flip back (mode 2). In movies mode, title "Now
	 * Showing" flips to the movie list, and title becomes "Movie theaters" and the header "Now
	 * Showing". The first flip is tracked once as "/NowShowing", with spaces removed from the
	 * front name.
	 */
	private void flipPage(String viewText, String backViewText) {
		if (firstFlip) {
			firstFlip = false;
			googleTrackPage("/" + viewText.replace(" ", ""));
		}

		ListView lstBusinesses = (ListView) findViewById(R.id.searchList);
		ListView lstBusinessesBack = (ListView) findViewById(R.id.searchListBack);

		if (title.compareTo(viewText) == 0) {
			txtFlip.setText(viewText);
			new ViewFlipper(lstBusinesses, lstBusinessesBack).Flip(1);
			title = backViewText;
		} else {
			txtFlip.setText(backViewText);
			new ViewFlipper(lstBusinessesBack, lstBusinesses).Flip(2);
			title = viewText;
		}
		setHeaderSwitcher(title);
	}

	/**
	 * Fills both lists only when both DataLists and their inner lists are non-null; otherwise only
	 * the front list is made visible. An empty front list shows a "no results" toast. With
	 * invalidate set, new adapters are created and attached, as the show methods do; without it,
	 * existing adapters get the new data through setList, as the update methods do.
	 */
	private void displayListItems(int resource, int resourceBack, DataList items, DataList backItems, boolean invalidate) {
		ListView lView = (ListView) findViewById(R.id.searchList);
		ListView lViewBack = (ListView) findViewById(R.id.searchListBack);

		lView.setVisibility(View.VISIBLE);

		if (items != null && items.getList() != null && backItems != null && backItems.getList() != null) {
			if (items.getList().size() == 0)
				showError(R.string.msg_noresults, false, true);

			if (itemViewAdapter != null && !invalidate)
				itemViewAdapter.setList(items);
			else {
				itemViewAdapter = new LifeStyleAdapter(this, resource, items);
				lView.setAdapter(itemViewAdapter);
				itemViewAdapter.notifyDataSetChanged();
			}

			if (itemViewAdapterBack != null && !invalidate)
				itemViewAdapterBack.setList(backItems);
			else {
				itemViewAdapterBack = new LifeStyleAdapter(this, resourceBack, backItems);
				lViewBack.setAdapter(itemViewAdapterBack);
				itemViewAdapterBack.notifyDataSetChanged();
			}
		}
	}

	private void showLayout(Intent intent) {
		// Nothing is loaded when the intent has no extras.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			statusBarLocation = extras.getString("location");
			// The default text contains "unavailable", which makes resetStatusBar show the red
			// icon.
			if (statusBarLocation == null)
				statusBarLocation = "Location address unavailable!";

			resetStatusBar();

			String intentAction = intent.getAction();
			if (intentAction != null && intentAction.equals("android.intent.action.SEARCH")) {
				googleTrackPage("/Search");

				// Uses the "find" extra from this activity's own search, falling back to the
				// system search query.
				title = extras.getString("find", extras.getString(SearchManager.QUERY));
				if (title == null)
					title = "";

				RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
				rlContainer.setBackgroundColor(getResources().getColor(R.drawable.black_color));

				final int findID = extras.getInt("findid", -1);
				final Region region = extras.getParcelable("near");

				searchBox.setSearchText(title, findID, region);

				lat = extras.getFloat("lat", 0);
				lon = extras.getFloat("lon", 0);
				// A missing coordinate (either equal to 0) removes the current-location choice
				// from the search box.
				if (lat == 0 || lon == 0)
					searchBox.removeCurrentLocation();

				showSearchResults(title, findID, region);
			} else if (extras != null) {
				ListView lstBusinesses = (ListView) findViewById(R.id.searchList);
				ListView lstBusinessesBack = (ListView) findViewById(R.id.searchListBack);

				LayoutParams params = (LayoutParams) lstBusinesses.getLayoutParams();
				// Command modes hide the search box, so both lists lose the top margin reserved
				// for it.
				params.topMargin = 0;

				params = (LayoutParams) lstBusinessesBack.getLayoutParams();
				params.topMargin = 0;

				View searchBox = findViewById(R.id.searchBox);
				searchBox.setVisibility(View.GONE);

				commandID = extras.getInt("command"); // Could be 0.
				title = extras.getString("title");

				lat = extras.getFloat("lat", 0);
				lon = extras.getFloat("lon", 0);

				// Each mode records its page for tracking, then loads. A commandID that matches no
				// mode loads nothing.
				if (commandID == R.string.goout) {
					googleTrackPage("/GoOut");

					int catID = extras.getInt("catid", 0);
					String catName = extras.getString("catname");

					int regionID = extras.getInt("regionid", 0);
					String regionName = extras.getString("region");

					showGoOut(title, regionName, catName, catID, regionID);
				} else if (commandID == R.string.nearme) {
					googleTrackPage("/NearMe");

					int catID = extras.getInt("catid", 0);
					showNearby(catID, commandID, title, lat, lon);
				} else if (commandID == R.string.movies) {
					googleTrackPage("/Cinemas");
					showCinemas(false);
				} else if (commandID == R.string.events) {
					googleTrackPage("/EventVenues");
					showEvents(false);
				} else if (commandID == R.string.news) {
					googleTrackPage("/News");
					showNews(false);
				}
			}
		}
	}

	/**
	 * The scroll listener asks for the next page when the last row is visible and the list is
	 * longer than the screen. For example, total 20, visible 8 and first 12 gives 12 + 8 = 20, so
	 * it triggers. priorFirst stops repeat calls at the same scroll position. Page 1 is loaded on
	 * a plain thread and shown with a fresh adapter, followed by a network error, connection error
	 * or empty-result message.
	 */
	private void showSearchResults(final String searchQuery, final int searchID, final Region region) {
		setHeaderText("Search Results");

		final ListView lView = (ListView) findViewById(R.id.searchList);
		lView.setOnScrollListener(new OnScrollListener() {
			private int priorFirst = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (visible < total && ((first + visible) == total) && first != priorFirst) {
					priorFirst = first;

					SearchResults.this.onLastSearchResultDisplayed(view, total, visible, searchQuery, searchID, region);
				}
			}
		});

		showHeaderProgress();
		Runnable worker = new Runnable() {
			public void run() {
				final QueryResult qResult = retrieveSearchResults(searchQuery, searchID, region, 1);

				handler.post(new Runnable() {
					public void run() {
						showHeaderNone();
						lView.setVisibility(View.VISIBLE);
						placeViewAdapter = new SearchAdapter(SearchResults.this, R.layout.view_business, qResult.getPlaces());
						lView.setAdapter(placeViewAdapter);
						placeViewAdapter.notifyDataSetChanged();

						if (qResult.getCode() == WebCode.NODATANETWORK)
							showError(R.string.err_no_internet_conn, true, true);
						else if (qResult.getCode() == WebCode.ERROR)
							showError(R.string.err_connection, true, true);
						else if (qResult.getPlaces().size() == 0)
							showError(R.string.msg_noresults, false, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Same flow as showSearchResults, for places near a point in one category. Paging reads the
	 * lat and lon fields, which showLayout set from the same extras as these parameters.
	 */
	private void showNearby(final int categoryID, final int commandID, final String title, final float lat, final float lon) {
		showHeaderProgress();
		setHeaderText(title);

		final ListView lView = (ListView) findViewById(R.id.searchList);
		final int catID = categoryID;
		lView.setOnScrollListener(new OnScrollListener() {
			private int priorFirst = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (visible < total && ((first + visible) == total) && first != priorFirst) {
					priorFirst = first;

					SearchResults.this.onLastListPlaceDisplayed(view, total, visible, catID);
				}
			}
		});

		Runnable worker = new Runnable() {
			public void run() {
				final QueryResult qResult = dataAccess.getNearbyPlaces(1, categoryID, lat, lon);

				handler.post(new Runnable() {
					public void run() {
						showHeaderNone();
						lView.setVisibility(View.VISIBLE);
						placeViewAdapter = new SearchAdapter(SearchResults.this, R.layout.view_business, qResult.getPlaces());
						lView.setAdapter(placeViewAdapter);
						placeViewAdapter.notifyDataSetChanged();

						if (qResult.getCode() == WebCode.NODATANETWORK)
							showError(R.string.err_no_internet_conn, true, true);
						else if (qResult.getCode() == WebCode.ERROR)
							showError(R.string.err_connection, true, true);
						else if (qResult.getPlaces().size() == 0)
							showError(R.string.msg_noresults, false, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Same flow as showSearchResults, for go-out places filtered by region and category; the
	 * scroll listener passes the same filters to every later page.
	 */
	private void showGoOut(String title, String region, String catName, int categoryID, int regionID) {
		setHeaderText(title);

		final ListView lView = (ListView) findViewById(R.id.searchList);
		final int catID = categoryID;
		lView.setOnScrollListener(new OnScrollListener() {
			private int priorFirst = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (visible < total && ((first + visible) == total) && (first != priorFirst)) {
					priorFirst = first;

					SearchResults.this.onLastGoOutPlaceDisplayed(view, total, visible, region, catName, catID, regionID);
				}
			}
		});

		showHeaderProgress();
		Runnable worker = new Runnable() {
			public void run() {
				final QueryResult qResult = dataAccess.getGoOutPlaces(1, region, catName, catID, regionID);

				handler.post(new Runnable() {
					public void run() {
						showHeaderNone();
						lView.setVisibility(View.VISIBLE);
						placeViewAdapter = new SearchAdapter(SearchResults.this, R.layout.view_business, qResult.getPlaces());
						lView.setAdapter(placeViewAdapter);
						placeViewAdapter.notifyDataSetChanged();

						if (qResult.getCode() == WebCode.NODATANETWORK)
							showError(R.string.err_no_internet_conn, true, true);
						else if (qResult.getCode() == WebCode.ERROR)
							showError(R.string.err_connection, true, true);
						else if (qResult.getPlaces().size() == 0)
							showError(R.string.msg_noresults, false, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Two phases under the isRefreshing guard. First the cached cinemas and movies are shown with
	 * fresh adapters. Then, if the front list is null or still flagged for update, updateCinemas
	 * fetches from the web and clears isRefreshing. A forced refresh skips the header spinner and
	 * flags both lists for update, so the adapters show their "updating" row while the fetch runs.
	 */
	private void showCinemas(final boolean forceUpdate) {
		if (isRefreshing == false) {
			isRefreshing = true;

			if (!forceUpdate)
				showHeaderProgress();

			Runnable worker = new Runnable() {
				public void run() {
					final DataList items = dataAccess.getCinemas(true);
					final DataList backItems = dataAccess.getAllMovies(false);

					if(forceUpdate){
						if(items != null)
							items.setUpdate(true);
						if(backItems != null)
							backItems.setUpdate(true);						
					}

					handler.post(new Runnable() {
						public void run() {
							showHeaderShare();
							displayListItems(R.layout.view_cinema, R.layout.view_movie, items, backItems, true);

							if (items != null && !items.shouldUpdate())
								isRefreshing = false;
							else
								updateCinemas();
						}
					});
				}
			};
			Thread th = new Thread(worker);
			th.start();
		}
	}

	/**
	 * Same two-phase flow as showCinemas, for event venues (front) and events (back), finishing in
	 * updateEvents.
	 */
	private void showEvents(final boolean forceUpdate) {
		if (isRefreshing == false) {
			isRefreshing = true;

			if (!forceUpdate)
				showHeaderProgress();

			Thread th = new Thread(new Runnable() {
				public void run() {
					final DataList items = dataAccess.getEventsVenues(true);
					final DataList backItems = dataAccess.getEvents(false);

					if (forceUpdate) {
						if (items != null)
							items.setUpdate(true);

						if (backItems != null)
							backItems.setUpdate(true);
					}

					handler.post(new Runnable() {
						public void run() {
							showHeaderShare();
							displayListItems(R.layout.view_business, R.layout.view_event, items, backItems, true);

							if (items != null && !items.shouldUpdate())
								isRefreshing = false;
							else
								updateEvents();
						}
					});
				}
			});
			th.start();
		}
	}

	private void showNews(final boolean forceUpdate) {
		if (isRefreshing == false) {
			isRefreshing = true;

			if (!forceUpdate)
				showHeaderProgress();

			// The banned-source list is read before the worker starts and used in both phases, so
			// the news stays filtered the same way.
			final String bannedSources = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.BANNEDNEWSOURCES);
			Thread th = new Thread(new Runnable() {
				public void run() {
					final DataList items = dataAccess.getNewsItems(bannedSources, true);
					final DataList backItems = dataAccess.getNewsSources(true);

					if (forceUpdate) {
						if (items != null)
							items.setUpdate(true);

						if (backItems != null)
							backItems.setUpdate(true);
					}

					handler.post(new Runnable() {
						public void run() {
							showHeaderShare();
							displayListItems(R.layout.view_newsitem, R.layout.view_newssource, items, backItems, true);

							if (items != null && !items.shouldUpdate())
								isRefreshing = false;
							else
								updateNews(true, bannedSources);
						}
					});
				}
			});
			th.start();
		}
	}

	/**
	 * With fromWeb, fetches news from the web; otherwise it only refilters the stored items
	 * against the banned list, and code stays SUCCESS. On a failed fetch the update flags are
	 * cleared, so the "updating" row disappears. The lists are refilled in place, isRefreshing is
	 * released, and only web failures show an error.
	 */
	private void updateNews(final boolean fromWeb, final String bannedSources) {
		Runnable worker = new Runnable() {
			public void run() {
				WebCode code = WebCode.SUCCESS;
				if (fromWeb) {
					code = SearchResults.this.dataAccess.getData(DataType.NEWS);
				} else
					SearchResults.this.dataAccess.RefilterNewsItems(bannedSources, false);

				final WebCode webCode = code;
				final DataList items = dataAccess.getNewsItems(bannedSources, false);
				final DataList backItems = dataAccess.getNewsSources(false);

				if (code != WebCode.SUCCESS) {
					if (items != null)
						items.setUpdate(false);
					if (backItems != null)
						backItems.setUpdate(false);
				}

				handler.post(new Runnable() {
					public void run() {
						displayListItems(R.layout.view_newsitem, R.layout.view_newssource, items, backItems, false);
						isRefreshing = false;

						if (webCode == WebCode.NODATANETWORK)
							showError(R.string.err_updatefailed_no_internet_conn, true, true);
						else if (webCode == WebCode.ERROR)
							showError(R.string.err_updatefailed_connection_error, true, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Fetches cinema data from the web, rereads both lists and refills the existing adapters. It
	 * clears the update flags on failure and always releases isRefreshing.
	 */
	private void updateCinemas() {
		Runnable worker = new Runnable() {
			public void run() {
				final WebCode code = SearchResults.this.dataAccess.getData(DataType.CINEMAS);

				final DataList items = dataAccess.getCinemas(false);
				final DataList backItems = dataAccess.getAllMovies(false);

				if (code != WebCode.SUCCESS) {
					if (items != null)
						items.setUpdate(false);
					if (backItems != null)
						backItems.setUpdate(false);
				}

				handler.post(new Runnable() {
					public void run() {
						displayListItems(R.layout.view_cinema, R.layout.view_movie, items, backItems, false);
						isRefreshing = false;

						if (code == WebCode.NODATANETWORK)
							showError(R.string.err_updatefailed_no_internet_conn, true, true);
						else if (code == WebCode.ERROR)
							showError(R.string.err_updatefailed_connection_error, true, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Same as updateCinemas, for event venues and events.
	 */
	private void updateEvents() {
		Runnable worker = new Runnable() {
			public void run() {
				final WebCode code = SearchResults.this.dataAccess.getData(DataType.EVENTS);

				final DataList items = dataAccess.getEventsVenues(false);
				final DataList backItems = dataAccess.getEvents(false);

				if (code != WebCode.SUCCESS) {
					if (items != null)
						items.setUpdate(false);
					if (backItems != null)
						backItems.setUpdate(false);
				}

				handler.post(new Runnable() {
					public void run() {
						displayListItems(R.layout.view_business, R.layout.view_event, items, backItems, false);
						isRefreshing = false;

						if (code == WebCode.NODATANETWORK)
							showError(R.string.err_updatefailed_no_internet_conn, true, true);
						else if (code == WebCode.ERROR)
							showError(R.string.err_updatefailed_connection_error, true, true);
					}
				});
			}
		};
		Thread th = new Thread(worker);
		th.start();
	}

	/**
	 * Loads nearby page pageID on the thread manager's priority queue. The adapter's last entry is
	 * removed before the new places are appended; SearchAdapter draws a last entry with an empty
	 * title as the load-more row. Only a successful page with places clears the guard and advances
	 * pageID.
	 */
	private void onLastListPlaceDisplayed(AbsListView view, int total, int visible, int catID) {
		if (isRequestingMore == false) {
			isRequestingMore = true;
			final int categoryID = catID;
			final AbsListView listView = view;
			Runnable runnable = new Runnable() {
				public void run() {
					final QueryResult qResult = dataAccess.getNearbyPlaces(pageID, categoryID, lat, lon);

					handler.post(new Runnable() {
						public void run() {
							int count = (((SearchAdapter) listView.getAdapter()).getCount());
							PlaceView lastView = ((SearchAdapter) listView.getAdapter()).getItem(count - 1);
							((SearchAdapter) listView.getAdapter()).remove(lastView);

							for (int i = 0; i < qResult.getPlaces().size(); i++) {
								((SearchAdapter) listView.getAdapter()).add(qResult.getPlaces().get(i));
							}

							if (qResult.getCode() != WebCode.NODATANETWORK && qResult.getCode() != WebCode.ERROR && qResult.getPlaces().size() > 0) {
								isRequestingMore = false;
								pageID++;
							}
							((SearchAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
				}
			};

			DataAccess.getInstance().getThreadManager().addPriorityWorker(runnable, WorkerType.DISPLAYLIST);
		}
	}

	/**
	 * Same as onLastListPlaceDisplayed with go-out filters, but the page is applied only when the
	 * adapter still has entries.
	 */
	private void onLastGoOutPlaceDisplayed(AbsListView view, int total, int visible, String region, String catName, int catID, int regionID) {
		if (isRequestingMore == false) {
			isRequestingMore = true;
			final AbsListView listView = view;
			Runnable runnable = new Runnable() {
				public void run() {
					final QueryResult qResult = dataAccess.getGoOutPlaces(pageID, region, catName, catID, regionID);

					handler.post(new Runnable() {
						public void run() {
							int count = (((SearchAdapter) listView.getAdapter()).getCount());
							if (count > 0) {
								PlaceView lastView = ((SearchAdapter) listView.getAdapter()).getItem(count - 1);
								((SearchAdapter) listView.getAdapter()).remove(lastView);

								for (int i = 0; i < qResult.getPlaces().size(); i++) {
									((SearchAdapter) listView.getAdapter()).add(qResult.getPlaces().get(i));
								}

								if (qResult.getCode() != WebCode.NODATANETWORK && qResult.getCode() != WebCode.ERROR && qResult.getPlaces().size() > 0) {
									isRequestingMore = false;
									pageID++;
								}
								((SearchAdapter) listView.getAdapter()).notifyDataSetChanged();
							}
						}
					});
				}
			};

			DataAccess.getInstance().getThreadManager().addPriorityWorker(runnable, WorkerType.DISPLAYLIST);
		}
	}

	/**
	 * Same paging for search results, resolved through retrieveSearchResults with the query,
	 * suggestion ID and region of the first page.
	 */
	private void onLastSearchResultDisplayed(AbsListView view, int total, int visible, String query, int searchID, Region region) {
		if (isRequestingMore == false) {
			isRequestingMore = true;
			final AbsListView listView = view;
			Runnable runnable = new Runnable() {
				public void run() {
					final QueryResult qResult = retrieveSearchResults(query, searchID, region, pageID);

					handler.post(new Runnable() {
						public void run() {
							int count = (((SearchAdapter) listView.getAdapter()).getCount());
							if (count > 0) {
								PlaceView lastView = ((SearchAdapter) listView.getAdapter()).getItem(count - 1);
								((SearchAdapter) listView.getAdapter()).remove(lastView);

								for (int i = 0; i < qResult.getPlaces().size(); i++) {
									((SearchAdapter) listView.getAdapter()).add(qResult.getPlaces().get(i));
								}

								if (qResult.getCode() != WebCode.NODATANETWORK && qResult.getCode() != WebCode.ERROR && qResult.getPlaces().size() > 0) {
									isRequestingMore = false;
									pageID++;
								}
								((SearchAdapter) listView.getAdapter()).notifyDataSetChanged();
							}
						}
					});
				}
			};

			DataAccess.getInstance().getThreadManager().addPriorityWorker(runnable, WorkerType.DISPLAYLIST);
		}
	}

	/**
	 * Picks the query by two facts: a positive searchID means a suggestion was chosen, and a
	 * region with a positive item ID means a named location. Otherwise the region's name is used.
	 * Typed searches arrive with searchID -1, the default in showLayout.
	 */
	private QueryResult retrieveSearchResults(String searchQuery, int searchID, Region region, int pageNum) {
		QueryResult qResult;
		if (searchID > 0) {
			// User clicked on a suggested result
			if (region != null) {
				if (region.getItemID() > 0) {
					// User clicked on a suggested result near a
					// location
					qResult = dataAccess.getPlacesNear(pageNum, searchID, region.getLat(), region.getLon(), region.getLat1(), region.getLat2(),
							region.getLon1(), region.getLon2());
				} else {
					// User clicked on a suggested result nearme
					qResult = dataAccess.getPlacesNear(pageNum, searchID, region.getName());
				}
			} else
				// User clicked on suggested results
				qResult = dataAccess.getCategoryResults(pageNum, searchID, searchQuery);
		} else {
			if (region != null) {
				if (region.getItemID() > 0) {
					// User typed text and chose a location
					qResult = dataAccess.getSearchResults(pageNum, searchQuery, region.getItemID());
				} else {
					// User typed text and requested nearme location
					qResult = dataAccess.getSearchResults(pageNum, searchQuery, region.getName());
				}
			} else {
				// User typed text and hit enter without region
				qResult = dataAccess.getSearchResults(pageNum, searchQuery);
			}
		}

		return qResult;
	}

	/**
	 * A toast and the red status message can be chosen separately; resetStatusBar later puts back
	 * the location text.
	 */
	private void showError(int resID, boolean setErrorStatus, boolean setToast) {
		if (setToast)
			Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();

		if (setErrorStatus) {
			ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);
			ivStatus.setImageResource(R.drawable.red);
			TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
			txtStatus.setText(resID);
		}
	}

	/**
	 * Assumes statusBarLocation is already set by showLayout. Any text containing "unavailable",
	 * including the default one, shows the red icon.
	 */
	private void resetStatusBar() {
		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);

		if (statusBarLocation.contains("unavailable"))
			ivStatus.setImageResource(R.drawable.red);
		else
			ivStatus.setImageResource(R.drawable.green);

		txtStatus.setText(statusBarLocation);
	}

	/**
	 * Backs the branch chooser. It keeps the same list object given to ArrayAdapter, so
	 * setBranches clears and refills that list in place, and the base adapter sees the new
	 * branches.
	 */
	public class BranchAdapter extends ArrayAdapter<PlaceView> {
		private LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int resource = -2;
		private ArrayList<PlaceView> places = null;

		public BranchAdapter(Context context, int resource, ArrayList<PlaceView> items) {
			super(context, resource, items);
			this.resource = resource;
			this.places = items;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setBranches(ArrayList<PlaceView> list) {
			if (places == null)
				places = list;
			else {
				places.clear();
				for (PlaceView p : list)
					places.add(p);
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlaceView branch = places.get(position);
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(resource, null);
			}

			TextView txtBranchTitle = (TextView) v.findViewById(R.id.txtBranchTitle);
			String branchName = null;

			v.findViewById(R.id.seperator).setVisibility(View.VISIBLE);
			v.findViewById(R.id.rlBranch).setVisibility(View.VISIBLE);
			v.findViewById(R.id.pbLoading).setVisibility(View.GONE);

			if (branch.getItemID() == 0) {
				v.findViewById(R.id.seperator).setVisibility(View.GONE);
				v.findViewById(R.id.rlBranch).setVisibility(View.GONE);
				v.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
			} else
				branchName = branch.getBranchAddress();

			txtBranchTitle.setText(branchName);

			return v;
		}
	}

	/**
	 * Front or back list adapter for the two-list modes. While its DataList is flagged for update,
	 * an extra "updating" row sits at position 0 and every item moves down one: position 3 shows
	 * item 2.
	 */
	public class LifeStyleAdapter extends WhereLebAdapter {
		private int resource = -1;
		private LinearLayout updateItemView = null;
		private StringBuilder lastUpdateStringBuilder = null;

		public LifeStyleAdapter(Context context, int resource, DataList list) {
			super(context, resource, list);

			this.resource = resource;
			lastUpdateStringBuilder = new StringBuilder(getResources().getString(R.string.generic_lastupdate));
			lastUpdateStringBuilder.append(" ");

			updateItemView = new LinearLayout(getContext());
			// The Boolean tag marks the updating row, so getView never recycles it as an item row.
			updateItemView.setTag(false);
			inflater.inflate(R.layout.view_updating, updateItemView, true);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			if (dList.shouldUpdate()) {
				pos--;
			}

			final ItemView iView = pos < 0 ? null : getItem(pos);
			View view = null;

			if (position == 0 && dList.shouldUpdate()) {
				view = updateItemView;

				TextView txtLastUpdate = (TextView) updateItemView.findViewById(R.id.txtLastUpdate);

				SimpleDateFormat df = new SimpleDateFormat("E @ HH:mm", Locale.ENGLISH);
				// Appends the list's creation time in "E @ HH:mm" form, for example "Mon @ 14:05",
				// to the last-update label.
				txtLastUpdate.setText(lastUpdateStringBuilder.toString() + df.format(dList.getCreateTime()));
			} else if (convertView != null && !(convertView.getTag() instanceof Boolean)) {
				view = convertView;
				view.setTag(iView);
			} else {
				view = inflater.inflate(resource, null, false);

				view.setTag(iView);
				view.setClickable(true);
				view.setBackgroundResource(R.drawable.selectoritemview);

				view.setOnClickListener(itemClickListener);
			}

			if (iView != null) {
				// populateView may return an image fetcher, which is queued on the thread manager
				// to load the picture in the background.
				ImageFetcher fetcher = iView.populateView(view);
				if (fetcher != null) {
					DataAccess.getInstance().getThreadManager().addWorker(fetcher, WorkerType.DISPLAYLIST);
				}
			}

			return view;
		}
	}

	/**
	 * Adapter of the single place list. The last row also drives paging: a last entry with no
	 * title is drawn as the load-more row and clears isRequestingMore, so the next scroll to the
	 * end fetches a page. A titled last entry sets isRequestingMore, which stops further requests.
	 */
	public class SearchAdapter extends ArrayAdapter<PlaceView> {
		private int resource = -1;
		private LayoutInflater inflater = null;

		public SearchAdapter(Context context, int resource, List<PlaceView> items) {
			super(context, resource, items);

			this.resource = resource;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			PlaceView pView = getItem(position);

			if (view == null) {
				view = inflater.inflate(resource, null, false);
				view.setClickable(true);
				view.setBackgroundResource(R.drawable.selectoritemview);

				view.setOnClickListener(itemClickListener);
			}

			// The tag is set on every call, so a recycled row opens the item it now shows.
			view.setTag(pView);

			if (position == getCount() - 1 && (pView.getTitle() == null || pView.getTitle().length() == 0)) {
				pView.SetLoadMoreView(view);
				isRequestingMore = false;
			} else {
				if (position == getCount() - 1 && pView.getTitle() != null && pView.getTitle().length() > 0) {
					isRequestingMore = true;
				}

				ImageFetcher fetcher = pView.populateView(view);
				if (fetcher != null) {
					DataAccess.getInstance().getThreadManager().addWorker(fetcher, WorkerType.DISPLAYLIST);
				}
			}

			return view;
		}
	}
}
