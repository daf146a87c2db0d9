/*
 * Drives the developer menu of LauncherActivity under Robolectric. Each check builds a fresh menu,
 * clicks a row and reads the intent the click started. The first test walks every row against
 * SCREENS and also builds each target from its intent. The second saves an auto-join organisation
 * first and checks that row 12 then opens a different screen carrying it.
 */
package air.animatorapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Position i is the screen that row i must open. MyOrgsListActivity appears at both 4 and 12;
     * the first test saves no auto-join organisation, and there row 12 is expected to open the
     * list.
     */
    private static final Class<?>[] SCREENS = {
            AddIndividualActivity.class, LoginActivity.class, OrgCreateActivity.class, OrgSearchActivity.class,
            MyOrgsListActivity.class, EditProfileActivity.class, MatSignupActivity.class, MatSearchActivity.class,
            MatMyProfilesActivity.class, MatPartnerPreferencesActivity.class, MatManageFamilyMembersActivity.class,
            MatManageRelativesActivity.class, MyOrgsListActivity.class, MatManagePicsActivity.class,
            MatVideoActivity.class, MatEditProfileExActivity.class, MainActivity.class };

    /** Clicks a row of a fresh developer menu and returns the intent it started. */
    private static Intent openRow(int row) {
        // A new launcher per call, so each click starts from an untouched menu and
        // getNextStartedActivity sees only the intent this click started.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        // No row view is passed; the position and its adapter id are what the list hands to its
        // item click listener.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("row " + row + " opened nothing", started);
        return started;
    }

    @Test
    public void everyRowOpensItsScreenWithTheCodesExtras() {
        // Gives the screens a stored member id before any of them is built in the loop below.
        Utils.setMemberId(RuntimeEnvironment.getApplication(), "1");
        for (int row = 0; row < SCREENS.length; row++) {
            Intent started = openRow(row);
            assertEquals("row " + row, SCREENS[row].getName(), started.getComponent().getClassName());
            // Building and setting up the target with the launcher's own intent checks that the
            // screen can start with exactly the extras its row supplies.
            Activity screen = Robolectric.buildActivity(SCREENS[row].asSubclass(Activity.class), started).setup().get();
            assertNotNull(screen);
        }
        // Rows 10, 9 and 16 are the family-members, partner-preferences and main screens in
        // SCREENS; these checks pin the fixed extras those rows attach.
        assertEquals("138", openRow(10).getStringExtra("matid"));
        assertEquals(true, openRow(9).getBooleanExtra("show_next", false));
        assertEquals("view_members", openRow(16).getStringExtra("function"));
    }

    @Test
    public void myOrganisationsExOpensTheAutoJoinedOrganisation() throws Exception {
        // Parses the organisation from JSON the way the app reads it, then stores it as auto-join
        // data, which changes what row 12 opens.
        JOrgItem org = JOrgItem.parseObject(new org.json.JSONObject("{\"organisation_name\":\"Sabha\",\"address\":\"Dadar\",\"organisation_id\":1001,"
                + "\"join_status\":3,\"is_owner\":false,\"is_official\":false,\"privileges\":0}"));
        Utils.saveAutoJoinData(RuntimeEnvironment.getApplication(), org);

        Intent started = openRow(12);

        assertEquals(MyOrgsExActivity.class.getName(), started.getComponent().getClassName());
        // The organisation travels as a parcelable extra, and its id 1001 from the JSON must
        // survive that round trip.
        assertEquals(1001, ((JOrgItem) started.getParcelableExtra("myorg_item")).organisation_id);
    }
}
