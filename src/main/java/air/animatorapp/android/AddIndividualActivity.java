/*
 * Hosts the add-person flow in one container: on a fresh start it shows the person-entry form,
 * tagged "aif", or the OTP screen when the otp_only extra is set. View click handlers, the photo
 * chooser, the date picker and searchable-list picks all reach this activity and are forwarded to
 * the form fragment, which it looks up lazily by tag. After the form's data is posted,
 * dataSubmitted may send the stored gcm_token to the server and then swaps in the auto-join
 * screen. That screen's join and skip callbacks end the activity with RESULT_OK. The user and
 * global ids live in fields that survive recreation through the saved bundle.
 */
package air.animatorapp.android;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JUserInfo;
import air.animatorapp.android.Organizations.MyOrgsActivity;
import air.animatorapp.android.Organizations.MyOrgsListActivity;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddIndividualActivity extends Activity implements DatePickerFragment.DatePickerFragmentListener,
        SearchableListFragment.OnSearchableListInteractionListener {
    private static final String TAG = "AddIndividualActivity";

    private static final String request_tag = "tag_get_userinfo";
    private static final String URL_get_userinfo = "https://server.example/heads/get_userinfo.php";

    /**
     * Request code sent with the CAMERA permission request from takeSnapWrapper.
     */
    static final int REQUEST_CODE_ASK_PERMISSIONS = 245;

    /**
     * Request codes that the photo chooser passes to startActivityForResult and that
     * onActivityResult matches on.
     */
    static final int REQUEST_CAMERA = 2;
    static final int SELECT_FILE = 3;

    DatePickerFragment datePicker;
    /**
     * Cached form fragment. After recreation it stays null until checkFragment or onActivityResult
     * looks it up again, because onCreate assigns it only on a fresh start.
     */
    Fragment fragment;
    private boolean otp_only = false;
    private String mGlobalId;
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_individual);
        // Fragments are added only on a fresh start. After recreation the FragmentManager restores
        // the existing fragment, so adding again would stack a second one, and the ids come from
        // the saved bundle instead.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            otp_only = i.getBooleanExtra("otp_only", false);
            if (i.hasExtra("user_id"))
                mUserId = i.getStringExtra("user_id");
            if (i.hasExtra("global_id"))
                mGlobalId = i.getStringExtra("global_id");

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (!otp_only) {
                fragment = new AddIndividualFragment();
                // The tag "aif" is what checkFragment and getMainFragment search for.
                ft.add(R.id.container, fragment, "aif");
                ft.commit();
            } else {
                Fragment otpfragment = new OTPFragment();
                // Added without a tag, so in otp_only mode checkFragment finds no form fragment.
                ft.add(R.id.container, otpfragment);
                ft.commit();
            }
        } else {
            otp_only = savedInstanceState.getBoolean("otp_only");
            mUserId = savedInstanceState.getString("user_id");
            mGlobalId = savedInstanceState.getString("global_id");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("otp_only", otp_only);
        outState.putString("user_id", mUserId);
        outState.putString("global_id", mGlobalId);
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // With no back-stack entries, meaning no searchable list is open, back leaves the activity
        // as cancelled. Otherwise it only pops the list that showSearchableListFragment added,
        // which returns to the form.
        if (mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
        else
            mgr.popBackStack();
    }

    public void onClickAddPhoto(View v) {
        selectImage(this);
    }

    // EditProfileActivity uses this photo chooser too: the result comes to the activity passed, with these request codes.
    static void selectImage(final Activity activity) {
        final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label text, so a renamed item needs the same change here.
                if (items[item].equals("Take Photo")) {
                    takeSnapWrapper(activity);
                } else if (items[item].equals("Choose from Library")) {
                    // The gallery result comes back to the given activity under SELECT_FILE.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    activity.startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private static void takeSnapWrapper(final Activity activity) {
        // If permission is missing, it asks for it, after an explanation dialog when the system
        // says a rationale should be shown. It then returns without opening the camera in this
        // call.
        int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "CAMERA permission is NOT granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Utils.showMessageOKCancel(
                        activity,
                        "You need to allow access to camera to take snapshot!",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        }
                );
                return;
            } else
                Log.e(TAG, "Requesting CAMERA permission...");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_ASK_PERMISSIONS);
        } else
            takeSnap(activity);
    }

    static void takeSnap(Activity activity) {
        // With no output URI, the camera app returns only a small bitmap in the "data" extra,
        // which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and captures are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                try {
                    // A null bitmap is reported by toast, and load exceptions are only printed, so
                    // the form is left unchanged in both cases.
                    Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
                    if (bitmap == null)
                        Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
                    else {
                        // Looks up by container id rather than by the "aif" tag that checkFragment
                        // uses.
                        if (fragment == null)
                            fragment = getFragmentManager().findFragmentById(R.id.container);
                        ((AddIndividualFragment) fragment).photoAdded(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == REQUEST_CAMERA) {
                // Reads the bitmap the camera app put in the "data" extra.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                checkFragment();
                ((AddIndividualFragment) fragment).photoAdded(bitmap);
            }
        }
    }

    public void showDatePicker() {
        checkFragment();
        AddIndividualFragment aif = (AddIndividualFragment) fragment;
        // Opens the picker at the date last stored on the form. onDatePicked writes the chosen
        // date back into the same three fields.
        datePicker = DatePickerFragment.createInstance
                (aif.dobYear, aif.dobMonth, aif.dobDay);
        datePicker.show(getFragmentManager(), "datepicker");
    }

    /**
     * Lazy lookup that refills the cache after recreation; it relies on the form having been added
     * with the "aif" tag.
     */
    private void checkFragment() {
        if (fragment == null)
            fragment = getFragmentManager().findFragmentByTag("aif");
    }

    private AddIndividualFragment getMainFragment() {
        return (AddIndividualFragment) (getFragmentManager().findFragmentByTag("aif"));
    }

    public void onClickSubmit (View v) {
        checkFragment();
        ((AddIndividualFragment) fragment).submitForm();
    }

    public void onClick_RB_Male(View v) {
        checkFragment();
        ((AddIndividualFragment) fragment).genderSelected("M");
    }

    public void onClick_RB_Female(View v) {
        checkFragment();
        ((AddIndividualFragment) fragment).genderSelected("F");
    }

    /**
     * Stores the id both in Utils storage, which sendTokenToServer and AutoJoinFragment read, and
     * in mUserId, which getMemberId returns and otpVerificationSuccess saves again.
     */
    public void setPersonId(String id) {
        Utils.setMemberId(this, id);
        this.mUserId = id;
    }

    public void setGlobalId(String id) {
        Utils.setGlobalId(this, id);
        this.mGlobalId = id;
    }

    public String getMemberId() {
        Log.e(TAG, "getMemberId() called. returning " + mUserId);
        return mUserId;
    }

    final void showBusy(final boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    public void dataSubmitted() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The token is sent only when a non-empty gcm_token exists and sentTokenToServer is still
        // false. That flag is set only in the request's success handler, so a failed send is tried
        // again on the next call.
        boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
        String token = sharedPreferences.getString("gcm_token", "");
        if (!TextUtils.isEmpty(token) && !sentToken)
            sendTokenToServer(token);
        Utils.setOTPVerified(this, true);
        Utils.setLoginPersisted(this, true);

        // showAutoJoinFragment
        FragmentManager fm = getFragmentManager();
        Fragment fragment = new AutoJoinFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes the form, and nothing is added to the back stack. Back from the
        // auto-join screen therefore exits the activity as cancelled.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    final void sendTokenToServer(final String token) {
        if (!Utils.isInternetConnected(this))
            Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
        else {
            AddIndividualActivity.this.showBusy(true);

            // POST built from getParams. On success it marks the token as sent and passes the
            // response to JUserInfo.parseJson; on failure it only shows a toast.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_get_userinfo,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                            AddIndividualActivity.this.showBusy(false);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddIndividualActivity.this);
                            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

                            JUserInfo.parseJson(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                            AddIndividualActivity.this.showBusy(false);
                            Toast.makeText(AddIndividualActivity.this, "Error communicating with server!\nPlease check your internet and try again.", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Reads the member id from Utils storage, which is the value setPersonId
                    // saved, not the mUserId field.
                    params.put("user_id", Utils.getMemberId(AddIndividualActivity.this));
                    params.put("token_id", token);
                    params.put("actual_device_id", Utils.getUniquePsuedoID());
                    params.put("version_no", "1.8.5");
                    params.put("android_version", Build.VERSION.RELEASE);
                    params.put("getdata", "true");

                    Utils.dumpParams(URL_get_userinfo, params);
                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(stringRequest, request_tag, false);
        }
    }

    /**
     * Saves the join data and opens the organization screen with the item and the exitonback flag.
     * It then closes this flow with RESULT_OK.
     */
    public void onJoinResponse(JOrgItem orgItem) {
        Utils.saveAutoJoinData(this, orgItem);
        Intent i = new Intent(this, MyOrgsActivity.class);
        i.putExtra("myorg_item", orgItem);
        i.putExtra("exitonback", true);
        startActivity(i);
        setResult(RESULT_OK);
        finish();
    }

    public void onSkipJoin() {
        startActivity(new Intent(this, MyOrgsListActivity.class));
        setResult(RESULT_OK);
        finish();
    }

    public void otpVerificationSuccess () {
        Log.e(TAG, String.format("Saving IDS-UserId: %s", mUserId));
        // Saves mUserId again. In otp_only mode this is the user_id extra or the value restored
        // from the saved bundle.
        Utils.setMemberId(this, mUserId);
        Utils.setOTPVerified(this, true);
        Utils.setLoginPersisted(this, true);
        Toast.makeText(this, "Your data added successfully!", Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    final EditText getEditDOB() {
        return (EditText) findViewById(R.id.editDOB);
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dialog.dismiss();
        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        EditText editDOB = getEditDOB();
        // monthOfYear is zero-based, so 0 is shown as 1. The bracketed age is only the current
        // year minus the picked year, with no day or month check.
        editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " (" + (curyear - year) + " years)");
        checkFragment();
        AddIndividualFragment aif = (AddIndividualFragment) fragment;
        aif.dobDay = dayOfMonth;
        // Kept zero-based, matching what showDatePicker hands to
        // DatePickerFragment.createInstance.
        aif.dobMonth = monthOfYear;
        aif.dobYear = year;
    }

    // code for SearchableListFragment
    public static final int SLIC_PICK_CASTE = 0;
    /**
     * Codes that tell which form field a list pick fills. They are passed into the list fragment
     * and come back in onItemSelected.
     */
    public static final int SLIC_PICK_LOCALITY = 1;
    public static final int SLIC_PICK_LANGUAGE = 2;

    public void showSearchableListFragment(int interactionCode, String curCaste, String[] data) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        SearchableListFragment fragment = SearchableListFragment.createInstance(interactionCode, curCaste, data);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added on top of the form instead of replacing it, and put on the back stack, so the form
        // keeps its state and onBackPressed can pop the list.
        transaction.add(R.id.container, fragment, "slf");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onItemSelected(int interactionCode, String item) {
        AddIndividualFragment fragment = getMainFragment();
        // Unknown codes select nothing, but the list is still closed.
        switch (interactionCode) {
            case SLIC_PICK_CASTE:
                fragment.onCasteSelected(item);
                break;
            case SLIC_PICK_LOCALITY:
                fragment.onLocalitySelected(item);
                break;
            case SLIC_PICK_LANGUAGE:
                fragment.onLanguageSelected(item);
                break;
        }
        // Pops the list from the back stack and returns to the form.
        onBackPressed();
    }
}
