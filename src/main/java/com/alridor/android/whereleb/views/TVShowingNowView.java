/*
 * Compound view showing a TV channel's title, the program on now with its end time, and the
 * channel logo loaded in the background. Only the constructor that takes a ChannelView fills
 * anything in. The other two inflate the layout but leave the texts unset, and their worker does
 * nothing because cView is null. The logo is fetched on a ThreadManager worker and handed back
 * through a Handler to the view's FadeImageView.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.ThreadManager;

public class TVShowingNowView extends LinearLayout  {
	private ChannelView cView = null;
	/**
	 * Created with no Looper, so it binds to the thread that constructs the view, and posts from
	 * the worker run there.
	 */
	private Handler handler = new Handler();

	public TVShowingNowView(Context context, ChannelView cView) 
	{
		super(context);
		
		// Must be assigned before InflateComponent, which reads cView to fill the texts and start
		// the logo load.
		this.cView = cView;
		InflateComponent(context);
	}

	public TVShowingNowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		InflateComponent(context);
	}

	public TVShowingNowView(Context context) 
	{
		super(context);

		InflateComponent(context);
	}

	private void InflateComponent(Context context)
	{
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_tvshowingnow, this);
		
		// Sets a placeholder drawable and scale type, plus a separate fit-center scale type for
		// the loaded logo.
		final FadeImageView ivLogo = (FadeImageView)findViewById(R.id.ivChannelLogo);
		ivLogo.setPlaceHolderScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ivLogo.setPlaceHolderImage(R.drawable.tvguide);
		ivLogo.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		
		if (cView != null)
		{
			// The tag lets the channel be recovered from the view itself.
			this.setTag(cView);
			
			TextView txt = (TextView)findViewById(R.id.txtChannelTitle);
			txt.setText(cView.getTitle());
			
			if (cView.getNowShowing() != null)
			{
				txt = (TextView)findViewById(R.id.txtProgramTitle);
				txt.setText(cView.getNowShowing().getTitle());
				
				txt = (TextView)findViewById(R.id.txtEnds);
				// Produces text such as "Ends @ 8:30 PM" from ProgramView's preformatted end time.
				txt.setText("Ends @ " + cView.getNowShowing().getEndTime());
			}
		}
		
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				if (cView != null && cView.getImgURL() != null)
				{
					// Passes a null size and the two-week cache; a null bitmap posts nothing and
					// the placeholder remains.
					final Bitmap b = DataAccess.getInstance().getBitmapFromURL(cView.getImgURL(), ImageCacheProvider.CacheType.TWOWEEKS, null, 1);
					if (b != null)
					{
						handler.post(new Runnable() 
						{
							public void run() 
							{
								ivLogo.setImage(b);
							}
						});
					}
				}
			}
		};
		
		DataAccess.getInstance().getThreadManager().addWorker(r, ThreadManager.WorkerType.DISPLAYLIST);
	}
}
