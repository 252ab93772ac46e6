/*
 * Lists the user's bookmarked places and opens the matching details screen when one is tapped.
 * onCreateView inflates the layout and builds one shared click listener, which
 * BookmarksListAdapter attaches to every row it binds. The listener reads the PlaceView stored in
 * the row's tag, so each row's tag must hold the item for its position. Cinemas open CinemaDetails
 * and all other categories open PlaceDetails, each started for a result through the hosting
 * activity with request code ONRETURNREQUESTCODE.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebAdapter;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.Locale;

public class Bookmarks extends Fragment {
	
	public static final int ONRETURNREQUESTCODE = 607;
	
	/**
	 * The context argument is not used, and the fragment is created with no arguments.
	 */
	public static Fragment newInstance(Context context) {
		Bookmarks f = new Bookmarks();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Because the parent is null, the layout params of the XML root are not resolved against
		// container.
		ViewGroup root = (ViewGroup)inflater.inflate (R.layout.fragment_bookmarks, null);
		
		// The listener must exist before the adapter binds rows, because getView attaches whatever
		// bookmarkClickListener holds at that moment, and that field is null before this call.
		initBookmarkClickListener ();
		
		return root;
	}
	
	private void initBookmarkClickListener () {
		bookmarkClickListener = new View.OnClickListener() {
    		public void onClick(View v) {
    			PlaceView pView = (PlaceView)v.getTag();
    			
    			Intent i = new Intent(getActivity(), PlaceDetails.class);
    			Bundle extras = new Bundle ();
    			
    			// The category is lowercased with Locale.US, so "Cinemas" and "CINEMAS" both
    			// match. A null category falls through to PlaceDetails.
    			if (pView.getCategory() != null && pView.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0)
    			{
    				CinemaView cView = new CinemaView (pView);
    				extras.putParcelable("cinema", cView);
    				i = new Intent(getActivity().getApplicationContext(), CinemaDetails.class);
    			}
    			else
    			{
    				extras.putParcelable("business", pView);
    				i = new Intent(getActivity().getApplicationContext(), PlaceDetails.class);
    			}
    			// Both branches carry the PlaceView under "business". The cinema case also carries
    			// the CinemaView under "cinema".
    			extras.putParcelable("business", pView);
    			extras.putString("ref", "myplaces");
    			i.putExtras(extras);
    			
    			// The activity starts the screen rather than the fragment, so the result for code
    			// 607 arrives in the activity's onActivityResult.
    			getActivity().startActivityForResult(i, ONRETURNREQUESTCODE);
    		}
    	};
	}
	
	private View.OnClickListener bookmarkClickListener = null;
	
	public class BookmarksListAdapter extends WhereLebAdapter {
		public BookmarksListAdapter(Context context, int resource, DataList places) {
			super (context, resource, places);
			this.resource = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			ItemView iView = getItem(position);
			
			// A recycled row whose tag is a Boolean is not reused. Instead, a new LinearLayout is
			// built and the row layout is inflated into it.
			if (convertView != null && !(convertView.getTag() instanceof Boolean)) {
				view = (LinearLayout)convertView;
				// The tag is reset on reuse so the click listener reads this position's item, not
				// the one the row showed before.
				view.setTag (iView);
			}
			else {
				view = new LinearLayout (getContext());
				inflater.inflate(resource, view, true);
				view.setTag (iView);
				view.setClickable (true);
				view.setBackgroundResource (R.drawable.selectoritemview);
			}
			
			view.findViewById (R.id.rlBusinessMain).setVisibility (View.VISIBLE);
			
			view.setOnClickListener (bookmarkClickListener);
			if (iView != null) {
				ItemView.ImageFetcher imageFetcher = iView.populateView (view);
				// populateView may return an image fetcher, and only a non-null one is queued as a
				// DISPLAYLIST worker.
				if (imageFetcher != null)
					DataAccess.getInstance().getThreadManager().addWorker (imageFetcher, ThreadManager.WorkerType.DISPLAYLIST);
			}
			
			return view;
		}
		
		private int resource = -1;
	}

}
