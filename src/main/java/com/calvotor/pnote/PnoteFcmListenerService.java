/*
 * Receives Firebase Cloud Messaging callbacks. Data messages that carry an "alert" key become
 * local notifications through PnoteUtil, and refreshed registration tokens are passed on to Unity
 * as OnDeviceTokenReceived.
 */
package com.calvotor.pnote;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PnoteFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("Pnote", "onMessageReceived");
        Map<String, String> remoteData = message.getData();
        String launchData = remoteData.get("launch");
        String messageId = remoteData.get("mid");

        String alert = remoteData.get("alert");
        // A missing badge defaults to 0, while a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int badge = remoteData.get("badge") != null ? Integer.parseInt(remoteData.get("badge")) : 0;
        String sound = remoteData.get("sound"); 

        // Messages without an alert key are only logged, so they produce no notification and no
        // sound.
        if (alert != null) {
            PnoteUtil.generateNotification(this, alert, badge, sound, launchData, messageId, remoteData);
            // Below API level 26 (Android O) the sound is played here as well as posting the
            // notification.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                PnoteUtil.playSound(this, sound);
            }
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("Pnote", "Refreshed token: " + refreshedToken);

        PnoteUtil.UnitySendMessage("OnDeviceTokenReceived", refreshedToken);
    }

    @Override
    public void onDeletedMessages()
    {
        Log.d("Pnote", "onDeletedMessages:");
    }

    @Override
    public void onMessageSent(String messageId)
    {
        Log.d("Pnote", "onMessageSent:" + messageId);
    }
}
