/*
 * Stand-in backend, area "orgs": organisations, their members and settings.
 */
package server;

import server.StandInServer.HttpError;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OrgHeads {

    /** Every privilege: REQUEST, POST and UPGRADE. */
    static final int ALL_PRIVILEGES = 7;

    private OrgHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.store.firstId("orgs", 1001);

        // The organisations the member belongs to or has asked to join.
        server.head("get_myorganisations", req -> {
            int userId = (Integer) EntryHeads.member(store, req.needInt("user_id")).get("user_id");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> m : store.select("memberships", m -> m.get("user_id").equals(userId))) {
                Map<String, Object> org = store.get("orgs", (Integer) m.get("organisation_id"));
                if (org != null) {
                    found.add(orgItem(store, org, userId));
                }
            }
            return organisations(found);
        });

        // Organisations whose name or place holds the search text, or whose id it is.
        server.head("search_organisations", req -> {
            int userId = (Integer) EntryHeads.member(store, req.needInt("user_id")).get("user_id");
            String term = req.need("search").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> org : store.select("orgs", o -> matches(o, term))) {
                found.add(orgItem(store, org, userId));
            }
            return organisations(found);
        });

        // A new organisation; its creator becomes its owner and an official with every privilege. The same
        // organisation sent again by its creator (a retried request) is not made twice.
        server.head("create_organisation", req -> {
            int userId = (Integer) EntryHeads.member(store, req.needInt("user_id")).get("user_id");
            Map<String, Object> org = new HashMap<>();
            for (String key : new String[] {"organisation_name", "state", "city", "locality"}) {
                org.put(key, req.need(key));
            }
            org.put("address", req.get("address"));
            org.put("countrycode", req.needInt("countrycode"));
            Map<String, Object> same = store.first("orgs", o -> Store.str(o, "owner_id").equals(String.valueOf(userId))
                    && Store.str(o, "organisation_name").equalsIgnoreCase((String) org.get("organisation_name"))
                    && Store.str(o, "locality").equals(org.get("locality")) && Store.str(o, "city").equals(org.get("city")));
            if (same != null) {
                return orgItem(store, same, userId);
            }
            org.put("owner_id", userId);
            org.put("about_us", "");
            org.put("contact_info", "");
            org.put("totalfields", 0);
            store.insert("orgs", "organisation_id", org);
            Map<String, Object> m = membership(org, userId, 3);
            m.put("is_official", true);
            m.put("is_owner", true);
            m.put("privileges", ALL_PRIVILEGES);
            m.put("designation", "Founder");
            store.insert("memberships", "membership_id", m);
            return orgItem(store, org, userId);
        });

        // A request to join: stored as pending (join_status 2) until an official accepts it. A member who
        // already has a membership or a pending request keeps it as it is.
        server.head("join_organisation", req -> {
            int userId = (Integer) EntryHeads.member(store, req.needInt("user_id")).get("user_id");
            Map<String, Object> org = org(store, req.needInt("organisation_id"));
            if (!"yes".equals(req.get("joinorg"))) {
                throw new HttpError(400, "joinorg must be yes");
            }
            if (store.first("memberships", m -> m.get("organisation_id").equals(org.get("organisation_id"))
                    && m.get("user_id").equals(userId)) == null) {
                store.insert("memberships", "membership_id", membership(org, userId, 2));
            }
            return "success";
        });

        // The accepted members of an organisation, officials and others (the app splits them by is_official).
        server.head("get_organisation_members_new", req -> {
            Map<String, Object> org = org(store, req.needInt("organisation_id"));
            List<Map<String, Object>> members = new ArrayList<>();
            for (Map<String, Object> m : store.select("memberships", m -> m.get("organisation_id").equals(org.get("organisation_id"))
                    && Integer.valueOf(3).equals(m.get("join_status")))) {
                Map<String, Object> member = store.get("members", (Integer) m.get("user_id"));
                if (member != null) {
                    members.add(orgMember(member, m));
                }
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("organisation_members", members);
            return answer;
        });

        // About us (type=about) or contact info (type=contact) of an organisation; the other text stays.
        server.head("update_organisationinfo", req -> {
            Map<String, Object> org = org(store, req.needInt("organisation_id"));
            String type = req.need("type");
            if (type.equals("about")) {
                org.put("about_us", req.get("about_us"));
            } else if (type.equals("contact")) {
                org.put("contact_info", req.get("contact_info"));
            } else {
                throw new HttpError(400, "unknown type " + type);
            }
            return "success";
        });

        // The titles of up to five custom member fields; titles above totalfields are cleared.
        server.head("addcustomfields", req -> {
            Map<String, Object> org = org(store, req.needInt("organisation_id"));
            int total = req.needInt("totalfields");
            if (total < 1 || total > 5) {
                throw new HttpError(400, "totalfields must be 1 to 5");
            }
            String[] titles = new String[5];
            for (int i = 1; i <= 5; i++) {
                titles[i - 1] = i <= total ? req.need("field" + i + "_title") : "";
            }
            for (int i = 1; i <= 5; i++) {
                org.put("field" + i + "_title", titles[i - 1]);
            }
            org.put("totalfields", total);
            return "success";
        });
    }

    /** The organisation as the app's JOrgItem, with join_status, is_official, is_owner and privileges of userId. */
    public static Map<String, Object> orgItem(Store store, Map<String, Object> org, int userId) {
        Object orgId = org.get("organisation_id");
        Map<String, Object> membership = store.first("memberships",
                m -> m.get("organisation_id").equals(orgId) && m.get("user_id").equals(userId));
        Map<String, Object> item = new HashMap<>();
        for (String key : new String[] {"organisation_name", "address", "about_us", "contact_info", "state", "city",
                "locality", "field1_title", "field2_title", "field3_title", "field4_title", "field5_title"}) {
            item.put(key, Store.str(org, key));
        }
        item.put("organisation_id", orgId);
        item.put("countrycode", Integer.valueOf(Store.str(org, "countrycode").isEmpty() ? "91" : Store.str(org, "countrycode")));
        item.put("totalfields", org.getOrDefault("totalfields", 0));
        item.put("join_status", membership == null ? 0 : membership.get("join_status"));
        item.put("is_official", membership != null && Boolean.TRUE.equals(membership.get("is_official")));
        item.put("is_owner", membership != null && Boolean.TRUE.equals(membership.get("is_owner")));
        item.put("privileges", membership == null ? 0 : membership.get("privileges"));
        return item;
    }

    /** A member of an organisation as the app's JMyOrgMember: the member's fields and those of the membership. */
    static Map<String, Object> orgMember(Map<String, Object> member, Map<String, Object> membership) {
        Map<String, Object> item = new HashMap<>();
        for (String key : new String[] {"firstname", "designation", "companyname", "city", "locality", "graduation",
                "post_graduation", "doctorate"}) {
            item.put(key, Store.str(member, key));
        }
        item.put("user_id", member.get("user_id"));
        item.put("profileimage", Store.str(member, "photo"));
        item.put("age", age(Store.str(member, "dob")));
        item.put("organisation_designation", Store.str(membership, "designation"));
        item.put("date", Store.str(membership, "date"));
        item.put("is_official", Boolean.TRUE.equals(membership.get("is_official")));
        item.put("privileges", membership.getOrDefault("privileges", 0));
        return item;
    }

    /** A stored organisation, or a 404 for an unknown id. */
    static Map<String, Object> org(Store store, int organisationId) throws HttpError {
        Map<String, Object> org = store.get("orgs", organisationId);
        if (org == null) {
            throw new HttpError(404, "no organisation " + organisationId);
        }
        return org;
    }

    /** A new membership row (not yet stored) of an ordinary member, dated today. */
    private static Map<String, Object> membership(Map<String, Object> org, int userId, int joinStatus) {
        Map<String, Object> m = new HashMap<>();
        m.put("organisation_id", org.get("organisation_id"));
        m.put("user_id", userId);
        m.put("join_status", joinStatus);
        m.put("is_official", false);
        m.put("is_owner", false);
        m.put("privileges", 0);
        m.put("designation", "");
        m.put("date", LocalDate.now().toString());
        return m;
    }

    private static boolean matches(Map<String, Object> org, String term) {
        if (Store.str(org, "organisation_id").equals(term)) {
            return true;
        }
        for (String key : new String[] {"organisation_name", "address", "state", "city", "locality"}) {
            if (Store.str(org, key).toLowerCase(Locale.ROOT).contains(term)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> organisations(List<Map<String, Object>> items) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("organisations", items);
        return answer;
    }

    /** Whole years since a date of birth yyyy-MM-dd; 0 when there is none. */
    private static int age(String dob) {
        try {
            return Period.between(LocalDate.parse(dob), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
