/*
 * Asks the user for screen-capture permission as soon as the activity is created, then closes
 * itself. A denial shows a toast, while a grant or a different request code just finishes without
 * keeping the returned projection data.
 */
package air.animatorapp.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CaptureActivity extends Activity {

    private static final String TAG = "CaptureActivity";

    /**
     * Request code checked in onActivityResult; any other code makes the activity finish at once.
     */
    private static final int PERMISSION_CODE = 1;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("MediaProjection is NULL, seeking user permission...");
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != PERMISSION_CODE) {
            finish();
            return;
        }

        if (resultCode != RESULT_OK) {
            Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        finish();
    }

}
