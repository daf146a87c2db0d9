/*
 * Hosts the screen for one conversation. It restores the chat head from the saved state, or else
 * from the launching intent's "chat_head" extra, and posts new messages through the app-wide
 * Volley queue. The detail fragment in R.id.chats_list calls sendMsg. A successful reply calls
 * back into that fragment's onMsgSent, which clears the input and reloads the thread. The busy
 * flag mirrors the progress indicator, so onStop can close the indicator when it cancels a pending
 * send by its tag.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JChatHead;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class ViewChatDetailsActivity extends FragmentActivity {
	private static final String TAG = "ViewChatDetailsActivity";
	private static final String request_tag = "request_tag_send_msg";
	private static final String URL_send_msg = "https://server.example/heads/send_message.php";
	
	boolean backAllowed = true;
	RequestQueue requestQ;
	
	JChatHead mChatHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_chat_details);
		
		// After recreation the saved bundle wins over the intent. A bundle saved while mChatHead
		// was null has no "chat_head" entry and leaves it null.
		if (savedInstanceState != null) {
			mChatHead = savedInstanceState.getParcelable("chat_head");
		} else {
			mChatHead = getIntent().getParcelableExtra("chat_head");
		}
		
		backAllowed = true;
	}
	
	protected void onSaveInstanceState(Bundle outState) {
	    if (mChatHead!= null) {
	        outState.putParcelable("chat_head", mChatHead);
	    }
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (backAllowed) {
			super.onBackPressed();
	        setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		if (requestQ != null) {
			requestQ.cancelAll(request_tag);
			// A cancelled request calls neither listener.
			if (busy) showBusy(false);
		}
		
		super.onStop();
	}
	
	public String getConversationId() {
		return String.valueOf(mChatHead.conversation_id);
	}
	
	public String getReceiverId() {
		// The member id must parse as a decimal int, or Integer.valueOf throws. The other party is
		// chosen by comparing against receiver_id. With sender_id 7 and receiver_id 12, member 12
		// yields "7" and member 7 yields "12".
		String userId = getMemberId();
		int userid = Integer.valueOf(userId);
		return String.valueOf((userid == mChatHead.receiver_id) ? mChatHead.sender_id : mChatHead.receiver_id);
	}
	
    final ViewChatDetailsFragment getFragment() {
    	Fragment f = getFragmentManager().findFragmentById(R.id.chats_list);
    	return (ViewChatDetailsFragment)f;
    }
	
    final void checkInternet() {
		if ( ! Utils.isInternetConnected(this) ) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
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
    
    /**
     * True from showBusy(true) until showBusy(false). onStop reads it to close the indicator,
     * because a cancelled send reaches no listener.
     */
    private boolean busy = false;

    final void showBusy(boolean flag) {
    	busy = flag;
    	if (flag) {
    		Progressor.show(this, "", "Please wait...");
    	} else {
    		Progressor.dismiss();
    	}
    }

    final void setupRequestQueue() {
    	// Only onStop uses this reference, to cancel by tag. sendMsg enqueues through VanshApp
    	// directly, so this merely marks that a send has been attempted.
    	requestQ = VanshApp.getInstance().getRequestQueue();
    }
    
    final String getMemberId() {
    	return Utils.getMemberId(this);
    }
    
    final void onMsgSent() {
    	// A missing or wrong-type fragment is printed and swallowed. The send still counts as
    	// done, but the thread is not cleared or reloaded.
    	try {
    		getFragment().onMsgSent();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	public void sendMsg(final String msg) {
		showBusy(true);
		
		if (requestQ == null) {
			setupRequestQueue();
		}

		// Volley calls getParams when it builds the POST body. The member, receiver and
		// conversation ids are therefore read at dispatch time, not when sendMsg is called.
		StringRequest req = new StringRequest(Request.Method.POST, URL_send_msg, 
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.d(TAG, "RESPONSE-SUCCESS: " + response);
					showBusy(false);
					onMsgSent();
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Log.e(TAG, "RESPONSE ERROR: " + error.getMessage());
					Toast.makeText(ViewChatDetailsActivity.this, "Error sending message!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
				}
			}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("sender_id", getMemberId());
						params.put("receiver_id", getReceiverId());
						// A conversation_id of -1 or lower leaves the key out, so the server gets
						// only the two member ids.
						if (mChatHead.conversation_id > -1) {
							params.put("conversation_id", getConversationId());
						}
						params.put("message", msg);
						params.put("message_type", "text");
						params.put("sendmsg", "yes");
						return params;
				}
		};
		
		// Not retried: a reply that times out may come after the server stored the message.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
		// The tag is the one onStop cancels, so leaving the screen drops a send still pending.
		// Under the policy above there is one attempt of up to 10000 ms, and with zero retries the
		// 2.0 backoff never applies.
		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
	}
}
