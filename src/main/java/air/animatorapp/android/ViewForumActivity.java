/*
 * Shows the forum's question list and swaps it for a post-question form in the same
 * R.id.questions_list container. backAllowed tracks which fragment is showing. It is true for the
 * list, where back finishes the activity, and false after onClickPostQuestion, where back puts
 * back a new ViewForumFragment instead. These replacements are not added to the back stack, so
 * back handling rests on the flag alone.
 */
package air.animatorapp.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ViewForumActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
	boolean backAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_forum);
		
		backAllowed = true;
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onBackPressed() {
		if (backAllowed) {
			super.onBackPressed();
	        setResult(RESULT_CANCELED);
			finish();
		} else {
			// go back to the list of questions
			FragmentManager mgr = getFragmentManager();
			// A fresh list fragment is created rather than restored, so the questions list is
			// built again from scratch.
			ListFragment questionsFragment = new ViewForumFragment();
			FragmentTransaction ft = mgr.beginTransaction();
            ft.replace(R.id.questions_list, questionsFragment, "QUESTIONS_LIST");
            ft.commit();
			
            backAllowed = true;
		}
	}
	
	public void onClickPostQuestion(View v) {
		// Start the fragment to post a question
		final FragmentManager fm = getFragmentManager();
		Fragment postQuestionFragment = new PostQuestionFragment();
		FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.questions_list, postQuestionFragment, "POST_QUESTION");
        ft.commit();
        
        backAllowed = false;
	}

	@Override
	public void onBackStackChanged() {
	}
}
