/*
 * The stand-in backend's state, in memory: named tables of rows (a row is a map of fields, keyed by its id), the
 * uploaded files, and the reference lists read once from data.json beside this file.
 * Tables the areas share (id field first; other fields as the app sends them, numbers as Integer, flags as Boolean):
 *   members      user_id; the signup fields (surname, firstname, gender, dob, phonenumber, password, email, religion_id,
 *                language_id, community_id, countrycode, state, city, locality, referrer_id, graduation, post_graduation,
 *                doctorate, profession_type, designation, companyname), photo (URL), verified, otp
 *   orgs         organisation_id (4 to 6 digits); organisation_name, address, countrycode, state, city, locality,
 *                about_us, contact_info, owner_id, totalfields, field1_title..field5_title
 *   memberships  membership_id; organisation_id, user_id, join_status (2 pending, 3 accepted), is_official, is_owner,
 *                privileges (REQUEST 1, POST 2, UPGRADE 4), designation, date
 *   matprofiles  matid; user_id (the member's own) or organisation_id (an organisation's), and the profile's fields
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {

    /** The reference lists: states/cities/localities, communities, languages, designations. */
    public final JsonObject data;
    /** Where this server is reached, for the URLs of uploaded files. */
    String baseUrl = "";

    private final Map<String, Map<Integer, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Store() {
        try {
            data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                    StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json must be readable from the project's root", e);
        }
    }

    /** Ids of a table start at firstId (organisation ids have 4 to 6 digits). */
    public void firstId(String table, int firstId) {
        nextIds.putIfAbsent(table, firstId);
    }

    /** Adds a row and gives it the table's next id, stored under idField. */
    public Map<String, Object> insert(String table, String idField, Map<String, Object> row) {
        int id = nextIds.getOrDefault(table, 1);
        nextIds.put(table, id + 1);
        row.put(idField, id);
        rows(table).put(id, row);
        return row;
    }

    public Map<String, Object> get(String table, int id) {
        return rows(table).get(id);
    }

    public Map<String, Object> remove(String table, int id) {
        return rows(table).remove(id);
    }

    public List<Map<String, Object>> select(String table, Predicate<Map<String, Object>> where) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows(table).values()) {
            if (where.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    public Map<String, Object> first(String table, Predicate<Map<String, Object>> where) {
        List<Map<String, Object>> found = select(table, where);
        return found.isEmpty() ? null : found.get(0);
    }

    private Map<Integer, Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    /** Keeps an uploaded file under a name of its kind (".jpg", ".mp4") and returns the URL it is served back at. */
    public String putFile(byte[] content, String extension) {
        String path = "/uploads/" + (files.size() + 1) + extension;
        files.put(path, content);
        return baseUrl + path;
    }

    byte[] file(String path) {
        return files.get(path);
    }

    /** A row field as text ("" when absent), for comparing with request params. */
    public static String str(Map<String, Object> row, String field) {
        Object value = row.get(field);
        return value == null ? "" : String.valueOf(value);
    }
}
