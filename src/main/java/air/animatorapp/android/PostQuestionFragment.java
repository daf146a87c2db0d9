/*
 * Lets the user type a question and post it to the server. Pressing submit hides the keyboard,
 * trims the text and rejects it with a toast if nothing is left. Otherwise it sends a POST with
 * the question, the member and global ids that Utils reads from the hosting activity, and a fixed
 * topic id. A progress dialog stays up until one of the two listeners dismisses it. Success closes
 * the screen through the activity's back action; failure shows a toast and keeps the typed text,
 * and onStop cancels any request still pending under this fragment's tag.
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

public class PostQuestionFragment extends Fragment {
    private static final String TAG = "PostQuestionFragment";

    private static final String URL_submit_question = "https://server.example/heads/add_questions.php";

    private static final String tag_request = "tag_request_submit_question";

    /**
     * Set in onCreateView and read only by getQuestion, so it is null until the view exists;
     * submitQuestion is reached only through the button that same method wires up.
     */
    EditText editQuestion;

    /*
     * This is a shortcut method for printing debug logs.
     *
     */

    private void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("PostQuestionFragment.onCreate()");
        View rootView = inflater.inflate(R.layout.fragment_post_question, container, false);

        editQuestion = (EditText) rootView.findViewById(R.id.edit_question);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log("PostQuestionFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        log("PostQuestionFragment.onStop()");
        VanshApp.getInstance().cancelPendingRequests(tag_request);
        super.onStop();
    }

    /**
     * Returns the raw text, including surrounding whitespace; submitQuestion does the trimming.
     */
    final String getQuestion() {
        return editQuestion.getText().toString();
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getGlobalId() {
        return Utils.getGlobalId(getActivity());
    }

    /*
     * Convenience method for displaying toast message
     */

    final void showToast(String msg, int duration) {
        Toast.makeText(getActivity(), msg, duration).show();
    }

    /**
     * Leaves the screen through the activity's normal back handling rather than finishing the
     * activity directly, so whatever the host does on back also applies after a successful post.
     */
    final void onQuestionSubmitted() {
        getActivity().onBackPressed();
    }

    /*
     * This method submits the question to the server as a POST request,
     * building the parameters from the entered question, the global id and the user id;
     * on success the fragment is closed.
     */

    final void submitQuestion() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Trimming before the length check means whitespace-only input such as "   " becomes ""
        // and is rejected, and the trimmed text is also what gets sent.
        final String question = getQuestion().trim();
        if (question == null || question.length() < 1) {
            showToast("Please type your question to submit!", Toast.LENGTH_SHORT);
            return;
        }

        StringRequest sRE = new StringRequest(Request.Method.POST, URL_submit_question,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        log("add_questions.php SUCCESS.RESPONSE: " + response);
                        Progressor.dismiss();

                        // The response body is only logged, never parsed, so any reply that
                        // reaches this listener counts as success and closes the screen.
                        onQuestionSubmitted();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("add_questions.php FAIL.RESPONSE: " + error.getMessage());
                        Progressor.dismiss();
                        showToast("Error verifying OTP!\nCheck your internet connection and try again.", Toast.LENGTH_LONG);
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body, so the ids are read from
                // Utils at that moment, not when the button was pressed.
                Map<String, String> map = new HashMap<String, String>();
                map.put("global_id", getGlobalId());
                // Every question is filed under topic "1"; nothing on this screen lets the user
                // pick another topic.
                map.put("topic_id", "1");
                map.put("user_id", getUserId());
                map.put("question", question);
                map.put("addques", "yes");
                return map;
            }
        };

        // The dialog is shown before the request is queued, so whichever listener fires has an
        // open dialog to dismiss.
        Progressor.show(getActivity(), "", "Please wait...");
        // Not retried: a reply that times out may come after the server stored the message.
        sRE.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
        // Uses the same tag that onStop passes to cancelPendingRequests, so leaving the screen
        // targets this submission.
        VanshApp.getInstance().addToRequestQueue(sRE, tag_request, false);
    }

}
