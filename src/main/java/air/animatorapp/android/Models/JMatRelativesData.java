/*
 * Parses a JSON response whose top-level object holds a "relatives" array into a list of
 * JMatRelative, delegating each element to JMatRelative.parseJsonObject and dropping the elements
 * it rejects.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatRelativesData {

    public List<JMatRelative> relatives;

    public JMatRelativesData() {
        relatives = new ArrayList<>();
    }

    /**
     * Always returns a non-null result with an initialised list. Invalid JSON, a missing
     * "relatives" key or a non-object element is logged and stops parsing, keeping the relatives
     * added before it.
     */
    public static JMatRelativesData parseJson(String json) {

        JMatRelativesData pd = new JMatRelativesData();

        try {

            JSONArray arobj = new JSONObject(json).getJSONArray("relatives");
            for (int i = 0; i < arobj.length(); i++) {

                JSONObject obj = arobj.getJSONObject(i);
                JMatRelative relative = JMatRelative.parseJsonObject(obj);
                if (relative != null) {
                    pd.relatives.add(relative);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();

            Log.e("JMatRelativeData", "JSONException while parsing profiles json in " +
                    "JMatRelativesData: " + e.getMessage());

        } catch (Exception e) {

            e.printStackTrace();

            Log.e("JMatRelativeData", "Exception while parsing profiles json in " +
                    "JMatRelativesData: " + e.getMessage());
        }

        return pd;
    }
}
