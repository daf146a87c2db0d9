/*
 * Shows the search criteria labels, sends them as a form POST through Volley, and opens the
 * matches screen with the raw response. On its first start it resets every label to Any and seeds
 * the activity's stored criteria through MatSearchDataListener; restarts and recreations skip that
 * so choices persist. Country, state, city, currency, complexion, education, marital status,
 * gender and matid come from the listener. Age, height, weight, income, profession and manglik
 * come from the text after the colon in each label.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * MatSearchFragment.
 *
 * This class takes the search parameters and submits them to the web
 * service to get a list of matches back.
 *
 */
public class MatSearchFragment extends Fragment {
    private static final String TAG = "MatSearchFragment";
    private static final String URL_mat_search = "https://matrimony.example/heads/matrimonysearch_new.php";
    private static final String request_tag  = "tag_request";

    /**
     * The hosting activity, cast in onAttach; every stored criterion is read and written through
     * it.
     */
    MatSearchDataListener   mListener;
    /** The criteria start at Any once; a return to this screen or a recreation keeps what the user chose. */
    boolean criteriaSet = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Use the interface.
        try {
            // A host that does not implement the interface fails here, logging and rethrowing with
            // a message naming the activity, instead of failing later at its first callback.
            mListener = (MatSearchDataListener)activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mat_search, container, false);
        ((TextView)view.findViewById(R.id.textAgeRange)).setText("Age: Any");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated screen gets its labels back here (freezesText) and its criteria from the activity.
        criteriaSet = savedInstanceState != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (criteriaSet) return;
        // Set before the work, so a later onStart, such as on returning from the matches screen,
        // leaves the user's picks alone.
        criteriaSet = true;

        // Set titles with current values.
        formatTitle(R.id.textAgeRange, R.string.label_age, "Any");
        formatTitle(R.id.textHeightRange, R.string.label_height, "Any");
        formatTitle(R.id.textWeightRange, R.string.label_weight, "Any");
        formatTitle(R.id.textComplexion, R.string.label_complexion, "Any");
        formatTitle(R.id.textLocation, R.string.label_location, "Any");
        formatTitle(R.id.textIncomeRange, R.string.label_annual_income, "Any");
        formatTitle(R.id.textEducation, R.string.label_education, "Any");
        formatTitle(R.id.textProfession, R.string.label_profession, "Any");
        formatTitle(R.id.textMaritalStatus, R.string.label_marital_status, "Any");
        formatTitle(R.id.textManglik, R.string.label_manglik, "Any");

        // The init calls must come before the selections: they replace each list with an empty
        // one, and marital status has no guard for a missing list.
        mListener.initComplexion();
        mListener.initEducation();
        mListener.initMaritalStatus();

