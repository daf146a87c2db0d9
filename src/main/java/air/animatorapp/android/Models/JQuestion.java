/*
 * Holds one question entry: author first name, question text, date stamp, numeric id and user
 * type. parseJsonObject builds it from a single JSON object, and JQuestionData calls that method
 * once for each array element.
 */
package air.animatorapp.android.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class JQuestion {
	
	public String firstname;
	public String question;
	public String datestamp;
	public int question_id;
	public String user_type;
	
	public JQuestion(String firstName, 
			String question, 
			String dateStamp,
			int questionId,
			String userType) {
		
		this.firstname = firstName;
		this.question = question;
		this.datestamp = dateStamp;
		this.question_id = questionId;
		this.user_type = userType;
	}
	
	/**
	 * Returns null instead of throwing when any of the five keys is missing or question_id cannot
	 * be read as an int, so callers must check for null.
	 */
	public static JQuestion parseJsonObject(JSONObject obj) {
		JQuestion ques = null;
		try {
			String firstname = obj.getString("firstname");
			String question = obj.getString("question");
			String datestamp = obj.getString("datestamp");
			int question_id = obj.getInt("question_id");
			String user_type = obj.getString("user_type");
			
			ques = new JQuestion(firstname, question, datestamp, question_id, user_type);
		} catch(JSONException je) {
			je.printStackTrace();
		}
		return ques;
	}

	
}
