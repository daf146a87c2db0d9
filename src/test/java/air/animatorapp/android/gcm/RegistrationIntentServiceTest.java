/*
 * Runs RegistrationIntentService on its own and checks that it broadcasts exactly one
 * REGISTRATION_COMPLETE whose "result" token begins with the app's gcm_sender_id followed by
 * ":GCM:".
 */
package air.animatorapp.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void startedServiceBroadcastsATokenForTheSenderId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> results = new ArrayList<>();
        // The receiver is registered before the service starts, so an early broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter(GcmPreferences.REGISTRATION_COMPLETE));

        Intent start = new Intent(app, RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        // Polls at most 100 times at 20 ms, about two seconds. Each pass idles the main looper so
        // that broadcasts posted there reach the receiver, and the loop stops at the first result.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one result is expected, so a second broadcast fails the test as well as none.
        assertEquals(1, results.size());
        // The token is the assertion message, so a failure shows what was actually broadcast.
        assertTrue(results.get(0), results.get(0).startsWith(app.getString(R.string.gcm_sender_id) + ":GCM:"));
    }
}
