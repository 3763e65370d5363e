/*
 * Tests IabHelper's purchase check with an RSA key pair generated on each run: the helper gets the
 * public key, and the seeded purchase is signed with the private key. The helper is set up and fed
 * two purchase results through handleActivityResult, one with altered data and one exact. The
 * accepted purchase is then consumed, which removes its token from the PlayBillingStandIn binder.
 */
package com.calvotor.testidola.billing.util;

import static com.calvotor.testidola.AppStart.bindPlayBilling;
import static com.calvotor.testidola.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The purchase check, with a key of the test's own: the app's key stays the app's. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private static final String JSON = "{\"orderId\":\"GPA.2\",\"productId\":\"gem\",\"purchaseToken\":\"tok-2\"}";

    /**
     * These hold the last values the helper's listeners delivered; the test reads them back after
     * each call.
     */
    private final IabResult[] result = new IabResult[1];
    private final Purchase[] purchase = new Purchase[1];

    @Test
    public void onlyPurchasesSignedWithTheKeySucceedAndAreConsumed() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(JSON.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        PlayBillingStandIn play = bindPlayBilling();
        play.addOwnedPurchase(JSON, signature);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(r -> result[0] = r);
        // Runs the main thread's pending work so that the service connection and the setup
        // callback complete before result[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0].isSuccess());

        // A trailing space changes the signed bytes, so the same signature no longer verifies and
        // the purchase is refused.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, buy(helper, activity, JSON + " ", signature).getResponse());
        assertTrue(buy(helper, activity, JSON, signature).isSuccess());
        assertEquals("gem", purchase[0].getSku());

        // Cleared so that waitFor waits for the consume callback instead of seeing the purchase's
        // result.
        result[0] = null;
        helper.consumeAsync(purchase[0], (p, r) -> result[0] = r);
        waitFor(() -> result[0] != null);
        assertTrue(result[0].isSuccess());
        // The successful consume removed tok-2 from the binder's owned purchases.
        assertFalse(play.owns("tok-2"));
    }

    /**
     * Reads result[0] right after handleActivityResult, so it relies on the listener being called
     * within that call; both calls use code 7, and the assert requires the result to be handled.
     */
    private IabResult buy(IabHelper helper, Activity activity, String data, String signature) {
        helper.launchPurchaseFlow(activity, "gem", 7, (r, p) -> {
            result[0] = r;
            purchase[0] = p;
        });
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature)));
        return result[0];
    }
}
