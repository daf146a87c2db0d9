/*
 * Drives the organisation screen (MyOrgsActivity) and the activities it starts under Robolectric.
 * Tests seed rows into the StandIn rule's store, open the screen, act on its views and dialogs,
 * and then check both the rows shown and the rows stored. The seed method creates one organisation
 * with two custom fields and logs in one member. The join, message, member and insert helpers add
 * rows before the screen opens, because the screen loads them from the server as it starts.
 * openOrg sets the screen field that find, listWith, refresh and settingScreen read, and waits go
 * through StandIn.idleUntil because lists, dialogs and toasts appear only after the server
 * answers.
 */
package air.animatorapp.android.Organizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.Matrimony.MatEditProfileActivity;
import air.animatorapp.android.Matrimony.MatSearchActivity;
import air.animatorapp.android.Models.JMatMyProfile;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;
import air.animatorapp.android.StandIn;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import server.OrgHeads;
import server.Store;

/** The organisation screen's messages, replies, join requests and administration, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrgAdminTest {

    /**
     * Gives the tests the server whose store they seed; some tests stop this server so that later
     * loads fail.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The server's table store: seeds go in before the screen opens, and assertions read back what
     * the app's requests stored.
     */
    private Store store;
    /**
     * The organisation row as read back after seeding. orgItem builds what the app receives from
     * this map, so a test that puts new values into it changes what the screen opens with.
     */
    private Map<String, Object> org;
    /**
     * User id of the logged-in member, which seed also sets as the app's member id.
     */
    private int me;
    /**
     * The organisation screen last opened by openOrg or by the leaving test. It stays null until
     * then, and settingScreen checks it to decide whether to open the screen.
     */
    private MyOrgsActivity screen;

    @Before
    public void seed() {
        // Taken from the rule's server, which a JUnit rule has ready before @Before methods run.
        store = standIn.server.store;
        // The organisation in India (country code 91). Its totalfields of 2 gives the add-member
        // form two custom fields, titled from field1_title and field2_title, and its locality is
        // what openAddMember expects to find preselected.
        int orgId = insert("orgs", "organisation_id", "organisation_name", "Sahyog Mandal", "address", "Andheri, Mumbai",
                "countrycode", 91, "state", "Maharashtra", "city", "Mumbai", "locality", "Dadar", "totalfields", 2,
                "field1_title", "Blood group", "field2_title", "Native place");
        // Read back so that the generated organisation_id is in the map that join and message
        // read.
        org = store.get("orgs", orgId);
        // This member has no membership until a test calls join for it; the join-dialog test
        // relies on that.
        me = member("Asha", "Kulkarni");
        Utils.setMemberId(RuntimeEnvironment.getApplication(), String.valueOf(me));
    }

    @Test
    public void officialReadsAndPostsAnOfficialMessage() {
        // A joined (status 3) official with privileges 7, the combination for which the test
        // expects the official tab's post area to be shown.
        join(me, 3, true, 7);
        message(member("Ravi", "Patil"), "official", "Annual meet on Sunday");
        openOrg();
        MyOrgOfficialMsgsFragment msgs = find(MyOrgOfficialMsgsFragment.class);
        ListView list = msgs.getListView();
        // The list fills only after the server answers, so the test waits for the count instead of
        // asserting at once.
        StandIn.idleUntil("the official messages", () -> list.getAdapter().getCount() == 1);
        assertEquals("Ravi Patil", text(row(list, 0), R.id.textPostedBy));
        assertEquals("Annual meet on Sunday", text(row(list, 0), R.id.textMessage));

        assertTrue(msgs.getView().findViewById(R.id.layout_action).isShown());
        // Posting opens a dialog; post fills its edit_msg field and presses the positive button.
        msgs.getView().findViewById(R.id.btnPostMsg).performClick();
        post(ShadowDialog.getLatestDialog(), "Hall booked for 5 pm");
        // The new message is expected at position 0, above the seeded one.
        StandIn.idleUntil("the new message on top", () -> list.getAdapter().getCount() == 2);
        assertEquals("Hall booked for 5 pm", text(row(list, 0), R.id.textMessage));
        assertEquals("Asha Kulkarni", text(row(list, 0), R.id.textPostedBy));
        // Checks that the post reached the store as an official message, not only the list.
        Map<String, Object> stored = store.first("orgmessages", m -> "Hall booked for 5 pm".equals(m.get("message")));
        assertEquals("official", stored.get("kind"));
    }

    @Test
    public void nonMemberGetsTheJoinDialogAndAPendingOneTheRequestPendingDialog() {
        // There is no join call, so the logged-in member has no membership and tapping a message
        // must not open the replies.
        message(member("Ravi", "Patil"), "official", "Annual meet on Sunday");
        assertEquals("JOIN", titleAfterTappingTheMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the JOIN dialog sends the request. The test waits until a
        // membership row for the member exists, then checks that the org item reports status 2.
        StandIn.idleUntil("the join request", () -> store.first("memberships", m -> m.get("user_id").equals(me)) != null);
        assertEquals(2, orgItem(me).join_status);
        // titleAfterTappingTheMessage opens the screen afresh, so the pending status reaches it
        // through orgItem.
        assertEquals("Request Pending", titleAfterTappingTheMessage());
    }

    @Test
    public void memberReadsAndPostsRepliesToAnOfficialMessage() {
        // A plain member (status 3, not official, privileges 0): the test expects the post area to
        // be hidden and a tap on a message to open its replies.
        join(me, 3, false, 0);
        int ravi = member("Ravi", "Patil");
        int messageId = message(ravi, "official", "Annual meet on Sunday");
        // The reply is tied to the message id returned by message, so the replies screen for that
        // message lists it.
        insert("orgreplies", "reply_id", "organisation_id", org.get("organisation_id"), "message_id", messageId,
                "user_id", ravi, "message", "Lunch is served", "date", "2 Jan 2024, 11:00");
        openOrg();
        ListView list = find(MyOrgOfficialMsgsFragment.class).getListView();
        StandIn.idleUntil("the official messages", () -> list.getAdapter().getCount() == 1);
        assertFalse(screen.findViewById(R.id.layout_action).isShown());
        list.performItemClick(row(list, 0), 0, 0);

        // Robolectric records started activities instead of launching them, so the recorded intent
        // is built into the replies activity by hand.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyOrgRepliesActivity.class.getName(), started.getComponent().getClassName());
        MyOrgRepliesActivity replies = Robolectric.buildActivity(MyOrgRepliesActivity.class, started).setup().get();
        ListView replyList = (ListView) replies.findViewById(android.R.id.list);
        StandIn.idleUntil("the replies", () -> replyList.getAdapter().getCount() == 1);
        assertEquals("Lunch is served", text(row(replyList, 0), R.id.textMessage));

        StandIn.click(replies, R.id.btnPostReply);
        post(ShadowDialog.getLatestDialog(), "I will come");
        StandIn.idleUntil("the new reply on top", () -> replyList.getAdapter().getCount() == 2);
        assertEquals("I will come", text(row(replyList, 0), R.id.textMessage));
        Map<String, Object> stored = store.first("orgreplies", r -> "I will come".equals(r.get("message")));
        // The stored reply must carry the id of the message it answers.
        assertEquals(messageId, stored.get("message_id"));
    }

    @Test
    public void officialReadsAndPostsAMemberMessage() {
        // An official with privileges 0: the official tab's post area is expected to be hidden,
        // while the member tab still offers posting.
        join(me, 3, true, 0);
        int ravi = member("Ravi", "Patil");
        message(ravi, "official", "Annual meet on Sunday");
        message(ravi, "member", "Congratulations to the toppers");
        openOrg();
        MyOrgOfficialMsgsFragment official = find(MyOrgOfficialMsgsFragment.class);
        StandIn.idleUntil("the official messages", () -> official.getListView().getAdapter().getCount() == 1);
        assertFalse(official.getView().findViewById(R.id.layout_action).isShown());
        ((FragmentTabHost) find(OrgFragmentMsgs.class).getView().findViewById(android.R.id.tabhost))
                .setCurrentTabByTag("member");
        // Switching sub-tabs attaches the member fragment later, so the test waits until find
        // returns it.
        StandIn.idleUntil("the member tab", () -> find(MyOrgMemberMsgsFragment.class) != null);
        MyOrgMemberMsgsFragment msgs = find(MyOrgMemberMsgsFragment.class);
        ListView list = msgs.getListView();
        StandIn.idleUntil("the member messages", () -> list.getAdapter().getCount() == 1);
        assertEquals("Congratulations to the toppers", text(row(list, 0), R.id.textMessage));

        msgs.getView().findViewById(R.id.btnPostMsg).performClick();
        post(ShadowDialog.getLatestDialog(), "Blood donation camp next week");
        StandIn.idleUntil("the new member message on top", () -> list.getAdapter().getCount() == 2);
        assertEquals("Blood donation camp next week", text(row(list, 0), R.id.textMessage));
        assertEquals("member", store.first("orgmessages", m -> m.get("message").equals("Blood donation camp next week")).get("kind"));
    }

    @Test
    public void officialAcceptsOneJoinRequestAndDeniesAnother() {
        // An official with privileges 1, with which the test answers join requests; the two
        // requests below have status 2 and are not official.
        join(me, 3, true, 1);
        int ravi = member("Ravi", "Patil");
        int meena = member("Meena", "Shah");
        // The membership id is kept so the accepted row can be read straight from the store later.
        int raviRequest = join(ravi, 2, false, 0);
        join(meena, 2, false, 0);
        openOrg();
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_request");
        StandIn.idleUntil("the requests tab", () -> find(MyOrgRequestsFragment.class) != null);
        ListView list = find(MyOrgRequestsFragment.class).getListView();
        StandIn.idleUntil("the join requests", () -> list.getAdapter().getCount() == 2);
        // The first row is the first request inserted.
        assertEquals("Ravi", text(row(list, 0), R.id.textFirstName));

        // Accepts the first row and denies the second; answerRequest waits until each row's button
        // shows the answer.
        answerRequest(list, 0, R.id.menu_request_accept, "Accepted");
        answerRequest(list, 1, R.id.menu_request_deny, "Denied");
        Map<String, Object> accepted = store.get("memberships", raviRequest);
        assertEquals(3, accepted.get("join_status"));
        assertEquals(3, orgItem(ravi).join_status);
        // After acceptance the stored membership has status 3, and after denial the org item
        // reports status 0 for that member.
        assertEquals(0, orgItem(meena).join_status);
    }

    @Test
    public void leavingTheOrganisationScreenWhileAnAnswerOrAPostIsSentDismissesItsBusyDialog() {
        join(me, 3, true, 7);
        join(member("Ravi", "Patil"), 2, false, 0);
        // Builds the screen through its own controller instead of openOrg, so the test can pause
        // and stop it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrgsActivity.class).putExtra("myorg_item", orgItem(me));
        ActivityController<MyOrgsActivity> controller = Robolectric.buildActivity(MyOrgsActivity.class, intent).setup();
        screen = controller.get();
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_request");
        StandIn.idleUntil("the requests tab", () -> find(MyOrgRequestsFragment.class) != null);
        ListView requests = find(MyOrgRequestsFragment.class).getListView();
        StandIn.idleUntil("the join request", () -> requests.getAdapter().getCount() == 1);
        // Calls the popup's listener directly with the accept item instead of clicking a shown
        // menu.
        row(requests, 0).findViewById(R.id.btnAction).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_request_accept));
        // Right after the accept, the latest dialog is the busy dialog of the pending answer.
        Dialog answering = ShadowDialog.getLatestDialog();
        assertTrue(answering.isShowing());
        // Stopping the screen while the answer is in flight must dismiss the busy dialog.
        controller.pause().stop();
        assertFalse(answering.isShowing());

        // Brings the same screen back and repeats the check with a post on the member tab.
        controller.restart().resume();
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_official_msgs");
        StandIn.idleUntil("the messages tab", () -> find(OrgFragmentMsgs.class) != null);
        ((FragmentTabHost) find(OrgFragmentMsgs.class).getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("member");
        StandIn.idleUntil("the member tab", () -> find(MyOrgMemberMsgsFragment.class) != null);
        find(MyOrgMemberMsgsFragment.class).getView().findViewById(R.id.btnPostMsg).performClick();
        post(ShadowDialog.getLatestDialog(), "Blood donation camp next week");
        // The progress dialog appears only after queued main-looper tasks run, so the looper is
        // stepped one task at a time until it is the latest dialog. This loops without end if no
        // ProgressDialog is ever shown.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog posting = ShadowDialog.getLatestDialog();
        assertTrue(posting.isShowing());
        controller.pause().stop();
        assertFalse(posting.isShowing());
    }

    @Test
    public void officialAddsAMemberWithLocalityCustomFieldsAndPhoto() {
        // An official with privileges 7 opens the add-member form from the Settings tab's row 3.
        join(me, 3, true, 7);
        MyOrgAddMemberActivity form = openAddMember();
        fillAddMemberForm(form, "9876543210");
        // Grants the camera permission so that the first item of the photo dialog can start the
        // capture request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StandIn.click(form, R.id.btn_addphoto);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The started-for-result intent is answered with a 64 by 48 bitmap in the data extra, and
        // the rotate button is expected to appear once a photo is set.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, photo);
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_rotate).getVisibility());

        StandIn.click(form, R.id.btn_submit);
        // Submitting finishes the form once the server has answered.
        StandIn.idleUntil("the saved member", form::isFinishing);
        assertEquals("Member saved successfully!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> added = store.first("members", m -> "9876543210".equals(m.get("phonenumber")));
        assertEquals("F", added.get("gender"));
        // The date was picked as 1990, month 4, day 15. The picker counts months from 0, so the
        // stored date is 1990-05-15.
        assertEquals("1990-05-15", added.get("dob"));
        assertEquals("Dadar", added.get("locality"));
        assertEquals("जोशी", added.get("surname"));
        // The photo field holds the path of the upload.
        assertTrue(Store.str(added, "photo").contains("/uploads/"));
        // The new member is also a joined member (status 3) of this organisation, with both custom
        // values stored on the membership.
        Map<String, Object> membership = store.first("memberships", m -> m.get("user_id").equals(added.get("user_id")));
        assertEquals(org.get("organisation_id"), membership.get("organisation_id"));
        assertEquals(3, membership.get("join_status"));
        assertEquals("B+", membership.get("field1_value"));
        assertEquals("Nashik", membership.get("field2_value"));
        // The new member then appears in the members tab.
        listWith("tab_members", OrgMembersFragment.class, R.id.list_members, "Sunil");
    }

    @Test
    public void officialAddsAMemberToAnOrganisationOutsideIndiaWithoutALocality() {
        join(me, 3, true, 7);
        // Moves the organisation to country code 1 through the org map, which orgItem reads when
        // the screen opens.
        org.put("countrycode", 1);
        org.put("state", "California");
        org.put("city", "San Jose");
        // openSetting opens the screen itself, so the screen sees the changed country.
        MyOrgAddMemberActivity form = (MyOrgAddMemberActivity) openSetting(3, MyOrgAddMemberActivity.class);
        fillAddMemberForm(form, "4085550123");
        StandIn.click(form, R.id.btn_submit);
        StandIn.idleUntil("the saved member", form::isFinishing);
        Map<String, Object> added = store.first("members", m -> "4085550123".equals(m.get("phonenumber")));
        assertEquals("San Jose", added.get("city"));
        // The saved member takes the organisation's city and an empty locality.
        assertEquals("", added.get("locality"));
    }

    @Test
    public void upgradeIsRefusedWhenTheDesignationsFailedToLoad() {
        join(me, 3, true, 7);
        join(member("Ravi", "Patil"), 3, false, 0);
        openOrg();
        // Loads the members list while the server still runs.
        ListView members = listWith("tab_members", OrgMembersFragment.class, R.id.list_members, "Ravi");
        // Stopping the server now makes the upgrade screen's designation request fail.
        standIn.server.stop();
        rowWith(members, "Ravi").findViewById(R.id.btnAction).performClick();
        MyOrgUpgradeMemberActivity upgrade = Robolectric.buildActivity(MyOrgUpgradeMemberActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The connection error toast shows that the load failed.
        StandIn.idleUntil("the failed designations", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error connecting"));
        StandIn.click(upgrade, R.id.btnSubmit);
        // With no designations to pick, a toast refuses the submit and the screen stays open.
        assertEquals("Please select a designation!", ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void addMemberRefusesAMobileNumberThatIsNotTenDigits() {
        join(me, 3, true, 7);
        MyOrgAddMemberActivity form = openAddMember();
        // Nine digits: the form rejects the number before any request, so no member row exists.
        fillAddMemberForm(form, "987654321");
        StandIn.click(form, R.id.btn_submit);
        assertEquals("Please enter a valid Mobile Number!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(store.first("members", m -> "987654321".equals(m.get("phonenumber"))));
    }

    @Test
    public void addMemberShowsTheErrorDialogWhenTheServerRefusesARegisteredMobileNumber() {
        join(me, 3, true, 7);
        // A member with the same phone number already exists, so the server refuses the new one.
        insert("members", "user_id", "firstname", "Ravi", "phonenumber", "9876543210");
        MyOrgAddMemberActivity form = openAddMember();
        fillAddMemberForm(form, "9876543210");
        StandIn.click(form, R.id.btn_submit);
        // Waits for an AlertDialog titled Error.
        StandIn.idleUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Error".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        assertFalse(form.isFinishing());
        // Only the logged-in member's membership exists, so no membership was created for the
        // refused member.
        assertEquals(1, store.select("memberships", m -> true).size());
    }

    @Test
    public void officialUpgradesAMemberEditsTheOfficialAndMakesHimAMemberAgain() {
        join(me, 3, true, 7);
        int ravi = member("Ravi", "Patil");
        join(ravi, 3, false, 0);
        openOrg();

        // The first upgrade opens from the members tab; the back-to-member button stays hidden for
        // someone who is not yet an official.
        MyOrgUpgradeMemberActivity upgrade = openUpgrade("tab_members", OrgMembersFragment.class, R.id.list_members);
        assertEquals(View.GONE, upgrade.findViewById(R.id.btnBackToMember).getVisibility());
        choose(upgrade, R.id.spinnerDesignation, "Secretary");
        // Ticking only cbPost gives privileges 2 after the upgrade.
        upgrade.findViewById(R.id.cbPost).performClick();
        StandIn.click(upgrade, R.id.btnSubmit);
        StandIn.idleUntil("the upgrade", upgrade::isFinishing);
        assertEquals("Member upgraded successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(orgItem(ravi).is_official);
        assertEquals(2, orgItem(ravi).privileges);

        // The second opening comes from the officials tab and should preload the current
        // designation and check boxes.
        MyOrgUpgradeMemberActivity edit = openUpgrade("tab_officials", OrgOfficialsFragment.class, R.id.list_officials);
        assertEquals("Secretary", ((Spinner) edit.findViewById(R.id.spinnerDesignation)).getSelectedItem());
        assertTrue(((CheckBox) edit.findViewById(R.id.cbPost)).isChecked());
        assertFalse(((CheckBox) edit.findViewById(R.id.cbRequest)).isChecked());
        choose(edit, R.id.spinnerDesignation, "Treasurer");
        // Adding cbRequest to cbPost gives privileges 3, so cbRequest counts for 1 of that value.
        edit.findViewById(R.id.cbRequest).performClick();
        StandIn.click(edit, R.id.btnSubmit);
        StandIn.idleUntil("the edit", edit::isFinishing);
        assertEquals("Treasurer", store.first("memberships", m -> m.get("user_id").equals(ravi)).get("designation"));
        assertEquals(3, orgItem(ravi).privileges);

        ListView officials = (ListView) find(OrgOfficialsFragment.class).getView().findViewById(R.id.list_officials);
        // The officials list does not follow the edit by itself; the Refresh menu item reloads it.
        refresh();
        StandIn.idleUntil("the officials list following", () -> "Treasurer".equals(text(rowWith(officials, "Ravi"), R.id.textOrgDesignation)));
        MyOrgUpgradeMemberActivity demote = openUpgrade("tab_officials", OrgOfficialsFragment.class, R.id.list_officials);
        assertEquals("Treasurer", ((Spinner) demote.findViewById(R.id.spinnerDesignation)).getSelectedItem());
        // Making him a member again clears is_official and privileges but keeps the membership
        // joined.
        StandIn.click(demote, R.id.btnBackToMember);
        StandIn.idleUntil("back to member", demote::isFinishing);
        assertFalse(orgItem(ravi).is_official);
        assertEquals(0, orgItem(ravi).privileges);
        assertEquals(3, orgItem(ravi).join_status);
        refresh();
        // Only the logged-in official remains in the officials list.
        StandIn.idleUntil("Ravi gone from the officials", () -> officials.getAdapter().getCount() == 1);
        listWith("tab_members", OrgMembersFragment.class, R.id.list_members, "Ravi");
    }

    @Test
    public void officialCreatesAMatrimonyProfileForTheOrganisationAndFindsItInTheOrganisationsProfiles() {
        join(me, 3, true, 7);
        // Settings row 4 opens the organisation's matrimony form.
        MyOrgMatSignupActivity form = (MyOrgMatSignupActivity) openSetting(4, MyOrgMatSignupActivity.class);
        fillMatForm(form);
        // Tapping the time field opens a TimePickerDialog; setting 6:30 and confirming shows 6:30
        // in the field.
        StandIn.click(form, R.id.editTOB);
        StandIn.idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(6, 30);
        clock.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("the picked time", () -> "6:30".equals(text(form.getWindow().getDecorView(), R.id.editTOB)));
        withText(form.getWindow().getDecorView(), "Female").performClick();
        StandIn.type(form, R.id.editBirthPlace, "पुणे");
        StandIn.type(form, R.id.editMobileNo, "9822012345");
        StandIn.type(form, R.id.edit_extra_1, "Analyst");
        withText(form.getWindow().getDecorView(), "Submit").performClick();
        StandIn.idleUntil("the saved profile", form::isFinishing);
        assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> saved = store.first("matprofiles", p -> "Priya".equals(p.get("firstname")));
        assertEquals(org.get("organisation_id"), saved.get("organisation_id"));
        assertEquals("F", saved.get("gender"));
        // The date was picked as 1996, month 2, day 7 with months counted from 0, and it is stored
        // unpadded as 1996-3-7.
        assertEquals("1996-3-7", saved.get("dob"));
        assertEquals("6:30", saved.get("time_of_birth"));
        assertEquals("देशमुख", saved.get("lastname"));
        assertEquals("पुणे", saved.get("place_of_birth"));

        // Settings row 5 lists the organisation's matrimony profiles.
        MyOrgMatMyProfilesActivity profiles = (MyOrgMatMyProfilesActivity) openSetting(5, MyOrgMatMyProfilesActivity.class);
        ListView list = profiles.getListView();
        StandIn.idleUntil("the organisation's profiles", () -> list.getAdapter().getCount() == 1);
        assertEquals("Priya", text(row(list, 0), R.id.textName));
        row(list, 0).findViewById(R.id.btnSearchMatches).performClick();
        // Both row buttons open their screen with the same profile, matched by its matid.
        assertProfileOpened(profiles, MatSearchActivity.class, saved.get("matid"));
        row(list, 0).findViewById(R.id.btnEditProfile).performClick();
        assertProfileOpened(profiles, MatEditProfileActivity.class, saved.get("matid"));

        // The create button opens the form again for the same organisation, passed as org_item.
        withText(profiles.getWindow().getDecorView(), profiles.getString(R.string.orgadmin_btn_create_profile)).performClick();
        Intent create = shadowOf(profiles).getNextStartedActivity();
        assertEquals(MyOrgMatSignupActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(org.get("organisation_id"), ((JOrgItem) create.getParcelableExtra("org_item")).organisation_id);
    }

    @Test
    public void theOrganisationsMatrimonyFormAsksForAStateWhenTheStatesFailedToLoad() {
        join(me, 3, true, 7);
        // The screen opens before the server stops, so only the form's state request fails.
        openOrg();
        standIn.server.stop();
        MyOrgMatSignupActivity form = (MyOrgMatSignupActivity) openSetting(4, MyOrgMatSignupActivity.class);
        StandIn.idleUntil("the failed states", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error connecting"));
        StandIn.type(form, R.id.editFirstname, "Priya");
        StandIn.type(form, R.id.editLastname, "Deshmukh");
        pickDate(form, 1996, 2, 7);
        withText(form.getWindow().getDecorView(), "Submit").performClick();
        // Without a loaded state list, submitting stops at the state check.
        assertEquals("Please select a state!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void leavingTheOrganisationsMatrimonyFormWhileItUploadsDoesNotCrash() {
        join(me, 3, true, 7);
        // settingScreen returns a controller that has not been created yet, so the test can
        // destroy the form later.
        ActivityController<MyOrgMatSignupActivity> controller = settingScreen(4, MyOrgMatSignupActivity.class).setup();
        fillMatForm(controller.get());
        withText(controller.get().getWindow().getDecorView(), "Submit").performClick();
        // Destroys the form while its submission is still in flight.
        controller.pause().stop().destroy();
        // idleUntil keeps waiting for two seconds of wall-clock time, so the upload's result can
        // arrive after the form is gone. The test passes if nothing throws.
        long end = System.currentTimeMillis() + 2000;
        StandIn.idleUntil("the upload's end", () -> System.currentTimeMillis() > end);
    }

    /**
     * Opens the screen afresh, taps its only official message and returns the title of the dialog
     * shown. The null check on started activities confirms that the tap was answered with a dialog
     * instead of the replies screen.
     */
    private String titleAfterTappingTheMessage() {
        openOrg();
        ListView list = find(MyOrgOfficialMsgsFragment.class).getListView();
        StandIn.idleUntil("the official messages", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /**
     * Opens a request row's action popup and fires the given menu item through its listener. It
     * then waits until the row's button shows the expected text, such as Accepted, and checks that
     * the button was disabled.
     */
    private void answerRequest(ListView list, int position, int menuItem, String shown) {
        row(list, position).findViewById(R.id.btnAction).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        StandIn.idleUntil(shown, () -> shown.equals(text(row(list, position), R.id.btnAction)));
        assertFalse(row(list, position).findViewById(R.id.btnAction).isEnabled());
    }

    /** Opens a tab of the organisation screen and taps the action button of Ravi's row there. */
    private MyOrgUpgradeMemberActivity openUpgrade(String tab, Class<? extends Fragment> type, int listId) {
        ListView list = listWith(tab, type, listId, "Ravi");
        rowWith(list, "Ravi").findViewById(R.id.btnAction).performClick();
        // Takes the next recorded started activity, which must be the upgrade screen started by
        // the tap.
        Intent started = shadowOf(screen).getNextStartedActivity();
        MyOrgUpgradeMemberActivity upgrade = Robolectric.buildActivity(MyOrgUpgradeMemberActivity.class, started).setup().get();
        assertEquals("Ravi", text(upgrade.getWindow().getDecorView(), R.id.textMemberName));
        Spinner designations = (Spinner) upgrade.findViewById(R.id.spinnerDesignation);
        // The designations arrive from the server, so the spinner has no adapter until then;
        // callers read it or choose from it only after this wait.
        StandIn.idleUntil("the designations", () -> designations.getAdapter() != null);
        return upgrade;
    }

    /** Opens a tab of the organisation screen and waits until its list shows the member. */
    private ListView listWith(String tab, Class<? extends Fragment> type, int listId, String firstname) {
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        // The tab's fragment attaches after the switch and its rows appear after the server
        // answers, so both steps wait.
        StandIn.idleUntil(tab, () -> find(type) != null);
        ListView list = (ListView) find(type).getView().findViewById(listId);
        StandIn.idleUntil(firstname + " in " + tab, () -> rowWith(list, firstname) != null);
        return list;
    }

    /** The screen's Refresh menu item, created, prepared and selected as the window does for the activity and its tabs. */
    private void refresh() {
        // A PopupMenu is used only to get a Menu instance. Create, prepare and select must run in
        // this order, because findItem needs the item that the create step added.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
    }

    /** Opens a row of the organisation screen's Settings tab and the screen it starts. */
    private Activity openSetting(int position, Class<? extends Activity> type) {
        // Robolectric's setup runs create, start and resume on the started intent.
        return settingScreen(position, type).setup().get();
    }

    /** Taps a row of the organisation screen's Settings tab; the screen it starts, not yet created. */
    private <T extends Activity> ActivityController<T> settingScreen(int position, Class<T> type) {
        // Opens the screen only when no test has opened one yet, so a screen opened before the
        // server stopped is kept.
        if (screen == null) {
            openOrg();
        }
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_settings");
        StandIn.idleUntil("the settings tab", () -> find(MyOrgSettingsFragment.class) != null);
        ListView settings = find(MyOrgSettingsFragment.class).getListView();
        // The position doubles as the item id; the recorded intent must name the expected class.
        settings.performItemClick(row(settings, position), position, position);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Not set up yet, so the caller can drive its lifecycle itself.
        return Robolectric.buildActivity(type, started);
    }

    /** The organisation's matrimony form filled with what it requires, the last name in Devanagari. */
    private static void fillMatForm(MyOrgMatSignupActivity form) {
        Spinner states = (Spinner) form.findViewById(R.id.spinner_state);
        // The state list arrives from the server and choose fails without an adapter, so this
        // waits for it first.
        StandIn.idleUntil("the states", () -> states.getAdapter() != null);
        StandIn.type(form, R.id.editFirstname, "Priya");
        StandIn.type(form, R.id.editLastname, "देशमुख");
        pickDate(form, 1996, 2, 7);
        // choose idles the looper after each selection, so each spinner below is set after the
        // previous selection's tasks have run.
        choose(form, R.id.spinner_state, "Maharashtra");
        choose(form, R.id.spinner_city, "Pune");
        choose(form, R.id.spinner_profession_type, "Engineer");
        choose(form, R.id.spinner_annual_income, "3 - 5");
    }

    private static void pickDate(Activity form, int year, int month, int day) {
        StandIn.click(form, R.id.editDOB);
        StandIn.idleUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The text the field is expected to start with. For 1996, 2, 7 that is "7/3/1996 (", with
        // the month raised by one because the picker counts from 0.
        String shown = day + "/" + (month + 1) + "/" + year + " (";
        StandIn.idleUntil("the picked date", () -> text(form.getWindow().getDecorView(), R.id.editDOB).startsWith(shown));
    }

    /** Selects an entry of a spinner by its text and lets its listener run. */
    private static void choose(Activity activity, int spinnerId, String entry) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Matches with equals on the adapter item, so entries must equal the given string; the
            // first match wins.
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // Idles the main looper so the selection listener has run before the caller goes
                // on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An absent entry fails the test instead of leaving the old selection.
        throw new AssertionError("no entry " + entry);
    }

    private static void assertProfileOpened(Activity list, Class<? extends Activity> type, Object matid) {
        // Reads the list screen's next started intent and checks its class and the matid of its
        // profile extra.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        JMatMyProfile profile = started.getParcelableExtra("profile");
        assertEquals(matid, profile.matid);
    }

    private MyOrgAddMemberActivity openAddMember() {
        // Opens Settings row 3 and checks the form against the seeded organisation: locality Dadar
        // preselected, a second custom field labelled from field2_title, and no third field,
        // matching totalfields 2.
        MyOrgAddMemberActivity form = (MyOrgAddMemberActivity) openSetting(3, MyOrgAddMemberActivity.class);
        Spinner locality = (Spinner) form.findViewById(R.id.spinner_locality);
        StandIn.idleUntil("the localities", () -> locality.getAdapter() != null);
        assertEquals("Dadar", locality.getSelectedItem());
        assertEquals("Native place", text(form.getWindow().getDecorView(), R.id.label_custom_2));
        assertTrue(form.findViewById(R.id.edit_custom_2).isShown());
        assertFalse(form.findViewById(R.id.edit_custom_3).isShown());
        return form;
    }

    private void fillAddMemberForm(MyOrgAddMemberActivity form, String phone) {
        StandIn.type(form, R.id.edit_surname, "जोशी");
        StandIn.type(form, R.id.edit_name, "Sunil");
        pickDate(form, 1990, 4, 15);
        withText(form.getWindow().getDecorView(), "Female").performClick();
        ((Spinner) form.findViewById(R.id.spinner_profession_type)).setSelection(2);
        StandIn.type(form, R.id.edit_designation, "Engineer");
        StandIn.type(form, R.id.edit_companyname, "Tata");
        StandIn.type(form, R.id.edit_email, "sunil@example.com");
        // The phone number varies per test, which the ten-digit check and the duplicate-number
        // test depend on.
        StandIn.type(form, R.id.edit_phoneno, phone);
        StandIn.type(form, R.id.edit_password, "secret");
        StandIn.type(form, R.id.edit_custom_1, "B+");
        StandIn.type(form, R.id.edit_custom_2, "Nashik");
    }

    /** Types into the message dialog and presses Post. */
    private static void post(Dialog dialog, String message) {
        ((EditText) dialog.findViewById(R.id.edit_msg)).setText(message);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private int member(String firstname, String surname) {
        // Inserts a member row and returns its generated user_id.
        return insert("members", "user_id", "firstname", firstname, "surname", surname);
    }

    private int join(int userId, int joinStatus, boolean official, int privileges) {
        // Adds a membership of the given user in the seeded organisation and returns its
        // membership_id. Officials get the designation Secretary, others get Member, and is_owner
        // is always false.
        return insert("memberships", "membership_id", "organisation_id", org.get("organisation_id"), "user_id", userId,
                "join_status", joinStatus, "is_official", official, "is_owner", false, "privileges", privileges,
                "designation", official ? "Secretary" : "Member", "date", "1 Jan 2024");
    }

    private int message(int userId, String kind, String text) {
        // Adds an organisation message whose kind, official or member, is what the tests use to
        // pick the tab that lists it.
        return insert("orgmessages", "message_id", "organisation_id", org.get("organisation_id"), "user_id", userId,
                "kind", kind, "message", text, "date", "2 Jan 2024, 10:00");
    }

    private int insert(String table, String idField, Object... fields) {
        Map<String, Object> row = new HashMap<>();
        // Fields come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < fields.length; i += 2) {
            row.put((String) fields[i], fields[i + 1]);
        }
        // The id is read from the row the store returns, because callers never pass it.
        return (Integer) store.insert(table, idField, row).get(idField);
    }

    /** The organisation as the server hands it to a member's organisation list (OrgHeads.orgItem). */
    private JOrgItem orgItem(int userId) {
        try {
            // The server's item goes through Gson to JSON and back through JOrgItem.parseObject,
            // so the test sees what the app would parse. It is rebuilt from the store on each
            // call, so it reflects the current memberships.
            return JOrgItem.parseObject(new JSONObject(new Gson().toJson(OrgHeads.orgItem(store, org, userId))));
        } catch (Exception e) {
            // Turns parse errors into a test failure.
            throw new AssertionError(e);
        }
    }

    /** The organisation screen as the organisation list opens it for the logged-in member. */
    private void openOrg() {
        // Each call builds a fresh activity and replaces screen; the item extra is built for the
        // logged-in member as the store stands at that moment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrgsActivity.class);
        screen = Robolectric.buildActivity(MyOrgsActivity.class, intent.putExtra("myorg_item", orgItem(me))).setup().get();
    }

    /** A fragment of the screen, looked up through nested fragments too (the first tab may host sub-tabs). */
    private <T extends Fragment> T find(Class<T> type) {
        return find(screen.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // Searches depth-first. A fragment of the wanted type is returned only if it is added, and
        // only added fragments are searched for children. The result is null when none is found,
        // which the waiting conditions rely on.
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T nested = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /** The row view of a list, laid out. */
    static View row(ListView list, int position) {
        // Measures the list at exactly 480 by 2000 and lays it out, because a ListView creates its
        // row views only during layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // The position is mapped through the first visible position; a row outside the laid-out
        // ones fails the assertion.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    /** The row of a list whose first name is the given one, or null. */
    static View rowWith(ListView list, String firstname) {
        // Lays the list out again for each row checked and returns the first row whose
        // textFirstName matches, or null, which listWith waits on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (firstname.equals(text(row, R.id.textFirstName))) {
                return row;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        // The found view must be a TextView or the cast throws; an id missing from the parent
        // gives a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View withText(View view, String text) {
        // Searches the view tree depth-first for the first TextView whose text equals the given
        // one; buttons and radio buttons match too, since they extend TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no view in this subtree carries the text.
        return null;
    }
}
