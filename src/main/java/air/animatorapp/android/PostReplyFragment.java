/*
 * Lets the user type a text reply to one question and post it to the server. Pressing submit hides
 * the keyboard, trims the text and rejects it with a toast if nothing is left. Otherwise it POSTs
 * the reply with the question id, which comes from the hosting ViewRepliesActivity, and the member
 * id from Utils. A progress dialog covers the request; success goes back through the activity, and
 * failure shows a toast and keeps the typed text. onStop cancels any request still pending under
 * the fragment's tag.
 */
package air.animatorapp.android;

import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class PostReplyFragment extends Fragment {
    private static final String TAG = "PostReplyFragment";

    private static final String URL_submit_reply = "https://server.example/heads/add_response.php";

    private static final String tag_request = "tag_request_submit_reply";

    /**
     * Assigned in onCreateView and read only through getReply, so it is null before the view is
     * inflated.
     */
    EditText editReply;

    private void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_reply, container, false);

        editReply = (EditText) rootView.findViewById(R.id.edit_reply);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReply();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        VanshApp.getInstance().cancelPendingRequests(tag_request);
        super.onStop();
    }

    /**
     * Returns the text untrimmed; submitReply trims it before validating and sending.
     */
    final String getReply() {
        return editReply.getText().toString();
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    /*
     * Fetches the global ID of the current user - using a convenience method in Utils class
     */

    final String getGlobalId() {
        return Utils.getGlobalId(getActivity());
    }

    /**
     * The cast requires the host to be a ViewRepliesActivity; any other activity throws
     * ClassCastException here, and this runs while the request parameters are built.
     */
    final String getQuestionId() {
        ViewRepliesActivity activity = (ViewRepliesActivity) getActivity();
        return activity.getQuestionId();
    }

    /*
     * A convenience method for showing the toast message
     */

    final void showToast(String msg, int duration) {
        Toast.makeText(getActivity(), msg, duration).show();
    }

    /**
     * Closing is left to the activity's back handling, so the user returns to whatever the host
     * shows on back.
     */
    final void onReplySubmitted() {
        getActivity().onBackPressed();
    }

    /*
     * Posting the reply by sending it to the server as a POST request
     */

    final void submitReply() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Trimming first makes input like "  " count as empty and be rejected, and the server
        // receives the trimmed text.
        final String reply = getReply().trim();
        if (reply == null || reply.length() < 1) {
            showToast("Please type your reply to submit!", Toast.LENGTH_SHORT);
            return;
        }

        StringRequest sRE = new StringRequest(Request.Method.POST, URL_submit_reply,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        log("add_response.php SUCCESS.RESPONSE: " + response);
                        Progressor.dismiss();

                        // The server's reply is logged but not checked, so any response that
                        // reaches this listener counts as success and closes the screen.
                        onReplySubmitted();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("add_response.php FAIL.RESPONSE: " + error.getMessage());
                        Progressor.dismiss();
                        showToast("Error verifying OTP!\nCheck your internet connection and try again.", Toast.LENGTH_LONG);
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body, so the question id and member
                // id are read at that point rather than at click time.
                Map<String, String> map = new HashMap<String, String>();
                map.put("question_id", getQuestionId());
                map.put("user_id", getUserId());
                // Every reply is sent as type "text", with the typed content under the "response"
                // key.
                map.put("response_type", "text");
                map.put("response", reply);
                map.put("addresp", "yes");
                return map;
            }
        };

        // Showing the dialog before queuing ensures both listeners find an open dialog to dismiss.
        Progressor.show(getActivity(), "", "Please wait...");
        // Not retried: a reply that times out may come after the server stored the message.
        sRE.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
        // The tag matches the one onStop cancels, so a reply still pending when the screen stops
        // is targeted for cancellation.
        VanshApp.getInstance().addToRequestQueue(sRE, tag_request, false);
    }

}
