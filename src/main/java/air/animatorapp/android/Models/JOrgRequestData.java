/*
 * Turns a JSON string holding an "organisation_requests" array into a list of JOrgRequest, keeping
 * only entries that parse.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JOrgRequestData
{
	//PUBLIC FUNCTION
	public static JOrgRequestData parseJson(String json)
	{
		// Created up front so callers always get an object. A malformed root, a missing array or a
		// non-object element stops parsing, and the list keeps whatever was added before.
		JOrgRequestData data = new JOrgRequestData();
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray ar = root.getJSONArray("organisation_requests");
			
			for(int i=0; i<ar.length(); i++)
			{
				JSONObject obj = ar.getJSONObject(i);
				
				JOrgRequest req = JOrgRequest.parseJsonObject(obj);
				
				if(null!=req)
				{
					data.requests.add(req);
				}
				
			}
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			Log.e("JOrgRequestData", "JSONException while parsing json: " + je.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgRequestData", "Exception while parsing json: " + e.getMessage());
		}
		
		return data;
	}
	
	
	
	//MEMBER DATA
	public List<JOrgRequest> requests = new ArrayList<JOrgRequest>();
}
