/*
 * Shows a full-window add-member form and holds the chosen date of birth, which starts as today,
 * in dobYear, dobMonth and dobDay. The DateListener getters expose that date, and onDatePicked
 * replaces it and writes a readable form into the date box. submitData validates, checks
 * connectivity, shows progress and queues a Volley POST whose body getParams reads from the
 * dialog's views and from the host's organisation. Its pending request is cancelled in onStop, and
 * the host must implement OrgDataListener or attach throws.
 */
package air.animatorapp.android.Dialogs;

import air.animatorapp.android.DateListener;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Organizations.OrgDataListener;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyOrgAddMemberFragment extends DialogFragment implements DateListener {

    private static final String request_tag = "add_member_request";
    RadioGroup radioGroupGender;
    EditText editDOB;
    OrgDataListener mListener;
    /**
     * The month is 0-based, as in Calendar, and 1 is added only when it is sent or shown.
     */
    public int dobYear, dobMonth, dobDay;
    private static final String TAG = "MyOrgAddMemberFragment";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OrgDataListener) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement OrgDataListener interface! (called from MyOrgAddMemberFragment)";
            Log.e(TAG, msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_org_add_member, null);
        // An alpha of 0 makes the window background invisible, so only the inflated layout is
        // drawn.
        Drawable d = new ColorDrawable(Color.BLACK);d.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);
        // Defaults to today, so the getters return a real date before the user picks one.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);
        editDOB = (EditText) view.findViewById(R.id.editDOB);
        radioGroupGender = (RadioGroup) view.findViewById(R.id.radio_gender);
        // Tapping the date box and tapping the calendar button both go to showDatePicker.
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton ibDate = (ImageButton) view.findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Touching outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStop() {
        // Drops a pending add-member request when the fragment stops.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    final void showToast(String msg) {Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();}

    final void showBusy(boolean flag) {
        if (flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    final void showDatePicker() {

    }

    final boolean validateInputs() {
        return true;
    }

    private static final String URL_add_member = "https://backend.example/heads/add_organisation_member.php";

    final void submitData() {
        // Validation and the connectivity check both run before the busy indicator appears.
        if (!validateInputs()) return;
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_add_member, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                showToast("Member added successfully!");
                // On success the dialog is closed and the response body is only logged; on error
                // below it stays open for a retry.
                getDialog().cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                showToast("Error submitting data!\nCheck your internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The member's details as MyOrgAddMemberActivity sends them: what the dialog's views hold, and the
                // organisation's country, state and city.
                JOrgItem org = mListener.getMyOrgItem();
                Dialog d = getDialog();
                params.put("organisation_id", String.valueOf(org.organisation_id));
                params.put("firstname", ((EditText) d.findViewById(R.id.edit_name)).getText().toString().trim());
                params.put("surname", ((EditText) d.findViewById(R.id.edit_surname)).getText().toString().trim());
                // Zero-padded ISO order with the month moved to 1-based, so year 1990, month 4 and
                // day 7 become 1990-05-07.
                params.put("dob", String.format(Locale.getDefault(), "%04d-%02d-%02d", dobYear, dobMonth + 1, dobDay));
                params.put("phonenumber", ((EditText) d.findViewById(R.id.edit_phoneno)).getText().toString().trim());
                params.put("countrycode", String.valueOf(org.countrycode));
                params.put("state", org.state);
                params.put("city", org.city);
                Object locality = ((Spinner) d.findViewById(R.id.spinner_locality)).getSelectedItem();
                // An empty locality spinner gives an empty string instead of failing.
                params.put("locality", locality == null ? "" : locality.toString());
                // F only when the group's second child is checked; any other state, including
                // nothing checked, sends M.
                params.put("gender", ((RadioButton) radioGroupGender.getChildAt(1)).isChecked() ? "F" : "M");
                params.put("actual_device_id", Utils.getUniquePsuedoID());
                params.put("profession_type", ((Spinner) d.findViewById(R.id.spinner_profession_type)).getSelectedItem().toString());
                params.put("designation", ((EditText) d.findViewById(R.id.edit_designation)).getText().toString().trim());
                params.put("companyname", ((EditText) d.findViewById(R.id.edit_companyname)).getText().toString().trim());
                params.put("email", ((EditText) d.findViewById(R.id.edit_email)).getText().toString().trim());
                params.put("password", ((EditText) d.findViewById(R.id.edit_password)).getText().toString().trim());
                Utils.dumpParams(URL_add_member, params);
                return params;
            }
        };
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }

    @Override
    public int getYear() {return dobYear;}

    @Override
    public int getMonth() {return dobMonth;}

    @Override
    public int getDay() {return dobDay;}

    @Override
    public void onDatePicked(int year, int month, int day) {
        // The date is stored first so that later getters and getParams see the new value.
        dobYear = year;dobMonth = month;dobDay = day;
        int curyear = Calendar.getInstance().get(Calendar.YEAR);
        // Year 2000, month 0 and day 5 in a current year of 2025 show "5/1/2000 (25 years)"; the
        // age is the difference in years only.
        editDOB.setText(String.valueOf(day) + "/" + String.valueOf(month+1) + "/" + String.valueOf(year) + " (" + String.valueOf(curyear - year) + " years)");
    }
}
