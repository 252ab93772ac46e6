/*
 * Shows one deal full-screen: onCreate builds the layout, initialize hides the buy button, sets
 * the image placeholder and collapses the status bar, then the DealView passed under the "deal"
 * extra fills the title, price, time remaining and two HTML web views. The deal image is fetched
 * on a background thread and posted back through the activity's handler. The placeholder stays
 * until the bitmap arrives, or stays for good if the fetch returns null. Without the extra, the
 * views keep their layout defaults.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.DealView;
import com.alridor.android.whereleb.views.FadeImageView;

public class DealDetails extends WhereLebActivity{
	/**
	 * Deal read from the intent; the description, terms and image helpers read this field rather
	 * than their own parameter.
	 */
	private DealView dView=null;
	private int defaultBottomMargin=0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailsdeal);
		initialize();
		Intent i = getIntent();
		if(null != i)
		{
			Bundle extras = i.getExtras();
			if(extras != null)
			{
				dView = extras.getParcelable("deal");
				populateDealInfo(dView);
			}
		}
	}
	
	@Override
	protected void saveInstanceState(Bundle state) 
    {
    }
	
	@Override
	protected void restoreInstanceState(Bundle state) 
	{
	}
	
	private void initialize()
	{
		Button btnBuyNow = (Button)findViewById(R.id.btnBuyNow);
		btnBuyNow.setVisibility(View.INVISIBLE);
		// 2 dip in pixels, truncated by the cast, so a density of 1.5 gives 3 px. It must be set
		// before removeStatusBar runs, because that method applies it.
		defaultBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		FadeImageView ivDealImage = (FadeImageView)findViewById(R.id.ivDealImage);
		ivDealImage.setPlaceHolderImage(R.drawable.dealplaceholder);
		ivDealImage.setPlaceHolderScaleType(ImageView.ScaleType.FIT_START);
		
		removeStatusBar();
	}
	
	/**
	 * Populates {@code R.layout.activity_detailsdeal} with {@link DealView} data.
	 *
	 * @param dView The bundled {@link DealView}
	 */
	private void populateDealInfo(DealView dView)
	{
		TextView txtTimeRemaining = (TextView)findViewById(R.id.txtBookmarksTip);
		String timeremaining=getResources().getString(R.string.deal_expired);
		// An expiry of -1 keeps the expired text; any other value is turned into a remaining-time
		// string.
		if(dView.getExpiryDate()!=-1)
			timeremaining=Configuration.getDealTimeRemaining(dView.getExpiryDate());
		txtTimeRemaining.setText(timeremaining);
		
		String mime="text/html";
		String encoding="utf-8";
		
		populateDealDescription(this.dView, mime, encoding);
		populateDealTerms(this.dView, mime, encoding);
		setDealImage(this.dView);
		
		TextView txtDealTitle = (TextView)findViewById(R.id.txtDealTitle);
		txtDealTitle.setText(dView.getTitle());
		
		TextView txtDealPrice = (TextView)findViewById(R.id.txtDealPrice);
		txtDealPrice.setText(dView.getPrice());
	} 
	
	private void populateDealDescription(DealView dView, String mime, String encoding)
	{
		WebView wView = (WebView)findViewById(R.id.webviewContent);
		// With a null base URL and history URL, the HTML string is loaded directly as the page
		// content.
		wView.loadDataWithBaseURL(null, this.dView.getDescription(), mime, encoding,null);
	}
	
	private void populateDealTerms(DealView dView, String mime, String encoding)
	{
		WebView wViewTerms = (WebView)findViewById(R.id.webviewTerms);
		wViewTerms.setBackgroundColor(Color.parseColor("#e5e5e5"));
		wViewTerms.loadDataWithBaseURL(null, this.dView.getTerms(), mime, encoding,null);
	}
	
	private void setDealImage(final DealView dView)
	{
		final FadeImageView ivDealImage = (FadeImageView)findViewById(R.id.ivDealImage);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// Target size in pixels from 85 by 130 dip, for example 127 by 195 at density 1.5
				// after truncation. It is passed to the bitmap fetch together with a week-long
				// cache type.
				int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
				int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
				final Bitmap b = DataAccess.getInstance().getBitmapFromURL(dView.getImgURL(), ImageCacheProvider.CacheType.WEEK, new Size(width, height),1);
				if(null !=b )
				{
					// Views may only be changed on the UI thread, so the bitmap is handed over
					// through the handler; a null bitmap posts nothing.
					DealDetails.this.handler.post(new Runnable()
					{
						public void run()
						{
							ivDealImage.changeImage(b);
						}
					});
				}
				
			}
		});
		t.start();
	}
	
	private void removeStatusBar()
	{
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.GONE);
		ScrollView sView = (ScrollView)findViewById(R.id.svDealDetails);
		ViewGroup.MarginLayoutParams lParams= (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		// The status bar is gone, so the scroll view's bottom gap shrinks to the 2 dip margin.
		lParams.bottomMargin=defaultBottomMargin;
		sView.setLayoutParams(lParams);
	}
}
