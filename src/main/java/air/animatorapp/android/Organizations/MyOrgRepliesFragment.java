/*
 * Shows the replies to one message in a list and lets the user post a new reply to it. Each time
 * the fragment resumes it POSTs the message id, supplied by the hosting MyOrgRepliesActivity, to
 * the replies endpoint, and the adapter replaces its data with the parsed response. The Post Reply
 * button opens a dialog whose text is sent to the reply endpoint; a successful response is parsed
 * as a single reply and inserted at the top of the list without refetching. Both requests carry
 * tags that onStop cancels, and a Progressor busy dialog covers each request until its listener
 * runs.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgRepliesData;
import air.animatorapp.android.Models.JOrgReply;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrgRepliesFragment extends ListFragment {

    private static final String TAG = "MyOrgRepliesFragment";
    private static final String URL_get_replies = "https://api.orgs.example/heads/get_replies.php";
    private static final String URL_post_reply = "https://api.orgs.example/heads/reply_officialmsg.php";
    private static final String request_tag = "get_replies_request";
    private static final String request_tag_postreply = "post_reply_request";
    /**
     * Created in onActivityCreated, which runs before onResume, so it is already set when the
     * first fetch response arrives.
     */
    MyOrgRepliesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout must contain btnPostReply, because the listener is attached without
        // a null check.
        View v = inflater.inflate(R.layout.fragment_myorg_replies, container, false);
        Button btnPostReply = (Button) v.findViewById(R.id.btnPostReply);
        btnPostReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPostReply();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize list adapter
        mAdapter = new MyOrgRepliesAdapter();
        // ListFragment.getListView needs the custom layout to contain a ListView with the id
        // android.R.id.list.
        ListView lv = getListView();
        lv.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        String msgId = getMessageId();
        // Runs on every resume, so the list is reloaded whenever the fragment comes back into
        // view, and the adapter's data is replaced each time.
        fetchReplies(msgId);
    }

    @Override
    public void onStop() {
        // Cancelling by tag keeps responses that arrive after the fragment stops from reaching
        // their listeners.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        VanshApp.getInstance().cancelPendingRequests(request_tag_postreply);
        super.onStop();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getMessageId() {
        // The host must be a MyOrgRepliesActivity; any other host throws ClassCastException here
        // and in getOrganisationId.
        MyOrgRepliesActivity act = (MyOrgRepliesActivity) getActivity();
        return act.getMessageId();
    }

    final String getOrganisationId() {
        MyOrgRepliesActivity act = (MyOrgRepliesActivity) getActivity();
        return act.getOrganisationId();
    }

    final void onClickPostReply() {
        readMessage();
    }

    /**
     * Creates and shows a read message dialog.
     */
    final void readMessage() {
        // get read_message view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.read_message, null);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(v);

        // Declared final so the Post listener can read the typed text when it is clicked.
        final EditText editMsg = (EditText) v.findViewById(R.id.edit_msg);

        // The back key and outside taps cannot close the dialog, so the user must press Cancel or
        // Post.
        b.setCancelable(false);
        // The empty listener is enough, because AlertDialog dismisses itself after any button
        // press.
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.setPositiveButton("Post", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text that is empty or only whitespace trims to an empty string and is still
                // passed on, since no check is made here.
                String msg = editMsg.getText().toString().trim();
                postReply(msg);
            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Submits a new reply to the server for the current message item
     *
     * @param msg - reply text
     */
    final void postReply(final String msg) {
        // When offline, only a toast is shown: no request is queued and no busy dialog appears.
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_post_reply,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        // The reply is parsed and inserted before the busy dialog is dismissed.
                        onReplyPosted(response);
                        showBusy(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showBusy(false);
                        showToast("Error while posting message!");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the user,
                // organisation and message ids are read at that moment rather than when postReply
                // was called.
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", getUserId());
                params.put("organisation_id", getOrganisationId());
                params.put("message", msg);
                params.put("message_id", getMessageId());
                params.put("replymsg", "yes");

                Utils.dumpParams(URL_post_reply, params);
                return params;
            }
        };

        // add request to queue
        // Not retried: a reply that times out may come after the server stored the message.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
        VanshApp.getInstance().addToRequestQueue(req, request_tag_postreply, false);
    }

    /**
     * Posted response handle here to parse the posted reply json object.
     *
     * @param json - posted reply json object
     */
    final void onReplyPosted(String json) {
        try {
            // The response must be one JSON object describing the new reply. Parse errors are only
            // logged, so the list stays unchanged and the user sees no message.
            JSONObject obj = new JSONObject(json);
            JOrgReply reply = JOrgReply.parseJsonObject(obj);
            // addItemTop reads data.replies, so if no fetch has set data yet this throws a
            // NullPointerException, which the second catch logs.
            mAdapter.addItemTop(reply);
            mAdapter.notifyDataSetChanged();
        }
        catch(JSONException je) {
            je.printStackTrace();
            Log.e(TAG, "JSONException while parsing JSON response: " + je.getMessage());
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception while parsing JSON response: " + e.getMessage());
        }
    }

    // All data loaded from server
    final void dataLoaded(String json) {
        // parseJson replaces the adapter's whole data set, so replies inserted locally by
        // onReplyPosted are dropped unless the server returns them.
        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the replies for the current messageId from the server
     *
     * @param messageId - id of the message whose replies are fetched
     */
    final void fetchReplies(final String messageId) {
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_replies,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The busy dialog is dismissed before parsing, so a parse failure inside
                        // dataLoaded cannot leave it showing.
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showToast("Error getting messages!\nCheck your internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("message_id", messageId);
                params.put("get", "replymsgs");

                Utils.dumpParams(URL_get_replies, params);
                return params;
            }
        };

        // add request to queue
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }

    private class MyOrgRepliesAdapter extends BaseAdapter {

        /**
         * Stays null until the first successful fetch; getCount then reports 0, so the list is
         * empty.
         */
        JOrgRepliesData data = null;
        /**
         * Evaluated when the adapter is constructed in onActivityCreated, when getActivity already
         * returns the host.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        private class ViewHolder {
            public TextView tvPostedBy;
            public TextView tvMessage;
            public TextView tvDatestamp;
        }

        public MyOrgRepliesAdapter() {

        }

        // parse json response
        public void parseJson(String json) {
            data = JOrgRepliesData.parseJson(json);
        }

        // reply count
        @Override
        public int getCount() {
            // A null data gives 0 rows, so getView and getItem are never called before data
            // arrives.
            return data != null ? data.replies.size() : 0;
        }

        public void addItemTop(JOrgReply item) {
            // Index 0 puts the new reply first, shifting every existing reply down one position.
            data.replies.add(0, item);
        }

        // return specific reply item
        @Override
        public Object getItem(int position) {
            return data != null ? data.replies.get(position) : null;
        }

        // return reply item id
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change after addItemTop shifts the rows.
            return (long) position;
        }

        // return view associated with the reply item on list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;

            // A null convertView means a new row is inflated and its views cached in a ViewHolder;
            // otherwise the recycled row's holder is reused.
            if(v==null) {
                v = inflater.inflate(R.layout.item_list_org_message, parent, false);
                holder = new ViewHolder();
                holder.tvPostedBy = (TextView) v.findViewById(R.id.textPostedBy);
                holder.tvMessage = (TextView) v.findViewById(R.id.textMessage);
                holder.tvDatestamp = (TextView) v.findViewById(R.id.textTimestamp);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // fetch reply item information
            JOrgReply reply = (JOrgReply) getItem(position);

            // update views information
            holder.tvPostedBy.setText(reply.posted_by);
            holder.tvMessage.setText(reply.message);
            holder.tvDatestamp.setText(reply.date);

            return v;
        }

    }
}
