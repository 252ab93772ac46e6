/*
 * Runs one screen in two modes: creating an account, or editing and signing out of an existing
 * profile. The "signup" intent extra picks the mode once in onCreate, and the form is filled from
 * the stored profile, a Facebook profile, or both. The profile picture can come from the gallery,
 * the camera or Facebook. It is decoded and rounded on a background thread, then shown through
 * handler. Submitting polls pickingPic until that work is done, so pathToUpload holds the latest
 * picture before DataAccess.signUp runs on its own thread. A bottom status bar is shown or hidden
 * by changing the scroll view's bottom margin.
 */
package com.alridor.android.whereleb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ImageCacheProvider.CacheType;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.lib.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Signup extends WhereLebFBActivity {
	
	/**
	 * Built by setDateListener and passed to every DatePickerDialog that displayBirthDialog opens,
	 * so it must be set before the birth field can be tapped.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = null;
	/**
	 * Built by setGenderListener and given to each gender dialog; it writes the chosen label into
	 * the gender field.
	 */
	private DialogInterface.OnClickListener genderListener = null;
	// signup description
	// 1: Sign up
	// other: Update settings
	private int signup = 0;
	/**
	 * Bottom margin in pixels for the scroll view while the status bar is hidden: 2dp converted
	 * with the display density, for example 4 px at density 2.0.
	 */
	private int defaultBottomMargin = 0;
	/**
	 * The scroll view's bottom margin as declared in the layout, read in onCreate before
	 * removeStatusBar overwrites it, and put back whenever the status bar is shown.
	 */
	private int statusBarHeight = 0;
	/**
	 * Rounded bitmap shown in the photo view. Each successful pick replaces it, and the previous
	 * one is recycled only after the view has switched to the new one.
	 */
	private Bitmap toUpload = null;
	/**
	 * File path of the last picked image, passed to signUp; null means no picture was chosen,
	 * which makes signup() ask the user first.
	 */
	private String pathToUpload = null;
	/**
	 * Volatile because picker threads, the UI thread and submit threads all touch it: true from
	 * the start of a pick until its UI-thread post runs, and polled by updateProfile and doSignup.
	 */
	private volatile boolean pickingPic = false;
	/**
	 * Value of the "source" extra; only the exact string "splash" makes doSignup check activation
	 * first.
	 */
	private String source = null;
	/**
	 * Output file handed to the camera app; kept across recreation by saveInstanceState and
	 * cleared after every result for request 101.
	 */
	private String currentTakenPicturePath = null;
	
	@Override
	public void finish(){
		// The keyboard is hidden after super.finish() using the first-name field's window token;
		// any failure is ignored so finishing is never interrupted here.
		super.finish();
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      INPUT_METHOD_SERVICE);
				EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
	    	imm.hideSoftInputFromWindow(edtFirstName.getWindowToken(), 0);
		}catch(Exception e){}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		// select the profile icon image
		ImageView ivAddPhoto = (ImageView)findViewById(R.id.ivPhoto);
		ivAddPhoto.setSelected(true);
		
		TextView txtTitle = getHeaderTitleView();
		txtTitle.setText(R.string.signup_title);
		// show header button
		showHeaderButton();
		Button btn = getHeaderButton();
		
		EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
    	EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
    	EditText edtEmail = (EditText)findViewById(R.id.edtEmail);
    	EditText edtMobile = (EditText)findViewById(R.id.edtMobile);
    	
    	edtFirstName.setSelectAllOnFocus(true);
    	edtLastName.setSelectAllOnFocus(true);
    	edtEmail.setSelectAllOnFocus(true);
    	edtMobile.setSelectAllOnFocus(true);
    	
    	ScrollView sView = (ScrollView)findViewById(R.id.scSignup);
    	ViewGroup.MarginLayoutParams lParams =
    		(ViewGroup.MarginLayoutParams)sView.getLayoutParams();
    	// Must be read before removeStatusBar below, which replaces this margin with
    	// defaultBottomMargin; swapping the two steps would lose the layout value.
    	statusBarHeight = lParams.bottomMargin;
    	
    	defaultBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
    		2, getResources().getDisplayMetrics());
    	
    	// hide the status bar
    	removeStatusBar();
    	
		Intent intent = getIntent();
		// With no intent neither mode is initialised and the header button gets no listener; the
		// date, gender and photo listeners are still set below.
		if(intent != null){
			Bundle extras = intent.getExtras();
			
			AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
			
			// The listener reads signup when clicked, so it works even though signup is assigned
			// after this call.
			setHeaderButtonListener();
			
			if(extras != null){
				source = extras.getString("source");
				// check the sign up / or Settings
				signup = extras.getInt("signup", 0);
				if(signup == 1){
					// signup
					btn.setText(R.string.login_signup);
					// Retreive datas from facebook
					AuthenticationProfile fbProfile = extras.getParcelable("fbprofile");
					// No Facebook profile in the extras: only email and phone are copied from the
					// stored profile.
					if(fbProfile == null){
						initForSignup(currentProfile);
					}else{
						initForFBSignup(fbProfile, currentProfile);
					}
				}else{
					// settings
					txtTitle.setText(R.string.settings_title);
					btn.setText(R.string.settings_signout);
					initForSettings(currentProfile);
				}
			}else{
				// settings
				txtTitle.setText(R.string.settings_title);
				btn.setText(R.string.settings_signout);
				initForSettings(currentProfile);
			}
		}
		setDateListener();
		setGenderListener();
		setAddPhotoListener();
	}
	
	@Override
	protected void saveInstanceState(Bundle outState) {
		// The camera app may outlive this instance, so the file it writes to is kept with the state.
		outState.putString("camerapath", currentTakenPicturePath);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		// Yields null if no camera path was stored, which matches the field's idle state.
		currentTakenPicturePath = savedInstanceState.getString("camerapath");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data); 
    
    // Request 101 serves both the gallery pick and the camera capture. A gallery result carries a
    // content URI. A result with no URI, as after a capture into EXTRA_OUTPUT, falls back to the
    // file path saved when the camera was launched.
    if (requestCode == 101) {
    	if(resultCode == RESULT_OK){
    		Uri selectedImage = null;
    		String currentPath = null;
    		
    		try {
    			if(data != null){
    				selectedImage = data.getData();
    			}
    			// no content returned: use the taken picture
    			if(selectedImage == null){
    				currentPath = currentTakenPicturePath;
    			}
    			// Sign-up mode only shows the picture and keeps its path for doSignup; settings
    			// mode uploads it as soon as it is processed.
    			if(signup == 1)
    				pickImage(selectedImage, currentPath,false);
    			else
    				pickImage(selectedImage, currentPath, true);
    			
        	}catch (Exception e) {}
    	}
    	// Cleared for every result, cancelled ones included, so a later gallery result without
    	// data cannot reuse an old camera file.
    	currentTakenPicturePath = null;
    }
  }
	
	private void setAddPhotoListener(){
		ImageView ivAddPhoto = (ImageView)findViewById(R.id.ivPhoto);
		ivAddPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAddPhoto();
				
			}
		});
	}
	
	/**
	 * Builds the picture-source menu, whose entries depend on whether the device has a camera.
	 * With a camera the items are gallery, camera, Facebook (indices 0, 1, 2). Without one they
	 * are gallery, Facebook (0, 1).
	 */
	private void onAddPhoto(){
		final CharSequence[] items;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.generic_uploadimage);
		builder.setIcon(R.drawable.iconsmall);
		
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			CharSequence[] strings =
				{
					getResources().getString(R.string.generic_chosefromgallery),
					getResources().getString(R.string.generic_takepicture),
					getResources().getString(R.string.generic_usefbprofilepic)
				};
			items = strings;
		}else{
			CharSequence[] strings =
				{
					getResources().getString(R.string.generic_chosefromgallery),
					getResources().getString(R.string.generic_usefbprofilepic)
				};
			items = strings;
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Index 1 means camera only when the camera feature exists; without it the camera
		    	// check fails, so index 1 falls to the Facebook branch, as does index 2 with a
		    	// camera.
		    	if(which == 0){
		    		// choose from gallery
		    		Intent intent = new Intent(Intent.ACTION_PICK,
		    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    		startActivityForResult(intent, 101);
		    	}else if(which == 1 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
		    		// take picture
		    		
		    		// capture picture
		        String currentImagesPath = DataAccess.getInstance().getWhereLebPicturesPath();
		        // With no pictures folder nothing is launched and the dialog just closes.
		        if(currentImagesPath != null){
		        	// Validate picture storage
		        	// use the whereLEB location
		        	File imgFile = new File(currentImagesPath, 
		        		"" + (new Date()).getTime() + ".jpg");
		        	
		        	// Stored before launching so onActivityResult can find the file. The name is
		        	// the current time in milliseconds plus ".jpg", so successive captures get
		        	// different files.
		        	currentTakenPicturePath = imgFile.getPath();
		        	if(imgFile != null){
		        		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		        		Uri preInsertedUri = Uri.fromFile(imgFile);
		  	    		try{
		  	    			intent.putExtra( MediaStore.EXTRA_OUTPUT , preInsertedUri);
		  	    			startActivityForResult(intent, 101);
		  	    		}catch(Exception e){
		  	    			// Launch failed: the path is dropped so no later result can point at a
		  	    			// file that was never written.
		  	    			currentTakenPicturePath = null;
		  	    			displayStatusBar(getResources().getString(R.string.err_generic), R.drawable.red);
		  	    		}
		        	}
		        }
		        
		    	}else{
		    		// get picture from FB profile
		    		useFBProfilePic();
		    	}
		    	// Reached after every branch, including the camera branch when no folder was
		    	// available.
		    	dialog.dismiss();
		    }
		});
		builder.show();
	}
	
	private void setGenderListener(){
		final EditText txtGender = (EditText)findViewById(R.id.edtGender);
		// TYPE_NULL keeps the soft keyboard from editing the field; its text changes only through
		// the gender dialog.
		txtGender.setInputType(InputType.TYPE_NULL);
		genderListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String gender = "";
				
				// Index 0 gives the male label and 1 the female label, matching the order in
				// displayGenderDialog; any other index would write an empty string.
				switch (which){
			    case 0:
			       gender = getResources().getString(R.string.settings_gender_male);
			      break;
			     
			    case 1:
			    	gender = getResources().getString(R.string.settings_gender_female);
			    	break;
				}
				
				EditText txtGender = (EditText)findViewById(R.id.edtGender);
				txtGender.setText(gender);
				
			  dialog.dismiss();
			}};
		
		// A tap that moves focus to the field reaches this focus listener, while taps on an
		// already focused field reach the click listener below, so both paths hide the keyboard
		// and open the dialog.
		txtGender.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager)getSystemService(
	    	      INPUT_METHOD_SERVICE);
	    	    imm.hideSoftInputFromWindow(txtGender.getWindowToken(), 0);
					displayGenderDialog();
				}
				
			}
		});
		
		txtGender.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
      	      INPUT_METHOD_SERVICE);
      	    imm.hideSoftInputFromWindow(txtGender.getWindowToken(), 0);
				displayGenderDialog();
				
			}
		});
	}
	
	private AlertDialog displayGenderDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.iconsmall);
		builder.setTitle(R.string.settings_select_gender);
		
		CharSequence[] items =
			{getResources().getString(R.string.settings_gender_male),
				getResources().getString(R.string.settings_gender_female)};
		
		// -1 leaves no item pre-checked, so the current field value is not reflected in the list.
		builder.setSingleChoiceItems(items, -1, genderListener);
		
		// Cancelable, so backing out of the dialog leaves the field text unchanged.
		return builder.setCancelable(true).show();
	}
	
	private void displayBirthDialog(){
		// display date picker
		int year = 1980;
		int month = 0;
		
		DatePickerDialog dialog = new DatePickerDialog(Signup.this, 
			dateSetListener, year, month, 1);
		dialog.show();
	}
	
	private void setDateListener(){
		final TextView txtBirth = (TextView)findViewById(R.id.edtBirth);
		txtBirth.setInputType(InputType.TYPE_NULL);
		dateSetListener = new OnDateSetListener() {

			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				
				// display
				Calendar c = Calendar.getInstance();
				// Calendar.set changes only year, month and day, so the stored instant keeps the
				// current time of day.
				c.set(year, monthOfYear, dayOfMonth);
				
				// Stored as a Long of whole seconds (milliseconds divided by 1000, for example
				// 1234567890123 ms becomes 1234567890). updateProfile and doSignup read it back
				// with a (Long) cast.
				txtBirth.setTag(c.getTimeInMillis() / 1000);
				// A fixed English locale keeps the month abbreviation the same whatever the device
				// language.
				SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
				txtBirth.setText(df.format(new Date(c.getTimeInMillis())));
			}

			
		};
		
		// The same focus-then-click pattern as the gender field, so both the first tap and later
		// taps open the picker.
		txtBirth.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus)
					displayBirthDialog();
			}
		});
		
		txtBirth.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				displayBirthDialog();
				
			}
		});
	}
	
	private void setFBConnectListener(){
		Button btnFBSignup = (Button)findViewById(R.id.btnFBSignup);
		btnFBSignup.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				final ProgressDialog pDialog = displayProgress(getResources().getString(
					R.string.msg_fb_signup));
				
				// remove the status bar
	    	removeStatusBar();
				
				// The Facebook fetch runs off the UI thread; the dialog dismissal and view updates
				// are posted back through handler.
				new Thread(new Runnable() {
          public void run() {
          	final AuthenticationProfile profile = DataAccess.getInstance().
          		fbGetMeAllInfo(Signup.this);
          	
          	handler.post(new Runnable() {
              public void run() {
              	pDialog.dismiss();
              	// Only a profile carrying a Facebook UID counts as a successful connect; its
              	// fields are then merged with the stored profile's email and phone.
              	if(profile != null &&
              		profile.getFBUID() != null){
              		AuthenticationProfile currentProfile = 
              			DataAccess.getInstance().getAuthenticationProfile();
              		// set data from the profile
              		initForFBSignup(profile, currentProfile);
              	}else{
              		// display error
              		displayStatusBar(getResources().getString(
              			R.string.err_facebook_connect), R.drawable.red);
              	}
              }
          	});
          }
        }).start();
			}
		});
	}
	
	/**
	 * Mode is checked at click time: in sign-up mode the header button submits the form, otherwise
	 * it logs out and closes.
	 */
	private void setHeaderButtonListener(){
		Button btn = getHeaderButton();
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// signup
				if(signup == 1)
					signup();
				else{
					// signout
					DataAccess.getInstance().logout();
					
					// result for synchronization
					Intent intent = new Intent();
					// An empty intent with RESULT_OK tells the caller that sign-out happened.
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	private void setUpdateListener(){
		Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateProfile();
			}
		});
	}
	
	/**
	 * Fetches the Facebook profile on a worker thread and, if it carries a local picture path,
	 * sends that path through pickFBImage. Settings mode uploads right away; sign-up mode waits
	 * for doSignup.
	 */
	private void useFBProfilePic(){
		final ProgressDialog pDialog = displayProgress(getResources().getString(
  			R.string.generic_retrievingfbimage));
		
  	// hide the status bar
  	removeStatusBar();
		
  	new Thread(new Runnable() {
      public void run() {
      	final AuthenticationProfile profile = DataAccess.getInstance().
      		fbGetMeAllInfo(Signup.this);
      	
      	handler.post(new Runnable() {
          public void run() {
          	pDialog.dismiss();
          	
          	// A missing profile or missing picture path shows the Facebook connect error instead.
          	if(profile != null &&
          		profile.getProfilePicPath() != null){
          		if(signup == 1)
          			pickFBImage(profile.getProfilePicPath(), false);
          		else
          			pickFBImage(profile.getProfilePicPath(), true);
          	}else{
          		// display error
          		displayStatusBar(getResources().getString(
          			R.string.err_facebook_connect), R.drawable.red);
          	}
          }
  		});
      }
    }).start();
	}
	
	private void pickImage(final Uri selectedImage, 
		final String imagePath, 
		final boolean upload){
		// Set on the UI thread before the worker starts, so a submit tapped right after picking
		// already waits.
		pickingPic = true;
		
		new Thread(new Runnable() {
				public void run() {
					// The target box is 90dp square, for example 180 by 180 px at density 2.0.
					// downScaleImage gets either the gallery URI or the camera file path, with the
					// other one null.
					int max = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
  					90, getResources().getDisplayMetrics());
					
					final String path = DataAccess.getInstance().
						downScaleImage(selectedImage, imagePath, max, max);
          
          if(path != null){
          	// Assigned before pickingPic is cleared, so a waiting submit thread always sends this
          	// new path.
          	pathToUpload = path;
          	final Bitmap bitmap = BitmapFactory.decodeFile(path);
          	// apply rounded corners
          	int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        			Configuration.IMAGECORNER, getResources().getDisplayMetrics());
          	
          	// The current bitmap is detached here but recycled only on the UI thread after the
          	// view shows the new one, so the view is never left drawing a recycled bitmap.
          	final Bitmap oldBitmap;
          	if(toUpload != null){
          		oldBitmap = toUpload;
          		
          		toUpload = null;
          	}else{
          		oldBitmap = null;
          	}
          	toUpload = Configuration.getRoundedCornerBitmap(bitmap, px);
          	try{
          		// The decoded bitmap is recycled once getRoundedCornerBitmap has used it; any
          		// exception is ignored.
          		bitmap.recycle();
          	}catch(Exception e){}
          	
          	handler.post(new Runnable() {
	          	public void run() {
	          		pickingPic = false;
	          		
	          		ImageView ivAddPhoto = (ImageView)findViewById(R.id.ivPhoto);
	            	ivAddPhoto.setImageBitmap(toUpload);
	            	try{
	            		// oldBitmap is null on the first pick; the try block absorbs that case.
	            		oldBitmap.recycle();
	            	}catch(Exception e){}
	            	
	            	// remove old one
	            	DataAccess.getInstance().removeProfilePic();
	            	
	            	if(upload){
	            		uploadImage();
	            	}
	          	}
          	});
          }else{
          	// The failure path still clears pickingPic, releasing any submit thread waiting on it,
          	// and shows the generic error.
          	handler.post(new Runnable() {
	        		public void run() {
	        			pickingPic = false;
	        			
	        			// remove old one
	        			DataAccess.getInstance().removeProfilePic();
	        			
	        			displayStatusBar(getResources().getString(R.string.err_generic),
	        				R.drawable.red);
	        		}
          	});
          }
				}
			}).start();
	}
	
	/**
	 * Handles a Facebook picture that is already a local file, so it is decoded as is, without
	 * downscaling. A null path does nothing and leaves pickingPic untouched.
	 */
	private void pickFBImage(final String selectedImagePath,
		final boolean upload){
		if(selectedImagePath != null){
				pickingPic = true;
				
				new Thread(new Runnable() {
					public void run() {
          	
          	// Set at the start of the worker, before pickingPic is cleared by the UI post below.
          	pathToUpload = selectedImagePath;
          	final Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
          	// apply rounded corners
          	int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        			Configuration.IMAGECORNER, getResources().getDisplayMetrics());
          	
          	final Bitmap oldBitmap;
          	if(toUpload != null){
          		oldBitmap = toUpload;
          		
          		toUpload = null;
          	}else{
          		oldBitmap = null;
          	}
          	toUpload = Configuration.getRoundedCornerBitmap(bitmap, px);
          	try{
          		bitmap.recycle();
          	}catch(Exception e){}
          	
          	handler.post(new Runnable() {
	          	public void run() {
	          		pickingPic = false;
	          		
	          		ImageView ivAddPhoto = (ImageView)findViewById(R.id.ivPhoto);
	            	ivAddPhoto.setImageBitmap(toUpload);
	            	try{
	            		oldBitmap.recycle();
	            	}catch(Exception e){}
	            	
	            	// remove old one
	            	DataAccess.getInstance().removeProfilePic();
	            	
	            	if(upload){
	            		uploadImage();
	            	}
	          	}
          	});
          }
        }).start();
			}
	}
	
	private void updateProfile(){
		// sync with WhereLEB Services
    if(checkMandatoryFields(false)){
			final ProgressDialog pDialog = displayProgress(getResources().getString(
  			R.string.msg_update_profile));
			// remove the status bar
    	removeStatusBar();
    	
    	EditText txtPassword = (EditText)findViewById(R.id.edtPassword);
    	final String password = txtPassword.getText().toString();
    	EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
    	final String firstName = edtFirstName.getText().toString();
    	EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
    	final String lastName = edtLastName.getText().toString();
    	EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
    	final String email = txtEmail.getText().toString();
    	EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
    	final String mobile = txtMobile.getText().toString();
    	EditText txtGender = (EditText)findViewById(R.id.edtGender);
    	final String gender = txtGender.getText().toString();
    	EditText txtBirth = (EditText)findViewById(R.id.edtBirth);
    	// -1 means no birth date was chosen. The tag value is in seconds.
    	long birth = -1;
    	if(txtBirth.getTag() != null)
    		birth = (Long)txtBirth.getTag();
    	final long birthSeconds = birth;
			
			new Thread(new Runnable() {
        public void run() {
        	// wait for end of pick pic
        	while(pickingPic){
        		try{
        			Thread.sleep(300);
        		}catch(Exception e){}
        	}
        	
        	// Settings changes go through the same signUp call used for registration, carrying the
        	// hidden password field's text and the current picture path.
        	final WebCode code = DataAccess.getInstance().
        		signUp(firstName, lastName, email, password, gender, mobile, 
        			birthSeconds, pathToUpload);
        	
        	handler.post(new Runnable() {
            public void run() {
            	pDialog.dismiss();
            	// Only ERROR and NODATANETWORK show a status-bar error; every other code is
            	// reported as a successful update.
            	if(code == WebCode.ERROR){
            		displayStatusBar(getResources().getString(
              		R.string.err_update_profile), R.drawable.red);
            	}else if(code == WebCode.NODATANETWORK){
            		displayStatusBar(getResources().getString(
  		        		R.string.err_no_internet_conn), R.drawable.red);
            	}else{
            		Toast toast = Toast.makeText(Signup.this, R.string.msg_profile_updated, Toast.LENGTH_SHORT);
     		        toast.setGravity(Gravity.TOP, 0, 0);
     		        toast.show();
            	}
            }
        	});
        }
      }).start();
    }else
			displayErrorDialog(R.string.settings_err_fillmandatory);
	}
	
	/**
	 * Sends the new picture by calling signUp again with the stored profile's own fields and an
	 * empty password. Called only from a pick's UI post, after pickingPic is cleared, so it does
	 * not wait on it.
	 */
	private void uploadImage(){
		final AuthenticationProfile currentProfile = 
			DataAccess.getInstance().getAuthenticationProfile();
		
		// Without a stored profile nothing is uploaded and no message is shown.
		if(currentProfile != null){
			final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_upload_image_progress));
			
			// remove the status bar 
    	removeStatusBar();
    	
    	final String password = "";
    	final String firstName = currentProfile.getFirstName();
    	final String lastName = currentProfile.getLastName();
    	final String email = currentProfile.getEmailAddress();
    	final String mobile = currentProfile.getPhoneNumber();
    	final String gender = currentProfile.getGender();
    	final long birth = currentProfile.getBirth();
    	
			// Upload image to server
    	new Thread(new Runnable() {
      	public void run() {
      	final WebCode code = DataAccess.getInstance().
      		signUp(firstName, lastName, email, password, gender, mobile, 
      			birth, pathToUpload);
      	handler.post(new Runnable() {
          public void run() {
          	pDialog.dismiss();
          	if(code == WebCode.ERROR){
          		displayStatusBar(getResources().getString(
          				R.string.err_upload_profilepic), R.drawable.red);
          	}else if(code == WebCode.NODATANETWORK){
          		displayStatusBar(getResources().getString(
          			R.string.err_no_internet_conn), R.drawable.red);
          	}else{
          		Toast toast = Toast.makeText(Signup.this, R.string.msg_profilepic_updated, Toast.LENGTH_SHORT);
	        		toast.setGravity(Gravity.TOP, 0, 0);
	        		toast.show();
          	}
          }
      	});
      }
		}).start();
		}
	}
	
	private void signup() {
		if(checkMandatoryFields(true)){
			// check profile pic selected
			if(pathToUpload == null){
				// profile pic not selected, ask the user if he want to set a profile image
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.iconsmall);
				builder.setTitle(R.string.app_name);
				
		    DialogInterface.OnClickListener dialogClickListener = 
		    	new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	// choose a profile picture first
		                onAddPhoto();
		                break;
		                
		            case DialogInterface.BUTTON_NEGATIVE:
		                doSignup();
		                break;
		            }
		        }
		    };
		    
		    builder.setMessage("Forgot to choose a profile picture?")
		    	.setPositiveButton("Yes", dialogClickListener)
		    	.setNegativeButton("No", dialogClickListener).show();
		    	
			}else
				doSignup();
		}else
			displayErrorDialog(R.string.settings_err_fillmandatory);
	}
		
	/**
	 * Reads the form on the UI thread, then on a worker thread waits for any pick to finish,
	 * activates if needed, and calls signUp. Success shows a welcome toast, returns RESULT_OK with
	 * "result" set to true, and finishes.
	 */
	private void doSignup() {
		final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_register));
		
		// remove the status bar 
  	removeStatusBar();
		
		EditText txtPassword = (EditText)findViewById(R.id.edtPassword);
  	final String password = txtPassword.getText().toString();
  	EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
  	final String firstName = edtFirstName.getText().toString();
  	EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
  	final String lastName = edtLastName.getText().toString();
  	EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
  	final String email = txtEmail.getText().toString();
  	EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
  	final String mobile = txtMobile.getText().toString();
  	EditText txtGender = (EditText)findViewById(R.id.edtGender);
  	final String gender = txtGender.getText().toString();
  	EditText txtBirth = (EditText)findViewById(R.id.edtBirth);
  	long birth = -1;
  	if(txtBirth.getTag() != null)
  		birth = (Long)txtBirth.getTag();
  	final long birthSeconds = birth;
  	
  			// signup
  	final AuthenticationProfile currentProfile = 
    		DataAccess.getInstance().getAuthenticationProfile();
  	
  	new Thread(new Runnable() {
        public void run() {
        	// wait for end of pick pic
        	while(pickingPic){
        		try{
        			Thread.sleep(300);
        		}catch(Exception e){}
        	}
        	
        	// This message stays only if activation fails; once signUp runs it is replaced by
        	// err_signup.
        	String err = getResources().getString(R.string.err_signuperror);
        	WebCode code = WebCode.SUCCESS;
        	// Activation is attempted only when started from "splash" and the stored profile is
        	// missing or not yet activated; otherwise code stays SUCCESS and signUp runs directly.
        	if(source != null &&
        		source.compareTo("splash") == 0){
        		// activate application
        		if(currentProfile == null ||
        			currentProfile.isActivated() == false)
        			code = DataAccess.getInstance().activateApplication();
        	}
        	WebCode signUpCode = WebCode.ERROR;
        	if(code == WebCode.SUCCESS){
        		// call sign up webservice
        		signUpCode = DataAccess.getInstance().
        		signUp(firstName, lastName, email, password, gender, mobile, 
        			birthSeconds, pathToUpload);
        		err = getResources().getString(R.string.err_signup);
        	}else
        		signUpCode = code;
        	
        	final String error = err;
        	final WebCode webCode = signUpCode;
        	
        	handler.post(new Runnable() {
            public void run() {
            	pDialog.dismiss();
            	
            	// As in updateProfile, any code other than ERROR or NODATANETWORK is treated as
            	// success.
            	if(webCode == WebCode.ERROR){
            		displayStatusBar(error, R.drawable.red);
            	}else if(webCode == WebCode.NODATANETWORK){
            		displayStatusBar(getResources().getString(R.string.err_no_internet_conn),
              		R.drawable.red);
            	}else{
          			// result for synchronization (display welcome msg ;)
          			Toast toast = Toast.makeText(Signup.this, getResources().
          				getString(R.string.msg_whereleb_welcome) + " " +
          				firstName, Toast.LENGTH_SHORT);
          			toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                
                	// success
                	Bundle bundle = new Bundle();
                	bundle.putBoolean("result", true);
            			Intent intent = new Intent();
            			intent.putExtras(bundle);
									setResult(Activity.RESULT_OK, intent);
									finish();
            	}
            }
        	});
        }
      }).start();
	}
	
	/**
	 * Hides the status bar and shrinks the scroll view's bottom margin to defaultBottomMargin. It
	 * is called before each background request so an earlier message does not stay on screen.
	 */
	private void removeStatusBar(){
		View statusBar = findViewById(R.id.statusBar);
    statusBar.setVisibility(View.GONE);
    
    ScrollView sView = (ScrollView)findViewById(R.id.scSignup);
  	ViewGroup.MarginLayoutParams lParams =
  		(ViewGroup.MarginLayoutParams)sView.getLayoutParams();
  	lParams.bottomMargin = defaultBottomMargin;
  	sView.setLayoutParams(lParams);
	}
	
	/**
	 * Shows the message both as a top toast and in the bottom status bar, and sets the scroll view
	 * margin back to statusBarHeight so the bar does not cover the form. An iconResID of -1 hides
	 * the icon.
	 */
	private void displayStatusBar(final String text, final int iconResID){
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.TOP, 0, 0);
    toast.show();
    
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);
		
		ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
		if(iconResID == -1)
			ivStatus.setVisibility(View.GONE);
		else
			ivStatus.setImageResource(iconResID);
		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtStatus.setText(text);
		
		ScrollView sView = (ScrollView)findViewById(R.id.scSignup);
  	ViewGroup.MarginLayoutParams lParams =
  		(ViewGroup.MarginLayoutParams)sView.getLayoutParams();
  	lParams.bottomMargin = statusBarHeight;
  	
  	sView.setLayoutParams(lParams);
	}
	
	/**
	 * First name, last name, email and mobile must each contain non-whitespace text; the password
	 * is also required when register is true. On failure the hints are recoloured and false is
	 * returned.
	 */
	private boolean checkMandatoryFields(boolean register){
		boolean valid = true;
		EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
  	EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
  	EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
  	EditText txtPassword = (EditText)findViewById(R.id.edtPassword);
  	EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
  	// trim() makes whitespace-only input count as empty.
  	if(edtFirstName.getText().toString().trim().length() == 0||
  		edtLastName.getText().toString().trim().length() == 0||
  		txtEmail.getText().toString().trim().length() == 0 ||
  		txtMobile.getText().toString().trim().length() == 0)
  			valid = false;
  	else if(register &&
  		txtPassword.getText().toString().trim().length() == 0){
  		// The password hint is recoloured only when the password is the one missing field.
  		txtPassword.setHintTextColor(0xFFCE071D);
  		valid = false;
  	}
  	
  	// On any failure the first-name, last-name and email hints are recoloured, even when those
  	// fields are filled.
  	if(!valid){
  		edtFirstName.setHintTextColor(0xFFCE071D);
  		edtLastName.setHintTextColor(0xFFCE071D);
  		txtEmail.setHintTextColor(0xFFCE071D);
  	}
  		
		return valid;
	}
	
	/**
	 * Sign-up mode without Facebook data: hides the update button, copies email and phone from the
	 * stored profile, and wires the Facebook connect button.
	 */
	private void initForSignup(AuthenticationProfile profile){
		// hide update button
		Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnUpdate.setVisibility(View.GONE);
		
		// fill settings fields
		fillUpSignupFields(profile);
		
		// set fb connect listener
		setFBConnectListener();
	}
	
	/**
	 * Same as initForSignup, but fills the form from the Facebook profile, with the stored profile
	 * as fallback for email and phone.
	 */
	private void initForFBSignup(AuthenticationProfile profile,
		AuthenticationProfile currentProfile){
		// hide update button
		Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnUpdate.setVisibility(View.GONE);
		
		// fill settings fields
		fillUpFBSignupFields(profile, currentProfile);
		
		// set fb connect listener
		setFBConnectListener();
	}
	
	/**
	 * Settings mode: hides the Facebook signup block, password field and terms; wires the update
	 * button; and fills the form from the stored profile.
	 */
	private void initForSettings(AuthenticationProfile profile){
		// hide the FB signup button
		RelativeLayout rlFbSignup = (RelativeLayout)findViewById(R.id.rlFBSignup);
		rlFbSignup.setVisibility(View.GONE);
		
		// hide the password
		EditText edtPassword = (EditText)findViewById(R.id.edtPassword);
		edtPassword.setVisibility(View.GONE);
		
		// hide the terms
		TextView txtTerms = (TextView)findViewById(R.id.txtTerms);
		txtTerms.setVisibility(View.GONE);
		
		// set update listener
		setUpdateListener();
		
		// fill settings fields
		fillUpSettingsField(profile);
	}
	
	private void fillUpSettingsField(final AuthenticationProfile profile){
		if(profile != null){
			EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
			// A literal "null" string counts as no value: names are compared exactly, while phone
			// and gender are rejected if they contain "null" anywhere.
			if(profile.getFirstName() != null &&
				profile.getFirstName().compareTo("null") != 0)
				edtFirstName.setText(profile.getFirstName());
			
	  	EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
	  	if(profile.getLastName() != null &&
	  		profile.getLastName().compareTo("null") != 0)
	  		edtLastName.setText(profile.getLastName());
	  	
	  	EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
	  	txtEmail.setText(profile.getEmailAddress());
	  	
	  	EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
	  	if(profile.getPhoneNumber() != null &&
	  		profile.getPhoneNumber().contains("null") == false)
	  		txtMobile.setText(profile.getPhoneNumber());
	  	
	  	EditText txtGender = (EditText)findViewById(R.id.edtGender);
	  	if(profile.getGender() != null &&
	  		profile.getGender().contains("null") == false)
	  		txtGender.setText(profile.getGender());
	  	
	  	EditText txtBirth = (EditText)findViewById(R.id.edtBirth);
	  	// -1 means no birth date. The value is in seconds, so it is multiplied by 1000 to get the
	  	// milliseconds Date expects.
	  	if(profile.getBirth() != -1){
	  		txtBirth.setTag(profile.getBirth());
	  		
	  		SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
				txtBirth.setText(df.format(new Date(profile.getBirth() * 1000)));
	  	}
	  	
	  	// retreive image from server
    	String imageURL = profile.getProfilePicURL();
    	if(imageURL != null){
    		final ImageView ivProfile = (ImageView)findViewById(R.id.ivPhoto);
    		final String finalURL = imageURL;
    		
    		// The picture loads on a worker from the thread manager, then is rounded and posted to
    		// the photo view.
    		DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
					public void run() {
						int max = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	      			90, getResources().getDisplayMetrics());
						// The memory cache is tried first, then the URL through the two-week
						// cache, both at the same 90dp square size.
						Bitmap b = DataAccess.getInstance().
							getBitmapFromMemCache(finalURL, new Size(max, max), 1);
						if(b == null)
							b = DataAccess.getInstance().
								getBitmapFromURL(finalURL, 
								CacheType.TWOWEEKS, 
								new Size(max, max), 1);
						
						if(b != null){
							int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	        				Configuration.IMAGECORNER, getResources().getDisplayMetrics());
	      	  
		      	  b = Configuration.getRoundedCornerBitmap(b, px);
						}
						final Bitmap bitmap = b;
						// Posted even when loading failed, so a null bitmap clears the photo view.
						handler.post(new Runnable() {
		        	public void run() {
		        		ivProfile.setImageBitmap(bitmap);
		        	}
	  				});
					}
    			
    		},ThreadManager.WorkerType.DISPLAYLIST);
    	}
		}
	}
	
	private void fillUpFBSignupFields(AuthenticationProfile profile, 
		AuthenticationProfile currentProfile){
		// Both profiles are required; if either is null the form is left empty.
		if(profile != null && currentProfile != null){
			if(profile.getProfilePicPath() != null){
  			// The Facebook picture is only shown here (upload false); its path waits in
  			// pathToUpload for doSignup.
  			pickFBImage(profile.getProfilePicPath(), false);
  		}
			if(profile.getEmailAddress() != null){
				EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
				txtEmail.setText(profile.getEmailAddress());
			}
			if(profile.getPhoneNumber() != null){
				EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
				txtMobile.setText(profile.getPhoneNumber());
			}
			if(profile.getFirstName() != null){
				EditText edtFirstName = (EditText)findViewById(R.id.edtFirstName);
				edtFirstName.setText(profile.getFirstName());
			}
			if(profile.getLastName() != null){
				EditText edtLastName = (EditText)findViewById(R.id.edtLastName);
				edtLastName.setText(profile.getLastName());
			}
			if(profile.getGender() != null){
				EditText txtGender = (EditText)findViewById(R.id.edtGender);
				txtGender.setText(profile.getGender());
			}
			if(profile.getBirth() != -1){
				EditText txtBirth = (EditText)findViewById(R.id.edtBirth);
		  	txtBirth.setTag(profile.getBirth());
		  		
		  	SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
				txtBirth.setText(df.format(new Date(profile.getBirth() * 1000)));
			}
			// if the profile doesn't provide email
			if(profile.getEmailAddress() != null){
  			EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
    		txtEmail.setText(profile.getEmailAddress());
  		}else{
  			if(currentProfile.getEmailAddress() != null){
  				EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
      		txtEmail.setText(currentProfile.getEmailAddress());
  			}
  		}
			// if the profile doesn't provide phone
  		if(profile.getPhoneNumber() != null){
  			EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
    		txtMobile.setText(profile.getPhoneNumber());
  		}else{
  			if(currentProfile.getPhoneNumber() != null){
  				EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
      		txtMobile.setText(currentProfile.getPhoneNumber());
  			}
  		}
		}
	}
	
	/**
	 * Copies only email and phone from the stored profile; a null profile leaves the form empty.
	 */
	private void fillUpSignupFields(AuthenticationProfile profile){
		if(profile != null){
			if(profile.getEmailAddress() != null){
				EditText txtEmail = (EditText)findViewById(R.id.edtEmail);
				txtEmail.setText(profile.getEmailAddress());
			}
			if(profile.getPhoneNumber() != null){
				EditText txtMobile = (EditText)findViewById(R.id.edtMobile);
				txtMobile.setText(profile.getPhoneNumber());
			}
		}
	}
}
