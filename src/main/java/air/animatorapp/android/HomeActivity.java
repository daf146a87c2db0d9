package air.animatorapp.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * "Exit on back": sends the user to the device's home screen and finishes. It has no layout.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
