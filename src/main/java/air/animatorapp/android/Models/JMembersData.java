/*
 * Fills a list of JMember from a JSON response's "members" array, skipping the entries that
 * JMember.parseJsonObject rejects.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMembersData {

    public List<JMember> members;

    public JMembersData() {
        members = new ArrayList<>();
    }

    /**
     * Replaces the list only once the "members" array is found, so invalid JSON or a missing key
     * keeps the previous list. A non-object element stops the loop, keeping the members added
     * before it.
     */
    public void parseJson(String json) {

        try {

            JSONArray arobj = new JSONObject(json).getJSONArray("members");

            members = new ArrayList<>();

            for (int i = 0; i < arobj.length(); i++) {

                JSONObject mobj = arobj.getJSONObject(i);
                JMember member = JMember.parseJsonObject(mobj);
                if (member != null)
                    members.add(member);
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
