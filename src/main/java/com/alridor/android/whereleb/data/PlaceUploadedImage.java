/*
 * Holds a default and a full image URL for an uploaded place image and carries them between
 * components as an Android Parcelable.
 */
package com.alridor.android.whereleb.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceUploadedImage implements Parcelable
{
	private String defaultImage = null;
	private String fullImage = null;
	
	/**
	 * Reads the strings in the order writeToParcel writes them; changing one order without the
	 * other swaps the two URLs.
	 */
	public PlaceUploadedImage(Parcel parcel)
	{
		defaultImage = parcel.readString();
		fullImage = parcel.readString();
	}
	
	public PlaceUploadedImage(String defaultImageURL, String fullImageURL)
	{
		defaultImage = defaultImageURL;
		fullImage = fullImageURL;
	}
	
	public String getDefaultImageURL()
	{
		return defaultImage;
	}
	
	public String getFullImageURL()
	{
		return fullImage;
	}
	
	@Override
	public int describeContents()
	{
		// No file descriptors are held, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(defaultImage);
		dest.writeString(fullImage);
	}      
    
    /**
     * Android finds this static CREATOR by name to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PlaceUploadedImage> CREATOR
            = new Parcelable.Creator<PlaceUploadedImage>() 
    {
        public PlaceUploadedImage createFromParcel(Parcel in) 
        {
            return new PlaceUploadedImage(in);
        }
 
        public PlaceUploadedImage[] newArray(int size) 
        {
            return new PlaceUploadedImage[size];
        }
    };
}
