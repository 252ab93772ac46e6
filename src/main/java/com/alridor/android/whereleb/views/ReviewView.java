/*
 * Represents a single place review, parsed leniently from JSON or restored from a Parcel, and
 * binds it into a list row that may be recycled for other reviews. populateView tags the row with
 * this object before starting any background image load. Each load posts its result back through a
 * handler and applies it only if the tag still matches, so a late image never lands on a reused
 * row. Reviewer and rank images come from the memory cache when present, otherwise from a
 * ThreadManager worker. displayMoreReviewsButton turns the same row layout into a "more reviews"
 * button.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.lib.Size;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReviewView extends ItemView implements Parcelable {
	/**
	 * Stays -1 unless the JSON has a parsable reviewid or setReviewID is called.
	 */
	private int reviewID = -1;
	
	private String reviewTitle = null;
	private String content = null;
	private String date = null;
	private String time = null;
	private int foundUsefulCnt = 0;
	private String placeCategory = null;
	private AuthenticationProfile reviewer = null;
	/**
	 * Square 40dp size in pixels, passed to both the memory-cache lookup and the download of the
	 * reviewer picture.
	 */
	private Size picSize = null;
	private String replierName = null;
	private String replyContent = null;
	
	public static final Parcelable.Creator<ReviewView> CREATOR = new Parcelable.Creator<ReviewView>() {
        public ReviewView createFromParcel(Parcel in) {
            return new ReviewView(in);
        }

        public ReviewView[] newArray(int size) {
            return new ReviewView[size];
        }
    };
	
	public ReviewView()
	{
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass's fields;
	 * picSize is not in the parcel and is recomputed from the display metrics.
	 */
	public ReviewView(Parcel b) 
	{
		super(b);
		
		this.reviewID = b.readInt();
		this.reviewTitle = b.readString();
		this.content = b.readString();
		this.date = b.readString();
		this.time = b.readString();
		this.foundUsefulCnt = b.readInt();
		this.reviewer = b.readParcelable(AuthenticationProfile.class.getClassLoader());
		
		//
		// Reply
		//
		this.replierName = b.readString();
		this.replyContent = b.readString();
		
		// applyDimension converts 40dp to pixels and the cast truncates, e.g. density 1.5 gives 60
		// and density 2.0 gives 80.
		int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());
		picSize = new Size(thumbSize, thumbSize);
	}

	/**
	 * Each field is read in its own try block, so a missing or malformed key leaves only that
	 * field at its default while the rest still load.
	 */
	public ReviewView(JSONObject jObj, String placeTitle)
	{
		int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());
		picSize = new Size(thumbSize, thumbSize);
		
		// title holds the place name passed in, not the review's own heading, which goes in
		// reviewTitle.
		title = placeTitle;
		try 
		{
			reviewTitle = Configuration.toArabicIfNeeded(jObj.getString("reviewTitle").trim());
		}
		catch(Exception ex) {}
		
		try 
		{
			starRating = jObj.getInt("rating");
		}
		catch(Exception ex) {}
		
		try
		{
			content = Configuration.toArabicIfNeeded(jObj.getString("content").trim());
		}
		catch(Exception ex) {}
		
		try
		{
			// The cast to long binds before the multiplication, so seconds such as 1,700,000,000
			// become 1,700,000,000,000 ms instead of overflowing int.
			long d = (long)jObj.getInt("date2") * 1000;
			// Both patterns are fixed to English; the date shows abbreviated month, day and year,
			// and the time uses a 24-hour HH:mm:ss clock for the same instant.
			SimpleDateFormat dfDate = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
			SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			date = dfDate.format(new Date(d));
			time = dfTime.format(new Date(d));
		}
		catch(Exception ex) {}
		
		try
		{
			placeCategory = jObj.getString("cat");
		}
		catch(Exception ex) {}
		
		try
		{
			// The profile is assigned before reviewperson is read, so if that key is missing the
			// reviewer stays non-null and all the optional fields below are skipped.
			reviewer = new AuthenticationProfile("");
			reviewer.setName(jObj.getString("reviewperson").trim());
			
			if (jObj.has("reviewerimage"))
			{
				String pic = jObj.getString("reviewerimage");
				if (pic != null)
					reviewer.setProfilePicURL("http://www.placeguide.example/img/memberimages/" + jObj.getString("reviewerimage"));
			}
			
			// reviewerid arrives as a string; a non-numeric value throws into the catch below and
			// skips the rank fields.
			if (jObj.has("reviewerid"))
				reviewer.setSubscriberID(Integer.parseInt(jObj.getString("reviewerid")));
			
			if (jObj.has("reviewerrank"))
				reviewer.setRank(jObj.getString("reviewerrank"));
			
			if (jObj.has("reviewerrankpic"))
				reviewer.setRankPic(jObj.getString("reviewerrankpic"));
		}
		catch(Exception ex) {}
		
		//Reply
		if (jObj.has("replyname"))
		{
			try
			{
				// Stored with its display prefix, so getReplierName returns "Reply by <name>".
				replierName = "Reply by " + jObj.getString("replyname").trim();
			}
			catch(Exception ex) {}
		}
		if (jObj.has("replycontent"))
		{
			try
			{
				replyContent = jObj.getString("replycontent").trim();
			}
			catch(Exception ex) {}
		}
		if (jObj.has("reviewid"))
		{
			try
			{
				reviewID = jObj.getInt("reviewid");
			}
			catch(Exception ex) {}
		}	
	}
	
	@Override
	public int describeContents() { return 0; }

	public String getPlaceCategory() { return placeCategory; }
	public void setPlaceCategory(String val) { placeCategory = val; }
	
	public String getReplierName() { return replierName; }
	public String getReplyContent() { return replyContent; }
	
	public int getReviewID() { return reviewID; }
	public void setReviewID(int value) { reviewID = value; }
	
	public String getReviewTitle() { return this.reviewTitle; }
	public void setReviewTitle(String value) { reviewTitle = Configuration.toArabicIfNeeded(value); }
	
	public String getContent() { return this.content; }
	public void setContent(String value) { content = Configuration.toArabicIfNeeded(value); }

	public void setRating(int value) { starRating = value; }
	
	public String getDate() { return date; }
	public void setDate(String value) { date = value; }
	
	public String getTime() { return time; }
	public void setTime(String value) { time = value; }
	
	public int getFoundUsefulCnt() { return this.foundUsefulCnt; }
	public void setFoundUsefulCnt(int value) { foundUsefulCnt = value; }

	public AuthenticationProfile getReviewer() { return this.reviewer; }
	public void setReviewer(AuthenticationProfile value) { reviewer = value; }
	
	/**
	 * Write order must mirror the Parcel constructor field for field; reviewer goes through
	 * writeParcelable, so the reader needs AuthenticationProfile's class loader.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
	    super.writeToParcel(out, flags);
	    
	    //
	    // Reviews and reply
	    //
	    out.writeInt(reviewID);
		out.writeString(reviewTitle);
		out.writeString(content);
		out.writeString(date);
		out.writeString(time);
		out.writeInt(foundUsefulCnt);
		out.writeParcelable(reviewer, flags);

		out.writeString(replierName);
		out.writeString(replyContent);
	}

	/**
	 * Reuses a review row to show a "more reviews" button. It hides the review body, both
	 * separators and the loading spinner, and returns the button so a click handler can be
	 * attached.
	 */
	public Button displayMoreReviewsButton(View view)
	{
		RelativeLayout rlReview = (RelativeLayout)view.findViewById(R.id.rlReviewView);
		RelativeLayout rlMoreReviews = (RelativeLayout)view.findViewById(R.id.rlMoreReviews);
		
		rlReview.setVisibility(View.GONE);
		
		View sep = view.findViewById(R.id.replySep);
		sep.setVisibility(View.GONE);
		sep = view.findViewById(R.id.seperator);
		sep.setVisibility(View.GONE);
		
		rlMoreReviews.setVisibility(View.VISIBLE);
		Button btn = (Button)view.findViewById(R.id.btnMoreReviews);
		btn.setText(R.string.generic_morereviews);
		
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.pbLoading);
		pb.setVisibility(View.GONE);
		
		return btn;
	}
	
	@Override
	public ImageFetcher populateView(final View view)
	{
		// Tagging comes first because the background callbacks compare against this tag to detect
		// that the row has been rebound to another review.
		view.setTag(this);
		final TextView txtReviewerName = (TextView)view.findViewById(R.id.txtReviewerName);
		final ImageView ivReviewer = (ImageView)view.findViewById(R.id.ivReviewer);
		
		// The reply block appears only when both the replier name and the reply content are
		// present.
		if (replierName != null && replyContent != null)
		{
			LinearLayout llReply = (LinearLayout)view.findViewById(R.id.llReply);
			llReply.setVisibility(View.VISIBLE);
			TextView txtReplier = (TextView)view.findViewById(R.id.txtReplier);
			final TextView txtReplyContent = (TextView)view.findViewById(R.id.txtReplyContent);
			
			// Long replies are capped at 30 lines.
			txtReplyContent.setMaxLines(30);
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				txtReplyContent.setEllipsize(null);
			
			txtReplier.setText(getReplierName());
			txtReplyContent.setText(getReplyContent());
			
			View sep = view.findViewById(R.id.replySep);
			sep.setVisibility(View.VISIBLE);
		}
		else
		{
			View sep = view.findViewById(R.id.replySep);
			sep.setVisibility(View.GONE);
		}

		View sep = view.findViewById(R.id.seperator);
		sep.setVisibility(View.VISIBLE);
		
		// The signed-in profile, used to colour the reviewer name red when the review is the
		// user's own.
		final AuthenticationProfile p = DataAccess.getInstance().getAuthenticationProfile();
		final ImageView ivGoto = (ImageView)view.findViewById(R.id.ivGoTo);
		final ImageView ivRank = (ImageView)view.findViewById(R.id.ivRank);
		// Hidden until a rank bitmap is set, so a recycled row does not show the previous review's
		// rank.
		ivRank.setVisibility(View.GONE);
		// Likewise the name takes txtRank's colour, the layout's default, until it is found to be
		// the user's own review, so a recycled row does not keep the red.
		txtReviewerName.setTextColor(((TextView)view.findViewById(R.id.txtRank)).getTextColors());
		
		if (getReviewer() != null)
		{
			final TextView txtRank = (TextView)view.findViewById(R.id.txtRank);
			
			// Requiring an id above zero stops an unset id from matching; otherwise a user id of 0
			// and a reviewer id of 0 would count as the same person.
			if (p != null && p.getSubscriberID() > 0 && p.getSubscriberID() == getReviewer().getSubscriberID())
			{
				txtReviewerName.setTextColor(view.getResources().getColor(R.drawable.red_color));
			}
			
			if (getReviewer().getName() == null || getReviewer().getName().length() == 0)
				txtReviewerName.setText(R.string.generic_anonymousreview);
			else
				txtReviewerName.setText(getReviewer().getName());
			
			if (getReviewer().getProfilePicURL() == null)
			{
				ivReviewer.setVisibility(View.GONE);
			}
			else
			{
				ivReviewer.setVisibility(View.VISIBLE);
				
				// A memory-cache hit shows the picture at once; a miss shows the default picture
				// and downloads on a DISPLAYLIST worker.
				final Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(getReviewer().getProfilePicURL(), picSize, 1);
				if (b != null)
					ivReviewer.setImageBitmap(b);
				else
				{
					ivReviewer.setImageResource(R.drawable.defaultprofilepic);
					Runnable r = new Runnable()
					{
						public void run()
						{
							// Runs off the UI thread, so the result is posted to the app handler
							// rather than set on the image view here.
							final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(getReviewer().getProfilePicURL(), ImageCacheProvider.CacheType.TWODAYS, picSize, 1);
							Runnable r = new Runnable()
							{
								public void run()
								{
									// Skip if the view has been recycled for another review
									if (view.getTag() == ReviewView.this && bitmap != null)
									{
										ivReviewer.setImageBitmap(bitmap);
									}
								}
							};
							
							// With no app handler the downloaded bitmap is dropped and the default
							// picture stays.
							if (Configuration.getAppHandler() != null)
								Configuration.getAppHandler().post(r);
						}
					};
					DataAccess.getInstance().getThreadManager().addWorker(r, ThreadManager.WorkerType.DISPLAYLIST);
				}
			}
			
			
			// An id of -1 hides the go-to arrow but keeps its space (INVISIBLE), while a missing
			// reviewer removes it (GONE).
			if (getReviewer().getSubscriberID() == -1)
			{
				ivGoto.setVisibility(View.INVISIBLE);
			}
			else
			{
				if (getReviewer().getRankPic() != null)
				{
					// Same 40dp-to-pixel square as picSize, though 5 is passed where the reviewer
					// picture passes 1.
					int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Configuration.getAppContext().getResources().getDisplayMetrics());
					final Size rankImageSize = new Size(imageSize, imageSize);
					
					Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(getReviewer().getRankPic(), rankImageSize, 5);
					if (b == null)
					{
						Runnable r = new Runnable()
						{
							public void run()
							{
								final Bitmap b = DataAccess.getInstance().getBitmapFromURL(Configuration.HOSTNAME + getReviewer().getRankPic(), ImageCacheProvider.CacheType.TWODAYS, rankImageSize, 5);
								Configuration.getAppHandler().post(new Runnable(){
									public void run()
									{
										// Skip if the view has been recycled for another review
										if (view.getTag() != ReviewView.this)
											return;
										// A failed download hides the rank icon instead of showing
										// an empty one.
										if (b == null)
										{
											ivRank.setVisibility(View.GONE);
										}
										else
										{
											ivRank.setImageBitmap(b);
											ivRank.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						};
						
						DataAccess.getInstance().getThreadManager().addWorker(r, ThreadManager.WorkerType.DISPLAYLIST);
					}
					else
					{
						ivRank.setImageBitmap(b);
						ivRank.setVisibility(View.VISIBLE);
					}
				}
				
				// Rank text and the go-to arrow are shown only for reviewers with a known id.
				txtRank.setText(getReviewer().getRank());
				ivGoto.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With no reviewer at all, the row shows the anonymous label and hides the picture and
			// the go-to arrow entirely.
			txtReviewerName.setText(R.string.generic_anonymousreview);
			ivReviewer.setVisibility(View.GONE);
			ivGoto.setVisibility(View.GONE);
		}
		
		TextView txtReviewContent = (TextView)view.findViewById(R.id.txtReviewContent);
		// Review content is capped at 30 lines, with ellipsize cleared below Ice Cream Sandwich as
		// for the reply.
		txtReviewContent.setMaxLines(30);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			txtReviewContent.setEllipsize(null);
		
		txtReviewContent.setText(getContent());
		
		TextView txtReviewDate = (TextView)view.findViewById(R.id.txtReviewDate);
		// A trailing space is appended to the date text.
		txtReviewDate.setText(getDate() + " ");
		
		ImageView ivRating = (ImageView)view.findViewById(R.id.ivRating);
		// The value from getStarRating is used directly as a drawable resource id.
		ivRating.setImageResource(getStarRating());
		
		// No ImageFetcher is returned; images load through the workers started above.
		return null;
	}
}
