/*
 * Lets the user edit income, education and profession partner preferences, then hands the saved
 * result back to the activity that launched it. The prefs and matid arrive in the launching
 * intent, or come back from the saved bundle after the activity is recreated. The income,
 * education and profession pickers open as back-stacked fragments in one container. The form
 * fragment pulls the prefs, matid, chosen currency and collected education from here when it
 * builds its save request. A successful save returns the new prefs to the caller as "newprefs"
 * with RESULT_OK.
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
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the professional-preferences form and answers its MatSearchDataListener queries. Only
 * education and currency choices are kept here; the other selection hooks return "" or null.
 */
public class MatProfessionalPrefsActivity extends FragmentActivity implements MatSearchDataListener {
    
    /**
     * Education picks collected between initEducation and getEducation; it stays null until
     * initEducation runs, and onEducationSelected drops picks made before that.
     */
    private List<String> mEducationList;
    JPartnerPrefs prefs;
    /**
     * Passed unchanged to the save request through getMatId.
     */
    String matid;
    /**
     * Last currency chosen in the income picker; "" means none was chosen, and the form fragment
     * then keeps the stored currency.
     */
    String currency = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_professional_prefs);
        // A fresh launch reads from the intent; a recreated activity reads the same keys from the
        // bundle that onSaveInstanceState wrote.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            prefs = intent.getParcelableExtra("prefs");
            matid = intent.getStringExtra("matid");
        }
        else {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both keys are written only when prefs exists, so a recreation after a launch without
        // prefs leaves prefs and matid null.
        if(prefs != null) {
            outState.putParcelable("prefs", prefs);
            outState.putString("matid", matid);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Fills the fields only while prefs is still null; after onCreate has read the same
        // bundle, this normally changes nothing.
        if(prefs == null) {
            prefs = savedInstanceState.getParcelable("prefs");
            matid = savedInstanceState.getString("matid");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // Counts entries on the same framework fragment manager the pickers are added to, so back
        // closes the newest open picker before it ever leaves the screen.
        if(mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            mgr.popBackStack();
        }
    }

    /**
     * The picker is added on top of the form in professional_prefs_container rather than replacing
     * it. It is pushed on the back stack, so back, or the picker calling onBackPressed, removes it
     * again.
     */
    public void onClickAnnualIncome(View v) {
        FragmentManager fm = getFragmentManager();
        MatIncomeRangeFragment incomeFragment = new MatIncomeRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.professional_prefs_container, incomeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same add-and-back-stack pattern as onClickAnnualIncome, for the education picker.
     */
    public void onClickEducation(View v) {
        FragmentManager fm = getFragmentManager();
        MatEducationRangeFragment eduFragment = new MatEducationRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.professional_prefs_container, eduFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same add-and-back-stack pattern, for the profession picker.
     */
    public void onClickProfession(View v) {
        FragmentManager fm = getFragmentManager();
        MatProfessionRangeFragment fragment = new MatProfessionRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.professional_prefs_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Delegates to the form fragment declared as professional_prefs_fragment; the outcome arrives
     * later through onPrefsSaved.
     */
    public void onClickSubmit(View v) {
        MatProfessionalPrefsFragment fragment = (MatProfessionalPrefsFragment) getFragmentManager().findFragmentById(R.id.professional_prefs_fragment);
        fragment.savePrefs();
    }

    @Override
    public void onCurrencySelected(String currency) {
        this.currency = currency;
    }

    @Override
    public String getSelectedCurrency() {
        return currency;
    }

    @Override
    public void initEducation() {
        // A fresh empty list discards earlier picks; the form fragment calls this before seeding
        // the list with the stored education.
        mEducationList = new ArrayList<String>();
    }

    @Override
    public void onEducationSelected(String education) {
        if(mEducationList != null) {
            // Each call appends, and duplicates are kept.
            mEducationList.add(education);
        }
    }

    /**
     * The country, state, city, body-type, complexion and marital-status hooks do nothing here,
     * and their getters return "".
     */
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
        String education = "";
        // Joins the picks with commas, so ["BE","MBA"] gives "BE,MBA". No comma is added while the
        // result is still empty, so ["", "MBA"] gives "MBA".
        for(String e: mEducationList) {
            if(!TextUtils.isEmpty(education)) {
                education += ",";
            }
            education += e;
        }
        return education;
    }

    @Override
    public void initBodyType() {

    }

    @Override
    public void onBodytypeSelected(String bodytype) {

    }

    @Override
    public String getBodyType() {
        return "";
    }

    @Override
    public void initComplexion() {

    }

    @Override
    public void onComplexionSelected(String complexion) {

    }

    @Override
    public String getComplexion() {
        return "";
    }

    @Override
    public void initMaritalStatus() {

    }

    @Override
    public void onMaritalStatusSelected(String status) {

    }

    @Override
    public String getMaritalStatus() {
        return "";
    }

    @Override
    public String getSearchGender() {
        // The search gender is fixed at "F".
        return "F";
    }

    @Override
    public String getMatId() {
        return matid;    
    }
    
    @Override
    public void onPrefsSaved(JPartnerPrefs preferences) {
        // The saved prefs go back under "newprefs" with RESULT_OK, and the activity then closes.
        Intent data = new Intent();
        data.putExtra("newprefs", preferences);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public JPartnerPrefs getPartnerPrefs() {
        return prefs;
    }

    @Override
    public JReligionData getReligionData() {
        // No religion, language or address data is held here, so these three getters return null.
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
