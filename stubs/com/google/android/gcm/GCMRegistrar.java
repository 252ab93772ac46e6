package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar: a plain local push service. The stand-in
 * device supports it, the registration id is kept in the "com.google.android.gcm" shared
 * preferences under "regId", and register hands a new id to the app's GCMIntentService at once.
 */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * Empty, unlike the GCM library, which throws when the device cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /**
     * "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Stores a new id and sends it to <package>.GCMIntentService in a
     * com.google.android.c2dm.intent.REGISTRATION intent, extra "registration_id".
     */
    public static void register(Context context, String... senderIds) {
        // The id is made here, not by the GCM servers, and is stored at once.
        String regId = "stub-reg-" + UUID.randomUUID();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
