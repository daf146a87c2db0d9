/*
 * Contract between the search activity and the fragments it hosts: the fragment seeds and reads
 * criteria through it, and the activity stores them. Each multi-choice criterion runs init, then
 * one or more selections, then a getter that returns the picks as one comma-joined string.
 * Single-value criteria pair a setter with a getter.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;

/**
 * MatSearchDataListener
 *
 * Data interface to get values from child fragments.
 *
 */
public interface MatSearchDataListener {
    // Currency
    public void onCurrencySelected(String currency);
    public String getSelectedCurrency();

    // Country
    public void onCountrySelected(String countryCode);
    public String getSelectedCountryCode();

    // State
    public void onStateSelected(String state);
    public String getSelectedState();

    // City
    public void onCitySelected(String city);
    public String getSelectedCity();

    // Complexion
    public void initComplexion();
    public void onComplexionSelected(String complexion);
    public String getComplexion();

    // Education
    public void initEducation();
    public void onEducationSelected(String education);
    public String getEducation();

    // Marital Status
    public void initMaritalStatus();
    public void onMaritalStatusSelected(String status);
    public String getMaritalStatus();

    /// Body type
    public void initBodyType();
    public void onBodytypeSelected(String bodytype);
    public String getBodyType();

    // gender
    public String getSearchGender();

    // Matid
    public String getMatId();

    /**
     * Extra data hooks; an implementer may return null from these getters, as the search activity
     * does.
     */
    public void onPrefsSaved(JPartnerPrefs preferences);
    public JPartnerPrefs getPartnerPrefs();
    public JReligionData getReligionData();
    public JLanguageData getLanguageData();
    public JAddresses getAddresses();
}
