/*
 * Lets the user build a list of up to five custom field names and posts them to the server as one
 * form request. addField and createField append a labelled text box to the container and to
 * customFields, and removeField takes the newest one back off, so fieldCount, customFields and the
 * container's children stay in step. submitFields validates the names, checks connectivity, shows
 * progress and queues a Volley POST whose body getParams builds from the current texts and the
 * host's organisation id. onCreateDialog must run first, since it sets up the container, the empty
 * hint and the list that the other methods use.
 */
package air.animatorapp.android.Dialogs;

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
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddCustomFieldsFragment extends DialogFragment {

    /**
     * Shared by the queueing in submitFields and the cancel in onStop, so stopping the fragment
     * drops a save that is still pending.
     */
    private static final String request_tag = "save_custom_fields_request";
    private static final String TAG = "AddCustomFieldsFragment";
    /**
     * Checked in addField: the fifth add succeeds and the sixth only shows the limit toast.
     */
    private static final int MAX_FIELD = 5;
    /**
     * Number of fields on screen, equal to customFields.size(); it is also the suffix that
     * removeField uses to find the newest container by id.
     */
    private int fieldCount = 0;
    /**
     * Text boxes in the order they were added, so index i is field number i + 1 in validation
     * messages and in the fieldN_title request keys.
     */
    private List<EditText> customFields;
    /**
     * Set in onAttach and cleared in onDetach; getParams reads the organisation id through it.
     */
    OrgDataListener mListener;
    LinearLayout mFieldContainer;
    TextView tvEmpty;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, rather than later when saving.
            mListener = (OrgDataListener) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement OrgDataListener interface! (called from AddCustomFieldsFragment)";
            Log.e(TAG, msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent untitled theme and a background drawable with alpha 0 leave the inflated
        // layout to draw the whole visible dialog.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_org_custom_fields, null);
        Drawable d = new ColorDrawable(Color.BLACK);d.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);
        mFieldContainer = (LinearLayout) view.findViewById(R.id.field_container);
        tvEmpty = (TextView) view.findViewById(R.id.empty_custom_fields);
        Button btnAddField = (Button) view.findViewById(R.id.btnAddCustomField);
        Button btnRemoveField = (Button) view.findViewById(R.id.btnRemoveCustomField);
        Button btnSaveFields = (Button) view.findViewById(R.id.btnSaveCustomFields);
        btnAddField.setOnClickListener(addFieldListener);
        btnRemoveField.setOnClickListener(removeFieldListener);
        btnSaveFields.setOnClickListener(saveBtnListener);
        dialog.setCanceledOnTouchOutside(true);
        // Reset whenever the dialog is built, so the count and list match the freshly inflated,
        // empty container.
        fieldCount = 0;
        customFields = new ArrayList<>();
        return dialog;
    }

    @Override
    public void onStop() {
        // Cancelled before super so that a save still in flight does not deliver its response to a
        // fragment that has stopped.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    final void showToast(String msg) {Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();}

    final void showBusy(boolean flag) {
        if (flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    final void updateEmptyView() {
        // Shows the empty hint only while no field exists; called after every successful add and
        // remove.
        tvEmpty.setVisibility(fieldCount > 0 ? View.GONE : View.VISIBLE);
    }

    View.OnClickListener addFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addField();
        }
    };

    final void addField() {
        // Using >= keeps the count from ever going past MAX_FIELD.
        if (fieldCount >= MAX_FIELD) {
            showToast("You cannot add more than " + String.valueOf(MAX_FIELD) + " custom fields!");
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pre-increment numbers the first field 1, so its label reads "Custom Field No. 1";
        // createField also appends its text box to customFields.
        LinearLayout field = createField(++fieldCount);
        // field containers get ids from 2000 up so removeField can find the latest one
        field.setId(fieldCount + 1999);
        mFieldContainer.addView(field, paramsContainer);
        mFieldContainer.requestLayout();
        updateEmptyView();
    }

    /**
     * Builds a label above a text box and registers the text box in customFields as a side effect,
     * so every call must be matched by one container added to the view.
     */
    LinearLayout createField(int fieldno) {
        LinearLayout anyField = new LinearLayout(getActivity());
        anyField.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLabel.setMargins(10, 15, 10, 0);
        LinearLayout.LayoutParams paramsET = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsET.setMargins(10, 10, 10, 10);

        TextView tvLabel = new TextView(getActivity());
        tvLabel.setLayoutParams(paramsLabel);
        tvLabel.setText("Custom Field No. " + fieldno);
        EditText editField = new EditText(getActivity());
        // Text box ids start at 1000 (field 1 gets 1000, field 5 gets 1004), which keeps them
        // apart from the container ids that start at 2000.
        editField.setId(fieldno + 999);
        editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Each name is capped at 30 characters, and the keyboard capitalises each word.
        editField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        editField.setLayoutParams(paramsET);
        editField.setHint("Type field name here");

        anyField.addView(tvLabel);
        anyField.addView(editField);
        customFields.add(editField);
        return anyField;
    }

    View.OnClickListener removeFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeField();
        }
    };

    final void removeField() {
        // With no fields there is nothing to pop, so the count cannot drop below zero.
        if (fieldCount < 1) {
            showToast("No fields added!\nTap on Add Field to add a new custom field.");
            return;
        }
        // With three fields this looks up id 2002; if no view has that id, nothing changes and no
        // toast is shown.
        LinearLayout field = (LinearLayout) mFieldContainer.findViewById(fieldCount + 1999);
        if (field != null) {
            mFieldContainer.removeView(field);
            fieldCount--;
            // createField appends, so the newest text box is the list's last element; popping it
            // keeps the list and fieldCount equal.
            customFields.remove(customFields.size() - 1);
            mFieldContainer.requestLayout();
            showToast("Most recent field was removed!");
            updateEmptyView();
        }
    }

    /**
     * Fails if there are no fields, then stops at the first name that is blank after trimming,
     * using a 1-based number, so a blank second field gives "field # 2".
     */
    final boolean validateInputs() {
        if (fieldCount < 1) {
            showToast("Nothing to save!");
            return false;
        }
        for (int i = 0; i < customFields.size(); i++) {
            EditText editField = customFields.get(i);
            String fieldName = editField.getText().toString().trim();
            if (TextUtils.isEmpty(fieldName)) {
                showToast("Please enter a name for field # " + String.valueOf(i + 1));
                return false;
            }
        }
        return true;
    }

    View.OnClickListener saveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitFields();
        }
    };

    private static final String URL_save_custom_fields = "https://backend.example/heads/addcustomfields.php";

    final void submitFields() {
        // Both checks run before the busy indicator appears, so a failed check never leaves
        // progress showing.
        if (!validateInputs()) return;
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_save_custom_fields, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                showToast("Custom fields saved successfully!");
                // On success the dialog is closed; the response body is only logged.
                getDialog().cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                // On error the dialog stays open with its fields intact, so the user can try
                // again.
                showToast("Error submitting data!\nCheck your internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("organisation_id", String.valueOf(mListener.getMyOrgItem().organisation_id));
                // Two fields named A and B produce totalfields=2, field1_title=A and
                // field2_title=B.
                params.put("totalfields", String.valueOf(customFields.size()));
                for (int i = 0; i < customFields.size(); i++) {
                    String fieldName = String.format(Locale.getDefault(), "field%d_title", i + 1);
                    params.put(fieldName, customFields.get(i).getText().toString().trim());
                }
                params.put("updatecustomfields", "yes");
                Utils.dumpParams(URL_save_custom_fields, params);
                return params;
            }
        };
        // Queued under request_tag so that onStop can cancel it.
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }
}
