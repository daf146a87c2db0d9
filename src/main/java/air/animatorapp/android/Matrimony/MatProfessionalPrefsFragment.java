/*
 * Shows the current education, profession and income preferences as lines with bold labels, and
 * posts the edited preferences to the server. It takes prefs from the host MatSearchDataListener
 * in onActivityCreated. On its first onStart it fills the labelled lines and seeds the host's
 * education list. savePrefs copies prefs into newprefs and queues a Volley POST whose parameters
 * come partly from prefs and partly from the screen and the host. The parameter getters also write
 * their values into newprefs, which the success callback hands to the host. onStop cancels a
 * pending save and hides its progress dialog.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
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

public class MatProfessionalPrefsFragment extends Fragment {
    /**
     * Host activity, set in onAttach; attaching to an activity that doesn't implement the
     * interface throws ClassCastException.
     */
    MatSearchDataListener mListener;
    /**
     * Preferences supplied by the host and only read here; newprefs is the copy that receives the
     * edited values and is returned on success.
     */
    JPartnerPrefs prefs = null;
    JPartnerPrefs newprefs = null;
    /** The stored prefs are shown once; a later start (a return to the screen) keeps the user's picks. */
    boolean prefsShown = false;
    
    private static final String TAG = "MatProfessionalPrefsFragment";
    private static final String URL_save_prefs = "https://server.example/heads/add_partner_preferences.php";
    /**
     * The same tag is used to queue the save and to cancel it in onStop.
     */
    private static final String request_tag = "tag_request";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        }
        catch(ClassCastException e) {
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
        return inflater.inflate(R.layout.fragment_mat_professional_prefs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // prefs is read here, after the host's onCreate has set it; onStart and savePrefs both
        // dereference it.
        prefs = mListener.getPartnerPrefs();
    }

    // initialize fragment title and data
    @Override
    public void onStart() {
        super.onStart();
        if (prefsShown) return;
        prefsShown = true;
        // Each line holds a label followed by its value; getAnnualIncome and getProfession later
        // parse the value back out of the text.
        formatTitle(R.id.textEducation, R.string.label_education, prefs.education);
        formatTitle(R.id.textProfession, R.string.label_profession, prefs.profession);
        formatTitle(R.id.textIncomeRange, R.string.label_annual_income, prefs.annual_income);

        // The host's education list starts as the stored education, so saving without opening the
        // picker keeps it.
        mListener.initEducation();
        mListener.onEducationSelected(prefs.education);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStop() {
        // Drops any save still queued under request_tag, so its callbacks don't run once the
        // fragment has stopped; its busy indicator is dismissed here instead.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        if (busy) showBusy(false);
        super.onStop();
    }

    /**
     * Finds the view through the activity rather than this fragment's root, then bolds only the
     * label span; a 10-character title makes characters 0 to 9 bold.
     */
    final void formatTitle(int controlId, int titleId, String curValue) {
        TextView tv = (TextView) getActivity().findViewById(controlId);
        String title = getResources().getString(titleId);
        SpannableStringBuilder str = new SpannableStringBuilder(title + curValue);
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records whether this fragment is showing the progress dialog, so onStop dismisses it only
     * when it is showing.
     */
    private boolean busy = false;

    final void showBusy(boolean flag) {
        busy = flag;
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * The response body isn't inspected; any success reply counts as saved.
     */
    final void onPrefsSaved(String response) {
        mListener.onPrefsSaved(newprefs);
    }

    public void savePrefs() {
        // With no connection nothing is sent and newprefs is left as it was.
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }
        else {
            // copy the current prefs through a parcel
            Parcel parcel = Parcel.obtain();
            prefs.writeToParcel(parcel, 0);
            // Rewinds to the start of the parcel so createFromParcel reads what writeToParcel just
            // wrote, giving a separate object that can change without touching prefs.
            parcel.setDataPosition(0);
            newprefs = JPartnerPrefs.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            // Shown before queueing; both callbacks hide it again.
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_save_prefs,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onPrefsSaved(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the host isn't told; newprefs may already hold edited
                            // fields, and submitting again rebuilds it from prefs.
                            showBusy(false);
                            Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server!\nCheck your internet and try again.");
                        }
                    }
                    ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it sends the request, after newprefs has been
                    // created. Income, currency, education and profession come from the screen,
                    // not from prefs.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("matid", getMatId());
                    params.put("age", prefs.age);
                    params.put("height", prefs.height);
                    params.put("body_type", prefs.body_type);
                    params.put("complexion", prefs.complexion);
                    params.put("annual_income", getAnnualIncome());
                    params.put("income_currency", getCurrency());
                    params.put("education", getEducation());
                    params.put("profession", getProfession());
                    params.put("marital_status", prefs.marital_status);
                    params.put("kuja_dosham", prefs.kuja_dosham);
                    params.put("country", prefs.country);
                    params.put("state", prefs.state);
                    params.put("city", prefs.city);
                    params.put("religion", prefs.religion);
                    params.put("language", prefs.language);
                    params.put("community", prefs.community);
                    params.put("sub_caste", prefs.sub_caste);
                    params.put("star", prefs.star);
                    params.put("gotram", prefs.gotram);
                    params.put("religion_id", prefs.religion_id);
                    Utils.dumpParams(URL_save_prefs, params);
                    return params;
                }
            };
            // Queued under request_tag so onStop can cancel it.
            VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
        }
    }
    
    /**
     * Keeps the text after the first ":" in the income line, so "Income:5-10" gives "5-10". With
     * no colon, indexOf returns -1 and the whole text is kept. It writes into newprefs, so it runs
     * only after savePrefs has created that copy.
     */
    final String getAnnualIncome() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textIncomeRange);
        String result = tv.getText().toString();
        result = result.substring(result.indexOf(":") + 1);
        newprefs.annual_income = result;
        return result;
    }

    /**
     * The currency picked in the income picker, or the stored one when none was picked.
     */
    final String getCurrency() {
        String currency = mListener.getSelectedCurrency();
        // Example: if no currency was picked ("") and the stored value is "INR", both newprefs and
        // the parameter get "INR".
        newprefs.income_currency = TextUtils.isEmpty(currency) ? prefs.income_currency : currency;
        return newprefs.income_currency;
    }

    final String getEducation() {
        // The host's comma-joined list, which starts with the stored education seeded in onStart.
        newprefs.education = mListener.getEducation();
        return newprefs.education;
    }

    /**
     * Same colon parsing as getAnnualIncome, applied to the profession line.
     */
    final String getProfession() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textProfession);
        String result = tv.getText().toString();
        result = result.substring(result.indexOf(":") + 1);
        newprefs.profession = result;
        return result;
    }

    final String getMatId() {
        return mListener.getMatId();
    }
}
