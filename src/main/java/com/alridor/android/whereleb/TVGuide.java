package com.alridor.android.whereleb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.base.WhereLebAdapter;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.detailsviews.ChannelDetails;
import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.ProgramView;
import com.alridor.android.whereleb.views.TVShowingNowView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows the user's favorite channels as a list and the programs airing now in a gallery. If no
 * favorites are passed in, it asks for a channel selection first.
 */
public class TVGuide extends WhereLebActivity {

	private View.OnClickListener favoriteChannelClickListener = null;
	private FavoriteChannelsAdapter favoriteChannelsAdapter = null;
	private TVShowingNowAdapter tvShowingNowAdapter = null;
	private int defaultBottomMargin = 0;
	private int statusBarHeight = 0;
	private String currentFav = null;
	private boolean noContentYet = true;
	private boolean isRefreshing = false;

	@Override
	protected void saveInstanceState(Bundle state) {
		// No instance state to save.
	}

	@Override
	protected void restoreInstanceState(Bundle state) {
		// No instance state to restore.
	}

	/**
	 * Implements onCreate which is called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without favorite channels passed in, the ChannelSelector is launched first.
		Intent intent = getIntent();
		// A value shorter than 3 characters is treated the same as no selection.
		currentFav = intent.getExtras().getString(
				"favoritechannels");

		if (currentFav == null || currentFav.length() < 3) {
			Intent i = new Intent(getApplicationContext(), ChannelSelector.class);
			// Request code 100 is also used for ChannelDetails, so results from both activities
			// arrive in onActivityResult.
			startActivityForResult(i, 100);
		} else {
			// The layout is set up here, so onActivityResult must not initialize it a second time.
			noContentYet = false;

			initialize();
			// False shows the header progress here. Forced reloads skip it because their callers
			// manage the progress themselves.
			displayFavoriteChannels(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
			case R.id.mnuRefresh:
				// Marks both cached lists for update. Once they are shown,
				// updateFavoriteChannels(false) fetches fresh data.
				displayFavoriteChannels(true);
			break;
			default:
				ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result that carries extras lands here, including one from ChannelDetails. A bundle
		// without "favoritechannels" clears the lists and shows the no-channels status.
		if (requestCode == 100) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					String fav = b.getString("favoritechannels");
					// initialize() sets the content view. It must run before clearLists or
					// displayStatusBar, which look up views in that layout.
					if (noContentYet) {
						noContentYet = false;
						initialize();
					}

					if (fav != null	&& fav.length() >= 3) {
						// Force a refresh if the user has updated their
						// existing ChannelList (instead of the first launch
						// screen request).
						if (currentFav == null || 
							currentFav.compareTo(fav) != 0) {
							// Clearing first keeps rows from the old channel set off screen while
							// the new set loads.
							clearLists();
							showHeaderProgress();

							displayFavoriteChannels(true);
						}
					} else {
						clearLists();
						displayStatusBar(getResources().getString(R.string.tv_guide_no_channels), R.drawable.green);
					}

					// Stored even when empty or short, so returning the same selection again does
					// not trigger a reload.
					currentFav = fav;
				}
			}
		}
	}

	/**
	 * Method clears all adapters with existing data from previous displays.
	 */
	private void clearLists() {
		if (favoriteChannelsAdapter != null) {
			favoriteChannelsAdapter.clearList();
		}

		if (tvShowingNowAdapter != null) {
			tvShowingNowAdapter.clearList();
		}
	}

	/**
	 * Method initializes the UI when the first Activity starts.
	 */
	private void initialize() {
		// Initialize the interface.
		setContentView(R.layout.activity_tvguide);
		getHeaderTitleView().setText(R.string.tvguide);

		initAddChannelListener();
		initFavoriteChannelClickListener();

		// Remove the status bar by default.
		ListView lstFavoriteChannels = (ListView) findViewById(R.id.lstFvoriteChannels);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstFavoriteChannels
				.getLayoutParams();
		// The layout's bottom margin is the room the status bar needs. It must be read before
		// removeStatusBar overwrites it with the 2dp default.
		statusBarHeight = lParams.bottomMargin;
		// 2dp in pixels, e.g. 3px at density 1.5.
		defaultBottomMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

		removeStatusBar();
	}

