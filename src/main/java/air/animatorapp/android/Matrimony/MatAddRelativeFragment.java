/*
 * Shows a form for a relative's name, phone and description and posts it to the server, either as
 * a new relative or as an update of an existing one. createInstance stores the relative and an
 * editing flag in the arguments. onCreate reads them back, and onCreateView keeps the three text
 * fields and fills them when editing. submitForm requires a name and a phone, checks the
 * connection, shows a progress dialog and queues a Volley POST. The response listener pops the
 * fragment and passes a relative built from the form to the hosting MatManageRelativesActivity,
 * and onStop cancels pending requests and closes the dialog.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatRelative;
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
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MatAddRelativeFragment extends Fragment {
    private static final String TAG = "MatAddRelativeFragment";
    private static final String request_tag = "tag_add_relative";
    private static final String request_tag_update_relative = "tag_update_relative";
    private static final String URL_add_relative = "https://api.example/heads/add_relatives.php";
    private static final String URL_update_relative = "https://api.example/heads/update_relatives.php";

    /**
     * These fields are assigned in onCreateView, and the getters read them directly, so no getter
     * works before the view exists.
     */
    EditText editName;
    EditText editPhoneNumber;
    EditText editDesc;
    JMatRelative relative;

    /**
     * Set true by populateData and false by populateRelativeInfo and clearForm.
     */
    boolean isModified = false;
    private boolean isEditing = false;

    public MatAddRelativeFragment() {
    }

    public static MatAddRelativeFragment createInstance(JMatRelative r, boolean flag) {
        MatAddRelativeFragment f = new MatAddRelativeFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_argument_relative", r );
        args.putBoolean("key_is_editing_relative", flag);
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

        // The arguments must come from createInstance, because a null bundle throws here.
        Bundle b = getArguments();
        relative = b.getParcelable("key_argument_relative");
        isEditing = b.getBoolean("key_is_editing_relative", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_add_relative, container, false);

        editName = (EditText)v.findViewById(R.id.editName);
        editPhoneNumber = (EditText)v.findViewById(R.id.editPhoneNumber);
        editDesc = (EditText)v.findViewById(R.id.editDesc);

        if( isEditing && relative != null ) {
            populateRelativeInfo(v);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.action_mat_add_relative);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering a response after the fragment stops, so the
        // listeners, which dismiss the progress dialog, do not run: it is dismissed here.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        VanshApp.getInstance().cancelPendingRequests(request_tag_update_relative);
        if (busy) showBusy(false);
        super.onStop();
    }

    /**
     * Writes into the fields kept by onCreateView, so it must run after the view is created. It
     * marks the form as modified.
     */
    public final void populateData(String name, String phone) {
       editName.setText(name);
       editPhoneNumber.setText(phone);

        isModified = true;
    }

    /**
     * The local names shadow the fields but resolve the same views in v. isModified is reset
     * because the form now holds the saved values.
     */
    private final void populateRelativeInfo(View v) {
        EditText editName = (EditText)v.findViewById(R.id.editName);
        editName.setText(relative.relativename);

        EditText editPhoneNumber = (EditText)v.findViewById(R.id.editPhoneNumber);
        editPhoneNumber.setText(relative.relativephone);

        EditText editDesc = (EditText)v.findViewById(R.id.editDesc);
        editDesc.setText(relative.relativeinfo);

        isModified = false;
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
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // an AlertDialog button closes the dialog on its own.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = builder.create();

            // show it
            alertDialog.show();
        }
    }

    private boolean busy = false;

    final void showBusy(boolean isBusy) {
        busy = isBusy;
        if( isBusy ) Progressor.show(getActivity(), "", "Please wait..."); else Progressor.dismiss();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The name is checked before the phone, and only the first missing value is reported: with
     * both empty, only the name toast appears.
     */
    final boolean validateInputs() {
        boolean retData = false;
        String name = getName();
        if( TextUtils.isEmpty(name) ) {
            showToast("Please enter a valid name!");
        } else {
            String phone = getPhone();
            if( TextUtils.isEmpty(phone) ) {
                showToast("Please select a contact!");
            } else {
                // everything fine.
                retData = true;
            }
        }
        return retData;
    }

    /**
     * Empties all three fields and resets the modified flag.
     */
    final void clearForm() {
        isModified = false;
        editPhoneNumber.setText("");
        editName.setText("");
        editDesc.setText("");
    }

    final void onDataSubmitted(String responseOfDataSubmitted) {
        showToast("Data saved successfully!");
        // Built before the pop, with -1 as its id and the trimmed form values, not data from the
        // response.
        JMatRelative r = new JMatRelative(-1, getName(), getPhone(), getDesc());

        // Pops first and then notifies the host; r already holds the form values, so the pop does
        // not affect it.
        getParentActivity().onBackPressed(); // pop this fragment first
        getParentActivity().onRelativeAdded(r);
    }

    final void submitForm() {
        if( validateInputs()) {
            if( Utils.isInternetConnected(getActivity())) {
                showBusy(true); // start progress dialog
                String url = URL_add_relative;
                if(isEditing) url = URL_update_relative;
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
                                showToast("Error communicating with server!\nCheck your internet connection and try again.");

                            }
                        }) {

                    // Passing parameters to the server
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Update mode needs relative to be non-null, because its autonum
                        // identifies the row on the server.
                        if( isEditing ) {
                            params.put("autonum", String.valueOf(relative.autonum));
                        } else {
                            params.put("matid", getMatId());
                        }

                        params.put("relativename", getName());
                        params.put("relativephone", getPhone());
                        params.put("relativeinfo", getDesc());

                        Utils.dumpParams(isEditing ? URL_update_relative : URL_add_relative, params);
                        return params;
                    }

                };

                // Queued under request_tag in both modes; onStop cancels both tags.
                VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
            } else {
                checkInternet(); // will launch dialog
            }
        }
    }

    final MatManageRelativesActivity getParentActivity() {
        return (MatManageRelativesActivity)getActivity();
    }

    final String getMatId() {
        return ((MatManageRelativesActivity)getActivity()).getMatId();
    }

    /**
     * The three getters trim the text, so a value of only spaces counts as empty in
     * validateInputs.
     */
    final String getName() {
        return editName.getText().toString().trim();
    }

    final String getPhone() {
        return editPhoneNumber.getText().toString().trim();
    }

    final String getDesc() {
        return editDesc.getText().toString().trim();
    }
}
