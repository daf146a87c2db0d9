/*
 * Hosts the organisation's messages as a nested tab host with an Official tab and a Member tab,
 * each a child fragment. The host activity must be an OrgDataListener. It supplies the
 * organisation item in onCreate and again in onActivityCreated, where the item's name, id and
 * flags are logged. Two dialog helpers either tell the user a join request is pending or offer to
 * join. A join is handed back to the activity through sendJoinRequest.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class OrgFragmentMsgs extends Fragment {
	private final static String TAG = "OrgFragmentMsgs";
	
	OrgDataListener mListener;
	
	JOrgItem mOrgItem;
	
	private FragmentTabHost mTabhost;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try { mListener = (OrgDataListener) activity; }
		catch(ClassCastException e) {
			String msg = 
					activity.toString() + " must implement OrgDataListener!";
			Log.e(TAG, msg);
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_org_messages, container, false);
		
		mTabhost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
		// setup must run before addTab. The child fragment manager keeps the tab fragments nested
		// inside this one, and tabcontent is the container they fill.
		mTabhost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		// Both tab fragments are created with null arguments, so they receive no bundle from here.
		mTabhost.addTab(mTabhost.newTabSpec("official").setIndicator("Official"), MyOrgOfficialMsgsFragment.class, null);		
		mTabhost.addTab(mTabhost.newTabSpec("member").setIndicator("Member"), MyOrgMemberMsgsFragment.class, null);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
		Log.d(TAG, String.format(Locale.getDefault(), 
				"ORGITEM.name: %s, ID: %d, OWNER: %s, OFFICIAL: %s", 
				mOrgItem.organisation_name, mOrgItem.organisation_id, 
				String.valueOf(mOrgItem.is_owner), String.valueOf(mOrgItem.is_official)));
	}
	
	final void showRequestPendingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Your join request is still pending!");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	final void showAskJoinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("JOIN");
		// The name and address come from mOrgItem, so this dialog needs onCreate to have run
		// first.
		builder.setMessage(String.format("You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?", mOrgItem.organisation_name, mOrgItem.address));
		builder.setPositiveButton("Request to Join", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes before the activity is asked to send the request; this
				// fragment does no network work itself.
				dialog.cancel();
				mListener.sendJoinRequest();
			}
		});
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
