/*
 * Parses a referral response into a community string and a list of JReferral. Unlike the static
 * parsers beside it, parseJson is an instance method that fills this object's own fields.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JReferralData {

	public List<JReferral> referrals = new ArrayList<JReferral>();
	public String community;
	
	public void parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// The list is replaced first, so repeated calls do not append. If "community" is
			// missing, the list stays empty and community keeps its old value. A bad element
			// partway through leaves the entries read before it.
			referrals = new ArrayList<JReferral>();
			community = obj.getString("community");
			JSONArray rar = obj.getJSONArray("referrals");
			for(int i = 0; i < rar.length(); i++) {
				JSONObject ro = rar.getJSONObject(i);
				String firstname = ro.getString("firstname");
				int status = ro.getInt("status");
				referrals.add(new JReferral(firstname, status));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
