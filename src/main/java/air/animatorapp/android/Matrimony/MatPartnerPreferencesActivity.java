/*
 * On first resume, POSTs for the preferences of matid and parses them into a JPartnerPrefs. If
 * nothing usable comes back it falls back to all-"Any" defaults, then renders four blocks with
 * bold labels. Each edit button starts a section editor for a result and hands it the current
 * prefs and matid. The editor's "newprefs" extra replaces the whole object and is redrawn. matid,
 * show_next and the loaded prefs are saved with the instance state, so a recreated screen redraws
 * without fetching; Next passes matid on to the family-members step.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
 * Partner preferences of one matrimony profile (extra "matid"): shows the stored preferences in
 * four sections and opens the editor of a section for a result. With extra "show_next" it is a
 * step of the post-signup chain and Next goes on to the family members.
 */
public class MatPartnerPreferencesActivity extends Activity {

    private static final String TAG = "MatPartnerPrefsActivity";

    /**
     * These are the request codes of the four section editors; onActivityResult treats a result
     * from any of them the same way.
     */
    private static final int AC_REQUEST_BASIC_PREFS = 201;
    private static final int AC_REQUEST_LOCATION_PREFS = 202;
    private static final int AC_REQUEST_PROFESSIONAL_PREFS = 203;
    private static final int AC_REQUEST_RELIGIOUS_PREFS = 204;

    private static final String URL_get_prefs = "https://server.example/heads/get_partner_preferences.php";

    private static final String request_tag = "tag_get_partner_prefs";

