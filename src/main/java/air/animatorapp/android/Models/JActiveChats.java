/*
 * Parses a JSON text whose root holds a "messages" array into a list of JChatHead entries,
 * skipping any element that JChatHead.parseJsonObject rejects with null.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JActiveChats {
    public List<JChatHead> messages;
    public JActiveChats() {
        messages = new ArrayList<>();
    }

    /**
     * Never returns null: bad JSON or a missing "messages" array leaves the list empty, and a
     * failure partway through keeps the entries already added.
     */
    public static JActiveChats parseJson(String jString) {
        JActiveChats jac = new JActiveChats();
        try {
            JSONObject root = new JSONObject(jString);

            JSONArray ar = root.getJSONArray("messages");
            for (int i = 0; i < ar.length(); i++) {
                final JSONObject obj  = ar.getJSONObject(i);
                JChatHead cac = JChatHead.parseJsonObject(obj);
                if (cac!=null) {
                    jac.messages.add(cac);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jac;
    }

}
