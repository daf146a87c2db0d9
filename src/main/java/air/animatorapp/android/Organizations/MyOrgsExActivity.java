/*
 * Shows one organisation's screen as swipeable tabs, built from the JOrgItem passed in the
 * launching intent, and serves as the OrgDataListener that hands out that item and the member id
 * and accepts join and edit actions. Join requests and about-us or contact edits go to the server
 * as Volley POSTs tagged so that onStop can cancel them. A busy flag records whether the
 * Progressor wait dialog is up, so each response handler and onStop can dismiss it. The options
 * menu and the share dialog start other screens or send intents without finishing this one, except
 * for Up.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tab set and menu depend on the member's privileges in mOrgItem; the activity also receives date
 * picks and share choices from its dialogs.
 */
public class MyOrgsExActivity
extends FragmentActivity
implements OrgDataListener,
           DatePickerFragment.DatePickerFragmentListener
{
    /**
     * Used both as the log tag and as the name registered with VanshApp as the current activity.
     */
    private static final String TAG = "MyOrgsExActivity";

    /**
     * The intent must carry it under "myorg_item", because onCreate reads is_official and
     * privileges from it right away; later edits are written into this same object.
     */
    JOrgItem                    mOrgItem;

    /**
     * Decided once in onCreate and never changed, so the tab list is fixed for the life of the
     * screen.
     */
    private boolean             requestsTabVisible = true;
    /**
     * When true, leaving by Back with no fragment back stack first opens HomeActivity.
     */
    private boolean             exitonback = false;

    FragmentPagerItemAdapter    pagerAdapter;
    ViewPager                   viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_myorgs);
        VanshApp.getInstance().setCurrentActivity(TAG);

        Intent intent = getIntent();
        if (intent.hasExtra("myorg_item")) {
            mOrgItem = intent.getParcelableExtra("myorg_item");
        }

        exitonback = intent.getBooleanExtra("exitonback", false);

        // The Requests tab needs both conditions: for example an unofficial organisation gets no
        // Requests tab even if the member holds the REQUEST privilege.
        requestsTabVisible = (mOrgItem.is_official &&
                              CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.REQUEST));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // setup viewpager
        FragmentPagerItems pages = FragmentPagerItems.with(this).create();

        // Tab order is messages, officials, members, optional requests, about, contact, invite,
        // optional settings, so indices shift: About Us is tab 4 with Requests and tab 3 without.
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_official_msgs), MyOrgOfficialMsgsFragment.class));
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_officials), OrgOfficialsFragment.class));
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_members), OrgMembersFragment.class));
        if (requestsTabVisible) {
            pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_requests), MyOrgRequestsFragment.class));
        }
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_about_us), OrgAboutUsFragment.class));
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_contact_us), OrgContactUsFragment.class));
        pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_invite_more), OrgInviteMoreFragment.class));
        // Settings goes last and only for members holding the POST privilege.
        if (CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST)) {
            pages.add(FragmentPagerItem.of(getResources().getString(R.string.tab_settings), MyOrgSettingsFragment.class));
        }

        // The support fragment manager is used because the pages come from the v4
        // FragmentPagerItem utilities.
        pagerAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.smarttab);
        // Binding the tab strip to the pager keeps the highlighted tab and the shown page in step.
        viewPagerTab.setViewPager(viewPager);
    }

    @Override
    protected void onStop()
    {
        // Cancelling by tag stops both request kinds, join and about-us/contact, whichever is
        // still pending.
        VanshApp.getInstance().cancelPendingRequests(request_tag_join);
        VanshApp.getInstance().cancelPendingRequests(request_tag_about_us);
        // A cancelled request runs no listener. Only this screen's own dialog is dismissed: a
        // screen started from here has shown its own by now.
        if (busy) {
            showBusy(false);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager mgr = getSupportFragmentManager();
        // With no fragments on the back stack Back leaves the screen; otherwise it only pops the
        // top fragment and stays here.
        if (mgr.getBackStackEntryCount() == 0) {
            if (exitonback) {
                // Started before finishing so the user lands on the home screen instead of
                // whatever lay below.
                startActivity(new Intent(this, HomeActivity.class));
            }
            super.onBackPressed();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            mgr.popBackStack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myorgs_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;

        int id = item.getItemId();
        // Up resolves the parent activity through NavUtils, starts it and finishes this screen.
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
            finish();
        }
        else if(id == R.id.menu_global_member_directory){
            startGlobalMembersActivity();
        }
        else if(id == R.id.menu_global_messages){
            startGlobalMessagesActivity();
        }
        else if(id == R.id.menu_matrimony){
            startGlobalMyMatrimonyProfilesActivity();
        }
        else if(id == R.id.menu_change_org){
            changeOrganization();
        }
        else if(id == R.id.menu_edit_profile){
            editProfile();
        }
        else {
            // Unhandled ids go to the superclass, whose result is returned as is.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * These menu helpers start new screens without finishing this one, so Back returns here.
     */
    final void startGlobalMembersActivity() {
        Intent intent = new Intent(MyOrgsExActivity.this, MainActivity.class);
        // MainActivity is told which function to open through the "function" extra.
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }

    final void startGlobalMessagesActivity() {
        Intent intent = new Intent(MyOrgsExActivity.this, ViewChatsActivity.class);
        startActivity(intent);
    }

    final void startGlobalMyMatrimonyProfilesActivity() {
        startActivity(new Intent(this, MatMyProfilesActivity.class));
    }

    final void changeOrganization() {
        startActivity(new Intent(this, MyOrgsListActivity.class));
    }

    final void editProfile() {
        startActivity(new Intent(MyOrgsExActivity.this, EditProfileActivity.class));
    }

////////////////////////////////////////////////////////////////////////////////
//  Implementation for OrgDataListener
////////////////////////////////////////////////////////////////////////////////

    @Override
    public JOrgItem getMyOrgItem()
    {
        // Returns the live object, not a copy, so text saved by sendDataToServer shows up for
        // every caller.
        return mOrgItem;
    }

    @Override
    public String getMemberId()
    {
        // Looked up through Utils on each call rather than cached.
        return Utils.getMemberId(MyOrgsExActivity.this);
    }

////////////////////////////////////////////////////////////////////////////////
//  JoinOrg related
////////////////////////////////////////////////////////////////////////////////

    private static final String request_tag_join = "join_request_tag";
    private static final String URL_join_org = "https://server.example/heads/join_organisation.php";

    @Override
    public void sendJoinRequest()
    {
        // Checked before showBusy so that no wait dialog is left up when nothing is sent.
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        }
        else {
            // Both listeners below call showBusy(false), so the wait dialog ends on success or
            // error.
            showBusy(true);

            // Captured as a final local so that the anonymous getParams can read it when the
            // request is sent.
            final String userId = getMemberId();

            // request to the server
            StringRequest req = new StringRequest(Request.Method.POST, URL_join_org,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        showBusy(false);
                        // Any response Volley delivers as a success counts, and its body is only
                        // logged, not checked.
                        showJoinSuccessDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        showBusy(false);
                        showToast("Error sending join request!");
                    }
                }) {

                @Override
                protected Map<String, String> getParams()
                throws AuthFailureError
                {
                    // Built when Volley sends the request, so organisation_id is read from
                    // mOrgItem at that moment.
                    Map<String, String> params = new HashMap<>();

                    params.put("user_id", userId);
                    params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                    params.put("joinorg", "yes");

                    Utils.dumpParams(URL_join_org, params);
                    return params;
                }
            };

            // The tag is what onStop uses to cancel this request.
            VanshApp.getInstance().addToRequestQueue(req, request_tag_join, false);
        }
    }

