/*
 * Shows one channel's program list. onCreate reads the launching intent's extras, puts the channel
 * name in the header and binds the parcelled ProgramView list to a ListView through
 * ProgramsAdapter, which inflates or recycles a row per item and lets each ProgramView fill it.
 * Nothing is kept across recreation; the extras are read again each time the screen is created.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.views.ProgramView;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel's programs, as TVGuide hands them over: "channelname" for the header and
 * "programs", the programs not yet ended in start order. Without "programs" the list stays empty.
 * No result is set, so TVGuide keeps its lists.
 */
public class ChannelDetails extends WhereLebActivity {

	/**
	 * Left empty because the whole screen is rebuilt from the intent extras in onCreate.
	 */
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

		setContentView(R.layout.activity_detailschannel);
		showHeaderNone();

		// Null extras leave both the header title and the list unset.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			getHeaderTitleView().setText(extras.getString("channelname"));

			ArrayList<ProgramView> programs = extras.getParcelableArrayList("programs");
			if (programs != null) {
				ListView lstPrograms = (ListView) findViewById(R.id.lstChannelPrograms);
				lstPrograms.setAdapter(new ProgramsAdapter(this, R.layout.view_program, programs));
			}
		}
	}

	/**
	 * Rows are view_program, filled by ProgramView.populateView.
	 */
	class ProgramsAdapter extends ArrayAdapter<ProgramView> {
		private int resource = -1;
		private LayoutInflater inflater = null;

		/**
		 * The resource id is kept in this class as well because getView inflates the row itself.
		 */
		public ProgramsAdapter(Context context, int resource, List<ProgramView> programs) {
			super(context, resource, programs);
			this.resource = resource;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// convertView is a row that has scrolled off screen; reusing it avoids inflating, but
			// it keeps the previous program's content wherever populateView does not overwrite it.
			if (view == null) {
				// Passing false applies the parent's layout params without attaching the row,
				// since the ListView adds the returned row itself.
				view = inflater.inflate(resource, parent, false);
			}
			getItem(position).populateView(view);
			return view;
		}
	}
}
