/*
 * Shows the replies to the question id held by the hosting ViewRepliesActivity and lets the user
 * report a reply. onResume fetches again on every resume while connected, posting the question id,
 * and processData replaces the adapter's data and redraws. A report click goes through
 * confirmReport, and only the Yes button posts the reply id with the member id. A successful
 * report response then reloads the list. Both requests share one tag that onStop cancels, and each
 * one keeps the shared progress dialog up until its callback runs.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JRepliesData;
import air.animatorapp.android.Models.JReply;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ViewRepliesFragment extends ListFragment {

	private static final String TAG = "ViewRepliesFragment";
	/**
	 * The fetch request and the report request share this tag, so one cancel call in onStop
	 * removes both.
	 */
	private static final String TAG_REQUEST = "tag_request_get_replies";

	private static final String URL_get_replies = "https://api.example/heads/view_responses.php";
	private static final String URL_abuse_response = "https://api.example/heads/abuse_response.php";

	RepliesAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_replies, container, false);

		mAdapter = new RepliesAdapter(getActivity());
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);

		checkInternet();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fetches on every resume while connected, even when data is already loaded, so the list
		// shows replies added in the meantime.
		if (Utils.isInternetConnected(getActivity()))
				fetchData();
	}

	@Override
	public void onStop() {
		// Cancelling here stops callbacks from parsing data or showing toasts after the fragment
		// stops.
		VanshApp.getInstance().cancelPendingRequests(TAG_REQUEST);
		super.onStop();
	}

	final void checkInternet()
	{
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle("Warning");
			alertDialog.setMessage("No Internet Connection!\nTry again.");
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}

	final void processData(String json)
	{
		mAdapter.parseJson(json);
		mAdapter.notifyDataSetChanged();
	}

	final void showBusy(boolean flag)
	{
		if (flag)
			Progressor.show(getActivity(), "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final String getUserId()
	{
		return Utils.getMemberId(getActivity());
	}

	final String getGlobalId()
	{
		return Utils.getGlobalId(getActivity());
	}

	final String getQuestionId()
	{
		// Casts the host activity, so this fragment requires ViewRepliesActivity as its host. Any
		// other host throws ClassCastException.
		return ((ViewRepliesActivity)getActivity()).getQuestionId();
	}
	
	final void fetchData()
	{
		showBusy(true);
		
		StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
			URL_get_replies,
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					showBusy(false);
					Log.d(TAG, "SUCCESS: RESPONSE: " + response);
					processData(response);
				}
			},

			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Log.e(TAG, "Error RESPONSE: " + error.getMessage());
					Toast.makeText(
							getActivity(),
							"Error getting data from server!\nCheck your internet connection and try again.",
							Toast.LENGTH_LONG).show();
				}
			})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The question id is read from the activity when the body is built.
				map.put("question_id", getQuestionId());
				map.put("viewresp", "yes");
				return map;
			}
		};

		// Adding request to request queue
		VanshApp.getInstance().addToRequestQueue(jsonObjReq, TAG_REQUEST, false);
	}

	/**
	 * Nothing is sent unless the user taps Yes. The dialog cannot be cancelled, and No only closes
	 * it.
	 */
	final void confirmReport(final JReply reply)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Confirm!");
		alertDialog.setMessage("Do you find this response inappropriate?");
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton(
				"Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							reportReply(reply);
						}
					});
		alertDialog.setNegativeButton(
				"No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}
	
	final void reportReply(final JReply reply)
	{
		showBusy(true);
		
		StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
			URL_abuse_response,
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					showBusy(false);
					Log.d(TAG, "REPORT ABUSE SUCCESS: RESPONSE: " + response);
					// The response body is only logged. The list is then reloaded so it reflects
					// the server's state after the report.
					fetchData();
				}
			},

			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Log.e(TAG, "Error AbuseQuestion RESPONSE: " + error.getMessage());
					Toast.makeText(
							getActivity(),
							"Error communicating with server!\nCheck your internet connection and try again.",
							Toast.LENGTH_LONG).show();
				}
			})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The numeric reply id is sent as its decimal string.
				map.put("response_id", String.valueOf(reply.response_id));
				map.put("user_id", getUserId());
				map.put("abuseresp", "yes");
				return map;
			}
		};

		// Adding request to request queue
		VanshApp.getInstance().addToRequestQueue(jsonObjReq, TAG_REQUEST, false);
	}

	/* list adapter */
	private class RepliesAdapter extends BaseAdapter
	{
		private class ViewHolder {
			public TextView name;
			public TextView datestamp;
			public TextView response;
			public ImageView iv_report;
		}

		/**
		 * A single listener serves every row and finds the reply through the position stored on
		 * the clicked view's tag.
		 */
		final View.OnClickListener onClickReport = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	int pos = ((Integer)v.getTag()).intValue();
		    	// Rows receive this tag only when they are bound to a reply, so the position
		    	// indexes the data that was loaded when the row was drawn.
		    	JReply reply = (JReply) RepliesAdapter.this.getItem(pos);
		    	Log.d(TAG, String
		    			.format("REPORT: resp.id: %d, Reply: %s", 
		    					reply.response_id, reply.response));

		    	// confirm the report from user
		    	confirmReport(reply);
			}
		};

		LayoutInflater inflater;
		JRepliesData data;

		public RepliesAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			data = null;
		}

		public void parseJson(String json) {
			// Only swaps the data. The caller must then call notifyDataSetChanged, as processData
			// does.
			data = JRepliesData.parseJson(json);
		}

		public Object getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data != null ? data.responses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data.responses.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.item_list_reply, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.text_name);
				holder.datestamp = (TextView) v.findViewById(R.id.text_datestamp);
				holder.response = (TextView) v.findViewById(R.id.text_response);
				holder.iv_report = (ImageView) v.findViewById(R.id.imageview_report);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			JReply r = (JReply) getItem(position);

			if (r != null) {
				holder.name.setText(r.firstname);
				holder.datestamp.setText(r.datestamp);
				holder.response.setText(r.response);
				// The position is stored on the report icon so the shared listener can look up the
				// reply.
				holder.iv_report.setTag(Integer.valueOf(position));
				holder.iv_report.setOnClickListener(onClickReport);
			}

			return v;
		}

	}
	/* end list adapter */

}
