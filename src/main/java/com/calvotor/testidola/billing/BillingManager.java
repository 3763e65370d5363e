/*
 * Bridges Google Play in-app billing, through IabHelper, to a Unity scene by sending each outcome
 * as a string message to one named game object. onCreate builds the helper and starts setup. A
 * successful setup marks billing available and at once queries the inventory, and the inventory
 * listener consumes the first owned purchase before new purchases are allowed. StartPurchase
 * launches the purchase flow, whose result comes back through onActivityResult, and a good
 * purchase is reported twice: once before consumption and again when consumption succeeds. The
 * flags canMakePayments, isBillingAvailable and isFromQueryInventory are shared between the
 * Unity-facing calls and the asynchronous listeners.
 */
package com.calvotor.testidola.billing;

import android.app.Activity;
import android.content.Intent;

import com.calvotor.testidola.DebugLog;
import com.calvotor.testidola.billing.util.IabHelper;
import com.calvotor.testidola.billing.util.IabResult;
import com.calvotor.testidola.billing.util.Inventory;
import com.calvotor.testidola.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.List;

/**
 * The Unity-facing methods delegate to the eagerly created static instance me, so billing state
 * lives on that one object.
 */
public class BillingManager
{
    private static final String TAG = "BillingManager";
    private static final boolean AndroidDebug = false; // Androidのログ出力用

    /**
     * Name of the Unity game object that receives every callback; each method name passed to
     * unitySendMessage must exist on it.
     */
    private static String UnityObject = "CashPointChargeManager";

    // 自身を生成するスタティック変数
    private static BillingManager me = new BillingManager();

    /**
     * Read in onCreate to pick the key and debug logging, so it must be set before onCreate runs;
     * it also enables the test-product consumption in the failed inventory path.
     */
    public static boolean useTestBilling = false;

    // 通常用
    private static final String base64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp0PixLiNsAGOg0W9Eli" +
                    "KYFJUmDU5n0/Y9vierMvLQ4CAUm7JqNcWRAEPYdIcVBR1QvKmTgaXLiOUMM9PG" +
                    "xbFhX4U5o5hU4Lqg0n1fyWPMKjQDTSMzKAnP7t5SwgRINbpPxURQ9/2064Iq9i" +
                    "AO00Nlxi7udf5I7Lvv0qRXKfcX99F0lWUNnYcF25BrqyPQseF3CB3msq9i4wa+" +
                    "P+OLq3eZS2de+1MsK9q8K1RL46xIlFhU5D8EWdsFyji7UdKYx2qpcrVfYRNtJe" +
                    "f+NBL9yVErkLfKAbjOzIxAzysX2rPTehfpbfjtrO8ybIejBzeI7jRD23FEuWmy" +
                    "V1UCUPNYuxCnQIDAQAB";

    // テスト用
    private static final String testBase64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp0PixLiNsAGOg0W9Eli" +
                    "KYFJUmDU5n0/Y9vierMvLQ4CAUm7JqNcWRAEPYdIcVBR1QvKmTgaXLiOUMM9PG" +
                    "xbFhX4U5o5hU4Lqg0n1fyWPMKjQDTSMzKAnP7t5SwgRINbpPxURQ9/2064Iq9i" +
                    "AO00Nlxi7udf5I7Lvv0qRXKfcX99F0lWUNnYcF25BrqyPQseF3CB3msq9i4wa+" +
                    "P+OLq3eZS2de+1MsK9q8K1RL46xIlFhU5D8EWdsFyji7UdKYx2qpcrVfYRNtJe" +
                    "f+NBL9yVErkLfKAbjOzIxAzysX2rPTehfpbfjtrO8ybIejBzeI7jRD23FEuWmy" +
                    "V1UCUPNYuxCnQIDAQAB";

    // 初期化完了
    private boolean canMakePayments;
    // 使用出来る端末か？
    private boolean isBillingAvailable;

    // 本当にQueryInventoryで呼び出された経緯ではあるか？
    private boolean isFromQueryInventory;

    // 購入フローのリクエストコード
    private static final int RC_REQUEST = 10001;

