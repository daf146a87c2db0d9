/*
 * Holds a lookup table of religion id/name pairs parsed from a "religions" JSON array. Its two
 * methods map a name to an id and an id to a name by linear search.
 */
package air.animatorapp.android.Models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JReligionData {
	
	public List<JCommonData> religions = new ArrayList<JCommonData>();
	
	/**
	 * Always returns a non-null object; after any failure the list holds only the entries parsed
	 * before the error, possibly none.
	 */
	public static JReligionData parseJson(String json) {
		JReligionData jd = new JReligionData();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray religion_array = obj.getJSONArray("religions");
			for(int i = 0; i < religion_array.length(); i++) {
				JSONObject aobj = religion_array.getJSONObject(i);
				int id = aobj.getInt("id");
				String name = aobj.getString("name");
				jd.religions.add(new JCommonData(id, name));
			}
			
		} catch(JSONException je) {
			je.printStackTrace();
			Log.e("JReligionData", "JSONException while parsing religion json in JReligionData: " + je.getMessage());
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("JReligionData", "Exception while parsing religion json in JReligionData: " + e.getMessage());
		}
		return jd;
	}
	
	/**
	 * Returns the id as text, or "" when no name matches. The match is exact and case-sensitive,
	 * and TextUtils.equals treats two nulls as equal. Example: with [(1,"A"),(2,"B")],
	 * getReligionId("B") returns "2". On duplicate names the first match wins.
	 */
	public String getReligionId(String religion) {
		String id = "";
		for(int i = 0; i < religions.size(); i++) {
			JCommonData cd = religions.get(i);
			if(TextUtils.equals(religion, cd.name)) {
				
				id = String.valueOf(cd.id);
				break;
			}
		}
		
		return id;
	}
	
	/**
	 * Does the reverse lookup: returns the first name whose id equals the argument, or "" when
	 * none does.
	 */
	public String getReligionForId(int id) {
		String rel = "";
		for(int i = 0; i < religions.size(); i++) {
			JCommonData cd = religions.get(i);
			if(id == cd.id) {
				
				rel = cd.name;
				break;
			}
		}
		
		return rel;
	}

}
