/*
 * Shows a user's profile screen, either the signed-in user's own profile (extra "aboutme" of 1 or
 * more) or another user's profile chosen by the "userid" extra. The profile is fetched on a
 * DataAccess worker thread, and the result is posted back through the inherited handler. From
 * there it fills the info block, the bookmark list and the feed list, and each list is rendered in
 * pages of ten with a shared "more" button. The loaded profile is kept in a field that the click
 * listeners and the "more" buttons read later. Failures raise a toast and a status bar that
 * enlarges the scroll view's bottom margin. The header edit button opens Signup for result 1000,
 * and an OK result sends the user to Login and closes this screen.
 */
package com.alridor.android.whereleb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.data.UserProfile;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.PlaceImageGallery;
import com.alridor.android.whereleb.detailsviews.WebViewDetails;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.FeedView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;
import java.util.Locale;

public class Activity_UserProfile extends WhereLebFBActivity{
	
	/**
	 * Pixel values computed in onCreate from dp; they are swapped in as the scroll view's bottom
	 * margin when the status bar is hidden or shown.
	 */
	private int defaultBottomMargin = 0;
	private int statusBarHeight = 0;
	/**
	 * Each "more" row is inflated once and then detached and reattached at the end of its list on
	 * every page load.
	 */
	private View btnMoreFeeds = null;
	private View btnMoreBookmarks = null;
	
	/**
	 * Count of feeds already rendered, which is also the index where the next page of at most
	 * feedsMax items starts.
	 */
	private int feedsOffset = 0;
	private final int feedsMax = 10;
	
	/**
	 * Same paging counter for bookmarks, advanced by populateBookMarks.
	 */
	private int bookmarksOffset = 0;
	private final int bookmarksMax = 10;
	
	/**
	 * Set only when a profile load succeeds; the click listeners and the "more" button runnables
	 * read it afterwards.
	 */
	private UserProfile userProfile = null;
	
	/**
	 * Opens place details for a bookmark row; the row's tag holds the PlaceView set in
	 * populateBookMarks.
	 */
	private OnClickListener bookmarkClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			PlaceView pView = (PlaceView)v.getTag();
			Intent i = new Intent(Activity_UserProfile.this, PlaceDetails.class);
			Bundle extras = new Bundle();
			extras.putParcelable("business",pView);
			
			// Falls back to -1 so the "ref" extra reads "userpage:-1" when no profile is loaded.
			long userID = -1;
			if(userProfile!=null)
				userID = userProfile.getSubscriberID();
			
			extras.putString("ref","userpage:"+userID);
			i.putExtras(extras);
			
