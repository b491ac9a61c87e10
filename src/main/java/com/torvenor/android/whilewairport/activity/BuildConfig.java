package com.torvenor.android.whilewairport.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
