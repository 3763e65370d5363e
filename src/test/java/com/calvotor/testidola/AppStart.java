package com.calvotor.testidola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.calvotor.testidola.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its hosts do: Android (here Robolectric) with Google Play's billing service
 * (its stand-in) and Unity, which queries the inventory at start. Prints what reached Unity.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppStart {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** Binds the Play billing stand-in as Android binds Google Play's billing service. */
    public static PlayBillingStandIn bindPlayBilling() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the activity that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<SiriusUnityActivity> launch(Intent intent) throws Exception {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<SiriusUnityActivity>) Robolectric.buildActivity(activity, intent).setup();
    }

    /** Each message that reached Unity, as "object.method(argument)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main thread until the condition holds; fails after five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; Unity got " + unityMessages());
        }
    }

    @Test
    public void start() throws Exception {
        bindPlayBilling();
        launch(launcherIntent());
        waitFor(() -> BillingManager.getInstance().CanMakePayments());
        BillingManager.getInstance().QueryInventory();
        waitFor(() -> unityMessages().contains("CashPointChargeManager.QueryInventoryCallback()"));
        for (String message : unityMessages()) {
            System.out.println("Unity <- " + message);
        }
    }
}
