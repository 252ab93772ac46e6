/*
 * Holds one listing's core data (id, title, image URL, rating, review count, description, web
 * site) and optional ad data, built from explicit values, a Parcel or a JSON object. setAdInfo
 * marks the item as an ad and fills the ad fields; populateAdView then binds them to a view. When
 * the ad image is not in the memory cache, populateAdView returns an ImageFetcher for the caller
 * to run, and that fetcher posts the image change through the app handler. Parcels and
 * toJSONObject carry only the core fields, so ad data does not survive either round trip.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.lib.Size;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemView implements Parcelable {
    /**
     * Loads the ad image if isAd is set and the item image otherwise, at the given pixel size. It
     * swaps the image in only while the title TextView still shows this item's title, so a bitmap
     * that arrives after that view shows a different title is dropped.
     */
    public class ImageFetcher implements Runnable  {
        private TextView txtTitle = null;
        private FadeImageView fImageView = null;
        private int imageWidth = 0, imageHeight = 0;

        public ImageFetcher(FadeImageView fImageView, TextView txtTitle,int imageWidth,int imageHeight) {
            this.fImageView = fImageView;
            this.txtTitle = txtTitle;
            this.imageHeight = imageHeight;
            this.imageWidth = imageWidth;
        }

        public void run()
        {
            // Runs when there is an item image URL, or an ad image URL on an item marked as an ad.
            if (getImgURL() != null || ((getAdImgURL() != null) && getIsAd()))
            {
                Size size = null;

                // If either dimension is 0, size stays null and no target size is passed.
                if ((imageHeight!=0) && (imageWidth!=0)) {
                    size = new Size(imageWidth,imageHeight);
                }

                String url, s ;

                if (isAd) {
                    url = getAdImgURL();
                } else {
                    url = getImgURL();
                }

                if (Configuration.metrics.densityDpi != DisplayMetrics.DENSITY_LOW) {
                    // outside ldpi, load from the thumbs folder instead of bbthumbs
                    url = url.replace("bbthumbs", "thumbs");
                }

                if (isAd) {
                    s = getAdTitle();
                } else {
                    s = getTitle();
                }

                Bitmap b = DataAccess.getInstance().getBitmapFromURL(url, ImageCacheProvider.CacheType.WEEK, size,1);

                if (b != null) {
                    // A null title shows as empty text, so it is compared as "".
                    final String titleText = s != null ? s : "";
                    // The view change is posted through the app handler rather than made on the
                    // thread that runs this fetcher.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            if ((txtTitle.getText().toString().compareTo(titleText) == 0) && (b != null)) {
                                fImageView.changeImage(b);
                            }
                        }
                    };
                    // With no app handler the loaded bitmap is simply not shown.
                    if (Configuration.getAppHandler() != null)
                        Configuration.getAppHandler().post(runnable);
                }
            }
        }
    }

    /**
     * setAdInfo picks the type from which JSON keys are present, and NONE remains for items that
     * are not ads.
     */
    public enum AdType
    {
        INSIDEWEB, WEB, RICH, ITEM, MOVIE, EVENT, NONE
    }

    protected String title = null;
    protected String imgURL = null;
    protected int itemID = 0;
    protected int starRating = 0;
    protected ArrayList<ReviewView> reviews = null;
    protected int totalRatings = 0;
    protected String whereLebURL = "www.listings.example";
    protected String description = null;
    protected String webSite = null;

    protected boolean isAd = false;
    protected Size adPicSize = null;

    protected AdType adType = AdType.NONE;
    /**
     * Opaque white doubles as the "no colour set" value; populateAdView repaints the ad background
     * only when the colour differs from it.
     */
    protected int adBgColor = 0xFFFFFFFF;
    protected String adImgURL = null;
    protected String adTitle = null;
    protected String adSubTitle = null;
    protected String adSponsor = null;
    protected String adWebLink = null;
    /**
     * Stays -1 unless "linkitem" or "itemid" parses as an int.
     */
    protected int adLinkItem = -1;
    protected ItemView adItemView = null;

    /**
     * Converts 60 by 120 dp to pixels with the app's display metrics, e.g. at density 2.0 this
     * gives 120 by 240 px. Configuration.getAppContext() must be set before any ItemView is built,
     * since every constructor passes through here.
     */
    public ItemView() {
        int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, Configuration.getAppContext().getResources().getDisplayMetrics());
        int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                120, Configuration.getAppContext().getResources().getDisplayMetrics());
        adPicSize = new Size(imageWidth,imageHeight);
    }

    public ItemView(int itemID, String title, String imgURL) {
        this();

        this.title = title;
        this.imgURL = imgURL;
        this.itemID = itemID;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     * Reviews and all ad fields are not in the parcel and come back as defaults (isAd false,
     * adType NONE).
     */
    public ItemView(Parcel parcel) {
        this();

        itemID = parcel.readInt();
        title = parcel.readString();
        imgURL  = parcel.readString();
        starRating = parcel.readInt();
        totalRatings = parcel.readInt();
        whereLebURL = parcel.readString();
        description = parcel.readString();
        webSite = parcel.readString();
    }

    /**
     * Calls this() like the other constructors, so adPicSize is set for an ad image.
     * "Label" and one of "ID" or "id" are required; if they are missing, a JSONException
     * propagates.
     */
    public ItemView(JSONObject myPlace) throws Exception {
        this();

        // "ID" takes precedence when both spellings are present.
        if (myPlace.has("ID"))
            itemID = myPlace.getInt("ID");
        else
            itemID = myPlace.getInt("id");

        title = myPlace.getString("Label");

        try {
            // An empty "picurl" leaves imgURL null; otherwise HOSTNAME is prefixed, e.g.
            // "/img/a.jpg" becomes HOSTNAME + "/img/a.jpg". Any error is swallowed and imgURL
            // stays null.
            if (myPlace.has("picurl"))
                imgURL = myPlace.getString("picurl").length() != 0
                        ? Configuration.HOSTNAME + myPlace.getString("picurl") : null;
        }
        catch (Exception e)  {   }
        try {
            if (myPlace.has("description")) {
                // The literal text "null" and the empty string both count as no description.
                if ((myPlace.getString("description").compareTo("null") != 0) && (myPlace.getString("description").length() > 0)) {
                    description = myPlace.getString("description");
                }
            }
        } catch(Exception e) {  }
        // These reads are outside any try, so a non-numeric value throws out of the constructor.
        if (myPlace.has("totalreviews"))
            totalRatings = myPlace.getInt("totalreviews");
        if (myPlace.has("averagerating"))
            starRating = myPlace.getInt("averagerating");
    }

    /**
     * Later blocks overwrite earlier ones, so adType ends as MOVIE over EVENT over ITEM over the
     * link types, and adItemView likewise keeps the last one built. Each parse failure is
     * swallowed and leaves the previous value.
     */
    protected void setAdInfo(JSONObject item) {
        isAd = true;
        try {
            if (item.has("title"))
                adTitle = Configuration.toArabicIfNeeded(item.getString("title"));

            if (item.has("subtitle")) {
                adSubTitle = Configuration.toArabicIfNeeded(item.getString("subtitle"));
            }
        } catch (Exception e) {  }

        if (item.has("link")) {
            // Only the presence of "richad" or "intern" is tested, not their values; RICH wins
            // over INSIDEWEB, which wins over WEB.
            if (item.has("richad"))
            {
                try {
                    adType = AdType.RICH;
                    adWebLink = item.getString("link");
                } catch (Exception e) {  }
            }
            else if (item.has("intern"))
            {
                try {
                    adType = AdType.INSIDEWEB;
                    adWebLink = item.getString("link");
                } catch (Exception e) {  }
            }
            else {
                try {
                    adType = AdType.WEB;
                    adWebLink = item.getString("link");
                } catch (Exception e) {  }
            }
        }

        if (item.has("linkitem") || item.has("itemid"))
        {
            adType = AdType.ITEM;
            // "linkitem" is preferred over "itemid".
            if (item.has("linkitem")) {
                try {
                    adLinkItem = item.getInt("linkitem");
                } catch (Exception e) {  }
            }
            else if (item.has("itemid")){
                try {
                    adLinkItem = item.getInt("itemid");
                } catch (Exception e) {  }
            }

            PlaceView pView = null;

            if (item.has("placeinformation"))
            {
                try {
                    JSONObject placeItem = item.getJSONObject("placeinformation");
                    pView = new PlaceView(placeItem, false, null);
                } catch (Exception e) {  }
            }
            // If "placeinformation" is absent or fails to parse, a bare PlaceView is built from
            // adLinkItem, which is still -1 if the id did not parse.
            if (pView == null) {
                pView = new PlaceView(adLinkItem, null, null, null, 0f, 0f, null);
            }
            adItemView = pView;
        }

        if (item.has("eventinformation")) {
            adType = AdType.EVENT;
            try {
                // The event data is read as a string and parsed into a new JSONObject; a parse
                // failure leaves adType EVENT with adItemView unchanged.
                JSONObject event =  new JSONObject(item.getString("eventinformation"));

                // events with a key carry their data in a caret-separated key
                if (event.has("key")) {
                    String rawKey = event.getString("key");
                    // The caret is escaped because split takes a regex, e.g. "a^b^c" yields ["a",
                    // "b", "c"].
                    String[] placeObject = rawKey.split("\\^");
                    EventView eventView = new EventView(placeObject, rawKey, event);
                    adItemView = eventView;
                }
                else {
                    EventView eventView = new EventView(event);
                    adItemView = eventView;
                }

            } catch (Exception e) {  }
        }

        if (item.has("movieinformation")) {
            adType = AdType.MOVIE;
            try {
                JSONObject movie =  new JSONObject(item.getString("movieinformation"));
                MovieView movieView = new MovieView(movie);
                adItemView = movieView;
            } catch (Exception e) {  }
        }

        // A failure reading "category" or "thumburl" skips everything after it in this block; only
        // the bgcolor read has its own try.
        try {

            if (item.has("category")) {
                adSponsor = item.getString("category");
            }
            if (item.has("bgcolor"))
            {
                try {
                    adBgColor =  item.getInt("bgcolor");
                } catch(Exception e) {
                }
            }
            if (item.has("thumburl")) {
                // Unlike "picurl", an empty value is not checked, so adImgURL becomes HOSTNAME
                // alone.
                adImgURL = Configuration.HOSTNAME + item.getString("thumburl");
            }
        } catch (Exception e) {  }
    }

    /**
     * Rebuilds items through the Parcel constructor.
     */
    public static final Parcelable.Creator<ItemView> CREATOR
            = new Parcelable.Creator<ItemView>() {
        public ItemView createFromParcel(Parcel in) {
            return new ItemView(in);
        }

        public ItemView[] newArray(int size) {
            return new ItemView[size];
        }
    };

    /**
     * Expects a view holding the ad title, subtitle, sponsor, image and layout ids. Any exception,
     * such as a missing id or a wrong view type, is swallowed and null is returned. A non-null
     * fetcher comes back only when an ad image URL exists and the bitmap is not in the memory
     * cache; running it is left to the caller.
     */
    protected ImageFetcher populateAdView(View view)
    {
        ImageFetcher fetcher = null;

        try {

            TextView txtAdTitle = (TextView) view.findViewById(R.id.txtADTitle);
            TextView txtAdSubTitle = (TextView) view.findViewById(R.id.txtADSubTitle);
            TextView txtSponsor = (TextView) view.findViewById(R.id.txtSponsor);
            FadeImageView ivAdImage = (FadeImageView) view.findViewById(R.id.ivADImage);
            ivAdImage.setPlaceHolderImage(R.drawable.placeholder);
            ivAdImage.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            ivAdImage.setPlaceHolderScaleType(ImageView.ScaleType.CENTER);

            if (adBgColor != 0xFFFFFFFF)
            {
                RelativeLayout rlAd = (RelativeLayout) view.findViewById(R.id.rlAD);
                // Forces full alpha, e.g. 0x336699 becomes 0xFF336699, so a colour sent without an
                // alpha byte is not transparent.
                rlAd.setBackgroundColor( getAdBgColor() | 0xFF000000) ;
            }

            txtAdTitle.setText(getAdTitle());
            txtAdSubTitle.setText(getAdSubTitle());
            txtSponsor.setText(getAdSponsor());

            Bitmap b = null;
            if (getAdImgURL() != null)
            {
                b = DataAccess.getInstance().getBitmapFromMemCache(getAdImgURL(), adPicSize, 1);

                ivAdImage.resetImage(b);

                if (b == null)
                {
                    // The fetch uses adPicSize, the same size used for the cache lookup, and
                    // compares against the ad title view.
                    fetcher = new ImageFetcher(ivAdImage,txtAdTitle,adPicSize.getWidth(),adPicSize.getHeight());
                }
            }
        } catch (Exception e) {  }

        return fetcher;
    }

    /**
     * Binds nothing here and returns null.
     */
    public ImageFetcher populateView(View view)
    {
        return null;
    }

    public String getWhereLebURL() { return (whereLebURL); }
    public int getItemID() { return (itemID); }
    public void setItemID(int val) { itemID = val; }

    public String getTitle() { return (title); }
    public String getImgURL() { return (imgURL); }
    public void setImgURL(String val) { imgURL = val; }

    public ArrayList<ReviewView>  getReviews() { return(reviews); }
    public int getTotalRatings() { return(totalRatings); }
    public String getDescription() { return(description);}
    public String getWebSite() { return(webSite); }
    /**
     * Clamps starRating into 0..5 in place, changing the field, then maps it to a rating drawable,
     * e.g. 7 becomes 5 and rating5, and -2 becomes 0 and rating0.
     */
    public int getStarRating() {
        int resID = R.drawable.rating0;
        if (starRating > 5)
            starRating = 5;
        else if (starRating < 0)
            starRating = 0;

        if (starRating == 1) {
            resID = R.drawable.rating1;
        }
        else if (starRating == 2) {
            resID = R.drawable.rating2;
        }
        else if(starRating == 3) {
            resID = R.drawable.rating3;
        }
        else if(starRating == 4) {
            resID = R.drawable.rating4;
        }
        else if(starRating == 5) {
            resID = R.drawable.rating5;
        }
        return resID;
    }
    /**
     * Returns the raw value unless getStarRating has already clamped it.
     */
    public int getRating() { return starRating; }

    /**
     * For example, 0 or a negative count gives "(No Ratings)", 1 gives "(1 Rating)" and 12 gives
     * "(12 Ratings)".
     */
    public String getReviewsCntText() {
        String ret = "(No Ratings)";
        if (totalRatings == 1)
            ret = "(1 Rating)";
        else if( totalRatings > 1)
            ret = "(" + totalRatings + " Ratings)";

        return ret;
    }

    public boolean getIsAd() {
        return isAd;
    }

    /**
     * Only sets the flag; no ad fields are filled.
     */
    public void setIsAd() {
        isAd = true;
    }

    public ItemView getAdItemView() {
        return adItemView;
    }

    public AdType getAdType() { return adType; }
    public int getAdBgColor() { return adBgColor; }
    public String getAdImgURL() { return adImgURL; }
    public String getAdTitle() { return adTitle; }
    public String getAdSubTitle() { return adSubTitle; }
    public String getAdSponsor() { return adSponsor; }
    public String getAdWebLink() { return adWebLink; }

    /**
     * Writes the same keys the JSON constructor reads, so the result can be read back; webSite and
     * ad fields are not written.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject bookmark = new JSONObject();
        bookmark.put("ID", itemID);
        bookmark.put("Label", title );

        try {
            // Reverses the constructor's prefix, e.g. HOSTNAME + "/img/a.jpg" becomes
            // "/img/a.jpg"; a null imgURL throws here and "picurl" is left out.
            String url = imgURL.replace(Configuration.HOSTNAME, "");
            bookmark.put("picurl", url);
        } catch (Exception e) {
        }

        try {
            bookmark.put("description", description );
        } catch (Exception e) {
        }

        bookmark.put("totalreviews", totalRatings );
        bookmark.put("averagerating", starRating );
        return(bookmark);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor's reads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemID);
        dest.writeString(title);
        dest.writeString(imgURL);
        dest.writeInt(starRating);
        dest.writeInt(totalRatings);
        dest.writeString(whereLebURL);
        dest.writeString(description);
        dest.writeString(webSite);
    }
}
