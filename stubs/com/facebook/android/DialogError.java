/*
 * Unlike the SDK's DialogError, this has no constructor taking a message, error code and failing
 * URL, and no getErrorCode or getFailingUrl.
 */
package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError: the error a listener is given when the
 * sign-in dialog fails. The app only uses it as a parameter type.
 */
public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;
}
