/*
 * Shows one conversation's messages as a list and lets the member send a new one. On each resume
 * with a connection, it POSTs the conversation id taken from the host activity, parses the reply
 * into the adapter and scrolls to the last row. The send button hands the trimmed text to
 * ViewChatDetailsActivity.sendMsg. After a successful send, the activity calls onMsgSent, which
 * clears the box and fetches again. Each row shows either its sent or received group, chosen by
 * comparing the sender with the current member id.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JChatDetail;
import air.animatorapp.android.Models.JChatDetailsData;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ViewChatDetailsFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ViewChatDetailsFragment";
	private static final String TAG_REQUEST = "tag_request_get_chat_details";
	private static final String URL_get_details = "https://server.example/heads/view_message_details.php";
		
	ChatDetailsAdapter mAdapter;
	EditText editNewMsg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "ViewChatDetailsFragment.onCreateView()");
		View v = inflater.inflate(R.layout.fragment_view_chat_details, container, false);
		
		editNewMsg = (EditText)v.findViewById(R.id.edit_new_msg);
		
		ImageButton btnSendMsg = (ImageButton)v.findViewById(R.id.btn_sendmsg);
		btnSendMsg.setOnClickListener(onClickSendMsg);
		
        // The adapter starts empty, with getCount 0. It is attached in onActivityCreated, once
        // getListView can return the list.
        mAdapter = new ChatDetailsAdapter(getActivity());
		
		return v;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "ViewChatDetailsFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	    setListAdapter(mAdapter);
	    getListView().setOnItemClickListener(this);
	    
	    // Only warns. onResume, which runs after this, skips the fetch through its own
	    // connectivity check.
	    checkInternet();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "ViewChatDetailsFragment.onResume()");
		super.onResume();
		
		if (Utils.isInternetConnected(getActivity())) {
			// Runs on every resume, so returning to this screen reloads the whole thread from the
			// server.
			fetchData();
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "ViewChatDetailsFragment.onStop()");
		// Volley calls no listener for a cancelled request, so a reply arriving after the stop is
		// never parsed into the adapter.
		VanshApp.getInstance().cancelPendingRequests(TAG_REQUEST);
		super.onStop();
	}

	/* ******************************************************************************************
	 * 															    Methods
	 */
	
	final String formattedDateTimeLabel(String timestamp) {
		// Expects timestamps shaped "dd-MM-yyyy HH:mm" in the default time zone. If parsing fails,
		// dt keeps its initial value, the current time, so the row is labelled as if sent now.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date dt = new Date();
		try {
			dt = sdf.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Date now = new Date();
		
	    // formatSameDayTime returns only the SHORT time when dt falls on the same day as now, and
	    // otherwise only the MEDIUM date. A message from this morning shows its hour and minute,
	    // while one from last week shows just its date.
	    String ret = (String)DateUtils.formatSameDayTime(dt.getTime(), now.getTime(), SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

		Log.d(TAG, "DATETIMESTAMP: " + timestamp + " - TO: " + ret);
		return ret;
	}
	
	final void checkInternet() {
		if ( ! Utils.isInternetConnected(getActivity()) ) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Warning");
			alert.setMessage("No Internet Connection!\nTry again.");
			alert.setCancelable(false);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		}	
    }
    
    final void processData(String json) {
    	mAdapter.parseJson(json);
    	mAdapter.notifyDataSetChanged();
    	// scroll to the end
    	getListView().post(new Runnable() {
		        	@Override
		        	public void run() {
		        		// Posting defers this until the list has handled the data change, so it
		        		// targets the new last index, for example 19 for 20 messages.
		        		getListView().setSelection(mAdapter.getCount() - 1);
		        	}
		});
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
    
    final String getConversationId() {
    	// Requires ViewChatDetailsActivity as the host; the cast fails under any other activity.
    	return ((ViewChatDetailsActivity)getActivity()).getConversationId();
    }
    
    final void fetchData() {
    	// The indicator goes up here and comes down in whichever listener runs. getParams reads
    	// the conversation id when Volley builds the body.
    	showBusy(true);

		StringRequest req = new StringRequest(Request.Method.POST, URL_get_details, 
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
					Toast.makeText(getActivity(), "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
					}
        	}) {
				@Override
			     protected Map<String, String> getParams() throws AuthFailureError {
			         Map<String, String> params = new HashMap<String, String>();
			         params.put("conversation_id", getConversationId());
			         params.put("getmsgdet", "yes");
			         return params;
			     }
        	};
		VanshApp.getInstance().addToRequestQueue(req, TAG_REQUEST, false);
        }
    
    final View.OnClickListener onClickSendMsg = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// hide the keyboard
			View view = getActivity().getWindow().getCurrentFocus();
		    // check for any focused views
		    if (view != null) {
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
			
			// getText().toString() gives a string, so after trim the emptiness check is what
			// rejects blank input. For example, "   " trims to "" and shows the toast instead of
			// sending.
			String msg = editNewMsg.getText().toString().trim();
			if (msg == null || TextUtils.isEmpty(msg) || msg.length() < 1) {
				Toast.makeText(getActivity(), "Please type a message to send!", Toast.LENGTH_SHORT).show();
			} else {
				ViewChatDetailsActivity act = (ViewChatDetailsActivity)getActivity();
				// The box is not cleared here. It is cleared in onMsgSent only after the server
				// replies successfully, so a failed send keeps the typed text.
				act.sendMsg(msg);
			}
		}
	};
    
    public final void onMsgSent() {
		// The activity calls this only from its success listener. Refetching replaces the list
		// with the server's copy of the thread and scrolls to its end.
		editNewMsg.setText("");
		fetchData();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// clicking on an item
		JChatDetail item = (JChatDetail)mAdapter.getItem(position);
	}
	
    /* ******************************************************************************************
     * 															ChatDetailsAdapter class
     */
    private class ChatDetailsAdapter extends BaseAdapter {
    	LayoutInflater inflater;
    	JChatDetailsData data;
    	
    	public ChatDetailsAdapter(Context context) {
    		inflater = LayoutInflater.from(context);
    		// data stays null until the first parse, and getCount and getItem treat null as an
    		// empty list.
    		data = null;
    	}
    	
    	public void parseJson(String json) {
    		// Replaces the whole list with the parsed reply rather than appending. The caller must
    		// then call notifyDataSetChanged.
    		data = JChatDetailsData.parseJson(json);
    	}
    	
    	public Object getData() {
    		return data;
    	}
    	
		@Override
		public int getCount() {
			return (data != null) ? data.messages_details.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (data != null) ? data.messages_details.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			JChatDetail thischat = (JChatDetail)getItem(position);
			// The member id string is parsed and compared with the message's sender_id. Member 7
			// sees messages with sender_id 7 in the sent group and all others in the received
			// group.
			boolean sent = (Integer.valueOf(getUserId()) == thischat.sender_id);
			
		    ViewHolder holder = null;
		    // A recycled row keeps its ViewHolder. The holder's views are still looked up again
		    // below on every call, because a row last drawn as received may now hold a sent
		    // message, or the reverse.
		    if (v == null) {
		    	v = inflater.inflate(R.layout.item_list_chatmsg, parent, false);
		        holder = new ViewHolder();
		        v.setTag(holder);
		    } else {
		    	holder = (ViewHolder)v.getTag();
		    }
		    
		    if (sent) {
			    holder.message = (TextView)v.findViewById(R.id.text_message_sent);
			    holder.datestamp = (TextView)v.findViewById(R.id.text_timestamp_sent);
			    // Each row layout holds both groups, and exactly one is made visible, so a reused
			    // row never shows the side of the message it held before.
			    v.findViewById(R.id.group_sent).setVisibility(View.VISIBLE);
			    v.findViewById(R.id.group_received).setVisibility(View.GONE);
		    } else {
			    holder.message = (TextView)v.findViewById(R.id.text_message_received);
			    holder.datestamp = (TextView)v.findViewById(R.id.text_timestamp_received);
			    v.findViewById(R.id.group_sent).setVisibility(View.GONE);
			    v.findViewById(R.id.group_received).setVisibility(View.VISIBLE);
		    }

		    holder.message.setText(thischat.message);
		    holder.datestamp.setText(formattedDateTimeLabel(thischat.datestamp));
		    
		    return v;
		}
		
		private class ViewHolder {
			public TextView message, datestamp;
		}
    }
}
