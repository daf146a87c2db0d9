/*
 * Collects a matrimony profile on one form, checks it, and posts it to a server as a hand-built
 * multipart request from a background task. The country list is read from a bundled JSON resource,
 * and choosing India fetches a state and city list over a shared Volley queue that cascades into
 * the state and city spinners. Other countries disable both of those spinners. The host activity
 * supplies the pickers and owner record through casts, and the server reply picks between the
 * success hook and an error dialog.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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
 * Order of use matters: views exist only after onCreateView, the owner and country data are set in
 * onActivityCreated, and submitForm must come after both because the upload task reads views,
 * fields and mOrgItem.
 */
public class MyOrgMatSignupFragment extends Fragment {

    /**
     * Log tag shared by every Log call here, including the per-field debug lines written during
     * upload.
     */
    private final static String TAG = "MyOrgMatSignupFragment";

    /**
     * validateInputs compares the spinners against these three prompts written out again as
     * literals, so a change to one here must be repeated there or the prompt would pass as a real
     * choice.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

    /**
     * Unlike the submit URL, which uploadDataToServer passes through VanshApp.rewriteUrl first,
     * this address URL is handed to Volley as written.
     */
    private static final String URL_get_addresses = "https://server.example/heads/get_addressjson.php";
    private static final String URL_submit_individual = "https://server.example/heads/save_matrimony_userinfo.php";

    //RequestQueue
    private static final String request_tag = "mat_signup_request_tag";
    /**
     * onStop cancels both tags on the shared queue; only requests tagged with one of them are
     * touched, so other users of the application-wide queue keep their requests.
     */
    private static final String request_tag_addresses = "addresses_request_tag";
    /**
     * Stays null until setupRequestQueue runs, which fetchAddresses does lazily on its first
     * network fetch; onStop checks for null because the user may leave before any fetch.
     */
    RequestQueue requestQ;

    /**
     * Set by readOwner in onActivityCreated; getOwnerId dereferences it, so an upload before that
     * point would fail on null.
     */
    JOrgItem mOrgItem;
    /**
     * Empty until the currency spinner reports a selection; then "INR" for the first entry,
     * otherwise the last three characters of the chosen item's text.
     */
    private String mCurrencyCode = "";
    /**
     * Starts as "M" in onCreate and is replaced only through genderSelected; validateInputs
     * accepts just "M" or "F" in either case.
     */
    private String gender = "";

    EditText editFirstname;
    EditText editLastname;
    EditText editDOB;
    EditText editTOB;
    EditText editBirthPlace;
    EditText editMobileNo;
    /**
     * Sent as the designation, while editExtra2 is sent as the company name; their labels are
     * looked up but not given text in this class.
     */
    EditText editExtra1;
    EditText editExtra2;
    TextView labelExtra1;
    TextView labelExtra2;

    /**
     * Limited to 35..150 in onCreateView; the value is sent as plain decimal text by
     * getPersonWeight.
     */
    NumberPicker npWeight;

    Spinner spinnerEducation;
    Spinner spinnerAnnualIncome;
    Spinner spinnerProfessionType;
    Spinner spinnerBodyType;
    Spinner spinnerCountry;
    /**
     * The state spinner gets an adapter only once address data is parsed in initStateCityAdapters,
     * so until then its selected item is null.
     */
    Spinner spinnerState;
    /**
     * Enabled only by a state pick in populateCitySpinner or by choosing India; when disabled
     * getSelectedCity sends an empty string.
     */
    Spinner spinnerCity;
    Spinner spinnerHeight;
    Spinner spinnerComplexion;
    Spinner spinnerCurrency;
    Spinner spinnerMaritalStatus;

    /**
     * Parsed server address data; null until onAddressLoaded succeeds, and fetchAddresses reuses
     * it instead of asking again once it holds at least one state.
     */
    JAddresses jad = null;
    /**
     * Stays null if the raw resource cannot be read or is empty; onActivityCreated then
     * dereferences it while building the country adapter.
     */
    JCountriesData countries = null;

    /**
     * Shows the unit of the income choices, switched by the currency listener between the Lakhs
     * text for the first currency and the Thousands text for all others.
     */
    TextView labelIncomeDesc;

