/*
 * Node for one city and its localities; the name stays "Unknown" until a parser sets it.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

public class JCity {
    public String city_name;
    public List<String> localities;
    public JCity() {
        city_name = "Unknown";
        localities = new ArrayList<>();
    }
}
