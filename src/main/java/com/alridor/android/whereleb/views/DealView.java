/*
 * Holds one deal record and binds it to a list row. A DealView is built either from a server JSON
 * object or from a Parcel written by writeToParcel. In the JSON constructor, an absent optional
 * key keeps the field default, while an absent required key makes the constructor throw. The
 * Parcel constructor must read values back in exactly the order they were written. populateView
 * fills the row's text views and, when no cached bitmap exists for the image URL, returns an
 * ImageFetcher so the caller can load the picture at picSize.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.lib.Size;

import org.json.JSONObject;

public class DealView extends ItemView implements Parcelable {

    /**
     * A field keeps its -1, null or false default when nothing assigns it, for example when an
     * optional JSON key is absent.
     */
    private long couponstartdate = -1;
    private String voucherCode = null;
    private String firstName = null;
    private String lastName = null;
    private String phones = null;
    private int placeid = -1;
    private String subtitle = null;
    private String price = null;
    private String marketvalue = null;
    private String discount = null;
    private long expirydate = -1;
    private String address = null;
    private int maxAvailableCoupons = -1;
    private int maxCouponsPerUser = -1;
    private long couponExpiryDate = -1;
    private boolean isBookingRequired = false;
    private long dateCreated = -1;
    private int totalBought = -1;
    private boolean isFeatured = false;
    private boolean isPublic = false;
    private boolean isEnabled = false;
    private String label = null;
    private String savings = null;
    private String terms = null;
    /**
     * Target picture size in pixels, derived from 85 by 130 density-independent pixels; both
     * constructors recompute it and it is never parceled.
     */
    private Size picSize = null;
    /**
     * Display text computed from expirydate in the JSON constructor only; writeToParcel does not
     * include it, so a copy rebuilt from a parcel keeps null here.
     */
    private String timeRemaining = null;

    /**
     * The superclass reads its part first, then the fields come back in the order writeToParcel
     * wrote them, so reordering either side shifts every later value.
     */
    public DealView(Parcel parcel) {
        super(parcel);
        placeid = parcel.readInt();
        subtitle = parcel.readString();
        price = parcel.readString();
        marketvalue = parcel.readString();
        discount = parcel.readString();
        expirydate = parcel.readLong();
        address = parcel.readString();
        maxAvailableCoupons = parcel.readInt();
        maxCouponsPerUser = parcel.readInt();
        couponExpiryDate = parcel.readLong();
        // Booleans travel as ints; 1 means true and any other value means false.
        if (parcel.readInt() == 1) {
            isBookingRequired = true;
        } else {
            isBookingRequired = false;
        }
        dateCreated = parcel.readLong();
        totalBought = parcel.readInt();
        if (parcel.readInt() == 1) {
            isFeatured = true;
        } else {
            isFeatured = false;
        }
        if (parcel.readInt() == 1) {
            isPublic = true;
        } else {
            isPublic = false;
        }
        if (parcel.readInt() == 1) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        label = parcel.readString();
        savings = parcel.readString();
        terms = parcel.readString();
        // applyDimension converts dp to pixels with the current display density and the cast
        // truncates. At density 2.0 the size is 170 by 260 pixels; at 1.5 it is 127 by 195.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        picSize = new Size(width, height);
    }

    /**
     * Keys read outside a try are required, and a missing one aborts construction with the JSON
     * exception: id, dealtitle, dealsubtitle, description, dealprice, marketvalue, discount,
     * dealexpirydate, maxavailablecoupons, maxcouponsperuser, couponexpirydate, saving and terms.
     * The other keys are optional and leave the field default on failure.
     */
    public DealView(JSONObject deal) throws Exception {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f,
                Configuration.getAppContext().getResources().getDisplayMetrics());
        picSize = new Size(width, height);
        itemID = deal.getInt("id");
        try {
            // A missing placeid leaves the field at -1.
            placeid = deal.getInt("placeid");
        } catch (Exception e) {
        }
        title = deal.getString("dealtitle");
        subtitle = deal.getString("dealsubtitle");
        description = deal.getString("description");
        // Prefixes a dollar sign, so a dealprice of "25" becomes "$25".
        price = "$" + deal.getString("dealprice");
        marketvalue = deal.getString("marketvalue");
        discount = deal.getString("discount");
        expirydate = deal.getLong("dealexpirydate");
        try {
            // The image URL is the host name, then img/deals/, then the picture file name. Without
            // a dealpicture key, imgURL keeps its prior value.
            StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
            sb.append("img/deals/");
            sb.append(deal.getString("dealpicture"));
            imgURL = sb.toString();
        } catch (Exception e) {
        }
        try {
            address = deal.getString("dealaddress");
        } catch (Exception e) {
        }
        maxAvailableCoupons = deal.getInt("maxavailablecoupons");
        maxCouponsPerUser = deal.getInt("maxcouponsperuser");
        couponExpiryDate = deal.getLong("couponexpirydate");
        try {
            // Any value other than 1 means false, and a missing key leaves the default false; the
            // three flags below follow the same rule.
            if (deal.getInt("bookingrequired") == 1) {
                isBookingRequired = true;
            } else {
                isBookingRequired = false;
            }
        } catch (Exception e) {
        }
        try {
            dateCreated = deal.getLong("datecreated");
        } catch (Exception e) {
        }
        try {
            totalBought = deal.getInt("totalbought");
        } catch (Exception e) {
        }
        try {
            if (deal.getInt("isfeatured") == 1) {
                isFeatured = true;
            } else {
                isFeatured = false;
            }
        } catch (Exception e) {
        }
        try {
            if (deal.getInt("ispublic") == 1) {
                isPublic = true;
            } else {
                isPublic = false;
            }
        } catch (Exception e) {
        }
        try {
            if (deal.getInt("enabled") == 1) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } catch (Exception e) {
        }
        try {
            label = deal.getString("label");
        } catch (Exception e) {
        }
        // saving and terms are required, unlike the optional label read just above.
        savings = deal.getString("saving");
        terms = deal.getString("terms");
        // Reaching this line means getLong succeeded, so the computation is skipped only when the
        // server itself sent -1.
        if (expirydate != -1) {
            timeRemaining = Configuration.getDealTimeRemaining(expirydate);
        }
    }

    /**
     * Fills the deal row and hides its voucher code line; the subtitle goes into the description
     * view, capped at three lines.
     */
    @Override
    public ItemView.ImageFetcher populateView(View view) {

        TextView voucherCode = (TextView) view.findViewById(R.id.txtVoucherCode);
        voucherCode.setVisibility(TextView.GONE);

        FadeImageView iv = (FadeImageView) view.findViewById(R.id.ivDealImage);
        iv.setPlaceHolderImage(R.drawable.dealplaceholder);
        iv.setPlaceHolderScaleType(ImageView.ScaleType.FIT_START);

        TextView dealTitle = (TextView) view.findViewById(R.id.txtDealTitle);
        dealTitle.setText(getTitle());
        TextView dealDescription = (TextView) view.findViewById(R.id.txtDealDescription);
        dealDescription.setMaxLines(3);
        dealDescription.setText(getSubTitle());
        TextView dealPrice = (TextView) view.findViewById(R.id.txtDealPrice);
        dealPrice.setVisibility(TextView.VISIBLE);
        dealPrice.setText(getPrice());
        TextView dealTime = (TextView) view.findViewById(R.id.txtBookmarksTip);
        dealTime.setText(timeRemaining);
        TextView dealRegion = (TextView) view.findViewById(R.id.txtRegion);
        dealRegion.setText(getAddress());

        // With no image URL nothing is fetched and null is returned. Otherwise the memory cache is
        // asked for a bitmap at picSize, and the image view is reset with the result even when it
        // is null. A null result returns an ImageFetcher carrying the image view, the title view
        // and the pixel size for the caller to run.
        if (getImgURL() != null) {
            Bitmap bmap = DataAccess.getInstance().getBitmapFromMemCache(getImgURL(), picSize, 1);
            iv.resetImage(bmap);
            if (bmap == null) {
                return new ImageFetcher(iv, dealTitle, picSize.getWidth(), picSize.getHeight());
            }
        }
        return null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass part first, then each field in the order the Parcel constructor reads
     * it; timeRemaining and picSize are not written.
     */
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);
        out.writeInt(placeid);
        out.writeString(subtitle);
        out.writeString(price);
        out.writeString(marketvalue);
        out.writeString(discount);
        out.writeLong(expirydate);
        out.writeString(address);
        out.writeInt(maxAvailableCoupons);
        out.writeInt(maxCouponsPerUser);
        out.writeLong(couponExpiryDate);
        // Booleans become 1 or 0 so the reader can test for 1.
        if (isBookingRequired == true) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        out.writeLong(dateCreated);
        out.writeInt(totalBought);
        if (isFeatured == true) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (isPublic == true) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (isEnabled == true) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        out.writeString(label);
        out.writeString(savings);
        out.writeString(terms);
    }

    public String getPhones() {
        return this.phones;
    }

    public String getVoucherCode() {
        return this.voucherCode;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public long getCouponStartDate() {
        return this.couponstartdate;
    }

    public long getExpiryDate() {
        return this.expirydate;
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public long getCouponExpiryDate() {
        return this.couponExpiryDate;
    }

    public int getPlaceID() {
        return placeid;
    }

    public int getMaxAvailableCoupons() {
        return this.maxAvailableCoupons;
    }

    public int getMaxCouponsPerUser() {
        return this.maxCouponsPerUser;
    }

    public int getTotalBought() {
        return this.totalBought;
    }

    public boolean getIsBookingRequired() {
        return this.isBookingRequired;
    }

    public boolean getIsFeatured() {
        return this.isFeatured;
    }

    public boolean getIsPublic() {
        return this.isPublic;
    }

    public boolean getIsEnabled() {
        return this.isEnabled;
    }

    /**
     * Includes the "$" prefix added by the JSON constructor.
     */
    public String getPrice() {
        return price;
    }

    public String getSubTitle() {
        return subtitle;
    }

    public String getMarketValue() {
        return marketvalue;
    }

    public String getDiscount() {
        return discount;
    }

    public String getAddress() {
        return this.address;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSavings() {
        return this.savings;
    }

    public String getTerms() {
        return this.terms;
    }

    /**
     * Android uses this creator to rebuild DealView instances and arrays from a parcel through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<DealView> CREATOR = new Parcelable.Creator<DealView>() {
        public DealView createFromParcel(Parcel in) {
            return new DealView(in);
        }

        public DealView[] newArray(int size) {
            return new DealView[size];
        }
    };
}
