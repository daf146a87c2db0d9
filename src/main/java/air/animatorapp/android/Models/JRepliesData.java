/*
 * Parses the "responses" array of a JSON reply into JReply objects, reading five keys from each
 * element.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JRepliesData {
	
	public List<JReply> responses = new ArrayList<>();
	
	public static JRepliesData parseJson(String json) {
		JRepliesData rd = new JRepliesData();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray responses = obj.getJSONArray("responses");
			
			// Unlike JQuestionData, a single malformed element here aborts the whole parse instead
			// of being skipped.
			for(int i = 0; i < responses.length(); i++) {
				JSONObject reply = responses.getJSONObject(i);
				String firstname = reply.getString("firstname");
				String response = reply.getString("response");
				String datestamp = reply.getString("datestamp");
				String response_type = reply.getString("response_type");
				int response_id = reply.getInt("response_id");
				
				rd.responses.add(new JReply(firstname, response, response_id, datestamp, response_type));
			}
		} catch(JSONException je) {
			je.printStackTrace();
			// Any JSON error yields null and discards the replies already collected.
			rd = null;
		}
		return rd;
	}

}
