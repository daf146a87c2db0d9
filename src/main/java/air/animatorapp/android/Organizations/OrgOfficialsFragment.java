/*
 * Shows the officials of one organisation in a list with swipe-to-refresh and first-name search.
 * The host activity must implement OrgDataListener. onAttach casts the host to it, and onCreate
 * and onActivityCreated read the organisation item from it. fetchMembers posts a Volley request.
 * dataLoaded keeps only members flagged is_official in officialData, and the adapter shows either
 * that list or filteredData, which filterData builds from mSearchTerm. canUpdate decides whether
 * each row gets an action button that opens MyOrgUpgradeMemberActivity, and onStop asks VanshApp
 * to cancel requests queued under request_tag.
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
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

//=====================================================================
public class OrgOfficialsFragment extends Fragment
{
	private static final String TAG = "OrgOfficialsFragment";
	/**
	 * Shared by fetchMembers when queuing and onStop when cancelling, so both must use this same
	 * value.
	 */
	private static final String request_tag = "get_members_request";
	private static final String URL_get_members = "https://server.example/heads/get_organisation_members_new.php";

	OrgDataListener mListener;
	JOrgItem mOrgItem;

	/**
	 * True only when the organisation item marks the user as an official whose privileges include
	 * UPGRADE; set in onActivityCreated and read by getView for every row.
	 */
	private boolean canUpdate = false;
	/**
	 * Null means no filter; the query listener maps empty text to null, so when set it is never
	 * empty.
	 */
	private String  mSearchTerm; // Stores the current search query term
	
	
	// UI Widgets.
    ListView lvOfficials;
    SwipeRefreshLayout mSwipeRefresh;
    
	// Members data and adapter.
    JMyOrgMemberData officialData;
    /**
     * Holds no data when created; it reads officialData or filteredData straight from the
     * fragment, and officialData stays null until the first successful load, so getCount returns 0
     * before then.
     */
    OfficialMemberAdapter officialAdapter;
	/**
	 * Members of officialData whose first name contains mSearchTerm, ignoring case; null whenever
	 * no filter is active.
	 */
	JMyOrgMemberData filteredData;

	//=====================================================================
	public OrgOfficialsFragment ()
	{
	}

	//=====================================================================
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate (savedInstanceState);
		// mListener is already set here because the Fragment lifecycle runs onAttach before
		// onCreate.
		mOrgItem = mListener.getMyOrgItem ();
		setHasOptionsMenu(true);	// show custom menu items!
	}

	//=====================================================================
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		try 
		{
			mListener = (OrgDataListener) activity;
		} 
		catch (ClassCastException e) 
		{
			String err_message = activity.toString() + " must implement OrgFragmentMembersListner!";
			Log.e (TAG, err_message);
			e.printStackTrace ();
			// Rethrown so a host without OrgDataListener fails at attach time instead of leaving
			// mListener null for onCreate.
			throw new ClassCastException(err_message);
		}
	}
	//=====================================================================
	@Override
	public void onAttach (Context context)
	{
		super.onAttach (context);
		try
		{
			mListener = (OrgDataListener) context;
		}
		catch (ClassCastException e)
		{
			String err_message = context.toString() + " must implement OrgFragmentMembersListner!";
			Log.e (TAG, err_message);
			e.printStackTrace();
			throw new ClassCastException(err_message);
		}
	}

	//=====================================================================
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.fragment_org_officials, container, false);
		
		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById (R.id.swiperefresh);
		mSwipeRefresh.setColorSchemeResources (R.color.color_scheme_1_1, R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);
		mSwipeRefresh.setOnRefreshListener (
				new SwipeRefreshLayout.OnRefreshListener () 
				{
					@Override
					public void onRefresh() 
					{
						// A swipe reloads the whole member list; dataLoaded or the error paths
						// stop the spinner.
						fetchMembers ();
					}
				}
			);
		
		// Setup ListView and ListAdapter
		lvOfficials = (ListView) v.findViewById (R.id.list_officials);
        TextView emptyOfficials = (TextView) v.findViewById(R.id.emptyViewOfficials);
        // The empty view shows whenever the adapter count is 0: before the first load, after a
        // response with no officials, or when a search matches nobody.
        lvOfficials.setEmptyView(emptyOfficials);

		officialAdapter = new OfficialMemberAdapter ();
		lvOfficials.setAdapter(officialAdapter);
        
		return v;
	}    

	//=====================================================================
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mOrgItem = mListener.getMyOrgItem ();
		// Recomputed each time the activity is created, so the privilege check follows the item
		// the listener currently returns.
		canUpdate = mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.UPGRADE);
	}

	//=====================================================================
	@Override
	public void onStart ()
	{
		super.onStart();
		
		// Fetches only while the list is empty, so a stop and start after a load does not request
		// again.
		if (officialAdapter.getCount() < 1)
			fetchMembers ();
	}

	//=====================================================================
	@Override
	public void onResume ()
	{
		super.onResume();
	}

	//=====================================================================
	@Override
	public void onStop ()
	{
		// Cancels any in-flight member request so its response is not delivered to this stopped
		// fragment.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		super.onStop();
	}
	//-----------------------------------------------------------------------
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
    	// Keep the refresh option enabled.
   		menu.findItem(R.id.menu_refresh).setEnabled (true);
    	
    	// Show and enable the search menu item.
    	MenuItem searchItem = menu.findItem (R.id.menu_search);
    	if (searchItem == null)
    	{
    		Log.e (TAG, "---- FAILED TO GET SEARCH ITEM!");
    		return;
    	}
    	searchItem.setVisible (true);
    	searchItem.setEnabled (true);
    	
        // The SearchView is wired only when Utils.hasHoneycomb() is true; otherwise the item is
        // shown without a listener.
        if (Utils.hasHoneycomb()) 
        {
            final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo (searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener (
                    new SearchView.OnQueryTextListener() 
                    {
                    	@Override
                    	public boolean onQueryTextSubmit(String s) 
                    	{
                    		// Returning true consumes submit; filtering already happens on every
                    		// text change.
                    		return true;
                    	}

                    	@Override
                    	public boolean onQueryTextChange(String s) 
                    	{
                    		// Maps both empty text and null to null, so "no filter" has one
                    		// representation.
                    		String newFilter = !TextUtils.isEmpty(s) ? s : null;
                            // Example: typing "an" with no term takes the second branch and
                            // filters on "an"; clearing the text gives newFilter null with
                            // mSearchTerm "an", so the second branch sets the term to null and
                            // setSearchFilter resets the filter.
                            if (mSearchTerm == null && newFilter == null) 
                            {
                                // No search term; clear the filter.
                            	officialAdapter.setSearchFilter (false);
                            }
                            else if (mSearchTerm == null || !mSearchTerm.equals(newFilter)) 
                            {
                                // Replaces the current search term match filter.
                            	mSearchTerm = newFilter;
                                // The true argument only asks to filter; setSearchFilter turns it
                                // off anyway if the term is null or empty.
                                officialAdapter.setSearchFilter (true);
                            }
                    		return true;
                    	}
                    });
    
            if (Utils.hasICS()) 
            {
                // Clear the filter when the search view is collapsed.
                searchItem.setOnActionExpandListener (
                        new MenuItem.OnActionExpandListener() 
                        {
                			@Override
                			public boolean onMenuItemActionExpand (MenuItem menuItem)
                			{
                				return true;
                			}
                			@Override
                			public boolean onMenuItemActionCollapse (MenuItem menuItem)
                			{
                                // Return ActionBar to "normal" search mode.
                                if (!TextUtils.isEmpty(mSearchTerm)) 
                                {
                					// A filter exists only if a term was set, so the list is reset
                					// only in that case.
                					officialAdapter.setSearchFilter (false);
                                }
                                // Cleared after the adapter call; setSearchFilter(false) clears
                                // filteredData whether the term is set or not.
                                mSearchTerm = null;
                                return true;
                			}
                        });
            }
            // Restore a search term kept across a configuration change.
            if (mSearchTerm != null) 
            {
                String savedSearchTerm = mSearchTerm;
                if (Utils.hasICS()) 
                {
                    searchItem.expandActionView();    // No-op pre-ICS.
                }
                // If this fires onQueryTextChange, the text equals mSearchTerm, so neither branch
                // runs and the list is not filtered again.
                searchView.setQuery(savedSearchTerm, false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }
     
	//=====================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		
		switch (item.getItemId()) 
		{
			case R.id.menu_refresh :
				// The menu path has no swipe gesture, so the spinner is turned on by hand before
				// fetching.
				mSwipeRefresh.setRefreshing(true);
				fetchMembers ();
				break;

			default :
				// Any item other than refresh is left to the superclass, and its result is
				// returned.
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    //-----------------------------------------------------------------------
	final void showToast (String msg)
	{
		Toast.makeText(getActivity(), msg , Toast.LENGTH_SHORT).show();
	}
	
	//-----------------------------------------------------------------------
	final void showBusy (boolean show)
	{
		// Errors from Progressor are only printed, so a failure to show or dismiss the dialog
		// never breaks the caller.
		try
		{
			if (show)
				Progressor.show(getActivity(), "", "Please wait...");
			else
				Progressor.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	//=====================================================================
    private class ViewHolder 
    {
        public TextView tvFirstname;
        public NetworkImageView profileimageview;
        public TextView tvDesignation;
        public TextView tvCompany;
        public TextView tvTimestamp;
        public TextView tvOrgDesignation;
        public Button btnAction;

        public void setText (TextView tv, String text)
        {
        	// Null, empty and whitespace-only values hide the view instead of showing a blank
        	// line.
        	if (text != null  &&  !TextUtils.isEmpty(text)  &&  text.trim().length() >= 1)
        	{
        		// A recycled row may have hidden this view for an earlier member.
        		tv.setVisibility(View.VISIBLE);
        		tv.setText(text);
        	}
        	else
        		tv.setVisibility(View.GONE);
        }
        public void setOnClickListener (View.OnClickListener listener)
        {
        	// Each call replaces the button's previous listener, so a recycled row holds one
        	// listener.
        	btnAction.setOnClickListener(listener);
        }
    }
    //=====================================================================
    private class OfficialMemberAdapter extends BaseAdapter
    {
        /**
         * Selects which list getCount, getItem and getView read; it is true only while a non-empty
         * search term is active.
         */
        private boolean mIsFilter = false;

        public void setSearchFilter(boolean enableFilter)
        {
            // Example: with mSearchTerm "ra", setSearchFilter(true) builds filteredData and
            // setSearchFilter(false) drops it; with a null term, either argument turns the filter
            // off.
            if (mSearchTerm == null || TextUtils.isEmpty(mSearchTerm)) 
            {
                // Mode either not set or filter was cancelled!
                mIsFilter = false;
                filteredData = null;
            }
            else
            {
                mIsFilter = enableFilter;

                // Setting/Resetting filter.
                if (mIsFilter)
                	filterData ();
                else
                	filteredData = null;
            }
            // Called in every branch so the ListView always re-reads the count after a mode
            // change.
            notifyDataSetChanged();
        }

		@Override
		public int getCount() 
		{
			int count = 0;
			if (!mIsFilter)
			{
				if (officialData != null)
					count = officialData.members.size();
			}
			else
			{
				if (filteredData != null)
					count = filteredData.members.size();
			}
			return count;
		}
		//-----------------------------------------------------------------------
		@Override
		public Object getItem(int position) 
		{
			Object item = null;
			if (!mIsFilter)
			{
				if (officialData != null)
					item = officialData.members.get(position);
			}
			else
			{
				if (filteredData != null)
					item = filteredData.members.get(position);
			}
			return item;
		}
		//-----------------------------------------------------------------------
		@Override
		public long getItemId(int position) 
		{
			// Ids are positions, so they change as the filter changes.
			return position;
		}
		//-----------------------------------------------------------------------
		@Override
		public View getView (int position, View v, ViewGroup parent)
		{
			ViewHolder holder;

			// A new row is inflated only when no recycled view is passed in; its child views are
			// cached in a ViewHolder stored as the tag.
			if (v == null) 
            {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_member, parent, false);
                holder = new ViewHolder();
                holder.profileimageview = (NetworkImageView) v.findViewById (R.id.profile_imageview);
                holder.tvFirstname = (TextView) v.findViewById (R.id.textFirstName);
                holder.tvDesignation = (TextView) v.findViewById (R.id.textDesignation);
                holder.tvCompany = (TextView) v.findViewById (R.id.textCompany);
                holder.tvOrgDesignation = (TextView) v.findViewById (R.id.textOrgDesignation);
                holder.tvTimestamp = (TextView) v.findViewById (R.id.textTimestamp);
                holder.btnAction = (Button) v.findViewById (R.id.btnAction);
                v.setTag (holder);
            } 
            else 
            {
                holder = (ViewHolder) v.getTag();
            }
			// Uses the same mIsFilter choice as getCount, so position is always within the list
			// being counted.
			JMyOrgMember member;
			if (mIsFilter)
				member = filteredData.members.get(position);
			else
				member = officialData.members.get(position);
			
			holder.setText (holder.tvFirstname, member.firstname);
			holder.setText (holder.tvDesignation, member.designation);
			holder.setText (holder.tvCompany, member.companyname);
			holder.setText (holder.tvOrgDesignation, member.organisation_designation);

			holder.tvTimestamp.setText ("Member since " + member.date);

		    if(!TextUtils.isEmpty(member.profileimage))
		    {
		    	holder.profileimageview.setImageUrl(member.profileimage, VanshApp.getInstance().getImageLoader());
		    }
		    else
		    {
		    	// Clears the image so a recycled row does not keep the previous member's picture.
		    	holder.profileimageview.setImageDrawable (null);
		    	holder.profileimageview.invalidate();
		    }			
            
		    if (canUpdate)
		    {
	            holder.btnAction.setVisibility(View.VISIBLE);
	            // The member is stored in the button's tag, where officialUpdateClickHandler reads
	            // it back.
	            holder.btnAction.setTag(member);
	            holder.setOnClickListener(officialUpdateClickHandler);
		    }
		    else
		    {
	            // Hidden for every row when the user may not update, so recycled rows never keep a
	            // visible button.
	            holder.btnAction.setVisibility(View.GONE);
		    }
		    return v;            
       }
    }
	/**
	 * One listener is shared by all rows; the member comes from the clicked view's tag, not from a
	 * position.
	 */
	View.OnClickListener officialUpdateClickHandler = new View.OnClickListener() 
	{
		@Override
		public void onClick (View v)
		{
			JMyOrgMember member = (JMyOrgMember) v.getTag();
			onClickMemberAction (member, true);
		}
	};
	//-----------------------------------------------------------------------
	final void onClickMemberAction (JMyOrgMember member, boolean isEdit)
	{
		Intent i = new Intent (getActivity(), MyOrgUpgradeMemberActivity.class);
		i.putExtra ("member", member);
		i.putExtra ("org_item", mOrgItem);
		// The shown click handler always passes true for isEdit.
		i.putExtra ("editing", isEdit);
		startActivity (i);
	}
	//-----------------------------------------------------------------------
	final void filterData ()
	{
		// Filter officials by first name.
		if (mSearchTerm == null)
			filteredData = null;
		else
		{
			// Created empty before the null check, so searching before any load gives an empty
			// list rather than null.
			filteredData = new JMyOrgMemberData ();
			if (officialData == null)
				return;
			for (int i=0; i< officialData.members.size(); i++)
			{
				// Example: the term "Ra" becomes "ra", which matches "Rahul" and also "Karan",
				// because matching is a substring match on the lowercased first name.
				if (officialData.members.get(i).firstname.toLowerCase().contains(mSearchTerm.toLowerCase()))
					filteredData.members.add(officialData.members.get(i));
			}
		}		
	}	
	//-----------------------------------------------------------------------
	final void dataLoaded (String responseJson)
	{
		// Parses the whole response; the loop below reads data.members directly.
		JMyOrgMemberData data = JMyOrgMemberData.parseJson (responseJson);

		// Replaced on each load, so officials from the previous load do not stay in the list.
		officialData = new JMyOrgMemberData ();
		for (int i=0; i< data.members.size(); i++)
		{
			if (data.members.get(i).is_official)
				officialData.members.add(data.members.get(i));
		}
		
		officialAdapter.notifyDataSetChanged();
		// Stops the spinner only after the adapter has been told of the new data.
		mSwipeRefresh.setRefreshing(false);
	}
	//-----------------------------------------------------------------------
	final void fetchMembers ()
	{
		Log.e (TAG, "---- fetchMembers ()");
		// Without a connection, no request is made: a toast is shown and the spinner stopped.
		if (!Utils.isInternetConnected(getActivity()))
		{
			showToast ("NO INTERNET!\nPlease check you internet connection and try again.");
			mSwipeRefresh.setRefreshing(false);
			return;
		}

		// POST whose form body comes from getParams; success goes to dataLoaded, and failure shows
		// a toast and stops the spinner.
		StringRequest req = new StringRequest (Request.Method.POST, URL_get_members, 
			new Response.Listener<String>() 
			{ 
				@Override 
				public void onResponse (String response) 
				{
					Log.d (TAG, "SUCCESS RESPONSE: " + response);
					dataLoaded (response);
				}
			}, 
			new Response.ErrorListener() 
			{ 
				@Override 
				public void onErrorResponse (VolleyError error) 
				{ 
					Log.e (TAG, "ERROR RESPONSE: " + error.getMessage ());
					showToast ("Error getting messages!\nCheck your internet connection and try again.");
					mSwipeRefresh.setRefreshing(false);
				}
			}) 
		{
			@Override
			protected Map<String, String> getParams () throws AuthFailureError 
			{
				Map<String, String> params = new HashMap<String, String> ();
	    		// Read when Volley builds the request body, so mOrgItem must already be set by
	    		// onCreate.
	    		params.put ("organisation_id", String.valueOf(mOrgItem.organisation_id));
	    		params.put ("get", "orgsmembers");

				// Passes the URL and the finished parameter map to Utils.dumpParams before they
				// are returned.
				Utils.dumpParams (URL_get_members, params);
				return params;
			}
		};

		// -- Adding request to request queue
		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);		
	}
	//-----------------------------------------------------------------------
}
