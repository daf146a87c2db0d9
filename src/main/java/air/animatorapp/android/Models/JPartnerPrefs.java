/*
 * Holds one partner-preference record of 21 string fields. The record comes either from a server
 * JSON response or from an Android Parcel. parseJson reads only the first element of the "result"
 * array, and it returns null instead of throwing when anything is missing. writeToParcel and
 * readFromParcel must keep the same field order, because a Parcel is read back by position.
 * CREATOR sends unparcelling through the private Parcel constructor, which calls readFromParcel.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPartnerPrefs implements Parcelable {
	
	/**
	 * Log tag used by both catch blocks in parseJson.
	 */
	private static final String TAG = "JPartnerPrefs";
	
	/**
	 * Every field keeps the value as text, even numeric-looking ones such as height, annual_income
	 * and religion_id, because parseJson reads each key with getString.
	 */
	public String age;
	public String annual_income;
	public String body_type;
	public String city;
	public String community;
	public String complexion;
	public String country;
	public String education;
	public String gotram;
	public String height;
	public String income_currency;
	public String kuja_dosham;
	public String language;
	public String marital_status;
	public String profession;
	public String religion;
	public String religion_id;
	public String star;
	public String state;
	public String sub_caste;
	public String citizenship;
	
	/**
	 * All 21 parameters are strings taken by position, so swapping two arguments still compiles;
	 * the last parameter, citizenShip, is stored in citizenship.
	 */
	public JPartnerPrefs(String age,
			String annual_income,
			String body_type,
			String city,
			String community,
			String complexion,
			String country,
			String education,
			String gotram,
			String height,
			String income_currency,
			String kuja_dosham,
			String language,
			String marital_status,
			String profession,
			String religion,
			String religion_id,
			String star,
			String state,
			String sub_caste,
			String citizenShip) {
		
		this.age = age;
		this.annual_income = annual_income;
		this.body_type = body_type;
		this.city = city;
		this.community = community;
		this.complexion = complexion;
		this.country = country;
		this.education = education;
		this.gotram = gotram;
		this.height = height;
		this.income_currency = income_currency;
		this.kuja_dosham = kuja_dosham;
		this.language = language;
		this.marital_status = marital_status;
		this.profession = profession;
		this.religion = religion;
		this.religion_id = religion_id;
		this.star = star;
		this.state = state;
		this.sub_caste = sub_caste;
		this.citizenship = citizenShip;
		
	}
	
	/**
	 * Returns null, after logging, in each of these cases: the text is not valid JSON, "result" is
	 * missing or not an array, the array is empty, or any of the 21 keys is absent from its first
	 * element.
	 */
	public static JPartnerPrefs parseJson(String json) {
		JPartnerPrefs prefs = null;
		try {
			JSONObject obj = new JSONObject(json);
			
			JSONArray reslt = obj.getJSONArray("result");
			// Only element 0 is used and any later elements are ignored; an empty array leaves
			// prefs null.
			if(reslt.length() > 0) {
				
				JSONObject jobj = reslt.getJSONObject(0);
				String age = jobj.getString("age");
				String annual_income = jobj.getString("annual_income");
				String body_type = jobj.getString("body_type");
				String city = jobj.getString("city");
				String community = jobj.getString("community");
				String complexion = jobj.getString("complexion");
				String country = jobj.getString("country");
				String education = jobj.getString("education");
				String gotram = jobj.getString("gotram");
				String height = jobj.getString("height");
				String income_currency = jobj.getString("income_currency");
				String kuja_dosham = jobj.getString("kuja_dosham");
				String language = jobj.getString("language");
				String marital_status = jobj.getString("marital_status");
				String profession = jobj.getString("profession");
				String religion = jobj.getString("religion");
				String religion_id = jobj.getString("religion_id");
				String star = jobj.getString("star");
				String state = jobj.getString("state");
				String sub_caste = jobj.getString("sub_caste");
				String citizenship = jobj.getString("citizenship");
				
				prefs = new JPartnerPrefs(age,
						annual_income,
						body_type,
						city,
						community,
						complexion,
						country,
						education,
						gotram,
						height,
						income_currency,
						kuja_dosham,
						language,
						marital_status,
						profession,
						religion,
						religion_id,
						star,
						state,
						sub_caste,
						citizenship);
				
			}
			
		}  catch(JSONException je) {
			Log.e(TAG, "JSONException while parsing json in JPartnerPrefs: " + je.getMessage());
		} catch(Exception e) {
			// Catches any other runtime exception during parsing, so the caller still gets null
			// instead of a crash.
			Log.e(TAG, "Exceptione while parsing json in JPartnerPrefs: " + e.getMessage());
		}
		return prefs;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the 21 strings in declaration order; readFromParcel must read them back in this
		// exact sequence.
		dest.writeString(age);
		dest.writeString(annual_income);
		dest.writeString(body_type);
		dest.writeString(city);
		dest.writeString(community);
		dest.writeString(complexion);
		dest.writeString(country);
		dest.writeString(education);
		dest.writeString(gotram);
		dest.writeString(height);
		dest.writeString(income_currency);
		dest.writeString(kuja_dosham);
		dest.writeString(language);
		dest.writeString(marital_status);
		dest.writeString(profession);
		dest.writeString(religion);
		dest.writeString(religion_id);
		dest.writeString(star);
		dest.writeString(state);
		dest.writeString(sub_caste);
		dest.writeString(citizenship);
	}
	
	/**
	 * Public, so it can also refill an existing instance; each readString takes the next string
	 * from the parcel in write order.
	 */
	public void readFromParcel(Parcel in) {
		age = in.readString();
		annual_income = in.readString();
		body_type = in.readString();
		city = in.readString();
		community = in.readString();
		complexion = in.readString();
		country = in.readString();
		education = in.readString();
		gotram = in.readString();
		height = in.readString();
		income_currency = in.readString();
		kuja_dosham = in.readString();
		language = in.readString();
		marital_status = in.readString();
		profession = in.readString();
		religion = in.readString();
		religion_id = in.readString();
		star = in.readString();
		state = in.readString();
		sub_caste = in.readString();
		citizenship = in.readString();
	}
	
	/**
	 * Parcelable requires CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
	 */
	public static final Creator<JPartnerPrefs> CREATOR = new Creator<JPartnerPrefs>() {
		
		@Override
		public JPartnerPrefs[] newArray(int size) {
			return new JPartnerPrefs[size];
		}
		
		@Override
		public JPartnerPrefs createFromParcel(Parcel source) {
			return new JPartnerPrefs(source);
		}
	};
	
	/**
	 * Only CREATOR calls this constructor, and all field loading is delegated to readFromParcel.
	 */
	private JPartnerPrefs(Parcel source) {
		readFromParcel(source);
	}

}
