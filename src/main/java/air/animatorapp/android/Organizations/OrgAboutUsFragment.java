package air.animatorapp.android.Organizations;

import air.animatorapp.android.R;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * "About Us" tab: shows the organisation's about_us text, read only. Officials edit it from the
 * Settings tab (Dialogs.MyOrgAboutUsFragment).
 */
public class OrgAboutUsFragment extends Fragment {
	private static final String TAG = "OrgAboutUsFragment";

	OrgDataListener mListener;
	TextView tvAboutUs;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {mListener = (OrgDataListener)context;}
		catch(ClassCastException e) {
			String msg = context.toString() + " must implement OrgDataListener!";
			Log.e(TAG, msg);
			throw new ClassCastException(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required, or onPrepareOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_org_tab_about_us, container, false);
		tvAboutUs = (TextView) v.findViewById(R.id.textAboutUs);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every show, so the tab follows the host's current organisation item.
		tvAboutUs.setText(mListener.getMyOrgItem().about_us);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Nothing to refresh or search here.
		menu.findItem(R.id.menu_refresh).setEnabled(false);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem.collapseActionView();
		searchItem.setVisible(false);

		super.onPrepareOptionsMenu(menu);
	}
}
