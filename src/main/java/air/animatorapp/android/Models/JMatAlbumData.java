/*
 * Turns a JSON text with an "albumimages" array into a list of album images, each a numeric key
 * and an image path. The nested JMatAlbumImage parses a single JSON object and is Parcelable, so
 * one image can be handed between Android components; the outer class only collects them.
 */
package air.animatorapp.android.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatAlbumData {
    public List<JMatAlbumImage> albumimages;

    /**
     * Static nested, so it can be created and parcelled without an outer JMatAlbumData instance.
     */
    public static class JMatAlbumImage implements Parcelable {
        public int autonum;
        public String imagepath;


        public JMatAlbumImage(int autonum, String imagepath) {
            this.autonum = autonum;
            this.imagepath = imagepath;
        }

        /**
         * Returns null when "autonum" or "imagepath" is missing or has the wrong type; the failure
         * is printed and logged rather than thrown.
         */
        public static JMatAlbumImage parseJsonObject(final JSONObject obj) {
            JMatAlbumImage photo = null;
            try {
                final int autonum = obj.getInt("autonum");
                final String imagepath = obj.getString("imagepath");
                photo = new JMatAlbumImage(autonum, imagepath);
            }catch (JSONException je) {
                je.printStackTrace();
                Log.e("JMatAlbumImage", "JSONException occurred while parsing JSONObject in JMatAlbumImage: " + je.getMessage());
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("JMatAlbumImage", "Exception occurred while parsing JSONObject in JMatAlbumImage: " + e.getMessage());
            }

            return photo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(autonum);
            dest.writeString(imagepath);
        }

        public void readFromParcel(Parcel source) {
            autonum = source.readInt();
            imagepath = source.readString();
        }

        /**
         * Creator here is Parcelable.Creator, reached through the implemented interface; it
         * rebuilds instances through the private Parcel constructor.
         */
        public static final Creator<JMatAlbumImage> CREATOR
                = new Creator<JMatAlbumImage>() {
            public JMatAlbumImage[] newArray(int size) {
                return new JMatAlbumImage[size];
            }

            public JMatAlbumImage createFromParcel(Parcel source) {
                return new JMatAlbumImage(source);
            }
        };

        private JMatAlbumImage(Parcel in) {
            readFromParcel(in);
        }
    }

    public JMatAlbumData() {
        albumimages = new ArrayList<>();
    }

    /**
     * Always returns an object. Images that fail on their own are skipped, while invalid root
     * JSON, a missing array or a non-object element ends the loop and keeps only what was added so
     * far.
     */
    public static JMatAlbumData parseJson(String jString) {
        JMatAlbumData album = new JMatAlbumData();
        try {
            JSONObject root = new JSONObject(jString);
            JSONArray ar = root.getJSONArray("albumimages");
            for (int i = 0; i < ar.length(); i++) {
                final JSONObject obj  = ar.getJSONObject(i);
                JMatAlbumImage photo = JMatAlbumImage.parseJsonObject(obj);
                if (photo!=null)
                {
                    album.albumimages.add(photo);
                }
            }
        }catch (JSONException je) {
            je.printStackTrace();
            Log.e("JMatAlbumData", "JSONException occurred while parsing json response in JMatAlbumData: " + je.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("JMatAlbumData", "Exception occurred while parsing json response in JMatAlbumData: " + e.getMessage());
        }

        return album;
    }
}
