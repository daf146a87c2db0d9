/*
 * Lists community members that match a location and a language filter, with each row showing name
 * and age, designation, company, city, photo and, for some members, a send-message button.
 * onCreate takes the starting country, state, city and language name from the launching intent and
 * the language id from the stored CSearchFilter, then fetches. The location and language buttons
 * start picker activities. onActivityResult stores each picked value, relabels the button and
 * refetches through reloadMembers. Every fetch first writes the current filter fields back to
 * CSearchFilter and turns the country name into a code using a country list loaded lazily from a
 * raw resource. Requests share request_tag and are cancelled in onStop.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JMember;
import air.animatorapp.android.Models.JMembersData;
import air.animatorapp.android.util.CSearchFilter;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ViewMembersActivity extends ListActivity {
    private static final String TAG = "ViewMembersActivity";
    private static final String URL_get_members = "https://api.example/heads/get_community_members.php";
    /**
     * Shared by every members request, so onStop can cancel any that are still pending.
     */
    private static final String request_tag = "members_request_tag";

    MembersAdapter mAdapter;

    Button btnLocation;
    Button btnLanguage;
    ListView mListView;
    /**
     * Filled on the first getCodeForCountry call. It stays null if the raw resource is empty or
     * unreadable, and every lookup then falls back to the fixed code.
     */
    JCountriesData countries = null;

    // Search filter variables.
    String country, state, city;
    String rel_name, caste_name, lang_name;
    String religion_id;
    /**
     * caste_id starts as "0". language_id comes from the stored filters in onCreate and from the
     * language picker, which turns "0" into an empty string.
     */
    String caste_id = "0", language_id;

    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_CASTE = 2;    // Also being used for language selection.
    private static final int REQUEST_SEND_MSG = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_members);
        btnLocation = (Button) findViewById(R.id.btn_select_location);
        btnLanguage = (Button) findViewById(R.id.btn_select_language);

        mListView = getListView();
        mAdapter = new MembersAdapter();
        mListView.setAdapter(mAdapter);

        Intent intent = getIntent();
        country = intent.getStringExtra("key_search_country");
        state = intent.getStringExtra("key_search_state");
        city = intent.getStringExtra("key_search_city");
        // The first lookup may load and parse the whole country list from the raw resource.
        String countrycode = getCodeForCountry(country);
        lang_name = intent.getStringExtra("key_search_language_name");
        // Shows the values exactly as the intent gave them; String.format prints a missing extra
        // as "null".
        btnLocation.setText(String.format("Location\n%s,%s,%s", city, state, country));

        // Load other previous filter settings.
        CSearchFilter search_filter = new CSearchFilter(this);
        search_filter.loadFilters();
        // Must be set before fetchMembers, because the request's getParams reads language_id.
        language_id = search_filter.getProperty("key_search_lang_id");

        fetchMembers(countrycode, state, city);
        btnLanguage.setText("Language:\n" + lang_name);
    }

    final void checkInternet() {
        if (!Utils.isInternetConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }
    } // end checkInternet.

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    } // end onStop.

    @Override
    public void onBackPressed() {
        // Any caller that started this screen for a result gets RESULT_OK when the user leaves
        // with back.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    // Update shared search filter.
    final void updateSearchFilter() {
        // Update search filter.
        CSearchFilter search_filter = new CSearchFilter(this);
        search_filter.loadFilters();

        // Covers location and the religion and caste fields. The language id is not part of this
        // map; it is saved separately when the language picker returns.
        Map<String, String> map_update = new HashMap<String, String>();
        map_update.put("key_search_country", country);
        map_update.put("key_search_state", state);
        map_update.put("key_search_city", city);
        map_update.put("key_search_religion_name", rel_name);
        map_update.put("key_search_rel_id", religion_id);
        map_update.put("key_search_language_name", lang_name);
        map_update.put("key_search_caste_name", caste_name);
        map_update.put("key_sarch_caste_id", caste_id);
        search_filter.updateFilters(map_update);
    } // end updateSearchFilter.

    /**
     * An IOException is printed and leaves json empty, so countries stays null. The stream is
     * closed in finally whether or not reading failed.
     */
    final void loadCountries() {
        InputStream is = null;
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    } // end loadCountries.

    /**
     * Hands the lookup to JCountriesData. If the country list could not be loaded, it returns the
     * fixed code "263".
     */
    final String getCodeForCountry(String country) {
        if (countries == null) loadCountries();
        return (countries != null) ? countries.getCodeForCountry(country) : "263";
    }

    /**
     * The picked location comes back in onActivityResult under REQUEST_LOCATION.
     */
    public void onClickSelectLocation(View view) {
        Intent intent = new Intent(this, SelectLocationActivity.class);
        startActivityForResult(intent, REQUEST_LOCATION);
    }

    /**
     * SelectCasteActivity returns key_search_lang_id and key_search_language_name, which are
     * handled under REQUEST_CASTE.
     */
    public void onClickSelectLanguage(View view) {
        Intent intent = new Intent(this, SelectCasteActivity.class);    // SelectCasteActivity in use now.
        startActivityForResult(intent, REQUEST_CASTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker does not return RESULT_OK, so the filters stay as they were and
        // nothing is refetched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_LOCATION) {
                String country = data.getStringExtra("country");
                String state = data.getStringExtra("state");
                String city = data.getStringExtra("city");
                Log.e("vansh", String.format("Country: %s, state: %s, city: %s", country, state, city));

                // A location is applied only when country, state and city are all non-empty. A
                // partial result is logged and then ignored, and nothing reloads.
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(city)) {
                    this.country = country;
                    this.state = state;
                    this.city = city;
                    btnLocation.setText(String.format("Location\n%s,%s,%s", city, state, country));
                    reloadMembers();
                }
            } // end handling REQUEST_LOCATION.

            if (requestCode == REQUEST_CASTE) {
                language_id = data.getStringExtra("key_search_lang_id");
                // A picker result of "0" is stored as an empty string; getParams leaves
                // language_id out both for empty and for "0".
                if (TextUtils.equals(language_id, "0")) language_id = "";
                lang_name = data.getStringExtra("key_search_language_name");
                btnLanguage.setText("Language:\n" + lang_name);
                // The refetch starts before the language id is saved below, but it reads the
                // already updated field, so it uses the new language.
                reloadMembers();

                // Update search filter.
                CSearchFilter search_filter = new CSearchFilter(this);
                search_filter.loadFilters();

                Map<String, String> map_update = new HashMap<String, String>();
                map_update.put("key_search_lang_id", language_id);
                map_update.put("key_search_language_name", lang_name);
                search_filter.updateFilters(map_update);
            } // end handling REQUEST_CASTE.

            // Coming back from SendMsgActivity with RESULT_OK refreshes the list.
            if (requestCode == REQUEST_SEND_MSG) {
                reloadMembers();
            } // end handling REQUEST_SEND_MSG.
        }
    } // end onActivityResult.

    /**
     * Works out the country code again from the current country name on every reload.
     */
    final void reloadMembers() {
        String countrycode = getCodeForCountry(country);
        fetchMembers(countrycode, state, city);
    }

    /**
     * Called from the success listener on the main thread.
     */
    final void dataLoaded(String response_json) {
        mAdapter.parseMembersJson(response_json);
    } // end dataLoaded.

    private class MembersAdapter extends BaseAdapter {
        LayoutInflater inflater;
        /**
         * Null until the first response arrives; getCount and getItem treat null as an empty list.
         */
        JMembersData jd = null;

        public MembersAdapter() {
            inflater = LayoutInflater.from(ViewMembersActivity.this);
        }

        /**
         * Builds a new JMembersData for each response, which replaces all earlier rows, then tells
         * the list to redraw.
         */
        public void parseMembersJson(String json) {
            jd = new JMembersData();
            jd.parseJson(json);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (jd != null) ? jd.members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (jd != null) ? jd.members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int color_index = 0;
        int colors[] = {R.color.yellow, R.color.green};

        private class ViewHolder {
            public TextView name;
            public TextView designation;
            public TextView company;
            public TextView city;
            public NetworkImageView profileimageview;
            public Button btnSendMsg;
        }

        /**
         * Rows are recycled, and the ViewHolder kept in the view's tag means the views are looked
         * up only once for each inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.item_list_member, parent, false);
                holder = new ViewHolder();

                holder.name = (TextView) view.findViewById(R.id.text_name);
                holder.designation = (TextView) view.findViewById(R.id.text_designation);
                holder.company = (TextView) view.findViewById(R.id.text_company);
                holder.city = (TextView) view.findViewById(R.id.text_city);
                holder.profileimageview = (NetworkImageView) view.findViewById(R.id.profile_imageview);

                holder.btnSendMsg = (Button) view.findViewById(R.id.btn_send_msg);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Not null here: getView is only asked for positions below getCount, and getCount is 0
            // while jd is null.
            JMember m = (JMember) getItem(position);
            holder.name.setText(m.name);
            holder.designation.setText(m.designation);
            holder.company.setText(m.companyname);
            holder.city.setText(m.city);
            // When there is an age, the age suffix replaces the plain name set above; for example,
            // name A with age 30 shows as "A (30 yrs)".
            if (m.age > 0)
                holder.name.setText(String.format("%s (%d yrs)", m.name, m.age));

            // When there is no image URL, the drawable is cleared so a recycled row does not keep
            // the photo of the member shown in it before.
            if (!TextUtils.isEmpty(m.profileimage)) {
                holder.profileimageview.setImageUrl(m.profileimage, VanshApp.getInstance().getImageLoader());
            } else {
                holder.profileimageview.setImageDrawable(null);
                holder.profileimageview.invalidate();
            }

            // Show send message button only for members.
            if (m.receiver_id > -1) {
                // The listener and tag are set on every bind and cleared in the else branch,
                // because a recycled row may have shown a member on the other side of the
                // receiver_id check.
                holder.btnSendMsg.setOnClickListener(onClickSendMsg);
                holder.btnSendMsg.setTag(position);
                holder.btnSendMsg.setVisibility(View.VISIBLE);
            } else {
                holder.btnSendMsg.setOnClickListener(null);
                holder.btnSendMsg.setVisibility(View.GONE);
            } // end else.

            return view;
        } // end getView.

        /**
         * Reads the row position from the button's tag and passes that member to sendMessage. The
         * null check covers a row whose data is gone.
         */
        final View.OnClickListener onClickSendMsg = new View.OnClickListener() {
            public void onClick(View view) {
                int pos = (int) view.getTag();
                JMember m = (JMember) getItem(pos);
                if (m != null) {
                    sendMessage(m);
                }
            } // end onClick.
        };
    } // end class MembersAdapter.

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

    final String getUniqueCommunityId() {
        return Utils.getGlobalId(this);
    }

    /**
     * Shows the wait dialog, saves the filters and queues a POST. A successful response is parsed
     * into the adapter; a failure closes the dialog and shows a short toast.
     */
    final void fetchMembers(final String countrycode, final String state, final String city) {
        showBusy(true);

        // Update search filter.
        updateSearchFilter();

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_members,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE-SUCCESS: " + response);
                        showBusy(false);
                        dataLoaded(response);
                    } // end onResponse.
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Log.e(TAG, "Error-" + error.getMessage());
                Toast.makeText(ViewMembersActivity.this, "Error while getting member data!",
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", getMemberId());
                // An empty country code, state or city is left out of the parameters rather than
                // sent blank.
                if (!countrycode.isEmpty())
                    params.put("countrycode", countrycode);
                if (!state.isEmpty())
                    params.put("state", state);
                if (!city.isEmpty())
                    params.put("city", city);

                // The language filter is sent only when language_id is neither empty nor "0".
                if (!language_id.isEmpty()) {
                    if (!TextUtils.equals(language_id, "0"))
                        params.put("language_id", language_id);
                }

                params.put("get", "members");
                Utils.dumpParams(URL_get_members, params);
                return params;
            }
        };

        // This only shows a warning; the request below is queued even when the device is offline.
        checkInternet();

        // Adding request to request queue.
        VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    } // end fetchMembers.

    final void sendMessage(JMember m) {
        Intent intent = new Intent(this, SendMsgActivity.class);
        // The whole JMember goes into the intent as an extra. A RESULT_OK reply comes back under
        // REQUEST_SEND_MSG and reloads the list.
        intent.putExtra("key_member", m);
        startActivityForResult(intent, REQUEST_SEND_MSG);
    }
}
