/*
 * Holds the permission name string for cloud-to-device messaging in this package.
 */
package com.torvenor.android.whilewairport.activity;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="com.torvenor.android.whilewairport.activity.permission.C2D_MESSAGE";
    }
}
