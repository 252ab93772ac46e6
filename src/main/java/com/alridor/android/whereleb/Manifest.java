package com.alridor.android.whereleb;

/**
 * Permission name strings declared under this app's package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alridor.android.whereleb.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.alridor.android.whereleb.permission.MAPS_RECEIVE";
    }
}
