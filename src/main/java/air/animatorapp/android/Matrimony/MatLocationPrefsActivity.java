/*
 * Hosts the location part of partner-preference editing. It receives prefs and matid from the
 * launching intent, fetches an address list from the server, and serves that data and other search
 * values to its fragments through MatSearchDataListener. Country, state, city and citizenship
 * pickers are added as fragments over location_prefs_container with back-stack entries. Backing
 * out pops them and re-runs checkSelectedCountry, so the state and city rows follow the chosen
 * country. Submit hands off to MatLocationPrefsFragment, and onPrefsSaved returns the saved
 * preferences to the caller and finishes.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatLocationPrefsActivity extends FragmentActivity implements MatSearchDataListener {
    private static final String TAG = "MatLocationPrefsActivity";

    private static final String URL_get_addresses = "https://api.matrimony.example/heads/get_addressjson.php";
    private static final String request_tag_addresses = "addresses_request_tag";

    RequestQueue requestQ;
    /**
     * Null until an address response has been parsed. onResume treats null as the signal to fetch,
     * so a fetch skipped for lack of connection is tried again on the next resume.
     */
    JAddresses jad = null;

    String matid;
    JPartnerPrefs prefs;
    private List<String> mEducationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_location_prefs);
        // A fresh launch reads from the intent, while a recreation reads the same two keys from
        // saved state.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            prefs = i.getParcelableExtra("prefs");
            matid = i.getStringExtra("matid");
        } else {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jad == null) fetchAddresses();
        // The visibility check runs on every resume, apart from the fetch, because it only reads
        // the current label text.
        checkSelectedCountry();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when prefs is null, so a recreated activity then starts with null prefs
        // and matid.
        if (prefs != null) {
            outState.putParcelable("prefs", prefs);
            outState.putString("matid", matid);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only fills in what onCreate left null.
        if (prefs == null) {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // This is the platform FragmentManager, the same one the onClick methods add pickers to.
        // With no picker open, back closes the activity itself.
        if (mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mgr.popBackStack();
            // Pickers write their label before calling back, so this check sees the newly chosen
            // value.
            checkSelectedCountry();
        }
    }

    final void checkSelectedCountry() {
        TextView tvCountry = (TextView) findViewById(R.id.textCountry);
        String country = tvCountry.getText().toString();
        // Keeps the text after the first colon, so "Country:India" gives "India". With no colon,
        // indexOf returns -1 and the whole text is kept.
        country = country.substring(country.indexOf(":") + 1);
        TextView tvState = (TextView) findViewById(R.id.textState);
        String state = tvState.getText().toString();
        state = state.substring(state.indexOf(":") + 1);
        TextView tvCity = (TextView) findViewById(R.id.textCity);
        // The state row shows only for a country containing "India". The city row also needs the
        // state to differ from exactly "Any", so "State: Any" yields " Any", which is not equal,
        // and the city row shows.
        if (country.contains("India")) {
            tvState.setVisibility(View.VISIBLE);
            if (TextUtils.equals(state, "Any"))
                tvCity.setVisibility(View.GONE);
            else
                tvCity.setVisibility(View.VISIBLE);
        } else {
            tvState.setVisibility(View.GONE);
            tvCity.setVisibility(View.GONE);
        }
    }

    public void onClickCountry(View v) {
        FragmentManager fm = getFragmentManager();
        // One fragment class serves both country and citizenship; createInstance receives the
        // label id it should write to and the title string.
        MatCountryRangeFragment fragment = MatCountryRangeFragment.createInstance(R.id.textCountry, R.string.label_country);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // add rather than replace keeps the main form underneath, and addToBackStack gives
        // onBackPressed an entry to pop.
        transaction.add(R.id.location_prefs_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickState(View v) {
        FragmentManager fm = getFragmentManager();
        MatStateRangeFragment fragment = new MatStateRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.location_prefs_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickCity(View v) {
        FragmentManager fm = getFragmentManager();
        MatCityRangeFragment fragment = new MatCityRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.location_prefs_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickCitizenship(View v) {
        FragmentManager fm = getFragmentManager();
        MatCountryRangeFragment fragment = MatCountryRangeFragment.createInstance(R.id.textCitizenship, R.string.label_citizenship);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.location_prefs_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickSubmit(View v) {
        // Looks up the form fragment declared in the layout under location_prefs_fragment; the
        // save itself is done by that fragment.
        MatLocationPrefsFragment fragment = (MatLocationPrefsFragment) getFragmentManager().findFragmentById(R.id.location_prefs_fragment);
        fragment.savePrefs();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        requestQ = VanshApp.getInstance().getRequestQueue();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            // Each showBusy(true) in fetchAddresses is matched by showBusy(false) in both the
            // response and the error listener.
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void checkInternet() {
        if (!Utils.isInternetConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            // Because the dialog is not cancelable, only the Ok button closes the warning.
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    final void onAddressLoaded(String json) {
        jad = JAddresses.parseJson(json);
    }

    final void fetchAddresses() {
        // When offline, it shows the warning and returns before the busy indicator appears,
        // leaving jad null for the next onResume.
        if (!Utils.isInternetConnected(this)) {
            checkInternet();
            return;
        }

        showBusy(true);

        // The queue is taken lazily from the application-wide VanshApp instance and kept for later
        // fetches.
        if (requestQ == null)
            setupRequestQueue();

        StringRequest request = new StringRequest(Request.Method.POST, URL_get_addresses, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                onAddressLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                showToast("Error connecting to server!\nPlease check your internet connection and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The POST body carries only get=address.
                params.put("get", "address");
                Utils.dumpParams(URL_get_addresses, params);
                return params;
            }

        };

        // The tag marks this request in the shared queue. The retry policy starts at 10 s and
        // allows up to 3 retries, and a backoff of 2.0 adds twice the current timeout on each
        // retry: 10 s, 30 s, 90 s, 270 s.
        request.setTag(request_tag_addresses);
        // Increase timeout of request
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                2.0f));
        requestQ.add(request);
    }

    @Override
    public void onCurrencySelected(String currency) {

    }

    @Override
    public String getSelectedCurrency() {
        return "";
    }

    @Override
    public void initEducation() {
        // initEducation must run before onEducationSelected, since selections are dropped while
        // the list is null. The list keeps duplicates in insertion order.
        mEducationList = new ArrayList<>();
    }

    @Override
    public void onEducationSelected(String education) {
        if (mEducationList != null)
            mEducationList.add(education);
    }

    @Override
    public void onCountrySelected(String countryCode) {

    }

    @Override
    public String getSelectedCountryCode() {
        return "";
    }

    @Override
    public void onStateSelected(String state) {

    }

    @Override
    public String getSelectedState() {
        return "";
    }

    @Override
    public void onCitySelected(String city) {

    }

    @Override
    public String getSelectedCity() {
        return "";
    }

    @Override
    public String getEducation() {
        return "";
    }

    @Override
    public void initBodyType() {

    }

    @Override
    public void onBodytypeSelected(String bodytype) {

    }

    @Override
    public String getBodyType() {
        return "";
    }

    @Override
    public void initComplexion() {

    }

    @Override
    public void onComplexionSelected(String complexion) {

    }

    @Override
    public String getComplexion() {
        return "";
    }

    @Override
    public void initMaritalStatus() {

    }

    @Override
    public void onMaritalStatusSelected(String status) {

    }

    @Override
    public String getMaritalStatus() {
        return "";
    }

    @Override
    public String getSearchGender() {
        // This host always reports "F" as the searched gender.
        return "F";
    }

    @Override
    public String getMatId() {
        return matid;
    }

    @Override
    public void onPrefsSaved(JPartnerPrefs preferences) {
        Intent data = new Intent();
        // The saved preferences go back under the "newprefs" extra with RESULT_OK.
        data.putExtra("newprefs", preferences);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public JPartnerPrefs getPartnerPrefs() {
        return prefs;
    }

    @Override
    public JReligionData getReligionData() {
        return null;
    }

    @Override
    public JLanguageData getLanguageData() {
        return null;
    }

    @Override
    public JAddresses getAddresses() {
        // Returns null until an address response has arrived and been parsed.
        return jad;
    }
}