    /**
     * Saved in onSaveInstanceState and sent as the matid form field of the request.
     */
    String matid;
    boolean showNext = false;
    /**
     * Stays null until the first load answers; onResume and startPrefsActivity both check it to
     * decide whether to fetch.
     */
    JPartnerPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_partner_preferences);

        // Intent extras are read only on first creation; after that the saved copy wins, including
        // any preferences edited since.
        if(savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
        } else {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
            prefs = savedInstanceState.getParcelable("prefs");
        }
        // A null matid would make the request's params fail.
        if(matid == null) matid = "";

        Button btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setVisibility(showNext ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("matid", matid);
        outState.putBoolean("show_next", showNext);
        // Skipped while nothing is loaded, so a recreated screen still sees null and fetches.
        if(prefs != null) outState.putParcelable("prefs", prefs);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded once; afterwards the sections' results keep it up to date.
        if(prefs == null) fetchPrefs();
        else showPrefs();
    }

    @Override
    protected void onStop() {
        // Leaving mid-load cancels the request, so prefs stays null and the next onResume fetches
        // again.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AC_REQUEST_BASIC_PREFS || requestCode == AC_REQUEST_LOCATION_PREFS
                || requestCode == AC_REQUEST_PROFESSIONAL_PREFS || requestCode == AC_REQUEST_RELIGIOUS_PREFS) {
            // A cancelled editor, or one returning no "newprefs", leaves the shown preferences
            // unchanged.
            if(resultCode == RESULT_OK && data != null) {
                JPartnerPrefs newprefs = data.getParcelableExtra("newprefs");
                if(newprefs != null) {
                    // The editor returns a whole JPartnerPrefs, which replaces prefs outright
                    // rather than merging one section.
                    prefs = newprefs;
                    showPrefs();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickEditBasicPrefs(View v) {
        startPrefsActivity(MatBasicPrefsActivity.class, AC_REQUEST_BASIC_PREFS);
    }

    public void onClickEditLocationPrefs(View v) {
        startPrefsActivity(MatLocationPrefsActivity.class, AC_REQUEST_LOCATION_PREFS);
    }

    public void onClickEditProfessionalPrefs(View v) {
        startPrefsActivity(MatProfessionalPrefsActivity.class, AC_REQUEST_PROFESSIONAL_PREFS);
    }

    public void onClickEditReligiousPrefs(View v) {
        startPrefsActivity(MatReligiousPrefsActivity.class, AC_REQUEST_RELIGIOUS_PREFS);
    }

    public void onClickBtnNext(View v) {
        Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
        i.putExtra("matid", matid);
        // show_next is passed on so the family-members screen continues the same chain.
        i.putExtra("show_next", true);
        startActivity(i);
        // Finishing here means back from the next step skips this screen.
        finish();
    }

    /**
     * The section editors need the current preferences; until they are loaded a tap loads them.
     */
    final void startPrefsActivity(Class<?> cls, int requestCode) {
        // If the load failed or has not finished yet, the tap starts a fetch and no editor opens.
        if(prefs == null) {
            fetchPrefs();
            return;
        }
        Intent i = new Intent(this, cls);
        i.putExtra("prefs", prefs);
        i.putExtra("matid", matid);
        startActivityForResult(i, requestCode);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * A profile without stored preferences gets "Any" everywhere (no field may be null: the
     * sections send every field).
     */
    final JPartnerPrefs getDefaultPrefs() {
        // gotram, religion_id and sub_caste start empty and the currency starts as INR. The
        // arguments follow the constructor's parameter order, and since all of them are strings,
        // swapping two would still compile.
        return new JPartnerPrefs("Any", // age
                "Any",  // annual_income
                "Any",  // body_type
                "Any",  // city
                "Any",  // community
                "Any",  // complexion
                "Any",  // country
                "Any",  // education
                "",     // gotram
                "Any",  // height
                "INR",  // income_currency
                "Any",  // kuja_dosham
                "Any",  // language
                "Any",  // marital_status
                "Any",  // profession
                "Any",  // religion
                "",     // religion_id
                "Any",  // star
                "Any",  // state
                "",     // sub_caste
                "Any"); // citizenship
    }

    final void onPrefsLoaded(String response) {
        // The log below shows that null here means nothing is stored for this matid, so the
        // defaults take its place.
        prefs = JPartnerPrefs.parseJson(response);
        if(prefs == null) {
            Log.d(TAG, "No partner preferences stored for matid=" + matid + ", using defaults");
            prefs = getDefaultPrefs();
        }
        showPrefs();
    }

    final void showPrefs() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        addLine(sb, R.string.label_age, prefs.age);
        addLine(sb, R.string.label_height, prefs.height);
        addLine(sb, R.string.label_marital_status, prefs.marital_status);
        addLine(sb, R.string.label_body_type, prefs.body_type);
        addLine(sb, R.string.label_complexion, prefs.complexion);
        setText(R.id.textBasicPrefs, sb);

        sb = new SpannableStringBuilder();
        addLine(sb, R.string.label_country, prefs.country);
        addLine(sb, R.string.label_state, prefs.state);
        addLine(sb, R.string.label_city, prefs.city);
        addLine(sb, R.string.label_citizenship, prefs.citizenship);
        setText(R.id.textLocationPrefs, sb);

        sb = new SpannableStringBuilder();
        // The currency is added only to an actual amount: annual_income "10" with "INR" reads "10
        // (INR)", while "Any" stays bare.
        String income = prefs.annual_income;
        if(!TextUtils.isEmpty(prefs.income_currency) && !TextUtils.equals(income, "Any")) {
            income += " (" + prefs.income_currency + ")";
        }
        addLine(sb, R.string.label_annual_income, income);
        addLine(sb, R.string.label_education, prefs.education);
        addLine(sb, R.string.label_profession, prefs.profession);
        setText(R.id.textProfessionalPrefs, sb);

        sb = new SpannableStringBuilder();
        addLine(sb, R.string.label_religion, prefs.religion);
        addLine(sb, R.string.label_mother_tongue, prefs.language);
        addLine(sb, R.string.label_caste, prefs.community);
        addLine(sb, R.string.label_sub_caste, prefs.sub_caste);
        addLine(sb, R.string.label_star, prefs.star);
        addLine(sb, R.string.label_gothram, prefs.gotram);
        addLine(sb, R.string.label_manglik, prefs.kuja_dosham);
        setText(R.id.textReligiousPrefs, sb);
    }

    /**
     * Appends one "label value" line with the label in bold.
     */
    final void addLine(SpannableStringBuilder sb, int titleId, String value) {
        // The newline goes before every line but the first, so no block ends with a blank line.
        if(sb.length() > 0) sb.append("\n");
        String title = getResources().getString(titleId);
        int start = sb.length();
        sb.append(title);
        // The span covers just the label; with SPAN_EXCLUSIVE_EXCLUSIVE the value appended after
        // it falls outside the span and stays normal weight.
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null field prints as an empty value rather than the text "null".
        sb.append(value == null ? "" : value);
    }

    final void setText(int viewId, CharSequence text) {
        TextView tv = (TextView) findViewById(viewId);
        tv.setText(text);
    }

    final void fetchPrefs() {
        // When offline only a toast is shown and prefs stays null, so the next resume or edit tap
        // tries again.
        if(!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_prefs,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onPrefsLoaded(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("matid", matid);
                    params.put("get", "partnerprefs");
                    Utils.dumpParams(URL_get_prefs, params);
                    return params;
                }
            };
            // The request is queued under request_tag so that onStop can cancel it.
            VanshApp.getInstance().addToRequestQueue(req, request_tag);
        }
    }
}
