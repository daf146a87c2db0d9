/*
 * Stand-in backend, area "orgs": organisations, their members and settings.
 */
package server;

import java.util.HashMap;
import java.util.Map;

final class OrgHeads {

    /** Every privilege: REQUEST, POST and UPGRADE. */
    static final int ALL_PRIVILEGES = 7;

    private OrgHeads() {
    }

    static void register(StandInServer server) {
        server.store.firstId("orgs", 1001);
    }

    /** The organisation as the app's JOrgItem, with join_status, is_official, is_owner and privileges of userId. */
    static Map<String, Object> orgItem(Store store, Map<String, Object> org, int userId) {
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
}
