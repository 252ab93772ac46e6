/*
 * Models one entry of an activity feed, either a review or rating of a place or a photo upload,
 * and fills a list row with it. An entry is built from a server JSON object, or rebuilt from a
 * Parcel in the same field order that writeToParcel writes. Several photo-upload entries for one
 * place can be merged with combine, which keeps the newest timestamp and gathers their photo URLs.
 * populateView binds the row's text and images and may return a fetcher for an image that is not
 * yet in the memory cache.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.lib.Size;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Parcelable so entries can be passed between Android components. The two pixel sizes are derived
 * from display metrics, are not written to the parcel, and are recomputed in both building
 * constructors.
 */
public class FeedView extends ItemView implements Parcelable {
	/**
	 * Stays -1 unless setFeedID is called or a parcelled value is read back; the JSON constructor
	 * does not set it.
	 */
	private int feedID = -1;
	/**
	 * The parcel stores the ordinal, so reordering these constants changes how already written
	 * parcels are read back.
	 */
	public enum FEEDTYPE { REVIEW, UPLOADPHOTO, NONE };
	private FEEDTYPE feedType = FEEDTYPE.NONE;
	private String content = null;
	private String dateCreated = null;
	private String timeCreated = null;
	/**
	 * Milliseconds since the epoch, used both for ordering in combine and for formatting the date
	 * and time strings.
	 */
	private long date = 0;

    private Size picSize = null; //used for picture of places in review posts (important because it needs ot be scaled for different devices)

    private Size uploadedPicSize = null; //used for uploaded photos at the bottom of the feed list
    private String uploadedPhotoThumb = null; //only one photo is referenced when the user uploads a photo
    private String uploadedPhotoFull = null; //only one photo is referenced when the user uploads a photo

    /**
     * Filled by the JSON constructor with at most one URL and grown by combine; populateView shows
     * thumbnails from here only when it holds more than one entry.
     */
    private ArrayList<String> uploadedPhotoThumbs = new ArrayList<String>(); //thumbs of the photo feeds collated together, the first three are shown
    private ArrayList<String> uploadedPhotoFulls = new ArrayList<String>(); //full photos of the photo feeds collated together

    private PlaceView place = null;

