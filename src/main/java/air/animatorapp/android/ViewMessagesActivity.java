/*
 * Shows a list of organisation-wide messages that is fetched again from the server each time the
 * screen starts. onStart attaches a new empty adapter, warns when there is no connection, and then
 * calls fetchMessages, which posts the stored global id. The raw response goes through
 * messagesLoaded into the adapter, which parses it and redraws the list. A progress dialog is
 * shown just before the request is queued and is dismissed in both callbacks, and requests
 * carrying request_tag are cancelled in onStop. Without a stored global id no request is made and
 * the user sees only a toast.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JMessage;
import air.animatorapp.android.Models.JMessagesData;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ViewMessagesActivity extends ListActivity {

	private static final String TAG = "ViewMessagesActivity";
	/**
	 * The queued request and the cancel call in onStop both use this tag, and cancellation only
	 * reaches the request when the two values match.
	 */
	private static final String request_tag = "messages_request_tag";

	MessagesAdapter mAdapter;
	ListView mListView;

	private static final String URL_get_messages = "https://api.example/heads/get_global_organisation_messages.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_messages);

		mListView = getListView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new adapter on each start empties the list until the new response arrives, so
		// returning to the screen always reloads it and never shows stale rows.
		mAdapter = new MessagesAdapter();
		mListView.setAdapter(mAdapter);

		// The connection check only shows a dialog. fetchMessages still runs afterwards, and a
		// failed request is reported by its error listener.
		checkInternet();
		fetchMessages();
	}

	/**
	 * The dialog cannot be cancelled, and its single button only dismisses it without retrying.
	 */
	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Warning");
			alertDialog.setMessage("No Internet Connection!\nTry again.");
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}

	@Override
	protected void onStop() {
		// Cancelling before super.onStop stops Volley from delivering a late response into the
		// adapter or dismissing the progress dialog after the screen is hidden.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Runs on the main thread, where Volley delivers responses, so the adapter can notify the list
	 * directly.
	 */
	final void messagesLoaded(String json) {
		mAdapter.parseMessagesJson(json);
	}

	final void fetchMessages() {
		// Declared final so the anonymous request's getParams can read it later, when the queue
		// builds the POST body.
		final String global_id = Utils.getGlobalId(this);
		if (global_id == null || global_id.isEmpty()) {
			Toast.makeText(
					this,
					"You must register yourself as individual before reading the community messages!",
					Toast.LENGTH_LONG).show();
			return;
		}

		// The POST form body comes from getParams and holds global_id plus get=messages. The
		// response text is handed on unparsed.
		StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
				URL_get_messages, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e(TAG, "GET_MESSAGES-RESPONSE: " + response);
						messagesLoaded(response);
						// The data is parsed and the list is redrawn before the progress dialog
						// closes.
						Progressor.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Progressor.dismiss();
						Log.e(TAG, "GET_MESSAGES-ERROR: " + error.getMessage());
						Toast.makeText(
								ViewMessagesActivity.this,
								"Error getting messages from server!\nCheck your device connected to internet and try again.",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("global_id", global_id);
				map.put("get", "messages");
				return map;
			}
		};
		// The dialog is only shown after the id check passes, so the early return never leaves it
		// open.
		Progressor.show(this, null, "Please wait...");
		VanshApp.getInstance().addToRequestQueue(jsonObjReq, request_tag, false);
	}

	/**
	 * Adapter whose rows mirror jd.messages. Before the first response jd is null and the list
	 * reports zero rows.
	 */
	private class MessagesAdapter extends BaseAdapter {
		private class ViewHolder {
			public TextView text_message;
			public TextView text_message_type;
			public NetworkImageView imageview;
			public TextView text_timestamp;
		}

		JMessagesData jd = null;

		private LayoutInflater inflater;

		public MessagesAdapter() {
			inflater = LayoutInflater.from(ViewMessagesActivity.this);
		}

		/**
		 * Each call replaces the whole data set with a new parse instead of merging, then tells
		 * the list to redraw.
		 */
		public void parseMessagesJson(String json) {
			jd = new JMessagesData();
			jd.parseJson(json);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return jd == null ? 0 : jd.messages.size();
		}

		@Override
		public Object getItem(int position) {
			return jd != null ? jd.messages.get(position) : null;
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
				v = inflater.inflate(R.layout.item_list_message, parent, false);
				holder = new ViewHolder();
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The views are looked up on every call, recycled rows included, so the holder is
			// refilled each time.
			holder.text_message_type = (TextView) 
					v.findViewById(R.id.textMsgType);
			holder.imageview = (NetworkImageView) 
					v.findViewById(R.id.imageview1);
			holder.text_message = (TextView) 
					v.findViewById(R.id.textview1);
			holder.text_timestamp = (TextView) 
					v.findViewById(R.id.textTimestamp);

			// jd cannot be null here, because the list only asks for positions below getCount, and
			// getCount returns zero while jd is null.
			JMessage msg = jd.messages.get(position);

			holder.text_message_type.setText(msg.message_type);
			holder.text_message.setText(msg.message);
			holder.text_timestamp.setText(msg.date);
			// A non-empty image path is loaded through the shared image loader.
			if (!TextUtils.isEmpty(msg.imagepath))
				holder.imageview.setImageUrl(msg.imagepath, VanshApp
						.getInstance().getImageLoader());
			else
				// A recycled row drops the image of the message it showed before.
				holder.imageview.setImageUrl(null, VanshApp.getInstance().getImageLoader());

			return v;
		}
	}
}
