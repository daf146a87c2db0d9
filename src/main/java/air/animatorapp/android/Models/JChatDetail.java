/*
 * Holds one chat message with its type, timestamp text and sender id. It is built from a JSON
 * object and passed between Android components as a Parcelable.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JChatDetail implements Parcelable {
    public String message;
    public String message_type;
    public String datestamp;
    public int sender_id;

    public JChatDetail(String message, String message_type, String datestamp, int sender_id) {
        this.message = message;
        this.message_type = message_type;
        this.datestamp = datestamp;
        this.sender_id = sender_id;
    }

    /**
     * Returns null when any of the four keys is missing or has the wrong type, so callers such as
     * JChatDetailsData.parseJson must check the result before use.
     */
    public static JChatDetail parseJsonObject(JSONObject obj) {
        JChatDetail cd = null;
        try {
            final String message = obj.getString("message");
            final String message_type = obj.getString("message_type");
            final String datestamp = obj.getString("datestamp");
            final int sender_id = obj.getInt("sender_id");
            cd = new JChatDetail(message, message_type, datestamp, sender_id);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return cd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeString(message);
        dest.writeString(message_type);
        dest.writeString(datestamp);
        dest.writeInt(sender_id);
    }

    public void readFromParcel(Parcel source) {
        message = source.readString();
        message_type = source.readString();
        datestamp = source.readString();
        sender_id = source.readInt();
    }

    /**
     * The creator rebuilds each instance through the private Parcel constructor, which delegates
     * to readFromParcel.
     */
    public static final Parcelable.Creator<JChatDetail> CREATOR = new Parcelable.Creator<JChatDetail>() {
        @Override
        public JChatDetail createFromParcel(Parcel source) {
            return new JChatDetail(source);
        }

        @Override
        public JChatDetail[] newArray(int size) {
            // Only allocates an array of the requested size, with every slot null.
            return new JChatDetail[size];
        }
    };

    private JChatDetail(Parcel in) {
        readFromParcel(in);
    }
}
