/*
 * Turns the "messages_details" array of a JSON text into a list of JChatDetail, dropping elements
 * that parse to null.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JChatDetailsData {
    public List<JChatDetail> messages_details;
    public JChatDetailsData() {
        messages_details = new ArrayList<>();
    }

    /**
     * Never returns null. Invalid JSON or a missing array yields an empty list, and an element
     * with bad fields is skipped inside JChatDetail.parseJsonObject, so the loop goes on.
     */
    public static JChatDetailsData parseJson(String jString) {
        JChatDetailsData jcd = new JChatDetailsData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray ar = root.getJSONArray("messages_details");
            for (int i = 0; i < ar.length(); i++) {
                final JSONObject obj = ar.getJSONObject(i);
                JChatDetail cd = JChatDetail.parseJsonObject(obj);
                if (cd!=null) {
                    jcd.messages_details.add(cd);
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jcd;
    }

}
