/*
 * Posts push notifications whose tap reopens the app's launch activity carrying the launch data
 * and a message id, and passes that launch data on to Unity when an intent with it arrives.
 * generateNotification builds the tap intent, a per-sound channel on Android 8.0 and later, and
 * the notification itself. Both the channel and playSound turn sound names into URIs through
 * soundUri. handleIntent is the receiving end and reads the extra key that generateNotification
 * writes. Every Unity message goes to the one GameObject named by UNITY_OBJECT.
 */
package com.calvotor.pnote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class PnoteUtil {
    /** The Unity GameObject that receives this plug-in's messages. */
    public static final String UNITY_OBJECT = "PnoteManager";
    /** Extras of the intent that a notification opens; the launch data also marks it as ours. */
    public static final String EXTRA_LAUNCH_DATA = "launch";
    /**
     * The message id travels with the tap intent, but handleIntent forwards only the launch data.
     */
    public static final String EXTRA_MESSAGE_ID = "mid";

    /**
     * Every call targets UNITY_OBJECT, so each Unity-side handler must be a method on that one
     * GameObject.
     */
    public static void UnitySendMessage(String method, String argument) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, argument);
    }

    /**
     * The title is the app's label and the small icon is its launcher icon. The alert becomes the
     * text and the badge becomes the notification number.
     */
    public static void generateNotification(Context context, String alert, int badge, String sound,
                                            String launchData, String messageId, Map<String, String> remoteData) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = context.getApplicationInfo();
        CharSequence title = pm.getApplicationLabel(app);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The package's own launch intent, so a tap opens the app's main activity with the two
        // extras below.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(EXTRA_LAUNCH_DATA, launchData);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        // One id for the notification and its intent, so an older notification keeps its own data.
        int id = (int) System.currentTimeMillis();
        // The cast keeps the low 32 bits of the clock, so the id can be negative.
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
        // FLAG_IMMUTABLE states mutability, which Android 12 requires of apps targeting it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound cannot change once it is created, so each sound has its own channel.
            String channelId = "pnote_" + sound;
            // Creating a channel whose id already exists keeps its first sound, so this step can
            // run on every post. Sound "default" gives the id "pnote_default", and a null sound
            // gives "pnote_null", a silent channel.
            NotificationChannel channel =
                    new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            // A null URI makes the channel silent; any other name goes through soundUri.
            channel.setSound(sound != null ? soundUri(context, sound) : null,
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before Android 8.0 there are no channels, so the builder takes only the context.
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(app.icon)
                .setContentTitle(title)
                .setContentText(alert)
                .setNumber(badge)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * Plays the sound once, right away and apart from any notification. A null name means silence,
     * and a URI with no ringtone behind it is skipped.
     */
    public static void playSound(Context context, String sound) {
        if (sound == null) {
            return;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri(context, sound));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** The app's raw sound of that name; "default", or a name it has none for, is the default. */
    private static Uri soundUri(Context context, String sound) {
        // getIdentifier returns 0 when no raw resource has that name, which sends "default" and
        // unknown names to the default URI.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (id == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    /**
     * Takes the intent an activity was started or re-delivered with. An intent without the launch
     * extra, such as a plain launcher start, sends nothing. An extra that is present but null is
     * sent as an empty string.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        if (intent.hasExtra(EXTRA_LAUNCH_DATA)) {
            String launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA);
            UnitySendMessage("OnLaunchDataReceived", launchData != null ? launchData : "");
        }
    }
}
