/*
 * Loads id and name pairs for countries from JSON and offers lookups between a name, its list
 * position and its numeric id.
 */
package air.animatorapp.android.Models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCountriesData {
    public List<JCommonData> countries;

    public JCountriesData() {
        countries = new ArrayList<>();
    }

    /**
     * Unlike the other parsers, this is an instance method that appends to the existing list, so
     * calling it twice on one object duplicates every country.
     */
    public void parseJson(String jString) {
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray cast_array = root.getJSONArray("countries");
            for (int i = 0; i < cast_array.length(); i++) {
                JSONObject aobj = cast_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                JCommonData cd = new JCommonData(id, name);
                countries.add(cd);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public final int getIndexForCountry(String country) {
        int pos = -1;
        for (int i = 0; i < countries.size(); i++) {
            final JCommonData cd = countries.get(i);
            // Both sides are lowercased in the default locale, so "Spain" matches "SPAIN". The
            // first match wins, and -1 means no match.
            if (TextUtils.equals(cd.name.toLowerCase(Locale.getDefault()), country.toLowerCase())) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    public final String getCodeForCountry(String name) {
        String code = "";
        for (JCommonData c:countries) {
            // Exact, case-sensitive match. The id comes back as text, and an empty string means no
            // match.
            if (TextUtils.equals(name, c.name)) {
                code = String.valueOf(c.id);
                break;
            }
        }
        return code;
    }

    public final String getCountryForCode (String code) {
        String country = "";
        for (JCommonData cd:countries) {
            // The code is parsed again on each pass. Text such as "91" matches id 91, while a
            // non-numeric code throws NumberFormatException to the caller whenever the list is not
            // empty.
            if (Integer.valueOf(code)==cd.id) {
                country = cd.name;
                break;
            }
        }
        return country;
    }

    public final List<String> getCountryNames() {
        List<String> list = new ArrayList<>();
        for (JCommonData cd: countries) {
            list.add(cd.name);
        }
        return list;
    }

}
