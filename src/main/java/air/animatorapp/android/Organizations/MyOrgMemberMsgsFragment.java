/*
 * Member-messages tab for one organisation, built on MyOrgMsgsFragment: it supplies the JSON array
 * name, load parameters and access check that the base class asks for, and adds posting. Posting
 * is switched on only for official organisations, before the base class's onActivityCreated runs.
 * Fetching is allowed for official organisations or join_status 3; status 2 shows a pending
 * notice, and any other status offers to send a join request through the inherited listener. A
 * post goes from a text dialog to a Volley POST that is queued under a tag cancelled in onStop,
 * and the reply is handed to the inherited onMessagePosted.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgMessage;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MyOrgMemberMsgsFragment extends MyOrgMsgsFragment {
    private static final String TAG = "MyOrgMemberMsgsFragment";
    private static final String URL_post_msg = "https://backend.example/heads/post_membermsg.php";

    private static final String REQUEST_TAG = "official_msgs_request";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mOrgItem must already be set here; the flag is passed before super.onActivityCreated so
        // it is in place when the base class's setup runs.
        super.enableMessagePosting(mOrgItem.is_official);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        // The tag used for posting is cancelled here, so a post still in flight is dropped when
        // the fragment stops.
        VanshApp.getInstance().cancelPendingRequests(REQUEST_TAG);
        super.onStop();
    }

    @Override
    protected String getJsonArrayName() {
        return "member_messages";
    }

    @Override
    protected void onClickPostMsg() {
        readMessage();
    }

    @Override
    protected boolean canFetchMessages() {
        boolean can_fetch = false;

        // Official status overrides join_status: for example, status 3 returns true, status 2
        // shows the pending dialog and returns false, and status 0 shows the join prompt and
        // returns false.
        if (mOrgItem.is_official || mOrgItem.join_status == 3) {
            can_fetch = true;
        } else {
            if (mOrgItem.join_status == 2) {
                showRequestPendingDialog();
            } else {
                showAskJoinDialog();
            }
        }

        return can_fetch;
    }

    @Override
    protected void onFinishLoadingMessages() {

    }

    @Override
    protected Map<String, String> getLoadMessagesParams() {
        // Loading is keyed by organisation id together with a "get" value of membermsgs.
        Map<String, String> params = new HashMap<>();

        params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
        params.put("get", "membermsgs");

        return params;
    }

    @Override
    protected void onClickedMessage(JOrgMessage msg) {

    }


    final void showRequestPendingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Request Pending");
        builder.setMessage("Your request to join this organisation is still pending!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.create().show();
    }

    final void showAskJoinDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("JOIN");
        // The prompt names the organisation and its address so the user sees which one they would
        // join.
        builder.setMessage(String.format("You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?", mOrgItem.organisation_name, mOrgItem.address));
        builder.setPositiveButton("Request to Join", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The join request itself is made by the inherited listener; this dialog only
                // triggers it.
                mListener.sendJoinRequest();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    final void readMessage() {
        // Inflated with a null parent because the dialog supplies the container once setView
        // attaches it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.read_message,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        final EditText editMsg = (EditText)v.findViewById(R.id.edit_msg);

        // Not cancelable, so the dialog closes only through Cancel or Post.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Close the dialog
            }
        });
        builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Leading and trailing spaces are trimmed before the text is passed to postMsg.
                String msg = editMsg.getText().toString().trim();

                postMsg(msg);
            }
        });

        builder.create().show();
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final void postMsg(final String msg) {
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_post_msg,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            // The reply goes to onMessagePosted before the busy dialog is hidden.
                            onMessagePosted(response);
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
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The member id comes from Utils on each call to getParams, so it is read when
                    // the request is sent.
                    params.put("user_id", getUserId());
                    params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                    params.put("message", msg);
                    // The "postmsg" value of yes is sent with each post, alongside the user,
                    // organisation and message text.
                    params.put("postmsg", "yes");

                    Utils.dumpParams(URL_post_msg, params);
                    return params;
                }
            };

            // Not retried: a reply that times out may come after the server stored the message.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
            VanshApp.getInstance().addToRequestQueue(req, REQUEST_TAG, false);
        }
    }
}
