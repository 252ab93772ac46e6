/*
 * Holds a version name, item id, like count and show-time and cinema text, and carries them across
 * a Parcel. Both constructors assign every field, and there are no setters, so values stay fixed
 * after construction. The Parcel constructor reads fields in the same order writeToParcel writes
 * them.
 */
package com.alridor.android.whereleb.views;

import android.os.Parcel;
import android.os.Parcelable;

public class MovieVersion implements Parcelable {
    /**
     * Both constructors overwrite these defaults, so they are never seen from outside.
     */
    private int itemID = -1;
    private String versionName = null;
    private int totalLikes = 0;
    private String showTimes = "";
    private String cinemas = "";

    public MovieVersion(String versionName, int itemID, int totalLikes, String showTimes, String cinemas) {
        this.versionName = versionName ;
        this.itemID = itemID;
        this.totalLikes = totalLikes;
        this.showTimes = showTimes;
        this.cinemas = cinemas;
    }

    /**
     * Reads int, string, int, string, string, which must mirror writeToParcel exactly or fields
     * shift.
     */
    public MovieVersion(Parcel parcel) {
        itemID = parcel.readInt();
        versionName = parcel.readString();
        totalLikes = parcel.readInt();
        showTimes = parcel.readString();
        cinemas = parcel.readString();
    }

	public int getItemID() {
		return itemID;
	}

	public int getTotalLikes() {
		return totalLikes;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getShowTimes() {
		return showTimes;
	}

	public String getCinemas() {
		return cinemas;
	}

    public static final Parcelable.Creator<MovieVersion> CREATOR
            = new Parcelable.Creator<MovieVersion>() {
        public MovieVersion createFromParcel(Parcel in) {
            return new MovieVersion(in);
        }

        public MovieVersion[] newArray(int size) {
            return new MovieVersion[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemID);
        dest.writeString(versionName);
        dest.writeInt(totalLikes);
        dest.writeString(showTimes);
        dest.writeString(cinemas);
    }

}
