/*
 * Builds one TV channel row from a JSON object and binds it to a list item view. The constructor
 * requires "ID" and "channelName" and treats the image, genre code and genre name as optional.
 * Callers fill in the program list and the now-showing entry afterwards through addProgram and
 * setNowShowing. populateView picks between a toggle layout and a logo layout by which widgets the
 * view holds.
 */
package com.alridor.android.whereleb.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChannelView extends ItemView 
{
	private boolean isOn = false;
	private int channelGenre = 0;
	private String genre = null;
	private ArrayList< ProgramView > programs = null;
	/**
	 * Set only through setNowShowing; null until then.
	 */
	private ProgramView nowShowing = null;
	
	public ChannelView( JSONObject obj ) throws Exception
	{
		// { "channelName" : "MBV1", "ID" : "1", "img" : "MBV1.png" }
		
		this.itemID = obj.getInt( "ID" );
		this.title = Configuration.toArabicIfNeeded( obj.getString( "channelName" ) );
		
		// The image URL is the host, then "img/tvguide/", then the "img" value. If "img" is
		// missing, getString throws before imgURL is assigned, so the inherited value is kept.
		StringBuilder b = new StringBuilder( Configuration.HOSTNAME );
		b.append( "img/tvguide/" );	
		
		try
		{
			this.imgURL = b.append( obj.getString( "img" ) ).toString();
		}
		catch( Exception e )
		{
			
		}
		
		// A missing or non-numeric field leaves channelGenre at 0 and genre at null.
		try
		{
			this.channelGenre = obj.getInt( "channelGenre" );
		}
		catch( Exception e )
		{}
		try
		{
			this.genre = obj.getString( "genre" );
		}
		catch( Exception e )
		{}
	}

	public void addProgram( ProgramView pView )
	{
		// The list is created on the first add, so getPrograms returns null, not an empty list,
		// for a channel that never received a program.
		if( programs == null )
			programs = new ArrayList<ProgramView>();
		
		programs.add( pView );
	}
	
	public void clearPrograms()
	{
		if( programs != null )
			programs.clear();
	}
	
	public ArrayList< ProgramView > getPrograms()
	{
		return programs;
	}
	
	public ProgramView getNowShowing()
	{
		return nowShowing;
	}
	
	public void setNowShowing( ProgramView pView ) 
	{
		this.nowShowing = pView;
	}
	
	public int getChannelGenre()
	{
		return this.channelGenre;
	}
	
	public void setChannelGenre( int cGenre )
	{
		this.channelGenre = cGenre;
	}
	
	public String getGenre() 
	{
		return genre;
	}

	public void setGenre( String genre )
	{
		this.genre = genre;
	}	
	
	
	public boolean getIsOn()
	{
		return isOn;
	}
	
	
	public void setIsOn( boolean flag )
	{
		isOn = flag;
	}
	
	
	@Override
	public ItemView.ImageFetcher populateView( View v )
	{
		ItemView.ImageFetcher imageFetcher = null;
		
		TextView  txtChannelTitle = (TextView) v.findViewById( R.id.txtChannelTitle );
		txtChannelTitle.setText( getTitle() );
		ToggleButton tButton = (ToggleButton) v.findViewById( R.id.toggleChannel );
		// A layout with a toggle shows only the on/off state and no logo, so no image is fetched
		// and null is returned.
		if( tButton != null )
		{
			tButton.setChecked( this.getIsOn() );
		}
		else
		{
			FadeImageView ivLogo = (FadeImageView) v.findViewById( R.id.ivChannelLogo );
			
			ivLogo.setPlaceHolderScaleType( ImageView.ScaleType.CENTER_INSIDE );
			ivLogo.setPlaceHolderImage( R.drawable.tvguide );
			ivLogo.setImageScaleType( ImageView.ScaleType.FIT_CENTER );
			
			if( this.getImgURL() != null )
			{
				// A cache hit shows the logo at once. Only a miss returns a fetcher for the caller
				// to run, with 0 width and height.
				Bitmap b = DataAccess.getInstance().getBitmapFromMemCache( this.getImgURL(), null, 1 );
				ivLogo.resetImage( b );
				
				if( b == null )
				{
					imageFetcher = this.new ImageFetcher( ivLogo, txtChannelTitle, 0, 0 );
				}				
			}
		}
		
		return imageFetcher;
	}
}
