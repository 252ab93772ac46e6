/*
 * Sign-in prompt offering login, signup, Facebook login or skipping. The login and signup buttons
 * start Login or Signup with a "source" extra naming this screen ("splash" or "splashfb"), and
 * signup also passes signup=1. Every button finishes this activity, so back does not return here.
 * Configuration is reloaded on create and on each resume. After a configuration change the layout
 * is set again and the listeners are rebound.
 */
package com.alridor.android.whereleb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class SplashSignin extends Activity {

	private Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashsignin);	
        
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Reloaded again in onResume so metrics stay current when the activity returns to the
		// foreground.
		Configuration.LoadConfig(metrics, getApplicationContext(), handler, true);     
        

        init();
    }

	@Override
	public void onResume(){
		super.onResume();		

        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Configuration.LoadConfig(metrics, getApplicationContext(), handler, true);
	}  
	
	@Override
	public  void onConfigurationChanged ( android.content.res.Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_splashsignin);
		// setContentView creates fresh buttons without listeners, so init must run again or clicks
		// would do nothing.
		init();
	}
	
	private void init() {
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnSignup = (Button) findViewById(R.id.btnSignup);
		Button btnLater = (Button) findViewById(R.id.btnLater);
		RelativeLayout btnFBSignup = (RelativeLayout) findViewById(R.id.rlFacebookLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				Intent intent = new Intent(SplashSignin.this, Login.class);
				Bundle b = new Bundle();
				b.putString("source", "splash");
				intent.putExtras(b);
				startActivity(intent);
				finish();
            }
        });
        
        btnSignup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(SplashSignin.this, Signup.class);
        		Bundle b = new Bundle();
        		b.putInt("signup", 1);
				b.putString("source", "splash");
        		intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });
        
        btnLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				// Skipping only closes this screen, returning to whatever activity started it.
				finish();
            }
        });
        
        btnFBSignup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				Intent intent = new Intent(SplashSignin.this, Login.class);
				Bundle b = new Bundle();
				// Same target as the login button; only the source value tells Login that the
				// Facebook option was chosen.
				b.putString("source", "splashfb");
				intent.putExtras(b);
				startActivity(intent);
				finish();
           }
        });        
        
	}
	
}
