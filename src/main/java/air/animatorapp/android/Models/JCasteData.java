/*
 * Reads the "communities" array of a JSON text into id and name pairs held as JCommonData, in the
 * order of the array.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCasteData {
    public List<JCommonData> communities;

    public JCasteData() {
        communities = new ArrayList<>();
    }

    /**
     * Returns a new object even on failure. Entries parsed before the first bad element stay, and
     * later ones are lost because the exception ends the loop.
     */
    public static JCasteData parseJson(String jString) {
        JCasteData jc = new JCasteData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray cast_array = root.getJSONArray("communities");
            for (int i = 0; i < cast_array.length(); i++) {
                JSONObject aobj = cast_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                JCommonData cd = new JCommonData(id, name);
                jc.communities.add(cd);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jc;
    }
}
