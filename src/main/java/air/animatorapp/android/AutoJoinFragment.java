/*
 * Lets a newly added person join an organization by numeric code, or skip that step. Join Now
 * checks the code, then posts it with the stored member id and parses the JSON "result" array. A
 * leading "FAILED" string shows the next element in an error dialog. Otherwise the first element
 * becomes a JOrgItem that is handed to the host activity, which ends the flow. Skip goes straight
 * to the host's onSkipJoin. The host must be AddIndividualActivity, because getParentActivity
 * casts to it.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoJoinFragment extends Fragment {

    private static final String TAG = AutoJoinFragment.class.getSimpleName();
    private static final String request_tag = "autojoin_request";
    private static final String URL_autojoin = "https://server.example/heads/autojoin_organisation.php";

    EditText editOrgCode;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_autojoin_org, container, false);
        editOrgCode = (EditText) v.findViewById(R.id.editOrgCode);
        Button btnJoinNow = (Button) v.findViewById(R.id.btnJoinNow);
        btnJoinNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickJoinNow();
            }
        });
        Button btnSkip = (Button) v.findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSkip();
            }
        });
        return v;
    }

    private AddIndividualActivity getParentActivity() {
        return (AddIndividualActivity) getActivity();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(final boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    private boolean validateCode () {
        boolean blnReturnValue = true;
        String code = editOrgCode.getText().toString().trim();
        // Accepts 4 to 6 digits after trimming. For example, "1234" passes, while "123" and
        // "12a45" fail. An empty string passes isDigitsOnly but is rejected by isEmpty.
        if (!TextUtils.isDigitsOnly(code) || TextUtils.isEmpty(code) || code.length() < 4 || code.length() > 6 ) {
            showToast("Please enter a valid organization code!");
            return false;
        }
        return blnReturnValue;
    }

    final void onClickJoinNow() {
        if (validateCode())
            joinNow();
    }

    final void onClickSkip() {
        getParentActivity().onSkipJoin();
    }

    final void showErrorDialog (String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setTitle("Error")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    final void onJoinSuccessResponse (String json) {
        try {
            JSONArray result = new JSONObject(json).getJSONArray("result");
            // When the first element is an object, optString returns its JSON text rather than
            // "FAILED", so success falls to the else branch. ["FAILED","x"] shows "x", and
            // ["FAILED"] shows "Unknown error".
            if (TextUtils.equals("FAILED", result.optString(0))) {
                String errmsg = result.optString(1);
                if (errmsg.isEmpty())
                    errmsg = "Unknown error";
                showErrorDialog(errmsg);
            } else {
                // If the first element is not an object, this throws a JSONException, which the
                // generic error dialog below handles.
                JSONObject obj = result.getJSONObject(0);
                JOrgItem orgItem = JOrgItem.parseObject(obj);
                getParentActivity().onJoinResponse(orgItem);
            }
        } catch (JSONException je) {
            log("JSONException while parsing autojoin_organisation.php response in AutoJoinFragment.java: " + je.getMessage());
            showErrorDialog("Unknown error!\n\nPlease check your internet connection and try again.");
        } catch (Exception e) {
            log("Exception while parsing autojoin_organisation.php response in AutoJoinFragment.java: " + e.getMessage());
            showErrorDialog("Unknown error!\n\nPlease check your internet connection and try again.");
        }
    }

    final void joinNow() {
        if (!Utils.isInternetConnected(getActivity()))
            showToast("No internet connection!\nPlease check your internet connection and try again.");
        else {
            showBusy(true);
            StringRequest urlRequest = new StringRequest(Request.Method.POST, URL_autojoin,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The busy indicator is dismissed first. The response is then dropped
                            // if the fragment has been detached, since getActivity would be null
                            // for the toast, the dialog and the host callbacks.
                            showBusy(false);
                            if (getActivity() == null) return;
                            log("SUCCESS.RESPONSE: " + response);
                            onJoinSuccessResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            if (getActivity() == null) return;
                            log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error communicating with server!\nCheck internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Member id from Utils storage, saved earlier by
                    // AddIndividualActivity.setPersonId.
                    params.put("user_id", getUserId());
                    // The code is read again from the field when the request builds its params,
                    // not the value validateCode checked.
                    params.put("organisation_id", getOrgCode());
                    params.put("autojoin", "yes");
                    Utils.dumpParams(URL_autojoin, params);
                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(urlRequest, request_tag);
        }
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getOrgCode() {
        return editOrgCode.getText().toString().trim();
    }
}
