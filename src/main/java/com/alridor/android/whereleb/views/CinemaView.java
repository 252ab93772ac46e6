/*
 * Holds a cinema place with its movies keyed by movie ID, and binds it to a list row. It is built
 * in one of three ways: copied from a PlaceView with its movies borrowed from the cached cinema
 * list, parsed from a string array plus a JSON movie array, or read back from a Parcel written by
 * writeToParcel. populateView shows the title, distance, address and phone, and returns an image
 * fetcher only when the picture is not already cached.
 */
package com.alridor.android.whereleb.views;

import android.annotation.SuppressLint;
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
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.lib.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class CinemaView extends PlaceView implements Parcelable
{

	/**
	 * When movie IDs repeat, the first movie seen is kept and the later ones are dropped.
	 */
	private HashMap< Integer, MovieView > moviesMap = null;
	/**
	 * Pixel sizes for the cached and fetched picture. Only the array constructor sets them, so
	 * they stay 0 for instances built by the other two constructors.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private String cinemaName = null; 
	
	public CinemaView( PlaceView pView ) 
	{
		this.title = pView.getTitle();
		this.imgURL = pView.getImgURL();
		this.itemID = pView.getItemID();
		this.starRating = pView.getRating();
		this.totalRatings = pView.getTotalRatings();
		this.whereLebURL = pView.getWhereLebURL();
		this.category = pView.getCategory();
		this.lat = pView.getLat();
		this.lon = pView.getLon();
		this.dist = pView.getDist();
		this.phones = pView.getPhones();
		if( this.phones != null && this.phones.length > 0 )
			this.telephone = this.phones[0];
		
		this.address = pView.getAddress();
		
		// Movies are shared with the matching entry of the cinema list rather than rebuilt. If no
		// entry has the same ID, moviesMap stays null.
		DataList list = DataAccess.getInstance().getCinemas( false );
		ArrayList<CinemaView> l = (ArrayList<CinemaView>) list.getList();
		for( int i=0; i<l.size(); i++ )
		{
			CinemaView cView = l.get( i );
			if( cView.getItemID() == pView.getItemID() )
			{
				this.moviesMap = cView.getMoviesMap();
				break;
			}
		}
	}
	
	public CinemaView( String[] arrStr, String category, JSONArray moviesArray ) throws Exception
	{
		super( -1, arrStr[0], null, 
				new StringBuilder( Configuration.HOSTNAME ).append( arrStr[4] ).toString(), 
				Float.parseFloat( arrStr[1] ),Float.parseFloat( arrStr[2] ), "Cinemas" );
		
		// Converts 60 dp and 120 dp to pixels for the current screen; at a density of 2.0 that
		// gives 120 by 240.
		this.imageWidth = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 60, Configuration.getAppContext().getResources().getDisplayMetrics() );
		this.imageHeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 120, Configuration.getAppContext().getResources().getDisplayMetrics() );
		
		// Only the first number of a "|"-separated list is kept, so "111|222" gives "111". A pipe
		// at index 0 fails the > 0 test, and then the whole string is kept.
		if( arrStr[3].indexOf( "|") > 0 )
			this.telephone = arrStr[3].split("\\|")[0]; // not a broken pipe use regex notation
		else
			this.telephone = arrStr[3];

		// Fields from index 5 on are optional. A short array, or a value that does not parse,
		// leaves the value set earlier.
		if( arrStr.length > 5 )
			this.address = arrStr[5];
			
		if( arrStr.length > 6 )
		{
			try
			{
				this.itemID = Integer.parseInt( arrStr[6] );
			}
			catch( Exception e )
			{}
		}
		if( arrStr.length > 7 )
		{
			try 
			{
				// Rounds to a whole star count, so "3.6" gives 4.
				this.starRating = Math.round( (float)Double.parseDouble( arrStr[7] ) );
			}
			catch( Exception e )
			{}
		}
		if( arrStr.length > 8 )
		{
			try
			{
				this.totalRatings = Integer.parseInt( arrStr[8] );
			}
			catch( Exception e )
			{}
		}
		if( arrStr.length > 9 )
			this.category = arrStr[9];
		
		this.moviesMap = new HashMap< Integer, MovieView >();
		for( int i=0; i<moviesArray.length(); i++ )
		{
			try
			{
				JSONObject movie = moviesArray.getJSONObject( i );

				// Address and ID fall back to the first movie entries that carry them. Both are
				// read before MovieView is built, so they can be set from an entry whose movie
				// then fails and is skipped.
				if( this.address == null || this.address.length() == 0 )
					this.address = movie.getString( "addressdesc" );
				
				if( this.itemID == -1 )
					this.itemID = movie.getInt( "entryID" );
				
				MovieView mView = new MovieView( movie );
				if( this.moviesMap.containsKey( mView.itemID ) == false )
					this.moviesMap.put( mView.itemID, mView );
			}
			catch( Exception e )
			{
				
			}
		}
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them: the parent fields, then the telephone,
	 * then the movie array.
	 */
	public CinemaView( Parcel parcel )
	{
		super( parcel );
		this.telephone = parcel.readString();
		
		this.moviesMap = new HashMap< Integer, MovieView >();
		Parcelable[] pObjs = parcel.readParcelableArray( MovieView.class.getClassLoader() );
		// A null array, written when the map was null, gives an empty map here.
		if( pObjs != null )
		{
			for( int i=0; i<pObjs.length; i++ )
			{
				if( this.moviesMap.containsKey( ((MovieView)pObjs[i]).itemID ) == false )
					this.moviesMap.put( ((MovieView)pObjs[i]).itemID, (MovieView) pObjs[i] );
			}
		}
	}
	
	public void setCinemaName( String name )
	{
		cinemaName = name;
	}
	
	public String getCinemaName()
	{
		return cinemaName;
	}

	public HashMap< Integer, MovieView > getMoviesMap()
	{
		return this.moviesMap;
	}
	
	@Override
	public void SetLoadMoreView( View v )
	{	
		
	}
	
	@Override
	public ItemView.ImageFetcher populateView( View v )
	{
		TextView txtTitle = (TextView) v.findViewById( R.id.txtCinemaTitle );
		txtTitle.setText( this.getTitle() );
		
		TextView txtDistance = (TextView) v.findViewById( R.id.txtDistance );
		if( this.getDist() != null )
		{
			txtDistance.setVisibility( View.VISIBLE );
			txtDistance.setText( this.getDist() );
		}
		else
		{
			txtDistance.setVisibility( View.GONE );
		}
		
		TextView txtAddress = (TextView) v.findViewById( R.id.txtAddress );
		txtAddress.setText( this.getAddress() );
		
		TextView txtCinemaPhones = (TextView) v.findViewById( R.id.txtCinemaPhones );
		txtCinemaPhones.setText( this.getTelephone() );
		
		FadeImageView cinemaImage = (FadeImageView) v.findViewById( R.id.ivCinemaImage );
		cinemaImage.setPlaceHolderImage( R.drawable.placeholder );
		cinemaImage.setImageScaleType( ImageView.ScaleType.FIT_CENTER );
		cinemaImage.setPlaceHolderScaleType( ImageView.ScaleType.CENTER );
		
		// Without an image URL nothing is fetched, and null is returned.
		if( this.getImgURL() != null )
		{
			Bitmap b = DataAccess.getInstance().getBitmapFromMemCache( this.getImgURL(), new Size( this.imageWidth, this.imageHeight ), 1 );
			cinemaImage.resetImage( b );
			
			if( b == null )
			{
				ImageFetcher imageFetcher = this.new ImageFetcher( cinemaImage, txtTitle, this.imageWidth, this.imageHeight );
				return imageFetcher;
			}
		}
		
		return null;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );
		dest.writeString( this.telephone );
		
		if( this.moviesMap != null )
		{
			// The array follows the map's iteration order, so the order of movies is not kept
			// across a parcel.
			Parcelable[] pObjs = new Parcelable[ this.moviesMap.size() ];
			Collection< MovieView > values = this.moviesMap.values();
			Iterator< MovieView > itr = values.iterator();
			int i=0;
			while( itr.hasNext() )
			{
				pObjs[i++] = itr.next();
			}
			
			dest.writeParcelableArray( pObjs, flags );
		}
		else
			dest.writeParcelableArray( null, flags ); // read back as no movies, so the parcel stays aligned
	}

	public static final Parcelable.Creator< CinemaView > CREATOR = new Parcelable.Creator< CinemaView >()
	{
		@Override
		public CinemaView createFromParcel( Parcel in )
		{
			return new CinemaView( in );
		}

		@Override
		public CinemaView[] newArray( int size )
		{
			return new CinemaView[ size ];
		}
	};
}
