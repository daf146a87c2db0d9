/*
 * Holds a member's display details together with a receiver id and a conversation id.
 * parseJsonObject builds it from a JSON object, and the Parcelable methods move it between Android
 * components through CREATOR.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JMember implements Parcelable {

    public String name;
    public String fathername;
    public String locality;
    public String profileimage;
    public int age;

    public int receiver_id;
    public int conversation_id;

    public String city;
    public String companyname;
    public String designation;

    /**
     * Parameter names differ from the fields: pic fills profileimage, receiverId and
     * conversationId fill the snake_case ids, compname fills companyname and desig fills
     * designation.
     */
    public JMember(String name, String fathername, String locality, int age, String pic, int receiverId,
            int conversationId, String city, String compname, String desig) {

        this.name = name;
        this.locality = locality;
        this.age = age;
        this.fathername = fathername;
        this.profileimage = pic;

        this.receiver_id = receiverId;
        this.conversation_id = conversationId;

        this.city = city;
        this.companyname = compname;
        this.designation = desig;
    }

    /**
     * Every key is required, and age, receiver_id and conversation_id must be numeric; on a
     * JSONException the stack trace is printed and null is returned. Only JSONException is caught,
     * so a null obj throws NullPointerException to the caller.
     */
    public static JMember parseJsonObject(JSONObject obj) {

        JMember member = null;

        try {

            String name = obj.getString("name");
            String fathername = obj.getString("fathername");
            String locality = obj.getString("locality");
            String profileimage = obj.getString("profileimage");
            int age = obj.getInt("age");
            int receiver_id = obj.getInt("receiver_id");
            int conversation_id = obj.getInt("conversation_id");
            String city = obj.getString("city");
            String companyname = obj.getString("companyname");
            String designation = obj.getString("designation");

            // Passes age before profileimage, matching the constructor rather than the order in
            // which the values were read.
            member = new JMember(name, fathername, locality, age, profileimage, receiver_id,
                    conversation_id, city, companyname, designation);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return member;
    }

    public static final Parcelable.Creator<JMember> CREATOR = new Parcelable.Creator<JMember>() {

        @Override
        public JMember[] newArray(int size) {
            return new JMember[size];
        }

        @Override
        public JMember createFromParcel(Parcel source) {
            return new JMember(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in declaration order, which is not the constructor's order. readFromParcel
     * reads the same sequence, so both methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.name);
        dest.writeString(this.fathername);
        dest.writeString(this.locality);
        dest.writeString(this.profileimage);
        dest.writeInt(this.age);
        dest.writeInt(this.receiver_id);
        dest.writeInt(this.conversation_id);
        dest.writeString(this.city);
        dest.writeString(this.companyname);
        dest.writeString(this.designation);
    }

    public void readFromParcel(Parcel in) {

        this.name = in.readString();
        this.fathername = in.readString();
        this.locality = in.readString();
        this.profileimage = in.readString();
        this.age = in.readInt();
        this.receiver_id = in.readInt();
        this.conversation_id = in.readInt();
        this.city = in.readString();
        this.companyname = in.readString();
        this.designation = in.readString();
    }

    /**
     * Used by CREATOR.createFromParcel; it relies on readFromParcel for the field order.
     */
    private JMember(Parcel source) {
        readFromParcel(source);
    }

}
