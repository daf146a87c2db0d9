/*
 * Adds EditProfileFragment under the tag "epf" on first creation and routes the form's
 * interactions back to it through getMainFragment. Photo results are decoded into a bitmap and
 * passed to photoAdded, and a picked date is written into the fragment's dob fields and text.
 * Searchable-list picks go to the handler that matches the interaction code. Lists are stacked
 * over the form on the back stack, so back closes a list before it cancels the screen. Submission
 * is done by the fragment, and its outcome comes back through dataSubmitted.
 */
package air.animatorapp.android;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

/**
 * Hosts EditProfileFragment, as AddIndividualActivity hosts AddIndividualFragment: it shows the
 * date picker and the searchable lists for the fragment, takes the photo, gender and submit
 * clicks of the form, and ends once the profile is saved.
 */
public class EditProfileActivity extends Activity implements DatePickerFragment.DatePickerFragmentListener,
        SearchableListFragment.OnSearchableListInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores "epf" itself; adding it again would stack a second form.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container, new EditProfileFragment(), "epf");
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // With nothing on the back stack the form itself is showing, so back leaves with
        // RESULT_CANCELED; otherwise it only closes the topmost searchable list.
        if (mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
        else
            mgr.popBackStack();
    }

    /**
     * Looks the form up by the tag given in onCreate. Every caller dereferences the result, so
     * these handlers rely on the form being attached.
     */
    private EditProfileFragment getMainFragment() {
        return (EditProfileFragment) (getFragmentManager().findFragmentByTag("epf"));
    }

    // The photo chooser is AddIndividualActivity's; once the camera permission is granted, the photo is taken.
    public void onClickAddPhoto(View v) {
        AddIndividualActivity.selectImage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AddIndividualActivity.REQUEST_CODE_ASK_PERMISSIONS) {
            // Only the first result is checked; an empty array, as when the permission request is
            // interrupted, takes no photo.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                AddIndividualActivity.takeSnap(this);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data are ignored silently, and an unknown request
        // code also returns before the toast.
        if (resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = null;
            if (requestCode == AddIndividualActivity.SELECT_FILE) {
                try {
                    // A failed read only logs the exception and leaves bitmap null, which then
                    // reaches the error toast below.
                    bitmap = Utils.getCorrectlyOrientedImage(this, data.getData(), 512);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == AddIndividualActivity.REQUEST_CAMERA && data.getExtras() != null) {
                // The camera result carries its bitmap under the "data" extra; if that extra is
                // missing, bitmap stays null and the toast shows.
                bitmap = (Bitmap) data.getExtras().get("data");
            } else
                return;

            if (bitmap == null)
                Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
            else
                getMainFragment().photoAdded(bitmap);
        }
    }

    public void showDatePicker() {
        EditProfileFragment epf = getMainFragment();
        // The picker opens on the date the form already holds, with the month zero-based as
        // DatePicker expects.
        DatePickerFragment datePicker = DatePickerFragment.createInstance
                (epf.dobYear, epf.dobMonth, epf.dobDay);
        datePicker.show(getFragmentManager(), "datepicker");
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dialog.dismiss();
        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        EditProfileFragment epf = getMainFragment();
        // The month is shown one-based, so monthOfYear 7 appears as 8. The age is only the current
        // year minus the birth year, with no regard to day or month.
        epf.editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " (" + (curyear - year) + " years)");
        // The fields keep the zero-based month, so the next showDatePicker reopens on this same
        // date.
        epf.dobDay = dayOfMonth;
        epf.dobMonth = monthOfYear;
        epf.dobYear = year;
    }

    public void onClickSubmit(View v) {
        getMainFragment().submitForm();
    }

    public void onClick_RB_Male(View v) {
        getMainFragment().genderSelected("M");
    }

    public void onClick_RB_Female(View v) {
        getMainFragment().genderSelected("F");
    }

    /**
     * Called with the body of update_userprofile.php, or "error" when the upload failed.
     */
    public void dataSubmitted(String updateResponse) {
        // Any body other than exactly "success", including "error" or null, keeps the screen open
        // behind an alert so the user can try again.
        if (TextUtils.equals(updateResponse, "success")) {
            Toast.makeText(this, "Profile saved successfully!", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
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

    public void showSearchableListFragment(int interactionCode, String current, String[] data) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        SearchableListFragment fragment = SearchableListFragment.createInstance(interactionCode, current, data);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The list is added over the form rather than replacing it, so the form's views and state
        // stay in place. addToBackStack lets onBackPressed pop the list later.
        transaction.add(R.id.container, fragment, "slf");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onItemSelected(int interactionCode, String item) {
        EditProfileFragment fragment = getMainFragment();
        switch (interactionCode) {
            // The codes are AddIndividualActivity's, so the same list fragment serves both forms;
            // an unknown code passes no item but still closes the list.
            case AddIndividualActivity.SLIC_PICK_CASTE:
                fragment.onCasteSelected(item);
                break;
            case AddIndividualActivity.SLIC_PICK_LOCALITY:
                fragment.onLocalitySelected(item);
                break;
            case AddIndividualActivity.SLIC_PICK_LANGUAGE:
                fragment.onLanguageSelected(item);
                break;
        }
        // The list is on the back stack, so this pops it instead of leaving the activity.
        onBackPressed();
    }
}