			startActivity(i);
		}
	};
	
	private OnClickListener feedClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The tag was set to the FeedView in populateFeeds.
			FeedView fView = (FeedView)v.getTag();
			
			Bundle b = new Bundle();
			Intent i;
			// A case-insensitive match on "cinemas" routes to CinemaDetails with the place wrapped
			// in a CinemaView; every other category, or a null one, goes to PlaceDetails.
			if(fView.getPlace().getCategory()!=null && fView.getPlace().getCategory().toLowerCase(Locale.US).compareTo("cinemas")==0){
				CinemaView cView = new CinemaView(fView.getPlace());
				b.putParcelable("cinema", cView);
				
				long userID = -1;
				if(userProfile!=null)
					userID = userProfile.getSubscriberID();
				
				b.putString("ref","userpage:"+userID);
				i = new Intent(getApplicationContext(),CinemaDetails.class);
			}
			else{
				b.putParcelable("business", fView.getPlace());
				
				long userID = -1;
				if(userProfile!=null)
					userID = userProfile.getSubscriberID();
				
				b.putString("ref","userpage:"+userID);
				
				i = new Intent(getApplicationContext(),PlaceDetails.class);
			}

			i.putExtras(b);
			startActivity(i);
		}		
	};
	
	/**
	 * Opens the image gallery for an uploaded-photo feed, with the first thumbnail and full image
	 * pair as the selected item.
	 */
	private OnClickListener uploadedPhotosClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			FeedView fView = (FeedView)v.getTag();
			
			Intent i = new Intent(getApplicationContext(), PlaceImageGallery.class );
			Bundle b = new Bundle();
			
			// The gallery starts only when full images exist and both the profile and the feed's
			// place are present; otherwise the click does nothing.
			if(fView.getUploadedPhotoFulls()!=null && fView.getUploadedPhotoFulls().size()>0){
				PlaceUploadedImage selected = new PlaceUploadedImage(fView.getUploadedPhotoThumbs().get(0),fView.getUploadedPhotoFulls().get(0));
				b.putParcelable("selected", selected);
				b.putStringArrayList("images", fView.getUploadedPhotoFulls());
				
				if(userProfile!=null && fView.getPlace()!=null){
					String title = "Uploaded by " + userProfile.getName() + " to " + fView.getPlace().getTitle();					
					b.putParcelable("place", fView.getPlace());
					b.putString("title", title);
					
					i.putExtras(b);
					startActivity(i);
				}
			}
		}
		
	};
	
	/**
	 * Callback that fillUserProfile invokes through the handler with a non-null profile, only
	 * after a successful load.
	 */
	private interface IProfileRunnable{
		public void onProfileReady(UserProfile user);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used when Signup is launched from the header edit button.
        if(requestCode==1000){
        	if(resultCode==RESULT_OK){
            	Intent i = new Intent(getApplicationContext(),Login.class);
            	startActivity(i);
            	finish();
        	}
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofile);
        
        showHeaderNone();
        getHeaderButton().setText(R.string.aboutme_edit);       
        // The status bar is 20dp tall; displayStatusBar applies it as the scroll view's bottom
        // margin so content is not hidden behind the bar.
        statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());       
        defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());        
        // Must run after defaultBottomMargin is computed, because removeStatusBar writes that
        // value into the layout params.
        removeStatusBar();		
        setHeaderButtonListener();
	    
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; populateBookMarks attaches it only when more bookmarks
		// remain.
		btnMoreBookmarks = inflater.inflate(R.layout.view_buttonmore,null);
		
		final Button btnMoreB = (Button)btnMoreBookmarks.findViewById(R.id.btnMore);
		final ProgressBar pbLoadingMoreB = (ProgressBar)btnMoreBookmarks.findViewById(R.id.pbLoadingMore);
		btnMoreB.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button is swapped for a spinner here; populateBookMarks restores both when
				// it reattaches the row.
				btnMoreB.setVisibility(View.INVISIBLE);
				pbLoadingMoreB.setVisibility(View.VISIBLE);
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							// A 750 ms pause precedes loading. The already-loaded profile list is
							// then rendered from the current offset, with no new fetch.
							Thread.sleep(750);
						}
						catch(Exception e){}
						
						handler.post(new Runnable(){
							@Override
							public void run() {
								// userProfile is non-null here because the "more" row is only
								// added after a profile has been populated.
								populateBookMarks(bookmarksOffset,userProfile.getBookmarks());
							}
						});
					}
					
				}).start();
			}			
		});
		
		btnMoreFeeds = inflater.inflate(R.layout.view_buttonmore,null);
		
		final Button btnMore = (Button)btnMoreFeeds.findViewById(R.id.btnMore);
		final ProgressBar pbLoadingMore = (ProgressBar)btnMoreFeeds.findViewById(R.id.pbLoadingMore);
		btnMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btnMore.setVisibility(View.INVISIBLE);
				pbLoadingMore.setVisibility(View.VISIBLE);
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							Thread.sleep(750);
						}
						catch(Exception e){}
						
						handler.post(new Runnable(){
							@Override
							public void run() {
								// Continues the feed list from feedsOffset with the cached feeds
								// of the loaded profile.
								populateFeeds(feedsOffset,userProfile.getFeeds());
							}
						});
					}
					
				}).start();
			}			
		});
    
		RelativeLayout rlInfo = (RelativeLayout)findViewById(R.id.rlInfo);
		// Kept invisible until populateUserProfile or populateMyUserProfile fills it.
		rlInfo.setVisibility(View.INVISIBLE);
		 
	    Intent i = getIntent();
	    analyzeIntent(i);
	    
	    RelativeLayout rlRanks = (RelativeLayout)findViewById(R.id.rlRanks);
	    // Tapping the ranks area opens a web view page about ranks, at zoom 0.
	    rlRanks.setOnClickListener(new OnClickListener(){
			@Override
	        public void onClick(View v) {
	        	Intent i = new Intent(getApplicationContext(),WebViewDetails.class);
	            Bundle b = new Bundle();            
	            b.putString("title", "Ranks on whereLeb");        
	            b.putString("link", "http://www.placeguide.example/mobile/ranks.php");
	            b.putInt("zoom", 0);            
	            i.putExtras(b);            
	            startActivity(i);
	        }				        	
	    });
       
    }
    
    /**
     * Chooses which profile to load from the intent extras; a missing intent, missing extras or a
     * missing user id all end in the connection-error status bar.
     */
    private void analyzeIntent(Intent i){
    	if(i!=null){
    		Bundle b = i.getExtras();
    		if(b!=null){
        		int aboutme = b.getInt("aboutme",-1);
        		// An "aboutme" of -1 (absent) or 0 means another user's profile is requested.
        		if(aboutme>=1){
        			getHeaderTitleView().setText(R.string.aboutme_title);
        			
        	    	fillMyUserProfile();
        		}
        		else{
        			getHeaderTitleView().setText(R.string.abouthim_title);
        			
        	    	int userID = b.getInt("userid", -1);
        	    	
        	    	// -1 is the default when "userid" is absent.
        	    	if(userID!=-1){
        		    	showHeaderProgress();
        				fillUserProfile(userID,new IProfileRunnable(){
        					@Override
        					public void onProfileReady(UserProfile profile) {        						
        						showHeaderNone();
        						populateUserProfile(profile);
        					}
        				});
        	    	}
        	    	else
        	    		displayStatusBar(R.string.err_connection,R.drawable.red);
        		}    		
    		}
    		else
    			displayStatusBar(R.string.err_connection,R.drawable.red);
    	}
    	else
    		displayStatusBar(R.string.err_connection,R.drawable.red);
    }
    
    /**
     * Loads the signed-in user's profile; a missing authentication profile or a subscriber id of
     * -1 shows the login-required error instead.
     */
    private void fillMyUserProfile(){
		AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
		
		if(profile != null && profile.getSubscriberID()!=-1){
			showHeaderProgress();
			fillUserProfile(profile.getSubscriberID(),new IProfileRunnable(){
				@Override
				public void onProfileReady(UserProfile profile) {
					// fillUserProfile has already cleared the header, so the share header replaces
					// it for the user's own profile.
					showHeaderShare();
					populateMyUserProfile(profile);
				}
			});
		}
		else
			displayStatusBar(R.string.err_requirelogin,R.drawable.red);
    }
    
    /**
     * Queues a DETAILS worker that fetches the profile, then posts the outcome back through the
     * handler, where UI and field updates happen.
     */
    private void fillUserProfile(final int userID,final IProfileRunnable runnableOnUiThread){
    	DataAccess.getInstance().getThreadManager().addWorker(new Runnable(){
			@Override
			public void run() {
				final WebResult result = DataAccess.getInstance().getUserProfile(userID);
				
				Activity_UserProfile.this.handler.post(new Runnable(){
					@Override
					public void run() {
						// The header progress is cleared before the result is checked, so it does
						// not stay visible after a failure.
						showHeaderNone();
						if(result.getCode() == WebResult.WebCode.SUCCESS){
							try{
								// The cast sits inside the try, so an unexpected result object
								// lands in the catch and shows the connection error.
								userProfile = (UserProfile)result.getObj();
								
								if(userProfile!=null)
									runnableOnUiThread.onProfileReady(userProfile);
								else
									displayStatusBar(R.string.err_connection,R.drawable.red);
							}
							catch(Exception e){
								displayStatusBar(R.string.err_connection,R.drawable.red);
							}				    	
						}
				    	else if(result.getCode() == WebResult.WebCode.NODATANETWORK)
				   	 		displayStatusBar(R.string.err_no_internet_conn,R.drawable.red);
				    	else if (result.getCode() == WebResult.WebCode.ERROR)
				   		 	displayStatusBar(R.string.err_connection,R.drawable.red);
					}					
				});				
			}		
		},ThreadManager.WorkerType.DETAILS);
	}
    
    /**
     * Fills the info block for another user and starts both lists; bookmarks always begin at index
     * 0.
     */
    private void populateUserProfile(UserProfile profile){
		RelativeLayout rlInfo = (RelativeLayout)findViewById(R.id.rlInfo);
		rlInfo.setVisibility(View.VISIBLE);
				
   	 	ImageView ivGender = (ImageView)findViewById(R.id.ivGender);
   	 	ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
   	 	TextView txtName = (TextView)findViewById(R.id.txtName);
   	 	TextView txtReviewCount = (TextView)findViewById(R.id.txtReviewCount);
   	 	TextView txtPhotoCount = (TextView)findViewById(R.id.txtPhotoCount);
   	 	TextView txtMemberSince = (TextView)findViewById(R.id.txtMemberSince);
   	 	ImageView ivRank = (ImageView)findViewById(R.id.ivRank);
   	 	TextView txtRank = (TextView)findViewById(R.id.txtRank);
   	 	TextView txtScore = (TextView)findViewById(R.id.txtScore);    	 	
   	 	
   	 	// Gender 1 shows the male icon and 0 the female icon; any other value hides the icon.
   	 	setGender(ivGender, profile.getGender());
   	 	
   	 	populateBookMarks(0, profile.getBookmarks());
   	 	
   	 	setProfilePhoto(ivPhoto,profile.getProfileImage());
   	 	
   	 	txtName.setText(profile.getName());
   	 	txtReviewCount.setText(profile.getReviewsCount() + " " + getResources().getString(R.string.aboutme_reviews));
   	 	txtPhotoCount.setText(profile.getPhotosUploadCount() + " " + getResources().getString(R.string.aboutme_photosuploaded));
   	 	
   	 	setMemberSince(txtMemberSince, profile.getJoinedSince());   	 	
   	 	setRankPhoto(ivRank,profile.getRankImage());
   	 	
   	 	txtRank.setText(profile.getRank());
   	 	txtScore.setText(profile.getScore()); 	 	 	 	 	
   	 	
   	 	// feedsOffset is still 0 on first load, so the feed list starts from its first page.
   	 	populateFeeds(feedsOffset, profile.getFeeds());
    }
    
    /**
     * Same as populateUserProfile, except that bookmarks are hidden and the displayed name comes
     * from the authentication profile when one is signed in.
     */
    private void populateMyUserProfile(UserProfile profile){
		RelativeLayout rlInfo = (RelativeLayout)findViewById(R.id.rlInfo);
		rlInfo.setVisibility(View.VISIBLE);
				
   	 	ImageView ivGender = (ImageView)findViewById(R.id.ivGender);
   	 	ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
   	 	TextView txtName = (TextView)findViewById(R.id.txtName);
   	 	TextView txtReviewCount = (TextView)findViewById(R.id.txtReviewCount);
   	 	TextView txtPhotoCount = (TextView)findViewById(R.id.txtPhotoCount);
   	 	TextView txtMemberSince = (TextView)findViewById(R.id.txtMemberSince);
   	 	ImageView ivRank = (ImageView)findViewById(R.id.ivRank);
   	 	TextView txtRank = (TextView)findViewById(R.id.txtRank);
   	 	TextView txtScore = (TextView)findViewById(R.id.txtScore);
   	 	
   	 	setGender(ivGender, profile.getGender());
   	 	
   	 	// Passing null takes the empty branch, which hides the bookmark header and list.
   	 	populateBookMarks(0, null);
   	 	
   	 	setProfilePhoto(ivPhoto,profile.getProfileImage());
   	 	
   	 	AuthenticationProfile p = DataAccess.getInstance().getAuthenticationProfile();
   	 	if(p!=null && p.getSubscriberID()!=-1)
   	 		txtName.setText(p.getFirstName() + " " + p.getLastName());
   	 	else
   	 		txtName.setText(profile.getName());
   	 	txtReviewCount.setText(profile.getReviewsCount() + " " + getResources().getString(R.string.aboutme_reviews));
   	 	txtPhotoCount.setText(profile.getPhotosUploadCount() + " " + getResources().getString(R.string.aboutme_photosuploaded));
   	 	
   	 	setMemberSince(txtMemberSince, profile.getJoinedSince());   	 	
   	 	setRankPhoto(ivRank,profile.getRankImage());
   	 	
   	 	txtRank.setText(profile.getRank());
   	 	txtScore.setText(profile.getScore()); 	 	 	 	 	
   	 	
   	 	populateFeeds(feedsOffset, profile.getFeeds());
    }
    
    /**
     * Gender 1 shows the male icon and 0 the female icon; other values hide the view.
     */
    private void setGender(ImageView ivGender, int gender){
    	if(gender==1)
    		ivGender.setImageResource(R.drawable.male);
    	else if(gender==0)
    		ivGender.setImageResource(R.drawable.female);	
    	else
    		ivGender.setVisibility(View.GONE);
    }
    
    /**
     * Appends the next page of bookmarks starting at offset. A null or empty list hides the
     * section, and a "more" row is appended while items remain.
     */
    private void populateBookMarks(int offset, ArrayList<PlaceView> bookmarks){
	    LinearLayout llBookmarks = (LinearLayout)findViewById(R.id.llBookmarks);
	    if(bookmarks==null || bookmarks.size()==0){
	    	TextView txtBookmarks = (TextView)findViewById(R.id.txtBookmarks);	 	
	    	txtBookmarks.setVisibility(View.GONE);
	    	llBookmarks.setVisibility(View.GONE);	    	
	    }
	    else{		    
		    View v;
		    int max;
		    
		    // On later pages, the "more" row and the separator added just before it (the last
		    // child once the row is gone) are removed, so new items follow the previous last item.
		    if(offset>0){
		    	llBookmarks.removeView(btnMoreBookmarks);
		    	llBookmarks.removeViewAt(llBookmarks.getChildCount()-1);
		    }
		    
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The page size is clipped to what remains, e.g. with 23 bookmarks and offset 20,
			// 20+10>23 gives max 3; at offset 0 it gives 10.
			if(offset+bookmarksMax>bookmarks.size())
				max = bookmarks.size() - offset;
			
			else
				max = bookmarksMax;
			
			for(int i=offset;i<offset+max;i++){
				// An exception on one item skips that item, but the offset still advances by the
				// full max.
				try{
					// A separator precedes each item except the very first, so none appears above
					// the list.
					if(i!=0){
				    	v = inflater.inflate(R.layout.seperator,null);    	
				    	llBookmarks.addView(v);
					}
					
			    	PlaceView bView = bookmarks.get(i);
			    	v = inflater.inflate(R.layout.view_business,null);		    	
			    	ItemView.ImageFetcher fetcher = bView.populateView(v);
			    	
			        RelativeLayout rlBusinessMain = (RelativeLayout)v.findViewById(R.id.rlBusinessMain);
			        // The tag carries the PlaceView for bookmarkClickListener.
			        rlBusinessMain.setTag(bView);
			    	rlBusinessMain.setBackgroundResource(R.drawable.selectoritemview);
			        
			        rlBusinessMain.setOnClickListener(bookmarkClickListener);
			        
			    	llBookmarks.addView(v);
			    	
			    	// The returned image fetcher, if any, runs on a DISPLAYLIST worker after the
			    	// row is in the list.
			    	if(fetcher !=null)
			    		DataAccess.getInstance().getThreadManager().addWorker(fetcher,ThreadManager.WorkerType.DISPLAYLIST);
				}
				catch(Exception e){}
		    }
		    
		    // The new offset is where the next "more" click resumes.
		    bookmarksOffset+=max;
		    
		    // A separator plus the "more" row are added only while unrendered bookmarks remain;
		    // the button is reset from its loading state.
		    if(bookmarksOffset<bookmarks.size()){			    		  	
			    	v = inflater.inflate(R.layout.seperator,null); 	
		    	
			    	llBookmarks.addView(v);
		    	
			    	Button btnMore = (Button)btnMoreBookmarks.findViewById(R.id.btnMore);
			    	ProgressBar pbLoadingMore = (ProgressBar)btnMoreBookmarks.findViewById(R.id.pbLoadingMore);
			    	btnMore.setVisibility(View.VISIBLE);
			    	pbLoadingMore.setVisibility(View.INVISIBLE);
			    	llBookmarks.addView(btnMoreBookmarks);		    
		    }				    
	    }
    }
    
    /**
     * Appends the next page of feeds from offset, choosing each row's click handler by feed type;
     * a null or empty list hides the feed header and list.
     */
    private void populateFeeds(int offset, ArrayList<FeedView> feeds){
    	 LinearLayout llFeeds = (LinearLayout)findViewById(R.id.llFeeds);
    	 if(feeds==null || feeds.size()==0){
    	 	TextView txtFeeds = (TextView)findViewById(R.id.txtFeeds);
		 	llFeeds.setVisibility(View.GONE);
		 	txtFeeds.setVisibility(View.GONE);
    	 }
    	 else{	 			    	 	 
	    	 View v = null;
	    	 int max;
	    	 
	    	 // Only the "more" row is removed here, because each feed layout carries its own
	    	 // separator instead of a separate view.
	    	 if(offset>0)
	    		 llFeeds.removeView(btnMoreFeeds);
	    	 
	    	 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	 // The same clipping as for bookmarks, e.g. 12 feeds at offset 10 gives max 2.
	    	 if(offset+feedsMax>feeds.size())
	    		 max = feeds.size() - offset;
				
			else
				max = feedsMax;
				
			for(int i=offset;i<offset+max;i++){			    	
				try{
			    	FeedView fView = feeds.get(i);    	
			    	v = inflater.inflate(R.layout.view_feed,null);		    	
			    	ItemView.ImageFetcher fetcher = fView.populateView(v);
			    	
			        RelativeLayout rlFeed = (RelativeLayout)v.findViewById(R.id.rlFeed);
			        rlFeed.setTag(fView);
			        
			        // Uploaded-photo feeds open the gallery; every other type opens place or
			        // cinema details.
			        if(fView.getFeedType() == FeedView.FEEDTYPE.UPLOADPHOTO){
			        	rlFeed.setOnClickListener(uploadedPhotosClickListener);
			        }else{
			        	rlFeed.setOnClickListener(feedClickListener);
			        }
			                	    			    	
			    	llFeeds.addView(v);
			    	
			    	if(fetcher !=null)
			    		DataAccess.getInstance().getThreadManager().addWorker(fetcher,ThreadManager.WorkerType.DISPLAYLIST);
				}
				catch(Exception e){}
			}

			feedsOffset+=max;
					    	
		    // While feeds remain, the "more" row is reset and appended; otherwise the last row's
		    // built-in separator is hidden so the list ends cleanly.
		    if(feedsOffset<feeds.size()){
		    		Button btnMore = (Button)btnMoreFeeds.findViewById(R.id.btnMore);
		    		ProgressBar pbLoadingMore = (ProgressBar)btnMoreFeeds.findViewById(R.id.pbLoadingMore);
		    		btnMore.setVisibility(View.VISIBLE);
		    		pbLoadingMore.setVisibility(View.INVISIBLE);
		    		llFeeds.addView(btnMoreFeeds);
		    }
    		else{
    			// v is still null if the loop body never ran.
    			if(v!=null){
    				View sep = v.findViewById(R.id.seperator);
    				if(sep!=null){
    					sep.setVisibility(View.INVISIBLE);
    				}
    			}
    		}
    	 }
    }
    
    /**
     * Splits a seconds count into years, months, days, hours and minutes by repeated division and
     * remainder, then shows the largest unit or units.
     */
    private void setMemberSince(TextView txtMemberSince,int joinedSince){
    	// Example: 40,000,000 gives 1 year with 8,443,074 seconds left, then 3 months with 553,842
    	// left, so the text shows years and months only.
    	int years =  (joinedSince/31556926);
   	 	int remainder = joinedSince%31556926;
   	 
   	 	int months = (remainder/2629744);
   	 	remainder = remainder%2629744;
   	 
   	 	int days = (remainder/86400);
   	 	remainder = remainder%86400;
   	 
   	 	int hours = (remainder/3600);
   	 	remainder = remainder%3600;
   	 
   	 	int minutes = (remainder/60);
   	 
   	 	String memberSince = "";
   	 
   	 	if(years!=0)
   	 		memberSince = new StringBuilder(years + "").append(" ").append(getResources().getString(R.string.aboutme_years)).toString();
   	 
   	 	// Months are joined to years with " & "; for example, 0 years and 2 months shows months
   	 	// alone.
   	 	if(months!=0){			    	 	
   			if(memberSince.length()>0)
   				memberSince = new StringBuilder(memberSince).append(" & ").toString();
   			
   			memberSince = new StringBuilder(memberSince).append(months).append(" ").append(getResources().getString(R.string.aboutme_months)).toString();
   	 	}
   	 
   	 	// Days, hours and minutes are used only when neither years nor months matched, and each is
   	 	// tried only if the larger one was zero; e.g. 7,200 shows 2 hours.
   	 	if(memberSince.length()==0){			    	 	
	   	 	if(days!=0)
	   	 		memberSince = new StringBuilder(memberSince).append(days).append(" ").append(getResources().getString(R.string.aboutme_days)).toString();			    	 	
	   	 
	   	 	if(memberSince.length()==0){
		   	 	if(hours!=0)
		   	 		memberSince = new StringBuilder(memberSince).append(hours).append(" ").append(getResources().getString(R.string.aboutme_hours)).toString();			    	 	
		   	 
		   	 	if(memberSince.length()==0){
			   	 	if(minutes!=0)
			   	 		memberSince = new StringBuilder(memberSince).append(minutes).append(" ").append(getResources().getString(R.string.aboutme_minutes)).toString();			    	 	
			   	 
			   	 	// If every unit is zero, the seconds label alone is shown, with no number.
			   	 	if(memberSince.length()==0)
			   	 		memberSince = new StringBuilder(memberSince).append(getResources().getString(R.string.aboutme_seconds)).toString();
		   	 	}
	   	 	}
   	 	}
		// The result is the member-since label, a colon, the unit text and " ago!".
		memberSince = new StringBuilder(getResources().getString(R.string.aboutme_membersince)).append(": ").append(memberSince).append(" ago!").toString();
		txtMemberSince.setText(memberSince);
    }
    
    /**
     * Shows a 90dp square profile image, either from the memory cache immediately or after a
     * background download; a null source leaves the view unchanged.
     */
    private void setProfilePhoto(final ImageView ivPhoto,final String src){
    	 if(src!=null){
    		 int imageWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, Configuration.getAppContext().getResources().getDisplayMetrics());
			 int imageHeight  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, Configuration.getAppContext().getResources().getDisplayMetrics());									
			 final Size profileImageSize = new Size(imageWidth, imageHeight);
			 
			 // The cache is checked synchronously first, with the same size and factor used for
			 // the download, so a hit skips the worker entirely.
			 Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(src, profileImageSize, 5);
			 if(b==null){
		
				 DataAccess.getInstance().getThreadManager().addWorker(new Runnable(){
					 @Override
					public void run() {		
						// On a miss, a DISPLAYLIST worker downloads the image with the two-day
						// cache type and posts the bitmap back.
						final Bitmap b = DataAccess.getInstance().getBitmapFromURL(src, ImageCacheProvider.CacheType.TWODAYS,profileImageSize,5);	
						Activity_UserProfile.this.handler.post(new Runnable(){
							@Override
							public void run() {
								// A failed download leaves whatever image the view already had.
								if(b!=null)					
									ivPhoto.setImageBitmap(b);							    
							}
						 });												
					 }						 
				 },ThreadManager.WorkerType.DISPLAYLIST);
			 }
			 else
				 ivPhoto.setImageBitmap(b);
    	 }
    }
    
    /**
     * Like setProfilePhoto at 40dp, except that the rank view is hidden when the source is null or
     * the download fails.
     */
    private void setRankPhoto(final ImageView ivRank,final String src){
    	if(src!=null){
	   		final int imageWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());
			final int imageHeight  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());						
			final Size profileImageSize = new Size(imageWidth, imageHeight);
			 
			Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(src, profileImageSize, 5);	 			 				
			if(b==null){					
				DataAccess.getInstance().getThreadManager().addWorker(new Runnable(){					
					@Override
					public void run() {	
						final Bitmap b = DataAccess.getInstance().getBitmapFromURL(src, ImageCacheProvider.CacheType.TWODAYS,profileImageSize,5);	
						Activity_UserProfile.this.handler.post(new Runnable(){
							@Override
							public void run() {
								// Visibility is set explicitly in both cases, because the same
								// view may have been hidden earlier.
								if(b==null)
									ivRank.setVisibility(View.GONE);
								else{
									ivRank.setImageBitmap(b);
									ivRank.setVisibility(View.VISIBLE);
								}
							}					
						});					
					}					
				},ThreadManager.WorkerType.DISPLAYLIST);	
			}
			else{
				ivRank.setImageBitmap(b);
				ivRank.setVisibility(View.VISIBLE);
			}		
		}
    	else
    		ivRank.setVisibility(View.GONE);	  
    }

    /**
     * Wires the header edit text to open Signup for result 1000, which onActivityResult handles.
     */
    private void setHeaderButtonListener(){
    	TextView txtEdit = (TextView) findViewById(R.id.txtEdit);
    	txtEdit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) { 
				RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
				// The menu is hidden before Signup is launched.
				rlMenu.setVisibility(View.GONE);
				
				Intent i = new Intent(getApplicationContext(),Signup.class);
	        	startActivityForResult(i,1000);				
			}		    		
    	});
    }

    /**
     * Hides the status bar and restores the scroll view's default bottom margin.
     */
    private void removeStatusBar(){ 	

	   	 View statusBar = findViewById(R.id.statusBar);
	   	 statusBar.setVisibility(View.GONE);
	   	 
	   	 ScrollView sView = (ScrollView)findViewById(R.id.scUserProfile);
	   	 ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
	   	 lParams.bottomMargin = defaultBottomMargin;
	   	 sView.setLayoutParams(lParams);
   	 
    }
    
    /**
     * Shows the message twice, as a top-anchored toast and in the status bar, and pushes the
     * scroll view up by statusBarHeight.
     */
    private void displayStatusBar(int text,int iconResID){   	 
	   	 Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
	   	 toast.setGravity(Gravity.TOP, 0, 0);
	   	 toast.show();
	   	 
	   	 View statusBar = findViewById(R.id.statusBar);
	   	 statusBar.setVisibility(View.VISIBLE);
	   	 
	   	 ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
	   	 // -1 hides the icon; any other value is used as a drawable resource.
	   	 if(iconResID==-1)
	   		 ivStatus.setVisibility(View.GONE);
	   	 else
	   		 ivStatus.setImageResource(iconResID);		   	 
	
	   	 TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
	   	 txtStatus.setText(text);
	   	 
	   	 ScrollView sView = (ScrollView)findViewById(R.id.scUserProfile);
	   	 ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
	   	 // The bottom margin reserves room for the now-visible status bar.
	   	 lParams.bottomMargin = statusBarHeight;
    	 sView.setLayoutParams(lParams);
    }  
}
