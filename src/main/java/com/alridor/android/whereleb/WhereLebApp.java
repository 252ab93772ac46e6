/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package com.alridor.android.whereleb;

import android.app.Application;

public class WhereLebApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
