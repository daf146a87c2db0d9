/*
 * Shows the current member's active chats and opens one when tapped. On each resume with a
 * connection, it POSTs the member id, parses the reply into ChatsAdapter and refreshes the list;
 * fetches still pending are cancelled by tag in onStop. A tap passes the row's chat head to
 * ViewChatsActivity.onClickChatHead, so the fragment needs that activity as its host. Rows show
 * the name, date text, last message and a profile image loaded through the app's image loader.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JActiveChats;
import air.animatorapp.android.Models.JChatHead;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class ViewChatsFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ViewChatsFragment";
	private static final String TAG_REQUEST = "tag_request_get_chats";
	private static final String URL_get_chats = "https://server.example/heads/view_messages.php";
		
	ChatsAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "ViewChatsFragment.onCreateView()");
		View v = inflater.inflate(R.layout.fragment_view_chats, container, false);
		
        // Built here but attached in onActivityCreated, once getListView can return the list.
        mAdapter = new ChatsAdapter(getActivity());
		
		return v;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "ViewChatsFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	    setListAdapter(mAdapter);
	    getListView().setOnItemClickListener(this);
	    
	    // Only warns. onResume skips the fetch through its own connectivity check.
	    checkInternet();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "ViewChatsFragment.onResume()");
		super.onResume();
		
		if (Utils.isInternetConnected(getActivity())) {
			// Every resume refetches, so the chat list is reloaded, for example after returning
			// from a conversation.
			fetchData();
		}
	}
	
	@Override
	public void onStop() {
		// Volley calls no listener for a cancelled request, so a reply arriving after the stop is
		// not parsed into the adapter.
		VanshApp.getInstance().cancelPendingRequests(TAG_REQUEST);
		super.onStop();
	}
	
	/* ******************************************************************************************
	 * 															    Methods
	 */
	
	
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
    
    final void fetchData() {
    	// The indicator comes down in either listener. getParams runs when Volley builds the POST
    	// body, so the member id is read at dispatch time.
    	showBusy(true);

		StringRequest req = new StringRequest(Request.Method.POST, URL_get_chats, 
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
			         params.put("user_id", getUserId());
			         params.put("getmsg", "yes");
			         return params;
			     }
        	};
		VanshApp.getInstance().addToRequestQueue(req, TAG_REQUEST, false);
        }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// clicking on an item
		JChatHead item = (JChatHead)mAdapter.getItem(position);
		// getItem returns null until a reply has been parsed, so a tap before then does nothing.
		if (item != null) {
			((ViewChatsActivity)getActivity()).onClickChatHead(item);
		}
	}
	
    /* ******************************************************************************************
     * 															ChatsAdapter class
     */
    private class ChatsAdapter extends BaseAdapter {
    	LayoutInflater inflater;
    	JActiveChats data;
    	
    	public ChatsAdapter(Context context) {
    		inflater = LayoutInflater.from(context);
    		data = null;
    	}
    	
    	public void parseJson(String json) {
    		data = JActiveChats.parseJson(json);
    	}
    	
    	public Object getData() {
    		return data;
    	}
    	
		@Override
		public int getCount() {
			// Null data means no reply has been parsed yet, and it gives an empty list rather than
			// an exception.
			return (data != null) ? data.messages.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (data != null) ? data.messages.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
		    ViewHolder holder = null;
		    
		    // Child views are looked up once per inflated row and cached in the ViewHolder stored
		    // as the view's tag. Recycled rows reuse them.
		    if (v == null) {
		    	v = inflater.inflate(R.layout.item_list_chat, parent, false);
		        holder = new ViewHolder();
			    holder.name = (TextView)v.findViewById(R.id.text_name);
				holder.datestamp = (TextView)v.findViewById(R.id.text_datestamp);
				holder.lastmessage = (TextView)v.findViewById(R.id.text_lastmessage);
		        holder.profileimageview = (NetworkImageView)v.findViewById(R.id.profile_imageview);
		        v.setTag(holder);
		    } else {
		    	holder = (ViewHolder)v.getTag();
		    }

		    JChatHead item = (JChatHead)getItem(position);
		    if (item != null) {
			    holder.name.setText(item.name);
			    holder.datestamp.setText(item.datestamp);
			    holder.lastmessage.setText(item.lastmessage);
			    
				// A null or empty image URL clears the drawable, so a recycled row does not keep
				// the picture of the chat it showed before.
				if ( ! TextUtils.isEmpty( item.profileimage )) {
					holder.profileimageview.setImageUrl(item.profileimage, VanshApp.getInstance().getImageLoader());
				} else {
					holder.profileimageview.setImageDrawable(null);
					holder.profileimageview.invalidate();
				}
		    }
		    
		    return v;
		}
		
		private class ViewHolder {
			public TextView name, datestamp, lastmessage;
			public NetworkImageView profileimageview;
		}
    }
}
