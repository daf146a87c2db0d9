/*
 * Checks the first screen of RootActivity: the action layout stays hidden until the
 * push-registration service the activity started has run and the main looper has processed what
 * follows, then the signup and login buttons show and the registration progress bar is gone.
 */
package air.animatorapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void loggedOutUserSeesSignupAndLoginOnceTheTokenArrives() {
        final RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // Straight after setup the service has only been recorded as started, not run, so the
        // buttons must still be hidden.
        assertEquals(View.GONE, root.findViewById(R.id.layout_action).getVisibility());

        StandIn.runRegistrationService();
        // The answers arrive asynchronously, so idleUntil keeps running the main looper until the
        // layout shows, failing after ten seconds.
        StandIn.idleUntil("the action buttons", () -> root.findViewById(R.id.layout_action).getVisibility() == View.VISIBLE);

        assertTrue(((Button) root.findViewById(R.id.btnSignup)).isShown());
        assertTrue(((Button) root.findViewById(R.id.btnLogin)).isShown());
        assertEquals(View.GONE, root.findViewById(R.id.registrationProgressBar).getVisibility());
    }
}
