/*
 * A bar with an icon, a title, an optional subtitle, a clickable marker and a separator, inflated
 * from a layout into this view. Every constructor inflates first, because the overridden setTag
 * and setOnClickListener, and every setter, look up children of the inflated layout and would
 * throw on a null child. Tag and click listener go on the inner bar layout rather than on this
 * view, so a listener receives the inner layout as its View and reads the tag from it.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.R;

public class ClickableBarView extends RelativeLayout
{	
	public ClickableBarView( Context context, int resourceID, String title, Object tag )
	{
		super( context );
		
		this.InflateComponent( context );

		ImageView ivBarImage = (ImageView) this.findViewById( R.id.ivBarImage );
		ivBarImage.setImageResource( resourceID );
		
		TextView txtBarTitle = (TextView) this.findViewById( R.id.txtBarTitle );
		txtBarTitle.setText( title );
		
		// The short constructor hides the subtitle, while the longer one shows the given text.
		TextView txtBarSubTitle = (TextView) this.findViewById( R.id.txtBarSubTitle );
		txtBarSubTitle.setVisibility( View.GONE );
		
		this.setTag( tag );
	}
	
	public ClickableBarView( Context context, int resourceID, String title, String subTitle, Object tag )
	{
		super( context );
		
		this.InflateComponent( context );

		ImageView ivBarImage = (ImageView) this.findViewById( R.id.ivBarImage );
		ivBarImage.setImageResource( resourceID );
		
		TextView txtBarTitle = (TextView) this.findViewById( R.id.txtBarTitle );
		txtBarTitle.setText( title );
		
		TextView txtBarSubTitle = (TextView) this.findViewById( R.id.txtBarSubTitle );
		txtBarSubTitle.setText( subTitle );
		
		this.setTag( tag );
	}
	
	public ClickableBarView( Context context )
	{
		super( context );
		
		this.InflateComponent( context );
	}
	
	public ClickableBarView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		this.InflateComponent( context );
	}
	
	public ClickableBarView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		
		this.InflateComponent( context );
	}
	
	private void InflateComponent( Context context )
	{
		// Inflating with this as root attaches the layout's views as children of this bar.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.view_clickablebar, this);
	}
	
	@Override
	public void setOnClickListener( OnClickListener listener )
	{
		RelativeLayout rlClickableBar = (RelativeLayout) this.findViewById( R.id.rlClickableBar );
		rlClickableBar.setOnClickListener( listener );
	}
	
	@Override
	public void setTag( Object o )
	{
		RelativeLayout rlClickableBar = (RelativeLayout) this.findViewById( R.id.rlClickableBar );
		rlClickableBar.setTag( o );
	}
	
	@Override
    public void setClickable( boolean flag )
	{
		ImageView ivClickable = (ImageView) this.findViewById( R.id.ivClickable );
		RelativeLayout rlClickableBar = (RelativeLayout) this.findViewById( R.id.rlClickableBar );
		
		// Turning clicks off hides the marker, switches to the plain background and stops clicks
		// on the inner layout. Turning them on restores the marker and the selector background.
		if( flag == false )
		{
			ivClickable.setVisibility( View.GONE );
			rlClickableBar.setClickable( false );
			rlClickableBar.setBackgroundResource( R.drawable.background );
		}
		else {
			ivClickable.setVisibility( View.VISIBLE );
			rlClickableBar.setBackgroundResource( R.drawable.selectoritemview );
			rlClickableBar.setClickable( true );
		}
	}
	
	public void setTitle( String title )
	{
		TextView txtTitle = (TextView) this.findViewById( R.id.txtBarTitle );
		txtTitle.setText( title );	
	}
	
	public void setTitle( String title, int textColor )
	{
		TextView txtTitle = (TextView) this.findViewById( R.id.txtBarTitle );
		txtTitle.setTextColor( textColor );
		txtTitle.setText( title );
	}
	
	public void setTitleColor( int textColor, int typeFace )
	{
		TextView txtTitle = (TextView) this.findViewById( R.id.txtBarTitle );
		txtTitle.setTextColor( textColor );
		// typeFace is a style such as Typeface.BOLD; passing null as the family picks the default
		// font in that style.
		txtTitle.setTypeface( null, typeFace );
	}
	
	public void setNoSubTitle()
	{
		TextView txtSubTitle = (TextView) this.findViewById( R.id.txtBarSubTitle );
		txtSubTitle.setVisibility( View.GONE );
	}
	
	public void setSeperator( boolean flag )
	{
		// INVISIBLE keeps the separator's space in the layout, unlike GONE.
		if( flag == true )
			this.findViewById( R.id.seperator ).setVisibility( View.VISIBLE );
		else
			this.findViewById( R.id.seperator ).setVisibility( View.INVISIBLE );
	}
}
