/*
 * Gathers the "profiles" array of a JSON text into JMatMyProfile objects, leaving out elements
 * that parse to null.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatMyProfileData {
    public List<JMatMyProfile> profiles;

    public JMatMyProfileData() {
        profiles = new ArrayList<>();
    }

    /**
     * Never returns null. Invalid JSON or a missing "profiles" key gives an empty list. A profile
     * with bad fields is skipped without stopping the loop, while a non-object element ends it and
     * keeps the profiles already added.
     */
    public static JMatMyProfileData parseJson(String jString) {
        JMatMyProfileData pd = new JMatMyProfileData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray arobj = root.getJSONArray("profiles");

            for(int i = 0; i < arobj.length(); i++)
            {
                    final JSONObject obj = arobj.getJSONObject(i);
                    JMatMyProfile fm = JMatMyProfile.parseJsonObject(obj);
                    if (fm!=null)
                    {
                        pd.profiles.add(fm);
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JMatMyProfileData", "JSONException while parsing profiles json: " + e.getMessage());
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Log.e("JMatMyProfileData", "Exception while parsing profiles json: " + ee.getMessage());
        }

        return pd;
    }
}
