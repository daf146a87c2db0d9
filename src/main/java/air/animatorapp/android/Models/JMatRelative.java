/*
 * Holds one relative's name, phone, free-text info and numeric autonum. parseJsonObject builds it
 * from a JSON object, and CREATOR, writeToParcel and readFromParcel pass it between Android
 * components as a Parcelable.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JMatRelative implements Parcelable  {

    public int autonum;
    public String relativename;
    public String relativephone;
    public String relativeinfo;

    public JMatRelative(int autonum, String relativename, String relativephone, String relativeinfo) {

        this.autonum = autonum;
        this.relativename = relativename;
        this.relativephone = relativephone;
        this.relativeinfo = relativeinfo;
    }

    /**
     * All four keys are required. A missing key or a non-numeric autonum is logged with its stack
     * trace and makes the method return null, as does any other exception, such as a null obj.
     */
    public static JMatRelative parseJsonObject(JSONObject obj) {

        JMatRelative relative = null;

        try {

            String relativename = obj.getString("relativename");
            String relativephone = obj.getString("relativephone");
            String relativeinfo = obj.getString("relativeinfo");
            int autonum = obj.getInt("autonum");

            relative = new JMatRelative(autonum, relativename, relativephone, relativeinfo);

        } catch (JSONException e) {

            e.printStackTrace();

            Log.e("JMatRelative", "JSONException while parsing JSON " +
                    "object in JMatRelative: " + e.getMessage());

        } catch (Exception e) {

            e.printStackTrace();

            Log.e("JMatRelative", "Exception while parsing JSON object in " +
                    "JMatRelative: " + e.getMessage());
        }

        return relative;
    }

    public static final Parcelable.Creator<JMatRelative> CREATOR = new Parcelable.Creator<JMatRelative>() {

        @Override
        public JMatRelative[] newArray(int size) {
            return new JMatRelative[size];
        }

        @Override
        public JMatRelative createFromParcel(Parcel source) {
            return new JMatRelative(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three strings before autonum, unlike the constructor's order. readFromParcel
     * relies on this exact sequence, so both methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.relativename);
        dest.writeString(this.relativephone);
        dest.writeString(this.relativeinfo);
        dest.writeInt(this.autonum);
    }

    public void readFromParcel(Parcel in) {

        this.relativename = in.readString();
        this.relativephone = in.readString();
        this.relativeinfo = in.readString();
        this.autonum = in.readInt();
    }

    /**
     * Called by CREATOR.createFromParcel; all reading happens in readFromParcel.
     */
    private JMatRelative(Parcel source) {
        readFromParcel(source);
    }
}
