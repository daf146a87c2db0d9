/*
 * Holds one organisation request entry (first name, date, request id) parsed from a JSON object,
 * and is Parcelable for passing between components. parseJsonObject logs and returns null if any
 * of the three keys is missing, and JOrgRequestData skips such entries.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JOrgRequest  implements Parcelable
{
	//PUBLIC FUNCTIONS
	public static JOrgRequest parseJsonObject(JSONObject obj)
	{
		JOrgRequest req = null;
		try
		{
			// Each read throws JSONException for a missing key, sending control to the catch below
			// with req still null.
			String firstname = obj.getString("firstname");
			String date = obj.getString("date");
			int request_id = obj.getInt("request_id");
			
			req = new JOrgRequest(firstname, date, request_id);
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			Log.e("JOrgRequest", "JSONException while parsing JSONObject: " + je.getMessage());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("JOrgRequest", "Exception while parsing JSONObject: " + ex.getMessage());
		}
		
		
		return req;
	}
	
	//CONSTRUCTOR
	public JOrgRequest(String firstname, String date, int request_id)
	{
		this.firstname = firstname;
		this.date = date;
		this.request_id = request_id;
	}
	
	
	
	//MEMBER DATA
	public String firstname;
	public String date;
	public int request_id;
	
	
	
	
	
	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// firstname and date are both strings, so their order here and in readFromParcel must
		// match, or the two values trade places.
		dest.writeString(firstname);
		dest.writeString(date);
		dest.writeInt(request_id);
	}
	
	public void readFromParcel(Parcel in)
	{
		firstname = in.readString();
		date = in.readString();
		request_id = in.readInt();
	}
	
	public static final Parcelable.Creator<JOrgRequest> CREATOR = new Parcelable.Creator<JOrgRequest>() {
		
		@Override
		public JOrgRequest createFromParcel(Parcel source) {
			return new JOrgRequest(source);
		}

		@Override
		public JOrgRequest[] newArray(int size) {
			return new JOrgRequest[size];
		}
	};
	
	
	/**
	 * Leaves construction to readFromParcel, which expects the layout that writeToParcel produced.
	 */
	private JOrgRequest(Parcel source)
	{
		readFromParcel(source);
	}
}
