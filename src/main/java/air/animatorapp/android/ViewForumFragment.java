/*
 * Shows a list of forum questions fetched from the server, opens a question's replies when a row
 * is tapped, and lets the user report any question not posted by an admin. The adapter is created
 * in onCreateView and attached in onActivityCreated. Each onResume posts the list request, and the
 * response JSON is parsed into the adapter's JQuestionData before the list is told to redraw. A
 * report goes through the report icon, then confirmReport, then reportQuestion, and a successful
 * report calls fetchData again so the list reloads. Both requests share TAG_REQUEST, so onStop
 * cancels whichever one is pending.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JQuestion;
import air.animatorapp.android.Models.JQuestionData;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ViewForumFragment extends ListFragment
        implements AdapterView.OnItemClickListener {
    private static final String TAG = "ViewForumFragment";
    /**
     * Used for both the list request and the abuse report, so one cancelPendingRequests call in
     * onStop covers both.
     */
    private static final String TAG_REQUEST = "tag_request_get_posts";
    private static final String URL_get_posts = "https://api.example/heads/view_questions.php";
    private static final String URL_abuse_question = "https://api.example/heads/abuse_question.php";

    /**
     * Created in onCreateView and attached in onActivityCreated, which the fragment lifecycle runs
     * later, so it is never null when setListAdapter runs.
     */
    ForumAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "ViewForumFragment.onCreateView()");
        View v = inflater.inflate(R.layout.fragment_forum, container, false);

        mAdapter = new ForumAdapter(getActivity());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "ViewForumFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // The list view can only be reached once onCreateView has returned, so the adapter and
        // click listener are wired here.
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        // This only warns the user. The fetch itself happens in onResume and is skipped when
        // offline, so an offline start leaves the list empty until the fragment resumes again.
        checkInternet();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "ViewForumFragment.onResume()");
        super.onResume();
        // Runs on every resume, so coming back from the replies screen reloads the list.
        if (Utils.isInternetConnected(getActivity()))
            fetchData();
    }

    @Override
    public void onStop() {
        VanshApp.getInstance().cancelPendingRequests(TAG_REQUEST);
        super.onStop();
    } // end onStop.

    final void checkInternet() {
        if (!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    } // end checkInternet.

    private class ForumAdapter extends BaseAdapter {
        /**
         * Null until the first response is parsed; getCount and getItem treat null as an empty
         * list.
         */
        JQuestionData data;
        LayoutInflater inflater;

        public ForumAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            data = null;
        }

        /**
         * Replaces the whole data set. Callers must call notifyDataSetChanged afterwards, as
         * processData does.
         */
        public void parseJson(String json) {
            data = JQuestionData.parseJson(json);
        }

        public Object getData() {
            return data;
        }

        @Override
        public int getCount() {
            return (data != null) ? data.questions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (data != null) ? data.questions.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        private class ViewHolder {
            public TextView name;
            public TextView datestamp;
            public TextView question;
            public ImageView iv_report;
        }

        /**
         * Rows are recycled; the ViewHolder kept in the view's tag means findViewById runs only
         * once for each inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                v = inflater.inflate(R.layout.item_list_question, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) v.findViewById(R.id.text_name);
                holder.datestamp = (TextView) v.findViewById(R.id.text_datestamp);
                holder.question = (TextView) v.findViewById(R.id.text_question);
                holder.iv_report = (ImageView) v.findViewById(R.id.imageview_report);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JQuestion q = (JQuestion) getItem(position);
            if (q != null) {
                holder.name.setText(q.firstname);
                holder.datestamp.setText(q.datestamp);
                holder.question.setText(q.question);
                // Questions whose user_type is "admin" get no report icon. Visibility is set in
                // both branches because a recycled row may still carry the other state.
                if (!TextUtils.equals(q.user_type, "admin")) {
                    // The position stored here is read back by onClickReport, so one shared
                    // listener serves every row.
                    holder.iv_report.setTag(position);
                    holder.iv_report.setOnClickListener(onClickReport);
                    holder.iv_report.setVisibility(View.VISIBLE);
                } else
                    holder.iv_report.setVisibility(View.GONE);
            }
            return v;
        } // end getView.

        /**
         * Reads the row position from the icon's tag, looks up that question and asks the user to
         * confirm before anything is sent.
         */
        final View.OnClickListener onClickReport = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the Integer that getView stored with setTag(position).
                int pos = (int) v.getTag();
                JQuestion ques = (JQuestion) getItem(pos);
                Log.d(TAG, String.format("REPORT: id: %d, Question: %s", ques.question_id, ques.question));
                confirmReport(ques);
            } // end onClick.
        }; // end onClickReport.
    } // end class ForumAdapter.

    /**
     * Called on the main thread from the Volley listener. The data is parsed first and the adapter
     * notified second, so the list redraws with the new count.
     */
    final void processData(String json) {
        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getGlobalId() {
        return Utils.getGlobalId(getActivity());
    }

    /**
     * POSTs global_id and viewques=yes. On success the raw body goes to processData; on failure a
     * toast is shown and the current list is left as it is.
     */
    final void fetchData() {
        // Both callbacks below call showBusy(false), so the wait dialog closes whether the request
        // succeeds or fails.
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_posts,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS: RESPONSE: " + response);
                        processData(response);
                    } // end onResponse.
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "Error RESPONSE: " + error.getMessage());
                Toast.makeText(getActivity(),
                        "Error getting data from server!\n" +
                                "Check your internet connection and try again.",
                        Toast.LENGTH_LONG).show();
            } // end onErrorResponse.
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it sends the request, so the global id is read at
                // send time, not when fetchData was called.
                params.put("global_id", getGlobalId());
                params.put("viewques", "yes");
                return params;
            }
        };

        VanshApp.getInstance().addToRequestQueue(req, TAG_REQUEST, false);
    } // end fetchData.

    /**
     * The dialog cannot be cancelled, so the user must choose. Only Yes goes on to reportQuestion;
     * No just closes the dialog.
     */
    final void confirmReport(final JQuestion ques) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm!");
        builder.setMessage("Do you find this question inappropriate?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                reportQuestion(ques);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Sends the question id, the current member id and abuseques=yes. The server reply body is
     * only logged.
     */
    final void reportQuestion(final JQuestion ques) {
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_abuse_question,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "REPORT ABUSE SUCCESS: RESPONSE: " + response);
                        // Reloading after a successful report shows the list as the server now
                        // returns it. The busy dialog closed just above reopens for this fetch.
                        fetchData();
                    } // end onResponse.
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "Error AbuseQuestion RESPONSE: " + error.getMessage());
                Toast.makeText(getActivity(),
                        "Error communicating with server!\n" +
                                "Check your internet connection and try again.",
                        Toast.LENGTH_LONG).show();
            } // end onErrorResponse.
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("question_id", String.valueOf(ques.question_id));
                params.put("user_id", getUserId());
                params.put("abuseques", "yes");
                return params;
            }
        };

        VanshApp.getInstance().addToRequestQueue(req, TAG_REQUEST, false);
    } // end reportQuestion.

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null only when no data has been loaded yet, so a tap in that state does
        // nothing.
        JQuestion q = (JQuestion) mAdapter.getItem(position);
        if (q != null) {
            String questionId = String.valueOf(q.question_id);
            Intent intent = new Intent(getActivity(), ViewRepliesActivity.class);
            // The id is sent as a String, so ViewRepliesActivity has to read it as a string extra.
            intent.putExtra("question_id", questionId);
            startActivity(intent);
        }
    } // end onItemClick.
} // end class ViewForumFragment.
