/*
 * Displays one place that the user owns or has requested, reusing PlaceView's JSON parsing and
 * overriding only how the row is filled. populatePlace writes the title, review count, star rating
 * and address. It shows the pending-request note for ownership status 1 and hides the image area
 * for places without a usable picture. It returns an ImageFetcher only when the memory cache has
 * no bitmap for the image.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

import org.json.JSONObject;

public class OwnedPlaceView extends PlaceView implements Parcelable {

	
	public OwnedPlaceView(JSONObject ownedPlace) throws Exception {
		super(ownedPlace);
	}
		
	@Override
	protected ImageFetcher populatePlace(View parentView)
	{
		ImageFetcher backgroundImageFetcher = null;
			FadeImageView ivBusiness = (FadeImageView) parentView.findViewById(R.id.ivBusinessImage);
			// The placeholder is centred unscaled, while a loaded image is fitted to the view.
			ivBusiness.setPlaceHolderImage(R.drawable.placeholder);
			ivBusiness.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
			ivBusiness.setPlaceHolderScaleType(ImageView.ScaleType.CENTER);
			
			TextView txtNewRatingsCount = (TextView) parentView.findViewById(R.id.txtNewRatingsCount);
		
			// Status 1 shows the pending-request text. Other values clear it, so a reused row does
			// not keep an earlier place's text.
			if (this.getOwnershipStatus()==1)
			{
				String txt = parentView.getResources().getString(R.string.myplaces_pendingrequest);
				txtNewRatingsCount.setText(txt);
			}
			else
				txtNewRatingsCount.setText("");
			
					
			//Title
			TextView txtBusinessTitle =  (TextView) parentView.findViewById(R.id.txtMainTitle);
			txtBusinessTitle.setText(this.getTitle());
			
			//Reviews Count
			TextView tvReviewCnt = (TextView) parentView.findViewById(R.id.tvReviewCount);
			tvReviewCnt.setText(this.getReviewsCntText());
		
		
			//Image
			View vwRLImage = parentView.findViewById(R.id.rlImage);
			if (this.getImgURL()==null || this.getImgURL().indexOf("ms_")!=-1) //No image, or an "ms_" image
				vwRLImage.setVisibility(View.GONE);
			else
			{
				vwRLImage.setVisibility(View.VISIBLE);
				// Looked up at the inherited picSize; on a miss, the fetcher gets the same width
				// and height.
				Bitmap bm =  DataAccess.getInstance().getBitmapFromMemCache(this.getImgURL(),picSize,1);
				ivBusiness.resetImage(bm);
				if (bm==null)
					backgroundImageFetcher = this.new ImageFetcher(ivBusiness,txtBusinessTitle,picSize.getWidth(),picSize.getHeight());
			}
			
			//Rating
			ImageView ivRating = (ImageView) parentView.findViewById(R.id.ivRating);
			ivRating.setImageResource(this.getStarRating());
			
			
			//Address
			TextView tvAddress = (TextView) parentView.findViewById(R.id.tvAddress);
			// A null or empty address shows the generic not-available text rather than a blank
			// field.
			if (this.getAddress()==null || this.getAddress().length()==0)
				tvAddress.setText(parentView.getResources().getString(R.string.generic_notavailable));
			else
				tvAddress.setText(this.getAddress());

			return backgroundImageFetcher;
			
	}
	
	
}
