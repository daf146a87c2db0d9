package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Organizations.MyOrgMatMyProfilesActivity;
import air.animatorapp.android.util.Utils;

import java.util.Map;

/**
 * The member's own matrimony profiles: the same list, rows and actions as
 * MyOrgMatMyProfilesActivity, listed by user_id instead of by organisation.
 */
public class MatMyProfilesActivity extends MyOrgMatMyProfilesActivity {
    private static final String URL_mat_myprofiles = "https://server.example/heads/get_matrimonyprofiles.php";

    @Override
    protected String getProfilesUrl() {
        return URL_mat_myprofiles;
    }

    @Override
    protected void putOwnerParam(Map<String, String> params) {
        params.put("user_id", Utils.getMemberId(this));
    }
}
