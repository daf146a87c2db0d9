/*
 * Turns a JSON string with an "organisations" array into a list of JOrgItem, one for each array
 * entry that JOrgItem.parseObject accepts.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JOrgData
{
	//PUBLIC FUNCTION
	public static JOrgData parseJson(String json)
	{
		// Always returned non-null; a parse failure leaves the list empty or holding the items
		// read before it.
		JOrgData orgData = new JOrgData();
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray orgs = root.getJSONArray("organisations");
			
			for(int i=0; i< orgs.length(); i++)
			{
				JSONObject obj = orgs.getJSONObject(i);
				
				JOrgItem orgItem = JOrgItem.parseObject(obj);
				
				if(null!=orgItem)
				{
					orgData.organisations.add(orgItem);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JOrgData", "Exception while parsing Json (called from JMyOrgData): " + e.getMessage());
		}
		catch(Exception e)
		{
			// JOrgItem.parseObject catches only JSONException, so any other exception it throws
			// lands here and ends the loop early.
			e.printStackTrace();
			Log.e("JOrgData", "Exception while parsin Json (called from JMyOrgData): " + e.getMessage());
		}
		
		
		
		return orgData;
	}
	
	
	
	
	//MEMBER DATA
	public List<JOrgItem> organisations = new ArrayList<JOrgItem>();

	
	
	
	
	
}
