/*
 * Builds a list of JMessage from a JSON response's "messages" array, reading all five keys of each
 * element directly.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMessagesData {

    public List<JMessage> messages;

    public JMessagesData() {
        messages = new ArrayList<>();
    }

    /**
     * Replaces the list only after the "messages" array is found, so bad JSON keeps the old list.
     * Any element missing one of the five keys stops the loop and leaves only the messages before
     * it, and the JSONException's stack trace is printed without further handling.
     */
    public void parseJson(String json) {

        try {

            JSONObject job = new JSONObject(json);
            JSONArray msgarr = job.getJSONArray("messages");

            messages = new ArrayList<>();

            for (int i = 0; i < msgarr.length(); i++) {

                JSONObject item = msgarr.getJSONObject(i);

                String message = item.getString("message");
                String imagepath = item.getString("imagepath");
                String date = item.getString("date");
                String community_name = item.getString("community_name");
                String message_type = item.getString("message_type");

                messages.add(new JMessage(message, message_type, imagepath, date, community_name));
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