////////////////////////////////////////////////////////////////////////////////
//  AboutUs & ContactInformation editing by organization officials
////////////////////////////////////////////////////////////////////////////////

    private static final String request_tag_about_us = "aboutus_request_tag";
    private static final String URL_about_us = "https://server.example/heads/update_organisationinfo.php";

    @Override
    public void aboutUs()
    {
        MyOrgAboutUsFragment    fragment = new MyOrgAboutUsFragment();
        fragment.show(getFragmentManager(), "about_us");
    }

    @Override
    public void sendAboutUsToServer(Dialog dialog, final String aboutUsText)
    {
        // One endpoint serves both edits: about-us posts an empty contact_info and type "about".
        sendDataToServer(dialog, aboutUsText, "", "about");
    }

    @Override
    public void contactInfo()
    {
        MyOrgContactInfoFragment dialog = new MyOrgContactInfoFragment();
        dialog.show(getFragmentManager(), "contact_info");
    }

    @Override
    public void sendContactInfoToServer(Dialog dialog, final String contactInfoText)
    {
        // Mirror of sendAboutUsToServer: empty about_us, the contact text, and type "contact".
        sendDataToServer(dialog, "", contactInfoText, "contact");
    }

    @Override
    public void addCustomFields()
    {
        AddCustomFieldsFragment dialog = new AddCustomFieldsFragment();
        dialog.show(getFragmentManager(), "custom_fields");
    }

    // sends aboutus/contactinformation to server, closing the dialog on success
    void sendDataToServer(final Dialog dialog, final String aboutUsText, final String contactInfoText, final String postType)
    {
        if (!Utils.isInternetConnected(MyOrgsExActivity.this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        }
        else {
            showBusy(true);

            // request to the server
            StringRequest req = new StringRequest(Request.Method.POST, URL_about_us,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS RESPONSE: " + response);
                        // Only success closes the dialog; for example postType "contact" updates
                        // contact_info and leaves about_us untouched, while any other value takes
                        // the about branch.
                        dialog.cancel();
                        // The tabs read the screen's item, so it takes the saved text at once.
                        if (postType.equals("about")) mOrgItem.about_us = aboutUsText;
                        else mOrgItem.contact_info = contactInfoText;
                        showToast("Data saved successfully!");
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        showBusy(false);
                        Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                        // mOrgItem is left unchanged on error, so it still matches what the server
                        // last accepted.
                        showToast("Error connecting to server!\nCheck your internet and try again.");
                    }
                }) {

                @Override
                protected Map<String, String> getParams()
                throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();

                    // Form fields for the update endpoint; organisation_id identifies which
                    // organisation is edited.
                    params.put("about_us", aboutUsText);
                    params.put("contact_info", contactInfoText);
                    params.put("type", postType);
                    params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));

                    Utils.dumpParams(URL_about_us, params);
                    return params;
                }
            };

            // Same cancel-by-tag path as the join request, using the about-us tag.
            VanshApp.getInstance().addToRequestQueue(req, request_tag_about_us, false);
        }
    }

