/*
 * Value holder for one reply: author first name, reply text, numeric id, date stamp and response
 * type. JRepliesData.parseJson fills it.
 */
package air.animatorapp.android.Models;

public class JReply {
	
	public String firstname;
	public String response;
	public int response_id;
	public String datestamp;
	public String response_type;
	
	public JReply(String firstName, 
			String response, 
			int responseId,
			String dateStamp, 
			String responseType) {
		
		this.firstname = firstName;
		this.response = response;
		this.response_id = responseId;
		this.datestamp = dateStamp;
		this.response_type = responseType;
	}

}
