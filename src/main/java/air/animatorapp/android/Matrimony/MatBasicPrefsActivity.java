/*
 * Hosts the basic partner-preferences form and acts as the MatSearchDataListener its fragments
 * talk to. The stored prefs and matid arrive through the starting intent and survive recreation
 * through the saved state. Each row click adds a picker fragment over the form on the back stack,
 * and back presses pop those pickers before leaving the screen. Body type, complexion and marital
 * status picks are kept in lists that the form seeds and later reads back as comma-joined strings,
 * while the location, education and currency callbacks do nothing here. Submit hands control to
 * the form fragment, which reports back through onPrefsSaved.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MatBasicPrefsActivity extends FragmentActivity implements MatSearchDataListener {
    private static final String TAG = "MatBasicPrefsActivity";
    /**
     * Sent to the server as the matid field of the save request.
     */
    String matid;

    JPartnerPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(air.animatorapp.android.R.layout.activity_mat_basic_prefs);
        // A fresh start reads the intent extras; after recreation the values come from the bundle
        // written by onSaveInstanceState.
        if ( savedInstanceState == null ) {
            Intent intent = getIntent();
            prefs = intent.getParcelableExtra("prefs");
            matid = intent.getStringExtra("matid");
        } else {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // matid is saved only together with prefs, so a null prefs leaves both out of the bundle.
        if ( prefs != null ) {
            outState.putParcelable("prefs", prefs);
            outState.putString("matid", matid);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, which has already read the same bundle, so it fills the fields
        // only if they are still null.
        if ( prefs == null ) {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // With no picker on the back stack the activity closes and reports RESULT_CANCELED.
        // Otherwise only the top picker is removed, which is how the pickers' OK and Cancel return
        // to the form.
        if ( mgr.getBackStackEntryCount() == 0 ) {
            super.onBackPressed();
            setResult( RESULT_CANCELED );
            finish();
        } else {
            mgr.popBackStack();
        }
    }

    /**
     * add keeps the form visible underneath, and addToBackStack lets one back press remove the
     * picker. Each click creates a new fragment instance.
     */
    public void onClickAgeRange(View v) {
        Log.d(TAG, "onClickAgeRange()");
        FragmentManager fm = getFragmentManager();
        MatAgeRangeFragment ageRangeFragment = new MatAgeRangeFragment();

        FragmentTransaction ft = fm.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(air.animatorapp.android.R.id.basic_prefs_container, ageRangeFragment );
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pattern as the age picker, opening the height picker in basic_prefs_container on the
     * back stack.
     */
    public void onClickHeightRange(View v){
        FragmentManager fm = getFragmentManager();
        MatHeightRangeFragment heightRangeFragment = new MatHeightRangeFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(air.animatorapp.android.R.id.basic_prefs_container,heightRangeFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    public void onClickComplexion(View v){
        FragmentManager fm = getFragmentManager();
        MatComplexionRangeFragment complexionFragment = new MatComplexionRangeFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(air.animatorapp.android.R.id.basic_prefs_container,complexionFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickMaritalStatus(View v){
        FragmentManager fm = getFragmentManager();
        MatMaritalRangeFragment fragment = new MatMaritalRangeFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(air.animatorapp.android.R.id.basic_prefs_container,fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickBodyType(View v){
        FragmentManager fm = getFragmentManager();
        MatBodyTypeRangeFragment fragment = new MatBodyTypeRangeFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(air.animatorapp.android.R.id.basic_prefs_container,fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The form fragment is found by its layout id and cast; the save, the network call and the
     * final result all run from its savePrefs.
     */
    public void onClickSubmit(View v){
        MatBasicPrefsFragment fragment =  (MatBasicPrefsFragment) getFragmentManager().findFragmentById(R.id.basic_prefs_fragment);
        fragment.savePrefs();
    }

    /**
     * The currency, education, country, state and city callbacks are empty and their getters
     * return empty strings, because the save request sends those fields unchanged from the stored
     * prefs.
     */
    @Override
    public void onCurrencySelected(String currency) {

    }

    @Override
    public String getSelectedCurrency() {
        return "";
    }

    @Override
    public void initEducation() {

    }

    @Override
    public void onEducationSelected(String education) {

    }

    @Override
    public void onCountrySelected(String countryCode) {

    }

    @Override
    public String getSelectedCountryCode() {
        return "";
    }

    @Override
    public void onStateSelected(String state) {

    }

    @Override
    public String getSelectedState() {
        return "";
    }

    @Override
    public void onCitySelected(String city) {

    }

    @Override
    public String getSelectedCity() {
        return "";
    }

    @Override
    public String getEducation() {
        return "";
    }

    /**
     * Holds the picked body types. It is null until initBodyType runs, and picks that arrive
     * before that are dropped.
     */
    private  List<String> mBodytypeList;
    @Override
    public void initBodyType() {
        mBodytypeList = new ArrayList<>();
    }

    @Override
    public void onBodytypeSelected(String bodytype) {
        // Skips duplicates, so a value that is both seeded by the form and picked again appears
        // only once.
        if (mBodytypeList != null ) {
            if ( !mBodytypeList.contains(bodytype ) ) {
                mBodytypeList.add( bodytype );
            }
        }
    }

    /**
     * Joins the picks in insertion order with commas: ["Slim", "Average"] gives "Slim,Average",
     * and an empty list gives "". A comma goes in only once the result is non-empty, so an empty
     * first item adds no leading comma.
     */
    @Override
    public String getBodyType() {
        String bodytype = "";
        for ( String t : mBodytypeList ) {
            String item = t;
            if (!TextUtils.equals(item, "Any"))
                item = t;
            if (!TextUtils.isEmpty(bodytype))
                bodytype += ",";
            bodytype += item;
        }
        return bodytype;
    }

    private List<String> mComplexionList;
    @Override
    public void initComplexion() {
        mComplexionList = new ArrayList<>();
    }

    /**
     * Unlike body type, complexion picks are not deduplicated, so a value picked twice appears
     * twice in the joined string.
     */
    @Override
    public void onComplexionSelected(String complexion) {
        if ( mComplexionList != null ) {
            mComplexionList.add( complexion );
        }
    }

    /**
     * Joins the complexions with commas the same way getBodyType does.
     */
    @Override
    public String getComplexion() {
        String complexion = "";
        for ( String c : mComplexionList ) {
            String item = c;
            if (!TextUtils.equals(item, "Any"))
                item = c;
            if (!TextUtils.isEmpty(complexion))
                complexion += ",";
            complexion += item;
        }
        return complexion;
    }

    private List<String> mMaritalStatusList;
    @Override
    public void initMaritalStatus() {
        mMaritalStatusList = new ArrayList<>();
    }

    /**
     * Requires initMaritalStatus to have run, which MatBasicPrefsFragment.onStart does before
     * seeding. Duplicates are kept.
     */
    @Override
    public void onMaritalStatusSelected(String status) {
        mMaritalStatusList.add(status);
    }

    @Override
    public String getMaritalStatus() {
        String status = "";
        for ( String m : mMaritalStatusList ) {
            String item = m;
            if (!TextUtils.equals(item, "Any"))
                item = m;
            if (!TextUtils.isEmpty(status))
                status += ",";
            status += item;
        }
        return status;
    }

    /**
     * The search gender is the constant "F" on this screen.
     */
    @Override
    public String getSearchGender() {
        return "F";
    }

    @Override
    public String getMatId() {
        return matid;
    }

    /**
     * Returns the edited copy to the caller under "newprefs" with RESULT_OK, then closes the
     * activity.
     */
    @Override
    public void onPrefsSaved(JPartnerPrefs preferences) {
        Intent data = new Intent();
        data.putExtra("newprefs", preferences);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the object restored in onCreate. The form reads it in onActivityCreated and needs it
     * non-null, because onStart dereferences it.
     */
    @Override
    public JPartnerPrefs getPartnerPrefs() {
        return prefs;
    }

    /**
     * Religion, language and address data are not loaded on this screen, so these getters return
     * null.
     */
    @Override
    public JReligionData getReligionData() {
        return null;
    }

    @Override
    public JLanguageData getLanguageData() {
        return null;
    }

    @Override
    public JAddresses getAddresses() {
        return null;
    }
}
