/*
 * Specialises the message list for an organisation's official messages: it loads on every start,
 * requests the official messages of mOrgItem, and shows the post row only to official users who
 * hold the POST privilege. A user who is not official and whose join status is not 3 gets a dialog
 * instead of the replies screen when the list comes back empty or a message is tapped: status 2
 * leads to the pending dialog and any other status to the join offer. Posting opens an input
 * dialog that cannot be dismissed by back, sends the trimmed text in a single attempt, and passes
 * the response to onMessagePosted, which puts it at the top.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgMessage;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.CPrivileges;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.Locale;
import java.util.Map;

public class MyOrgOfficialMsgsFragment extends	MyOrgMsgsFragment {

	private static final String TAG = "MyOrgOfficialMsgsFR";
	
	/**
	 * Posts use their own tag so that each tag cancels only its own kind of request.
	 */
	private static final String REQUEST_TAG = "official_msgs_request";
	private static final String URL_post_msg = "https://api.example/heads/post_officialmsg.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before super.onActivityCreated; mOrgItem and actionLayout already exist from
		// onCreate and onCreateView.
		enableMessagePosting(mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST));		
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		// A post cancelled here never reaches onMessagePosted after the fragment has stopped.
		VanshApp.getInstance().cancelPendingRequests(REQUEST_TAG);
		super.onStop();
	}

	@Override
	protected String getJsonArrayName() {
		// Must match the array key in the official messages response.
		return "official_messages";
	}

	@Override
	protected void onClickPostMsg() {
		readMessage();
	}
	
	@Override
	protected boolean canFetchMessages() {
		return true; // always fetch official messages
	}	

	@Override
	protected void onFinishLoadingMessages() {
		// Prompts only when the list is empty. For example, a user who is not official with join
		// status 2 gets the pending dialog, status 3 gets nothing, and any other status, such as
		// 0, gets the join offer; official users see neither.
		if (mAdapter.getCount() < 1 && !mOrgItem.is_official) {
			if (mOrgItem.join_status != 3) { // 3 - JOIN REQUEST IS ACCEPTED;
				if (mOrgItem.join_status == 2) {
					showRequestPendingDialog();
				} else {		
					showAskJoinDialog();
				}
			}
		}
	}
	
	@Override
	protected Map<String, String> getLoadMessagesParams() {
		Map<String, String> params = new HashMap<String, String>();
		// The organisation id is read when Volley builds the request body.
		params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
		params.put("get", "officialmsgs");   	
		return params;	
	}

	@Override
	protected void onClickedMessage(JOrgMessage msg) {
		Log.d(TAG, String.format(Locale.getDefault(), "Message Clicked: %s, join_status: %d, is_owner: %s, is_official: %s", msg.message, 
				mOrgItem.join_status, String.valueOf(mOrgItem.is_owner), String.valueOf(mOrgItem.is_official)));
		
		// if join_status != 3 (i.e. ACCEPTED)
		if (!mOrgItem.is_official && mOrgItem.join_status != 3) {
			if (mOrgItem.join_status == 2) { // pending approval
				showRequestPendingDialog();
			} else { // ask the person if they want to join
				showAskJoinDialog ();
			}
		} else {						
			// Official users and those with status 3 open the replies screen; the message and the
			// organisation go as Parcelable extras under the keys that MyOrgRepliesActivity reads.
			Intent i = new Intent(getActivity(), MyOrgRepliesActivity.class);
			i.putExtra("message_item", msg);
			i.putExtra("org_item", mOrgItem);
			startActivity (i);
	
		}
	}
	
   /**
    * Informational only; the Ok button just closes it.
    */
   final void showRequestPendingDialog() {
   	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
   	alert.setTitle("Request Pending");
   	alert.setMessage("Your request to join this organisation is still pending!");
   	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
 		@Override
 		public void onClick(DialogInterface dialog, int which) {
 			dialog.cancel();
 		}
 	});
   	
   	AlertDialog dlg = alert.create();
   	dlg.show();    
   }		
	
	/**
	 * Shows the organisation's name and address; accepting passes the request to the host's
	 * sendJoinRequest.
	 */
	final void showAskJoinDialog() {
   	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
   	alert.setTitle("JOIN");
   	alert.setMessage(String.format("You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?", 
   			mOrgItem.organisation_name, mOrgItem.address));
   	alert.setPositiveButton("Request to Join", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				mListener.sendJoinRequest();	
			}
		});
   	
   	alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});   	
   	
   	AlertDialog dlg = alert.create();
   	dlg.show();
	}

	
	/**
	 * The inflated layout has no parent, so null is passed; setCancelable(false) means only Cancel
	 * or Post closes the dialog.
	 */
	final void readMessage() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.read_message, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(v);

		final EditText editMsg = (EditText) v.findViewById(R.id.edit_msg);

		alert.setCancelable(false);

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		alert.setPositiveButton("Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Surrounding whitespace is trimmed before the text is sent.
				String msg = editMsg.getText().toString().trim();
				postMsg(msg);
			}
		});

		AlertDialog dlg = alert.create();
		dlg.show();
	}

	final String getUserId() {
		return Utils.getMemberId(getActivity());
	}

	/**
	 * Success goes through the base onMessagePosted, and failure shows only a toast; postmsg is
	 * always sent as the fixed value yes.
	 */
	final void postMsg(final String msg) {
		if (!Utils.isInternetConnected(getActivity())) { 
			showToast ("NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			StringRequest req = new StringRequest(Request.Method.POST, URL_post_msg,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.d(TAG, "SUCCESS RESPONSE: " + response);
							onMessagePosted(response);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
							showToast("Error while posting message!");
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", getUserId());
					params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
					params.put("message", msg);
					params.put("postmsg", "yes");
	   		
					Utils.dumpParams(URL_post_msg, params);
	   		
					return params;
				}
			};

			// Not retried: a reply that times out may come after the server stored the message.
			req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
			// Tagged with REQUEST_TAG, which this class's onStop cancels.
			VanshApp.getInstance().addToRequestQueue(req, REQUEST_TAG, false);
		}
	}


}
