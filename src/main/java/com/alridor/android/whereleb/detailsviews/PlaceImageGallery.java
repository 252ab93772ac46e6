/*
 * Shows full-size place images in a swipeable pager. It starts in one of two ways: with a
 * "business" PlaceView whose uploaded images supply the URLs, or with a "selected" image plus an
 * "images" URL list, a "title" and a "place" that the go-to-place menu item opens. The pager opens
 * on the page whose URL matches the selected image, and PlaceImagesViewPagerAdapter fills six
 * pre-inflated views from the memory cache or from a priority worker that posts the bitmap back
 * through the handler. finish clears the memory cache.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.ImageViewPager;
import com.alridor.android.whereleb.views.PlaceView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

/**
 * Activity to render a gallery of place images
 * 
 */
public class PlaceImageGallery extends WhereLebActivity {

	/**
	 * Non-null when launched with a "business" place; a shown image then leaves the header plain,
	 * while in URL-list mode it shows the share header.
	 */
	private PlaceView bView = null;
	private PlaceUploadedImage selectedImage = null;
	private int width = 0;
	private int height = 0;
	/**
	 * The image view most recently filled by the adapter; an async load updates the header only if
	 * its view is still this one.
	 */
	private ImageView currentImageView = null;

	// region WhereLebActivity

	@Override
	protected void saveInstanceState(Bundle state) {
	}

	@Override
	protected void restoreInstanceState(Bundle state) {
	}

	// endregion

