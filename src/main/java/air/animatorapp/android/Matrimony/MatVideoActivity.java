/*
 * Shows the matrimony video stored for one matid and replaces it with a video picked from the
 * gallery. onResume fetches the current video with a Volley POST while refreshData is set;
 * onVideoReceived keeps the parsed video and showVideo plays it or says there is none. A pick
 * clears refreshData and starts UploadAsyncTask, which runs uploadVideo on a worker thread. A
 * "success" answer sets refreshData again and fetches anew, so the new video is shown. Fetches
 * carry request_tag, so onStop can drop one still pending.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.Models.JMatVideoData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The profile's video for matid: shows the current one and uploads a video picked from the
 * gallery in its place. With show_next it is the last step of the signup wizard, and Done
 * finishes it.
 */
public class MatVideoActivity extends Activity {

    private static final String TAG = "MatVideoActivity";

    private static final String URL_get_video = "https://server.example/heads/get_matrimony_videos.php";
    private static final String URL_upload_video = "https://server.example/heads/upload_matrimony_video.php";

    /**
     * Shared by every fetch so onStop can drop them all at once; the upload goes through
     * HttpURLConnection, not Volley, and carries no tag.
     */
    private static final String request_tag = "tag_get_video";

    /**
     * Request code that onActivityResult checks to tell the gallery pick apart from other results.
     */
    private final int SELECT_VIDEO = 4;

    private String matid;
    /**
     * showNext shows the Done button. refreshData tells onResume whether to fetch. It is cleared
     * once a fetch answers and when an upload starts; onActivityResult runs before onResume, so
     * returning from the picker does not fetch over the running upload.
     */
    boolean showNext = false;
    boolean refreshData = true;

    /**
     * The video last parsed from the server, or null before the first answer; showVideo treats
     * null or an empty videopath as no video.
     */
    JMatProfileData.JMatVideo video = null;

