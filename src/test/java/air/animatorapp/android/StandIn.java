package air.animatorapp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import air.animatorapp.android.gcm.RegistrationIntentService;

import server.StandInServer;

/**
 * Test rule: a fresh stand-in backend on the port of the app's server_url setting for each test,
 * and the waits a test needs while Volley's answers reach the paused main looper.
 */
public class StandIn extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        // A fresh process has a fresh LocalBroadcastManager; the test JVM keeps the singleton, with the receivers and
        // the application context of earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        server = new StandInServer().start(Uri.parse(url).getPort());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the push-registration service that the app started, as the device runs a started service. */
    public static void runRegistrationService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null || !RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("the registration service was not started: " + started);
        }
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
    }

    /** Types into a text field of the activity. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view of the activity through its real listener. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
        }
    }
}
