/*
 * Shows the relatives of the host activity's matid as a list loaded by a POST request through the
 * app's shared Volley queue. On resume an empty list triggers a fetch; the response JSON is parsed
 * into the adapter's JMatRelativesData and the list is redrawn, while errors show a toast. It
 * works only inside MatManageRelativesActivity, whose matid and showNext it reads by casting
 * getActivity(), and a row tap goes back to that activity to open the detail view. Pending
 * requests under its tag are cancelled in onStop.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatRelative;
import air.animatorapp.android.Models.JMatRelativesData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class MatManageRelativesFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private static final String URL_get_relatives = "https://server.example/heads/get_relatives.php";
	private static final String TAG = "MatManageRelativesFragment";
	/**
	 * Tag attached to every fetch so onStop can cancel any still in flight.
	 */
	private static final String request_tag = "tag_get_relatives";

	/**
	 * Created in onActivityCreated, which runs before onResume reads its count.
	 */
	RelativesAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mat_manage_relatives, container, false);

		Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
		// The Next button appears only when the host was started with show_next.
		btnNext.setVisibility(getShowNext() ? View.VISIBLE : View.GONE);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new RelativesAdapter();
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onStop() {
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		super.onStop();
	}

	@Override
	public void onResume() {
		// Fetches only while nothing is loaded, so coming back to this screen keeps the current
		// rows; after adding or deleting, the activity calls fetchMatRelatives directly instead.
		if (mAdapter.getCount() < 1) {
			fetchMatRelatives();
		}
		getActivity().setTitle(R.string.title_activity_mat_relatives);
		super.onResume();
	}

	public void onRelativeAdded(JMatRelative relative) {
		mAdapter.addMember(relative);
		mAdapter.notifyDataSetChanged();
	}

	final void checkInternet() {
		// The warning is shown only when offline; it cannot be cancelled by Back or an outside
		// tap, only by Ok.
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		// Each fetch shows the spinner once, and both the success and the error listener dismiss
		// it.
		if (flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	final void onRelativesLoaded(String json) {
		// Replaces the adapter's data with the parsed response rather than merging it with rows
		// already shown.
		mAdapter.parseJson(json);
		mAdapter.notifyDataSetChanged();
	}

	public final void fetchMatRelatives() {
		// Offline: warn and return before the spinner appears or any request is made.
		if (!Utils.isInternetConnected(getActivity())) {
			checkInternet();
			return;
		}
		showBusy(true);

		// Volley delivers both listeners on the main thread, so they can touch the views and show
		// toasts directly.
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_relatives, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				showBusy(false);
				Log.d(TAG, "SUCCESS RESPONSE: " + response);
				onRelativesLoaded(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
				showToast("Error connecting to server!\nCheck your internet and try again.");
			}
		}) {
			/**
			 * Passing parameters to the post method
			 * */
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the POST body, so matid is read from the
				// host at send time; the body carries matid and get=relatives.
				Map<String, String> params = new HashMap<String, String>();
				params.put("matid", getMatId());
				params.put("get", "relatives");
				Utils.dumpParams(URL_get_relatives, params);
				return params;
			}
		};
		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
	}

	final MatManageRelativesActivity getParentActivity() {
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		return ((MatManageRelativesActivity) getActivity());
	}

	final String getMatId() {
		return getParentActivity().getMatId();
	}

	final boolean getShowNext() {
		return getParentActivity().getShowNext();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns null while no data is loaded; that case shows a toast instead of opening
		// the detail view.
		JMatRelative relative = (JMatRelative) mAdapter.getItem(position);
		if (relative != null) {
			getParentActivity().onClickRelative(relative);
		} else {
			showToast("Unknown error!");
		}
	}

	/**
	 * Caches a row's three text views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tvName;
		public TextView tvPhone;
		public TextView tvInfo;
	}

	private class RelativesAdapter extends BaseAdapter {
		/**
		 * Null until the first parse or addMember; getCount and getItem treat null as an empty
		 * list.
		 */
		JMatRelativesData data;

		public RelativesAdapter() {
		}

		public void parseJson(String json) {
			data = JMatRelativesData.parseJson(json);
		}

		/**
		 * Starts an empty list when nothing was loaded yet (the fetch failed or never ran).
		 */
		public void addMember(JMatRelative relative) {
			if (data == null) data = new JMatRelativesData();
			data.relatives.add(relative);
		}

		@Override
		public int getCount() {
			return data != null ? data.relatives.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (data != null) ? data.relatives.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they change when the data is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A new row is inflated and its holder stored only when there is no recycled view; a
			// recycled view brings its holder back through getTag.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_mat_relative, parent, false);
				holder = new ViewHolder();
				holder.tvName = (TextView) v.findViewById(R.id.textName);
				holder.tvPhone = (TextView) v.findViewById(R.id.textPhone);
				holder.tvInfo = (TextView) v.findViewById(R.id.textInfo);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			JMatRelative relative = (JMatRelative) getItem(position);
			holder.tvName.setText(relative.relativename);
			holder.tvPhone.setText(relative.relativephone);
			holder.tvInfo.setText(relative.relativeinfo);
			return v;
		}
	}
}
