/*
 * Shows a titleless dialog with an Any box and a multi-choice list of castes that is loaded from a
 * web service after the host activity is created. The POST request sends a religion id taken from
 * the host's religion label. The reply is parsed by JCasteData, and its community names fill an
 * ArrayAdapter. On OK, the ticked names, or Any, are written into the host's community label with
 * the title in bold. Unlike the body type picker, OK reports nothing through the listener; the
 * listener is used here only to look up religion ids. Both buttons close the dialog through the
 * host's back handling.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JCasteData;
import air.animatorapp.android.Models.JCommonData;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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

public class MatCasteRangeFragment extends DialogFragment {
    private static final String TAG = MatCasteRangeFragment.class.getSimpleName();
    private static final String request_tag_caste = "caste_request_tag";
    /**
     * Endpoint that fetchCasteData posts to.
     */
    private static final String URL_get_communities = "https://api.example/heads/get_communityjson.php";

    CheckBox cbAny;
    ListView mListView;
    /**
     * Null until the first successful response arrives; getCasteList reads its communities.
     */
    JCasteData cd;
    ArrayAdapter<String> mAdapter;
    MatSearchDataListener mListener;
    /**
     * Replaced by fetchSelections whenever at least one item is ticked, then read by the OK
     * handler.
     */
    List<String> names;
    RequestQueue requestQ;

    public MatCasteRangeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_caste_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (ListView) v.findViewById(R.id.listView1
                );
        cbAny.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing the choices means that re-ticking Any drops earlier ticks, so a
                    // later untick starts with an empty selection.
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
        cbAny.setChecked(true);
        mListView.setVisibility(View.GONE);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        return v;
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) getActivity().findViewById(R.id.textCommunityRange);

            String title = getResources().getString(R.string.label_caste);
            String range = title;
            if (cbAny.isChecked()) {
                range += ("Any");
            } else {
                // fetchSelections fills names as a side effect; a positive count means names has
                // just been rebuilt.
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // With the second and fourth list items ticked, names holds those two in list
                    // order, and range becomes the title plus the two names joined by a comma.
                    for (int i = 0; i < names.size(); i++) {
                        if (addcomma) range += ",";
                        range += names.get(i);
                        addcomma = true;
                    }
                } else {
                    // An empty selection falls back to Any, just as in the checked branch.
                    range += ("Any");
                }
            }

            SpannableStringBuilder str = new SpannableStringBuilder(range);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Multiple choice is set before the data arrives, so the checked-item layout can toggle
        // each row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The request is started each time the host activity is created.
        fetchCasteData();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    final int fetchSelections() {
        // The checked positions array can also hold entries whose value is false, which is why the
        // loop below tests valueAt.
        int selcount = mListView.getCheckedItemCount();
        if (selcount > 0) {
            SparseBooleanArray positions = mListView.getCheckedItemPositions();
            if (positions != null) {
                names = new ArrayList<String>();
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.valueAt(i)) {
                        // keyAt gives the list position, which is also the adapter index because
                        // the adapter is the list's only data source.
                        names.add(mAdapter.getItem(positions.keyAt(i)));
                    }
                }
            }
        }
        return selcount;
    }

    final void finishMe() {
        getActivity().onBackPressed();
    }

    /**
     * Reads the religion name from the host label; "Any" is passed through unchanged, and any
     * other name is mapped to an id through the host's JReligionData.
     */
    final String getReligionId() {
        JReligionData rd = mListener.getReligionData();
        String religion = getReligion();
        String relid = religion;
        if (!TextUtils.equals(religion,"Any")) {
            relid = rd.getReligionId(religion);
        }
        return relid;
    }

    final String getReligion() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textReligion);
        String result = tv.getText().toString();
        // Keeps the text after the first colon; with no colon, indexOf gives -1, so substring(0)
        // returns the whole text.
        result = result.substring(result.indexOf(":") + 1);
        return result;
    }

    /**
     * Only warns the user; fetchCasteData still queues the request after this returns.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        // Uses the application-wide Volley queue instead of creating a new one.
        this.requestQ = VanshApp.getInstance().getRequestQueue();
    }

    final void showBusy(boolean flag) {
        // Each fetch shows this once, and each response path (success, error, or detached)
        // dismisses it.
        if (flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    final List<String> getCasteList() {
        List<String> ll = new ArrayList<String>();
        for (JCommonData l : cd.communities) {
            ll.add(l.name);
        }
        return ll;
    }

    public void fetchCasteData() {
        showBusy(true);
        // The queue is fetched lazily on the first load and reused for later loads.
        if (requestQ == null) {
            setupRequestQueue();
        }
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_communities, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The picker may be closed before the answer comes: nothing is left to fill.
                if (getActivity() == null) { showBusy(false); return; }
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                cd = JCasteData.parseJson(response);
                // Each response builds a fresh adapter and replaces the previous one, so ticks
                // from an earlier list do not carry over.
                mAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_checked,
                        getCasteList());
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                showBusy(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the success path: the busy indicator is still dismissed even when
                // the fragment is detached.
                if (getActivity() == null) { showBusy(false); return; }
                Log.e(TAG, "ERROR-RESPONSE: " + error.getMessage());
                showToast("Error getting community data!");
                showBusy(false);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String rel = getReligionId();
                params.put("religion_id", rel);
                params.put("get", "communities_pp");
                Utils.dumpParams(URL_get_communities, params);
                return params;
            }
        };

        checkInternet();
        // The tag lets pending requests be cancelled as a group with cancelAll(request_tag_caste).
        req.setTag(request_tag_caste);
        // Volley starts with a 10000 ms timeout, allows 3 retries, and grows the timeout by
        // current times 2 on each retry: 10000, 30000, 90000, then 270000 ms, for at most four
        // attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(10000,3,2f));
        this.requestQ.add(req);
    }
}
