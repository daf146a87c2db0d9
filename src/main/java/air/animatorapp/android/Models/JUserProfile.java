/*
 * Holds a user's profile: 20 string fields, including password, plus one can_change_community
 * flag. parseJsonObject builds it from a JSON object, and it is passed between components as a
 * Parcelable. Both parcel methods walk the fields in one fixed order, with the boolean carried as
 * an int.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JUserProfile implements Parcelable {
	
	public String city;
	public String community;
	public String companyname;
	public String country;
	public String designation;
	public String dob;
	public String doctorate;
	public String email;
	public String firstname;
	public String gender;
	public String graduation;
	public String language;
	public String locality;
	public String post_graduation;
	public String profession_type;
	public String profileimage;
	public String religion;
	public String state;
	public String surname;
	public boolean can_change_community;
	public String password;

	
	/**
	 * Parameters are taken by position: companyName, proftype and postGraduation land in
	 * companyname, profession_type and post_graduation.
	 */
	public JUserProfile(String city,
			String community,
			String companyName,
			String country,
			String designation,
			String dob,
			String doctorate,
			String email,
			String firstName,
			String gender,
			String graduation,
			String language,
			String locality,
			String postGraduation,
			String proftype,
			String profileimage,
			String religion,
			String state, 
			String surname,
			boolean canChangeCommunity,
			String password) {
		
		this.city = city;
		this.community = community;
		this.companyname = companyName;
		this.country = country;
		this.designation = designation;
		this.dob = dob;
		this.doctorate = doctorate;
		this.email = email;
		this.firstname = firstName;
		this.gender = gender;
		this.graduation = graduation;
		this.language = language;
		this.locality = locality;
		this.post_graduation = postGraduation;
		this.profession_type = proftype;
		this.profileimage = profileimage;
		this.religion = religion;
		this.state = state;
		this.surname = surname;
		this.can_change_community = canChangeCommunity;
		this.password = password;
	}

	
	/**
	 * Returns null instead of throwing when any of the 21 keys is missing, or when
	 * can_change_community cannot be read as a boolean.
	 */
	public static JUserProfile parseJsonObject(JSONObject obj) {
		JUserProfile user = null;
		try {
			String city = obj.getString("city");
			String community = obj.getString("community");
			String companyname = obj.getString("companyname");
			String country = obj.getString("country");
			String designation = obj.getString("designation");
			String dob = obj.getString("dob");
			String doctorate = obj.getString("doctorate");
			String email = obj.getString("email");
			String firstname = obj.getString("firstname");
			String gender = obj.getString("gender");
			String graduation = obj.getString("graduation");
			String language = obj.getString("language");
			String locality = obj.getString("locality");
			String post_graduation = obj.getString("post_graduation");
			String profession_type = obj.getString("profession_type");
			String profileimage = obj.getString("profileimage");
			String religion = obj.getString("religion");
			String state = obj.getString("state");
			String surname = obj.getString("surname");
			boolean can_change_community = obj.getBoolean("can_change_community");
			String password = obj.getString("password");
			
			user = new JUserProfile(city, 
					community, 
					companyname,
					country,
					designation,
					dob,
					doctorate,
					email,
					firstname,
					gender,
					graduation,
					language,
					locality,
					post_graduation,
					profession_type,
					profileimage,
					religion,
					state,
					surname,
					can_change_community,
					password);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return user;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields in declaration order; readFromParcel reads them back by position, so
		// both lists must change together.
		dest.writeString(city);
		dest.writeString(community);
		dest.writeString(companyname);
		dest.writeString(country);
		dest.writeString(designation);
		dest.writeString(dob);
		dest.writeString(doctorate);
		dest.writeString(email);
		dest.writeString(firstname);
		dest.writeString(gender);
		dest.writeString(graduation);
		dest.writeString(language);
		dest.writeString(locality);
		dest.writeString(post_graduation);
		dest.writeString(profession_type);
		dest.writeString(profileimage);
		dest.writeString(religion);
		dest.writeString(state);
		dest.writeString(surname);
		// The flag travels as an int, 1 for true and 0 for false.
		dest.writeInt(can_change_community ? 1 : 0);
		dest.writeString(password);
	}
	
	public void readFromParcel(Parcel in) {
		this.city = in.readString();
		this.community = in.readString();
		this.companyname = in.readString();
		this.country = in.readString();
		this.designation = in.readString();
		this.dob = in.readString();
		this.doctorate = in.readString();
		this.email = in.readString();
		this.firstname = in.readString();
		this.gender = in.readString();
		this.graduation = in.readString();
		this.language = in.readString();
		this.locality = in.readString();
		this.post_graduation = in.readString();
		this.profession_type = in.readString();
		this.profileimage = in.readString();
		this.religion = in.readString();
		this.state = in.readString();
		this.surname = in.readString();
		// Any value other than 1 reads back as false. This read must stay between surname and
		// password to keep later positions aligned.
		int check = in.readInt();
		this.can_change_community = check == 1 ? true : false;
		this.password = in.readString();
	}
	
	/**
	 * Parcelable requires CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<JUserProfile> CREATOR = new Parcelable.Creator<JUserProfile>() {
		
		@Override
		public JUserProfile[] newArray(int size) {
			return new JUserProfile[size];
		}
		
		@Override
		public JUserProfile createFromParcel(Parcel source) {
			return new JUserProfile(source);
		}
	};
	
	/**
	 * Only CREATOR calls this constructor, and all field loading is delegated to readFromParcel.
	 */
	private JUserProfile(Parcel source) {
		readFromParcel(source);
	}

}
