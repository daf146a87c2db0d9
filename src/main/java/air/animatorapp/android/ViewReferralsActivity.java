/*
 * Hosts the referrals layout and handles the refer-now click. That handler is a public method with
 * the View-argument signature used by layout onClick attributes, and it only shows a short error
 * toast.
 */
package air.animatorapp.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

public class ViewReferralsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_referrals);
	}

	public void onClickReferNow(View v) {
		Toast.makeText(
				getApplicationContext(),
				"Internal error (ER1022)\n\nKindly contact technical support.",
				Toast.LENGTH_SHORT
				).show();
	}

}
