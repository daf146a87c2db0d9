/*
 * Turns a JSON response holding a "profiles" array into a list of JMatProfile objects, each of
 * which may carry album images and one video, and lets profiles and videos move between Android
 * components as Parcelables. parseJson walks the array and hands each element to
 * JMatProfile.parseJsonObject. That method reads every field, builds the album image array through
 * JMatAlbumData.JMatAlbumImage and builds the video inline, and it returns null on any failure so
 * the caller can skip that profile. For each Parcelable, writeToParcel and readFromParcel must
 * list the fields in the same order and with the same types, because a Parcel carries values by
 * position, not by name.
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

public class JMatProfileData {

    /**
     * Pairs a numeric video id with its path; it is built either from a JSON object by
     * parseJsonObject or from a Parcel through CREATOR.
     */
    static public class JMatVideo implements Parcelable {

        public int vidid;
        public String videopath;

        public JMatVideo(int videoId, String videoPath) {
            this.vidid = videoId;
            this.videopath = videoPath;
        }

        /**
         * Reads the required keys "vidid" and "videopath". If either key is missing or vidid is
         * not a number, the JSONException is logged and null is returned. Any other exception,
         * such as the NullPointerException from a null obj, is logged the same way, so callers
         * must check for null.
         */
        public static JMatVideo parseJsonObject(JSONObject obj) {

            JMatVideo video = null;

            try {

                int vidid = obj.getInt("vidid");
                String videopath = obj.getString("videopath");

                video = new JMatVideo(vidid, videopath);

            } catch (JSONException je) {

                Log.e("JMatVideo", "JSONException while parsing JSONObject in JMatVideo: " + je.getMessage());

            } catch (Exception e) {

                Log.e("JMatVideo", "Exceptione while parsing JSONObject in JMatVideo: " + e.getMessage());
            }

            return video;
        }

        /**
         * Android finds this static field by its exact name CREATOR and uses it to rebuild
         * JMatVideo objects and arrays when unparcelling; createFromParcel delegates to the
         * private Parcel constructor.
         */
        public static final Parcelable.Creator<JMatVideo> CREATOR = new Parcelable.Creator<JMatVideo>() {

            @Override
            public JMatVideo[] newArray(int size) {
                return new JMatVideo[size];
            }

            @Override
            public JMatVideo createFromParcel(Parcel source) {
                return new JMatVideo(source);
            }
        };

        /**
         * Zero means the parcelled content holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the id, then the path. readFromParcel reads them back in exactly this order, so a
         * new field has to be added at the same position in both methods.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(this.vidid);
            dest.writeString(this.videopath);
        }

        public void readFromParcel(Parcel in) {

            this.vidid = in.readInt();
            this.videopath = in.readString();
        }

        private JMatVideo(Parcel source) {
            readFromParcel(source);
        }
    }

    /**
     * Holds one member profile with nearly every attribute kept as text, two flags as booleans, an
     * optional single video and an optional array of album images.
     */
    static public class JMatProfile implements Parcelable {

        public String matid;
        public String firstname;
        public String lastname;
        public String age;

        public String gender;
        public String dob;
        public String height;
        public String weight;

        public String raasi;
        public String zodiac_sign;
        public String time_of_birth;
        public String place_of_birth;

        public boolean kuja_dosham;
        public String star;
        public String gotram;
        public String religion;

        public String community;
        public String sub_caste;
        public String language;
        public String marital_status;

        public String profession_type;
        public String designation;
        public String companyname;
        public String annual_income;

        public String income_currency;
        public String education;

        public String body_type;
        public String complexion;

        public String country;
        public String state;
        public String city;
        public boolean settle_abroad;

        public String countrycode;
        public String phonenumber;
        public String profileimage;

        /**
         * Set only when the JSON "videos" value is an object; otherwise it is null, and it
         * round-trips through the Parcel as null.
         */
        public JMatVideo videos;
        /**
         * Null rather than empty when the JSON array is empty or none of its entries parse.
         */
        public JMatAlbumData.JMatAlbumImage[] albumimages;

        /**
         * Arguments are positional and mostly Strings, so two swapped arguments at a call site
         * still compile. The order here matches both the call in parseJsonObject and the Parcel
         * order used by writeToParcel.
         */
        public JMatProfile(String age, JMatAlbumData.JMatAlbumImage[] albumimages, String annual_income, String body_type,
                    String city,
                    String community, String companyname, String complexion, String country, String countrycode,
                    String designation,
                    String dob, String education, String firstname, String gender, String gotram, String height,
                    String income_currency,
                    boolean kuja_dosham, String language, String lastname, String marital_status, String matid,
                    String phonenumber,
                    String place_of_birth, String profession_type, String profileimage, String raasi, String religion,
                    boolean settle_abroad,
                    String star, String state, String sub_caste, String time_of_birth, JMatVideo videos,
                    String weight, String zodiac_sign) {

            this.age = age;
            this.albumimages = albumimages;
            this.annual_income = annual_income;
            this.body_type = body_type;

            this.city = city;
            this.community = community;
            this.companyname = companyname;
            this.complexion = complexion;

            this.country = country;
            this.countrycode = countrycode;
            this.designation = designation;
            this.dob = dob;

            this.education = education;
            this.firstname = firstname;
            this.gender = gender;
            this.gotram = gotram;

            this.height = height;
            this.income_currency = income_currency;
            this.kuja_dosham = kuja_dosham;
            this.language = language;

            this.lastname = lastname;
            this.marital_status = marital_status;
            this.matid = matid;
            this.phonenumber = phonenumber;

            this.place_of_birth = place_of_birth;
            this.profession_type = profession_type;
            this.profileimage = profileimage;
            this.raasi = raasi;

            this.religion = religion;
            this.settle_abroad = settle_abroad;
            this.star = star;
            this.state = state;

            this.sub_caste = sub_caste;
            this.time_of_birth = time_of_birth;
            this.videos = videos;
            this.weight = weight;
            this.zodiac_sign = zodiac_sign;
        }


        /**
         * Reads each key with the throwing getters, so one missing or mistyped key anywhere,
         * including inside the video object, aborts the whole profile: the exception is logged and
         * null is returned. An album entry for which JMatAlbumImage.parseJsonObject returns null
         * is only dropped, and the rest of the profile still parses.
         */
        public static JMatProfile parseJsonObject(JSONObject obj) {

            JMatProfile profile = null;

            try {

                String age = obj.getString("age");
                // The "albumimages" key must be present and hold an array, even an empty one, or
                // the profile is rejected.
                JSONArray imgar = obj.getJSONArray("albumimages");
                List<JMatAlbumData.JMatAlbumImage> aimages = new ArrayList<>();
                for (int i = 0; i < imgar.length(); i++) {
                    JSONObject imgobj = imgar.getJSONObject(i);
                    JMatAlbumData.JMatAlbumImage albumimage = JMatAlbumData.JMatAlbumImage.parseJsonObject(imgobj);
                    // Skips entries that failed to parse, so if one of three entries is malformed
                    // the profile ends up with two images.
                    if (albumimage != null) {
                        aimages.add(albumimage);
                    }
                }

                JMatAlbumData.JMatAlbumImage[] albumimages = null;

                if (aimages.size() > 0) {

                    // Sizes the array by the surviving list; for example, two parsed images give a
                    // two-slot array, which the loop below fills.
                    albumimages = JMatAlbumData.JMatAlbumImage.CREATOR.newArray(aimages.size());

                    for (int x = 0; x < aimages.size(); x++) {
                        // Stores a new JMatAlbumImage built from the parsed entry's autonum and
                        // imagepath, not the parsed object itself, so the array holds instances
                        // built only from those two values.
                        albumimages[x] = new JMatAlbumData.JMatAlbumImage(aimages.get(x).autonum,
                                aimages.get(x).imagepath);
                    }
                }

                String annual_income = obj.getString("annual_income");
                String body_type = obj.getString("body_type");
                String city = obj.getString("city");
                String community = obj.getString("community");
                String companyname = obj.getString("companyname");
                String complexion = obj.getString("complexion");
                String country = obj.getString("country");
                String countrycode = obj.getString("countrycode");
                String designation = obj.getString("designation");
                String dob = obj.getString("dob");
                String education = obj.getString("education");
                String firstname = obj.getString("firstname");
                String gender = obj.getString("gender");
                String gotram = obj.getString("gotram");
                String height = obj.getString("height");
                String income_currency = obj.getString("income_currency");
                // kuja_dosham and settle_abroad are read with getBoolean, so a value it cannot
                // coerce to a boolean rejects the profile.
                boolean kuja_dosham = obj.getBoolean("kuja_dosham");
                String language = obj.getString("language");
                String lastname = obj.getString("lastname");
                String marital_status = obj.getString("marital_status");
                String matid = obj.getString("matid");
                String phonenumber = obj.getString("phonenumber");
                String place_of_birth = obj.getString("place_of_birth");
                String profession_type = obj.getString("profession_type");
                String profileimage = obj.getString("profileimage");
                String raasi = obj.getString("raasi");
                String religion = obj.getString("religion");
                boolean settle_abroad = obj.getBoolean("settle_abroad");
                String star = obj.getString("star");
                String state = obj.getString("state");
                String sub_caste = obj.getString("sub_caste");
                String time_of_birth = obj.getString("time_of_birth");
                // The "videos" key must exist, because get throws when it is absent, but its value
                // may be anything. An object yields a JMatVideo, while an array, a JSON null or
                // any other value leaves videos null.
                JMatVideo videos = null;
                Object o = obj.get("videos");
                if (o instanceof JSONObject) {
                    JSONObject vidobj = obj.getJSONObject("videos");
                    // vidid and videopath are read here directly rather than through
                    // JMatVideo.parseJsonObject, so a broken video object throws and rejects the
                    // whole profile instead of just dropping the video.
                    int vidid = vidobj.getInt("vidid");
                    String videopath = vidobj.getString("videopath");
                    videos = new JMatVideo(vidid, videopath);
                }
                String weight = obj.getString("weight");
                String zodiac_sign = obj.getString("zodiac_sign");

                profile = new JMatProfile(age, albumimages, annual_income, body_type, city, community, companyname,
                        complexion,
                        country, countrycode, designation, dob, education, firstname, gender, gotram, height,
                        income_currency,
                        kuja_dosham, language, lastname, marital_status, matid, phonenumber, place_of_birth,
                        profession_type,
                        profileimage, raasi, religion, settle_abroad, star, state, sub_caste, time_of_birth,
                        videos,
                        weight, zodiac_sign);

            } catch (JSONException je) {

                Log.e("JMatProfile", "JSONException while parsing JSONObject in JMatProfile: " + je.getMessage());

            } catch (Exception e) {

                Log.e("JMatProfile", "Exception while parsing JSONOBject in JMatProfile: " + e.getMessage());
            }

            return profile;
        }

        /**
         * Rebuilds profiles from a Parcel through the private Parcel constructor; newArray lets
         * the typed-array helpers allocate JMatProfile arrays.
         */
        public static final Parcelable.Creator<JMatProfile> CREATOR = new Parcelable.Creator<JMatProfile>() {

            @Override
            public JMatProfile[] newArray(int size) {
                return new JMatProfile[size];
            }

            @Override
            public JMatProfile createFromParcel(Parcel source) {
                return new JMatProfile(source);
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes every field in constructor order. readFromParcel must mirror each position and
         * type, because one shifted read makes every later field take its neighbour's value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(this.age);
            // writeTypedArray records the length first, or -1 for a null array, and then each
            // image's own writeToParcel output. createTypedArray in readFromParcel therefore
            // restores null as null.
            dest.writeTypedArray(this.albumimages, 0);
            dest.writeString(this.annual_income);
            dest.writeString(this.body_type);

            dest.writeString(this.city);
            dest.writeString(this.community);
            dest.writeString(this.companyname);
            dest.writeString(this.complexion);

            dest.writeString(this.country);
            dest.writeString(this.countrycode);
            dest.writeString(this.designation);
            dest.writeString(this.dob);

            dest.writeString(this.education);
            dest.writeString(this.firstname);
            dest.writeString(this.gender);
            dest.writeString(this.gotram);

            dest.writeString(this.height);
            dest.writeString(this.income_currency);
            // Booleans travel as ints, 1 for true and 0 for false, and the == 1 tests in
            // readFromParcel turn them back.
            dest.writeInt(this.kuja_dosham ? 1 : 0);
            dest.writeString(this.language);

            dest.writeString(this.lastname);
            dest.writeString(this.marital_status);
            dest.writeString(this.matid);
            dest.writeString(this.phonenumber);

            dest.writeString(this.place_of_birth);
            dest.writeString(this.profession_type);
            dest.writeString(this.profileimage);
            dest.writeString(this.raasi);

            dest.writeString(this.religion);
            dest.writeInt(this.settle_abroad ? 1 : 0);
            dest.writeString(this.star);
            dest.writeString(this.state);

            dest.writeString(this.sub_caste);
            dest.writeString(this.time_of_birth);
            // writeParcelable stores the class name before the video's fields, or a null marker
            // when there is no video, which is why readParcelable needs a class loader.
            dest.writeParcelable(this.videos, 0);
            dest.writeString(this.weight);

            dest.writeString(this.zodiac_sign);
        }

        /**
         * Reads the fields back in exactly the order writeToParcel wrote them; the Parcel must be
         * positioned at the start of a profile written by that method.
         */
        public void readFromParcel(Parcel in) {

            this.age = in.readString();
            this.albumimages = in.createTypedArray(JMatAlbumData.JMatAlbumImage.CREATOR);
            this.annual_income = in.readString();
            this.body_type = in.readString();

            this.city = in.readString();
            this.community = in.readString();
            this.companyname = in.readString();
            this.complexion = in.readString();

            this.country = in.readString();
            this.countrycode = in.readString();
            this.designation = in.readString();
            this.dob = in.readString();

            this.education = in.readString();
            this.firstname = in.readString();
            this.gender = in.readString();
            this.gotram = in.readString();

            this.height = in.readString();
            this.income_currency = in.readString();
            this.kuja_dosham = in.readInt() == 1;
            this.language = in.readString();

            this.lastname = in.readString();
            this.marital_status = in.readString();
            this.matid = in.readString();
            this.phonenumber = in.readString();

            this.place_of_birth = in.readString();
            this.profession_type = in.readString();
            this.profileimage = in.readString();
            this.raasi = in.readString();

            this.religion = in.readString();
            this.settle_abroad = in.readInt() == 1;
            this.star = in.readString();
            this.state = in.readString();

            this.sub_caste = in.readString();
            this.time_of_birth = in.readString();
            // The JMatVideo class loader lets Android resolve the class named in the Parcel; a
            // null written by writeToParcel comes back as null.
            this.videos = in.readParcelable(JMatVideo.class.getClassLoader());
            this.weight = in.readString();

            this.zodiac_sign = in.readString();
        }

        private JMatProfile(Parcel source) {
            readFromParcel(source);
        }
    }

    /**
     * Starts empty and is filled only by parseJson, in the order the profiles appear in the JSON
     * array.
     */
    public List<JMatProfile> profiles = new ArrayList<>();

    /**
     * Always returns a JMatProfileData, never null. The top level must be an object with a
     * "profiles" array, each element is parsed on its own, and elements that return null are
     * skipped. If the JSON is invalid, the key is missing or an element is not an object, the
     * error is logged and the result keeps the profiles added before the failure, possibly none.
     */
    public static JMatProfileData parseJson(String json) {

        JMatProfileData pd = new JMatProfileData();

        try {

            JSONArray arobj = new JSONObject(json).getJSONArray("profiles");
            for (int i = 0; i < arobj.length(); i++) {

                JSONObject obj = arobj.getJSONObject(i);
                JMatProfile profile = JMatProfile.parseJsonObject(obj);
                if (profile != null)
                    pd.profiles.add(profile);

            }

        } catch (JSONException e) {

            e.printStackTrace();

            Log.e("JMatProfileData", "JSONException while parsing profiles json: " + e.getMessage());

        } catch (Exception e) {

            e.printStackTrace();

            Log.e("JMatProfileData", "Exception while parsing profiles jaon: " + e.getMessage());
        }

        return pd;
    }
}