    ImageView imageView;
    ImageButton btnRotate;
    /**
     * True only after photoAdded received a usable rescaled bitmap; it gates rotation and whether
     * a photo part is added to the upload.
     */
    private boolean picAdded = false;

    // date and time of birth
    public int dobYear;
    /**
     * Zero-based like Calendar.MONTH (January is 0); getBirthDate adds one before formatting.
     */
    public int dobMonth;
    public int dobDay;
    public int tobHour;
    public int tobMinute;

    /**
     * Android rebuilds fragments through a public no-argument constructor, so state has to come
     * from lifecycle methods rather than constructor arguments.
     */
    public MyOrgMatSignupFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Seeds the birth date and time with the current moment so the getters always have
        // numbers; until a picker changes them getAge yields "0".
        super.onCreate(savedInstanceState);

        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);

        tobHour = c.get(Calendar.HOUR_OF_DAY);
        tobMinute = c.get(Calendar.MINUTE);

        // Gives validateInputs a valid gender even when the user never makes a choice.
        gender = "M";   //default gender
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_myorg_mat_signup, container, false);

        editFirstname = (EditText) rootView.findViewById(R.id.editFirstname);
        editLastname = (EditText) rootView.findViewById(R.id.editLastname);
        editDOB = (EditText) rootView.findViewById(R.id.editDOB);
        // The text field and the calendar button both open the same host picker, so either can be
        // tapped; the same pairing is used for the time of birth below.
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        editBirthPlace = (EditText) rootView.findViewById(R.id.editBirthPlace);
        editTOB = (EditText) rootView.findViewById(R.id.editTOB);
        editTOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        ImageButton ibTime = (ImageButton) rootView.findViewById(R.id.btnTime);
        ibTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        editMobileNo = (EditText) rootView.findViewById(R.id.editMobileNo);

        spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_country);
        spinnerState = (Spinner) rootView.findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) rootView.findViewById(R.id.spinner_city);

        spinnerProfessionType = (Spinner) rootView.findViewById(R.id.spinner_profession_type);
        spinnerMaritalStatus = (Spinner) rootView.findViewById(R.id.spinner_marital_status);


        spinnerEducation = (Spinner) rootView.findViewById(R.id.spinner_education);


        labelIncomeDesc = (TextView) rootView.findViewById(R.id.label_income_desc);
        spinnerCurrency = (Spinner) rootView.findViewById(R.id.spinner_currency);
        spinnerAnnualIncome = (Spinner) rootView.findViewById(R.id.spinner_annual_income);

        spinnerHeight = (Spinner) rootView.findViewById(R.id.spinner_height);
        spinnerComplexion = (Spinner) rootView.findViewById(R.id.spinner_complexion);
        spinnerBodyType = (Spinner) rootView.findViewById(R.id.spinner_body_type);

        npWeight = (NumberPicker) rootView.findViewById(R.id.numberPickerWeight);
        // Minimum must be set before maximum here so the picker never holds a range where min
        // exceeds max.
        npWeight.setMinValue(35);
        npWeight.setMaxValue(150);

        editExtra1 = (EditText) rootView.findViewById(R.id.edit_extra_1);
        editExtra2 = (EditText) rootView.findViewById(R.id.edit_extra_2);
        labelExtra1 = (TextView) rootView.findViewById(R.id.label_extra_1);
        labelExtra2 = (TextView) rootView.findViewById(R.id.label_extra_2);

        imageView = (ImageView) rootView.findViewById(R.id.imageview1);
        btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate);


        // Rotation works on whatever bitmap the image view currently shows, so repeated taps add
        // up in 90 degree steps.
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // Hidden until photoAdded shows it, since there is nothing to rotate before a photo is
        // set.
        btnRotate.setVisibility(View.GONE);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Work here needs the host activity, so it runs after onCreateView has created the views.
        super.onActivityCreated(savedInstanceState);

        // Must come first: getOwnerId, used during upload, reads mOrgItem set here.
        readOwner();

        // Country data survives view re-creation in the same instance, so the resource is parsed
        // once per fragment object.
        if(countries == null) {
            loadCountries();
        }

        spinnerCurrency.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first currency entry is treated as Indian rupees regardless of its text, so
                // the code is fixed to "INR".
                if(position == 0) { // Indian Rs
                    labelIncomeDesc.setText("(in Lakhs per annum)");
                    mCurrencyCode="INR";
                }
                else {  //other foreign currencies
                    labelIncomeDesc.setText("(in Thousands per annum)");
                    String str = spinnerCurrency.getSelectedItem().toString();
                    // Every entry after the first must end in a three-letter code and be at least
                    // three characters long, or substring throws; text ending in "USD" yields
                    // "USD".
                    str = str.substring(str.length()-3);
                    mCurrencyCode = str;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Needs countries to be non-null here; the adapter shows the names in the order
        // JCountriesData returns them.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countries.getCountryNames());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(countryAdapter);
        // Preselects by looking the index up by name, so the list's order can change without
        // breaking the default.
        spinnerCountry.setSelection(countries.getIndexForCountry("India"));
        spinnerCountry.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matched by name, ignoring case, so the list must contain an entry spelled
                // "India" for the state and city step to appear.
                boolean bIndia = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("india");
                if(bIndia) {
                    // fetchAddresses either reuses already parsed data or starts a network
                    // request, showing the busy indicator until it returns.
                    fetchAddresses();
                }
                else {
                    invalidateLocalitiesSpinner();
                }
                // Disabling matters beyond looks: getSelectedState and getSelectedCity return an
                // empty string for disabled spinners, so non-India profiles send blank state and
                // city.
                spinnerState.setEnabled(bIndia);
                spinnerCity.setEnabled(bIndia);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The city list is filled per state, so it starts disabled until populateCitySpinner
        // enables it after a state pick.
        spinnerCity.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment resets the currency to the first
        // entry and the listener sets the code back to "INR".
        spinnerCurrency.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Warns on every resume; the dialog only informs and does not stop anything else from
        // running.
        checkInternet();
    }

    @Override
    public void onStop() {
        // Cancelled Volley requests do not deliver their listeners, so the address callbacks
        // cannot touch the views after the fragment stops.
        if(requestQ != null) {
            requestQ.cancelAll(request_tag);
            requestQ.cancelAll(request_tag_addresses);
        }
        super.onStop();
    }


    final void onClickRotate() {
        // Without a photo the image view may hold a drawable that is not a BitmapDrawable, so the
        // cast below is only attempted after photoAdded set the flag.
        if(picAdded) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = drawable.getBitmap();

            Matrix matrix = new Matrix();
            // Positive degrees turn clockwise; four taps bring the photo back to its first
            // orientation.
            matrix.postRotate(90f);

            Bitmap rotatedBitmap = null;
            try {
                // Builds a new bitmap with width and height swapped; the true flag filters the
                // pixels while rotating. The view is updated only when this succeeds, so an
                // exception leaves the old image shown.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            catch(Exception e) {
                Log.e(TAG, "Error while rotating bitmap: " + e.getMessage());
            }

            if(rotatedBitmap != null)
                imageView.setImageBitmap(rotatedBitmap);
        }
    }

    final void checkInternet() {
        // The dialog cannot be cancelled by tapping outside and has a single Ok button that only
        // dismisses it; callers still need their own connectivity check to decide whether to
        // proceed.
        if (!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder .setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    protected void showDatePicker() {
        ((MyOrgMatSignupActivity)getActivity()).showDatePicker();
    }

    protected void showTimePicker() {
        ((MyOrgMatSignupActivity)getActivity()).showTimePicker();
    }

    /**
     * The owner of the new profile: here the host's organisation. MatSignupFragment, the member's
     * own form, overrides these hooks and the success step below.
     */
    protected void readOwner() {
        mOrgItem = ((MyOrgMatSignupActivity)getActivity()).getOrgItem();
    }

    /**
     * Together with getOwnerId this forms one multipart part, named by this field and holding the
     * owner's id as text.
     */
    protected String getOwnerField() {
        return "organisation_id";
    }

    protected String getOwnerId() {
        // Sends the organisation id as decimal text, so mOrgItem must already be set by readOwner.
        return String.valueOf(mOrgItem.organisation_id);
    }

    /**
     * result is the server text split at commas, result[0] being "success".
     */
    protected void onProfileSaved(String[] result) {
        // Closing the host activity ends the form after the success toast has been shown.
        getActivity().finish();
    }




    final void loadCountries() {
        InputStream is = null;
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed in the finally block so it is released whether or not the read
            // succeeded.
            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Parses only non-empty text; a new JCountriesData replaces any previous one.
        if(!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    /**
     * Loads the country data lazily, and returns the fixed fallback code only when the resource
     * still could not be read.
     */
    final String getCodeForCountry(String name) {
        if(countries == null) {
            loadCountries();
        }
        if(countries != null) {
            return countries.getCodeForCountry(name);
        }
        else
            return "263";
    }








    final String getGothram() {
        String val = "";
        // Looked up in the activity's view tree rather than this fragment's root; if the view is
        // absent the field is sent as an empty string, and the same pattern applies to the other
        // optional text fields.
        EditText et = (EditText) getActivity().findViewById(R.id.editGothram);
        if(et != null)
            val = et.getText().toString().trim();
        return val;
    }

    final String getAge() {
        // Subtracts years only, ignoring month and day: a birth year two years back gives "2" even
        // if the birthday has not come yet this year.
        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        int age = curyear - dobYear;
        return String.valueOf(age);
    }

    final String getEducation() {
        return spinnerEducation.getSelectedItem().toString();
    }

    final String getBirthPlace() {
        return editBirthPlace.getText().toString().trim();
    }

    final String getBirthDate() {
        // Numbers are not zero-padded: a birth on the 5th of March (dobMonth 2) ends in "-3-5".
        return String.format(Locale.getDefault(), "%d-%d-%d", dobYear, dobMonth+1, dobDay);
    }

    final String getBirthTime() {
        // Also unpadded: hour 9 and minute 5 give "9:5", in 24-hour form because the seed came
        // from HOUR_OF_DAY.
        return String.valueOf(tobHour) + ":" + String.valueOf(tobMinute);
    }

    final String getMobileNo() {
        return editMobileNo.getText().toString().trim();
    }

    final String getIncomeCurrency() {
        // May still be empty if the currency spinner never reported a selection.
        return mCurrencyCode;
    }

    final String getCompanyName() {
        return editExtra2.getText().toString().trim();
    }

    final String getDesignation() {
        return editExtra1.getText().toString().trim();
    }

    final String getProfessionType() {
        return spinnerProfessionType.getSelectedItem().toString();
    }

    final String getBodyType() {
        return spinnerBodyType.getSelectedItem().toString();
    }

    final String getSettleAbroad() {
        // Sent as the text "true" or "false"; a missing switch counts as not checked.
        String val = "false";
        Switch sw = (Switch) getActivity().findViewById(R.id.switchSettleAbroad);
        if (sw != null) {
            if (sw.isChecked())
                val = "true";
            else
                val = "false";
        }
        return val;
    }

    final String getComplexion() {
        return spinnerComplexion.getSelectedItem().toString();
    }

    final String getPersonWeight() {
        // The picker holds only whole numbers in 35..150, so the text is one to three digits.
        return String.valueOf(npWeight.getValue());
    }

    final String getPersonHeight() {
        return spinnerHeight.getSelectedItem().toString();
    }

    final String getAnnualIncome() {
        return spinnerAnnualIncome.getSelectedItem().toString();
    }

    final String getMaritalStatus() {
        return spinnerMaritalStatus.getSelectedItem().toString();
    }

    final String getKujaDosham() {
        // Same true or false text as getSettleAbroad, falling back to "false" when the switch is
        // absent.
        String val = "false";
        Switch sw = (Switch) getActivity().findViewById(R.id.switchKujaDosham);
        if (sw != null) {
            if (sw.isChecked())
                val = "true";
            else
                val = "false";
        }
        return val;
    }

    final String getZodiacSign() {
        String val = "";
        EditText et = (EditText) getActivity().findViewById(R.id.editZodiacSign);
        if(et != null)
            val = et.getText().toString().trim();
        return val;
    }

    final String getRaasi() {
        String val = "";
        EditText et = (EditText) getActivity().findViewById(R.id.editRaasi);
        if(et != null)
            val = et.getText().toString().trim();
        return val;
    }

    final String getStar() {
        String val = "";
        EditText et = (EditText) getActivity().findViewById(R.id.editStar);
        if(et != null)
            val = et.getText().toString().trim();
        return val;
    }

    final String getSubCaste() {
        String val = "";
        EditText et = (EditText) getActivity().findViewById(R.id.editSubCaste);
        if(et != null)
            val = et.getText().toString().trim();
        return val;
    }




    /**
     * Requires jad to be set; the prompt is always entry 0, so the state at list position n is
     * jad.states entry n-1.
     */
    private List<String> getStatesList() {
        List<String> lstStates = new ArrayList<>();
        lstStates.add(SELECT_PROMPT_STATE);

        for(JState jst : jad.states) {
            lstStates.add(jst.state_name);
        }

        return lstStates;
    }

    private List<String> getCityList(String selected_state) {
        List<String> lstCities = new ArrayList<>();

        // A real state gets a city prompt followed by its cities; the state prompt instead gives a
        // one-entry list holding NOCITY_PROMPT, which validateInputs rejects.
        if(!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            for (int i = 0; i < jad.states.size(); i++) {
                JState st = jad.states.get(i);
                // Only the first state whose name matches, ignoring case, is used; a name with no
                // match leaves the list empty.
                if (st.state_name.equalsIgnoreCase(selected_state)) {

                    lstCities.add(SELECT_PROMPT_CITY);

                    for (JCity cty : st.cities)
                        lstCities.add(cty.city_name);
                    break;
                }
            }

        }
        else {
            lstCities.add(NOCITY_PROMPT);
        }


        return lstCities;
    }

    private void populateCitySpinner(String selected_state) {
        // Enabled even when the state prompt is chosen, so the city spinner then shows the
        // NOCITY_PROMPT entry.
        spinnerCity.setEnabled(true);

        invalidateLocalitiesSpinner();


        // Reuses the adapter created in initStateCityAdapters, so this must run only after that
        // method has installed it; clearing and refilling keeps the same adapter object.
        ArrayAdapter<String> cityAdapter = (ArrayAdapter) spinnerCity.getAdapter();
        cityAdapter.clear();
        cityAdapter.addAll(getCityList(selected_state));
        cityAdapter.notifyDataSetChanged();
        // Resets to the prompt entry so a city from the previous state is never left selected.
        spinnerCity.setSelection(0);
    }


    private void invalidateLocalitiesSpinner() {
    }


    final String getSelectedCountry() {
        // Gives the country's display name; getSelectedCountryCode turns it into the code sent to
        // the server.
        return spinnerCountry.getSelectedItem().toString();
    }
    final String getSelectedState() {
        String val = "";
        // Empty when the spinner is disabled, which is the case for every country other than
        // India.
        if(spinnerState.isEnabled())
            val = spinnerState.getSelectedItem().toString();
        return val;
    }
    final String getSelectedCity() {
        String val = "";
        if(spinnerCity.isEnabled())
            val = spinnerCity.getSelectedItem().toString();
        return val;
    }
    final String getSelectedCountryCode() {
        String countryName = getSelectedCountry();
        // Unlike getCodeForCountry this does not reload, so it relies on countries having been
        // parsed in onActivityCreated.
        return countries.getCodeForCountry(countryName);
    }



    public final void genderSelected(String gender) {
        // Any text is stored as given; it is checked only later, when validateInputs runs.
        this.gender = gender;
    }


    final void setupRequestQueue() {
        final Context mContext = getActivity().getApplicationContext();
        // Uses the application-wide queue from VanshApp, so requests outlive this fragment unless
        // cancelled by tag in onStop.
        requestQ = VanshApp.getInstance().getRequestQueue();
    }




    final void showBusy(boolean bShow) {
        // The busy indicator is owned by Progressor, so each show needs a matching dismiss, done
        // here by passing false.
        if(bShow)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }



    final boolean validateInputs() {

        // Checks run in a fixed order and stop at the first failure, so the user sees one toast at
        // a time, for the earliest missing item.
        boolean valid = true;
        String val;

        val = editFirstname.getText().toString().trim();
        if (val == null || val.isEmpty()) {
            showToast("Please enter Your First Name!");
            return false;
        }

        val = editLastname.getText().toString().trim();
        if (val == null || val.isEmpty()) {
            showToast("Please enter Your Last Name!");
            return false;
        }

        val = editDOB.getText().toString().trim();
        // The date text is filled by the host's picker, so an empty field means no date was
        // chosen, even though dobYear already has a default.
        if (val == null || val.isEmpty() || val.length() < 1) {
            showToast("Please select Date of Birth");
            return false;
        }

        if (gender.isEmpty() || !(gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("F"))) {
            showToast("Please select your Gender");
            return false;
        }

        // State and city are required only for India, matching the country listener that disables
        // both spinners for every other country.
        if(spinnerCountry.getSelectedItem().toString().trim().equalsIgnoreCase("india")) {  //validate country specific details
            String strval;
            // A null item occurs while address data has not loaded and the state spinner has no
            // adapter; it counts as empty and is rejected.
            strval = spinnerState.getSelectedItem() == null ? "" : spinnerState.getSelectedItem().toString().trim();
            if (strval == null || strval.isEmpty() || strval.equalsIgnoreCase("-- Select State --")) {
                showToast("Please select a state!");
                return false;
            }
            strval = spinnerCity.getSelectedItem().toString().trim();
            // Both the city prompt and NOCITY_PROMPT are rejected, so a real city under a real
            // state is needed.
            if (strval == null || strval.isEmpty() || strval.equalsIgnoreCase("-- Select City --") || strval.equalsIgnoreCase("STATE NOT SELECTED!")) {
                showToast("Please select a city!");
                return false;
            }
        }

        // Rejects only an item whose text equals "-- Select --" exactly, case and spacing
        // included.
        if(TextUtils.equals(spinnerProfessionType.getSelectedItem().toString(), "-- Select --")) {
            showToast("Please select Profession Type!");
            return false;
        }

        val = spinnerAnnualIncome.getSelectedItem().toString().trim();
        // Entries whose whole text is "INR" or "USD:" are rejected along with empty text, so they
        // cannot be submitted as an income.
        if (val == null || val.isEmpty() || val.length() < 1 || TextUtils.equals(val, "INR") || TextUtils.equals(val, "USD:")) {
            showToast("Please select Annual Income");
            return false;
        }




        // Reached only when every check passed; valid is never changed on the way.
        return valid;

    }



    public final void photoAdded(Bitmap bmp) {
        // The photo is reduced through Utils to fit 512 by 512 before it is shown, so both
        // rotation and upload work on the smaller bitmap.
        Bitmap resizedbitmap = Utils.rescaleBitmapForDimension(bmp, 512, 512);

        // Cleared first so a failed rescale also disables rotation and keeps the photo out of the
        // upload.
        picAdded = false;
        if(resizedbitmap != null) {
            imageView.setImageBitmap(resizedbitmap);
            picAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }
    }

    final void onDataSubmitted(String result) {
        String[] arr;
        // The reply "success,42" splits into "success" and "42"; an empty reply, as
        // uploadDataToServer returns after any exception, gives an empty array and falls to the
        // error dialog.
        arr = TextUtils.split(result, ",");
        // The first piece must equal "success" exactly, with no spaces or different case.
        if (arr.length >= 1 && TextUtils.equals(arr[0], "success")) {
            showToast("Profile saved successfully!");
            // The whole split array goes to the hook so a subclass can read values that follow
            // "success".
            onProfileSaved(arr);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder .setMessage("Error occurred while saving data to server!\nYour changes may not be saved!");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder.create().show();
        }
    }




    public final void submitForm() {

        // Nothing is sent when validation fails; validateInputs has already shown the reason.
        if(validateInputs()) {
            // Shows the offline warning if needed, then checks again to decide whether to start
            // the upload.
            checkInternet();
            if (Utils.isInternetConnected(getActivity())) {
                // A fresh task is needed each time because an AsyncTask instance can be executed
                // only once.
                new UploadAsyncTask().execute();
            }
        }
    }


    /**
     * Writes every form field as its own multipart part, then an optional photo, and returns the
     * server's reply text or an empty string if any exception occurs. Each part block starts right
     * after a boundary line and writes headers, a blank line, the value with CRLF, and the next
     * boundary line, so parts can be added or moved as whole blocks.
     */
    public String uploadDataToServer(String targetUrl) {

        String responseString = "";
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each delimiter line is therefore "--*****" followed by CRLF, and the Content-Type header
        // below tells the server this boundary.
        String boundary =  "*****";

        try {
            URL url = new URL(VanshApp.getInstance().rewriteUrl(targetUrl));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Streams the body in 1024-byte chunks, so the body need not be buffered whole and no
            // total length has to be known in advance.
            connection.setChunkedStreamingMode(1024);


            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());
            // The opening delimiter; every block below assumes it has already been written.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);  //------ next field


            String firstname = editFirstname.getText().toString().trim();
            Log.d(TAG, "firstname="+firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // The part length counts the value's UTF-8 bytes without its trailing CRLF, so "José"
            // is sent with length 5.
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String lastname = editLastname.getText().toString().trim();
            Log.d(TAG, "lastname="+lastname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"lastname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + lastname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((lastname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String dob = getBirthDate();
            Log.d(TAG, "dob="+dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Written with writeBytes, which keeps only the low byte of each char, so this path
            // suits ASCII values only, and the length uses the char count.
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String age = getAge();
            Log.d(TAG, "age="+age);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"age\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + age.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(age + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            Log.d(TAG, "gender="+gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);



            // Comes from the country data by display name, so it matches whatever code
            // JCountriesData holds for that entry.
            String countrycode = getSelectedCountryCode();
            Log.d(TAG, "countrycode="+countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            // Sent even when empty, so the server always receives a state and city part; for
            // non-India countries both hold empty text.
            String state = getSelectedState();
            Log.d(TAG, "state="+state);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((state + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String city = getSelectedCity();
            Log.d(TAG, "city="+city);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((city + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);



            String gotram = getGothram();
            Log.d(TAG, "gotram="+gotram);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gotram\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gotram.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((gotram + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);



            String sub_caste = getSubCaste();
            Log.d(TAG, "sub_caste="+sub_caste);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"sub_caste\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + sub_caste.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((sub_caste + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String star = getStar();
            Log.d(TAG, "star="+star);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"star\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + star.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((star + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);



            String raasi = getRaasi();
            Log.d(TAG, "raasi="+raasi);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"raasi\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + raasi.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((raasi + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String zodiac_sign = getZodiacSign();
            Log.d(TAG, "zodiac_sign="+zodiac_sign);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"zodiac_sign\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + zodiac_sign.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((zodiac_sign + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String kuja_dosham = getKujaDosham();
            Log.d(TAG, "kuja_dosham="+kuja_dosham);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"kuja_dosham\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + kuja_dosham.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(kuja_dosham + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String marital_status = getMaritalStatus();
            Log.d(TAG, "marital_status="+marital_status);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"marital_status\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + marital_status.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((marital_status + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String height = getPersonHeight();
            Log.d(TAG, "height="+height);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"height\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + height.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((height + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String weight = getPersonWeight();
            Log.d(TAG, "weight="+weight);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"weight\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + weight.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(weight + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String complexion = getComplexion();
            Log.d(TAG, "complexion="+complexion);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"complexion\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + complexion.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((complexion + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String settle_abroad = getSettleAbroad();
            Log.d(TAG, "settle_abroad="+settle_abroad);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"settle_abroad\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + settle_abroad.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(settle_abroad + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);



            String body_type = getBodyType();
            Log.d(TAG, "body_type="+body_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"body_type\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + body_type.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((body_type + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);





            // The part name is taken from getOwnerField, so the same block serves whatever owner a
            // subclass defines.
            String owner_id = getOwnerId();
            Log.d(TAG, getOwnerField()+"="+owner_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + getOwnerField() + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + owner_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(owner_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);




            //region additional fields
            String profession_type = getProfessionType();
            Log.d(TAG, "profession_type="+profession_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + profession_type.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((profession_type + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String designation = getDesignation();
            Log.d(TAG, "designation="+designation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + designation.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((designation + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String companyname = getCompanyName();
            Log.d(TAG, "companyname="+companyname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + companyname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((companyname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String education = getEducation();
            Log.d(TAG, "education="+education);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"education\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + education.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((education + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String place_of_birth = getBirthPlace();
            Log.d(TAG, "place_of_birth="+place_of_birth);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"place_of_birth\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + place_of_birth.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((place_of_birth + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String time_of_birth = getBirthTime();
            Log.d(TAG, "time_of_birth="+time_of_birth);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"time_of_birth\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + time_of_birth.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(time_of_birth + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String income_currency = getIncomeCurrency();
            Log.d(TAG, "income_currency="+income_currency);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"income_currency\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + income_currency.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(income_currency + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String annual_income = getAnnualIncome();
            Log.d(TAG, "annual_income="+annual_income);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"annual_income\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + annual_income.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((annual_income + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String phonenumber = getMobileNo();
            Log.d(TAG, "phonenumber="+phonenumber);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + phonenumber.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((phonenumber + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region photo

            byte[] bitmapdata = null;
            Bitmap bitmap = null;

            // The photo is taken from the image view rather than a stored bitmap, so any rotation
            // applied with the rotate button is included.
            if(picAdded) {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                bitmap = drawable.getBitmap();
            }

            if(bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 70 keeps the Base64 text smaller than a lossless image would.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                bitmapdata = stream.toByteArray();

                // Base64.DEFAULT breaks the output into lines, and those line breaks are counted
                // in the length written below.
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);

                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string);
                outputStream.writeBytes(lineEnd);
                // When there is no photo the whole part is left out, and the last field's boundary
                // ends the body.
                outputStream.writeBytes(twoHyphens +  boundary + lineEnd);
            }
            //endregion

            outputStream.flush();

            // responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Log.d(TAG, "Server Response Code  " + serverResponseCode);
            Log.d(TAG, "Server Response Message " + serverResponseMessage);


            InputStream is = connection.getInputStream();
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            int ch;
            StringBuffer b = new StringBuffer();
            // stop reading after 30 seconds
            while ((((ch = is.read()) != -1)) && (Calendar.getInstance().getTimeInMillis() - start_time <= 30000)) {
                b.append((char) ch);
            }
            responseString = b.toString();
            Log.d(TAG, "responseString: " + responseString);

            // Closed only on the normal path; after an exception the method still returns the
            // empty reply.
            outputStream.close();
            outputStream = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }





    final void onAddressLoaded(String jstr) {
        // A null parse result leaves the state and city spinners as they were, with no message to
        // the user.
        jad = JAddresses.parseJson(jstr);
        if(jad != null) {
            initStateCityAdapters();
        }
    }

    final void initStateCityAdapters() {

        // A new state adapter is built on each call, so re-entering India rebuilds the list from
        // the same cached jad.
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getStatesList());
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerState.setAdapter(stateAdapter);
        spinnerState.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs for the prompt as well, which fills the city list with the single
                // NOCITY_PROMPT entry.
                String selState = spinnerState.getSelectedItem().toString();
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Starts empty; populateCitySpinner fills it once a state is chosen.
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(cityAdapter);
        spinnerCity.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        invalidateLocalitiesSpinner();
    }


    final void fetchAddresses() {
        // Refetches when nothing is cached or the cached data holds no states; otherwise the
        // parsed data is reused without a request.
        if(jad == null || jad.states.size() <= 0) {
            if(!Utils.isInternetConnected(getActivity())) {
                // Offline only shows the warning; the state spinner keeps whatever adapter it had.
                checkInternet();
            }
            else {
                // Every path of this request hides the indicator again, in both the success and
                // the error listener.
                showBusy(true);
                if(requestQ == null)
                    setupRequestQueue();
                StringRequest strReq = new StringRequest(Request.Method.POST, URL_get_addresses,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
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
                        Map<String, String> params = new HashMap<String, String>();
                        // The server is asked for the address list with the single form parameter
                        // get=address.
                        params.put("get", "address");
                        Utils.dumpParams(URL_get_addresses, params);
                        return params;
                    }
                };

                // The tag lets onStop cancel this request if the fragment stops before it
                // completes.
                strReq.setTag(request_tag_addresses);

                // 10 second first timeout, up to 3 retries, each timeout growing by twice itself:
                // attempts wait 10, 30, 90 and 270 seconds.
                strReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        3,
                        2.0f
                ));

                requestQ.add(strReq);
            }
        }
        else {
            initStateCityAdapters();
        }
    }



    /**
     * Shows busy before the upload and clears it afterwards. onPostExecute hands the server text
     * back on the main thread, unless the fragment has left its activity by then.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; the empty string returned on failure reaches
            // onDataSubmitted and shows the error dialog.
            String result = uploadDataToServer(URL_submit_individual);
            Log.d(TAG, "uploadDataToServer():result: " + result);
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy(true);
        }
        @Override
        protected void onPostExecute(String result) {
            if (getActivity() == null)
                return;
            showBusy(false);
            onDataSubmitted(result);
        }
    }




}
