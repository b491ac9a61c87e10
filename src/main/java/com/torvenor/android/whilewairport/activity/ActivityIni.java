/*
 * Builds the start tab: the user area, links to flights, messages, contacts, premium, help, terms
 * and policy, and an ad banner for non-premium users. AndroidAnnotations generates ActivityIni_,
 * which injects the @ViewById fields, then calls the @AfterViews methods and sends clicks on the
 * listed ids to clickListener. Tab switches go through the parent ActivityHome's TabHost, so the
 * activity must run inside it. An IniTask runs on resume for logged-in users and from the refresh
 * menu item, and onPause cancels it; the task's result code picks between loading user data and an
 * error alert.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.AdvertManager;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.premium.PremiumAccountActivity;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@Deprecated
@EActivity(R.layout.userscreen)
public class ActivityIni extends Activity{
    /**
     * Built from the runtime class, so in the generated subclass the tag ends with that subclass's
     * name.
     */
    private final String TAG = "torvenor-"+this.getClass().getSimpleName();
    private Context mContext;
    private WhileWairport mWhilewairport;
    /**
     * The hosting ActivityHome, taken from getParent in onCreate; the flights and messages clicks
     * depend on it.
     */
    private ActivityHome myTabs;
    /**
     * Holds only the most recently started task, which is the one onPause cancels.
     */
    private IniTask mIniTask;

    @ViewById(R.id.imageUser)
    ImageView avatarImageView;
    @ViewById(R.id.textName)
    TextView usernameTextView;
    @ViewById(R.id.r12)
    TextView futureFlightsView;
    @ViewById(R.id.r22)
    TextView unreadMessagesView;
    @ViewById(R.id.r62)
    TextView contactsView;
    @ViewById(R.id.get_premium)
    View getPremiumView;
    @ViewById(R.id.divider_premium)
    View dividerPremium;
    @ViewById(R.id.ad_banner)
    LinearLayout bannerLayout;

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWhilewairport = (WhileWairport)getApplicationContext();
        mContext = this;
        myTabs =  (ActivityHome)getParent();

    }
/**
 * Runs after view injection, so bannerLayout is already bound when the advert is loaded.
 */
