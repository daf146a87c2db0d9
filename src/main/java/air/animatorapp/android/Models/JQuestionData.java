/*
 * Turns the "questions" array of a JSON response into a list of JQuestion objects, one call to
 * JQuestion.parseJsonObject per element.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JQuestionData {

	public List<JQuestion> questions = new ArrayList<>();
	
	public static JQuestionData parseJson(String json) {
		JQuestionData qd = new JQuestionData();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray questions = obj.getJSONArray("questions");
			
			for(int i = 0; i < questions.length(); i++) {
				
				JSONObject qobj = questions.getJSONObject(i);
				JQuestion ques = JQuestion.parseJsonObject(qobj);
				// A question that failed to parse is skipped, so one bad entry does not discard
				// the rest.
				if(ques != null) {
					qd.questions.add(ques);
				}
				
			}
		} catch(JSONException je) {
			je.printStackTrace();
			// A malformed top level, a missing "questions" array or a non-object element makes the
			// whole result null instead of an empty list.
			qd = null;
		}
		return qd;
	}
}
