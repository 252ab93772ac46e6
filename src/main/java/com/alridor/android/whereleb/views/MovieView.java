/*
 * Holds one movie listing, or an advertisement placed in the same list, and binds it onto a row
 * layout. A listing is built in one of two ways: from a server JSON object, where each optional
 * key is read on its own so a missing or badly typed value leaves that field at its default, or
 * from a Parcel read in exactly the order writeToParcel writes it. populateView chooses the ad
 * branch or the movie branch by isAd. It returns an ImageFetcher only when the poster is not in
 * the memory cache. Versions added through addVersion also add their likes to totalLikes, while
 * setBaseVersion only appends.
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

import java.util.ArrayList;

import org.json.JSONObject;

public class MovieView extends ItemView implements Parcelable {
	
	private String genre="";
	private String actors="";
	private String director ="";
	private String writer="";
	private String summary="";
	private String runtime="";
	private float imdbRating=0;
	private int totalLikes=0;
	private String showTimes="";
	private String cinemas="";
	private int isNewRelease=0;
	private int liked=0;
	/**
	 * Poster size, 70 by 100 dip in pixels. It stays null for ads built from JSON and is
	 * recomputed rather than parcelled.
	 */
	private Size picSize=null;
	private String trailer=null;
	/**
	 * Filled by addVersion and setBaseVersion, and carried through the Parcel as a typed list of
	 * MovieVersion.
	 */
	private ArrayList<MovieVersion> versions = new ArrayList<MovieVersion>();
	
	public ArrayList<MovieVersion> getVersions()
	{
		// Returns the live list, so a caller's changes also reach writeToParcel.
		return versions;
	}
	
	public void setMovieTitle(String title)
	{
		this.title=title;
	}
	 
	public MovieView (JSONObject movieItem) throws Exception
	{
		// The base is built with -1 and two nulls. For movies, itemID, title and imgURL are then
		// set from the JSON below.
		super(-1, null,null);
		// Any of these keys marks the object as an advertisement, which setAdInfo handles. No
		// movie field and no picSize is set in that case.
		if (movieItem.has("aditem") || movieItem.has("link") || movieItem.has("linkitem") || movieItem.has("eventinformation")  || movieItem.has("eventinformation") )
			setAdInfo(movieItem);
		else
		{
			// The dip values are converted with the display density and truncated to int; at
			// density 2.0 this gives 140 by 200 pixels.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Configuration.getAppContext().getResources().getDisplayMetrics());
			int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
			picSize  =new Size(px,py);

			// ID and MovieName are required. getInt and getString throw when either is missing or
			// unusable, and the exception leaves the constructor.
			itemID = movieItem.getInt("ID");
			title = Configuration.toArabicIfNeeded(movieItem.getString("MovieName"));
			// Each optional field below is guarded by has() and its own empty catch, so a bad
			// value keeps that field's default instead of aborting the item.
			if (movieItem.has("Image"))
				try { imgURL = Configuration.HOSTNAME+"mobile/admin/img/wm/movies/"+movieItem.getString("Image");} catch (Exception e) {}
			if (movieItem.has("Genres"))
				try { genre = Configuration.toArabicIfNeeded(movieItem.getString("Genres"));} catch (Exception e) {}
			if (movieItem.has("Actors"))
				try { actors = Configuration.toArabicIfNeeded(movieItem.getString("Actors"));} catch (Exception e) {}
			if (movieItem.has("Director"))
				try { director = Configuration.toArabicIfNeeded(movieItem.getString("Director"));} catch (Exception e) {}
			if (movieItem.has("Writer"))
				try { writer = Configuration.toArabicIfNeeded(movieItem.getString("Writer"));} catch (Exception e) {}
			if (movieItem.has("Summary"))
				try { summary= Configuration.toArabicIfNeeded(movieItem.getString("Summary"));} catch (Exception e) {}
			if (movieItem.has("Runtime"))
				try { runtime= Configuration.toArabicIfNeeded(movieItem.getString("Runtime"));} catch (Exception e) {}
			if (movieItem.has("IMDBrating"))
			{
				try { imdbRating = (float)movieItem.getDouble("IMDBrating");} catch (Exception e) {}
				// starRating is derived even if getDouble failed. In that case imdbRating is still
				// 0 and the star rating becomes 0.
				super.starRating = ConvertFromIMDBRating(this.imdbRating);
			}
			if (movieItem.has("likestotal"))
				try { totalLikes = movieItem.getInt("likestotal");} catch (Exception e) {}
			if (movieItem.has("showtimes"))
				try { showTimes = movieItem.getString("showtimes");} catch (Exception e) {}
			if (movieItem.has("cinemas"))
				try { cinemas = movieItem.getString("cinemas");} catch (Exception e) {}
			if (movieItem.has("newrelease"))
				try { isNewRelease = movieItem.getInt("newrelease");} catch (Exception e) {}
			if (movieItem.has("trailer"))
				try { this.trailer= movieItem.getString("trailer");} catch (Exception e) {}
			
		}
	}
	
	/**
	 * Adds the version's likes to this movie's total; a total of 10 plus a version with 3 gives
	 * 13.
	 */
	public void addVersion(MovieVersion ver)
	{
		versions.add(ver);
		totalLikes+=ver.getTotalLikes();
	}
	
	/**
	 * Appends without changing totalLikes, unlike addVersion.
	 */
	public void setBaseVersion(MovieVersion ver)
	{
		versions.add(ver);
	}
	
	public MovieView (Parcel in) {
		// Reads must follow writeToParcel's order exactly: the base fields first, then these
		// fields, then the versions list.
		super(in);
		genre=in.readString();
		actors=in.readString();
		director=in.readString();
		writer=in.readString();
		summary=in.readString();
		runtime=in.readString();
		imdbRating=in.readFloat();
		totalLikes=in.readInt();
		showTimes=in.readString();
		cinemas=in.readString();
		isNewRelease=in.readInt();
		liked=in.readInt();
		trailer=in.readString();
		in.readTypedList(versions, MovieVersion.CREATOR);
		
		// picSize is not in the Parcel, so it is rebuilt here. A parcelled ad therefore gets a
		// size, unlike an ad built from JSON.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Configuration.getAppContext().getResources().getDisplayMetrics());
		int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Configuration.getAppContext().getResources().getDisplayMetrics());
		picSize  =new Size(px,py);
	}
	
	/**
	 * Maps an IMDB score to 0 to 5 stars by thresholds: 0 or below gives 0, below 4 gives 1, below
	 * 5.5 gives 2, below 7 gives 3, below 8 gives 4, and anything else gives 5. So 6.8 gives 3 and
	 * 8.0 gives 5.
	 */
	private int ConvertFromIMDBRating(float rtg)
	{
		int imdbStarRating=0;
		if (rtg>0)
		{
			if (rtg<4)
				imdbStarRating = 1;
			else if (rtg<5.5)
				imdbStarRating = 2;
			else if (rtg<7)
				imdbStarRating = 3;
			else if (rtg<8)
				imdbStarRating = 4;
			else 
				imdbStarRating = 5;
		}
		
		return imdbStarRating;
	}
	
	
	private ImageFetcher populateAdvertisement (View parentView)
	{
		// Hides the movie block and shows the ad block within the same row layout.
		parentView.findViewById(R.id.rlMovie).setVisibility(View.GONE);
		parentView.findViewById(R.id.advertisement).setVisibility(View.VISIBLE);
		return populateAdView(parentView);
	}
	
	private ImageFetcher populateMovie(View parentView)
	{
		parentView.findViewById(R.id.rlMovie).setVisibility(View.VISIBLE);
		// The ad block may be absent from this layout, so it is hidden only when found.
		View advertisementView = parentView.findViewById(R.id.advertisement); 
		if (advertisementView!=null)
			advertisementView.setVisibility(View.GONE); 
		ImageFetcher backgroundImageFetcher =null;
		TextView txtMovieTitle = (TextView) parentView.findViewById(R.id.txtMovieTitle);
		TextView txtIMDBRating = (TextView) parentView.findViewById(R.id.txtIMDBRating);
		FadeImageView ivImage = (FadeImageView) parentView.findViewById(R.id.ivMovieImage);
		ImageView ivMovieRating = (ImageView) parentView.findViewById(R.id.ivMovieRating);
		TextView txtMovieGenre = (TextView) parentView.findViewById(R.id.txtMovieGenre);
		TextView txtMovieRuntime = (TextView) parentView.findViewById(R.id.txtMovieRuntime);
		TextView txtLikeCnt = (TextView) parentView.findViewById(R.id.txtLikeCount);
		
		//Title
		txtMovieTitle.setText(this.getTitle());
		
		//Image
		if (this.getImgURL()!=null)
		{	
			// A cached bitmap is shown at once. On a miss the view is reset with null, and a
			// fetcher sized to picSize is returned.
			Bitmap bm =  DataAccess.getInstance().getBitmapFromMemCache(this.getImgURL(),picSize,1);
			ivImage.resetImage(bm);
			if (bm==null)
				backgroundImageFetcher = this.new ImageFetcher(ivImage,txtMovieTitle,picSize.getWidth(),picSize.getHeight());
		}
		
		//Star Rating
		ivMovieRating.setImageResource(this.getStarRating());
		
		//Genre
		if (this.getGenre().length()>0)
		{
			txtMovieGenre.setText(this.getGenre());
			txtMovieGenre.setVisibility(View.VISIBLE);
			// Showing the genre also makes the star image visible. With no genre, the star image
			// keeps whatever visibility it already had.
			ivMovieRating.setVisibility(View.VISIBLE);
		}
		else
			txtMovieGenre.setVisibility(View.GONE);
		
		//IMDB Rating
		if (this.getIMDBRating()>0)
		{
			txtIMDBRating.setVisibility(View.VISIBLE);
			// A rating of 7.5 shows as "(IMDB 7.5)".
			txtIMDBRating.setText("(IMDB "+String.valueOf(this.getIMDBRating())+")");
		}
		else
			txtIMDBRating.setVisibility(View.GONE);
		
		//Runtime
		if (this.getRuntime().length()>0)
		{
			// A runtime of "120" shows as "Runtime: 120 min".
			txtMovieRuntime.setText("Runtime: "+this.getRuntime()+" min");
			txtMovieRuntime.setVisibility(View.VISIBLE);
		}
		else
			txtMovieRuntime.setVisibility(View.GONE);
		
		// The like counter is optional in the layout; 12 likes shows as "12x".
		if (txtLikeCnt!=null)
			txtLikeCnt.setText(String.valueOf(this.getTotalLikes())+"x");
		
		TextView txtShowtimes = (TextView) parentView.findViewById(R.id.txtShowtimes);
		txtShowtimes.setText(this.getShowTimes()); 
		
		ImageView ivNewRelease = (ImageView) parentView.findViewById(R.id.ivNewRelease);
		// INVISIBLE, unlike GONE, keeps the badge's space in the layout.
		if (this.isNewRelease>0)
			ivNewRelease.setVisibility(View.VISIBLE);
		else
			ivNewRelease.setVisibility(View.INVISIBLE);
		return backgroundImageFetcher;
		
	}

	public String getGenre()
	{
		return genre;
	}
	
	public String getActors()
	{
		return actors;
	}
	
	public String getDirector()
	{
		return director;
	}
	
	public String getWriter()
	{
		return writer;
	}
	
	public String getSummary()
	{
		return summary;
	}
	
	public String getRuntime()
	{
		return runtime;
	}
	
	public float getIMDBRating()
	{
		return imdbRating;
	}
	
	public int getTotalLikes()
	{
		return totalLikes;
	}
	
	public String getTrailer()
	{
		return trailer;
	}
			
	public String getShowTimes()
	{
		return showTimes;
	}
	
	public String getCinemas()
	{
		return cinemas;
	}
	
	public int getIsNewRelease()
	{
		return this.isNewRelease;
	}
	
	public int getIsLiked()
	{
		return this.liked;
	}
	
	public void incrementTotalLikes()
	{
		// Marks the item as liked and adds one to the local count. Both values are parcelled, so
		// they travel with the item.
		this.liked=1;
		this.totalLikes++;
	}
	
	/**
	 * Switches the row from the likes display to the showtimes display. It does nothing if any of
	 * the four views is missing.
	 */
	public void displayShowtimes(View parentView)
	{
		ImageView ivShowtimes = (ImageView) parentView.findViewById(R.id.ivShowtimes);
		ImageView ivMovieLikes = (ImageView) parentView.findViewById(R.id.ivMovieLikes);
		TextView txtLikeCount = (TextView) parentView.findViewById(R.id.txtLikeCount);
		TextView txtShowtimes = (TextView) parentView.findViewById(R.id.txtShowtimes);
		
		if (ivShowtimes==null || ivMovieLikes==null|| txtLikeCount==null||txtShowtimes==null)
			return;
		
		ivShowtimes.setVisibility(View.VISIBLE);
		txtShowtimes.setVisibility(View.VISIBLE);
		ivMovieLikes.setVisibility(View.GONE);
		txtLikeCount.setVisibility(View.GONE);
	}
	
	@Override
	public ImageFetcher populateView(View parentView)  {
		
		ImageFetcher backgroundImageFetcher =null;
		// An exception from either branch is caught and not rethrown. The method then returns null
		// and the row is left partly filled.
		try { 
			//If advertisement, load different layout
			if (isAd)
				backgroundImageFetcher =populateAdvertisement(parentView) ;
			else
				backgroundImageFetcher =populateMovie(parentView) ;
		} catch (Exception e) {
			e.toString();
		}	
		
		return backgroundImageFetcher;
		
	}
	
	/**
	 * Parcelable factory that rebuilds items through the Parcel constructor.
	 */
	public static final Parcelable.Creator<MovieView> CREATOR = new Parcelable.Creator<MovieView>() {
	    public MovieView createFromParcel(Parcel in) {
	        return new MovieView(in); 
	    }
	
	    public MovieView[] newArray(int size) {
	        return new MovieView[size];
	    }
	};
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here defines the Parcel format and must match MovieView(Parcel).
		super.writeToParcel(out, flags);
		out.writeString(genre);
		out.writeString(actors);
		out.writeString(director);
		out.writeString(writer);
		out.writeString(summary);
		out.writeString(runtime);
		out.writeFloat(imdbRating);
		out.writeInt(totalLikes);
		out.writeString(showTimes);
		out.writeString(cinemas);
		out.writeInt(isNewRelease);
		out.writeInt(liked);
		out.writeString(trailer);
		out.writeTypedList(versions);
		
	}
		
}
