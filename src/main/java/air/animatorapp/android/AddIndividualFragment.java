/*
 * Drives a registration form for one individual. Religion, language and country choices come from
 * bundled raw JSON resources, while communities and the state, city and locality tree come from
 * web endpoints through a Volley request queue. The fields are checked in a fixed order, and the
 * form is then posted as a hand-built multipart body on a background task. Picks made in
 * searchable lists go through the hosting AddIndividualActivity and come back through the
 * on...Selected callbacks. Shared state includes the parsed holders rd, ld, cd, jad and countries,
 * the last religion and language ids the community list was fetched for, the castePopulated and
 * picAdded flags, and the submitted_* values that postDataSubmission saves as default search
 * filters.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCasteData;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCommonData;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.util.CSearchFilter;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Must be hosted by AddIndividualActivity, because several methods cast getActivity() to that
 * class and would throw ClassCastException in any other host.
 */
public class AddIndividualFragment extends Fragment {

    private static final String TAG = "AddIndividualFragment";
    /**
     * Volley tag on the community request, so onStop can cancel that request by name.
     */
    private static final String request_tag_caste = "caste_request_tag";
    /**
     * Endpoint that fetchCasteData posts religion_id, language_id and get=communities to; the
     * reply is parsed into cd.
     */
    private static final String URL_get_communities = "https://server.example/heads/get_communityjson.php";

