/*
 * Robolectric tests that drive the app's entry screens through their real listeners against
 * standIn.server, whose store each test seeds and later reads back. Screens are chained by hand:
 * the intent an activity started is taken from its shadow with next() and used to build the
 * following activity, so nothing opens by itself. Answers that arrive off the main thread are
 * awaited with StandIn.idleUntil and a named condition, while idle() only drains queued
 * main-looper work such as listener callbacks. Outcomes are checked through started intents,
 * toasts, dialogs, values kept through Utils and PreferenceManager, and rows in the server's
 * store. The helpers at the end create members, organisations and screens in known states and
 * operate spinners, pick lists and unlabelled buttons.
 */
package air.animatorapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Organizations.MyOrgsActivity;
import air.animatorapp.android.Organizations.MyOrgsExActivity;
import air.animatorapp.android.Organizations.MyOrgsListActivity;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsStandIn;

import server.StandInServer;

/** Issue 5: start-up, signup, auto-join, OTP, login, the member directory dispatch, suggest members, screen capture. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Utils and the preference reads below go through this same application, so values written
     * here are the ones the activities see.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    // ---- start-up -------------------------------------------------------------------------------------------------

    @Test
    public void loggedInMemberPostsTheTokenOnceThenOpensTheList_laterTheAutoJoinedOrganisation() throws Exception {
        // The row starts without token_id; the asserts below expect the start-up to store the
        // posted token there.
        Map<String, Object> member = member("9822000001", "secret");
        // With a member id stored, RootActivity finishes and routes on its own, where the signup
        // and login tests, which store none, see the action buttons instead.
        Utils.setMemberId(app, String.valueOf(member.get("user_id")));

        // Kept as a controller so this first instance can be paused, stopped and destroyed before
        // RootActivity is launched a second time.
        ActivityController<RootActivity> first = Robolectric.buildActivity(RootActivity.class).setup();
        // The routing is only awaited after the registration service has been run by the test.
        StandIn.runRegistrationService();
        StandIn.idleUntil("the routing", () -> first.get().isFinishing());
        assertEquals(MyOrgsListActivity.class.getName(), next(first.get()).getComponent().getClassName());
        // The token kept under "gcm_token" must equal what the server recorded, which shows the
        // stored value was the one posted.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", "?"), member.get("token_id"));
        first.pause().stop().destroy();

        // Clearing the field lets the last assert detect any second post of the same token.
        member.remove("token_id");
        // A saved auto-join organisation with join_status 3 turns the next start towards that
        // organisation instead of the list.
        Utils.saveAutoJoinData(app, JOrgItem.parseObject(new JSONObject("{\"organisation_name\":\"Sabha\",\"address\":\"Dadar\","
                + "\"organisation_id\":1001,\"join_status\":3,\"is_owner\":false,\"is_official\":false,\"privileges\":0}")));
        RootActivity again = Robolectric.setupActivity(RootActivity.class);
        StandIn.runRegistrationService();
        StandIn.idleUntil("the routing", again::isFinishing);
        Intent org = next(again);
        assertEquals(MyOrgsExActivity.class.getName(), org.getComponent().getClassName());
        // 1001 is the organisation_id from the JSON saved above, carried through the parcelable
        // extra.
        assertEquals(1001, ((JOrgItem) org.getParcelableExtra("myorg_item")).organisation_id);
        assertTrue(org.getBooleanExtra("exitonback", false));
        // Still null because the second start did not post the token again.
        assertNull("token posted a second time", member.get("token_id"));
    }

    @Test
    public void aNewTokenIsPostedAlthoughAnOlderOneWasSent() {
        Map<String, Object> member = member("9822000002", "secret");
        Utils.setMemberId(app, String.valueOf(member.get("user_id")));
        // Marks an older token as already sent; the new token from the registration differs from
        // it, so the start-up must still post the new one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gcm_token", "an-older-token")
                .putBoolean("sentTokenToServer", true).commit();

        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        StandIn.runRegistrationService();
        StandIn.idleUntil("the routing", root::isFinishing);

        // The server must hold the newly stored token, not "an-older-token".
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", "?"), member.get("token_id"));
    }

    // ---- signup ---------------------------------------------------------------------------------------------------

    @Test
    public void signupFromTheStartStoresTheMemberAndShowsAutoJoin() {
        // No member id is stored, so the root shows the signup and login buttons instead of
        // routing.
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        StandIn.runRegistrationService();
        StandIn.idleUntil("the action buttons", () -> root.findViewById(R.id.layout_action).isShown());
        StandIn.click(root, R.id.btnSignup);
        // With no member stored, the gate starts the form with otp_only false, as the next assert
        // checks.
        MainExActivity gate = Robolectric.buildActivity(MainExActivity.class, next(root)).setup().get();
        Intent formIntent = next(gate);
        assertFalse(formIntent.getBooleanExtra("otp_only", true));
        // openForm waits until the states of the preset country have filled the state spinner.
        AddIndividualActivity form = openForm(formIntent);

        select(form, R.id.spinner_religion, "Hindu");
        StandIn.click(form, R.id.textLanguage);
        pick(form, "Marathi");
        StandIn.click(form, R.id.textCaste);
        pick(form, "Maratha");
        select(form, R.id.spinner_state, "Maharashtra");
        select(form, R.id.spinner_city, "Mumbai");
        StandIn.click(form, R.id.textLocality);
        pick(form, "Dadar");
        // The calendar button opens a DatePickerDialog, read back as the latest dialog once the
        // looper has run.
        StandIn.click(form, R.id.btnCalendar);
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based: (1990, 4, 15) is 15 May, shown as "15/5/1990" and sent
        // as "1990-05-15".
        date.updateDate(1990, 4, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) form.findViewById(R.id.editDOB)).getText().toString().startsWith("15/5/1990"));
        clickText(form, app.getString(R.string.entry_male));
        select(form, R.id.spinner_edu_under_graduate, "B.Com");
        select(form, R.id.spinner_profession_type, "Private Job");
        // Choosing "Private Job" relabels the first extra field; extra 1 reaches the server as
        // designation and extra 2 as companyname.
        assertEquals("Full Designation:", ((TextView) form.findViewById(R.id.label_extra_1)).getText().toString());
        StandIn.type(form, R.id.edit_extra_1, "Accountant");
        StandIn.type(form, R.id.edit_extra_2, "Tata Motors");
        StandIn.type(form, R.id.edit_surname, "Patil");
        // A Devanagari first name checks that non-ASCII text reaches the server unchanged.
        StandIn.type(form, R.id.edit_name, "आशा");
        StandIn.type(form, R.id.edit_email, "asha@example.com");
        StandIn.type(form, R.id.edit_phoneno, "9822012345");
        StandIn.type(form, R.id.edit_password, "secret");
        // The camera permission is granted first so that item 0 of the photo chooser starts a
        // camera intent, which is then answered with a 64x64 bitmap in the "data" extra.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clickText(form, app.getString(R.string.entry_btn_add_photo));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));

        clickText(form, app.getString(R.string.entry_btn_submit));
        // editOrgCode only exists on the auto-join screen, so its appearance marks the signup
        // answer having arrived.
        StandIn.idleUntil("the auto-join screen", () -> form.findViewById(R.id.editOrgCode) != null);

        // The new row is found by the phone typed into the form.
        Map<String, Object> member = standIn.server.store.first("members", m -> "9822012345".equals(m.get("phonenumber")));
        assertEquals(String.valueOf(member.get("user_id")), Utils.getMemberId(app));
        assertEquals(member.get("global_id"), Utils.getGlobalId(app));
        // Key and value pairs; the ids are the ones the server's lists give the chosen names, "91"
        // follows from the preset country and "M" from the male choice.
        String[] expected = {"surname", "Patil", "firstname", "आशा", "gender", "M", "dob", "1990-05-15", "email",
                "asha@example.com", "password", "secret", "religion_id", "1", "language_id", "2", "community_id", "1",
                "countrycode", "91", "state", "Maharashtra", "city", "Mumbai", "locality", "Dadar", "graduation", "B.Com",
                "profession_type", "Private Job", "designation", "Accountant", "companyname", "Tata Motors"};
        // Steps by two, using each key as the message of its own assert.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], member.get(expected[i]));
        }
        assertTrue(((String) member.get("photo")).contains("/uploads/"));
        // The server created a four-character OTP for the new member.
        assertEquals(4, ((String) member.get("otp")).length());
        // After a signup the token is posted as well.
        StandIn.idleUntil("the token post", () -> member.get("token_id") != null);
    }

    @Test
    public void signupWithoutACommunityIsRefused() {
        // Only religion and language are chosen, so the community check refuses the submit.
        AddIndividualActivity form = openForm(new Intent().putExtra("otp_only", false));
        select(form, R.id.spinner_religion, "Hindu");
        StandIn.click(form, R.id.textLanguage);
        pick(form, "Marathi");

        clickText(form, app.getString(R.string.entry_btn_submit));

        assertEquals("Please select a Community/Caste/Division", ShadowToast.getTextOfLatestToast());
        // No members row exists, so the refusal came before any signup request.
        assertTrue(standIn.server.store.select("members", m -> true).isEmpty());
    }

    @Test
    public void aRefusedSignupIsReportedAndTheFormStays() {
        // An existing member already holds the phone the form will submit, so the server refuses
        // the signup.
        member("9822012345", "secret");
        AddIndividualActivity form = openForm(new Intent().putExtra("otp_only", false));
        fill(form, "9822012345");

        clickText(form, app.getString(R.string.entry_btn_submit));
        StandIn.idleUntil("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error submitting data!"));

        // The form stays on signup: no auto-join view and the member id still the empty default.
        assertNull(form.findViewById(R.id.editOrgCode));
        assertEquals("", Utils.getMemberId(app));
    }

    @Test
    public void withoutAddressesNoLocalityIsOffered() {
        // The address endpoint answers 503, so the form reports the failure as it opens.
        standIn.server.head("get_addressjson", req -> {
            throw new StandInServer.HttpError(503, "down");
        });
        // Built directly rather than through openForm, which would wait for the state spinner to
        // fill.
        AddIndividualActivity form = Robolectric.buildActivity(AddIndividualActivity.class,
                new Intent().putExtra("otp_only", false)).setup().get();
        StandIn.idleUntil("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error connecting"));

        // Choosing another country after the failed fetch still leaves the locality field
        // disabled.
        select(form, R.id.spinner_country, "Nepal");

        assertFalse(form.findViewById(R.id.textLocality).isEnabled());
    }

    @Test
    public void aLargeSquarePhotoIsScaledDownToTheLimits() {
        AddIndividualActivity form = openForm(new Intent().putExtra("otp_only", false));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clickText(form, app.getString(R.string.entry_btn_add_photo));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)));

        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.imageview1)).getDrawable()).getBitmap();
        assertEquals(512, shown.getWidth());
        assertEquals(512, shown.getHeight());
    }

    // ---- auto-join after signup -----------------------------------------------------------------------------------

    @Test
    public void anOrganisationCodeJoinsAtOnceAndOpensTheOrganisation() {
        // signedUp stores the member id, so the auto-join request is sent for this member.
        Map<String, Object> member = signedUp();
        int orgId = org("Maratha Sabha");
        AddIndividualActivity form = autoJoinScreen();

        // The code typed is the organisation id itself, as org() returned it.
        StandIn.type(form, R.id.editOrgCode, String.valueOf(orgId));
        StandIn.click(form, R.id.btnJoinNow);
        StandIn.idleUntil("the organisation screen", form::isFinishing);

        Intent opened = next(form);
        assertEquals(MyOrgsActivity.class.getName(), opened.getComponent().getClassName());
        JOrgItem item = opened.getParcelableExtra("myorg_item");
        assertEquals(orgId, item.organisation_id);
        assertEquals(3, item.join_status);
        assertTrue(opened.getBooleanExtra("exitonback", false));
        // The joined organisation is also saved through Utils as the auto-joined one, which a
        // later start-up turns towards.
        assertEquals(orgId, Utils.getAutoJoinedOrgItem(app).organisation_id);
        // The server holds a membership pairing this member and this organisation.
        assertNotNull(standIn.server.store.first("memberships",
                m -> m.get("user_id").equals(member.get("user_id")) && m.get("organisation_id").equals(orgId)));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndSkipOpensTheList() {
        signedUp();
        AddIndividualActivity form = autoJoinScreen();

        // No organisation was created in this test, so 4242 matches none.
        StandIn.type(form, R.id.editOrgCode, "4242");
        StandIn.click(form, R.id.btnJoinNow);
        StandIn.idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The server's message is shown as it came, under the title "Error".
        assertEquals("No organisation has the code 4242!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(standIn.server.store.select("memberships", m -> true).isEmpty());

        // Skip opens the organisation list and finishes the form without any join.
        StandIn.click(form, R.id.btnSkip);
        assertEquals(MyOrgsListActivity.class.getName(), next(form).getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void leavingBeforeTheJoinAnswerDoesNotCrash() {
        signedUp();
        // The join endpoint waits 300 ms before failing, long enough for the activity to be
        // destroyed first.
        standIn.server.head("autojoin_organisation", req -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            throw new StandInServer.HttpError(503, "busy");
        });
        ActivityController<AddIndividualActivity> controller = Robolectric.buildActivity(AddIndividualActivity.class,
                new Intent().putExtra("otp_only", false)).setup();
        // dataSubmitted switches the form to the auto-join layout without a signup request.
        controller.get().dataSubmitted();
        idle();
        StandIn.type(controller.get(), R.id.editOrgCode, "1001");
        StandIn.click(controller.get(), R.id.btnJoinNow);

        // The activity is torn down while the join request is still waiting for its answer.
        controller.pause().stop().destroy();
        // Waits a second of wall time so the late failure reaches the destroyed activity; the test
        // passes if nothing throws.
        long end = System.currentTimeMillis() + 1000;
        StandIn.idleUntil("the answer", () -> System.currentTimeMillis() > end);
    }

    // ---- OTP ------------------------------------------------------------------------------------------------------

    @Test
    public void aResentOtpVerifiesTheMemberAfterAWrongOne() {
        // unverified() leaves the member unverified with OTP "1234" and a global id stored.
        Map<String, Object> member = unverified();
        AddIndividualActivity otp = otpScreen(member);

        StandIn.click(otp, R.id.btn_resend);
        StandIn.idleUntil("the resend answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("A new OTP"));
        // Resending replaced the OTP on the server, so "1234" is now the wrong one.
        assertNotEquals("1234", member.get("otp"));
        StandIn.type(otp, R.id.edit_otp, "1234");
        StandIn.click(otp, R.id.btn_submit);
        StandIn.idleUntil("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("OTP does not match!"));
        // A wrong OTP leaves the screen open for another try.
        assertFalse(otp.isFinishing());

        // The right OTP is read from the member row after the resend.
        StandIn.type(otp, R.id.edit_otp, (String) member.get("otp"));
        StandIn.click(otp, R.id.btn_submit);
        StandIn.idleUntil("the verification", otp::isFinishing);
        assertEquals("Your data added successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        assertEquals(true, member.get("verified"));
        // Verification returns RESULT_OK and marks the OTP verified both on the server and through
        // Utils.
        assertTrue(Utils.getOTPVerified(app));
    }

    @Test
    public void anOtpVerifiedAfterTheScreenIsRecreatedOpensTheGatesContent() {
        Map<String, Object> member = unverified();
        ActivityController<MainExActivity> gate = Robolectric.buildActivity(MainExActivity.class).setup();
        Intent toOtp = next(gate.get());
        // recreate() runs before any input, so the OTP screen must keep the member it was started
        // for across recreation.
        AddIndividualActivity otp = Robolectric.buildActivity(AddIndividualActivity.class, toOtp).setup().recreate().get();

        StandIn.type(otp, R.id.edit_otp, (String) member.get("otp"));
        StandIn.click(otp, R.id.btn_submit);
        StandIn.idleUntil("the verification", otp::isFinishing);
        // Verification stores the member id through Utils.
        assertEquals(String.valueOf(member.get("user_id")), Utils.getMemberId(app));
        // The result is delivered between pause and resume, as it would be when returning to the
        // gate.
        gate.pause();
        shadowOf(gate.get()).receiveResult(toOtp, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        gate.resume();

        assertFalse(gate.get().isFinishing());
        // After the result the gate stays open and shows its content rather than routing again.
        assertTrue(gate.get().findViewById(R.id.content).isShown());
    }

    @Test
    public void changingTheNumberUpdatesTheMember() {
        Map<String, Object> member = unverified();
        AddIndividualActivity otp = otpScreen(member);

        // The first click only reveals the new-number fields; the second sends the typed number.
        StandIn.click(otp, R.id.btn_change_number);
        assertTrue(otp.findViewById(R.id.layout_newnumber).isShown());
        StandIn.type(otp, R.id.edit_new_phonenumber, "9822099999");
        StandIn.click(otp, R.id.btn_change_number);
        StandIn.idleUntil("the update answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Phone number updated"));

        assertEquals("9822099999", member.get("phonenumber"));
        // The country code stays 91, the preset country.
        assertEquals("91", member.get("countrycode"));
    }

    // ---- login ----------------------------------------------------------------------------------------------------

    @Test
    public void loginFromTheStartOpensTheMembersOrganisation() {
        Map<String, Object> member = member("9822000003", "pass123");
        int orgId = org("Patil Samaj");
        // A membership with join_status 3 is stored by hand, so the login answer finds an
        // organisation to open.
        Map<String, Object> membership = new HashMap<>();
        membership.put("organisation_id", orgId);
        membership.put("user_id", member.get("user_id"));
        membership.put("join_status", 3);
        membership.put("is_official", false);
        membership.put("is_owner", false);
        membership.put("privileges", 0);
        standIn.server.store.insert("memberships", "membership_id", membership);
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        StandIn.runRegistrationService();
        StandIn.idleUntil("the action buttons", () -> root.findViewById(R.id.layout_action).isShown());
        StandIn.click(root, R.id.btnLogin);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(root)).setup().get();

        logIn(login, "9822000003", "pass123");
        StandIn.idleUntil("the organisation screen", login::isFinishing);

        Intent opened = next(login);
        assertEquals(MyOrgsActivity.class.getName(), opened.getComponent().getClassName());
        // With one such membership the login opens MyOrgsActivity for it, not the list.
        assertEquals(orgId, ((JOrgItem) opened.getParcelableExtra("myorg_item")).organisation_id);
        assertEquals(String.valueOf(member.get("user_id")), Utils.getMemberId(app));
        StandIn.idleUntil("the token post", () -> member.get("token_id") != null);
    }

    @Test
    public void aWrongPasswordIsRefused_theRightOneOpensTheList() {
        member("9822000004", "pass123");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // One digit off from the stored password.
        logIn(login, "9822000004", "pass124");
        StandIn.idleUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ("Incorrect Username and/or "
                + "Password!\nTry again.").equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The refused login stores no member id; the empty string is what Utils gives when none
        // was set.
        assertEquals("", Utils.getMemberId(app));

        // The same activity takes a second attempt; a member without memberships lands on the
        // organisation list.
        logIn(login, "9822000004", "pass123");
        StandIn.idleUntil("the list", login::isFinishing);
        assertEquals(MyOrgsListActivity.class.getName(), next(login).getComponent().getClassName());
    }

    // ---- developer menu's member directory, suggest members, screen capture ---------------------------------------

    @Test
    public void viewMembersDispatchOpensTheDirectoryWithDefaultFilters() {
        // The "function" extra makes MainActivity dispatch at once to the member directory.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("function", "view_members")).setup().get();

        Intent directory = next(main);
        assertEquals(ViewMembersActivity.class.getName(), directory.getComponent().getClassName());
        // The directory opens with India as country and "All" for state, city and language.
        assertEquals("India", directory.getStringExtra("key_search_country"));
        assertEquals("All", directory.getStringExtra("key_search_state"));
        assertEquals("All", directory.getStringExtra("key_search_city"));
        assertEquals("All", directory.getStringExtra("key_search_language_name"));
    }

    @Test
    public void suggestMembersListsTheContactsAndPicksOne() {
        // The contacts provider is registered under the real contacts authority, so the app's
        // contact query reads these two rows.
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        contacts.add("Ravi Kulkarni", "9822011111");
        contacts.add("Asha Patil", "9822012345");
        // A stored, OTP-verified member lets MainExActivity show its content instead of routing.
        Utils.setMemberId(app, "7");
        Utils.setOTPVerified(app, true);
        MainExActivity main = Robolectric.setupActivity(MainExActivity.class);
        assertTrue(main.findViewById(R.id.content).isShown());

        clickText(main, app.getString(R.string.entry_btn_suggest_members));
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, next(main)).setup().get();
        ListView rows = list.getListView();
        assertEquals(2, rows.getCount());
        // Row 0 carries the second contact added, so the list is not in insertion order.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));

        // Picking a row ends the list with RESULT_OK and the name and number of that contact.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Asha Patil", shadowOf(list).getResultIntent().getStringExtra("contact_name"));
        assertEquals("9822012345", shadowOf(list).getResultIntent().getStringExtra("contact_number"));
    }

    @Test
    public void screenCaptureAsksPermissionAndARefusalIsToasted() {
        CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
        // The screen-capture permission is asked for as the activity starts, with request code 1.
        ShadowActivity.IntentForResult asked = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);

        // A cancelled answer with no data is a refusal: it is toasted and the activity finishes.
        shadowOf(capture).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());
    }

    // ---- helpers --------------------------------------------------------------------------------------------------

    private Map<String, Object> member(String phone, String password) {
        // A verified member with community "1"; the tests read fields of the returned row, such as
        // user_id and token_id, after server actions.
        Map<String, Object> member = new HashMap<>();
        member.put("surname", "Kulkarni");
        member.put("firstname", "Ravi");
        member.put("phonenumber", phone);
        member.put("password", password);
        member.put("community_id", "1");
        member.put("verified", true);
        // insert gives the row its generated user_id.
        return standIn.server.store.insert("members", "user_id", member);
    }

    /** A member who has just signed up on this device (what the signup answer leaves in the profile). */
    private Map<String, Object> signedUp() {
        // The phone is fixed, so each test calls this at most once.
        Map<String, Object> member = member("9822000005", "secret");
        Utils.setMemberId(app, String.valueOf(member.get("user_id")));
        return member;
    }

    /** A member stored on this device whose OTP is not verified yet. */
    private Map<String, Object> unverified() {
        Map<String, Object> member = signedUp();
        member.put("verified", false);
        member.put("otp", "1234");
        // The global id is derived from the user id, prefixed "C1-".
        Utils.setGlobalId(app, "C1-" + member.get("user_id"));
        return member;
    }

    private int org(String name) {
        Map<String, Object> org = new HashMap<>();
        org.put("organisation_name", name);
        org.put("address", "Dadar, Mumbai");
        org.put("state", "Maharashtra");
        org.put("city", "Mumbai");
        // The generated organisation_id comes back as an Integer, which the casts and the equals
        // checks on membership rows rely on.
        return (Integer) standIn.server.store.insert("orgs", "organisation_id", org).get("organisation_id");
    }

    /** The signup form; it fetches the states of India, the preset country, as it opens. */
    private AddIndividualActivity openForm(Intent intent) {
        AddIndividualActivity form = Robolectric.buildActivity(AddIndividualActivity.class, intent).setup().get();
        // Needs more than one entry, so a single initial entry does not count as the states having
        // arrived.
        StandIn.idleUntil("the states", () -> ((Spinner) form.findViewById(R.id.spinner_state)).getCount() > 1);
        return form;
    }

    /** The screen the signup answer leads to (AddIndividualActivity.dataSubmitted). */
    private AddIndividualActivity autoJoinScreen() {
        AddIndividualActivity form = openForm(new Intent().putExtra("otp_only", false));
        // Switches to the auto-join layout without a server signup; idle lets the queued view
        // changes run.
        form.dataSubmitted();
        idle();
        return form;
    }

    /** MainExActivity sends a stored but unverified member to the OTP screen. */
    private AddIndividualActivity otpScreen(Map<String, Object> member) {
        MainExActivity gate = Robolectric.setupActivity(MainExActivity.class);
        Intent intent = next(gate);
        // The gate passes otp_only true and the member's user id to the OTP screen.
        assertTrue(intent.getBooleanExtra("otp_only", false));
        assertEquals(String.valueOf(member.get("user_id")), intent.getStringExtra("user_id"));
        AddIndividualActivity otp = Robolectric.buildActivity(AddIndividualActivity.class, intent).setup().get();
        assertNotNull(otp.findViewById(R.id.edit_otp));
        return otp;
    }

    /** The least a signup form needs to be sent. */
    private void fill(AddIndividualActivity form, String phone) {
        // No date of birth, locality or photo: what this fills is enough for a submit to reach the
        // server.
        select(form, R.id.spinner_religion, "Hindu");
        StandIn.click(form, R.id.textLanguage);
        pick(form, "Marathi");
        StandIn.click(form, R.id.textCaste);
        pick(form, "Maratha");
        select(form, R.id.spinner_state, "Maharashtra");
        select(form, R.id.spinner_city, "Mumbai");
        clickText(form, app.getString(R.string.entry_male));
        select(form, R.id.spinner_profession_type, "Home Maker");
        StandIn.type(form, R.id.edit_surname, "Patil");
        StandIn.type(form, R.id.edit_name, "Asha");
        StandIn.type(form, R.id.edit_email, "asha@example.com");
        StandIn.type(form, R.id.edit_phoneno, phone);
        StandIn.type(form, R.id.edit_password, "secret");
    }

    private void logIn(LoginActivity login, String phone, String password) {
        StandIn.type(login, R.id.editUsername, phone);
        StandIn.type(login, R.id.editPassword, password);
        clickText(login, app.getString(R.string.entry_btn_login));
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls yield
        // successive starts; null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started from " + activity, intent);
        return intent;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, not work on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects a spinner item as a tap would, and lets its listener run. */
    private static void select(Activity activity, int id, String item) {
        // Items are compared with equals to the spinner's entries; the first match is selected.
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Idling lets the spinner's selection listener run before the caller goes on.
                idle();
                return;
            }
        }
        // A missing item fails the test rather than leaving the spinner unchanged.
        throw new AssertionError(item + " is not offered");
    }

    /** Taps an item of the SearchableListFragment the form opened. */
    private static void pick(Activity activity, String item) {
        // The pick list fragment is added under the tag "slf" once the tapped field's listener has
        // run.
        StandIn.idleUntil("the list to pick from", () -> activity.getFragmentManager().findFragmentByTag("slf") != null);
        // One more idle after the fragment appears, before its list is read.
        idle();
        ListView list = activity.getFragmentManager().findFragmentByTag("slf").getView().findViewById(R.id.list_items);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                // A null view is passed; the click goes through the list's item listener by
                // position and id.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    /** Clicks the shown view with this text, through its real listener (for buttons the layout gives no id). */
    private static void clickText(Activity activity, String text) {
        // The search starts at the decor view so views from any layout of the window are found.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " shown", view);
        // performClick returns true only when the view has a click listener, so a text without one
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    private static View find(View view, String text) {
        // Hidden views and whole hidden subtrees are skipped, so only texts on screen can match.
        if (!view.isShown()) {
            return null;
        }
        // The text must match exactly, not just contain the wanted text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first match found is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
