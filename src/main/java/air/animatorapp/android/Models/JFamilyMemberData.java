/*
 * Collects the "familymembers" array of a JSON text into JFamilyMember objects, skipping elements
 * that parse to null.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JFamilyMemberData {
    public List<JFamilyMember> familymembers;

    public JFamilyMemberData() {
        familymembers = new ArrayList<>();
    }

    /**
     * Never returns null: a parse failure is printed and logged, and the list keeps whatever was
     * added before it. A single bad member does not stop the loop, because
     * JFamilyMember.parseJsonObject catches its own errors; only a non-object element or bad root
     * JSON ends it early.
     */
    public static JFamilyMemberData parseJson(String jString) {
        JFamilyMemberData pd = new JFamilyMemberData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray arobj = root.getJSONArray("familymembers");
            for(int i = 0; i < arobj.length(); i++)
            {
                    final JSONObject obj = arobj.getJSONObject(i);
                    JFamilyMember fm = JFamilyMember.parseJsonObject(obj);
                    if (fm!=null) {
                        pd.familymembers.add(fm);
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JFamilyMemberData", "JSONException while parsing profiles json in JFamilyMemberData: " + e.getMessage());
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Log.e("JFamilyMemberData", "Exception while parsing profiles json in JFamilyMemberData: " + ee.getMessage());
        }
        return pd;
    }
}
