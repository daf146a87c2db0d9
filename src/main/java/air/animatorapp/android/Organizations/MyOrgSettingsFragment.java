/*
 * Shows a fixed six-row settings list for an organisation and turns a tap on a row into an action
 * chosen by the row's position. onActivityCreated fills the data list, and the inner adapter reads
 * it by position. onItemClick then switches on that same position. The first three actions are
 * passed to the host through OrgDataListener. The last three start an activity and pass the
 * organisation item from the listener under "org_item". The host must implement OrgDataListener,
 * which onAttach checks.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MyOrgSettingsFragment extends ListFragment implements AdapterView.OnItemClickListener 
{
	private static final String TAG = "MyOrgSettingsFragment";
	/**
	 * Host callback set in onAttach; null until the fragment is attached.
	 */
	OrgDataListener mListener;
	SettingsAdapter mAdapter;
	/**
	 * Row models in display order; an index into this list is the same number that onItemClick
	 * switches on.
	 */
	List<Item> data;
	
	public MyOrgSettingsFragment () { }
	
    /**
     * Casts the host to the callback interface and rethrows a ClassCastException with a clearer
     * message if the host does not implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OrgDataListener) activity;
        } catch (ClassCastException e) {
        	String err = activity.toString() + " must implement OrgDataListener! (called from " + TAG + ")";
        	Log.e(TAG, err);
            throw new ClassCastException(err);
        }
    }
	
    /**
     * Repeats the same cast and check, so the listener is set whichever attach overload the
     * fragment framework invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OrgDataListener) context;
        } catch (ClassCastException e) {
        	String err = context.toString() + " must implement OrgDataListener! (called from " + TAG + ")";
        	Log.e(TAG, err);
            throw new ClassCastException(err);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag, onPrepareOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_org_settings, container, false);	
	}
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // create the list items
        data = new ArrayList<Item>();
        // The order of these adds fixes positions 0 to 5, so moving a row here without changing
        // the switch in onItemClick would run the wrong action.
        data.add(new Item("About Us", R.drawable.ic_info));
        data.add(new Item("Contact Info", R.drawable.ic_phone));
        data.add(new Item("Add Fields", R.drawable.ic_action_add));
        data.add(new Item("Add Member", R.drawable.ic_add_member));
        data.add(new Item("Add Matrimony Profile", R.drawable.ic_add_matrimony_profile));
        data.add(new Item("Search Matrimony Members", R.drawable.ic_search_matrimony_profiles));
        
        // create adapter
        mAdapter = new SettingsAdapter();
        setListAdapter(mAdapter);
        // Clicks go to this fragment's onItemClick through the ListView's listener.
        getListView().setOnItemClickListener(this);
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Relies on the host's menu holding both ids, since findItem returns null for an id that
        // is not in the menu.
        menu.findItem(R.id.menu_refresh).setEnabled(false);
        MenuItem item = menu.findItem(R.id.menu_search);
        // Collapses before hiding, so an expanded search view does not stay open while hidden.
        item.collapseActionView();
        item.setVisible(false);
    	super.onPrepareOptionsMenu(menu);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Positions outside 0 to 5 fall through to default and do nothing.
		switch (position)
		{
		case 0: aboutUs(); break;
		case 1: contactInfo(); break;
		case 2: addCustomFields(); break;
		case 3: addMember(); break;
		case 4: addMatrimonyProfile(); break;
		case 5: searchMatrimonyProfiles(); break;
		default:
		}
	}
	
	/**
	 * Reads the outer data list, so data must be filled before this adapter is set on the list.
	 */
	private class SettingsAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// A new row is inflated once and its child views are cached in a ViewHolder tag, and a
			// recycled row reuses that holder instead of calling findViewById again.
			if (v == null)
			{
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_settings, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView)v.findViewById(R.id.imageView1);
				holder.title = (TextView)v.findViewById(R.id.textView1);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)v.getTag();
			}
			Item item = data.get(position);
			holder.icon.setImageResource(item.iconId);
			holder.title.setText(item.title);
			return v;
		}
	}
	
	private class Item
	{
		public String title;
		public int iconId;
		
		public Item(String title, int id)
		{
			this.title = title;
			this.iconId = id;
		}
	}
	private class ViewHolder
	{
		public ImageView icon;
		public TextView title;
	}
	final void showToast(String msg) { Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show(); }	
	/**
	 * These three do nothing while no listener is attached.
	 */
	final void aboutUs() { if (mListener != null) mListener.aboutUs(); }
	final void contactInfo() { if (mListener != null) mListener.contactInfo(); }
	final void addCustomFields() { if (mListener != null) mListener.addCustomFields(); }
	
	final void addMember()
	{
		Intent i = new Intent(getActivity(), MyOrgAddMemberActivity.class);
		// The next activity gets the current organisation through the "org_item" extra, which the
		// listener supplies.
		i.putExtra("org_item", mListener.getMyOrgItem());
		startActivity(i);
	}
	
	final void addMatrimonyProfile()
	{
		Intent i = new Intent(getActivity(), MyOrgMatSignupActivity.class);
		i.putExtra("org_item", mListener.getMyOrgItem());
		startActivity(i);
	}
	
	final void searchMatrimonyProfiles()
	{
		Intent i = new Intent(getActivity(), MyOrgMatMyProfilesActivity.class);
		i.putExtra("org_item", mListener.getMyOrgItem());
		startActivity(i);
	}
}