@AfterViews
void updateAdvert(){
	if (!mWhilewairport.isPremium(getApplicationContext())) {

		AdvertManager.getInstance().loadAdvert(bannerLayout, this);
	}
}
@AfterViews
    void updateUserData() {
        if (mWhilewairport.isUserLogged()) {
              
            loadUserData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Premium users do not see the get-premium link or its divider.
        if (mWhilewairport.isPremium(getApplicationContext())) {
            getPremiumView.setVisibility(View.GONE);
            dividerPremium.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WWLog.i(TAG,"ActivityIni onResume, execute task");
        // A new task is started on each resume, and only for logged-in users.
        if (mWhilewairport.isUserLogged()) {
            mIniTask = new IniTask();
            mIniTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIniTask != null) {
            // Cancelling with interruption makes onPostExecute skip its alerts through the
            // isCancelled check.
            mIniTask.cancel(true);
            WWLog.i(TAG,"ActivityIni onPause, cancel task");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 23 is the refresh entry that onMenuItemSelected handles.
        menu.add(Menu.NONE, 23, Menu.NONE, R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 23:
                // Unlike onResume, refresh starts the task without checking login state.
                mIniTask = new IniTask();
                mIniTask.execute();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Click({        R.id.closeSession,
            R.id.ininexts,
            R.id.inimessages,
            R.id.inicontacts,
            R.id.get_premium,
            R.id.inihelp,
            R.id.initos,
            R.id.inipolitcy})
    void clickListener(View v){

        switch(v.getId()){
        case R.id.closeSession:
            // After logout the login screen starts with NEW_TASK and CLEAR_TASK, which clears the
            // existing task so Back cannot return to the logged-in screens.
            mWhilewairport.logout(mContext);
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            break;

        case R.id.ininexts:
            // Switch to the flights tab.
            myTabs.getTabHost().setCurrentTab(1);
            break;
    
        case R.id.inimessages:
            //Switch to the messages tab.
            myTabs.getTabHost().setCurrentTab(4);            
            break;
        case R.id.inicontacts:
            // Logged-in users open contacts; others get the not-logged screen titled with the
            // contacts label.
            if (mWhilewairport.isUserLogged()) {
                Intent i = new Intent(mContext,ContactsTabActivity.class);
                startActivity(i);
            } else {
                UserNotLoggedActivity_.intent(mContext).title(getString(R.string.home_row_contacts)).start();
            }
            break;
    
        case R.id.get_premium:
            Intent premiumIntent = new Intent(mContext, PremiumAccountActivity.class);
            startActivity(premiumIntent);
    
            break;
        case R.id.inihelp:
            Intent it = new Intent(mContext, HomeHelp.class);
            startActivity(it);
            break;
        case R.id.initos:
            Intent tosIntent = new Intent(mContext, HomeGeneric.class);
            Bundle bundleIt = new Bundle();
            // The terms and policy cases differ only in the homelink value passed to HomeGeneric.
            bundleIt.putString("homelink", "tos");
            tosIntent.putExtras(bundleIt);
            startActivity(tosIntent);
            break;
    
        case R.id.inipolitcy:
            Intent polIntent = new Intent(mContext, HomeGeneric.class);
                // Reuses the bundleIt variable declared in the terms case, which the switch's
                // shared scope allows, assigning it a new bundle.
                bundleIt = new Bundle();
            bundleIt.putString("homelink", "policy");
            polIntent.putExtras(bundleIt);
            startActivity(polIntent);            
            break;
        default:
            break;            
        }        
        
    }

    /**
     * Load user data from current logged user.
     */
    private void loadUser() {
        // Reads the logged-in user, loads the avatar from its image URL and shows the name, or an
        // empty string when the name is null; any exception is only logged.
        try {
           
            User userLogged =mWhilewairport.getUserLogin();
            if (userLogged != null) {
                String imgUrl = userLogged.getImageURL();
                if (imgUrl != null) {
                    Drawable image = ImageOperations(imgUrl);
                    avatarImageView.setImageDrawable(image);
                }
                // Calls getUserLogin again rather than reusing userLogged.
                String name = mWhilewairport.getUserLogin().getName();
                usernameTextView.setText(name == null ? "" : name);
             
            }
        }catch (MalformedURLException e) {
            WWLog.i(TAG,e.toString());
        } catch (IOException e) {
            WWLog.i(TAG,e.toString());
        } catch (Exception e) {
        	WWLog.i(TAG, e.toString());
        }
    }

    /**
     * Opens the URL's content stream and decodes it into a Drawable; on a malformed URL or I/O
     * error it prints the stack trace and returns null.
     */
    private Drawable ImageOperations(String strUrl) throws MalformedURLException, IOException {        
        Drawable d = null;
        try {
            URL url = new URL(strUrl);
            d = Drawable.createFromStream((InputStream) url.getContent(), "src");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return d;
    }

    private void loadUserData() {

        
    }
    
    /*
     * The task that reloads the start screen data and renders it
     * 
     * @see android.os.AsyncTask
     */
    private class IniTask extends AsyncTask<Void, Void, Integer> {

       
        @Override
        protected Integer doInBackground(Void... params) {
            // Result codes: 0 success, 1 connection error, 2 not logged in or not run, -1 any
            // other network error message.
            Integer result = 0;

            try {

                // Short-circuits so reloadIni only runs if the task is not cancelled and the
                // application object is present; since it returns true, the result is 0 unless one
                // of those checks fails.
                if (!isCancelled() && mWhilewairport != null && reloadIni()) {
                    WWLog.i(TAG, "task return OK");
                    result = 0;
                } else {
                    WWLog.i(TAG, "task return 2");
                    result = 2;
                }
            } catch (NetworkConnetionException e) {

                if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
                	WWLog.i(TAG, "NetworkConnetionException.ERROR_CONNECTION: " + e.getMessage());
                    result = 1;
                } else if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
                   WWLog.i(TAG, "Not Logged");
                    result = 2;
                }

                else {
                    // -1 has no case in onPostExecute, so no alert is shown for it.
                    result = -1;
                    WWLog.i(TAG, "task return -1");
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Cancelled tasks show nothing, so a task cancelled in onPause does not raise alerts.
            if (!isCancelled()) {
                // If everything go fine, get a returned value.
                switch (result) {
                    case 0:
                        // Now, we have a user record.
                        loadUserData();
                        break;
                    case 1:
                        WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_connection),mContext);
                        break;

                    case 2:
                        // Code 2, including not-logged errors, shows the unexpected-error alert
                        // rather than a login prompt.
                        WWDisplayUtils
                        .showAlert(getResources().getString(R.string.common_error_unexpected),mContext);                    
                        break;

                }           

            } else {
            	WWLog.i(TAG, "task canceled in ActivityIni");
            }
        }
    }

    /**
     * Reloads the start screen data.
     * 
     * @return always true.
     * @throws NetworkConnetionException
     */
    public boolean reloadIni() throws NetworkConnetionException {
            // Declares NetworkConnetionException but returns without throwing it.
            return true;
    }

}
