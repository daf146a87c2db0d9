/*
 * Lists the signed-in member's organisations, fetched again on every onResume. fetchOrganisations
 * calls requestOrganisations, which posts user_id and one more field with Volley. The answer is
 * parsed by JOrgData.parseJson and handed to OrgsAdapter, whose rows show name, address and a
 * membership status. OrgSearchActivity reuses this flow by overriding getLayoutId, getRequestTag
 * and fetchOrganisations. A tapped row's JOrgItem goes to MyOrgsActivity as the myorg_item extra.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * The organisations of the signed-in member. A row opens the organisation screen; from here the
 * member can also search for an organisation to join or create one. OrgSearchActivity extends it,
 * listing the organisations its search finds the same way.
 */
public class MyOrgsListActivity extends ListActivity {
    // The class's own name, so OrgSearchActivity logs under its name.
    private final String TAG = getClass().getSimpleName();
    private static final String URL_my_orgs = "https://server.example/heads/get_myorganisations.php";
    private static final String request_tag = "myorgs_request";

    OrgsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from a method, so a subclass can supply its own; OrgSearchActivity's
        // also holds the search box it looks up after this call.
        setContentView(getLayoutId());

        mAdapter = new OrgsAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every return, so an organisation created or joined meanwhile shows up.
        fetchOrganisations();
    }

    @Override
    protected void onStop() {
        // getRequestTag rather than the field, so each screen drops only its own pending requests.
        VanshApp.getInstance().cancelPendingRequests(getRequestTag());
        super.onStop();
    }

    /** The screen's layout, holding the list and its empty text. */
    int getLayoutId() {
        return R.layout.activity_myorgs_list;
    }

    /** Tag of this screen's requests, cancelled when it stops. */
    String getRequestTag() {
        return request_tag;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows exist only once data is set, so getItem returns an item here and not null.
        JOrgItem orgItem = (JOrgItem) mAdapter.getItem(position);
        Log.d(TAG, "Item clicked: " + orgItem.organisation_name + ", ID: " + orgItem.organisation_id);

        Intent intent = new Intent(this, MyOrgsActivity.class);
        // putExtra accepts the whole JOrgItem only because it is Serializable or Parcelable.
        intent.putExtra("myorg_item", orgItem);
        startActivity(intent);
    }

    public void onClickSearchOrgs(View v) {
        startActivity(new Intent(this, OrgSearchActivity.class));
    }

    public void onClickCreateOrg(View v) {
        startActivity(new Intent(this, OrgCreateActivity.class));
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

    final String getMemberId() {
        return Utils.getMemberId(this);
    }

    final void onOrganisationsReceived(String responseJson) {
        mAdapter.setData(JOrgData.parseJson(responseJson));
    }

    /** Called from onResume; OrgSearchActivity repeats its last search instead. */
    void fetchOrganisations() {
        // The member's own list sends get=myorgs as its extra field; the search sends
        // search=<term> in its place.
        requestOrganisations(URL_my_orgs, "get", "myorgs");
    }

    /** Posts user_id and the one parameter paramName to url and lists the organisations answered. */
    final void requestOrganisations(final String url, final String paramName, final String paramValue) {
        // Without a connection only a toast shows and nothing is queued; the next onResume tries
        // again.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        // Read once when the request is built; getParams, called later by Volley, uses this copy.
        final String userId = getMemberId();
        StringRequest req = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        // The new answer replaces the adapter's data whole; after an error the old
                        // list keeps showing.
                        onOrganisationsReceived(response);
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
                params.put(paramName, paramValue);

                Utils.dumpParams(url, params);
                return params;
            }
        };

        // Queued under getRequestTag(), the tag onStop uses to drop this request.
        VanshApp.getInstance().addToRequestQueue(req, getRequestTag(), false);
    }

    /**
     * =============================================================================================
     *  ADAPTER SECTION (also used by OrgSearchActivity)
     * =============================================================================================
     */

    private static class ViewHolder {
        /**
         * Keeps a row's three TextViews, so a recycled row skips the findViewById lookups.
         */
        public TextView tvName;
        public TextView tvAddress;
        public TextView tvStatus;
    }

    static class OrgsAdapter extends BaseAdapter {
        final Context mContext;
        /**
         * Null until the first answer arrives; getCount then reports 0 and the list shows empty.
         */
        JOrgData data = null;

        OrgsAdapter(Context context) {
            mContext = context;
        }

        public void setData(JOrgData data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (data != null ? data.organisations.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return (data != null ? data.organisations.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as id, so ids do not stay with an organisation across setData.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final ViewHolder holder;

            // A null convertView means no row to reuse, so one is inflated and its holder stored
            // as its tag; a recycled row brings its holder back through getTag.
            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.item_list_org, parent, false);

                holder = new ViewHolder();
                holder.tvName = (TextView)v.findViewById(R.id.textOrgName);
                holder.tvAddress = (TextView)v.findViewById(R.id.textOrgAddress);
                holder.tvStatus = (TextView)v.findViewById(R.id.textOrgStatus);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            // getView is reached only when getCount is above 0, so data is set here.
            JOrgItem orgItem = data.organisations.get(position);
            holder.tvName.setText(orgItem.organisation_name);
            holder.tvAddress.setText(orgItem.address);
            holder.tvStatus.setText(getStatusText(orgItem));

            return v;
        }

        // join_status: 3 = accepted member, 2 = join request pending, anything else = not a member.
        final String getStatusText(JOrgItem orgItem) {
            // is_official is checked first: an official organisation with join_status 2 still
            // shows "Official", not "Join request pending".
            if (orgItem.is_official) {
                return "Official";
            } else if (orgItem.join_status == 3) {
                return "Member";
            } else if (orgItem.join_status == 2) {
                return "Join request pending";
            }
            return "Not a member";
        }
    }
}