	// region OnCreate and Finish

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placeimagegallery);

		// set header
		showHeaderNone();

		// intent to display details
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {

			TextView txtTitle = getHeaderTitleView();

			// Business mode: URLs come from the place's uploaded images, and the title joins title
			// and region, e.g. "Cafe" and "Downtown" give "Cafe in Downtown".
			bView = extras.getParcelable("business");
			if (bView != null) {
				selectedImage = extras.getParcelable("selected");

				// set title to address
				StringBuilder builder = new StringBuilder(bView.getTitle());
				builder.append(" in ");
				builder.append(bView.getAddressRegion());
				txtTitle.setText(builder.toString());

				// initialize gallery
				initialize();

			} else {
				// URL-list mode needs a selected image; without one nothing is set up.
				selectedImage = extras.getParcelable("selected");

				if (selectedImage != null) {
					final PlaceView pView = extras.getParcelable("place");

					// get gallery data
					ArrayList<String> fullImages = extras.getStringArrayList("images");
					String title = extras.getString("title");
					txtTitle.setText(title);

					// initialize gallery
					if (fullImages != null) {
						initialize(fullImages);
					}

					showHeaderShare();
					// The go-to-place item opens PlaceDetails for the "place" parcel, marked with
					// ref "usergallery".
					TextView txtGoToBusiness = (TextView) findViewById(R.id.txtGoToPlace);
					txtGoToBusiness.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
							rlMenu.setVisibility(View.GONE);
							Bundle b = new Bundle();
							b.putParcelable("business", pView);
							Intent i = new Intent(getApplicationContext(), PlaceDetails.class);
							b.putString("ref", "usergallery");
							i.putExtras(b);
							startActivity(i);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears memory data when activity ends
	 */
	@Override
	public void finish() {
		// Memory-cached bitmaps are dropped before the activity ends, so leaving the gallery frees
		// the full-size images.
		DataAccess.getInstance().deleteMemCache();
		super.finish();
	}

	// endregion

	// region Initialize

	/**
	 * Method to initialize viewpager
	 */
	private void initialize(ArrayList<String> images) {

		// set up the viewpager
		ImageViewPager viewPager = (ImageViewPager) this.findViewById(R.id.viewpager);

		// get view width and height
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Screen size in pixels becomes the target size for every bitmap the adapter fetches.
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		height = outMetrics.heightPixels;
		width = outMetrics.widthPixels;

		if (images != null && images.size() > 0) {

			// Start page is the first URL equal to the selected image's full URL; with no match
			// the pager starts at 0. E.g. [a, b, c] with b selected gives 1.
			int position = 0;
			int i = 0;
			for (String placeImage : images) {
				if (placeImage.compareTo(selectedImage.getFullImageURL()) == 0) {
					position = i;
					break;
				}

				i++;
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ArrayList<View> views = new ArrayList<View>();

			// Six page views are inflated once and shared by all pages, so the number of views
			// does not grow with the number of images.
			View v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);

			PlaceImagesViewPagerAdapter adapter = new PlaceImagesViewPagerAdapter(views, images);
			viewPager.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			viewPager.setCurrentItem(position);
		}

		// select the title so it can scroll
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setSelected(true);
	}

	/**
	 * Method to initialize viewpager
	 */
	private void initialize() {

		// set up the viewpager
		ImageViewPager viewPager = (ImageViewPager) this.findViewById(R.id.viewpager);

		// get view width and height
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		height = outMetrics.heightPixels;
		width = outMetrics.widthPixels;

		ArrayList<PlaceUploadedImage> images = bView.getImages();
		if (images != null && images.size() > 0) {

			ArrayList<String> items = new ArrayList<String>();
			// Unlike the URL-list variant this loop does not stop on a match, so with duplicate
			// URLs the last match becomes the start page, and every URL is still copied into
			// items.
			int position = 0;
			int i = 0;
			for (PlaceUploadedImage placeImage : images) {
				if (placeImage.getFullImageURL().compareTo(selectedImage.getFullImageURL()) == 0) {
					position = i;
				}

				items.add(placeImage.getFullImageURL());

				i++;
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ArrayList<View> views = new ArrayList<View>();

			View v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);
			v = inflater.inflate(R.layout.view_bigimage, null, true);
			views.add(v);

			PlaceImagesViewPagerAdapter adapter = new PlaceImagesViewPagerAdapter(views, items);
			viewPager.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			viewPager.setCurrentItem(position);
		}

		// select the title so it can scroll
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setSelected(true);
	}

	// endregion

	// region Places Image Adapter

	/**
	 * image viewpager adapter - shows 0 -> n photos on a view pager
	 * 
	 */
	class PlaceImagesViewPagerAdapter extends PagerAdapter {

		// image source
		private ArrayList<String> imageURLs = null;

		// view to be displayed
		private ArrayList<View> views;

		/**
		 * Constructor
		 * 
		 */
		public PlaceImagesViewPagerAdapter(ArrayList<View> list, ArrayList<String> imageURLs) {
			this.imageURLs = imageURLs;
			views = list;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Page count follows the URL list, not the six recycled views.
			return imageURLs.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// reuse one of the pre-inflated views
			int index = position % views.size();
			View v = views.get(index);
			fillView(v, position);
			((ViewPager) container).addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no pager state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Method to load up the UI
		 */
		private void fillView(View v, final int position) {

			final String url = imageURLs.get(position);

			final ImageView imageView = (ImageView) v.findViewById(R.id.ivBigImage);
			// The memory cache is tried first, so a revisited page shows at once without starting
			// a worker.
			final Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(url, new Size(width, height), 2);
			// The tag records which URL this view now shows; the async load compares against it
			// before setting its bitmap.
			imageView.setTag(url);
			((ImageViewTouch) imageView).setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
			currentImageView = imageView;

			if (b != null) {
				imageView.setImageBitmap(b);

				if (currentImageView.getTag().toString().compareTo(imageView.getTag().toString()) == 0) {
					if (bView == null) {
						showHeaderShare();
					} else {
						showHeaderNone();
					}
				}

			} else {
				imageView.setImageResource(R.drawable.imageplaceholder);
				// Until the download finishes, a placeholder shows and the header shows progress.
				showHeaderProgress();

				DataAccess.getInstance().getThreadManager().addPriorityWorker(new Runnable() {
					@Override
					public void run() {
						String imageURL = url;
						// URLs lacking the configured host name are treated as relative and
						// prefixed, e.g. "/img/a.jpg" becomes HOSTNAME + "/img/a.jpg".
						if (!url.contains(Configuration.HOSTNAME)) {
							imageURL = new StringBuilder(Configuration.HOSTNAME).append(url).toString();
						}
						final Bitmap image = DataAccess.getInstance().getBitmapFromURL(imageURL, ImageCacheProvider.CacheType.TWOWEEKS, new Size(width, height), 2);

						// Back on the UI thread. A failed download leaves the placeholder and
						// progress header in place, and a view refilled for another page since
						// keeps that page's image.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (image != null && url.equals(imageView.getTag())) {
									imageView.setImageBitmap(image);

									// The adapter may have filled other views since the request,
									// so the header changes only when this view is still the most
									// recently filled one.
									if (currentImageView.getTag().toString().compareTo(imageView.getTag().toString()) == 0) {
										if (bView == null) {
											showHeaderShare();
										} else {
											showHeaderNone();
										}
									}
								}
							}
						});
					}
				}, ThreadManager.WorkerType.DISPLAYLIST);
			}
		}
	}

	// endregion

}
