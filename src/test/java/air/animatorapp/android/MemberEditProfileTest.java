/*
 * Robolectric tests for editing the logged-in member's profile, each working against the StandIn
 * rule's server store and endpoint handlers. `member` seeds one stored member and records its id
 * in the app, and `openFromLauncher` reaches the form through the launcher and waits until the
 * stored profile fills it. The tests edit and save the form (including a camera photo taken across
 * a stop and restart), check the locked community fields, and check how a failed save or an
 * unreadable profile is handled. Navigation, spinner selection and waiting reuse the static
 * helpers of `MemberJobsTest`.
 */
package air.animatorapp.android;

import static air.animatorapp.android.MemberJobsTest.clickRow;
import static air.animatorapp.android.MemberJobsTest.clickText;
import static air.animatorapp.android.MemberJobsTest.idle;
import static air.animatorapp.android.MemberJobsTest.next;
import static air.animatorapp.android.MemberJobsTest.row;
import static air.animatorapp.android.MemberJobsTest.select;
import static air.animatorapp.android.MemberJobsTest.text;
import static air.animatorapp.android.MemberJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import air.animatorapp.android.util.CSearchFilter;
import air.animatorapp.android.util.Utils;

import server.StandInServer;

/** Issue 8: editing my profile (EditProfileActivity + EditProfileFragment). */
@RunWith(RobolectricTestRunner.class)
public class MemberEditProfileTest {

