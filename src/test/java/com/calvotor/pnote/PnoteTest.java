/*
 * Robolectric tests of the push path: a data message handed to PnoteFcmListenerService, the
 * notification it posts, the tap intent's trip through the game activity to Unity, and the
 * hand-off of the device token. Messages to Unity are read back from log lines tagged Unity
 * through AppStart.unityMessages, in the form object.method(argument). Each test gets a fresh
 * service and a shadow of the app's notification manager from the field initialisers.
 */
package com.calvotor.pnote;

import static com.calvotor.testidola.AppStart.bindPlayBilling;
import static com.calvotor.testidola.AppStart.launch;
import static com.calvotor.testidola.AppStart.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.testidola.SiriusUnityActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PnoteTest {
    /**
     * Expected once the tap intent carrying the launch data stage=7 reaches the activity.
     */
    private static final String LAUNCHED = "PnoteManager.OnLaunchDataReceived(stage=7)";

    private final PnoteFcmListenerService service =
            Robolectric.buildService(PnoteFcmListenerService.class).create().get();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * The arguments must come in key, value pairs, and each pair becomes a string entry of the
     * message data.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void alertIsNotifiedAndItsTapHandsLaunchDataToUnity() throws Exception {
        // Every data field arrives as a string, and the badge "3" has to come out as notification
        // number 3.
        service.onMessageReceived(message("alert", "Hello", "badge", "3", "sound", "default",
                "launch", "stage=7", "mid", "m1"));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        // The saved intent is the one the notification opens, with the extras generateNotification
        // added.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("m1", tap.getStringExtra("mid"));

        // The game activity binds Play billing when it starts, so the service is registered before
        // the launch.
        bindPlayBilling();
        ActivityController<SiriusUnityActivity> controller = launch(tap);
        assertTrue(unityMessages().contains(LAUNCHED));

        // Clearing the log keeps only what the re-delivered intent sends: exactly one launch
        // message, the same as on a fresh start.
        ShadowLog.clear();
        controller.newIntent(tap);
        assertEquals(List.of(LAUNCHED), unityMessages());
    }

    @Test
    public void withoutAlertOrWithBadBadgeNothingIsPosted() {
        // Without an alert nothing is posted, even with a badge and launch data.
        service.onMessageReceived(message("badge", "1", "launch", "x"));
        // A badge that is not a number makes onMessageReceived throw, and nothing has been posted
        // by then.
        assertThrows(NumberFormatException.class,
                () -> service.onMessageReceived(message("alert", "Hi", "badge", "three")));
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenReachesUnity() {
        // The token is forwarded to Unity unchanged, as the only message.
        service.onNewToken("token-1");
        assertEquals(List.of("PnoteManager.OnDeviceTokenReceived(token-1)"), unityMessages());
    }
}
