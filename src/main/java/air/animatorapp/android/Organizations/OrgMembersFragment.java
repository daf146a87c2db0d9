/*
 * Shows the non-official members of one organisation, fetched from a server, in a list with swipe
 * or menu refresh and a first-name search. The host activity supplies the organisation through
 * OrgDataListener once attached. onStart calls fetchMembers when the list is empty; the Volley
 * response goes to dataLoaded, which fills memberData and refreshes MemberAdapter. Search text
 * sets mSearchTerm and calls setSearchFilter, which builds filteredData through filterData. The
 * adapter reads memberData or filteredData depending on its filter flag, and onStop cancels any
 * request still queued under request_tag.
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
import android.view.MenuInflater;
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

/**
 * Fragment whose host activity must implement OrgDataListener; onAttach rethrows a
 * ClassCastException with a message otherwise.
 */
public class OrgMembersFragment extends Fragment {
	private final static String TAG = "OrgMembersFragment";
	
	/**
	 * POST endpoint; getParams sends the organisation id and get=orgsmembers.
	 */
	private final static String URL_get_members = "https://members.example/heads/get_organisation_members_new.php";
	/**
	 * The same tag is used to queue the request and to cancel it in onStop, so leaving the screen
	 * drops an unfinished fetch.
	 */
	private final static String request_tag = "get_members_request";
		
	SwipeRefreshLayout mSwipeRefresh;

	ListView lvMembers;
	JOrgItem mOrgItem;
	OrgDataListener mListener;
	
	MemberAdapter memberAdapter;
	/**
	 * Null until the first successful load; holds only members whose is_official is false.
	 */
	JMyOrgMemberData memberData;
	/**
	 * Null whenever no search is active; rebuilt on each search change.
	 */
	JMyOrgMemberData filteredData;
	/**
	 * Null means no search; onQueryTextChange turns empty text into null before storing it.
	 */
	private String mSearchTerm;

