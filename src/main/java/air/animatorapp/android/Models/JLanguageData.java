/*
 * Loads language id and name pairs from JSON and maps between a language name and its id in both
 * directions.
 */
package air.animatorapp.android.Models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JLanguageData {
    public List<JCommonData> languages;

    public JLanguageData() {
        languages = new ArrayList<>();
    }

    /**
     * Returns a new object every time, empty if the text is not JSON or lacks a "languages" array.
     * A bad element stops the loop but keeps the earlier entries.
     */
    public static JLanguageData parseJson(String jString) {
        JLanguageData jl = new JLanguageData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray lang_array = root.getJSONArray("languages");
            for(int i = 0; i < lang_array.length(); i++) {
                JSONObject aobj = lang_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                JCommonData cd = new JCommonData(id, name);
                jl.languages.add(cd);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Log.e("JLanguageData", "JSONException while parsing language json in JLanguageData: " + je.getMessage());
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Log.e("JLanguageData", "Exception while parsing language json in JLanguageData: " + ee.getMessage());
        }

        return jl;
    }

    public String getLanguageId(String lang) {
        String id = "";
        for (int i = 0; i < languages.size(); i++)
        {
            final JCommonData cd = languages.get(i);
            // Case-sensitive exact match. TextUtils.equals accepts a null argument, which matches
            // none of the parsed names. The first match wins, and the result is the id as text, or
            // an empty string when nothing matches.
            if (TextUtils.equals(lang, cd.name))
            {
                id = String.valueOf(cd.id);
                break;
            }
        }
        return id;
    }

    public String getLanguageForId(int id)
    {
        String lang = "";
        for (int i = 0; i < languages.size(); i++)
        {
            final JCommonData cd = languages.get(i);
            // Linear search by numeric id that returns the first name found, or an empty string
            // when no language has that id.
            if (id == cd.id)
            {
                lang = cd.name;
                break;
            }
        }

        return lang;
    }
}
