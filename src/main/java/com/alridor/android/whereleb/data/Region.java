/*
 * Describes a named geographic region that can be built in code or from a JSON object, and passed
 * between components as a Parcelable. From a centre point and a lookup range in kilometres,
 * computePolygon derives a bounding box (lat1..lat2, lon1..lon2). A lowercased, pipe-separated
 * pattern string holds the name plus any aliases, and match tests free text against it. Parcel
 * writing and reading use the same field order, after the superclass data.
 */
package com.alridor.android.whereleb.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alridor.android.whereleb.views.ItemView;

import java.util.ArrayList;

import org.json.JSONObject;

public class Region extends ItemView implements Parcelable {
	/**
	 * Assigned only when rebuilt from a parcel; the other constructors leave it at -1 and set the
	 * inherited itemID instead.
	 */
	private int regionID = -1;
	private String name = null;
	private float lat = 0;
	private float lon = 0;
	private float lat1 = 0;
	private float lon1 = 0;
	private float lat2 = 0;
	private float lon2 = 0;
	private float lookupRange = 0;
	/**
	 * Lowercased name followed by any aliases, joined with |. match searches it as one string and
	 * also splits it into patterns.
	 */
	private String pattern = null;
	private int order = 0;
	private int goOutEnabled = 1;
	/**
	 * Split of pattern built by the first match call and cached afterwards. It is not written to
	 * parcels.
	 */
	private ArrayList<String> patterns = null;

	public static final Parcelable.Creator<Region> CREATOR
		= new Parcelable.Creator<Region>() {
		public Region createFromParcel(Parcel in) {
			return new Region(in);
		}

		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes, superclass data first. patterns is left
	 * null and rebuilt on demand.
	 */
	Region(Parcel parcel) {
		super(parcel);
		regionID = parcel.readInt();
		name = parcel.readString();
		lat = parcel.readFloat();
		lon = parcel.readFloat();
		lat1 = parcel.readFloat();
		lat2 = parcel.readFloat();
		lon1 = parcel.readFloat();
		lon2 = parcel.readFloat();
		lookupRange = parcel.readFloat();
		pattern = parcel.readString();
		order = parcel.readInt();
		goOutEnabled = parcel.readInt();
	}
	
	/**
	 * name must be non-null because it is lowercased here. The bounding box and lookup range stay
	 * at 0.
	 */
	public Region(int id, String name, int order) {
		this.itemID = id;
		this.name = name;
		this.pattern = this.name.toLowerCase();
		this.order = order; 
	}

	public Region(String name, int order) {
		this.name = name;
		this.order = order;
	}

	public Region(int id, String name, float lat, float lon, float lookupRange, int order) {
		super(id, null, null);
		this.name = name;
		this.pattern = this.name.toLowerCase();
		this.lookupRange = lookupRange;
		this.lat = lat;
		this.lon = lon;
		this.computePolygon(lat, lon);
		this.order = order;
	}

	// Bounding box around (lat, lon), lookupRange in km (~111 km per degree)
	private void computePolygon(float lat, float lon) {
		// Example: lookupRange 11.1 at lat 60 gives cos 0.5, so 0.5*111 = 55.5 and 11.1/55.5 =
		// 0.2, making lon1/lon2 = lon ∓ 0.2 and lat1/lat2 = lat ∓ 0.1.
		lon1 = (float) (lon - (lookupRange/Math.abs(Math.cos(Math.toRadians(lat))*111))); 
		lon2 = (float) (lon + (lookupRange/Math.abs(Math.cos(Math.toRadians(lat))*111))); 
		lat1 = (float) (lat - (lookupRange/111)); 
		lat2 = (float) (lat + (lookupRange/111)); 
	}

	/**
	 * Requires id, name, lat, lon, range and order. A missing or non-numeric value makes the
	 * org.json getter throw, aborting construction.
	 */
	public Region(JSONObject obj) throws Exception {
		super();
		itemID = obj.getInt("id");
		name = obj.getString("name");
		lat = (float)obj.getDouble("lat");
		lon = (float)obj.getDouble("lon");
		lookupRange = (float)obj.getDouble("range");
		// Must run after lat, lon and lookupRange are assigned, because computePolygon reads the
		// lookupRange field.
		computePolygon(lat, lon);
		order = obj.getInt("order");
		pattern = name.toLowerCase();
		
		// Defaults to enabled; a present but unparsable goout value keeps 1.
		goOutEnabled = 1;
		if (obj.has("goout")) {
			try {
				goOutEnabled = obj.getInt("goout");
			}catch (Exception e) {
			}
		}
		
		if (obj.has("pattern")) {
			String pat = obj.getString("pattern");
			// Text that is exactly "null" is skipped, so only real alias strings are appended.
			if (pat.compareTo("null") != 0)
				pattern += "|" + pat.toLowerCase();
		}
	}

	public void setPattern(String value) {
		pattern += "|" + value.toLowerCase(); 
	}

	public boolean match(String strCompare) {
		// A region whose inherited id is -1 matches any input.
		if (this.itemID == -1)
			return true;
		
		// Lowercasing the input against the lowercased patterns makes the test case-insensitive; a
		// null input throws NullPointerException.
		String needle = strCompare.toLowerCase();
		if (patterns == null) {
			String[] patts = pattern.split("\\|");
			patterns = new ArrayList<String>();
			for (String p : patts) {
				patterns.add(p);
			}
		}
		// First test: the input is a substring of the whole pattern string, e.g. "bei" against
		// "beirut|hamra". An empty input always matches here.
		if (pattern.contains(needle))
			return true;
		// Second test: any single alias appears inside the input, e.g. "hamra street" contains
		// "hamra".
		for (String p : patterns) {
			if (needle.contains(p))
				return true;
		}
		return false;
	}


	public int getRegionID() {
		return regionID;
	}

	/**
	 * Returns the stored goout value, 1 unless JSON or a setter changed it.
	 */
	public int isGoOutEnabled() {
		return goOutEnabled;
	}

	public void setGoOutEnabled(int val) {
		this.goOutEnabled = val;
	}

	public String getName() {
		return name;
	}

	public float getLat() {
		return lat;
	}

	public float getLat1() {
		return lat1;
	}

	public float getLat2() {
		return lat2;
	}
	
	public float getLon() {
		return lon;
	}

	public float getLon1() {
		return lon1;
	}

	public float getLon2() {
		return lon2;
	}
	
	public int getOrder() {
		return order;
	}
	
	public float getLookupRange(){
		return lookupRange;
	}

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		// Superclass fields go first so that the parcel constructor's super(parcel) reads them
		// before Region's own fields.
		super.writeToParcel(parcel, arg1);
		parcel.writeInt(regionID);
		parcel.writeString(name);
		parcel.writeFloat(lat);
		parcel.writeFloat(lon);
		parcel.writeFloat(lat1);
		parcel.writeFloat(lat2);
		parcel.writeFloat(lon1);
		parcel.writeFloat(lon2);
		parcel.writeFloat(lookupRange);
		parcel.writeString(pattern);
		parcel.writeInt(order);
		parcel.writeInt(goOutEnabled);
	}
	
}
