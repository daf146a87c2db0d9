/*
 * Queries the contacts provider for phone-number rows sorted by display name and binds each row's
 * name and number to the two text lines of a stock list item. A tap reads the same two columns
 * back from the cursor row at that position and returns them to the caller.
 */
package air.animatorapp.android;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The device's contacts with a phone number. Picking one returns RESULT_OK with
 * contact_name and contact_number, and finishes.
 */
public class ContactsListActivity extends ListActivity {

	/**
	 * _ID is in the projection because SimpleCursorAdapter requires a column named _id.
	 */
	private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each row is one phone number, not one contact, so a contact with two numbers appears
		// twice.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null, Phone.DISPLAY_NAME + " ASC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItem returns the adapter's cursor moved to this position, so the column lookups below
		// read the tapped row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent result = new Intent();
		result.putExtra("contact_name", cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
		result.putExtra("contact_number", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
		setResult(RESULT_OK, result);
		finish();
	}
}
