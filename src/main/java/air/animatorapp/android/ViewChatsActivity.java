/*
 * Routes the chat list screen's two actions. Searching members opens MainActivity with the
 * "view_members" function extra. Picking a chat head opens ViewChatDetailsActivity with the chat
 * head as its "chat_head" extra, which that activity reads back in onCreate.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JChatHead;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ViewChatsActivity extends FragmentActivity {
	boolean backAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_chats);
		
		backAllowed = true;
	}

	@Override
	public void onBackPressed() {
		if (backAllowed) {
			super.onBackPressed();
	        setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	public void onClickSearchMembers(View v) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("function", "view_members");
		startActivity(i);
	}
	
	public void onClickChatHead(JChatHead chatHead) {
		Intent i = new Intent(this, ViewChatDetailsActivity.class);
		i.putExtra("chat_head", chatHead);
		startActivity(i);
	}
}
