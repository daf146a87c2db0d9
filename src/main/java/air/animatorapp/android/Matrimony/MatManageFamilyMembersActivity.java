/*
 * Manages the family-member list for one matrimony profile, identified by the "matid" intent
 * extra. A list fragment is added once under a tag. Add, edit and detail fragments are stacked on
 * top of it with back-stack entries, and the back key pops them. The list fragment reads matid and
 * the Next-button flag through getMatId and getShowNext. Both values are saved to the instance
 * state so they survive recreation. Next hands the same matid on to the relatives screen.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JFamilyMember;
import air.animatorapp.android.R;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MatManageFamilyMembersActivity extends Activity {

    public static final String KEY_ARGUMENT_MEMBER = "member";
    public static final String KEY_ISEDITING = "is_family_member_editing";

    /**
     * Profile id read from the "matid" extra or from saved state. The list fragment reads it for
     * its server request.
     */
    String matid;
    /**
     * Read by the list fragment to decide whether its Next button is visible.
     */
    boolean showNext = false;

    /**
     * Tag used by onMemberAdded and onMemberDeleted to find the list fragment again and tell it to
     * reload.
     */
    private static final String MEMBERS_LIST_FRAGMENT = "members_list_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_manage_family_members);

        // The list fragment is added only on first creation. On recreation the fragment manager
        // restores it itself, so adding it here again would put a second list in the container.
        if(savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .add(R.id.container, new MatManageFamilyMembersFragment(), MEMBERS_LIST_FRAGMENT
                    ).commit();
        } else {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getFragmentManager();
        // With no back-stack entries only the list is showing, so the activity closes with
        // RESULT_CANCELED. Otherwise the top add, edit or detail fragment is popped and the title
        // is reset to the list's title.
        if(mgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            mgr.popBackStack();
            setTitle(R.string.title_activity_mat_family_members);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate and onRestoreInstanceState read back.
        outState.putString("matid", matid);
        outState.putBoolean("show_next", showNext);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        matid = savedInstanceState.getString("matid");
        showNext = savedInstanceState.getBoolean("show_next");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The form is added over the list rather than replacing it and is pushed on the back stack, so
     * back returns to the list. It gets no member and false, where the edit path passes the member
     * and true.
     */
    public void onClickAddFamilyMember(View v) {
        FragmentManager fm = getFragmentManager();
        MatAddFamilyMembersFragment fragment = MatAddFamilyMembersFragment.createInstance(null, false);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickEditFamilyMember(JFamilyMember member) {
        FragmentManager fm = getFragmentManager();
        MatAddFamilyMembersFragment fragment = MatAddFamilyMembersFragment.createInstance(member, true);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the read-only detail fragment for the tapped member, stacked like the add and edit
     * forms.
     */
    public void onClickFamilyMember(JFamilyMember member) {
        FragmentManager fm = getFragmentManager();
        MatFamilyMemberDetailFragment fragment = MatFamilyMemberDetailFragment.createInstance(member);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Continues to the relatives screen with the same matid and show_next forced true. Finishing
     * here keeps back from returning to this screen.
     */
    public void onClickBtnNext(View v) {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", getMatId());
        i.putExtra("show_next", true);
        startActivity(i);
        finish();
    }

    public String getMatId() {
        return matid;
    }

    public boolean getShowNext() {
        return showNext;
    }

    /**
     * Reloads the whole list from the server rather than inserting the member locally. It needs
     * the tagged list fragment to exist.
     */
    public void onMemberAdded(JFamilyMember member) {
        MatManageFamilyMembersFragment fragment = (MatManageFamilyMembersFragment) getFragmentManager()
                .findFragmentByTag(MEMBERS_LIST_FRAGMENT);
        fragment.fetchMatFamilyMembers();
    }

    /**
     * First pops the top stacked fragment, then reloads the list so the removed member disappears.
     */
    public void onMemberDeleted(JFamilyMember member) {
        onBackPressed();
        MatManageFamilyMembersFragment fragment = (MatManageFamilyMembersFragment) getFragmentManager()
                .findFragmentByTag(MEMBERS_LIST_FRAGMENT);
        fragment.fetchMatFamilyMembers();
    }

}
