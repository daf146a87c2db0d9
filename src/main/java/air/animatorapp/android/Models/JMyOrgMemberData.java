/*
 * Parses a JSON document whose root holds an "organisation_members" array into a list of
 * JMyOrgMember, skipping entries that JMyOrgMember.parseJsonObject rejects with null.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMyOrgMemberData
{
	//MEMBERS
	public List<JMyOrgMember> members = new ArrayList<JMyOrgMember>();
	
	
	//PUBLIC FUNCTION
	public static JMyOrgMemberData parseJson(String json)
	{
		// Created before parsing so the caller always gets a non-null object. If the root or the
		// array cannot be read, the list is simply empty, and a failure partway through keeps the
		// members already added.
		JMyOrgMemberData data = new JMyOrgMemberData();
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray ar = root.getJSONArray("organisation_members");
			
			for(int i=0; i<ar.length(); i++)
			{
				JSONObject obj = ar.getJSONObject(i);
				
				JMyOrgMember member = JMyOrgMember.parseJsonObject(obj);
				
				if(null!=member)
				{
					data.members.add(member);
				}
			}
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			Log.e("JMyOrgMemberData", "JSONException while parsing member json: " + je.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JMyOrgMemberData", "Exception while parsing member json: " + e.getMessage());
		}
		
		
		return data;
	}
}
