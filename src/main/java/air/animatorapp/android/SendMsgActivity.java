/*
 * Lets the user type a text message to the member passed in the launching intent and POSTs it to
 * the message endpoint. On success it sets RESULT_OK and finishes. The member is written to saved
 * state so a recreated activity still knows the receiver. The busy flag tracks the progress dialog
 * so that onStop, after cancelling the tagged request, can close a dialog that no listener will
 * close.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JMember;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

public class SendMsgActivity extends Activity {
	public static final String	TAG					= "SendMsgActivity";
	public static final String	KEY_PARAMETER_MEMBER	= "key_member";
	private static final String URL_send_msg = "https://api.server.example/heads/send_message.php";
	private static final String request_tag = "request_tag_send_msg";
	EditText editMsg;
	/**
	 * Read by getParams for receiver_id and conversation_id.
	 */
	JMember _member;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		editMsg = (EditText) findViewById(R.id.edit_msg);
		// Saved state takes precedence so a recreated activity uses the member it saved, not the
		// intent extra again.
		if (savedInstanceState != null) {
			_member = savedInstanceState.getParcelable(KEY_PARAMETER_MEMBER);
		} else {
			_member = getIntent().getParcelableExtra(KEY_PARAMETER_MEMBER);
		}
		// The soft keyboard is shown only if the field actually got focus.
		if(editMsg.requestFocus()) {
		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}				
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PARAMETER_MEMBER, _member);
	}

	@Override
	protected void onStop() {
		// Cancels only requests with this activity's tag.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		// A cancelled request calls neither listener.
		if (busy) showBusy(false);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Pressing back tells the caller that no message was sent.
		setResult(RESULT_CANCELED);		
		super.onBackPressed();
	}

	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
	}

	final String getMemberId() {
		return Utils.getMemberId(this);
	}

	/**
	 * Mirrors whether the progress dialog is showing; only showBusy changes it.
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

	public void onClickSubmit(View v) {
		// Hides the keyboard first so the toast or dialog that follows is not covered.
		View view = this.getWindow().getCurrentFocus();
		if (view != null) { 
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		String msg = editMsg.getText().toString().trim();
		// The text is trimmed first, so a message of only spaces is rejected.
		if ( msg == null || msg.length() < 1) {
			Toast.makeText(this, "Please type a message to send.", Toast.LENGTH_SHORT).show();
			return;
		}
		// When offline, checkInternet shows its dialog and the second check skips the send, so
		// nothing is queued.
		checkInternet();
		if (Utils.isInternetConnected(this)) {
			sendMsg(msg);
		}		
	}

	final void onMsgSent() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shows the busy dialog until a listener or onStop dismisses it.
	 */
	final void sendMsg(final String msg) {
		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST, URL_send_msg, new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				Log.d(TAG, "RESPONSE-SUCCESS: " + resp);
				showBusy(false);
				onMsgSent();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Log.e(TAG, "RESPONSE ERROR: " + error.getMessage());
				Toast.makeText(
					SendMsgActivity.this,
					"Error sending message!\nCheck your internet connection and try again.",
					Toast.LENGTH_LONG).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The sender is the logged-in member from Utils; the receiver comes from the
				// member passed in.
				params.put("sender_id", getMemberId());
				params.put("receiver_id", String.valueOf(_member.receiver_id));
				// A conversation_id of -1 or lower leaves the field out; for example, -1 sends
				// only the sender, receiver, message and flag fields.
				if(_member.conversation_id > -1) {
					params.put("conversation_id", String.valueOf(_member.conversation_id));
				}				
				params.put("message", msg);
				params.put("message_type", "text");
				params.put("sendmsg", "yes");
				return params;
			}
		};

		// Not retried: a reply that times out may come after the server stored the message.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
		// This policy's 10-second timeout differs from Volley's default, so VanshApp keeps it
		// instead of adding retries.
		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
	}
}
