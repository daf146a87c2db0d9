/*
 * Fetches a GCM token through InstanceID on the IntentService worker thread and reports it to
 * in-process listeners with a local REGISTRATION_COMPLETE broadcast. The "result" extra carries
 * either the token or "ERROR:" plus the exception message, so receivers must check that prefix to
 * tell failure from success.
 */
package air.animatorapp.android.gcm;

import air.animatorapp.android.R;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Starts the registration for GCM via IID.<br><br>
 *
 * Calls GCM service to get the registration token.<br>
 * Broadcasts registrationComplete with the token, or with an error message on failure.
 *
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "Reg.IntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
	        PreferenceManager.getDefaultSharedPreferences(this);
	    String token = null;
	    try {
		    InstanceID instanceID = InstanceID.getInstance(this);
		    // This is a blocking network call, which is acceptable here because onHandleIntent
		    // never runs on the main thread.
		    token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
	    } catch (Exception e) {
		    Log.d(TAG, "Failed to complete token refresh", e);
		    token = "ERROR:" + e.getMessage();
		    // Only the failure path touches this flag, and it clears it so the token is treated as
		    // not yet sent.
		    sharedPreferences.edit().putBoolean(GcmPreferences.SENT_TOKEN_TO_SERVER, false).apply();
	    }

	    Intent registrationComplete = new Intent(GcmPreferences.REGISTRATION_COMPLETE);
	    registrationComplete.putExtra("result", token);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
