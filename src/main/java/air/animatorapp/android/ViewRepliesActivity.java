/*
 * Hosts a replies list and a post-reply form in the same container, swapping between them and
 * recording in mRepliesListShown which one is showing. The question id comes from the launching
 * intent on first creation and from saved state after that, and fragments read it through
 * getQuestionId. Pressing back on the form puts a new replies list in its place, while pressing
 * back on the list leaves the screen.
 */
package air.animatorapp.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

public class ViewRepliesActivity extends FragmentActivity {

	String mQuestionId;
	boolean mRepliesListShown = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_replies);
		
		// On recreation the id is restored from the bundle instead of the intent. It is only saved
		// when non-empty, so an empty id comes back as null.
		if (savedInstanceState == null) {
			mQuestionId = getIntent().getStringExtra("question_id");
		} else {
			mQuestionId = savedInstanceState.getString("question_id");
		}

		// The flag is reset on every creation because it is not saved in the bundle.
		mRepliesListShown = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!TextUtils.isEmpty(mQuestionId)) {
			outState.putString("question_id", mQuestionId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// While the list is showing, back finishes the screen with RESULT_CANCELED. Otherwise a
		// new replies fragment replaces the form and the activity stays open.
		if (mRepliesListShown) {
			super.onBackPressed();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else {
			FragmentManager fm = getFragmentManager();

			ListFragment repliesFragment = new ViewRepliesFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.replies_list, repliesFragment, "REPLIES_LIST");
			ft.commit();
			
			mRepliesListShown = true;
		}
	}

	/**
	 * The transaction is not added to the back stack, so back navigation from the form relies on
	 * onBackPressed and the flag.
	 */
	public void onClickPostReply(View v) {
		
		FragmentManager fm = getFragmentManager();

		Fragment postReplyFragment = new PostReplyFragment();
		FragmentTransaction ft = fm.beginTransaction();
        // Replace whatever is in the replies_list view with this fragment
		ft.replace(R.id.replies_list, postReplyFragment, "POST_REPLY");
        ft.commit();
		
		mRepliesListShown = false;
	}
	
	public String getQuestionId() {
		return mQuestionId;
	}
	
}
