/*
 * Shows one movie's details screen: poster, ratings, runtime, synopsis, cast, the cinemas showing
 * it, a like button, trailer and share actions. onCreate reads the movie from the intent and
 * fetches the poster on a worker thread. checkMovieObject may swap the movie for a fuller cached
 * copy before populateMovieDetails fills the views and reveals the hidden main layout. Background
 * work always returns to the UI thread through the shared handler. A tap on the poster grows an
 * enlarged copy over a dimmed overlay, which a tap on the overlay or Back undoes. The like flow
 * updates the server result, the cached lists and the on-screen count.
 */
package com.alridor.android.whereleb.detailsviews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.ClickableBarView;
import com.alridor.android.whereleb.views.FadeImageView;
import com.alridor.android.whereleb.views.MovieVersion;
import com.alridor.android.whereleb.views.MovieView;

import java.util.ArrayList;
import java.util.HashMap;

public class MovieDetails extends WhereLebFBActivity 
{
	/**
	 * Movie being shown; it may be replaced by a cached copy in checkMovieObject and is read by
	 * most handlers.
	 */
	private MovieView mView = null;
	private View.OnClickListener cinemaClickListener = null;
	private PopupWindow cinemaPopup = null;
	/**
	 * Created during construction on the UI thread, so runnables posted from worker threads run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Final zoom factor of the enlarged poster; init lowers it for high, medium and low density,
	 * and any other density keeps 4.2.
	 */
	private float scale = 4.2f;
	private Animation animImageGrow;
	private Animation animImageShrink; 
	private Animation animFadeOut;
	private Animation animFadeIn;
	/**
	 * True while the enlarged poster is showing; Back uses it to shrink the poster instead of
	 * leaving.
	 */
	private boolean imageGrown = false;
	/**
	 * Id of the cinema screen that opened this one, or -1 when the "cinemaid" extra is absent.
	 */
	private int cinemaID = -1;
	/**
	 * Set only once a poster bitmap has loaded; until then tapping the poster does nothing.
	 */
	private boolean imageSet = false; 
	/**
	 * Bottom margin in pixels for the scroll view when the status bar is hidden (2dp).
	 */
	private int defaultBottomMargin = 0;
	/**
	 * Bottom margin in pixels from the layout, used again whenever the status bar is shown.
	 */
	private int statusBarHeight = 0;
	private View mainView = null;
	private RelativeLayout rlWatchTrailer = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		 // Returns true when Back is consumed here, otherwise whatever the base class returns.
		 boolean ret = true;
		 
