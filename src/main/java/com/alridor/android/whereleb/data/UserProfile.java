/*
 * Builds a user's profile from server JSON: identity and optional fields from the user object,
 * rank text and image from the rank object, one feed list that holds review items and photo-upload
 * items merged by title and sorted newest first, and a list of bookmarked places. Parsing is
 * forgiving. Most optional fields, and every list entry, are read inside their own try blocks, so
 * a bad value or entry is skipped and the field keeps its default. After construction, plain
 * getters and setters expose the fields.
 */
package com.alridor.android.whereleb.data;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.views.FeedView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile
{
	/**
	 * Only "id", "userfullname", "joinedsince" and "userrank" are read outside a try block, so if
	 * any of them is missing or has the wrong type, the constructor throws instead of building a
	 * profile.
	 */
	private int subscriberID=-1;
	
	private String name=null;
	private int reviewsCount=0;
	private int photosUploadCount=0;
	private int joinedSince=0;
	private String rank=null;
	private String score=null;
	
	private String profileImage=null;
	private String rankImage=null;
	
	private String birthDate=null;
	/**
	 * Stays -1 when "gender" is missing, holds the text "null", or is not an int.
	 */
	private int gender=-1;
	private String manualRank=null;
	
	/**Bookmarked PlaceViews**/
	private ArrayList<PlaceView> bookmarkedPlaces=null;
	
	/**Review and photo upload feeds**/
	private ArrayList<FeedView> feeds=null;
	
	/**
	 * Builds the profile from the user, rank, review, photo and bookmark json data.
	 * @throws Exception 
	 * **/
	public UserProfile(JSONObject userProfile, JSONArray reviews, JSONArray photos, JSONObject rankProfile, JSONArray bookmarks) throws Exception
	{
		subscriberID=userProfile.getInt("id");
		
		name=userProfile.getString("userfullname");
		joinedSince=userProfile.getInt("joinedsince");
		// A value equal to the text "null" counts as absent. An empty path gives null rather than
		// the bare hostname.
		if (userProfile.has("picture")&&(userProfile.getString("picture").compareTo("null")!=0))
			try{
				// Example: picture "/img/u1.jpg" becomes Configuration.HOSTNAME followed by
				// "/img/u1.jpg", and "" gives null.
				profileImage=(userProfile.getString("picture").length()==0)?null:Configuration.HOSTNAME+userProfile.getString("picture");
			}
			catch (Exception e){}
		if (userProfile.has("birthdate")&&(userProfile.getString("birthdate").compareTo("null")!=0))
			try{birthDate=userProfile.getString("birthdate");}catch (Exception e){}
		
		if (userProfile.has("gender")&&(userProfile.getString("gender").compareTo("null")!=0))
			try{gender=userProfile.getInt("gender");}catch (Exception e){}
		
		if (userProfile.has("manualrank")&&(userProfile.getString("manualrank").compareTo("null")!=0))
			try{this.setManualRank(userProfile.getString("manualrank"));}catch (Exception e){}
		
		
		rank=rankProfile.getString("userrank");
		// Unlike the optional user keys, "userrank2" is read outside a try block, so a present but
		// non-string value throws out of the constructor.
		if (rankProfile.has("userrank2"))
			score=rankProfile.getString("userrank2");
		if (rankProfile.has("rankimage"))
			try{rankImage=(rankProfile.getString("rankimage").length()==0)?null:Configuration.HOSTNAME+rankProfile.getString("rankimage");}
			catch (Exception e){}
		
		// When reviews is null, feeds stays null here; the photo block or the check after it
		// creates the list later.
		if (reviews!=null)
		{
			try
			{
				// Counts every array entry, including entries that fail to parse and are left out
				// of feeds.
				reviewsCount=reviews.length();
				feeds=new ArrayList<FeedView>();
				for (int i=0; i<reviews.length(); i++)
				{
					try
					{
						JSONObject feed=reviews.getJSONObject(i);
						FeedView feedView=new FeedView(feed, FeedView.FEEDTYPE.REVIEW);
						try{feeds.add(feedView);}catch(Exception e){}
					}
					catch(Exception e){}
				}
			}catch (Exception e){}
		}
		
		
		// photo uploads with the same title are combined into one feed item
		HashMap<String, FeedView> h=new HashMap<String, FeedView>();
		if (photos!=null)
		{
			try
			{
				// Counts raw uploads, not merged items: three photos that share one title give 3
				// here but one feed item.
				photosUploadCount=photos.length();
				if (feeds==null) feeds=new ArrayList<FeedView>();
				
				for (int i=0; i<photos.length(); i++)
				{
					try
					{
						JSONObject photo=photos.getJSONObject(i);
						FeedView feedView=new FeedView(photo, FeedView.FEEDTYPE.UPLOADPHOTO);
						try
						{
							// The first upload seen with a title is the one kept and added to
							// feeds; each later upload with the same title is passed to its
							// combine().
							if (h.containsKey(feedView.getTitle()))
							{
								FeedView fv=h.get(feedView.getTitle());
								fv.combine(feedView);
							}
							else
								h.put(feedView.getTitle(), feedView);
						}
						catch(Exception e)
						{
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// Merged uploads are appended after all reviews. HashMap order is undefined, so the sort
		// below is what sets the final order. Without reviews and uploads the list is empty.
		if (feeds==null) feeds=new ArrayList<FeedView>();
		Set<Map.Entry<String, FeedView>> set = h.entrySet();
		Iterator<Map.Entry<String, FeedView>> i = set.iterator();
		while(i.hasNext()) 
		{
			Map.Entry<String, FeedView> me = i.next();
			FeedView fv=me.getValue();
			feeds.add(fv);
		}
		
		//-------------sort arraylist, newest first ---------------------------
		Collections.sort(feeds, new Comparator<FeedView>() 
		{
		    // Compares fv2's date to fv1's, the reverse of natural order, so larger dates sort
		    // first: dates "1700" and "1500" put the "1700" item ahead. If either date does not
		    // parse as a long, the pair compares equal.
		    public int compare(FeedView fv1, FeedView fv2) 
		    {
		    	int compareResult=0;
		    	try
				{
					Long num1=Long.valueOf(fv2.getDate());
					Long num2=Long.valueOf(fv1.getDate());
					compareResult=num1.compareTo(num2);
				}
				catch (Exception e)
				{
				}
		        return compareResult;
		    }
		});
		
		// bookmarkedPlaces stays null when no array is given, unlike feeds, which always ends up
		// as a list. An empty array gives an empty list, and entries whose PlaceView construction
		// throws are skipped.
		if (bookmarks!=null)
		{
			try
			{
				bookmarkedPlaces=new ArrayList<PlaceView>();
				for (int index=0; index<bookmarks.length(); index++)
				{
					try
					{
						JSONObject bookmark=bookmarks.getJSONObject(index);
						PlaceView placeView=new PlaceView(bookmark);
						try{bookmarkedPlaces.add(placeView);}catch(Exception e){}
					}catch (Exception e){}
				}
			}
			catch (Exception e){}
		}
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getReviewsCount()
	{
		return reviewsCount;
	}
	public void setReviewsCount(int reviewsCount)
	{
		this.reviewsCount = reviewsCount;
	}
	public int getPhotosUploadCount()
	{
		return photosUploadCount;
	}
	public void setPhotosUploadCount(int photosUploadCount)
	{
		this.photosUploadCount = photosUploadCount;
	}
	public int getJoinedSince()
	{
		return joinedSince;
	}
	public void setJoinedSince(int joinedSince)
	{
		this.joinedSince = joinedSince;
	}
	public String getRank()
	{
		return rank;
	}
	public void setRank(String rank)
	{
		this.rank = rank;
	}
	
	public String getScore() 
	{
		return score;
	}
	public void setScore(String score) 
	{
		this.score = score;
	}
	public String getProfileImage()
	{
		return profileImage;
	}
	public void setProfileImage(String profileImage)
	{
		this.profileImage = profileImage;
	}
	public String getRankImage()
	{
		return rankImage;
	}
	public void setRankImage(String rankImage)
	{
		this.rankImage = rankImage;
	}
	/**
	 * Returns the stored list, so changes the caller makes show up in this profile. Null when the
	 * constructor got no bookmarks array.
	 */
	public ArrayList<PlaceView> getBookmarks()
	{
		return bookmarkedPlaces;
	}
	public void setBookmarks(ArrayList<PlaceView> bookmarkPlaces)
	{
		this.bookmarkedPlaces = bookmarkPlaces;
	}
	
	/**
	 * Never null right after construction. It is empty when neither reviews nor photos produced
	 * any item.
	 */
	public ArrayList<FeedView> getFeeds()
	{
		return feeds;
	}
	public void setFeeds(ArrayList<FeedView> feeds)
	{
		this.feeds = feeds;
	}
	public int getSubscriberID()
	{
		return subscriberID;
	}
	public void setSubscriberID(int subscriberID)
	{
		this.subscriberID = subscriberID;
	}

	public String getBirthDate()
	{
		return birthDate;
	}
	public void setBirthDate(String birthDate)
	{
		this.birthDate = birthDate;
	}
	public int getGender()
	{
		return gender;
	}
	public void setGender(int gender)
	{
		this.gender = gender;
	}
	public String getManualRank()
	{
		return manualRank;
	}
	public void setManualRank(String manualRank)
	{
		this.manualRank = manualRank;
	}
}
