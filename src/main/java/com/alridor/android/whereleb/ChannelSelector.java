/*
 * Shows a toggle list of TV channels, loaded on a worker thread and posted back through the
 * activity's handler. When the screen finishes, the toggle states become the favourites string.
 * The shared click listener writes each toggle straight into its ChannelView. Those ChannelViews
 * in the adapter are the only record of the choice until finish reads them, saves them and returns
 * them as the result.
 */
package com.alridor.android.whereleb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.base.WhereLebAdapter;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.PreferencesProvider;
import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.ItemView;

/**
 * Lists all TV channels with an on/off toggle each. On leaving, the channels that are on are saved
 * to the FAVORITECHANNELS preference as pipe-wrapped ids, e.g. "|4||17|", and handed back to
 * TVGuide under "favoritechannels".
 */
public class ChannelSelector extends WhereLebActivity {

	/**
	 * Stays null until the channels load; finish relies on that to leave the stored favourites
	 * untouched.
	 */
	private ChannelsAdapter channelsAdapter = null;

	@Override
	protected void saveInstanceState(Bundle state) {
		// No instance state to save.
	}

	@Override
	protected void restoreInstanceState(Bundle state) {
		// No instance state to restore.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_channelselector);
		getHeaderTitleView().setText(R.string.tv_guide_select_favorite_channel);
		// Hidden until a load fails; displayStatusBar shows it again with the red icon.
		findViewById(R.id.statusBar).setVisibility(View.GONE);

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done and Back both end in finish, which saves and returns the selection.
				finish();
			}
		});

		displayChannels();
	}

	/**
	 * Loads every channel off the UI thread. The channels already chosen come first with their
	 * toggles on.
	 */
	private void displayChannels() {
		// Cleared in the posted runnable whatever the outcome, so the header never keeps spinning.
		showHeaderProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The fetch runs on the worker thread; no view may be touched here, only after
				// posting to handler.
				final DataList dList = DataAccess.getInstance().getAllTVChannels(false);

				// handler comes from WhereLebActivity; posting moves the view work back onto its
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showHeaderNone();

						// A null result, a missing list and an empty list are all shown as a
						// failed fetch, and channelsAdapter then stays null.
						if (dList == null || dList.getList() == null || dList.getList().size() == 0) {
							displayStatusBar(getResources().getString(R.string.tv_guide_no_fetch));
						} else {
							// The adapter is assigned only here, so after a failed load finish
							// returns the stored preference unchanged.
							channelsAdapter = new ChannelsAdapter(ChannelSelector.this, R.layout.view_channelselector, dList);
							ListView lstChannels = (ListView) findViewById(R.id.lstFvoriteChannels);
							lstChannels.setAdapter(channelsAdapter);
						}
					}
				});
			}
		}).start();
	}

	private void displayStatusBar(String text) {
		findViewById(R.id.statusBar).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivStatus)).setImageResource(R.drawable.red);
		((TextView) findViewById(R.id.txtStatus)).setText(text);
	}

	/**
	 * Always returns a result, so TVGuide opened for the first time gets its content even when the
	 * user leaves with Back. If the channels never loaded, the stored selection is returned as it
	 * is.
	 */
	@Override
	public void finish() {
		// Read first so the result extra carries the saved value when nothing was loaded.
		String fav = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FAVORITECHANNELS);

		if (channelsAdapter != null) {
			StringBuilder sb = new StringBuilder();
			// Every item is read, not only visible rows, since the toggle state lives in the
			// ChannelView rather than the row view.
			for (int i = 0; i < channelsAdapter.getCount(); i++) {
				ChannelView cView = (ChannelView) channelsAdapter.getItem(i);
				if (cView.getIsOn()) {
					// Pipes around each id let membership be tested with contains("|" + id + "|")
					// without 1 matching 17; channels 4 and 17 on give "|4||17|".
					sb.append("|").append(cView.getItemID()).append("|");
				}
			}
			// With nothing on this is an empty string, which is saved too, so switching everything
			// off clears the favourites.
			fav = sb.toString();
			DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FAVORITECHANNELS, fav);
		}

		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putString("favoritechannels", fav);
		data.putExtras(b);
		// Set before super.finish so the result reaches the caller; RESULT_OK is used even when
		// leaving with Back.
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * Rows are view_channelselector. The toggle carries its ChannelView as the tag and sets the
	 * channel on or off.
	 */
	class ChannelsAdapter extends WhereLebAdapter {
		private int resource = -1;

		/**
		 * One listener serves all rows; it finds its channel through the button's tag, so recycled
		 * rows need no new listener.
		 */
		private View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton tButton = (ToggleButton) v;
				((ChannelView) tButton.getTag()).setIsOn(tButton.isChecked());
			}
		};

		public ChannelsAdapter(Context context, int resource, DataList list) {
			super(context, resource, list);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(resource, parent, false);
				// Attached only when a row is first inflated; rebinding below changes just the
				// tag.
				view.findViewById(R.id.toggleChannel).setOnClickListener(toggleListener);
			}

			ItemView iView = getItem(position);
			// Reset on every bind because a recycled row may have shown another channel; a stale
			// tag would switch the wrong one.
			view.findViewById(R.id.toggleChannel).setTag(iView);
			iView.populateView(view);

			return view;
		}
	}
}
