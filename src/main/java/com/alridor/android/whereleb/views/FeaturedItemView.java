/*
 * A featured carousel entry parsed from JSON, whose template decides fType and, for reviews,
 * builds a ReviewView held in itemView. The JSON constructor does all parsing, and as side effects
 * stores the image URL and ad info through ItemView setters. drawFeaturedItem later binds the
 * entry to a recycled row, either drawing the review layout or showing one image. Images come from
 * the memory cache first; otherwise a DISPLAYLIST worker downloads them and posts the result to
 * the app handler, and the result is applied only if the row's tag still points to this entry.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.lib.Size;

import org.json.JSONObject;

public class FeaturedItemView extends ItemView {
	/**
	 * REVIEW draws the review layout; every other value shows only ivFeaturedImage.
	 */
	public enum FeaturedType {
		REVIEW,
		FEEDBACK,
		TELLAFRIEND,
		WRITEREVIEW,
		IMAGE
	}
	
	private ItemView itemView = null;
	private FeaturedType fType = null;
	/**
	 * Requested decode size for reviewer pictures, 40dp square, e.g. 80x80 px at density 2.0.
	 */
	private Size picSize = null;
	/**
	 * Left margin for the reviewer name when no profile picture is shown.
	 */
	private int tenDP = 0;
	
	public FeaturedItemView() {
		int s = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());
		tenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Configuration.getAppContext().getResources().getDisplayMetrics());
		picSize = new Size(s, s);
	}
	
	public FeaturedItemView(JSONObject object) {
		this();
		// getItemView also sets fType; if "template" is missing it returns null and fType stays
		// null.
		itemView = getItemView(object);
	}
	
	public void drawFeaturedItem(final View view) {
		// The tag marks which entry currently owns this recycled row; each download callback
		// compares against it before touching the views.
		view.setTag(this);
		
		RelativeLayout rlFeaturedReview = ((RelativeLayout) view.findViewById(R.id.rlFeaturedReview));
		final ImageView ivFeaturedImage = ((ImageView) view.findViewById(R.id.ivFeaturedImage));

		if (itemView == null) {
			rlFeaturedReview.setVisibility(View.GONE);
			ivFeaturedImage.setVisibility(View.VISIBLE);
		} else {
			rlFeaturedReview.setVisibility(View.VISIBLE);
			ivFeaturedImage.setVisibility(View.GONE);
		}
		
		// This check sets both visibilities again, so the final choice between review layout and
		// image is made by fType.
		if (fType == FeaturedType.REVIEW) {
			ivFeaturedImage.setVisibility(View.GONE);
			rlFeaturedReview.setVisibility(View.VISIBLE);
			drawReview(view);
		} else {
			rlFeaturedReview.setVisibility(View.GONE);
			ivFeaturedImage.setVisibility(View.VISIBLE);
			
			int resID;
			Bitmap b;
			if (fType == FeaturedType.FEEDBACK) {
				resID = R.drawable.carousel_feedback;
				b = DataAccess.getInstance().getBitmapFromResource(Configuration.getAppContext().getResources(), resID);
				ivFeaturedImage.setImageBitmap(b);
			} else if (fType == FeaturedType.TELLAFRIEND) {
				resID = R.drawable.carousel_tellafriend;
				b = DataAccess.getInstance().getBitmapFromResource(Configuration.getAppContext().getResources(), resID);
				ivFeaturedImage.setImageBitmap(b);
			} else if (fType == FeaturedType.WRITEREVIEW) {
				resID = R.drawable.carousel_writereview;
				b = DataAccess.getInstance().getBitmapFromResource(Configuration.getAppContext().getResources(), resID);
				ivFeaturedImage.setImageBitmap(b);
			} else if (fType == FeaturedType.IMAGE && getImgURL() != null) {
				// Memory-cache lookup on the UI thread; a miss falls through to a background
				// download cached for two weeks.
				b = DataAccess.getInstance().getBitmapFromMemCache(getImgURL(), null, 1);
				if (b != null) {
					ivFeaturedImage.setImageBitmap(b);
				} else {
					DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
						@Override
						public void run() {
							final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(getImgURL(), ImageCacheProvider.CacheType.TWOWEEKS, null, 1);
							Runnable handler = new Runnable() {
								@Override 
								public void run() {
									// Skips the result if the row has since been rebound to
									// another entry.
									if (view.getTag() == FeaturedItemView.this) {
										if (bitmap != null) {
											ivFeaturedImage.setImageBitmap(bitmap);
										}
									}
								}
							};
							// With no app handler the downloaded bitmap is never shown.
							if (Configuration.getAppHandler() != null) {
								Configuration.getAppHandler().post(handler);
							}
						}
					}, ThreadManager.WorkerType.DISPLAYLIST);
				}
			}
		}
	}
	
	public FeaturedType getFeaturedType() {
		return fType;
	}
	
	public ItemView getItemView() {
		return itemView;
	}
	
	private void drawReview(final View view) {
		// Valid only for REVIEW entries, whose itemView getFeaturedReview builds as a ReviewView.
		final ReviewView rView = (ReviewView) itemView;
		
		/* Draw Place Name */
		TextView txtPlaceName = ((TextView) view.findViewById(R.id.txtPlaceName));
		txtPlaceName.setText(rView.getReviewTitle());
		// Selected state is what lets a marquee-ellipsized TextView scroll.
		txtPlaceName.setSelected(true);
		
		/* Draw Reviewer Image */
		final ImageView ivReviewer = ((ImageView) view.findViewById(R.id.ivReviewer));

		/* Draw Review Stars */
		ImageView ivRating = ((ImageView) view.findViewById(R.id.ivRating));
		ivRating.setImageResource(rView.getStarRating());
		
		TextView txtReviewContent = ((TextView) view.findViewById(R.id.txtReviewContent));
		txtReviewContent.setMaxLines(3);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			txtReviewContent.setEllipsize(null);
		}
		txtReviewContent.setText(rView.getContent().trim());
		
		/* Draw Reviewer Rank */
		TextView txtRank = ((TextView) view.findViewById(R.id.txtRank));
		if (rView.getReviewer().getRank() != null) {
			txtRank.setVisibility(View.VISIBLE);
			txtRank.setText(rView.getReviewer().getRank().trim());
		} else {
			txtRank.setVisibility(View.GONE);
		}
		AuthenticationProfile p = DataAccess.getInstance().getAuthenticationProfile();
		
		/* Draw Reviewer Name */
		TextView txtReviewerName = (TextView) view.findViewById(R.id.txtReviewerName);
		// The signed-in user's own review gets a bold red name. The check ID > 0 keeps an unset ID
		// of 0 on both sides from counting as a match. Other reviews get the layout's plain style
		// and txtRank's (default) colour back.
		if (p != null && p.getSubscriberID() > 0 && p.getSubscriberID() == rView.getReviewer().getSubscriberID()) {
			txtReviewerName.setTypeface(null, Typeface.BOLD);
			txtReviewerName.setTextColor(view.getResources().getColor(R.drawable.red_color));
		} else {
			txtReviewerName.setTypeface(null, Typeface.NORMAL);
			txtReviewerName.setTextColor(txtRank.getTextColors());
		}
		// An empty or missing name falls back to the anonymous-review string.
		if (rView.getReviewer().getName() != null && rView.getReviewer().getName().length() > 0) {
			txtReviewerName.setText(rView.getReviewer().getName().trim());
		} else {
			txtReviewerName.setText(R.string.generic_anonymousreview);
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtReviewerName.getLayoutParams();
		
		/* Draw Reviewer Profile Picture */
		if (rView.getReviewer() != null && rView.getReviewer().getProfilePicURL() != null) {
			// Beside a profile picture the name gets no left margin; without one it gets tenDP;
			// the bottom margin is set to the top margin either way.
			params.setMargins(0, params.topMargin, params.rightMargin, params.topMargin);
			ivReviewer.setVisibility(View.VISIBLE);
			
			Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(rView.getReviewer().getProfilePicURL(), picSize, 1);
			if (b != null) {
				ivReviewer.setImageBitmap(b);
			} else {
				// Shows the default picture while the real one downloads at picSize with a two-day
				// cache.
				ivReviewer.setImageResource(R.drawable.defaultprofilepic);
				DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(rView.getReviewer().getProfilePicURL(), ImageCacheProvider.CacheType.TWODAYS, picSize, 1);
						Runnable handler = new Runnable() {
							@Override
							public void run() {
								if (view.getTag() == FeaturedItemView.this) {
									if (bitmap != null) {
										ivReviewer.setImageBitmap(bitmap);
									}
								}
							}
						};
						if (Configuration.getAppHandler() != null) {
							Configuration.getAppHandler().post(handler);
						}
					}
				}, ThreadManager.WorkerType.DISPLAYLIST);
			}
		} else {
			ivReviewer.setVisibility(View.GONE);
			params.setMargins(tenDP, params.topMargin, params.rightMargin, params.topMargin);
		}
		
		/* Draw Review Center Image */
		if (getImgURL() != null) {
			final ImageView ivReview = (ImageView) view.findViewById(R.id.ivReview);
			Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(getImgURL(), null, 1);
			if (b != null) {
				ivReview.setImageBitmap(b);
			} else {
				DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
					@Override 
					public void run() {
						// Background image cached for a week; unlike the other callbacks, a null
						// result is still applied and clears ivReview.
						final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(getImgURL(), ImageCacheProvider.CacheType.WEEK, null, 1);
						Runnable handler = new Runnable() {
							@Override 
							public void run() {
								if (view.getTag() == FeaturedItemView.this) {
									ivReview.setImageBitmap(bitmap);
								}
							}
						};
						if (Configuration.getAppHandler() != null) {
							Configuration.getAppHandler().post(handler);
						}
					}
				}, ThreadManager.WorkerType.DISPLAYLIST);
			}
		}
	}
	
	private ItemView getFeaturedReview(JSONObject object) {
		ReviewView rView = null;
		
		// An "itemid" key makes the entry a review; without it the object is treated as a plain
		// image.
		if (object.has("itemid")) {
			fType = FeaturedType.REVIEW;
			
			try {
				rView = new ReviewView();
			
				// Each field has its own try, so a missing or mistyped key skips only that field.
				try {
					rView.setReviewTitle(object.getString("title"));
				} catch (Exception e) {}
				
				try {
					rView.setContent(object.getString("description"));
				} catch (Exception e) {}
				
				try {
					rView.setItemID(object.getInt("itemid"));
				} catch (Exception e) {}
					
				try {
					rView.setRating(object.getInt("rating"));
				} catch (Exception e) {}
				
				try {
					rView.setPlaceCategory(object.getString("cat"));
				} catch (Exception e) {}
				
				try {
					// The reviewer profile is built from "subtitle"; if that key fails, no
					// reviewer is attached.
					AuthenticationProfile profile = new AuthenticationProfile(object.getString("subtitle"));
					
					try {
						String pic = object.getString("icon");
						// A default-picture icon leaves the URL null, so drawReview hides the
						// picture and uses the tenDP margin.
						if (pic.indexOf("defaultprofilepic.jpg") == -1) {
							profile.setProfilePicURL("http://www.reviews.example/" + pic);
						}
					} catch (Exception e) {}
					
					try {
						if (object.has("reviewerid")) {
							// A non-numeric id throws here and also skips the rank, since both
							// share one try.
							profile.setSubscriberID(Integer.parseInt(object.getString("reviewerid")));
						}
						
						if (object.has("reviewerrank")) {
							profile.setRank(object.getString("reviewerrank"));
						}
					} catch (Exception e) {}
					
					rView.setReviewer(profile);
				} catch (Exception e) {}
			} catch (Exception e) {}
			
			try {
				if (object.has("backgroundimage")) {
					try {
						setImgURL(object.getString("backgroundimage"));
					} catch (Exception e) {}
				}
				
				setAdInfo(object);
			} catch (Exception e) {}
		} else {
			fType = FeaturedType.IMAGE;
			if (object.has("backgroundimage")) {
				try {
					setImgURL(object.getString("backgroundimage"));
				} catch (Exception e) {}
			}
			
			setAdInfo(object);
		}
		
		return rView;
	}
	
	private ItemView getFeaturedWriteReview(JSONObject object) {
		fType = FeaturedType.WRITEREVIEW;
		
		// An empty ItemView only makes itemView non-null; the drawable to show comes from fType.
		ItemView iView = new ItemView();
		
		return iView;
	}
	
	private ItemView getFeaturedFriendRecommend(JSONObject object) {
		fType = FeaturedType.TELLAFRIEND;
		
		ItemView iView = new ItemView();
		
		return iView;
	}
	
	private ItemView getFeaturedAppFeedback(JSONObject object) {
		fType = FeaturedType.FEEDBACK;
		
		ItemView iView = new ItemView();
		
		return iView;
	}
	
	private ItemView getImageItemView(JSONObject object) {
		ItemView iView = null;
		
		fType = FeaturedType.IMAGE;
		
		try {
			// "backgroundimage" takes priority over "link"; the returned view is null, so itemView
			// stays null for image entries.
			if (object.has("backgroundimage")) {
				try {
					setImgURL(object.getString("backgroundimage"));
				} catch (Exception e) {}
			} else if (object.has("link")) {
				try {
					setImgURL(object.getString("link"));
				} catch (Exception e) {}
			}
			
			setAdInfo(object);
		} catch (Exception e) {}
		
		return iView;
	}
	
	private ItemView getItemView(JSONObject object) {
		ItemView iView = null;
		
		try {
			String template = object.getString("template");
			// Exact, case-sensitive matches; any unknown template falls back to an image entry.
			if (template.compareTo("featuredreview") == 0) {
				iView = getFeaturedReview(object);
			} else if (template.compareTo("writereview") == 0) {
				iView = getFeaturedWriteReview(object);
			} else if (template.compareTo("friendrecommend") == 0) {
				iView = getFeaturedFriendRecommend(object);
			} else if (template.compareTo("appfeedback") == 0) {
				iView = getFeaturedAppFeedback(object);
			} else if (template.compareTo("image") == 0) {
				iView = getImageItemView(object);
			} else {
				iView = getImageItemView(object);
			}	
		} catch (Exception e) {}
		
		return iView;
	}
}
