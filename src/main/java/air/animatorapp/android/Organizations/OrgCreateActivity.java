/*
 * Lets a member create an organization. On each resume it loads a state, city and locality address
 * tree from the server, or reuses one already parsed, and fills three chained spinners from it.
 * Choosing a state refills the cities and resets the localities, and choosing a city refills the
 * localities. The parsed tree in jad is read by every list builder, and those builders run only
 * from adapters and listeners that are installed after a successful parse. Both network requests
 * carry tags so onStop can cancel them, and the busy flag records whether the progress dialog is
 * up.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgCreateActivity extends Activity {
    private static final String TAG = "OrgCreateActivity";

    private static final String URL_create_org = "https://server.example/heads/create_organisation.php";
    private static final String URL_get_addresses = "https://server.example/heads/get_addressjson.php";
    /**
     * Separate tags let onStop cancel the create request and the address request independently
     * through cancelPendingRequests.
     */
    private static final String tag_request = "tag_request_create_org";
    private static final String request_tag_addresses = "addresses_request_tag";

    EditText editOrgName;
    Spinner spinnerState, spinnerCity, spinnerLocality;

    /**
     * The prompts are matched by their text in getCityList and validateInputs, so changing a
     * prompt string changes which selections count as empty.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

    /**
     * Null until an address response parses, and kept across resumes so that fetchAddresses can
     * skip the network.
     */
    JAddresses jad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_org);

        editOrgName = (EditText) findViewById(R.id.edit_org_name);
        spinnerState = (Spinner) findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);
        spinnerLocality = (Spinner) findViewById(R.id.spinner_locality);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocality.setAdapter(adapter);

        spinnerCity.setEnabled(false);
        spinnerLocality.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but fetchAddresses reuses jad when it already holds states, so the
        // server is contacted only while no non-empty tree has been loaded.
        fetchAddresses();


    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(tag_request);
        VanshApp.getInstance().cancelPendingRequests(request_tag_addresses);
        // A cancelled request runs no listener, so its busy dialog is dismissed here.
        if (busy) showBusy(false);
        super.onStop();
    }

    /**
     * Index 0 is the state prompt, so spinner position n > 0 is jad.states[n-1]; for example, two
     * states A and B give [prompt, A, B].
     */
    private List<String> getStatesList() {
        List<String> states = new ArrayList<>();
        states.add(SELECT_PROMPT_STATE);
        for (JState state : jad.states) {
            states.add(state.state_name);
        }
        return states;
    }

    /**
     * Returns [NOCITY_PROMPT] when the state prompt is chosen, [city prompt, its cities...] for
     * the first state whose name matches ignoring case, and an empty list when no state matches.
     */
    private List<String> getCityList(String selected_state) {

        List<String> cities = new ArrayList<>();

        if (selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            cities.add(NOCITY_PROMPT);
            return cities;
        }

        for (int i = 0; i < jad.states.size(); i++) {
            JState state = jad.states.get(i);
            if (state.state_name.equalsIgnoreCase(selected_state)) {
                cities.add(SELECT_PROMPT_CITY);
                for (JCity city : state.cities) {
                    cities.add(city.city_name);
                }
                break;
            }
        }

        return cities;
    }

    /**
     * Finds the city inside the matching state, comparing both names ignoring case, and returns
     * that city's own localities list object. When nothing matches, or the city has no localities,
     * the result holds the single "-- No localities --" entry.
     */
    private List<String> getLocalityList(String selectedState, String selectedCity) {
        List<String> localities = new ArrayList<>();

        for (int i = 0; i < jad.states.size(); i++) {
            JState state = jad.states.get(i);
            if (state.state_name.equalsIgnoreCase(selectedState)) {
                for (int c = 0; c < state.cities.size(); c++) {
                    JCity city = state.cities.get(c);
                    if (city.city_name.equalsIgnoreCase(selectedCity)) {
                        localities = city.localities;
                        break;
                    }
                }
            }
        }

        if (localities.size() < 1) {
            localities.add("-- No localities --");
        }

        return localities;
    }

    /**
     * Resets the locality spinner first, so a locality from the previously chosen state is
     * replaced by the placeholder. Selecting position 0 shows the city prompt, or NOCITY_PROMPT.
     */
    private void populateCitySpinner(String state) {
        spinnerCity.setEnabled(true);
        invalidateLocalitiesSpinner();

        // The cast relies on initStateCityAdapters having installed a String ArrayAdapter, which
        // is cleared and refilled in place.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
        adapter.clear();
        adapter.addAll(getCityList(state));
        adapter.notifyDataSetChanged();
        spinnerCity.setSelection(0);
    }

    private void populateLocalitySpinner(String selectedState, String selectedCity) {
        spinnerLocality.setEnabled(true);

        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerLocality.getAdapter();
        adapter.clear();
        adapter.addAll(getLocalityList(selectedState, selectedCity));
        adapter.notifyDataSetChanged();
    }

    // "NOT SELECTED" matches no state, so the spinner falls back to the placeholder entry
    private void invalidateLocalitiesSpinner() {
        populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
    }

    /**
     * Takes a View to match the click-handler signature; the view itself is not used.
     */
    public void onClick_Submit(View v) {
        submitForm();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the name, state, city and locality in that order and stops at the first failure with
     * a toast for that field. Prompts and placeholders count as no selection.
     */
    final boolean validateInputs() {
        boolean valid = true;
        String name, state, city, locality;

        name = editOrgName.getText().toString().trim();
        if (name == null || name.isEmpty() || name.length() < 1) {
            showToast("Please enter a valid name of Organization!");
            return false;
        }

        // The state spinner has no item before the addresses load, so a null item becomes an empty
        // string and fails the check.
        state = spinnerState.getSelectedItem() == null ? "" : spinnerState.getSelectedItem().toString().trim();
        if (state == null || state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            showToast("Please select a state!");
            return false;
        }

        city = spinnerCity.getSelectedItem().toString().trim();
        if (city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) || city.equalsIgnoreCase(NOCITY_PROMPT)) {
            showToast("Please select a city!");
            return false;
        }

        locality = spinnerLocality.getSelectedItem().toString().trim();
        // INVALID_POSITION catches an empty locality adapter. The placeholder is matched by its
        // text, which must equal the one getLocalityList adds.
        if (spinnerLocality.getSelectedItemPosition() == AdapterView.INVALID_POSITION || locality == null || locality.isEmpty() || locality.equalsIgnoreCase("-- No localities --")) {
            showToast("Please select a locality!");
            return false;
        }

        return valid;
    }

    /**
     * Only shows a warning. Callers test connectivity again themselves before sending anything.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(OrgCreateActivity.this)) {
            AlertDialog.Builder b = new AlertDialog.Builder(OrgCreateActivity.this);
            b.setTitle("Warning");
            b.setMessage("No Internet Connection!\nTry again.");
            b.setCancelable(false);
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }
    }

    /**
     * The dialog is not cancelable, so Ok is the only way out, and it also closes the activity.
     */
    final void showSuccessDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle("Success");
        b.setIcon(android.R.drawable.ic_dialog_info);
        b.setMessage(String.format("\"%s\" organization have been created!", getOrganizationName()));
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        b.create().show();
    }

    /**
     * Ok only closes the dialog and leaves the form filled, so the user can submit again.
     */
    final void showErrorDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle("Error");
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setMessage("Failed to create organization!\nCheck your internet connection and try again.");
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        b.create().show();
    }

    /**
     * Connectivity is tested twice: checkInternet shows the warning when the device is offline,
     * and the second test decides whether the request is sent.
     */
    public final void submitForm() {

        if (!validateInputs())
            return;

        checkInternet();

        if (Utils.isInternetConnected(OrgCreateActivity.this)) {
            callApi();
        }
    }

    /**
     * True while the progress dialog is shown. onStop reads it to dismiss the dialog for a request
     * it has just cancelled.
     */
    private boolean busy = false;

    final void showBusy(boolean flag) {
        busy = flag;
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final String getOrganizationName() {
        return editOrgName.getText().toString().trim();
    }

    /**
     * Unlike getOrganizationName, these getters return the spinner text untrimmed.
     */
    final String getSelectedState() {
        return spinnerState.getSelectedItem().toString();
    }

    final String getSelectedCity() {
        return spinnerCity.getSelectedItem().toString();
    }

    final String getSelectedLocality() {
        return spinnerLocality.getSelectedItem().toString();
    }

    final String getMemberId() {
        return Utils.getMemberId(this);
    }

    /**
     * Shows the busy dialog and then queues a POST. Both listeners dismiss the dialog before
     * showing their result dialog. The success listener only logs the body, so any reply that
     * Volley delivers as a success shows the success dialog.
     */
    final void callApi() {
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_create_org, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                showBusy(false);
                showSuccessDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                showBusy(false);
                showErrorDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the values are read
                // from the widgets at that moment. Both address and locality carry the selected
                // locality, and the country code is fixed.
                Map<String, String> params = new HashMap<>();
                params.put("organisation_name", getOrganizationName());
                params.put("address", getSelectedLocality());
                params.put("countrycode", "91");
                params.put("state", getSelectedState());
                params.put("city", getSelectedCity());
                params.put("locality", getSelectedLocality());
                params.put("user_id", getMemberId());
                Utils.dumpParams(URL_create_org, params);
                return params;
            }
        };

        // Queued under tag_request, which onStop passes to cancelPendingRequests.
        VanshApp.getInstance().addToRequestQueue(req, tag_request, false);

    }

    /**
     * When parsing yields null, the spinners are left as they were and no message is shown.
     */
    final void onAddressLoaded(String json) {
        jad = JAddresses.parseJson(json);
        if (jad != null) initStateCityAdapters();
    }

    /**
     * The state adapter is rebuilt on every call, which happens after each parse and on each
     * resume that reuses jad. The city adapter is replaced by an empty one, which a state
     * selection fills.
     */
    final void initStateCityAdapters() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getStatesList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerState.setAdapter(adapter);

        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the selected item rather than using the position, so the prompt at index 0
                // flows through as the NOCITY_PROMPT case in getCityList.
                String selState = spinnerState.getSelectedItem().toString();
                Log.d(TAG, "Selected State: " + selState);
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapter);

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the current state as well as the city, because getLocalityList needs both
                // to find the city.
                String selState = spinnerState.getSelectedItem().toString();
                String selCity = spinnerCity.getSelectedItem().toString();
                Log.d(TAG, "Selected City: " + selCity);
                populateLocalitySpinner(selState, selCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Shows the locality placeholder until a city is chosen.
        invalidateLocalitiesSpinner();
    }

    final void fetchAddresses() {
        // A cached tree with at least one state skips the request. A null tree, or one with zero
        // states, starts a new fetch.
        if (jad != null && jad.states.size() > 0) {
            initStateCityAdapters();
            return;
        }

        // When offline, shows the warning and returns before showBusy, so no progress dialog is
        // left open.
        if (!Utils.isInternetConnected(OrgCreateActivity.this)) {
            checkInternet();
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it closes even when parsing yields
                // null.
                showBusy(false);
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                onAddressLoaded(response);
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
                Map<String, String> params = new HashMap<>();
                // Asks the server for the address tree with a single get=address field.
                params.put("get", "address");
                Utils.dumpParams(URL_get_addresses, params);
                return params;
            }
        };

        // Queued under request_tag_addresses, which onStop passes to cancelPendingRequests.
        VanshApp.getInstance().addToRequestQueue(req, request_tag_addresses, false);
    }

}
