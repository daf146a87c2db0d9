/*
 * Holds a short profile summary (first name, numeric id, gender text and image path) parsed from a
 * JSON object and passed between Android components as a Parcelable.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JMatMyProfile implements Parcelable {
    public String firstname;
    public int matid;
    public String gender;
    public String profileimage;

    /**
     * Assigns the four values unchanged; nothing is validated.
     */
    public JMatMyProfile(String firstname, int matid, String gender, String profileimage) {
        this.firstname =firstname;
        this.matid = matid;
        this.gender = gender;
        this.profileimage = profileimage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstname);
        dest.writeInt(matid);
        dest.writeString(gender);
        dest.writeString(profileimage);
    }

    public void readFromParcel(Parcel source) {
        firstname = source.readString();
        matid = source.readInt();
        gender = source.readString();
        profileimage = source.readString();
    }

    /**
     * Rebuilds an instance through the private Parcel constructor, which delegates to
     * readFromParcel.
     */
    public static final Parcelable.Creator<JMatMyProfile> CREATOR
            = new Parcelable.Creator<JMatMyProfile>() {
        public JMatMyProfile[] newArray(int size) {
            return new JMatMyProfile[size];
        }

        public JMatMyProfile createFromParcel(Parcel source) {
            return new JMatMyProfile(source);
        }
    };

    private JMatMyProfile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * All four keys are required. If any is missing or cannot be read as its type, the exception
     * is printed and logged and null is returned, which JMatMyProfileData.parseJson filters out.
     */
    public static JMatMyProfile parseJsonObject(JSONObject obj) {
        JMatMyProfile profile = null;
        try {
            final String firstname = obj.getString("firstname");
            final int matid = obj.getInt("matid");
            final String gender = obj.getString("gender");
            final String profileimage = obj.getString("profileimage");
            profile = new JMatMyProfile(firstname, matid, gender, profileimage);
        }catch (JSONException e) {
            e.printStackTrace();
            Log.e("JMatMyProfile", "JSONException while parsing JSONObject in JMatMyProfile.parseJsonObject: " + e.getMessage());
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Log.e("JMatMyProfile", "Exception while parsing JSONObject in JMatMyProfile.parseJsonObject: " + ee.getMessage());
        }
        return profile;
    }
}
