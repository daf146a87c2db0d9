/*
 * Lets the user assign a designation and a set of privilege flags to an organisation member and
 * posts them to the server. Each resume reads the editing flag from MyOrgUpgradeMemberActivity and
 * fetches the organisation's designations. When they arrive, onDesignationsLoaded fills the
 * spinner; in edit mode it also preselects the member's current designation and privileges and
 * wires the back-to-member button. Submit sends the selected designation, and back-to-member sends
 * the fixed designation "Member"; both send the privileges from the checkboxes. Both request kinds
 * share one Volley queue, show a busy indicator until a response or error arrives, and are
 * cancelled by tag in onStop.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JMyOrgMember;
import air.animatorapp.android.Models.JOrgDesignations;
import air.animatorapp.android.R;
import air.animatorapp.android.util.CPrivileges;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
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

public class MyOrgUpgradeMemberFragment extends Fragment
{
	// log tag
	private static final String TAG = "MyOrgUpgradeMemberFragment";	
	// request tags
	private static final String request_tag = "upgrade_request";	
	/**
	 * Distinct tags let onStop cancel both kinds of request.
	 */
	private static final String request_tag_desigs = "desigs_request";	
	
	private static final String URL_upgrade_member = "https://orgs.example/heads/upgrade_member_test.php";
	private static final String URL_get_desigs = "https://orgs.example/heads/get_organisation_designations.php";	
    
	/**
	 * Set only after a successful designations fetch.
	 */
	JOrgDesignations desigs;	
	JMyOrgMember member;	
	/**
	 * Each checkbox maps to one flag: REQUEST, POST and UPGRADE.
	 */
	CheckBox cbRequest, cbPost, cbUpgrade;
	Spinner spinnerDesignation;
	Button btnBackToMember;
	// VOLLEY request queue
	RequestQueue requestQ;

	/**
	 * Copied from the host in onResume and read by onDesignationsLoaded to decide whether to
	 * preload the member's current values.
	 */
	private boolean isEditing;
	
	public MyOrgUpgradeMemberFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_org_upgrade_member, container, false);
		// other views
		spinnerDesignation = (Spinner)v.findViewById(R.id.spinnerDesignation);
		// privilege checkboxes
		cbRequest = (CheckBox)v.findViewById(R.id.cbRequest);
		cbPost = (CheckBox)v.findViewById(R.id.cbPost);
		cbUpgrade = (CheckBox)v.findViewById(R.id.cbUpgrade);
		// back to member button
		btnBackToMember = (Button)v.findViewById(R.id.btnBackToMember);
		// Only the initial visibility; onDesignationsLoaded sets it again once designations
		// arrive.
		btnBackToMember.setVisibility(((MyOrgUpgradeMemberActivity)getActivity()).isEditingOfficial() ? View.VISIBLE : View.GONE);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// get the member
		member = ((MyOrgUpgradeMemberActivity)getActivity()).getMember();
		
		// set user name
		TextView tv = (TextView)getActivity().findViewById(R.id.textMemberName);
		// These views are looked up through the activity's view hierarchy, not the view inflated
		// in onCreateView.
		tv.setText(member.firstname);
		
		// member since
		tv = (TextView)getActivity().findViewById(R.id.textDate);
		tv.setText("Member since " + member.date);
		
		// cancel button
		Button btn = (Button)getActivity().findViewById(R.id.btnCancel);
		btn.setOnClickListener(cancelClickHandler);
		
		// submit button
		btn = (Button)getActivity().findViewById(R.id.btnSubmit);
		btn.setOnClickListener(submitClickHandler);
	}

	@Override
	public void onResume() 
	{        
		super.onResume();
		
		isEditing = ((MyOrgUpgradeMemberActivity)getActivity()).isEditingOfficial();		
		// Runs on every resume, so the spinner is rebuilt each time; in edit mode this also resets
		// the checkboxes to the member's stored privileges.
		fetchDesignations();
	}

	// define click handlers
	
	View.OnClickListener cancelClickHandler = new View.OnClickListener() 
	{
		public void onClick(View v) {
			onClickCancel();
		}
	};
	
	View.OnClickListener submitClickHandler = new View.OnClickListener() 
	{
		public void onClick(View v) {
			onClickSubmit();
		}
	};
	
	/**
	 * Attached to the button only in edit mode, by onDesignationsLoaded.
	 */
	View.OnClickListener backToMemberHandler = new View.OnClickListener() 
	{
		public void onClick(View v) {
			onClickBackToMember();
		}
	};
	
	// setup the designation
	final void selectDesignation()
	{
		// The cast holds because onDesignationsLoaded installs an ArrayAdapter<String>. For
		// example, with items President and Secretary and a member designation of Secretary, the
		// loop selects index 1; if nothing matches, the selection is left unchanged.
		ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinnerDesignation.getAdapter();
		for (int i=0; i < adapter.getCount(); i++)
		{
			if (TextUtils.equals(member.organisation_designation, adapter.getItem(i)))
			{
				spinnerDesignation.setSelection(i);
				break;
			}
		}
	}
	
	// set the privilege checkboxes
	final void setPrivileges()
	{
		// Decodes the member's stored bitmask into the three checkboxes.
		int priv = member.privileges;
		boolean hasRequest = CPrivileges.hasPrivilege(priv, CPrivileges.REQUEST);
		boolean hasPost = CPrivileges.hasPrivilege(priv, CPrivileges.POST);
		boolean hasUpgrade = CPrivileges.hasPrivilege(priv, CPrivileges.UPGRADE);
		cbRequest.setChecked(hasRequest);
		cbPost.setChecked(hasPost);
		cbUpgrade.setChecked(hasUpgrade);
	}
	
   /*---------------------------------------------------------------------------
	* handle click events
	---------------------------------------------------------------------------*/
		
	final void onClickCancel() {
		getActivity().finish();
	}
	
	final void onClickSubmit() {
		// The selection is null when the spinner has no items, for example when designations never
		// loaded.
		if (spinnerDesignation.getSelectedItem() == null) {
			showToast("Please select a designation!");
			return;
		}
		upgradeMember(getDesignation());
	}
	
	final void onClickBackToMember() {
		// Sends the designation "Member" together with whatever privileges the checkboxes
		// currently show.
		upgradeMember("Member");
	}
	
	// show a toast
	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	// setup the volley request queue
	final void setupRequestQueue() {
		// Takes the application-wide queue, fetched lazily by the first request either method
		// makes.
		requestQ = VanshApp.getInstance().getRequestQueue();
	}
	
	// show/hide busy indicator
	final void showBusy(boolean flag) {
		if (flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	final String getOrganisationId() {
		return ((MyOrgUpgradeMemberActivity)getActivity()).getOrganisationId();
	}
	
	// return the privileges to be saved
	final int getPrivileges() {		
		// Builds the mask from zero, so any unchecked flag is left out of the saved value.
		int priv = 0;
		if (cbRequest.isChecked())
			priv = CPrivileges.addPrivilege(priv, CPrivileges.REQUEST);
		if (cbPost.isChecked())
			priv = CPrivileges.addPrivilege(priv, CPrivileges.POST);
		if (cbUpgrade.isChecked())
			priv = CPrivileges.addPrivilege(priv, CPrivileges.UPGRADE);
		return priv;
	}
	
	final String getDesignation() {
		return spinnerDesignation.getSelectedItem().toString();
	}
	
	// handle final response after the request is done		
	final void onFinishedUpgradeMember(String response) 
	{
		// Shows the server's response text and closes the activity whatever that text says.
		showToast(response);
		getActivity().finish();
	}
	
	final void upgradeMember(final String designation)
	{
		// if no internet connection is available, inform the user
		if (!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}	
		
		// show busy indicator
		showBusy(true);
		
		if (requestQ == null)
			setupRequestQueue();
		
		// the request
		StringRequest req = new StringRequest(Request.Method.POST, URL_upgrade_member, 
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// dismiss busy indicator
					showBusy(false);
					Log.d(TAG, "SUCCESS RESPONSE: " + response);
					onFinishedUpgradeMember(response);
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// dismiss busy indicator
					showBusy(false);
					Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nCheck your internet connection and try again.");
				}
			}
		)		
		{				
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				
				Map<String, String> params = new HashMap<String, String>();					
				
				// Volley calls getParams when it builds the request body, so the checkbox
				// privileges are read then, not when upgradeMember is called.
				params.put("user_id", String.valueOf(member.user_id));
		        params.put("organisation_id", getOrganisationId());
		        params.put("privileges", String.valueOf(getPrivileges()));
		        params.put("designation", designation);
		        // Sends the member's stored privileges next to the new ones.
		        params.put("old_privilege", String.valueOf(member.privileges));
		        params.put("upgrade", "yes");
		        
		        Utils.dumpParams(URL_upgrade_member, params);
		        return params;				
			}
		};		
		
		// set the response tag
		req.setTag(request_tag);		
		
		// set the retry policy
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
		
		// add the request to the queue
		requestQ.add(req);
	}
	
	@Override
	public void onStop() {
		// cancel the requests, if request queue is running
		if (requestQ != null) {			
			// Cancelled requests deliver to neither listener, so no callback touches the fragment
			// after it stops.
			requestQ.cancelAll(request_tag);
			requestQ.cancelAll(request_tag_desigs);
		}
		super.onStop();
	}
	
	final void onDesignationsLoaded(String json)
	{	
		// The designation list is read from the "designations" key of the response.
		desigs = JOrgDesignations.parseJson(json, "designations");
		ArrayAdapter<String> desigs_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, desigs.getDesignations());
		desigs_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spinnerDesignation.setAdapter(desigs_adapter);
		
		if (isEditing)
		{
			btnBackToMember.setVisibility(View.VISIBLE);
			// Must follow setAdapter above, because selectDesignation walks the spinner's adapter.
			selectDesignation();
			setPrivileges();
			btnBackToMember.setOnClickListener(backToMemberHandler);
		}
		else
		{
			btnBackToMember.setVisibility(View.GONE);
			// Outside edit mode the button is hidden and loses its click handler.
			btnBackToMember.setOnClickListener(null);
		}
	}
	
	/**
	 * Called from onResume, and only this call fills the spinner.
	 */
	final void fetchDesignations()
	{	
		// if no internet connection is available, inform the user
		if (!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}		
				
		// show busy indicator
		showBusy(true);
				
		if (requestQ == null)
			setupRequestQueue();
		
		// the request
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_desigs, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// dismiss busy indicator
						showBusy(false);
						Log.d(TAG, "SUCCESS RESPONSE: " + response);
						onDesignationsLoaded(response);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// dismiss busy indicator
						showBusy(false);
						Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());							
						showToast("Error connecting to server!\nCheck your internet connection and try again.");
					}
				}
		)				
		{			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
						
				Map<String, String> params = new HashMap<String, String>();					

				params.put("organisation_id", getOrganisationId());
				// Both fields go as POST form parameters built when the request is sent.
				params.put("get", "desgs");        

				Utils.dumpParams(URL_get_desigs, params);
				return params;				
			}
		};		

		// set the response tag
		req.setTag(request_tag_desigs);		

		// set the retry policy
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));

		// add the request to the queue
		requestQ.add(req);		
	}
}
