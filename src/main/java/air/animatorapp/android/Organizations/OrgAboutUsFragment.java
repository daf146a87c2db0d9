package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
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
 * Settings tab (Dialogs.MyOrgAboutUsFragment). OrgContactUsFragment shows contact_info the same way.
 */
public class OrgAboutUsFragment extends Fragment {
	// The class's own name, so OrgContactUsFragment logs under its name.
	private final String TAG = getClass().getSimpleName();

	OrgDataListener mListener;
	TextView tvShownText;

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
		View v = inflater.inflate(getLayoutId(), container, false);
		tvShownText = (TextView) v.findViewById(getTextViewId());
		return v;
	}

	/** The tab's layout, holding the TextView getTextViewId() that shows getShownText(). */
	int getLayoutId() {
		return R.layout.fragment_org_tab_about_us;
	}

	int getTextViewId() {
		return R.id.textAboutUs;
	}

	String getShownText(JOrgItem orgItem) {
		return orgItem.about_us;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every show, so the tab follows the host's current organisation item.
		tvShownText.setText(getShownText(mListener.getMyOrgItem()));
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
