/*
 * Keeps search filter values in memory and mirrors them to the "SEARCH_FILTERS" shared preferences
 * file. Location, religion, language and caste IDs and names are addressed by the KEY_SEARCH_*
 * constants through getProperty and setProperty, and keys that match none of them are ignored. The
 * two exist checks load from storage lazily. getProperty only reads memory, so call loadFilters
 * first or it returns empty strings. updateFilters reloads, applies a map of changes and writes
 * every field back.
 */
package air.animatorapp.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class CSearchFilter
{
	private static final String TAG = "CSearchFilter";
	private Context _context;
	private String _country = "";
	private String _state = "";
	private String _city = "";
	private String _rel_id = "";
	private String _lang_id = "";
	private String _caste_id = "";
	private String _rel_name = "";
	private String _lang_name = "";
	private String _caste_name = "";

	/**
	 * Once true, the exist checks stop reloading from storage; clearFilters does not reset it.
	 */
	private boolean _filtersLoaded = false;
	public static final String KEY_SEARCH_COUNTRY = "key_search_country";
	public static final String KEY_SEARCH_STATE = "key_search_state";
	public static final String KEY_SEARCH_CITY = "key_search_city";
	public static final String KEY_SEARCH_RELIGION_ID = "key_search_rel_id";
	public static final String KEY_SEARCH_LANGUAGE_ID = "key_search_lang_id";
	public static final String KEY_SEARCH_CASTE_ID = "key_sarch_caste_id";
	public static final String KEY_SEARCH_RELIGION_NAME = "key_search_religion_name";
	public static final String KEY_SEARCH_LANGUAGE_NAME = "key_search_language_name";
	public static final String KEY_SEARCH_CASTE_NAME = "key_search_caste_name";

	public CSearchFilter(Context context)
	{
		_context = context;
	}

	private SharedPreferences getSharedPreferences()
	{
		// The file is fetched on every use. MODE_MULTI_PROCESS asks Android to reload it if
		// another process changed it.
		return _context.getSharedPreferences("SEARCH_FILTERS", Context.MODE_MULTI_PROCESS);
	}

	public void loadFilters()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Keys that were never stored fall back to an empty string, the same value the fields
		// start with.
		_country = prefs.getString(KEY_SEARCH_COUNTRY, "");
		_state = prefs.getString(KEY_SEARCH_STATE, "");
		_city = prefs.getString(KEY_SEARCH_CITY, "");
		_rel_id = prefs.getString(KEY_SEARCH_RELIGION_ID, "");
		_lang_id = prefs.getString(KEY_SEARCH_LANGUAGE_ID, "");
		_caste_id = prefs.getString(KEY_SEARCH_CASTE_ID, "");
		
		_rel_name = prefs.getString(KEY_SEARCH_RELIGION_NAME, "");
		_lang_name = prefs.getString(KEY_SEARCH_LANGUAGE_NAME, "");
		_caste_name = prefs.getString(KEY_SEARCH_CASTE_NAME, "");
		_filtersLoaded = true;
	}

	public boolean isLocationFiltersExist()
	{
		if(!_filtersLoaded)
		{
			loadFilters();
		}

		// All three fields must be non-empty. For example, a country and state with an empty city
		// gives false.
		return (!_country.isEmpty() && !_state.isEmpty() && !_city.isEmpty());
	}
	public boolean isCasteFiltersExist()
	{
		if(!_filtersLoaded)
		{
			loadFilters();
		}

		// Only the language ID is tested, so the religion and caste fields never affect this
		// result.
		return ( !_lang_id.isEmpty() );
	}
	public String getProperty(String key)
	{
		// An unknown or null key matches no branch and returns an empty string. TextUtils.equals
		// compares null without throwing.
		String res = "";
		if(TextUtils.equals(key,KEY_SEARCH_COUNTRY))
		{
			res = _country;
		}
		else if (TextUtils.equals(key,KEY_SEARCH_STATE))
		{
			res = _state;
		}
		else if (TextUtils.equals(key,KEY_SEARCH_CITY))
		{
			res = _city;
		}

		else if(TextUtils.equals(key,KEY_SEARCH_RELIGION_ID))
		{
			res = _rel_id;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_LANGUAGE_ID))
		{
			res = _lang_id;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_CASTE_ID))
		{
			res = _caste_id;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_RELIGION_NAME))
		{
			res = _rel_name;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_LANGUAGE_NAME))
		{
			res = _lang_name;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_CASTE_NAME))
		{
			res = _caste_name;
		}


		return res;
	}

	/**
	 *
	 * @param map: A MAP<key,value> containing the Search Filters to update<br>
	 *            Possible keys are the KEY_SEARCH_* constants of this class
	 */
	public void updateFilters(Map<String,String> map)
	{
		// Reloading first means that fields the map does not name keep their stored values. For
		// example, if storage holds city X and the map sets only the country, city X is written
		// back unchanged.
		loadFilters();
		for(Map.Entry<String,String> entry :  map.entrySet())
		{
			setProperty(entry.getKey(),entry.getValue());
		}
		saveFilters();
	}

	public void saveFilters()
	{
		Log.e(TAG,"saveFilters()-_rel_id: "+_rel_id);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();

		// Every field is written, so a save replaces all stored filters with the in-memory values,
		// empty ones included.
		edit.putString(KEY_SEARCH_COUNTRY, _country);
		edit.putString(KEY_SEARCH_STATE, _state);
		edit.putString(KEY_SEARCH_CITY, _city);
		edit.putString(KEY_SEARCH_RELIGION_ID, _rel_id);
		edit.putString(KEY_SEARCH_LANGUAGE_ID, _lang_id);
		edit.putString(KEY_SEARCH_CASTE_ID, _caste_id);
		
		edit.putString(KEY_SEARCH_RELIGION_NAME, _rel_name);
		edit.putString(KEY_SEARCH_LANGUAGE_NAME, _lang_name);
		edit.putString(KEY_SEARCH_CASTE_NAME, _caste_name);

		edit.apply();
		edit.commit();

	}

	public void setProperty(String key, String value)
	{
		// Values are stored as given. A null here would make the exist checks throw
		// NullPointerException at isEmpty.
		if(TextUtils.equals(key,KEY_SEARCH_COUNTRY))
		{
			 _country = value;
		}
		else if (TextUtils.equals(key,KEY_SEARCH_STATE))
		{
			_state = value;
		}
		else if (TextUtils.equals(key,KEY_SEARCH_CITY))
		{
			_city = value;
		}

		else if(TextUtils.equals(key,KEY_SEARCH_RELIGION_ID))
		{
			_rel_id = value;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_LANGUAGE_ID))
		{
			_lang_id = value;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_CASTE_ID))
		{
			_caste_id = value;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_RELIGION_NAME))
		{
			_rel_name = value;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_LANGUAGE_NAME))
		{
			_lang_name = value;
		}
		else if(TextUtils.equals(key,KEY_SEARCH_CASTE_NAME))
		{
			_caste_name = value;
		}
	}

	public void clearFilters()
	{
		// Memory is reset before saving, so the stored filters are blanked too.
		_country = "";
		_state = "";
		_city = "";
		_rel_id = "";
		_lang_id = "";
		
		_caste_id = "";
		
		_rel_name = "";
		_lang_name = "";
		
		_caste_name = "";

		saveFilters();
	}
}
