/*
 * Hosts the screens for managing one matrimony profile's relatives as fragments stacked in
 * R.id.container: a list, an add/edit form and a detail view. The matid and show_next values come
 * from the launching Intent on first creation and from the saved Bundle afterwards, and the
 * fragments read them back through getMatId and getShowNext. Child screens are added on top of the
 * list with back-stack entries, so Back pops them before it leaves the activity. A contact pick
 * runs through a READ_CONTACTS permission check, then ContactsListActivity for a result, then
 * MatAddRelativeFragment.populateData; Save and list refreshes go to fragments looked up by their
 * tags.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.ContactsListActivity;
import air.animatorapp.android.Models.JMatRelative;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class MatManageRelativesActivity extends Activity {
	/**
	 * Tags used later with findFragmentByTag; adding and editing both register the form under
	 * ADD_RELATIVE_FRAGMENT, so onActivityResult and onClickBtnSave reach whichever form was
	 * added.
	 */
	private static final String ADD_RELATIVE_FRAGMENT = "add_relative_fragment";
	private static final String RELATIVES_LIST_FRAGMENT = "relatives_list_fragment";
	private static final String RELATIVE_DETAIL_FRAGMENT = "relative_detail_fragment";
	public static final String KEY_ARGUMENT_RELATIVE = "key_argument_relative";
	public static final String KEY_ISEDITING = "key_is_editing_relative";
	private static final String TAG = "MatManageRelativesAC";
	/**
	 * REQUEST_CONTACT is matched in onActivityResult and REQUEST_CODE_ASK_PERMISSIONS in
	 * onRequestPermissionsResult; other codes only reach the superclass.
	 */
	private static final int REQUEST_CONTACT = 34;
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 244;

	/**
	 * Profile id read by the list fragment for its request and passed on to MatManagePicsActivity;
	 * null if the Intent carries no "matid" extra.
	 */
	String matid;
	/**
	 * Decides whether the list fragment shows its Next button; false unless the Intent sets
	 * "show_next".
	 */
	boolean showNext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_manage_relatives);

		// The list fragment is added only on first creation; after recreation the fragment manager
		// restores it, and the fields come from the Bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			matid = getIntent().getStringExtra("matid");
			showNext = getIntent().getBooleanExtra("show_next", false);
			getFragmentManager().beginTransaction()
					.add(R.id.container, new MatManageRelativesFragment(), RELATIVES_LIST_FRAGMENT).commit();
		} else {
			matid = savedInstanceState.getString("matid");
			showNext = savedInstanceState.getBoolean("show_next");
		}

	}

	@Override
	public void onBackPressed() {
		FragmentManager mgr = getFragmentManager();
		// With no child screen on the stack, Back leaves the activity with RESULT_CANCELED.
		// Otherwise the top child is popped and the title reset here, because the list was added
		// underneath rather than replaced, so it stays resumed and its onResume does not run again
		// to set the title.
		if (mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mgr.popBackStack();
			setTitle(R.string.title_activity_mat_relatives);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate and onRestoreInstanceState.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled, with the name and number taken from the
		// "contact_name" and "contact_number" extras; if no form fragment is present any more, the
		// pick is dropped.
		if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
			String name = data.getStringExtra("contact_name");
			String number = data.getStringExtra("contact_number");
			MatAddRelativeFragment fragment = (MatAddRelativeFragment) getFragmentManager()
					.findFragmentByTag(ADD_RELATIVE_FRAGMENT);
			if (fragment != null) {
				fragment.populateData(name, number);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickBtnContacts(View v) {
		startContactsActivityWrapper();
	}

	/**
	 * Three paths: already granted opens contacts at once; refused before shows an OK/Cancel
	 * explanation whose OK asks again; otherwise the permission is asked for directly. The answer
	 * comes back in onRequestPermissionsResult.
	 */
	private void startContactsActivityWrapper() {
		int hasReadContactsPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS);
		if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "READ_CONTACTS permission is NOT granted");

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

				Utils.showMessageOKCancel( this, "You need to allow access to Contacts!",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(MatManageRelativesActivity.this,
										new String[] {Manifest.permission.READ_CONTACTS},
										REQUEST_CODE_ASK_PERMISSIONS);
							}
						});
			} else {
				Log.e(TAG, "Requesting READ_CONTACTS permission...");
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS},
						REQUEST_CODE_ASK_PERMISSIONS);
			}
		} else {
			startContactsActivity();
		}
	}

	private void startContactsActivity() {
		// Asks ContactsListActivity for a single contact; its result returns under
		// REQUEST_CONTACT.
		Intent i = new Intent(this, ContactsListActivity.class);
		i.putExtra("select_single_contact", true);
		i.putExtra("return_to_android", true);
		startActivityForResult(i, REQUEST_CONTACT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			// Only one permission is asked for, so grantResults[0] is its answer; an empty array
			// counts as denied and shows the toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// read contacts permission has been granted. Open Contacts.
				startContactsActivity();
			} else {
				Toast.makeText(this, "READ_CONTACTS permission denied!", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onClickBtnSave(View v) {
		// Save is passed to the form found by tag; if no form is showing, nothing happens.
		MatAddRelativeFragment fragment = (MatAddRelativeFragment) getFragmentManager().findFragmentByTag(
				ADD_RELATIVE_FRAGMENT);
		if (fragment != null) {
			fragment.submitForm();
		}
	}

	public void onClickAddRelative(View v) {
		FragmentManager fm = getFragmentManager();
		// An empty form: no relative and not editing. It goes on top of the list with a back-stack
		// entry so Back returns to the list.
		MatAddRelativeFragment fragment = MatAddRelativeFragment.createInstance(null, false);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, ADD_RELATIVE_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onClickBtnNext(View v) {
		// Moves on to MatManagePicsActivity with the same matid and show_next forced true, then
		// finishes, so Back from that screen does not return here.
		Intent i = new Intent(this, MatManagePicsActivity.class);
		i.putExtra("matid", this.getMatId());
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

	public void onRelativeAdded(JMatRelative relative) {
		// Reloads the list fragment's data from the server.
		MatManageRelativesFragment fragment = (MatManageRelativesFragment) getFragmentManager()
				.findFragmentByTag(RELATIVES_LIST_FRAGMENT);
		fragment.fetchMatRelatives();
	}

	public void onClickRelative(JMatRelative relative) {
		FragmentManager fm = getFragmentManager();
		// Pushes the detail view above the list under its own tag, with a back-stack entry.
		MatRelativeDetailFragment fragment = MatRelativeDetailFragment.createInstance(relative);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, RELATIVE_DETAIL_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onClickEditRelative(JMatRelative relative) {
		FragmentManager fm = getFragmentManager();
		// Same form tag as adding, but with the relative and true for editing.
		MatAddRelativeFragment fragment = MatAddRelativeFragment.createInstance(relative, true);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, ADD_RELATIVE_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onRelativeDeleted(JMatRelative relative) {
		// onBackPressed first pops the top back-stack entry; the list then reloads from the server
		// so it reflects the deletion.
		onBackPressed();
		MatManageRelativesFragment fragment = (MatManageRelativesFragment) getFragmentManager()
				.findFragmentByTag(RELATIVES_LIST_FRAGMENT);
		fragment.fetchMatRelatives();
	}
}
