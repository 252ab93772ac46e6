package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: the error a listener is given when the
 * sign-in service refuses a request. The app only uses it as a parameter type.
 */
public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
