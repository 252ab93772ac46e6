/*
 * Declares header controls an activity can switch between (progress, share icon, button or none),
 * hide the logo for, and fetch.
 */
package com.alridor.android.whereleb.base;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

interface IHeader {
	void showHeaderProgress();
	void showHeaderShare();
	void showHeaderButton();
	void showHeaderNone();
	void setNoLogo();
	ImageView getHeaderIVShare();
	Button getHeaderButton();
	ProgressBar getHeaderPBLoading();
	TextView getHeaderTitleView();
}
