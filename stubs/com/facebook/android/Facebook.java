package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook Android SDK's Facebook class: a plain local sign-in service with one
 * account, described by account.json next to this class (id, first_name, last_name, email,
 * gender, birthday as MM/dd/yyyy). authorize signs that account in at once, as a completed
 * sign-in dialog would, and the graph requests the app makes are answered from it. Wall posts are
 * kept in a list that tests can read with getPosts().
 */
public class Facebook {

    /**
     * A fresh token is valid for 60 days, given in seconds as the dialog result gives it.
     */
    private static final long EXPIRES_IN = 60L * 24 * 60 * 60;
    /**
     * A valid token older than this is due for extension.
     */
    private static final long REFRESH_AFTER = 24L * 60 * 60 * 1000;

    private static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

    private String accessToken = null;
    /**
     * Milliseconds since the epoch; 0 means the token does not expire.
     */
    private long accessExpires = 0;
    private long lastAccessUpdate = 0;
    private final Set<String> grantedPermissions = new LinkedHashSet<String>();

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(Error e);
    }

    /**
     * The appId is ignored here, while the SDK throws IllegalArgumentException when it is null.
     */
    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
        lastAccessUpdate = System.currentTimeMillis();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public boolean shouldExtendAccessToken() {
        return isSessionValid() && System.currentTimeMillis() - lastAccessUpdate >= REFRESH_AFTER;
    }

    /**
     * Signs the account in at once and grants the permissions asked for. The session holds the new
     * token and expiry before the listener is called.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // The SDK starts single sign-on or a web dialog and reports through authorizeCallback
        // later; this calls onComplete at once and never calls onCancel or an error method.
        Collections.addAll(grantedPermissions, permissions);
        listener.onComplete(newToken());
    }

    /**
     * authorize completes at once, so no result is ever pending here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The token service answers the refreshed token under "access_token", as the dialog does.
     */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        // This always completes and returns true, while the SDK returns false when it cannot bind
        // to the Facebook app's token service.
        Bundle values = newToken();
        listener.onComplete(values);
        return true;
    }

    /**
     * Answers "me" with the account's profile and "me/permissions" with the permissions granted in
     * this session. Without a token, or for any other path, the answer is an error object.
     */
    public String request(String graphPath) throws MalformedURLException, IOException {
        // No network call is made, while the SDK sends the request to the Graph API.
        if (accessToken == null) {
            return error("An active access token must be used to query information about the current user.");
        }
        if (graphPath.equals("me")) {
            return readAccount().toString();
        }
        if (graphPath.equals("me/permissions")) {
            try {
                JSONObject granted = new JSONObject();
                granted.put("installed", 1);
                for (String permission : grantedPermissions) {
                    granted.put(permission, 1);
                }
                return new JSONObject().put("data", new JSONArray().put(granted)).toString();
            } catch (JSONException e) {
                throw new IOException(e.toString());
            }
        }
        return error("Unknown path components: /" + graphPath);
    }

    /**
     * A POST to "me/feed" is kept in getPosts() and answered with the new post's id.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
        if (accessToken == null) {
            return error("An active access token must be used to query information about the current user.");
        }
        if (graphPath.equals("me/feed") && httpMethod.equals("POST")) {
            posts.add(new Bundle(params));
            try {
                return new JSONObject().put("id", readAccount().getString("id") + "_" + posts.size()).toString();
            } catch (JSONException e) {
                throw new IOException(e.toString());
            }
        }
        return error("Unknown path components: /" + graphPath);
    }

    /**
     * The wall posts made so far, oldest first, each with the parameters it was sent with.
     */
    public static List<Bundle> getPosts() {
        return posts;
    }

    private Bundle newToken() {
        setAccessToken("stub-token-" + UUID.randomUUID());
        setAccessExpires(System.currentTimeMillis() + EXPIRES_IN * 1000);
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        return values;
    }

    private static String error(String message) {
        return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"" + message + "\"}}";
    }

    private static JSONObject readAccount() throws IOException {
        InputStream in = Facebook.class.getResourceAsStream("account.json");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.toString());
        } finally {
            in.close();
        }
    }
}
