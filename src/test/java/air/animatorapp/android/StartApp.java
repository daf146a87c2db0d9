package air.animatorapp.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stand-in backend and the app from its
 * launcher activity, runs the push registration the app starts, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() {
        final Activity root = Robolectric.setupActivity(RootActivity.class);
        StandIn.runRegistrationService();
        StandIn.idleUntil("the first screen", () -> root.findViewById(R.id.layout_action).getVisibility() == View.VISIBLE);
        System.out.println("First screen: " + root.getTitle());
        print(root.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
