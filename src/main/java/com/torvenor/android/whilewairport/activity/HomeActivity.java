package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.datatypes.ServerResponse;
import com.torvenor.android.whilewairport.manager.AdvertManager;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Flight;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.LocationUtils;
import com.torvenor.android.whilewairport.utils.Log;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

@EActivity(R.layout.activity_home) 
public class HomeActivity extends Activity implements LocationListener {

    private static long mMintime = 120000;
    private static final float MINDISTANCE = 100;
    private static final int ANIM_SUB_OPTIONS_MENU_DURATION = 500;

    private WhileWairport mApplication;

    @ViewById(R.id.home_information)
    View informationView;

    @ViewById(R.id.information_block)
    View infoArrowView;

    @ViewById(R.id.row_shadow)
    View rowShadowView;

    @ViewById(R.id.user_name)
    TextView userNameTextView;

    @ViewById(R.id.user_avatar)
    ImageView userAvatarImageView;

    @ViewById(R.id.login_button)
    Button loginButton;

    @ViewById(R.id.home_next_label)
    TextView nextFlightTextView;

    @ViewById(R.id.home_near_label)
    TextView nearAirportTextView;

    @ViewById(R.id.home_contacts_label)
    TextView contactsTextView;

    @ViewById(R.id.home_messages_label)
    TextView messagesTextView;

    @ViewById(R.id.home_airlines)
    View airlinesView;

    @ViewById(R.id.home_help)
    View helpView;

    @ViewById(R.id.home_terms)
    View termsView;

    @ViewById(R.id.home_privacy)
    View privacyView;

    @ViewById(R.id.ad_banner)
    LinearLayout bannerLayout;

    @ViewById(R.id.progress_bar_layout)
    View loadingView;

    @ViewById(R.id.menu_table)
    View entireMenuView;

    @ViewById(R.id.row_arrow_information)
    View arrowInfo;

    @StringRes(R.string.home_near_airport)
    String nearAirportLabel;

    @Extra("push_msg")
    String pushMessage;

