/*
 * Hosts the match search screen, where the search fragment found under search_fragment shows one
 * label per criterion. Each criterion's click handler, other than manglik, stacks a picker
 * fragment over search_container, and Back pops it again. The MatSearchDataListener methods here
 * keep country, state, city, currency and the complexion, education and marital status lists in
 * fields, which the search fragment seeds on its first start and reads when it submits. Other
 * criteria live only in their labels' text, and the profile passed under the "profile" extra
 * decides the searched gender and matid.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JMatMyProfile;
import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * MatSearchActivity
 *
 * This activity collects the search criteria for matches from the user.
 *
 */
public class MatSearchActivity extends FragmentActivity implements MatSearchDataListener {
    private final static String TAG ="MatSearchActivity";

    /**
     * Profile of the searching user, taken from the "profile" extra or from saved state; it may
     * stay null, and the gender and matid getters then fall back to defaults.
     */
    private JMatMyProfile       myProfile;
    /**
     * Single-value criteria set through the listener callbacks; the search fragment's first
     * onStart seeds country as Any, state and city as empty, and currency as INR.
     */
    private String              mCountryCode;
    private String              mState;
    private String              mCity;
    /**
     * Picks per multi-choice criterion: each init method replaces its list with an empty one and
     * each selection appends, so a list holds every value picked since its last init.
     */
    private List<String>        mComplexionList;
    private List<String>        mEducationList;
    private List<String>        mMaritalStatusList;
    private String              mCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mat_search);

        // A fresh launch reads the profile from the intent; a recreation reads the copy that
        // onSaveInstanceState stored.
        if ( savedInstanceState == null ) {
            myProfile = getIntent().getParcelableExtra("profile");
        } else {
            myProfile = savedInstanceState.getParcelable("profile");
        }

        // Manglik
        RadioButton rb = (RadioButton)findViewById(R.id.rbtnDoesntMatter);
        // Preselect the neutral manglik option so the group starts with a checked button for
        // toggleManglik to read.
        rb.setChecked(true);

        TextView tv = (TextView)findViewById(R.id.textManglik);
        String title = getResources().getString(R.string.label_manglik);
        // The bold span covers exactly the title's characters, so the status after it stays plain;
        // on a first start the search fragment's onStart rewrites this label to show Any.
        String text = title + "Doesn't matter";
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);

        // On a recreation onRestoreInstanceState runs after onCreate and overwrites these with the
        // saved values.
        mCity = "";
        mState = "";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if ( myProfile != null ) {
            outState.putParcelable("profile", myProfile);
        }
        // The chosen criteria; the fragment's labels keep their own text (freezesText).
        outState.putString("countrycode", mCountryCode);
        outState.putString("state", mState);
        outState.putString("city", mCity);
        outState.putString("currency", mCurrency);
        // A Bundle stores string lists only as ArrayList, so each list is copied into one; all
        // three lists must already exist from their init methods when this runs.
        outState.putStringArrayList("complexion", new ArrayList<String>(mComplexionList));
        outState.putStringArrayList("education", new ArrayList<String>(mEducationList));
        outState.putStringArrayList("marital_status", new ArrayList<String>(mMaritalStatusList));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate has normally set the profile already; this only fills it when onCreate found
        // none.
        if ( myProfile == null ) {
            myProfile = savedInstanceState.getParcelable("profile");
        }
        // The search fragment, recreated too, leaves these to this restore.
        mCountryCode = savedInstanceState.getString("countrycode");
        mState = savedInstanceState.getString("state");
        mCity = savedInstanceState.getString("city");
        mCurrency = savedInstanceState.getString("currency");
        mComplexionList = savedInstanceState.getStringArrayList("complexion");
        mEducationList = savedInstanceState.getStringArrayList("education");
        mMaritalStatusList = savedInstanceState.getStringArrayList("marital_status");
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // With no picker open, leave the screen with a cancelled result; otherwise close only the
        // topmost picker and stay on the search screen.
        if (mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mgr.popBackStack();
        }
    }

    /**
     * Opens the age picker, and the criterion handlers below follow the same steps. The picker is
     * added on top of search_container rather than replacing it, so the search fragment underneath
     * keeps its views and label text. The transaction goes on the back stack so onBackPressed can
     * pop it. Each click adds a fresh instance, so two clicks stack two pickers.
     */
    public void onClickAgeRange(View v) {
        FragmentManager fm = getFragmentManager();
        MatAgeRangeFragment ageRangeFragment = new MatAgeRangeFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.search_container, ageRangeFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void onClickHeightRange(View v) {
        FragmentManager fm = getFragmentManager();
        MatHeightRangeFragment heightRangeFragment = new MatHeightRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, heightRangeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickWeightRange(View v) {
        FragmentManager fm = getFragmentManager();
        MatWeightRangeFragment weightRangeFragment = new MatWeightRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, weightRangeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickComplexion(View v) {
        FragmentManager fm = getFragmentManager();
        MatComplexionRangeFragment complexionFragment = new MatComplexionRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, complexionFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickLocation(View v) {
        FragmentManager fm = getFragmentManager();
        MatLocationRangeFragment locationFragment = new MatLocationRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, locationFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickAnnualIncome(View v) {
        FragmentManager fm = getFragmentManager();
        MatIncomeRangeFragment incomeFragment = new MatIncomeRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, incomeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickEducation(View v) {
        FragmentManager fm = getFragmentManager();
        MatEducationRangeFragment eduFragment = new MatEducationRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, eduFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickProfession(View v) {
        FragmentManager fm = getFragmentManager();
        MatProfessionRangeFragment fragment = new MatProfessionRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickMaritalStatus(View v) {
        FragmentManager fm = getFragmentManager();
        MatMaritalRangeFragment fragment = new MatMaritalRangeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.search_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Plays the animation resource on the view. reset and clearAnimation first stop any run still
     * in progress, so a quick second toggle starts the new slide from its beginning; a null
     * animation is skipped.
     */
    private void animate(Context context, View v, int anim) {
        Animation animation = AnimationUtils.loadAnimation(context, anim);
        if (animation != null) {
            animation.reset();
            v.clearAnimation();
            v.startAnimation(animation);
        }
    }

    public void onClickManglik(View v) {
        toggleManglik();
    }

    /**
     * Hide or show manglik radiogroup.
     */
    final void toggleManglik() {
        // The group's visibility is the toggle state: hidden means open it, shown means close it
        // and write the choice into the label.
        RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroupManglik);
        if ( rg.getVisibility() == View.GONE ) {
            rg.setVisibility(View.VISIBLE);
            animate(this, rg, R.anim.slide_down);
            // Scroll to the bottom, so that user knows there is something below.
            scrollBottom();
        } else {
            // Show text with status.
            TextView tv = (TextView)findViewById(R.id.textManglik);
            String title = getResources().getString(R.string.label_manglik);
            String status = "";
            // Maps the checked button to a status word; with nothing checked,
            // getCheckedRadioButtonId gives -1, none of the tests match, and the label shows the
            // title alone.
            int checkedrbid = rg.getCheckedRadioButtonId();
            if ( checkedrbid == R.id.rbtnDoesntMatter ) status = "Any";
            if ( checkedrbid == R.id.rbtnYes ) status = "Yes";
            if ( checkedrbid == R.id.rbtnNo ) status = "No";

            // The search fragment's getManglikStatus reads this label back, taking the text after
            // its first colon, so this label is where the manglik choice is kept for the request.
            String text = title + status;
            SpannableStringBuilder str = new SpannableStringBuilder(text);
            str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            animate(this, rg, R.anim.slide_up);
            rg.setVisibility(View.GONE);
        }
    }

    final void scrollBottom() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview1);
        // Posting defers the scroll until after the next layout pass, so the newly visible radio
        // group counts in the content height and FOCUS_DOWN reaches its bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void onClickSubmit(View v) {
        // Delegates to the search fragment, which reads every criterion and sends the request; the
        // fragment must be present under search_fragment.
        MatSearchFragment fragment = (MatSearchFragment)getFragmentManager().findFragmentById(R.id.search_fragment);
        fragment.submitSearch();
    }

    //region IMPLEMENTATION: MatSearchDataListener
    @Override
    public void onCurrencySelected(String currency) {
        mCurrency = currency;
    }

    @Override
    public String getSelectedCurrency() {
        return mCurrency;
    }

    @Override
    public void initEducation() {
        // Discards earlier picks; the search fragment calls this before seeding Any.
        mEducationList = new ArrayList<String>();
    }

    @Override
    public void onEducationSelected(String education) {
        // A pick made before initEducation has created the list is dropped rather than stored.
        if ( mEducationList != null ) mEducationList.add(education);
    }

    @Override
    public void onCountrySelected(String countryCode) {
        mCountryCode = countryCode;
    }

    @Override
    public String getSelectedCountryCode() {
        return mCountryCode;
    }

    @Override
    public void onStateSelected(String state) {
        mState = state;
    }

    @Override
    public String getSelectedState() {
        return mState;
    }

    @Override
    public void onCitySelected(String city) {
        mCity = city;
    }

    @Override
    public String getSelectedCity() {
        return mCity;
    }

    @Override
    public void initComplexion() {
        mComplexionList = new ArrayList<String>();
    }

    @Override
    public void onComplexionSelected(String complexion) {
        if ( mComplexionList != null ) mComplexionList.add(complexion);
    }

    @Override
    public String getComplexion() {
        // Joins the picks with commas and quotes every value except Any: ["X","Y"] gives 'X','Y',
        // ["Any"] gives Any, and an empty list gives an empty string. A comma is added only once
        // the result is non-empty.
        String complexion = "";
        for (String c : mComplexionList) {
            String str = c;
            if (!TextUtils.equals(str, "Any")) {
                str = "'" + c + "'";
            }
            if (!TextUtils.isEmpty(complexion)) complexion += ",";
            complexion += str;
        }

        return complexion;
    }

    @Override
    public String getEducation() {
        // Same format as getComplexion: ["Any","X"] gives Any,'X'.
        String education = "";
        for (String e : mEducationList) {
            String str = e;
            if (!TextUtils.equals(str, "Any")) {
                str = "'" + e + "'";
            }
            if ( !TextUtils.isEmpty(education) ) education += ",";
            education += str;
        }

        return education;
    }

    @Override
    public void initMaritalStatus() {
        mMaritalStatusList = new ArrayList<String>();
    }

    @Override
    public void onMaritalStatusSelected(String status) {
        // Unlike the complexion and education callbacks, this has no null check, so
        // initMaritalStatus must run first.
        mMaritalStatusList.add(status);
    }

    @Override
    public String getMaritalStatus() {
        // Same comma-joined, quoted format as getComplexion.
        String status = "";
        for (String m : mMaritalStatusList) {
            String str = m;
            if (!TextUtils.equals(str, "Any")) {
                str = "'" + m + "'";
            }
            if ( !TextUtils.isEmpty(status) ) status += ",";
            status += str;
        }

        return status;
    }

    /**
     * Body type is not collected: init and select do nothing, getBodyType always returns an empty
     * string, and the search request has no body type field.
     */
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
    public String getSearchGender() {
        // Searches for the opposite gender: a profile gender of "M" gives "F", any other value
        // including null gives "M", and a missing profile gives "F".
        return myProfile==null? "F" :
                TextUtils.equals(myProfile.gender, "M")? "F" : "M";
    }

    @Override
    public String getMatId() {
        // Sends "0" when no profile is loaded.
        return myProfile != null ? String.valueOf(myProfile.matid) : "0";
    }

    /**
     * Partner preferences, religion, language and address data are not held by this screen: the
     * save callback does nothing and each getter returns null, so callers must handle null.
     */
    @Override
    public void onPrefsSaved(JPartnerPrefs preferences) {

    }

    @Override
    public JPartnerPrefs getPartnerPrefs() {
        return null;
    }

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
    //endregion
}