	/**
	 * Shows the button to bring up the Channel List.
	 */
	private Button showAddChannelButton() {
		showHeaderShare();
		Button btn = getHeaderButton();
		btn.setText("");
		btn.setVisibility(View.VISIBLE);

		ImageView ivShare = getHeaderIVShare();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivShare.getLayoutParams();
		// Pins the share image to the header button's horizontal bounds, so the image covers the
		// button.
		params.addRule(RelativeLayout.ALIGN_LEFT, btn.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, btn.getId());
		return btn;
	}

	/**
	 * Initializes buttons for adding channels to this TV Guide.
	 */
	private void initAddChannelListener() {
		ImageView ivChannelSelector = getHeaderIVShare();
		ivChannelSelector.setImageResource(R.drawable.selectorplus);
		// Keeps the image above the button so the image, not the button, receives touches.
		ivChannelSelector.bringToFront();

		final Button btn = showAddChannelButton();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btn.setBackgroundResource(R.drawable.buttonorange);

				Intent i = new Intent(getApplicationContext(),
						ChannelSelector.class);
				Bundle b = new Bundle();
				// Set this to true, so the ChannelSelector knows it's being
				// called from the TVGuide.
				b.putBoolean("fromtvguide", true);
				i.putExtras(b);
				startActivityForResult(i, 100);
			}
		};

		ivChannelSelector.setOnClickListener(clickListener);
		ivChannelSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					btn.setBackgroundResource(R.drawable.buttonorange);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					btn.setBackgroundResource(R.drawable.signupbutton);
				}

				// Returning false lets the click listener still fire after the background swap.
				return false;
			}
		});
	}

	/**
	 * Method handles screen touches on channel Views and brings up detailed
	 * view depending on what channel was touched.
	 */
	private void initFavoriteChannelClickListener() {
		favoriteChannelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Channel rows carry their ChannelView as the tag. A row with a null tag is
				// ignored.
				ChannelView cView = (ChannelView) view.getTag();

				if (cView != null) {
					Intent i = new Intent(getApplicationContext(),
							ChannelDetails.class);
					Bundle b = new Bundle();
					b.putInt("channelid",
							cView.getItemID());
					b.putString("channelname",
							cView.getTitle());
					b.putString("channelimgurl",
							cView.getImgURL());

					// putParcelableArrayList needs an ArrayList. The "programs" key is left out
					// when the channel has no program list.
					ArrayList<ProgramView> programs = new ArrayList<ProgramView>();
					if (cView.getPrograms() != null) {
						for (ProgramView p : cView.getPrograms()) {
							programs.add(p);
						}

						b.putParcelableArrayList("programs", programs);
					}

					i.putExtras(b);
					startActivityForResult(i, 100);
				}
			}
		};
	}

	/**
	 * Removes the status bar on the screen.
	 */
	private void removeStatusBar() {
		findViewById(R.id.statusBar).setVisibility(View.GONE);

		ListView lstFavoriteChannels = (ListView) findViewById(R.id.lstFvoriteChannels);

		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstFavoriteChannels
				.getLayoutParams();
		// Restores the 2dp margin so the list fills the space the status bar used.
		lParams.bottomMargin = defaultBottomMargin;
		lstFavoriteChannels.setLayoutParams(lParams);
	}

	/**
	 * Display status bar.
	 * 
	 * @param text  Status text.
	 * @param iconResID A icon resource id from the drawable directory.
	 */
	private void displayStatusBar(String text, int iconResID) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);

		ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);

		// -1 hides the icon instead of setting an image.
		if (iconResID == -1) {
			ivStatus.setVisibility(View.GONE);
		} else {
			ivStatus.setImageResource(iconResID);
		}

		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setText(text);

		// There is a status bar at the bottom of the screen, so we should push
		// the listview up, so it
		// makes room for the status bar.
		ListView lstFavoriteChannels = (ListView) findViewById(R.id.lstFvoriteChannels);

		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lstFavoriteChannels
				.getLayoutParams();
		// Raises the list by the status bar's height so the bar does not cover the last rows.
		lParams.bottomMargin = statusBarHeight;
		lstFavoriteChannels.setLayoutParams(lParams);
	}

	/**
	 * Loads the favorite channels and their programs in the background and
	 * displays them.
	 */
	private void displayFavoriteChannels(final boolean forceReload) {
		// Only one load runs at a time. Calls made while a load is running are dropped, not
		// queued. Every finishing path clears the flag on the UI thread.
		if (!isRefreshing) {
			isRefreshing = true;
			
			if (!forceReload) {
				showHeaderProgress();
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on a worker thread. Every view change is posted through the handler.
					final DataList dList = DataAccess.getInstance().getFavoriteChannels(true);
					final DataList dListPrograms = DataAccess.getInstance().getFavoriteChannelsPrograms();

					if (dList == null || dList.getList() == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								displayStatusBar(getResources().getString(R.string.tv_guide_no_fetch),
										R.drawable.red);
								showAddChannelButton();
								isRefreshing = false;
							}
						});
					} else {
						if (forceReload) {
							if (dList != null) {
								// When the list is marked for update, shouldUpdate() is true after
								// display. That adds the update row and starts a network update.
								dList.setUpdate(true);
							}

							if (dListPrograms != null) {
								dListPrograms.setUpdate(true);
							}
						}
						
						// The map is built and programs are attached off the UI thread, before
						// anything is posted.
						HashMap<Integer, ChannelView> channelsMap = getChannelMap(dList);
						setChannelsPrograms(dListPrograms, channelsMap);
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								showAddChannelButton();
								fillFavoritechannels(dList);
								fillShowingNow(dList);

								if (dList.shouldUpdate()) {
									// A forced reload passes false, so ALLTVCHANNELS is not
									// fetched again. isRefreshing stays set until that update
									// finishes.
									updateFavoriteChannels(!forceReload);
								} else {
									isRefreshing = false;
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	private void setChannelsPrograms(DataList dListPrograms, HashMap<Integer, ChannelView> channelsMap) {
		// Milliseconds since the epoch, compared directly with each program's start and end times.
		long now = new Date().getTime(); 
		
		if (dListPrograms != null && dListPrograms.getList() != null) {
			for (ProgramView pView : (ArrayList<ProgramView>) (ArrayList) dListPrograms.getList()) {
				// Programs are matched to channels by item ID. Programs for channels not in the
				// map are skipped.
				if (channelsMap.containsKey(pView.getItemID())) {
					ChannelView channel = channelsMap.get(pView.getItemID());
					
					// Add only if the program is still on 
					if (pView.getUnixEndTime() > now) {
						// Determine if this is currently airing 
						if (pView.getUnixStartTime() <= now && pView.getUnixEndTime() > now) {
							// When programs overlap, the last one in the list becomes now-showing.
							// Example with now=1000: a program 900–1100 airs now, 1100–1200 is
							// only listed, and 800–1000 is dropped.
							channel.setNowShowing(pView);
						}
						
						channel.addProgram(pView);
					}
				}
			}
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ChannelView> getChannelMap(DataList dList) {
		HashMap<Integer, ChannelView> channelsMap = new HashMap<Integer, ChannelView>();
		
		// When two channels share an ID, the first one is mapped. Every channel still has its
		// programs cleared, so programs from an earlier pass are not added twice.
		for (ChannelView cView : (ArrayList<ChannelView>) (ArrayList) dList.getList()) {
			if (!channelsMap.containsKey(cView.getItemID())) {
				channelsMap.put(cView.getItemID(), cView);
			}
			
			// Clear existing programs
			cView.clearPrograms();
		}
		
		return channelsMap;
	}

	/**
	 * Called when the TV Guide list needs to be updated.
	 * 
	 * @param all Specifies if the entire data set should be refreshed.
	 */
	private void updateFavoriteChannels(final boolean all) {
		// Runs on the UI thread. Only the fetch below is moved to a worker.
		removeStatusBar();

		// Reset the scroll position of the ListView to the top.
		ListView lstFavoriteChannels = (ListView) findViewById(R.id.lstFvoriteChannels);
		lstFavoriteChannels.setSelectionFromTop(0, 0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (all) {
					DataAccess.getInstance().getData(DataAccess.DataType.ALLTVCHANNELS);
				}

				final DataList dList = DataAccess.getInstance().getFavoriteChannels(false);
				
				if (dList != null) {
					// Cleared before fetching, so the update row is gone and no further update is
					// triggered when the list is shown again.
					dList.setUpdate(false);
				}

				final WebResult.WebCode code = DataAccess.getInstance().getFavoriteChannelsData();
				// Programs are read after getFavoriteChannelsData so they reflect the fetch just
				// made.
				final DataList dListPrograms = DataAccess.getInstance().getFavoriteChannelsPrograms();
				
				if (dList == null || dList.getList() == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								isRefreshing = false;
								// Codes other than NODATANETWORK and ERROR show no status.
								if (code == WebResult.WebCode.NODATANETWORK) {
									displayStatusBar(getResources().getString(
											R.string.err_updatefailed_no_internet_conn), R.drawable.red);
								} else if (code == WebResult.WebCode.ERROR) {
									displayStatusBar(getResources().getString(
											R.string.err_updatefailed_connection_error), R.drawable.red);
								}
							}
						});
				} else {
					HashMap<Integer, ChannelView> channelsMap = getChannelMap(dList);
					setChannelsPrograms(dListPrograms, channelsMap);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							fillFavoritechannels(dList);
							fillShowingNow(dList);
							isRefreshing = false;

							// The list is shown even when the update failed. The status bar
							// reports the failure.
							if (code == WebResult.WebCode.NODATANETWORK) {
								displayStatusBar(getResources().getString(
										R.string.err_updatefailed_no_internet_conn), R.drawable.red);
							} else if (code == WebResult.WebCode.ERROR) {
								displayStatusBar(getResources().getString(
										R.string.err_updatefailed_connection_error), R.drawable.red);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Populate the displays that show the channels that are showing now.
	 */
	private void fillShowingNow(final DataList dList) {
		// The click listener is set again on every fill.
		if (dList != null && dList.getList() != null) {
			Gallery galShowingNow = (Gallery) findViewById(R.id.galShowingNow);
			galShowingNow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					ChannelView cView = (ChannelView) v.getTag();

					if (cView != null) {
						Intent i = new Intent(getApplicationContext(),
								ChannelDetails.class);
						Bundle b = new Bundle();
						b.putInt("channelid",
								cView.getItemID());
						b.putString("channelname",
								cView.getTitle());
						b.putString("channelimgurl",
								cView.getImgURL());

						ArrayList<ProgramView> programs = new ArrayList<ProgramView>();

						if (cView.getPrograms() != null) {
							for (ProgramView p : cView.getPrograms()) {
								programs.add(p);
							}

							b.putParcelableArrayList("programs", programs);
						}

						i.putExtras(b);
						startActivityForResult(i,
								100);
					}
				}
			});

			ArrayList<TVShowingNowView> items = new ArrayList<TVShowingNowView>();

			for (ChannelView cView : (ArrayList<ChannelView>) (ArrayList) dList.getList()) {
				if (cView.getNowShowing() != null) {
					// Only channels with a program airing now appear in the gallery.
					items.add(new TVShowingNowView(this, cView));
				}
			}

			if (tvShowingNowAdapter == null) {
				// The first fill wraps the items list itself. Later fills copy into it through
				// setList.
				tvShowingNowAdapter = new TVShowingNowAdapter(this,
						R.layout.view_tvshowingnow, items);
				galShowingNow.setAdapter(tvShowingNowAdapter);
				tvShowingNowAdapter.notifyDataSetChanged();
			} else {
				tvShowingNowAdapter.setList(items);
			}
		}
	}

	/**
	 * Fill up the ListView of channels.
	 */
	private void fillFavoritechannels(DataList dList) {
		if (favoriteChannelsAdapter == null) {
			favoriteChannelsAdapter = new FavoriteChannelsAdapter(this, R.layout.view_channel, dList);
			ListView lvChannels = (ListView) findViewById(R.id.lstFvoriteChannels);
			lvChannels.setAdapter(favoriteChannelsAdapter);
			favoriteChannelsAdapter.notifyDataSetChanged();
		} else {
			favoriteChannelsAdapter.setList(dList);
		}
	}

	/**
	 * Class arranges the selected list of channels in the display for showing now.
	 */
	class TVShowingNowAdapter extends ArrayAdapter<TVShowingNowView> {
		private List<TVShowingNowView> showingNows = null;

		/**
		 * @param context
		 *            Specifies the app context.
		 * @param resource
		 *            Specifies the layout resource for this adapter.
		 * @param items
		 *            Specifies an initial list of items.
		 */
		public TVShowingNowAdapter(Context context, int resource,
				List<TVShowingNowView> items) {
			super(context, resource, items);
			this.showingNows = items;
		}

		/**
		 * Method sets a new list of showing now items.
		 * 
		 * @param list
		 *            Specifies a list of new items.
		 */
		public void setList(List<TVShowingNowView> list) {
			// showingNows is the list the ArrayAdapter was built on, so changing it changes what
			// the gallery shows.
			if (showingNows == null) {
				showingNows = new ArrayList<TVShowingNowView>();
			}

			showingNows.clear();

			for (TVShowingNowView f : list) {
				showingNows.add(f);
			}

			notifyDataSetChanged();
		}

		/**
		 * Method clears the list of items and notifies observers.
		 */
		public void clearList() {
			if (showingNows == null) {
				showingNows = new ArrayList<TVShowingNowView>();
			}

			showingNows.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each item is already a view, so it is returned as-is and convertView is never
			// reused.
			return getItem(position);
		}
	}

	/**
	 * Class arranges the selected list of channels in the display for the favorite channels.
	 */
	class FavoriteChannelsAdapter extends WhereLebAdapter {
		private int resource = -1;
		private LinearLayout updateItemView = null;
		private StringBuilder lastUpdateStringBuilder = null;

		/**
		 * Constructor using a data list to render to a view.
		 * 
		 * @param context Specifies the app context.
		 * @param resource Specifies the layout resource for this adapter.
		 * @param list Specifies an initial list of items.
		 */
		public FavoriteChannelsAdapter(Context context, int resource, DataList list) {
			super(context, resource, list);

			this.resource = resource;

			lastUpdateStringBuilder = new StringBuilder(TVGuide.this.getResources().getString(R.string.generic_lastupdate));
			// Prefix for the last-update time shown in the update row.
			lastUpdateStringBuilder.append(" ");

			updateItemView = new LinearLayout(getContext());
			// The Boolean tag marks the update row so getView never recycles it as a channel row.
			updateItemView.setTag(Boolean.valueOf(false));
			inflater.inflate(R.layout.view_updating, updateItemView, true);
		}

		/**
		 * Method overrides the base count so we can add our update row at the top of the list.
		 */
		@Override
		public int getCount() {
			int cnt = super.getCount();

			if (dList.shouldUpdate()) {
				// One extra row at the top while an update is pending.
				cnt++;
			}

			return cnt;
		}

		/**
		 * Method overrides the base view to allow for the renderer to insert or
		 * modify content.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;

			if (dList.shouldUpdate()) {
				// Shifts positions past the update row. For example, position 3 maps to item 2.
				pos--;
			}

			ItemView iView = null;

			if (pos < 0) {
				iView = null;
			} else {
				iView = getItem(pos);
			}

			LinearLayout view = null;

			if (position == 0 && dList.shouldUpdate()) {
				view = updateItemView;

				TextView txtLastUpdate = (TextView) updateItemView.findViewById(R.id.txtLastUpdate);
				// Gives text like "Tue @ 14:05". Locale.ENGLISH keeps day names in English.
				SimpleDateFormat df = new SimpleDateFormat("E @ HH:mm", Locale.ENGLISH);
				txtLastUpdate.setText(lastUpdateStringBuilder.toString() + 
						df.format(dList.getCreateTime()));
			} else if (convertView == null || convertView.getTag() instanceof Boolean) {
				// The update row cannot be reused as a channel row, so a new row is inflated
				// inside a fresh LinearLayout.
				view = new LinearLayout(getContext());
				inflater.inflate(resource, view, true);

				View v = view.findViewById(R.id.llChannel);
				v.setTag(iView);
				v.setClickable(true);

				v.setBackgroundResource(R.drawable.selectoritemview);
				v.setOnClickListener(favoriteChannelClickListener);
			} else {
				view = (LinearLayout) convertView;
				View v = view.findViewById(R.id.llChannel);
				// A recycled row already has its listener and background. Only the tag is
				// replaced.
				v.setTag(iView);
			}

			if (iView != null) {
				// populateView may return a fetcher for the channel image, which is queued as a
				// DISPLAYLIST worker.
				ItemView.ImageFetcher fetcher = iView.populateView(view);

				if (fetcher != null) {
					DataAccess.getInstance().getThreadManager().
						addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);
				}
			}

			return view;
		}
	}
}
