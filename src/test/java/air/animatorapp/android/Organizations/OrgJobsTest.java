/*
 * Robolectric tests that drive the app's organisation screens: the launcher, My organisations,
 * search, create, the tab-host screen MyOrgsActivity and the pager screen MyOrgsExActivity. Before
 * each test, seed fills the StandIn rule's server store with one official member and her
 * organisation and logs her in. Helpers write members, organisations and memberships straight into
 * that store, and myOrg obtains the JOrgItem by tapping the row in My organisations, so every
 * screen is opened with the item the list itself builds. Loads are asynchronous, so tests wait
 * with StandIn.idleUntil or by idling the main looper before asserting. Rows must be in the store
 * before the screen that loads them is built or refreshed.
 */
package air.animatorapp.android.Organizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.EditProfileActivity;
import air.animatorapp.android.HomeActivity;
import air.animatorapp.android.LauncherActivity;
import air.animatorapp.android.MainActivity;
import air.animatorapp.android.Matrimony.MatMyProfilesActivity;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.StandIn;
import air.animatorapp.android.ViewChatsActivity;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Issue 6: the organisation jobs, each run through the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrgJobsTest {

    /**
     * Each test gets the rule's server, and seed reads that server's store, so rows written by the
     * helpers are what the screens load.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private Store store;
    /**
     * Generated ids of the member and organisation seeded before every test; tests compare them
     * with store rows and intent extras.
     */
    private int anita;
    private int sabha;

    @Before
    public void seed() {
        // JUnit runs the rule around the @Before method, so the server and its store already exist
        // here.
        store = standIn.server.store;
        anita = member("Anita");
        sabha = org("Maratha Sabha", "Pune", "Kothrud");
        // With official true, join gives Anita privileges 7 and the designation Secretary, and no
        // other official is seeded, so the officials tab expects her as its single row.
        join(sabha, anita, 3, true);
        // Screens are built after this, so they see Anita as the member; a test that switches
        // members calls login again before building its next screen.
        login(anita);
    }

    @Test
    public void myOrganisationsListsTheMembersOrganisationsAndOpensOne() {
        // Anita joins Ganesh Mandal as a plain member, and Other Trust gets no membership for her,
        // so only two organisations should be listed.
        int mandal = org("Ganesh Mandal", "Mumbai", "Dadar");
        join(mandal, anita, 3, false);
        org("Other Trust", "Mumbai", "Andheri");
        // Launcher row 4 leads to My organisations. Robolectric only records the started intent,
        // so the test builds the next activity from it.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.getListView().performItemClick(null, 4, 4);
        MyOrgsListActivity list = Robolectric.buildActivity(MyOrgsListActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView lv = list.getListView();
        // The adapter fills from the server after setup; the checks below would see an empty list
        // without this wait.
        StandIn.idleUntil("my organisations", () -> lv.getAdapter().getCount() > 0);

        // Two rows, not three, because Other Trust has no membership. The test expects Maratha
        // Sabha, seeded first and official, at row 0 and the mandal at row 1.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Official", text(row(lv, 0), R.id.textOrgStatus));
        assertEquals("Ganesh Mandal", text(row(lv, 1), R.id.textOrgName));
        assertEquals("Member", text(row(lv, 1), R.id.textOrgStatus));
        // The tap must hand the whole JOrgItem to MyOrgsActivity as the parcelable extra
        // myorg_item; its organisation_id is compared with the mandal's id.
        lv.performItemClick(row(lv, 1), 1, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(MyOrgsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mandal, ((JOrgItem) started.getParcelableExtra("myorg_item")).organisation_id);
    }

    @Test
    public void aNonMemberFindsAnOrganisationAndAsksToJoin() {
        // Ravi has no membership anywhere. Ganesh Mandal is in Mumbai, so the pune search is
        // expected to return only Maratha Sabha, which sits in Pune.
        int ravi = member("Ravi");
        login(ravi);
        org("Ganesh Mandal", "Mumbai", "Dadar");
        OrgSearchActivity search = Robolectric.buildActivity(OrgSearchActivity.class).setup().get();
        // Typing alone does not search; the IME search action sent to the field next starts the
        // query.
        StandIn.type(search, R.id.editSearch, "pune");
        ((TextView) search.findViewById(R.id.editSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lv = search.getListView();
        StandIn.idleUntil("search results", () -> lv.getAdapter().getCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Maratha Sabha", text(row(lv, 0), R.id.textOrgName));
        assertEquals("Not a member", text(row(lv, 0), R.id.textOrgStatus));

        // The result row opens MyOrgsActivity, built here from the captured intent just as the
        // list test's row does.
        lv.performItemClick(row(lv, 0), 0, 0);
        MyOrgsActivity opened = Robolectric.buildActivity(MyOrgsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The first tab holds the official and member message tabs; the member tab offers a non-member to join.
        ((FragmentTabHost) tabFragment(opened, "tab_official_msgs").getView()).setCurrentTab(1);
        // Idling lets the tab switch run, and for a non-member that switch shows the join question
        // read next.
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("Join this organization?"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer comes back from the server asynchronously and replaces the latest alert
        // dialog, so the wait watches that dialog's message.
        StandIn.idleUntil("the join answer", () -> "Join request has been sent!".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // The request is checked in the store: Ravi's membership has join_status 2, which the
        // requests tab lists, while join() gives full members 3.
        Map<String, Object> pending = store.first("memberships", m -> m.get("user_id").equals(ravi));
        assertEquals(sabha, pending.get("organisation_id"));
        assertEquals(2, pending.get("join_status"));
        // Back as the official Anita, tab 3 of her screen is tab_request, the fourth tag in the
        // order the tab test lists.
        login(anita);
        MyOrgsActivity official = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        ((TabHost) official.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        // The requests list loads after the tab is shown, so it is read only once rows arrive.
        ListView requests = ((ListFragment) tabFragment(official, "tab_request")).getListView();
        StandIn.idleUntil("the requests", () -> requests.getAdapter().getCount() > 0);
        assertEquals("Ravi", text(row(requests, 0), R.id.textFirstName));
    }

    @Test
    public void aCreatedOrganisationAppearsInMyOrganisationsWithItsCreatorAsOwner() {
        // Ravi logs in, and launcher row 2 leads to the create screen, built from the captured
        // intent.
        int ravi = member("Ravi");
        login(ravi);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.getListView().performItemClick(null, 2, 2);
        OrgCreateActivity create = Robolectric.buildActivity(OrgCreateActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        Spinner state = create.findViewById(R.id.spinner_state);
        // States load from the server. Selecting before the adapter holds more than one entry
        // would make select throw.
        StandIn.idleUntil("the states", () -> state.getAdapter() != null && state.getAdapter().getCount() > 1);
        StandIn.type(create, R.id.edit_org_name, "Kokan Samaj");
        // State, city and locality are chosen in this order, and each select idles before the next
        // spinner is searched, so each choice is handled before the next spinner is read.
        select(state, "Maharashtra");
        select(create.findViewById(R.id.spinner_city), "Pune");
        select(create.findViewById(R.id.spinner_locality), "Aundh");
        button(create, "Create organisation").performClick();
        // Success is signalled by an alert dialog titled Success; confirming it must finish the
        // create screen.
        StandIn.idleUntil("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isFinishing());

        // The new organisation is read back through My organisations, so these values are the ones
        // the list passes to the organisation screen.
        JOrgItem created = myOrg("Kokan Samaj");
        // The test accepts any id from 1000 to 999999, so only the range is checked.
        assertTrue(created.organisation_id >= 1000 && created.organisation_id <= 999999);
        // The chosen locality Aundh comes back as the address, as org() also stores locality in
        // address.
        assertEquals("Aundh", created.address);
        assertEquals("Pune", created.city);
        // The creator must come back as owner and official with privileges 7, the value join()
        // gives officials.
        assertTrue(created.is_owner);
        assertTrue(created.is_official);
        assertEquals(7, created.privileges);
    }

    @Test
    public void anOrganisationWithoutAStateIsRefused() {
        // Nothing is selected, so the create button is refused with a toast, and the orgs table
        // still holds only the seeded Maratha Sabha.
        OrgCreateActivity create = Robolectric.buildActivity(OrgCreateActivity.class).setup().get();
        Spinner state = create.findViewById(R.id.spinner_state);
        StandIn.idleUntil("the states", () -> state.getAdapter() != null);
        StandIn.type(create, R.id.edit_org_name, "Kokan Samaj");
        button(create, "Create organisation").performClick();
        idle();
        assertEquals("Please select a state!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.select("orgs", o -> true).size());

        // The states failed to load: the state spinner has no list at all.
        standIn.server.stop();
        // With the server stopped, the state load ends in an Error connecting toast, and the
        // spinner is left without a list.
        OrgCreateActivity offline = Robolectric.buildActivity(OrgCreateActivity.class).setup().get();
        StandIn.idleUntil("the failed states", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error connecting"));
        StandIn.type(offline, R.id.edit_org_name, "Kokan Samaj");
        button(offline, "Create organisation").performClick();
        // Asserted right after the click with no idle, so the refusal toast must appear
        // synchronously even when no state list exists.
        assertEquals("Please select a state!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfficialsOrganisationScreenHasEveryTabMenuRouteAndLeavesHomeOnBack() {
        // Anita is an official, so her tab-host screen must carry all eight tab specs, looked up
        // by tag.
        JOrgItem item = myOrg("Maratha Sabha");
        MyOrgsActivity screen = open(MyOrgsActivity.class, item, false);
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        for (String tag : new String[] {"tab_official_msgs", "tab_officials", "tab_members", "tab_request", "tab_about_us",
                "tab_contact_us", "tab_invite_more", "tab_settings"}) {
            assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        }

        // Each menu route must report the item as handled and start its screen. The member
        // directory route must also pass view_members as the function extra.
        Menu menu = menu(screen);
        Object[][] routes = {{R.id.menu_global_member_directory, MainActivity.class},
                {R.id.menu_global_messages, ViewChatsActivity.class}, {R.id.menu_matrimony, MatMyProfilesActivity.class},
                {R.id.menu_change_org, MyOrgsListActivity.class}, {R.id.menu_edit_profile, EditProfileActivity.class}};
        for (Object[] route : routes) {
            assertTrue(screen.onOptionsItemSelected(menu.findItem((Integer) route[0])));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), started.getComponent().getClassName());
            if (route[1] == MainActivity.class) {
                assertEquals("view_members", started.getStringExtra("function"));
            }
        }

        // With exitonback true, back leaves for HomeActivity and finishes the screen.
        MyOrgsActivity fromLogin = open(MyOrgsActivity.class, item, true);
        fromLogin.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(fromLogin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromLogin.isFinishing());
    }

    @Test
    public void aMembersOrganisationScreenExHasNoRequestsOrSettingsAndGoesUpToMyOrganisations() {
        // Ravi is a plain member. The pager screen gives him six pages, while the settings helper
        // opens page 7 of the same screen for the official Anita, so the page count follows the
        // member's role.
        int ravi = member("Ravi");
        join(sabha, ravi, 3, false);
        login(ravi);
        MyOrgsExActivity screen = open(MyOrgsExActivity.class, myOrg("Maratha Sabha"), true);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // Page 3 of the member's pager is About us, while the tab-host screen has it at index 4.
        assertEquals(screen.getString(R.string.tab_about_us), pager.getAdapter().getPageTitle(3));

        // Up from the pager screen opened with exitonback goes to My organisations and finishes
        // the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MyOrgsListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void officialsAndMembersTabsSplitTheMembersSearchByFirstNameAndRefresh() {
        // Two full members and Pooja, whose status 2 is a request. She is expected in neither
        // list, and Anita stays the only official.
        join(sabha, member("Ravi"), 3, false);
        join(sabha, member("Rani"), 3, false);
        join(sabha, member("Pooja"), 2, false);
        MyOrgsActivity screen = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        idle();
        // The tab's own view is searched for the list so that the officials list of this fragment
        // is read.
        ListView officials = tabFragment(screen, "tab_officials").getView().findViewById(R.id.list_officials);
        StandIn.idleUntil("the officials", () -> officials.getAdapter().getCount() > 0);
        assertEquals(1, officials.getAdapter().getCount());
        assertEquals("Anita", text(row(officials, 0), R.id.textFirstName));
        assertEquals("Secretary", text(row(officials, 0), R.id.textOrgDesignation));

        tabs.setCurrentTab(2);
        idle();
        ListView members = tabFragment(screen, "tab_members").getView().findViewById(R.id.list_members);
        StandIn.idleUntil("the members", () -> members.getAdapter().getCount() > 0);
        // Two members, Ravi and Rani: Pooja's request is left out, and Anita is shown only among
        // the officials.
        assertEquals(2, members.getAdapter().getCount());
        Menu menu = menu(screen);
        // The search view belongs to the menu built while the members tab is shown.
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Filtering is synchronous and ignores case. "RAV" keeps only Ravi, while "RA" would also
        // match Rani. An empty query brings back both rows.
        search.setQuery("RAV", false);
        assertEquals(1, members.getAdapter().getCount());
        assertEquals("Ravi", text(row(members, 0), R.id.textFirstName));
        search.setQuery("", false);
        assertEquals(2, members.getAdapter().getCount());

        // Mohan is written to the store behind the screen's back, so only a reload through the
        // refresh item can make the count 3.
        join(sabha, member("Mohan"), 3, false);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
        StandIn.idleUntil("the refreshed members", () -> members.getAdapter().getCount() == 3);
    }

    @Test
    public void aFailedLoadLeavesTheTabsUsableAndTheirRefreshSpinnersStopOfflineOrOnAServerError() {
        // The server stops after the screen has loaded, so the members tab's own load fails with
        // an Error getting toast.
        MyOrgsActivity screen = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        standIn.server.stop();
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2);
        StandIn.idleUntil("the failed members", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error getting"));
        ((SearchView) menu(screen).findItem(R.id.menu_search).getActionView()).setQuery("RAV", false);
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_members)).getAdapter().getCount());

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so each round can go offline and then back online.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Pairs of tab index and that tab's SwipeRefreshLayout id. Tab 0 uses swiperefresh1 and
        // tab 1 the plain swiperefresh, so the ids do not follow the indexes.
        int[][] spinners = {{0, R.id.swiperefresh1}, {1, R.id.swiperefresh}, {2, R.id.swiperefresh2}, {3, R.id.swiperefresh3}};
        for (int[] tab : spinners) {
            tabs.setCurrentTab(tab[0]);
            idle();
            SwipeRefreshLayout spinner = screen.findViewById(tab[1]);
            // With no active network, refresh must not start the spinner, asserted at once without
            // idling.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(screen).findItem(R.id.menu_refresh));
            assertFalse("offline, tab " + tab[0], spinner.isRefreshing());
            shadowOf(connectivity).setActiveNetworkInfo(online);
            // Online but with the server stopped, the refresh request fails, and the wait passes
            // only when the spinner has been stopped after that error.
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(screen).findItem(R.id.menu_refresh));
            StandIn.idleUntil("the spinner of tab " + tab[0] + " after the error", () -> !spinner.isRefreshing());
        }
    }

    @Test
    public void anOfficialsRowReusedForAnotherOfficialShowsAllHisFields() {
        // Ravi's empty company name must hide his company line; he joins as a second official so
        // both rows share one officials adapter.
        int ravi = member("Ravi");
        store.get("members", ravi).put("companyname", "");
        join(sabha, ravi, 3, true);
        MyOrgsActivity screen = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        ListView officials = screen.findViewById(R.id.list_officials);
        StandIn.idleUntil("the officials", () -> officials.getAdapter().getCount() == 2);
        // The order of the two officials is not fixed, so Anita's position is found first. For
        // example, if Anita is at 0, Ravi's row is built at 1 and then reused for 0.
        int anitaAt = "Anita".equals(text(row(officials, 0), R.id.textFirstName)) ? 0 : 1;
        View raviRow = officials.getAdapter().getView(1 - anitaAt, null, officials);
        assertEquals(View.GONE, raviRow.findViewById(R.id.textCompany).getVisibility());
        // Passing Ravi's row as the convert view must show Anita's company Tata again and make the
        // hidden line visible.
        View reused = officials.getAdapter().getView(anitaAt, raviRow, officials);
        assertEquals("Tata", text(reused, R.id.textCompany));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textCompany).getVisibility());
    }

    @Test
    public void theTwoListMembersScreenDismissesItsBusyDialogWhenLeftAndLoadsOnReturn() {
        // Ravi makes the members list non-empty. The fragment is added by hand over the screen's
        // content, and its busy dialog must show at once on commit.
        join(sabha, member("Ravi"), 3, false);
        ActivityController<MyOrgsActivity> controller = Robolectric.buildActivity(MyOrgsActivity.class,
                intent(MyOrgsActivity.class, myOrg("Maratha Sabha"))).setup();
        idle();
        OrgFragmentMembers members = new OrgFragmentMembers();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, members).commitNow();
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        // Stopping the activity must dismiss that dialog while the load is still running.
        controller.pause().stop();
        assertFalse(busy.isShowing());

        // Restarting must load both lists again: Anita as the single official and Ravi as the
        // single member.
        controller.restart().resume();
        ListView officials = members.getView().findViewById(R.id.list_officials);
        ListView others = members.getView().findViewById(R.id.list_members);
        StandIn.idleUntil("both lists on return", () -> officials.getAdapter().getCount() == 1 && others.getAdapter().getCount() == 1);
    }

    @Test
    public void leavingAnOrganisationScreenWhileItSavesDismissesItsBusyDialog() {
        ActivityController<OrgCreateActivity> create = Robolectric.buildActivity(OrgCreateActivity.class).setup();
        Spinner state = create.get().findViewById(R.id.spinner_state);
        StandIn.idleUntil("the states", () -> state.getAdapter() != null && state.getAdapter().getCount() > 1);
        StandIn.type(create.get(), R.id.edit_org_name, "Kokan Samaj");
        select(state, "Maharashtra");
        select(create.get().findViewById(R.id.spinner_city), "Pune");
        select(create.get().findViewById(R.id.spinner_locality), "Aundh");
        // The create request is started here and the busy dialog is read without idling, so it is
        // the one the click showed.
        button(create.get(), "Create organisation").performClick();
        Dialog creating = ShadowDialog.getLatestDialog();
        assertTrue(creating.isShowing());
        create.pause().stop();
        assertFalse(creating.isShowing());

        // Both organisation screens are checked the same way: saving About us from Settings row 0
        // shows a busy dialog that stopping must dismiss.
        for (Class<? extends FragmentActivity> type : Arrays.asList(MyOrgsActivity.class, MyOrgsExActivity.class)) {
            ActivityController<? extends FragmentActivity> controller =
                    Robolectric.buildActivity(type, intent(type, myOrg("Maratha Sabha"))).setup();
            idle();
            Dialog about = settingsDialog(controller.get(), 0, "about_us");
            ((TextView) about.findViewById(R.id.editAboutUs)).setText("A society of Pune families");
            about.findViewById(R.id.btnAboutUsDone).performClick();
            Dialog busy = ShadowDialog.getLatestDialog();
            assertTrue(type.getSimpleName(), busy.isShowing());
            controller.pause().stop();
            assertFalse(type.getSimpleName(), busy.isShowing());
        }
    }

    @Test
    public void aboutUsAndContactInfoEditedFromSettingsShowInTheirTabs() {
        for (Class<? extends FragmentActivity> type : Arrays.asList(MyOrgsActivity.class, MyOrgsExActivity.class)) {
            // Texts differ per screen type, so the second round cannot pass on text saved by the
            // first.
            String aboutUs = "A society of Pune families, seen in " + type.getSimpleName();
            String contactInfo = "Kothrud, Pune, seen in " + type.getSimpleName();
            FragmentActivity screen = open(type, myOrg("Maratha Sabha"), false);
            Dialog about = settingsDialog(screen, 0, "about_us");
            ((TextView) about.findViewById(R.id.editAboutUs)).setText(aboutUs);
            about.findViewById(R.id.btnAboutUsDone).performClick();
            // A dialog closes only after its save completes, so each wait ends when its dialog is
            // gone.
            StandIn.idleUntil("about us saved", () -> !about.isShowing());
            Dialog contact = settingsDialog(screen, 1, "contact_info");
            ((TextView) contact.findViewById(R.id.editContactInfo)).setText(contactInfo);
            contact.findViewById(R.id.btnContactInfoDone).performClick();
            StandIn.idleUntil("contact saved", () -> !contact.isShowing());
            assertEquals("Data saved successfully!", ShadowToast.getTextOfLatestToast());

            // Checked on the open screen and on a freshly opened one, so both the updated tabs and
            // a reload from the server must show the new texts.
            for (FragmentActivity shown : Arrays.asList(screen, open(type, myOrg("Maratha Sabha"), false))) {
                // Tabs 4 and 5 are About us and Contact us on both screens, reached by index
                // through showTab.
                assertEquals(aboutUs, text(showTab(shown, 4).getView(), R.id.textAboutUs));
                assertEquals(contactInfo, text(showTab(shown, 5).getView(), R.id.textContactInfo));
            }
        }
    }

    @Test
    public void customFieldsFromSettingsAreOfferedByAddMember() {
        MyOrgsActivity screen = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        Dialog fields = settingsDialog(screen, 2, "custom_fields");
        // org() seeds totalfields 0, so of six clicks five add a field and the sixth is refused
        // with the limit toast.
        for (int i = 0; i < 6; i++) {
            fields.findViewById(R.id.btnAddCustomField).performClick();
        }
        assertEquals("You cannot add more than 5 custom fields!", ShadowToast.getTextOfLatestToast());
        // Three removals leave two fields, whose text views the dialog numbers 1000 and 1001.
        for (int i = 0; i < 3; i++) {
            fields.findViewById(R.id.btnRemoveCustomField).performClick();
        }
        ((TextView) fields.findViewById(1000)).setText("Gotra");
        ((TextView) fields.findViewById(1001)).setText("Native place");
        fields.findViewById(R.id.btnSaveCustomFields).performClick();
        // showedToast checks every toast shown, so the wait passes even if another toast comes
        // after the save message.
        StandIn.idleUntil("fields saved", () -> ShadowToast.showedToast("Custom fields saved successfully!"));

        MyOrgsActivity again = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        TabHost tabs = again.findViewById(android.R.id.tabhost);
        // Settings is tab 7, and its row 3 starts the add-member screen, built from the captured
        // intent.
        tabs.setCurrentTab(7);
        idle();
        ListView settings = ((ListFragment) tabFragment(again, "tab_settings")).getListView();
        settings.performItemClick(row(settings, 3), 3, 3);
        Activity addMember = Robolectric.buildActivity(MyOrgAddMemberActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        // The two saved names label the first two custom inputs, and the third label is hidden.
        assertEquals("Gotra", text(addMember.getWindow().getDecorView(), R.id.label_custom_1));
        assertEquals("Native place", text(addMember.getWindow().getDecorView(), R.id.label_custom_2));
        assertEquals(View.GONE, addMember.findViewById(R.id.label_custom_3).getVisibility());
    }

    @Test
    public void inviteMoreSharesTheOrganisationsId() {
        MyOrgsActivity screen = open(MyOrgsActivity.class, myOrg("Maratha Sabha"), false);
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        // Tab 6 is Invite more. Its button is found by the label from the app's string resource,
        // and share option 2 of the dialog starts a chooser.
        tabs.setCurrentTab(6);
        idle();
        button(tabFragment(screen, "tab_invite_more").getView(), screen.getString(R.string.orgs_btn_invite)).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the chooser's wrapped intent. It must name the organisation and
        // give its id for signing up.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Join Maratha Sabha online at "));
        assertTrue(text, text.contains("Use organization id: " + sabha + " while signing up"));
    }

    // ---- helpers ----

    private int member(String firstname) {
        // Every member gets the same surname, city and company Tata; the row-reuse test relies on
        // Tata being shown for Anita.
        Map<String, Object> m = new HashMap<>();
        m.put("firstname", firstname);
        m.put("surname", "Patil");
        m.put("dob", "1990-04-01");
        m.put("designation", "Engineer");
        m.put("companyname", "Tata");
        m.put("city", "Pune");
        m.put("photo", "");
        // The map has no user_id, so the store's insert adds one, and its returned row carries it.
        return (Integer) store.insert("members", "user_id", m).get("user_id");
    }

    private int org(String name, String city, String locality) {
        Map<String, Object> o = new HashMap<>();
        o.put("organisation_name", name);
        // Locality is stored both as address and as locality, so the address shown in lists equals
        // the locality.
        o.put("address", locality);
        o.put("countrycode", 91);
        o.put("state", "Maharashtra");
        o.put("city", city);
        o.put("locality", locality);
        // No custom fields, so the custom fields test starts from zero.
        o.put("totalfields", 0);
        return (Integer) store.insert("orgs", "organisation_id", o).get("organisation_id");
    }

    /**
     * joinStatus 3 makes a full member and 2 a pending request. Officials get privileges 7 and the
     * designation Secretary, everyone else 0 and an empty designation, and is_owner is always
     * false here.
     */
    private void join(int org, int user, int joinStatus, boolean official) {
        Map<String, Object> m = new HashMap<>();
        m.put("organisation_id", org);
        m.put("user_id", user);
        m.put("join_status", joinStatus);
        m.put("is_official", official);
        m.put("is_owner", false);
        m.put("privileges", official ? 7 : 0);
        m.put("designation", official ? "Secretary" : "");
        m.put("date", "2024-01-10");
        store.insert("memberships", "membership_id", m);
    }

    private static void login(int user) {
        // The member id is saved as a string through the app's Utils, which is how later screens
        // find who is logged in.
        Utils.setMemberId(RuntimeEnvironment.getApplication(), String.valueOf(user));
    }

    /** The organisation item My organisations hands to the organisation screen when its row is tapped. */
    private static JOrgItem myOrg(String name) {
        // The list is loaded for whoever is logged in. An AssertionError is thrown when the filled
        // list has no row with that name.
        MyOrgsListActivity list = Robolectric.buildActivity(MyOrgsListActivity.class).setup().get();
        ListView lv = list.getListView();
        StandIn.idleUntil("my organisations", () -> lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(text(row(lv, i), R.id.textOrgName))) {
                lv.performItemClick(row(lv, i), i, i);
                return shadowOf(list).getNextStartedActivity().getParcelableExtra("myorg_item");
            }
        }
        throw new AssertionError(name + " is not in My organisations");
    }

    /**
     * The exitonback extra decides where back and up lead. The idle after setup lets the first
     * tab's work run before the caller asserts.
     */
    private static <T extends Activity> T open(Class<T> screen, JOrgItem item, boolean exitOnBack) {
        Intent intent = intent(screen, item);
        intent.putExtra("exitonback", exitOnBack);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Also used alone by tests that need the ActivityController for pause, stop and restart, not
     * just the built activity.
     */
    private static Intent intent(Class<? extends Activity> screen, JOrgItem item) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("myorg_item", item);
    }

    /** Taps a row of the Settings tab and returns the dialog it shows. */
    private static Dialog settingsDialog(FragmentActivity screen, int position, String tag) {
        // Settings is index 7 on both screens. Its dialogs are DialogFragments found through the
        // framework FragmentManager, not the support one, under the tags about_us, contact_info
        // and custom_fields.
        ListView settings = ((ListFragment) showTab(screen, 7)).getListView();
        settings.performItemClick(row(settings, position), position, position);
        idle();
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Shows a tab of either organisation screen (tab host or pager) and returns its fragment. */
    private static Fragment showTab(FragmentActivity screen, int index) {
        // A screen without a pager is the tab-host screen, whose tab fragments are found by the
        // current tab's tag.
        ViewPager pager = screen.findViewById(R.id.viewpager);
        if (pager == null) {
            TabHost tabs = screen.findViewById(android.R.id.tabhost);
            tabs.setCurrentTab(index);
            idle();
            return tabFragment(screen, tabs.getCurrentTabTag());
        }
        pager.setCurrentItem(index);
        idle();
        // The pager's fragments are taken from its FragmentPagerItemAdapter by page index, not by
        // tag.
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(index);
    }

    private static Fragment tabFragment(FragmentActivity screen, String tag) {
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The options menu as the window builds it: the activity's and the shown tab's items, prepared. */
    private static Menu menu(FragmentActivity screen) {
        // Rebuilt on each call, so the menu holds the items of whichever tab is shown now; the
        // refresh loop asks for a new one after each tab switch.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Spinner items are compared as strings, and a missing item fails the test at once.
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // idleFor moves the main looper clock 100 ms ahead, so tasks posted with a short
                // delay also run, which idle() alone would leave queued.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private static void idle() {
        // Runs only the main looper tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // Each call builds a fresh row with no convert view, so reading it never touches the rows
        // the ListView itself shows.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Button button(Activity activity, String label) {
        return button(activity.getWindow().getDecorView(), label);
    }

    private static Button button(View view, String label) {
        // A depth-first search by label: contentEquals compares the button's text as a
        // CharSequence. Null comes back when no button in the tree has that label.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
