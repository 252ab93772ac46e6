/*
 * Fragment that inflates the owned-places layout and prepares one shared click listener; rows
 * built by OwnedPlacesListAdapter carry their PlaceView as tag and all use that listener. A click
 * opens CinemaDetails with a CinemaView under "cinema" when the place's category is "cinemas" in
 * any letter case, and otherwise PlaceDetails with the PlaceView under "business". The detail
 * screen is started from the hosting activity with request code 608, so the result comes back to
 * that activity.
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

public class OwnedPlaces extends Fragment {

	// region Constants

	public static final int ONRETURNREQUESTCODE = 608;

	// endregion

	// region Constructors and Initialization

	/**
	 * New Instance that can be called from a fragment activity
	 * 
	 * @param context
	 * @return Fragment
	 */
	public static Fragment newInstance(Context context) {
		OwnedPlaces f = new OwnedPlaces();
		return f;
	}

	/**
	 * Called during fragment creation
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ownedplaces, null);
		// Must run before any row is drawn: getView reads the field at that time, and a row built
		// earlier would get a null listener.
		initOwnedPlacesClickListener();
		return root;
	};

	// endregion

	// region Events

	private View.OnClickListener ownedPlacesClickListener = null;

	private void initOwnedPlacesClickListener() {
		ownedPlacesClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaceView pView = (PlaceView) v.getTag();

				Intent placesIntent = new Intent(getActivity(), PlaceDetails.class);
				Bundle myPlacesBundle = new Bundle();
				// Lower-casing with Locale.US makes "Cinemas" or "CINEMAS" match whatever the
				// device locale.
				if (pView.getCategory() != null && pView.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0) {
					CinemaView cView = new CinemaView(pView);
					myPlacesBundle.putParcelable("cinema", cView);
					placesIntent = new Intent(getActivity().getApplicationContext(), CinemaDetails.class);
				} else {
					myPlacesBundle.putParcelable("business", pView);
					placesIntent = new Intent(getActivity().getApplicationContext(), PlaceDetails.class);
				}
				placesIntent.putExtras(myPlacesBundle);
				getActivity().startActivityForResult(placesIntent, ONRETURNREQUESTCODE);
			}
		};
	}

	// endregion

	// region OwnedPlaces Adapter

	public class OwnedPlacesListAdapter extends WhereLebAdapter {

		private int resource = -1;

		/**
		 * constuctor
		 * 
		 * @param context
		 * @param resource
		 * @param list
		 */
		public OwnedPlacesListAdapter(Context context, int resource, DataList list) {
			super(context, resource, list);
			this.resource = resource;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {

			final ItemView iView = getItem(position);

			LinearLayout view = null;
			// A recycled row is reused only if its tag is not a Boolean; otherwise a new
			// LinearLayout wraps a fresh inflation of the row layout.
			if (convertView == null || convertView.getTag() instanceof Boolean) {
				view = new LinearLayout(getContext());
				inflater.inflate(resource, view, true);
				view.setTag(iView);

				// set view and background image on click
				view.setClickable(true);
				view.setBackgroundResource(R.drawable.selectoritemview);
			} else {
				view = (LinearLayout) convertView;
				view.setTag(iView);
			}

			// Set on every call, so recycled rows also get the listener; the row's tag, updated
			// just above, is what the listener reads.
			view.setOnClickListener(ownedPlacesClickListener);

			// populate view with data
			if (iView != null) {
				ItemView.ImageFetcher fetcher = iView.populateView(view);
				// When populateView returns a fetcher, the image loads off the UI thread as a
				// DISPLAYLIST worker.
				if (fetcher != null) {
					DataAccess.getInstance().getThreadManager().addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);
				}
			}

			return view;
		}

	}

	// endregion

}
