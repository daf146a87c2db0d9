/*
 * Drives a profile-editing screen: it loads the member's profile from the server, fills a form of
 * spinners, text fields and pickers from it, checks the edits and posts them back as a multipart
 * form. Religion, language and country lists come from raw JSON resources, while the
 * state/city/locality tree and the community list are fetched with Volley and cached in fields.
 * Loading runs getUserProfile, then populateData, which needs the address data first, so the chain
 * passes through fetchAddresses and onAddressLoaded before populateData fills the form on a second
 * pass. Saving runs submitForm, validateInputs, UploadAsyncTask and uploadDataToServer on a worker
 * thread, then postDataSubmission updates the saved search filters and refreshUserInfo reports the
 * result to the hosting activity.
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
import air.animatorapp.android.Models.JUserInfo;
import air.animatorapp.android.Models.JUserProfile;
import air.animatorapp.android.util.CSearchFilter;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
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
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by EditProfileActivity: several methods cast getActivity() to it to open the
 * pickers and the date picker and to report the saved result.
 */
public class EditProfileFragment extends Fragment {

    private static final String TAG = "EditProfileFragment";
    Spinner spinnerReligion;
    TextView textLanguage;
    TextView textCaste;
    Spinner spinnerCountry;
    Spinner spinnerState;
    Spinner spinnerCity;
    TextView textLocality;
    EditText editSurname;
    EditText editName;
    EditText editEmail;
    RadioButton rbMale;
    RadioButton rbFemale;
    Spinner spinnerEduUnderGraduate;
    Spinner spinnerEduGraduate;
    Spinner spinnerEduHigher;
    EditText editDOB;
    Spinner spinnerProfessionType;
    EditText editExtra1;
    EditText editExtra2;
    TextView labelExtra1;
    TextView labelExtra2;
    ImageButton btnRotate;
    ViewGroup layoutPassword;
    EditText editPassword;
    NetworkImageView imageView;
    /**
     * Birth date parts, with the month zero-based as in Calendar; onCreate sets them to today,
     * populateData replaces them from the profile, and uploadDataToServer adds one to the month
     * when it formats the date.
     */
    public int dobYear, dobMonth, dobDay;
    /**
     * Religion and language lists parsed from raw resources in onActivityCreated; cd holds the
     * community list last fetched by fetchCasteData and is null until then.
     */
    JReligionData rd;
    JLanguageData ld;
    JCasteData cd;
    /**
     * Placeholder entries: the state prompt is item 0 of the state list, the city prompt heads a
     * state's cities, and NOCITY_PROMPT is the sole city entry while the state prompt is selected;
     * validateInputs rejects all three, ignoring case.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";
    private static final String URL_get_user_profile = "https://profiles.example/heads/get_userprofile.php";
    private static final String URL_update_profile = "https://profiles.example/heads/update_userprofile.php";
    private static final String URL_get_addresses = "https://profiles.example/heads/get_addressjson.php";
    private static final String URL_get_communities = "https://profiles.example/heads/get_communityjson.php";
    private static final String URL_get_userinfo = "https://profiles.example/heads/get_userinfo.php";
    /**
     * Volley tags under which each kind of request is queued, so onStop can cancel each kind still
     * pending.
     */
    private static final String request_tag_caste = "caste_request_tag";
    private static final String request_tag_getprofile = "getprofile_request_tag";
    private static final String request_tag_addresses = "addresses_request_tag";
    private static final String request_tag_getuserinfo = "tag_get_userinfo";
    /**
     * Religion and language ids that the cached cd list was fetched for; fetchCasteData reuses cd
     * only while both still match the current selection.
     */
    private String lastReligionId;
    private String lastLanguageId;

    Handler mHandler = new Handler();

    /**
     * Address tree of states, their cities and their localities; populateData waits for it before
     * filling the form.
     */
    JAddresses jad = null;
    JCountriesData countries = null;
    /**
     * Profile as loaded from the server, null until getUserProfile's reply arrives; the id
     * lookups, isReligionOrCasteChanged and the city listener compare or replace the form's values
     * with it.
     */
    JUserProfile userProfile = null;
    /**
     * Holds M or F once set from the profile or by genderSelected; validateInputs rejects anything
     * else, including this empty start.
     */
    private String gender = "";
    /**
     * Becomes true once a community list has been loaded; until then validateInputs treats the
     * community as unset and populateData fetches the list instead of just setting the text.
     */
    private boolean castePopulated = false;

    /**
     * True when the image view holds a photo to send, from the profile's URL or from photoAdded;
     * it gates rotation and the photo part of the upload.
     */
    private boolean isPhotoAdded = false;
    // The photo picked or rotated here: without a URL the NetworkImageView drops it at its next layout.
    private Bitmap addedPhoto;

