/*
 * A form for rating and reviewing the item passed as "business". init fills in a nickname, from
 * the saved preference or from the signed-in profile, and pre-fills the user's own earlier review
 * of a place. It also loads the item image on a background thread. Submitting, from the header
 * button or the keyboard's done action, checks the rating and nickname and stores the Facebook
 * share choice. A new thread then sends the review and posts the outcome back: success returns
 * RESULT_OK with "result" true, failure shows a toast.
 */
package com.alridor.android.whereleb.detailsviews;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PreferencesProvider;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.FadeImageView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.PlaceView;

public class WriteReview extends WhereLebFBActivity {
	
	private ItemView business = null;
	/**
	 * 1 for a PlaceView and -1 for any other item, set in init; it is sent with the review and
	 * gates pre-filling an earlier review.
	 */
	private int itemType = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_writereview);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.business = extras.getParcelable("business");
            if (this.business != null)
            	init(this.business);
        }
        
        // The checkbox is restored from the saved preference even when no item was passed.
        CheckBox chkFacebookShare = (CheckBox) findViewById(R.id.chkFacebookShare);
		boolean fbShare = (Boolean)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FACEBOOKREVIEWSHARE);
		chkFacebookShare.setChecked(fbShare);
	}
	
	private void init(ItemView business){
		//No view button
		showHeaderNone();
		
		//Get user name
		EditText edtName = (EditText) findViewById(R.id.edtName);
		edtName.setSelectAllOnFocus(true);
		String name = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.PROFILE_USER_NAME);
		
		AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
				
		name = name != null ? name.trim() : name;
		// Falls back to the profile only when the saved name is under 3 characters and a
		// subscriber is signed in (ID not -1): first name A and last name B give "A B.".
		if ((name == null || name.length() <= 2) && currentProfile.getSubscriberID() != -1){
			// Any exception here, such as substring on an empty last name, leaves name as it was.
			try{
				StringBuilder builder = new StringBuilder(currentProfile.getFirstName());
				builder.append(" ");				
				builder.append(currentProfile.getLastName().substring(0,1));
				builder.append(".");
				name = builder.toString();
				name = name != null ? name.trim() : name;
			}catch(Exception e){				
			}
		}
		// Only names of 3 or more characters are filled in, the same limit onDone enforces.
		if (name != null && name.length() > 2){
			edtName.setText(name);
			edtName.setSelection(edtName.getText().length());
		}
		
		setFacebookShareListener();
		
		FadeImageView placeImage = (FadeImageView) findViewById(R.id.ivBusinessImage);
    	placeImage.setPlaceHolderImage(R.drawable.placeholder);
    	placeImage.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
    	placeImage.setPlaceHolderScaleType(ImageView.ScaleType.CENTER);
		
		LinearLayout llRatingBar = (LinearLayout) findViewById(R.id.llRatingBar);		
		llRatingBar.setFocusable(true);
		llRatingBar.setFocusableInTouchMode(true);
				
		if (this.business != null){
			this.itemType = this.business instanceof PlaceView ? 1 : -1;
			populateView(this.business, currentProfile);
			setDoneListener();
		}
		EditText edtReview = (EditText)findViewById(R.id.edtReview);
		edtReview.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				// Returning false lets the keyboard go on with its own handling after onDone.
				if (actionId == EditorInfo.IME_ACTION_DONE)					
					onDone();
				return false;
			}
		});
	}
	
	private void setFacebookShareListener(){
		RelativeLayout rlFacebookShare = (RelativeLayout) findViewById(R.id.rlFacebookShare);
		rlFacebookShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cBox = (CheckBox) findViewById(R.id.chkFacebookShare);
				cBox.setChecked(!cBox.isChecked());				
			}
		});		
	}
	
	private void setDoneListener(){
    	showHeaderButton();
    	Button btnDone = getHeaderButton();
    	btnDone.setText(R.string.button_submit_review);
    	btnDone.setText(getResources().getString(R.string.button_submit_review));
        btnDone.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View arg0) {
            	onDone();
            }
        });
    }
	
	private void onDone(){
		CheckBox chkBox = (CheckBox) findViewById(R.id.chkFacebookShare);
		// The share choice is saved before validation, so it sticks even when the review is
		// rejected.
		DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FACEBOOKREVIEWSHARE, chkBox.isChecked());
		final boolean isFacebookShare = chkBox.isChecked();
		
		RatingBar rBar = (RatingBar)findViewById(R.id.ratingBar);
		float rating = rBar.getRating();

		EditText edtName = (EditText) findViewById(R.id.edtName);
		String name = "";
		if (edtName.getText() != null)
			name = edtName.getText().toString().trim();
			
		// A rating of 0 means no star was chosen; this is checked before the nickname, which must
		// be at least 3 characters after trimming, and the field is cleared if it is shorter.
		if (rating == 0)
			displayErrorDialog(R.string.msg_error_rating_required);
		else if (name.length() <= 2){
			displayErrorDialog(R.string.err_nickname_required);
			edtName.setText("");
		}
		else {
			final int id = business.getItemID();
			EditText edtReview = (EditText)findViewById(R.id.edtReview);
			final String review = edtReview.getText().toString().trim();
					
			submitReview(id, rating, name, review, isFacebookShare);
		}
	}
	
	private void submitReview(final int id, final float rating, final String name, final String review, final boolean isFacebookShare){
		final ProgressDialog pDialog = displayProgress(this.getResources().getString(R.string.msg_submit_review_progress));
		// While sharing to Facebook, the dialog cannot be dismissed with back until the result
		// arrives.
		if (isFacebookShare)			
			pDialog.setCancelable(false);		
		pDialog.setIcon(R.drawable.icon);
		
		// The network call runs off the UI thread, and its result is handled on the UI thread
		// through handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String fbReviewContent = null;
				String fbPlaceName = null;
				String fbTitle = null;
				String fbDomain = null;
				String fbPlaceURL = null;
				String fbPlacePic = null;
				
				if (isFacebookShare){
					fbPlacePic = business.getImgURL();
					fbPlaceURL = business.getWhereLebURL();

					// An empty review is shared as the text for its rating; the float is
					// truncated, so 3.5 stars gives the text for 3.
					if (review.length() > 0)
						fbReviewContent = review;
					else fbReviewContent = getRatingDescription((int)rating);

					// Places are named "Title in Region"; other items use the title alone.
					StringBuilder builder = new StringBuilder(business.getTitle());					
					if (business instanceof PlaceView){
						builder.append(" in ");
						builder.append(((PlaceView)business).getAddressRegion());						
					}					
					fbPlaceName = builder.toString(); 
					fbTitle = getResources().getString(R.string.facebook_review_sharing);
					fbDomain = getResources().getString(R.string.websitedomain);
				}
				// Without sharing, all the Facebook fields are passed as null.
				final WebResult.WebCode wCode = DataAccess.getInstance().sendReview(WriteReview.this, id, itemType, rating, name, review, fbPlaceURL, fbPlaceName, fbTitle,
						fbDomain, fbReviewContent, fbPlacePic, isFacebookShare);

				handler.post(new Runnable() {
					@Override
					public void run() {						
						// On success, featured items are invalidated and the result is set before
						// finish so the caller receives it.
						if (wCode == WebResult.WebCode.SUCCESS){
							DataAccess.getInstance().invalidateFeaturedItems();
							
							Bundle result = new Bundle();
							result.putBoolean("result", true);
							Intent resultIntent = new Intent();
							resultIntent.putExtras(result);		
							setResult(RESULT_OK, resultIntent);
							pDialog.dismiss();
							finish();
						}
						else{
							pDialog.dismiss();
							String err;
							if (wCode == WebResult.WebCode.NODATANETWORK)
								err = getResources().getString(R.string.err_no_internet_conn);
							else err = getResources().getString(R.string.err_submit_review);
							Toast toast = Toast.makeText(WriteReview.this, err, Toast.LENGTH_SHORT);
						    // Centering the toast text depends on the toast's default view layout;
						    // any failure is ignored and the toast is still shown.
						    try { ((TextView)((LinearLayout)toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);}catch(Exception ex){}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Maps ratings 1 to 5 to their descriptions; any other value, including 0, falls back to the
	 * rating 1 text.
	 */
	private String getRatingDescription(int rating){
		String res = null;
		
		if (rating == 1)
			res = getResources().getString(R.string.rating1_description);
		else if (rating == 2)
			res = getResources().getString(R.string.rating2_description);
		else if (rating == 3)
			res = getResources().getString(R.string.rating3_description);
		else if (rating == 4)
			res = getResources().getString(R.string.rating4_description);
		else if (rating == 5)
			res = getResources().getString(R.string.rating5_description);
		else {
			res = getResources().getString(R.string.rating1_description);
		}
		
		return res;
	}

	private void populateView(ItemView item, AuthenticationProfile profile) {
		if (item != null){			
			TextView tvTitle = getHeaderTitleView();
	        tvTitle.setText(item.getTitle());
	        tvTitle.setSelected(true);	        
	        
	        FadeImageView placeImage = (FadeImageView) findViewById(R.id.ivBusinessImage);
	        
	        ImageView ivRating = (ImageView) findViewById(R.id.ivRating);
			ivRating.setImageResource(item.getStarRating());
			
	        TextView tvReviewCount = (TextView)findViewById(R.id.tvReviewCount);
	        tvReviewCount.setText(item.getReviewsCntText());
	        
	        // Category and address appear only for a PlaceView with a non-null address; otherwise
	        // the whole business block is hidden.
	        if (item instanceof PlaceView){
	        	if (((PlaceView)item).getAddress() != null){
		        	TextView tvCategory = (TextView)findViewById(R.id.txtBusinessCategory);
	        		tvCategory.setText(((PlaceView)item).getCategory());
	        		TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
	        		tvAddress.setText(((PlaceView)item).getAddress());
	        	}        	
	        	else findViewById(R.id.rlBusinessView).setVisibility(View.GONE);
	        }	        
	        else findViewById(R.id.rlBusinessView).setVisibility(View.GONE);
	        
	        if (this.itemType == 1){
	        	PlaceView pView = (PlaceView)this.business;
	        	// Pre-fills name, text and rating only when a subscriber is signed in and the
	        	// place's own review belongs to that same subscriber ID.
	        	if (profile != null && profile.getSubscriberID() != -1 && pView.getMyReview() != null && pView.getMyReview().getReviewer() != null &&
	        		pView.getMyReview().getReviewer().getSubscriberID() == profile.getSubscriberID()) {
	        		
	        		EditText edtName = (EditText)findViewById(R.id.edtName);
	        		edtName.setText(pView.getMyReview().getReviewer().getName());
	        		
	        		EditText edtContent = (EditText)findViewById(R.id.edtReview);
	        		edtContent.setText(pView.getMyReview().getContent());
	        		
	        		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
	        		ratingBar.setProgress(pView.getMyReview().getRating());	        		
	        	}
	        }
	        
	        // The image view is hidden when the item has no image URL or the URL contains "ms_".
	        if (this.business.getImgURL() != null && this.business.getImgURL().indexOf("ms_") == -1){
	        	placeImage.setVisibility(View.VISIBLE);
	        	new Thread(new Runnable() {
					@Override
					public void run(){
						// The image is requested within 60dp by 120dp, cached for a week, and the
						// view is looked up again on the UI thread before the bitmap is swapped
						// in.
						int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
						int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
						final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(business.getImgURL(), ImageCacheProvider.CacheType.WEEK, new Size(width, height), 1);
						
						if (bitmap != null){
							handler.post(new Runnable() {
								@Override
								public void run(){
									FadeImageView fImageView = (FadeImageView) findViewById(R.id.ivBusinessImage);
									fImageView.changeImage(bitmap);
								}
							});
						}					
					}
	        	}).start();
	        }
	        else placeImage.setVisibility(View.GONE);
		}
	}
}
