/*
 * Drives BillingManager through a launched SiriusUnityActivity and reads back, from the messages
 * logged for Unity, which callbacks the game receives. Each test either binds the
 * PlayBillingStandIn binder or makes the billing bind fail, launches the activity, and then calls
 * QueryInventory or StartPurchase. Purchase results are fed in through the activity's
 * onActivityResult with the request code StartPurchase used. Owned purchases seeded with a
 * signature that does not match the app's key are neither reported as bought nor consumed.
 */
package com.calvotor.testidola.billing;

import static com.calvotor.testidola.AppStart.BILLING_BIND;
import static com.calvotor.testidola.AppStart.bindPlayBilling;
import static com.calvotor.testidola.AppStart.launch;
import static com.calvotor.testidola.AppStart.launcherIntent;
import static com.calvotor.testidola.AppStart.unityMessages;
import static com.calvotor.testidola.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.calvotor.testidola.SiriusUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String UNITY = "CashPointChargeManager.";
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseToken\":\"tok-1\"}";
    private static final String BAD_SIGNATURE = "AAAA";

    private final BillingManager billing = BillingManager.getInstance();

    /**
     * Returns only after CanMakePayments turns true, so calls made afterwards find billing usable
     * instead of racing the asynchronous bind.
     */
    private SiriusUnityActivity launchReady() throws Exception {
        SiriusUnityActivity activity = launch(launcherIntent()).get();
        waitFor(billing::CanMakePayments);
        return activity;
    }

    /**
     * Matches the form UnityPlayer.UnitySendMessage logs, gameObject.method(argument). The "(" is
     * part of the prefix, so a check for "OnPurchaseFinishedSuccess" does not match a logged
     * "CashPointChargeManager.OnPurchaseFinishedSuccessBefore(...)".
     */
    private static boolean unityGot(String method) {
        for (String message : unityMessages()) {
            if (message.startsWith(UNITY + method + "(")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchSetsUpBillingAndQueryInventoryAnswersAfterReading() throws Exception {
        bindPlayBilling();
        launchReady();
        // Setup alone must not send the inventory callback; it comes only once QueryInventory is
        // called.
        assertFalse(unityGot("QueryInventoryCallback"));

        billing.QueryInventory();
        waitFor(() -> unityGot("QueryInventoryCallback"));
    }

    @Test
    public void withoutBillingServiceNothingCanBeBought() throws Exception {
        // With the billing bind action unbindable, setup never reaches the service, so the launch
        // is not waited on.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_BIND);
        launch(launcherIntent());
        assertFalse(billing.CanMakePayments());

        billing.QueryInventory();
        // Without the service, both calls answer at once, so no waitFor is needed: inventory still
        // gets its callback, and a purchase ends as a cancel.
        assertTrue(unityGot("QueryInventoryCallback"));
        billing.StartPurchase("gem");
        assertTrue(unityGot("OnPurchaseFinishedCancel"));
    }

    @Test
    public void purchaseOutcomesReachUnity() throws Exception {
        PlayBillingStandIn play = bindPlayBilling();
        SiriusUnityActivity activity = launchReady();

        billing.StartPurchase("gem");
        // StartPurchase launched the buy intent's sender with request code 10001, which
        // deliverResult reuses.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        deliverResult(activity, Activity.RESULT_CANCELED, null);
        assertTrue(unityGot("OnPurchaseFinishedCancel"));

        billing.StartPurchase("gem");
        // A RESULT_OK that carries RESPONSE_CODE 3 is reported as billing unavailable, not as a
        // cancel.
        deliverResult(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 3));
        assertTrue(unityGot("OnPurchaseFinishedBillingUnavailable"));

        // A purchase that is not signed with the app's key is refused and left unconsumed.
        play.addOwnedPurchase(JSON, BAD_SIGNATURE);
        billing.StartPurchase("gem");
        deliverResult(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE));
        assertTrue(unityGot("OnPurchaseFinishedFailed"));
        // Gives any background consume time to run and then runs the main thread's posted work, so
        // the ownership check below does not pass only because a consume had not finished yet.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.owns("tok-1"));
        assertFalse(unityGot("OnPurchaseFinishedSuccessBefore"));
    }

    /**
     * Clears the log first because Unity's messages are read back from it; otherwise an earlier
     * OnPurchaseFinishedCancel would still satisfy the next check.
     */
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        ShadowLog.clear();
        shadowOf(activity).callOnActivityResult(10001, resultCode, data);
    }

    @Test
    public void ownedPurchaseWithBadSignatureFailsInventoryButAllowsPayments() throws Exception {
        PlayBillingStandIn play = bindPlayBilling();
        play.addOwnedPurchase(JSON, BAD_SIGNATURE);
        launchReady();

        billing.QueryInventory();
        waitFor(() -> unityGot("QueryInventoryCallback"));
        // A stored purchase that fails its signature check still lets the inventory query answer
        // and payments go ahead, but it is neither consumed nor reported as bought.
        assertTrue(billing.CanMakePayments());
        assertTrue(play.owns("tok-1"));
        assertFalse(unityGot("OnPurchaseFinishedSuccessBefore"));
    }
}