    // IabHelper
    private IabHelper mHelper;
    /**
     * Set in onCreate and used both to build the helper and as the activity that launches the
     * purchase flow.
     */
    private Activity parent;

    /**
     * Runs _StartPurchase on the calling thread, unlike QueryInventory, which posts its work to
     * the UI thread.
     */
    public void StartPurchase(String productId)
    {
        BillingManager.getInstance()._StartPurchase(productId); // 購入処理
    }

    /**
     * Returns at once; the answer arrives later as QueryInventoryCallback.
     */
    public void QueryInventory()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance()._QueryInventory(); // 商品の問い合わせ
            }
        });
    }

    // 購入可能か？
    public boolean CanMakePayments()
    {
        // Reads the singleton's fields rather than this, so any instance reports the shared state;
        // it turns true only after setup succeeded and an inventory pass finished.
        return me.canMakePayments && me.isBillingAvailable;
    }

    // BillingManagerの取得
    public static BillingManager getInstance() {
        return me;
    }

    // Activity作成時に呼ばれる
    public void onCreate(Activity act)
    {
        DebugLog.d(TAG, "BillingManager onCreate start");

        parent = act;
        // Resetting the flags here blocks purchases and queries until the new setup and its first
        // inventory pass have completed.
        canMakePayments = false;

        isBillingAvailable = false;
        isFromQueryInventory = false;

        try
        {
            if (useTestBilling) {
                mHelper = new IabHelper(parent, testBase64EncodedPublicKey);
                mHelper.enableDebugLogging(true);
            } else {
                mHelper = new IabHelper(parent, base64EncodedPublicKey);
                mHelper.enableDebugLogging(false);
            }
            // Setup is asynchronous; on failure both flags stay false, so CanMakePayments answers
            // false and _QueryInventory replies at once with an empty callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        DebugLog.d(TAG, "BillingManager IabSetup Failed.\n" + result.toString());
                        return;
                    }

                    DebugLog.d(TAG, "BillingManager IabSetup Finished");

                    // セットアップ完了フラグを立てる
                    isBillingAvailable = true;

                    try {
                        // 商品の問い合わせ
                        if (mHelper != null) {
                            // This first query runs while isFromQueryInventory is still false, so
                            // its success paths send no QueryInventoryCallback unless Unity has
                            // already asked.
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } else {
                            DebugLog.d(TAG, "mHelper is null");
                        }
                    } catch (Exception e) {
                        DebugLog.d(TAG, "BillingManager queryInventoryAsync exception : ", e);
                    }
                }
            });
        }
        catch(Exception e) {
            // Exceptions from building the helper or starting setup are only logged; Unity is not
            // told.
            DebugLog.d(TAG, "BillingManager onCreate exception : ", e);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        // The host activity must forward its results here so that the RC_REQUEST result reaches
        // mPurchaseFinishedListener; the return value says whether the helper handled the request
        // code.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy()
    {
        DebugLog.d(TAG, "Destroying helper.");

        if (mHelper != null) mHelper.dispose();
        // Clearing the field sends later calls into their "mHelper is null" branches.
        mHelper = null;
    }

    // 商品の問い合わせ完了リスナー
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.d(TAG, "Query inventory finished.");

            // これ以上、Googleデータを処理しない
            if (result.isFailure()) {
                // Even when the query fails, purchases are enabled, and the callback below is sent
                // whether or not Unity asked for the query.
                canMakePayments = true;

                DebugLog.d(TAG, "Failed queryInventoryFinished : " + result);

                unitySendMessage("QueryInventoryCallback", "");

                // もし、コンサームが始まってる場合があるので、それをなんとかするために
                if (useTestBilling) {
                    if (inventory != null) {
                        // With test billing, a leftover purchase of the static test product is
                        // consumed with no listener, so its result is ignored.
                        if (inventory.hasPurchase("android.test.purchased")) {
                            mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
                            DebugLog.d(TAG, "android.test.purchased = null");
                        }
                    }
                }

                return;
            }

            DebugLog.d(TAG, "Query inventory was successful.");

            List<Purchase> inv = inventory.getAllPurchases();

            DebugLog.d(TAG, "inventory size = " + inv.size());

            if (inv.size() > 0) {
                // Only the first purchase is handled per query; for example, with two owned
                // purchases the first is consumed and the second stays until the next query.
                Purchase myPurchase = inv.get(0);
                // コンサームして購入処理をキャンセル
                try {
                    // Unity receives OnPurchaseFinishedSuccessBefore for the pending purchase, but
                    // its consumption goes to mConsumeInventoryFinishedListener, which never sends
                    // OnPurchaseFinishedSuccess.
                    sendBeforeSuccess(
                            myPurchase.getOrderId(),
                            myPurchase.getOriginalJson(),
                            myPurchase.getSignature());
                    mHelper.consumeAsync(myPurchase, mConsumeInventoryFinishedListener);
                } catch (Exception e) {
                    DebugLog.d(TAG, "BillingManager　consumeAsync exception : ", e);

                    if (isFromQueryInventory) {
                        unitySendMessage("QueryInventoryCallback", "");
                    }
                }
            } else {
                // No owned purchases means nothing blocks new ones.
                canMakePayments = true;

                if (isFromQueryInventory) {
                    unitySendMessage("QueryInventoryCallback", "");
                }
            }

            DebugLog.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Handles consumption of a purchase just made through the purchase flow and sends Unity the
     * final result.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                sendSuccess(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                DebugLog.d(TAG, "Purchase onConsumeFinished Success.");
            } else {
                // The failure argument is the result text joined with the purchase text, not the
                // encoded payload used for success.
                unitySendMessage("OnPurchaseFinishedFailed", result + ", purchase: " + purchase);

                DebugLog.d(TAG, "Purchase onConsumeFinished Failure.");
            }

            DebugLog.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Handles consumption of a purchase found by an inventory query; it enables purchases whatever
     * the outcome.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            canMakePayments = true;

            if (result.isSuccess()) {
                try {
                    DebugLog.d(TAG, "Purchase onConsumeFinished Success.");
                } catch (Exception e) {
                    DebugLog.d(TAG, "mConsumeInventoryFinishedListener exception : ", e);
                }
            } else {
                DebugLog.d(TAG, "Purchase onConsumeFinished Failure." + result + ", purchase: " + purchase);
            }

            // Stays true after any request from Unity until the next onCreate, so every later
            // inventory completion also answers Unity.
            if (isFromQueryInventory) {
                unitySendMessage("QueryInventoryCallback", "");
            }

            DebugLog.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the purchase-flow result and sorts failures into cancel, billing-unavailable or
        // generic failure messages.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                // -1005 / -1020 はキャンセル扱い
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ||
                        result.getResponse() == -1020) {
                    unitySendMessage("OnPurchaseFinishedCancel", result + ", purchase: " + purchase);
                } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    //支払い不可
                    unitySendMessage("OnPurchaseFinishedBillingUnavailable", result + ", purchase: " + purchase);
                } else {
                    unitySendMessage("OnPurchaseFinishedFailed", result + ", purchase: " + purchase);
                }

                DebugLog.d(TAG, "Purchase Failure.");
                return;
            } else {
                DebugLog.d(TAG, "Purchase successful.");
            }

            DebugLog.d(TAG, "Json: " + purchase.getOriginalJson());
            DebugLog.d(TAG, "Signature: " + purchase.getSignature());

            // 購入処理してコンサーム処理
            try {
                // Same two-step reporting as the inventory path: the Before message first, then
                // the final success once consumption succeeds.
                sendBeforeSuccess(
                        purchase.getOrderId(),
                        purchase.getOriginalJson(),
                        purchase.getSignature());
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (Exception e) {
                // If consumeAsync throws after the Before message was sent, Unity receives both
                // Before and Failed for the same purchase.
                DebugLog.d(TAG, "consumeAsync exception : ", e);

                // 失敗とみなす
                unitySendMessage("OnPurchaseFinishedFailed", result + ", purchase: " + purchase);
            }
        }
    };

    /**
     * Each field is URL-encoded before joining with commas, so commas inside the JSON cannot break
     * the split; for example an order id "A,1" is sent as "A%2C1", and spaces become "+". If
     * encoding throws, the message is not sent.
     */
    private void sendSuccess(String orderId, String json, String signature) {
        try {
            unitySendMessage("OnPurchaseFinishedSuccess",
                    URLEncoder.encode(orderId, "UTF-8") +
                            "," +
                            URLEncoder.encode(json, "UTF-8") +
                            "," +
                            URLEncoder.encode(signature, "UTF-8"));
        } catch (Exception e) {
            DebugLog.d(TAG, "sendSuccess exception : ", e);
        }
    }

    /**
     * Logs the raw fields, then sends them in the same comma-joined encoded format as sendSuccess
     * under a different method name.
     */
    private void sendBeforeSuccess(String orderId, String json, String signature) {
        try {
            DebugLog.d(TAG, "orderId : " + orderId);
            DebugLog.d(TAG, "json : " + json);
            DebugLog.d(TAG, "sign : " + signature);

            unitySendMessage("OnPurchaseFinishedSuccessBefore",
                    URLEncoder.encode(orderId, "UTF-8") +
                            "," +
                            URLEncoder.encode(json, "UTF-8") +
                            "," +
                            URLEncoder.encode(signature, "UTF-8"));
        } catch (Exception e) {
            DebugLog.d(TAG, "sendBeforeSuccess exception : ", e);
        }
    }

    private void _StartPurchase(String productId)
    {
        // Until the first inventory pass finishes, a purchase request is answered with a cancel
        // and an empty argument.
        if (!canMakePayments) {
            DebugLog.d(TAG, "mHelper : call _startPurchase : " + "canMakePayments -> false");
            unitySendMessage("OnPurchaseFinishedCancel", "");
            return;
        }

        try
        {
            DebugLog.d(TAG, "startPurchase:" + productId);

            // Google Playから商品を購入して、結果を受け取る
            if(mHelper != null) {
                if (useTestBilling)
                {
                    DebugLog.d(TAG, "mHelper.launchPurchaseFlow " + productId);

                    // 決済完了コールバック
                    mHelper.launchPurchaseFlow(parent, productId, RC_REQUEST, mPurchaseFinishedListener);
                }
                else
                {
                    DebugLog.d(TAG, "mHelper.launchPurchaseFlow " + productId);
                    // 決済完了コールバック
                    mHelper.launchPurchaseFlow(parent, productId, RC_REQUEST, mPurchaseFinishedListener);
                }
            } else {
                DebugLog.d(TAG, "mHelper is null");

                unitySendMessage("OnPurchaseFinishedFailed", "mHelper is null"); // ユニティに送り返す
            }
        } catch (Exception e) {
            DebugLog.d(TAG, "mHelper exception. ", e);

            // An exception here is reported as a cancel, while a missing helper above is reported
            // as a failure.
            unitySendMessage("OnPurchaseFinishedCancel", ""); // ユニティに送り返す
        }
    }

    // 状態の問い合わせだけをする場合
    private void _QueryInventory()
    {
        // Only successful setup is required here, not canMakePayments, so a query can start while
        // purchases are still blocked.
        if(!isBillingAvailable) {
            DebugLog.d(TAG, "mHelper : call _QueryInventory : " + "isBillingAvailable -> false");
            unitySendMessage("QueryInventoryCallback", "");
            return;
        }

        // QueryInventoryリクエストから来た事を記憶
        isFromQueryInventory = true;

        try {
            if (mHelper != null) {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } else {
                DebugLog.d(TAG, "mHelper is null");

                unitySendMessage("QueryInventoryCallback", "");
            }
        } catch (Exception e) {
            DebugLog.d(TAG, "BillingManager queryInventoryAsync exception : ", e);

            unitySendMessage("QueryInventoryCallback", "");
        }
    }

    /**
     * Delivers the string argument to the named method on the fixed game object through Unity's
     * message call.
     */
    private void unitySendMessage(String func, String argv) {
        UnityPlayer.UnitySendMessage(UnityObject, func, argv);
    }
}
