/*
 * Shows one event's details (venue, dates, attendee count, description, prices and a poster image)
 * from an EventView passed in the intent extras, and lets the user share it, open its venue or
 * attend it. onCreate drives setup in a fixed order: populateEvent fills the text, initialize
 * configures images and the status bar margins, setEventImage loads the poster on a worker thread,
 * and the attend row is wired or locked. Worker threads hand results back through the shared
 * Handler, so views are only touched on the UI thread. The eView field is shared by all of these
 * steps and may be replaced once by a refetched copy before any of them run.
 */
package com.alridor.android.whereleb.detailsviews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.ClickableBarView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.FadeImageView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;

public class EventDetails extends WhereLebFBActivity
{
	/**
	 * The event being shown; replaced by the refetched copy when launched from the widget, and
	 * read by every listener and worker thread.
	 */
	private EventView eView = null;	
	/**
	 * Created with the activity, so it is bound to the UI thread's looper and posts from worker
	 * threads run there.
	 */
	private Handler handler = new Handler();
	private PopupWindow datesPopup = null;
	/**
	 * True when the caller passed "fromplace", which makes the venue bar close this screen instead
	 * of opening the venue again.
	 */
	private boolean isFromPlace = false;
	/**
	 * Scroll view bottom margin while the status bar is hidden, set in initialize to 2dp in
	 * pixels.
	 */
	private int defaultBottomMargin = 0;
	/**
	 * Scroll view bottom margin while the status bar is shown, taken from the layout's own margin
	 * before removeStatusBar overwrites it.
	 */
	private int statusBarHeight = 0;
	private View mainView = null;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean val = true;
    	
    	// Back with the dates popup open only closes the popup and consumes the key, so the
    	// activity stays open.
    	if (keyCode == KeyEvent.KEYCODE_BACK && datesPopup != null && datesPopup.isShowing()) 
    	{
    		datesPopup.dismiss();
    		val = true;
    	}
    	else
    		val = super.onKeyDown(keyCode, event);
    	
