/*
 * Wraps one Facebook SDK session so the app can log in, fetch the user's profile and post to the
 * user's own feed. The constructor restores a saved token and expiry. login() then either reports
 * an already usable session or starts an authorize dialog or token extension whose callbacks
 * finish the work. Blocking Graph requests run on new threads, and the profile text and picture
 * URL are cached in fields for the read methods. Login, extension and permission results are
 * broadcast to every registered FacebookListener under the provider's monitor. The profile and
 * post paths also call notify() on this instance to wake a thread waiting on it.
 */
package com.alridor.android.whereleb.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.base.WhereLebFBActivity;

import java.util.ArrayList;
import java.util.Locale;

public class FacebookProvider
{
	private Facebook facebook = null;
	/**
	 * The same two permissions are asked for at login and again by requestPermissions, whose
	 * success callback reports only the first entry, publish_stream.
	 */
	private String[] permissions = null;
	/**
	 * Guarded by synchronized(this) in every method that reads or changes it.
	 */
	private ArrayList<FacebookListener> listeners = null;
	/**
	 * Raw body of the "me" request; null until the first fetch finishes, and it keeps an error
	 * body even after checkError has reset the session.
	 */
	private String meAllinfo = null;
	/**
	 * Built from whatever access token the SDK holds at fetch time.
	 */
	private String profilePicURL = null;

	/**
	 * The token and expiry passed to onLoggedOn are the values the SDK holds right after login or
	 * extension.
	 */
	interface FacebookListener
	{
		void onLoggedOn(String token, long expire);
		void onLoggedOut();
	}

	/**
	 * Receives the permission reported as granted, or an empty string when the dialog failed or
	 * was cancelled.
	 */
	interface PermissionListener
	{
		void onPermissionsGranted(String permission);
	}

	/**
	 * A null token or a zero expiry leaves that SDK value untouched, so a fresh install starts
	 * with no session.
	 */
	FacebookProvider(String accessToken, long accessExpire)
	{
		listeners = new ArrayList<FacebookListener>();
		// Create Facebook object and restore access token
        this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        if (accessToken != null)
        {
            this.facebook.setAccessToken(accessToken);
        }
        if (accessExpire != 0)
        {
            this.facebook.setAccessExpires(accessExpire);
        }
        permissions = new String[2];
        permissions[0] = "publish_stream";
        permissions[1] = "email";
	}

	/**
	 * login() returns true only for a session that is valid and not due for extension; then the
	 * fetch starts at once. Otherwise the fetch waits for the login callback. A failed or
	 * cancelled login fetches nothing and only wakes any waiter. Callers read the result later
	 * through readMyProfileAllInfo.
	 */
	void requestMyProfileAllInfo(final WhereLebFBActivity activity)
	{
		if (this.login(activity, new FacebookListener()
		{
			public void onLoggedOut()
			{
				synchronized (FacebookProvider.this)
				{
					FacebookProvider.this.notify();
				}
			}

			public void onLoggedOn(final String token, final long expire)
			{
				// The fetch goes to its own thread because requestMyProfileInfo makes a blocking
				// network request.
				new Thread(new Runnable()
				{
					public void run()
					{
						FacebookProvider.this.requestMyProfileInfo();
					}
				}).start();
			}
		}))
		{
			// already logged in
			new Thread(new Runnable()
			{
				public void run()
				{
					FacebookProvider.this.requestMyProfileInfo();
				}
			}).start();
		}
	}

