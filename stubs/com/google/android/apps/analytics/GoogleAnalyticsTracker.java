package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics SDK's GoogleAnalyticsTracker: a plain tracker that sends
 * nothing and keeps the page views it is given. A page view needs a started session, as the
 * callers' retry after a failed trackPageView expects; stopSession ends it.
 */
public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker instance = null;

    private boolean sessionStarted = false;
    private String accountId = null;
    private int dispatchPeriod = 0;
    private final List<String> pageViews = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /**
     * The context is ignored, and unlike the SDK, nothing is ever dispatched.
     */
    public void startNewSession(String accountId, Context context) {
        this.accountId = accountId;
        sessionStarted = true;
    }

    public void setDispatchPeriod(int dispatchPeriod) {
        this.dispatchPeriod = dispatchPeriod;
    }

    public void trackPageView(String page) {
        if (!sessionStarted) {
            throw new IllegalStateException("Must call startNewSession() before trackPageView()");
        }
        pageViews.add(page);
    }

    public void stopSession() {
        sessionStarted = false;
        accountId = null;
    }

    /**
     * The page names tracked so far, oldest first.
     */
    public List<String> getPageViews() {
        return pageViews;
    }

    /**
     * The account of the current session, or null when no session is running.
     */
    public String getAccountId() {
        return accountId;
    }
}
