package com.torvenor.android.whilewairport.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Shown instead of a section that needs a logged user.
 */
@EActivity(R.layout.activity_user_not_logged)
public class UserNotLoggedActivity extends BaseActivity {

    @Extra("title")
    String title;

    @ViewById(R.id.header_title_screen)
    TextView titleView;

    @AfterViews
    void showTitle() {
        titleView.setText(title);
    }

    public void launchLogin(final View view) {
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
