/*
 * Holds one reply (date, message, author) parsed from a JSON object, and can be written to and
 * rebuilt from a Parcel. parseJsonObject requires all three keys. If any is missing, it logs the
 * problem and returns null, so JOrgRepliesData can drop the entry.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JOrgReply implements Parcelable
{
	//PUBLIC FUNCTION
	public static JOrgReply parseJsonObject(JSONObject obj)
	{
		// Assigned only after all three reads succeed, so a half-filled reply is never returned.
		JOrgReply reply = null;
		
		try
		{
			String date = obj.getString("date");
			String message = obj.getString("message");
			String posted_by = obj.getString("posted_by");
			
			reply = new JOrgReply(date, message, posted_by);
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			Log.e("JOrgReply", "JSONException while parsing reply JSON object: " + je.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgReply", "Exception while parsing reply JSON object: " + e.getMessage());
		}
		
		return reply;
	}
	
	
	
	//CONSTRUCTOR
	public JOrgReply(String date, String message, String posted_by)
	{
		this.date = date;
		this.message = message;
		this.posted_by = posted_by;
	}
	
	

	
	//MEMBER DATA
	public String date;
	public String message;
	public String posted_by;
	
	
	
	//PARCELABLE FORMAT
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings must be read back in this same order. Since all are strings, swapping
		// two would silently swap their values.
		dest.writeString(date);
		dest.writeString(message);
		dest.writeString(posted_by);
	}
	
	public void readFromParcel(Parcel in)
	{
		date = in.readString();
		message = in.readString();
		posted_by = in.readString();
	}
	
	public static final Parcelable.Creator<JOrgReply> CREATOR = new Parcelable.Creator<JOrgReply>() {
		
		@Override
		public JOrgReply createFromParcel(Parcel source) {
			return new JOrgReply(source);
		}

		@Override
		public JOrgReply[] newArray(int size) {
			return new JOrgReply[size];
		}
	};
	
	/**
	 * Used only by CREATOR; it sets the fields through readFromParcel.
	 */
	private JOrgReply(Parcel source)
	{
		readFromParcel(source);
	}
	
}
