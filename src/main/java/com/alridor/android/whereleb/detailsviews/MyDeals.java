package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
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
import com.alridor.android.whereleb.views.ItemView;

/**
 * Fragment that loads the user's bought deals on a background thread and shows them in a list, an
 * empty-state message, or an error status bar.
 */
public class MyDeals extends Fragment {

	private MyDealsListAdapter adapter = null;
	private int defaultBottomMargin = 0;
	private int statusBarHeight = 0;
	private View v = null;
	/**
	 * Bound to the thread that builds the fragment; every view change from the loader thread is
	 * posted through it.
	 */
	private Handler handler = new Handler();

	public static Fragment newInstance(Context context) {
		MyDeals f = new MyDeals();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_mydeals, null);
		v = root;

		TextView txtNoBoughtDeals = (TextView) root.findViewById(R.id.txtNoBoughtDeals);
		txtNoBoughtDeals.setVisibility(View.GONE);

		// remember the list's bottom margin, used when the status bar is shown
		ListView lstDeals = (ListView) v.findViewById(R.id.lstDeals);
		// The list's bottom margin from the layout is kept as the offset used when the status bar
		// shows. It must be read before removeStatusBar() overwrites it with the 2dp default.
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstDeals.getLayoutParams();
		statusBarHeight = lParams.bottomMargin;

		// convert 2dp to pixels
		defaultBottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		// Needs v and defaultBottomMargin set first, since it looks up views in v and applies that
		// margin.
		removeStatusBar();

		displayMyDeals(root);

		return root;
	}

	// region Render

	/**
	 * Method to display deals
	 * 
	 * @param v
	 */
	private void displayMyDeals(final View v) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the result is only touched inside the posted Runnable.
				final DataList dList = DataAccess.getInstance().getMyDealsItems(true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// hide spinner
						ProgressBar pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
						pbLoading.setVisibility(View.GONE);
						View seperator = v.findViewById(R.id.seperator);
						seperator.setVisibility(View.GONE);

						// A null list or null inner list is treated as a connection failure. An
						// empty list shows the no-deals text instead.
						if (dList == null || dList.getList() == null) {
							displayStatusBar(
									v.getResources().getString(R.string.err_no_internet_conn),
									R.drawable.red);
						} else {
							TextView txtNoBoughtDeals = (TextView) MyDeals.this.v.findViewById(R.id.txtNoBoughtDeals);
							if (dList.getList().size() == 0) {
								txtNoBoughtDeals.setVisibility(View.VISIBLE);
							} else {
								txtNoBoughtDeals.setVisibility(View.GONE);

								// fill list view with deals
								fillDealsListView(dList, v);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Method to inflate list view with data
	 * 
	 * @param dList
	 * @param v
	 */
	private void fillDealsListView(final DataList dList, final View v) {
		// The adapter is created only once; later loads replace its list and attach it to the list
		// view, which is a new one when the fragment's view was created again.
		if (adapter == null) {
			adapter = new MyDealsListAdapter(v.getContext(), R.layout.view_deal, dList);
			ListView lstDeals = (ListView) v.findViewById(R.id.lstDeals);
			lstDeals.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			adapter.setList(dList);
			((ListView) v.findViewById(R.id.lstDeals)).setAdapter(adapter);
		}
	}

	/**
	 * Removes status bar on display
	 */
	private void removeStatusBar() {
		View statusBar = v.findViewById(R.id.statusBar);
		statusBar.setVisibility(View.GONE);
		ListView lstDeals = (ListView) v.findViewById(R.id.lstDeals);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstDeals.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		lstDeals.setLayoutParams(lParams);
	}

	/**
	 * Shows status bar in case of an error or success message
	 * 
	 * @param text
	 * @param iconResID
	 */
	private void displayStatusBar(final String text, final int iconResID) {
		Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();

		View statusBar = v.findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);

		ImageView ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
		// An icon id of -1 hides the icon instead of setting an image.
		if (iconResID == -1) {
			ivStatus.setVisibility(View.GONE);
		} else {
			ivStatus.setImageResource(iconResID);
		}

		TextView txtStatus = (TextView) v.findViewById(R.id.txtStatus);
		txtStatus.setText(text);

		// move list up
		ListView lstDeals = (ListView) v.findViewById(R.id.lstDeals);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstDeals.getLayoutParams();
		lParams.bottomMargin = statusBarHeight;
		lstDeals.setLayoutParams(lParams);
	}

	// endregion

	// region MyDealsListView Adapter

	/**
	 * Adapter to bind a list of deal items to a list view
	 * 
	 */
	class MyDealsListAdapter extends WhereLebAdapter {

		private int resource = -1;

		/**
		 * constuctor
		 * 
		 * @param context
		 * @param resource
		 * @param list
		 */
		public MyDealsListAdapter(Context context, int resource, DataList list) {
			super(context, resource, list);
			this.resource = resource;
		}

		/**
		 * A row whose tag is a Boolean is never reused and always gets a fresh inflated layout.
		 * The deal item is tagged on the inner llMainDeal view on every bind, so a reused row
		 * points at the current item.
		 */
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {

			final ItemView iView = getItem(position);

			LinearLayout v = null;
			if (convertView == null || convertView.getTag() instanceof Boolean) {
				v = new LinearLayout(getContext());
				inflater.inflate(resource, v, true);
				View viewMainDeal = v.findViewById(R.id.llMainDeal);
				viewMainDeal.setTag(iView);

				// set view and background image on click
				viewMainDeal.setClickable(true);
				viewMainDeal.setBackgroundResource(R.drawable.selectoritemview);
			} else {
				v = (LinearLayout) convertView;
				View viewMainDeal = v.findViewById(R.id.llMainDeal);
				viewMainDeal.setTag(iView);
			}

			// populate view with data
			if (iView != null) {
				// populateView may return a fetcher for work still pending; it is queued on the
				// list worker pool instead of running here.
				ItemView.ImageFetcher fetcher = iView.populateView(v);
				if (fetcher != null) {
					DataAccess.getInstance().getThreadManager().addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);
				}
			}

			return v;
		}

	}

	// endregion
}
