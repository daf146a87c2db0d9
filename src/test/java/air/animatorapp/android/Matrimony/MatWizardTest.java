/*
 * Robolectric tests drive the matrimony wizard screens and check what lands in the StandIn
 * server's store tables (partnerprefs, familyinfo, relatives) and on screen. Each test opens a
 * screen by tapping a LauncherActivity row and building the started intent with followController.
 * It then taps form rows that put picker fragments into a container, confirms them, saves, and
 * hands the section's result back to the hub with receiveResult. settle idles the main looper
 * after each UI step, so spinner selections, layouts and fragment transactions have run before the
 * next read. hold blocks a server head on a latch, which lets a test stop, destroy or recreate a
 * screen while its ProgressDialog is showing and then release the answer.
 */
package air.animatorapp.android.Matrimony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import air.animatorapp.android.ContactsListActivity;
import air.animatorapp.android.LauncherActivity;
import air.animatorapp.android.R;
import air.animatorapp.android.StandIn;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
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

import contacts.ContactsStandIn;
import server.StandInServer;

/** The matrimony wizard: partner preferences (hub and four sections), family members, relatives. */
@RunWith(RobolectricTestRunner.class)
public class MatWizardTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * object; its server offers head(...) handlers and a store with insert, first and select over
     * row maps.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** Spinners tell their listener of a new selection at the next layout, as on a device (not at once). */
    @Before
    public void realSpinnerSelection() {
        // With this property, a selection reaches the listener only at the next layout. This is
        // why select() settles after setSelection: otherwise a dependent change, such as the
        // marital status spinner appearing for "Brother", has not yet happened when the test reads
        // it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Clearing the property keeps the real-selection mode from leaking into other test classes
        // that run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void basicPrefsOfANewProfileAreSavedAndShownAndNextOpensFamilyMembers() {
        // No partnerprefs row is stored for "101", so the hub falls back to its defaults, which
        // the next assertion reads as Any.
        MatPartnerPreferencesActivity hub = hub("101");
        assertTrue(text(hub, R.id.textBasicPrefs).contains("Age:Any\nHeight:Any"));

        MatBasicPrefsActivity basic = open(hub, R.id.btnEditBasicPrefs, MatBasicPrefsActivity.class);
        View age = picker(basic, R.id.textAgeRange, R.id.basic_prefs_container);
        // Every multi-choice picker in these tests is used the same way: click cbAny first, then
        // choose items. The stored values show that the choices replaced Any.
        age.findViewById(R.id.cbAny).performClick();
        // The two spinner picks, 25 and 30, are stored as the single string "25 yrs - 30 yrs"
        // checked below.
        select(age, R.id.spinnerFrom, "25");
        select(age, R.id.spinnerTo, "30");
        ok(age);
        View body = picker(basic, R.id.textBodyType, R.id.basic_prefs_container);
        body.findViewById(R.id.cbAny).performClick();
        body.findViewById(R.id.cbBodytypeAthletic).performClick();
        ok(body);
        // save settles, clicks the section's Save, waits for it to finish and forwards its result
        // intent to the hub, so the hub text below reflects the save.
        save(hub, basic);

        Map<String, Object> stored = prefs("101");
        assertEquals("25 yrs - 30 yrs", stored.get("age"));
        assertEquals("Athletic", stored.get("body_type"));
        // Complexion was never touched and is still stored as "Any", so the save writes untouched
        // fields with their current values too.
        assertEquals("Any", stored.get("complexion"));
        // The hub text is passed as the failure message so a mismatch prints what was actually
        // shown.
        assertTrue(text(hub, R.id.textBasicPrefs), text(hub, R.id.textBasicPrefs).contains("Age:25 yrs - 30 yrs"));
        assertTrue(text(hub, R.id.textBasicPrefs), text(hub, R.id.textBasicPrefs).contains("Body type:Athletic"));

        // Next must carry the matid on to the family screen with show_next set, and finish the
        // hub.
        StandIn.click(hub, R.id.btnNext);
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(MatManageFamilyMembersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("matid"));
        assertTrue(next.getBooleanExtra("show_next", false) && hub.isFinishing());
    }

    @Test
    public void locationPrefsPickIndiaStateAndCityFromTheServersAddresses() {
        // storePrefs seeds a row with every field set to Any except the given pairs, here country
        // and citizenship set to Nepal.
        storePrefs("102", "country", "Nepal", "citizenship", "Nepal");
        MatPartnerPreferencesActivity hub = hub("102");
        assertTrue(text(hub, R.id.textLocationPrefs).contains("Country:Nepal"));

        MatLocationPrefsActivity location = open(hub, R.id.btnEditLocationPrefs, MatLocationPrefsActivity.class);
        // The state row stays hidden while the country is not India.
        assertEquals(View.GONE, location.findViewById(R.id.textState).getVisibility());
        View country = picker(location, R.id.textCountry, R.id.location_prefs_container);
        country.findViewById(R.id.cbAny).performClick();
        pick(country, "India");
        ok(country);
        // Choosing India starts an address fetch. The state picker can only list states once
        // getAddresses() is non-null, so the test waits for it.
        StandIn.idleUntil("India's addresses", () -> location.getAddresses() != null);
        View state = picker(location, R.id.textState, R.id.location_prefs_container);
        state.findViewById(R.id.cbAny).performClick();
        pick(state, "Maharashtra");
        ok(state);
        // The city row becomes visible only after a state has been picked.
        assertEquals(View.VISIBLE, location.findViewById(R.id.textCity).getVisibility());
        View city = picker(location, R.id.textCity, R.id.location_prefs_container);
        city.findViewById(R.id.cbAny).performClick();
        pick(city, "Mumbai");
        // Two city picks are stored joined by a bare comma, "Mumbai,Pune", in the order they were
        // ticked.
        pick(city, "Pune");
        ok(city);
        save(hub, location);

        Map<String, Object> stored = prefs("102");
        assertEquals("India", stored.get("country"));
        assertEquals("Maharashtra", stored.get("state"));
        assertEquals("Mumbai,Pune", stored.get("city"));
        // This screen does not edit citizenship, yet the saved row keeps the seeded Nepal rather
        // than resetting it.
        assertEquals("Nepal", stored.get("citizenship"));
        assertTrue(text(hub, R.id.textLocationPrefs), text(hub, R.id.textLocationPrefs).contains("State:Maharashtra\nCity:Mumbai,Pune"));
    }

    @Test
    public void professionalPrefsKeepTheCurrencyAndThePinnedListsEducations() {
        // The seeded education MBA must show on the section's row as soon as it opens, before any
        // picker is touched.
        storePrefs("103", "citizenship", "United Kingdom", "education", "MBA");
        MatPartnerPreferencesActivity hub = hub("103");

        MatProfessionalPrefsActivity professional = open(hub, R.id.btnEditProfessionalPrefs, MatProfessionalPrefsActivity.class);
        assertEquals("Education:MBA", text(professional, R.id.textEducation));
        View income = picker(professional, R.id.textIncomeRange, R.id.professional_prefs_container);
        // The currency is chosen by its spinner label, while the store keeps only the code "USD".
        // The hub shows it in brackets after the income.
        select(income, R.id.spinnerCurrency, "US Dollar USD");
        // Only the lower spinner is set, and annual_income is stored as exactly that label, "10 -
        // 15".
        select(income, R.id.spinnerFrom, "10 - 15");
        ok(income);
        View education = picker(professional, R.id.textEducation, R.id.professional_prefs_container);
        education.findViewById(R.id.cbAny).performClick();
        // B.E and Ph.D replace the seeded MBA rather than being added to it: the store ends with
        // "B.E,Ph.D".
        pick(education, "B.E");
        pick(education, "Ph.D");
        ok(education);
        View profession = picker(professional, R.id.textProfession, R.id.professional_prefs_container);
        profession.findViewById(R.id.cbAny).performClick();
        pick(profession, "Engineer");
        ok(profession);
        save(hub, professional);

        Map<String, Object> stored = prefs("103");
        assertEquals("10 - 15", stored.get("annual_income"));
        assertEquals("USD", stored.get("income_currency"));
        assertEquals("B.E,Ph.D", stored.get("education"));
        assertEquals("Engineer", stored.get("profession"));
        assertEquals("United Kingdom", stored.get("citizenship"));
        assertTrue(text(hub, R.id.textProfessionalPrefs),
                text(hub, R.id.textProfessionalPrefs).contains("Annual Income:10 - 15 (USD)\nEducation:B.E,Ph.D"));
    }

    @Test
    public void religiousPrefsSendTheReligionsIdCommunityAndTheManglikShown() {
        MatPartnerPreferencesActivity hub = hub("104");

        MatReligiousPrefsActivity religious = open(hub, R.id.btnEditReligiousPrefs, MatReligiousPrefsActivity.class);
        // The religion picker is committed by the item tap alone; no ok() follows before the next
        // picker is opened.
        View religion = picker(religious, R.id.textReligion, R.id.religious_prefs_container);
        ListView list = religion.findViewById(R.id.listView1);
        // position searches by text, so the test does not depend on the order of the religions
        // list.
        int hindu = position(list, "Hindu");
        // The store later shows religion_id "1", which the screen derives from this Hindu pick;
        // the test never enters it.
        list.performItemClick(null, hindu, hindu);
        View language = picker(religious, R.id.textLanguageRange, R.id.religious_prefs_container);
        language.findViewById(R.id.cbAny).performClick();
        pick(language, "Marathi");
        ok(language);
        View community = picker(religious, R.id.textCommunityRange, R.id.religious_prefs_container);
        // The community list is filled by a request made after the picker opens, so the test waits
        // until it has rows before ticking one.
        StandIn.idleUntil("the communities", () -> ((ListView) community.findViewById(R.id.listView1)).getCount() > 0);
        community.findViewById(R.id.cbAny).performClick();
        pick(community, "Maratha");
        ok(community);
        // The first click on the sub caste row brings up its edit field. The second click closes
        // it, and the typed "96 Kuli" must survive into the save.
        StandIn.click(religious, R.id.textSubCaste);
        StandIn.type(religious, R.id.editSubCaste, "96 Kuli");
        StandIn.click(religious, R.id.textSubCaste);
        // The Manglik row offers yes/no buttons. The answer is stored under kuja_dosham and shown
        // on the hub as "Manglik:Yes".
        StandIn.click(religious, R.id.textManglik);
        religious.findViewById(R.id.rbtnYes).performClick();
        View star = picker(religious, R.id.textStar, R.id.religious_prefs_container);
        star.findViewById(R.id.cbAny).performClick();
        pick(star, "Rohini");
        ok(star);
        save(hub, religious);

        Map<String, Object> stored = prefs("104");
        assertEquals("Hindu", stored.get("religion"));
        assertEquals("1", stored.get("religion_id"));
        assertEquals("Marathi", stored.get("language"));
        assertEquals("Maratha", stored.get("community"));
        assertEquals("96 Kuli", stored.get("sub_caste"));
        assertEquals("Yes", stored.get("kuja_dosham"));
        assertEquals("Rohini", stored.get("star"));
        assertTrue(text(hub, R.id.textReligiousPrefs), text(hub, R.id.textReligiousPrefs).contains("Manglik:Yes"));
    }

    @Test
    public void familyMembersAreListedAddedEditedAndDeletedAndNextOpensRelatives() {
        // This seeds one Father row under matid 138, the same id that the brother added below is
        // asserted to carry.
        family("138", "Father", "Ramesh Patil");
        MatManageFamilyMembersActivity screen = fromLauncher(10, MatManageFamilyMembersActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The family list is filled from the server after the screen starts, so the test polls the
        // adapter count.
        StandIn.idleUntil("the family list", () -> list.getCount() == 1);

        // The form opens as a fragment, and settle lets that transaction run before its views are
        // looked up.
        clickText(screen, "Add Family Member");
        settle();
        // The form is not a picker fragment, so the spinner is searched from the window's decor
        // view.
        select(screen.getWindow().getDecorView(), R.id.spinnerRelation, "Brother");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spinnerMaritalStatus).getVisibility());
        select(screen.getWindow().getDecorView(), R.id.spinnerProfession, "Engineer");
        StandIn.type(screen, R.id.editName, "Suresh Patil");
        StandIn.type(screen, R.id.editCompany, "Tata Motors");
        StandIn.click(screen, R.id.btnSave);
        // After a save the screen fetches the list again, so a count of 2 means the new row came
        // back from the server.
        StandIn.idleUntil("the refetched list", () -> list.getCount() == 2);
        // The later wait at the edit reads this same map object, so the edit is only seen if the
        // store updates the row in place.
        Map<String, Object> brother = standIn.server.store.first("familyinfo", r -> "Brother".equals(r.get("relationtype")));
        // The marital status spinner was left alone, and its default saved as "Never married".
        assertEquals("Never married", brother.get("marital_status"));
        assertEquals("Engineer", brother.get("profession"));
        assertEquals("138", brother.get("matid"));

        // Row 1 is the new brother because the seeded Father occupies row 0.
        View detail = open(list, 1, screen);
        assertEquals("Suresh Patil", ((TextView) detail.findViewById(R.id.textRelativeName)).getText().toString());
        detail.findViewById(R.id.btnEdit).performClick();
        settle();
        assertEquals("Suresh Patil", ((TextView) screen.findViewById(R.id.editName)).getText().toString());
        StandIn.type(screen, R.id.editName, "Suresh R. Patil");
        StandIn.click(screen, R.id.btnSave);
        StandIn.idleUntil("the edit", () -> "Suresh R. Patil".equals(brother.get("relation_name")));
        // rowText inflates a fresh row from the adapter. startsWith is used because the name is
        // only the start of the row's text.
        StandIn.idleUntil("the list after the edit", () -> rowText(list, 1, R.id.textName).startsWith("Suresh R. Patil"));
        assertEquals(2, list.getCount());

        detail = open(list, 0, screen);
        // Deleting goes through a confirmation dialog, and confirm() presses its positive button.
        detail.findViewById(R.id.btnDelete).performClick();
        confirm();
        StandIn.idleUntil("the delete", () -> list.getCount() == 1 && rowText(list, 0, R.id.textName).startsWith("Suresh"));
        // The toast names the deleted member together with the relation in brackets.
        assertEquals("Successfully deleted family member: Ramesh Patil (Father)", ShadowToast.getTextOfLatestToast());
        // Only the brother's row is left in the table after the delete.
        assertEquals(1, standIn.server.store.select("familyinfo", r -> true).size());

        StandIn.click(screen, R.id.btnNext);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MatManageRelativesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("138", next.getStringExtra("matid"));
    }

    @Test
    public void aFamilyMemberWithoutANameIsRefused() {
        MatManageFamilyMembersActivity screen = fromLauncher(10, MatManageFamilyMembersActivity.class);
        clickText(screen, "Add Family Member");
        settle();
        StandIn.type(screen, R.id.editName, "  ");
        StandIn.click(screen, R.id.btnSave);
        settle();
        assertEquals("Please enter a valid name!", ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.server.store.select("familyinfo", r -> true).isEmpty());
    }

    @Test
    public void relativesAreAddedFromAContactEditedAndDeletedAndNextOpensPhotos() {
        // ContactsStandIn is registered under the contacts authority so that ContactsListActivity
        // reads this one added contact; the permission grant lets the app query it.
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        contacts.add("Vijay Jadhav", "9822012345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MatManageRelativesActivity screen = fromLauncher(11, MatManageRelativesActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        // settle lets the initial list request and layout finish before the form is opened.
        settle();

        clickText(screen, "Add Relative");
        settle();
        StandIn.type(screen, R.id.editName, "Vijay");
        // A typed name alone is refused: a relative must come from a picked contact.
        clickText(screen, "Save");
        settle();
        assertEquals("Please select a contact!", ShadowToast.getTextOfLatestToast());
        // Robolectric only records the pick intent. The test runs ContactsListActivity from it,
        // taps its first row and feeds that activity's result back to the screen.
        clickText(screen, "Pick from contacts");
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        ContactsListActivity picker = Robolectric.buildActivity(ContactsListActivity.class, pickIntent).setup().get();
        picker.getListView().performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        StandIn.type(screen, R.id.editDesc, "Mother's cousin, Pune");
        clickText(screen, "Save");
        StandIn.idleUntil("the relatives list", () -> list.getCount() == 1);
        Map<String, Object> stored = standIn.server.store.first("relatives", r -> true);
        // The stored name is the contact's full name, which replaced the "Vijay" typed earlier.
        assertEquals("Vijay Jadhav", stored.get("relativename"));
        assertEquals("9822012345", stored.get("relativephone"));
        assertEquals("138", stored.get("matid"));

        View detail = open(list, 0, screen);
        assertEquals("9822012345", ((TextView) detail.findViewById(R.id.textPhoneNumber)).getText().toString());
        detail.findViewById(R.id.btnEdit).performClick();
        settle();
        StandIn.type(screen, R.id.editPhoneNumber, "9822000000");
        clickText(screen, "Save");
        // The edit is detected through the same row map taken from the store after the add.
        StandIn.idleUntil("the edit", () -> "9822000000".equals(stored.get("relativephone")));
        StandIn.idleUntil("the list after the edit", () -> rowText(list, 0, R.id.textPhone).equals("9822000000"));

        detail = open(list, 0, screen);
        detail.findViewById(R.id.btnDelete).performClick();
        confirm();
        // Success is checked in the store, since the list is empty afterwards.
        StandIn.idleUntil("the delete", () -> standIn.server.store.select("relatives", r -> true).isEmpty());

        StandIn.click(screen, R.id.btnNext);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MatManagePicsActivity.class.getName(), next.getComponent().getClassName());
        // Next from the relatives screen opens the photos screen with show_next set.
        assertTrue(next.getBooleanExtra("show_next", false));
    }

    @Test
    public void theSearchLocationPickerShowsTheCountryChosenAfterAStateOfIndia() {
        MatSearchActivity search = fromLauncher(7, MatSearchActivity.class);
        View location = picker(search, R.id.textLocation, R.id.search_container);
        select(location, R.id.spinnerCountry, "India");
        // The state spinner counts as loaded once it holds more than one entry.
        StandIn.idleUntil("India's states", () -> ((AdapterView<?>) location.findViewById(R.id.spinnerState)).getCount() > 1);
        select(location, R.id.spinnerState, "Maharashtra");
        // Switching the country away from India after a state was chosen must drop the state from
        // the summary, leaving only "Location:Nepal".
        select(location, R.id.spinnerCountry, "Nepal");
        ok(location);
        assertEquals("Location:Nepal", text(search, R.id.textLocation));
    }

    @Test
    public void aReopenedPickerThatIsCancelledKeepsTheEarlierChoice() {
        MatPartnerPreferencesActivity hub = hub("105");
        MatBasicPrefsActivity basic = open(hub, R.id.btnEditBasicPrefs, MatBasicPrefsActivity.class);
        View body = picker(basic, R.id.textBodyType, R.id.basic_prefs_container);
        body.findViewById(R.id.cbAny).performClick();
        body.findViewById(R.id.cbBodytypeAthletic).performClick();
        ok(body);
        View complexion = picker(basic, R.id.textComplexion, R.id.basic_prefs_container);
        complexion.findViewById(R.id.cbAny).performClick();
        complexion.findViewById(R.id.cbComplexionFair).performClick();
        ok(complexion);
        View marital = picker(basic, R.id.textMaritalStatus, R.id.basic_prefs_container);
        marital.findViewById(R.id.cbAny).performClick();
        pick(marital, "Divorced");
        ok(marital);
        // Each picker is reopened and cancelled; the stored values below show that a cancel left
        // the earlier choices unchanged.
        for (int row : new int[] {R.id.textBodyType, R.id.textComplexion, R.id.textMaritalStatus}) {
            cancel(picker(basic, row, R.id.basic_prefs_container));
        }
        save(hub, basic);
        MatProfessionalPrefsActivity professional = open(hub, R.id.btnEditProfessionalPrefs, MatProfessionalPrefsActivity.class);
        View education = picker(professional, R.id.textEducation, R.id.professional_prefs_container);
        education.findViewById(R.id.cbAny).performClick();
        pick(education, "B.E");
        ok(education);
        // Cancelling a reopened education picker must leave the B.E confirmed before it in place.
        cancel(picker(professional, R.id.textEducation, R.id.professional_prefs_container));
        save(hub, professional);

        Map<String, Object> stored = prefs("105");
        assertEquals("Athletic", stored.get("body_type"));
        assertEquals("Fair", stored.get("complexion"));
        assertEquals("Divorced", stored.get("marital_status"));
        assertEquals("B.E", stored.get("education"));
    }

    @Test
    public void theEducationPickerTakesNoSectionHeader() {
        MatPartnerPreferencesActivity hub = hub("107");
        MatProfessionalPrefsActivity professional = open(hub, R.id.btnEditProfessionalPrefs, MatProfessionalPrefsActivity.class);
        View education = picker(professional, R.id.textEducation, R.id.professional_prefs_container);
        education.findViewById(R.id.cbAny).performClick();
        ListView list = education.findViewById(R.id.listView1);
        // The "Graduation:" header row is not enabled, so tap() does not deliver it, just as a
        // device would not. Only B.E ends up chosen.
        tap(list, position(list, "Graduation:"));
        tap(list, position(list, "B.E"));
        ok(education);
        assertEquals("Education:B.E", text(professional, R.id.textEducation));
        save(hub, professional);
        assertEquals("B.E", prefs("107").get("education"));
    }

    @Test
    public void aReturnToAPreferencesScreenKeepsThePicks() {
        MatPartnerPreferencesActivity hub = hub("110");
        StandIn.click(hub, R.id.btnEditBasicPrefs);
        // Clicking and following by hand, instead of open(), keeps the controller so keptOnReturn
        // can drive the screen's lifecycle.
        ActivityController<MatBasicPrefsActivity> basic = followController(hub, MatBasicPrefsActivity.class);
        View body = picker(basic.get(), R.id.textBodyType, R.id.basic_prefs_container);
        body.findViewById(R.id.cbAny).performClick();
        body.findViewById(R.id.cbBodytypeSlim).performClick();
        ok(body);
        keptOnReturn(basic, R.id.textBodyType, "Body type:Slim");
        save(hub, basic.get());
        assertEquals("Slim", prefs("110").get("body_type"));

        StandIn.click(hub, R.id.btnEditLocationPrefs);
        ActivityController<MatLocationPrefsActivity> location = followController(hub, MatLocationPrefsActivity.class);
        View country = picker(location.get(), R.id.textCountry, R.id.location_prefs_container);
        country.findViewById(R.id.cbAny).performClick();
        pick(country, "Nepal");
        ok(country);
        // The location screen is only checked for the kept pick and is not saved.
        keptOnReturn(location, R.id.textCountry, "Country:Nepal");

        StandIn.click(hub, R.id.btnEditProfessionalPrefs);
        ActivityController<MatProfessionalPrefsActivity> professional = followController(hub, MatProfessionalPrefsActivity.class);
        View education = picker(professional.get(), R.id.textEducation, R.id.professional_prefs_container);
        education.findViewById(R.id.cbAny).performClick();
        pick(education, "MBA");
        ok(education);
        keptOnReturn(professional, R.id.textEducation, "Education:MBA");
        save(hub, professional.get());
        assertEquals("MBA", prefs("110").get("education"));

        StandIn.click(hub, R.id.btnEditReligiousPrefs);
        ActivityController<MatReligiousPrefsActivity> religious = followController(hub, MatReligiousPrefsActivity.class);
        View star = picker(religious.get(), R.id.textStar, R.id.religious_prefs_container);
        star.findViewById(R.id.cbAny).performClick();
        pick(star, "Rohini");
        ok(star);
        keptOnReturn(religious, R.id.textStar, "Star:Rohini");
    }

    @Test
    public void aScreenStoppedDuringARequestLeavesNoBusyIndicator() {
        MatPartnerPreferencesActivity hub = hub("108");
        // With no answer given, the held head fails with 503 once it is released, so the failure
        // path runs on a screen that is already stopped.
        CountDownLatch held = hold("add_partner_preferences");
        StandIn.click(hub, R.id.btnEditReligiousPrefs);
        ActivityController<MatReligiousPrefsActivity> religious = followController(hub, MatReligiousPrefsActivity.class);
        stopWhileBusy(religious, () -> clickText(religious.get(), "Save"), held);
        held = hold("add_partner_preferences");
        StandIn.click(hub, R.id.btnEditProfessionalPrefs);
        ActivityController<MatProfessionalPrefsActivity> professional = followController(hub, MatProfessionalPrefsActivity.class);
        stopWhileBusy(professional, () -> clickText(professional.get(), "Save"), held);

        // A seeded relative gives the relaunched screen a row to open for the delete.
        relative("138", "Vijay Jadhav");
        held = hold("add_relatives");
        ActivityController<MatManageRelativesActivity> relatives = launch(11, MatManageRelativesActivity.class);
        MatManageRelativesActivity screen = relatives.get();
        StandIn.idleUntil("the relatives list", () -> ((ListView) screen.findViewById(android.R.id.list)).getCount() == 1);
        clickText(screen, "Add Relative");
        settle();
        StandIn.type(screen, R.id.editName, "Anil Jadhav");
        StandIn.type(screen, R.id.editPhoneNumber, "9822011111");
        stopWhileBusy(relatives, () -> clickText(screen, "Save"), held);
        held = hold("delete_relatives");
        // A new screen is launched for the delete, since the previous one was stopped.
        relatives = launch(11, MatManageRelativesActivity.class);
        MatManageRelativesActivity again = relatives.get();
        ListView list = again.findViewById(android.R.id.list);
        StandIn.idleUntil("the relatives list", () -> list.getCount() == 1);
        View detail = open(list, 0, again);
        // confirm() leaves the alert dialog as the latest dialog. The settle inside the request
        // lets the delete start and show its progress dialog, which busy() then reads.
        stopWhileBusy(relatives, () -> { detail.findViewById(R.id.btnDelete).performClick(); confirm(); settle(); }, held);

        held = hold("get_addressjson");
        ActivityController<MatSearchActivity> search = launch(7, MatSearchActivity.class);
        View location = picker(search.get(), R.id.textLocation, R.id.search_container);
        // Picking India in the search location picker is what sends get_addressjson.
        stopWhileBusy(search, () -> select(location, R.id.spinnerCountry, "India"), held);

        // A seeded Father row makes the relaunched family list non-empty, so the second part has a
        // row to delete.
        family("138", "Father", "Ramesh Patil");
        held = hold("add_familyinfo");
        ActivityController<MatManageFamilyMembersActivity> family = launch(10, MatManageFamilyMembersActivity.class);
        MatManageFamilyMembersActivity members = family.get();
        ListView rows = members.findViewById(android.R.id.list);
        StandIn.idleUntil("the family list", () -> rows.getCount() == 1);
        clickText(members, "Add Family Member");
        settle();
        StandIn.type(members, R.id.editName, "Suresh Patil");
        stopWhileBusy(family, () -> StandIn.click(members, R.id.btnSave), held);
        held = hold("delete_familyinfo");
        family = launch(10, MatManageFamilyMembersActivity.class);
        MatManageFamilyMembersActivity membersAgain = family.get();
        ListView rowsAgain = membersAgain.findViewById(android.R.id.list);
        StandIn.idleUntil("the family list", () -> rowsAgain.getCount() == 1);
        View member = open(rowsAgain, 0, membersAgain);
        stopWhileBusy(family, () -> { member.findViewById(R.id.btnDelete).performClick(); confirm(); settle(); }, held);
    }

    @Test
    public void anAnswerAfterTheScreenOrPickerWasLeftDoesNotCrash() {
        MatPartnerPreferencesActivity hub = hub("109");
        // leaveWhileBusy destroys the section while the save is held, and the 503 that follows
        // must arrive without crashing and without leaving the indicator up.
        CountDownLatch held = hold("add_partner_preferences");
        StandIn.click(hub, R.id.btnEditBasicPrefs);
        ActivityController<MatBasicPrefsActivity> basic = followController(hub, MatBasicPrefsActivity.class);
        leaveWhileBusy(basic, () -> clickText(basic.get(), "Save"), held);
        held = hold("add_partner_preferences");
        StandIn.click(hub, R.id.btnEditLocationPrefs);
        ActivityController<MatLocationPrefsActivity> location = followController(hub, MatLocationPrefsActivity.class);
        leaveWhileBusy(location, () -> clickText(location.get(), "Save"), held);

        // This hold is given an answer, an empty profiles list, so releasing it delivers a success
        // to a screen that was recreated in the meantime.
        held = hold("matrimonysearch_new", Map.of("profiles", java.util.List.of()));
        ActivityController<MatSearchActivity> search = launch(7, MatSearchActivity.class);
        clickText(search.get(), search.get().getString(R.string.matprofiles_btn_search));
        assertTrue(busy());
        search.recreate(); // the device rotates
        held.countDown();
        StandIn.idleUntil("the busy indicator gone", () -> !busy());
        // The recreated search screen must not start any activity from the empty answer.
        assertEquals(null, shadowOf(search.get()).getNextStartedActivity());

        held = hold("get_communityjson", Map.of("communities", java.util.List.of()));
        MatReligiousPrefsActivity religious = open(hub, R.id.btnEditReligiousPrefs, MatReligiousPrefsActivity.class);
        View community = picker(religious, R.id.textCommunityRange, R.id.religious_prefs_container);
        // Opening the community picker starts its fetch at once, and cancelling while it is held
        // must still clear the indicator when the answer arrives.
        assertTrue(busy());
        cancel(community);
        held.countDown();
        StandIn.idleUntil("the busy indicator gone", () -> !busy());
    }

    // ---- helpers

    /** Runs what the main looper has, including a few frames (layout, spinner selections, fragment pops). */
    static void settle() {
        // idleFor advances the paused main looper's clock by 100 ms and runs every task due in
        // that time. Every UI helper below relies on this to let posted work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(Activity a, int id) {
        // The view is cast to TextView, so the id must name a text view that exists on the current
        // layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens a row of the developer menu and the screen it starts. */
    static <T extends Activity> T fromLauncher(int row, Class<T> cls) {
        // setupActivity takes the launcher through create to resume; the row index is passed as
        // both position and id.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.getListView().performItemClick(null, row, row);
        return follow(launcher, cls);
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return followController(from, cls).get();
    }

    static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the recorded queue, so each start can be
        // followed only once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Building from the started intent passes its extras, such as matid and show_next, to the
        // new screen; setup brings it to resumed and visible.
        return Robolectric.buildActivity(cls, started).setup();
    }

    /** A row of the developer menu, opened with the controller of its screen. */
    static <T extends Activity> ActivityController<T> launch(int row, Class<T> cls) {
        // This has the same steps as fromLauncher but returns the controller so that tests can
        // pause, stop, destroy or recreate the screen.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.getListView().performItemClick(null, row, row);
        return followController(launcher, cls);
    }

    /** Makes the stand-in hold the answers of a head (a failure) until the latch is released. */
    CountDownLatch hold(String head) {
        // A null answer makes the handler throw instead of returning a body.
        return hold(head, null);
    }

    CountDownLatch hold(String head, Object answer) {
        // A count of one means a single countDown releases every request waiting on this head.
        CountDownLatch latch = new CountDownLatch(1);
        standIn.server.head(head, req -> {
            try {
                // The wait is capped at five seconds, so a latch that is never released delays the
                // answer rather than blocking forever.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the caller of the
                // handler.
                Thread.currentThread().interrupt();
            }
            if (answer == null) {
                // The released request then fails with status 503, which drives the screens'
                // failure paths.
                throw new StandInServer.HttpError(503, "held");
            }
            return answer;
        });
        return latch;
    }

    static boolean busy() {
        // Only the most recently created dialog is looked at, so a later dialog of another kind
        // hides an earlier progress dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Starts a request that the stand-in holds, stops the screen (home), then lets the answer go. */
    static void stopWhileBusy(ActivityController<?> screen, Runnable request, CountDownLatch held) {
        // The order matters: the request starts, the indicator must show, and stopping the screen
        // must hide it before the held answer is let through.
        request.run();
        assertTrue(busy());
        screen.pause().stop();
        assertFalse(busy());
        held.countDown();
        settle();
    }

    /** Starts a request that the stand-in holds, closes the screen, then lets the (failing) answer come. */
    static void leaveWhileBusy(ActivityController<?> screen, Runnable request, CountDownLatch held) {
        request.run();
        assertTrue(busy());
        // The screen is destroyed before the answer is released, so the answer is handled with no
        // live screen; the wait then checks that the indicator went away.
        screen.pause().stop().destroy();
        held.countDown();
        StandIn.idleUntil("the busy indicator gone", () -> !busy());
    }

    /** Leaves the app and comes back to the screen: its row still shows the pick. */
    static void keptOnReturn(ActivityController<?> screen, int row, String shown) {
        assertEquals(shown, text(screen.get(), row));
        // This is the lifecycle of leaving the app and coming back: the activity instance is kept,
        // so the pick must survive a restart without a save.
        screen.pause().stop().restart().resume();
        assertEquals(shown, text(screen.get(), row));
    }

    /** Taps a list row: a list passes the tap on only to a row its adapter enables (AbsListView). */
    static void tap(ListView list, int position) {
        // A disabled row, such as a section header, is skipped instead of being clicked.
        if (list.getAdapter().isEnabled(position)) {
            list.performItemClick(null, position, position);
        }
    }

    /** The hub for the member's stored mat id, opened from the developer menu, once it shows the preferences. */
    static MatPartnerPreferencesActivity hub(String matid) {
        // The matid is stored in the application before the hub starts, and the hub loads that
        // profile's preferences.
        Utils.setMatId(RuntimeEnvironment.getApplication(), matid);
        MatPartnerPreferencesActivity hub = fromLauncher(9, MatPartnerPreferencesActivity.class);
        // The preferences arrive from the server, so the test waits until the basic summary has
        // any text.
        StandIn.idleUntil("the preferences", () -> text(hub, R.id.textBasicPrefs).length() > 0);
        return hub;
    }

    static <T extends Activity> T open(Activity hub, int editButton, Class<T> cls) {
        StandIn.click(hub, editButton);
        T section = follow(hub, cls);
        // settle lets the new section finish its start-up work before its rows are tapped.
        settle();
        return section;
    }

    /** Saves a section and hands its result back to the hub. */
    static void save(Activity hub, Activity section) {
        // The settle first runs any pending picker commits, so Save sends the latest choices.
        settle();
        clickText(section, "Save");
        // The section finishes only after the save request succeeds, so isFinishing marks the end
        // of the round trip.
        StandIn.idleUntil("the save", section::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(section).getResultCode());
        // The section's own intent is the one the hub started, which lets Robolectric match this
        // result to the hub's request.
        shadowOf(hub).receiveResult(section.getIntent(), Activity.RESULT_OK, shadowOf(section).getResultIntent());
    }

    /** Taps a row of a form and returns the picker it put on top of the container. */
    static View picker(Activity a, int row, int container) {
        // Settling before the click finishes any earlier picker close; settling after it runs the
        // transaction that adds the new picker.
        settle();
        StandIn.click(a, row);
        settle();
        // findFragmentById returns the fragment last added to the container, which is the picker
        // just opened.
        return a.getFragmentManager().findFragmentById(container).getView();
    }

    static void ok(View picker) {
        picker.findViewById(R.id.btnOk).performClick();
        // The settle lets the picker close and the form row update before the next step reads it.
        settle();
    }

    static void cancel(View picker) {
        picker.findViewById(R.id.btnCancel).performClick();
        settle();
    }

    static void select(View parent, int spinnerId, String item) {
        AdapterView<?> spinner = parent.findViewById(spinnerId);
        // The item is found by its text. With real spinner selection on, the listener fires only
        // during the settle that follows.
        spinner.setSelection(position(spinner, item));
        settle();
    }

    /** Ticks an item of a picker's list. */
    static void pick(View picker, String item) {
        ListView list = picker.findViewById(R.id.listView1);
        int p = position(list, item);
        // The item is clicked with its index as both position and id, toggling it in the
        // multi-choice list.
        list.performItemClick(null, p, p);
    }

    static int position(AdapterView<?> list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf compares the item's string form, so items of any type can be matched
            // by their text; the first match wins.
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        // fail throws, so the -1 is only there for the compiler.
        fail("no " + item + " in the list");
        return -1;
    }

    /** Taps a list row and returns the detail fragment it opened. */
    static View open(ListView list, int row, Activity a) {
        list.performItemClick(null, row, row);
        settle();
        // The detail view is taken from whatever fragment now sits in R.id.container.
        return a.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    static String rowText(ListView list, int row, int id) {
        // A null convertView makes the adapter build a fresh row, so this reads current data even
        // when the list has not laid out again.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the latest alert is pressed; a confirmation dialog must already
        // be showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the shown button with this text. */
    static void clickText(Activity a, String label) {
        // The search starts at the decor view, so buttons in dialogs-free fragments and the
        // activity layout are both covered.
        Button b = find(a.getWindow().getDecorView(), label);
        if (b == null) {
            fail("no button " + label);
        }
        b.performClick();
    }

    private static Button find(View v, String label) {
        // Hidden views and everything under them are skipped, so a hidden button with the same
        // label is never chosen.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the label with the button's CharSequence text exactly, case
        // included.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched last to first, so a button in a fragment added over the list,
            // such as a form's Save, is found before one beneath it.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    Map<String, Object> prefs(String matid) {
        // The first partnerprefs row with this matid is returned, and a missing row fails the test
        // with the matid in the message.
        Map<String, Object> row = standIn.server.store.first("partnerprefs", r -> matid.equals(r.get("matid")));
        if (row == null) {
            fail("no preferences stored for " + matid);
        }
        return row;
    }

    /** Stored preferences of a profile: "Any" everywhere but the given fields. */
    void storePrefs(String matid, String... fieldsAndValues) {
        // A LinkedHashMap keeps the fields in the order they are put; the defaults go in first so
        // the given pairs overwrite them.
        Map<String, Object> row = new LinkedHashMap<>();
        // Seventeen fields start as "Any"; the currency starts as INR and the sub caste, gotram
        // and religion_id start empty.
        for (String f : new String[]{"age", "annual_income", "body_type", "city", "community", "complexion", "country",
                "education", "height", "kuja_dosham", "language", "marital_status", "profession", "religion", "star",
                "state", "citizenship"}) {
            row.put(f, "Any");
        }
        row.put("income_currency", "INR");
        row.put("gotram", "");
        row.put("sub_caste", "");
        row.put("religion_id", "");
        row.put("matid", matid);
        // fieldsAndValues are name/value pairs: ("country","Nepal","citizenship","Nepal") makes
        // two puts, and an odd count throws at its last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // prefid is named as the key column of the inserted row.
        standIn.server.store.insert("partnerprefs", "prefid", row);
    }

    void relative(String matid, String name) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("matid", matid);
        row.put("relativename", name);
        // Every seeded relative gets the same phone number as the contact used in the contacts
        // test.
        row.put("relativephone", "9822012345");
        row.put("relativeinfo", "");
        standIn.server.store.insert("relatives", "autonum", row);
    }

    void family(String matid, String relation, String name) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("matid", matid);
        row.put("relationtype", relation);
        row.put("relation_name", name);
        row.put("education", "B.Com");
        row.put("profession", "Business");
        row.put("companyname", "");
        row.put("designation", "");
        row.put("marital_status", "Married");
        // The seeded member has fixed education, profession and marital status; only the matid,
        // relation and name vary between calls.
        standIn.server.store.insert("familyinfo", "autonum", row);
    }
}
