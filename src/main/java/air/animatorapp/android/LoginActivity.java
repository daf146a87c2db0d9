/*
 * Logs a user in with a phone number and password through a POST on the shared Volley queue. The
 * reply is then parsed into a JLoginResponse. On an "ok" result it stores the member id and the
 * logged-in flag and, if needed, sends the stored push token. It then opens either the auto-joined
 * organisation or the organisation list, returns RESULT_OK and closes. Back returns
 * RESULT_CANCELED so the caller can tell the two outcomes apart. The busy dialog is shown before
 * each request and dismissed in both its success and error callbacks.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JLoginResponse;
import air.animatorapp.android.Models.JUserInfo;
import air.animatorapp.android.Organizations.MyOrgsActivity;
import air.animatorapp.android.Organizations.MyOrgsListActivity;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String request_tag_get_userinfo = "tag_get_userinfo";
    private static final String request_tag = "login_request";
    /**
     * Login endpoint. The phone number and password are posted as form fields.
     */
    private static final String URL_login = "https://backend.example/heads/login_user.php";
    /**
     * Endpoint that receives the push token together with device details.
     */
    private static final String URL_get_userinfo = "https://backend.example/heads/get_userinfo.php";

    EditText editUsername;
    EditText editPassword;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editUsername = (EditText) findViewById(R.id.editUsername);
        editPassword = (EditText) findViewById(R.id.editPassword);

        CheckBox cbShowpw = (CheckBox) findViewById(R.id.cbShowPassword);
        cbShowpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPassword(isChecked);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Setting RESULT_CANCELED before the default back handling lets the caller tell a user who
        // backed out from one who logged in.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * HideReturnsTransformationMethod shows the typed text as plain characters, while
     * PasswordTransformationMethod masks it again.
     */
    final void showPassword(boolean show) {
        if (!show) {
            editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void showErrorDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancelable, so only the Ok button closes the dialog.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Dialog alert = builder.create();
        alert.show();
    }

    public void onClickBtnLogin(View v) {
        // Both fields are trimmed, so leading and trailing spaces are never sent, even in the
        // password.
        String username = editUsername.getText().toString().trim();
        String pw = editPassword.getText().toString().trim();

        sendLoginDetails(username, pw);
    }

    /**
     * Three outcomes: an unparseable reply gives the generic failure dialog, result "ok" logs the
     * user in, and any other result is treated as wrong credentials.
     */
    final void onLoginOk(String response) {

        JLoginResponse lr = JLoginResponse.parseJson(response);

        if(lr == null) {
            showErrorDialog("", "Login failed!\nTry again later.");
        } else if(TextUtils.equals(lr.result, "ok")) {
            int userid = lr.user_id;
            // The member id must be stored before sendTokenToServer. Its getParams reads
            // Utils.getMemberId when the request is built, and without the stored id the token
            // would go out with no user id.
            Utils.setMemberId(this, String.valueOf(userid));
            Utils.setLoginPersisted(this, true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean token_sent = prefs.getBoolean("sentTokenToServer", false);
            String token = prefs.getString("gcm_token", "");
            // The token is sent only when one is stored and sentTokenToServer is still false. That
            // flag is set only in the success callback, so a failed send is tried again at the
            // next login.
            if(!TextUtils.isEmpty(token) && !token_sent) {
                sendTokenToServer(token);
            }

            if(lr.org != null) {
                // The organisation from the reply is saved as auto-join data, the same data
                // LauncherActivity.myOrganisationsEx checks. The user is then taken straight to
                // it, with exitonback set for that screen.
                Utils.saveAutoJoinData(this, lr.org);

                Intent i = new Intent(this, MyOrgsActivity.class);
                i.putExtra("myorg_item", lr.org);
                i.putExtra("exitonback", true);
                startActivity(i);
            } else {
                startActivity(new Intent(this, MyOrgsListActivity.class));
            }

            // RESULT_OK tells the caller the login succeeded. finish() takes the login screen off
            // the back stack behind the screen just started.
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog("", "Incorrect Username and/or Password!\nTry again.");
        }
    }

    final void sendTokenToServer(final String token) {
        // With no connection, the user only gets a toast. The flag stays false, so a later login
        // will try again.
        if (!Utils.isInternetConnected(this)) {
            Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_userinfo,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                            showBusy(false);

                            // Mark this so that token does not get sent again.
                            SharedPreferences sharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

                            // The parsed user info is not kept here. The reply's effect on this
                            // screen is only the sentTokenToServer flag set above.
                            JUserInfo.parseJson(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                            showBusy(false);
                            Toast.makeText(LoginActivity.this, "Error communicating with server!\nPlease check your internet and try again.", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", Utils.getMemberId(LoginActivity.this));
                    params.put("token_id", token);
                    params.put("actual_device_id", Utils.getUniquePsuedoID());
                    params.put("version_no", "1.8.5");
                    params.put("android_version", Build.VERSION.RELEASE);
                    params.put("getdata", "true");

                    Utils.dumpParams(URL_get_userinfo, params);
                    return params;
                }
            };

            // Added with request_tag and a third argument of false, while the login request uses
            // the two-argument call.
            VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
        }
    }

    final void sendLoginDetails(final String username, final String password) {

        // With no connection, nothing is sent and the busy dialog is never shown.
        if (!Utils.isInternetConnected(LoginActivity.this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_login,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            log("SUCCESS RESPONSE: " + response);
                            showBusy(false);
                            // The busy dialog is dismissed before onLoginOk, so any error dialog
                            // or next screen does not appear under it.
                            onLoginOk(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            log("ERROR RESPONSE: " + error.getMessage());
                            showBusy(false);
                            // A network or server error gets its own dialog, separate from the
                            // wrong-credentials message shown for a non-"ok" reply.
                            showErrorDialog("Login Error", "Login failed!\nCheck your internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The username field is sent as "phonenumber".
                    params.put("phonenumber", username);
                    params.put("password", password);

                    // Keep the password out of the log.
                    Map<String, String> logParams = new HashMap<String, String>(params);
                    logParams.put("password", "***");
                    Utils.dumpParams(URL_login, logParams);
                    return params;
                }
            };

            VanshApp.getInstance().addToRequestQueue(req, request_tag);
        }
    }
}
