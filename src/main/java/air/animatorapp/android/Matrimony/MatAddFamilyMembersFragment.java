/*
 * Shows a form for one family member's relation, name, education, profession, company, designation
 * and marital status, and posts it to the server either as a new entry or as an update of an
 * existing one. createInstance packs the member and an editing flag into the arguments, onCreate
 * reads them back, and onCreateView fills the form from the member when editing. The save button
 * runs submitForm, which checks the name and the connection, shows a progress dialog and queues a
 * Volley POST whose endpoint, tag and key field depend on the flag. On success the form values go
 * to the hosting MatManageFamilyMembersActivity and the fragment is popped, while onStop cancels
 * pending requests and clears the dialog.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JFamilyMember;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MatAddFamilyMembersFragment extends Fragment {
    private static final String TAG = "MatAddFamilyMembersFragment";
    private static final String request_tag = "tag_add_family_member";
    private static final String request_tag_update = "tag_update_family_member";
    private static final String URL_add_family_member = "https://api.example/heads/add_familyinfo.php";
    private static final String URL_update_family_member = "https://api.example/heads/update_familyinfo.php";

    Spinner spinnerRelation;

    /**
     * Chooses between update and add mode: it selects the endpoint, the request tag, and whether
     * the member's autonum or the host's matid is sent.
     */
    private boolean isEditing = false;
    /**
     * Comes from the arguments and may be null in add mode; it is read only when editing, to
     * prefill the form and to supply autonum.
     */
    JFamilyMember member;

    public MatAddFamilyMembersFragment() {
    }

    /**
     * Building the fragment through this factory is what makes onCreate work, since onCreate reads
     * both values from the arguments without a null check.
     */
    public static MatAddFamilyMembersFragment createInstance(JFamilyMember member, boolean isEditing){
        MatAddFamilyMembersFragment f = new MatAddFamilyMembersFragment();
        Bundle args = new Bundle();
        args.putParcelable("member", member);
        args.putBoolean("is_family_member_editing", isEditing);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null for a fragment made with the bare constructor, and this line
        // would then throw.
        Bundle args = getArguments();
        member = args.getParcelable("member");
        isEditing = args.getBoolean("is_family_member_editing", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_add_family_members, container, false);

        spinnerRelation = (Spinner)v.findViewById(R.id.spinnerRelation);
        spinnerRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares the item text, not its position, so only the exact labels "Brother" and
                // "Sister" show the marital-status row and every other relation hides it.
                String selected = spinnerRelation.getSelectedItem().toString();
                if( TextUtils.equals(selected, "Brother") || TextUtils.equals(selected, "Sister") ) {
                    showMaritalStatus(true);
                } else {
                    showMaritalStatus(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new SaveButtonHandler());

        // The relation selection made inside populateData reaches the listener above, so the
        // marital-status row follows the stored relation.
        if( isEditing && member != null ) {
            populateData(v);
        }


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_add_family_members);
    }

    @Override
    public void onStop() {
        // Cancelling both tags stops Volley from delivering a response after the fragment stops.
        // The listeners, which dismiss the progress dialog, then do not run: it is dismissed here.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        VanshApp.getInstance().cancelPendingRequests(request_tag_update);
        if (busy) showBusy(false);
        super.onStop();
    }

    final void showMaritalStatus(boolean status) {
        // Finds the views through the activity rather than the fragment's own view, so the lookup
        // succeeds only once the fragment's layout is attached to the activity window.
        TextView labelMaritalStatus = (TextView)getActivity().findViewById(R.id.labelMaritalStatus);
        Spinner spinnerMaritalStatus = (Spinner)getActivity().findViewById(R.id.spinnerMaritalStatus);
        labelMaritalStatus.setVisibility(status ? View.VISIBLE : View.GONE);
        spinnerMaritalStatus.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    final MatManageFamilyMembersActivity getParentActivity() {
        return (MatManageFamilyMembersActivity)getActivity();
    }

    final void checkInternet() {
        if( !Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Records whether this fragment opened the progress dialog, so that onStop dismisses it only
     * in that case.
     */
    private boolean busy = false;

    final void showBusy(boolean isBusy) {
        busy = isBusy;
        if( isBusy ) Progressor.show(getActivity(), "", "Please wait..."); else Progressor.dismiss();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the name is required, and a name of only spaces fails because getName trims it to an
     * empty string.
     */
    final boolean validateInputs() {
        boolean status = false;
        String name = getName();
        if( TextUtils.isEmpty(name) ) {
            showToast("Please enter a valid name!");
            status = false;
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Each spinner is matched by exact text against its string array. A stored value that is not
     * in the array, such as a relation spelled differently, leaves that spinner at its default
     * item.
     */
    final void populateData(View v) {
        int i = 0;
        String [] relations = getResources().getStringArray(R.array.relations_array);
        for(i = 0; i < relations.length; i++) {
            if(TextUtils.equals(relations[i], member.relationtype) ) {
                spinnerRelation.setSelection(i);
                break;
            }
        }
        EditText et = (EditText)v.findViewById(R.id.editName);
        et.setText(member.relation_name);

        // An empty stored value skips the lookup, so the spinner keeps its default item.
        if( !TextUtils.isEmpty(member.education)) {
            String [] educations = getResources().getStringArray(R.array.education_array);
            for(i = 0; i < educations.length; i++) {
                if(TextUtils.equals(educations[i], member.education) ) {
                    Spinner spinnerEdu = (Spinner)v.findViewById(R.id.spinnerEducation);
                    spinnerEdu.setSelection(i);
                    break;
                }
            }
        }

        if( !TextUtils.isEmpty(member.profession)) {
            String [] professions = getResources().getStringArray(R.array.matprefs_profession_array);
            for(i = 0; i < professions.length; i++) {
                if(TextUtils.equals(professions[i], member.profession) ) {
                    Spinner spinnerProfession = (Spinner)v.findViewById(R.id.spinnerProfession);
                    spinnerProfession.setSelection(i);
                    break;
                }
            }
        }

        et = (EditText)v.findViewById(R.id.editCompany);
        et.setText(member.companyname);

        et = (EditText)v.findViewById(R.id.editDesignation);
        et.setText(member.designation);


        if( !TextUtils.isEmpty(member.marital_status)) {
            String [] stats = getResources().getStringArray(R.array.marital_status_array);
            for(i = 0; i < stats.length; i++) {
                if(TextUtils.equals(stats[i], member.marital_status) ) {
                    Spinner spinnerMaritalStatus = (Spinner)v.findViewById(R.id.spinnerMaritalStatus);
                    spinnerMaritalStatus.setSelection(i);
                    break;
                }
            }
        }

    }

    /**
     * The member handed on uses -1 as its id and is built from the current form values, not from
     * the response text.
     */
    final void onDataSubmitted(String responseData) {
        showToast("Data saved successfully!");

        // notify the parent activity/fragment.
        JFamilyMember member = new JFamilyMember(-1, getRelationType(), getName(), getProfession(),
                getEducation(), getCompanyName(), getDesignation(), getMaritalStatus());

        // The host is notified before the pop while getActivity still returns it. The host
        // receives onMemberAdded in update mode too.
        getParentActivity().onMemberAdded(member);
        getParentActivity().onBackPressed(); // pop this.
    }

    final void submitForm() {
        if( validateInputs() ) {
            if( Utils.isInternetConnected(getActivity())) {
                // The dialog is opened before the request is queued, and both listeners below
                // close it again.
                showBusy(true);

                String url = URL_add_family_member;
                if( isEditing ) url= URL_update_family_member;

                StringRequest req = new StringRequest(Request.Method.POST,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                showBusy(false);
                                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                                onDataSubmitted(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showBusy(false);

                                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                                showToast("Error communicating server!\nCheck your internet connection and try again.");


                            }
                        }) {

                    // Passing parameters to the server
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Update mode identifies the row by the member's autonum, so member must
                        // be non-null here; add mode sends the matid taken from the host activity.
                        if( isEditing) {
                            params.put("autonum", String.valueOf(member.autonum));
                        } else {
                            params.put("matid", getMatId());
                        }

                        // These getters read the views when Volley builds the request body, not
                        // when the request object is created.
                        params.put("relationtype", getRelationType() );
                        params.put("relation_name", getName() );
                        params.put("education", getEducation() );
                        params.put("profession", getProfession());
                        params.put("marital_status", getMaritalStatus());
                        params.put("designation", getDesignation() );
                        params.put("companyname", getCompanyName() );


                        Utils.dumpParams(isEditing ? URL_update_family_member : URL_add_family_member, params);
                        return params;
                    }

                };

                // Adding request to request queue
                req.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        3,
                        2.0F));
                // With the retry policy above, each attempt's timeout grows by the 2.0 multiplier:
                // 10 s, then 30 s, 90 s and 270 s across the three retries. The tag matches the
                // mode, so onStop can cancel either kind.
                VanshApp.getInstance().addToRequestQueue(req, isEditing ? request_tag_update : request_tag);
            } else {
                // Shows a non-cancelable warning dialog, and nothing is sent.
                checkInternet();
            }
        }
    }


    final String getMatId() {
        // The cast throws unless the host is a MatManageFamilyMembersActivity.
        return ((MatManageFamilyMembersActivity)getActivity()).getMatId();
    }

    final String getRelationType() {
        return spinnerRelation.getSelectedItem().toString();
    }

    /**
     * The text getters trim their input and return an empty string when the view cannot be found
     * in the activity.
     */
    final String getName() {
        String retData = "";
        EditText editFullName = (EditText)getActivity().findViewById(R.id.editName);
        if( editFullName != null ) retData = editFullName.getText().toString().trim();
        return retData;
    }

    final String getEducation() {
        String retData = "";
        Spinner spinnerEducation = (Spinner)getActivity().findViewById(R.id.spinnerEducation);
        if( spinnerEducation != null ) retData = spinnerEducation.getSelectedItem().toString();
        return retData;
    }

    final String getProfession() {
        String retData = "";
        Spinner spinnerProfession = (Spinner)getActivity().findViewById(R.id.spinnerProfession);
        if( spinnerProfession != null ) retData = spinnerProfession.getSelectedItem().toString();
        return retData;
    }

    final String getCompanyName() {
        String retData = "";
        EditText editCompanyName = (EditText)getActivity().findViewById(R.id.editCompany);
        if( editCompanyName != null ) retData = editCompanyName.getText().toString().trim();
        return retData;
    }

    final String getDesignation() {
        String retData = "";
        EditText editDesignation = (EditText)getActivity().findViewById(R.id.editDesignation);
        if( editDesignation != null ) retData = editDesignation.getText().toString().trim();
        return retData;
    }

    /**
     * "Married" is returned for every relation other than Brother or Sister, so the hidden
     * spinner's value is never sent for those relations.
     */
    final String getMaritalStatus() {
        String status = "Married";
        if( TextUtils.equals("Brother", getRelationType()) ||
                TextUtils.equals("Sister", getRelationType()) ) {
            Spinner spinnerMaritalStatus = (Spinner)getActivity().findViewById(R.id.spinnerMaritalStatus);
            if( spinnerMaritalStatus != null ) status = spinnerMaritalStatus.getSelectedItem().toString();
        }
        return status;
    }

    /**
     * Each click runs the full validate-and-submit path, including the connection check.
     */
    private class SaveButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            submitForm();
        }
    }
}
