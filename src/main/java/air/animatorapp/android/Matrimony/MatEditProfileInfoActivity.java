/*
 * Lets the user edit an existing matrimony profile: it fills a form from a profile parcel, lets
 * the user change fields and the photo, and posts the result back as a multipart request. onCreate
 * binds the views and reads the profile, onStart parses the bundled country list and wires the
 * country and currency spinners, and onResume calls populateData. If the state and city data (jad)
 * is not loaded yet, populateData first fetches it over Volley, and onAddressLoaded calls
 * populateData again to fill the form. Submitting runs validateInputs, then UploadAsyncTask calls
 * uploadDataToServer on a worker thread and passes the server's reply to onDataSubmitted.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Dialogs.TimePickerFragment;
import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.R;
import air.animatorapp.android.SearchableListFragment;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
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

/**
 * Activity class for editing profile information.
 */
public class MatEditProfileInfoActivity extends Activity
        implements DatePickerFragment.DatePickerFragmentListener, TimePickerFragment.TimePickerFragmentListener, SearchableListFragment.OnSearchableListInteractionListener {

    private static final String TAG = "MatEditProfileInfo";
    /**
     * Request code passed to requestPermissions for the camera and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 245;
    /**
     * Request codes for startActivityForResult; onActivityResult tells a camera capture apart from
     * a gallery pick by these two values.
     */
    private final int REQUEST_CAMERA = 2;
    private final int SELECT_FILE = 3;

    /**
     * Endpoint that receives the multipart profile upload sent by UploadAsyncTask through
     * uploadDataToServer.
     */
    private static final String URL_update_matrimony_profile = "https://matrimony.example/heads/update_matrimony_userinfo.php";
    /**
     * Endpoint that returns the state and city list; fetchAddresses posts get=address to it and
     * hands the reply to onAddressLoaded.
     */
    private static final String URL_get_addresses = "https://matrimony.example/heads/get_addressjson.php";
    /**
     * Tag under which the address request is added to the VanshApp request queue.
     */
    private static final String request_tag_addresses = "addresses_request_tag";

    /**
     * Holds the photo action buttons; showPhotoActionLayout makes it visible only after a picture
     * is placed in imageView.
     */
    ViewGroup layoutPhotoAction;
    NetworkImageView imageView;
    ImageButton btnRotate;
    /**
     * True while imageView holds a picture the user may rotate or upload. populateData and
     * photoAdded set it, and onClickDeletePhoto clears it; when it is false, uploadDataToServer
     * sends no photo part.
     */
    private boolean picAdded;

    // dob values after picking
    private int dobYear;
    /**
     * Month is zero-based like Calendar.MONTH; these fields start at today's date, are overwritten
     * by the picker or by populateData, and getBirthDate adds 1 back when sending.
     */
    private int dobMonth;
    private int dobDay;
    // tob values after picking
    private int tobHour;
    /**
     * Hour and minute of birth stay 0 until the time picker or populateData sets them;
     * getBirthTime sends them as they stand.
     */
    private int tobMinute;

    /**
     * Currency code sent as income_currency; it stays empty until the currency spinner's listener
     * reports a selection.
     */
    private String mCurrencyCode = "";

    EditText editDOB;
    EditText editTOB;
    EditText editFirstname;
    EditText editLastname;
    EditText editBirthPlace;
    EditText editExtra1;
    EditText editExtra2;
    NumberPicker npWeight;
    RadioButton rbMale;
    RadioButton rbFemale;
    TextView labelExtra1;
    TextView labelExtra2;
    TextView labelIncomeDesc;
    TextView textProfessionType;

    /**
     * Set once populateData has made its fill attempt, so a later onResume does not overwrite what
     * the user has typed since. A recreated activity starts with this false and fills the form
     * again.
     */
    private boolean dataPopulated;
    /**
     * Holds "M", "F" or empty; the radio button handlers and populateData set it, and
     * validateInputs rejects anything else.
     */
    private String gender = "";
    /**
     * applyCity is a city name waiting to be selected once its state's city list exists;
     * populateCitySpinner applies it once and then clears it.
     */
    private String applyState = "";
    private String applyCity = "";

    Spinner spinnerCountry;
    Spinner spinnerState;
    Spinner spinnerCity;
    Spinner spinnerMaritalStatus;
    Spinner spinnerHeight;
    Spinner spinnerAnnualIncome;
    Spinner spinnerEducation;
    Spinner spinnerBodyType;
    Spinner spinnerComplexion;
    Spinner spinnerCurrency;

    /**
     * These prompt strings are placed first in the state and city lists, and validateInputs
     * compares the selections against them to spot an unchosen entry.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    /**
     * Shown as the only city entry while the state spinner still sits on its prompt.
     */
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

    DatePickerFragment datePicker;
    TimePickerFragment timePicker;

    /**
     * Parsed state and city data from the server. It stays null until onAddressLoaded parses a
     * reply, and populateData waits on it before filling the form.
     */
    JAddresses jad;
    /**
     * Country names and codes parsed from a raw resource by loadCountries; getSelectedCountryCode
     * looks up the uploaded code here.
     */
    JCountriesData countries;
    /**
     * Profile being edited, taken from the launching intent or the saved state; its matid field
     * identifies the record on upload.
     */
    JMatProfileData.JMatProfile profile;

    /**
     * Guards fetchAddresses against starting a second request while one is in flight; it is
     * cleared on success, on error and on every early return.
     */
    private boolean isRequestActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.activity_mat_edit_profile_info);

        // On first launch the profile comes from the intent; after recreation it comes from the
        // bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            profile = getIntent().getParcelableExtra("profile");
        } else {
            profile = savedInstanceState.getParcelable("profile");
        }

        // Until a profile or a pick overrides them, the date picker opens on today's date.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DATE);

        editFirstname = (EditText) findViewById(R.id.editFirstname);
        editLastname = (EditText) findViewById(R.id.editLastname);
        editDOB = (EditText) findViewById(R.id.editDOB);
        // Both the text field and the calendar button open the same picker, so the field is never
        // edited as free text.
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton ibDate = (ImageButton) findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        editBirthPlace = (EditText) findViewById(R.id.editBirthPlace);
        editTOB = (EditText) findViewById(R.id.editTOB);
        // As with the date, the text field and the clock button both open the time picker.
        editTOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        ImageButton ibTime = (ImageButton) findViewById(R.id.btnTime);
        ibTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        spinnerCountry = (Spinner) findViewById(R.id.spinner_country);
        spinnerState = (Spinner) findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);

        textProfessionType = (TextView) findViewById(R.id.textProfessionType);

        spinnerMaritalStatus = (Spinner) findViewById(R.id.spinner_marital_status);
        spinnerEducation = (Spinner) findViewById(R.id.spinner_education);
        labelIncomeDesc = (TextView) findViewById(R.id.label_income_desc);
        spinnerCurrency = (Spinner) findViewById(R.id.spinner_currency);
        spinnerAnnualIncome = (Spinner) findViewById(R.id.spinner_annual_income);
        spinnerHeight = (Spinner) findViewById(R.id.spinner_height);
        spinnerComplexion = (Spinner) findViewById(R.id.spinner_complexion);
        spinnerBodyType = (Spinner) findViewById(R.id.spinner_body_type);

        npWeight = (NumberPicker) findViewById(R.id.numberPickerWeight);
        // The weight picker allows whole values from 35 to 150; getPersonWeight sends the chosen
        // value as plain digits.
        npWeight.setMinValue(35);
        npWeight.setMaxValue(150);

        rbMale = (RadioButton) findViewById(R.id.rbtn_male);
        rbFemale = (RadioButton) findViewById(R.id.rbtn_female);

        editExtra1 = (EditText) findViewById(R.id.edit_extra_1);
        editExtra2 = (EditText) findViewById(R.id.edit_extra_2);

        labelExtra1 = (TextView) findViewById(R.id.label_extra_1);
        labelExtra2 = (TextView) findViewById(R.id.label_extra_2);

        imageView = (NetworkImageView) findViewById(R.id.imageview1);
        layoutPhotoAction = (ViewGroup) findViewById(R.id.layout_photo_action);
        btnRotate = (ImageButton) findViewById(R.id.btn_rotate);
        // The rotate button only acts when picAdded is true; see onClickRotate.
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });

        // Photo actions stay hidden until a picture is loaded or picked.
        showPhotoActionLayout(false);

        // The profession is chosen from a searchable list dialog rather than typed, so the text
        // view is made clickable and opens that list.
        textProfessionType.setClickable(true);
        textProfessionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfessionTypeFragment();
            }
        });

        // Keep the keyboard hidden when activity starts.
        View view = this.getCurrentFocus();
        // When a view has focus, its window token is used to hide the keyboard directly; otherwise
        // the soft-input mode is set so the keyboard stays hidden when the window first shows.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The countries are parsed only once per activity instance; later onStart calls reuse the
        // parsed data.
        if (countries == null) {
            loadCountries();
        }

        // This listener is replaced on every onStart, which is harmless because it only updates
        // mCurrencyCode and the income label.
        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is INR and shows incomes in lakhs. For any other item, the code is
                // the last three characters of its text, so an item ending in "USD" gives "USD".
                if (position == 0) {
                    // First item is INR
                    labelIncomeDesc.setText("(in Lakhs per annum)");
                    mCurrencyCode = "INR";
                } else {
                    // Other currencies
                    labelIncomeDesc.setText("(in Thousands per annum)");
                    String str = spinnerCurrency.getSelectedItem().toString();
                    // The last 3 chars are the currency code
                    str = str.substring(str.length() - 3);
                    mCurrencyCode = str;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The country list is built once: a new adapter would reset the country to the first entry.
        if (spinnerCountry.getAdapter() != null) {
            return;
        }

        // The country spinner shows the names from the parsed countries list, in the order it
        // returns them.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, countries.getCountryNames());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinnerCountry.setAdapter(countryAdapter);

        // Choosing India enables the state and city spinners and fetches addresses if none are
        // loaded. Any other country disables both, so getSelectedState and getSelectedCity send
        // empty strings.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The match ignores case, so "India" and "INDIA" both count.
                boolean india = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("india");

                if (india) {
                    // country is INDIA - fetchAddresses()
                    if (jad == null && !isRequestActive) {
                        // Fetches only when no address data exists and no request is in flight, so
                        // reselecting India does not start repeated requests.
                        fetchAddresses();
                    }
                } else {
                    // NOT INDIA
                    invalidateLocalitiesSpinner();
                }

                // Disabling these spinners is what makes getSelectedState and getSelectedCity
                // return empty values for other countries.
                spinnerState.setEnabled(india);
                spinnerCity.setEnabled(india);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the form only once per instance; populateData itself may first defer to
        // fetchAddresses and come back through onAddressLoaded.
        if (profile != null && !dataPopulated) {
            populateData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The profile is saved only when present, so a recreated instance without one still has a
        // null profile and skips populateData.
        if (profile != null) {
            outState.putParcelable("profile", profile);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has usually read the bundle already; this only fills the profile if it is still
        // null at this point.
        if (profile == null) {
            profile = savedInstanceState.getParcelable("profile");
        }
    }

    public void showDatePicker() {
        // The picker opens at the current dob fields, whose month is zero-based as the picker
        // expects.
        datePicker = DatePickerFragment.createInstance(dobYear, dobMonth, dobDay);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker() {
        // The picker opens at the stored hour and minute, which are 0 until set.
        timePicker = TimePickerFragment.createInstance(tobHour, tobMinute);
        timePicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * Looks the view up by id each time instead of using the editDOB field; both refer to the same
     * view.
     */
    final EditText getEditDOB() {
        return (EditText)findViewById(R.id.editDOB);
    }

    final EditText getEditTOB() {
        return (EditText)findViewById(R.id.editTOB);
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dialog.dismiss();

        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        EditText editDOB = getEditDOB();
        editDOB.setText("" + dayOfMonth + "/" + (monthOfYear+1) + "/" + year +
                " (" + (curyear - year) + " years)");

        dobDay = dayOfMonth;
        dobMonth = monthOfYear;
        dobYear = year;
    }

    @Override
    public void onTimePicked(DialogFragment dialog, TimePicker view, int hourOfDay, int minute) {
        dialog.dismiss();

        EditText editTOB = getEditTOB();
        // Minutes are not zero-padded, so 9:05 shows as "9:5"; getBirthTime and populateData use
        // the same unpadded form.
        editTOB.setText("" + hourOfDay + ":" + minute);

        tobHour = hourOfDay;
        tobMinute = minute;
    }

    /**
     * Only shows a warning dialog when offline and returns nothing, so callers test connectivity
     * again themselves before sending.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(this)) {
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
     * Calls must come in show and dismiss pairs around each request, as fetchAddresses and
     * UploadAsyncTask do.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each tap turns the shown bitmap 90 degrees clockwise, so four taps bring it back to its
     * first orientation. The cast assumes imageView holds a BitmapDrawable. If creating the
     * rotated bitmap fails, the failure is logged and the image is left as it was.
     */
    final void onClickRotate() {
        if (picAdded) {
            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90); // Angle

            Bitmap rotated = null;
            try {
                rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch(Exception e) {
                Log.d(TAG, "Error while rotating bitmap: " + e.getMessage());
            }
            if (rotated != null) {
                imageView.setImageBitmap(rotated);
            }
        }
    }

    /**
     * Reads the raw countries resource into a string. An IO error is logged and leaves the text
     * empty, in which case countries is not assigned.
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
     * The prompt goes first, so index 0 is the placeholder and each real state sits one position
     * after its index in jad.states.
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
     * A prompt selection yields the single NOCITY_PROMPT entry. A matching state, compared
     * ignoring case, yields SELECT_PROMPT_CITY followed by its cities, and the search stops at the
     * first match. A name matching no state yields an empty list.
     */
    private List<String> getCityList(String selected_state) {
        List<String> cities = new ArrayList<>();

        if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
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
        } else {
            cities.add(NOCITY_PROMPT);
        }

        return cities;
    }

    /**
     * Refills the existing city adapter in place instead of creating a new one, then either
     * selects the pending profile city once or falls back to the prompt at position 0.
     */
    private void populateCitySpinner(String state) {
        spinnerCity.setEnabled(true);
        invalidateLocalitiesSpinner();
        // The cast and clear rely on initStateCityAdapters having already set a city adapter on
        // this spinner.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinnerCity.getAdapter();
        adapter.clear();
        adapter.addAll(getCityList(state));
        adapter.notifyDataSetChanged();

        if (!applyCity.isEmpty()) {
            populateSpinner(spinnerCity, applyCity);
            // Apply the pending city only once
            applyCity = "";
        } else {
            spinnerCity.setSelection(0);
        }
    }

    /**
     * Selects the first item exactly equal to data. TextUtils.equals is null-safe and
     * case-sensitive, so a case difference leaves the current selection unchanged; a spinner
     * without an adapter is skipped.
     */
    void populateSpinner(Spinner spinner, String data) {

        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (android.text.TextUtils.equals(data, adapter.getItem(i))) {
                spinner.setSelection(i, true);
                break;
            }
        }
    }

    void popEditText(EditText edit, String data) {
        edit.setText(data);
    }

    /**
     * Looks up fields that have no member variable by id and skips them when the layout lacks that
     * view.
     */
    void popEditText(int id, String data) {
        EditText et = (EditText)findViewById(id);
        if (et != null) {
            popEditText(et, data);
        }
    }

    /**
     * Works in two phases: with no address data it only starts fetchAddresses, and onAddressLoaded
     * calls it again once jad is parsed. Any exception stops filling at that point, leaves fields
     * already set, and shows an error dialog. dataPopulated is set after either outcome, so the
     * fill is not retried.
     */
    final void populateData() {
        if (jad == null) {
            fetchAddresses();
        } else {
            try {
                popEditText(editFirstname, profile.firstname);
                popEditText(editLastname, profile.lastname);

                // The stored date is expected as year-month-day with a one-based month. A missing
                // part throws NoSuchElementException and a non-number throws
                // NumberFormatException; the catch below handles both.
                StringTokenizer tokens = new StringTokenizer(profile.dob, "-");
                String syear = tokens.nextToken();
                String smonth = tokens.nextToken();
                String sdate = tokens.nextToken();
                int year = Integer.valueOf(syear);
                int month = Integer.valueOf(smonth);
                int date = Integer.valueOf(sdate);
                dobDay = date;
                // Stored months are one-based, while the picker and getBirthDate work with
                // zero-based months.
                dobMonth = month - 1;
                dobYear = year;

                Calendar cal = Calendar.getInstance();
                int curyear = cal.get(Calendar.YEAR);
                editDOB.setText("" + date + "/" + month + "/" + year +
                        " (" + (curyear - year) + " years)");

                popEditText(editBirthPlace, profile.place_of_birth);

                // Only the first two parts are read, so "10:30:00" gives hour 10 and minute 30 and
                // the seconds are ignored.
                StringTokenizer timeTokens = new StringTokenizer(profile.time_of_birth, ":");
                String shours = timeTokens.nextToken();
                String sminutes = timeTokens.nextToken();
                int hours = Integer.valueOf(shours);
                int minutes = Integer.valueOf(sminutes);

                tobHour = hours;
                tobMinute = minutes;
                editTOB.setText("" + hours + ":" + minutes);

                // Any value other than "M" checks the female button, but the gender field keeps
                // the profile's value, which validateInputs still checks.
                gender = profile.gender;
                if (android.text.TextUtils.equals(gender, "M")) {
                    rbMale.setChecked(true);
                } else {
                    rbFemale.setChecked(true);
                }

                popEditText(R.id.editMobileNo, profile.phonenumber);

                // applyCity waits here until the state spinner's listener rebuilds the city list
                // and populateCitySpinner selects it.
                applyState = profile.state;
                applyCity = profile.city;

                // Assumes addresses are already loaded
                populateSpinner(spinnerCountry, profile.country);
                // Selecting the state fires the state spinner's listener, which calls
                // populateCitySpinner and so applies the pending city.
                populateSpinner(spinnerState, profile.state);

                popEditText(R.id.editGothram, profile.gotram);

                popEditText(R.id.editSubCaste, profile.sub_caste);

                popEditText(R.id.editStar, profile.star);

                popEditText(R.id.editRaasi, profile.raasi);

                popEditText(R.id.editZodiacSign, profile.zodiac_sign);

                Switch kujaDosham = (Switch) findViewById(R.id.switchKujaDosham);
                // The profile keeps these flags as booleans, so they map straight onto the
                // switches.
                kujaDosham.setChecked(profile.kuja_dosham);

                populateSpinner(spinnerMaritalStatus, profile.marital_status);
                populateSpinner(spinnerEducation, profile.education);

                textProfessionType.setText(profile.profession_type);

                popEditText(R.id.edit_extra_1, profile.designation);
                popEditText(R.id.edit_extra_2, profile.companyname);

                // INR is always the first currency item. Any other code selects the first item
                // whose text ends with it, so "USD" picks an item ending in "USD"; with no match
                // the selection stays where it was.
                if (android.text.TextUtils.equals(profile.income_currency, "INR")) {
                    // For 'INR' select first item
                    spinnerCurrency.setSelection(0);
                } else {
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCurrency.getAdapter();
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i).endsWith(profile.income_currency)) {
                                spinnerCurrency.setSelection(i, true);
                                break;
                            }
                        }
                    }
                }
                populateSpinner(spinnerAnnualIncome, profile.annual_income);

                populateSpinner(spinnerHeight, profile.height);
                // The weight is stored with a " Kg" suffix, which is stripped before parsing, so
                // "72 Kg" sets the picker to 72.
                npWeight.setValue(Integer.valueOf(profile.weight.replace(" Kg", "")));
                populateSpinner(spinnerComplexion, profile.complexion);
                populateSpinner(spinnerBodyType, profile.body_type);

                Switch settleAbroad = (Switch) findViewById(R.id.switchSettleAbroad);
                settleAbroad.setChecked(profile.settle_abroad);

                // A non-empty image URL counts as a picture. It is loaded through the app's image
                // loader, and the photo actions are shown for it.
                picAdded = !TextUtils.isEmpty(profile.profileimage);
                if (picAdded) {
                    imageView.setImageUrl(profile.profileimage, VanshApp.getInstance().getImageLoader());
                    showPhotoActionLayout(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception occurred while populating data in MatEditProfileInfoActivity: " + e.getMessage());

                AlertDialog.Builder builder = new AlertDialog.Builder(MatEditProfileInfoActivity.this);
                builder.setTitle("Error");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("Data error occurred!\n\nPlease check your internet connection and try again.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }

            // Set whether the fill succeeded or failed, so onResume will not try again on this
            // instance.
            dataPopulated = true;
        }
    }

    /**
     * Builds the state list from jad with the prompt first and an empty city list; the state
     * listener fills the city list each time a state is chosen.
     */
    final void initStateCityAdapters() {
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, getStatesList());
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinnerState.setAdapter(stateAdapter);

        // Any selection, including the prompt, rebuilds the city list; the prompt leads to the
        // single NOCITY_PROMPT entry.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selState = spinnerState.getSelectedItem().toString();
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinnerCity.setAdapter(cityAdapter);

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        invalidateLocalitiesSpinner();
    }

    private void invalidateLocalitiesSpinner() {
    }

    /**
     * A reply that does not parse leaves jad null, so no adapters are built and the form stays
     * unfilled. When it parses, the spinners are built and populateData runs again, now taking its
     * fill branch.
     */
    final void onAddressLoaded(String json) {
        jad = JAddresses.parseJson(json);
        if (jad != null) {
            initStateCityAdapters();
            if (profile != null) {
                populateData();
            }
        }
    }

    /**
     * Returns at once while a request is in flight. Address data already held only rebuilds the
     * adapters. When offline it shows a warning and stops. Otherwise it posts the address request,
     * with the busy dialog shown until the reply or the error arrives.
     */
    final void fetchAddresses() {
        if (isRequestActive) {
            return;
        }

        isRequestActive = true;

        // Reuses address data already held without touching the network; rebuilding the adapters
        // resets the state and city selections.
        if (jad != null && jad.states.size() > 0) {
            initStateCityAdapters();
            isRequestActive = false;
            return;
        }

        if (!Utils.isInternetConnected(this)) {
            checkInternet();
            // No request was sent, so allow a later retry
            isRequestActive = false;
            return;
        }

        showBusy(true);

        // Volley delivers both listeners on the main thread, so they may update views and call
        // onAddressLoaded directly.
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE.");
                        // The flag is cleared before onAddressLoaded, since that path can call
                        // populateData and fetchAddresses again.
                        isRequestActive = false;
                        onAddressLoaded(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Display error message whenever an error occurs
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                // After an error jad stays null, so a later India selection or populateData call
                // can fetch again.
                isRequestActive = false;
                showToast("Error connecting to server!\nPlease check your internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to server
                Map<String, String> params = new HashMap<>();
                // The server is asked for the address list through this single post parameter.
                params.put("get", "address");
                Utils.dumpParams(URL_get_addresses, params);
                return params;
            }
        };

        VanshApp.getInstance().addToRequestQueue(req, request_tag_addresses, false);
    }

    /**
     * Returns true only if every check passes. Checks run in order (names, date of birth, gender,
     * state and city for India only, profession, income), and the first failure shows its toast
     * and returns false.
     */
    final boolean validateInputs() {

        boolean valid = false;

        String name = editFirstname.getText().toString().trim();
        if (name == null || name.isEmpty()) {
            showToast("Please enter Your First Name!");
            return valid;
        }
        name = editLastname.getText().toString().trim();
        if (name == null || name.isEmpty()) {
            showToast("Please enter Your Last Name!");
            return valid;
        }

        // Only checks that the date text is not empty; the value actually sent comes from the dob
        // fields, not from this text.
        String dob = editDOB.getText().toString().trim();
        if (dob == null || dob.isEmpty() || dob.length() < 1) {
            showToast("Please select Date of Birth");
            return valid;
        }

        // gender is set only by the radio handlers or populateData; "M" and "F" are accepted in
        // either case.
        if (gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
            showToast("Please select your Gender");
            return valid;
        }

        String country = spinnerCountry.getSelectedItem().toString().trim();
        boolean isIndia = country.equalsIgnoreCase("india");
        // The state and city are required only when the country is India; other countries skip
        // both checks.
        if (isIndia) {
            // Check state
            String state = spinnerState.getSelectedItem().toString().trim();
            if (state == null || state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
                showToast("Please select a state!");
                return false;
            }
            String city = spinnerCity.getSelectedItem().toString().trim();
            if (city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY)
                    || city.equalsIgnoreCase(NOCITY_PROMPT)) {
                showToast("Please select a city!");
                return false;
            }
        }

        String pt = textProfessionType.getText().toString().trim();
        // "-- Select --" is taken as the unset profession text, so leaving it unchanged blocks
        // submission.
        if (android.text.TextUtils.equals(pt, "-- Select --")) {
            showToast("Please select Profession Type!");
            return false;
        }

        String income = spinnerAnnualIncome.getSelectedItem().toString().trim();
        // The income items "INR" and "USD:" are refused as choices, along with an empty selection.
        if (income.isEmpty() || income.length() < 1 || android.text.TextUtils.equals(income, "INR")
                || android.text.TextUtils.equals(income, "USD:")) {
            showToast("Please select Annual Income");
            return false;
        }

        // valid is still false here, so this returns true.
        return !valid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeSnap();
                } else {
                    // Permission Denied
                    Toast.makeText(this, "CAMERA access permission denied!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Validates first, shows the offline warning when needed, and starts the upload task only if a
     * connection is present.
     */
    public void onClickSubmit(View v) {
        if (!validateInputs()) {
            return;
        }

        checkInternet();
        if (Utils.isInternetConnected(this)) {
            new UploadAsyncTask().execute();
        }
    }

    public void onClick_RB_Male(View v) {
        genderSelected("M");
    }

    public void onClick_RB_Female(View v) {
        genderSelected("F");
    }

    public void onClickAddPhoto(View v) {
        selectImage();
    }

    /**
     * The chosen option is found by comparing its label text, so renaming a label here also means
     * changing the matching comparison below.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(MatEditProfileInfoActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takeSnapWrapper();
                } else if (items[item].equals(("Choose from Library"))) {
                    // Opens a gallery pick for images inside a chooser; the result returns to
                    // onActivityResult under SELECT_FILE.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * With the camera granted it captures at once. Otherwise it either explains why before
     * requesting, when Android asks for a rationale, or requests directly; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void takeSnapWrapper() {
        final int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "CAMERA permission is NOT granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Utils.showMessageOKCancel(MatEditProfileInfoActivity.this,
                        "You need to allow access to camera to take snapshot!",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MatEditProfileInfoActivity.this,
                                        new String[] {Manifest.permission.CAMERA},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
            } else {
                Log.e(TAG, "Requesting CAMERA permission...");
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            takeSnap();
        }
    }

    private void takeSnap() {
        // No output URI is given, so the camera app returns a small bitmap in the result's "data"
        // extra, which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave the current picture unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                try {
                    // Utils loads the picked image bounded to 512. A null result shows a toast,
                    // and file errors are only logged.
                    Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
                    if (bitmap == null) {
                        Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
                    } else {
                        photoAdded(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                // The bitmap comes from the "data" extra returned by the camera app.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                photoAdded(bitmap);
            }
        }
    }

    /**
     * Rescales to fit 512 by 512 before display. If rescaling returns null, picAdded ends false
     * and the photo actions are left as they were.
     */
    final void photoAdded(Bitmap picked) {
        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512.0F, 512.0F);
        picAdded = false;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            picAdded = true;
            showPhotoActionLayout(true);
        }
    }

    /**
     * Clearing both the image and the flag means the next upload carries no photo part.
     */
    public void onClickDeletePhoto(View v) {
        imageView.setImageDrawable(null);
        picAdded = false;
        showPhotoActionLayout(false);
    }

    final void showPhotoActionLayout(boolean show) {
        int visibility = (show ? View.VISIBLE : View.GONE);
        layoutPhotoAction.setVisibility(visibility);
    }

    final String getSelectedCountry() {
        return spinnerCountry.getSelectedItem().toString();
    }

    /**
     * A disabled spinner, which means a country other than India, gives an empty state string.
     */
    final String getSelectedState() {
        String state = "";
        if (spinnerState.isEnabled()) {
            state = spinnerState.getSelectedItem().toString();
        }
        return state;
    }

    final String getSelectedCity() {
        String city = "";
        if (spinnerCity.isEnabled()) {
            city = spinnerCity.getSelectedItem().toString();
        }
        return city;
    }

    /**
     * Maps the selected country name to its code through the parsed countries data.
     */
    final String getSelectedCountryCode() {
        return countries.getCodeForCountry(getSelectedCountry());
    }

    public final void genderSelected(String selection) {
        gender = selection;
    }

    final String getGothram() {
        String gothram = "";
        EditText et = (EditText)findViewById(R.id.editGothram);
        if (et != null) {
            gothram = et.getText().toString().trim();
        }
        return gothram;
    }

    /**
     * Like the date label, this is the current year minus the birth year, with no month or day
     * check.
     */
    final String getAge() {
        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        return String.valueOf(curyear - dobYear);
    }

    final String getEducation() {
        return spinnerEducation.getSelectedItem().toString();
    }

    final String getBirthPlace() {
        return editBirthPlace.getText().toString().trim();
    }

    /**
     * The month goes back to one-based and no part is zero-padded, so year Y, dobMonth 0 and
     * dobDay 5 give "Y-1-5". The same "-" form is what populateData splits when reading a profile.
     */
    final String getBirthDate() {
        return String.format(Locale.getDefault(), "%d-%d-%d", dobYear, dobMonth+1, dobDay);
    }

    /**
     * Sent unpadded, so 9:05 becomes "9:5", matching what populateData splits on ":".
     */
    final String getBirthTime() {
        return "" + tobHour + ":" + tobMinute;
    }

    final String getIncomeCurrency() {
        return mCurrencyCode;
    }

    final String getCompanyName() {
        return editExtra2.getText().toString().trim();
    }

    final String getDesignation() {
        return editExtra1.getText().toString().trim();
    }

    final String getProfessionType() {
        return textProfessionType.getText().toString().trim();
    }

    final String getMemberId() {
        return Utils.getMemberId(this);
    }

    final String getBodyType() {
        return spinnerBodyType.getSelectedItem().toString();
    }

    /**
     * Sent as the text "true" or "false"; a layout without the switch gives "false".
     */
    final String getSettleAbroad() {
        String abroad = "false";
        Switch sw = (Switch)findViewById(R.id.switchSettleAbroad);
        if (sw != null) {
            if (sw.isChecked()) {
                abroad = "true";
            } else {
                abroad = "false";
            }
        }
        return abroad;
    }

    final String getMobileNo() {
        String mobileno = "";
        EditText et = (EditText)findViewById(R.id.editMobileNo);
        if (et != null) {
            mobileno = et.getText().toString().trim();
        }
        return mobileno;
    }

    final String getComplexion() {
        return spinnerComplexion.getSelectedItem().toString();
    }

    final String getPersonWeight() {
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

    /**
     * Same text encoding as getSettleAbroad, defaulting to "false" when the switch is absent.
     */
    final String getKujaDosham() {
        String dosham = "false";
        Switch sw = (Switch)findViewById(R.id.switchKujaDosham);
        if (sw != null) {
            if (sw.isChecked()) {
                dosham = "true";
            } else {
                dosham = "false";
            }
        }
        return dosham;
    }

    final String getZodiacSign() {
        String zodiac = "";
        EditText et = (EditText)findViewById(R.id.editZodiacSign);
        if (et != null) {
            zodiac = et.getText().toString().trim();
        }
        return zodiac;
    }

    final String getRaasi() {
        String raasi = "";
        EditText et = (EditText)findViewById(R.id.editRaasi);
        if (et != null) {
            raasi = et.getText().toString().trim();
        }
        return raasi;
    }

    final String getStar() {
        String star = "";
        EditText et = (EditText)findViewById(R.id.editStar);
        if (et != null) {
            star = et.getText().toString().trim();
        }
        return star;
    }

    final String getSubCaste() {
        String subcaste = "";
        EditText et = (EditText)findViewById(R.id.editSubCaste);
        if (et != null) {
            subcaste = et.getText().toString().trim();
        }
        return subcaste;
    }

    /**
     * Only the exact reply "success" returns RESULT_OK and closes the screen. Any other reply,
     * including the empty string from a failed upload, shows an error dialog and keeps the form
     * open.
     */
    final void onDataSubmitted(String response) {
        if (android.text.TextUtils.equals(response, "success")) {
            showToast("Profile saved successfully!");

            setResult(Activity.RESULT_OK);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("Error occurred while saving data to server!\nYour changes may not be saved!");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Uploads the profile data as a multipart form to the server
     * */
    public String uploadDataToServer(String targetUrl) {
        // Stays empty if any step throws, which onDataSubmitted then reports as a save error.
        String responseString = "";

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part is preceded by "--" followed by this boundary and CRLF, and the Content-Type
        // header names the same boundary.
        String boundary =  "*****";

        try {
            // The target URL is passed through VanshApp's rewriteUrl before the connection is
            // opened.
            URL url = new URL(VanshApp.getInstance().rewriteUrl(targetUrl));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked streaming lets the body be sent without first buffering it to learn its
            // total length.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // Adding data
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // firstname
            String firstname = editFirstname.getText().toString().trim();
            // Each field is written as a header block, a blank line, the value plus CRLF, and the
            // next boundary line. Free-text fields are written as UTF-8 bytes with their byte
            // count; "é" is one char but two bytes.
            Log.d(TAG, "firstname=" + firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // lastname
            String lastname = editLastname.getText().toString().trim();
            Log.d(TAG, "lastname=" + lastname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"lastname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + lastname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((lastname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // dob
            String dob = getBirthDate();
            Log.d(TAG, "dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // writeBytes keeps only the low byte of each char, which suffices for the digits and
            // dashes of the date.
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // gender
            String gender = this.gender;
            Log.d(TAG, "gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // countrycode
            String countrycode = getSelectedCountryCode();
            Log.d(TAG, "countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // state
            String state = getSelectedState();
            Log.d(TAG, "state=" + state);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + state.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(state + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // city
            String city = getSelectedCity();
            Log.d(TAG, "city=" + city);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + city.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(city + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // gotram
            String gotram = getGothram();
            Log.d(TAG, "gotram=" + gotram);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gotram\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gotram.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((gotram + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // sub_caste
            String sub_caste = getSubCaste();
            Log.d(TAG, "sub_caste=" + sub_caste);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"sub_caste\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + sub_caste.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((sub_caste + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // star
            String star = getStar();
            Log.d(TAG, "star=" + star);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"star\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + star.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((star + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // raasi
            String raasi = getRaasi();
            Log.d(TAG, "raasi=" + raasi);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"raasi\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + raasi.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((raasi + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // zodiac_sign
            String zodiac_sign = getZodiacSign();
            Log.d(TAG, "zodiac_sign=" + zodiac_sign);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"zodiac_sign\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + zodiac_sign.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((zodiac_sign + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // kuja_dosham
            String kuja_dosham = getKujaDosham();
            Log.d(TAG, "kuja_dosham=" + kuja_dosham);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"kuja_dosham\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + kuja_dosham.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(kuja_dosham + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // marital_status
            String marital_status = getMaritalStatus();
            Log.d(TAG, "marital_status=" + marital_status);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"marital_status\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + marital_status.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(marital_status + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // height
            String height = getPersonHeight();
            Log.d(TAG, "height=" + height);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"height\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + height.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(height + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // weight
            String weight = getPersonWeight();
            Log.d(TAG, "weight=" + weight);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"weight\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + weight.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(weight + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // complexion
            String complexion = getComplexion();
            Log.d(TAG, "complexion=" + complexion);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"complexion\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + complexion.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(complexion + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // settle_abroad
            String settle_abroad = getSettleAbroad();
            Log.d(TAG, "settle_abroad=" + settle_abroad);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"settle_abroad\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + settle_abroad.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(settle_abroad + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // body_type
            String body_type = getBodyType();
            Log.d(TAG, "body_type=" + body_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"body_type\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + body_type.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(body_type + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // profession_type
            String profession_type = getProfessionType();
            Log.d(TAG, "profession_type=" + profession_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + profession_type.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(profession_type + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // designation
            String designation = getDesignation();
            Log.d(TAG, "designation=" + designation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + designation.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((designation + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // companyname
            String companyname = getCompanyName();
            Log.d(TAG, "companyname=" + companyname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + companyname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((companyname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // education
            String education = getEducation();
            Log.d(TAG, "education=" + education);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"education\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + education.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(education + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // place_of_birth
            String place_of_birth = getBirthPlace();
            Log.d(TAG, "place_of_birth=" + place_of_birth);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"place_of_birth\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + place_of_birth.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((place_of_birth + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // time_of_birth
            String time_of_birth = getBirthTime();
            Log.d(TAG, "time_of_birth=" + time_of_birth);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"time_of_birth\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + time_of_birth.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(time_of_birth + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // income_currency
            String income_currency = getIncomeCurrency();
            Log.d(TAG, "income_currency=" + income_currency);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"income_currency\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + income_currency.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(income_currency + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // annual_income
            String annual_income = getAnnualIncome();
            Log.d(TAG, "annual_income=" + annual_income);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"annual_income\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + annual_income.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(annual_income + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // matid
            String matid = profile.matid;
            Log.d(TAG, "matid=" + matid);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"matid\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + matid.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(matid + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // phonenumber
            String phonenumber = getMobileNo();
            Log.d(TAG, "phonenumber=" + phonenumber);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + phonenumber.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((phonenumber + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Get BITMAP as byte array and write it
            final Bitmap bitmap;

            // The picture is read back from imageView, so any rotation the user applied is
            // included; the cast assumes a BitmapDrawable.
            if (picAdded) {
                Drawable drawable = imageView.getDrawable();
                BitmapDrawable bd = (BitmapDrawable)drawable;
                bitmap = bd.getBitmap();
            } else {
                bitmap = null;
            }

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 70, then Base64 with DEFAULT flags, which wraps lines; the image
                // travels as a text part named "photo".
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();

                // Photo is sent as base64 text
                final String base64_image_string;
                base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(base64_image_string + lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // The body must be flushed before getResponseCode, which finishes sending the request
            // and reads the status.
            outputStream.flush();

            // Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            Log.d(TAG, "Server Response Code  " + serverResponseCode);
            Log.d(TAG, "Server Response Message " + serverResponseMessage);

            // Read response
            InputStream is = connection.getInputStream();
            // The reply is built one byte at a time, each byte appended as a char, until the
            // stream ends; onDataSubmitted compares it with "success".
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch=is.read()) != -1) {
                if ((cal.getTime().getTime() - start_time) <= 30*1000) {
                    b.append((char) ch);
                } else {
                    break;
                }
            }
            responseString = b.toString();
            Log.d(TAG, "responseString: " + responseString);

            // The output stream is closed only after the reply is read; if an exception occurs
            // first, the catch skips this line.
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * onPreExecute shows the busy dialog on the main thread, doInBackground runs the blocking
     * upload on a worker thread, and onPostExecute hides the dialog and passes the reply to
     * onDataSubmitted.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = uploadDataToServer(URL_update_matrimony_profile);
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
            showBusy(false);
            onDataSubmitted(result);
        }
    }

    @Override
    public void onItemSelected(int interactionCode, String item) {
        textProfessionType.setText(item);

        Fragment dialog = getFragmentManager().findFragmentByTag("slf");
        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }
    }

    private String[] getProfessionTypeArray() {
        // Items come from a string array resource, so the list of professions can change without
        // touching this code.
        return getResources().getStringArray(R.array.mat_profession_type_array);
    }

    private void showProfessionTypeFragment() {
        SearchableListFragment dialog = SearchableListFragment.createInstance(0, "", getProfessionTypeArray());
        // Shown under the tag "slf", which onItemSelected uses to find and remove the dialog.
        dialog.show(getFragmentManager(), "slf");
    }
}