	/**
	 * Both branches run the same worker. It queries me/permissions, posts straight away if
	 * publish_stream is listed, and otherwise opens the permission dialog and posts only if that
	 * succeeds. Either way a thread waiting on this provider is notified. The first branch runs
	 * after an asynchronous login; the second runs when the session was already usable.
	 */
	void loginAndPostOnOwnWall(final WhereLebFBActivity activity, final String pictureURL, final String name, final String link, final String message, final String caption, final String description)
	{
		if (this.login(activity, new FacebookListener()
		{
			public void onLoggedOut()
			{
				synchronized (FacebookProvider.this)
				{
					FacebookProvider.this.notify();
				}
			}

			public void onLoggedOn(final String token, final long expire)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						String jsonResult = null;
						try
						{
							jsonResult = FacebookProvider.this.facebook.request("me/permissions");
						} catch (Exception e)
						{
							// A failed permission query clears the session and leaves jsonResult
							// null, so the permission dialog path is taken next.
							FacebookProvider.this.reset();
						}

						// This is a substring test on the raw response, so "publish_stream"
						// appearing anywhere in the body counts as granted.
						if (jsonResult == null || !jsonResult.contains("publish_stream"))
						{
							// The authorize dialog is started through the handler from
							// Configuration rather than from this worker thread.
							Configuration.getAppHandler().post(new Runnable()
							{
								public void run()
								{
									FacebookProvider.this.requestPermissions(activity, FacebookProvider.this.permissions, new PermissionListener()
									{
										public void onPermissionsGranted(final String grantedPermission)
										{
											// grantedPermission is perms[0] on success and "" on
											// error or cancel, so a refused dialog skips the post
											// but still notifies.
											if (grantedPermission.contains("publish_stream"))
											{
												FacebookProvider.this.publishStream("me/feed", caption, message, name, link, description, pictureURL);
											}
											synchronized (FacebookProvider.this)
											{
												FacebookProvider.this.notify();
											}
										}
									});
								}
							});
						}
						else
						{
							FacebookProvider.this.publishStream("me/feed", caption, message, name, link, description, pictureURL);
							synchronized (FacebookProvider.this)
							{
								FacebookProvider.this.notify();
							}
						}
					}
				}).start();
			}
		}))
		{
			// already logged in
			new Thread(new Runnable()
			{
				public void run()
				{
					String jsonResult = null;
					try
					{
						jsonResult = FacebookProvider.this.facebook.request("me/permissions");
					} catch (Exception e)
					{
						FacebookProvider.this.reset();
					}

					if (jsonResult == null || !jsonResult.contains("publish_stream"))
					{
						Configuration.getAppHandler().post(new Runnable()
						{
							public void run()
							{
								FacebookProvider.this.requestPermissions(activity, FacebookProvider.this.permissions, new PermissionListener()
								{
									public void onPermissionsGranted(final String grantedPermission)
									{
										if (grantedPermission.contains("publish_stream"))
										{
											FacebookProvider.this.publishStream("me/feed", caption, message, name, link, description, pictureURL);
										}
										synchronized (FacebookProvider.this)
										{
											FacebookProvider.this.notify();
										}
									}
								});
							}
						});
					}
					else
					{
						FacebookProvider.this.publishStream("me/feed", caption, message, name, link, description, pictureURL);
						synchronized (FacebookProvider.this)
						{
							FacebookProvider.this.notify();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Does nothing without a stored token. The outcome reaches only the registered listeners,
	 * because no per-call listener exists here.
	 */
	void extendAccessToken(Context context)
	{
		if (this.facebook.getAccessToken() != null)
		{
			this.facebook.extendAccessToken(context, new Facebook.ServiceListener()
			{
				public void onFacebookError(FacebookError e)
				{
					FacebookProvider.this.triggerOnLoggedOut();
				}
				
				public void onError(Error error)
				{
					FacebookProvider.this.triggerOnLoggedOut();
				}
	
				public void onComplete(Bundle values)
				{
					String newToken = values.getString("access_token");
					FacebookProvider.this.facebook.setAccessToken(newToken);
					// The expiry is read back from the SDK, which has updated it during the
					// extension.
					long expire = FacebookProvider.this.facebook.getAccessExpires();
					FacebookProvider.this.triggerOnLoggedOn(newToken, expire);
				}
	        });
			context.toString();
		}
	}

	/**
	 * With a null token the SDK reports the session as invalid, so the next login() opens the
	 * authorize dialog.
	 */
	void reset()
	{
		this.facebook.setAccessExpires(0);
		this.facebook.setAccessToken(null);
	}

	/**
	 * Replaces both values as given, with no check that they belong together.
	 */
	void set(String accessToken, long accessExpire)
	{
		this.facebook.setAccessExpires(accessExpire);
		this.facebook.setAccessToken(accessToken);
	}

	String readMyProfileAllInfo()
	{
		return this.meAllinfo;
	}

	String readMyProfilePicURL()
	{
		return this.profilePicURL;
	}

	/**
	 * An already registered listener is removed and appended again, so the list never holds it
	 * twice and it moves to the end of the notification order.
	 */
	void setFacebookListener(FacebookListener listener)
	{
		// ensure we don't double register
		synchronized (this)
		{
			if (this.listeners.contains(listener))
			{
				this.removeFacebookListener(listener);
			}
			this.listeners.add(listener);			
		}
	}

	void removeFacebookListener(FacebookListener listener)
	{
		synchronized (this)
		{
			if (this.listeners.contains(listener))
			{
				this.listeners.remove(listener);
			}
		}
	}

	/**
	 * Passes the single-sign-on activity result to the SDK so that a pending authorize() can
	 * finish and call its DialogListener. Any exception is swallowed.
	 */
	void authorizeSSO(int requestCode, int resultCode, Intent data)
	{
		try
		{
			this.facebook.authorizeCallback(requestCode, resultCode, data);
		} catch (Exception e)
		{

		}
	}
	
	/**
	 * Returns true only when the session is valid and needs no extension. It returns false when a
	 * dialog or extension has been started, with the outcome delivered later through the
	 * listeners, or when an exception is thrown. Failures go both to the registered listeners and
	 * to the given listener. A cancelled dialog notifies only the given listener.
	 */
	private boolean login(WhereLebFBActivity activity, final FacebookListener listener)
	{
		boolean ret = false;
		try
		{
			if (!this.facebook.isSessionValid())
			{
				this.facebook.authorize(activity, permissions, new Facebook.DialogListener()
				{
					public void onComplete(Bundle values)
					{
						String token = values.getString("access_token");
						FacebookProvider.this.facebook.setAccessToken(token);
						long expire = FacebookProvider.this.facebook.getAccessExpires();
						FacebookProvider.this.triggerOnLoggedOn(token, expire);
						if (listener != null)
						{
							listener.onLoggedOn(token, expire);
						}
					}

					public void onError(DialogError e)
					{
						FacebookProvider.this.triggerOnLoggedOut();
						if (listener != null)
						{
							listener.onLoggedOut();
						}
					}

					public void onFacebookError(FacebookError e)
					{
						FacebookProvider.this.triggerOnLoggedOut();
						if (listener != null)
						{
							listener.onLoggedOut();
						}
					}

					public void onCancel()
					{
						if (listener != null)
						{
							listener.onLoggedOut();
						}
					}
				});
			}
			else if (this.facebook.shouldExtendAccessToken())
			{
				this.facebook.extendAccessToken(activity, new Facebook.ServiceListener()
				{
					public void onFacebookError(FacebookError e)
					{
						FacebookProvider.this.triggerOnLoggedOut();
						if (listener != null)
						{
							listener.onLoggedOut();
						}
					}
					
					public void onError(Error error)
					{
						FacebookProvider.this.triggerOnLoggedOut();
						if (listener != null)
						{
							listener.onLoggedOut();
						}
					}
		
					public void onComplete(Bundle values)
					{
						String newToken = values.getString("access_token");
						long expire = FacebookProvider.this.facebook.getAccessExpires();
						FacebookProvider.this.facebook.setAccessToken(newToken);
						FacebookProvider.this.triggerOnLoggedOn(newToken, expire);
						if (listener != null)
						{
							listener.onLoggedOn(newToken, expire);
						}
					}
		        });
			}
			else
			{
				ret = true;
			}
		} catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Posts on a thread of its own, so the method returns before the request is sent. A response
	 * containing "error" resets the session, and every other failure is dropped silently.
	 */
	private void publishStream(final String target, final String caption, final String message, final String name, final String link, final String description, final String pictureURL)
	{
		try
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						String jsonResult = null;
						Bundle parameters = new Bundle();
						// Each key names a field of the Graph feed post. A null argument is stored
						// as a null string value in the Bundle.
						parameters.putString("caption", caption);
						parameters.putString("message", message); 
						parameters.putString("name", name);
						parameters.putString("link", link);
						parameters.putString("description", description);
						parameters.putString("picture", pictureURL);			
						jsonResult = FacebookProvider.this.facebook.request(target, parameters, "POST");
						if (FacebookProvider.this.checkError(jsonResult))
						{
							FacebookProvider.this.reset();
						}
					} catch (Exception e)
					{

					}
				}
			}).start();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Blocks on the network, so it is only called from the worker threads started above. The
	 * picture URL is built after the error check and carries the token held at that moment.
	 */
	private void requestMyProfileInfo()
	{
		try
		{
			this.meAllinfo = this.facebook.request("me");
			if (this.checkError(this.meAllinfo))
			{
				this.reset();
			}
			// https://graph.facebook.com/<FACEBOOK_ID>/picture?type=large
			this.profilePicURL = "https://graph.facebook.com/me/picture?type=large&method=GET&access_token="+this.facebook.getAccessToken();
		} catch (Exception e)
		{
			this.reset();
		}
		// Wakes one thread waiting on this provider's monitor, whether or not the fetch succeeded.
		synchronized (this)
		{
			this.notify();				
		}
	}

	// Request extended permissions
    private void requestPermissions(WhereLebFBActivity activity, final String[] perms, final PermissionListener permissionListener)
    {
		try
		{
	        // Runs authorize again with the wider permission set. On success it reports perms[0]
	        // rather than reading back the permissions that were actually granted.
	        this.facebook.authorize(activity, perms, new Facebook.DialogListener()
	        {
				public void onComplete(Bundle values)
				{
					String token = values.getString("access_token");
					long expire = FacebookProvider.this.facebook.getAccessExpires();
					if (permissionListener != null)
					{
						// The permission listener runs before the broadcast, so the post in
						// loginAndPostOnOwnWall is started before other listeners hear of the new
						// token.
						permissionListener.onPermissionsGranted(perms[0]);
					}
				    FacebookProvider.this.triggerOnLoggedOn(token, expire);
				}
	
	            public void onError(DialogError e)
	            {
					if (permissionListener != null)
					{
						permissionListener.onPermissionsGranted("");
					}
			        FacebookProvider.this.triggerOnLoggedOut();
	            }
	
	            public void onFacebookError(FacebookError e)
	            {
					if (permissionListener != null)
					{
						permissionListener.onPermissionsGranted("");
					}
			        FacebookProvider.this.triggerOnLoggedOut();
	            }

	            // A cancelled dialog tells only the permission listener and broadcasts no logout.
	            public void onCancel()
	            {
					if (permissionListener != null)
					{
						permissionListener.onPermissionsGranted("");
					}
	            }
	        });
		} catch (Exception e)
		{

		}
    }

    /**
     * Listeners are called while this monitor is held, so registering or removing a listener from
     * another thread waits until the loop ends. One listener throwing does not stop the rest.
     */
    private void triggerOnLoggedOn(String token, long expire)
    {
    	synchronized (this)
    	{
	    	for (int i = 0; i < this.listeners.size(); i++)
	    	{
	    		FacebookListener listener = this.listeners.get(i);
	    		try
	    		{
	    			listener.onLoggedOn(token, expire);
	    		} catch (Exception e)
	    		{
	    			
	    		}
	    	}
    	}
    }
    
    private void triggerOnLoggedOut()
    {
    	synchronized (this)
    	{
	    	for (int i = 0; i < this.listeners.size(); i++)
	    	{
	    		FacebookListener listener = this.listeners.get(i);
	    		try
	    		{
	    			listener.onLoggedOut();
	    		} catch (Exception e)
	    		{
	    			
	    		}
	    	}
    	}
    }

    /**
     * A case-insensitive substring test: any body containing "Error" or "error" anywhere, even
     * inside a profile value, counts as failed.
     */
    private boolean checkError(String jsonResult)
    {
    	boolean ret = false;
    	
		if (jsonResult.toLowerCase(Locale.US).contains("error"))
		{
			ret = true;
		}

		return ret;
    }
}