    private IniTask mIniTask;
    private ArrayList<Airport> mAirportsNear;
    private ArrayList<Flight> mFlights;
    private LocationManager mLocationManager;
	private Location mLocation, mLastLocation;
    private String mBestProvider;
    private boolean subOptionMenuShowing = false;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (WhileWairport) getApplicationContext();
    }

    @AfterViews
    void afterViews() {
        if (!mApplication.isPremium(getApplicationContext())) {
            AdvertManager.getInstance().loadAdvert(bannerLayout, this);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("ispremium", true);
        edit.commit();

        if (pushMessage != null) {
            showAlertDialog(getString(R.string.notification_title), pushMessage);
            pushMessage = null;
        }
    }

    @AfterViews
    void updateUserData() {
        if(mApplication.isUserLogged()) {
            loadUserData();
            mIniTask = new IniTask();
            mIniTask.execute();
        }
        else {
            Resources res = getResources();
            nextFlightTextView.setText(res.getQuantityString(R.plurals.home_my_flights_plurals, 0, 0));
            nearAirportTextView.setText(String.format(nearAirportLabel, "--"));
            contactsTextView.setText(res.getQuantityString(R.plurals.home_coincidences, 0, 0));
            messagesTextView.setText(res.getQuantityString(R.plurals.home_new_messages, 0, 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.isPremium(getApplicationContext());

        startLocationGPS();
        if (mLocation!=null && (mLastLocation == null || mLocation.distanceTo(mLastLocation) > 50)) {
            getAirportsNear();
            
            mLastLocation=mLocation;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIniTask != null) {
            mIniTask.cancel(true);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(this);
    }

    @Click({R.id.login_button, R.id.home_schedules, R.id.home_my_contacts, R.id.home_messages, R.id.info_arrow, R.id.home_airlines,
            R.id.home_help, R.id.home_terms, R.id.home_privacy, R.id.home_my_flights, R.id.home_information})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                logout();//logout in background

                Intent intent = new Intent(this, ActivityLogin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.home_schedules:
                Intent i = new Intent(this, ActivityAirports.class);
                startActivity(i);
                break;
            case R.id.home_my_flights:
                ActivityMyFlights_.intent(this).start();
                break;
            case R.id.home_my_contacts:
                if(mApplication.isUserLogged()) {
                    i = new Intent(this, ContactsTabActivity.class);
                    startActivity(i);
                }
                else
                    UserNotLoggedActivity_.intent(this).title(getString(R.string.home_row_contacts)).start();
                break;
            case R.id.home_messages:
                if(mApplication.isUserLogged()) {
                    intent = new Intent(this, ActivityMyMessages.class);
                    startActivity(intent);
                }
                else
                    UserNotLoggedActivity_.intent(this).title(getString(R.string.home_tab_messages)).start();
                break;
            case R.id.info_arrow:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    hideInfoBlockTop(ANIM_SUB_OPTIONS_MENU_DURATION);
                }
                break;
            case R.id.home_airlines:
                i = new Intent(this, ActivityAirlines.class);
                startActivity(i);
                break;
            case R.id.home_help:
                i = new Intent(this, HomeHelp.class);
                startActivity(i);
                break;
            case R.id.home_terms:
                i = new Intent(this, HomeGeneric.class);
                Bundle bundleIt = new Bundle();
                bundleIt.putString("homelink","tos"); 
                i.putExtras(bundleIt);
                startActivity(i);
                break;
            case R.id.home_privacy:
                i = new Intent(this, HomeGeneric.class);
                bundleIt = new Bundle();
                bundleIt.putString("homelink","policy"); 
                i.putExtras(bundleIt);
                startActivity(i);
                break;
            case R.id.home_information:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (subOptionMenuShowing) {
                        hideInfoBlockTop(ANIM_SUB_OPTIONS_MENU_DURATION);
                    }
                    else {
                        showInfoBlock();
                    }
                }
                else {
                    showInfoBlock();
                }
                break;
            default:
                break;
        }
    }

    @Background
    void logout() {
        mApplication.logout(getApplicationContext());
    }
    
    @Background
    void getAirportsNear() {
    	try {
    		if(mLocation!= null) {
    			String lat = String.valueOf(mLocation.getLatitude()); 
    			String lon = String.valueOf(mLocation.getLongitude());
    			mAirportsNear = WithingsAPI.getInstance().getAirports(lat, lon, "5000", mApplication);
    			
    			if(mAirportsNear != null && mAirportsNear.size() > 0 && !isFinishing()) {
    				getNearestAirport(mAirportsNear.get(0));
    			}
    		}
    	} catch (NetworkConnetionException e) {
    		e.printStackTrace();
    		mLastLocation = null;
            if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
                mApplication.relogin(this);
            }
    	}
    }
    
    @UiThread
    void getNearestAirport(Airport airport) {
    	String iata = airport.getIata();
    	nearAirportTextView.setText(String.format(getString(R.string.home_near_airport), iata));
    }

    public boolean startLocationGPS() {
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        mBestProvider = mLocationManager.getBestProvider(criteria, false);

        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMintime, MINDISTANCE, this);

        if(mBestProvider.equals(""))
            mBestProvider = LocationManager.NETWORK_PROVIDER;

        mLocation = mLocationManager.getLastKnownLocation(mBestProvider);

        if(mLocation == null)
        	return false;
        else
        	return true;
    }

    void hideInfoBlockTop(long duration) {
        subOptionMenuShowing = false;

        infoArrowView.setVisibility(View.VISIBLE);

        ViewPropertyAnimator.animate(informationView).setDuration(ANIM_SUB_OPTIONS_MENU_DURATION).translationX(0).start();
        ViewPropertyAnimator.animate(rowShadowView).setDuration(ANIM_SUB_OPTIONS_MENU_DURATION).translationX(0).start();
    }

    void showInfoBlock() {
        subOptionMenuShowing = true;

        float marginLeft = getResources().getDimension(R.dimen.information_padding_left);

        ViewPropertyAnimator.animate(informationView).setDuration(ANIM_SUB_OPTIONS_MENU_DURATION).translationX(-(informationView.getWidth() - marginLeft)).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    infoArrowView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        }).start();

        ViewPropertyAnimator.animate(rowShadowView).setDuration(ANIM_SUB_OPTIONS_MENU_DURATION).translationX(-(informationView.getWidth() - marginLeft - rowShadowView.getWidth())).start();
    }

    private void loadUserData() {
        loadUser();
        User user = mApplication.getUserLogin();
        int numFlight = user.getNumFlights();
        int numNoread = user.getUnread();
        int numContacts = user.getMatch();
        Resources res = getResources();
        //TODO El aeropuerto mas cercano
        nearAirportTextView.setText(String.format(nearAirportLabel, "--"));
        nextFlightTextView.setText(res.getQuantityString(R.plurals.home_my_flights_plurals, numFlight, numFlight));
        contactsTextView.setText(res.getQuantityString(R.plurals.home_coincidences, numContacts, numContacts));
        messagesTextView.setText(res.getQuantityString(R.plurals.home_new_messages, numNoread, numNoread));
    }

    @Background
    void loadUser(){
        try {
            final User userLogged = mApplication.getUserLogin();
            if (userLogged != null) {
                String imgUrl = userLogged.getImageURL();
                if (imgUrl != null) {
                    Drawable image = ImageOperations(imgUrl);
                    refreshAvatarAndName(image);
                }
            }
        } catch (MalformedURLException e) {
            Log.e(e.getMessage(), e);
        } catch (IOException e) {
            Log.e(e.getMessage(), e);
        } catch (Exception e) {
            Log.e(e.getMessage(), e);
        }
    }

    private Drawable ImageOperations(String strUrl) throws MalformedURLException, IOException {
        Drawable drawable = null;

        try {
            URL url = new URL(strUrl);
            InputStream is = (InputStream) url.getContent();
            try {
                drawable = Drawable.createFromStream(is, "src");
            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return drawable;
    }

    @UiThread
    void refreshAvatarAndName(Drawable avatar) {
        userAvatarImageView.setImageDrawable(avatar);
        String name = mApplication.getUserLogin().getName();
        userNameTextView.setText((name != null) ? name : getString(R.string.home_unknown_user));
    }

    private class IniTask extends AsyncTask<Void, Void, ServerResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerResponse doInBackground(Void... arg0) {
            ServerResponse response = ServerResponse.UNKNOWN;

            try {
                boolean success = reloadIni();
                if (success) {
                    Log.i("task return OK");
                    response = ServerResponse.SUCCESS;
                } else {
                    Log.i("task return 2");
                    response = ServerResponse.UNKNOWN;
                }
            } catch (NetworkConnetionException e) {
                if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
                    Log.e("NetworkConnetionException.ERROR_CONNECTION: ", e);
                    response = ServerResponse.ERROR_CONNECTION;
                } else if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
                    Log.i("Not Logged");
                    response = ServerResponse.UNKNOWN;
                } else {
                    Log.i("task return -1");
                    response = ServerResponse.UNKNOWN;
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            loadingView.setVisibility(View.GONE);

            if (!isCancelled()) {
                switch (result) {
                    case SUCCESS:
                    	loginButton.setText(R.string.home_bt_close_session);
                        loadUserData();
                        break;
                    case ERROR_CONNECTION:
                        mApplication.setUserLogin(null);
                        userAvatarImageView.setImageResource(R.drawable.user_placeholder);
                        userNameTextView.setText(R.string.home_unknown_user);
                        loginButton.setText(R.string.user_not_logged_login);
                        WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_connection), HomeActivity.this);
                        break;
                    case UNKNOWN:
                        mApplication.setUserLogin(null);
                        userAvatarImageView.setImageResource(R.drawable.user_placeholder);
                        userNameTextView.setText(R.string.home_unknown_user);
                        loginButton.setText(R.string.user_not_logged_login);
                        WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_unexpected), HomeActivity.this);
                    default:
                        break;
                }
            } else {
                Log.i("task canceled in ActivityIni");
            }
        }
    }

    public boolean reloadIni() throws NetworkConnetionException {
        User user = mApplication.getUserLogin();
        user = WithingsAPI.getInstance().loginUser(user, mApplication);

        mFlights = WithingsAPI.getInstance().getFutureFlights(mApplication);
        if (mFlights != null) {
            user.setNumFlights(mFlights.size());
        }

        mApplication.setUserLogin(user);

        return true;
    }

	@Override
	public void onLocationChanged(Location location) {
        if (LocationUtils.isBetterLocation(location, mLocation)) {
            mMintime = 10000; 
			mLocation = location;

			getAirportsNear();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	private void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
}
