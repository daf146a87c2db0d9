/*
 * Exercises the matrimony profile screens end to end under Robolectric, against the store held by
 * the StandIn rule's server. Each test seeds rows and opens a screen the way the developer menu
 * does. It then drives widgets and dialogs and checks both what the screens show and what the
 * store holds. Screens are built with ActivityController so a test can replay lifecycle steps such
 * as rotation or coming back from another screen. Background work is awaited with
 * StandIn.idleUntil. The Gallery provider and the streams registered in seed serve the pictures
 * and video the tests pick.
 */
package air.animatorapp.android.Matrimony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.LauncherActivity;
import air.animatorapp.android.R;
import air.animatorapp.android.StandIn;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The member's matrimony profiles: signup, list, search and matches, hub, edit, photos and video. */
@RunWith(RobolectricTestRunner.class)
public class MatProfileJobsTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Taken from the rule, so assertions read the same rows that the screens write through the
     * server.
     */
    private Store store;
    /**
     * User id of the member inserted in seed. Profiles owned by me + 1 belong to another user and
     * are what a search can find.
     */
    private int me;
    /**
     * Read once when the class loads. profile() and the signup check derive birth years and ages
     * from it: if THIS_YEAR is Y, age 28 gives birth year Y - 28.
     */
    private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void seed() {
        store = standIn.server.store;
        Map<String, Object> member = new HashMap<>();
        member.put("firstname", "Suresh");
        // The store assigns user_id on insert, and that id is saved through Utils as the logged-in
        // member.
        me = (Integer) store.insert("members", "user_id", member).get("user_id");
        Utils.setMemberId(RuntimeEnvironment.getApplication(), String.valueOf(me));
        Robolectric.setupContentProvider(Gallery.class, "matprofile.gallery");
        // Each supplier builds a new stream over fresh JPEG bytes, so a URI can be opened more
        // than once. The .mp4 name gets the same bytes; only its type from Gallery.getType
        // differs.
        for (String name : Arrays.asList("beach.jpg", "मंदिर.jpg", "river.jpg", "hello.mp4")) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://matprofile.gallery/" + name), () -> new ByteArrayInputStream(Gallery.content()));
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void signupSavesTheProfileAndOpensPartnerPreferencesWithTheNewMatId() {
        MatSignupActivity form = openSignup();
        fillSignup(form, "Engineer");
        // With the camera permission already granted, choosing item 0 of the photo dialog starts
        // an activity for result, which the next lines take and answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        press(form, R.string.orgadmin_btn_add_photo);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        // The camera result carries a 64x48 bitmap in the "data" extra, which ends up as the
        // uploaded profile image checked below.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        press(form, R.string.orgadmin_btn_submit);
        // Saving runs in the background and the form finishes once it is done, so the test waits
        // for that before reading rows.
        StandIn.idleUntil("the saved profile", form::isFinishing);
        assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = store.first("matprofiles", p -> "Kavya".equals(p.get("firstname")));
        assertEquals(me, row.get("user_id"));
        assertEquals("F", row.get("gender"));
        // fillSignup picks month 4 in the date picker, whose months count from 0, so May is stored
        // as "5" with no leading zero.
        assertEquals("1996-5-15", row.get("dob"));
        // Age is taken against the current year: with THIS_YEAR = Y the row holds Y - 1996 as a
        // string.
        assertEquals(String.valueOf(THIS_YEAR - 1996), row.get("age"));
        assertEquals("7:45", row.get("time_of_birth"));
        assertEquals("Pune", row.get("city"));
        assertEquals("Engineer", row.get("profession_type"));
        assertEquals("5 - 7", row.get("annual_income"));
        assertEquals("INR", row.get("income_currency"));
        assertTrue(Store.str(row, "profileimage").contains("/uploads/"));

        String matid = String.valueOf(row.get("matid"));
        // The new matid is saved for later screens and passed to the partner preferences step,
        // with show_next marking it as part of the signup sequence.
        assertEquals(matid, Utils.getMatId(form));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(MatPartnerPreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(matid, next.getStringExtra("matid"));
        assertTrue(next.getBooleanExtra("show_next", false));
    }

    @Test
    public void signupRefusesAProfileWithoutAProfessionType() {
        MatSignupActivity form = openSignup();
        // "-- Select --" is the spinner's placeholder entry, which the form refuses as no
        // profession chosen.
        fillSignup(form, "-- Select --");
        press(form, R.string.orgadmin_btn_submit);
        assertEquals("Please select Profession Type!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Validation stops the submit before any profile row is written.
        assertNull(store.first("matprofiles", p -> true));
    }

    @Test
    public void myProfilesListsTheMembersOwnProfilesWithSearchEditAndCreate() {
        // Two profiles belong to the member and one to another user, so only the first two should
        // be listed.
        profile(me, "Kavya", "F", 28, 55);
        profile(me, "Rohan", "M", 31, 70);
        profile(me + 1, "Other", "M", 30, 70);
        MatMyProfilesActivity list = openMyProfiles();
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 holds the second profile inserted, so the list keeps insertion order here.
        assertEquals("Rohan", text(row(rows, 1), R.id.textName));

        // Row buttons are clicked on the laid-out row view, which row() forces into existence
        // first.
        row(rows, 1).findViewById(R.id.btnSearchMatches).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(MatSearchActivity.class.getName(), search.getComponent().getClassName());
        row(rows, 0).findViewById(R.id.btnEditProfile).performClick();
        Intent hub = shadowOf(list).getNextStartedActivity();
        assertEquals(MatEditProfileActivity.class.getName(), hub.getComponent().getClassName());
        press(list, R.string.orgadmin_btn_create_profile);
        assertEquals(MatSignupActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsTheOtherGenderInTheRangesAndOpensAMatch() {
        // Of the other user's profiles only the first can match. The next has weight 80, outside
        // 50-60, and the third is age 40, outside 25-30. The fourth is male like the searcher's
        // profile, and the last is set to Wheatish while the search asks for Fair.
        profile(me, "Rohan", "M", 31, 70);
        profile(me + 1, "Asha", "F", 27, 55);
        profile(me + 1, "Bina", "F", 27, 80);
        profile(me + 1, "Chitra", "F", 40, 55);
        profile(me + 1, "Dev", "M", 27, 55);
        // profile() returns the matid, so store.get fetches that row and the put sets its
        // complexion to Wheatish.
        store.get("matprofiles", profile(me + 1, "Esha", "F", 27, 55)).put("complexion", "Wheatish");
        MatMyProfilesActivity list = openMyProfiles();
        // Row 0 is the member's own male profile, and the search starts from it.
        row(list.getListView(), 0).findViewById(R.id.btnSearchMatches).performClick();
        ActivityController<MatSearchActivity> searchController = Robolectric.buildActivity(MatSearchActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();

        range(searchController.get(), R.id.textAgeRange, "25", "30");
        assertEquals("Age:25 yrs - 30 yrs", text(searchController.get().getWindow().getDecorView(), R.id.textAgeRange));
        range(searchController.get(), R.id.textWeightRange, "50", "60");
        // The complexion picker has the same Any box as the range pickers; with Any cleared, only
        // Fair is ticked.
        StandIn.click(searchController.get(), R.id.textComplexion);
        StandIn.idleUntil("the complexion picker", () -> searchController.get().findViewById(R.id.btnOk) != null);
        ((CheckBox) searchController.get().findViewById(R.id.cbAny)).setChecked(false);
        ((CheckBox) searchController.get().findViewById(R.id.cbComplexionFair)).setChecked(true);
        StandIn.click(searchController.get(), R.id.btnOk);
        StandIn.idleUntil("the picker closing", () -> searchController.get().findViewById(R.id.btnOk) == null);
        searchController.recreate(); // the device rotates: the chosen criteria stay
        MatSearchActivity search = searchController.get();
        assertEquals("Age:25 yrs - 30 yrs", text(search.getWindow().getDecorView(), R.id.textAgeRange));
        press(search, R.string.matprofiles_btn_search);
        // The search runs in the background and starts the matches screen when results arrive, so
        // the test waits for that intent before building the screen.
        StandIn.idleUntil("the matches", () -> shadowOf(search).peekNextStartedActivity() != null);
        ActivityController<MatMatchesActivity> matchesController = Robolectric.buildActivity(MatMatchesActivity.class,
                shadowOf(search).getNextStartedActivity()).setup();
        // Recreating the matches screen checks that it restores rather than stacks its list
        // fragment: exactly one fragment afterwards.
        matchesController.recreate();
        Activity matches = matchesController.get();
        assertEquals(1, matches.getFragmentManager().getFragments().size());
        ListView rows = (ListView) matches.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        // First and last name are joined; every seeded profile has the last name "Rao".
        assertEquals("Asha Rao", text(row(rows, 0), R.id.textName));
        searchController.pause().stop().restart().resume(); // back from the matches: the criteria stay
        assertEquals("Age:25 yrs - 30 yrs", text(search.getWindow().getDecorView(), R.id.textAgeRange));

        // Clicking the match opens its detail screen, built here from the intent the matches
        // screen started.
        rows.performItemClick(row(rows, 0), 0, 0);
        Activity detail = Robolectric.buildActivity(MatMatchDetailActivity.class,
                shadowOf(matches).getNextStartedActivity()).setup().get();
        View shown = detail.getWindow().getDecorView();
        // Detail values carry a ":   " prefix. The country shows as India although the seeded row
        // holds only countrycode "91".
        assertEquals(":   Asha Rao", text(shown, R.id.textName));
        assertEquals(":   27 Years", text(shown, R.id.textAge));
        assertEquals(":   55", text(shown, R.id.textWeight));
        assertEquals(":   India", text(shown, R.id.textCountry));
    }

    @Test
    public void hubOpensTheEditorWhichSavesTheChangesTheHubThenShows() {
        int matid = profile(me, "Kavya", "F", 28, 55);
        // The hub reads the stored mat id, so it is set before the developer menu opens it.
        Utils.setMatId(RuntimeEnvironment.getApplication(), String.valueOf(matid));
        MatEditProfileActivity hub = openHub();
        assertEquals("Kavya", text(hub.getWindow().getDecorView(), R.id.textHeader));
        assertEquals("Mat Id: " + matid, text(hub.getWindow().getDecorView(), R.id.textMatId));
        // matProfile is filled by a background load, and the test waits for it before asking to
        // edit.
        StandIn.idleUntil("the full profile", () -> hub.matProfile != null);

        press(hub, R.string.matprofiles_btn_edit_profile);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(hub).getNextStartedActivityForResult();
        // The editor is started for result with request code 101; its result is replayed into the
        // hub at the end.
        assertEquals(101, edit.requestCode);
        ActivityController<MatEditProfileInfoActivity> controller =
                Robolectric.buildActivity(MatEditProfileInfoActivity.class, edit.intent).setup();
        MatEditProfileInfoActivity editor = controller.get();
        // The editor fills its fields from the server asynchronously, so the test waits until the
        // stored first name appears.
        StandIn.idleUntil("the filled form", () -> "Kavya".equals(text(editor.getWindow().getDecorView(), R.id.editFirstname)));
        assertEquals("Pune", ((Spinner) editor.findViewById(R.id.spinner_city)).getSelectedItem());

        // A Devanagari first name checks that non-ASCII text survives both the save and the reload
        // shown by a new hub.
        StandIn.type(editor, R.id.editFirstname, "कविता");
        StandIn.click(editor, R.id.textProfessionType);
        // The profession list is a fragment tagged "slf", and its item 1 is what is saved as
        // "Doctor".
        StandIn.idleUntil("the profession list", () -> editor.getFragmentManager().findFragmentByTag("slf") != null);
        ListView professions = (ListView) editor.getFragmentManager().findFragmentByTag("slf").getView().findViewById(R.id.list_items);
        professions.performItemClick(null, 1, 1);
        StandIn.click(editor, R.id.btnTime);
        StandIn.idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are stored without padding, so 9:05 is saved as "9:5".
        time.updateTime(9, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ((NumberPicker) editor.findViewById(R.id.numberPickerWeight)).setValue(62);
        controller.pause().stop().restart().resume(); // back from another screen (the gallery): the edits stay
        assertEquals("कविता", text(editor.getWindow().getDecorView(), R.id.editFirstname));
        assertEquals("India", ((Spinner) editor.findViewById(R.id.spinner_country)).getSelectedItem());

        press(editor, R.string.matprofiles_btn_save);
        StandIn.idleUntil("the saved profile", editor::isFinishing);
        assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = store.get("matprofiles", matid);
        assertEquals("कविता", row.get("firstname"));
        assertEquals("Doctor", row.get("profession_type"));
        assertEquals("9:5", row.get("time_of_birth"));
        assertEquals("62", row.get("weight"));
        assertEquals("Pune", row.get("city"));

        // Replays the editor's result into the hub, which then finishes. A newly opened hub shows
        // the saved name, read back from the store.
        shadowOf(hub).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        assertTrue(hub.isFinishing());
        assertEquals("कविता", text(openHub().getWindow().getDecorView(), R.id.textHeader));
    }

    @Test
    public void uploadedPhotosShowInTheAlbumAndADeletedOneGoes() {
        // A fresh profile has no photos, so the album opens the uploader on its own, which the
        // wait below relies on.
        int matid = profile(me, "Kavya", "F", 28, 55);
        Utils.setMatId(RuntimeEnvironment.getApplication(), String.valueOf(matid));
        MatEditProfileActivity hub = openHub();
        press(hub, R.string.matprofiles_btn_manage_pics);
        ActivityController<MatManagePicsActivity> albumController =
                Robolectric.buildActivity(MatManagePicsActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        MatManagePicsActivity album = albumController.get();
        StandIn.idleUntil("the empty album opening the uploader", () -> shadowOf(album).peekNextStartedActivityForResult() != null);
        Intent upload = shadowOf(album).getNextStartedActivityForResult().intent;
        // The album goes to the background while the uploader is in front, as it would on a
        // device.
        albumController.pause().stop();

        ActivityController<MatPhotosActivity> photosController = Robolectric.buildActivity(MatPhotosActivity.class, upload).setup();
        MatPhotosActivity photos = photosController.get();
        // The uploader opens with its source dialog already showing; item 1 starts the gallery
        // pick, and item 0 is used for the camera later.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
        // Two photos picked at once arrive as ClipData, the second with a Devanagari file name.
        ClipData picked = ClipData.newRawUri("photos", Uri.parse("content://matprofile.gallery/beach.jpg"));
        picked.addItem(new ClipData.Item(Uri.parse("content://matprofile.gallery/मंदिर.jpg")));
        Intent result = new Intent();
        result.setClipData(picked);
        photosController.pause().stop().restart(); // the gallery's result comes after onStart
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, result);
        // Resuming after the result must not bring the source dialog back.
        photosController.resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        press(photos, R.string.matprofiles_btn_add_more_photos);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // A single gallery pick arrives as the intent's data rather than as ClipData.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://matprofile.gallery/river.jpg")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        press(photos, R.string.matprofiles_btn_add_more_photos);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The camera returns only a bitmap in "data", with no file name of its own.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        ListView rows = photos.getListView();
        // Rows hold the picked file names in order; the camera photo gets a generated name ending
        // in .jpg.
        assertEquals("मंदिर.jpg", text(row(rows, 1), R.id.textFileName));
        assertEquals("river.jpg", text(row(rows, 2), R.id.textFileName));
        assertTrue(text(row(rows, 3), R.id.textFileName).endsWith(".jpg"));
        // Uploads finish in the background. Four rows are expected: two from the multi-pick, one
        // single pick and one camera shot.
        StandIn.idleUntil("all four uploads", () -> store.select("matimages", i -> true).size() == 4);
        assertNotNull(store.first("matimages", i -> "मंदिर.jpg".equals(i.get("imagename"))));
        press(photos, R.string.matprofiles_btn_done);
        assertTrue(photos.isFinishing());

        // Replays the return to the album in the order Android uses: restart, the uploader's
        // result, then resume.
        albumController.restart();
        shadowOf(album).receiveResult(upload, shadowOf(photos).getResultCode(), null);
        albumController.resume();
        // Pages count from 1, so the first of four photos reads "1 of 4 photos".
        StandIn.idleUntil("the album", () -> "1 of 4 photos".equals(text(album.getWindow().getDecorView(), R.id.textPageCount)));

        ((ViewPager) album.findViewById(R.id.viewPagerManagePics)).setCurrentItem(3);
        // After each delete the album shows the new last page. Deleting page 4 of 4 gives "3 of 3
        // photos", then "2 of 2", then "1 of 1", and the store shrinks in step.
        for (int left = 3; left > 0; left--) {
            deletePhoto(album);
            String count = left + " of " + left + " photos";
            StandIn.idleUntil("the last page shown after a delete",
                    () -> count.equals(text(album.getWindow().getDecorView(), R.id.textPageCount)));
            assertEquals("Photo deleted!", ShadowToast.getTextOfLatestToast());
            assertEquals(left, store.select("matimages", i -> true).size());
        }
        // Deleting the only photo empties the store, shows the empty text and disables Delete.
        deletePhoto(album);
        StandIn.idleUntil("no photo left", () -> store.select("matimages", i -> true).isEmpty());
        StandIn.idleUntil("the empty album", () -> album.findViewById(R.id.textEmpty).getVisibility() == View.VISIBLE);
        assertFalse(deleteItem(album).isEnabled());
    }

    @Test
    public void lastWizardStepShowsTheVideoAndUploadsAPickedOne() throws Exception {
        int matid = profile(me, "Kavya", "F", 28, 55);
        // Gives the profile one stored photo. Map.of is immutable, so its entries are copied into
        // a modifiable HashMap for the insert.
        store.insert("matimages", "autonum", new HashMap<>(Map.of("matid", matid, "imagepath", store.putFile(new byte[] {1}, ".jpg"))));
        // show_next makes the album act as a step of the signup sequence, with a Next button that
        // leads to the video screen.
        Intent wizard = new Intent(RuntimeEnvironment.getApplication(), MatManagePicsActivity.class)
                .putExtra("matid", String.valueOf(matid)).putExtra("show_next", true);
        MatManagePicsActivity album = Robolectric.buildActivity(MatManagePicsActivity.class, wizard).setup().get();
        press(album, R.string.matprofiles_btn_next);
        assertTrue(album.isFinishing());
        MatVideoActivity video = Robolectric.buildActivity(MatVideoActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        // With no matvideos row, the screen reports that no video exists yet.
        StandIn.idleUntil("no video yet", () -> "No video uploaded yet.".equals(text(video.getWindow().getDecorView(), R.id.textVideoStatus)));

        press(video, R.string.matprofiles_btn_choose_video);
        Intent picker = shadowOf(video).getNextStartedActivityForResult().intent;
        shadowOf(video).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://matprofile.gallery/hello.mp4")));
        StandIn.idleUntil("the uploaded video", () -> "Current video".equals(text(video.getWindow().getDecorView(), R.id.textVideoStatus)));
        Map<String, Object> stored = store.first("matvideos", v -> true);
        assertEquals(matid, stored.get("matid"));
        // The upload is stored under /uploads/ with a numeric name and .mp4 extension, and the
        // server serves it back as video/mp4.
        assertTrue(Store.str(stored, "videopath").matches(".*/uploads/\\d+\\.mp4"));
        assertEquals("video/mp4", new URL(Store.str(stored, "videopath")).openConnection().getContentType());
        press(video, R.string.matprofiles_btn_done);
        assertTrue(video.isFinishing());
    }

    // ---------------------------------------------------------------- steps

    private static Activity fromLauncher(int row, Class<? extends Activity> screen) {
        // Opens a screen as the developer menu would. It uses a fresh launcher, clicks the row and
        // checks that the row targets the expected class. It then builds and sets up the screen
        // from that intent, so the screen gets the row's extras.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private MatSignupActivity openSignup() {
        MatSignupActivity form = (MatSignupActivity) fromLauncher(6, MatSignupActivity.class);
        Spinner states = (Spinner) form.findViewById(R.id.spinner_state);
        // States load asynchronously. Waiting for more than one entry means the list holds more
        // than its first item before Maharashtra is chosen.
        StandIn.idleUntil("the states", () -> states.getAdapter() != null && states.getAdapter().getCount() > 1);
        return form;
    }

    private void fillSignup(MatSignupActivity form, String profession) {
        StandIn.type(form, R.id.editFirstname, "Kavya");
        StandIn.type(form, R.id.editLastname, "Joshi");
        StandIn.click(form, R.id.btnCalendar);
        StandIn.idleUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 4 is May.
        date.updateDate(1996, 4, 15);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        StandIn.click(form, R.id.btnTime);
        StandIn.idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // The chosen time is written into editTOB as hour:minute.
        StandIn.idleUntil("the picked time", () -> "7:45".equals(text(form.getWindow().getDecorView(), R.id.editTOB)));
        press(form, R.string.orgadmin_female);
        // State is chosen before city, and select() idles after each choice so the state's
        // listener has run before the city is looked up.
        select(form, R.id.spinner_state, "Maharashtra");
        select(form, R.id.spinner_city, "Pune");
        select(form, R.id.spinner_profession_type, profession);
        select(form, R.id.spinner_annual_income, "5 - 7");
    }

    private MatMyProfilesActivity openMyProfiles() {
        MatMyProfilesActivity list = (MatMyProfilesActivity) fromLauncher(8, MatMyProfilesActivity.class);
        // Profiles load in the background; the wait ends once the adapter holds at least one row.
        StandIn.idleUntil("my profiles", () -> list.getListView().getAdapter().getCount() > 0);
        return list;
    }

    /** The hub as the developer menu opens it for the stored mat id. */
    private MatEditProfileActivity openHub() {
        // Row 15 opens MatEditProfileExActivity, which then starts the hub; the hub is built from
        // that second intent.
        Activity ex = fromLauncher(15, MatEditProfileExActivity.class);
        StandIn.idleUntil("the hub", () -> shadowOf(ex).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MatEditProfileActivity.class, shadowOf(ex).getNextStartedActivity()).setup().get();
    }

    /** Opens a range picker of the search from its row, picks from and to, and presses OK. */
    private static void range(MatSearchActivity search, int rowId, String from, String to) {
        StandIn.click(search, rowId);
        StandIn.idleUntil("the range picker", () -> search.findViewById(R.id.btnOk) != null);
        ((CheckBox) search.findViewById(R.id.cbAny)).setChecked(false);
        select(search, R.id.spinnerFrom, from);
        select(search, R.id.spinnerTo, to);
        StandIn.click(search, R.id.btnOk);
        StandIn.idleUntil("the picker closing", () -> search.findViewById(R.id.btnOk) == null);
    }

    /** The album's Delete item, from the menu its own onCreateOptionsMenu fills. */
    private static MenuItem deleteItem(MatManagePicsActivity album) {
        // RoboMenu lets the test call the album's onCreateOptionsMenu directly, so the item's
        // enabled state matches the album's current photos.
        RoboMenu menu = new RoboMenu(album);
        album.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_delete_photo);
    }

    private static void deletePhoto(MatManagePicsActivity album) {
        MenuItem delete = deleteItem(album);
        // Checks that Delete is offered before selecting it through the album's own
        // onOptionsItemSelected.
        assertTrue(delete.isEnabled());
        album.onOptionsItemSelected(delete);
    }

    /** A stored profile of an owner, as a signup would have left it; returns its mat id. */
    private int profile(int userId, String firstname, String gender, int age, int weight) {
        // Fills every column a signup would, so list, search and detail screens can show the row.
        // Text fields the tests don't check are empty strings.
        Map<String, Object> row = new HashMap<>();
        row.put("user_id", userId);
        row.put("firstname", firstname);
        row.put("lastname", "Rao");
        row.put("gender", gender);
        // Birth year is THIS_YEAR - age on a fixed 15 May, in the same unpadded form signup
        // stores.
        row.put("dob", (THIS_YEAR - age) + "-5-15");
        row.put("age", String.valueOf(age));
        row.put("time_of_birth", "6:30");
        row.put("place_of_birth", "Pune");
        row.put("countrycode", "91");
        row.put("state", "Maharashtra");
        row.put("city", "Pune");
        row.put("height", "5ft 4in");
        row.put("weight", String.valueOf(weight));
        for (String field : Arrays.asList("gotram", "sub_caste", "star", "raasi", "zodiac_sign", "designation", "companyname",
                "phonenumber", "profileimage")) {
            row.put(field, "");
        }
        row.put("marital_status", "Never married");
        row.put("education", "B.E");
        row.put("profession_type", "Engineer");
        row.put("complexion", "Fair");
        row.put("body_type", "Slim");
        row.put("income_currency", "INR");
        row.put("annual_income", "5 - 7");
        row.put("kuja_dosham", false);
        row.put("settle_abroad", false);
        // The store assigns matid on insert and returns the stored row.
        return (Integer) store.insert("matprofiles", "matid", row).get("matid");
    }

    // ---------------------------------------------------------------- views

    /** Selects an item of a spinner by its text and lets its listener run. */
    private static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // Matches on each item's string form, so adapters of strings and of objects with a fitting
        // toString both work.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                // Selection listeners run from the main looper, so it is idled briefly for the
                // listener to fire before returning.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        // A missing item fails with the spinner's resource name, for example "no Pune in
        // spinner_city".
        throw new AssertionError("no " + item + " in " + activity.getResources().getResourceEntryName(spinnerId));
    }

    /** Clicks the view showing a string of the app (a button with no id of its own). */
    private static void press(Activity activity, int stringId) {
        // Looks the view up by the app string's text, taking the first match in the whole window.
        View view = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
        assertNotNull("nothing shows " + activity.getString(stringId), view);
        // performClick returns true only when a click listener ran, so a view that ignores clicks
        // fails here.
        assertTrue(view.performClick());
    }

    private static View withText(View view, String text) {
        // Depth-first, the view itself before its children; returns the first match or null.
        // Buttons are TextViews, so they match too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        // ListView creates row views only during layout, so it is measured and laid out at 480 by
        // 2000 pixels before a row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Children are indexed from the first visible position, so the adapter position is shifted
        // by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    private static String text(View parent, int id) {
        // Fails with ClassCastException if the view is not a TextView and NullPointerException if
        // the id is absent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The device's gallery: a picture or a video for any name, with its name and size (its bytes are registered above). */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row per query, with the display name and size columns that apps read for an
            // opened document.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), (long) content().length});
            return cursor;
        }

        static byte[] content() {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A 40x30 bitmap compressed to JPEG at quality 90; each call makes new bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            return jpeg.toByteArray();
        }

        @Override
        public String getType(Uri uri) {
            // The type follows only the suffix: names ending in .mp4 are video/mp4, and every
            // other name is image/jpeg.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Gallery is read-only: inserts return null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