    	return val;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_detailsevent);
        
        showHeaderShare();
        
        mainView = findViewById(R.id.llEventInfo);
        
        final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			eView = extras.getParcelable("event");
			if (eView != null)
			{
				TextView txtTitle = getHeaderTitleView();
				txtTitle.setText(eView.getTitle());
				txtTitle.setSelected(true);
				
				int num = extras.getInt("fromwidget", 0);
				// A widget launch carries an event that may be incomplete, so the full list is
				// fetched again and the event is matched by title.
				if (num == 1) //this is from the widget - we need to go get the real data
				{
					// The content stays hidden until the refetched event is shown. If the fetch
					// returns no events, the event from the extras is shown.
					mainView.setVisibility(View.INVISIBLE);
					
					new Thread (new Runnable() { public void run() {
				    	DataList data = DataAccess.getInstance().getEvents(true);
				    	if (data != null && data.getList() != null && data.getList().size() > 0)
				    	{ //now find this event in the list
							@SuppressWarnings("unchecked")
							ArrayList<EventView> events = (ArrayList<EventView>)data.getList();			
							for (final EventView event : events) 
							{
								// The first event whose title matches exactly replaces eView; if
								// none matches, the original from the extras stays.
								if (event.getTitle().compareTo(eView.getTitle()) == 0)
								{
									eView = event;
									break;
								}
							}
				    	}
							
							//now we need to re-initialize the event
							handler.post(new Runnable()  { 
								public void run() {								      
									mainView.setVisibility(View.VISIBLE);
									populateEvent();
							        initialize();
							        setEventImage();
							        
							        // An attending value of 0 means the user has not attended yet,
							        // so the row stays tappable; any other value locks it as
							        // attended.
							        if (eView.getIsAttending() == 0)
										initAttendEventClickListener();
							        else
							        	initEventAttended();
								} });
			        } }).start();				
				}
				else
				{
					populateEvent();
			        initialize();
			        setEventImage();
			        if (eView.getIsAttending() == 0)
						initAttendEventClickListener();
			        else
			        	initEventAttended();
				}
			}					        
		
			// Read whether or not an event was found, since it only affects the venue bar's click.
			isFromPlace = extras.getBoolean("fromplace", false);
		}
    }
	
	/*
	 * Report a result back to the calling activity when closing
	 * @see android.app.Activity#finish()
	 */
    public void finish() 
    {
    	// Every close, including the back key, returns RESULT_OK with "result" true to the caller.
    	Bundle b = new Bundle();
    	b.putBoolean("result", true);
    	Intent i = new Intent();
    	i.putExtras(b);
    	setResult(RESULT_OK, i);
    	
	    super.finish();
    }
    
	/**
	 * Locks the attend row: it no longer reacts to taps, its arrow is hidden and its text says the
	 * event is attended.
	 */
	private void initEventAttended()
	{
		RelativeLayout trAttendEvent = (RelativeLayout)findViewById(R.id.trAttendEvent);
		trAttendEvent.setClickable(false);
		
		ImageView ivAttendEventClickable = (ImageView) findViewById(R.id.ivAttendEventClickable);
		ivAttendEventClickable.setVisibility(View.GONE);
		
		TextView txtAttendEvent = (TextView)findViewById(R.id.txtAttendEvent);
		txtAttendEvent.setText(getResources().getString(R.string.event_details_event_Attended));		
	}
	
	private void initAttendEventClickListener()
	{
		RelativeLayout trAttendEvent = (RelativeLayout)findViewById(R.id.trAttendEvent);
		trAttendEvent.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) 
			{
				attendEvent();
			} });
	}
	
	/**
	 * Wires the venue bar; only called when the event has a place.
	 */
	private void initEventVenueClickListener()
	{
		LinearLayout llVenue = (LinearLayout)findViewById(R.id.llVenue);
	    RelativeLayout rlClickableBar = (RelativeLayout)llVenue.findViewById(R.id.rlClickableBar);
		
	    //get the seperator and make it invisible because it won't show in this case
        View v = llVenue.findViewById(R.id.seperator);
        if (v != null)
        	v.setVisibility(View.GONE);
        
	    rlClickableBar.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) 
			{ //go to the place if it is not the place we're in
				// Coming from the venue's own screen, finishing returns to it instead of stacking
				// a second copy of that screen.
				if (!isFromPlace)
				{
					if (eView != null)
					{
				    	Intent i = new Intent (getBaseContext(), PlaceDetails.class);
						Bundle b = new Bundle();
						b.putParcelable("business", eView.getPlace());
						b.putString("ref", "event");
						i.putExtras(b);
				    	startActivity(i);
					}
				}
				else
					finish();
			} });
	}
	
	/**
	 * Must run after setContentView; it reads the scroll view's layout margin before
	 * removeStatusBar changes it, so the order of the next steps matters.
	 */
	private void initialize()
    {				
		FadeImageView eventImage = (FadeImageView)findViewById(R.id.ivEventImage);	
		eventImage.setTopCrop();
		eventImage.setPlaceHolderImage(R.drawable.eventplaceholder);
		
		ImageView ivImage = (ImageView)findViewById(R.id.ivBarImage);	
		ivImage.setImageResource(R.drawable.placeholder);
		
		TextView txtSubTitle = (TextView)findViewById(R.id.txtBarSubTitle);	
		txtSubTitle.setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svEventDetails);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();

		// The layout's bottom margin is kept as the height to restore when displayStatusBar shows
		// the bar; reading it after removeStatusBar would store the default instead.
		statusBarHeight = lParams.bottomMargin;
		
		// 2dp converted to pixels; at density 2.0 this is 4px.
		defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		removeStatusBar();
		
        setShareContactListener();       
    }
	private void setShareContactListener()
	{
		ImageView ivShare = getHeaderIVShare();
		ivShare.setVisibility(View.VISIBLE);
        
		TextView txtShare = (TextView)findViewById(R.id.txtShare);
		// Tapping share hides the menu, then offers a plain-text send chooser with the title in
		// the subject and venue, date and a sign-off line in the body.
		txtShare.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View view) { 
		    	
		    	RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);	
		    	rlMenu.setVisibility(View.GONE);
		    	if (eView != null)
		    	{
			    	try {
			    		String subject = eView.getTitle();
			    		
	    				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    				emailIntent.setType("text/plain");
	    				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this event: " + subject + " @");
	    				
	    				// An event without a venue starts the body with its date.
	    				StringBuilder sbEmail = new StringBuilder();
	    				if (eView.getPlace() != null)
	    					sbEmail.append(eView.getPlace().getTitle()).append("\r\n");
	    				sbEmail.append(eView.getDate());
	    				sbEmail.append("\r\n");
	    				sbEmail.append("Shared via whereLeb for android!");
	    				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sbEmail.toString());
						try
						{
						    // With no app able to handle the send, the chooser error is caught and
						    // nothing is shown.
						    startActivity(Intent.createChooser(emailIntent,getResources().getString(R.string.generic_eventshare) + "..."));
						}
						catch (ActivityNotFoundException ex) 
						{
						}
						
			    	} catch (Exception e1) {}
		    	}
		    } } );
	}
	
	/**
	 * Turns the last visible date bar into a "More" bar that opens a dialog listing every date,
	 * not only the ones shown.
	 */
	private void setDatesMore(ClickableBarView moreBar, final ArrayList<String> dates)
	{
		moreBar.setTitle(getResources().getString(R.string.generic_more));
		moreBar.setNoSubTitle();
		
		moreBar.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) 
			{	
				AlertDialog.Builder builder = new AlertDialog.Builder(EventDetails.this);
				builder.setIcon(R.drawable.iconsmall);
				builder.setTitle(R.string.event_details_dates);
				// Each row reuses the view_branch layout with the showtimes icon and no arrow;
				// that setup is done only when a row is first inflated, so recycled rows keep it.
				final ListAdapter adapter = new ArrayAdapter<String>(EventDetails.this, R.layout.view_branch, dates) 
				{

		            private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) 
		            {	            	
		                String date = dates.get(position);

		                View v = convertView;
		                if (v == null) 
		                {
		                    v = inflater.inflate(R.layout.view_branch, null);	
		                    ImageView ivBranch = (ImageView)v.findViewById(R.id.ivBranch);
		                    ImageView ivClickable = (ImageView)v.findViewById(R.id.ivClickable);
		                    if (ivBranch != null)
		                    	ivBranch.setImageResource(R.drawable.showtimes);
		                    
		                    if (ivClickable != null)
		                    	ivClickable.setVisibility(View.GONE);
		                        
		                }
		                
		                TextView txtBranchTitle = (TextView)v.findViewById(R.id.txtBranchTitle);
		                txtBranchTitle.setText(date);
		                
		                return v;
		            }
		        };

		        // A checked index of -1 starts with no row selected; picking any date just closes
		        // the dialog.
		        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	{
		            		dialog.dismiss();
		            	}
		            }
		        });
		           				
				builder.setCancelable(true)
		       .show();
			} });
	}
	
	/**
	 * Adds one bar per date to llEventDates, stopping once four have been added.
	 */
	private void populateEventDates()
	{
		LinearLayout llEventDates = (LinearLayout)findViewById(R.id.llEventDates);		
		ArrayList<String> dates = eView.getDates();
		if (dates != null)
		{
			ClickableBarView lastBar = null;
			ArrayList<ClickableBarView> barViews = new ArrayList<ClickableBarView>();
			for (int i = 0; i < dates.size(); i++)
			{
				String d = dates.get(i);
				ClickableBarView bar = new ClickableBarView(getBaseContext(), R.drawable.showtimes,
						d, d);
				bar.setClickable(false);
							
				// barViews counts the bars added so far; once it holds four, the loop stops before
				// adding a fifth.
				if (barViews.size() > 3)
					break;
				
				ClickableBarView bView = new ClickableBarView(getBaseContext(), R.drawable.showtimes,
						d, d);
				bar.setClickable(false);
				barViews.add(bView);

				llEventDates.addView(bar);
				
				lastBar = bar;								
			}
			
			// The last added bar loses its separator; when four bars were added it becomes the
			// "More" bar. Example: six dates show the first three plus a "More" bar that lists all
			// six.
			if (lastBar != null)
			{
				lastBar.setSeperator(false);
				
				if (barViews.size() > 3)
				{
					lastBar.setClickable(true);
					setDatesMore(lastBar, dates);
				}
			}
		}
	}
	
	/**
	 * Fills the text views from eView; venue fields and the venue bar's click are set only when
	 * the event has a place.
	 */
	private void populateEvent()
	{
		PlaceView pView = eView.getPlace();
		if (pView != null)
		{
			TextView txtEventVenue = (TextView)findViewById(R.id.txtEventVenue);
			txtEventVenue.setText(pView.getTitle());
			TextView txtAddressdesc = (TextView)findViewById(R.id.txtEventAddress);
			txtAddressdesc.setText(pView.getAddress());
			
			TextView txtBarTitle = (TextView)findViewById(R.id.txtBarTitle);
			txtBarTitle.setText(pView.getTitle());
			
			initEventVenueClickListener();
		}		
		
		TextView txtEventDate = (TextView)findViewById(R.id.txtEventDate);
		txtEventDate.setText(eView.getDate());	
		
		TextView txtAttendees = (TextView)findViewById(R.id.txtAttendeesCount);
		txtAttendees.setText(eView.getAttending() + " " + getResources().getString(R.string.event_details_planattend));
		
		populateEventDates();
		
		TextView txtDescription = (TextView)findViewById(R.id.txtDescription);
		// A description that is null, empty or the literal text "null" is treated as absent, and
		// both it and its heading are hidden.
		if (eView.getDescription() != null && eView.getDescription().length() != 0 &&
			eView.getDescription().compareTo("null") != 0)
			txtDescription.setText(eView.getDescription());
		else
		{	
			TextView txtEventDescription = (TextView)findViewById(R.id.txtEventDescription);
			txtEventDescription.setVisibility(View.GONE);
			txtDescription.setVisibility(View.GONE);
		}	
		
		TextView txtPrices = (TextView)findViewById(R.id.txtPrices);
		// Prices use the same null, empty or "null" check and hide their heading too.
		if (eView.getPrices() != null && eView.getPrices().length() != 0 &&
			eView.getPrices().compareTo("null") != 0)
			txtPrices.setText(eView.getPrices());
		else
		{	
			TextView txtEventPrices = (TextView)findViewById(R.id.txtEventPrices);
			txtEventPrices.setVisibility(View.GONE);
			txtPrices.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Loads the poster on a worker thread and swaps it in on the UI thread; when no bitmap comes
	 * back the placeholder set in initialize stays.
	 */
	private void setEventImage()
	{
		final FadeImageView ivEventImage = (FadeImageView)findViewById(R.id.ivEventImage);
		new Thread(new Runnable() { public void run() {
			//get the width and height
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
            
    		final Bitmap b = DataAccess.getInstance().getBitmapFromURL(eView.getImgURL(), ImageCacheProvider.CacheType.WEEK, new Size(width, height), 1);
    		if (b != null)
    		{
				handler.post(new Runnable()  { 
					public void run() { 
															
						ivEventImage.changeImage(b);
						
					} });
    		}
		} }).start();
	}
	
	/**
	 * Adds one attendee to the matching event in the event list so other screens reading that list
	 * show the new count; any exception, such as a null list, is swallowed.
	 */
	private void incrementAttendeesInCache()
	{
		try {
						
			//update attendees in the cache as well
	        ArrayList<EventView> events = (ArrayList<EventView>)DataAccess.getInstance().getEvents(false).getList();
			for (int j = 0; j < events.size(); j++) 
			{
				EventView event = events.get(j); 
				// Events are matched by item ID here, not by title as in onCreate.
				if (event.getItemID() == eView.getItemID())
				{
					event.incrementTotalAttendees();
					break;
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Shows a progress dialog, runs the attend request on a worker thread, then updates the screen
	 * on the UI thread according to the returned code.
	 */
	private void attendEvent()
    {
		final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_attend_event_progress));
        
        removeStatusBar();
        
		new Thread(new Runnable() { public void run() { 
			
			String caption = eView.getDescription();
			// The post caption falls back to a default text when the description is null, empty or
			// "null".
			if (caption == null || caption.length() == 0 || caption.compareTo("null") == 0)
				caption = getResources().getString(R.string.facebook_event_default_description);
			
			String header = getResources().getString(R.string.facebook_event_attend);
			// The "$%^" placeholder in the header text is replaced by the event title, or by a
			// fallback word when the title is null or empty.
			if (eView.getTitle() != null && eView.getTitle().length() > 0)
				header = header.replace("$%^", eView.getTitle());
			else
				header = header.replace("$%^", getResources().getString(R.string.facebook_event_attendwhat));
			
			final WebResult.WebCode code = DataAccess.getInstance().attendEvent(EventDetails.this, eView.getEventID(), 
																eView.getImgURL(), eView.getTitle(), 
																getResources().getString(R.string.websitedomain), 
																header, caption, 
																getResources().getString(R.string.websitedomain));
			// The server count is incremented only after the attend request succeeds.
			if (code == WebResult.WebCode.SUCCESS)
				DataAccess.getInstance().incrementEventAttendees(eView.getCode());
			
			handler.post(new Runnable() 
			{ 
				public void run() { 
					
					// The progress dialog is dismissed before any branch, so it closes on success
					// and failure alike.
					pDialog.dismiss();	
					
					if (code == WebResult.WebCode.SUCCESS)
					{
						initEventAttended();
						
						incrementAttendeesInCache();
							
						// The local count is bumped and redrawn with the same text format
						// populateEvent uses.
						eView.incrementTotalAttendees();
						TextView txtAttendees = (TextView)findViewById(R.id.txtAttendeesCount);
						txtAttendees.setText(eView.getAttending() + " " + getResources().getString(R.string.event_details_planattend));						
					}	
					else if (code == WebResult.WebCode.NODATANETWORK)
					{ //display a message that says something went wrong
						Toast t = Toast.makeText(EventDetails.this, getResources().getString(R.string.err_no_internet_conn), Toast.LENGTH_SHORT);
					    try {
					    	// Centering the toast text assumes its view is a LinearLayout holding
					    	// a TextView; if that cast fails the toast still shows uncentered.
					    	LinearLayout toastView = (LinearLayout) t.getView();
					    	TextView toastTV = (TextView) toastView.getChildAt(0);
					    	toastTV.setGravity(Gravity.CENTER_HORIZONTAL);
					    } 
					    catch (Exception e) {}
					    
						t.show();
						
						displayStatusBar(R.string.err_no_internet_conn, R.drawable.red);						
					}
					else
					{ //display a message that says something went wrong
						Toast t = Toast.makeText(EventDetails.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT);
					    try {
					    	LinearLayout toastView = (LinearLayout) t.getView();
					    	TextView toastTV = (TextView) toastView.getChildAt(0);
					    	toastTV.setGravity(Gravity.CENTER_HORIZONTAL);
					    } 
					    catch (Exception e) {}
					    
						t.show();
						
						displayStatusBar(R.string.err_connection, R.drawable.red);
					}
				} });
		} }).start();
    }
	/**
	 * Hides the status bar and shrinks the scroll view's bottom margin to defaultBottomMargin, so
	 * it must run after initialize has set that value.
	 */
	private void removeStatusBar()
	{
		View statusBar = findViewById(R.id.statusBar);	
		statusBar.setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView)findViewById(R.id.svEventDetails);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		sView.setLayoutParams(lParams);
	}
	/**
	 * Shows the status bar with the given text; an icon ID of -1 hides the icon, and the scroll
	 * view's margin grows to statusBarHeight so content is not covered.
	 */
	private void displayStatusBar(int resID, int iconResID)
	{
		View statusBar = findViewById(R.id.statusBar);	
		statusBar.setVisibility(View.VISIBLE);
				
		ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);	
		if (iconResID == -1)
			ivStatus.setVisibility(View.GONE);
		else
			ivStatus.setImageResource(iconResID);
		
		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtStatus.setText(resID);		
		
		ScrollView sView = (ScrollView)findViewById(R.id.svEventDetails);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)sView.getLayoutParams();
		lParams.bottomMargin = statusBarHeight;
		sView.setLayoutParams(lParams);
	}
}
