/*
 * Shows the stored partner preferences as labelled rows and, on submit, posts the edited values to
 * the server and returns an updated copy to the host. The host must implement
 * MatSearchDataListener: it supplies the stored prefs and matid and keeps the body type,
 * complexion and marital status lists that the rows are edited through. onStart fills the rows and
 * seeds those lists once. savePrefs copies prefs, reads the age and height rows, and queues a
 * Volley POST whose parameter builder also writes the edited values into the copy, and on success
 * that copy goes back through the listener's onPrefsSaved.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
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

public class MatBasicPrefsFragment extends Fragment {
    private static final String TAG = "MatBasicPrefsFragment";
    MatSearchDataListener mListener;

    /**
     * prefs is the stored object from the host and is not modified here; newprefs is rebuilt from
     * it on each save and receives the edited values.
     */
    JPartnerPrefs prefs = null;
    JPartnerPrefs newprefs = null;
    /** The stored prefs are shown once; a later start (a return to the screen) keeps the user's picks. */
    boolean prefsShown = false;

    public MatBasicPrefsFragment() {
        // Required empty public constructor
    }

    /**
     * Both overloads do the same cast, so the listener is set whichever one the platform calls. A
     * host without MatSearchDataListener fails here with a logged ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String message = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, message);
            throw new ClassCastException(message);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (MatSearchDataListener) context;
        } catch (ClassCastException e) {
            String message = context.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, message);
            throw new ClassCastException(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mat_basic_prefs,container,false);
        TextView tv = (TextView) v.findViewById(R.id.textAgeRange);
        // Placeholder until onStart writes the stored age.
        tv.setText("Age: Any");

        return  v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host supplies the prefs here, before onStart uses them; a null value would fail in
        // onStart.
        prefs = mListener.getPartnerPrefs();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (prefsShown) return;
        prefsShown = true;
        // Each row becomes its bold label followed by the stored value.
        formatTitle(R.id.textAgeRange, R.string.label_age, prefs.age );
        formatTitle(R.id.textHeightRange,R.string.label_height,prefs.height);
        formatTitle(R.id.textMaritalStatus,R.string.label_marital_status,prefs.marital_status);
        formatTitle(R.id.textBodyType,R.string.label_body_type,prefs.body_type);
        formatTitle(R.id.textComplexion,R.string.label_complexion,prefs.complexion);

        // The lists are reset and then seeded with the stored values, once: a later start keeps
        // the user's picks.
        mListener.initComplexion();
        mListener.initBodyType();
        mListener.initMaritalStatus();

        // Each list starts with the single stored string, so a save without new picks sends the
        // stored value back.
        mListener.onComplexionSelected(prefs.complexion);
        mListener.onMaritalStatusSelected(prefs.marital_status);
        mListener.onBodytypeSelected(prefs.body_type);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The row is found through the activity, so the fragment's view must already be attached. A
     * null curValue shows as the label followed by "null", by Java string concatenation.
     */
    final void formatTitle( int controlId, int titleId, String curValue ) {
        TextView tv = (TextView) getActivity().findViewById(controlId);
        String title = getResources().getString(titleId);
        SpannableStringBuilder text = new SpannableStringBuilder(title + curValue);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(text);
    }

    final void showToast(String msg) {
        Toast.makeText( getActivity(), msg,
                Toast.LENGTH_SHORT).show();
    }

    final void showBusy( boolean flag ) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * The response body is only logged by the caller. The host receives newprefs as filled by
     * getParams.
     */
    final void onPrefsSaved(String response) {
        mListener.onPrefsSaved(newprefs);
    }

    private final static String URL_save_prefs = "https://api.example/heads/add_partner_preferences.php";
    private static final String request_tag = "tag_request";

    public void savePrefs() {

        // Without a connection nothing is copied or sent, and only a toast is shown.
        if ( !Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        // Create a deep copy of the prefs object;
        Parcel p = Parcel.obtain();
        // Writing and then rewinding to position 0 lets createFromParcel read the fields from the
        // start. recycle returns the Parcel to the pool once the copy exists.
        prefs.writeToParcel(p, 0);
        p.setDataPosition(0);
        newprefs = JPartnerPrefs.CREATOR.createFromParcel(p);
        p.recycle();
        // The views are read here, on the UI thread: Volley builds the params later on its own.
        final String age = getAge(), height = getPersonHeight();

        // Both the success listener and the error listener dismiss this indicator.
        showBusy(true);

        StringRequest strReq = new StringRequest(Request.Method.POST, URL_save_prefs, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                onPrefsSaved(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                if (getActivity() == null) return; // the screen was left meanwhile
                showToast("Error connecting to server!\nCheck your internet and try again.");
            }
        }) {
            // Volley calls this on its own thread when it builds the request body; age and height
            // were read from the views in savePrefs. newprefs holds all edited values only after
            // this has run. Fields from annual_income onwards are sent unchanged from prefs.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // matid comes from the host activity's intent extras or its saved state.
                params.put("matid", getMatId());
                params.put( "age", age );
                params.put( "height", height );
                // These three getters also store their joined strings into newprefs as a side
                // effect.
                params.put( "marital_status", getMaritalStatus() );
                params.put( "body_type", getBodyType() );
                params.put( "complexion", getComplexion() );
                params.put( "annual_income", prefs.annual_income);
                params.put( "income_currency", prefs.income_currency );
                params.put( "education", prefs.education );
                params.put( "profession", prefs.profession );
                params.put( "kuja_dosham", prefs.kuja_dosham );
                params.put( "country", prefs.country );
                params.put( "state",  prefs.state);
                params.put( "city", prefs.city );
                params.put( "religion", prefs.religion );
                params.put( "language", prefs.language );
                params.put( "community", prefs.community );
                params.put( "sub_caste", prefs.sub_caste );
                params.put( "star", prefs.star );
                params.put( "gotram", prefs.gotram );
                params.put( "religion_id", prefs.religion_id );
                Utils.dumpParams(URL_save_prefs,params);
                return params;
            }

        };

        // Adding request to request queue
        VanshApp.getInstance().addToRequestQueue(strReq, request_tag, false);

    }

    /**
     * Assigns the joined body types to newprefs and returns the same string. newprefs must already
     * exist, which savePrefs ensures.
     */
    final String getBodyType() {
        return newprefs.body_type = mListener.getBodyType();
    }

    /**
     * Keeps everything after the first colon of the row text, spaces included, so "Age: Any" gives
     * " Any". With no colon, indexOf returns -1 and the whole text is kept.
     */
    final String getAge() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textAgeRange);
        String result = tv.getText().toString();
        result = result.substring(result.indexOf(":")+1);
        newprefs.age = result;
        return result;
    }

    /**
     * Uses the same extraction as getAge, applied to the height row and stored into
     * newprefs.height.
     */
    final String getPersonHeight() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textHeightRange);
        String result = tv.getText().toString();
        result = result.substring(result.indexOf(":")+1);
        newprefs.height = result;
        return result;
    }

    final String getComplexion() {
        newprefs.complexion = mListener.getComplexion();
        return newprefs.complexion;
    }

    /**
     * Like getComplexion, the result is both stored in newprefs and returned for the request.
     */
    final String getMaritalStatus() {
        newprefs.marital_status = mListener.getMaritalStatus();
        return newprefs.marital_status;
    }

    final String getMatId() {
        return mListener.getMatId();
    }
}
