/*
 * Loads a page inside the app. onCreate reads the title, link and zoom extras and turns on script,
 * pinch zoom and fit-to-width layout for the WebView. It installs a client that keeps navigation
 * in the view and a chrome client that ends the header progress, and only then loads the link.
 * Without extras nothing is configured or loaded.
 */
package com.alridor.android.whereleb.detailsviews;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;

/**
 * Shows the page under "link" in an in-app web view, with "title" in the header. The optional
 * "zoom" is the initial scale in percent; 0, or no value, leaves the default scale.
 */
public class WebViewDetails extends WhereLebActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detailswebview);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			getHeaderTitleView().setText(extras.getString("title"));

			WebView wvGeneric = (WebView) findViewById(R.id.wvGeneric);
			WebSettings webSettings = wvGeneric.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			// With the wide viewport below, the page is laid out at the width it asks for and then
			// zoomed out to fit the screen.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			wvGeneric.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			wvGeneric.setInitialScale(extras.getInt("zoom", 0));
			wvGeneric.setWebViewClient(new WebViewClient() {
				// False keeps every followed link inside this web view.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});

			// The header shows progress until the page reports 100.
			showHeaderProgress();
			wvGeneric.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress runs from 0 to 100; intermediate values change nothing, so a page
					// that never reaches 100 leaves the progress shown.
					if (progress == 100) {
						showHeaderNone();
					}
				}
			});

			wvGeneric.loadUrl(extras.getString("link"));
		}
	}

	@Override
	protected void saveInstanceState(Bundle state) {
		// No instance state to save.
	}

	@Override
	protected void restoreInstanceState(Bundle state) {
		// No instance state to restore.
	}
}
