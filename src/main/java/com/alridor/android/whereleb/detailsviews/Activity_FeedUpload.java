/*
 * Shows one uploaded feed photo full screen under a header titled with its place. onCreate reads
 * the display size, takes the FeedView passed as the "uploadedpic" extra, and asks DataAccess for
 * a memory-cached bitmap scaled to that size. On a cache miss it downloads the photo on a worker
 * thread and hands the result back to the UI thread through handler. Once a photo URL is found,
 * the header progress indicator stays up only until the lookup or download finishes.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.FadeImageView;
import com.alridor.android.whereleb.views.FeedView;

public class Activity_FeedUpload extends WhereLebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView (R.layout.activity_feeduploadedphoto);
		
		////////////////////////////////////////////////////////
		// Screen resolution
		DisplayMetrics metrics = new DisplayMetrics();
        // The screen size is read before any bitmap request because width and height become the
        // target Size for both the cache lookup and the download, and the worker thread reads
        // these same fields later.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        //////////////////////////////////////////////////////
		
        showHeaderNone ();
		Intent i = getIntent ();
		if (i != null)
		{
			Bundle b = i.getExtras ();
			if (b != null)
			{
				final FeedView fView = b.getParcelable("uploadedpic");
				TextView txtHeader = getHeaderTitleView ();
				txtHeader.setText (fView.getPlace().getTitle());
				// With no full photo URL, nothing is fetched and the image view is left untouched.
				if (fView.getUploadedPhotoFull() != null)
				{
					showHeaderProgress ();
					Bitmap bitmap = DataAccess.getInstance().getBitmapFromMemCache(fView.getUploadedPhotoFull(), new Size (width, height), 2);
					
					final FadeImageView imageView = (FadeImageView)findViewById(R.id.ivBigImage);
	    			imageView.setPlaceHolderImage(R.drawable.imageplaceholder);
	    			imageView.setPlaceHolderScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    			imageView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// resetImage is given whatever the cache returned, including null, before any
					// download begins.
					imageView.resetImage(bitmap);
	    			
	    			if (bitmap == null)
	    			{
						// Not cached: download in the background, then show on the UI thread
						new Thread (new Runnable() {
							public void run() {
								// Uses the same screen Size and factor 2 as the cache lookup and
								// stores the result under the two-week cache type.
								final Bitmap image = DataAccess.getInstance().getBitmapFromURL(fView.getUploadedPhotoFull(), ImageCacheProvider.CacheType.TWOWEEKS, new Size (width, height), 2);
								handler.post (new Runnable () {
									public void run() {
										// The progress indicator is cleared even when the download
										// returned null; in that case the view keeps what
										// resetImage gave it.
										showHeaderNone();
										if (image != null)
											imageView.changeImage (image);
									}
								});
							}
						}).start ();
	    			}
	    			else
	    				showHeaderNone();
				}
				else
					showHeaderNone();
			}
		}
	}

	@Override
	protected void saveInstanceState(Bundle outState) {
		
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	private int width = 0;
	private int height = 0;
}
