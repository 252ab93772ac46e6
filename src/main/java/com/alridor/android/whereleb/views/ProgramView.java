/*
 * Holds one TV program item, built from a JSON object or restored from a Parcel, and fills a list
 * row with its title, time range and reminder icon. Each time is kept twice: as a millisecond
 * timestamp and as a preformatted clock string. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, after the superclass's own fields. The reminder flag
 * is set through setReminderSet and decides which icon populateView picks.
 */
package com.alridor.android.whereleb.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ProgramView extends ItemView implements Parcelable {
	private long unixStartTime = 0;
	private long unixEndTime = 0;
	private String startTime = null;
	private String endTime = null;
	private boolean reminderSet = false;
	
	public static final Parcelable.Creator<ProgramView> CREATOR = new Parcelable.Creator<ProgramView>() {
        public ProgramView createFromParcel(Parcel in) {
            return new ProgramView(in);
        }

        public ProgramView[] newArray(int size) {
            return new ProgramView[size];
        }
    };
	
	/**
	 * Throws if title, starttime or endtime is missing. The JSON times are in seconds, and
	 * multiplying by 1000 gives the milliseconds Date expects, e.g. 1,700,000,000 becomes
	 * 1,700,000,000,000.
	 */
	public ProgramView(int id, JSONObject jObj) throws Exception
	{
		itemID = id;
		title = Configuration.toArabicIfNeeded(jObj.getString("title"));
		unixStartTime = jObj.getLong("starttime") * 1000;
		unixEndTime = jObj.getLong("endtime") * 1000;
		
		// The h:mm a pattern gives a 12-hour clock with an AM/PM marker in the device's default
		// locale and time zone, so 13:05 becomes 1:05 PM.
		SimpleDateFormat df = new SimpleDateFormat("h:mm a");
		endTime = df.format(new Date(unixEndTime));
		startTime = df.format(new Date(unixStartTime));
	}
	
	/**
	 * Reads the superclass fields first through super(b), then the four time fields in the order
	 * writeToParcel wrote them; reminderSet starts as false.
	 */
	public ProgramView(Parcel b) 
	{
		super(b);
		this.unixStartTime = b.readLong();
		this.unixEndTime = b.readLong();
		this.startTime = b.readString();
		this.endTime = b.readString();
	}
	
	public boolean getReminderSet()
	{
		return reminderSet;
	}
	
	public void setReminderSet(boolean flag)
	{
		reminderSet = flag;
	}

	public long getUnixStartTime()
	{
		return this.unixStartTime;
	}
	
	public long getUnixEndTime()
	{
		return this.unixEndTime;
	}
	
	public String getStartTime()
	{
		return this.startTime;
	}
	
	public String getEndTime()
	{
		return this.endTime;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * The order here must match the Parcel constructor exactly, or each later field is read from
	 * the wrong position.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
	    super.writeToParcel(out, flags);
		out.writeLong(this.unixStartTime);
		out.writeLong(this.unixEndTime);
		out.writeString(this.startTime);
		out.writeString(this.endTime);
	}

	@Override
	public ImageFetcher populateView(View view) 
	{
		//Title
		TextView txtProgramTitle = (TextView)view.findViewById(R.id.txtProgramTitle);
		txtProgramTitle.setText(getTitle());
		
		//Time Title
		StringBuilder builder = new StringBuilder(getStartTime());
		// Builds text such as "7:00 PM til 8:30 PM" from the two preformatted strings.
		builder.append(" til ");
		builder.append(getEndTime());
		TextView txtFromTil = (TextView)view.findViewById(R.id.txtFromTil);
		txtFromTil.setText(builder.toString());
		
		ImageView ivRemindMe = (ImageView)view.findViewById(R.id.ivReminder);
		if (reminderSet)
			ivRemindMe.setImageBitmap(DataAccess.getInstance().getBitmapFromResource(Configuration.getAppContext().getResources(), R.drawable.reminderoff));
		else
			ivRemindMe.setImageBitmap(DataAccess.getInstance().getBitmapFromResource(Configuration.getAppContext().getResources(), R.drawable.reminderon));
			
		// No ImageFetcher is returned, since this row loads no remote image.
		return null;
	}
}
