/*
 * Shows the host activity's family members in a list. The members are loaded by a Volley POST that
 * sends the profile id and parses the JSON reply into the adapter. The fragment gets its id, its
 * Next-button flag and its tap handling from MatManageFamilyMembersActivity through casts of
 * getActivity. Loading starts in onResume only while the list is empty, and the activity also
 * calls fetchMatFamilyMembers after a member is added or deleted. Requests carry one tag so onStop
 * can cancel those still pending.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JFamilyMember;
import air.animatorapp.android.Models.JFamilyMemberData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatManageFamilyMembersFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "MatManageFamilyMembersFragment";

    FamilyMembersAdapter mAdapter;

    /**
     * POST endpoint; it receives the form fields matid and get=familyinfo.
     */
    private static final String URL_get_family_members = "https://server.example/heads/get_familyinfo.php";

    /**
     * Shared by every fetch so that onStop cancels them together.
     */
    private static final String request_tag = "tag_get_family_members";

    public MatManageFamilyMembersFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mat_manage_family_members, container, false);
        Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
        // The Next button shows only when the host activity was started with show_next.
        btnNext.setVisibility(getShowNext() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before onResume runs, which reads mAdapter.getCount.
        mAdapter = new FamilyMembersAdapter();
        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onStop() {
        // Drops any fetch still queued or in flight under this tag when the fragment stops.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Fetches only while the adapter is empty. For example, the first resume with count 0
        // loads, while a later resume with 3 members keeps the list as it is.
        if(mAdapter.getCount() < 1) fetchMatFamilyMembers();
        getActivity().setTitle(R.string.title_activity_mat_family_members);
        super.onResume();
    }

    /**
     * Appends locally with no server call. The adapter creates its data holder if nothing was
     * loaded yet.
     */
    public void onMemberAdded(JFamilyMember member) {
        mAdapter.addMember(member);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only warns; it does not retry. When a connection exists it does nothing.
     */
    final void checkInternet() {
        if(!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every request path calls this with true before sending, and with false in both the success
     * and the error listener.
     */
    final void showBusy(boolean flag) {
        if(flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * Replaces the whole data set with the parsed reply, then redraws the rows.
     */
    final void onMembersLoaded(String json) {
        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When offline it shows the warning dialog and sends nothing. Otherwise it shows the busy
     * dialog and queues a POST. Volley calls the listeners on the main thread, and both listeners
     * dismiss the busy dialog before acting.
     */
    public final void fetchMatFamilyMembers() {
        if(!Utils.isInternetConnected(getActivity())) {
            checkInternet();
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_family_members,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onMembersLoaded(response);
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
                    params.put("matid", getMatId());
                    params.put("get", "familyinfo");
                    Utils.dumpParams(URL_get_family_members, params);
                    return params;
                }
            };

            VanshApp.getInstance().addToRequestQueue(req, request_tag);
        }
    }

    /**
     * Assumes the host is MatManageFamilyMembersActivity; any other host fails the cast.
     */
    final String getMatId() {
        return ((MatManageFamilyMembersActivity) getActivity()).getMatId();
    }

    final boolean getShowNext() {
        return ((MatManageFamilyMembersActivity) getActivity()).getShowNext();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem yields null only while no data has been loaded.
        JFamilyMember member = (JFamilyMember) mAdapter.getItem(position);
        if(member != null) {
            ((MatManageFamilyMembersActivity) getActivity()).onClickFamilyMember(member);
        } else {
            showToast("Unknown error!");
        }
    }

    private class ViewHolder {
        public TextView tvRelationType;
        public TextView tvName;
        public TextView tvDetails;
        public TextView tvMaritalStatus;
    }

    private class FamilyMembersAdapter extends BaseAdapter {

        /**
         * Null until the first parse or add. getCount and getItem treat null as an empty list.
         */
        JFamilyMemberData data;

        public void parseJson(String json) {
            data = JFamilyMemberData.parseJson(json);
        }

        public void addMember(JFamilyMember member) {
            if(data == null) data = new JFamilyMemberData(); // nothing was loaded yet
            data.familymembers.add(member);
        }

        @Override
        public int getCount() {
            return data != null ? data.familymembers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.familymembers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Holder pattern: a new row is inflated once and its four TextViews are cached in the
            // view's tag. Recycled rows reuse them without another findViewById.
            if(v == null) {
                v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_list_mat_family_member, parent, false);
                holder = new ViewHolder();
                holder.tvRelationType = (TextView) v.findViewById(R.id.textRelationType);
                holder.tvName = (TextView) v.findViewById(R.id.textName);
                holder.tvDetails = (TextView) v.findViewById(R.id.textDetails);
                holder.tvMaritalStatus = (TextView) v.findViewById(R.id.textMaritalStatus);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JFamilyMember member = (JFamilyMember) getItem(position);

            holder.tvRelationType.setText(member.relationtype);

            // Education is appended in parentheses only when it is non-empty. For example, name
            // "A" with education "MBA" shows "A (MBA)", and with empty education it shows "A".
            String name = member.relation_name;
            if(!TextUtils.isEmpty(member.education)) {
                name += " (";
                name += member.education;
                name += ")";
            }
            holder.tvName.setText(name);

            // Profession, designation and company are joined with ", ", and empty designation or
            // company is skipped. For example, "Engineer", "" and "X" give "Engineer, X".
            String details = member.profession;
            if(!TextUtils.isEmpty(member.designation)) {
                if(details.length() > 0) details += ", ";
                details += member.designation;
            }
            if(!TextUtils.isEmpty(member.companyname)) {
                if(details.length() > 0) details += ", ";
                details += member.companyname;
            }
            holder.tvDetails.setText(details);

            // Marital status is shown wrapped in parentheses, such as "(Married)".
            holder.tvMaritalStatus.setText(String.format(Locale.getDefault(), "(%s)",
                    member.marital_status));

            return v;
        }
    }

}
