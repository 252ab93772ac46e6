/*
 * Holds one news headline from a news source and binds it onto a row. It is built either from a
 * JSON item, which turns the pushdate and pubdate epoch seconds into display strings, or from a
 * Parcel read in the order writeToParcel writes it. The click flag decides whether populateView
 * makes the row tappable and shows its arrow. populateView returns an ImageFetcher only when the
 * picture is missing from the memory cache.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class NewsItemView extends ItemView implements Parcelable {

	/**
	 * Publication time in the form "EEE @ h:mm a". It stays empty when pubdate is 0 or less.
	 */
	private String date="";
	private String pushDate="";
	private String guid=null;
	private String link=null;
	/**
	 * Keeps 1 when the JSON has no usable click value.
	 */
	private int click=1;
	/**
	 * After JSON construction this holds the pubdate seconds, because the pushdate value is
	 * overwritten.
	 */
	private long unixDate = 0;
	
	
	public NewsItemView(Parcel in) {
		// Must read fields in the same order as writeToParcel.
		super(in);
		date = in.readString();
		pushDate = in.readString();
		guid = in.readString();
		link = in.readString();
		unixDate = in.readLong();
		click = in.readInt();
	}

	public NewsItemView(NewsView parentNewsSource, JSONObject newsItemJSON) throws Exception{
		// The id arrives as a string and is parsed; the image URL is a fixed prefix plus pic. A
		// missing id, pic, title, name, guid, link, pushdate or pubdate throws out of the
		// constructor.
		super(Integer.parseInt(newsItemJSON.getString("id")),null,"http://www.cityguide.example/mobile/admin/" + newsItemJSON.getString("pic"));
		String title = newsItemJSON.getString("title");
		this.title = Configuration.toArabicIfNeeded(title);
		this.description = newsItemJSON.getString("name");
		guid = newsItemJSON.getString("guid");
		link = newsItemJSON.getString("link");
		try { click = newsItemJSON.getInt("click"); } catch (Exception e) { }
		
		unixDate = Long.parseLong(newsItemJSON.getString("pushdate"));
		if (unixDate>0)
		{
			SimpleDateFormat dateTran = new SimpleDateFormat("EEE MMM d, yyyy", java.util.Locale.ENGLISH); 
			// Seconds are multiplied by 1000 because Date takes milliseconds, then formatted in
			// the default time zone; 86400 gives "Fri Jan 2, 1970" at UTC.
			java.util.Date mydate = new java.util.Date(unixDate*1000);
			pushDate = dateTran.format(mydate);
		}
		
		unixDate = Long.parseLong(newsItemJSON.getString("pubdate"));
		if (unixDate>0)
		{
			SimpleDateFormat dateTran = new SimpleDateFormat("EEE @ h:mm a", java.util.Locale.ENGLISH); 
			java.util.Date mydate = new java.util.Date(unixDate*1000);
			date = dateTran.format(mydate);
		}
        
	}
	
	public boolean isClickable()
	{
		// Only the value 1 counts here, whereas populateView disables the row only for 0.
		return (this.click==1);
	}
	 
	public String getGUID()
	{
		return guid;
	}
	
	public String getLink()
	{
		return link;
	}
		
	public String getDate()
	{
		return this.date;
	}
	
	public String getPushDate()
	{
		return this.pushDate;
	}
	
	public long getUnixDate()
	{
		return this.unixDate;
	}
	
	
	@Override
	public ImageFetcher populateView(View parentView) {
		
		ImageFetcher backgroundImageFetcher =null;
		ImageView ivGoToItem = (ImageView) parentView.findViewById(R.id.ivGoToNewsItem); 
		// Both branches set the arrow, background and clickability, so no earlier binding of this
		// view carries over.
		if (click==0)
		{
			ivGoToItem.setVisibility(View.GONE);
			parentView.setBackgroundResource(R.drawable.background);
			parentView.setClickable(false);
		}
		else
		{
			ivGoToItem.setVisibility(View.VISIBLE);
			parentView.setBackgroundResource(R.drawable.selectoritemview);
			parentView.setClickable(true);
		}
			
		TextView txtItemTitle = (TextView) parentView.findViewById(R.id.txtNewsItemTitle);
		if (txtItemTitle!=null)
			txtItemTitle.setText(this.getTitle());
		
		TextView txtItemDate = (TextView) parentView.findViewById(R.id.txtNewsItemDate);
		if (txtItemDate!=null)
			txtItemDate.setText(this.getDate());
		
		FadeImageView ivImage = (FadeImageView) parentView.findViewById(R.id.ivNewsItemImage);
		// No placeholder is used here, unlike the source rows in NewsView.
		ivImage.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		ivImage.setNoPlaceHolderImage();
		TextView txtTitle = (TextView) parentView.findViewById(R.id.txtFakeNewsTitle);
		txtTitle.setText(this.getTitle());
		if (this.getImgURL()!=null)
		{	
			// Looked up with no target size, and on a miss the fetcher is created with 0 and 0.
			Bitmap bm =  DataAccess.getInstance().getBitmapFromMemCache(this.getImgURL(),null,1);
			ivImage.resetImage(bm);
			if (bm==null)
				backgroundImageFetcher = this.new ImageFetcher(ivImage,txtTitle,0,0);
		}
		
		return backgroundImageFetcher;
	}

	public static final Parcelable.Creator<NewsItemView> CREATOR = new Parcelable.Creator<NewsItemView>() {
	    public NewsItemView createFromParcel(Parcel in) {
	        return new NewsItemView(in); 
	    }
	
	    public NewsItemView[] newArray(int size) {
	        return new NewsItemView[size];
	    }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(date);
		out.writeString(pushDate);
		out.writeString(guid);
		out.writeString(link);
		out.writeLong(unixDate);
		out.writeInt(click);
	}

	

}
