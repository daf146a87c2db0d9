/*
 * Pages through the album images of one matrimony profile, one MatPicFragment per image in a
 * ViewPager. The image list comes from a Volley POST. If it is empty, the upload screen opens for
 * a result, and that result decides whether the next onResume fetches again. The menu's delete
 * sends the current image's autonum and removes it locally only after the server answers. picCount
 * is the pager's page count and feeds the "n of m" label. photoDeleted makes the adapter drop all
 * pages so they are rebuilt after a deletion, and the next page selection clears it.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatAlbumData;
import air.animatorapp.android.PageTransformers.ZoomOutPageTransformer;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatManagePicsActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener {

    private static final String TAG = "MatManagePicsActivity";

    /**
     * Request code for the upload screen, matched in onActivityResult.
     */
    private static final int AC_REQUEST_UPLOAD_PICS = 102;

    ViewPager mPager;
    PicsAdapter mAdapter;

    /**
     * What the adapter reports as its count. It is set when a reply is parsed and again after each
     * deletion.
     */
    private int picCount = 0;

    /**
     * Set after a deletion so getItemPosition returns POSITION_NONE and pages are rebuilt. Cleared
     * in onPageSelected.
     */
    private boolean photoDeleted = false;

    TextView tvPageCount;

    private static final String URL_get_photos = "https://server.example/heads/get_matrimony_images.php";
    private static final String URL_delete_photo = "https://server.example/heads/delete_matrimony_image.php";

    /**
     * The fetch and delete requests use separate tags; onStop cancels both.
     */
    private static final String request_tag = "tag_get_photos";
    private static final String request_tag_delete_photo = "tag_delete_photo";

    private String matid;
    boolean showNext = false;

    /**
     * uploadPicsCanceled and refreshData decide whether onResume fetches. They start as false and
     * true, so the first resume always loads. After a cancelled upload the next resume skips the
     * fetch, which would again find no images and reopen the upload screen.
     */
    boolean uploadPicsCanceled = false;
    boolean refreshData = true;

    /**
     * Mirrors whether any page exists. onCreateOptionsMenu enables the delete item from it.
     */
    boolean showDeleteButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_manage_pics);

        // Extras are used on first creation and saved state on recreation, so matid and showNext
        // are set before the Next button is configured.
        if(savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
        } else {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
        }

        Button btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setVisibility(showNext ? View.VISIBLE : View.GONE);

        tvPageCount = (TextView) findViewById(R.id.textPageCount);

        mPager = (ViewPager) findViewById(R.id.viewPagerManagePics);
        mPager.setOnPageChangeListener(this);

        mAdapter = new PicsAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());

        uploadPicsCanceled = false;
        refreshData = true;
    }

    @Override
    public void onBackPressed() {
        // Back steps the pager one page left and leaves the activity only from the first page. For
        // example, on page 3 it goes to page 2.
        if(mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while matid is empty.
        if(!TextUtils.isEmpty(matid)) {
            outState.putString("matid", matid);
            outState.putBoolean("show_next", showNext);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Fills matid only when onCreate left it empty.
        if(TextUtils.isEmpty(matid)) {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the fetch when the upload screen was last cancelled.
        if(refreshData) {
            if(!uploadPicsCanceled) fetchPhotos();
        }

        updateActionBar();
    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        VanshApp.getInstance().cancelPendingRequests(request_tag_delete_photo);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_pics_menu, menu);
        // updateActionBar invalidates the menu, so this runs again and picks up the current
        // showDeleteButton.
        menu.findItem(R.id.menu_delete_photo).setEnabled(showDeleteButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        int id = item.getItemId();
        if (id == R.id.menu_delete_photo) {
            deletePhoto();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK re-enables the fetch on resume, while RESULT_CANCELED suppresses it. Other
        // result codes leave both flags as they were.
        if(requestCode == AC_REQUEST_UPLOAD_PICS) {
            if (resultCode == RESULT_OK) {
                uploadPicsCanceled = false;
                refreshData = true;
            } else if (resultCode == RESULT_CANCELED) {
                uploadPicsCanceled = true;
                refreshData = false;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Chooses between the page counter and the empty text by the adapter's count, records whether
     * delete is allowed, then rebuilds the menu to apply it.
     */
    final void updateActionBar() {
        ViewGroup pagecount = (ViewGroup) findViewById(R.id.layoutPageCount);
        View emptyView = findViewById(R.id.textEmpty);

        if(mAdapter.getCount() > 0) {
            showDeleteButton = true;
            pagecount.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            showDeleteButton = false;
            pagecount.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        invalidateOptionsMenu();
    }

    /**
     * Continues to the video screen with the same matid and show_next true, finishing this screen.
     */
    public void onClickBtnNext(View v) {
        Intent i = new Intent(MatManagePicsActivity.this, MatVideoActivity.class);
        i.putExtra("matid", getMatId());
        i.putExtra("show_next", true);
        startActivity(i);
        finish();
    }

    /**
     * Deletes the image shown at the pager's current index by sending its autonum.
     */
    final void deletePhoto() {
        JMatAlbumData.JMatAlbumImage currentImage = mAdapter.data.albumimages.get(mPager.getCurrentItem());
        sendDeletePhotoRequest(currentImage.autonum);
    }

    /**
     * Started for a result, so its outcome comes back through onActivityResult with
     * AC_REQUEST_UPLOAD_PICS.
     */
    final void startPhotosActivity() {
        Intent i = new Intent(MatManagePicsActivity.this, MatPhotosActivity.class);
        i.putExtra("matid", matid);
        startActivityForResult(i, AC_REQUEST_UPLOAD_PICS);
    }

    public void onClickUploadMorePhotos(View v) {
        startPhotosActivity();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(): position=" + position);
        updatePageCount(position);
        // Cleared so that later data changes keep the existing pages instead of rebuilding them.
        photoDeleted = false;
    }

    final void updatePageCount(int position) {
        // The label is 1-based. For example, position 0 with picCount 5 shows "1 of 5 photos".
        String msg = String.format(Locale.getDefault(), "%d of %d photos", position+1, picCount);
        tvPageCount.setText(msg);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * With images, this calls onPageSelected(0) directly to fill the label for the first page.
     * With none, it opens the upload screen.
     */
    final void onDataReceived(String response) {
        mAdapter.parseJson(response);
        mAdapter.notifyDataSetChanged();
        if(mAdapter.getCount() > 0) {
            onPageSelected(0);
        } else {
            Log.d(TAG, "NO IMAGES UPLOADED! starting PhotosActivity...");
            startPhotosActivity();
        }
        updateActionBar();
    }

    /**
     * When offline it only shows a toast. Otherwise it queues a POST with matid and
     * get=albumimages, and both listeners dismiss the busy dialog.
     */
    final void fetchPhotos() {
        if(!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_photos,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onDataReceived(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                    // On error the action bar is refreshed too, so the empty text and delete state
                    // match whatever the adapter still holds.
                    updateActionBar();
                }
            }) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("matid", matid);
                    params.put("get", "albumimages");
                    Utils.dumpParams(URL_get_photos, params);
                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(req, request_tag);
        }
    }

    /**
     * The list is shrunk, picCount updated and photoDeleted set before notifyDataSetChanged, so
     * the pager sees the new count and rebuilds every page. For example, deleting index 3 of 4
     * leaves picCount 3. The pager clamps its current item to index 2, and the label reads "3 of 3
     * photos".
     */
    final void onCurrentPhotoDeleted() {
        int curIndex = mPager.getCurrentItem();

        mAdapter.deleteItem(curIndex);

        picCount = mAdapter.data.albumimages.size();

        photoDeleted = true;

        mAdapter.notifyDataSetChanged();

        updatePageCount(mPager.getCurrentItem());
        updateActionBar();
    }

    /**
     * autonum is final so the anonymous getParams can read it when the request body is built.
     */
    final void sendDeletePhotoRequest(final int autonum) {
        if(!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_delete_photo,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            // The image is removed locally only after the server reply succeeds.
                            // On error the pager is left unchanged.
                            showToast("Photo deleted!");
                            onCurrentPhotoDeleted();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("autonum", String.valueOf(autonum));
                    params.put("delete", "yes");
                    Utils.dumpParams(URL_delete_photo, params);
                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(req, request_tag_delete_photo, false);
        }
    }

    public String getMatId() {
        return matid;
    }

    private class PicsAdapter extends FragmentStatePagerAdapter {

        /**
         * Null until the first parsed reply. getItem and deleteItem read it directly.
         */
        JMatAlbumData data;

        public PicsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each page requested. The state adapter may destroy and
            // recreate pages that are off screen.
            return MatPicFragment.createInstance(data.albumimages.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // After a deletion the pages must be rebuilt, otherwise the pager keeps stale fragments
            if(photoDeleted) return POSITION_NONE;
            return POSITION_UNCHANGED;
        }

        /**
         * Reports picCount rather than the list size, so the count changes only where picCount is
         * assigned.
         */
        @Override
        public int getCount() {
            return picCount;
        }

        public void deleteItem(int position) {
            data.albumimages.remove(position);
        }

        /**
         * Sets the data and picCount together so the adapter's count matches the new list.
         */
        public void parseJson(String json) {
            data = JMatAlbumData.parseJson(json);
            picCount = data.albumimages.size();
        }
    }

}
