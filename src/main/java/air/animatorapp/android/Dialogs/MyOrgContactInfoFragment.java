/*
 * Shows a "Contact Info" dialog with one text box and Cancel and Done buttons. The dialog comes
 * from the default DialogFragment dialog with a title, and its content comes from onCreateView.
 * Once the activity exists, the text box takes focus and the soft keyboard is requested. Cancel
 * closes the dialog, and Done passes the trimmed text and the dialog to the host's
 * sendContactInfoToServer; the host must implement OrgDataListener or attach throws.
 */
package air.animatorapp.android.Dialogs;

import air.animatorapp.android.Organizations.OrgDataListener;
import air.animatorapp.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class MyOrgContactInfoFragment extends DialogFragment {

    private static final String TAG = "MyOrgContactInfoFragment";
    /**
     * Set in onAttach and never cleared; sendToServer calls through it.
     */
    OrgDataListener mListener;
    EditText editText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {mListener = (OrgDataListener) activity;}
        catch (ClassCastException e) {
            String str = activity.toString() + " must implement OrgDataListener! (called from " + TAG + ")";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a title is set on the base dialog; the view from onCreateView supplies its content.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Contact Info");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_org_contact_info, container, false);
        Button btnCancel = (Button) v.findViewById(R.id.btnContactInfoCancel);
        Button btnDone = (Button) v.findViewById(R.id.btnContactInfoDone);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnDone.setOnClickListener(btnDoneClickListener);

        editText = (EditText) v.findViewById(R.id.editContactInfo);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus goes to the text box before the keyboard is requested, so typing lands in it at
        // once.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel closes the dialog and sends nothing.
            getDialog().cancel();
        }
    };

    View.OnClickListener btnDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendToServer();
        }
    };

    final void sendToServer() {
        String text = editText.getText().toString().trim();
        // The dialog is not closed here; it is passed to the host along with the trimmed text.
        mListener.sendContactInfoToServer(getDialog(), text);
    }
}