		if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
			// Back closes layers one at a time: popup first, then the enlarged poster, and only
			// then the activity.
			if(cinemaPopup != null && cinemaPopup.isShowing())
			{
				cinemaPopup.dismiss();
			}
			else if(imageGrown == true)
			{	
				LinearLayout llTransparent = (LinearLayout)findViewById(R.id.llTransparent);
				// Simulating a tap reuses the overlay's shrink logic, so the animations and flags
				// stay in one place.
				llTransparent.performClick();
			}
			else
			{
				ret = super.onKeyDown(keyCode, event);
			}
        }
		else
		{	
	           ret = super.onKeyDown(keyCode, event);
		}
        
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailsmovie);
		showHeaderShare();
		
		mainView = findViewById(R.id.llMovieInfo);
		// Kept invisible until populateMovieDetails has filled it, so empty fields never flash on
		// screen.
		mainView.setVisibility(View.INVISIBLE);
		rlWatchTrailer = (RelativeLayout)findViewById(R.id.rlWatchTrailer);
		
		// init must run before initAnimations, because the grow and shrink animations are built
		// from the density-based scale set there.
		init();
		initAnimations();
		initCinemaClickListener();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if(extras != null)
		{
			Parcelable p = extras.getParcelable("movie");
			
			if(p != null && p instanceof MovieView)
			{
				mView = (MovieView)p;
				TextView txtTitle = getHeaderTitleView();
			    txtTitle.setText(mView.getTitle());
			   
				setMovieImage();
				checkMovieObject(mView);
			    
				// The poster click handlers are attached after a one-second delay.
				handler.postDelayed(new Runnable() 
				{
				    public void run() 
				    {
				    	initImageClickListener();
				    }
				}, 1000);
			}
			
			cinemaID = extras.getInt("cinemaid", -1);
		}

		// Also reached when no movie extra was given, in which case the row shows the liked state.
		if(mView != null && mView.getIsLiked() == 0)
		{
			initLikeMovieClickListener();
		}
		else
		{
			initMovieLiked();
		}
		
		if(mView != null && mView.getTrailer() != null && mView.getTrailer().length() > 0)
		{
			initWatchTrailerClickListener();
		}
		else
		{
			// Without a trailer URL, both the trailer row and its separator are removed from the
			// layout.
			rlWatchTrailer.setVisibility(View.GONE);
			View seperatorTrailer = findViewById(R.id.seperatorTrailer);
			seperatorTrailer.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Hands the result to DataAccess for its Facebook sign-on handling, on top of the default
	    // processing.
	    DataAccess.getInstance().fbAuthorizeSSO(requestCode, resultCode, data);
	}
	
	/**
	 * Sets the zoom scale from screen density, hides the optional text sections until data fills
	 * them, and records both scroll view bottom margins.
	 */
	private void init()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		switch(metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_HIGH:
			{
				scale = 4.0f;
				break;
			}
			case DisplayMetrics.DENSITY_MEDIUM:
			{
				scale = 3.4f;
				break;
			}
			case DisplayMetrics.DENSITY_LOW:
			{
				scale = 3.0f;
				break;
			}
		}
		
		TextView txtTitle = getHeaderTitleView();
	    txtTitle.setSelected(true);
	    
	    TextView txtMovieSynopsis = (TextView)findViewById(R.id.txtMovieSynopsis);
        TextView txtSynopsis = (TextView)findViewById(R.id.txtSynopsis);
        txtMovieSynopsis.setVisibility(View.GONE);
		txtSynopsis.setVisibility(View.GONE);
		
		TextView txtMovieActors = (TextView)findViewById(R.id.txtMovieActors);
		TextView txtActors = (TextView)findViewById(R.id.txtActors);
		txtMovieActors.setVisibility(View.GONE);
		txtActors.setVisibility(View.GONE);
		
		TextView txtMovieDirector = (TextView)findViewById(R.id.txtMovieDirector);
		TextView txtDirector = (TextView)findViewById(R.id.txtDirector);
		txtMovieDirector.setVisibility(View.GONE);
		txtDirector.setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svMovieDetails);
		MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();
		
		// Must be read before removeStatusBar overwrites the margin, or the shown-bar margin would
		// be lost.
		statusBarHeight = lParams.bottomMargin;
		// Converts 2dp to pixels; at a density factor of 1.5 this gives 3 pixels.
		defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		removeStatusBar();
		setShareContactListener();
	}
	
	/**
	 * Shows the header share icon and makes the share item close the menu and open a chooser with
	 * the movie's title, genre, actors and summary.
	 */
	private void setShareContactListener()
	{
    	ImageView ivShare = getHeaderIVShare();
    	ivShare.setVisibility(View.VISIBLE);
    	
    	TextView txtShare = (TextView)findViewById(R.id.txtShare);
    	txtShare.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View arg0) 
			{
				RelativeLayout rlMenu = (RelativeLayout)MovieDetails.this.findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				if(mView != null)
	       	   	{
					try
       				{
						String title = mView.getTitle();
						
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Great Movie Released: " + title);
						StringBuilder builder = new StringBuilder(mView.getGenre());
				   	    builder.append("\r\n");
				   	    builder.append(mView.getActors());
				   	    builder.append("\r\n");
				   	    builder.append(mView.getSummary());
				   	    builder.append("\r\n");
				   	    builder.append("Shared via whereLeb for android!");
				   	    i.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
				   	    
				   	    try 
				   	    {
				   	    	// A missing share target or any other failure while building the
				   	    	// intent is ignored, so the tap does nothing.
				   	    	MovieDetails.this.startActivity(Intent.createChooser(i,  new StringBuilder(getResources().getString(R.string.generic_movieshare)).append("...").toString()));
				   	    }
				   	    catch (ActivityNotFoundException e) 
				   	    {
				   	    	
				   	    }
       				}
					catch (Exception e) 
					{
					
					}
	       	    }
			}
    	});
    }
	
	/**
	 * Builds the four shared 400 ms animations; fill-after keeps each end state, so a shrunk
	 * poster stays at zero size and a faded list stays at half opacity.
	 */
	private void initAnimations()
	{
		// Scales from 0 to scale with the default pivot, the view's top-left corner.
		animImageGrow = new ScaleAnimation(0, scale, 0, scale);
		animImageGrow.setFillAfter(true);
		animImageGrow.setInterpolator(new AccelerateDecelerateInterpolator());
		animImageGrow.setDuration(400L);
		
		animImageShrink = new ScaleAnimation(scale, 0, scale, 0);
		animImageShrink.setFillAfter(true);
		animImageShrink.setInterpolator(new AccelerateDecelerateInterpolator());
		animImageShrink.setDuration(400L);
		
		animFadeOut = new AlphaAnimation(1.0f, 0.5f);
		animFadeOut.setFillAfter(true);
		animFadeOut.setInterpolator(new AccelerateInterpolator());
		animFadeOut.setDuration(400L);
		
		animFadeIn = new AlphaAnimation(0.5f, 1.0f);
		animFadeIn.setFillAfter(true);
		animFadeIn.setInterpolator(new AccelerateInterpolator());
		animFadeIn.setDuration(400);
	}
	
	/**
	 * Shows the already-liked state: the row stops being clickable, its icon is removed and the
	 * label changes.
	 */
	private void initMovieLiked()
	{
		RelativeLayout rlLikeMovie = (RelativeLayout)findViewById(R.id.trLikeMovie);
		rlLikeMovie.setClickable(false);
		
		ImageView ivLikeMovie = (ImageView)findViewById(R.id.ivLikeMovieClickable);
		ivLikeMovie.setVisibility(View.GONE);
		
		TextView txtLikeMovie = (TextView)findViewById(R.id.txtLikeMovie);
		txtLikeMovie.setText(getResources().getString(R.string.movie_details_movie_liked));
	}
	
	/**
	 * Poster tap shows the overlay, fades the scroll view and grows the enlarged copy; overlay tap
	 * reverses each step.
	 */
	private void initImageClickListener()
	{
		final FadeImageView ivMovieImage = (FadeImageView)findViewById(R.id.ivMovieImage);
		final LinearLayout llTransparent = (LinearLayout)findViewById(R.id.llTransparent);
		final FadeImageView ivGrowingImage = (FadeImageView)findViewById(R.id.ivGrowingImage);
		
		ivMovieImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{	
				// Before the bitmap arrives there is nothing to enlarge, so the tap is ignored.
				if(imageSet == true)
				{
					imageGrown = true;
					llTransparent.setVisibility(View.VISIBLE);
				
					ScrollView sView = (ScrollView)findViewById(R.id.svMovieDetails);
					sView.startAnimation(animFadeOut);
				
					ivGrowingImage.setVisibility(View.VISIBLE);
					ivGrowingImage.startAnimation(animImageGrow);
				}
			}
		});
		
		llTransparent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{	
				imageGrown = false;
				llTransparent.setVisibility(View.GONE);
				
				ScrollView sView = (ScrollView)findViewById(R.id.svMovieDetails);
				sView.startAnimation(animFadeIn);
			
				// The enlarged view stays visible, but the shrink animation's fill-after leaves it
				// drawn at zero size.
				ivGrowingImage.startAnimation(animImageShrink);
			}
		});
	}
	
	private void initLikeMovieClickListener()
	{
		RelativeLayout trLikeMovie = (RelativeLayout)findViewById(R.id.trLikeMovie);
		
		trLikeMovie.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{	
				likeMovie();
			}
		});
	}
	
	private void initWatchTrailerClickListener()
	{
		RelativeLayout rlWatchTrailer = (RelativeLayout)findViewById(R.id.rlWatchTrailer);
		
		rlWatchTrailer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{	
				watchTrailer();
			}
		});
	}
	
	/**
	 * Listener shared by the cinema bars; each bar's tag must hold the CinemaView it stands for.
	 */
	private void initCinemaClickListener()
	{
		cinemaClickListener = new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				Intent i = new Intent(getBaseContext(), CinemaDetails.class);
				Bundle b = new Bundle();
				
				if(cinemaPopup != null && cinemaPopup.isShowing() == true)
				{
			   	 	cinemaPopup.dismiss();
				}
				
				CinemaView cinema = (CinemaView) arg0.getTag();
				
				// If this screen was opened from that same cinema, finishing returns to it instead
				// of stacking another copy.
				if(cinema.getItemID() == cinemaID)
				{
					finish();
				}
				else
				{
					b.putParcelable("cinema", cinema);
					b.putString("ref", "movie");
					i.putExtras(b);
					startActivity(i);
				}
			}
		};
	}
	
	/**
	 * Fetches the poster on a worker thread, then sets both the small and the enlarged image views
	 * on the UI thread.
	 */
	private void setMovieImage()
	{
		final FadeImageView ivMovieImage = (FadeImageView)findViewById(R.id.ivMovieImage);
		final FadeImageView ivGrowingImage = (FadeImageView)findViewById(R.id.ivGrowingImage);
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// A week-long cache type is passed; a null result leaves the placeholder and
				// imageSet false.
				final Bitmap b = DataAccess.getInstance().getBitmapFromURL(mView.getImgURL(), ImageCacheProvider.CacheType.WEEK, null, 2);
				
				if(b != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							imageSet = true;
							ivMovieImage.changeImage(b);
							ivGrowingImage.setImage(b);
						}
					});
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Adds one like to the copies of this movie held in the cached movie list and in each cinema's
	 * movie map, so other screens show the new count.
	 */
	private void incrementLikesInCache()
	{
		try
		{
			DataList dList = DataAccess.getInstance().getAllMovies(false);
			ArrayList<MovieView> allMovies = (ArrayList<MovieView>)dList.getList();
			
			MovieView movie = null;
			
			for(int i=0; i<allMovies.size(); i++)
			{
				movie = allMovies.get(i);
				// mView may be this cached object; likeMovie increments mView itself.
				if(movie.getItemID() == mView.getItemID())
				{
					// Skipped when the match is mView itself, which likeMovie increments
					// separately, so the count is not raised twice.
					if(movie != mView)
						movie.incrementTotalLikes();
					break;
				}
			}
			
			DataList cList = DataAccess.getInstance().getCinemas(false);
			ArrayList<CinemaView> cinemas = (ArrayList<CinemaView>)cList.getList();

			for(int j=0; j<cinemas.size(); j++)
			{
				CinemaView cinema = cinemas.get(j);
				HashMap<Integer, MovieView> map = cinema.getMoviesMap();
				
				// The same identity check applies to each cinema's entry for this movie.
				if(map.containsKey(mView.getItemID()) && map.get(mView.getItemID()) != mView)
				{
					movie = map.get(mView.getItemID());
					movie.incrementTotalLikes();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Shows a progress dialog, sends the like on a worker thread, then on the UI thread updates
	 * counts or reports the error.
	 */
	private void likeMovie()
	{
		final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_like_movie_progress));
		// Any earlier error bar is cleared before a new attempt.
		removeStatusBar();
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				final WebResult.WebCode code = DataAccess.getInstance().likeMovie(MovieDetails.this, mView.getItemID(), mView.getImgURL(),
						                                                  mView.getTitle(), getResources().getString(R.string.websitedomain), 
						                                                  getResources().getString(R.string.facebook_movie_sharing),
						                                                  mView.getSummary(), getResources().getString(R.string.websitedomain));
				if(code == WebResult.WebCode.SUCCESS)
				{
					// Called on the worker thread only after the like succeeds.
					DataAccess.getInstance().incrementMovieLikes(mView.getItemID());
				}
				
				handler.post(new Runnable()
				{
					public void run()
					{
						pDialog.dismiss();
						
						if(code == WebResult.WebCode.SUCCESS)
						{
							// Runs before mView is incremented; the identity checks inside keep
							// mView out of that pass.
							incrementLikesInCache();
							initMovieLiked();
							
							mView.incrementTotalLikes();
							TextView txtLikeCnt = (TextView)findViewById(R.id.txtLikeCount);
							// Shows the new count, for example 12 likes as "12x".
							txtLikeCnt.setText(new StringBuilder(String.valueOf(mView.getTotalLikes())).append("x").toString());
						}
						else if(code == WebResult.WebCode.NODATANETWORK)
						{
							Toast t = Toast.makeText(MovieDetails.this, getResources().getString(R.string.err_no_internet_conn), Toast.LENGTH_SHORT);
							// Centring the toast text depends on the toast's inner view layout, so
							// any failure just leaves the default alignment.
							try
							{
								((TextView)((LinearLayout)t.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
							}
							catch(Exception e)
							{
								
							}
							t.show();
							// No connection and every other failure each get a toast and a red
							// status bar with a matching message.
							displayStatusBar(R.string.err_no_internet_conn, R.drawable.red);
						}
						else
						{
							Toast t = Toast.makeText(MovieDetails.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT);
							try
							{
								((TextView)((LinearLayout)t.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
							}
							catch(Exception e)
							{
								
							}
							t.show();
							displayStatusBar(R.string.err_connection, R.drawable.red);
						}
					}
				});
			}
		});
		
		thread.start();
	}
	
	/**
	 * Opens the trailer URL with any app that handles ACTION_VIEW, passing a full-screen extra;
	 * failures, such as no handling app, are ignored.
	 */
	private void watchTrailer()
	{
		try
	    {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mView.getTrailer()));
			intent.putExtra("force_fullscreen", true);
			startActivity(intent);
	    }
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * A movie with no versions is looked up in the cached movie list by id, matching either a
	 * movie or one of its versions, before the screen is filled.
	 */
	private void checkMovieObject(final MovieView mView)
	{
		if(mView.getVersions().size() == 0)
		{
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					DataAccess dAccess = DataAccess.getInstance();
					DataList dList = dAccess.getAllMovies(false);
					MovieView movieView = mView;
					
					if(dList != null && dList.getList() != null)
					{
						ArrayList<MovieView> mViews = (ArrayList<MovieView>)dList.getList();
						// A direct id match stops the search; a version match only leaves the
						// inner loop, so a later movie in the list can still replace it.
						for(MovieView mv : mViews)
						{
							if(mv.getItemID() == mView.getItemID())
							{
								movieView = mv;
								break;
							}
							
							for(MovieVersion version : mv.getVersions())
							{
								if(version.getItemID() == mView.getItemID())
								{
									movieView = mv;
									break;
								}
							}
						}
						
						// If no match is found the passed movie is kept; if the cached list is
						// null nothing is posted and the main view stays hidden.
						final MovieView activeMovieView = movieView; 
						handler.post(new Runnable()
						{
							public void run()
							{
								// The field is replaced before populating, because
								// populateShowingIn reads the field's versions.
								MovieDetails.this.mView = activeMovieView;
								populateMovieDetails(MovieDetails.this.mView);
							}
						});
					}
				}
			});
			
			thread.start();
		}
		else
		{
			populateMovieDetails(mView);
		}
	}
	
	/**
	 * Fills every detail view from the given movie, shows the optional sections only when they
	 * have text, then reveals the main layout.
	 */
	private void populateMovieDetails(MovieView mView)
	{
		TextView txtTitle = getHeaderTitleView();
	    txtTitle.setText(mView.getTitle());

	    TextView txtMovieGenre = (TextView)findViewById(R.id.txtMovieGenre);
		txtMovieGenre.setText(mView.getGenre());
			
		ImageView ivRating = (ImageView)findViewById(R.id.ivMovieRating);
		ivRating.setImageResource(mView.getStarRating());
			
		TextView txtIMDBRating = (TextView)findViewById(R.id.txtIMDBRating);
		// For example a rating of 7.5 shows as "(IMDB 7.5)".
		txtIMDBRating.setText("(IMDB " + mView.getIMDBRating() + ")");
			
		TextView txtMovieRuntime = (TextView)findViewById(R.id.txtMovieRuntime);
		txtMovieRuntime.setText(getRuntimeDisplay(mView.getRuntime()));
			
		TextView txtLikeCnt = (TextView)findViewById(R.id.txtLikeCount);
		txtLikeCnt.setText(new StringBuilder(String.valueOf(mView.getTotalLikes())).append("x").toString());
			
		// Reads the mView field's versions, not this parameter.
		populateShowingIn(mView.getItemID());

		if(mView.getSummary() != null && mView.getSummary().length() > 0)
		{
			TextView txtSynopsis = (TextView)findViewById(R.id.txtSynopsis);
			TextView txtMovieSynopsis = (TextView)findViewById(R.id.txtMovieSynopsis);
			txtMovieSynopsis.setVisibility(View.VISIBLE);
			txtSynopsis.setVisibility(View.VISIBLE);
			txtSynopsis.setText(mView.getSummary().trim());
		}
		
		String actors = getActors(mView.getActors());
		if(actors != null && actors.length() > 0)
		{
			TextView txtActors = (TextView)findViewById(R.id.txtActors);
			TextView txtMovieActors = (TextView)findViewById(R.id.txtMovieActors);
			txtActors.setVisibility(View.VISIBLE);	
			txtMovieActors.setVisibility(View.VISIBLE);	
			txtActors.setText(actors);
		}
		
		
		if(mView.getDirector() != null && mView.getDirector().length() > 0)
		{
			TextView txtDirector = (TextView)findViewById(R.id.txtDirector);
			TextView txtMovieDirector = (TextView)findViewById(R.id.txtMovieDirector);
			txtDirector.setVisibility(View.VISIBLE);	
			txtMovieDirector.setVisibility(View.VISIBLE);	
			txtDirector.setText(mView.getDirector());
		}
		
		mainView.setVisibility(View.VISIBLE);
	}
	
	// Keeps the first actor plus at most four more
	private String getActors(String Actors)
	{
		// For "a,b,c,d,e,f,g", i and cnt run from 1 to 4, giving "a,b,c,d,e"; an empty string
		// splits to one empty item and returns "", which keeps the actors section hidden.
		String ret = null;
		String[] a = Actors.split(",");
		int cnt = 1;

		if(a.length > 0)
		{
			StringBuffer buffer = new StringBuffer(a[0]);
			
			for(int i=1; i<a.length && cnt <=4; cnt++, i++)
			{
				buffer.append("," + a[i]);
			}
			ret = buffer.toString();
		}
		
		return ret;
	}
	
	/**
	 * Turns the given bar into a "more" bar whose tap opens a dialog listing every cinema and
	 * version entry with its showtimes.
	 */
	private void setShowingInMore(ClickableBarView moreBar, final ArrayList<Cine> allCinemas, int movieID)
	{
		moreBar.setTitle(getResources().getString(R.string.generic_more));
		moreBar.setNoSubTitle();
		
		moreBar.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0) 
			{	
				AlertDialog.Builder builder = new AlertDialog.Builder(MovieDetails.this);
				builder.setIcon(R.drawable.iconsmall);
				builder.setTitle(R.string.movie_details_showingin);
				
				ListAdapter adapter = new ArrayAdapter<Cine>(MovieDetails.this, R.layout.view_branch, allCinemas) 
				{
					// The inflater is created once per adapter and reused for each row.
					private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

					@Override
					public View getView(int position, View convertView, ViewGroup parent) 
					{
						Cine cinema = allCinemas.get(position);
				        View v = convertView;
				        
				        // Recycled rows are reused; only new rows are inflated.
				        if (v == null) 
				        {
				        	v = inflater.inflate(R.layout.view_branch, null);
				        }

				        TextView txtSubTitle = (TextView)v.findViewById(R.id.txtBarSubTitle); 
				        txtSubTitle.setVisibility(View.VISIBLE);
				        txtSubTitle.setText(cinema.showtimes);
				        
				        TextView txtBranchTitle = (TextView)v.findViewById(R.id.txtBranchTitle);
				        txtBranchTitle.setText(cinema.cView.getCinemaName());
				        
				        return v;
					}
				};
				
				// No item is preselected (-1); choosing one opens that cinema's details with "ref"
				// set to "movie" and closes the dialog.
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1) 
					{
						Cine cinema = allCinemas.get(arg1);
						Intent i = new Intent(getBaseContext(), CinemaDetails.class);
						Bundle b = new Bundle();
						b.putParcelable("cinema", cinema.cView);
						b.putString("ref", "movie");
						i.putExtras(b);
						startActivity(i);
						arg0.dismiss();
					}
				});
				
				builder.setCancelable(true).show();
			}
        });
	}
	
	/**
	 * Lists the cinemas showing any version of the current movie as clickable bars, capped at
	 * four, with a "more" dialog for the full list.
	 */
	private void populateShowingIn(int movieID)
	{
		LinearLayout llCinemas = (LinearLayout)findViewById(R.id.llCinemas);
		DataAccess dAccess = DataAccess.getInstance();
		DataList cinemasList = dAccess.getCinemas(false);
		
		if(cinemasList != null && cinemasList.getList() != null)
		{
			ArrayList<CinemaView> cs = (ArrayList<CinemaView>)cinemasList.getList();
			CinemaView cinema = null;
			ClickableBarView bView = null;
			ClickableBarView bar = null;
			ClickableBarView lastBar = null;
			// Counts the bars placed so far; only its size is read.
			ArrayList<ClickableBarView> barViews = new ArrayList<ClickableBarView>();
			ArrayList<Cine> cinemas = new ArrayList<Cine>();
			Cine cine = null;
			
			// One entry per cinema and movie version showing there
			for(int i=0; i<cs.size(); i++)
			{
				cinema = cs.get(i);
				
				for(MovieVersion version : mView.getVersions())
				{
					if(cinema.getMoviesMap().containsKey(version.getItemID()))
					{
						CinemaView cinemaViewCloned = new CinemaView(cinema);
						cinemaViewCloned.setCinemaName(new StringBuilder(String.valueOf(cinemaViewCloned.getTitle())).append(" ").append(version.getVersionName()).toString());
						cine = new Cine();
						cine.cView = cinemaViewCloned;
						// Local shadowing the field: the cinema's own entry for this version,
						// which carries its showtimes.
						MovieView mView = cinema.getMoviesMap().get(version.getItemID());
						cine.showtimes = mView.getShowTimes();
						cinemas.add(cine);
					}
				}
			}
			
			for(Cine c : cinemas)
			{
				bar = new ClickableBarView(getBaseContext(), R.drawable.placeholder, c.cView.getCinemaName(), c.showtimes, c.cView);
				TextView txtBarTitle = (TextView)bar.findViewById(R.id.txtBarTitle);
				txtBarTitle.setTextColor(getResources().getColor(R.drawable.blue_color));
				txtBarTitle.setTypeface(null, Typeface.BOLD);
				// The bar is built before the cap check, but it is added to the layout only when
				// the check passes.
				bar.setOnClickListener(cinemaClickListener);
				
				// With six entries, the first four are added and the fifth iteration stops the
				// loop.
				if(barViews.size() > 3)
				{
					break;
				}
				
				bView = new ClickableBarView(getBaseContext(), R.drawable.placeholder, c.cView.getCinemaName(), c.showtimes, cinema);
				bView.setOnClickListener(cinemaClickListener);
				barViews.add(bView);
				
				llCinemas.addView(bar);
				lastBar = bar;
			}
			
			// The last bar loses its separator; once four bars have been placed, it is retitled
			// and rewired to open the full list instead of its cinema.
			if(lastBar != null)
			{
				lastBar.setSeperator(false);	
				
				if(barViews.size() > 3)
				{
					setShowingInMore(lastBar, cinemas, movieID);
				}
			}
		}
	}
	
	/**
	 * Formats a runtime such as "135min" into "Runtime: 2 hrs 15 mins", "61min" into "Runtime: 1hr
	 * 1 min" and "45min" into "Runtime: 45 mins".
	 */
	private String getRuntimeDisplay(String runtime)
	{
		String display = "Runtime: " + runtime;
		
		try
		{
			// Text that is not a plain number once "min" is removed, such as "N/A", throws, and
			// the raw "Runtime: N/A" is kept.
			int minutes = Integer.parseInt(runtime.replace("min", ""));
			int hours = minutes/60;
			
			String hrs = "";
			
			if(hours > 0)
			{
				if(hours > 1)
				{
					hrs = new StringBuilder(String.valueOf(hours)).append(" hrs ").toString();
				}
				else
				{
					hrs = new StringBuilder(String.valueOf(hours)).append("hr ").toString();
				}
			}
			
			minutes = minutes%60;
			
			String mins = " mins";
			if(minutes == 1)
			{
				mins = " min";
			}
			
			hrs = new StringBuilder(hrs).append(minutes).append(mins).toString();
			
			display = "Runtime: " + hrs;
		}
		catch(Exception e)
		{
			
		}
		
		return display;
	}
	
	/**
	 * Hides the status bar and shrinks the scroll view's bottom margin to the 2dp default.
	 */
	private void removeStatusBar()
	{
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svMovieDetails);
		MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();	
		lParams.bottomMargin = defaultBottomMargin;	
		sView.setLayoutParams(lParams);
	}
	
	/**
	 * Shows the status bar with a message and an icon, where -1 hides the icon, and restores the
	 * larger bottom margin so the list does not sit under the bar.
	 */
	private void displayStatusBar(int resID, int iconResID)
	{
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);
			
		ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
		
		if(iconResID == -1)
		{
			ivStatus.setVisibility(View.GONE);
		}
		else
		{
			ivStatus.setImageResource(iconResID);
		}
		
		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtStatus.setText(resID);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svMovieDetails);
		MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();	
		lParams.bottomMargin = statusBarHeight;	
		sView.setLayoutParams(lParams);
	}
	
	/**
	 * Pairs a renamed cinema copy with the showtimes of one movie version there, for both the bars
	 * and the "more" dialog.
	 */
	private class Cine
	{
		private CinemaView cView = null;
		private String showtimes = null;
	}
}
