/*
 * Runs the screen from which a user manages their matrimony profile, showing a name and id header
 * from the JMatMyProfile passed in the starting Intent. On start it POSTs the matid with Volley
 * when no JMatProfile is held yet, and keeps the parsed profile in matProfile. Both objects are
 * saved to and restored from the instance-state Bundle, so rotation neither loses the header nor
 * triggers a new fetch. The click handlers open sibling screens with the matid. Only the edit-info
 * screen is started for a result, and returning from it closes this screen.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatMyProfile;
import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatEditProfileActivity extends Activity {
    private static final String TAG = "MatEditProfileActivity";
    JMatProfileData.JMatProfile matProfile = null;
    JMatMyProfile profile;


    private static final String URL_get_mat_profile = "https://backend.example/heads/get_matprofile.php";
    private static final String request_tag_get_profile = "get_profile_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mat_edit_profile);

        // On a fresh start only the Intent profile is available. After recreation both objects
        // come from the saved state, so populateHeaderView and onStart's null check see restored
        // data.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            profile = intent.getParcelableExtra("profile");
        }
        else {
            profile = savedInstanceState.getParcelable("profile");
            matProfile = savedInstanceState.getParcelable("mat_profile");
        }
        populateHeaderView();
    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag_get_profile);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profile", profile);
        outState.putParcelable("mat_profile", matProfile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        profile = savedInstanceState.getParcelable("profile");
        matProfile = savedInstanceState.getParcelable("mat_profile");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (matProfile == null) {
            getProfileData(String.valueOf(profile.matid));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 101 comes only from onClickEditProfile. The result code is not checked,
            // so any return from that screen closes this one too.
            case 101:
                onBackPressed();
                break;
        }
    }

    final void populateHeaderView() {
        TextView tv = (TextView) findViewById(R.id.textHeader);
        tv.setText(profile.firstname);
        tv = (TextView) findViewById(R.id.textMatId);
        tv.setText("Mat Id: " + profile.matid);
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

    /**
     * Without a connection the method shows a toast and returns before the progress dialog
     * appears, so there is no busy state to dismiss. Otherwise the success and error callbacks
     * both dismiss the progress dialog before doing anything else.
     */
    final void getProfileData(final String matid) {
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = newProfileRequest(matid,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        showBusy(false);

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
                    }
                });

        VanshApp.getInstance().addToRequestQueue(req, request_tag_get_profile, false);
    }

    /**
     * The POST of matid to get_matprofile.php; MatEditProfileExActivity sends the same one.
     */
    static StringRequest newProfileRequest(final String matid, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Volley calls getParams when it builds the POST body, so matid is sent as a form field
        // and not in the query string.
        return new StringRequest(Request.Method.POST,
                URL_get_mat_profile,
                listener,
                errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("matid", matid);
                Utils.dumpParams(URL_get_mat_profile, params);
                return params;
            }
        };
    }

    /**
     * A JSONException leaves matProfile unchanged, null on a first load, so the next onStart
     * requests the profile again.
     */
    final void onReceivedProfileData(final String json) {
        try {
            JSONObject root = new JSONObject(json);
            matProfile = JMatProfileData.JMatProfile.parseJsonObject(root);
        } catch (JSONException e) {
            final String msg = "JSONException occurred while parsing edit profile response in MatEditProfileActivity: " + e.getMessage();
            Log.e(TAG, msg);
            showToast("Error occurred in response!\nPlease make sure your are connected to internet and try again.");
        }
    }


    public void onClickManagePics(View v) {
        Intent i = new Intent(this, MatManagePicsActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    /**
     * This passes the fetched matProfile, not the header profile. Before a fetch succeeds, the
     * extra holds null.
     */
    public void onClickEditProfile(View v) {
        Intent intent = new Intent(this, MatEditProfileInfoActivity.class);
        intent.putExtra("profile", matProfile);
        startActivityForResult(intent, 101);
    }

    /**
     * Like the other manage screens, it gets the matid as a String and show_next set to false, and
     * it is started without a result code, so returning from it leaves this screen open.
     */
    public void onClickEditPartnerPrefs(View v) {
        Intent i = new Intent(this, MatPartnerPreferencesActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageFamilyMembers(View v) {
        Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageRelatives(View v) {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageVideo(View v) {
        Intent i = new Intent(this, MatVideoActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

}
