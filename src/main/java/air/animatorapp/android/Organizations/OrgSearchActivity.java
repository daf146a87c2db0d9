package air.animatorapp.android.Organizations;

import air.animatorapp.android.R;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Search organisations by name, place or organisation id. A row opens the organisation screen,
 * which offers a non-member to send a join request. Request, list and row click come from
 * MyOrgsListActivity.
 */
public class OrgSearchActivity extends MyOrgsListActivity {
    private static final String URL_search_orgs = "https://server.example/heads/search_organisations.php";
    private static final String request_tag = "search_orgs_request";

    EditText editSearch;

    // The text of the last search sent; null until the user searches.
    String mSearchTerm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_org_search;
    }

    @Override
    String getRequestTag() {
        return request_tag;
    }

    @Override
    void fetchOrganisations() {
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

    public void onClickSearch(View v) {
        String term = editSearch.getText().toString().trim();
        if (TextUtils.isEmpty(term)) {
            showToast("Please type a name, place or organisation id!");
            return;
        }
        mSearchTerm = term;
        searchOrganisations(term);
    }

    final void searchOrganisations(String term) {
        requestOrganisations(URL_search_orgs, "search", term);
    }
}
