/*
 * Stand-in backend, area "matprefs": a matrimony profile's partner preferences, family members and relatives.
 * Tables: partnerprefs (prefid; matid and the 21 preference fields), familyinfo (autonum; matid, relationtype,
 * relation_name, profession, education, companyname, designation, marital_status), relatives (autonum; matid,
 * relativename, relativephone, relativeinfo). The app ignores the body of every save: failure is a non-2xx status.
 */
package server;

import server.StandInServer.HttpError;
import server.StandInServer.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PrefsHeads {

    /** The preference fields and what a profile has for a field no save has sent yet. */
    private static final Map<String, String> PREFS = new LinkedHashMap<>();

    static {
        for (String field : new String[]{"age", "annual_income", "body_type", "city", "community", "complexion",
                "country", "education", "height", "kuja_dosham", "language", "marital_status", "profession", "religion",
                "star", "state", "citizenship"}) {
            PREFS.put(field, "Any");
        }
        PREFS.put("income_currency", "INR");
        PREFS.put("gotram", "");
        PREFS.put("sub_caste", "");
        PREFS.put("religion_id", "");
    }

    private static final String[] FAMILY = {"relationtype", "relation_name", "profession", "education", "companyname",
            "designation", "marital_status"};
    private static final String[] RELATIVE = {"relativename", "relativephone", "relativeinfo"};

    private PrefsHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // The stored preferences of a profile: {"result":[{21 fields}]}, or {"result":[]} when none are stored.
        server.head("get_partner_preferences", req -> {
            String matid = req.need("matid");
            Map<String, Object> row = store.first("partnerprefs", r -> Store.str(r, "matid").equals(matid));
            List<Map<String, Object>> result = new ArrayList<>();
            if (row != null) {
                Map<String, Object> prefs = new LinkedHashMap<>();
                for (String field : PREFS.keySet()) {
                    prefs.put(field, Store.str(row, field));
                }
                result.add(prefs);
            }
            return answer("result", result);
        });

        // Stores by matid; a field the request does not send keeps its stored value.
        server.head("add_partner_preferences", req -> {
            String matid = req.need("matid");
            Map<String, Object> row = store.first("partnerprefs", r -> Store.str(r, "matid").equals(matid));
            if (row == null) {
                row = new LinkedHashMap<String, Object>(PREFS);
                row.put("matid", matid);
                store.insert("partnerprefs", "prefid", row);
            }
            for (String field : PREFS.keySet()) {
                if (req.params.containsKey(field)) {
                    row.put(field, req.get(field));
                }
            }
            return "success";
        });

        server.head("get_familyinfo", req -> {
            String matid = req.need("matid");
            return answer("familymembers", rows(store, "familyinfo", matid, FAMILY));
        });

        server.head("add_familyinfo", req -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("matid", req.need("matid"));
            req.need("relation_name");
            put(row, req, FAMILY);
            store.insert("familyinfo", "autonum", row);
            return "success";
        });

        server.head("update_familyinfo", req -> {
            Map<String, Object> row = row(store, "familyinfo", req.needInt("autonum"));
            req.need("relation_name");
            put(row, req, FAMILY);
            return "success";
        });

        server.head("delete_familyinfo", req -> delete(store, "familyinfo", req));

        server.head("get_relatives", req -> {
            String matid = req.need("matid");
            return answer("relatives", rows(store, "relatives", matid, RELATIVE));
        });

        server.head("add_relatives", req -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("matid", req.need("matid"));
            req.need("relativename");
            req.need("relativephone");
            put(row, req, RELATIVE);
            store.insert("relatives", "autonum", row);
            return "success";
        });

        server.head("update_relatives", req -> {
            Map<String, Object> row = row(store, "relatives", req.needInt("autonum"));
            req.need("relativename");
            req.need("relativephone");
            put(row, req, RELATIVE);
            return "success";
        });

        server.head("delete_relatives", req -> delete(store, "relatives", req));
    }

    private static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new HashMap<>();
        answer.put(key, value);
        return answer;
    }

    /** The rows of a profile, as autonum (Integer) and the given fields. */
    private static List<Map<String, Object>> rows(Store store, String table, String matid, String[] fields) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : store.select(table, r -> Store.str(r, "matid").equals(matid))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("autonum", row.get("autonum"));
            for (String field : fields) {
                item.put(field, Store.str(row, field));
            }
            found.add(item);
        }
        return found;
    }

    private static void put(Map<String, Object> row, Req req, String[] fields) {
        for (String field : fields) {
            row.put(field, req.get(field));
        }
    }

    private static Map<String, Object> row(Store store, String table, int autonum) throws HttpError {
        Map<String, Object> row = store.get(table, autonum);
        if (row == null) {
            throw new HttpError(404, "no such row " + autonum);
        }
        return row;
    }

    /** autonum and delete=yes: the row goes. */
    private static String delete(Store store, String table, Req req) throws HttpError {
        int autonum = req.needInt("autonum");
        if (!req.get("delete").equals("yes")) {
            throw new HttpError(400, "delete must be yes");
        }
        row(store, table, autonum);
        store.remove(table, autonum);
        return "success";
    }
}
