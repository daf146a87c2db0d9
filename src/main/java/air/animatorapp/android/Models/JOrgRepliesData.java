/*
 * Collects the JOrgReply objects found in the "reply_messages" array of a JSON string, skipping
 * entries that fail to parse.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JOrgRepliesData
{
	//PUBLIC FUNCTION
	public static JOrgRepliesData parseJson(String json)
	{
		// Unlike the other list parsers, this one returns null when the root cannot be parsed or
		// has no "reply_messages" array, because the object is created only after the array is
		// found. Callers must check for null.
		JOrgRepliesData data = null;
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray ar = root.getJSONArray("reply_messages");
			
			data = new JOrgRepliesData();
			
			for(int i=0; i<ar.length(); i++)
			{
				JSONObject obj = ar.getJSONObject(i);
				
				JOrgReply reply = JOrgReply.parseJsonObject(obj);
				
				if(null!=reply)
				{
					data.replies.add(reply);
				}
				
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JOrgRepliesData", "JSONException while parsing json: " + e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgRepliesData", "Exception while parsing json: " + e.getMessage());
		}
		
		
		return data;
	}
	
	
	
	//MEMBER DATA
	public List<JOrgReply> replies = new ArrayList<JOrgReply>();

}