        // Every criterion starts at Any, with currency INR and state and city empty, matching the
        // labels set above.
        mListener.onComplexionSelected("Any");
        mListener.onEducationSelected("Any");
        mListener.onMaritalStatusSelected("Any");
        mListener.onCountrySelected("Any");
        mListener.onCurrencySelected("INR");
        mListener.onStateSelected("");
        mListener.onCitySelected("");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final void formatTitle(int controlId, int titleId, String curValue) {
        // Looks the label up in the activity's view tree, so the fragment's views must be
        // attached, as they are by onStart; the title is bolded and the value follows it unstyled.
        TextView tv = (TextView)getActivity().findViewById(controlId);
        String title = getResources().getString(titleId);
        SpannableStringBuilder str = new SpannableStringBuilder(title + curValue);
        str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);
    }

    //region MESSAGES
    /**
     * Display toast message to the user.
     * @param msg - Message to display.
     */
    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show hide progress bar.
     * @param flag - show progress bar if true, hide otherwise.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }
    //endregion

    /**
     * Opens the matches screen to display the list of matches.
     *
     * @param matchesJson - String containing the json of the matches
     */
    final void onReceivedMatches(String matchesJson) {
        // The response body is passed on unparsed under the "matches" extra.
        Intent i = new Intent(getActivity(), MatMatchesActivity.class);
        i.putExtra("matches", matchesJson);
        startActivity(i);
    }

    /**
     * Submit the search for matches.
     * We go to the web service with the paramaters that the user has specified,
     * and then show the result.
     */
    public void submitSearch() {
        // First check if there is an active internet connection.
        if ( !Utils.isInternetConnected(getActivity()) ) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        // Both the success and error listeners dismiss this dialog before doing anything else.
        showBusy(true);
        // Request a string response from the provided URL.
        StringRequest req = new StringRequest(Request.Method.POST, URL_mat_search,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        if (getActivity() == null) return; // the screen was left (or rotated) meanwhile
                        onReceivedMatches(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A detached fragment skips the toast, because getActivity is null once
                        // the screen is gone.
                        showBusy(false);
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        if (getActivity() == null) return;
                        showToast("Error connecting to server!\nCheck your internet and try again.");
                    };
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the form body, so every value is read at that
                // point. Label-based values keep whatever follows the label's first colon,
                // including any leading space.
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("user_id", getUserId());
                params.put("countrycode", getCountryCode());
                params.put("state", getState());
                params.put("city", getCity());
                params.put("age", getAge());
                params.put("height", getPersonHeight());
                params.put("weight", getPersonWeight());
                params.put("complexion", getComplexion());
                params.put("annual_income", getAnnualIncome());
                params.put("income_currency", mListener.getSelectedCurrency());
                params.put("education", getEducation());
                params.put("profession", getProfession());
                params.put("marital_status", getMaritalStatus());
                // The manglik choice is sent under kuja_dosham, read from the label that
                // toggleManglik writes.
                params.put("kuja_dosham", getManglikStatus());
                params.put("gender", getGender());
                params.put("matid", getMatId());
                params.put("get", "profiles");

                Utils.dumpParams(URL_mat_search, params);

                return params;
            }
        };

        // Queued on the application's shared request queue under request_tag; the result comes
        // back through the listeners above.
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }

    //region GETTERS
    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getCountryCode() {
        return mListener.getSelectedCountryCode();
    }

    final String getState() {
        return mListener.getSelectedState();
    }

    final String getCity() {
        return mListener.getSelectedCity();
    }

    final String getAge() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textAgeRange);
        String result = tv.getText().toString();
        // Keeps the text after the first colon, so "Age: 21-30" gives " 21-30" with its leading
        // space. A label without a colon gives indexOf -1, so the whole text is returned; the
        // other label getters below behave the same way.
        return result.substring(result.indexOf(":")+1);
    }

    final String getPersonHeight() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textHeightRange);
        String result = tv.getText().toString();
        return result.substring(result.indexOf(":")+1);
    }

    final String getPersonWeight() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textWeightRange);
        String result = tv.getText().toString();
        return result.substring(result.indexOf(":")+1);
    }

    final String getComplexion() {
        return mListener.getComplexion();
    }

    final String getAnnualIncome() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textIncomeRange);
        String result = tv.getText().toString();
        return result.substring(result.indexOf(":")+1);
    }

    final String getEducation() {
        return mListener.getEducation();
    }

    final String getProfession() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textProfession);
        String result = tv.getText().toString();
        return result.substring(result.indexOf(":")+1);
    }

    final String getMaritalStatus() {
        return mListener.getMaritalStatus();
    }

    final String getManglikStatus() {
        TextView tv = (TextView)getActivity().findViewById(R.id.textManglik);
        String result = tv.getText().toString();
        return result.substring(result.indexOf(":")+1);
    }

    final String getGender() {
        // The opposite of the searching user's gender, as the activity computes it.
        return mListener.getSearchGender();
    }
    final String getMatId() {
        return mListener.getMatId();
    }

    //endregion
}
