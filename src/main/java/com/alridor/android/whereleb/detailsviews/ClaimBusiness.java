/*
 * Shows the title and phone numbers of the place passed as the "business" parcel, with the loading
 * spinner and share icon hidden. Phone entries that contain ':' are left out, and the rest are
 * joined with HTML line breaks and rendered through Html.fromHtml. The instance-state hooks keep
 * nothing.
 */
package com.alridor.android.whereleb.detailsviews;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.views.PlaceView;

public class ClaimBusiness extends WhereLebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_claimbusiness);
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		TextView txtPhone = (TextView)findViewById(R.id.txtPhone);
		ProgressBar pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
		pbLoading.setVisibility(View.GONE);
		ImageView ivShare = (ImageView)findViewById(R.id.ivShare);
		ivShare.setVisibility(View.GONE);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if( extras != null ) {
			PlaceView pView = extras.getParcelable("business");
			if( pView != null ) {
				txtTitle.setText(pView.getTitle());
				
				// Stays empty when the place has no phone list, so the phone text is then blank.
				String businessTelephone = "";
				if( pView.getPhones() != null ) {
					for(String phone : pView.getPhones()) {
						if( phone.contains(":") == false ) {
							// Puts a line break only between kept entries. For example, "111", "a:b",
							// "222" gives "111<br/>222".
							if( businessTelephone.length() != 0 )
								businessTelephone += "<br/>";
							businessTelephone += phone;
						}
					}
				}
				txtPhone.setText(Html.fromHtml(businessTelephone));
			}
		}
		
		// Set even when no place was supplied; a marquee-ellipsized TextView scrolls only while
		// selected.
		txtTitle.setSelected(true);
	}
	
	@Override
	protected void saveInstanceState(Bundle state) {
		
	}
	
	@Override
	protected void restoreInstanceState(Bundle state) {
		
	}
}
