/*
 * Shows a grid of square thumbnails for the place passed in the "business" extra, and tapping one
 * opens PlaceImageGallery with that image and the place. Each cell first asks the in-memory bitmap
 * cache; on a miss, a DETAILS worker downloads the image and posts it back. A recycled cell may
 * have been rebound by then, so the result is applied only if the cell's tag is still the image
 * that was fetched. Nothing is set up unless the extra holds a place.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;

public class PlaceImages extends WhereLebActivity {

	/**
	 * Stays null when the intent has no "business" extra; initialize runs only when it is set, so
	 * the adapter always gets a place.
	 */
	private PlaceView place = null;
	private int defaultBottomMargin = 0;
	/**
	 * Each successful download appends its bitmap here and its cell to imageViews, so the two
	 * lists grow in step on the UI thread.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placeimages);

		showHeaderNone();
		getHeaderTitleView().setSelected(true);		
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			place = extras.getParcelable("business");
			if (place != null){
				TextView txtTitle = (TextView) findViewById(R.id.txtTitle);				
				StringBuilder builder = new StringBuilder(place.getTitle());
				builder.append(" in ");
				builder.append(place.getAddressRegion());
				txtTitle.setText(builder.toString());
				txtTitle.setSelected(true);
				
				initialize();
			}
		}		
	}	

	private void initialize(){
		GridView gridview = (GridView) findViewById(R.id.gViewThumbs);
		// 80dp in pixels: at density 2.0 this gives 160, used both as the cell size and as the
		// size requested from the cache and the download.
		final int xySize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
		gridview.setAdapter(new ImageAdapter(this, place, xySize));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) {
	        	// getView tags each cell with its PlaceUploadedImage, so the clicked view itself
	        	// says which image to open.
	        	PlaceUploadedImage placeImage = (PlaceUploadedImage)v.getTag();
	        	Intent gallery = new Intent(PlaceImages.this, PlaceImageGallery.class);
				Bundle args = new Bundle();
				args.putParcelable("selected", placeImage);
				args.putParcelable("business", place);
				gallery.putExtras(args);
				startActivity(gallery);
	        }
	    });
		// Must be set before removeStatusBar, which copies it into the grid's bottom margin.
		defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		removeStatusBar();
	}
	
	/**
	 * Hides the status bar and sets the grid's bottom margin to 2dp; the grid's layout params are
	 * assumed to be margin params.
	 */
	private void removeStatusBar(){
		findViewById(R.id.statusBar).setVisibility(View.GONE);
		
		GridView gvThumbs = (GridView) findViewById(R.id.gViewThumbs);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) gvThumbs.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		gvThumbs.setLayoutParams(lParams);		
	}
	
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	    private PlaceView place;
	    private int xySize = 0;

	    public ImageAdapter(Context c, PlaceView place, int xySize) {
	    	mContext = c;
	    	this.place = place;
	    	this.xySize = xySize;
	    }

	    public int getCount() {
	        // The count follows the place's image list directly, with no copy.
	        return this.place.getImages().size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {	        
	    	ImageView imageView;
	        // New cells get the square size once; recycled cells keep it.
	        if (convertView == null) {
	        	imageView = new ImageView(mContext);
	            imageView.setLayoutParams(new AbsListView.LayoutParams(this.xySize, this.xySize));
	        } else {
	                imageView = (ImageView) convertView;
	        }
	        
	        // Rebinding the tag on a recycled cell is what lets a late download see that the cell
	        // now shows another image.
	        imageView.setTag(this.place.getImages().get(position));
	        final ImageView thumb = imageView;
	        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	Bitmap bitmap = DataAccess.getInstance().getBitmapFromMemCache(((PlaceUploadedImage)thumb.getTag()).getDefaultImageURL(), new Size(this.xySize, this.xySize), 1);    	
			// Set even when the cache misses (null), so a recycled cell drops its old thumbnail
			// while the new one loads.
			thumb.setImageBitmap(bitmap);
			if (bitmap == null)
				DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
					@Override
					public void run(){
						// The tag is read when the worker runs, and this object is compared by
						// identity on the UI thread before the image is shown.
						final Object image = thumb.getTag();
						// The full URL is the host resource string followed by the image's
						// relative default URL, and the result is cached for two days.
						final Bitmap bitmap = DataAccess.getInstance().getBitmapFromURL(mContext.getResources().getString(R.string.host) + ((PlaceUploadedImage)image).getDefaultImageURL(), ImageCacheProvider.CacheType.TWODAYS, new Size(xySize, xySize), 1);
						
						if (bitmap != null){
							// The view and both lists are changed only on the UI thread, and the
							// view only while it still shows the image downloaded.
							handler.post(new Runnable() {
								@Override
								public void run(){
									imageViews.add(thumb);
									bitmaps.add(bitmap);
									if (thumb.getTag() == image)
										thumb.setImageBitmap(bitmap);								
								}
							});
						}						
					}
				}, ThreadManager.WorkerType.DETAILS);
	        return thumb;
	    }
	}

	/**
	 * Nothing is saved or restored; the place is read from the intent again in onCreate.
	 */
	@Override
	protected void saveInstanceState(Bundle outState) {		
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {		
	}	
}
