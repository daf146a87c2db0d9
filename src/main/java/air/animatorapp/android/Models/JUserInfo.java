/*
 * Represents the user's account summary, which is parsed from server JSON and cached on disk as
 * userinfo.dat. parseJson writes the raw JSON to that file after each successful parse.
 * getPersistedUserInfo reads the file back through parseJson, so loading the cache also rewrites
 * it. commit serialises the current fields with Gson and overwrites the same file; parseJson can
 * read this back because Gson uses the field names, which match the keys it expects. The class is
 * also Parcelable, and writeToParcel and readFromParcel share one field order.
 */
package air.animatorapp.android.Models;

import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JUserInfo implements Parcelable {

	
	public int active_referral_count;
	public String announcement_path;
	public int app_level;
	public String community;
	public String community_original;
	public String country_code;
	public String display_name;
	public String firstname;
	public String god_imagepath;
	public String news_path;
	public String phonenumber;
	public String profileimage;
	public String surname;
	
	public int talktime;
	public int total_referral_count;
	public int user_id;
	
	private static final String TAG = "JUserInfo";
	
	/**
	 * Returns null if any key is missing or an int field cannot be read as an int. userinfo is
	 * assigned before the file write, so the object is still returned if writeToFile fails or
	 * throws.
	 */
	public static JUserInfo parseJson(String json) {
		JUserInfo userinfo = null;
		try {
			JSONObject obj = new JSONObject(json);
			int active_referral_count = obj.getInt("active_referral_count");
			String announcement_path = obj.getString("announcement_path");
			int app_level = obj.getInt("app_level");
			String community = obj.getString("community");
			String community_original = obj.getString("community_original");
			String country_code = obj.getString("country_code");
			String display_name = obj.getString("display_name");
			String firstname = obj.getString("firstname");
			String god_imagepath = obj.getString("god_imagepath");
			String news_path = obj.getString("news_path");
			String phonenumber = obj.getString("phonenumber");
			String profileimage = obj.getString("profileimage");
			String surname = obj.getString("surname");
			int talktime = obj.getInt("talktime");
			int total_referral_count = obj.getInt("total_referral_count");
			int user_id = obj.getInt("user_id");

			userinfo = new JUserInfo(active_referral_count,
					announcement_path,
					app_level,
					community,
					community_original,
					country_code,
					display_name,
					firstname,
					god_imagepath,
					news_path,
					phonenumber,
					profileimage,
					surname,
					talktime,
					total_referral_count,
					user_id);
			// The cache is written only after every field has parsed, so malformed JSON never
			// overwrites a good file.
			userinfo.writeToFile(json);
			
		} catch(JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "JSONException while parsing json string in JUserInfo: " + e.getMessage());
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception while parsing json string in JUserInfo: " + e.getMessage());
		}
		return userinfo;
	}
	
	/**
	 * Returns null when the file is absent, unreadable, empty or unparsable. Reading uses
	 * Utils.getFilesDir() with no arguments, while writeToFile uses the overload that takes the
	 * application context.
	 */
	public static JUserInfo getPersistedUserInfo() {
		JUserInfo userinfo = null;
		if(userInfoExists()) {
			File f = Utils.getFilesDir();
			String filepath = f.getAbsolutePath() + File.separator + "userinfo.dat";
			
			File file = new File(filepath);
			// Starts empty so that a failed read falls past the isEmpty check and the method
			// returns null.
			String json = "";
			try {
				json = Utils.loadTextFile(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException while reading file: " + filepath);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "IOException while read file: " + filepath);
				e.printStackTrace();
			}
			if(!TextUtils.isEmpty(json)) {
				userinfo = parseJson(json);
			}
		}
		return userinfo;
	}
	
	/**
	 * Checks only that the file exists, not that its contents parse.
	 */
	public static boolean userInfoExists() {
		File f = Utils.getFilesDir();
		String filepath = f.getAbsolutePath() + File.separator + "userinfo.dat";
		
		File file = new File(filepath);
		return file.exists();
	}
	
	/**
	 * FileWriter without the append flag replaces the whole file. The method returns false only on
	 * an IOException; the finally block closes the writer when an exception arrived before the
	 * explicit close.
	 */
	protected boolean writeToFile(String data) {
		File f = Utils.getFilesDir(VanshApp.getInstance().getApplicationContext());
		String filename = f.getAbsolutePath() + File.separator + "userinfo.dat";
		File file = new File(filename);
		
		FileWriter writer = null;
		
		boolean result = true;
		
		try {
			writer = new FileWriter(file);
			writer.write(data);
			writer.flush();
			writer.close();
		} catch(IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException occurred while write json to file: " + e.getMessage());
			result = false;
		} finally {
			if(writer != null) try { writer.close(); } catch(IOException e) {}
		}
		return result;
	}
	
	/**
	 * Saves in-memory changes. Gson skips static fields such as TAG and CREATOR, so the output
	 * holds only the 16 data fields under their own names, as parseJson needs. The write result is
	 * ignored.
	 */
	public void commit() {
		Gson gson = new Gson();
		String json = gson.toJson(this);
		
		writeToFile(json);
		
	}
	
	/**
	 * Parameters are positional and mix ints with strings, so each must line up with the field of
	 * the same meaning.
	 */
	public JUserInfo(int activeReferralCount,
			String announcementPath,
			int appLevel,
			String community,
			String communityOriginal,
			String countryCode,
			String displayName,
			String firstName,
			String godImagepath,
			String newsPath,
			String phoneNumber,
			String profileImage,
			String surName,
			int talkTime,
			int totalReferralCount,
			int userId) {
		
		this.active_referral_count = activeReferralCount;
		this.announcement_path = announcementPath;
		this.app_level = appLevel;
		this.community = community;
		this.community_original = communityOriginal;
		this.country_code = countryCode;
		this.display_name = displayName;
		this.firstname = firstName;
		this.god_imagepath = godImagepath;
		this.news_path = newsPath;
		this.phonenumber = phoneNumber;
		this.profileimage = profileImage;
		this.surname = surName;
		this.talktime = talkTime;
		this.total_referral_count = totalReferralCount;
		this.user_id = userId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes ints and strings in declaration order; readFromParcel must make the matching
		// readInt or readString call at each position.
		dest.writeInt(active_referral_count);
		dest.writeString(announcement_path);
		dest.writeInt(app_level);
		dest.writeString(community);
		dest.writeString(community_original);
		dest.writeString(country_code);
		dest.writeString(display_name);
		dest.writeString(firstname);
		dest.writeString(god_imagepath);
		dest.writeString(news_path);
		dest.writeString(phonenumber);
		dest.writeString(profileimage);
		dest.writeString(surname);
		dest.writeInt(talktime);
		dest.writeInt(total_referral_count);
		dest.writeInt(user_id);
	}
	
	public void readFromParcel(Parcel in) {
		this.active_referral_count = in.readInt();
		this.announcement_path = in.readString();
		this.app_level = in.readInt();
		this.community = in.readString();
		this.community_original = in.readString();
		this.country_code = in.readString();
		this.display_name = in.readString();
		this.firstname = in.readString();
		this.god_imagepath = in.readString();
		this.news_path = in.readString();
		this.phonenumber = in.readString();
		this.profileimage = in.readString();
		this.surname = in.readString();
		this.talktime = in.readInt();
		this.total_referral_count = in.readInt();
		this.user_id = in.readInt();
	}
	
	/**
	 * Parcelable requires CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
	 */
	public static final Creator<JUserInfo> CREATOR = new Creator<JUserInfo>() {
		
		@Override
		public JUserInfo[] newArray(int size) {
			return new JUserInfo[size];
		}
		
		@Override
		public JUserInfo createFromParcel(Parcel source) {
			return new JUserInfo(source);
		}
	};
	
	/**
	 * Only CREATOR calls this constructor, and all field loading is delegated to readFromParcel.
	 */
	private JUserInfo(Parcel source) {
		readFromParcel(source);
	}
}
