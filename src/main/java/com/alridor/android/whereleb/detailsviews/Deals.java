/*
 * Lists deals in a fragment: onCreateView inflates the layout, records the list's laid-out bottom
 * margin, collapses the status bar and starts a background load of the deals. When the load
 * finishes, the result is posted through the fragment's handler. There the progress bar and
 * separator are hidden and the list is filled, or a toast and status bar report no connection.
 * Each row's main area carries its ItemView as a tag, and tapping it starts DealDetails with that
 * item as the "deal" parcelable. Row images are fetched by workers queued on the DataAccess thread
 * manager.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebAdapter;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.views.DealView;
import com.alridor.android.whereleb.views.ItemView;

public class Deals extends Fragment {
	private DealListAdapter adapter=null;
	private int defaultBottomMargin=0;
	/**
	 * Bottom margin of the list as laid out, read before removeStatusBar overwrites it.
	 * displayStatusBar puts it back so the list clears the visible status bar.
	 */
	private int statusBarHeight =0 ;
	private View.OnClickListener dealClickListener=null;
	/**
	 * Root view from onCreateView; the status bar methods and the click listener find their views
	 * and context through it.
	 */
	private View v=null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the background load posts
	 * its UI work here.
	 */
	private Handler handler = new Handler();
	public static Fragment newInstance(Context context) {
		   Deals f = new Deals();
		   return f;
	  }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
	{    
       ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_deals,null);
       v = root;
       ListView lstDeals = (ListView)v.findViewById(R.id.lstDeals);
		ViewGroup.MarginLayoutParams lParams= (ViewGroup.MarginLayoutParams)lstDeals.getLayoutParams();
		this.statusBarHeight=lParams.bottomMargin;
		defaultBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		initDealClickListener();
		removeStatusBar();
		displayAllDeals(root);
       return root;
    }
	
	private void displayAllDeals(final View v)
	{
		Thread t=new Thread(new Runnable()
		{
			public void run()
			{
				// Runs off the UI thread. A null list, or one whose getList is null, counts as a
				// failed load and leads to the no-connection status bar.
				final DataList dList = DataAccess.getInstance().getDealsItems(true);
				Deals.this.handler.post(new Runnable()
				{
					public void run()
					{
						ProgressBar pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
						pbLoading.setVisibility(View.GONE);
						View seperator = v.findViewById(R.id.seperator);
						seperator.setVisibility(View.GONE);
						if(dList!= null && dList.getList()!=null)
						{
							fillDealsListView(dList,v);
						}
						else
						{
							displayStatusBar(v.getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
						}
					}
				});
			}
		});
		t.start();
	}
	
	private void fillDealsListView(DataList dList, View v)
	{
		// The adapter is created once; later loads swap its list and hand it to the list view, which
		// is a new one when the fragment's view was created again.
		if(adapter==null)
		{
			adapter=new DealListAdapter(v.getContext(), R.layout.view_deal, dList);
			ListView lstDeals = (ListView)v.findViewById(R.id.lstDeals);
			lstDeals.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter.setList(dList);
			((ListView)v.findViewById(R.id.lstDeals)).setAdapter(adapter);
		}
			
	}
	
	private void removeStatusBar()
	{
		v.findViewById(R.id.statusBar).setVisibility(View.GONE);
		ListView lstDeals = (ListView)v.findViewById(R.id.lstDeals);
		ViewGroup.MarginLayoutParams lParams= (ViewGroup.MarginLayoutParams)lstDeals.getLayoutParams();
		lParams.bottomMargin=defaultBottomMargin;
		lstDeals.setLayoutParams(lParams);
	}
	
	private void initDealClickListener()
	{
		dealClickListener=new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The tag comes from getItem in getView and is cast to DealView here, so a tapped
				// item that is not a DealView throws.
				DealView dView = (DealView)v.getTag();
				Intent i = new Intent(Deals.this.v.getContext(), DealDetails.class);
				Bundle extras = new Bundle();
				extras.putParcelable("deal", dView);
				i.putExtras(extras);
				startActivity(i);
			}
		};
	}
	
	/**
	 * Displays a toast and a status bar with the text provided in the parameter. 
	 *
	 * @param text The text to appear on the toast and the status bar
	 */
	private void displayStatusBar(String text, int iconResID)
	{
		Toast.makeText(v.getContext(),text, Toast.LENGTH_SHORT).show();
		View statusBar = v.findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);
		ImageView ivStatus = (ImageView)v.findViewById(R.id.ivStatus);
		// -1 means no icon. The icon view is hidden and, since nothing here makes it visible
		// again, stays hidden on later calls.
		if(iconResID==-1)
			ivStatus.setVisibility(View.GONE);
		else 
			ivStatus.setImageResource(iconResID);
		TextView txtStatus = (TextView)v.findViewById(R.id.txtStatus);					
		txtStatus.setText(text);
		ListView lstDeals = (ListView)v.findViewById(R.id.lstDeals);
		ViewGroup.MarginLayoutParams lParams= (ViewGroup.MarginLayoutParams)lstDeals.getLayoutParams();
		lParams.bottomMargin=this.statusBarHeight;
		lstDeals.setLayoutParams(lParams);
	}
	
	class DealListAdapter extends WhereLebAdapter
	{
		private int resource=-1;
		public DealListAdapter(Context context, int resource, DataList list) 
		{
			super(context, resource, list);
			this.resource=resource;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemView iView=getItem(position);
			LinearLayout view=null;
			
			// A fresh row is inflated when there is nothing to recycle or the recycled view's tag
			// is a Boolean. Otherwise the old row is reused and only its tag is updated, since its
			// click listener is already attached.
			if(convertView==null || (convertView.getTag() instanceof Boolean))
			{
				view = new LinearLayout(getContext());
				// The row is inflated into a new LinearLayout wrapper, which is why the reuse
				// branch can cast convertView to LinearLayout.
				inflater.inflate(resource, view, true);
				View v = view.findViewById(R.id.llMainDeal);
				v.setTag(iView);
				v.setClickable(true);
				v.setBackgroundResource(R.drawable.selectoritemview);
				v.setOnClickListener(dealClickListener);
			}
			else
			{
				view=(LinearLayout)convertView;
				View v = view.findViewById(R.id.llMainDeal);
				v.setTag(iView);
			}
			
			if (iView != null) 
			{
				ItemView.ImageFetcher fetcher=iView.populateView(view);
				// A null fetcher means the row needs no image work; otherwise the fetcher is
				// queued as a list-display worker.
				if(fetcher!=null)
					DataAccess.getInstance().getThreadManager().addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);
			}
			
			return view;  
		}
	}
}
