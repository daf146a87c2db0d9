/*
 * Shows an "About Us" dialog with one text box and Cancel and Done buttons. The dialog comes from
 * the default DialogFragment dialog with a title, and its content comes from onCreateView. Cancel
 * closes it. Done passes the trimmed text, together with the dialog, to the host's
 * sendAboutUsToServer, and the host must implement OrgDataListener or attach throws.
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

public class MyOrgAboutUsFragment extends DialogFragment {

    private static final String TAG = "MyOrgAboutUsFragment";
    /**
     * Set in onAttach and never cleared; sendToServer uses it.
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
        // The base dialog only gets a title here; its content is the view returned by
        // onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("About Us");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_org_about_us, container, false);
        Button btnCancel = (Button) v.findViewById(R.id.btnAboutUsCancel);
        Button btnDone = (Button) v.findViewById(R.id.btnAboutUsDone);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnDone.setOnClickListener(btnDoneClickListener);

        editText = (EditText) v.findViewById(R.id.editAboutUs);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to show; by onActivityCreated the dialog and its window
        // exist.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel closes the dialog without sending anything.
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
        // Done does not close the dialog itself; the dialog is handed over together with the text.
        mListener.sendAboutUsToServer(getDialog(), text);
    }
}
