/*
 * Compound view pairing a text label with an image, inflated from a fixed layout; when built from
 * XML it copies the android:text and android:src attributes into them.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.R;

public class TextImageView extends LinearLayout {

	public TextImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		InflateComponent(context);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextImageView);
        // Positions in the R.styleable.TextImageView array, which aapt names after each attribute.
        String t = a.getString(R.styleable.TextImageView_android_text);
        
        TextView text = (TextView)findViewById(R.id.menuText);
        text.setText(t);
        
        // A missing android:src yields null, which leaves the image view empty.
        Drawable d = a.getDrawable(R.styleable.TextImageView_android_src);
        ImageView image = (ImageView)findViewById(R.id.menuImage);
        image.setImageDrawable(d);
        
        // The TypedArray must be recycled once read so the framework can reuse it.
        a.recycle();
	}

	/**
	 * Instances created in code start with no text or image; set them through GetTextView and
	 * GetImage.
	 */
	public TextImageView(Context context) 
	{
		super(context);

		InflateComponent(context);
	}
	
	private void InflateComponent(Context context)
	{
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.textimageview, this);
	}
	
	/**
	 * Looks the child up on each call rather than caching it.
	 */
	public ImageView GetImage()
	{
		ImageView image = (ImageView)findViewById(R.id.menuImage);
		return image;
	}
	
	public TextView GetTextView()
	{
		TextView text = (TextView)findViewById(R.id.menuText);
		return text;
	}
}
