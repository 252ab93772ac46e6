/*
 * Shows one cinema passed in the launching intent, then fetches fuller place details on a
 * background thread and posts the results back through handler. The first pass fills the title,
 * rating, review count, address and phone, and builds the movie list a moment later. The fetched
 * details update the rating and reviews, fill any contact rows that were hidden, and show the
 * share icon. Row listeners open the dialer, the map, the review form (through Login when no
 * subscriber is signed in) and a share chooser, and movie and review rows open movie details or a
 * user profile. The field cView is read by every listener and by onActivityResult, which fetches
 * the details again after a review is saved.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alridor.android.whereleb.Activity_UserProfile;
import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.Login;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.ReviewView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

public class CinemaDetails extends WhereLebActivity {

	/**
	 * Created in setGoToMovieListener during initialize, which runs before populateMovies attaches
	 * it to each movie row.
	 */
	private View.OnClickListener movieClickListener;
	private CinemaView cView = null;
	/**
	 * Holds the scroll view's bottom margin as the layout defines it, read before removeStatusBar
	 * overwrites it. displayStatusBar puts this value back so the scroll view ends above the
	 * visible bar.
	 */
	private int statusBarHeight = 0;
	/**
	 * Two dp converted to pixels and truncated by the int cast; for example, at density 1.5 this
	 * gives 3 px.
	 */
	private int defaultBottomMargin = 0;
	/**
	 * The "ref" extra, passed unchanged to getPlaceDetails; it stays null when the intent has no
	 * such extra.
	 */
	private String referral = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailscinema);
		
		// Runs before the extras are read, so the movie and review sections start hidden and the
		// listeners exist even when no cinema is supplied.
		initialize();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if( extras != null ) {
			// With no "cinema" parcel, cView stays null and nothing is populated, so the screen
			// keeps its layout defaults.
			cView = extras.getParcelable("cinema");
			if( cView != null ) {
				referral = extras.getString("ref");
				populateView(cView);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		super.onActivityResult(requestCode, resultCode, data);
		
		// 100: returning from WriteReview, 101: returning from Login before writing a review
		if( requestCode == 100 ) {
			if( resultCode == RESULT_OK ) {
				ret = data.getExtras().getBoolean("result");
				if( ret ) {
					// A true result shows the empty rating state, then fetches the details again
					// so the new review and count appear.
					resetUIState();
					if( cView != null )
						populateCinemaDetails(cView);
				}
			}
		}
		else if( requestCode == 101 ) {
			if( resultCode == RESULT_OK ) {
				ret = data.getExtras().getBoolean("result");
				if( ret ) {
					// Goes straight on to WriteReview under request code 100, the same code used
					// when already signed in, so its result takes the branch above.
					Intent i = new Intent(this, WriteReview.class);
					Bundle bundle = new Bundle();
					if( cView != null )
						bundle.putParcelable("business", cView);
					i.putExtras(bundle);
					startActivityForResult(i, 100);
				}
			}
		}
	}
	
	/**
	 * Shows the header share icon and wires the txtShare menu item. A click hides rlMenu and sends
	 * a plain-text ACTION_SEND: the subject is "<title> contact info!" and the body is the
	 * category, address, telephone and a signature, separated by CRLF. A missing handler or any
	 * other exception is swallowed, so the click then has no visible effect.
	 */
	private void setShareContactListener() {
		getHeaderIVShare().setVisibility(View.VISIBLE);
		TextView txtShare = (TextView)findViewById(R.id.txtShare);
		if( txtShare != null ) {
			txtShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
					rlMenu.setVisibility(View.GONE);
					try {
						if( cView != null ) {
							StringBuilder builder = new StringBuilder(cView.getTitle());
							builder.append(" contact info!");
							Intent i = new Intent(android.content.Intent.ACTION_SEND);         
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, builder.toString());

							builder = new StringBuilder(cView.getCategory());
							builder.append("\r\n");
							builder.append(cView.getAddress());
							builder.append("\r\n");
							builder.append(cView.getTelephone());
							builder.append("\r\n");
							builder.append("Shared via whereLeb for android!");
							i.putExtra(Intent.EXTRA_TEXT, builder.toString() );
							try {
								startActivity(Intent.createChooser(i, new StringBuilder(getResources().getString(R.string.generic_share)).append("...").toString()));
							}
							catch(ActivityNotFoundException e) {}
						}
					}
					catch(Exception e) {}
				}
			});
		}
	}
	
	/**
	 * Tag comes from populateReviews. The listener acts only for reviewers whose subscriber id is
	 * not -1. A signed-in user gets the profile screen, with aboutme=1 when the reviewer is that
	 * user, or else aboutme=0 plus the reviewer's userid. Anyone else is sent to Login with
	 * onsuccess "openprofile" under request code 107.
	 */
	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReviewView rView = (ReviewView)v.getTag();
			if( rView.getReviewer() != null && rView.getReviewer().getSubscriberID() != -1 ) {
				AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
				if( profile != null && profile.getSubscriberID() != -1 ) {
					Intent i = new Intent(getApplicationContext(), Activity_UserProfile.class);
					Bundle b = new Bundle();
					if( profile.getSubscriberID() == rView.getReviewer().getSubscriberID() )
						b.putInt("aboutme", 1);
					else {
						b.putInt("aboutme", 0);
						b.putInt("userid", rView.getReviewer().getSubscriberID());
					}
					i.putExtras(b);
					startActivity(i);
				}
				else {
					Intent i = new Intent(CinemaDetails.this, Login.class);				
					Bundle extras = new Bundle();
					extras.putString("onsuccess", "openprofile");
					i.putExtras(extras);
					startActivityForResult(i, 107);
				}
			}
		}
	};
	
	/**
	 * Puts the rating image and count text into the empty state before a new fetch, so stale
	 * values don't show while it loads.
	 */
	private void resetUIState() {
		ImageView ivRating = (ImageView)findViewById(R.id.ivRating);
		ivRating.setImageResource(R.drawable.rating0);
		TextView txtReviewCount = (TextView)findViewById(R.id.txtReviewCount);
		txtReviewCount.setText(R.string.generic_no_ratings);
	}
	
	private void initialize() {
		TextView txtNowShowing = (TextView)findViewById(R.id.txtNowShowing);
		LinearLayout llCinemaMovies = (LinearLayout)findViewById(R.id.llCinemaMovies);
		txtNowShowing.setVisibility(View.GONE);
		llCinemaMovies.setVisibility(View.GONE);
		
		TextView txtReviewsLabel = (TextView)findViewById(R.id.txtReviewsLabel);
		LinearLayout llCinemaReviews = (LinearLayout)findViewById(R.id.llCinemaReviews);
		txtReviewsLabel.setVisibility(View.GONE);
		llCinemaReviews.setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svCinemaDetails);
		sView.setDrawingCacheEnabled(true);
		sView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		sView.setAlwaysDrawnWithCacheEnabled(true);
		
		// The layout params must be MarginLayoutParams, or this cast throws. The margin is read
		// here, before removeStatusBar replaces it with defaultBottomMargin.
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		statusBarHeight = lParams.bottomMargin;
		defaultBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		// Starts with the status bar hidden; it is shown only when a detail fetch fails.
		removeStatusBar();
		setGoToMovieListener();
		setCallListener();
		setViewMapListener();
		setWriteReviewListener();
		setShareContactListener();
	}
	
	private void removeStatusBar() {
		findViewById(R.id.statusBar).setVisibility(View.GONE);
		ScrollView sView = (ScrollView)findViewById(R.id.svCinemaDetails);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		sView.setLayoutParams(lParams);
	}
	
	/**
	 * An icon id of -1 hides the icon view; any other id is set as its image. The scroll view's
	 * bottom margin goes back to statusBarHeight so content doesn't sit under the bar.
	 */
	private void displayStatusBar(String text, int iconResID) {
		findViewById(R.id.statusBar).setVisibility(View.VISIBLE);
		
		ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
		if( iconResID == -1 )
			ivStatus.setVisibility(View.GONE);
		else
			ivStatus.setImageResource(iconResID);
		
		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtStatus.setText(text);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svCinemaDetails);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		lParams.bottomMargin = statusBarHeight;
		sView.setLayoutParams(lParams);
	}
	
	@Override
	protected void saveInstanceState(Bundle state) {
		
	}
	
	@Override
	protected void restoreInstanceState(Bundle state) {
		
	}
	
	private void setGoToMovieListener() {
		movieClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), MovieDetails.class);
				Bundle b = new Bundle();
				MovieView mView = (MovieView)v.getTag();
				b.putParcelable("movie", mView);
				// Passes the cinema's item id with the movie, so the movie screen is tied to this
				// cinema.
				b.putInt("cinemaid", cView.getItemID());
				i.putExtras(b);
				startActivity(i);
			}
		};
	}
	
	/**
	 * Dials whatever text txtPhoneNumber currently shows, which populateView or
	 * populateCinemaDetails filled in. The number goes through Configuration.formatPhoneNumber and
	 * is prefixed with "tel: " for ACTION_DIAL. An empty number does nothing.
	 */
	private void setCallListener() {
		RelativeLayout rlCall = (RelativeLayout)findViewById(R.id.trCall);
		rlCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				TextView txtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
				String url = txtPhoneNumber.getText().toString();
				if( url != null && url.length() > 0 ) {
					url = Configuration.formatPhoneNumber(url);
					final String phoneNumber = url;
					url = "tel: " + url;
					
					try {
						Intent intent = new Intent(   
							    Intent.ACTION_DIAL,    
							    Uri.parse(url));    
						

						startActivity(intent);   
					}
					catch(Exception e) {}
					
					// Logs on its own thread so the click returns at once; it runs even when the
					// dialer failed to start, and it logs the formatted number.
					new Thread(new Runnable() {
						public void run() {
							if( cView != null )
								DataAccess.getInstance().logCallAction(cView.getItemID(), phoneNumber);
						}
					}).start();
				}
			}
		});
	}
	
	/**
	 * Opens the map with lat, lon, place, address and entryid from the cinema; with no cinema,
	 * only 0,0 coordinates are sent. The map open is logged on a separate thread.
	 */
	private void setViewMapListener() {
		RelativeLayout rlMap = (RelativeLayout)findViewById(R.id.trAddress);
		rlMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {		
				Intent i = new Intent(getApplicationContext(), MapViewLocation.class);
				Bundle b = new Bundle();
				if( cView != null ) {
					b.putFloat("lat", cView.getLat());
					b.putFloat("lon", cView.getLon());
					b.putString("place", cView.getTitle());
					b.putString("address", cView.getAddress());
					b.putInt("entryid", cView.getItemID());
				}
				else {
					b.putFloat("lat", 0.0f);
					b.putFloat("lon", 0.0f);
				}
				i.putExtras(b);
				startActivity(i);
				
				new Thread(new Runnable() {
					public void run() {
						if( cView != null )
							DataAccess.getInstance().logMapLocationAction(cView.getItemID());
					}
				}).start();
			}
		});
	}
	
	private void setWriteReviewListener() {
		RelativeLayout rlWriteReview = (RelativeLayout)findViewById(R.id.trWriteReview);
		rlWriteReview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {	
				AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
				// A subscriber id of -1 means not signed in. Login is then started under code 101
				// with onsuccess "writereview", and onActivityResult continues to WriteReview.
				if( currentProfile.getSubscriberID() == -1 ) {
					Intent i = new Intent(CinemaDetails.this, Login.class);				
					Bundle extras = new Bundle();
					extras.putString("onsuccess", "writereview");
					i.putExtras(extras);
					startActivityForResult(i, 101);
				}
				else {
					Intent i = new Intent(CinemaDetails.this, WriteReview.class);
					Bundle b = new Bundle();
					if( cView != null )
						b.putParcelable("business", cView);
					i.putExtras(b);
					startActivityForResult(i, 100);
				}
			}
		});
	}
	
	/**
	 * A null or empty collection returns early and leaves the section hidden. Each movie gets a
	 * view_movie2 row, filled with details and showtimes, tagged with its MovieView and made
	 * clickable. A separator follows each row, and the last one is removed afterwards. For
	 * example, three movies add row, sep, row, sep, row, sep, and dropping the final sep leaves
	 * five children.
	 */
	private void populateMovies(Collection<MovieView> movies, LinearLayout container ) {
		if( null == movies || movies.size() <= 0 )
			return;
		
		TextView txtNowShowing = (TextView)findViewById(R.id.txtNowShowing);
		LinearLayout llCinemaMovies = (LinearLayout)findViewById(R.id.llCinemaMovies);
		txtNowShowing.setVisibility(View.VISIBLE);
		llCinemaMovies.setVisibility(View.VISIBLE);
		
		LinearLayout sep = null;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Iterator<MovieView> itr = movies.iterator();
		while( itr.hasNext() ) {
			RelativeLayout rlMovie = (RelativeLayout)inflater.inflate(R.layout.view_movie2, null, false);
				
			MovieView mView = itr.next();
			ItemView.ImageFetcher fetcher = mView.populateView(rlMovie);
			mView.displayShowtimes(rlMovie);
			// populateView may return no fetcher; only a real one is queued on the thread
			// manager's DISPLAYLIST workers.
			if( fetcher != null )
				DataAccess.getInstance().getThreadManager().addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);

			rlMovie.setClickable(true);
			rlMovie.setBackgroundResource(R.drawable.selectoritemview);
			rlMovie.setOnClickListener(movieClickListener);
			
			rlMovie.setTag(mView);
				
			// Each separator is wrapped in its own LinearLayout, so the last one can be removed as
			// a single view.
			sep = new LinearLayout(this);
			inflater.inflate(R.layout.seperator, sep);
			
			container.addView(rlMovie);
			container.addView(sep);
		}
		if( sep != null )
			container.removeView(sep);
	}
	
	/**
	 * Shows the header progress and calls getPlaceDetails(id, 1, referral) on a new thread.
	 * Success with a JSON object merges it into cinemaView on the UI side and refreshes the
	 * rating, count and reviews. A NODATANETWORK code shows the no-internet message in the status
	 * bar, and any other failure shows the generic connection error, both with the red icon.
	 */
	private void populateCinemaDetails(CinemaView cView) {
		showHeaderProgress();
		
		// Final copy captured by both the worker and the posted runnables.
		final CinemaView cinemaView = cView;
		Thread t = new Thread(new Runnable() {
			public void run() {
				final WebResult result = DataAccess.getInstance().getPlaceDetails(cinemaView.getItemID(), 1, referral);
				if( result.getCode() == WebResult.WebCode.SUCCESS && result.getJSONObject() != null ) {
					final JSONObject o = result.getJSONObject();
					
					// View changes are posted through handler rather than made on this worker
					// thread.
					handler.post(new Runnable() {
						public void run() {
							cinemaView.addPlaceDetails(o);
							
							ImageView ivRating = (ImageView)findViewById(R.id.ivRating);
							ivRating.setImageResource(cinemaView.getStarRating());
							
							RelativeLayout trCall = (RelativeLayout)findViewById(R.id.trCall);
							// Rows hidden in populateView because the value was null are filled
							// from the fetched data and shown; rows already visible keep their
							// text.
							if( trCall.getVisibility() == View.GONE ) {
								TextView txtTelephone = (TextView)findViewById(R.id.txtPhoneNumber);
								txtTelephone.setText(cinemaView.getTelephone());
								trCall.setVisibility(View.VISIBLE);
							}
							
							RelativeLayout trAddress = (RelativeLayout)findViewById(R.id.trAddress);
							if( trAddress.getVisibility() == View.GONE ) {
								TextView txtAddress = (TextView)findViewById(R.id.txtAddress);
								txtAddress.setText(cinemaView.getAddress());
								trAddress.setVisibility(View.VISIBLE);
							}
							
							TextView txtReviewCount = (TextView)findViewById(R.id.txtReviewCount);
							txtReviewCount.setText(cinemaView.getReviewsCntText());
							
							LinearLayout llCinemaReviews = (LinearLayout)findViewById(R.id.llCinemaReviews);
							// Clears earlier rows, so fetching again after a new review does not
							// duplicate the list.
							llCinemaReviews.removeAllViews();
							populateReviews(cinemaView.getReviews(), llCinemaReviews);
							
							showHeaderShare();
						}					
					});
				}
				else {
					handler.post(new Runnable() {
						public void run() {
							showHeaderNone();
							if( result.getCode() == WebResult.WebCode.NODATANETWORK )
								displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
							else
								displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * Returns early on a null or empty list, leaving the reviews section hidden. A review row is
	 * clickable only when its reviewer has a subscriber id other than -1; other rows get the plain
	 * background and no listener.
	 */
	private void populateReviews(ArrayList<ReviewView> reviews, LinearLayout container) {
		if( null == reviews || reviews.size() <= 0 )
			return;
		
		LinearLayout llReview = null;
		
		TextView txtReviewsLabel = (TextView)findViewById(R.id.txtReviewsLabel);
		LinearLayout llCinemaReviews = (LinearLayout)findViewById(R.id.llCinemaReviews);
		txtReviewsLabel.setVisibility(View.VISIBLE);
		llCinemaReviews.setVisibility(View.VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int i=0;i<reviews.size();i++) {
			llReview = (LinearLayout)inflater.inflate(R.layout.view_review, null, false);
			ReviewView rView = reviews.get(i);
			rView.populateView(llReview);
			
			RelativeLayout rlReviewView = (RelativeLayout)llReview.findViewById(R.id.rlReviewView);
			if( rView.getReviewer() != null && rView.getReviewer().getSubscriberID() != -1 ) {
				rlReviewView.setClickable(true);
				rlReviewView.setTag(rView);
				rlReviewView.setOnClickListener(reviewClickListener);
			}
			else {
				rlReviewView.setClickable(false);
				rlReviewView.setBackgroundResource(R.drawable.background);
			}
			
			container.addView(llReview);
		}
		// Hides the separator inside the last review, so the list has no trailing line.
		if( llReview != null ) {
			View v = llReview.findViewById(R.id.seperator);
			if( v != null )
				v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the screen at once from the parcelled data. A null address or phone hides its row,
	 * which populateCinemaDetails later checks to decide whether to fill it.
	 */
	private void populateView(final CinemaView cView) {
		TextView txtTitle = getHeaderTitleView();
		txtTitle.setText(cView.getTitle());
		txtTitle.setSelected(true);
		
		ImageView ivRating = (ImageView)findViewById(R.id.ivRating);
		ivRating.setImageResource(cView.getStarRating());
		TextView txtReviewCount = (TextView)findViewById(R.id.txtReviewCount);
		txtReviewCount.setText(cView.getReviewsCntText());
		
		TextView txtAddress = (TextView)findViewById(R.id.txtAddress);
		if( cView.getAddress() != null )
			txtAddress.setText(cView.getAddress());
		else {
			RelativeLayout trAddress = (RelativeLayout)findViewById(R.id.trAddress);
			trAddress.setVisibility(View.GONE);
		}
		
		if( cView.getTelephone() == null ) {
			RelativeLayout trCall = (RelativeLayout)findViewById(R.id.trCall);
			trCall.setVisibility(View.GONE);
		}
		else {
			TextView txtPhone = (TextView)findViewById(R.id.txtPhoneNumber);
			txtPhone.setText(cView.getTelephone());
		}
		
		// Movie rows are built in a task posted 75 ms later, after this method has returned and
		// the detail fetch has already started.
		handler.postDelayed(new Runnable() {
			public void run() {
				LinearLayout llCinemaMovies = (LinearLayout)findViewById(R.id.llCinemaMovies);
				Collection<MovieView> moviesCollection = cView.getMoviesMap().values();
				populateMovies(moviesCollection, llCinemaMovies);
			}
		}, 75);

		populateCinemaDetails(cView);
	}
}
