/*
 * Shows one organisation, passed in as the "myorg_item" extra, as a horizontally scrolling strip
 * of tabs whose set depends on the member's official status and privileges. The activity is the
 * host that its fragments and dialogs call through OrgDataListener: it hands out the shared
 * organisation item and member id, posts join requests and about-us or contact-info edits with
 * Volley, and copies saved text back into that same item. Each request carries a tag so onStop can
 * cancel it, and a busy flag records whether the progress dialog is up. A share dialog builds an
 * invite text and sends it to a chosen app.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.DateListener;
import air.animatorapp.android.Dialogs.AddCustomFieldsFragment;
import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Dialogs.MyOrgAboutUsFragment;
import air.animatorapp.android.Dialogs.MyOrgContactInfoFragment;
import air.animatorapp.android.EditProfileActivity;
import air.animatorapp.android.HomeActivity;
import air.animatorapp.android.MainActivity;
import air.animatorapp.android.Matrimony.MatMyProfilesActivity;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.ViewChatsActivity;
import air.animatorapp.android.util.CPrivileges;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyOrgsActivity extends FragmentActivity implements OrgDataListener,
        DatePickerFragment.DatePickerFragmentListener {

    /**
     * Log tag for the request and response lines below.
     */
    private static final String TAG = "MyOrgsActivity";
    /**
     * Tab ids given to FragmentTabHost; each names one tab spec and its fragment.
     */
    private static final String TAG_OFFICIAL_MSGS = "tab_official_msgs";
    private static final String TAG_OFFICIALS = "tab_officials";
    private static final String TAG_MEMBERS = "tab_members";
    private static final String TAG_REQUESTS = "tab_request";
    private static final String TAG_ABOUT_US = "tab_about_us";
    private static final String TAG_SETTINGS = "tab_settings";
    private static final String TAG_CONTACT_US = "tab_contact_us";
    private static final String TAG_INVITE_MORE = "tab_invite_more";

    private FragmentTabHost mTabhost;
    /**
     * True only for officials who hold the REQUEST privilege, which decides whether the requests
     * tab is added.
     */
    private boolean requestsTabVisible = true;

    /**
     * When true, backing out of the last screen starts HomeActivity before this one finishes.
     */
    private boolean exitonback;
    /**
     * Receives the date from onDatePicked; a null value means a picked date is only dismissed.
     */
    private DateListener mDateListener;
    /**
     * The organisation being shown; fragments read it through getMyOrgItem, and a successful save
     * writes its about_us or contact_info field.
     */
    JOrgItem mOrgItem;

    /**
     * Request tags let onStop cancel the join post and the info-update post separately from other
     * queued requests.
     */
    private static final String request_tag_join = "join_request_tag";
    private static final String URL_join_org = "https://backend.example/heads/join_organisation.php";

    private static final String request_tag_about_us = "aboutus_request_tag";
    private static final String URL_about_us = "https://backend.example/heads/update_organisationinfo.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorgs);
        VanshApp.getInstance().setCurrentActivity("MyOrgsActivity");
        Intent intent = getIntent();
        if (intent.hasExtra("myorg_item"))
            mOrgItem = intent.getParcelableExtra("myorg_item");
        exitonback = intent.getBooleanExtra("exitonback", false);

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab so the host knows its fragment manager and content
        // container.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        requestsTabVisible = mOrgItem.is_official &&
                CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.REQUEST);
        {
            // Tabs are added in a fixed order and the scroll maths below uses the tab index, so
            // the strip holds six to eight tabs: requests only for officials with REQUEST,
            // settings only with POST.
            mTabhost.addTab(mTabhost.newTabSpec(TAG_OFFICIAL_MSGS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_official_msgs, R.drawable.ic_mail_black_24dp)), OrgFragmentMsgs.class, null);
            mTabhost.addTab(mTabhost.newTabSpec(TAG_OFFICIALS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_officials, R.drawable.ic_officials_black_24dp)), OrgOfficialsFragment.class, null);
            mTabhost.addTab(mTabhost.newTabSpec(TAG_MEMBERS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_members, R.drawable.ic_people_black_24dp)), OrgMembersFragment.class, null);
            if (requestsTabVisible) {
                mTabhost.addTab(mTabhost.newTabSpec(TAG_REQUESTS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_requests, R.drawable.ic_group_add_black_24dp)), MyOrgRequestsFragment.class, null);
            }
            mTabhost.addTab(mTabhost.newTabSpec(TAG_ABOUT_US).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_about_us, R.drawable.ic_info)), OrgAboutUsFragment.class, null);
            mTabhost.addTab(mTabhost.newTabSpec(TAG_CONTACT_US).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_contact_us, R.drawable.ic_phone)), OrgContactUsFragment.class, null);
            mTabhost.addTab(mTabhost.newTabSpec(TAG_INVITE_MORE).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_invite_more, android.R.drawable.ic_menu_share)), OrgInviteMoreFragment.class, null);
            if (CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST)) {
                mTabhost.addTab(mTabhost.newTabSpec(TAG_SETTINGS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_settings, R.drawable.ic_settings_black_24dp)), MyOrgSettingsFragment.class, null);
            }
        }

        // 150 dp converted to pixels with rounding; at density 2.0 this is 300.5, cast to 300.
        float scale = getResources().getDisplayMetrics().density;
        final double tabWidth = (int) (150 * scale + 0.5f);
        // Every tab view gets the same fixed width, which the centring code relies on when it
        // multiplies the tab index by tabWidth.
        for (int i=0; i< mTabhost.getTabWidget().getTabCount(); i++)
            mTabhost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = (int) tabWidth;

        final Point size = new Point();
        // Screen width in pixels, read once; the listener keeps using this value.
        getWindowManager().getDefaultDisplay().getSize(size);
        final double screenWidth = size.x;

        final HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // Keep the selected tab roughly centred in the horizontal strip
        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Counts the whole tabs that fit beside the selected one; with a 1080 px screen
                // and 300 px tabs, floor(3.6) - 1 gives 2.
                int shownCompleteTabsCount = (int) (Math.floor(screenWidth / tabWidth) - 1.0);
                // Integer division rounds the count down to an even number, so 3 becomes 2 and the
                // same number of whole tabs sit on each side.
                shownCompleteTabsCount = (shownCompleteTabsCount / 2 * 2) ;
                // Leftover pixels after the selected tab and its neighbours, split into a margin
                // per side: 1080 - 300 - 600 = 180, halved to 90.
                int remainingSpace = (int) (screenWidth - tabWidth - (tabWidth * shownCompleteTabsCount));
                remainingSpace /= 2;
                int currentTabX = (int) (mTabhost.getCurrentTab() * tabWidth);
                int centerTabX = (int) (shownCompleteTabsCount / 2 * tabWidth);
                // For tab 4: 1200 - 300 - 90 = 810, so the view shows 810 to 1890 and tab 4 (1200
                // to 1500) has 390 px on each side.
                int diff = currentTabX - centerTabX - remainingSpace;
                mHorizontalScrollView.scrollTo(diff, 0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Both request kinds are cancelled when the screen stops, so no response can reach a
        // stopped activity.
        VanshApp.getInstance().cancelPendingRequests(request_tag_join);
        VanshApp.getInstance().cancelPendingRequests(request_tag_about_us);
        // A cancelled request runs no listener. Only this screen's own dialog is dismissed: a
        // screen started from here has shown its own by now.
        if (busy)
            showBusy(false);
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        int count = mgr.getBackStackEntryCount();
        // With no fragment on the back stack, back leaves the screen; otherwise it only pops the
        // top fragment.
        if (count == 0) {
            if (exitonback) {
                // Sends the user to the home screen when this screen was opened with exitonback
                // set.
                startActivity(new Intent(this, HomeActivity.class));
            }
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            mgr.popBackStack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a "reshowing" flag to the saved state before the framework saves its own.
        outState.putBoolean("reshowing", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myorgs_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;
        // Handled ids start another screen and report true; any other id falls to the superclass,
        // whose result is returned.
        int id = item.getItemId();
        if (id == R.id.menu_global_member_directory) {
            startGlobalMembersActivity();
        }
        else if (id == R.id.menu_global_messages) {
            startActivity(new Intent(this, ViewChatsActivity.class));
        }
        else if (id == R.id.menu_matrimony) {
            startGlobalMyMatrimonyProfilesActivity();
        }
        else if (id == R.id.menu_change_org) {
            changeOrganization();
        }
        else if (id == R.id.menu_edit_profile) {
            editProfile();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    final void startGlobalMembersActivity() {
        // The member directory is shown by MainActivity and picked by the "function" extra set to
        // "view_members".
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }

    final void startGlobalMyMatrimonyProfilesActivity() {
        Intent intent = new Intent(this, MatMyProfilesActivity.class);
        startActivity(intent);
    }

    final void changeOrganization() {
        Intent intent = new Intent(this, MyOrgsListActivity.class);
        startActivity(intent);
    }

    final void editProfile() {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Inflates one tab's icon-and-title view with no parent; the tab widget supplies its layout
     * params, whose width onCreate then overrides.
     */
    private View getTabIndicator(Context context, int title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon_imageview);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    public JOrgItem getMyOrgItem() { return mOrgItem; }

    @Override
    public String getMemberId() {
        return Utils.getMemberId(this);
    }

    @Override
    public void sendJoinRequest() {

        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
            return;
        }

        showBusy(true);

        // The member id is read once here, while the organisation id is read from mOrgItem only
        // when Volley builds the body.
        final String userId = getMemberId();
        StringRequest req = new StringRequest(Request.Method.POST, URL_join_org,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        showBusy(false);
                        showJoinSuccessDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                showBusy(false);
                showToast("Error sending join request!");
            }
        }) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("user_id", userId);
                params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                params.put("joinorg", "yes");
                Utils.dumpParams(URL_join_org, params);
                return params;
            }
        };
        // Queued under the join tag so onStop can cancel it.
        VanshApp.getInstance().addToRequestQueue(req, request_tag_join, false);
    }

    @Override
    public void aboutUs() {
        MyOrgAboutUsFragment fragment = new MyOrgAboutUsFragment();
        fragment.show(getFragmentManager(), "about_us");
    }

    @Override
    public void sendAboutUsToServer(final Dialog dialog, final String aboutUsText) {
        sendDataToServer(dialog, aboutUsText, "", "about");
    }

    @Override
    public void contactInfo() {
        MyOrgContactInfoFragment dialog = new MyOrgContactInfoFragment();
        dialog.show(getFragmentManager(), "contact_info");
    }

    @Override
    public void sendContactInfoToServer(final Dialog dialog, final String contactInfoText) {
        // The mirror of sendAboutUsToServer: an empty about-us field and type "contact".
        sendDataToServer(dialog, "", contactInfoText, "contact");
    }

    @Override
    public void addCustomFields() {
        AddCustomFieldsFragment dialog = new AddCustomFieldsFragment();
        dialog.show(getFragmentManager(), "custom_fields");
    }

    /**
     * Posts both text fields every time, one of them empty, and the server is told which one
     * matters by postType.
     */
    void sendDataToServer(final Dialog dialog, final String aboutUsText,
                          final String contactInfoText, final String postType) {

        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
            return;
        }

        // The progress dialog stays up until one of the two listeners runs or onStop cancels the
        // request.
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_about_us,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        // The editing dialog is closed only on success, so after an error it stays
                        // open with the text still in it.
                        dialog.cancel();
                        // The tabs read the screen's item, so it takes the saved text at once.
                        if (postType.equals("about")) mOrgItem.about_us = aboutUsText;
                        else mOrgItem.contact_info = contactInfoText;
                        showToast("Data saved successfully!");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure neither mOrgItem nor the dialog changes.
                showBusy(false);
                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                showToast("Error connecting to server!\nCheck your internet and try again.");
            }
        }) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("about_us", aboutUsText);
                params.put("contact_info", contactInfoText);
                params.put("type", postType);
                params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                Utils.dumpParams(URL_about_us, params);
                return params;
            }
        };
        // Queued under the about-us tag, which is cancelled in onStop.
        VanshApp.getInstance().addToRequestQueue(req, request_tag_about_us, false);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set only through showBusy; onStop reads it to decide whether the progress dialog needs
     * dismissing.
     */
    private boolean busy = false;

    /**
     * Shows or hides the progress dialog through Progressor and keeps busy in step with it.
     */
    final void showBusy(boolean flag) {
        busy = flag;
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void showJoinSuccessDialog() {
        // Confirms that the join request was sent; Ok just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Success");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("Join request has been sent!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dialog.dismiss();
        if (mDateListener != null)
            mDateListener.onDatePicked(year, monthOfYear, dayOfMonth);
    }

    /**
     * Opens the share choice dialog under the tag "share_dlg".
     */
    public void onClickBtnInviteMore(View v) {
        ShareDialog shareDialog = new ShareDialog();
        shareDialog.show(getFragmentManager(), "share_dlg");
    }

    /**
     * Builds the invite text from the organisation name, the web and store links and the numeric
     * id; for id 42 it ends "organization id: 42 while signing up", with digits formatted for the
     * device locale.
     */
    private String getInviteMessage() {
        return String.format(Locale.getDefault(),
                "Join %s online at %s\nor\nDownload app from %s\n\nIMPORTANT: Use organization id: %d while signing up",
                mOrgItem.organisation_name,
                getString(R.string.app_web_link),
                getString(R.string.app_playstore_link),
                mOrgItem.organisation_id);
    }

    final void shareWithWhatsApp() {
        // Checked first because an ACTION_SEND intent bound to a package with no handler would
        // make startActivity throw.
        if (!Utils.whatsappInstalled()) {
            showToast("WhatsApp is not installed!");
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getInviteMessage());

        // Binding the intent to the package skips the chooser and opens that app directly.
        share.setPackage("com.whatsapp");
        startActivity(share);
    }

    final void shareWithFacebook() {
        // Gives up only when neither the Facebook app nor Messenger is installed.
        if (!Utils.hasFBAppInstalled() && !Utils.hasFBMessengerInstalled()) {
            showToast("Facebook is not installed!");
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        String msg = getInviteMessage();

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        // Messenger is preferred when both are present; the main app is used only when Messenger
        // is missing.
        if (Utils.hasFBMessengerInstalled()) {
            share.setPackage(Utils.getFBMessengerPackageName());
        } else {
            share.setPackage(Utils.getFBAppPackageName());
        }
        this.startActivity(share);
    }

    /**
     * Offers the invite text to any app that accepts plain text, through the system chooser.
     */
    final void shareWithOthers() {
        String msg = getInviteMessage();
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(share, "Share with:"));
    }

    /**
     * Public static so the framework can recreate it without an outer instance; it calls back into
     * the host to share.
     */
    public static class ShareDialog extends DialogFragment {
        private MyOrgsActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            // Fails at attach time if shown from any other activity, because the item handlers
            // call MyOrgsActivity methods.
            if (!(activity instanceof MyOrgsActivity)) {
                throw new ClassCastException(activity.toString()
                        + " is not MyOrgsActivity to use ShareDialog!");
            }
            mActivity = (MyOrgsActivity) activity;
            super.onAttach(activity);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Share with:");
            // Item positions follow the order of share_options_array: 0 WhatsApp, 1 Facebook, 2
            // chooser; any other position does nothing.
            builder.setItems(R.array.share_options_array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: mActivity.shareWithWhatsApp();  break;
                        case 1: mActivity.shareWithFacebook();  break;
                        case 2: mActivity.shareWithOthers();    break;
                    }
                }
            });
            builder.setCancelable(true);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
