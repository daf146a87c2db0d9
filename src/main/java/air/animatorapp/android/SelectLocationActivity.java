/*
 * Lets the user pick a country and, for India only, a state and city, then returns the choice as
 * the activity result. Countries come from a raw JSON resource parsed in onStart. Selecting India
 * calls fetchAddresses, which POSTs to the address endpoint and keeps the parsed JAddresses in jad
 * for later selections. On a good response, initStateCityAdapters builds the state spinner, whose
 * listener refills the city spinner, and then restores the last saved search filter. The saved
 * city waits in _applyLastCity until the city list for its state is loaded.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.util.CSearchFilter;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectLocationActivity extends Activity {
	private static final String TAG = "SelectLocaitionActivity";
	/**
	 * Requests go through VanshApp's queue, whose HTTP stack replaces the scheme and host with
	 * R.string.server_url, so only this path is used as written.
	 */
	private static final String URL_get_addresses = "https://api.server.example/heads/get_addressjson.php";
	private static final String request_tag_addresses = "addresses_request_tag";

	/**
	 * The state prompt is item 0 of the state list, and getCityList compares the chosen state with
	 * it, ignoring case, to detect that no state was picked.
	 */
	private final String	SELECT_PROMPT_STATE		= "All";
	private final String	SELECT_PROMPT_CITY		= "All";
	private final String	NOCITY_PROMPT			= "All";
	Spinner					spinnerCountry, spinnerState, spinnerCity;
	Handler					mHandler				= new Handler();
	/**
	 * Stays null until a response parses; a non-empty list lets fetchAddresses rebuild the
	 * spinners without a network call.
	 */
	JAddresses				jad						= null;
	JCountriesData			countries				= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		spinnerCountry = (Spinner) findViewById(R.id.spinner_country);
		spinnerState = (Spinner) findViewById(R.id.spinner_state);
		spinnerCity = (Spinner) findViewById(R.id.spinner_city);

	}

	@Override
	protected void onStart() {
		super.onStart();

		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The match ignores case, so "india" or "INDIA" from the country list also enables
				// state and city.
				boolean isIndia = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("India");
				if (isIndia) {
					fetchAddresses();
				} else {
					invalidateOptionsMenu();
				}
				// When these are disabled, onClickSubmit sends "All" for state and city instead of
				// reading the spinners.
				spinnerState.setEnabled(isIndia);
				spinnerCity.setEnabled(isIndia);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		{	// Set up countries spinner
			// Runs before the adapter is built because the adapter needs the country names, and it
			// re-reads the resource on every onStart.
			loadCountries();
			ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				countries.getCountryNames());
			countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCountry.setAdapter(countryAdapter);
			// India is the default, so through the listener above the address fetch starts without
			// user action.
			spinnerCountry.setSelection(countries.getIndexForCountry("India"));
		}
	}


	/**
	 * Reads the whole raw resource as text and closes the stream in finally, even when reading
	 * fails. It parses only non-empty text, so after a failed read countries keeps its earlier
	 * value.
	 */
	final void loadCountries() {
		{
			String json = "";
			InputStream is = null;
			try {
				is = getResources().openRawResource(R.raw.countries);
				json = Utils.loadTextFile(is);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (!TextUtils.isEmpty(json)) {
				countries = new JCountriesData();
				countries.parseJson(json);
			}
		}
	}

	/**
	 * City from the saved filter. It is cleared before each restore, and populateCitySpinner looks
	 * for it in every city list it builds until then.
	 */
	private String	_applyLastCity = "";

	/**
	 * Restores the country by index and the state by exact, case-sensitive text match. Selecting
	 * the state fires the state listener, whose populateCitySpinner call then applies the saved
	 * city. A state that is not in the list leaves the current selection.
	 */
	private void applyLastSelection() {
		CSearchFilter sf = new CSearchFilter(this);
		sf.loadFilters();
		String country, state, city;
		country = sf.getProperty("key_search_country");
		state = sf.getProperty("key_search_state");
		city = sf.getProperty("key_search_city");

		if ( !TextUtils.isEmpty(country)) {
			if (countries == null)
				loadCountries();
			spinnerCountry.setSelection(countries.getIndexForCountry(country));
		}

		if ( !TextUtils.isEmpty(state)) {
			ArrayAdapter<String> stateAdapter = (ArrayAdapter<String>) spinnerState.getAdapter();
			for (int i = 0; i < stateAdapter.getCount(); i++) {
				if (TextUtils.equals(state, stateAdapter.getItem(i))) {
					spinnerState.setSelection(i);
					break;
				}
			}
		}

		if ( !TextUtils.isEmpty(city)) {
			_applyLastCity = city;
		}
	}

	/**
	 * The prompt comes first, then the state names in jad's order; for example, states A and B
	 * give [All, A, B].
	 */
	private List<String> getStatesList() {
		java.util.List<String> states = new ArrayList<String>();
		states.add(SELECT_PROMPT_STATE);
		for (JState s : jad.states)
			states.add(s.state_name);
		return states;
	}

	/**
	 * The prompt gives [All]. The first state matching by name, ignoring case, gives [All, its
	 * cities...]. A name with no match gives an empty list.
	 */
	private List<String> getCityList(String selected_state) {
		Log.e(TAG, "getCityList ()-selected_state: " + selected_state);
		java.util.List<String> cities = new ArrayList<String>();
		if ( !selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
			for (int i = 0; i < jad.states.size(); i++) {
				JState s = jad.states.get(i);

				if (s.state_name.equalsIgnoreCase(selected_state)) {
					cities.add(SELECT_PROMPT_CITY);
					for (JCity c : s.cities)
						cities.add(c.city_name);
					break;
				}
			}
		} else {
			cities.add(NOCITY_PROMPT);
		}
		return cities;
	}

	/**
	 * Reuses the adapter set in initStateCityAdapters and replaces its items. A saved city is
	 * selected by exact match; with no saved city, item 0 ("All") is selected.
	 */
	private void populateCitySpinner(String state) {
		Log.e(TAG, "populateCitySpinner ()-state: " + state);
		spinnerCity.setEnabled(true);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
		adapter.clear();
		adapter.addAll(getCityList(state));
		adapter.notifyDataSetChanged();

		if ( !TextUtils.isEmpty(_applyLastCity)) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (TextUtils.equals(_applyLastCity, adapter.getItem(i))) {
					spinnerCity.setSelection(i);
					break;
				}
			}
		} else {
			spinnerCity.setSelection(0);
		}
	}


	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if (flag) {
			Progressor.show(this, "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	/**
	 * Only India needs a state and city; any other country passes.
	 */
	final boolean validateInputs() {
		{	// Validate Country, State, City.
			String country = spinnerCountry.getSelectedItem().toString().trim();
			if (TextUtils.equals(country.toLowerCase(), "india")) {
				String temp;
				// No item when the addresses failed to load.
				if (spinnerState.getSelectedItem() == null || (temp = spinnerState.getSelectedItem().toString()) == null || temp.isEmpty()
					|| temp.equalsIgnoreCase("-- Select State --")) {
					showToast("Please select a State!");
					return false;
				}

				if ((temp = spinnerCity.getSelectedItem().toString()) == null || temp.isEmpty()
					|| temp.equalsIgnoreCase("-- Select State --")) {
					showToast("Please select a City!");
					return false;
				}
			}
		}
		return true;
	}

	public void onClickSubmit(View v) {
		if (validateInputs()) {
			String country = spinnerCountry.getSelectedItem().toString().trim();
			// State and city are chosen only in India; elsewhere any ("All").
			String state = spinnerState.isEnabled() ? spinnerState.getSelectedItem().toString().trim() : SELECT_PROMPT_STATE;
			String city = spinnerCity.isEnabled() ? spinnerCity.getSelectedItem().toString().trim() : SELECT_PROMPT_CITY;

			Intent data = new Intent();
			data.putExtra("country", country);
			// The code is looked up from the same name shown in the spinner.
			data.putExtra("countrycode", countries.getCodeForCountry(country));
			data.putExtra("state", state);
			data.putExtra("city", city);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * The dialog appears only when offline, and the user cannot dismiss it except through "Ok".
	 */
	final void checkInternet() {
		if ( !Utils.isInternetConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
	}

	/**
	 * If parsing yields null, the spinners stay as they were and jad stays null, so the next India
	 * selection tries the network again.
	 */
	final void onAddressLoaded(String json) {
		jad = JAddresses.parseJson(json);
		if (jad != null) {
			initStateCityAdapters(true);
		}
	}

	/**
	 * Builds new adapters on every call and replaces the state listener. The city adapter must be
	 * set before any state selection fires, because populateCitySpinner casts and fills
	 * spinnerCity's adapter. The restore runs only after a network load, not when cached data is
	 * reused.
	 */
	final void initStateCityAdapters(boolean fillPreviousValues) {
		// STATE
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(SelectLocationActivity.this,
			android.R.layout.simple_spinner_item, getStatesList());
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(stateAdapter);
		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selState = spinnerState.getSelectedItem().toString();
				Log.e("ADDRESS", "Selected State: " + selState);
				populateCitySpinner(selState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// CITY
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(SelectLocationActivity.this,
			android.R.layout.simple_spinner_item, new ArrayList<String>());
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(cityAdapter);

		if (fillPreviousValues) {
			_applyLastCity = "";
			applyLastSelection();
		}
	}

	/**
	 * Uses cached data when jad has states. When offline, it shows the dialog and skips the
	 * request. Otherwise it shows the busy dialog until either listener runs.
	 */
	final void fetchAddresses() {
		if (jad != null && jad.states.size() > 0) {
			initStateCityAdapters(false);
			return;
		}
		if ( !Utils.isInternetConnected(this)) {
			checkInternet();
			return;
		}

		showBusy(true);

		// Volley calls both listeners on the main thread, so they can update views directly.
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses, new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				showBusy(false);
				Log.d(TAG, "SUCCESS RESPONSE: " + resp);
				onAddressLoaded(resp);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
				showToast("Error connecting to server!\nPlease check your internet connection and try again.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The server is asked for the address list with the single form field get=address.
				params.put("get", "address");
				Utils.dumpParams(URL_get_addresses, params);
				return params;
			}

		};

		// The response is never cached. No retry policy is set here, so VanshApp gives this
		// request a 10-second timeout with 3 retries.
		VanshApp.getInstance().addToRequestQueue(req, request_tag_addresses, false);
	}

}
