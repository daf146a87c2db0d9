/*
 * Lists the requests for the organisation returned by the host's OrgDataListener and lets the user
 * accept or reject each one. onAttach stores the host as the listener and onCreate reads the
 * organisation item from it. onStart fetches when the list is empty, and swipe-to-refresh or the
 * refresh menu item fetch again; the adapter parses each response into JOrgRequestData. A row's
 * button opens a popup menu whose choice is POSTed as a status update. On success the status is
 * recorded in statusMap by request id, and rows with a recorded status show it on a disabled
 * button.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JOrgRequest;
import air.animatorapp.android.Models.JOrgRequestData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MyOrgRequestsFragment extends ListFragment {

    private static final String TAG = "MyOrgRequestsFragment";
    private static final String URL_get_requests = "https://api.orgs.example/heads/get_requests.php";
    private static final String URL_update_request_status = "https://api.orgs.example/heads/update_request.php";
    private static final String request_tag = "get_request_request";
    /**
     * Holds the same string as request_tag, so cancelling by either tag cancels fetches and status
     * updates alike.
     */
    private static final String update_request_tag = "get_request_request";

    RequestsAdapter mAdapter;
    /**
     * Maps request id to the status string sent ("accept" or "reject"). It is only recreated in
     * onStart when the list is empty, so statuses survive swipe and menu refreshes.
     */
    Map<Integer, String> statusMap;
    OrgDataListener mListener;
    SwipeRefreshLayout mSwipeRefresh;
    JOrgItem mOrgItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on onAttach having set mListener, because attach always comes before create in
        // the fragment lifecycle.
        mOrgItem = mListener.getMyOrgItem();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement OrgDataListener fails at attach time instead of later
        // when getMyOrgItem is needed.
        try {
            mListener = (OrgDataListener)activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement OrgFragmentMembersListner!";
            Log.e(TAG, msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is cast to Activity first, so a non-Activity context also ends in the
            // rethrown ClassCastException.
            mListener = (OrgDataListener)(Activity)context;
        } catch (ClassCastException e) {
            String msg = context.toString() + " must implement OrgFragmentMembersListner!";
            Log.e(TAG, msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_org_requests, container, false);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh3);
        mSwipeRefresh.setColorSchemeColors(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe layout shows its own spinner; dataLoaded, the error listener or the
                // offline check clears it.
                fetchRequests();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new RequestsAdapter();
        ListView lv = getListView();
        lv.setAdapter(mAdapter);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Fetches only while the list is empty, so restarting with loaded rows keeps them and
        // their recorded statuses.
        if(mAdapter.getCount() < 1) {
            statusMap = new HashMap<Integer, String>();
            fetchRequests();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        // cancel server requests
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        // A cancelled request runs no listener, so its busy dialog is dismissed here.
        if(busy) {
            showBusy(false);
        }
        super.onStop();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // While this fragment is shown, refresh stays enabled and search is collapsed and hidden.
        item = menu.findItem(R.id.menu_refresh); item.setEnabled(true);
        item = menu.findItem(R.id.menu_search); item.collapseActionView(); item.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    // Manages option menu item selected event
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if(item.getItemId() == R.id.menu_refresh) {
            // A menu refresh does not come from a swipe, so the spinner is turned on here;
            // dataLoaded or the error paths turn it off.
            mSwipeRefresh.setRefreshing(true);
            fetchRequests();
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Scans every entry for the id, which gives the same result as statusMap.containsKey. The
     * Integer key is unboxed, so the comparison is by value: with {12:"accept"}, statusChanged(12)
     * is true and statusChanged(13) is false.
     */
    final boolean statusChanged(int requestId) {
        boolean ischanged = false;
        Iterator<Entry<Integer, String>> i = statusMap.entrySet().iterator();
        while(i.hasNext()) {
            Entry<Integer, String> entry = i.next();
            if(entry.getKey() == requestId) {
                ischanged = true;
                break;
            }
        }

        return ischanged;
    }

    final String getUpdatedStatus(int requestId) {
        // Gives "Update" when the id has no entry, maps "accept" to "Accepted" and "reject" to
        // "Denied", and returns any other stored value unchanged. Example: {12:"reject"} makes
        // getUpdatedStatus(12) return "Denied".
        String status = "Update";
        Iterator<Entry<Integer, String>> i = statusMap.entrySet().iterator();
        while(i.hasNext()) {
            Entry<Integer, String> entry = i.next();
            if(entry.getKey() == requestId) {

                status = entry.getValue();
                if(TextUtils.equals(status, "accept")) status = "Accepted";
                if(TextUtils.equals(status, "reject")) status = "Denied";
                break;
            }
        }

        return status;
    }

    final void onClickItemAction(View v, final JOrgRequest request) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The two popup entries map to the status strings the server receives and
                // statusMap stores.
                if(item.getItemId() == R.id.menu_request_accept) {

                    updateRequestStatus(request.request_id, "accept");
                    return true;
                }
                else if(item.getItemId() == R.id.menu_request_deny) {
                    updateRequestStatus(request.request_id, "reject");
                    return true;
                }
                // Returning false leaves any other menu item unconsumed.
                return false;
            }
        });

        inflater.inflate(R.menu.org_requests, popup.getMenu());
        popup.show();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private boolean busy = false;

    final void showBusy(boolean flag) {
        busy = flag;
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final String getOrganisationId() {
        return String.valueOf(mOrgItem.organisation_id);
    }


    // Method called when all data downloaded from server
    final void dataLoaded(String json) {
        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
        mSwipeRefresh.setRefreshing(false);
    }

    final void fetchRequests() {
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            // The spinner is cleared because no response will arrive to clear it.
            mSwipeRefresh.setRefreshing(false);
            return;
        }

        // Fetching shows no busy dialog; progress appears only through the swipe spinner, which
        // onStart's fetch does not turn on.
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_requests,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // fetch list initialization and ui update
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showToast("Error getting data!\nCheck your internet connection and try again.");
                        mSwipeRefresh.setRefreshing(false);

                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("organisation_id", getOrganisationId());
                params.put("get", "orgsrequests");

                Utils.dumpParams(URL_get_requests, params);
                return params;
            }
        };

        // add request to queue
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }

    // Called after request status updated on server
    final void onRequestStatusUpdated(int requestId, String status) {
        // put replaces any earlier status for the same id, and the redraw turns that row's button
        // into a disabled label.
        statusMap.put(requestId, status);
        mAdapter.notifyDataSetChanged();
    }

    final void updateRequestStatus(final int requestId, final String status)
    {
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        // On success only the local statusMap changes; the list is not fetched again.
        StringRequest req = new StringRequest(Request.Method.POST, URL_update_request_status,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        showBusy(false);
                        onRequestStatusUpdated(requestId, status);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showBusy(false);
                        showToast("Error updating status!\nCheck your internet connection and try again.");

                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("request_id", String.valueOf(requestId));
                params.put("status", status);
                params.put("update", "yes");

                Utils.dumpParams(URL_update_request_status, params);
                return params;
            }
        };

        // add request to queue
        VanshApp.getInstance().addToRequestQueue(req, update_request_tag, false);
    }

    private class RequestsAdapter extends BaseAdapter {

        JOrgRequestData data = null;
        /**
         * Left null by the constructor and created in getView the first time a row is inflated.
         */
        LayoutInflater inflater;

        private class ViewHolder {
            public TextView tvFirstname;
            public TextView tvTimestamp;
            public Button btnUpdate;

            public void setOnClickListener() {
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's tag holds the request bound to it in getView, so one
                        // listener type serves every row.
                        JOrgRequest req = (JOrgRequest) v.getTag();
                        onClickItemAction(v, req);
                    }
                });
            }
        }

        public RequestsAdapter() {
            LayoutInflater.from(getActivity());
        }

        // parse json response
        public void parseJson(String json) {
            data = JOrgRequestData.parseJson(json);
        }

        // request count
        @Override
        public int getCount() {
            return data != null ? data.requests.size() : 0;
        }

        // return specific request item
        @Override
        public Object getItem(int position) {
            return data != null ? data.requests.get(position) : null;
        }

        // return request item id
        @Override
        public long getItemId(int position) {
            // Uses the server's request_id as the row id, falling back to the position when no
            // data has loaded.
            return data != null ? ((JOrgRequest)getItem(position)).request_id : (long) position;
        }

        /**
         * return view associated with the request item on list
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;

            // create list item view once & cache it for later use
            if(v==null) {
                if(inflater==null) inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.item_list_org_request, parent, false);
                holder = new ViewHolder();
                holder.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
                holder.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);

                holder.btnUpdate = (Button) v.findViewById(R.id.btnAction);
                v.setTag(holder);
            } else {
                // load cached list item view
                holder = (ViewHolder) v.getTag();
            }

            // fetch request item information
            JOrgRequest req = (JOrgRequest) getItem(position);

            // update views information
            holder.tvFirstname.setText(req.firstname);
            holder.tvTimestamp.setText(req.date);

            // Recycled rows may carry another row's text or disabled state, so both branches set
            // the text and enabled state every time.
            if(statusChanged(req.request_id)) {
                holder.btnUpdate.setText(getUpdatedStatus(req.request_id));
                holder.btnUpdate.setEnabled(false);
            } else {
                holder.btnUpdate.setText("Update");
                holder.btnUpdate.setEnabled(true);

                // The tag and listener are refreshed on each bind so a recycled button always acts
                // on the request now shown.
                holder.btnUpdate.setTag(req);
                holder.setOnClickListener();
            }

            return v;
        }

    }

}