    public FeedView() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, after the superclass's part;
     * changing one side without the other corrupts every later field.
     */
    public FeedView(Parcel parcel) {
        super(parcel);
        feedID = parcel.readInt();
        content = parcel.readString();
        dateCreated = parcel.readString();
        timeCreated = parcel.readString();
        // Indexes the enum by the stored ordinal, so a value outside its range throws.
        feedType = FEEDTYPE.values()[parcel.readInt()];
        place = parcel.readParcelable(PlaceView.class.getClassLoader());
        uploadedPhotoFull = parcel.readString();
        uploadedPhotoThumb = parcel.readString();
        date = parcel.readLong();
        // readList appends to the lists created by the field initialisers, so they start empty
        // here.
        parcel.readList(uploadedPhotoFulls, String.class.getClassLoader());
        parcel.readList(uploadedPhotoThumbs, String.class.getClassLoader());

        // 45 dp becomes pixels by multiplying by the screen density and then truncating; at a
        // density of 2.0 that gives 90 px, and 100 dp below gives 200 px.
        int PIC_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, Configuration.getAppContext().getResources().getDisplayMetrics());
        int PIC_WIDTH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, Configuration.getAppContext().getResources().getDisplayMetrics());
        picSize = new Size(PIC_WIDTH,PIC_HEIGHT);

        PIC_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
        PIC_WIDTH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
        uploadedPicSize = new Size(PIC_WIDTH,PIC_HEIGHT);
    }

	/**
	 * Needs the place id, the place name and date2; a missing one makes getInt, getString or
	 * getLong throw, and the constructor passes that on.
	 */
	public FeedView(JSONObject jsonObject, FEEDTYPE feedType) throws Exception {
        int PIC_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, Configuration.getAppContext().getResources().getDisplayMetrics());
        int PIC_WIDTH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, Configuration.getAppContext().getResources().getDisplayMetrics());
        picSize = new Size(PIC_WIDTH,PIC_HEIGHT);

        PIC_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
        PIC_WIDTH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
        uploadedPicSize = new Size(PIC_WIDTH,PIC_HEIGHT);

        int placeID = jsonObject.getInt("placeid");
        String catName = null;
        // org.json returns the text "null" for a JSON null, so that text is treated as no category
        // rather than a real name. The address check below works the same way.
        if(jsonObject.has("catname") && jsonObject.getString("catname").compareTo("null") != 0  ) catName = jsonObject.getString("catname");
        String placeName = jsonObject.getString("placename");
        String address = null;
        if(jsonObject.has("address") && jsonObject.getString("address").compareTo("null") != 0  ) address = jsonObject.getString("address");

        String picURL = null;
        try {
            if(jsonObject.has("placeimage")) {
                // An empty image path becomes null, which makes populateView hide the place
                // picture; any other path is joined to the host name.
                if(jsonObject.getString("placeimage").length() == 0 )
                    picURL = null;
                else
                    picURL = Configuration.HOSTNAME + jsonObject.getString("placeimage");
            }
        } catch (Exception e) { }
        // The place gets zero coordinates because only its name, address, image and category come
        // with a feed entry.
        place = new PlaceView(placeID, placeName, address, picURL, 0f, 0f, catName);

        //photo uploads use the placeid, so uploads for the same place can be collated
        if(feedType == FEEDTYPE.REVIEW) itemID = jsonObject.getInt("reviewid"); else itemID = jsonObject.getInt("placeid");

        this.feedType = feedType;

        // Text is trimmed before the conversion, so content made only of whitespace ends up empty
        // and the entry is titled as a rating below.
        try { if(jsonObject.has("content")) content = Configuration.toArabicIfNeeded(jsonObject.getString("content").trim()); } catch (Exception e2) { } //this is for photo uploading live feeds, this will be empty

        // The place name is read again here and then given a prefix, chosen by feed type and, for
        // reviews, by whether any text was written.
        title = jsonObject.getString("placename");//title starts off as being the business name for the post
        if(this.feedType == FEEDTYPE.REVIEW) { //setting up the review string here
            if(content == null || content.length() <= 0)
                title = Configuration.getAppContext().getResources().getString(R.string.aboutme_ratingfeed)+" "+title;
            else
                title = Configuration.getAppContext().getResources().getString(R.string.aboutme_reviewfeed)+" "+title;
        } else
            title = Configuration.getAppContext().getResources().getString(R.string.aboutme_uploadphotofeed)+" "+title;

        // starRating is given to the rating ImageView as a resource id in populateView, so the
        // stored value is used directly as that id.
        if(jsonObject.has("rating")) starRating = jsonObject.getInt("rating");

        // Each photo URL is set only when the field is present and not empty, so an entry can hold
        // a thumbnail without a full photo or the other way round.
        if(jsonObject.has("fullphoto") && jsonObject.getString("fullphoto").length() > 0) {
            uploadedPhotoFull = Configuration.HOSTNAME + jsonObject.getString("fullphoto");
            uploadedPhotoFulls.add(uploadedPhotoFull);
        }
        if(jsonObject.has("photo") && jsonObject.getString("photo").length() > 0) {
            uploadedPhotoThumb = Configuration.HOSTNAME + jsonObject.getString("photo");
            uploadedPhotoThumbs.add(uploadedPhotoThumb);

            imgURL = uploadedPhotoThumb;//## - RIGHT HERE WE ALSO SET THE PICTURE FOR PHOTO UPLOAD POSTS
        }

	    // date2 is in seconds and is scaled to milliseconds for java.util.Date; for example 60
	    // becomes 60000.
	    date = jsonObject.getLong("date2");
        date *= 1000;
		// Both formatters use English month names and the device's default time zone, giving text
		// such as a short month, day and year, and a 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		dateCreated = sdf.format(new Date(date));
		timeCreated = sdf2.format(new Date(date));
	}

    /**
     * Merges another upload entry into this one. If this entry has date 1000 and the other has
     * 2000, this entry takes date 2000 and that entry's time strings, and the other's URLs go to
     * index 0; otherwise they are appended at the end. Only the list fields change, while the
     * single uploadedPhotoThumb and uploadedPhotoFull stay as they were.
     */
    public void combine(FeedView feedView) {
        if(date < feedView.getDate()) {//the latest newest date is set for the feed, so it appears in the right place in the table view
            date = feedView.getDate();
            dateCreated = feedView.getDateCreated();
            timeCreated = feedView.getTimeCreated();

            uploadedPhotoFulls.add(0, feedView.getUploadedPhotoFull()); //get as much full images as we have, for the feedview
            uploadedPhotoThumbs.add(0, feedView.getUploadedPhotoThumb()); //get the thumb for the feedview
        } else {
            uploadedPhotoFulls.add( feedView.getUploadedPhotoFull()); //get as much full images as we have, for the feedview
            uploadedPhotoThumbs.add( feedView.getUploadedPhotoThumb()); //get as much thumbs as we have, for the feedview
        }
        // The new title drops any region suffix added earlier, so populateView adds it again the
        // next time it runs.
        title = Configuration.getAppContext().getResources().getString(R.string.aboutme_uploadphotosfeed)+" "+place.getTitle();//we also need to change the title text
    }

	public int getFeedID() { return feedID; }
	public void setFeedID(int feedID) { this.feedID = feedID; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = Configuration.toArabicIfNeeded(content); }
    public void setRating(int rating) { this.starRating = rating; }
	public String getDateCreated() { return dateCreated; }
	public void setDateCreated(String dateCreated) { this.dateCreated = dateCreated; }
	public String getTimeCreated() { return timeCreated; }
	public void setTimeCreated(String timeCreated) { this.timeCreated = timeCreated; }
    public long getDate() { return date; }

    public FEEDTYPE getFeedType() { return feedType; }

    public String getUploadedPhotoThumb() { return uploadedPhotoThumb; }
    public ArrayList<String> getUploadedPhotoThumbs() { return uploadedPhotoThumbs; }
    public ArrayList<String> getUploadedPhotoFulls() { return uploadedPhotoFulls; }
    public void setUploadedPhotoThumb(String uploadedPhotoThumb) { this.uploadedPhotoThumb = uploadedPhotoThumb; }
    public String getUploadedPhotoFull() { return uploadedPhotoFull; }
    public void setUploadedPhotoFull(String uploadedPhotoFull) { this.uploadedPhotoFull = uploadedPhotoFull; }
    public PlaceView getPlace() { return place; }

	/**
	 * Binds this entry to a row that may have been used before, so each branch sets the visibility
	 * and layout of every widget it depends on. It returns a fetcher only when one image is
	 * missing from the memory cache, and otherwise returns null.
	 */
	@Override
	public ItemView.ImageFetcher populateView(View v) {
		// The tag identifies which entry the row currently shows; the background loader below
		// checks it before changing a picture.
		v.setTag(this);

		TextView txtPlaceName = (TextView) v.findViewById(R.id.txtPlaceName);
		TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
        TextView txtMorePics = (TextView) v.findViewById(R.id.txtMorePics);
		FadeImageView ivBusinessImage = (FadeImageView) v.findViewById(R.id.ivBusinessImage);
		FadeImageView ivUploadedPic = (FadeImageView) v.findViewById(R.id.ivUploadedPic);
        FadeImageView ivUploadedPic1 = (FadeImageView) v.findViewById(R.id.ivUploadedPic1);
        FadeImageView ivUploadedPic2 = (FadeImageView) v.findViewById(R.id.ivUploadedPic2);
        LinearLayout llPics = (LinearLayout) v.findViewById(R.id.llPics);
        ImageView ivRating = (ImageView) v.findViewById(R.id.ivRating);
		TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) txtContent.setEllipsize(null);
		LinearLayout llBusinessImage = (LinearLayout) v.findViewById(R.id.llBusinessImage);

		txtDate.setText(getDateCreated() + " @ " + getTimeCreated());
		String posttitle = "";
		// The region suffix is added only when the place has an address, and only once, so
		// drawing the entry again does not repeat it.
		if(place.getAddress() != null ) posttitle = " in " + place.getAddressRegion();
		// When the place has no address the suffix is empty, and every string ends with an empty
		// string, so the title stays the same.
		if(!title.endsWith(posttitle)) title = title + posttitle;
		txtTitle.setText(getTitle());
		txtPlaceName.setText(place.getTitle());
		ImageFetcher placeImageFetcher = null;

		if(feedType == FEEDTYPE.REVIEW) {
            txtMorePics.setVisibility(View.GONE);
            llPics.setVisibility(View.GONE);
			llBusinessImage.setVisibility(View.VISIBLE);
            ivRating.setVisibility(View.VISIBLE);
            ivRating.setImageResource(getStarRating());

            // Reviews allow up to 30 lines of text; photo entries hide the text view instead.
            txtContent.setMaxLines(30);

			// With text, the date is moved below the text; with no text, the text view is hidden
			// and cleared so a reused row shows nothing from an earlier entry.
			if(getContent() != null && getContent().length() > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txtDate.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, txtContent.getId());
                txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(getContent());
			} else {
                txtContent.setVisibility(View.GONE);
				txtContent.setText("");
			}

            ivBusinessImage.setImageScaleType(ImageView.ScaleType.FIT_START);
            ivBusinessImage.setNoPlaceHolderImage();
            ivBusinessImage.setImageAdjustableSize(picSize.getWidth(), picSize.getHeight());
            // With a cached bitmap the image is shown straight away; otherwise the view is reset
            // to empty and the place's own fetcher is returned for the caller to run.
            if(place.getImgURL() != null) {
                ivBusinessImage.setVisibility(View.VISIBLE);
                Bitmap bitmap = DataAccess.getInstance().getBitmapFromMemCache(place.getImgURL(), picSize, 1);
                ivBusinessImage.resetImage(bitmap);
                if(bitmap == null) placeImageFetcher = place.new ImageFetcher(ivBusinessImage, txtPlaceName, picSize.getWidth(), picSize.getHeight()); //normally the feed fetcher would do this, but since we have a separate fetcher here
            } else ivBusinessImage.setVisibility(View.GONE);
		} else { //photo upload view
            llBusinessImage.setVisibility(View.GONE);
            ivRating.setVisibility(View.GONE);
            txtContent.setVisibility(View.GONE);
            llPics.setVisibility(View.VISIBLE);

            // For uploads the date is placed below the photo strip.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txtDate.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, llPics.getId());

            // Several thumbnails give a strip of up to three. With 2, the third view is hidden,
            // the "more" label is kept invisible and the strip wraps its content. With 3, all
            // three views show and the label stays invisible. With 4 or more, the label appears
            // and only the first three are drawn.
            if(getUploadedPhotoThumbs() != null && getUploadedPhotoThumbs().size() > 1) {
                //increase the width of this so that we can have 3x images, also if there are more than three images, then we will have to show how many there are
                if(getUploadedPhotoThumbs().size() < 3) {
                    ivUploadedPic2.setVisibility(View.GONE);
                    txtMorePics.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams layoutParamsPics = (RelativeLayout.LayoutParams) llPics.getLayoutParams();
                    layoutParamsPics.addRule(RelativeLayout.LEFT_OF, -1);
                    layoutParamsPics.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                } else if(getUploadedPhotoThumbs().size() > 3) {
                    txtMorePics.setVisibility(View.VISIBLE);
                } else { //exactly three
                    txtMorePics.setVisibility(View.INVISIBLE);
                }
                // For example, 5 thumbnails give 3, and the loop fills the three image views in
                // order.
                int picsCount = Math.min(3, getUploadedPhotoThumbs().size());
                for(int i = 0; i < picsCount; i++) {
                    FadeImageView ivSelected;
                    if(i == 0) ivSelected = ivUploadedPic;
                    else if(i == 1) ivSelected = ivUploadedPic1;
                    else ivSelected = ivUploadedPic2;

                    ivSelected.setVisibility(View.VISIBLE);
                    ivSelected.setNoPlaceHolderImage();

                    ivSelected.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    String url = getUploadedPhotoThumbs().get(i);
                    // Each thumbnail looks in the memory cache first; a miss shows an empty view
                    // and starts its own worker instead of returning a fetcher, because one row
                    // can need up to three loads.
                    Bitmap bitmap = DataAccess.getInstance().getBitmapFromMemCache(url, uploadedPicSize, 1);
                    ivSelected.resetImage(bitmap);
                    if(bitmap == null) {
                        DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {

                            @Override
                            public void run() {
                                // Runs off the calling thread, loading the image from its URL with
                                // the WEEK cache type, and then posts the result to the app
                                // handler to change the view.
                                Bitmap b = DataAccess.getInstance().getBitmapFromURL(url, ImageCacheProvider.CacheType.WEEK, uploadedPicSize, 1);
                                if (b != null) {
                                    Configuration.getAppHandler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Skipped if the row now shows another entry
                                            if (v.getTag() == FeedView.this)
                                                ivSelected.changeImage(b);
                                        }

                                    });
                                }
                            }

                        }, ThreadManager.WorkerType.DISPLAYLIST);
                    }
                }
            } else { //along with reducing the width, make the starting point the picture as well
                // With one or no thumbnails in the list, the strip is narrowed to its content and
                // only the first view is used, showing the single uploadedPhotoThumb.
                RelativeLayout.LayoutParams layoutParamsPics = (RelativeLayout.LayoutParams) llPics.getLayoutParams();
                layoutParamsPics.addRule(RelativeLayout.LEFT_OF, -1);
                layoutParamsPics.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

                txtMorePics.setVisibility(View.INVISIBLE);
                ivUploadedPic1.setVisibility(View.GONE);
                ivUploadedPic2.setVisibility(View.GONE);

                ivUploadedPic.setNoPlaceHolderImage();
                ivUploadedPic.setImageScaleType(ImageView.ScaleType.FIT_START);
                ivUploadedPic.setImageAdjustableSize(uploadedPicSize.getWidth(), uploadedPicSize.getHeight());
                // INVISIBLE rather than GONE keeps the space of the missing picture in the layout.
                // A cache miss returns a fetcher for the caller, as in the review branch.
                if(getUploadedPhotoThumb() != null) {
                    ivUploadedPic.setVisibility(View.VISIBLE);
                    Bitmap bitmap = DataAccess.getInstance().getBitmapFromMemCache(getUploadedPhotoThumb(), uploadedPicSize, 1);
                    ivUploadedPic.resetImage(bitmap);
                    if(bitmap == null)
                        placeImageFetcher = new ImageFetcher(ivUploadedPic, txtTitle, uploadedPicSize.getWidth(), uploadedPicSize.getHeight()); //normally the feed fetcher would do this, but since we have a separate fetcher here
                } else ivUploadedPic.setVisibility(View.INVISIBLE);
            }
        }

		// Null when the picture came from the cache, when there was no image, or when background
		// workers were used for the thumbnail strip.
		return placeImageFetcher;
	}


    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(feedID);
        dest.writeString(content);
        dest.writeString(dateCreated);
        dest.writeString(timeCreated);
        dest.writeInt(feedType.ordinal());
        dest.writeParcelable(place, flags);
        dest.writeString(uploadedPhotoFull);
        dest.writeString(uploadedPhotoThumb);
        dest.writeLong(date);
        dest.writeList(uploadedPhotoFulls);
        dest.writeList(uploadedPhotoThumbs);
    }

    /**
     * Android uses this to rebuild entries from a Parcel, through the Parcel constructor.
     */
    public static final Creator<FeedView> CREATOR = new Creator<FeedView>() {
        @Override
        public FeedView createFromParcel(Parcel parcel) { return new FeedView(parcel); }
        @Override
        public FeedView[] newArray(int size) { return new FeedView[size]; }
    };
}
