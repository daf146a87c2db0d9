/*
 * Holds one organisation message (date, text, id, author) parsed from a JSON object, and is
 * Parcelable so it can be handed between components. parseObject needs all four keys. If any is
 * missing, it logs the problem and returns null, which JOrgMsgsData uses to skip the entry.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JOrgMessage implements Parcelable
{
	//PUBLIC FUNCTION
	public static JOrgMessage parseObject(JSONObject obj)
	{
		JOrgMessage orgMsg = null;
		
		try
		{
			String date = obj.getString("date");
			String message = obj.getString("message");
			int message_id = obj.getInt("message_id");
			String posted_by = obj.getString("posted_by");
			
			orgMsg = new JOrgMessage(date, message, message_id, posted_by);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// Logs the whole offending object rather than the exception text, so the bad input
			// shows in the log.
			Log.e("JOrgMessage", "ERROR WHILE PARSING ORG MESSAGE OBJECT: " + obj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgMessage", "ERROR WHIEL PARSING ORG MESSAGE OBJECT in JOrgMessage: " + e.getMessage());
		}
		
		return orgMsg;
	}
	
	
	
	//CONSTRUCTOR
	public JOrgMessage(String date, String message, int message_id, String posted_by)
	{
		this.date = date;
		this.message = message;
		this.message_id = message_id;
		this.posted_by = posted_by;
	}
	
	
	
	
	//MEMBER DATA
	public String date;
	public String message;
	public int message_id;
	public String posted_by;

	
	
	
	
	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order date, message, message_id, posted_by must match readFromParcel. The three
		// strings would silently trade values if reordered.
		dest.writeString(date);
		dest.writeString(message);
		dest.writeInt(message_id);
		dest.writeString(posted_by);
	}
	
	public void readFromParcel(Parcel in)
	{
		date = in.readString();
		message = in.readString();
		message_id = in.readInt();
		posted_by = in.readString();
	}
	
	public static final Parcelable.Creator<JOrgMessage> CREATOR = new Parcelable.Creator<JOrgMessage>()
	{
		@Override
		public JOrgMessage[] newArray(int size) {
			return new JOrgMessage[size];
		}
		
		@Override
		public JOrgMessage createFromParcel(Parcel source) {
			return new JOrgMessage(source);
		}
	};
	
	/**
	 * Fills every field through readFromParcel; the Parcel must have been written by
	 * writeToParcel.
	 */
	private JOrgMessage(Parcel source)
	{
		readFromParcel(source);
	}
	
	
}