////////////////////////////////////////////////////////////////////////////////
//  helper methods
////////////////////////////////////////////////////////////////////////////////

    final void showToast(String msg)
    {
        // Short toast tied to this activity's context.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tracks whether the wait dialog is up, so onStop dismisses it only when it was shown.
     */
    private boolean busy = false;

    final void showBusy(boolean flag)
    {
        // Recorded before the dialog call so the flag matches the requested state.
        busy = flag;
        if (flag) {
            Progressor.show(MyOrgsExActivity.this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    final void showJoinSuccessDialog()
    {
        // Built on the activity itself so the dialog belongs to this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Success");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("Join request has been sent!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The only button just closes the dialog; nothing else follows a join.
                dialog.cancel();
            }
        });
        builder.create().show();
    }

////////////////////////////////////////////////////////////////////////////////
//  Date Selector helper methods
////////////////////////////////////////////////////////////////////////////////

    private DateListener    mDateListener;

    /**
     * The picker is closed first, then the date is forwarded to mDateListener if one is set.
     */
    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        dialog.dismiss();

        if (mDateListener != null) {
            mDateListener.onDatePicked(year, monthOfYear, dayOfMonth);
        }
    }

////////////////////////////////////////////////////////////////////////////////
//  Invite functionality methods
////////////////////////////////////////////////////////////////////////////////

    public void onClickBtnInviteMore(View v)
    {
        // The public (View) signature is the form an android:onClick attribute in a layout binds
        // to; the dialog uses the platform fragment manager because ShareDialog is a platform
        // DialogFragment.
        ShareDialog shareDialog = new ShareDialog();
        shareDialog.show(getFragmentManager(), "share_dlg");
    }

    private String getInviteMessage()
    {
        // Fills in the organisation name, the web and store links from resources, and the id; for
        // id 42 the last line reads "IMPORTANT: Use organization id: 42 while signing up", with
        // digits formatted by the default locale.
        return String.format(Locale.getDefault(),
                                   "Join %s online at %s\nor\nDownload app from %s\n\n" +
                                   "IMPORTANT: Use organization id: %d while signing up",
                                   mOrgItem.organisation_name, getString(R.string.app_web_link),
                                   getString(R.string.app_playstore_link), mOrgItem.organisation_id);
    }

    final void shareWithWhatsApp()
    {
        // Checked first so that a send restricted to a missing package is never started.
        if (!Utils.whatsappInstalled()) {
            showToast("WhatsApp is not installed!");
        }
        else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getInviteMessage());
            // Restricting the package sends straight to WhatsApp with no chooser.
            share.setPackage("com.whatsapp");
            startActivity(share);
        }
    }

    final void shareWithFacebook()
    {
        // The toast appears only when neither the Facebook app nor Messenger is found; when both
        // exist Messenger is chosen.
        if (!Utils.hasFBAppInstalled() && !Utils.hasFBMessengerInstalled()) {
            showToast("Facebook is not installed!");
        }
        else {
            Intent share = new Intent(Intent.ACTION_SEND);
            String msg = getInviteMessage();

            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            if (Utils.hasFBMessengerInstalled()) {
                share.setPackage(Utils.getFBMessengerPackageName());
            }
            else {
                share.setPackage(Utils.getFBAppPackageName());
            }
            startActivity(share);
        }
    }

    final void shareWithOthers()
    {
        String msg = getInviteMessage();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        // With no package set, the system chooser lets the user pick any app that takes plain
        // text.
        startActivity(Intent.createChooser(share, "Share with:"));
    }


    /**
     * Share menu listing WhatsApp, Facebook and other apps, and calling the matching share method
     * on its host activity.
     */
    public static class ShareDialog extends DialogFragment {

        private MyOrgsExActivity mActivity;

        @Override
        public void onAttach(Activity activity)
        {
            // Fails at attach time because the item clicks call methods that exist only on
            // MyOrgsExActivity.
            if((activity instanceof MyOrgsExActivity) == false) {
                throw new ClassCastException(activity.toString() +
                        " is not MyOrgsExActivity to use ShareDialog!");
            }

            mActivity = (MyOrgsExActivity) activity;
            super.onAttach(activity);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Share with:");

            // Item position picks the method: 0 WhatsApp, 1 Facebook, 2 the chooser, so
            // share_options_array must list its entries in that order; any other position does
            // nothing.
            builder.setItems(R.array.share_options_array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                    case 0:
                        mActivity.shareWithWhatsApp();
                        break;
                    case 1:
                        mActivity.shareWithFacebook();
                        break;
                    case 2:
                        mActivity.shareWithOthers();
                        break;
                    }
                }
            });

            // Create the AlertDialog object and return it
            builder.setCancelable(true);
            return builder.create();
        }
    }
}
