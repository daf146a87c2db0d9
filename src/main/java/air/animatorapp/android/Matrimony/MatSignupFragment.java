package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Organizations.MyOrgMatSignupFragment;
import air.animatorapp.android.util.Utils;

import android.util.Log;

/**
 * Matrimony sign-up form for the member himself. It is the organisation form of
 * MyOrgMatSignupFragment with the member as owner: user_id is sent where that form sends
 * organisation_id. The host must be a MatSignupActivity.
 */
public class MatSignupFragment extends MyOrgMatSignupFragment {

    private final static String TAG = "MatSignupFragment";

    private String userId = "";

    public MatSignupFragment() { }

    @Override
    protected void readOwner() {
        userId = Utils.getMemberId(getActivity());
    }

    @Override
    protected String getOwnerField() {
        return "user_id";
    }

    @Override
    protected String getOwnerId() {
        return userId;
    }

    @Override
    protected void showDatePicker() {
        ((MatSignupActivity)getActivity()).showDatePicker();
    }

    @Override
    protected void showTimePicker() {
        ((MatSignupActivity)getActivity()).showTimePicker();
    }

    /**
     * The server answers "success,<matid>". The new mat id is stored for the next steps of the
     * wizard, which the host then opens.
     */
    @Override
    protected void onProfileSaved(String[] result) {
        if (result.length > 1) {
            Utils.setMatId(getActivity(), result[1].trim());
        } else {
            Log.e(TAG, "No matid in the server response!");
        }
        ((MatSignupActivity)getActivity()).onProfileCreated();
    }
}
