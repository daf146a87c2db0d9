/*
 * Loads an organisation's people from the server and shows them in two lists, officials and
 * ordinary members, which a radio group switches between. The host activity, cast to
 * OrgDataListener in onAttach, supplies the organisation item that both the request and the edit
 * privilege read. fetchMembers posts the organisation id while a busy dialog shows. On success,
 * dataLoaded splits the reply by is_official into two data sets that the two adapters read from
 * shared fields. Every request carries one tag so onStop can cancel it, and onStart reloads while
 * no data has arrived.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JMyOrgMember;
import air.animatorapp.android.Models.JMyOrgMemberData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.CPrivileges;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class OrgFragmentMembers extends Fragment {
	/**
	 * request_tag marks every members request so the cancelPendingRequests call in onStop can find
	 * it.
	 */
	private static final String
		request_tag = "get_members_request",
		TAG = "OrgFragmentMembers",
		URL_get_members = "https://api.example/heads/get_organisation_members_new.php"
		;
	
	/**
	 * Set in onAttach, which runs before onCreate, so onCreate and onActivityCreated can read the
	 * organisation item through it.
	 */
	OrgDataListener mListener;
	
	JOrgItem mOrgItem;
	/**
	 * Both stay null until the first reply is parsed. Meanwhile the adapters report zero rows, and
	 * onStart treats a null memberData as the sign that no load has finished.
	 */
	JMyOrgMemberData memberData, officialData;
	
	OfficialMemberAdapter officialAdapter;
	MemberAdapter memberAdapter;
	
	Animation slide_in_left, slide_out_right;
	
	ListView lvOfficials;
	ListView lvMembers;
	
	RadioGroup radioGroup;
	RadioButton rbtnOfficials, rbtnMembers;
	ViewSwitcher viewSwitcher;
	
	/**
	 * Decided once in onActivityCreated, before the fetch is sent; both adapters read it for every
	 * row to show or hide the action button.
	 */
	private boolean canUpdate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws rather than carry on, because onCreate and onActivityCreated both call mListener.
		try {mListener = (OrgDataListener)activity;}
		catch(ClassCastException e) {
			String msg = activity.toString() + 
					" must implement OrgFragmentMembersListner!";
			Log.e(TAG, msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_org_members_bak, container, false);
		radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup1);
		rbtnOfficials = (RadioButton) v.findViewById(R.id.rbtnOfficial);
		rbtnMembers = (RadioButton) v.findViewById(R.id.rbtnMember);
		viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);
		lvOfficials = (ListView) v.findViewById(R.id.list_officials);
		lvMembers = (ListView) v.findViewById(R.id.list_members);
		TextView emptyOfficials = (TextView) v.findViewById(R.id.emptyViewOfficials);
		TextView emptyMembers = (TextView) v.findViewById(R.id.emptyViewMembers);
		// Each list shows its text view in place of rows whenever its adapter reports zero items,
		// which is the case before any data arrives.
		lvOfficials.setEmptyView(emptyOfficials);
		lvMembers.setEmptyView(emptyMembers);
		officialAdapter = new OfficialMemberAdapter();
		memberAdapter = new MemberAdapter();
		lvOfficials.setAdapter(officialAdapter);
		lvMembers.setAdapter(memberAdapter);
		
		// Loaded once per view and reused for every switch between the lists.
		slide_in_left = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
		slide_out_right = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
		
		viewSwitcher.setInAnimation(slide_in_left);
		viewSwitcher.setOutAnimation(slide_out_right);
		
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Read again here as well as in onCreate. canUpdate and the request parameters use this
		// value.
		mOrgItem = mListener.getMyOrgItem();
		
		// Updating needs both conditions: an official without UPGRADE, or a non-official holding
		// it, gets no action button.
		canUpdate = (mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.UPGRADE));
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.rbtnOfficial) {
					// A ViewSwitcher holds two children and wraps past the last one, so showNext
					// and showPrevious both flip to the other list; the check only picks which
					// call is made.
					viewSwitcher.showNext();
				}
				else if(checkedId == R.id.rbtnMember) {
					viewSwitcher.showPrevious();
				}
			}
		});
		
		fetchMembers();
	}

	@Override
	public void onResume() {
		super.onResume();
		// keep the displayed list in step with the checked radio button
		int id = radioGroup.getCheckedRadioButtonId();
		int viewid = viewSwitcher.getDisplayedChild();
		// Child 1 is treated as the members list and child 0 as the officials list; with two
		// children, one showNext reaches the other.
		if(id == R.id.rbtnMember) {
			if(viewid != 1) {
				viewSwitcher.showNext();
			}
		}
		else if(id == R.id.rbtnOfficial) {
			if(viewid != 0) {
				viewSwitcher.showNext();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Loads again when a load was cancelled by onStop or failed.
		if(memberData == null && !busy) {
			fetchMembers();
		}
	}

	@Override
	public void onStop() {
		// Drops any members request still queued or in flight under this tag, so its listeners do
		// not run while the fragment is stopped, and dismisses the busy dialog they would have.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		if(busy) {
			showBusy(false);
		}
		super.onStop();
	}
	
	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).
		show();
	}
	
	/**
	 * True from the moment a request is sent until its response, its error or the cancel in
	 * onStop; onStart reads it to avoid a duplicate load.
	 */
	private boolean busy = false;

	final void showBusy(boolean flag) {
		// Keeps busy in step with the dialog; each path that ends a request calls this with false.
		busy = flag;
		if(flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		}
		else {
			Progressor.dismiss();
		}
	}
	
	final void onClickMemberAction(JMyOrgMember member, boolean editing) {
		// Officials' rows pass editing as true and members' rows pass false; the member and the
		// organisation item go along as extras.
		Intent i = new Intent(getActivity(), MyOrgUpgradeMemberActivity.class);
		i.putExtra("member", member);
		i.putExtra("org_item", mOrgItem);
		i.putExtra("editing", editing);
		startActivity(i);
	}
	
	final void dataLoaded(String json) {
		// Builds two fresh lists on each reply rather than appending, so a reload replaces the
		// rows. For example, five members of whom two have is_official set give two official rows
		// and three member rows.
		JMyOrgMemberData data = JMyOrgMemberData.parseJson(json);
		
		officialData = new JMyOrgMemberData();
		memberData = new JMyOrgMemberData();
		
		for(int i=0; i<data.members.size(); ++i) {
			if(data.members.get(i).is_official) {
				officialData.members.add(data.members.get(i));
			}
			else {
				memberData.members.add(data.members.get(i));
			}
		}
		
		// Both lists are notified, because one reply fills both.
		officialAdapter.notifyDataSetChanged();
		memberAdapter.notifyDataSetChanged();
	}

	final void fetchMembers() {
		// Without a connection the method returns before showBusy, so busy stays false and nothing
		// is queued.
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}
		
		showBusy(true);
		StringRequest req = new StringRequest(
				StringRequest.Method.POST, 
				URL_get_members,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The dialog is dismissed before the reply is parsed and the lists are
						// filled.
						showBusy(false);
						Log.d(TAG, "SUCCESS RESPONSE: " + response);
						dataLoaded(response);
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
						showToast("Error getting messages!\nCheck your internet connection and try again.");
					}
				}) {
			@Override 
			protected Map<String,String> getParams() 
					throws AuthFailureError { 
				Map<String, String> params = new HashMap<String, String>(); 
				params.put("organisation_id", String.valueOf(mOrgItem.organisation_id)); 
				params.put("get", "orgsmembers");
				
				Utils.dumpParams(URL_get_members, params);
				
				return params;
			} 
		};
		
		// The tag ties this request to the cancel in onStop.
		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
	}
	
	/**
	 * Caches a row's views so a recycled row skips the findViewById lookups; each row stores its
	 * holder as its tag.
	 */
	private class ViewHolder {
		public NetworkImageView profileimageview;
		public TextView tvFirstname;
		public TextView tvDesignation;
		public TextView tvCompany;
		public TextView tvOrgDesignation;
		public TextView tvTimestamp;
		
		public Button btnAction;
		
		public void setText(TextView tv, String data) {
			// Hides the view for null, empty or whitespace-only text (for example "  " trims to
			// length 0). Otherwise it shows the view again, which a reused row needs after an
			// earlier hide.
			if(data == null || TextUtils.isEmpty(data) || data.trim().length() < 1) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(data);
			}
		}
		
		public void setOnClickListener(View.OnClickListener onclickListener) {
			btnAction.setOnClickListener(onclickListener);
		}
	}
	
	View.OnClickListener officialUpdateClickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The member comes from the button's tag, set in getView, so one listener serves every
			// row.
			JMyOrgMember member = (JMyOrgMember) v.getTag();
			onClickMemberAction(member, true);
		}
	};
	
	View.OnClickListener memberUpdateClickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			JMyOrgMember member = (JMyOrgMember) v.getTag();
			onClickMemberAction(member, false);
		}
	};
	
	/**
	 * Rows for officialData. getView is only asked for positions below getCount, so it reads
	 * officialData without a null check.
	 */
	private class OfficialMemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (officialData != null)? officialData.members.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return (officialData != null)? officialData.members.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A null convertView means no row is offered for reuse, so a new row is inflated and
			// its holder attached.
			if(v == null) {
				v = LayoutInflater.from(getActivity()).
						inflate(R.layout.item_list_org_member, parent, false);
				holder = new ViewHolder();
				
				holder.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);
				holder.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
				holder.tvDesignation = (TextView) v.findViewById(R.id.textDesignation);
				holder.tvCompany = (TextView) v.findViewById(R.id.textCompany);
				holder.tvOrgDesignation = (TextView) v.findViewById(R.id.textOrgDesignation);
				holder.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);
				holder.btnAction = (Button) v.findViewById(R.id.btnAction);
				
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();
			}
			
			JMyOrgMember member = officialData.members.get(position);
			holder.setText(holder.tvFirstname, member.firstname);
			holder.setText(holder.tvDesignation, member.designation);
			holder.setText(holder.tvCompany, member.companyname);
			holder.setText(holder.tvOrgDesignation, member.organisation_designation);
			holder.tvTimestamp.setText("Member since " + member.date);
			// With no URL the image is cleared, so a reused row does not keep the previous
			// member's picture.
			if(!TextUtils.isEmpty(member.profileimage)) {
				holder.profileimageview.setImageUrl(
						member.profileimage, 
						VanshApp.getInstance().getImageLoader());
			}
			else {
				holder.profileimageview.setImageDrawable(null);
				holder.profileimageview.invalidate();
			}
			
			if(canUpdate) {
				holder.btnAction.setVisibility(View.VISIBLE);
				// The tag is reset for every row, so a click always reports the member now shown
				// in that row.
				holder.btnAction.setTag(member);
				holder.setOnClickListener(officialUpdateClickHandler);
			}
			else {
				holder.btnAction.setVisibility(View.GONE);
			}
			
			return v;
		}
		
	}
	
	/**
	 * Uses the same row layout as the officials list, but always hides the organisation
	 * designation and opens the upgrade screen with editing false.
	 */
	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (memberData != null)? memberData.members.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return (memberData != null)? memberData.members.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if(v == null) {
				v = LayoutInflater.from(getActivity()).
						inflate(R.layout.item_list_org_member, parent, false);
				holder = new ViewHolder();
				
				holder.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);
				holder.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
				holder.tvDesignation = (TextView) v.findViewById(R.id.textDesignation);
				holder.tvCompany = (TextView) v.findViewById(R.id.textCompany);
				holder.tvOrgDesignation = (TextView) v.findViewById(R.id.textOrgDesignation);
				holder.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);
				holder.btnAction = (Button) v.findViewById(R.id.btnAction);
				
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();
			}
			
			JMyOrgMember member = memberData.members.get(position);
			holder.setText(holder.tvFirstname, member.firstname);
			holder.setText(holder.tvDesignation, member.designation);
			holder.setText(holder.tvCompany, member.companyname);
			holder.tvOrgDesignation.setVisibility(View.GONE);
			holder.tvTimestamp.setText("Member since " + member.date);
			if(!TextUtils.isEmpty(member.profileimage)) {
				holder.profileimageview.setImageUrl(
						member.profileimage, 
						VanshApp.getInstance().getImageLoader());
			}
			else {
				holder.profileimageview.setImageDrawable(null);
				holder.profileimageview.invalidate();
			}
			
			if(canUpdate) {
				holder.btnAction.setVisibility(View.VISIBLE);
				holder.btnAction.setTag(member);
				holder.setOnClickListener(memberUpdateClickHandler);
			}
			else {
				holder.btnAction.setVisibility(View.GONE);
			}
			
			return v;
		}
		
	}
	
}
