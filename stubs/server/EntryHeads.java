/*
 * Stand-in backend, area "entry": start-up, signup, OTP, auto-join and login endpoints.
 */
package server;

import server.StandInServer.HttpError;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EntryHeads {

    private EntryHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // The token post of a logged-in member: stores token and device, answers the member's summary (JUserInfo).
        server.head("get_userinfo", req -> {
            Map<String, Object> member = member(store, req.needInt("user_id"));
            member.put("token_id", req.get("token_id"));
            member.put("actual_device_id", req.get("actual_device_id"));
            member.put("version_no", req.get("version_no"));
            int userId = (Integer) member.get("user_id");
            Map<String, Object> info = new HashMap<>();
            int referrals = 0;
            int active = 0;
            for (Map<String, Object> referred : store.select("members", m -> Store.str(m, "referrer_id").equals(String.valueOf(userId)))) {
                referrals++;
                active += Boolean.TRUE.equals(referred.get("verified")) ? 1 : 0;
            }
            info.put("user_id", userId);
            info.put("active_referral_count", active);
            info.put("total_referral_count", referrals);
            info.put("app_level", 0);
            info.put("talktime", 0);
            info.put("announcement_path", "");
            info.put("news_path", "");
            info.put("god_imagepath", "");
            String community = community(store, Store.str(member, "community_id"));
            info.put("community", community);
            info.put("community_original", community);
            info.put("country_code", Store.str(member, "countrycode"));
            info.put("display_name", (Store.str(member, "firstname") + " " + Store.str(member, "surname")).trim());
            info.put("firstname", Store.str(member, "firstname"));
            info.put("surname", Store.str(member, "surname"));
            info.put("phonenumber", Store.str(member, "phonenumber"));
            info.put("profileimage", Store.str(member, "photo"));
            return info;
        });

        server.head("get_communityjson", req -> communities(store, req.need("religion_id"), req.need("language_id")));

        // India's states, their cities and the cities' localities, from the reference data.
        server.head("get_addressjson", req -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("states", store.data.get("states"));
            return answer;
        });
    }

    /** The communities of the reference data for a religion and a mother tongue. */
    static Map<String, Object> communities(Store store, String religionId, String languageId) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement c : store.data.getAsJsonArray("communities")) {
            JsonObject o = c.getAsJsonObject();
            if (o.get("religion_id").getAsString().equals(religionId) && o.get("language_id").getAsString().equals(languageId)) {
                JsonObject community = new JsonObject();
                community.add("id", o.get("id"));
                community.add("name", o.get("name"));
                found.add(community);
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("communities", found);
        return answer;
    }

    /** A stored member, or a 404 for an unknown id. */
    static Map<String, Object> member(Store store, int userId) throws HttpError {
        Map<String, Object> member = store.get("members", userId);
        if (member == null) {
            throw new HttpError(404, "no member " + userId);
        }
        return member;
    }

    /** The name of a community id of the reference data, "" when unknown. */
    static String community(Store store, String communityId) {
        for (JsonElement c : store.data.getAsJsonArray("communities")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(communityId)) {
                return c.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }
}
