/*
 * Presents a three-page promo pager and a buy button for the single "premium" catalog item through
 * in-app billing. onCreate creates the billing service and registers a purchase observer; the buy
 * button stays disabled until the observer reports billing as supported. When a purchase reaches
 * the PURCHASED state, the observer commits "ispremium" as true to the default shared preferences,
 * which the time board reads on resume, registers for push messages and closes the screen. The
 * observer is registered in onCreate and onStart and unregistered in onStop, and the billing
 * service is unbound in onDestroy.
 */
package com.torvenor.android.whilewairport.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.whilewairport.activity.BaseActivity;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.c2dm.NotificationWWManager;

import java.util.Locale;

public class PremiumAccountActivity extends BaseActivity {
    /**
     * Indicator-dot images; exactly one of the three selectors shows the active one.
     */
    private static final int SELECTOR_ACTIVE = R.drawable.selector_active;
    private static final int SELECTOR_INACTIVE = R.drawable.selector_inactive;

    /**
     * Pairs a billing SKU with the string resource of its display name and whether it is a
     * one-time (managed) item.
     */
    private static class CatalogEntry {
        public String sku;
        public int nameId;
        public Managed managed;
        public CatalogEntry(String sku, int nameId, Managed managed) {
            this.sku = sku;
            this.nameId = nameId;
            this.managed = managed;
        }
    }

    private Context context;

    private ImageView selector1;
    private ImageView selector2;
    private ImageView selector3;

    /** An array of product list entries for the products that can be purchased. */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("premium", R.string.table_board_buy_premium, Managed.MANAGED)
    };

    // Identifiers for our dialogs
    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * Dialog identifiers: CANNOT_CONNECT is shown when the support check fails to go out,
     * BILLING_NOT_SUPPORTED when a purchase request is refused or the observer reports billing
     * unsupported.
     */
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * The Managed value is used for those items that can only be purchased
     * once.
     */
    private static enum Managed { MANAGED, UNMANAGED }

    // Used by BillingService
    private BillingService mBillingService;

    // Used by PurchaseObserver
    private Handler mHandler;
    /**
     * Receives billing callbacks for this screen; it is built with the Handler created on the main
     * thread in onCreate.
     */
    private WWPurchaseObserver mWWPurchaseObserver;

    /**
     * Passed as the developer payload with each purchase request; nothing in this class assigns
     * it, so requests carry null.
     */
    private String mPayloadContents = null;
    /**
     * Key in this activity's private preferences that marks a successful transaction restore.
     */
    public static final String DB_INITIALIZED = "db_initialized";
    private String mSku;
    private String mItemName;
    private Button buyButton;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.premium_view_pager);

        context = this;
        mHandler = new Handler();
        mWWPurchaseObserver = new WWPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The service gets its context before any check or request is made through it.
        mBillingService.setContext(this);

        selector1 = (ImageView) findViewById(R.id.selector_1);
        selector2 = (ImageView) findViewById(R.id.selector_2);
        selector3 = (ImageView) findViewById(R.id.selector_3);

        final TextView tv = (TextView) findViewById(R.id.header_title_screen);
        tv.setText(R.string.premium_purchase_title);

        PremiumPageAdapter adapter = new PremiumPageAdapter();

        final ViewPager pager = (ViewPager) findViewById(R.id.premium_view_pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);

        buyButton = (Button) findViewById(R.id.buy_premium_button);
        // Enabled only by onBillingSupported(true), so no purchase can be requested before support
        // is confirmed.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The catalog has a single entry, so the button always buys "premium".
                mItemName = getString(CATALOG[0].nameId);
                mSku = CATALOG[0].sku;

                // A false return means the request could not be sent, and the user gets the
                // not-supported dialog.
                if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            }
        });

        // Registering before the support check lets the observer receive its answer.
        ResponseHandler.register(mWWPurchaseObserver);

        // False here means the check could not be sent to the billing service at all.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop so callbacks only arrive while the screen is
        // started.
        ResponseHandler.register(mWWPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mWWPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection when the activity goes away.
        mBillingService.unbind();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        // Same locale placeholder substitution as the time board's help dialog.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(intent);
            }
        });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private static String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Example: a default locale with language "en" and country "US" fills "%lang%" with
            // "en" and "%region%" with "us".
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * If the database has not been initialized, asks the billing service to
     * restore the list of items already purchased by this user.
     */
    private void restoreDatabase() {
        // getPreferences is this activity's own private file, separate from the default
        // preferences that hold "ispremium".
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        // The flag is set only after a RESULT_OK restore response, so a failed restore is
        // requested again on the next call.
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }

    /**
     * A {@link PurchaseObserver} is used to get callbacks from the billing
     * service so that we can update the UI.
     */
    private class WWPurchaseObserver extends PurchaseObserver {
        public WWPurchaseObserver(Handler handler) {
            super(PremiumAccountActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                buyButton.setEnabled(true);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only a completed purchase acts; any other purchase state is ignored.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                final SharedPreferences prefs = 
                        PreferenceManager.getDefaultSharedPreferences(PremiumAccountActivity.this);
                final SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("ispremium", true);
                // commit writes synchronously, so the flag is stored before finish returns to the
                // screen that reads it on resume.
                e.commit();

                // Premium users are registered for push messages through the app context, which
                // outlives this activity.
                NotificationWWManager.registerC2dm(getApplicationContext());

                // Closes the purchase screen; the previous screen's onResume then sees "ispremium"
                // as true.
                finish();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only a successful response records the restore, so an error leaves it to be retried.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }

    private class PremiumPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Three pages, matching the three page layouts and the three indicator dots.
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            View newView = null;
            switch (position) {
            case 0:
                newView = inflater.inflate(R.layout.premium_page_1, null);
                break;
            case 1:
                newView = inflater.inflate(R.layout.premium_page_2, null);
                break;
            case 2:
                newView = inflater.inflate(R.layout.premium_page_3, null);
                break;
            }
            ((ViewPager) collection).addView(newView, 0);
            return newView;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so nothing is restored across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {}
    }

    /**
     * Keeps the indicator dots in step with the visible page: the selected position's dot is
     * active and the other two inactive.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            switch (position) {
            case 0:
                selector1.setImageResource(SELECTOR_ACTIVE);
                selector2.setImageResource(SELECTOR_INACTIVE);
                selector3.setImageResource(SELECTOR_INACTIVE);
                break;
            case 1:
                selector1.setImageResource(SELECTOR_INACTIVE);
                selector2.setImageResource(SELECTOR_ACTIVE);
                selector3.setImageResource(SELECTOR_INACTIVE);
                break;
            case 2:
                selector1.setImageResource(SELECTOR_INACTIVE);
                selector2.setImageResource(SELECTOR_INACTIVE);
                selector3.setImageResource(SELECTOR_ACTIVE);
                break;
            }
        }
    };
}
