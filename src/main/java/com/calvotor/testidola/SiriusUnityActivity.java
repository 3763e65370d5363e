/*
 * Hosts the Unity player activity, adding billing, push-intent and permission hooks on top of
 * PnoteUnityActivity. The BillingManager singleton is set up in onCreate, gets first claim on
 * activity results, and is torn down in onDestroy. Both the launch intent and later intents go to
 * PnoteUtil.handleIntent. Dialog and permission outcomes are reported back to Unity game objects
 * through UnitySendMessage.
 */
package com.calvotor.testidola;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calvotor.pnote.PnoteUnityActivity;
import com.calvotor.pnote.PnoteUtil;
import com.calvotor.testidola.billing.BillingManager;
import com.unity3d.player.UnityPlayer;

public class SiriusUnityActivity extends PnoteUnityActivity {

    /**
     * Shows an alert with a single OK button whose press notifies the Unity object
     * AndroidDialogManager. The title and message are kept in the argument Bundle, so a fragment
     * re-created by the framework can rebuild the same dialog.
     */
    public static class SimpleAlertDialogFragment extends DialogFragment {
        public static SimpleAlertDialogFragment newInstance(String title, String message) {
            SimpleAlertDialogFragment frag = new SimpleAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }
    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    UnityPlayer.UnitySendMessage("AndroidDialogManager", "OnClickDialogPositiveButton", "");
                }
            });
            // Back presses and outside touches cannot dismiss the dialog, so OK is the only way to
            // close it and Unity always receives OnClickDialogPositiveButton.
            setCancelable(false);
            return alertDialogBuilder.create();
        }
    }

    public static final String TAG = "SiriusUnityActivity";
    /**
     * Request code handed to the Play services error dialog; that dialog's result comes back
     * through onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);

        // Billing is set up only after super.onCreate has finished, and then the intent that
        // launched the activity is processed.
        BillingManager.getInstance().onCreate(this);
        PnoteUtil.handleIntent(this, getIntent());

        DebugLog.d(TAG, "onCreate finished");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnoteUtil.handleIntent(this, intent);
        DebugLog.d(TAG, "onNewIntent");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_pso2es_unity, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d(TAG, "onActivityResult");
        // BillingManager returns true when it has consumed this result, and only results it does
        // not claim are passed to the parent class.
        boolean result = BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (!result) {
            // 結果が処理されなかった場合は、親クラスに処理を委譲します。
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            DebugLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d(TAG, "onDestroy");

        // Releases billing after the superclass teardown, matching the setup done in onCreate.
        BillingManager.getInstance().onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; any other code is ignored and Unity gets no callback.
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform delivers when the request is
                // interrupted, counts as a denial. A single non-granted entry is enough to deny:
                // {GRANTED, DENIED} stops the loop at the second entry and sends
                // OnPermissionDenied.
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int code : grantResults) {
                        if (code != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    if (allGranted) {
                        UnityPlayer.UnitySendMessage("AndroidPermissionManager", "OnPermissionGranted", "");
                    } else {
                        UnityPlayer.UnitySendMessage("AndroidPermissionManager", "OnPermissionDenied", "");
                    }
                } else {
                    UnityPlayer.UnitySendMessage("AndroidPermissionManager", "OnPermissionDenied", "");
                }
                break;
        }
    }

    /**
     * Each call creates a new fragment and shows it through the framework fragment manager under
     * the tag "dialog".
     */
    public void showSimpleAlertDialog(String title, String message) {
        SimpleAlertDialogFragment dialog = SimpleAlertDialogFragment.newInstance(title, message);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows a resolution dialog
     * if the user can fix the problem, or logs the device as unsupported if not, and returns false
     * in both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
