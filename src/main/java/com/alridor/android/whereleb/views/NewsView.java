/*
 * Groups the headlines of one news source. The constructor takes the source's JSON array, reads
 * the source id, name, logo, URL and description from its first element, and wraps every element,
 * including the first, as a NewsItemView. populateView binds the source row, ticking the checkbox
 * when the source is not banned. It returns an ImageFetcher only when the logo misses the memory
 * cache.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsView extends ItemView {

	private String sourceURL=null;
	private String sourceDescription=null;
	private String sourceKey=null;
	private boolean isBanned=false;
	
	private ArrayList<NewsItemView> list;

	/**
	 * An empty array leaves the list empty and the source fields unset. A missing key in any
	 * element throws out of the constructor.
	 */
	public NewsView(String key, JSONArray newsItemsJSON) throws Exception{
		list=new ArrayList<NewsItemView>();
		sourceKey=key;
		for (int i=0;i<newsItemsJSON.length();i++)
		{
			JSONObject itm = newsItemsJSON.getJSONObject(i);
			if (i==0)
			{
				// sourceid arrives as a string and is parsed to an int.
				itemID =Integer.parseInt(itm.getString("sourceid")); 
				title  =Configuration.toArabicIfNeeded(itm.getString("name")); 
				imgURL =Configuration.HOSTNAME+"mobile/admin/"+itm.getString("pic"); 
				sourceURL  =itm.getString("url");
				sourceDescription = Configuration.toArabicIfNeeded(itm.getString("description"));
				
			}
			NewsItemView newsItemView = new NewsItemView(this,itm);
			list.add(newsItemView);
			
		}
	}

	@Override
	public ImageFetcher populateView(View parentView) {
		
		ImageFetcher backgroundImageFetcher =null;
		
		// A ticked box means the source is shown, the inverse of isBanned.
		CheckBox chkNewsSource = (CheckBox)parentView.findViewById(R.id.chkSource);
		chkNewsSource.setChecked(!this.isBanned);
			
		TextView txtNewsSourceTitle = (TextView) parentView.findViewById(R.id.txtNewsSourceTitle);
		txtNewsSourceTitle.setText(this.getTitle());
		
		TextView txtNewsSourceDesc = (TextView) parentView.findViewById(R.id.txtNewsSourceDesc);
		txtNewsSourceDesc.setText(this.getSourceDescription());
		
		FadeImageView ivImage = (FadeImageView) parentView.findViewById(R.id.ivNewsSourceImage);
		ivImage.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		// Shows a news placeholder until the logo is loaded.
		ivImage.setPlaceHolderImage(R.drawable.newsplaceholder);
		if (this.getImgURL()!=null)
		{	
			Bitmap bm =  DataAccess.getInstance().getBitmapFromMemCache(this.getImgURL(),null,1);
			ivImage.resetImage(bm);
			if (bm==null)
				backgroundImageFetcher = this.new ImageFetcher(ivImage,txtNewsSourceTitle,0,0);
		}
				
		return backgroundImageFetcher;
	}
	
	public void setIsBanned(boolean banned)
	{
		this.isBanned=banned;
	}

	public boolean getIsBanned()
	{
		return this.isBanned;
	}

	/**
	 * Returns the live list built by the constructor, not a copy.
	 */
	public ArrayList<NewsItemView> getNewsItems()
	{
		return list;
	}
	
	public String getSourceURL()
	{
		return this.sourceURL;
	}
	
	public String getSourceDescription()
	{
		return this.sourceDescription;
	}
	
	public String getSourceKey()
	{
		return this.sourceKey;
	}
	
	

}
