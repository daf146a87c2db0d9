/*
 * Hosts the organisation's matrimony signup form: the layout holds a MyOrgMatSignupFragment with
 * id mat_signup, and this activity receives the layout's onClick events, picker callbacks and
 * photo results and forwards each to that fragment. Date and time of birth live in the fragment's
 * fields; pickers are seeded from them, and the callbacks write the chosen values back and fill
 * the matching text fields. A photo comes either from the camera, after a runtime CAMERA
 * permission check, or from the gallery, and both paths end in onActivityResult passing a bitmap
 * to photoAdded. The organisation item comes from the intent or from saved state and is exposed
 * through getOrgItem.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Dialogs.TimePickerFragment;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class MyOrgMatSignupActivity extends FragmentActivity
        implements
        DatePickerFragment.DatePickerFragmentListener,
        TimePickerFragment.TimePickerFragmentListener
{
    private static final String TAG = "MyOrgMatSignupAC";

    /**
     * These keep the last picker shown; each call to showDatePicker or showTimePicker replaces
     * them.
     */
    DatePickerFragment datePicker;
    TimePickerFragment timePicker;
    /**
     * This may still be null right after onCreate, so every forwarding method calls checkFragment
     * before casting it.
     */
    Fragment fragment;
    JOrgItem mOrgItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorg_mat_signup);

        fragment = getSupportFragmentManager().findFragmentById(R.id.mat_signup);
        // A saved state takes priority over the intent extra, in the same way as in the profiles
        // list.
        mOrgItem = savedInstanceState != null ? savedInstanceState.getParcelable("org_item"): getIntent().getParcelableExtra("org_item");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mOrgItem!=null)
            outState.putParcelable("org_item",mOrgItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This only fills the field when onCreate left it null.
        if(mOrgItem==null)
            mOrgItem=savedInstanceState.getParcelable("org_item");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This looks the fragment up again only when the field is null; once it is found, the
     * reference is kept.
     */
    private void checkFragment()
    {
        if(fragment==null)
            fragment = getSupportFragmentManager().findFragmentById(R.id.mat_signup);
    }

    /**
     * The fragment gets "M" for male and "F" for female, as one-letter codes.
     */
    public void onClick_RB_Male(View v)
    {
        checkFragment();
        ((MyOrgMatSignupFragment)fragment).genderSelected("M");
    }

    public void onClick_RB_Female(View v)
    {
        checkFragment();
        ((MyOrgMatSignupFragment)fragment).genderSelected("F");
    }

    /**
     * All validation and sending is left to the fragment's submitForm.
     */
    public void onClickSubmit(View v)
    {
        checkFragment();
        ((MyOrgMatSignupFragment)fragment).submitForm();
    }

    public void showDatePicker()
    {
        checkFragment();
        MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment)fragment;
        // The picker opens on the fragment's stored year, month and day, so reopening it shows the
        // last choice.
        datePicker = DatePickerFragment.createInstance(sf.dobYear, sf.dobMonth, sf.dobDay);
        // The pickers are platform DialogFragments, which is why they are shown through
        // getFragmentManager and not the support manager.
        datePicker.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker()
    {
        checkFragment();
        MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment)fragment;
        timePicker = TimePickerFragment.createInstance(sf.tobHour, sf.tobMinute);
        timePicker.show(getFragmentManager(), "timePicker");
    }


    final EditText getEditDOB()
    {
        return (EditText)findViewById(R.id.editDOB);
    }

    final EditText getEditTOB()
    {
        return (EditText)findViewById(R.id.editTOB);
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dialog.dismiss();

        // Age is the current year minus the chosen year only; month and day are not compared.
        int curyear = Calendar.getInstance().get(Calendar.YEAR);

        EditText editDOB = getEditDOB();
        // monthOfYear is 0-based, so 0 is shown as 1, and the age in years is added after the
        // date.
        editDOB.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year+" ("+(curyear-year)+" years)");


        checkFragment();
        MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment)fragment;
        sf.dobDay=dayOfMonth;
        // The fragment stores the 0-based month, matching what DatePickerFragment.createInstance
        // is given when the picker is reopened.
        sf.dobMonth=monthOfYear;
        sf.dobYear=year;
    }

    @Override
    public void onTimePicked(DialogFragment dialog, TimePicker view, int hourOfDay, int minute) {
        dialog.dismiss();

        EditText editTOB = getEditTOB();
        // Hour and minute are joined without padding, so 9 and 5 show as 9:5.
        editTOB.setText(hourOfDay+":"+minute);

        checkFragment();
        MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment)fragment;
        sf.tobHour = hourOfDay;
        sf.tobMinute = minute;
    }

    /**
     * The two request codes tell onActivityResult whether a result came from the camera or from
     * the gallery chooser.
     */
    private final int REQUEST_CAMERA = 2;
    private final int SELECT_FILE = 3;

    public void onClickAddPhoto(View v) {
        selectImage();
    }

    private void selectImage() {
        // Choices are matched by their label text in onClick, so changing a label means changing
        // its comparison too.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takeSnapWrapper();
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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
     * This code ties the permission request here to the matching case in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 245;

    private void takeSnapWrapper()
    {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // When the permission is already granted, the camera starts at once; otherwise it is
        // requested, and takeSnap runs from onRequestPermissionsResult.
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "CAMERA permission is NOT granted");

            // The rationale is wanted after an earlier denial; the explanation is shown first and
            // the request only goes out when the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Utils.showMessageOKCancel(
                        this,
                        "You need to allow access to camera to take snapshot!",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MyOrgMatSignupActivity.this,
                                        new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        }
                );
            } else {
                Log.e(TAG, "Requesting CAMERA permission...");
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
            }

        } else {
            takeSnap();
        }
    }

    private void takeSnap() {
        // Without EXTRA_OUTPUT the camera app returns only a small bitmap in the result extras
        // under "data", which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    takeSnap();

                } else {
                    // Permission Denied
                    Toast.makeText(this, "CAMERA access permission denied!", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                // Unknown request codes go to the base class, so permission requests made by
                // fragments are not swallowed here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled pick or capture, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                Bitmap bitmap;
                try {
                    // The image is loaded through Utils with 512 as the size argument; a null
                    // result shows a toast and the fragment gets nothing.
                    bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
                    if (bitmap == null) {
                        Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    checkFragment();
                    ((MyOrgMatSignupFragment)fragment).photoAdded(bitmap);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == REQUEST_CAMERA) {
                // The camera thumbnail is taken from the extras under "data", as returned by
                // ACTION_IMAGE_CAPTURE.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // code to display snapshot
                checkFragment();
                ((MyOrgMatSignupFragment)fragment).photoAdded(bitmap);
            }
        }
    }

    /**
     * This returns the organisation item read in onCreate or onRestoreInstanceState; it may be
     * null.
     */
    public JOrgItem getOrgItem()
    {
        return mOrgItem;
    }

}
