/*
 * Shows the user's bookmarked places in a one-page ViewPager whose only page is a Bookmarks
 * fragment. Bookmarks are fetched through DataAccess.getMyBookmarks on a new thread. The inherited
 * handler then either binds a list adapter, shows an empty-state layout, or shows a status bar for
 * an error code. The refresh menu reloads with a forced web refresh. A place returned from a
 * bookmark detail screen is saved through updateMyBookmarks and then reloaded. Tapping the
 * empty-state image ends the screen with a "search" result.
 */
package com.alridor.android.whereleb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebFragmentActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.detailsviews.Bookmarks;
import com.alridor.android.whereleb.detailsviews.OwnedPlaces;
import com.alridor.android.whereleb.views.PlaceView;

public class MyPlaces extends WhereLebFragmentActivity {

	/*
	 * Adapter to hold the single tab for my places (Bookmarks).
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {

		private Context context = null;
		
		public ViewPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		/**
		 * Position 0 builds a new Bookmarks fragment, stores it in the activity's bookmarks field
		 * and starts a non-forced load into it. Each call creates a new fragment and a new load.
		 * Any other position would return a plain Fragment, but getCount allows only position 0.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = new Fragment();
			
			switch(position) {
				case 0:
					f = Bookmarks.newInstance(context);
					bookmarks = (Bookmarks) f;
					fillBookmarks(bookmarks, false);
					break;
			}
			
			return f;
		}

		@Override
		public int getCount() {
			return 1; // Only one tab - Bookmarks.
		}
	}
	
	private ViewPagerAdapter pagerAdapter = null;
	private ViewPager pager = null;
	/**
	 * Pager bottom margins in pixels: 2dp while the status bar is hidden and 22dp while it shows.
	 * Both are set in onCreate; at density 1.5 they are 3px and 33px.
	 */
	private int defaultBottomMargin = 0;
	private int statusBarHeight = 0;
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent i) {
		super.onActivityResult(requestCode, responseCode, i);
		
		if(responseCode == RESULT_OK) {
			// Back from a place screen with the bookmark request code: the returned "business"
			// place is written through updateMyBookmarks on a worker thread, then the list reloads
			// without forcing a web refresh.
			if(requestCode == Bookmarks.ONRETURNREQUESTCODE) {
				Bundle b = i.getExtras();
				if(b != null) {
					final PlaceView pView = b.getParcelable("business");
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							DataAccess.getInstance().updateMyBookmarks(pView);
							
							handler.post(new Runnable() {

								@Override
								public void run() {
									fillBookmarks(bookmarks, false);
								}
								
							});
						}
					}).start();
				}
			}
			else if(requestCode == OwnedPlaces.ONRETURNREQUESTCODE) {
				i.getExtras();
			}
		}
	}

	@Override
	protected void saveInstanceState(Bundle icicle) {
	}

	@Override
	protected void restoreInstanceState(Bundle icicle) {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_myplaces);
		showHeaderNone();
		pager = (ViewPager) findViewById(R.id.viewpager);
		statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
		defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		removeStatusBar();

		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.place_details_myplaces);
		setTab();
		setTabListeners();
		TextView txtRefresh = (TextView) findViewById(R.id.txtRefresh);
		txtRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closes the menu first, then reloads with a forced web refresh.
				RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				
				// refresh the proper list
				refresh();
			}
		});
		
		pagerAdapter = new ViewPagerAdapter(getApplicationContext(), getSupportFragmentManager());

		// On recreation, restores the saved adapter state and calls getItem(0) directly so that
		// bookmarks points at a fragment again. That call also starts a load, and it happens
		// before setAdapter.
		if(icicle != null) {
			pagerAdapter.restoreState(icicle.getParcelable("adapter"), ViewPagerAdapter.class.getClassLoader());
			bookmarks = (Bookmarks) pagerAdapter.getItem(0);
		}

		pager.setAdapter(pagerAdapter);
	}

	protected void onSaveInstanceState(Bundle b) {
		// Saves the adapter state under the "adapter" key that onCreate reads back.
		b.putParcelable("adapter", pagerAdapter.saveState());
	}
	
	private void setSearchBookmarkListener() {
		ImageView ivNoBookmarks = (ImageView) findViewById(R.id.ivNoBookmarks);
		ivNoBookmarks.setOnClickListener(searchBookmarkListener);
	}
	
	/**
	 * Ends this screen with RESULT_OK and a string result of "search" for the caller to act on. It
	 * is attached to the empty-state image on every load.
	 */
	private View.OnClickListener searchBookmarkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// pass along the message to our parent
			Bundle bundle = new Bundle();
			bundle.putString("result", "search");
			Intent i = new Intent();
			i.putExtras(bundle);
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Set by the adapter's getItem and null until then. fillBookmarks does nothing when passed
	 * null.
	 */
	private Bookmarks bookmarks = null;
	
	/**
	 * Switches the header to progress and loads bookmarks on a worker thread; forceWebRefresh is
	 * true only for the menu refresh. It then updates the views through the handler.
	 */
	private void fillBookmarks(final Bookmarks bookmarks, final boolean forceWebRefresh) {
		if(bookmarks != null) {
			showHeaderProgress();
			removeStatusBar();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final WebResult result = DataAccess.getInstance().getMyBookmarks(forceWebRefresh);
					handler.post(new Runnable() {
							
						@Override
						public void run() {
							showHeaderShare();
							try {
								setSearchBookmarkListener();
								final View llNoBookMarks = findViewById(R.id.llNoBookmarks);
								
								final ListView lstMyBookmarks = (ListView) findViewById(R.id.lstMyBookmarks);
								// Both views are reset first, so an error code leaves the list
								// visible with the rows it already had.
								lstMyBookmarks.setVisibility(View.VISIBLE);
								llNoBookMarks.setVisibility(View.GONE);
										

								if(result.getCode() == WebCode.SUCCESS) {
									DataList myBookmarks = result.getDataList();
									// A null list or zero items shows the empty-state layout
									// instead. One or more items get a new adapter bound to this
									// list.
									if(myBookmarks != null && myBookmarks.getList() != null && myBookmarks.getList().size() > 0) {
										Bookmarks.BookmarksListAdapter adapter = bookmarks.new BookmarksListAdapter(MyPlaces.this, R.layout.view_business, myBookmarks);
										lstMyBookmarks.setAdapter(adapter);
										adapter.notifyDataSetChanged();
									}
									else {
										lstMyBookmarks.setVisibility(View.GONE);
										llNoBookMarks.setVisibility(View.VISIBLE);
									}
								}
								else if(result.getCode() == WebCode.NODATANETWORK) {
									displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
								}
								else if(result.getCode() == WebCode.ERROR) {
									displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
								}
								else if(result.getCode() == WebCode.NOTLOGGEDIN) {
									displayStatusBar(getResources().getString(R.string.err_requirelogin), R.drawable.yellow);
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}).start();		
		}
	}
	
	private void setTabListeners() {
	}
	
	private void setTab() {
	}

/**
 * Hides the status bar and drops the pager's bottom margin to the 2dp default.
 */
private void removeStatusBar() {
		
		findViewById(R.id.statusBar).setVisibility(View.GONE);
		
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		pager.setLayoutParams(lParams);
	}

	/**
	 * Shows a toast and the inline bar, and raises the pager's margin to 22dp. An iconResID of -1
	 * hides the icon; the callers here pass red for network errors and yellow when login is
	 * required.
	 */
	private void displayStatusBar(String text, int iconResID) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
		lParams.bottomMargin = statusBarHeight;
		pager.setLayoutParams(lParams);
		ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);
		
		if(iconResID == -1) {
			ivStatus.setVisibility(View.GONE);
		}
		else {
			ivStatus.setImageResource(iconResID);
		}
		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setText(text);
	}

	/**
	 * Clears the shown adapter, if the list has one, then reloads with a forced web refresh.
	 */
	private void refresh() {
		ListView lstMyBookmarks = (ListView) findViewById(R.id.lstMyBookmarks);
		if(lstMyBookmarks != null) {
			try {
				// An adapter of another type throws ClassCastException here. It is caught, so the
				// reload below is skipped as well.
				Bookmarks.BookmarksListAdapter adapter = (Bookmarks.BookmarksListAdapter) lstMyBookmarks.getAdapter();
				if(adapter != null)
					adapter.clearList();
				fillBookmarks(bookmarks, true);
			}
			catch (Exception e) {
			}
		}


	}
}
