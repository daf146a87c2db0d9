/*
 * Holds back its main content until the stored member is both registered and OTP-verified. The
 * check runs on every resume. Until it passes, the signup screen opens for a result. A cancelled
 * or failed signup closes this activity, while success lets the next resume show the content.
 */
package air.animatorapp.android;

import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class MainExActivity extends Activity {

    private static final String TAG = "MainExActivity";
    private static final int REQUEST_NEW = 11;

    public ExtensionContext _context;

    /**
     * Refreshed from Utils in each onResume, not only at creation.
     */
    String mMemberId;
    String mGlobalId;
    boolean mOTPVerified;

    ViewGroup view;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("MainExActivity.onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainex);

        view = (ViewGroup) findViewById(R.id.content);
        // Kept hidden from the start, so the content never shows before onResume has checked the
        // member.
        view.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        log("onResume ()");

        super.onResume();

        mMemberId = Utils.getMemberId(this);
        mGlobalId = Utils.getGlobalId(this);
        mOTPVerified = Utils.getOTPVerified(this);

        // if not registered or logged in, show add-individual screen.
        if (mMemberId == null || mMemberId.isEmpty() || !mOTPVerified) {
            Intent i = new Intent(this, AddIndividualActivity.class);

            // With no member id, the full signup is requested. With an id that is not yet
            // verified, only the OTP step is requested, and the stored user and global ids are
            // passed along.
            if (mMemberId == null || mMemberId.isEmpty()) {
                i.putExtra("otp_only", false);
            } else if (!mOTPVerified) {
                i.putExtra("otp_only", true);
                i.putExtra("user_id", mMemberId);
                i.putExtra("global_id", mGlobalId);
            }

            // Launched for a result under REQUEST_NEW (11), which onActivityResult checks.
            startActivityForResult(i, REQUEST_NEW);
        } else {
            showMainView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        log("onActivityResult()");

        if (requestCode == REQUEST_NEW) {
            // A signed-up and verified member stays: onResume, which follows, shows the content. Any
            // other result finishes this activity.
            switch (resultCode) {
                case RESULT_OK:
                    break;
                default:
                    log("finishing MainExActivity...");
                    finish();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void showMainView() {
        view.setVisibility(View.VISIBLE);
    }

    public void onClickSuggestMembers(View v) {
        startActivity(new Intent(this, ContactsListActivity.class));
    }
}
