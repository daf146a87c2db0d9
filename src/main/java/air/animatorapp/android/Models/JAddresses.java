/*
 * Builds a three-level tree from a JSON text: states, the cities in each state, and the locality
 * strings in each city, with JState and JCity as the nodes.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JAddresses {
    public List<JState> states;

    public JAddresses() {
        states = new ArrayList<>();
    }

    /**
     * Any missing key or wrong type throws out of all three loops at once. States added before it
     * are kept, but the state being built is lost, because a state is appended only after all of
     * its cities parse.
     */
    public static JAddresses parseJson(String jString) {
        JAddresses ad = new JAddresses();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray state_array = root.getJSONArray("states");
            for (int i = 0; i < state_array.length(); i++) {
                JSONObject sto = state_array.getJSONObject(i);
                JState st = new JState();
                st.state_name = sto.getString("state_name");
                JSONArray city_array = sto.getJSONArray("cities");
                for (int x = 0; x < city_array.length(); x++) {
                    JSONObject cit = city_array.getJSONObject(x);
                    JCity city = new JCity();
                    city.city_name = cit.getString("city_name");
                    JSONArray locality_array = cit.getJSONArray("localities");
                    // Localities are plain strings in the array, read with getString, not objects.
                    for (int l = 0; l < locality_array.length() ; l++)
                    {
                        String loc = locality_array.getString(l);
                        city.localities.add(loc);
                    }
                    st.cities.add(city);
                }
                ad.states.add(st);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return ad;
    }
}