    /**
     * Gives each test its own server, whose store rows and per-endpoint handlers the tests seed
     * and replace.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void editedProfileIsSavedAndShownAgain() {
        // The checks after saving read this same map, returned by the store's insert, to see what
        // the save wrote.
        Map<String, Object> me = member(0);
        ActivityController<EditProfileActivity> controller = openFromLauncher();
        EditProfileActivity edit = controller.get();

        StandIn.type(edit, R.id.edit_name, "अरुणा");
        StandIn.click(edit, R.id.rbtn_female);
        select(edit.findViewById(R.id.spinner_state), "Gujarat");
        Spinner city = edit.findViewById(R.id.spinner_city);
        // The city list reloads after the state changes, so selecting before the last entry is
        // Surat could hit the previous state's cities and fail with "is not offered".
        waitFor("the cities of Gujarat", () -> city.getItemAtPosition(city.getCount() - 1).equals("Surat"));
        select(city, "Surat");
        StandIn.click(edit, R.id.textLocality);
        idle();
        // The locality picker appears as a fragment tagged "slf"; its first row is expected to be
        // Adajan, as the next line checks.
        ListView localities = edit.getFragmentManager().findFragmentByTag("slf").getView().findViewById(R.id.list_items);
        clickRow(localities, 0);
        assertEquals("Adajan", text(edit.getWindow().getDecorView(), R.id.textLocality));
        StandIn.click(edit, R.id.editDOB);
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 is January: the store must then hold 1991-01-20
        // and the field must start with 20/1/1991.
        date.updateDate(1991, 0, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The photo comes from the camera; the screen is stopped and started again meanwhile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        clickText(edit, R.string.entry_btn_add_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Leaving for the camera is simulated by pausing, stopping, restarting and starting the
        // screen before the result arrives; resume comes after the result, matching Android's
        // order.
        controller.pause().stop().restart().start();
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        controller.resume();
        // Lets 500 ms of real time pass so any reload started by the restart can land; the typed
        // name must then still be in the field rather than the stored one.
        long end = System.currentTimeMillis() + 500;
        waitFor("a while for any reload", () -> System.currentTimeMillis() > end);
        assertEquals("अरुणा", text(edit.getWindow().getDecorView(), R.id.edit_name));

        clickText(edit, R.string.members_btn_save);
        // A successful save finishes the screen; `waitFor` keeps running the main looper until it
        // does.
        waitFor("the profile saved", edit::isFinishing);
        assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("अरुणा", me.get("firstname"));
        assertEquals("F", me.get("gender"));
        assertEquals("1991-01-20", me.get("dob"));
        assertEquals("Surat", me.get("city"));
        // The photo column holding an uploads path shows the captured bitmap was sent with the
        // save.
        assertTrue(((String) me.get("photo")).contains("/uploads/"));

        // A fresh form opened from the launcher must show every edited field read back from the
        // store.
        EditProfileActivity again = openFromLauncher().get();
        assertEquals("अरुणा", text(again.getWindow().getDecorView(), R.id.edit_name));
        assertTrue(((RadioButton) again.findViewById(R.id.rbtn_female)).isChecked());
        assertEquals("Gujarat", ((Spinner) again.findViewById(R.id.spinner_state)).getSelectedItem());
        assertEquals("Surat", ((Spinner) again.findViewById(R.id.spinner_city)).getSelectedItem());
        assertEquals("Adajan", text(again.getWindow().getDecorView(), R.id.textLocality));
        assertTrue(text(again.getWindow().getDecorView(), R.id.editDOB).startsWith("20/1/1991 ("));
    }

    @Test
    public void communityIsLockedAfterThreeChanges() {
        // Three recorded changes must lock religion and caste while still showing the stored
        // religion (id 1, shown as Hindu).
        member(3);
        EditProfileActivity edit = openFromLauncher().get();
        assertFalse(edit.findViewById(R.id.spinner_religion).isEnabled());
        assertFalse(edit.findViewById(R.id.textCaste).isEnabled());
        assertEquals("Hindu", ((Spinner) edit.findViewById(R.id.spinner_religion)).getSelectedItem());
    }

    @Test
    public void aFailedSaveKeepsTheSearchFilters() {
        member(0);
        CSearchFilter filters = new CSearchFilter(RuntimeEnvironment.getApplication());
        // Saves a search filter before the save attempt, so it can be read back from storage
        // afterwards.
        filters.updateFilters(java.util.Collections.singletonMap("key_search_language_name", "Gujarati"));
        // Every profile update answers with HTTP 503, so the save fails.
        standIn.server.head("update_userprofile", req -> {
            throw new StandInServer.HttpError(503, "down");
        });
        EditProfileActivity edit = openFromLauncher().get();

        clickText(edit, R.string.members_btn_save);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Error occurred while saving"));

        // Reloads the filters from storage, proving the failed save left them in place.
        filters.loadFilters();
        assertEquals("Gujarati", filters.getProperty("key_search_language_name"));
    }

    @Test
    public void anUnreadableProfileIsReported_theCommunityFieldStillAnswers() {
        member(0);
        // The profile request answers with plain text instead of profile data.
        standIn.server.head("get_userprofile", req -> "Service unavailable");
        // The form is built directly here because `openFromLauncher` would wait for a loaded
        // profile that never comes.
        ListActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        clickRow(launcher.getListView(), 5);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                next(launcher, EditProfileActivity.class)).setup().get();

        StandIn.click(edit, R.id.textCaste);
        // Tapping the community field before any language is chosen must only show this hint.
        assertEquals("Please select Language/Mother Tongue", ShadowToast.getTextOfLatestToast());
        waitFor("the report", () -> ShadowToast.showedToast("Error getting user profile data!"));
        // Once the error is reported, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Me, logged in: a Marathi-speaking Maratha in Mumbai, who changed religion or community that many times. */
    Map<String, Object> member(int communityChanges) {
        Map<String, Object> m = standIn.server.store.insert("members", "user_id", row("firstname", "Arun", "surname", "Patil",
                "gender", "M", "dob", "1990-05-15", "email", "arun@mail.example", "phonenumber", "9800000001",
                "religion_id", 1, "language_id", 2, "community_id", 1, "countrycode", 91, "state", "Maharashtra",
                "city", "Mumbai", "locality", "Andheri", "graduation", "B.Sc", "post_graduation", "None", "doctorate", "None",
                "profession_type", "Private Job", "designation", "Engineer", "companyname", "Tata", "photo", "",
                "verified", true, "community_changes", communityChanges));
        // Storing the id makes the app load this row as the logged-in member.
        Utils.setMemberId(RuntimeEnvironment.getApplication(), String.valueOf(m.get("user_id")));
        return m;
    }

    /** The developer menu's "Edit Profile" row, and the form once it shows the stored profile. */
    static ActivityController<EditProfileActivity> openFromLauncher() {
        // Row 5 of the launcher list starts the profile editor.
        ListActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        clickRow(launcher.getListView(), 5);
        ActivityController<EditProfileActivity> controller =
                Robolectric.buildActivity(EditProfileActivity.class, next(launcher, EditProfileActivity.class)).setup();
        View form = controller.get().getWindow().getDecorView();
        // The form counts as loaded once the locality field exists and is enabled, the community
        // text is non-empty, and the city spinner has a selection that does not begin with two
        // dashes.
        waitFor("the profile", () -> form.findViewById(R.id.textLocality) != null
                && form.findViewById(R.id.textLocality).isEnabled() && text(form, R.id.textCaste).length() > 0
                && ((Spinner) form.findViewById(R.id.spinner_city)).getSelectedItem() != null
                && !((Spinner) form.findViewById(R.id.spinner_city)).getSelectedItem().toString().startsWith("--"));
        return controller;
    }
}