    /**
     * Parsed from the raw languages resource in onActivityCreated; getSelectedLanguageId and
     * getLanguageList read its languages list.
     */
    JLanguageData ld;
    /**
     * Parsed from the raw religions resource in onActivityCreated; its religions list fills the
     * religion spinner after a prompt entry and maps a picked name back to an id.
     */
    JReligionData rd;
    /**
     * Replaced on each successful community response and reused by fetchCasteData while the
     * religion and language ids match lastReligionId and lastLanguageId; null until the first
     * response.
     */
    JCasteData cd;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one takes no
     * arguments and sets no state.
     */
    public AddIndividualFragment() {
        super();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds the birth date with today's date, so an upload made without picking a date sends
        // today. The month is zero-based as Calendar.MONTH returns it, and uploadDataToServer adds
        // 1.
        final Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);
    }

    Spinner spinnerReligion;
    TextView textLanguage;
    TextView textCaste;

    Spinner spinnerCountry;
    Spinner spinnerState;
    Spinner spinnerCity;

    Spinner spinnerEduUnderGraduate, spinnerEduGraduate, spinnerEduHigher;
    Spinner spinnerProfessionType;
    TextView textLocality;
    EditText editSurname,editName,editPhone,editEmail, editPassword;
    EditText editExtra1, editExtra2;
    TextView labelExtra1, labelExtra2;
    EditText editDOB;
    /**
     * Public so code outside the fragment can write the chosen date; dobMonth keeps the zero-based
     * Calendar convention, e.g. 0 for January.
     */
    public int dobDay,dobYear,dobMonth;
    ImageView imageView;
    ImageButton btnRotate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each view used later is looked up once here and kept in a field; later methods assume
        // onCreateView has already run.
        View rootView = inflater.inflate(R.layout.fragment_add_individual, container, false);

        spinnerReligion = (Spinner)rootView.findViewById(R.id.spinner_religion);
        textLanguage = (TextView)rootView.findViewById(R.id.textLanguage);
        textCaste = (TextView)rootView.findViewById(R.id.textCaste);
        spinnerCountry = (Spinner)rootView.findViewById(R.id.spinner_country);
        spinnerState = (Spinner)rootView.findViewById(R.id.spinner_state);
        spinnerCity = (Spinner)rootView.findViewById(R.id.spinner_city);
        textLocality = (TextView)rootView.findViewById(R.id.textLocality);
        spinnerEduUnderGraduate = (Spinner)rootView.findViewById(R.id.spinner_edu_under_graduate);
        spinnerEduGraduate = (Spinner)rootView.findViewById(R.id.spinner_edu_graduate);
        spinnerEduHigher = (Spinner)rootView.findViewById(R.id.spinner_edu_higher);
        spinnerProfessionType = (Spinner)rootView.findViewById(R.id.spinner_profession_type);
        // State and locality start disabled. getSelectedState and getSelectedLocality return ""
        // while disabled, so these fields stay out of the upload until the country listener or a
        // city pick enables them.
        spinnerState.setEnabled(false);
        textLocality.setEnabled(false);

        editSurname = (EditText)rootView.findViewById(R.id.edit_surname);
        editName = (EditText)rootView.findViewById(R.id.edit_name);
        editPhone = (EditText)rootView.findViewById(R.id.edit_phoneno);
        editEmail = (EditText)rootView.findViewById(R.id.edit_email);
        editExtra1 = (EditText)rootView.findViewById(R.id.edit_extra_1);
        editExtra2 = (EditText)rootView.findViewById(R.id.edit_extra_2);
        labelExtra1 = (TextView)rootView.findViewById(R.id.label_extra_1);
        labelExtra2 = (TextView)rootView.findViewById(R.id.label_extra_2);

        editPassword = (EditText)rootView.findViewById(R.id.edit_password);
        editDOB = (EditText)rootView.findViewById(R.id.editDOB);
        // The text field and the calendar button open the same picker, which lives in the hosting
        // activity.
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        ImageButton ibDate = (ImageButton)rootView.findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        imageView = (ImageView)rootView.findViewById(R.id.imageview1);
        // Puts each education spinner on its first entry. That keeps getSelectedItemPosition off
        // INVALID_POSITION whenever the adapter has items, so the matching checks in
        // validateInputs pass.
        spinnerEduUnderGraduate.setSelection(0);
        spinnerEduGraduate.setSelection(0);
        spinnerEduHigher.setSelection(0);

        btnRotate = (ImageButton)rootView.findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // The rotate button stays hidden until photoAdded accepts a bitmap, because rotation only
        // acts when picAdded is true.
        btnRotate.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Data loading waits until the activity exists, because the adapters need getActivity() as
        // their context and the raw resources are read through getResources().
        super.onActivityCreated(savedInstanceState);

        // A read failure is only printed and json stays "", which is still handed to parseJson.
        // The finally block closes the stream whether or not reading succeeded.
        InputStream is = null;
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.religions);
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
        rd = JReligionData.parseJson(json);

        // The religion spinner shows getReligionList(), whose first item is the "-- Select
        // Religion --" prompt, so position 0 never maps to a religion id.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item, getReligionList()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReligion.setAdapter(adapter);

        // The same is variable is reused; the religions stream was already closed in the finally
        // block above.
        String langjson = "";
        try {
            is = getResources().openRawResource(R.raw.languages);
            langjson = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
            log(e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ld = JLanguageData.parseJson(langjson);

        // The language, caste and locality fields are plain text views that open searchable lists
        // when tapped, instead of spinners. The chosen value comes back later through
        // onLanguageSelected, onCasteSelected or onLocalitySelected.
        textLanguage.setClickable(true);
        textLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageFragment();
            }
        });

        textCaste.setClickable(true);
        textCaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping caste fetches or reuses the community list for the current religion and
                // language before showing it.
                fetchCasteData();
            }
        });

        textLocality.setClickable(true);
        textLocality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocalityFragment();
            }
        });

        spinnerProfessionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any profession pick, including the prompt, refreshes which extra label and field
                // pairs are visible.
                onProfessionTypeSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Countries load only once per fragment instance; getCodeForCountry may already have
        // loaded them.
        if (countries == null) {
            loadCountries();
        }

        adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item, countries.getCountryNames()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter);
        // Picking India starts the address fetch and enables the state and city spinners. Any
        // other country clears the locality and disables both spinners, so the upload then leaves
        // out state, city and locality because their getters return "".
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean isIndia = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("india");
                if (isIndia) {
                    fetchAddresses();
                } else {
                    invalidateLocalitiesSpinner();
                }
                spinnerState.setEnabled(isIndia);
                spinnerCity.setEnabled(isIndia);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects India by its index in the parsed country list, which is how the state and
        // city data get requested without a user tap.
        spinnerCountry.setSelection(countries.getIndexForCountry("India"));

        // City and locality start disabled; the country and state listeners enable them once
        // address data is in place.
        spinnerCity.setEnabled(false);
        textLocality.setEnabled(false);

        // Hides the keyboard through the focused view's window token when one exists, or else sets
        // the window to keep the soft input hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The connection check runs on every resume, so returning to the screen offline shows the
        // warning dialog again.
        checkInternet();
    }

    @Override
    public void onStop() {
        // Cancels both tagged requests so that, under Volley's cancel rules, their listeners are
        // not delivered after the fragment stops and cannot touch its views or the busy dialog.
        VanshApp.getInstance().cancelPendingRequests(request_tag_caste);
        VanshApp.getInstance().cancelPendingRequests(request_tag_addresses);

        super.onStop();
    }

    /**
     * Delegates to the host activity, which owns the date dialog.
     */
    final void showDatePicker() {
        ((AddIndividualActivity)getActivity()).showDatePicker();
    }

    /**
     * Passes the current locality text as the preselected value, along with the localities of the
     * selected state and city. When state or city is disabled their getters give "", nothing
     * matches, and the list holds only the "-- No localities --" entry.
     */
    final void showLocalityFragment() {
        getParentActivity().showSearchableListFragment(
                AddIndividualActivity.SLIC_PICK_LOCALITY, textLocality.getText().toString().trim(),
                getLocalityList(getSelectedState(), getSelectedCity())
        );
    }

    /**
     * The language list is converted to an array for the shared searchable list screen; the
     * current text is passed as the preselected value.
     */
    final void showLanguageFragment() {
        getParentActivity().showSearchableListFragment(
                AddIndividualActivity.SLIC_PICK_LANGUAGE, textLanguage.getText().toString().trim(),
                Utils.convert(getLanguageList())
        );
    }

    /**
     * Shows or hides the two extra label and field pairs for the chosen profession type. The
     * prompt hides all four views. Otherwise each pair is shown only when its label is non-blank.
     * For example "Student" shows "Class/Year:" and "Full College/School Name:", while "Home
     * Maker" maps to "" for both pairs, so both stay hidden.
     */
    final void onProfessionTypeSelected() {
        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            labelExtra1.setVisibility(View.GONE);
            labelExtra2.setVisibility(View.GONE);
            editExtra1.setVisibility(View.GONE);
            editExtra2.setVisibility(View.GONE);
        } else {
            String l1 = getLabelForExtra1(pt);
            if (l1.length() > 0 && !l1.trim().isEmpty()) {
                labelExtra1.setText(l1);
                labelExtra1.setVisibility(View.VISIBLE);
                editExtra1.setVisibility(View.VISIBLE);
            } else {
                labelExtra1.setVisibility(View.GONE);
                editExtra1.setVisibility(View.GONE);
            }

            String l2 = getLabelForExtra2(pt);
            if (l2.length() > 0 && !l2.trim().isEmpty()) {
                labelExtra2.setText(l2);
                labelExtra2.setVisibility(View.VISIBLE);
                editExtra2.setVisibility(View.VISIBLE);
            } else {
                labelExtra2.setVisibility(View.GONE);
                editExtra2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the lookup map on each call and returns null for any type that is not one of the
     * nine keys listed. validateInputs also uses this label inside its error message.
     */
    final String getLabelForExtra1(String pt) {
        Map<String, String> l1map = new HashMap<>();
        l1map.put("Government Job", "Full Designation:");
        l1map.put("Private Job", "Full Designation:");
        l1map.put("Own Business", "Full Company/Business Name:");
        l1map.put("Student", "Class/Year:");
        l1map.put("Retired from Govt. Job", "Full Designation:");
        l1map.put("Retired from Private Job", "Full Designation:");
        l1map.put("Looking for Job", "");
        l1map.put("Home Maker", "");
        l1map.put("Social Service", "");
        return l1map.get(pt);
    }

    /**
     * Second-field label for each profession type, built the same way as getLabelForExtra1 and
     * also returning null for unlisted types.
     */
    final String getLabelForExtra2(String pt) {
        Map<String, String> l2map = new HashMap<>();
        l2map.put("Government Job", "Full Department:");
        l2map.put("Private Job", "Full Company:");
        l2map.put("Own Business", "Products/Services Offered:");
        l2map.put("Student", "Full College/School Name:");
        l2map.put("Retired from Govt. Job", "Full Department:");
        l2map.put("Retired from Private Job", "Full Company:");
        l2map.put("Looking for Job", "");
        l2map.put("Home Maker", "");
        l2map.put("Social Service", "");
        return l2map.get(pt);
    }

    /**
     * Only warns, with a dialog that the back key cannot dismiss; it does not stop the caller.
     * submitForm therefore checks the connection again itself before uploading.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Rotates the shown bitmap by 90 degrees into a new bitmap, swapping its width and height.
     * Because the upload reads the photo back from imageView, rotations made here are what gets
     * sent. If createBitmap throws, the failure is logged and the image is left as it was.
     */
    final void onClickRotate() {
        if (picAdded) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bm = null;
            try {
                bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                log("Error while rotating bitmap: " + e.getMessage());
            }
            if (bm != null) {
                imageView.setImageBitmap(bm);
            }
        }
    }

    /**
     * Filled lazily by loadCountries; it stays null when the raw countries resource reads as
     * empty.
     */
    JCountriesData countries;
    /**
     * Reads the raw countries resource and parses it into a new holder. An IOException is only
     * printed, and with empty text the field is left untouched.
     */
    final void loadCountries() {
        InputStream is = null;
        String json = "";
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

    /**
     * Loads the country data on demand. When it is still unavailable, the fixed string "263" is
     * returned instead of a lookup result.
     */
    final String getCodeForCountry(String country) {
        if (countries == null) {
            loadCountries();
        }
        return countries != null? countries.getCodeForCountry(country): "263";
    }

    /**
     * Endpoint posted to with get=address; its reply is parsed into jad by onAddressLoaded.
     */
    private static final String URL_get_addresses = "https://server.example/heads/get_addressjson.php";
    private static final String request_tag_addresses = "addresses_request_tag";

    /**
     * State, city and locality tree from the address endpoint; null until a reply parses.
     * fetchAddresses reuses it when it holds at least one state.
     */
    JAddresses jad = null;
    final JCasteData parseCasteJson(String json) {
        return JCasteData.parseJson(json);
    }

    /**
     * Position 0 of the returned list is the state prompt, so position i of the state spinner
     * corresponds to jad.states index i - 1.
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
     * Three outcomes. The state prompt yields the single entry NOCITY_PROMPT, which validateInputs
     * rejects. A state matched case-insensitively yields SELECT_PROMPT_CITY followed by its city
     * names. A name matching no state yields an empty list.
     */
    private List<String> getCityList(String selected_state) {

        List<String> cities = new ArrayList<>();
        if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            for (int i = 0; i < jad.states.size(); ++i) {
                JState st = jad.states.get(i);
                if (st.state_name.equalsIgnoreCase(selected_state)) {
                    cities.add(SELECT_PROMPT_CITY);
                    for (JCity ct : st.cities) {
                        cities.add(ct.city_name);
                    }
                    break;
                }
            }
        } else {
            cities.add(NOCITY_PROMPT);
        }
        return cities;
    }

    /**
     * Takes the locality list of the city matching by name, case-insensitively, within the
     * matching state. If no pair matches, or the matched city lists none, the single entry "-- No
     * localities --" is returned. The inner break leaves only the city loop, so scanning of states
     * continues afterwards.
     */
    private String[] getLocalityList(String selectedState, String selectedCity) {

        List<String> localities = new ArrayList<>();

        for (int i = 0; i < jad.states.size(); ++i) {
            JState st = jad.states.get(i);
            if (st.state_name.equalsIgnoreCase(selectedState)) {
                for (int c = 0; c < st.cities.size(); ++c) {
                    JCity ct = st.cities.get(c);
                    if (ct.city_name.equalsIgnoreCase(selectedCity)) {
                        localities = ct.localities;
                        break;
                    }
                }
            }
        }
        if (localities.size() < 1) {
            localities.add("-- No localities --");
        }
        return Utils.convert(localities);
    }


    /**
     * These prompt strings are the first entries getStatesList and getCityList build, and
     * validateInputs compares against the same constants to reject them.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

    /**
     * Must run after initStateCityAdapters, since it reuses that city adapter through a raw cast
     * and swaps its items in place. Selecting position 0 leaves the city prompt showing and clears
     * the locality, so an old locality cannot remain after a state change.
     */
    private void populateCitySpinner(String state) {
        spinnerCity.setEnabled(true);
        invalidateLocalitiesSpinner();
        ArrayAdapter<String> adpt = (ArrayAdapter)spinnerCity.getAdapter();
        adpt.clear();
        adpt.addAll(getCityList(state));
        adpt.notifyDataSetChanged();
        spinnerCity.setSelection(0);
    }

    /**
     * Ignores both arguments and only enables the locality field; the actual localities are
     * computed in showLocalityFragment when the field is tapped.
     */
    private void populateLocalitySpinner(String state, String city) {
        textLocality.setEnabled(true);
    }

    /**
     * Enables through populateLocalitySpinner and then disables straight away, so the net effect
     * is a disabled field whose value getSelectedLocality reports as "".
     */
    private void invalidateLocalitiesSpinner() {
        populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
        // No city is chosen: nothing to pick a locality from.
        textLocality.setEnabled(false);
    }

    /**
     * Puts the "-- Select Religion --" prompt first; that text matches no religion name, so
     * getSelectedReligionId returns "0" while it is selected.
     */
    private List<String> getReligionList() {
        List<String> rels = new ArrayList<>();
        rels.add("-- Select Religion --");
        for (JCommonData rel : rd.religions) {
            rels.add(rel.name);
        }
        return rels;
    }

    /**
     * Names are kept in the order of ld.languages, with no prompt entry added here.
     */
    private List<String> getLanguageList() {
        List<String> ll = new ArrayList<>();
        for (JCommonData l : ld.languages) {
            ll.add(l.name);
        }
        return ll;
    }

    /**
     * Community names in cd's order, as the array the searchable list screen expects. It requires
     * cd to be non-null.
     */
    final String[] getCasteList() {
        String cl[] = new String[cd.communities.size()];
        for (int i = 0; i < cd.communities.size(); ++i) {
            cl[i] = cd.communities.get(i).name;
        }
        return cl;
    }

    /**
     * Religion and language ids of the last successful community fetch. They are written only in
     * the success listener, so a failed fetch makes the next tap try the server again.
     */
    private String lastReligionId;
    private String lastLanguageId;

    /**
     * Matches the spinner text exactly against the parsed religion names and returns the first
     * match's id as a string, or "0" for the prompt or no match. As a side effect it records the
     * visible name for postDataSubmission.
     */
    final String getSelectedReligionId() {
        String id = "0";
        String rel = spinnerReligion.getSelectedItem().toString();
        submitted_religion_name = rel;
        for (JCommonData item : rd.religions) {
            if (TextUtils.equals(item.name, rel)) {
                id = String.valueOf(item.id);
                break;
            }
        }
        return id;
    }

    /**
     * The text is trimmed before matching. The "-- Select Language --" prompt, compared without
     * case, skips the search and returns "0". The name is recorded for the search filters in
     * either case.
     */
    final String getSelectedLanguageId() {
        String id = "0";
        String lang = textLanguage.getText().toString().trim();
        submitted_lang_name = lang;
        if (!lang.equalsIgnoreCase("-- Select Language --")) {
            for (JCommonData item : ld.languages) {
                if (TextUtils.equals(lang, item.name)) {
                    id = String.valueOf(item.id);
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Matches the caste text against cd's communities and returns the id or "0". When cd is still
     * null the loop throws, the exception is caught, and "0" is returned. The name has already
     * been recorded for the filters by then.
     */
    final String getSelectedCasteId() {
        String id = "0";
        try {
            String caste = textCaste.getText().toString().trim();
            submitted_caste_name = caste;
            for (JCommonData cast : cd.communities) {
                if (TextUtils.equals(cast.name, caste)) {
                    id = String.valueOf(cast.id);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    final String getSelectedCountry() {
        return spinnerCountry.getSelectedItem().toString();
    }

    /**
     * Returns "" while the spinner is disabled, which is how the upload knows to leave the state
     * part out.
     */
    final String getSelectedState() {
        String state = "";
        if (spinnerState.isEnabled()) {
            state = spinnerState.getSelectedItem().toString();
        }
        return state;
    }

    /**
     * Like getSelectedState: "" while the city spinner is disabled, so the city part is skipped.
     */
    final String getSelectedCity() {
        String city = "";
        if (spinnerCity.isEnabled()) {
            city = spinnerCity.getSelectedItem().toString();
        }
        return city;
    }

    /**
     * Trimmed locality text, or "" while the field is disabled.
     */
    final String getSelectedLocality() {
        String locality = "";
        if (textLocality.isEnabled()) {
            locality = textLocality.getText().toString().trim();
        }
        return locality;
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each show must be matched by a dismiss on every path, as the request listeners and the
     * upload task do.
     */
    final void showBusy(boolean on) {
        if (on) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    private AddIndividualActivity getParentActivity() {
        return ((AddIndividualActivity)getActivity());
    }

    /**
     * Shows the community list for the current religion and language. It reuses cd when it holds
     * communities and both ids equal the last fetched pair; otherwise it posts a request. A
     * missing language or religion only shows a toast. Both id lookups run first, so the names
     * picked for the filters are recorded even when nothing is fetched.
     */
    public void fetchCasteData() {
        final String religionId = getSelectedReligionId();
        final String languageId = getSelectedLanguageId();
        // Example: after a fetch for religion id 3 and language id 5, tapping again with the same
        // picks reuses cd with no request; changing either pick fetches again.
        if (cd != null && cd.communities.size() > 0 && TextUtils.equals(lastReligionId, religionId) && TextUtils.equals(lastLanguageId, languageId)) {
            getParentActivity().showSearchableListFragment(
                    AddIndividualActivity.SLIC_PICK_CASTE, textCaste.getText().toString().trim(), getCasteList()
            );
            castePopulated = true;
        } else {
            final String religion = spinnerReligion.getSelectedItem().toString();
            String language = textLanguage.getText().toString().trim();
            String currel = spinnerReligion.getSelectedItem().toString();
            if (TextUtils.equals(language, "-- Select Language --") || TextUtils.equals(currel, "-- Select Religion --") || TextUtils.isEmpty(language) || TextUtils.isEmpty(currel)) {
                showToast("Please select Language/Mother Tongue");
            } else {
                showBusy(true);
                StringRequest strReq = new StringRequest(Request.Method.POST,
                        URL_get_communities, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The cache key is set only after cd is replaced, so a cache hit always
                        // pairs the stored list with the ids it was fetched for.
                        cd = parseCasteJson(response);
                        lastReligionId = religionId;
                        lastLanguageId = languageId;
                        showBusy(false);
                        getParentActivity().showSearchableListFragment(
                                AddIndividualActivity.SLIC_PICK_CASTE, textCaste.getText().toString().trim(), getCasteList()
                        );
                        // Marks that a community list has been offered. validateInputs reads the
                        // caste text only after this is set.
                        castePopulated = true;
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("ERROR-RESPONSE: " + error.getMessage());
                        showToast("Error getting community data!");
                        showBusy(false);
                    }
                }) {

                    // Volley calls this to build the POST form body; the ids are the final locals
                    // captured when the tap happened, not read again at send time.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String, String> params = new HashMap<>();
                        params.put("religion_id", religionId);
                        params.put("language_id", languageId);
                        params.put("get", "communities");

                        return params;
                    }

                };

                // Adding request to request queue
                checkInternet();
                // The connection check only warns, and the request is queued whatever it finds.
                VanshApp.getInstance().addToRequestQueue(strReq, request_tag_caste, false);
            }
        }
    }

    /**
     * Stays false until a community list has been shown, and while false validateInputs treats
     * caste as empty, even if the text view holds a name.
     */
    private boolean castePopulated = false;
    /**
     * True only while imageView shows a bitmap accepted by photoAdded; it gates both rotation and
     * the photo part of the upload.
     */
    private boolean picAdded = false;

    /**
     * Rescales into a 512 by 512 box. The flag is cleared first, so if rescaling returns null an
     * earlier photo may stay on screen, but it is no longer rotated or uploaded.
     */
    public final void photoAdded(Bitmap bitmapscaled) {
        Bitmap bm = Utils.rescaleBitmapForDimension(bitmapscaled, 512.0f, 512.0f);
        picAdded = false;
        if (bm != null) {
            imageView.setImageBitmap(bm);
            picAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }
    }

    private String gender = "";
    /**
     * Stores the gender code set by the host; validateInputs accepts only "M" or "F", ignoring
     * case, and the upload sends it as given.
     */
    public final void genderSelected(String gen) {
        gender = gen;
    }

    /**
     * Checks in a fixed order and stops at the first failure with a toast explaining it: religion,
     * language, caste, state and city (only when the country is India), surname, first name,
     * gender, the three education spinners, profession and its extra fields, email, phone,
     * password. The birth date and locality are not checked.
     */
    final boolean validateInputs() {

        boolean valid = true;

        String religion = spinnerReligion.getSelectedItem().toString().trim();
        if ((religion == null) || religion.isEmpty() || religion.equalsIgnoreCase("-- Select Religion --")) {
            showToast("Please select a Religion!");
            valid = false;
            return valid;
        }

        String language = textLanguage.getText().toString().trim();
        if ((language == null) || language.isEmpty() || language.equalsIgnoreCase("-- Select Language --")) {
            showToast("Please select Mother Tongue!");
            valid = false;
            return valid;
        }

        String caste = "";
        // The caste text counts only after a list was shown; before that caste stays "" and fails
        // the check below.
        if (castePopulated) {
            caste = textCaste.getText().toString().trim();
        }
        if ((caste == null) || caste.isEmpty() || caste.equalsIgnoreCase("-- Select Community --")) {
            showToast("Please select a Community/Caste/Division");
            valid = false;
            return valid;
        }

        String country = spinnerCountry.getSelectedItem().toString().trim();
        // State and city are required only for India, matching the enabled state the country
        // listener sets.
        if (country.equalsIgnoreCase("india")) {
            String state = spinnerState.getSelectedItem().toString().trim();
            if ((state == null) || state.isEmpty() || state.equalsIgnoreCase("-- Select State --")) {
                showToast("Please select a state!");
                valid = false;
                return valid;
            }

            String city = spinnerCity.getSelectedItem().toString().trim();
            if ((city == null) || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) || city.equalsIgnoreCase(NOCITY_PROMPT)) {
                showToast("Please select a city!");
                valid = false;
                return valid;
            }
        }

        String surname = editSurname.getText().toString().trim();
        if ((surname == null) || surname.isEmpty()) {
            showToast("Please enter Surname!");
            valid = false;
            return valid;
        }

        String name = editName.getText().toString().trim();
        if ((name == null) || name.isEmpty()) {
            showToast("Please enter Your First Name!");
            valid = false;
            return valid;
        }

        if (gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
            showToast("Please select your Gender");
            valid = false;
            return valid;
        }

        // INVALID_POSITION appears only when a spinner has no selection, which onCreateView avoids
        // by selecting position 0 whenever the adapter has items.
        int pos = spinnerEduUnderGraduate.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Under Graduation!");
            valid = false;
            return valid;
        }

        pos = spinnerEduGraduate.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Graduation!");
            valid = false;
            return valid;
        }

        pos = spinnerEduHigher.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Higher Education!");
            valid = false;
            return valid;
        }

        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            showToast("Please select Profession Type!");
            valid = false;
            return valid;
        }
        // Only six profession types require both extra fields. For any other type both fields are
        // cleared, so the upload leaves out designation and companyname. For example "Looking for
        // Job" clears them, while "Student" demands a class or year and a school name.
        if ( !(TextUtils.equals(pt, "Government Job") || TextUtils.equals(pt, "Private Job") || TextUtils.equals(pt, "Student") ||
           TextUtils.equals(pt, "Own Business") || TextUtils.equals(pt, "Retired from Govt. Job") || TextUtils.equals(pt, "Retired from Private Job")) )
        {
            editExtra1.setText("");
            editExtra2.setText("");
        } else {
            String dg = editExtra1.getText().toString().trim();
            String sr = editExtra2.getText().toString().trim();
            if ( (dg == null) || dg.isEmpty() || (dg.length() < 1) ) {
                showToast("Please Enter " + getLabelForExtra1(pt) +"!");
                valid = false;
                return valid;
            }
            if ( (sr == null) || sr.isEmpty() || (sr.length() < 1) ) {
                showToast("Please Enter " + getLabelForExtra2(pt) +"!");
                valid = false;
                return valid;
            }
        }

        String email = editEmail.getText().toString().trim();

        // The only email rule is that the trimmed text holds an "@".
        if ( (email == null) || email.isEmpty() || !email.contains("@") ) {
            showToast("Please enter a valid Email!");
            valid = false;
            return valid;
        }
        String ph = editPhone.getText().toString().trim();
        if ( (ph == null) || ph.isEmpty() ) {
            showToast("Please enter Phone Number!");
            valid = false;
            return valid;
        }
        // The phone must be digits only and at least 10 long, with no upper bound. For example
        // "98765" passes the digit check but fails on length.
        if (!TextUtils.isDigitsOnly(ph)) {
            showToast("Please enter only numbers in Phone Number!");
            valid = false;
            return valid;
        }
        if (ph.length() < 10) {
            showToast("Invalid phone number!\nPlease enter correct phone number.");
            valid = false;
            return valid;
        }

        String password = editPassword.getText().toString().trim();
        // This branch does not return; the valid flag instead keeps the length check below from
        // running on an empty password.
        if ( (password == null) || password.isEmpty() || (password.length() < 1) ) {
            showToast("Please enter password!");
            valid = false;
        }
        if (valid) {
            // The upper bound on password length comes from the max_password_chars integer
            // resource.
            if (password != null && password.length() > getActivity().getResources().getInteger(R.integer.max_password_chars)) {
                showToast("Please enter a valid password!");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Runs validation, then warns and rechecks the connection. When offline it returns quietly,
     * because checkInternet has already shown its dialog. The upload runs off the main thread on
     * UploadAsyncTask.
     */
    public final void submitForm() {
        boolean valid = validateInputs();
        if (valid) {
            checkInternet();
            if (!Utils.isInternetConnected(getActivity())) {
                return;
            }
            new UploadAsyncTask().execute("");
        }
    }

    /**
     * The names are written by the getSelected...Id lookups and the ids by uploadDataToServer.
     * postDataSubmission copies all six into the saved search filters.
     */
    private String submitted_religion_name;
    private String submitted_lang_name;
    private String submitted_caste_name;
    private String submitted_religion_id;
    private String submitted_lang_id;
    private String submitted_caste_id;

    /**
     * Hands the ids parsed from the server reply to the host activity and tells it the data is in.
     * It then loads the stored search filters and overwrites six keys with the religion, language
     * and community that were just submitted, so later searches default to them.
     */
    public void postDataSubmission() {
        ((AddIndividualActivity)getActivity()).setPersonId(individual_id);
        ((AddIndividualActivity)getActivity()).setGlobalId(global_id);
        ((AddIndividualActivity)getActivity()).dataSubmitted();
        //update default search options
        CSearchFilter sf = new CSearchFilter(getActivity());
        // Loading first presumably keeps other stored filter keys in place when updateFilters
        // writes the six below; that depends on CSearchFilter.
        sf.loadFilters();

        Map<String,String> filters = new HashMap<>();
        filters.put("key_search_religion_name", submitted_religion_name);
        filters.put("key_search_language_name", submitted_lang_name);
        filters.put("key_search_caste_name", submitted_caste_name);
        filters.put("key_search_rel_id", submitted_religion_id);
        filters.put("key_search_lang_id", submitted_lang_id);
        filters.put("key_sarch_caste_id", submitted_caste_id);

        sf.updateFilters(filters);
    }

    /**
     * Filled from parts 1 and 2 of the server reply. They are written on the upload thread and
     * read in onPostExecute on the UI thread, and they stay "" when the reply has fewer than three
     * comma-separated parts.
     */
    private String individual_id = "";
    private String global_id = "";

    /**
     * Builds a multipart/form-data POST by hand, part by part, with the boundary "*****". The
     * result is "success" only for HTTP 200 and "error" for any other code or any exception. Parts
     * for empty state, city, locality, referrer, education, profession and extra values are
     * skipped. The reply text is then read to extract the new record's ids.
     */
    public String uploadDataToServer(String filename, String url) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        String response = "";

        try {
            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;

            // open a URL connection
            URL urlconnection = new URL(VanshApp.getInstance().rewriteUrl(url));
            // The URL is passed through VanshApp's rewriteUrl before it is opened.
            connection = (HttpURLConnection) urlconnection.openConnection();

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked streaming sends the body in 1024-byte chunks, so no overall Content-Length
            // has to be known before writing starts.
            connection.setChunkedStreamingMode( 1024 );

            // Enable POST method
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary declared here must match the delimiter lines written between parts
            // below.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Each part below has the same shape: Content-Disposition with the field name, a
            // text/plain UTF-8 type, a Content-Length, a blank line, the value followed by CRLF,
            // then the next delimiter line.
            outputStream = new DataOutputStream(connection.getOutputStream());

            // configure upload parameters
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String surname = editSurname.getText().toString().trim();
            log("surname=" + surname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "surname" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Counts the UTF-8 bytes of the value without its trailing CRLF. For example, a
            // five-character surname in which one character needs two bytes gives 6.
            outputStream.writeBytes("Content-Length: " + surname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((surname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String firstname = editName.getText().toString().trim();
            log("firstname=" + firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "firstname" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            log("gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "gender" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // writeBytes keeps only the low byte of each character, so parts written with it and
            // with length() keep one byte per character only for ASCII text such as the gender
            // code, the date, digits and ids.
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Example: dobYear 1990, dobMonth 4 and dobDay 7 format as "1990-05-07", since the
            // zero-based month gets 1 added.
            String dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", dobYear,dobMonth+1,dobDay);
            log("dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "dob" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String phonenumber = editPhone.getText().toString().trim();
            log("phonenumber=" + phonenumber);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "phonenumber" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + phonenumber.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(phonenumber + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String password = editPassword.getText().toString().trim();
            // The password value itself is kept out of the log.
            log("password=<hidden>");
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "password" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((password + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String email = editEmail.getText().toString().trim();
            log("email=" + email);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "email" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + email.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((email + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // The ids are looked up again from the current view text at upload time and recorded
            // for postDataSubmission, so they reflect the form as submitted.
            String religion_id = getSelectedReligionId();
            submitted_religion_id = religion_id;
            log("religion_id=" + religion_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "religion_id" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + religion_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(religion_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String language_id = getSelectedLanguageId();
            submitted_lang_id = language_id;
            log("language_id=" + language_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "language_id" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + language_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(language_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String community_id = getSelectedCasteId();
            submitted_caste_id = community_id;
            log("community_id=" + community_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "community_id" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + community_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(community_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Sent for every country; this may fall back to "263" when the country data cannot be
            // loaded.
            String countrycode = getCodeForCountry( getSelectedCountry() );
            log("countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "countrycode" +"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Empty while the state spinner is disabled, so non-Indian addresses carry no state
            // part.
            String state = getSelectedState();
            log("state=" + state);
            if (!TextUtils.isEmpty(state)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "state" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((state + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String city = getSelectedCity();
            log("city=" + city);
            if (!TextUtils.isEmpty(city)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "city" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((city + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String locality = getSelectedLocality();
            log("locality=" + locality);
            if (!TextUtils.isEmpty(locality)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "locality" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + locality.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((locality + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Included only when an install referrer value is available.
            String referrer_id = Utils.getInstallReferrer(getActivity());
            log("referrer_id=" + referrer_id);
            if (!TextUtils.isEmpty(referrer_id)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "referrer_id" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + referrer_id.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(referrer_id + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The three education spinners map to the form names graduation, post_graduation and
            // doctorate. A selected prompt item is non-empty text, so it is sent as is.
            String graduation = spinnerEduUnderGraduate.getSelectedItem().toString();
            log("graduation=" + graduation);
            if (!TextUtils.isEmpty(graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "graduation" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String post_graduation = spinnerEduGraduate.getSelectedItem().toString();
            log("post_graduation=" + post_graduation);
            if (!TextUtils.isEmpty(post_graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "post_graduation" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(post_graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String doctorate = spinnerEduHigher.getSelectedItem().toString();
            log("doctorate=" + doctorate);
            if (!TextUtils.isEmpty(doctorate)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "doctorate" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(doctorate + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String pt = spinnerProfessionType.getSelectedItem().toString();
            log("profession_type=" + pt);
            if (!TextUtils.isEmpty(pt)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "profession_type" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + pt.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(pt + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The first extra field is always sent as "designation" and the second as
            // "companyname", whatever the profession type and whatever the on-screen label reads.
            String extra1 = editExtra1.getText().toString().trim();
            if (!TextUtils.isEmpty(extra1)) {
                log("designation=" + extra1);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "designation" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra1.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra1 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String extra2 = editExtra2.getText().toString().trim();
            if (!TextUtils.isEmpty(extra2)) {
                log("companyname=" + extra2);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "companyname" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra2.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra2 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // A device identifier part is included on every upload, with no emptiness check.
            String DEVICE_ID = Utils.getUniquePsuedoID();
            log("actual_device_id=" + DEVICE_ID);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "actual_device_id" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + DEVICE_ID.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(DEVICE_ID + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // The photo is read back from the image view, so a rotation from onClickRotate is what
            // gets sent. The bitmap is encoded as JPEG at quality 70 and sent as Base64 text. With
            // Base64.DEFAULT the encoded text includes line breaks, and Content-Length counts
            // them.
            Bitmap bmp = null;
            if (picAdded) {
                Drawable d = imageView.getDrawable();
                BitmapDrawable bd = (BitmapDrawable)d;
                bmp = bd.getBitmap();
            }
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] b = stream.toByteArray();
                String encoded = Base64.encodeToString(b, Base64.DEFAULT);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "photo" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + encoded.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(encoded + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The body is closed before the response is asked for: after it the request stream is closed already.
            outputStream.close();

            // Asking for the response code finishes sending the request and waits for the status
            // line.
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            // Only 200 counts as success. The reply body is still read afterwards in either case.
            if (serverResponseCode == 200) {
                response = "success";
            } else {
                response = "error";
            }

            // For error status codes HttpURLConnection throws here, which the catch turns into
            // "error".
            InputStream is = connection.getInputStream();
            // The 30-second limit is checked only after a byte arrives, so a read that blocks
            // waiting for data is not cut short by it. Each byte is appended as one char.
            long start_time = System.currentTimeMillis();
            int ch;
            StringBuffer b =new StringBuffer();
            // read the reply, giving up after 30 seconds
            while( ( ch = is.read() ) != -1  )
            {
                long time_now = System.currentTimeMillis();
                if ((time_now - start_time) > 30 * 1000) {
                    break;
                }
                b.append((char)ch );
            }
            String responseString = b.toString();
            log("responseString: " + responseString);
            // The reply is split on commas, with parts[0] a status, parts[1] the individual id and
            // parts[2] the global id. For example "1,42,7" sets individual_id to "42" and
            // global_id to "7". The status is only logged, and success still comes from the HTTP
            // code.
            String parts[] = TextUtils.split(responseString, ",");
            if (parts.length >= 3) {
                String status = parts[0];
                String ind_id = parts[1];
                // This local shadows the field of the same name, which is why the assignments
                // below use this.
                String global_id = parts[2];
                log(String.format("STATUS: %s, IND.ID: %s, UNIQ.COMMUNITY.ID: %s", status, ind_id, global_id));
                this.individual_id = ind_id;
                this.global_id = global_id;
            }
        }
        catch (Exception ex) {
            response = "error";
            ex.printStackTrace();
        }

        return response;
    }


    /**
     * onPreExecute shows the busy dialog on the UI thread, doInBackground runs the upload on a
     * worker thread, and onPostExecute hides the dialog, then either finishes the submission or
     * shows an error toast.
     */
    private class UploadAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the "" that submitForm passes in; the endpoint is fixed.
            String result = uploadDataToServer(params[0], URL_submit_individual);
            log("uploadDataToServer():result: " + result);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showBusy(true);
        }

        @Override
        protected void onPostExecute(String result) {
            showBusy(false);

            // Only the exact string "success" leads to postDataSubmission; anything else shows the
            // error toast.
            if ("success".equals(result))
                postDataSubmission();
            else
                showToast("Error submitting data!\nCheck your internet connection and try again.");
        }
    }

    private static final String URL_submit_individual = "https://server.example/heads/save_community_individual.php";

    /**
     * When parsing returns null the spinners keep whatever adapters they already had.
     */
    final void onAddressLoaded(String response) {
        jad = JAddresses.parseJson(response);
        if (jad != null) {
            initStateCityAdapters();
        }
    }

    /**
     * Creates fresh adapters on each call, so a previous state choice is lost. The city adapter
     * starts empty and is filled by the state listener through populateCitySpinner, which depends
     * on this adapter holding String items.
     */
    final void initStateCityAdapters() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item, getStatesList()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerState.setAdapter(adapter);
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any state pick, the prompt included, rebuilds the city list and clears the
                // locality.
                String selState = spinnerState.getSelectedItem().toString();
                log("Selected State: "+ selState);
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item, new ArrayList<String>()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapter);
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any city pick, the prompt included, enables the locality field; the localities
                // themselves are computed when that field is tapped.
                String selState = spinnerState.getSelectedItem().toString();
                String selCity = spinnerCity.getSelectedItem().toString();
                log("Selected City: " + selCity);
                populateLocalitySpinner(selState, selCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Leaves the locality disabled until a city pick arrives.
        invalidateLocalitiesSpinner();
    }

    /**
     * Reuses jad when it already holds states. When offline it only shows the warning, and the
     * spinners keep their current adapters. Otherwise it posts the address request under the tag
     * that onStop cancels. Volley delivers the listeners on the main thread, so they can update
     * views directly.
     */
    final void fetchAddresses() {
        if (jad != null && jad.states.size() > 0) {
            initStateCityAdapters();
        } else if (!Utils.isInternetConnected(getActivity())) {
            checkInternet();
        } else {
            showBusy(true);
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    URL_get_addresses, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The busy dialog is dismissed before parsing, so it closes even if the reply
                    // does not parse.
                    showBusy(false);
                    log("SUCCESS RESPONSE: " + response);
                    onAddressLoaded(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nPlease check your internet connection and try again.");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();
                    params.put("get", "address");
                    Utils.dumpParams(URL_get_addresses, params);
                    return params;
                }

            };

            // Adding request to request queue
            VanshApp.getInstance().addToRequestQueue(strReq, request_tag_addresses);
        }
    }

    /**
     * Sets the text only. castePopulated is not changed here, since it was already set when the
     * list was shown.
     */
    public void onCasteSelected(String caste) {

        textCaste.setText(caste);
    }

    /**
     * Sets the text that getSelectedLocality reads, as long as the field is enabled.
     */
    public void onLocalitySelected(String locality) {

        textLocality.setText(locality);
    }

    /**
     * Sets the language text. A different language changes the id, so the next caste tap fetches a
     * fresh community list.
     */
    public void onLanguageSelected(String language) {

        textLanguage.setText(language);
    }

    /**
     * The Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler mHandler = new Handler();
    /**
     * When run, it opens the religion spinner's dropdown, switching to the UI thread first through
     * runOnUiThread. It needs the fragment to still be attached, because getActivity() is used.
     */
    Runnable openReligion = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerReligion.performClick();
                }
            });
        }
    };

}
