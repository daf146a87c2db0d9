/*
 * Shows the list of matches whose JSON arrives as the "matches" Intent extra, handing that string
 * unparsed to a MatMatchesFragment placed in matches_container under the tag "matches_list".
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class MatMatchesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed on as-is to MatMatchesFragment.createInstance; null if the extra is missing.
		String json = getIntent().getStringExtra("matches");

		setContentView(R.layout.activity_mat_matches);
		// After a recreation the fragment manager restores the list; adding it again would stack a second one.
		if (savedInstanceState == null) addFragment(json);
	}

	final void addFragment(String json) {
		MatMatchesFragment fragment = MatMatchesFragment.createInstance(json);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.matches_container, fragment, "matches_list");
		transaction.commit();
	}
}
