/*
 * Holds one organisation record parsed from a JSON object, and can be flattened to and rebuilt
 * from a Parcel. parseObject treats seven keys as required and the other twelve as optional with
 * defaults. It then passes all nineteen values to the public constructor in a fixed order.
 * writeToParcel and readFromParcel must keep the same field order, because the Parcel holds only
 * values.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JOrgItem implements Parcelable {

	//PUBLIC FUNCTION
	public static JOrgItem parseObject(JSONObject obj)
	{
		// Remains null if a required key is missing or has the wrong type, so JOrgData drops the
		// entry.
		JOrgItem orgItem = null;
		
		try
		{
			// These seven reads throw JSONException when their key is absent, which skips the
			// whole object.
			String organisation_name = obj.getString("organisation_name");
			String address = obj.getString("address");
			int organisation_id = obj.getInt("organisation_id");
			int join_status = obj.getInt("join_status");
			boolean is_owner = obj.getBoolean("is_owner");
			boolean is_official = obj.getBoolean("is_official");
			int privileges = obj.getInt("privileges");
			// Optional keys fall back to 0 or an empty string. For example, an object with no
			// "totalfields" or "city" yields totalfields 0 and city "".
			int totalfields = obj.has("totalfields") ? obj.getInt("totalfields") : 0;
			String field1_title = obj.has("field1_title") ? obj.getString("field1_title") : "";
			String field2_title = obj.has("field2_title") ? obj.getString("field2_title") : "";
			String field3_title = obj.has("field3_title") ? obj.getString("field3_title") : "";
			String field4_title = obj.has("field4_title") ? obj.getString("field4_title") : "";
			String field5_title = obj.has("field5_title") ? obj.getString("field5_title") : "";
			String about_us = obj.has("about_us") ? obj.getString("about_us") : "";
			String contact_info = obj.has("contact_info") ? obj.getString("contact_info") : "";
			int countrycode = obj.has("countrycode") ? obj.getInt("countrycode") : 0;
			String state = obj.has("state") ? obj.getString("state") : "";
			String city = obj.has("city") ? obj.getString("city") : "";
			String locality = obj.has("locality") ? obj.getString("locality") : "";
			
			// The argument order must match the constructor's parameter list exactly. Many
			// neighbouring parameters share a type, so a swap would still compile and silently
			// store values in the wrong fields.
			orgItem = new JOrgItem(organisation_name, address, organisation_id, join_status, is_owner, is_official,
						privileges, totalfields, field1_title, field2_title, field3_title, field4_title, field5_title, about_us,
						contact_info, countrycode, state, city, locality);
		}
		catch(JSONException e)
		{
			// Only JSONException is handled here, and nothing is logged. Any other exception
			// escapes to the caller, where JOrgData's general catch ends its loop.
			e.printStackTrace();
		}
		
		return orgItem;
	}
	
	
	
	//MEMBER DATA
	public String organisation_name;
	public String address;
	public int organisation_id;
	public int join_status;
	public boolean is_owner;
	public boolean is_official;
	public int privileges;
	public int totalfields;
	public String field1_title;
	public String field2_title;
	public String field3_title;
	public String field4_title;
	public String field5_title;
	public String about_us;
	public String contact_info;
	public int countrycode;
	public String state;
	public String city;
	public String locality;
	
	//CONSTRUCTOR
	public JOrgItem(String organisation_name, String address, int organisation_id, int join_status, boolean is_owner, boolean is_official,
			int privileges, int totalfields, String field1_title, String field2_title, String field3_title, String field4_title, String field5_title, String about_us,
			String contact_info, int countrycode, String state, String city, String locality)
	{
		this.organisation_name = organisation_name;
		this.address = address;
		this.organisation_id = organisation_id;
		this.join_status = join_status;
		this.is_owner = is_owner;
		this.is_official = is_official;
		this.privileges = privileges;
		this.totalfields = totalfields;
		this.field1_title = field1_title;
		this.field2_title = field2_title;
		this.field3_title = field3_title;
		this.field4_title = field4_title;
		this.field5_title = field5_title;
		this.about_us = about_us;
		this.contact_info = contact_info;
		this.countrycode = countrycode;
		this.state = state;
		this.city = city;
		this.locality = locality;
	}
	
	
	
	
	
	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(organisation_name);
		dest.writeString(address);
		dest.writeInt(organisation_id);
		dest.writeInt(join_status);
		// Each boolean is written as int 1 or 0 and read back by comparing with 1.
		dest.writeInt(is_owner?1:0);
		dest.writeInt(is_official?1:0);
		dest.writeInt(privileges);
		dest.writeInt(totalfields);
		dest.writeString(field1_title);
		dest.writeString(field2_title);
		dest.writeString(field3_title);
		dest.writeString(field4_title);
		dest.writeString(field5_title);
		dest.writeString(about_us);
		dest.writeString(contact_info);
		dest.writeInt(countrycode);
		dest.writeString(state);
		dest.writeString(city);
		dest.writeString(locality);
	}
	
	
	public void readFromParcel(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel wrote them. Because ints and strings are
		// interleaved, one moved line misreads every field after it.
		organisation_name = in.readString();
		address = in.readString();
		organisation_id = in.readInt();
		join_status = in.readInt();
		is_owner = in.readInt()==1 ? true : false;
		is_official = in.readInt()==1 ? true : false;
		privileges = in.readInt();
		totalfields = in.readInt();
		field1_title = in.readString();
		field2_title = in.readString();
		field3_title = in.readString();
		field4_title = in.readString();
		field5_title = in.readString();
		about_us = in.readString();
		contact_info = in.readString();
		countrycode = in.readInt();
		state = in.readString();
		city = in.readString();
		locality = in.readString();
	}
	

	/**
	 * Android finds this static field by name to recreate JOrgItem objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<JOrgItem> CREATOR = new Parcelable.Creator<JOrgItem>()
	{
		@Override
		public JOrgItem[] newArray(int size) {
			return new JOrgItem[size];
		}
		
		@Override
		public JOrgItem createFromParcel(Parcel source) {
			return new JOrgItem(source);
		}
	};
	
	
	/**
	 * Starts with all fields at their defaults and relies on readFromParcel to set all nineteen.
	 */
	private JOrgItem(Parcel source)
	{
		readFromParcel(source);
	}
	
}
