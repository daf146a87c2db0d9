/*
 * Holds one family member record: a numeric key, the relation type and name, profession,
 * education, company name, designation and marital status. Instances come from a JSON object
 * through parseJsonObject and move between Android components as a Parcelable, using the same
 * eight-field order in both directions.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JFamilyMember implements Parcelable{

    public int autonum;
    public String relationtype;
    public String relation_name;
    public String profession;
    public String education;
    public String companyname;
    public String designation;
    public String marital_status;

    /**
     * Stores the values as given; no field is checked or defaulted here.
     */
    public JFamilyMember(int autonum, String relationtype, String relation_name, String profession, String education, String companyname, String designation, String marital_status) {
        this.autonum = autonum;
        this.relationtype = relationtype;
        this.relation_name = relation_name;
        this.profession = profession;
        this.education = education;
        this.companyname = companyname;
        this.designation = designation;
        this.marital_status = marital_status;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(autonum);
        dest.writeString(relationtype);
        dest.writeString(relation_name);
        dest.writeString(profession);
        dest.writeString(education);
        dest.writeString(companyname);
        dest.writeString(designation);
        dest.writeString(marital_status);
    }

    public void readFromParcel(Parcel source) {
        autonum = source.readInt();
        relationtype = source.readString();
        relation_name = source.readString();
        profession = source.readString();
        education = source.readString();
        companyname = source.readString();
        designation = source.readString();
        marital_status = source.readString();
    }

    /**
     * The creator goes through the private Parcel constructor, which fills the fields by calling
     * readFromParcel.
     */
    public static final Parcelable.Creator<JFamilyMember> CREATOR
            = new Parcelable.Creator<JFamilyMember>() {
        public JFamilyMember[] newArray(int size) {
            return new JFamilyMember[size];
        }

        public JFamilyMember createFromParcel(Parcel source) {
            return new JFamilyMember(source);
        }
    };

    private JFamilyMember(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Every key is required. A missing key, or a value that cannot be read as the needed type,
     * raises JSONException, which is printed and logged and leaves the result null. Callers such
     * as JFamilyMemberData.parseJson skip null results, so one bad record never reaches the list.
     */
    public static JFamilyMember parseJsonObject(JSONObject obj) {
        JFamilyMember fm=null;
        try {
            final int autonum = obj.getInt("autonum");
            final String relationtype = obj.getString("relationtype");
            final String relation_name = obj.getString("relation_name");
            final String profession = obj.getString("profession");
            final String education = obj.getString("education");
            final String companyname = obj.getString("companyname");
            final String designation = obj.getString("designation");
            final String marital_status = obj.getString("marital_status");
            fm = new JFamilyMember(autonum, relationtype, relation_name, profession, education, companyname, designation, marital_status);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JFamilyMember", "JSONException while parsing JSON object in JFamilyMember: " + e.getMessage());
        }
        catch (Exception ee) {
            // The broad catch logs anything else thrown while building the record and likewise
            // yields null.
            ee.printStackTrace();
            Log.e("JFamilyMember", "Exception while parsing JSON object in JFamilyMember: " + ee.getMessage());
        }
        return fm;
    }
}
