/*
 * Represents one conversation entry: a name and profile image, the conversation id, the last
 * message and its timestamp, and sender and receiver ids split out of a combined "members" string.
 * Entries are parsed from JSON and passed between Android components as a Parcelable.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class JChatHead implements Parcelable {
    public String name;
    public String profileimage;
    public int conversation_id;
    public int sender_id;
    public int receiver_id;
    public String lastmessage;
    public String datestamp;

    public JChatHead(String name, String profileimage, int conversation_id, String lastmessage, String datestamp, int sender_id, int receiver_id) {
        this.name = name;
        this.profileimage = profileimage;
        this.conversation_id = conversation_id;
        this.lastmessage = lastmessage;
        this.datestamp = datestamp;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
    }

    /**
     * Returns null on any failure. The second catch covers errors from splitting and number
     * parsing, which are not JSONException.
     */
    public static JChatHead parseJsonObject(JSONObject obj) {
        JChatHead ch = null;
        try {
            final String name = obj.getString("name");
            final String profileimage = obj.getString("profileimage");
            final int conversation_id = obj.getInt("conversation_id");
            final String lastmessage = obj.getString("lastmessage");
            final String datestamp = obj.getString("datestamp");

            final String members = obj.getString("members");
            // StringTokenizer treats each character of "-$-" as a separate delimiter, so "12-$-34"
            // gives the tokens "12" and "34", and "12-34" gives the same; runs of delimiters
            // produce no empty tokens.
            final StringTokenizer tokens = new StringTokenizer(members, "-$-");
            // Only the first two tokens are used. Fewer than two throws NoSuchElementException,
            // and a non-numeric token throws NumberFormatException; both end in a null result.
            final String senderid = tokens.nextToken();
            final String recid = tokens.nextToken();
            final int sender_id = Integer.valueOf(senderid);
            final int receiver_id = Integer.valueOf(recid);
            ch = new JChatHead(name, profileimage, conversation_id, lastmessage, datestamp, sender_id, receiver_id);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeString(name);
        dest.writeString(profileimage);
        dest.writeInt(conversation_id);
        dest.writeString(lastmessage);
        dest.writeString(datestamp);
        dest.writeInt(sender_id);
        dest.writeInt(receiver_id);
    }

    public void readFromParcel(Parcel source) {
        name = source.readString();
        profileimage = source.readString();
        conversation_id = source.readInt();
        lastmessage = source.readString();
        datestamp = source.readString();
        sender_id = source.readInt();
        receiver_id = source.readInt();
    }

    public static final Parcelable.Creator<JChatHead> CREATOR = new Parcelable.Creator<JChatHead>() {
        @Override
        public JChatHead createFromParcel(Parcel source) {
            return new JChatHead(source);
        }

        @Override
        public JChatHead[] newArray(int size) {
            return new JChatHead[size];
        }
    };

    /**
     * Used by CREATOR to rebuild an instance from a parcel.
     */
    private JChatHead(Parcel in) {
        readFromParcel(in);
    }

}
