/*
 * Routes to the members list or the messages screen according to the "function" extra, keeping the
 * members search filters in a CSearchFilter loaded at start. Before showing members, it fills in
 * default location and caste filters for whichever group is missing, and it merges the choices
 * returned from the location and caste pickers into the same filters. Once a launched view or
 * picker returns, the activity finishes if the result was cancelled, or once the members or
 * messages view has closed, so it acts as a pass-through step.
 */
package air.animatorapp.android;

import air.animatorapp.android.util.CSearchFilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult, used by onActivityResult to tell which
     * screen answered.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_CASTE = 2;
    private static final int REQUEST_CONTACTS = 3;
    private static final int FROM_VIEW_MEMBERS = 4;
    private static final int FROM_VIEW_MESSAGES = 5;

    private CSearchFilter sf;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String func = getIntent().getStringExtra("function");

        sf = new CSearchFilter(this);
        // Filters must be loaded before the "function" check, because onClickViewMembers tests
        // whether they exist.
        sf.loadFilters();

        // TextUtils.equals accepts null, so a missing extra simply matches neither branch and
        // starts nothing.
        if (TextUtils.equals(func, "view_members")) {
            onClickViewMembers(null);
        } else if (TextUtils.equals(func, "view_messages")) {
            onClickViewMessages(null);
        }
    }

    public void onClickNewIndividual(View v) {
        startActivity(new Intent(this, AddIndividualActivity.class));
    }

    /**
     * Sends the saved country, state, city and language name as extras. It uses a request code so
     * the return can close this activity.
     */
    final void startViewMembersActivity() {
        log("startViewMembersActivity()");

        String country = sf.getProperty("key_search_country");
        String state = sf.getProperty("key_search_state");
        String city = sf.getProperty("key_search_city");

        String lang_name = sf.getProperty("key_search_language_name");

        Intent intent = new Intent(this, ViewMembersActivity.class);
        intent.putExtra("key_search_country", country);
        intent.putExtra("key_search_state", state);
        intent.putExtra("key_search_city", city);
        intent.putExtra("key_search_language_name", lang_name);

        startActivityForResult(intent, FROM_VIEW_MEMBERS);
    }

    // Fills in default filters where none are set, then shows the members.
    public void onClickViewMembers(View v) {
        log("onClickViewMembers()");

        // Only the missing group is filled in. For example, if a location is saved but no caste
        // is, only key_search_lang_id "0" and key_search_language_name "All" are added, and the
        // saved location is kept.
        if (!sf.isLocationFiltersExist() || !sf.isCasteFiltersExist()) {
            HashMap<String, String> filters = new HashMap<>();

            if (!sf.isLocationFiltersExist()) {
                String country = "India";
                String state = "All";
                String city = "All";

                filters.put("key_search_country", country);
                filters.put("key_search_state", state);
                filters.put("key_search_city", city);
            }
            if (!sf.isCasteFiltersExist()) {
                String lang_id = "0";
                String lang_name = "All";
                filters.put("key_search_lang_id", lang_id);
                filters.put("key_search_language_name", lang_name);
            }

            sf.updateFilters(filters);
        }

        startViewMembersActivity();
    }

    public void onClickReferContacts(View v) {
        startActivityForResult(new Intent(this, ContactsListActivity.class), REQUEST_CONTACTS);
    }

    public void onClickViewMessages(View v) {
        log("onClickViewMessages()");

        startActivityForResult(new Intent(this, ViewMessagesActivity.class), FROM_VIEW_MESSAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, from any request, reaches the finish() in the else
        // branch below.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_LOCATION) {

                // Location chosen.
                String country = data.getStringExtra("country");
                String state = data.getStringExtra("state");
                String city = data.getStringExtra("city");

                Log.e("vansh", String.format("Country: %s, state: %s, city: %s", country, state, city));

                Map<String, String> filters = new HashMap<>();
                filters.put("key_search_country", country);
                filters.put("key_search_state", state);
                filters.put("key_search_city", city);

                sf.updateFilters(filters);

                // After a location is chosen, the caste picker opens if no caste filter exists
                // yet. The early return keeps the members view from opening until that answer
                // comes back.
                if (!sf.isCasteFiltersExist()) {
                    startActivityForResult(new Intent(this, SelectCasteActivity.class), REQUEST_CASTE);
                    return;
                }

                startViewMembersActivity();
            }

            if (requestCode == REQUEST_CASTE) {
                // Caste chosen.
                String lang_id = data.getStringExtra("key_search_lang_id");
                String lang_name = data.getStringExtra("key_search_language_name");

                Map<String, String> caste_filters = new HashMap<>();
                caste_filters.put("key_search_lang_id", lang_id);
                caste_filters.put("key_search_language_name", lang_name);

                sf.updateFilters(caste_filters);

                // The caste filter is checked again after the update, since the picker may return
                // nothing usable.
                if (sf.isCasteFiltersExist()) {
                    startViewMembersActivity();
                } else {
                    // No caste chosen: clear the filters and start over.
                    sf.clearFilters();

                    // After the filters are cleared, startOver runs onClickViewMembers 100 ms
                    // later. With nothing saved, that call writes the defaults India/All/All and
                    // "All" for caste before opening the list.
                    mHandler.postDelayed(startOver, 100);
                }
            }

            // These two codes come only from screens that this activity opened as its final step,
            // so their return ends the activity.
            if (requestCode == FROM_VIEW_MEMBERS || requestCode == FROM_VIEW_MESSAGES) {
                // Returning from view_messages or view_members exits this activity.
                finish();
            }
        } else {
            // Cancelled. Exit activity.
            finish();
        }
    }

    Handler mHandler = new Handler();
    Runnable startOver = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onClickViewMembers(null);
                }
            });
        }
    };
}
