/*
 * Holds the member, organisation item and editing flag read from the starting Intent, and hands
 * them to the upgrade fragment through getters that the fragment calls by casting getActivity().
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JMyOrgMember;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MyOrgUpgradeMemberActivity extends FragmentActivity 
{	
	JMyOrgMember member;
	JOrgItem orgItem;
	boolean isEditing;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
		setContentView(R.layout.activity_myorg_upgrade_member);
        Intent i = getIntent();
    	member = i.getParcelableExtra("member");
    	orgItem = i.getParcelableExtra("org_item");
    	// Defaults to false when the "editing" extra is absent.
    	isEditing = i.getBooleanExtra("editing", false);
    }
    
	public JMyOrgMember getMember()
	{
		return member;
	}
	
	public String getOrganisationId()
	{
		// The numeric id is turned into a String because the fragment sends it as a form
		// parameter.
		return String.valueOf(orgItem.organisation_id);
	}
	
	public int getPrivileges()
	{
		return orgItem.privileges;
	}

	public boolean isEditingOfficial()
	{
		return isEditing;
	}
}
