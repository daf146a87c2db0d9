/*
 * Holds a list of designation strings read from a named JSON array, and can be passed between
 * components as a Parcel. parseJson takes the array name from the caller, so the same class serves
 * any root key that maps to an array of strings. Both constructors create the list, because
 * readFromParcel fills an existing list rather than making one.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JOrgDesignations implements Parcelable
{
	//PUBLIC FUNCTION
	public static JOrgDesignations parseJson(String json, String arrayName)
	{
		JOrgDesignations od = new JOrgDesignations();
		
		try
		{
			JSONObject root = new JSONObject(json);
			
			JSONArray ar = root.getJSONArray(arrayName);
			
			for(int i = 0 ; i<ar.length(); i++)
			{
				// An element that cannot be read ends the loop, keeping the strings already added.
				String desi = ar.getString(i);
				
				od.designations.add(desi);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JOrgDesignations", "JSONException while parsing json (in JOrgDesignations): " + e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("JOrgDesignations", "Exception while parsing json (in JOrgDesignations); " + e.getMessage());
		}
		
		
		return od;
	}
	
	
	
	//CONSTRUCTOR
	public JOrgDesignations()
	{
		designations = new ArrayList<String>();
	}
	
	
	
	//MEMBER DATA
	private List<String> designations;
	
	
	//GETTER
	public List<String> getDesignations() {
		// Returns the internal list itself, so a caller's changes also alter what writeToParcel
		// sends.
		return designations;
	}
	
	public String[] getDesignationsArray()
	{
		// Passing a zero-length array lets toArray allocate one of the right size; an empty list
		// gives an empty array.
		return designations.toArray(new String[0]);
	}

	
	
	
	
	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(designations);
	}
	
	public void readFromParcel(Parcel in)
	{
		in.readStringList(designations);
	}

	public static final Parcelable.Creator<JOrgDesignations> CREATOR = new Parcelable.Creator<JOrgDesignations>()
	{
		@Override
		public JOrgDesignations[] newArray(int size) {
			return new JOrgDesignations[size];
		}
		
		@Override
		public JOrgDesignations createFromParcel(Parcel source) {
			return new JOrgDesignations(source);
		}
	};
	
	
	private JOrgDesignations(Parcel source)
	{
		designations = new ArrayList<String>();
		readFromParcel(source);
	}
}