	/**
	 * Set in onActivityCreated; getView shows the per-row action button only when true.
	 */
	private boolean canUpdate = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mListener is already set here because onAttach runs before onCreate.
		mOrgItem = mListener.getMyOrgItem();
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	try {
			mListener = (OrgDataListener)activity;
		} catch (ClassCastException e) {
			String msg = activity.toString()+" must implement OrgFragmentMembersListner!";
			Log.e(TAG, msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
    }

	@SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
        	// The cast goes through Activity, so a non-Activity context also ends in the
        	// ClassCastException handler.
        	mListener = (OrgDataListener)(Activity)context;
        } catch (ClassCastException e) {
			String msg = context.toString()+" must implement OrgFragmentMembersListner!";
			Log.e(TAG, msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_org_members, container, false);
		
		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh2);
		mSwipeRefresh.setColorSchemeColors(R.color.color_scheme_1_1, R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchMembers();
			}
		});

		lvMembers = (ListView) v.findViewById(R.id.list_members);
		
		TextView emptyMembers = (TextView) v.findViewById(R.id.emptyViewMembers);
		// The empty view shows whenever getCount is 0: before the first load, after a failed load,
		// or when a search matches nothing.
		lvMembers.setEmptyView(emptyMembers);
		memberAdapter = new MemberAdapter();
		lvMembers.setAdapter(memberAdapter);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mOrgItem = mListener.getMyOrgItem();
		// Both conditions are needed: the organisation must be official and its privileges must
		// include UPGRADE.
		this.canUpdate = mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.UPGRADE);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Fetches only when the adapter shows no rows, so returning to a loaded list does not
		// refetch; an active search with no matches also counts as empty and triggers a fetch.
		if (memberAdapter.getCount() < 1) {
			fetchMembers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop () {
		// Cancelled before super.onStop so no response arrives for a stopped fragment.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		super.onStop();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.menu_refresh);
		menuItem.setEnabled(true);

		menuItem = menu.findItem(R.id.menu_search);
		if (menuItem == null) {
			Log.e(TAG, "---- FAILED TO GET SEARCH ITEM!");
		}
		else {
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
        		
			// SearchView and its listeners are only wired on Honeycomb and later; older devices
			// get a visible search item with no filtering.
			if (Utils.hasHoneycomb()) {
				SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
				SearchView searchView = (SearchView)menuItem.getActionView();
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String queryText) {
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Empty text becomes null so that a cleared box and no search compare as
						// the same state.
						String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

						// Don't do anything if the filter is empty
						if (mSearchTerm == null && newFilter == null) {						
							// Clears filteredData and shows the full list.
							memberAdapter.setSearchFilter(false);
						}

						// Don't do anything if the new filter is the same as the current filter
						else if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
						}
						else {
							// New filter
							mSearchTerm = newFilter;
							// Also reached when the box is cleared after a search: mSearchTerm
							// becomes null, and setSearchFilter(true) then falls back to the full
							// list because the term is null.
							memberAdapter.setSearchFilter(true);
						}

						return true;
					}

				});
        			
				// setOnActionExpandListener needs Ice Cream Sandwich or later.
				if (Utils.hasICS()) {
					menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem menuItem) {
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem menuItem) {
							// Menu item is being closed so clear the filter
							if (!TextUtils.isEmpty(mSearchTerm)) {
								// The argument false turns the filter off even though mSearchTerm
								// is still set at this point.
								memberAdapter.setSearchFilter(false);
							}

							// Cleared after setSearchFilter so the next prepare does not restore
							// the search.
							mSearchTerm = null;
							return true;
						}
					});
				}

				// Restores a search kept from an earlier prepare; setQuery fires onQueryTextChange
				// with the same term, which leaves the filter unchanged.
				if (mSearchTerm != null) {
					// Restore active search term
					String savedSearchTerm = mSearchTerm;
					if (Utils.hasICS()) {
                    		menuItem.expandActionView();
					}
					searchView.setQuery(savedSearchTerm, false);
				}
			}

			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// The spinner is started by hand because this refresh does not come from the swipe
			// gesture; dataLoaded or the error listener stops it.
			mSwipeRefresh.setRefreshing(true);
			fetchMembers();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	final void showToast(final String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		// Any exception from Progressor is printed and dropped.
		try {
			if (flag) {
				Progressor.show(getActivity(), "", "Please wait...");
			}
			else {
				Progressor.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener memberUpdateClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView stores the row's member as the button tag, so the click resolves to the
			// member shown in that row.
			JMyOrgMember member = (JMyOrgMember) v.getTag();
			onClickMemberAction(member, false);
		}
	};
	
	final void onClickMemberAction(JMyOrgMember member, boolean editing) {
		// Opens the upgrade screen with the member, the organisation and the editing flag as
		// extras; the button handler always passes false.
		Intent i = new Intent(getActivity(), MyOrgUpgradeMemberActivity.class);			
		i.putExtra("member", member);
		i.putExtra("org_item", mOrgItem);
		i.putExtra("editing", editing);
		startActivity(i);
	}
	
	final void dataLoaded(final String json) {
		JMyOrgMemberData data = JMyOrgMemberData.parseJson(json);
		
		/* Add members who are not official
		 * The JSON also contains officials, but we ignore them
		 */
		 memberData = new JMyOrgMemberData();
		 for(int i=0; i<data.members.size(); i++) {
			 if (!data.members.get(i).is_official) {
				 memberData.members.add(data.members.get(i));
			 }
		 }
		
		// filteredData is not rebuilt here, so an active search keeps its earlier matches until
		// the query text changes.
		memberAdapter.notifyDataSetChanged();
		mSwipeRefresh.setRefreshing(false);
	}

	/**
	 * Case-insensitive substring match on the first name only, e.g. term "an" keeps "Anita" and
	 * "Susan". With a term set and no members loaded, the filtered list is empty.
	 */
	final void filterData() {
		if (mSearchTerm == null) {
			filteredData = null;
		}
		else {
			filteredData = new JMyOrgMemberData();
			// filteredData stays an empty object rather than null, so a filtered getCount returns
			// 0.
			if (memberData == null) {
				return;
			}
			for (int i = 0; i < memberData.members.size(); i++) {
				if (memberData.members.get(i).firstname.toLowerCase().contains(mSearchTerm.toLowerCase())) {
					filteredData.members.add(memberData.members.get(i));
				}
			}
		}
	}
	
	final void fetchMembers() {	
		// Offline: show a toast, stop the spinner and send no request.
		if (!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			mSwipeRefresh.setRefreshing(false);
		}
		else {
			StringRequest req = new StringRequest(Request.Method.POST, URL_get_members, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.d(TAG, "SUCCESS RESPONSE: " + response);
							dataLoaded(response);
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
							showToast("Error getting messages!\nCheck your internet connection and try again.");
							mSwipeRefresh.setRefreshing(false);
						}
					}) 
			{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					Map<String, String> params = new HashMap<String, String>();
					params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
					params.put("get", "orgsmembers");
					Utils.dumpParams(URL_get_members, params);
					return params;
				}

			};

			VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
		}
	}
	
	private class MemberAdapter extends BaseAdapter {
		/**
		 * Selects which list getCount, getItem and getView read from.
		 */
		private boolean mIsFilter = false;
		
		public void setSearchFilter(boolean isFilter) {
			// An empty or null term forces the unfiltered list whatever the argument.
			if ((mSearchTerm == null) || TextUtils.isEmpty(mSearchTerm)) {
				mIsFilter = false;
				filteredData = null;
			}
			else {
				mIsFilter = isFilter;
				if (mIsFilter) {
					filterData();
				} else {
					filteredData = null;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int count = 0;
			
			if (!mIsFilter) {
				if (memberData != null) {
					count = memberData.members.size();
				}
			}
			else {
				if (filteredData != null) {
					count = filteredData.members.size();
				}
			}
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;

			if (!mIsFilter) {
				if (memberData != null) {
					object = memberData.members.get(position);
				}
			}
			else {
				if (filteredData != null) {
					object = filteredData.members.get(position);
				}
			}
			
			return object;
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder kept in the tag.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_member, parent, false);
			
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
				holder = (ViewHolder) v.getTag();
			}
			
			// Same list choice as getItem, so rows match getCount.
			JMyOrgMember member = (mIsFilter) ? filteredData.members.get(position) : memberData.members.get(position);

			holder.setText(holder.tvFirstname, member.firstname);
			holder.setText(holder.tvDesignation, member.designation);
			holder.setText(holder.tvCompany, member.companyname);
			// The organisation designation is hidden in every row.
			holder.tvOrgDesignation.setVisibility(View.GONE);
			
			holder.tvTimestamp.setText("Member since "+ member.date);

			if (!TextUtils.isEmpty(member.profileimage)) {
				holder.profileimageview.setImageUrl(member.profileimage, VanshApp.getInstance().getImageLoader());
			}
			else {
				// Clearing the image keeps a recycled row from showing the previous member's
				// photo.
				holder.profileimageview.setImageDrawable(null);
				holder.profileimageview.invalidate();
			}
			
			// The tag and listener are set on every bind so a recycled button points at the
			// current member.
			if (canUpdate) {
				holder.btnAction.setVisibility(View.VISIBLE);
				holder.btnAction.setTag(member);
				holder.setOnClickListener(memberUpdateClickHandler);
			}
			else {
				// Hidden for users without update rights.
				holder.btnAction.setVisibility(View.GONE);
			}
			
			return v;
		}		
	}

	private class ViewHolder {
		public NetworkImageView profileimageview;
		public TextView tvFirstname;
		public TextView tvDesignation;
		public TextView tvCompany;
		public TextView tvOrgDesignation;
		public TextView tvTimestamp;
		
		public Button btnAction;
		
		public void setOnClickListener(View.OnClickListener listener) {
			btnAction.setOnClickListener(listener);
		}
		
		public void setText(TextView tv, String data) {
			// Null, empty and whitespace-only text all hide the view, e.g. "  " is hidden rather
			// than shown blank.
			if ((data == null) || TextUtils.isEmpty(data) || (data.trim().length() < 1)) {
				tv.setVisibility(View.GONE);
			}
			else {
				// Recycled rows may have hidden this view before
				tv.setVisibility(View.VISIBLE);
				tv.setText(data);
			}
		}
	}
	
}
