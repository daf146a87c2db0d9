/*
 * Holds one message with its text, type, image path, date and community name; the constructor's
 * imageurl parameter fills imagepath and its timestamp parameter fills date.
 */
package air.animatorapp.android.Models;

public class JMessage {

    public String message;
    public String message_type;
    public String imagepath;
    public String date;
    public String community_name;

    public JMessage(String msg, String msg_type, String imageurl, String timestamp, String communityName) {

        this.message = msg;
        this.message_type = msg_type;
        this.imagepath = imageurl;
        this.date = timestamp;
        this.community_name = communityName;
    }
}
