/*
 * Groups a state name, which defaults to "Unknown", with a mutable list of its JCity entries.
 */
package air.animatorapp.android.Models;

import java.util.ArrayList;
import java.util.List;

public class JState {
	
	public String state_name = "Unknown";
	public List<JCity> cities = new ArrayList<JCity>();
}
