/*
 * Acts as the launch screen: it waits for a push registration token, stores it, and then either
 * shows sign-up and login buttons or moves a logged-in user into the organization screens. A local
 * receiver for "registrationComplete" is registered only between onResume and onPause.
 * RegistrationIntentService is started only when Play Services is available. Each token received
 * goes to onTokenReceived, which may first POST the token to the server and then call itself again
 * once the "sentTokenToServer" preference is true. The token field and the "gcm_token" and
 * "sentTokenToServer" preferences carry the state between these steps.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JUserInfo;
import air.animatorapp.android.Organizations.MyOrgsExActivity;
import air.animatorapp.android.Organizations.MyOrgsListActivity;
import air.animatorapp.android.gcm.RegistrationIntentService;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

public class RootActivity extends Activity
{
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String URL_get_userinfo = "https://service.example/heads/get_userinfo.php";
    private static final String request_tag = "tag_get_userinfo";
    private static final String TAG = "RootActivity";

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ProgressBar mRegistrationProgressBar;
    private ViewGroup mActionLayout;
    /**
     * Empty until the registration broadcast delivers a token; sendTokenToServer receives it as an
     * argument.
     */
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_root);
        VanshApp.getInstance().setCurrentActivity(TAG);

        mActionLayout = (ViewGroup)findViewById(R.id.layout_action);
        // Stays hidden until onTokenReceived finds the user is not logged in.
        mActionLayout.setVisibility(View.GONE);

        mRegistrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);

        mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String result = intent.getStringExtra("result");
                if(!TextUtils.isEmpty(result))
                {
                    Log.d(TAG, "RegistrationBroadcast.onReceive->result: " + result );
                    token = result;

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putString("gcm_token", token);
                    // Values put on an uncommitted editor are not visible through sp, so the
                    // comparison below reads the previously stored token. This means the sent flag
                    // is reset to false only when the token has changed.
                    spe.putBoolean("sentTokenToServer", false);
                    // A new token has not been sent to the server yet.
                    if (!TextUtils.equals(token, sp.getString("gcm_token", "")))
                        spe.commit();
                    // Stores the token in every case, so an unchanged token keeps its existing
                    // sentTokenToServer flag.
                    sp.edit().putString("gcm_token", token).commit();

                    onTokenReceived();
                }
            }
        };

        // On failure no service starts and no token arrives, so the progress bar keeps showing
        // unless checkPlayServices has already finished the activity.
        if (checkPlayServices())
        {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Broadcasts sent while the activity is paused are not delivered to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    final void startSignup()
    {
        // This activity is not finished, so back returns here; startLogin finishes it.
        Intent ISIGNUP = new Intent(this, MainExActivity.class);
        startActivity(ISIGNUP);
    }

    final void startLogin()
    {
        Intent ILOGIN = new Intent(this, LoginActivity.class);
        startActivity(ILOGIN);
        finish();
    }

    /**
     * Check the device to make sure Google Play Services is available. If
     * it isn't and the error is user-resolvable, show the resolution dialog;
     * otherwise finish the activity.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if(apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
                finish();
            }

            // Both failure branches report false, so the caller skips registration whether or not
            // a dialog was shown.
            return false;
        }
        return true;
    }

    final void onTokenReceived()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sentToServer = sp.getBoolean("sentTokenToServer", false);

        mRegistrationProgressBar.setVisibility(View.GONE);

        if(Utils.isLoggedIn(this))
        {
            // With an unsent token and a stored member id, the server call comes first. Its
            // success handler sets the flag and calls this method again, which then takes the else
            // branch. A logged-in user with no member id goes straight to the else branch.
            if( !sentToServer && !TextUtils.isEmpty(Utils.getMemberId(this)) )
                sendTokenToServer(token);
            else
            {
                Intent i = new Intent(this, MyOrgsListActivity.class);
                // The default target is the organization list. When stored auto-joined data yields
                // a non-null item, MyOrgsExActivity opens that organization instead.
                if( Utils.isAutoJoinedDataExists(this) )
                {
                    JOrgItem oi =Utils.getAutoJoinedOrgItem(this);
                    if( oi != null )
                    {
                        i =  new Intent(this, MyOrgsExActivity.class);
                        i.putExtra("myorg_item",oi);
                        i.putExtra("exitonback", true);
                    }
                }

                startActivity(i);
                // Finishing keeps back navigation from returning to this launch screen.
                finish();
            }
        }
        else
        {
            Button btnSignup = (Button) findViewById(R.id.btnSignup);
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            btnSignup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startSignup();
                }
            });
            btnLogin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startLogin();
                }
            });
            mActionLayout.setVisibility(View.VISIBLE);
        }
    }

    final void sendTokenToServer(final String token)
    {
        // With no connection nothing is sent and the flag stays false, so a later launch tries
        // again.
        if( !Utils.isInternetConnected(this) )
        {
            Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            mRegistrationProgressBar.setVisibility(View.VISIBLE);

            StringRequest sr = new StringRequest(Request.Method.POST, URL_get_userinfo,
                                                        new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d(TAG, "SUCCESS.RESPONSE: " + response);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
                                    // apply updates the in-memory preferences at once, so the
                                    // onTokenReceived call below reads true and navigates instead
                                    // of sending again.
                                    sp.edit().putBoolean("sentTokenToServer", true).apply();
                    JUserInfo.parseJson(response);
                    onTokenReceived();
                }
            }
                    ,
                                                                new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    mRegistrationProgressBar.setVisibility(View.GONE);
                    Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                    Toast.makeText(RootActivity.this, "Error communicating with server!\nPlease check your internet and try again.", Toast.LENGTH_SHORT).show();
                    // A failed request closes the screen without marking the token as sent.
                    finish();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    // Volley calls this when it builds the POST body. Here token is the method
                    // argument, and version_no is a fixed string.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", Utils.getMemberId(RootActivity.this));
                    params.put("token_id", token);
                    params.put("actual_device_id", Utils.getUniquePsuedoID());
                    params.put("version_no", "1.8.5");
                    params.put("android_version", Build.VERSION.RELEASE);
                    params.put("getdata", "true");

                    Utils.dumpParams(URL_get_userinfo, params);

                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(sr, request_tag, false);
        }
    }
}
