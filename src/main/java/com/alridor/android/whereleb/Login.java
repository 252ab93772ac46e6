/*
 * Runs the sign-in screen. Email sign-in and Facebook sign-in each show a progress dialog, do
 * their network work through DataAccess on a new thread, and then hand the outcome to the
 * inherited handler. A failure shows a message in a status bar and in a toast. A success ends the
 * activity with a boolean "result" extra of true. The same result is passed on when the signup
 * screen, opened for request 103, reports success. The scroll view's bottom margin is switched
 * between two stored values as the status bar is shown or hidden.
 */
package com.alridor.android.whereleb;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.WebResult.WebCode;

public class Login extends WhereLebFBActivity {
	
	/**
	 * Bottom margin in pixels used while the status bar is hidden. onCreate sets it to 2dp; at
	 * density 2.0 that is 4px, because the cast truncates the float from applyDimension.
	 */
	private int defaultBottomMargin = 0;
	/**
	 * Bottom margin in pixels used while the status bar is shown. It is copied from the scroll
	 * view's margin as the layout defines it.
	 */
	private int statusBarHeight = 0;
	private String source = null; // 启动来源: "splash" 或 "splashfb"
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login);
		showHeaderNone();
		
		TextView txtTitle = getHeaderTitleView();
		txtTitle.setText(R.string.login_signin);
		txtTitle.setSelected(true);
		
		Intent i = getIntent();
		if(i != null) {
			Bundle b = i.getExtras();
			if(b != null) {
				source = b.getString("source");
			}
		}

		ScrollView sView = (ScrollView) findViewById(R.id.scLogin);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) sView.getLayoutParams();
		// This must be read before removeStatusBar below, which overwrites the margin with
		// defaultBottomMargin. Reading it afterwards would make the two margins equal.
		statusBarHeight = lParams.bottomMargin;
		defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		removeStatusBar();
		
		EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail.setSelectAllOnFocus(true);
		// Prefills the stored login email when there is one, so a returning user only has to type
		// the password.
		AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
		if(currentProfile != null && currentProfile.getLoginEmail() != null) {
			edtEmail.setText(currentProfile.getLoginEmail());
		}
		edtEmail.setSelectAllOnFocus(true);
		
		EditText edtPwd = (EditText) findViewById(R.id.edtPassword);
		edtPwd.setSelectAllOnFocus(true);
		
		setLoginListener();
		setSignupListener();
		setFBSignupListener();

		// When launched from the splash's Facebook path, the Facebook flow starts at once. The
		// listeners are set just above, so performClick reaches the handler.
		if(source != null && source.compareTo("splashfb") == 0) {
			RelativeLayout btnFBSignup = (RelativeLayout) findViewById(R.id.rlFacebookLogin);
			btnFBSignup.performClick();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 103 is the request code that onSignupRequest uses. A signup that reports result true
		// closes this screen with the same success result; any other reply leaves the login screen
		// open.
		if(requestCode == 103 && resultCode == RESULT_OK) {
			boolean ret = data.getExtras().getBoolean("result");
			if(ret) {
				// pass along the message to our parent
				Bundle bundle = new Bundle();
				bundle.putBoolean("result", true);
				Intent i = new Intent();
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	private void setFBSignupListener() {
		RelativeLayout btnFBSignup = (RelativeLayout) findViewById(R.id.rlFacebookLogin);

		btnFBSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_fb_signup));
				// Clears any earlier error bar before the request starts.
				removeStatusBar();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the worker thread. A null profile, or one without an FB UID,
						// takes the else branch and shows the Facebook connection error.
						final AuthenticationProfile p = DataAccess.getInstance().fbGetMeAllInfo(Login.this);
						if(p != null && p.getFBUID() != null) {
							final WebCode code = DataAccess.getInstance().signIn(p);
							if(code == WebCode.SUCCESS) {
								AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
								// After a successful sign-in, if the server profile has no picture
								// URL and the Facebook profile has a picture path, the stored
								// fields are sent again through signUp with an empty password and
								// that picture. signUp's return value is not checked, so only the
								// signIn code decides the UI.
								if ((currentProfile.getProfilePicURL() == null || currentProfile.getProfilePicURL().length() == 0) &&
										(p.getProfilePicPath() != null)) {
									DataAccess.getInstance().signUp(currentProfile.getFirstName(),
											currentProfile.getLastName(),
											currentProfile.getEmailAddress(), "", currentProfile.getGender(),
											currentProfile.getPhoneNumber(),
											currentProfile.getBirth(), p.getProfilePicPath());
								}
							}
							// Any failure code other than NODATANETWORK shows the generic
							// connection error.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									pDialog.dismiss();
									if(code == WebCode.SUCCESS) {
										onLoginSuccess();
									}
									else {
										if(code == WebCode.NODATANETWORK) {
											displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
										}
										else {
											displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
										}
									}
								}
							});
						}
						else {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									pDialog.dismiss();
									displayStatusBar(getResources().getString(R.string.err_facebook_connect), R.drawable.red);
								}
							});
						}
					}
				}).start();
			}
		});		
	}
	
	private void setSignupListener() {
		Button btnSignup = (Button) findViewById(R.id.btnSignup);

		btnSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSignupRequest();
			}
		});
	}
	
	private void setLoginListener() {
		Button btnLogin = (Button) findViewById(R.id.btnLogin);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
				EditText edtPwd = (EditText) findViewById(R.id.edtPassword);

				login(edtEmail.getText().toString(), edtPwd.getText().toString());
			}
		});
	}
	
	/**
	 * Reads the current profile before the thread starts. On the worker thread it optionally
	 * activates the app, then signs in, and reports the result through the handler.
	 */
	private void login(final String email, final String password) {
		final ProgressDialog pDialog = displayProgress(getResources().getString(R.string.msg_signin));
		removeStatusBar();
		
		final AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WebCode code = WebCode.SUCCESS;

				// Only a launch from the plain splash activates an app that is not yet activated.
				// If activation fails, its code is kept and signIn is skipped; for example,
				// NODATANETWORK from activation shows the no-internet message.
				if(source != null && source.compareTo("splash") == 0) {
					// activate the app
					if(!currentProfile.isActivated()) {
						code = DataAccess.getInstance().activateApplication();
					}
				}
				
				code = (code == WebCode.SUCCESS) ? DataAccess.getInstance().signIn(email, password) : code; 
				final WebCode webCode = code;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pDialog.dismiss();
						// Only NODATANETWORK and ERROR are shown as failures. Any other code,
						// SUCCESS included, ends the screen through onLoginSuccess.
						if(webCode == WebCode.NODATANETWORK) {
							displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
						}
						else if(webCode == WebCode.ERROR) {
							displayStatusBar(getResources().getString(R.string.err_signin), R.drawable.red);
						}
						else {
							onLoginSuccess();
						}
					}
				});
			}
		}).start();

	}
	
	/**
	 * Opens the signup screen with a signup flag of 1. Its reply returns through onActivityResult
	 * under request code 103.
	 */
	private void onSignupRequest() {
		Intent i = new Intent(getApplicationContext(), Signup.class);
		Bundle b = new Bundle();
		b.putInt("signup", 1);
		i.putExtras(b);
		startActivityForResult(i, 103);
	}
	
	/**
	 * Reports success to the caller as RESULT_OK with a boolean "result" extra of true, then
	 * closes.
	 */
	private void onLoginSuccess() {
		// pass along the message to our parent
		Bundle bundle = new Bundle();
		bundle.putBoolean("result", true);
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * After finishing, hides the soft keyboard using the email field's window token. Any exception
	 * from this is dropped, so finish does not throw from here.
	 */
	public void finish() {
		super.finish();
		
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
			imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
		}
		catch(Exception e) {
			
		}
	}

	/**
	 * Hides the status bar and drops the scroll view's bottom margin to the 2dp default, so the
	 * form fills the freed space.
	 */
	private void removeStatusBar() {
		findViewById(R.id.statusBar).setVisibility(View.GONE);
		
		ScrollView sView = (ScrollView) findViewById(R.id.scLogin);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) sView.getLayoutParams();
		lParams.bottomMargin = defaultBottomMargin;
		sView.setLayoutParams(lParams);
	}

	/**
	 * Shows the message twice, as a toast pinned to the top and in the inline status bar. It
	 * raises the scroll view's margin to statusBarHeight to make room. An iconResID of -1 hides
	 * the icon.
	 */
	private void displayStatusBar(String text, int iconResID) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		View statusBar = findViewById(R.id.statusBar);
		statusBar.setVisibility(View.VISIBLE);
		ImageView ivStatus = (ImageView) findViewById(R.id.ivStatus);
		
		if(iconResID == -1) {
			ivStatus.setVisibility(View.GONE);
		}
		else {
			ivStatus.setImageResource(iconResID);
		}
		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setText(text);
		ScrollView sView = (ScrollView) findViewById(R.id.scLogin);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) sView.getLayoutParams();
		lParams.bottomMargin = statusBarHeight;
		sView.setLayoutParams(lParams);
	}

}
