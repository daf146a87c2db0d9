package air.animatorapp.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * All instances share one static dialog, so at most one is tracked and shown at a time.
 */
public class Progressor implements Runnable {

	String mTitle;
	String mMessage;
	Context mContext;
	private static ProgressDialog mProgressDialog;
	// The show() whose runnable is still to run; dismiss() clears it, so a dismiss() that comes first wins.
	private static volatile Progressor mPending;
	
	/**
	 * The context must be an Activity; the cast throws for any other Context.
	 */
	public static void show(Context context, String title, String msg){
		
		// show the dialog on the UI thread
		Activity a = (Activity) context;
		Progressor p = new Progressor(context, title, msg);
		mPending = p;
		a.runOnUiThread(p);

	}

	public static void dismiss(){
		mPending = null;
		if(mProgressDialog != null && mProgressDialog.isShowing()) 
			mProgressDialog.dismiss();
	}
	
	public Progressor(Context context, String title, String message){
		mContext = context;
		mTitle = title;
		mMessage = message;
	}
	
	@Override
	public void run() {
		if (mPending != this)
			return;
		// Dismisses the old dialog before the static reference is replaced, so a later dismiss()
		// reaches the newest one.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		// Indeterminate and not cancelable, so the user cannot close it; only dismiss() or a later
		// show() removes it.
		mProgressDialog = ProgressDialog.show(mContext , mTitle, mMessage, true, false);
	}

}
