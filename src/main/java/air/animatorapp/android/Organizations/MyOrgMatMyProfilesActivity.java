/*
 * Shows the matrimony profiles that belong to one organisation in a list, and lets the user open
 * each profile for editing or for a match search. The organisation item arrives as the "org_item"
 * intent extra, or from saved state after recreation, and is written back to saved state. Each
 * onResume posts a fresh request through the app-wide Volley queue under a tag that onStop
 * cancels. The reply replaces the adapter's parsed data wholesale and redraws the list. The
 * endpoint and the owner parameter are read through two protected hooks, so a subclass can reuse
 * the whole fetch-and-show flow.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Matrimony.MatEditProfileActivity;
import air.animatorapp.android.Matrimony.MatSearchActivity;
import air.animatorapp.android.Matrimony.MatSignupActivity;
import air.animatorapp.android.Models.JMatMyProfile;
import air.animatorapp.android.Models.JMatMyProfileData;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A ListActivity, so the list view and its adapter come from the framework and the layout set in
 * onCreate supplies the list.
 */
public class MyOrgMatMyProfilesActivity extends ListActivity {
    private static final String TAG = "MyOrgMatMyProfilesActivity";
    private static final String URL_mat_myprofiles = "https://backend.example/heads/get_matrimonyprofiles_org.php";
    /**
     * The same tag is used when the fetch is queued and when onStop cancels it, so leaving the
     * screen drops any fetch still in flight.
     */
    private static final String request_tag = "myprofiles_request";

    /**
     * This is null when neither the intent nor saved state carries an item; onClickCreateProfile
     * branches on that case.
     */
    JOrgItem mOrgItem;

    MyProfilesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorg_mat_my_profiles);

        // A saved state wins over the intent, so a recreated activity keeps the item it had even
        // if the intent changed.
        if (savedInstanceState != null) {
            mOrgItem = savedInstanceState.getParcelable("org_item");
        } else {
            mOrgItem = getIntent().getParcelableExtra("org_item");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new, empty adapter is built on each start; getCount reports 0 until the first reply is
        // parsed.
        mAdapter = new MyProfilesAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched on every resume, so coming back from the edit or signup screens
        // reloads it from the server.
        fetchProfiles();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The item is stored only when present; onCreate and onRestoreInstanceState then read null
        // back for a missing key.
        if (mOrgItem != null)
            outState.putParcelable("org_item", mOrgItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This only fills the field when onCreate left it empty, so a value already read is never
        // overwritten.
        if (mOrgItem == null)
            mOrgItem = savedInstanceState.getParcelable("org_item");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // The request is cancelled before the activity stops, so a late reply does not reach the
        // adapter of a stopped screen.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    /** The organisation's form with its item; MatMyProfilesActivity, opened without one, keeps the member's own. */
    public void onClickCreateProfile(View v) {
        // Without an organisation item, the member's own signup form opens instead of the
        // organisation one.
        if (mOrgItem == null) {
            startActivity(new Intent(this, MatSignupActivity.class));
            return;
        }
        Intent i = new Intent(this, MyOrgMatSignupActivity.class);
        i.putExtra("org_item", mOrgItem);
        startActivity(i);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both Volley listeners in fetchProfiles call this with false, so the progress dialog closes
     * on success and on error alike.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final String getMemberId() {
        return Utils.getMemberId(this);
    }

    /**
     * The parsed result replaces the old data rather than merging with it, and
     * notifyDataSetChanged makes the list rebuild its rows from the new count.
     */
    final void onProfilesReceived(String responseJson) {
        mAdapter.parseJson(responseJson);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The list is the organisation's profiles. MatMyProfilesActivity lists the member's own
     * profiles by overriding these two.
     */
    protected String getProfilesUrl() {
        return URL_mat_myprofiles;
    }

    protected void putOwnerParam(Map<String, String> params) {
        params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
    }

    /**
     * When there is no connection, only a toast is shown and no request is made, so the list keeps
     * whatever it showed before.
     */
    final void fetchProfiles() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    getProfilesUrl(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The busy dialog is dismissed before parsing, so it closes even if
                            // drawing the new rows takes time.
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onProfilesReceived(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server!\nCheck your internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    // Volley calls getParams when it builds the body, so the owner parameter is
                    // read at send time, not when the request object is created.
                    putOwnerParam(params);
                    // A fixed action value sent with every fetch, next to the owner parameter.
                    params.put("get", "matprofiles");

                    Utils.dumpParams(getProfilesUrl(), params);
                    return params;
                }
            };

            // Queuing under request_tag is what lets onStop cancel this request.
            VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
        }
    }

    /**
     * =============================================================================================
     *  CLICK HANDLERS
     * =============================================================================================
     */

    final void onClickSearchIcon(JMatMyProfile profile) {
        Log.d(TAG, "Item clicked: " + profile.firstname + ", MAT ID: " + profile.matid);

        // The tapped profile travels to the search screen as the "profile" extra.
        Intent i = new Intent(this, MatSearchActivity.class);
        i.putExtra("profile", profile);
        startActivity(i);
    }

    final void onClickEditIcon(JMatMyProfile profile) {
        Log.d(TAG, "Edit icon clicked: " + profile.firstname + ", MAT ID: " + profile.matid);

        // The edit screen receives the tapped profile under the same "profile" key.
        Intent i = new Intent(this, MatEditProfileActivity.class);
        i.putExtra("profile", profile);
        startActivity(i);
    }

    /**
     * =============================================================================================
     *  ADAPTER SECTION
     * =============================================================================================
     */

    private class ViewHolder {
        public TextView tvName;
        public NetworkImageView ivProfileImage;
        public ImageView btnEdit;
        public ImageView btnSearch;
    }

    private class MyProfilesAdapter extends BaseAdapter {
        /**
         * This stays null until the first reply arrives; getCount and getItem treat null as an
         * empty list.
         */
        JMatMyProfileData data = null;

        public void parseJson(String json) {
            data = JMatMyProfileData.parseJson(json);
        }

        @Override
        public int getCount() {
            return (data != null ? data.profiles.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return (data != null ? data.profiles.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable when a new reply reorders
            // the profiles.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final ViewHolder holder;

            // A layout is inflated only when the list has no recycled row to offer; otherwise the
            // holder stored in its tag is reused.
            if (v == null) {
                v = LayoutInflater.from(MyOrgMatMyProfilesActivity.this).inflate(R.layout.item_list_mat_my_profile, parent, false);

                holder = new ViewHolder();
                holder.tvName = (TextView)v.findViewById(R.id.textName);
                holder.ivProfileImage = (NetworkImageView)v.findViewById(R.id.profile_imageview);
                holder.btnEdit = (ImageView)v.findViewById(R.id.btnEditProfile);
                holder.btnSearch = (ImageView)v.findViewById(R.id.btnSearchMatches);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            // The list calls getView only for positions below getCount, which is 0 while data is
            // null, so data is set here.
            final JMatMyProfile profile = data.profiles.get(position);
            if (profile != null) {
                holder.tvName.setText(profile.firstname);

                // A profile with no image URL gets its drawable cleared, so a recycled row does
                // not keep the previous profile's picture.
                if (!TextUtils.isEmpty(profile.profileimage)) {
                    holder.ivProfileImage.setImageUrl(profile.profileimage, VanshApp.getInstance().getImageLoader());
                } else {
                    holder.ivProfileImage.setImageDrawable(null);
                    holder.ivProfileImage.invalidate();
                }

                // The profile is stored in the button's tag and read back on click, so a recycled
                // row always acts on the profile it currently shows.
                holder.btnSearch.setTag(profile);
                holder.btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMatMyProfile p = (JMatMyProfile)v.getTag();
                        onClickSearchIcon(p);
                    }
                });

                // The edit button uses the same tag-based lookup as the search button.
                holder.btnEdit.setTag(profile);
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMatMyProfile p = (JMatMyProfile)v.getTag();
                        onClickEditIcon(p);
                    }
                });

            }

            return v;
        }
    }
}
