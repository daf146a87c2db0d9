/*
 * Shows a fixed invite layout for an organisation. While it is shown, it disables the refresh item
 * and collapses and hides the search item of the options menu. The organisation item comes from
 * the host, which must implement OrgDataListener.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class OrgInviteMoreFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {mListener = (OrgDataListener)activity;}
		catch(ClassCastException e) {
			String msg = activity.toString() + " must implement OrgDataListener!";
			Log.e("OrgInviteMoreFragment", msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {mListener = (OrgDataListener)context;}
		catch(ClassCastException e) {
			String msg = context.toString() + " must implement OrgDataListener!";
			Log.e("OrgInviteMoreFragment", msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
		
		// Without this call, the platform would not call this fragment's onPrepareOptionsMenu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_invite_more, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(false);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// Collapsing first closes an open search view before its item is hidden.
		searchItem.collapseActionView();
		searchItem.setVisible(false);
		
		super.onPrepareOptionsMenu(menu);
	}
}
