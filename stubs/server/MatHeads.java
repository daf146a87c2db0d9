/*
 * Stand-in backend, area "matprofiles": matrimony profiles (signup, my profiles, search, profile, edit), their album and
 * their video.
 * Own tables: matimages (autonum; matid, imagepath) and matvideos (vidid; matid, videopath).
 */
package server;

import server.StandInServer.HttpError;
import server.StandInServer.Req;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MatHeads {

    /** The profile fields the signup and edit forms send as text, stored as sent. */
    private static final String[] FIELDS = {"firstname", "lastname", "dob", "gender", "countrycode", "state", "city",
            "gotram", "sub_caste", "star", "raasi", "zodiac_sign", "marital_status", "height", "weight", "complexion",
            "body_type", "profession_type", "designation", "companyname", "education", "place_of_birth", "time_of_birth",
            "income_currency", "annual_income", "phonenumber"};

    private MatHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        store.firstId("matprofiles", 101);

        // A new profile, owned by the member (user_id) or by an organisation (organisation_id): "success,<matid>".
        server.head("save_matrimony_userinfo", req -> {
            Map<String, Object> row = new LinkedHashMap<>();
            if (!req.get("user_id").isEmpty()) {
                row.put("user_id", req.needInt("user_id"));
            } else {
                row.put("organisation_id", req.needInt("organisation_id"));
            }
            fill(row, req);
            row.put("age", req.get("age").isEmpty() ? age(req.get("dob")) : req.get("age"));
            row.put("profileimage", req.upload(store, "photo"));
            store.insert("matprofiles", "matid", row);
            return "success," + row.get("matid");
        });

        // The member's own profiles, in short (JMatMyProfile).
        server.head("get_matrimonyprofiles", req -> {
            int userId = req.needInt("user_id");
            List<Map<String, Object>> profiles = new ArrayList<>();
            for (Map<String, Object> row : store.select("matprofiles", p -> Integer.valueOf(userId).equals(p.get("user_id")))) {
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("firstname", row.get("firstname"));
                profile.put("matid", row.get("matid"));
                profile.put("gender", row.get("gender"));
                profile.put("profileimage", row.get("profileimage"));
                profiles.add(profile);
            }
            return Map.of("profiles", profiles);
        });

        // The full profile (JMatProfile), top-level.
        server.head("get_matprofile", req -> profile(store, matprofile(store, req.needInt("matid"))));

        // The sent fields replace the stored ones; a photo part replaces the photo, no photo part keeps it.
        server.head("update_matrimony_userinfo", req -> {
            Map<String, Object> row = matprofile(store, req.needInt("matid"));
            fill(row, req);
            row.put("age", age(req.get("dob")));
            String photo = req.upload(store, "photo");
            if (!photo.isEmpty()) {
                row.put("profileimage", photo);
            }
            return "success";
        });

        // Profiles of the other gender that fall in every range sent ("Any" or empty: no limit).
        server.head("matrimonysearch_new", req -> {
            String gender = req.need("gender");
            String matid = req.get("matid");
            List<Map<String, Object>> profiles = new ArrayList<>();
            for (Map<String, Object> row : store.select("matprofiles", p -> gender.equals(p.get("gender"))
                    && !Store.str(p, "matid").equals(matid))) {
                if (matches(row, req)) {
                    profiles.add(profile(store, row));
                }
            }
            return Map.of("profiles", profiles);
        });

        server.head("get_matrimony_images", req -> {
            matprofile(store, req.needInt("matid"));
            return Map.of("albumimages", images(store, req.get("matid")));
        });

        // One photo of the album (base64 text part), answered "success"; the app only logs the body.
        server.head("upload_matrimony_images", req -> {
            matprofile(store, req.needInt("matid"));
            req.need("photo");
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("matid", req.needInt("matid"));
            image.put("imagename", req.get("imagename"));
            image.put("imagepath", req.upload(store, "photo"));
            store.insert("matimages", "autonum", image);
            return "success";
        });

        // Deleting twice (a retried request) is no error: the photo is gone either way.
        server.head("delete_matrimony_image", req -> {
            if (!req.need("delete").equals("yes")) {
                throw new HttpError(400, "delete must be yes");
            }
            store.remove("matimages", req.needInt("autonum"));
            return "success";
        });

        server.head("get_matrimony_videos", req -> {
            matprofile(store, req.needInt("matid"));
            return Map.of("videos", videos(store, req.get("matid")));
        });

        // A profile has one video: the uploaded one replaces the one before.
        server.head("upload_matrimony_video", req -> {
            int matid = req.needInt("matid");
            matprofile(store, matid);
            req.need("video");
            for (Map<String, Object> old : store.select("matvideos", v -> Integer.valueOf(matid).equals(v.get("matid")))) {
                store.remove("matvideos", (Integer) old.get("vidid"));
            }
            Map<String, Object> video = new LinkedHashMap<>();
            video.put("matid", matid);
            video.put("videopath", req.upload(store, "video"));
            store.insert("matvideos", "vidid", video);
            return "success";
        });
    }

    /** A stored profile, or a 404 for an unknown mat id. */
    static Map<String, Object> matprofile(Store store, int matid) throws HttpError {
        Map<String, Object> row = store.get("matprofiles", matid);
        if (row == null) {
            throw new HttpError(404, "no matrimony profile " + matid);
        }
        return row;
    }

    /** Copies the sent profile fields into a row; the two switches as Boolean. */
    private static void fill(Map<String, Object> row, Req req) throws HttpError {
        req.need("firstname");
        for (String field : FIELDS) {
            row.put(field, req.get(field));
        }
        row.put("kuja_dosham", Boolean.parseBoolean(req.get("kuja_dosham")));
        row.put("settle_abroad", Boolean.parseBoolean(req.get("settle_abroad")));
    }

    /** Age in years from a "Y-M-D" date of birth, counted as the forms count it (this year minus the birth year). */
    private static String age(String dob) throws HttpError {
        try {
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(dob.split("-")[0]));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "not a date: dob");
        }
    }

    /**
     * A profile as the app parses it (JMatProfile): the stored fields, the country's name, the religion, mother tongue
     * and community of the owning member (none for an organisation's profile), the album and the video.
     */
    static Map<String, Object> profile(Store store, Map<String, Object> row) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("matid", Store.str(row, "matid"));
        for (String field : FIELDS) {
            profile.put(field, Store.str(row, field));
        }
        profile.put("age", Store.str(row, "age"));
        profile.put("kuja_dosham", row.get("kuja_dosham"));
        profile.put("settle_abroad", row.get("settle_abroad"));
        profile.put("profileimage", Store.str(row, "profileimage"));
        profile.put("country", name(store, "countries", Store.str(row, "countrycode")));
        Map<String, Object> member = row.get("user_id") == null ? null : store.get("members", (Integer) row.get("user_id"));
        profile.put("religion", member == null ? "" : name(store, "religions", Store.str(member, "religion_id")));
        profile.put("language", member == null ? "" : name(store, "languages", Store.str(member, "language_id")));
        profile.put("community", member == null ? "" : EntryHeads.community(store, Store.str(member, "community_id")));
        String matid = Store.str(row, "matid");
        profile.put("albumimages", images(store, matid));
        List<Map<String, Object>> videos = videos(store, matid);
        // No video: a value that is not an object (an empty array, as a PHP backend would send).
        profile.put("videos", videos.isEmpty() ? videos : videos.get(0));
        return profile;
    }

    /** The name of an id in a reference list of data.json, "" when unknown. */
    private static String name(Store store, String list, String id) {
        for (JsonElement e : store.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static List<Map<String, Object>> images(Store store, String matid) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (Map<String, Object> row : store.select("matimages", i -> Store.str(i, "matid").equals(matid))) {
            images.add(new LinkedHashMap<>(Map.of("autonum", row.get("autonum"), "imagepath", row.get("imagepath"))));
        }
        return images;
    }

    private static List<Map<String, Object>> videos(Store store, String matid) {
        List<Map<String, Object>> videos = new ArrayList<>();
        for (Map<String, Object> row : store.select("matvideos", v -> Store.str(v, "matid").equals(matid))) {
            videos.add(new LinkedHashMap<>(Map.of("vidid", row.get("vidid"), "videopath", row.get("videopath"))));
        }
        return videos;
    }

    /**
     * The search's ranges, as the search screen sends them: country code, state and city; "25 yrs - 30 yrs";
     * "5ft - 6ft 2in"; "50 Kg - 70 Kg"; a lowest income ("5 - 7": from 5 up) in the sent currency; lists of
     * complexions, educations and marital statuses ('Fair','Dark') and of professions (Doctor,Engineer); manglik
     * Yes/No.
     */
    private static boolean matches(Map<String, Object> row, Req req) {
        String income = req.get("annual_income");
        return place(req.get("countrycode"), Store.str(row, "countrycode"))
                && place(req.get("state"), Store.str(row, "state"))
                && place(req.get("city"), Store.str(row, "city"))
                && range(req.get("age"), number(Store.str(row, "age")))
                && range(req.get("height"), inches(Store.str(row, "height")))
                && range(req.get("weight"), number(Store.str(row, "weight")))
                && oneOf(req.get("complexion"), Store.str(row, "complexion"))
                && oneOf(req.get("education"), Store.str(row, "education"))
                && oneOf(req.get("profession"), Store.str(row, "profession_type"))
                && oneOf(req.get("marital_status"), Store.str(row, "marital_status"))
                && (any(income) || req.get("income_currency").equals(Store.str(row, "income_currency"))
                        && number(Store.str(row, "annual_income")) >= number(income))
                && (any(req.get("kuja_dosham"))
                        || req.get("kuja_dosham").equals("Yes") == Boolean.TRUE.equals(row.get("kuja_dosham")));
    }

    private static boolean any(String sent) {
        return sent.isEmpty() || sent.equals("Any");
    }

    private static boolean place(String sent, String stored) {
        return any(sent) || sent.equals(stored);
    }

    /** "<from> - <to>" of numbers (or heights), both ends included. */
    private static boolean range(String sent, int value) {
        if (any(sent)) {
            return true;
        }
        String[] ends = sent.split(" - ");
        int from = ends[0].contains("ft") ? inches(ends[0]) : number(ends[0]);
        int to = ends[ends.length - 1].contains("ft") ? inches(ends[ends.length - 1]) : number(ends[ends.length - 1]);
        return value >= from && value <= to;
    }

    private static boolean oneOf(String sent, String stored) {
        List<String> items = new ArrayList<>();
        for (String item : sent.split(",")) {
            items.add(item.trim().replace("'", ""));
        }
        return any(sent) || items.contains("Any") || items.contains(stored);
    }

    /** The first whole number in a text ("27", "70 Kg", "Above 100"), -1 when there is none. */
    private static int number(String text) {
        Matcher m = Pattern.compile("\\d+").matcher(text);
        return m.find() ? Integer.parseInt(m.group()) : -1;
    }

    /** A height such as "5ft 7in" in inches, -1 when it is not one. */
    private static int inches(String height) {
        Matcher m = Pattern.compile("(\\d+)ft(?:\\s*(\\d+)in)?").matcher(height);
        return m.find() ? Integer.parseInt(m.group(1)) * 12 + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2))) : -1;
    }
}
