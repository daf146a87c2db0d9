/*
 * Reads the stored mat id and posts the profile request built by
 * MatEditProfileActivity.newProfileRequest under a tag. From the answer it parses a JMatProfile
 * and packs its first name, gender and image, with the numeric mat id, into a JMatMyProfile. The
 * hub is then started with that profile. Every path ends in finish: no mat id, no connection, a
 * network error, a parse failure or a successful launch. onDestroy cancels requests under the tag
 * through VanshApp.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatMyProfile;
import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the profile hub (MatEditProfileActivity) for the member's own matrimony profile, the mat
 * id stored at signup. The profile summary the hub needs is fetched first; then this screen
 * finishes.
 */
public class MatEditProfileExActivity extends Activity {
    private static final String TAG = "MatEditProfileExActivity";

    /**
     * The same tag is used to queue the request and to cancel it in onDestroy.
     */
    private static final String request_tag_get_profile = "get_profile_ex_tag";

    private String matid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        matid = Utils.getMatId(this);
        // isEmpty treats both null and an empty string as no stored profile.
        if (TextUtils.isEmpty(matid)) {
            showToast("No matrimony profile found!\nPlease create your profile first.");
            finish();
            return;
        }
        getProfileData(matid);
    }

    @Override
    protected void onDestroy() {
        VanshApp.getInstance().cancelPendingRequests(request_tag_get_profile);
        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    final void getProfileData(final String matid) {
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease check your internet connection and try again.");
            finish();
            return;
        }

        // Both callbacks dismiss the busy indicator first, so neither the success path nor the
        // error path leaves it showing.
        showBusy(true);

        StringRequest req = MatEditProfileActivity.newProfileRequest(matid,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        showBusy(false);

                        // Only the length of the body is logged, not the profile data itself.
                        Log.d(TAG, "SUCCESS RESPONSE received, length: " + (response != null ? response.length() : 0));
                        onReceivedProfileData(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);

                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showToast("Error communicating with server!\nPlease check your internet connection.");
                        finish();
                    }
                });

        VanshApp.getInstance().addToRequestQueue(req, request_tag_get_profile, false);
    }

    /**
     * The hub takes the short profile (name, mat id, gender, photo) and fetches the full one
     * itself.
     */
    final void onReceivedProfileData(final String json) {
        JMatProfileData.JMatProfile matProfile = null;
        try {
            // A body that is not a JSON object throws here and leaves matProfile null. A null
            // returned by parseJsonObject is handled the same way, through the toast below.
            matProfile = JMatProfileData.JMatProfile.parseJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException occurred while parsing profile response in MatEditProfileExActivity: " + e.getMessage());
        }

        if (matProfile == null) {
            showToast("Error occurred in response!\nPlease make sure your are connected to internet and try again.");
        } else {
            try {
                // Integer.valueOf turns a stored "123" into 123; a stored value with non-digits
                // throws NumberFormatException, which is caught below.
                JMatMyProfile profile = new JMatMyProfile(matProfile.firstname, Integer.valueOf(matid),
                        matProfile.gender, matProfile.profileimage);

                Intent i = new Intent(this, MatEditProfileActivity.class);
                i.putExtra("profile", profile);
                startActivity(i);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Stored mat id is not a number: " + matid);
                showToast("Error occurred in response!\nPlease make sure your are connected to internet and try again.");
            }
        }
        // The screen finishes in both branches, so back from the hub returns to whatever opened
        // this screen.
        finish();
    }
}
