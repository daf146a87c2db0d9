/*
 * Offers a list of shortcuts into the app's screens: the menu text comes from one string array,
 * and each tap opens a screen chosen by the tapped row's position. Each helper method builds an
 * Intent for one target screen, adds the extras that screen reads, and starts it. The list is
 * rebuilt on every resume. The order of items must match the case numbers in onListItemClick, or
 * taps open the wrong screen.
 */
package air.animatorapp.android;

import air.animatorapp.android.Matrimony.MatEditProfileExActivity;
import air.animatorapp.android.Matrimony.MatManageFamilyMembersActivity;
import air.animatorapp.android.Matrimony.MatManagePicsActivity;
import air.animatorapp.android.Matrimony.MatManageRelativesActivity;
import air.animatorapp.android.Matrimony.MatMyProfilesActivity;
import air.animatorapp.android.Matrimony.MatPartnerPreferencesActivity;
import air.animatorapp.android.Matrimony.MatSearchActivity;
import air.animatorapp.android.Matrimony.MatSignupActivity;
import air.animatorapp.android.Matrimony.MatVideoActivity;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Organizations.MyOrgsExActivity;
import air.animatorapp.android.Organizations.MyOrgsListActivity;
import air.animatorapp.android.Organizations.OrgCreateActivity;
import air.animatorapp.android.Organizations.OrgSearchActivity;
import air.animatorapp.android.util.Utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LauncherActivity extends ListActivity {

    /**
     * Row labels. The array index is the position that onListItemClick switches on. For example,
     * index 12, "My Organisations (Ex)", goes to myOrganisationsEx(). With 17 entries, the valid
     * positions are 0 to 16.
     */
    String[] items = new String[]{
            "New Signup",
            "Login",
            "Create Organization",
            "Search Organization",
            "My Organizations",
            "Edit Profile",

            "Matrimony Signup",
            "Matrimony Search",
            "Matrimony My Profiles",
            "Partner Preferences",
            "Matrimony Family Members",
            "Matrimony Relatives",
            "My Organisations (Ex)",
            "Mat. Manage Photos",
            "Mat Upload Video",
            "Mat.Edit Profile (Ex)",

            "Global-View Members",
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is filled here rather than in onCreate, so it is set again each time the
        // activity comes back to the front.
        addListItems();
    }

    /**
     * Reuses the current adapter by emptying it and adding the items again. If there is none, it
     * builds a one-line-per-row ArrayAdapter over the items array. Either way, the adapter is then
     * attached to the ListView.
     */
    final void addListItems() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) getListAdapter();
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(items);
        } else {
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        }
        getListView().setAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position is the row index in items. A position with no case does nothing.
        switch (position) {
            case 0:
                newSignup();
                break;
            case 1:
                login();
                break;
            case 2:
                createOrganization();
                break;
            case 3:
                searchOrganization();
                break;
            case 4:
                myOrganizations();
                break;
            case 5:
                editProfile();
                break;
            case 6:
                matrimonySignup();
                break;
            case 7:
                matrimonySearch();
                break;
            case 8:
                matrimonyMyProfiles();
                break;
            case 9:
                partnerPreferences();
                break;
            case 10:
                matAddFamilyMembers();
                break;
            case 11:
                matRelatives();
                break;
            case 12:
                myOrganisationsEx();
                break;
            case 13:
                managePhotos();
                break;
            case 14:
                matUploadVideo();
                break;
            case 15:
                matEditProfileEx();
                break;
            case 16:
                globalViewMembers();
                break;
        }
    }

    final void newSignup() {
        Intent i = new Intent(this, AddIndividualActivity.class);
        // otp_only false asks AddIndividualActivity for the full signup, the same extra
        // MainExActivity sends when no member id is stored.
        i.putExtra("otp_only", false);
        startActivity(i);
    }

    final void login() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    final void createOrganization() {
        startActivity(new Intent(this, OrgCreateActivity.class));
    }

    final void searchOrganization() {
        startActivity(new Intent(this, OrgSearchActivity.class));
    }

    final void myOrganizations() {
        startActivity(new Intent(this, MyOrgsListActivity.class));
    }

    final void myOrganisationsEx() {
        // Like RootActivity: the stored auto-joined organisation opens directly, else the list.
        Intent i = new Intent(this, MyOrgsListActivity.class);
        // getAutoJoinedOrgItem is called only when isAutoJoinedDataExists reports stored data. A
        // null item from either path leaves the plain list Intent in place.
        JOrgItem oi = Utils.isAutoJoinedDataExists(this) ? Utils.getAutoJoinedOrgItem(this) : null;
        if (oi != null) {
            i = new Intent(this, MyOrgsExActivity.class);
            i.putExtra("myorg_item", oi);
        }
        startActivity(i);
    }

    final void editProfile() {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    final void matrimonySignup() {
        startActivity(new Intent(this, MatSignupActivity.class));
    }

    final void matrimonySearch() {
        startActivity(new Intent(this, MatSearchActivity.class));
    }

    final void matrimonyMyProfiles() {
        startActivity(new Intent(this, MatMyProfilesActivity.class));
    }

    final void partnerPreferences() {
        Intent i = new Intent(this, MatPartnerPreferencesActivity.class);
        // The matid comes from what Utils.getMatId has stored. show_next true is passed along with
        // it.
        i.putExtra("matid", Utils.getMatId(this));
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void matAddFamilyMembers() {
        Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
        // These manage screens are sent the literal matid "138" instead of the value from
        // Utils.getMatId.
        i.putExtra("matid", "138");
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void matRelatives() {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", "138");
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void managePhotos() {
        Intent i = new Intent(this, MatManagePicsActivity.class);
        i.putExtra("matid", "138");
        startActivity(i);
    }

    final void matUploadVideo() {
        Intent i = new Intent(this, MatVideoActivity.class);
        i.putExtra("matid", "138");
        startActivity(i);
    }

    final void matEditProfileEx() {
        startActivity(new Intent(this, MatEditProfileExActivity.class));
    }

    final void globalViewMembers() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity.onCreate reads "function". "view_members" makes it go straight into
        // onClickViewMembers, which fills in default filters and opens the member list.
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }
}
