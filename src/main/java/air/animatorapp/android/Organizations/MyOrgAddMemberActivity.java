/*
 * Collects a new member's details for an organisation and posts them to the server as a hand-built
 * multipart request, with an optional photo. onCreate wires the views and reads the organisation
 * item from the saved state or the launching intent. When that item is present, onResume shows its
 * custom fields and loads the state, city and locality tree, from cache or through a Volley POST,
 * to fill the locality spinner. Photos come from the camera, after a runtime permission check, or
 * from the gallery; they are scaled into the image view and can be rotated there, and the image
 * view's bitmap is what gets uploaded. Submitting runs validateInputs, then UploadAsyncTask calls
 * uploadDataToServer off the main thread, and onDataSubmitted either finishes the screen or shows
 * an error dialog.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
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

/**
 * Activity that is also the date picker's listener, so DatePickerFragment reports the chosen date
 * back through onDatePicked.
 */
public class MyOrgAddMemberActivity extends Activity
implements DatePickerFragment.DatePickerFragmentListener {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "MyOrgAddMemberActivity";
    /**
     * Endpoint for the address tree; fetchAddresses posts to it through Volley with the single
     * parameter get=address.
     */
    private static final String URL_get_addresses =  "https://members.example/heads/get_addressjson.php";
    /**
     * Tag put on the address request so that onStop can cancel it on the shared queue.
     */
    private static final String request_tag_addresses = "addresses_request_tag";
    /**
     * Endpoint for the member upload; uploadDataToServer passes it through the application's
     * rewriteUrl before it connects.
     */
    private static final String URL_add_member =  "https://members.example/heads/add_organisation_member.php";

    /**
     * Cancelled in onStop together with the address tag.
     */
    private static final String request_tag = "add_member_request";
    /**
     * Request code for the camera permission request; onRequestPermissionsResult matches on it and
     * passes any other code to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 245;

    /**
     * Request codes given to startActivityForResult, which onActivityResult uses to tell a camera
     * result from a gallery result.
     */
    private final int REQUEST_CAMERA = 2, SELECT_FILE = 3;

    /**
     * Birth date parts in the Calendar convention, with a zero-based month; onCreate seeds them
     * with today and onDatePicked overwrites them.
     */
    private int dobYear, dobMonth, dobDay;

    /**
     * True only while the image view holds a bitmap set by photoAdded; rotation and the photo
     * upload part both check it before casting the drawable.
     */
    private boolean picAdded = false;
    /**
     * Gender code sent to the server; it starts as M and only the two gender click handlers change
     * it.
     */
    private String gender = "M";

    /**
     * Parsed tree of states, their cities and their localities. It stays null until a fetch
     * parses, and fetchAddresses reuses it once it has states.
     */
    JAddresses jad = null;
    /**
     * Parsed from the raw countries resource in onStart; it stays null when that file reads as
     * empty, so the next onStart tries again.
     */
    JCountriesData countries = null;

    /**
     * Organisation the member is added to; it supplies the country code, state, city, default
     * locality, id and custom field titles.
     */
    JOrgItem mOrgItem;

    EditText editDOB;
    EditText editSurname;
    EditText editName;
    Spinner spinnerLocality;
    EditText editEmail;
    EditText editPhoneNo;
    EditText editPassword;
    Spinner spinnerProfessionType;
    RadioGroup radioGroupGender;
    ImageView imageView;
    ImageButton btnRotate;

    /**
     * Picker most recently shown; showDatePicker replaces it on each call.
     */
    DatePickerFragment datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_org_add_member);

        // A saved bundle takes precedence over the intent, so the organisation survives
        // recreation; both sources use the key org_item that onSaveInstanceState writes.
        if(savedInstanceState != null){
            mOrgItem = savedInstanceState.getParcelable("org_item");
        } else {
            Intent myIntent = getIntent();
            mOrgItem = myIntent.getParcelableExtra("org_item");
        }
        picAdded = false;

        // Date of birth defaults to today, so the picker first opens on today. The DOB text stays
        // empty until a date is picked, and validateInputs rejects empty text.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);

        // Tapping the DOB field and tapping the calendar button open the same picker.
        editDOB = (EditText) findViewById(R.id.editDOB);
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        ImageButton ibDate = (ImageButton)findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        Button btnAddPhoto = (Button)findViewById(R.id.btn_addphoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddPhoto();
            }
        });

        Button btnSubmit = (Button)findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        imageView = (ImageView)findViewById(R.id.imageview1);

        editSurname = (EditText)findViewById(R.id.edit_surname);
        editName = (EditText)findViewById(R.id.edit_name);
        spinnerLocality = (Spinner)findViewById(R.id.spinner_locality);
        spinnerProfessionType = (Spinner)findViewById(R.id.spinner_profession_type);
        editEmail = (EditText)findViewById(R.id.edit_email);
        editPhoneNo = (EditText)findViewById(R.id.edit_phoneno);
        editPassword = (EditText)findViewById(R.id.edit_password);

        btnRotate = (ImageButton)findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // Rotate stays hidden until photoAdded has shown a bitmap, because onClickRotate acts only
        // on a picked photo.
        btnRotate.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // requestQ is null until fetchAddresses first sets it up. Cancelling both tags stops
        // Volley from delivering callbacks to a stopped activity.
        if (requestQ != null) {
            requestQ.cancelAll(request_tag);
            requestQ.cancelAll(request_tag_addresses);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check means the countries file is parsed once per activity instance, not on
        // every start.
        if(countries == null){
            loadCountries();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored only when present; onCreate and onRestoreInstanceState read it back under the
        // same key.
        if(mOrgItem != null){
            outState.putParcelable("org_item", mOrgItem);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Skips the read when onCreate has already recovered the item, so a non-null item is never
        // overwritten.
        if(mOrgItem == null) {
            mOrgItem = savedInstanceState.getParcelable("org_item");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and does nothing while no organisation item is known.
        if(mOrgItem != null) {
            // All five label and edit pairs are hidden, then the first totalfields pairs are shown
            // and titled, so totalfields must not exceed five, the length of tv_ids and edit_ids.
            // For example, totalfields 2 shows custom fields 1 and 2 under field1_title and
            // field2_title. When totalfields is zero nothing is hidden here, and the fields keep
            // their layout visibility.
            if (mOrgItem.totalfields > 0) {
                hideAllCustomFields();
                for (int i = 0; i < mOrgItem.totalfields; i++) {
                    View v = findViewById(tv_ids[i]);
                    v.setVisibility(View.VISIBLE);
                    findViewById(edit_ids[i]).setVisibility(View.VISIBLE);
                    setCustomFieldTitle(i, getCustomFieldTitle(i));
                }
            }
            // Called on every resume, but fetchAddresses goes to the network only while no address
            // tree with states is cached.
            fetchAddresses();
        }
    }

    /**
     * Each press rotates the bitmap currently in the image view by 90 degrees, so four presses
     * restore the first orientation. The result replaces the view's bitmap, which is the one
     * uploadDataToServer later compresses.
     */
    final void onClickRotate(){
        if(picAdded){
            Drawable drawable = imageView.getDrawable();
            BitmapDrawable bd = (BitmapDrawable) drawable;
            Bitmap bitmap = bd.getBitmap();

            Bitmap rotated = null;

            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            try {
                rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                // A failed createBitmap is only logged, and the image on screen stays unchanged.
                Log.e(TAG, "Error while rotating bitmap: " + e.getMessage());
            }
            if (rotated != null) {
                imageView.setImageBitmap(rotated);
            }
        }
    }

    /**
     * Selects the first adapter entry equal to locality, compared case-sensitively. With no match
     * the spinner keeps its current selection, which for a fresh non-empty adapter is position 0.
     */
    final void selectLocality(String locality){
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinnerLocality.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if(TextUtils.equals(locality, adapter.getItem(i))){
                spinnerLocality.setSelection(i);
                break;
            }
        }
    }

    /**
     * Reads the bundled countries JSON into one string and parses it into countries. A read
     * failure is only printed. The stream is closed in finally in every case, and an empty result
     * leaves countries null.
     */
    final void loadCountries(){
        InputStream is = null;
        String json = "";
        try
        {
            is = this.getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(!TextUtils.isEmpty(json)){
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    /**
     * Enables the spinner and replaces its adapter on each call with the localities for the given
     * state and city.
     */
    private void populateLocalitySpinner(String selectedState, String selectedCity){
        spinnerLocality.setEnabled(true);
        ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getLocalityList(selectedState, selectedCity));
        localityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocality.setAdapter(localityAdapter);
        localityAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the state by case-insensitive name, then the city inside it, and returns that city's
     * own localities list, not a copy. The break leaves only the city loop, so later states are
     * still scanned. Needs jad to be non-null; initLocality calls this only after a successful
     * parse.
     */
    private List<String> getLocalityList(String selectedState, String selectedCity) {
        List<String> localities = new ArrayList<String>();
        for (int i=0; i< jad.states.size(); i++) {
            JState state = jad.states.get(i);
            if(state.state_name.equalsIgnoreCase(selectedState)){
                for(int c=0; c < state.cities.size(); c++){
                    JCity city = state.cities.get(c);
                    if(city.city_name.equalsIgnoreCase(selectedCity)){
                        localities = city.localities;
                        break;
                    }
                }
            }
        }
        // With no matching state or city, or an empty list, a single placeholder is returned, so
        // the spinner always has one item. When the city's list was empty, the placeholder is
        // added to that list inside jad.
        if (localities.size() < 1) {
            localities.add("-- No localities --");
        }
        return localities;
    }

    /**
     * Parallel arrays: index i holds the edit box and the label of custom field i+1, which match
     * field(i+1)_title and field(i+1)_value.
     */
    int[] edit_ids = {R.id.edit_custom_1, R.id.edit_custom_2, R.id.edit_custom_3, R.id.edit_custom_4, R.id.edit_custom_5};
    int[] tv_ids = {R.id.label_custom_1, R.id.label_custom_2, R.id.label_custom_3, R.id.label_custom_4, R.id.label_custom_5};

    EditText getCustomEditField(int index){
        return (EditText)findViewById(edit_ids[index]);
    }

    /**
     * Maps index 0 to 4 onto the organisation's five field titles; any other index throws.
     */
    final String getCustomFieldTitle(int index){
        String[] titles = {mOrgItem.field1_title, mOrgItem.field2_title, mOrgItem.field3_title, mOrgItem.field4_title, mOrgItem.field5_title};
        return titles[index];
    }

    final void setCustomFieldTitle(int index, String title){
        TextView v = (TextView)findViewById(tv_ids[index]);
        v.setText(title);
    }

    final void hideAllCustomFields(){
        for (int i=0; i<tv_ids.length; i++) {
            View v = findViewById(tv_ids[i]);
            v.setVisibility(View.GONE);
            findViewById(edit_ids[i]).setVisibility(View.GONE);
        }
    }

    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared Volley queue taken from the application singleton on the first network fetch; onStop
     * cancels this activity's tags on it.
     */
    RequestQueue requestQ;
    final void setupRequestQueue(){
        requestQ = VanshApp.getInstance().getRequestQueue();
    }

    /**
     * Each show, in fetchAddresses and in UploadAsyncTask, is paired with a dismiss in that work's
     * completion callbacks.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void showDatePicker(){
        // Opens at the current dob values, so it reopens on the last picked date; the choice comes
        // back through onDatePicked.
        datePicker = DatePickerFragment.createInstance(dobYear, dobMonth, dobDay);
        datePicker.show(getFragmentManager(), "date_picker");
    }

    /**
     * Only shows a warning when offline and does not stop the caller, so submitForm checks
     * connectivity again before it uploads.
     */
    final void checkInternet(){
        if(!Utils.isInternetConnected(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Stores the date for the upload, then shows it as day/month/year with a one-based month
        // and an age that is only the difference of the year numbers. For example, month index 4
        // shows as 5, and a year 30 below the current one reads 30 years even if the birthday is
        // still ahead.
        dobYear = year;
        dobMonth = monthOfYear;
        dobDay = dayOfMonth;
        Calendar cur = Calendar.getInstance();
        int curyear = cur.get(Calendar.YEAR);
        editDOB.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year+" ("+(curyear-year)+" years)");
    }

    final void onClickAddPhoto(){
        selectImage();
    }

    /**
     * Offers camera, gallery or cancel and picks the action by the tapped label. The camera path
     * goes through the permission check first, and the gallery result arrives in onActivityResult
     * under SELECT_FILE.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takeSnapWrapper();
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Starts the camera at once when permission is held. Otherwise it requests the permission,
     * first explaining in a dialog when Android says a rationale should be shown. The answer
     * arrives in onRequestPermissionsResult, which starts the camera on a grant.
     */
    private void takeSnapWrapper(){
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            Log.e(TAG, "CAMERA permission is NOT granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Utils.showMessageOKCancel(this, "You need to allow access to camera to take snapshot!",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MyOrgAddMemberActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
            } else{
                Log.e(TAG, "Requesting CAMERA permission...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
        else{
            takeSnap();
        }
    }

    private void takeSnap(){
        // With no output URI, the capture intent returns its picture as a bitmap in the result
        // extras under the key data.
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty results array, as when the request is interrupted, counts as denied.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is ignored and leaves any current photo in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                try {
                    // Loads the picked image through Utils with 512 as the size argument. A null
                    // result shows a toast, and read errors are only printed.
                    Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
                    if(bitmap == null)
                        Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
                    else
                        photoAdded(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                // Takes the bitmap that the capture intent placed in its extras.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                photoAdded(bitmap);
            }
        }
    }

    /**
     * Scales the bitmap against 512 by 512 and shows it. picAdded is cleared first, so a failed
     * scale leaves the old image on screen with no photo marked, and the upload then sends none.
     * The rotate button appears only on success.
     */
    final void photoAdded(Bitmap picked){
        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512, 512);
        picAdded = false;
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
            picAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only these two handlers change gender; with the M default, the gender check in
     * validateInputs always finds M or F.
     */
    public void onClickGenderMale(View v){
        gender = "M";
    }

    public void onClickGenderFemale(View v){
        gender = "F";
    }

    /**
     * Looks the view up on every call and returns trimmed text, which may be empty because
     * validateInputs does not check it.
     */
    final String getDesignation(){
        EditText editDesignation = (EditText)findViewById(R.id.edit_designation);
        return editDesignation.getText().toString().trim();
    }

    final String getCompanyName(){
        EditText editCompany = (EditText)findViewById(R.id.edit_companyname);
        return editCompany.getText().toString().trim();
    }

    /**
     * Trimmed text of the custom field at index, read whether or not the field is shown.
     */
    final String getCustomFieldText(int index){
        EditText edit = (EditText)findViewById(edit_ids[index]);
        return edit.getText().toString().trim();
    }

    /**
     * Checks the fields in form order and stops at the first failure: once valid is false every
     * later block is skipped, so each submit shows at most one toast. invalid is the constant
     * false assigned on failure.
     */
    final boolean validateInputs(){
        boolean valid = true, invalid = false;
        String surname = editSurname.getText().toString().trim();
        if(TextUtils.isEmpty(surname)){
            showToast("Please enter Surname!");
            valid = invalid;
        }
        if(valid){
            String name = editName.getText().toString().trim();
            if(TextUtils.isEmpty(name)){
                showToast("Please enter Name!");
                valid = invalid;
            }
        }
        if(valid){
            // Localities are listed for Indian organisations only (initLocality).
            if(mOrgItem.countrycode == 91 && spinnerLocality.getSelectedItemPosition() == AdapterView.INVALID_POSITION){
                showToast("Please select locality!");
                valid = invalid;
            }
        }
        if(valid){
            if(TextUtils.equals(gender, "M") || TextUtils.equals(gender, "F")){
                // valid gender selection
            } else{
                showToast("Please select Gender!");
                valid = invalid;
            }
        }
        if(valid) {
            // The DOB text stays empty until onDatePicked fills it, so this check means a date has
            // been picked.
            String dob = editDOB.getText().toString();
            if (TextUtils.isEmpty(dob)) {
                showToast("Please select Date Of Birth!");
                valid = invalid;
            }
        }
        if(valid){
            // Fails on position 0 as well as on no selection (-1), so a profession must sit at
            // index 1 or above.
            if(spinnerProfessionType.getSelectedItemPosition() < 1){
                showToast("Please select Profession Type!");
                valid = invalid;
            }
        }
        if(valid) {
            String email = editEmail.getText().toString().trim();
            // Only emptiness is checked here.
            if (TextUtils.isEmpty(email)) {
                showToast("Please enter a valid Email!");
                valid = invalid;
            }
        }
        if(valid) {
            String phone = editPhoneNo.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                showToast("Please enter Mobile Number!");
                valid = invalid;
            } else if(phone.length() != 10){
                showToast("Please enter a valid Mobile Number!");
                valid = invalid;
            }
        }
        if(valid){
            String pw = editPassword.getText().toString().trim();
            if(TextUtils.isEmpty(pw)){
                showToast("Please enter a valid Password!");
                valid = invalid;
            }
        }
        return valid;
    }

    public final void submitForm() {
        boolean valid = validateInputs();
        // Validation runs first. checkInternet only shows a warning, and the upload starts only
        // when its own connection check passes.
        if (valid) {
            checkInternet();
            if (Utils.isInternetConnected(this)) {
                new UploadAsyncTask().execute();
            }
        }
    }

    /**
     * Splits the response on commas and succeeds only when the first part is exactly success; for
     * example, success,42 shows the toast and finishes. An empty response, which
     * uploadDataToServer returns after any exception, splits into no parts and shows the error
     * dialog, as does any other first part.
     */
    final void onDataSubmitted(String response){
        Log.d(TAG, "onDataSubmitted()-response: " + response);
        String[] parts = TextUtils.split(response, ",");
        if(parts.length >= 1 && TextUtils.equals(parts[0], "success")) {
            showToast("Member saved successfully!");
            finish();
        } else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("Error occurred while saving member to server!\nYour changes may not be saved!\n\nPlease try again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds a multipart/form-data POST by hand and returns the response body, or an empty string
     * when any exception is thrown. It runs on UploadAsyncTask's background thread and reads the
     * form fields and the image view directly. Each part is written as a boundary line, a
     * disposition header naming the field, a text content type, a Content-Length, a blank line,
     * and the value followed by CRLF.
     */
    public String uploadDataToServer(String targetUrl){
        String responseString = "";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        try {
            URL url = new URL(VanshApp.getInstance().rewriteUrl(targetUrl));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Chunked streaming lets the body be written without knowing its total length in
            // advance.
            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // This boundary must match the one written as two hyphens plus boundary before each
            // part below.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // firstname
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String firstname = editName.getText().toString().trim();
            Log.d(TAG, "firstname="+firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Length headers for user text count UTF-8 bytes, matching the bytes written next; for
            // example, a name of three two-byte characters is declared as 6.
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));

            // surname
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String surname = editSurname.getText().toString().trim();
            Log.d(TAG, "surname="+surname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"surname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + surname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((surname + lineEnd).getBytes("UTF-8"));

            // dob
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // Sent as year-month-day with a one-based, zero-padded month; for example, month index
            // 2 is written as 03.
            String dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", dobYear, dobMonth + 1, dobDay);
            Log.d(TAG, "dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Values written with writeBytes go out as one byte per char, so their char count
            // equals their byte length.
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);

            // phonenumber
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String phonenumber = editPhoneNo.getText().toString().trim();
            Log.d(TAG, "phonenumber=" + phonenumber);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + phonenumber.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((phonenumber + lineEnd).getBytes("UTF-8"));

            // countrycode
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String countrycode = String.valueOf(mOrgItem.countrycode);
            Log.d(TAG, "countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);

            // state
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // State and city come from the organisation, not from the form. A null value throws at
            // getBytes, and the catch turns that into an empty response.
            String state = mOrgItem.state;
            Log.d(TAG, "state=" + state);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((state + lineEnd).getBytes("UTF-8"));

            // city
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String city = mOrgItem.city;
            Log.d(TAG, "city=" + city);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((city + lineEnd).getBytes("UTF-8"));

            // locality
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // A spinner with no selection sends an empty locality.
            String locality = spinnerLocality.getSelectedItem() == null ? "" : spinnerLocality.getSelectedItem().toString();
            Log.d(TAG, "locality=" + locality);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"locality\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + locality.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((locality + lineEnd).getBytes("UTF-8"));

            // gender
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            Log.d(TAG, "gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);

            // actual_device_id
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String actual_device_id = Utils.getUniquePsuedoID();
            Log.d(TAG, "actual_device_id=" + actual_device_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"actual_device_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + actual_device_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(actual_device_id + lineEnd);

            // profession_type
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // validateInputs has already required a selection at position 1 or above before the
            // upload starts.
            String profession_type = spinnerProfessionType.getSelectedItem().toString();
            Log.d(TAG, "profession_type=" + profession_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + profession_type.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((profession_type + lineEnd).getBytes("UTF-8"));

            // designation
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String designation = getDesignation();
            Log.d(TAG, "designation=" + designation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + designation.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((designation + lineEnd).getBytes("UTF-8"));

            // companyname
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String companyname = getCompanyName();
            Log.d(TAG, "companyname=" + companyname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + companyname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((companyname + lineEnd).getBytes("UTF-8"));

            // email
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String email = editEmail.getText().toString().trim();
            Log.d(TAG, "email=" + email);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + email.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((email + lineEnd).getBytes("UTF-8"));

            // password
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String password = editPassword.getText().toString().trim();
            Log.d(TAG, "password=<hidden>");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"password\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((password + lineEnd).getBytes("UTF-8"));

            // organisation_id
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String organisation_id = String.valueOf(mOrgItem.organisation_id);
            Log.d(TAG, "organisation_id=" + organisation_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"organisation_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + organisation_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(organisation_id + lineEnd);

            // graduation
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // Graduation, post_graduation and doctorate are always sent empty from this screen.
            String graduation = "";
            Log.d(TAG, "graduation=" + graduation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"graduation\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(graduation + lineEnd);

            // post_graduation
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String post_graduation = "";
            Log.d(TAG, "post_graduation=" + post_graduation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"post_graduation\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(post_graduation + lineEnd);

            // doctorate
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String doctorate = "";
            Log.d(TAG, "doctorate=" + doctorate);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"doctorate\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(doctorate + lineEnd);

            // field1_value
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // All five custom values are sent, whatever totalfields is.
            String field1_value = getCustomFieldText(0);
            Log.d(TAG, "field1_value=" + field1_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field1_value\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field1_value.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((field1_value + lineEnd).getBytes("UTF-8"));

            // field2_value
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String field2_value = getCustomFieldText(1);
            Log.d(TAG, "field2_value=" + field2_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field2_value\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field2_value.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((field2_value + lineEnd).getBytes("UTF-8"));

            // field3_value
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String field3_value = getCustomFieldText(2);
            Log.d(TAG, "field3_value=" + field3_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field3_value\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field3_value.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((field3_value + lineEnd).getBytes("UTF-8"));

            // field4_value
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String field4_value = getCustomFieldText(3);
            Log.d(TAG, "field4_value=" + field4_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field4_value\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field4_value.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((field4_value + lineEnd).getBytes("UTF-8"));

            // field5_value
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String field5_value = getCustomFieldText(4);
            Log.d(TAG, "field5_value=" + field5_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field5_value\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field5_value.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((field5_value + lineEnd).getBytes("UTF-8"));
            // This boundary line opens the photo part; when no photo is attached, the body ends
            // with it.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // photo, sent as Base64 text
            Bitmap bitmap = null;
            // The cast relies on picAdded, which is set only after photoAdded has put a bitmap
            // into the view.
            if(picAdded) {
                Drawable drawable = imageView.getDrawable();
                BitmapDrawable bd = (BitmapDrawable) drawable;
                bitmap = bd.getBitmap();
            }
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo is sent as Base64 text of a quality-70 JPEG. Base64.DEFAULT inserts
                // line breaks and the declared length counts them; for example, 3000 JPEG bytes
                // give 4000 Base64 characters plus the breaks.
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

            outputStream.flush();
            // getResponseCode finishes sending the request and waits for the server's status
            // before the body is read.
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Log.d(TAG, "Server Response Code  " + serverResponseCode);
            Log.d(TAG, "Server Response Message " + serverResponseMessage);
            // The body is read one byte at a time, each byte appended as one char, until the
            // stream ends.
            InputStream is = connection.getInputStream();
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1 && (cal.getTime().getTime() - start_time) <= 30000) {
                b.append((char) ch);
            }
            responseString = b.toString();
            Log.d(TAG, "responseString: " + responseString);
            outputStream.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * A null parse leaves jad null, so the next onResume fetches again.
     */
    final void onAddressLoaded(String json){
        jad = JAddresses.parseJson(json);
        if(jad != null) {
            initLocality();
        }
    }

    final void initLocality(){
        // Fills and preselects the locality spinner only for country code 91; for other codes the
        // spinner is left as the layout sets it.
        if(mOrgItem.countrycode == 91) {
            populateLocalitySpinner(mOrgItem.state, mOrgItem.city);
            selectLocality(mOrgItem.locality);
        }
    }

    /**
     * Reuses the cached tree when it has any state and warns when offline. Otherwise it posts to
     * the address endpoint behind a busy dialog that both callbacks dismiss.
     */
    final void fetchAddresses(){
        if(jad != null && jad.states.size() > 0){
            initLocality();
        }
        else if(!Utils.isInternetConnected(this)){
            checkInternet();
        }
        else {
            showBusy(true);
            // The queue is fetched lazily here, which is why onStop checks requestQ for null.
            if(requestQ == null){
                setupRequestQueue();
            }
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onAddressLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server!\nPlease check your internet connection and try again.");
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("get", "address");
                    Utils.dumpParams(URL_get_addresses, params);
                    return params;
                }
            };
            // tag the request to add to queue
            req.setTag(request_tag_addresses);
            // Add the request to the RequestQueue.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            // The retry policy set above starts with a 10 second timeout and a backoff multiplier
            // of 2, and each timeout grows by twice itself: 10, 30, 90, then 270 seconds across
            // the first try and three retries.
            requestQ.add(req);
        }
    }

    /**
     * Runs the upload off the main thread. onPreExecute and onPostExecute run on the main thread,
     * so they can show and dismiss the busy dialog, touch views and finish the activity. As an
     * inner class it holds the activity until the upload returns.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the raw response, or an empty string on failure, which onDataSubmitted
            // treats as an error.
            String result = uploadDataToServer(URL_add_member);
            Log.d(TAG, "uploadDataToServer():result: "+ result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showBusy(false);
            onDataSubmitted(result);
        }
    }

}
