/*
 * Describes a category, received from JSON or built in code, and decides whether text belongs to
 * it through a lowercase pattern string whose alternatives are joined by "|". match splits that
 * string on its first call and keeps the pieces. The Parcel methods carry the fields but not this
 * cached list.
 */
package com.alridor.android.whereleb.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alridor.android.whereleb.views.ItemView;

import java.util.ArrayList;

import org.json.JSONObject;

public class Category extends ItemView implements Parcelable {
	private String name = null;
	private String pattern = null;
	private String display = null;
	private int goOutEnabled = 1;
	private int order = 0;
	private ArrayList<String> patterns = null;

	public Category(int id, String name, String display, int goout, int order) {
		super(id, null, null);
		this.name = name;
		this.display = display;
		// The category's own name, lowercased, becomes the first alternative.
		pattern = name.toLowerCase();
		goOutEnabled = goout;
		this.order = order;
	}

	public Category(String name, String display, int order) {
		this.name = name;
		this.display = display;
		this.order = order;
	}

	public Category(JSONObject obj) throws Exception {
		itemID = obj.getInt("id");
		name = obj.getString("name");
		display = obj.getString("display");
		goOutEnabled = obj.getInt("goout");
		order = obj.getInt("order");
		pattern = name.toLowerCase();

		if (obj.has("pattern")) {
			String pat = obj.getString("pattern");
			// Skips the text "null", which getString returns for a JSON null value.
			if (pat.compareTo("null") != 0)
				pattern += "|" + pat.toLowerCase();
		}
	}

	public void setPattern(String value) {
		pattern += "|" + value.toLowerCase();
	}

	/**
	 * An itemID of -1 matches any text. Otherwise text matches when the whole pattern string
	 * contains it, or when it contains any single alternative. With pattern "restaurant|food",
	 * "rest" matches by the first test and "Food Court" by the second. An empty string always
	 * matches.
	 */
	public boolean match(String strCompare) {
		if (itemID == -1)
			return true;
		boolean ret = false;
		String s = strCompare.toLowerCase();

		// The split list is built only once, so alternatives added later by setPattern reach only
		// the whole-string test.
		if (patterns == null) {
			String patts[] = pattern.split("\\|");
			patterns = new ArrayList<String>();
			for (String p : patts) {
				patterns.add(p);
			}
		}
		if (pattern.contains(s)) {
			ret = true;
		} else {
			for (String p : patterns) {
				if (s.contains(p)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public int isGoOutEnabled() {
		return goOutEnabled;
	}

	public String getName() {
		return name;
	}

	public String getDisplay() {
		return display;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	Category(Parcel parcel) {
		super(parcel);
		name = parcel.readString();
		pattern = parcel.readString();
		display = parcel.readString();
		goOutEnabled = parcel.readInt();
		order = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		super.writeToParcel(parcel, arg1);
		parcel.writeString(name);
		parcel.writeString(pattern);
		parcel.writeString(display);
		parcel.writeInt(goOutEnabled);
		parcel.writeInt(order);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel parcel) {
			return new Category(parcel);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
