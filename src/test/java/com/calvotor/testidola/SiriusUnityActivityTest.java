/*
 * Robolectric tests of the game activity as started from the launcher with Play billing bound.
 * They cover its Unity player view and options menu, and how permission results, dialog clicks and
 * resumes reach Unity. They also cover how it handles activity results it does not own and what
 * its destruction releases. launchFromLauncher starts a fresh activity for each test, and Unity
 * traffic is checked through the log lines tagged Unity that AppStart.unityMessages returns.
 */
package com.calvotor.testidola;

import static com.calvotor.testidola.AppStart.bindPlayBilling;
import static com.calvotor.testidola.AppStart.launch;
import static com.calvotor.testidola.AppStart.launcherIntent;
import static com.calvotor.testidola.AppStart.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SiriusUnityActivityTest {
    private ActivityController<SiriusUnityActivity> controller;
    private SiriusUnityActivity activity;

    @Before
    public void launchFromLauncher() throws Exception {
        // Bound before the launch so the activity's billing setup finds the service; the destroy
        // test relies on this binding.
        bindPlayBilling();
        controller = launch(launcherIntent());
        activity = controller.get();
    }

    @Test
    public void launchShowsUnityPlayerAndInflatesOptionsMenu() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The Unity player must be the first child of the content view, and the activity must
        // register itself as UnityPlayer.currentActivity.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        Menu menu = new PopupMenu(activity, content).getMenu();
        // The PopupMenu only supplies a real Menu to inflate into.
        assertTrue(activity.onCreateOptionsMenu(menu));
    }

    @Test
    public void permissionResultsForCodeOneReachUnity() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        String[] two = {"a", "b"};
        // Only request code 1 is forwarded. All granted gives OnPermissionGranted and one denial
        // gives OnPermissionDenied. An empty result, as after an interrupted request, also counts
        // as denied, and code 2 sends nothing.
        activity.onRequestPermissionsResult(1, two, new int[] {granted, granted});
        activity.onRequestPermissionsResult(1, two, new int[] {granted, denied});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2, two, new int[] {granted, granted});
        assertEquals(List.of("AndroidPermissionManager.OnPermissionGranted()",
                "AndroidPermissionManager.OnPermissionDenied()",
                "AndroidPermissionManager.OnPermissionDenied()"), permissionMessages());
    }

    /**
     * Keeps only permission-manager messages and drops whatever else the launch sent to Unity.
     * unityMessages builds a new list each time, so removeIf leaves the log untouched.
     */
    private static List<String> permissionMessages() {
        List<String> messages = unityMessages();
        messages.removeIf(m -> !m.startsWith("AndroidPermissionManager."));
        return messages;
    }

    @Test
    public void simpleAlertDialogCannotBeCancelledAndOkTellsUnity() {
        activity.showSimpleAlertDialog("Title", "Message");
        // The dialog is shown through the main looper, so the looper is idled before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText());

        // Back must not dismiss the dialog, since it is built as not cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // The positive button's click is delivered through the looper, hence the second idle.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().contains("AndroidDialogManager.OnClickDialogPositiveButton()"));
    }

    @Test
    public void resumeResumesUnityPlayer() {
        controller.pause();
        // Clearing after the pause leaves only what the resume logs, which must be the Unity
        // player's single resume.
        ShadowLog.clear();
        controller.resume();
        assertEquals(List.of("resume"), unityMessages());
    }

    @Test
    public void otherActivityResultsGoToSuperclassAndDestroyUnbindsBilling() {
        // An unowned request code with null data must go to the superclass without the
        // IABUtil-handled log line.
        activity.onActivityResult(42, Activity.RESULT_OK, null);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SiriusUnityActivity.TAG)) {
            assertFalse(item.msg.contains("handled by IABUtil"));
        }

        controller.destroy();
        // Destroying unbinds exactly one connection, the billing binding made at launch.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