    VideoView videoView;
    TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_video);

        // A fresh start reads matid and show_next from the launching intent; a re-created screen
        // reads them back from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
        } else {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
        }

        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setVisibility(showNext ? View.VISIBLE : View.GONE);

        tvStatus = (TextView) findViewById(R.id.textVideoStatus);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVisibility(View.GONE);

        // Set on every creation, so the first onResume fetches, after a re-creation too.
        refreshData = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when matid is known; otherwise the re-created screen finds no key, so matid
        // is null and show_next false.
        if (!TextUtils.isEmpty(matid)) {
            outState.putString("matid", matid);
            outState.putBoolean("show_next", showNext);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshData) {
            fetchVideo();
        }
    }

    @Override
    protected void onStop() {
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        super.onStop();
    }

    public void onClickChooseVideo(View v) {
        // Asks for a video from the external media store; the chooser lets the user pick the app,
        // and the answer comes back to onActivityResult under SELECT_VIDEO.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Select Video"), SELECT_VIDEO);
    }

    public void onClickBtnDone(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a content Uri starts an upload; a cancelled pick
        // keeps the screen as it is, and refreshData stays cleared, so nothing is fetched again.
        if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The upload replaces the video; the list is fetched again when it is done.
            refreshData = false;
            new UploadAsyncTask().execute(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * Shows the current video, or says there is none yet.
     */
    final void showVideo() {
        // An empty videopath counts as no video; otherwise the path is passed through rewriteUrl
        // and parsed into the Uri the VideoView plays.
        if (video != null && !TextUtils.isEmpty(video.videopath)) {
            tvStatus.setText("Current video");
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(VanshApp.getInstance().rewriteUrl(video.videopath)));
        } else {
            tvStatus.setText("No video uploaded yet.");
            videoView.setVisibility(View.GONE);
        }
    }

    final void onVideoReceived(String response) {
        // Clearing refreshData makes later resumes reuse this video rather than fetch again.
        video = JMatVideoData.parseJson(response).videos;
        refreshData = false;
        showVideo();
    }

    final void fetchVideo() {
        // Without a connection only a toast shows and refreshData keeps its value, so after an
        // upload, or before the first answer, the next onResume tries again.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            // Both the success and the error listener dismiss this dialog.
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_video,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Log.d(TAG, "SUCCESS RESPONSE: " + response);
                            onVideoReceived(response);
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
                    params.put("matid", matid);
                    params.put("get", "videos");
                    Utils.dumpParams(URL_get_video, params);
                    return params;
                }
            };
            VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
        }
    }

    final void onVideoUploaded(String result) {
        // Only the exact text "success" counts; any other answer, including the "" that
        // uploadVideo returns on an error, shows the error toast and keeps the old video on
        // screen.
        if (TextUtils.equals(result, "success")) {
            showToast("Video uploaded!");
            // Set before fetching, so if the fetch cannot start for lack of a connection the next
            // onResume retries it.
            refreshData = true;
            fetchVideo();
        } else {
            showToast("Error uploading video!\nPlease try again.");
        }
    }

    /**
     * Uploads the picked video on a worker thread, with the busy dialog shown meanwhile.
     */
    private class UploadAsyncTask extends AsyncTask<Uri, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is up for
            // the whole upload.
            showBusy(true);
        }

        @Override
        protected String doInBackground(Uri... params) {
            String result = uploadVideo(params[0]);
            Log.d(TAG, "uploadVideo():result: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, where the toast and the follow-up Volley fetch
            // have to start.
            showBusy(false);
            onVideoUploaded(result);
        }
    }

    /**
     * Sends matid and the video (Base64 text, as MatPhotosActivity sends photos) as one multipart
     * POST and returns the server's text, or "" on any error.
     */
    final String uploadVideo(Uri videoUri) {

        // Each part starts after a line of two hyphens and the boundary, and every header line and
        // value ends in CRLF, the layout that the multipart Content-Type below names.
        String responseString = "", lineEnd = "\r\n", twoHyphens = "--";
        String boundary = "*****";
        try {

            URL url = new URL(VanshApp.getInstance().rewriteUrl(URL_upload_video));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked mode sends the body in 1024-byte chunks as it is written, so its total
            // length need not be known before sending begins.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Asking for the output stream opens the connection, so every request property must be
            // set before this line.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // Opening boundary
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            Log.d(TAG, "matid=" + matid);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"matid\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + matid.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(matid + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Read the whole video from its Uri
            InputStream is = getContentResolver().openInputStream(videoUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the video into memory up to 8192 bytes at a time until read returns -1; n is
            // the count actually read, so a short last read writes only its own bytes.
            while ((n = is.read(buffer)) != -1) {
                stream.write(buffer, 0, n);
            }
            is.close();

            // Base64 makes the text about 4/3 of the video's size, and DEFAULT adds a line break
            // every 76 characters: a 3,000,000-byte video becomes 4,000,000 characters plus about
            // 52,632 breaks.
            String base64_video_string = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            outputStream.writeBytes("Content-Disposition: form-data; name=\"video\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + base64_video_string.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(base64_video_string + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Closing ends the request body; then the answer is read.
            outputStream.close();

            // The status code is only logged; for an error status getInputStream throws, and the
            // catch below turns that into "".
            int serverResponseCode = connection.getResponseCode();
            Log.d(TAG, "Server Response Code " + serverResponseCode);

            InputStream jis = connection.getInputStream();
            // Stop reading after 30 seconds
            long start_time = Calendar.getInstance().getTimeInMillis();
            StringBuffer b = new StringBuffer();
            int ch;
            // Each byte read is cast to a char, so the answer is taken as single-byte text;
            // reading stops at the end of the stream or once more than 30000 ms have passed since
            // start_time.
            while (((ch = jis.read()) != -1) && (Calendar.getInstance().getTimeInMillis() - start_time <= 30000)) {
                b.append((char) ch);
            }
            responseString = b.toString();
            Log.d(TAG, "responseString: " + responseString);
        }
        catch (Exception e) {
            // Any failure, from opening the Uri to reading the answer, yields "", which
            // onVideoUploaded reports as an upload error.
            responseString = "";
            e.printStackTrace();
        }

        return responseString;
    }
}
