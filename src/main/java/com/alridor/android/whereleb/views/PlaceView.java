/*
 * Represents a place (business) for display, built from one of several sources: a positional
 * string row, a JSON list or branch item, the JSON form that toJSONObject writes, or a Parcel.
 * Every constructor first resets all fields and turns the fixed dp sizes into pixels from the
 * app's display metrics. After construction, addPlaceDetails merges a detail response into the
 * same object, including its branches, reviews and images, and addMoreReviews can append later
 * review pages. The parcel writer and the parcel constructor must keep the same field order.
 * computeDistance stores a distance that populatePlace later shows when it binds a list row.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.lib.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceView extends ItemView implements Parcelable {
	/**
	 * Distance in kilometres from the last computeDistance call; -1 means it has not been computed
	 * yet.
	 */
	protected double distance;
	/**
	 * Formatted distance such as "2.3Km". It stays null until computeDistance runs with both
	 * coordinates non-zero, and populatePlace hides the distance label while it is null.
	 */
	protected String dist;
	/**
	 * Can hold the whole '|'-joined phone list (from the JSON or parcel constructors) or only the
	 * first number (from getTelephone or addPlaceDetails).
	 */
	protected String telephone;
	protected String category;
	protected int branchCount;
	protected ArrayList<EventView> events;
	protected String[] phones;
	protected float lat;
	protected float lon;
	protected String address;
	/**
	 * Caches for getAddressRegion and getBranchAddress. A non-null value skips the address
	 * parsing, so a value preset from "shortaddress" or read from a parcel is returned as is.
	 */
	protected String addressRegion;
	protected String branchAddress;
	protected int ownershipStatus;
	protected int ownerID;
	protected int ownerExpiryTime;
	protected ArrayList<PlaceView> branches;
	protected ArrayList<PlaceUploadedImage> images;
	/**
	 * Target size for the list thumbnail: 60 by 120 dp, converted to pixels in every constructor.
	 */
	protected Size picSize;
	
	private ReviewView myReview;
	/**
	 * Only the value 1 counts as closed in isClosed; any other value from the "closed" key counts
	 * as open.
	 */
	private int closed;
	/**
	 * Starts at 7 and is then replaced by the pixel value of 7 dp. populatePlace uses it as the
	 * address label's left margin when an image is shown.
	 */
	private int sevenDP;
	
	/**
	 * Every constructor repeats the same defaults and pixel conversions.
	 * Configuration.getAppContext() must already return a context, because its display metrics are
	 * read here.
	 */
	public PlaceView() {
		super();
		ownerExpiryTime = 0;
		this.ownershipStatus = 0;
		this.ownerID = 0;
		category = null;
		branchCount = 0;
		events = null;
		distance = -1;
		dist = null;
		telephone = null;
		phones = null;
		lat = 0;
		lon = 0;
		address = null;
		addressRegion = null;
		branchAddress = null;
		branches = null;
		images = null;
		picSize = null;
		myReview = null;
		closed = 0;
		sevenDP = 7;
		// On a display with density 2.0 these lines give a 120 x 240 pixel picSize and a sevenDP
		// of 14. The cast to int truncates any fraction.
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
	}

	/**
	 * The given lat, lon, address and category are assigned only after the defaults, so they
	 * overwrite them. The remaining fields keep their defaults.
	 */
	public PlaceView(int id, String name, String address, String imgURL, float lat, float lon, String category) {
		super(id, name, imgURL);
		ownerExpiryTime = 0;
		this.ownershipStatus = 0;
		this.ownerID = 0;
		this.category = null;
		this.branchCount = 0;
		this.events = null;
		this.distance = -1;
		this.dist = null;
		this.telephone = null;
		this.phones = null;
		this.lat = 0;
		this.lon = 0;
		this.address = null;
		this.addressRegion = null;
		this.branchAddress = null;
		this.branches = null;
		this.images = null;
		this.picSize = null;
		myReview = null;
		closed = 0;
		sevenDP = 7;
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
		this.lat = lat;
		this.lon = lon;
		this.address = address;
		this.category = category;
	}

	/**
	 * Reads a positional row: 0 id, 1 name, 2 lat, 3 lon, 4 address, 7 image path (prefixed with
	 * HOSTNAME), 8 rating, 9 total ratings, 10 category. Indexes 5 and 6 are not read. A short row
	 * leaves the later fields at their defaults, but a non-numeric id, lat or lon throws.
	 */
	public PlaceView(String[] place) {
		super(Integer.parseInt(place[0]), place[1], place.length > 7 ? Configuration.HOSTNAME + place[7] : "");
		ownerExpiryTime = 0;
		this.ownershipStatus = 0;
		this.ownerID = 0;
		this.category = null;
		this.branchCount = 0;
		this.events = null;
		this.distance = -1; 
		this.dist = null;
		this.telephone = null;
		this.phones = null;
		this.lat = 0;
		this.lon = 0;
		this.address = null;
		this.addressRegion = null;
		this.branchAddress = null;
		this.branches = null;
		this.images = null;
		this.picSize = null;
		myReview = null;
		closed = 0;
		sevenDP = 7;
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
		this.lat = place.length > 2 ? Float.parseFloat(place[2]) : 0;
		this.lon = place.length > 3 ? Float.parseFloat(place[3]) : 0;
		this.address = place.length > 4 ? place[4] : "";
		
		// A rating of "4.6" rounds to 5. A value that does not parse keeps whatever the superclass
		// constructor set.
		if (place.length > 8) {
			try { starRating = Math.round(Float.parseFloat(place[8])); } catch (Exception ex) {};
		}
		if (place.length > 9) { 
			try { totalRatings = Integer.parseInt(place[9]); } catch (Exception ex) {};
		}
		
		if (place.length > 10) {
			category = place[10];
		}
	}

	/**
	 * Takes the last comma-separated part of address as the region and caches it. address must be
	 * non-null on the first call.
	 */
	public String getAddressRegion() {
		if (addressRegion == null) {
			String [] addresses = address.split(",");
		    addressRegion = addresses[addresses.length - 1].trim();
		    // For "Hamra St, Hamra, Beirut" the part before "Beirut" is "hamra", which holds no
		    // street marker such as " st" or " bldg", so the region becomes "Hamra". For "Main St,
		    // Beirut" the part "main st" contains " st", so the region stays "Beirut".
		    if ((addressRegion.toLowerCase(Locale.US).compareTo("beirut") == 0) && (addresses.length >= 2)) {
		    	String place = addresses[addresses.length - 2].trim().toLowerCase(Locale.US);
		    	if ((!place.contains(" st")) && (!place.contains(" avn")) && (!place.contains(" rd")) && (!place.contains(" blvd")) && (!place.contains(" blv")) && (!place.contains(" bldg"))) {
		    		addressRegion = addresses[addresses.length - 2].trim();
		    	} 
		    }
		}
	    return addressRegion;
	}
	
	/**
	 * Reverses the last three address parts into a label. "Bldg 4, Hamra St, Beirut" becomes
	 * "Beirut: Hamra St, Bldg 4", and an address with no comma gives just its trimmed text. The
	 * result is cached, and addBranches sorts branches by it.
	 */
	public String getBranchAddress() {
		if (branchAddress == null) {
        	String preName = null;
			String [] addresses = address.split(",");
		    branchAddress = addresses[addresses.length - 1].trim();
        	if (addresses.length >= 2) preName = branchAddress + ": ";
        	if (preName != null) {
        		branchAddress = preName + addresses[addresses.length - 2].trim();
        		if (addresses.length >= 3 ) {
        			branchAddress += ", " + addresses[addresses.length - 3].trim();
        		}
        	}
		}
	    return branchAddress;
	}
	public String getCategory() { return category; };
	public int getBranchCount() { return branchCount; };
	public ArrayList<EventView> getEvents() {return events;};
	/**
	 * Creates the list on first use, so getEvents returns null until an event is added or set.
	 */
	public void AddEvent(EventView eView) {
		if (events == null) {
			events = new ArrayList<EventView>();
		}
		events.add(eView);
	}
	
	public void setEvents(ArrayList<EventView> val) {
		events = val;
	}
	public ArrayList<PlaceView> getBranches() { return branches; };
	public ArrayList<PlaceUploadedImage> getImages() { return images; };
	public boolean isClosed() { return closed == 1; };
	
	/**
	 * Great-circle (haversine) distance in kilometres from the given position to this place. The
	 * result is stored in distance and also returned.
	 */
	public double computeDistance(double myLat, double myLon) {
		
		double latitude1 = Math.toRadians(myLat);
		double longitude1 = Math.toRadians(myLon);
		double latitude2 = Math.toRadians(lat);
		double longitude2 = Math.toRadians(lon);
		// convert to radians

		double latDiff = Math.abs(latitude1 - latitude2);

		double lonDiff = Math.abs(longitude1 - longitude2);

		double earthRadius = 6371.01;

		// haversine formula, result in km
		double a = Math.sin(latDiff / 2);
		a *= a;
		double b = Math.sin(lonDiff / 2);
		b *= b;

		// Worked example: two points at the same longitude one degree of latitude apart give
		// latDiff 0.017453 and a = sin(0.0087266)^2 = 7.615e-5, with b = 0. Then 2 * 6371.01 *
		// asin(sqrt(a)) is about 111.2 km.
		double c = a + Math.cos(latitude1) * Math.cos(latitude2) * b;

		double eDistance = 2 * earthRadius * Math.asin(Math.sqrt(c));
		distance = eDistance;

		// A zero latitude or longitude is treated as "no coordinates", so dist stays unchanged and
		// no distance is shown. String.format uses the default locale, so the decimal separator
		// follows it.
		if ((lat != 0) && (lon != 0)) {
			dist = String.format("%.1f", distance) + "Km";
		}
		
		return  eDistance;
	}
	public double getDistance() { return distance; };
	public String getDist() { return dist; };
	/**
	 * Fills telephone lazily from the first phone when no telephone was set, so later calls return
	 * the same value.
	 */
	public String getTelephone() {
		if ((telephone == null) && (phones != null) && (phones.length > 0)) {
			telephone = phones[0];
		}
		return telephone;
	};
	public String[] getPhones() { return phones; };
	/** All numbers joined by '|', as telephone holds them when built from a list row; telephone may hold only the first. */
	private String allPhones() { return phones != null ? TextUtils.join("|", phones) : telephone; }
	public int getOwnershipStatus() { return ownershipStatus; };
	public int getOwnerExpiryTime() 
	{ 
		return ownerExpiryTime; 
	
	};
	public int getOwnerID() { return ownerID; };
	public void setOwnershipStatus(int val) { ownershipStatus = val; };
	public void setPhones(String[] val) { phones = val; };
	public float getLat() { return lat; };
	public float getLon() { return lon; };
	public ReviewView getMyReview() {return myReview;};
	public String getAddress() {return address;};
	/**
	 * Switches a reused row layout into its "load more" state. An exception, for example from a
	 * missing view id, is swallowed and leaves the visibilities partly changed.
	 */
	public void SetLoadMoreView(View v) 
	{
		try
		{
			v.findViewById(R.id.rlBusinessMain).setVisibility(View.GONE);
			v.findViewById(R.id.rlLoadMoreContainer).setVisibility(View.VISIBLE);
			v.findViewById(R.id.advertisement).setVisibility(View.GONE);
		}
		catch(Exception e){}
	}
	/**
	 * Binds this item to a row, as an advertisement or as a place. Any exception is swallowed, so
	 * the caller gets null and may get a partly filled row.
	 */
	@Override
	public ImageFetcher populateView(View v) 
	{ 
		ImageFetcher iF = null; 
		try
		{
			if (isAd)
			{
				iF = populateAdvertisement(v);
			}
			else
			{
				iF = populatePlace(v);
			}
		}
		catch(Exception e){e.toString();}
		return iF; 
	};

	/**
	 * Adds the place fields to the superclass JSON under the keys the JSONObject constructor reads
	 * back. ownerExpiryTime, events, images and branches are not written.
	 */
	@Override
	public JSONObject toJSONObject() throws Exception
	{
		JSONObject jData = super.toJSONObject();
		jData.put("CategoryName", category);
		// All numbers go under "phones" so the JSON constructor can split them again.
		jData.put("phones", allPhones());
		// JSONObject.put with a double throws for NaN or infinite values. Catching the exception
		// here drops only that coordinate and keeps the rest of the object.
		try
		{
			jData.put("Lat", lat);
		}
        catch(Exception e){} 
		try
		{
			jData.put("Lon", lon);
		}
        catch(Exception e){} 
		jData.put("AddressDesc", address);
		jData.put("ownerstatus", ownershipStatus);
		jData.put("ownersubscriberid", ownerID);
		return jData;
	}
	@Override 
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor's read order exactly: superclass fields,
	 * distance, phones, category, branchCount, lat, lon, address, addressRegion, ownership status
	 * and id, events, images, myReview, closed. dist, branchAddress, branches and ownerExpiryTime
	 * are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(distance);
		// All numbers, which the parcel constructor splits into phones again.
		dest.writeString(allPhones());
		dest.writeString(category);
		dest.writeInt(branchCount);
		dest.writeFloat(lat);
		dest.writeFloat(lon);
		dest.writeString(address);
		dest.writeString(addressRegion);
		dest.writeInt(ownershipStatus);
		dest.writeInt(ownerID);
		
		// An empty or null list is written as a null array, so the reading side gets null back
		// rather than an empty list.
		Parcelable[] p = null;
		if ((events != null) && (events.size() > 0)) {
			p = new Parcelable[events.size()];
			for (int idx = 0 ; idx < events.size(); idx++) {
				p[idx] = events.get(idx);
			}
		}
		dest.writeParcelableArray(p, flags);
		
		 p = null;
		if ((images != null) && (images.size() > 0)) {
			p = new Parcelable[images.size()];
			int index = 0;
			for (PlaceUploadedImage img : images) {
				p[index] = img;
				index++;
			}
		}
		dest.writeParcelableArray(p, flags);
		dest.writeParcelable(myReview, flags);
		dest.writeInt(closed);
		
	}

	public static final Parcelable.Creator<PlaceView> CREATOR = new Parcelable.Creator<PlaceView>() {
		@Override
		public PlaceView createFromParcel(Parcel source) {
			return new PlaceView(source);
		}

		@Override
		public PlaceView[] newArray(int size) {
			return new PlaceView[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them. The '|'-joined telephone string is split
	 * back into phones, and picSize and sevenDP are recomputed from the current display metrics
	 * instead of being read.
	 */
	public PlaceView(Parcel parcel) {
		super(parcel);
		distance = parcel.readDouble();
		telephone = parcel.readString();
		category = parcel.readString();
		branchCount = parcel.readInt();
		lat = parcel.readFloat();
		lon = parcel.readFloat();
		address = parcel.readString();
		addressRegion = parcel.readString();
		ownershipStatus = parcel.readInt();
		ownerID = parcel.readInt();
		
		Parcelable[] p = parcel
				.readParcelableArray(EventView.class.getClassLoader());
		if (p != null) {
			events = new ArrayList<EventView>();
			for (int idx = 0; idx < p.length; idx++) {
				events.add((EventView) p[idx]);
			}
		}
		
		p = parcel.readParcelableArray(PlaceUploadedImage.class.getClassLoader());
		if (p != null) {
			
			images = new ArrayList<PlaceUploadedImage>();
			 for (Parcelable parcelItem : p) {
				 images.add((PlaceUploadedImage) parcelItem);
			 }
		}
		branches = null;
		phones = null;
		// "111|222" gives phones {"111", "222"}, while telephone keeps the joined string.
		try {
			if ((telephone != null) && (telephone.length() > 0))
				phones = telephone.split("\\|");
		} catch (Exception exx) {
		}

		picSize = null;
		// sevenDP must be 7 again before the conversion below, because the conversion reads it as
		// its input.
		sevenDP = 7;
		myReview = parcel.readParcelable(ReviewView.class.getClassLoader());
		closed = parcel.readInt();
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
		
	}

	/**
	 * Rebuilds a place from the JSON object that toJSONObject writes, starting from the same
	 * defaults as the other constructors.
	 */
	public PlaceView(JSONObject jobj) throws Exception {
		super(jobj);
		ownerExpiryTime = 0;
		this.ownershipStatus = 0;
		this.ownerID = 0;
		category = null;
		branchCount = 0;
		events = null;
		this.distance = -1;
		dist = null;
		telephone = null;
		phones = null;
		lat = 0;
		lon = 0;
		address = null;
		addressRegion = null;
		branchAddress = null;
		branches = null;
		images = null;
		picSize = null;
		myReview = null;
		closed = 0;
		sevenDP = 7;
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
		// AddressDesc is required and throws if missing. The other keys are optional and fall
		// back to defaults; a missing CategoryName, as toJSONObject writes a null category, gives
		// null.
		category = jobj.optString("CategoryName", null);
		// "phones" holds all numbers joined by '|'. The split at the end of this constructor fills
		// phones from it, and telephone keeps the joined string.
		if (jobj.has("phones"))
			telephone = jobj.getString("phones");
		try {
			if (jobj.has("Lat"))
				lat = (float) jobj.getDouble("Lat");
		} catch (Exception ex) {
		}
		try {
			if (jobj.has("Lon"))
				lon = (float) jobj.getDouble("Lon");
		} catch (Exception ex) {
		}
		address = jobj.getString("AddressDesc");
		try
		{
			if (jobj.has("ownerstatus")) ownershipStatus = jobj.getInt("ownerstatus");
		}
		catch(Exception e){}
		try
		{
			if (jobj.has("ownerexpirytime")) ownerExpiryTime = jobj.getInt("ownerexpirytime");
		} catch(Exception e)  {}
		try
		{
			if (jobj.has("ownersubscriberid")) ownerID = jobj.getInt("ownersubscriberid");
		}
		catch(Exception e){}
		try {
			if ((telephone != null) && (telephone.length() > 0))
				phones = telephone.split("\\|");
		} catch (Exception exx) {
		}
	}

	/**
	 * Builds a place from a server item. isBranch chooses between the branch key set (label, id,
	 * address, shortaddress, category, rating) and the list key set (Label, itemid, AddressDesc,
	 * CategoryName, averagerating). Only a missing label throws; every other field falls back to
	 * its default.
	 */
	public PlaceView(JSONObject jobj, boolean isBranch, String imageURL) throws Exception 
	{
		super(-1, null, null);
		ownerExpiryTime = 0;
		this.ownershipStatus = 0;
		this.ownerID = 0;
		this.category = null;
		this.branchCount = 0;
		this.events = null;
		this.distance = -1;
		this.dist = null;
		this.telephone = null;
		this.phones = null;
		this.lat = 0;
		this.lon = 0;
		this.address = null;
		this.addressRegion = null;
		this.branchAddress = null;
		this.branches = null;
		this.images = null;
		this.picSize = null;
		this.myReview = null;
		this.closed = 0;
		this.sevenDP = 7;
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics());
    	int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics());
    	sevenDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sevenDP, Configuration.getAppContext().getResources().getDisplayMetrics());
    	this.picSize = new Size(widthPx, heightPx);
    	// An item that carries any ad or event-information key is handed to setAdInfo. The
    	// constructor then returns with the place fields still at their defaults.
    	if (jobj.has("aditem") || jobj.has("link") || jobj.has("linkitem") || jobj.has("eventinformation") || jobj.has("eventinformation"))
    	{
    		setAdInfo(jobj);
    		return;
    	}
		if (isBranch) {
			this.title = jobj.getString("label");
		} else {
			this.title = jobj.getString("Label");
		}
		if (isBranch) {
			// Branches start with the image URL passed in. A "picurl" key further down can replace
			// it.
			this.imgURL = imageURL;
			try {
				this.itemID = Integer.parseInt(jobj.getString("id"));
			} catch (Exception ex) {
			};
			try { if (jobj.has("address")) this.address = jobj.getString("address"); } catch (Exception ex) {};
			// A preset short address fills the addressRegion cache, so getAddressRegion returns it
			// without parsing address.
			try { if (jobj.has("shortaddress")) this.addressRegion = jobj.getString("shortaddress");} catch (Exception ex) {};
			try { if (jobj.has("category")) this.category = jobj.getString("category");} catch (Exception ex) {};	
			try { this.starRating = Math.round((float)Double.parseDouble(jobj.getString("rating")));} catch (Exception ex) {};
		} else {
			try {
				this.itemID = Integer.parseInt(jobj.getString("itemid"));
			} catch (Exception ex) {
			};
			try { if (jobj.has("AddressDesc")) this.address = jobj.getString("AddressDesc");} catch (Exception ex) {};
			try { if (jobj.has("CategoryName")) this.category = jobj.getString("CategoryName");} catch (Exception ex) {};
			try { this.starRating = Math.round((float)Double.parseDouble(jobj.getString("averagerating")));} catch (Exception ex) {};
		}
		// An empty "picurl" falls back to "picurldefault", used without a host prefix. A non-empty
		// one is prefixed with HOSTNAME. If the key is missing, the exception leaves imgURL as it
		// was.
		try {
			this.imgURL = jobj.getString("picurl").length() == 0 ? jobj.getString("picurldefault") : Configuration.HOSTNAME + jobj.getString("picurl");
		} catch (Exception ex) {
		}

		try {
			this.lat = Float.parseFloat(jobj.getString("lat"));
		} catch (Exception ex) {
		}
		try {
			this.lon = Float.parseFloat(jobj.getString("lon"));
		} catch (Exception ex) {
		}
		// The numeric fields are read as strings and parsed. A missing key or a non-numeric value
		// keeps the default: 0 for branchCount and the superclass value for totalRatings.
		try {
			this.branchCount = Integer.parseInt(jobj.getString("branchescount"));
		} catch (Exception ex) {
		}
		try {
			this.totalRatings = Integer.parseInt(jobj.getString("totalreviews"));
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows only the advertisement block of the shared row layout and lets populateAdView fill it.
	 */
	protected ImageFetcher populateAdvertisement(View v) 
	{
		v.findViewById(R.id.rlBusinessMain).setVisibility(View.GONE);
		v.findViewById(R.id.rlLoadMoreContainer).setVisibility(View.GONE);
		v.findViewById(R.id.advertisement).setVisibility(View.VISIBLE);
		return populateAdView(v);
	}
	
	/**
	 * Fills the place block of the row layout. It returns an ImageFetcher only when an image URL
	 * exists and the memory cache has no bitmap for it at picSize; otherwise it returns null.
	 */
	protected ImageFetcher populatePlace(View v) 
	{
		v.findViewById(R.id.rlBusinessMain).setVisibility(View.VISIBLE);
		v.findViewById(R.id.rlLoadMoreContainer).setVisibility(View.GONE);
		v.findViewById(R.id.advertisement).setVisibility(View.GONE);
		ImageFetcher iF = null;
		TextView text = (TextView) v.findViewById(R.id.tvAddress);
		TextView textDist = (TextView) v
				.findViewById(R.id.txtDistance);
		if (getDist() != null) {
			textDist.setVisibility(View.VISIBLE);
			textDist.setText(getDist());
		} else {
			textDist.setVisibility(View.GONE);
		}
		FadeImageView ivBusiness = (FadeImageView) v
				.findViewById(R.id.ivBusinessImage);
		ivBusiness.setPlaceHolderImage(R.drawable.placeholder);
		ivBusiness.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		ivBusiness.setPlaceHolderScaleType(ImageView.ScaleType.CENTER);

		TextView textRev = (TextView) v.findViewById(R.id.tvReviewCount);
		textRev.setText(getReviewsCntText());

		TextView textTitle = (TextView) v.findViewById(R.id.txtMainTitle);
		textTitle.setText(getTitle());

		// Both branches below set the address label's left alignment and margin, so a row last
		// bound for the other case is fully overwritten.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();

		if (getImgURL() != null) {
			lp.addRule(RelativeLayout.ALIGN_LEFT, -1);
			lp.setMargins(sevenDP, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			ivBusiness.setVisibility(View.VISIBLE);
			// resetImage receives the cached bitmap, or null on a cache miss. A miss creates the
			// fetcher, which is given the image view, the title view and the picSize dimensions.
			Bitmap b = DataAccess.getInstance().getBitmapFromMemCache(
					getImgURL(), picSize, 1);
			ivBusiness.resetImage(b);
			if (b == null) {
				iF = new ImageFetcher(ivBusiness, textTitle,
						picSize.getWidth(), picSize.getHeight());
			}
		} else {
			lp.addRule(RelativeLayout.ALIGN_LEFT, textTitle.getId());
			lp.setMargins(0, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			ivBusiness.setVisibility(View.GONE);
		}

		ImageView ivRating = (ImageView) v.findViewById(R.id.ivRating);
		ivRating.setImageResource(getStarRating());
		// A place with more than one branch shows its branch count, such as "3 " followed by the
		// branches string, instead of an address. An empty or null address shows the "not
		// available" string.
		if (branchCount > 1) {
			text.setText(branchCount + " "
					+ v.getResources().getString(R.string.generic_branches));
		} else {
			if ((getAddress() == null) || (getAddress().length() == 0)) {
				text.setText(v.getResources().getString(
						R.string.generic_notavailable));
			} else {
				text.setText(getAddress());
			}
		}
		TextView textCat = (TextView) v
				.findViewById(R.id.txtBusinessCategory);
		// A null or empty category shows the generic event venues string.
		if (getCategory() != null && getCategory().length() > 0) {
			textCat.setText(getCategory());
		} else {
			textCat.setText(v.getResources().getString(R.string.generic_eventvenues));
		}
		return iF;
	}
 
	/**
	 * Replaces the reviews list with the "reviews" array. An empty or missing array keeps the
	 * existing reviews, and a failing entry ends the loop with the reviews added so far.
	 */
	private void addReviews(JSONObject jObj) {
		try {
			JSONArray jReviews = jObj.getJSONArray("reviews");

			if (jReviews.length() > 0) {
				if (reviews != null) {
					reviews.clear();
				} else {
					reviews = new ArrayList<ReviewView>();
				}
				for (int idx = 0; idx < jReviews.length(); idx++) {
					JSONObject jReviewin = jReviews.getJSONObject(idx);
					ReviewView tmpLocal = new ReviewView(jReviewin, title);
					reviews.add(tmpLocal);
				}
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Pairs each "picurls" entry with the "fullpicurls" entry at the same index. An index missing
	 * from fullpicurls throws, which ends the loop with the images added so far. An empty picurls
	 * array keeps the current images.
	 */
	private void addImages(JSONObject jObj) {
		try {
			JSONArray jPictureURLs = jObj.getJSONArray("picurls");
			JSONArray jPictureFullURLs = jObj.getJSONArray("fullpicurls");

			if (jPictureURLs.length() > 0) {
				if (images == null) {
					images = new ArrayList<PlaceUploadedImage>();
				} else {
					images.clear();
				}
				for (int idx = 0; idx < jPictureURLs.length(); idx++) {
					String picURL = jPictureURLs.getString(idx);
					String fullPicURL = jPictureFullURLs.getString(idx);
					images.add(new PlaceUploadedImage(picURL, fullPicURL));
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Rebuilds branches from the "branches" array, parsing each entry with the branch key set and
	 * a null image URL.
	 */
	private void addBranches(JSONObject jObj) {
		try {
			JSONArray jBranches = jObj.getJSONArray("branches");
			if (jBranches.length() > 0) {
				if (branches != null) {
					branches.clear();
				} else {
					branches = new ArrayList<PlaceView>();
				}
				for (int idx = 0; idx < jBranches.length(); idx++) {
					JSONObject jbranchin = jBranches.getJSONObject(idx);
					PlaceView tmpLocal = new PlaceView(jbranchin, true, null);
					// Only entries whose label exactly equals this place's title are kept; any
					// other entry is dropped.
					if (getTitle().compareTo(tmpLocal.getTitle()) == 0)
						branches.add(tmpLocal);
				}
				// Sorts branches by their derived branch address, such as "Beirut: Hamra St". A
				// comparison that throws counts as equal.
				Collections.sort(branches, new Comparator<PlaceView>() {

					@Override
					public int compare(PlaceView object1, PlaceView object2) {
						int comRes = 0;
						try {
							comRes = object1.getBranchAddress()
									.compareTo(object2.getBranchAddress());
						} catch (Exception ex) {
						}
						return comRes;
					}
				});

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Merges a detail response into this place. Each key is optional, and a missing or malformed
	 * key leaves its field unchanged. The title may be filled first from "entryname", because
	 * myReview, the branch filter and the reviews all use title.
	 */
	public void addPlaceDetails(JSONObject jObj) {
		try {
			if (jObj.has("description")) {
				this.description = jObj.getString("description");
				// An empty description or the literal text "null", in any case, is stored as null.
				if ((this.description == null)
						|| (this.description.length() == 0)
						|| (this.description.compareToIgnoreCase("null") == 0)) {
					this.description = null;
				}
			}
		} catch (Exception ex) {
		}
		try {
			this.totalRatings = jObj.getInt("totalreviews");
		} catch (Exception ex) {
		};
		
		if (jObj.has("closed"))
		{
			try {
				this.closed = jObj.getInt("closed");
			} catch (Exception ex) {
			}
		}
		try {
			this.starRating = Math.round((float)jObj.getDouble("averagerating"));
		} catch (Exception ex) {
		}
		try {
			this.category = jObj.getString("categoryname");
		} catch (Exception ex) {
		}
		try {
			this.whereLebURL = Configuration.getAppContext().getResources()
					.getString(R.string.host) + jObj.getString("itemlink");
		} catch (Exception ex) {
		}

		// "entryname" fills the title only when no title is set yet, so an existing title always
		// wins.
		if (jObj.has("entryname")) {
			if ((this.title == null) || (this.title.length() == 0)) {

				try {
					this.title = jObj.getString("entryname");
				} catch (Exception ex) {
				}
			}
		}
		
		if (jObj.has("isowned"))
		{
			try {
				this.ownershipStatus= jObj.getInt("isowned");
			} catch (Exception ex) {
			}
		}
		
		if (jObj.has("owner"))
		{
			try {
				this.ownerID = jObj.getInt("owner");
			} catch (Exception ex) {
			}
		}
		// An empty "picurl" keeps the current image URL. A non-empty one is prefixed with
		// HOSTNAME.
		if (jObj.has("picurl")) {
			try {
				String tmp = jObj.getString("picurl");
				if ((tmp != null) && (tmp.length() > 0)) {
					this.imgURL = Configuration.HOSTNAME
							+ jObj.getString("picurl");
				}
			} catch (Exception ex) {
			}
		}
		try {
			this.address = jObj.getString("address");
		} catch (Exception ex) {
		}

		// "a|b" sets phones to {"a", "b"}. An empty or missing value leaves phones as it was.
		try {
			String tmp = jObj.getString("phones");

			if ((tmp != null) && (tmp.length() > 0))
				phones = tmp.split("\\|");
		} catch (Exception ex) {
		}

		// telephone takes the first number only if it is still unset, so a joined string from an
		// earlier constructor is kept.
		if ((this.telephone == null) && (phones != null) && (phones.length > 0)) {
			this.telephone = phones[0];
		}

		try {
			this.lat = Float.parseFloat(jObj.getString("lat"));
		} catch (Exception ex) {
		};
		try {
			this.lon = Float.parseFloat(jObj.getString("lon"));
		} catch (Exception ex) {
		};
		
		if (jObj.has("myreview"))
		{
			try {
				JSONObject objMyReview = jObj.getJSONObject("myreview");
				myReview = new ReviewView(objMyReview, this.title);
			} catch (Exception ex) {
			};
			
		}

		// These run last, so the branch title filter and the review titles see the title set
		// above.
		this.addBranches(jObj);
		this.addReviews(jObj);
		this.addImages(jObj);
	}

	/**
	 * Appends one more page of reviews and returns true when the response held at least one
	 * review. If no reviews list exists yet, it still returns true but adds nothing.
	 */
	public boolean addMoreReviews(JSONObject jObj) {
		boolean retVal = false;
		try {
			JSONArray jReviews = jObj.getJSONArray("reviews");

			if (jReviews.length() > 0) {
				retVal = true;
				// Unlike addReviews, this never clears or creates the list. A failing entry stops
				// the loop with the earlier entries already appended.
				if (reviews != null) {
					for (int idx = 0; idx < jReviews.length(); idx++) {
						JSONObject jobjin = jReviews.getJSONObject(idx);
						ReviewView tmpRev = new ReviewView(jobjin, title);
						reviews.add(tmpRev);
					}
				}
			}
		} catch (Exception ex) {
		}
		return retVal;
	}
}
