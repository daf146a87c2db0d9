/*
 * Lists the current member's referrals and lets the user send a reminder to each referral that is
 * not yet active. The adapter is created in onCreateView, attached in onActivityCreated, and
 * filled by fetchData, which posts the member id and passes the response to processData. onResume
 * fetches only while connected and while the adapter has no data, so once a response is parsed
 * later resumes do not reload. A reminder builds a plain-text share intent, aimed at one specific
 * package when it is installed and otherwise at the system chooser.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JReferral;
import air.animatorapp.android.Models.JReferralData;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ViewReferralsFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ViewReferralsFragment";

	/**
	 * The tag this fragment's referrals request is queued under.
	 */
	private static final String TAG_REQUEST = "tag_request_referrals";

	private static final String URL_get_referrals = "https://api.example/heads/my_referrals.php";

	ReferralsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_referrals, container, false);

		// The adapter is created here, before onActivityCreated attaches it, so onResume can
		// already read its data.
		mAdapter = new ReferralsAdapter(getActivity());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);
		// Row clicks go to onItemClick, which ignores them. Reminders start only from each row's
		// button.
		getListView().setOnItemClickListener(this);
		checkInternet();
	}

	@Override
	public void onResume() {
		super.onResume();

		// getData stays null until the first successful response, so a failed fetch is tried again
		// on the next resume. A parsed result, even an empty one, stops any further fetches.
		if (Utils.isInternetConnected(getActivity()) &&
				mAdapter.getData() == null)
				fetchData();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long arg3) {
		// do nothing
	}

	final void onClickRemind(String name, String community) {
		String msg = String.format("%s, " +
							"this is to remind you that I have added you to %s community in Vansh App. " +
							"Download the app to join me and our relatives immediately!\n" +
							"http://goo.gl/O9EWmU", 
							name, community);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		// If the target package is installed, the intent goes straight to it. Otherwise a toast
		// explains, and the chooser lets the user pick any app that accepts plain text.
		if (Utils.whatsappInstalled()) {
			shareIntent.setPackage("com.whatsapp");
			getActivity().startActivity(shareIntent);
		}
		else {
			Toast.makeText(getActivity(), 
					"WhatsApp is not installed!\nChoose the app to share with.", 
					Toast.LENGTH_LONG).show();
			getActivity().startActivity(
					Intent.createChooser(shareIntent, "Share via:"));
		}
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
		// Each response replaces the adapter's data outright and is not merged with earlier
		// results.
		JReferralData rd = new JReferralData();
		rd.parseJson(json);
		mAdapter.setData(rd);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the shared progress dialog so that the request callbacks can turn it on or off with
	 * one flag.
	 */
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

	final void fetchData()
	{
		// The dialog is shown before the request is queued, and each callback closes it as its
		// first step.
		showBusy(true);

		StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
			URL_get_referrals,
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
					// The dialog is already closed at this point, but the toast needs an attached
					// activity. If the fragment is detached, the error is dropped without a
					// message.
					if (getActivity() == null) return;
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
				// Volley evaluates this when it builds the POST body, not when the request is
				// constructed.
				map.put("user_id", getUserId());
				map.put("get", "referrals");
				return map;
			}
		};

		// Adding request to request queue
		VanshApp.getInstance().addToRequestQueue(jsonObjReq, TAG_REQUEST, false);
	}

	/* list adapter */
	private class ReferralsAdapter extends BaseAdapter
	{
		private class ViewHolder {
			public TextView name;
			public TextView status;
			public Button btnRemind;
		}

		private LayoutInflater inflater;
		private Context context;
		/**
		 * Null until setData is called. getCount and getItem treat null as an empty list.
		 */
		private JReferralData data;

		public ReferralsAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
			context = ctx;
			data = null;
		}

		public void setData(JReferralData referralData) {
			data = referralData;
		}
		
		public JReferralData getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.referrals.size();
		}

		@Override
		public Object getItem(int position) {
			return data == null ? null : data.referrals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getItemFirstname(int position) {
			JReferral r = (JReferral) getItem(position);
			// Returns an empty string when no referral exists at that position, so the name view
			// never receives null.
			return (r == null ? "" : r.firstname);
		}
		
		public boolean isReferralActive(int position) {
			JReferral r = (JReferral) getItem(position);
			boolean flag = false;
			// Only status 1 counts as active. Any other value, or missing data, shows the reminder
			// button instead.
			if (r != null && r.status == 1) {
				flag = true; 
			}
			return flag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "LIST ITEM # "+ position);
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.item_list_referal, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.text_name);
				holder.status = (TextView) v.findViewById(R.id.text_status);
				holder.btnRemind = (Button) v.findViewById(R.id.btn_remind);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.name.setText(getItemFirstname(position));

			// Both branches set both visibilities, because a recycled row may still carry the
			// other state.
			if (isReferralActive(position)) {
				holder.btnRemind.setVisibility(View.GONE);
				holder.status.setVisibility(View.VISIBLE);
			}
			else {
				holder.status.setVisibility(View.GONE);
				holder.btnRemind.setVisibility(View.VISIBLE);
				// The position is stored on the button's tag and read at click time, so a recycled
				// button that is bound again reports its current row.
				holder.btnRemind.setTag(Integer.valueOf(position));
				holder.btnRemind.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int pos = ((Integer) v.getTag()).intValue();
								String name = ReferralsAdapter.this.getItemFirstname(pos);
								// The community comes from the whole data set rather than from the
								// row, so every reminder names the same community.
								String community = ReferralsAdapter.this
										.getData().community;
								onClickRemind(name, community);
							}
						});
			}

			return v;
		}

	}
	/* end list adapter */

}
