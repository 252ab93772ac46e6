/*
 * Holds one event list entry, or an advertisement sharing the same row layout, and binds it to a
 * view. Entries come from a server JSON object, optionally paired with a string array describing
 * the venue, or from a Parcel. setEventInfo turns the JSON's date keys into a sorted list of
 * display strings and a one-line summary. populateView switches the row between its advertisement
 * and event layouts and returns an ImageFetcher when the picture is not cached. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.lib.Size;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class EventView extends ItemView implements Parcelable {

    /**
     * date is the one-line summary shown in the row; dates holds every occurrence formatted for
     * display, earliest first.
     */
    private String date = null, key = null, code = null;
    private PlaceView pView = null;
    private String prices = null;
    /**
     * attending is the attendee count; isAttending becomes 1 once incrementTotalAttendees runs.
     */
    private int attending = 0;
    private int isAttending = 0;
    private ArrayList<String> dates = null;
    private Size picSize = null;
    private int eventID = -1;

    /**
     * Leaves every field at its default, including a null picSize and place.
     */
    public EventView() {
    }

    /**
     * Reads the superclass part, then the fields in writeToParcel's order. The place is read with
     * PlaceView's class loader, and the string list is read into a fresh list.
     */
    public EventView(Parcel parcel) {
        super(parcel);
        date = parcel.readString();
        key = parcel.readString();
        code = parcel.readString();
        attending = parcel.readInt();
        prices = parcel.readString();
        pView = parcel.readParcelable(PlaceView.class.getClassLoader());
        dates = new ArrayList<String>();
        parcel.readStringList(dates);
        isAttending = parcel.readInt();
        eventID = parcel.readInt();

        // Uses the same 85 by 130 dp picture size as the array constructor, converted to pixels
        // with the current display density.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        picSize = new Size(width, height);
    }

    /**
     * Sets only the fields setEventInfo reads; picSize and the place stay null.
     */
    public EventView(JSONObject event) {
        setEventInfo(event);
    }

    /**
     * If the JSON carries any advertisement key, only setAdInfo runs and the array is ignored.
     * Otherwise item[0] must parse as an integer and the display key must exist, or the
     * constructor throws.
     */
    public EventView(String[] item, String eKey, JSONObject event) throws Exception {
        super(-1, null, null);
        if (event.has("aditem") ||
                event.has("link") ||
                event.has("linkitem") ||
                event.has("eventinformation") ||
                event.has("eventinformation")) {
            setAdInfo(event);
        } else {
            itemID = Integer.parseInt(item[0]);
            title = Configuration.toArabicIfNeeded(event.getString("display"));
            try {
                // An empty pic falls back to item[7] under the host name when the array has more
                // than seven entries, or to an empty URL otherwise. A non-empty pic is served from
                // the mobile folder, and a missing pic key leaves imgURL unchanged.
                if (event.getString("pic").length() == 0) {
                    if (item.length > 7)
                        imgURL = Configuration.HOSTNAME + item[7];
                    else
                        imgURL = "";
                } else {
                    imgURL = Configuration.HOSTNAME + "mobile/" + event.getString("pic");
                }
            } catch (Exception e) {
            }
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85f,
                    Configuration.getAppContext().getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f,
                    Configuration.getAppContext().getResources().getDisplayMetrics());

            picSize = new Size(width, height);

            // key and webSite are set only after the PlaceView is built, so if item cannot form a
            // place all three stay unset. webSite is item[5], or empty when the array is shorter.
            try {
                pView = new PlaceView(item);
                key = eKey;
                webSite = item.length > 5 ? item[5] : "";
            } catch (Exception e) {
            }
            setEventInfo(event);
        }
    }

    /**
     * Hides the event form and date, shows the advertisement container and lets the superclass
     * fill it.
     */
    private ItemView.ImageFetcher populateAdvertisement(View view) {
        view.findViewById(R.id.rlEventForm).setVisibility(RelativeLayout.GONE);
        view.findViewById(R.id.txtEventDate).setVisibility(TextView.GONE);
        view.findViewById(R.id.advertisement).setVisibility(RelativeLayout.VISIBLE);
        return populateAdView(view);
    }

    /**
     * Sets visibility both ways so that a view last filled by populateAdvertisement shows the
     * event parts again. A null place throws here, and populateView catches it.
     */
    private ItemView.ImageFetcher populateEvent(View view) {

        view.findViewById(R.id.rlEventForm).setVisibility(RelativeLayout.VISIBLE);
        view.findViewById(R.id.txtEventDate).setVisibility(TextView.VISIBLE);
        view.findViewById(R.id.advertisement).setVisibility(RelativeLayout.GONE);
        FadeImageView iv = (FadeImageView) view.findViewById(R.id.ivEventImage);
        iv.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setPlaceHolderImage(R.drawable.eventplaceholder);
        iv.setPlaceHolderScaleType(ImageView.ScaleType.CENTER);
        TextView eTitle = (TextView) view.findViewById(R.id.txtEventTitle);
        eTitle.setText(getTitle());
        TextView eVen = (TextView) view.findViewById(R.id.txtEventVenue);
        eVen.setText(pView.getTitle());
        TextView ePlace = (TextView) view.findViewById(R.id.txtEventPlace);
        ePlace.setText(pView.getAddress());
        TextView eDate = (TextView) view.findViewById(R.id.txtEventDate);
        // An event without dates shows no date line text rather than "null".
        eDate.setText(getDate() != null ? getDate() + " " : "");

        // The image view is reset with the cached bitmap, even a null one; only a cache miss
        // returns an ImageFetcher for the caller to load at picSize.
        if (getImgURL() != null) {
            Bitmap bmap = DataAccess.getInstance().getBitmapFromMemCache(getImgURL(), picSize, 1);
            iv.resetImage(bmap);
            if (bmap == null) {
                return new ImageFetcher(iv, eTitle, picSize.getWidth(), picSize.getHeight());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each of id, display, place, description and image is required. A missing one throws and
     * leaves the fields read before it already set. The place gets id 0 and the place name, with
     * zeros and nulls for its other arguments.
     */
    public void setWidgetInfo(JSONObject item) throws Exception {
        eventID = item.getInt("id");
        title = item.getString("display");
        pView = new PlaceView(0, item.getString("place"), null, null, 0f, 0f, null);
        description = item.getString("description");
        imgURL = item.getString("image");
    }

    /**
     * Every key is optional: each read has its own catch, so a missing or malformed value leaves
     * that field as it was.
     */
    private void setEventInfo(JSONObject event) {
        try {
            eventID = event.getInt("id");
        } catch (Exception e) {
        }
        try {
            code = event.getString("code");
        } catch (Exception e) {
        }
        try {
            // likestotal is read as a string and parsed; a non-numeric value leaves attending
            // unchanged.
            attending = Integer.parseInt(event.getString("likestotal"));
        } catch (Exception e) {
            e.toString();
        }
        try {
            try {
                description = Configuration.toArabicIfNeeded(event.getString("description"));
            } catch (Exception e) {
                e.toString();
            }
            try {
                prices = event.getString("prices");
            } catch (Exception e) {
                e.toString();
            }
            // Format Date Range
            long uDate = 0;
            try {
                // Each key of the dates object is a time in seconds, multiplied by 1000 for Date.
                // Keys are collected, sorted ascending and formatted in English with the default
                // time zone, while uDate tracks the latest. With keys 300 and 100, dates lists 100
                // then 300, cnt is 2, and date reads "until" plus the day of 300. A non-numeric
                // key throws before any string is added, leaving dates empty and date null.
                JSONObject datesJSON = event.getJSONObject("dates");
                if (datesJSON.length() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("EEE MMM d @ HH:mm", Locale.ENGLISH);
                    dates = new ArrayList<String>();
                    Iterator<?> keys = datesJSON.keys();
                    int cnt = 0;
                    ArrayList<Long> ds = new ArrayList<Long>();
                    while (keys.hasNext()) {
                        ++cnt;
                        Object key = keys.next();
                        long tmpDate = Long.parseLong(key.toString());
                        ds.add(tmpDate);
                        if (uDate < tmpDate)
                            uDate = tmpDate;
                    }
                    Collections.sort(ds, new Comparator<Long>() {
                        public int compare(Long item1, Long item2) {
                            return item1.compareTo(item2);
                        }
                    });
                    for (Long l : ds) {
                        dates.add(df.format(new Date(l * 1000)));
                    }
                    // uDate starts at 0, so keys that are all zero or negative leave date null. A
                    // single date keeps the day-and-time pattern, while several show only the last
                    // day.
                    if (uDate > 0) {
                        if (cnt > 1) {
                            df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                            date = "until " + df.format(new Date(uDate * 1000));
                        } else {
                            date = df.format(new Date(uDate * 1000));
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Call after populateEvent. It moves the date text already shown into the venue line, hides
     * the date line and shows the count in the place line, e.g. "12 attending".
     */
    public void showAttending(View view) {
        TextView eDate = (TextView) view.findViewById(R.id.txtEventDate);
        eDate.setVisibility(TextView.GONE);
        TextView eVen = (TextView) view.findViewById(R.id.txtEventVenue);
        eVen.setText(eDate.getText());
        TextView ePlace = (TextView) view.findViewById(R.id.txtEventPlace);
        ePlace.setText(attending + " attending");
    }

    /**
     * Marks the user as attending; each call adds one to the count.
     */
    public void incrementTotalAttendees() {
        isAttending = 1;
        ++attending;
    }

    public int getIsAttending() {
        return isAttending;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<String> getDates() {
        return dates;
    }

    public int getAttending() {
        return attending;
    }

    public int getEventID() {
        return eventID;
    }

    public String getPrices() {
        return prices;
    }

    public PlaceView getPlace() {
        return pView;
    }

    /**
     * isAd selects the layout. Any exception while filling is swallowed and null is returned, so
     * no image is fetched.
     */
    @Override
    public ItemView.ImageFetcher populateView(View view) {
        ImageFetcher ifetcher = null;
        try {
            if (isAd) {
                ifetcher = populateAdvertisement(view);
            } else {
                ifetcher = populateEvent(view);
            }
        } catch (Exception e) {
            e.toString();
        }
        return ifetcher;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; picSize is not written and is recomputed there.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(date);
        out.writeString(key);
        out.writeString(code);
        out.writeInt(attending);
        out.writeString(prices);
        out.writeParcelable(pView, flags);
        out.writeStringList(dates);
        out.writeInt(isAttending);
        out.writeInt(eventID);
    }

    /**
     * Android uses this creator to rebuild EventView instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<EventView> CREATOR = new Parcelable.Creator<EventView>() {
        public EventView createFromParcel(Parcel in) {
            return new EventView(in);
        }

        public EventView[] newArray(int size) {
            return new EventView[size];
        }
    };
}
