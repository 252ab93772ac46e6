/*
 * Shows one news item. It reads a NewsItemView parcel under "newsitem" from the launching intent,
 * puts the item's description in the header, and loads its link in a WebView with JavaScript, zoom
 * and overview scaling turned on. The header shows progress until the page reports 100, then a
 * posted runnable switches it to the share header and wires the share text view, which sends the
 * item's title through an ACTION_SEND chooser. No instance state is saved or restored.
 */
package com.alridor.android.whereleb.detailsviews;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebActivity;
import com.alridor.android.whereleb.views.NewsItemView;

/**
 * Activity to render news details
 * 
 */
public class NewsDetails extends WhereLebActivity {

	private NewsItemView niView = null;

	/**
	 * Instance state is not saved
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception during setup is swallowed, leaving the screen as far as it got; a missing
		// extra or a parcel of another type leaves the web view empty.
		try {
			this.setContentView(R.layout.activity_detailsnews);

			// intent to display details
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Parcelable p = extras.getParcelable("newsitem");
				if (p != null && p instanceof NewsItemView) {
					this.niView = (NewsItemView) p;

					TextView txtTitle = getHeaderTitleView();
					txtTitle.setText(niView.getDescription());

					final WebView wvNews = (WebView) findViewById(R.id.wvNews);
					WebSettings webSettings = wvNews.getSettings();
					wvNews.getSettings().setJavaScriptEnabled(true);
					webSettings.setSupportZoom(true);
					webSettings.setBuiltInZoomControls(true);
					webSettings.setLoadWithOverviewMode(true);
					wvNews.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webSettings.setUseWideViewPort(true);
					// Returning true after loading the URL in the same view keeps followed links
					// inside this WebView instead of handing them to another app.
					wvNews.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});

					showHeaderProgress();
					wvNews.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, final int progress) {
							// Progress can reach 100 more than once, for example after following a
							// link; each time the share header is shown again and the click
							// listener is replaced.
							if (progress == 100) {
								try {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showHeaderShare();
											setShareNewsListener();
										}
									});
								} catch (Exception e) {
									// do nothing
								}
							}
						}
					});

					wvNews.loadUrl(niView.getLink());
				}
			}

		} catch (Exception ex) {
			// do nothing
		}
	}

	/**
	 * Initializes share news listener
	 */
	private void setShareNewsListener() {
		// The share icon is shown only here, so it stays hidden until a page has fully loaded.
		getHeaderIVShare().setVisibility(View.VISIBLE);

		TextView txtShare = (TextView) findViewById(R.id.txtShare);
		txtShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				if (niView != null) {
					try {
						String subject = new StringBuilder("Check out what I read: ").toString();
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
						// Example body: title "Rates rise" gives "Rates rise\r\nShared via
						// whereLeb for android!".
						StringBuilder messageEnd = new StringBuilder(niView.getTitle());
						messageEnd.append("\r\n");
						messageEnd.append("Shared via whereLeb for android!");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageEnd.toString());
						try {
							// If no app can take the send intent, the click does nothing.
							startActivity(Intent.createChooser(emailIntent, new StringBuilder(getResources().getString(R.string.generic_newsshare)).append("...").toString()));
						} catch (ActivityNotFoundException ex) {
							// do nothing
						}
					} catch (Exception ex) {
						// do nothing
					}
				}
			}
		});
	}

	// region WhereLebActivity

	@Override
	protected void saveInstanceState(Bundle state) {
	}

	@Override
	protected void restoreInstanceState(Bundle state) {
	}

	// endregion

}