    /**
     * Opens the religion drop-down as if tapped; the inner runOnUiThread lets this Runnable be run
     * from a thread other than the UI thread.
     */
    Runnable openReligion = new Runnable() {

        public void run() {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    spinnerReligion.performClick();
                }
            });
        }
    };

    /**
     * Names and ids recorded while the form is sent, by getSelectedReligionId and its language and
     * community twins and by uploadDataToServer, then copied into the search filters by
     * postDataSubmission.
     */
    private String submitted_lang_name, submitted_caste_name, submitted_religion_name;

    private String submitted_religion_id;
    private String submitted_lang_id;
    private String submitted_caste_id;


    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults the birth date to today until populateData reads the profile's date.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        spinnerReligion = (Spinner) rootView.findViewById(R.id.spinner_religion);

        textLanguage = (TextView) rootView.findViewById(R.id.textLanguage);
        textCaste = (TextView) rootView.findViewById(R.id.textCaste);

        spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_country);
        spinnerState = (Spinner) rootView.findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) rootView.findViewById(R.id.spinner_city);
        textLocality = (TextView) rootView.findViewById(R.id.textLocality);
        spinnerEduUnderGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_under_graduate);
        spinnerEduGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_graduate);
        spinnerEduHigher = (Spinner) rootView.findViewById(R.id.spinner_edu_higher);
        spinnerProfessionType = (Spinner) rootView.findViewById(R.id.spinner_profession_type);
        // State and locality stay disabled until India is selected and a city list exists; the
        // getSelected methods return empty strings for disabled views, which keeps those fields
        // out of the upload.
        spinnerState.setEnabled(false);
        spinnerState.setEnabled(false);
        textLocality.setEnabled(false);

        editSurname = (EditText) rootView.findViewById(R.id.edit_surname);
        editName = (EditText) rootView.findViewById(R.id.edit_name);
        editEmail = (EditText) rootView.findViewById(R.id.edit_email);

        rbMale = (RadioButton) rootView.findViewById(R.id.rbtn_male);
        rbFemale = (RadioButton) rootView.findViewById(R.id.rbtn_female);
        editExtra1 = (EditText) rootView.findViewById(R.id.edit_extra_1);
        editExtra2 = (EditText) rootView.findViewById(R.id.edit_extra_2);
        labelExtra1 = (TextView) rootView.findViewById(R.id.label_extra_1);
        labelExtra2 = (TextView) rootView.findViewById(R.id.label_extra_2);

        layoutPassword = (ViewGroup) rootView.findViewById(R.id.layout_password);
        editPassword = (EditText) rootView.findViewById(R.id.editPassword);
        CheckBox cbShowpw = (CheckBox) rootView.findViewById(R.id.cbShowPassword);

        // Switches between masked and plain display of the password without touching its text.
        cbShowpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

            }
        });

        editDOB = (EditText) rootView.findViewById(R.id.editDOB);
        editDOB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showDatePicker();
            }
        });
        ImageButton ibDate = (ImageButton) rootView.findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // The rotate button is shown only once there is a photo, by populateData or photoAdded.
        imageView = (NetworkImageView) rootView.findViewById(R.id.imageview1);
        btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        btnRotate.setVisibility(View.GONE);

        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the resource can't be read, json stays empty, the parser throws inside
        // parseReligionJson, and the religion list ends up holding only its prompt.
        InputStream is = null;

        String json = "";
        try {
            is = getResources().openRawResource(R.raw.religions);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        rd = parseReligionJson(json);

        // The prompt is item 0, so an unchosen religion reads as '-- Select Religion --' and maps
        // to id 0 in getSelectedReligionId.
        ArrayAdapter<String> religionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getReligionList());
        religionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReligion.setAdapter(religionAdapter);

        String langjson = "";
        try {
            is = getResources().openRawResource(R.raw.languages);
            langjson = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
            log(e.getMessage());
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ld = parseLanguageJson(langjson);

        textLanguage.setClickable(true);
        textLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLanguageFragment();
            }
        });

        textCaste.setClickable(true);
        // Passing null makes fetchCasteData open the community picker rather than write a preset
        // value into the field.
        textCaste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fetchCasteData(null);
            }
        });

        textLocality.setClickable(true);
        textLocality.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLocalityFragment();
            }
        });

        // Each selection of a profession type shows or hides the two extra fields with the labels
        // that type maps to.
        spinnerProfessionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                onProfessionTypeSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // countries may already have been loaded by getCodeForCountry; otherwise it is read from
        // the raw resource here.
        if (countries == null) {
            loadCountries();
        }
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countries.getCountryNames());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(countryAdapter);

        // Only India offers states and cities: any other country disables both spinners and the
        // locality, so getSelectedState and getSelectedCity return empty and the upload carries
        // only the country code. The listener also runs for the initial selection, so the default
        // country sets the starting state of these views.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View selectedView, int pos, long id) {

                String selectedCountry = spinnerCountry.getSelectedItem().toString();
                boolean india = selectedCountry.equalsIgnoreCase("india");

                if (!india) {
                    invalidateLocalitiesSpinner();
                }

                spinnerState.setEnabled(india);
                spinnerCity.setEnabled(india);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        spinnerCity.setEnabled(false);
        textLocality.setEnabled(false);

        // Hides the soft keyboard, directly when a view has focus and otherwise by asking the
        // window to keep it hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only warns when offline; the profile request below is still queued.
        checkInternet();
        // Only the first start loads the profile: a later one (back from the camera or gallery) keeps the edits.
        if (userProfile == null)
            getUserProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkInternet();
    }

    /**
     * Cancels pending requests of all four tags, so Volley delivers none of their callbacks to a
     * stopped fragment.
     */
    @Override
    public void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag_caste);
        VanshApp.getInstance().cancelPendingRequests(request_tag_getprofile);
        VanshApp.getInstance().cancelPendingRequests(request_tag_addresses);
        VanshApp.getInstance().cancelPendingRequests(request_tag_getuserinfo);

        super.onStop();
    }

    /**
     * Rotates the shown photo a quarter turn clockwise on each tap, starting from the last picked
     * or rotated bitmap or else from the one the network view loaded; a 400x300 bitmap comes out
     * 300x400. The result goes into addedPhoto so later taps and the upload use it; if
     * createBitmap throws, the error is logged and the picture stays as it was.
     */
    final void onClickRotate() {
        if (isPhotoAdded) {
            Bitmap bitmap = addedPhoto != null ? addedPhoto : ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            Bitmap b = null;
            try {
                b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                log("Error while rotating bitmap: " + e.getMessage());
            }
            if (b != null) {
                imageView.setImageBitmap(b);
                addedPhoto = b;
            }
        }
    }

    /**
     * Delegates to the hosting activity, which must be EditProfileActivity.
     */
    final void showDatePicker() {
        ((EditProfileActivity) getActivity()).showDatePicker();
    }

    /**
     * Opens the searchable picker with the localities of the selected state and city and the
     * current text as the preselected value; with disabled spinners both names are empty, so the
     * list holds only the '-- No localities --' entry.
     */
    final void showLocalityFragment() {
        getParentActivity().showSearchableListFragment(AddIndividualActivity.SLIC_PICK_LOCALITY, textLocality.getText().toString().trim(), Utils.convert(getLocalityList(getSelectedState(), getSelectedCity())));
    }

    final void showLanguageFragment() {
        getParentActivity().showSearchableListFragment(AddIndividualActivity.SLIC_PICK_LANGUAGE, textLanguage.getText().toString().trim(), Utils.convert(getLanguageList()));
    }

    /**
     * The prompt hides both extra fields; any other type shows each field only when its label
     * isn't blank, e.g. 'Student' shows 'Class/Year:' and 'Full College/School Name:', while 'Home
     * Maker' maps to empty labels and hides both.
     */
    final void onProfessionTypeSelected() {

        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            labelExtra1.setVisibility(View.GONE);
            labelExtra2.setVisibility(View.GONE);
            editExtra1.setVisibility(View.GONE);
            editExtra2.setVisibility(View.GONE);
        } else {
            String label1 = getLabelForExtra1(pt);
            if (label1.length() > 0 && !label1.trim().isEmpty()) {
                labelExtra1.setText(label1);
                labelExtra1.setVisibility(View.VISIBLE);
                editExtra1.setVisibility(View.VISIBLE);
            } else {
                labelExtra1.setVisibility(View.GONE);
                editExtra1.setVisibility(View.GONE);
            }

            String label2 = getLabelForExtra2(pt);
            if (label2.length() > 0 && !label2.trim().isEmpty()) {
                labelExtra2.setText(label2);
                labelExtra2.setVisibility(View.VISIBLE);
                editExtra2.setVisibility(View.VISIBLE);
            } else {
                labelExtra2.setVisibility(View.GONE);
                editExtra2.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Label lookup for the first extra field, sent as designation; three types map to an empty
     * label, and a type missing from the map yields null.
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
     * Same lookup for the second extra field, whose text is sent as companyname.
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
     * Only warns: it shows a non-cancelable dialog when offline and returns without stopping its
     * caller.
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
            AlertDialog adlg = builder.create();
            adlg.show();
        }
    }

    /**
     * If the resource can't be read or is empty, countries stays null.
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
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    /**
     * Loads the country data on first use; if it still can't be loaded, the fixed code '263' is
     * returned instead of a lookup.
     */
    final String getCodeForCountry(String country) {

        if (countries == null) {
            loadCountries();
        }
        return countries != null ? countries.getCodeForCountry(country) : "263";
    }

    /**
     * Expects an object with a 'religions' array of id/name objects; a JSON error is printed and
     * the items parsed before it are kept, so bad input gives a short or empty list, never null.
     */
    private JReligionData parseReligionJson(String json) {
        JReligionData jd = new JReligionData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray religion_array = root.getJSONArray("religions");

            int religion_array_len = religion_array.length();
            for (int i = 0; i < religion_array_len; i++) {
                JSONObject aobj = religion_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jd.religions.add(new JCommonData(id, name));
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jd;
    }

    /**
     * Same parsing for a 'languages' array, with the same partial-result behaviour on a JSON
     * error.
     */
    private JLanguageData parseLanguageJson(String json) {

        JLanguageData jl = new JLanguageData();

        try {
            JSONObject root = new JSONObject(json);
            JSONArray lang_array = root.getJSONArray("languages");

            int lang_array_len = lang_array.length();
            for (int i = 0; i < lang_array_len; i++) {
                JSONObject aobj = lang_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jl.languages.add(new JCommonData(id, name));
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jl;
    }

    /**
     * Same parsing for a 'communities' array, applied to the body of the community request.
     */
    final JCasteData parseCasteJson(String json) {

        JCasteData jc = new JCasteData();

        try {
            JSONObject root = new JSONObject(json);
            JSONArray cast_array = root.getJSONArray("communities");

            int array_len = cast_array.length();
            for (int i = 0; i < array_len; i++) {
                JSONObject aobj = cast_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jc.communities.add(new JCommonData(id, name));
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jc;
    }

    /**
     * The prompt goes first, so spinner position 0 is never a real state.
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
     * Names match ignoring case. Example: a found state with two cities gives [city prompt, c1,
     * c2]; the state prompt gives [NOCITY_PROMPT]; a name not in jad gives an empty list.
     */
    private List<String> getCityList(String selected_state) {
        List<String> cities = new ArrayList<>();

        if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            int len = jad.states.size();
            for (int i = 0; i < len; i++) {
                JState state = jad.states.get(i);
                if (state.state_name.equalsIgnoreCase(selected_state)) {
                    cities.add(SELECT_PROMPT_CITY);
                    for (JCity city : state.cities) {
                        cities.add(city.city_name);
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
     * Finds the city under the state, both ignoring case, and returns its localities; when nothing
     * matches, as with the empty names of disabled spinners, the list holds a single '-- No
     * localities --' entry so the picker is never empty.
     */
    private List<String> getLocalityList(String selectedState, String selectedCity) {
        List<String> localities = new ArrayList<>();
        int len = jad.states.size();
        for (int i = 0; i < len; i++) {
            JState state = jad.states.get(i);
            if (state.state_name.equalsIgnoreCase(selectedState)) {
                int citiesLen = state.cities.size();
                for (int c = 0; c < citiesLen; c++) {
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
     * Refills the existing city adapter, so initStateCityAdapters must have installed it first.
     * With a loaded profile it tries to reselect the profile's city, and populateSpinner changes
     * nothing if that city isn't in the new list; without a profile the first entry is selected.
     */
    private void populateCitySpinner(String state) {
        log("populateCitySpinner (\"" + state + "\")");
        spinnerCity.setEnabled(true);

        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
        adapter.clear();
        adapter.addAll(getCityList(state));
        adapter.notifyDataSetChanged();

        if (userProfile != null) {
            populateSpinner(spinnerCity, userProfile.city);
        } else {
            spinnerCity.setSelection(0);
        }
    }

    /**
     * Shows the profile's locality when a profile is loaded and lets the user open the locality
     * picker.
     */
    private void populateLocalitySpinner(String selectedState, String selectedCity) {
        if (userProfile != null) {
            textLocality.setText(userProfile.locality);
        }
        textLocality.setEnabled(true);
    }

    /**
     * Used when no city applies: after a country other than India is selected and when the state
     * and city adapters are rebuilt.
     */
    private void invalidateLocalitiesSpinner() {
        populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
        // No city is chosen: nothing to pick a locality from.
        textLocality.setEnabled(false);
    }

    /**
     * Prompt first, then the names in parsed order; the prompt matches no name and so maps to id
     * 0.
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
     * Prompt first, then the language names in parsed order, for the searchable picker.
     */
    private List<String> getLanguageList() {
        List<String> ll = new ArrayList<>();
        ll.add("-- Select Language --");
        for (JCommonData l : ld.languages) {
            ll.add(l.name);
        }

        return ll;
    }

    /**
     * Reads cd, so it is only called once fetchCasteData has a list.
     */
    final List<String> getCasteList() {
        List<String> ll = new ArrayList<>();
        ll.add("-- Select Community --");
        for (JCommonData l : cd.communities) {
            ll.add(l.name);
        }

        return ll;
    }

    /**
     * Resolves the shown religion to its id, '0' when no name matches, as for the prompt. When the
     * profile forbids community changes, the profile's religion replaces the spinner's. It also
     * records the name in submitted_religion_name, so postDataSubmission sees the value from the
     * last call.
     */
    final String getSelectedReligionId() {

        String id = "0";

        String rel = spinnerReligion.getSelectedItem().toString();
        if (userProfile != null && !userProfile.can_change_community && !TextUtils.equals(rel, userProfile.religion)) {
            rel = userProfile.religion;
        }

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
     * Matches the language text exactly against the parsed names; the prompt or an unknown name
     * gives '0'. The name is recorded in submitted_lang_name.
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
     * Like getSelectedReligionId, for the community text. Any exception, e.g. from a missing
     * profile or community list, is printed and '0' is returned.
     */
    final String getSelectedCasteId() {

        String id = "0";
        try {
            String caste = textCaste.getText().toString().trim();

            if (!userProfile.can_change_community && !TextUtils.equals(caste, userProfile.community)) {
                caste = userProfile.community;
            }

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

    /**
     * The spinner text is turned into a code by getCodeForCountry before upload.
     */
    final String getSelectedCountry() {
        return spinnerCountry.getSelectedItem().toString();
    }

    /**
     * Empty while the spinner is disabled, i.e. outside India; uploadDataToServer then leaves out
     * the state part.
     */
    final String getSelectedState() {
        String state = "";

        if (spinnerState.isEnabled()) {
            state = spinnerState.getSelectedItem().toString();
        }


        return state;
    }

    /**
     * Same rule as getSelectedState, for the city spinner.
     */
    final String getSelectedCity() {
        String city = "";
        if (spinnerCity.isEnabled()) {
            city = spinnerCity.getSelectedItem().toString();
        }
        return city;
    }

    /**
     * Empty while disabled, which holds for countries other than India and before a city has been
     * selected.
     */
    final String getSelectedLocality() {
        String locality = "";
        if (textLocality.isEnabled()) {
            locality = textLocality.getText().toString().trim();
        }
        return locality;
    }

    /**
     * Shows or hides the 'Please wait...' indicator; the request methods here show it on start and
     * hide it in their reply and error paths.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }

    }

    private EditProfileActivity getParentActivity() {
        return ((EditProfileActivity) getActivity());
    }

    /**
     * With a non-empty cached list for the same religion and language ids, it opens the community
     * picker at once; otherwise it posts those ids and, on reply, caches the list and the ids. A
     * non-empty match, passed by populateData with the profile's community, is written into the
     * field instead of opening the picker.
     */
    public void fetchCasteData(final String match) {

        final String religionId = getSelectedReligionId();
        final String languageId = getSelectedLanguageId();
        if (cd != null && cd.communities.size() > 0 && TextUtils.equals(lastReligionId, religionId) && TextUtils.equals(lastLanguageId, languageId)) {
            getParentActivity().showSearchableListFragment(AddIndividualActivity.SLIC_PICK_CASTE, textCaste.getText().toString().trim(), Utils.convert(getCasteList()));
            castePopulated = true;
        } else {
            spinnerReligion.getSelectedItem().toString();
            String lang = textLanguage.getText().toString().trim();
            String currel = spinnerReligion.getSelectedItem().toString();

            // Both prompt texts and empty text block the request; the user gets a toast instead.
            if (!TextUtils.equals(lang, "-- Select Language --") && !TextUtils.equals(currel, "-- Select Religion --") && !TextUtils.isEmpty(lang) && !TextUtils.isEmpty(currel)) {
                showBusy(true);
                StringRequest req = new StringRequest(Request.Method.POST, URL_get_communities,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                cd = parseCasteJson(response);

                                // The ids captured when this request was built, not ones read now,
                                // mark which selection cd belongs to.
                                lastReligionId = religionId;
                                lastLanguageId = languageId;

                                showBusy(false);
                                if (match != null && !match.isEmpty()) {
                                    textCaste.setText(match);
                                } else {
                                    getParentActivity().showSearchableListFragment(AddIndividualActivity.SLIC_PICK_CASTE, textCaste.getText().toString().trim(), Utils.convert(getCasteList()));
                                }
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

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        // Ids are read again when Volley builds the body, which also rewrites the
                        // submitted names.
                        Map<String, String> params = new HashMap<>();
                        params.put("religion_id", getSelectedReligionId());
                        params.put("language_id", getSelectedLanguageId());
                        params.put("get", "communities");

                        return params;
                    }
                };
                // Only warns when offline; the request is queued either way.
                checkInternet();
                VanshApp.getInstance().addToRequestQueue(req, request_tag_caste, false);
            } else {
                showToast("Please select Language/Mother Tongue");
            }
        }
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    /**
     * Posts the member id; a parsed reply is stored in userProfile and handed to populateData,
     * which closes the busy indicator once the form is filled. A JSON or network error ends with a
     * toast and closes the indicator.
     */
    public void getUserProfile() {

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_user_profile,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        log("get_userprofile.php SUCCESS RESPONSE: " + response);

                        try {
                            JSONObject root = new JSONObject(response);
                            userProfile = JUserProfile.parseJsonObject(root);
                            populateData();
                        } catch (JSONException je) {
                            je.printStackTrace();
                            showToast("Error getting user profile data!");
                            showBusy(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("ERROR-RESPONSE: " + error.getMessage());
                showToast("Error getting user profile data!");
                showBusy(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String userid = getUserId();

                log(String.format("PARAMS: user_id=%s, get=profile", userid));

                params.put("user_id", userid);
                params.put("get", "profile");

                return params;
            }
        };
        checkInternet();
        VanshApp.getInstance().addToRequestQueue(req, request_tag_getprofile, false);
    }

    /**
     * Runs twice on first load: without address data it only starts fetchAddresses, whose reply
     * calls back here through onAddressLoaded. The second pass selects spinner items by exact
     * text, so a profile value absent from a list leaves that spinner unchanged. Selecting the
     * state reaches its listener, which fills the cities and reselects the profile's city and
     * locality. Any exception while filling shows an error dialog; the busy indicator is closed
     * either way.
     */
    final void populateData() {

        if (jad == null) {
            fetchAddresses();
        } else {
            try {

                populateSpinner(spinnerReligion, userProfile.religion);
                textLanguage.setText(userProfile.language);

                // Sets the community directly once a list is loaded; otherwise fetches the list
                // with the profile's community as the value to show.
                if (castePopulated) {
                    textCaste.setText(userProfile.community);
                } else {
                    fetchCasteData(userProfile.community);
                }
                populateSpinner(spinnerCountry, userProfile.country);
                populateSpinner(spinnerState, userProfile.state);
                populateSpinner(spinnerEduUnderGraduate, userProfile.graduation);
                populateSpinner(spinnerEduGraduate, userProfile.post_graduation);
                populateSpinner(spinnerEduHigher, userProfile.doctorate);
                populateSpinner(spinnerProfessionType, userProfile.profession_type);

                popEditText(editSurname, userProfile.surname);
                popEditText(editName, userProfile.firstname);
                popEditText(editEmail, userProfile.email);

                // Any value other than 'M' checks Female in the form, but gender keeps the raw
                // value, so validateInputs still rejects one that isn't M or F.
                gender = userProfile.gender;
                if (TextUtils.equals(userProfile.gender, "M")) {
                    rbMale.setChecked(true);
                } else {
                    rbFemale.setChecked(true);
                }

                // dob must be year, month and day separated by '-'; a missing part throws
                // NoSuchElementException and a non-number throws NumberFormatException, both
                // ending in the error dialog. Example: month '07' and day '15' give dobMonth 6, as
                // Calendar is zero-based, and the field shows '15/7/' followed by the year.
                StringTokenizer tokens = new StringTokenizer(userProfile.dob, "-");
                String syear = tokens.nextToken();
                String smonth = tokens.nextToken();
                String sdate = tokens.nextToken();

                int year = Integer.valueOf(syear);
                int month = Integer.valueOf(smonth);
                int date = Integer.valueOf(sdate);

                dobDay = date;
                dobMonth = month - 1;
                dobYear = year;

                // Age is a difference of years only: a birth year 30 below the current year shows
                // '(30 years)' even before the birthday.
                int curyear = Calendar.getInstance().get(Calendar.YEAR);

                editDOB.setText(date + "/" + month + "/" + year + " (" + (curyear - year) + " years)");

                popEditText(editExtra1, userProfile.designation);
                popEditText(editExtra2, userProfile.companyname);

                // A profile photo URL is loaded through the image loader and counts as a photo to
                // send; rotation and upload take its bitmap from the loaded drawable unless
                // addedPhoto is set.
                isPhotoAdded = !TextUtils.isEmpty(userProfile.profileimage);
                if (isPhotoAdded) {

                    imageView.setImageUrl(userProfile.profileimage, VanshApp.getInstance().getImageLoader());
                    btnRotate.setVisibility(View.VISIBLE);
                }

                // Religion and community stay locked when the profile can't change them; the id
                // lookups then send the profile's values.
                spinnerReligion.setEnabled(userProfile.can_change_community);
                textCaste.setEnabled(userProfile.can_change_community);


            } catch (Exception e) {
                e.printStackTrace();
                log("Exception occurred while populating data in EditProfileFragment: " + e.getMessage());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("Data error occurred!\n\nClear the app data (or) uninstall the app and reinstall to fix the issue.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            showBusy(false);
        }
    }

    /**
     * Selects the first item equal to data; no match or no adapter leaves the spinner as it is. A
     * changed selection reaches the spinner's OnItemSelectedListener.
     */
    void populateSpinner(Spinner spinner, String data) {

        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        if (adapter != null) {
            int len = adapter.getCount();
            for (int i = 0; i < len; i++) {
                if (TextUtils.equals(data, adapter.getItem(i))) {
                    spinner.setSelection(i, true);
                    break;
                }
            }
        }
    }

    void popEditText(EditText edit, String data) {
        edit.setText(data);
    }

    /**
     * Scales the picked bitmap through Utils.rescaleBitmapForDimension with 512 by 512 and shows
     * it. If scaling returns null, isPhotoAdded is false and no photo is sent, even if a profile
     * photo was showing.
     */
    public final void photoAdded(Bitmap picked) {

        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512, 512);
        isPhotoAdded = false;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            addedPhoto = bitmap;
            isPhotoAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the gender code sent with the form; validateInputs accepts only M or F, ignoring
     * case.
     */
    public final void genderSelected(String selection) {

        gender = selection;
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks fields top to bottom and stops at the first failure with a toast, returning false.
     * For profession types without extra fields it clears both extras, so uploadDataToServer
     * leaves out designation and companyname.
     */
    final boolean validateInputs() {

        String religion = spinnerReligion.getSelectedItem().toString().trim();
        if (religion.isEmpty() || religion.equalsIgnoreCase("-- Select Religion --")) {
            showToast("Please select a Religion!");
            return false;
        }

        String lang = textLanguage.getText().toString().trim();
        if (lang.isEmpty() || lang.equalsIgnoreCase("-- Select Language --")) {
            showToast("Please select Mother Tongue!");
            return false;
        }

        // Before any community list has loaded, the community counts as unset even if the field
        // shows the profile's text.
        String caste = "";
        if (castePopulated) {
            caste = textCaste.getText().toString().trim();
        }


        if (caste.isEmpty() || caste.equalsIgnoreCase("-- Select Community --")) {
            showToast("Please select a Community/Caste/Division");
            return false;
        }

        String selectedCountry = spinnerCountry.getSelectedItem().toString().trim();

        // State and city are required only for India, matching the spinners that country enables.
        if (selectedCountry.equalsIgnoreCase("india")) {
            String state = spinnerState.getSelectedItem().toString().trim();
            if (state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
                showToast("Please select a state!");
                return false;
            }

            String city = spinnerCity.getSelectedItem().toString().trim();
            if (city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) || city.equalsIgnoreCase(NOCITY_PROMPT)) {
                showToast("Please select a city!");
                return false;
            }
        }


        String surname = editSurname.getText().toString().trim();
        if (surname.isEmpty()) {
            showToast("Please enter Surname!");
            return false;
        }

        String name = editName.getText().toString().trim();
        if (name.isEmpty()) {
            showToast("Please enter Your First Name!");
            return false;
        }
        if (gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
            showToast("Please select your Gender");
            return false;
        }

        String email = editEmail.getText().toString().trim();
        // Only checks for an '@'.
        if (email.isEmpty() || !email.contains("@")) {
            showToast("Please enter a valid Email!");
            return false;
        }

        // INVALID_POSITION appears only when a spinner has no selection, e.g. with an empty
        // adapter; any selected item passes whatever its text.
        int itemPos = spinnerEduUnderGraduate.getSelectedItemPosition();
        if (itemPos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Under Graduation!");
            return false;
        }
        itemPos = spinnerEduGraduate.getSelectedItemPosition();
        if (itemPos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Graduation!");
            return false;
        }
        itemPos = spinnerEduHigher.getSelectedItemPosition();
        if (itemPos == AdapterView.INVALID_POSITION) {
            showToast("Please select an item from Higher Education!");
            return false;
        }

        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            showToast("Please select Profession Type!");
            return false;
        }

        // These six types need both extras, e.g. 'Own Business' asks for the business name and
        // products offered; the toast names the label of the missing one.
        if (TextUtils.equals(pt, "Government Job") ||
                TextUtils.equals(pt, "Private Job") ||
                TextUtils.equals(pt, "Student") ||
                TextUtils.equals(pt, "Own Business") ||
                TextUtils.equals(pt, "Retired from Govt. Job") ||
                TextUtils.equals(pt, "Retired from Private Job")
        ) {
            String extra1 = editExtra1.getText().toString().trim();
            String extra2 = editExtra2.getText().toString().trim();


            if (extra1.isEmpty() || extra1.length() < 1) {
                showToast("Please Enter " + getLabelForExtra1(pt) + "!");
                return false;
            }
            if (extra2.isEmpty() || extra2.length() < 1) {
                showToast("Please Enter " + getLabelForExtra2(pt) + "!");
                return false;
            }
        } else {
            editExtra1.setText("");
            editExtra2.setText("");
        }

        return true;
    }

    /**
     * Validation comes first; offline, the warning dialog shows and nothing is sent. A changed
     * religion or community first shows the limit dialog, whose OK starts the upload.
     */
    public final void submitForm() {

        if (validateInputs()) {
            checkInternet();

            if (Utils.isInternetConnected(getActivity())) {

                if (isReligionOrCasteChanged()) {
                    showMaxChangeDialog(new Runnable() {

                        @Override
                        public void run() {
                            new UploadAsyncTask().execute("");
                        }
                    });
                } else {
                    new UploadAsyncTask().execute("");
                }
            }
        }
    }

    /**
     * Runs uploadDataToServer on a worker thread with the busy indicator shown, then hands its
     * reply, or 'error', to postDataSubmission on the UI thread.
     */
    private class UploadAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = uploadDataToServer(params[0], URL_update_profile);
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
            postDataSubmission(result);
        }
    }

    /**
     * The submitted names and ids were recorded by uploadDataToServer on the worker thread before
     * this runs; refreshUserInfo then runs whatever the response was.
     */
    public void postDataSubmission(String response) {

        //Update submitted search filters... to make up for the changed values
        CSearchFilter sf = new CSearchFilter(getActivity());
        sf.loadFilters();
        Map<String, String> filters = new HashMap<>();
        filters.put("key_search_religion_name", submitted_religion_name);
        filters.put("key_search_language_name", submitted_lang_name);
        filters.put("key_search_caste_name", submitted_caste_name);
        filters.put("key_search_rel_id", submitted_religion_id);
        filters.put("key_search_lang_id", submitted_lang_id);
        filters.put("key_sarch_caste_id", submitted_caste_id);

        // Only a saved profile changes the search filters.
        if (TextUtils.equals(response, "success"))
            sf.updateFilters(filters);


        refreshUserInfo(response);
    }

    /**
     * Compares the form's religion and community text with the loaded profile, so userProfile must
     * be set.
     */
    final boolean isReligionOrCasteChanged() {
        String religion = spinnerReligion.getSelectedItem().toString();
        String caste = textCaste.getText().toString().trim();

        return !TextUtils.equals(religion, userProfile.religion) || !TextUtils.equals(caste, userProfile.community);
    }

    /**
     * Non-cancelable with only an OK button, so it informs rather than asks: OK runs onOk, here
     * the upload, on the UI thread.
     */
    final void showMaxChangeDialog(final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Warning!");
        builder.setMessage("You can update Religion/Caste/Community upto three times only.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().runOnUiThread(onOk);
            }
        });
        AlertDialog adlg = builder.create();
        adlg.show();
    }

    /**
     * Builds a multipart/form-data body by hand and returns the server's reply text, or 'error' if
     * anything throws. It reads the form views and the id lookups, which also record the submitted
     * names and ids for postDataSubmission.
     */
    public String uploadDataToServer(String filename, String targetUrl) {

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Every part is followed by a boundary line, so the one written before the first part
        // opens it and each field writes only its headers, a blank line and its value.
        String boundary = "*****";

        String response;

        try {
            URL url = new URL(VanshApp.getInstance().rewriteUrl(targetUrl));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Stream the request body in chunks instead of buffering it all in memory.
            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            log("URL: " + targetUrl);

            String surname = editSurname.getText().toString();
            log("surname=" + surname);
            // Free-text values are written as UTF-8 bytes with their byte count; writeBytes keeps
            // only the low byte of each char, and here carries values such as ids, codes, gender
            // and the date.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"surname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + surname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((surname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String firstname = editName.getText().toString();
            log("firstname=" + firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            log("gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String email = editEmail.getText().toString().trim();
            log("email=" + email);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + email.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((email + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // dobMonth is zero-based, hence the +1: dobMonth 6 and dobDay 5 end the text in
            // '-07-05'.
            String dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", dobYear, dobMonth + 1, dobDay);
            log("dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String religion_id = getSelectedReligionId();

            submitted_religion_id = religion_id;

            log("religion_id=" + religion_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"religion_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + religion_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(religion_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String language_id = getSelectedLanguageId();

            submitted_lang_id = language_id;

            log("language_id=" + language_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"language_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + language_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(language_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String community_id = getSelectedCasteId();

            submitted_caste_id = community_id;

            log("community_id=" + community_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"community_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + community_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(community_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // The country goes to the server as a code, not a name.
            String countrycode = getCodeForCountry(getSelectedCountry());
            log("countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // State, city and locality parts are left out when empty, i.e. when their views are
            // disabled.
            String state = getSelectedState();
            log("state=" + state);
            if (!TextUtils.isEmpty(state)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((state + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String city = getSelectedCity();
            log("city=" + city);
            if (!TextUtils.isEmpty(city)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((city + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String locality = getSelectedLocality();
            log("locality=" + locality);
            if (!TextUtils.isEmpty(locality)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"locality\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + locality.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((locality + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Education and profession parts carry the selected item's text.
            String graduation = spinnerEduUnderGraduate.getSelectedItem().toString();
            log("graduation=" + graduation);

            if (!TextUtils.isEmpty(graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"graduation\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String post_graduation = spinnerEduGraduate.getSelectedItem().toString();
            log("post_graduation=" + post_graduation);

            if (!TextUtils.isEmpty(post_graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"post_graduation\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(post_graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String doctorate = spinnerEduHigher.getSelectedItem().toString();
            log("doctorate=" + doctorate);

            if (!TextUtils.isEmpty(doctorate)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"doctorate\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(doctorate + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String pt = spinnerProfessionType.getSelectedItem().toString();
            log("profession_type=" + pt);

            if (!TextUtils.isEmpty(pt)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + pt.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(pt + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String extra1 = editExtra1.getText().toString().trim();
            if (!TextUtils.isEmpty(extra1)) {
                log("designation=" + extra1);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra1.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra1 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String extra2 = editExtra2.getText().toString().trim();
            if (!TextUtils.isEmpty(extra2)) {
                log("companyname=" + extra2);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra2.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra2 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The password part is sent only while the password section is visible and something
            // was typed.
            String password = editPassword.getText().toString().trim();

            if (!TextUtils.isEmpty(password) && layoutPassword.getVisibility() == View.VISIBLE) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"password\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((password + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            String user_id = getUserId();
            log("user_id=" + user_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + user_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(user_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Every upload carries the device id from Utils.getUniquePsuedoID.
            final String DEVICE_ID = Utils.getUniquePsuedoID();

            log("actual_device_id=" + DEVICE_ID);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"actual_device_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + DEVICE_ID.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(DEVICE_ID + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // A photo is sent only when isPhotoAdded; the picked or rotated bitmap wins over the
            // drawable loaded from the profile URL, which must then be a BitmapDrawable.
            Bitmap bitmap = null;
            if (isPhotoAdded) {
                Drawable d = imageView.getDrawable();

                BitmapDrawable bd = (BitmapDrawable) d;
                bitmap = addedPhoto != null ? addedPhoto : bd.getBitmap();
            }

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 70, then Base64 with DEFAULT flags, which insert line breaks;
                // Content-Length counts the encoded characters.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The body is closed before the response is asked for: after it the request stream is closed already.
            outputStream.close();
            // getResponseCode waits for the server's reply; the status message is only logged, and
            // success is judged from the body text.
            connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            log("SERVER RESPONSE MSG: " + serverResponseMessage);

            // The body is read one byte at a time, each byte taken as one char.
            InputStream is = connection.getInputStream();

            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();

            int ch;
            StringBuffer b = new StringBuffer();

            int RESPONSE_TIMEOUT = (30 * 1000);

            while ((ch = is.read()) != -1) {
                cal.getTime().getTime();
                long msDiff = cal.getTime().getTime() - start_time;
                if (msDiff > RESPONSE_TIMEOUT) {
                    break;
                }
                b.append((char) ch);
            }

            String responseString = b.toString();
            log("responseString: " + responseString);

            // postDataSubmission treats exactly 'success' as a saved profile.
            response = responseString;

        } catch (Exception e) {
            response = "error";
            e.printStackTrace();

        }

        return response;
    }

    /**
     * A null parse result stops here, leaving the state and city spinners without these adapters.
     * With a profile already loaded, populateData runs its second pass to fill the form.
     */
    final void onAddressLoaded(String json) {
        jad = JAddresses.parseJson(json);
        if (jad != null) {
            initStateCityAdapters();
            if (userProfile != null) {
                populateData();
            }
        }
    }

    /**
     * Installs the state list and an empty city adapter with their listeners; populateCitySpinner
     * refills that city adapter, so it must run after this.
     */
    final void initStateCityAdapters() {
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getStatesList());
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerState.setAdapter(stateAdapter);

        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View selectedView, int pos, long id) {

                // The cities of the state the user selected (populateData selects the profile's state first).
                String selState = spinnerState.getSelectedItem().toString();
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The city adapter starts empty; cities arrive when a state is selected.
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(cityAdapter);

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View selectedView, int pos, long id) {

                // Once a profile is loaded, its state and city are passed instead of the spinner
                // values.
                String selState;
                String selCity;
                if (userProfile == null) {
                    selState = spinnerState.getSelectedItem().toString();
                    selCity = spinnerCity.getSelectedItem().toString();
                } else {
                    selState = userProfile.state;
                    selCity = userProfile.city;
                }
                populateLocalitySpinner(selState, selCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Locality stays disabled until a city selection enables it.
        invalidateLocalitiesSpinner();
    }

    /**
     * Reuses non-empty address data without a request; offline it only warns. The reply goes to
     * onAddressLoaded, which continues the form fill.
     */
    final void fetchAddresses() {
        if (jad != null && jad.states.size() > 0) {
            initStateCityAdapters();
        } else if (!Utils.isInternetConnected(getActivity())) {
            checkInternet();
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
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

            VanshApp.getInstance().addToRequestQueue(req, request_tag_addresses, false);
        }
    }

    /**
     * Asks the server for fresh user info after a save and passes the save's own response to the
     * activity's dataSubmitted. Offline or on a request error, dataSubmitted isn't called and the
     * user sees a warning dialog or toast.
     */
    final void refreshUserInfo(final String updateResponse) {
        if (!Utils.isInternetConnected(getActivity())) {
            checkInternet();
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read here, into a final local, so getParams can send the stored token; an unset token is
        // sent as an empty string.
        final String token = sharedPreferences.getString("gcm_token", "");
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_userinfo,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // Marks the token as not yet sent and hands the reply to
                        // JUserInfo.parseJson before the activity is told.
                        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                        JUserInfo.parseJson(response);
                        getParentActivity().dataSubmitted(updateResponse);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                showToast("Error communicating with server!\nPlease check your internet and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("user_id", getUserId());
                params.put("token_id", token);
                params.put("actual_device_id", Utils.getUniquePsuedoID());
                params.put("version_no", "1.8.5");
                params.put("android_version", Build.VERSION.RELEASE);
                // getdata is sent as the text 'true'.
                params.put("getdata", true + "");

                Utils.dumpParams(URL_get_userinfo, params);

                return params;
            }
        };
        VanshApp.getInstance().addToRequestQueue(req, request_tag_getuserinfo, false);
    }

    /**
     * Public setters that write a picked value into its field; nothing checks the value against
     * the lists.
     */
    public void onCasteSelected(String caste) {
        textCaste.setText(caste);
    }


    public void onLocalitySelected(String locality) {
        textLocality.setText(locality);
    }

    public void onLanguageSelected(String language) {
        textLanguage.setText(language);
    }
}
