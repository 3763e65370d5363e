/*
 * Binds Google Play's billing service, then offers three operations on it: querying owned items
 * page by page, running a purchase through an activity and its result, and consuming a purchase by
 * token. startSetup must finish before the others, because each one fetches the bound service
 * through service(), which throws until the connection is made. The purchase flow spans two calls
 * that share mRequestCode and mPurchaseListener: launchPurchaseFlow stores them, and
 * handleActivityResult matches and clears them. queryPurchases and handleActivityResult both run
 * purchases through verifyPurchase before creating Purchase objects. dispose unbinds and drops any
 * pending purchase listener.
 */
package com.calvotor.testidola.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for BillingManager. Inventory queries
 * and consumes run off the main thread; every listener is called on the main thread. Each purchase
 * is checked against the app's public key before it is handed on.
 */
public class IabHelper {
    /**
     * Play response codes used by name here. Any other code Play returns is passed through
     * unchanged inside an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, which keeps them apart from Play's codes of zero and
     * above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final String TAG = "IabHelper";
    /**
     * Version 3 is passed on every remote call, and setup checks it through isBillingSupported.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys of the billing API's Bundles and Intent extras. They must match Play's names exactly,
     * or lookups return null or zero.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Worker threads post listener calls through this handler so that they run on the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates logDebug only; verification errors are logged whatever this is set to.
     */
    private boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared on disconnect or dispose; service() throws while
     * it is null.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind. It stays null when binding fails, so dispose then skips
     * unbindService.
     */
    private ServiceConnection mServiceConn;
    /**
     * Request code of the purchase flow in progress; it matters only while mPurchaseListener is
     * non-null.
     */
    private int mRequestCode;
    /**
     * Non-null only from launchPurchaseFlow handing off the buy intent until handleActivityResult
     * or dispose clears it. One flow is tracked at a time, and a second launch overwrites the
     * first one's listener and code.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so binding and unbinding here does not
        // tie the helper to one activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Setup is asynchronous. The listener runs from onServiceConnected once Play's service binds,
     * or right away inside this call when binding is refused.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Any non-zero code, such as 3 when billing is unavailable, becomes a failed
                    // result carrying that code. mService stays set either way.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // An explicit action plus a package, so only Google Play's billing service matches.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no service matches. The connection is then dropped so
        // that dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Can be called more than once or after a failed setup. Clearing mPurchaseListener makes any
     * later activity result return false.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Fetched on the calling thread, so a call before setup throws IllegalStateException here
        // and not on the worker.
        final IInAppBillingService service = service();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled by the worker and handed to the listener even on failure, so it may hold
                // purchases from pages read before an error.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // Posted rather than called on the worker, so the listener always runs on the main
                // thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    /** Adds the owned purchases whose signatures verify; any other makes the result a failure. */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException {
        // A bad signature only sets this flag, and the loop goes on so that every valid purchase
        // is still added. For example, three owned items with one bad signature leave two in the
        // inventory and return code -1003.
        boolean verificationFailed = false;
        // Null asks for the first page. Each response's continuation token asks for the next page,
        // and an empty or missing token ends the loop.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            // A non-OK page stops the whole query with Play's code, and purchases from earlier
            // pages stay in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (data == null || signatures == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks purchase data.");
            }
            // The two lists run in parallel: signatures.get(i) is the signature over data.get(i).
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    // Purchase's constructor can throw JSONException, which ends the query and
                    // reaches queryInventoryAsync as a bad-response result.
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    logDebug("Purchase signature verification FAILED for " + data.get(i));
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed
                ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Makes the getBuyIntent remote call on the calling thread. Errors before the purchase screen
     * opens go to the listener synchronously and leave no flow pending.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = service();
        try {
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the purchase screen starts, so handleActivityResult can recognise the
            // result it sends back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so the stored listener is dropped and no stray result can
            // reach it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // getBuyIntent failed before anything was stored, so there is nothing to clear.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /** Returns false for results that are not the answer to the purchase flow in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false after dispose or when no flow was started, which lets the activity
        // pass such results on.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the result is delivered once and the listener can
        // start a new flow.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Cases are tried in order: cancel, then any other non-OK result or missing data, then
        // Play's code, then missing fields, then the signature, then JSON parsing.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK. For example, RESULT_OK with data and
            // signature extras but no code ends in success if the signature verifies.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                // purchase stays null on every failure branch, so the listener gets a Purchase
                // only with a success result.
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        // True means the result was taken here and reported to the listener.
        return true;
    }

    /**
     * The listener may be null. The remote call runs on a new thread, and any listener call is
     * posted to the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // As in queryInventoryAsync, a missing service throws on the calling thread.
        final IInAppBillingService service = service();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // An empty or missing purchaseToken (optString gives empty) fails with -1007
                    // without calling Play.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "Missing token for sku " + purchase.getSku());
                    } else {
                        // Play's code is passed through as it is; IabResult counts only 0 as
                        // success.
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }, "IabHelper-consume").start();
    }

    /**
     * The shared precondition check for querying, purchasing and consuming.
     */
    private IInAppBillingService service() {
        if (mService == null) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        return mService;
    }

    /** The purchase check: the data must be signed (SHA1withRSA) with the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded again on each call. Malformed Base64 in the key or the signature
            // makes decode throw IllegalArgumentException, which is caught below as a failed
            // check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of the JSON string Play sent, so that
            // string must reach this check unaltered.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Logged whether or not debug logging is on.
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
