/*
 * Parses a JSON string into a list of JOrgMessage, reading from whichever root array name the
 * caller passes. Entries that JOrgMessage.parseObject returns as null are skipped.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JOrgMsgsData
{
	//PUBLIC FUNCTION
	public static JOrgMsgsData parseJson(String json, String array_name)
	{
		// Never null: on failure the list is empty or holds the messages read before the error,
		// and the full input JSON is logged.
		JOrgMsgsData data = new JOrgMsgsData();
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray msgs = root.getJSONArray(array_name);
			
			for(int i=0; i<msgs.length(); i++)
			{
				JSONObject obj = msgs.getJSONObject(i);
				
				JOrgMessage msg = JOrgMessage.parseObject(obj);
				
				if(null!=msg)
				{
					data.messages.add(msg);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JOrgMsgsData", "JSONException while parsing JSON: " + json);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgMsgsData", "Exception while parsing JSON: " + json);
		}
		
		return data;
	}
	
	
	
	//MEMBER DATA
	public List<JOrgMessage> messages = new ArrayList<JOrgMessage>();

	

}
