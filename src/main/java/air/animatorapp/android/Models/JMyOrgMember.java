/*
 * Holds one organisation member's profile, built either from a JSON object by parseJsonObject or
 * from a Parcel through CREATOR. parseJsonObject reads fifteen required keys and passes them to
 * the public constructor. If any key is missing or has the wrong type, it logs the problem and
 * returns null instead of throwing. writeToParcel and readFromParcel must list the fields in the
 * same order with the same types, because a Parcel carries values but no field names.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JMyOrgMember implements Parcelable
{
	//PUBLIC METHOD
	public static JMyOrgMember parseJsonObject(JSONObject obj)
	{
		// Stays null unless every key below is read, so a partly read member is never returned;
		// callers such as JMyOrgMemberData must check for null.
		JMyOrgMember member = null;
		
		try
		{
			String date = obj.getString("date");
			String designation = obj.getString("designation");
			String firstname = obj.getString("firstname");
			boolean is_official = obj.getBoolean("is_official");
			int user_id = obj.getInt("user_id");
			int privileges = obj.getInt("privileges");
			int age = obj.getInt("age");
			String city = obj.getString("city");
			String companyname = obj.getString("companyname");
			String doctorate = obj.getString("doctorate");
			String graduation = obj.getString("graduation");
			String locality = obj.getString("locality");
			String organisation_designation = obj.getString("organisation_designation");
			String post_graduation = obj.getString("post_graduation");
			String profileimage = obj.getString("profileimage");
			
			member = new JMyOrgMember(user_id, firstname, designation, date, is_official, privileges, age, city, companyname,
					doctorate, graduation, locality, organisation_designation, post_graduation, profileimage);	
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			Log.e("JMyOrgMember", "JSONException while parsing JSONObject: " + je.getMessage());
		}
		catch(Exception ex)
		{
			// Any other runtime failure is also logged and swallowed, which gives the same null
			// result.
			ex.printStackTrace();
			Log.e("JMyOrgMember", "Exception while parsing JSONObject: " + ex.getMessage());
		}
		
		
		return member;
	}
	
	
	
	
	//CONSTRUCTOR
	public JMyOrgMember(int user_id, String firstname, String designation, String date, boolean is_official, 
			int privileges, int age, String city, String companyname, String doctorate, String graduation, String locality, 
			String organisation_designation, String post_graduation, String profileimage)
	{
		this.user_id = user_id;
		this.firstname = firstname;
		this.designation = designation;
		this.date = date;
		this.is_official = is_official;
		this.privileges = privileges;
		this.age = age;
		this.city = city;
		this.companyname = companyname;
		this.doctorate = doctorate;
		this.graduation = graduation;
		this.locality = locality;
		this.organisation_designation = organisation_designation;
		this.post_graduation = post_graduation;
		this.profileimage = profileimage;
	}
	
	
	//MEMBER DATA
	public int age;
	public String companyname;
	public String organisation_designation;
	public String post_graduation;
	public String locality;
	public String city;
	public String graduation;
	public String profileimage;
	public String doctorate;
	public int user_id;
	public String date;
	public String designation;
	public String firstname;
	public boolean is_official;
	public int privileges;
	
	
	
	
	
	
	
	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(user_id);
		dest.writeString(date);
		dest.writeString(designation);
		dest.writeString(firstname);
		// Booleans travel as int 1 or 0; readFromParcel turns only 1 back into true.
		dest.writeInt(is_official?1:0);
		dest.writeInt(privileges);
		dest.writeInt(age);
		dest.writeString(city);
		dest.writeString(companyname);
		dest.writeString(doctorate);
		dest.writeString(graduation);
		dest.writeString(locality);
		dest.writeString(organisation_designation);
		dest.writeString(post_graduation);
		dest.writeString(profileimage);
	}
	
	public void readFromParcel(Parcel in)
	{
		// Reads in exactly the order writeToParcel wrote: user_id first, then date, designation
		// and firstname. Moving a line in either method shifts every later field, and same-typed
		// fields would silently swap values.
		user_id = in.readInt();
		date = in.readString();
		designation = in.readString();
		firstname = in.readString();
		is_official = in.readInt()==1 ? true : false;
		privileges = in.readInt();
		age = in.readInt();
		city = in.readString();
		companyname = in.readString();
		doctorate = in.readString();
		graduation = in.readString();
		locality = in.readString();
		organisation_designation = in.readString();
		post_graduation = in.readString();
		profileimage = in.readString();
	}
	
	/**
	 * Required by Parcelable; Android looks up this static field by name to recreate members and
	 * member arrays from a Parcel.
	 */
	public static final Parcelable.Creator<JMyOrgMember> CREATOR = new Parcelable.Creator<JMyOrgMember>() {
		
		@Override
		public JMyOrgMember createFromParcel(Parcel source) {
			return new JMyOrgMember(source);
		}

		@Override
		public JMyOrgMember[] newArray(int size) {
			return new JMyOrgMember[size];
		}
	};
	
	/**
	 * Leaves every field at its default and then fills it from the Parcel, so it depends on
	 * readFromParcel covering all fifteen fields.
	 */
	private JMyOrgMember(Parcel source)
	{
		readFromParcel(source);
	}
}
