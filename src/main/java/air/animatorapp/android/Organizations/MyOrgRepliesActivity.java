/*
 * Hosts the replies screen for one message and keeps that message and its organisation across
 * recreation: on first creation they come from the launching intent's extras, after recreation
 * from the state saved in onSaveInstanceState, and the getters return their ids as strings.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JOrgMessage;
import air.animatorapp.android.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MyOrgRepliesActivity extends FragmentActivity {

	JOrgMessage mMessage;
	JOrgItem mOrgItem;
	MyOrgRepliesFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorg_replies);

		if (savedInstanceState == null) {
			Intent i =  getIntent();
			if (i.hasExtra("message_item")) {
				mMessage = i.getParcelableExtra("message_item");
			}
			if (i.hasExtra("org_item")) {
				mOrgItem = i.getParcelableExtra("org_item");
			}
		} else {
			mMessage = savedInstanceState.getParcelable("message_item");
			mOrgItem = savedInstanceState.getParcelable("org_item");
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("message_item", mMessage);
		outState.putParcelable("org_item", mOrgItem);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Requires mMessage to be set, which holds only when the launching intent carried message_item
	 * or the saved state holds it.
	 */
	public String getMessageId() {
		return String.valueOf(mMessage.message_id);
	}

	public String getOrganisationId() {
		return String.valueOf(mOrgItem.organisation_id);
	}

}
