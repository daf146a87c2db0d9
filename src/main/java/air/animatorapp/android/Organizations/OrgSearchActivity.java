package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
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
 * Search organisations by name, place or organisation id. A row opens the organisation screen,
 * which offers a non-member to send a join request.
 */
public class OrgSearchActivity extends ListActivity {
    private static final String TAG = "OrgSearchActivity";
    private static final String URL_search_orgs = "http://server.example/heads/search_organisations.php";
    private static final String request_tag = "search_orgs_request";

    MyOrgsListActivity.OrgsAdapter mAdapter;
    EditText editSearch;

    // The text of the last search sent; null until the user searches.
    String mSearchTerm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_search);

        if (savedInstanceState != null) {
            mSearchTerm = savedInstanceState.getString("search_term");
        }

        editSearch = (EditText) findViewById(R.id.editSearch);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onClickSearch(v);
                    return true;
                }
                return false;
            }
        });

        mAdapter = new MyOrgsListActivity.OrgsAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the last search on return, so a join request sent meanwhile shows in its row.
        if (mSearchTerm != null) {
            searchOrganisations(mSearchTerm);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mSearchTerm != null)
            outState.putString("search_term", mSearchTerm);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        JOrgItem orgItem = (JOrgItem) mAdapter.getItem(position);
        Log.d(TAG, "Item clicked: " + orgItem.organisation_name + ", ID: " + orgItem.organisation_id);

        Intent intent = new Intent(this, MyOrgsActivity.class);
        intent.putExtra("myorg_item", orgItem);
        startActivity(intent);
    }

    public void onClickSearch(View v) {
        String term = editSearch.getText().toString().trim();
        if (TextUtils.isEmpty(term)) {
            showToast("Please type a name, place or organisation id!");
            return;
        }
        mSearchTerm = term;
        searchOrganisations(term);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final String getUserId_2() {
        return Utils.getMemberId(this);
    }

    final void onResultsReceived(String responseJson) {
        mAdapter.setData(JOrgData.parseJson(responseJson));
    }

    final void searchOrganisations(final String term) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        final String userId = getUserId_2();
        StringRequest req = new StringRequest(Request.Method.POST,
                URL_search_orgs,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        onResultsReceived(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server!\nCheck your internet connection and try again.");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("user_id", userId);
                params.put("search", term);

                Utils.dumpParams(URL_search_orgs, params);
                return params;
            }
        };

        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }
}
