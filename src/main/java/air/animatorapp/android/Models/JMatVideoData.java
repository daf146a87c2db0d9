/*
 * Extracts at most one video from a JSON response's "videos" array using
 * JMatProfileData.JMatVideo.parseJsonObject.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatVideoData {

    public JMatProfileData.JMatVideo videos;

    public JMatVideoData() {
        videos = null;
    }

    /**
     * Reads only the first array element and ignores any others. videos stays null when the array
     * is empty, when that element fails to parse, or when the JSON or the "videos" array is
     * invalid; in that last case the error is also logged.
     */
    public static JMatVideoData parseJson(String json) {

        JMatVideoData data = new JMatVideoData();

        try {

            JSONArray videos_ar = new JSONObject(json).getJSONArray("videos");
            if (videos_ar.length() > 0) {

                JSONObject video_obj = videos_ar.getJSONObject(0);
                data.videos = JMatProfileData.JMatVideo.parseJsonObject(video_obj);
            }

        } catch (JSONException je) {

            je.printStackTrace();

            Log.e("JMatVideoData",
                    "JSONException occurred while parsing json response in JMatVideoData: " +
                            je.getMessage());

        } catch (Exception e) {

            e.printStackTrace();

            Log.e("JMatVideoData",
                    "Exception occurred while parsing json response in JMatVideoData: " +
                            e.getMessage());
        }

        return data;
    }
}
