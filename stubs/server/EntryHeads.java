/*
 * Stand-in backend, area "entry": start-up, signup, OTP, auto-join and login endpoints.
 */
package server;

import server.StandInServer.HttpError;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class EntryHeads {

    private static final Random OTP_DIGITS = new SecureRandom();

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

        // Signup and profile forms ask for one religion and mother tongue; the partner-preference picker
        // (get=communities_pp) for one religion, or for all with "Any".
        server.head("get_communityjson", req -> "communities_pp".equals(req.get("get"))
                ? communities(store, req.get("religion_id"), "")
                : communities(store, req.need("religion_id"), req.need("language_id")));

        // India's states, their cities and the cities' localities, from the reference data.
        server.head("get_addressjson", req -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("states", store.data.get("states"));
            return answer;
        });

        // Signup (multipart): a new unverified member with an OTP "sent by SMS"; answers "success,<member_id>,<global_id>".
        server.head("save_community_individual", req -> {
            String phone = req.need("phonenumber");
            if (store.first("members", m -> Store.str(m, "phonenumber").equals(phone)) != null) {
                throw new HttpError(409, "phone number already registered: " + phone);
            }
            Map<String, Object> member = new HashMap<>();
            for (String key : new String[] {"surname", "firstname", "password"}) {
                member.put(key, req.need(key));
            }
            for (String key : new String[] {"gender", "dob", "email", "religion_id", "language_id", "community_id",
                    "countrycode", "state", "city", "locality", "referrer_id", "graduation", "post_graduation",
                    "doctorate", "profession_type", "designation", "companyname", "actual_device_id"}) {
                member.put(key, req.get(key));
            }
            member.put("phonenumber", phone);
            member.put("photo", req.upload(store, "photo"));
            member.put("verified", false);
            store.insert("members", "user_id", member);
            member.put("global_id", "C" + Store.str(member, "community_id") + "-" + member.get("user_id"));
            sendOtp(member);
            return "success," + member.get("user_id") + "," + member.get("global_id");
        });

        // "0" when the OTP is the one last sent to the member (who is then verified), "1" otherwise.
        server.head("verifyOTP", req -> {
            Map<String, Object> member = member(store, req.needInt("user_id"));
            if (!req.need("OTP").equals(Store.str(member, "otp"))) {
                return "1";
            }
            member.put("verified", true);
            return "0";
        });

        server.head("resendOTP", req -> {
            Map<String, Object> member = member(store, req.needInt("user_id"));
            sendOtp(member);
            return "A new OTP has been sent to " + Store.str(member, "phonenumber") + ".";
        });

        // phonenumber is "<countrycode>-<digits>": the member's number changes and a new OTP goes to it.
        server.head("update_phonenumber", req -> {
            Map<String, Object> member = member(store, req.needInt("user_id"));
            String[] number = req.need("phonenumber").split("-", 2);
            if (number.length < 2 || number[1].isEmpty()) {
                throw new HttpError(400, "not <countrycode>-<number>: " + req.get("phonenumber"));
            }
            if (store.first("members", m -> m != member && Store.str(m, "phonenumber").equals(number[1])) != null) {
                return "The number " + number[1] + " is already registered!";
            }
            member.put("countrycode", number[0]);
            member.put("phonenumber", number[1]);
            member.put("verified", false);
            sendOtp(member);
            return "Phone number updated to +" + number[0] + "-" + number[1] + ". An OTP has been sent to it.";
        });

        // An organisation code (its id) joins the member at once; {"result":[JOrgItem]} or {"result":["FAILED",msg]}.
        server.head("autojoin_organisation", req -> {
            int userId = (Integer) member(store, req.needInt("user_id")).get("user_id");
            String code = req.need("organisation_id");
            Map<String, Object> org = code.matches("\\d{1,9}") ? store.get("orgs", Integer.parseInt(code)) : null;
            Map<String, Object> answer = new HashMap<>();
            if (org == null) {
                answer.put("result", List.of("FAILED", "No organisation has the code " + code + "!"));
                return answer;
            }
            if (store.first("memberships", m -> m.get("organisation_id").equals(org.get("organisation_id"))
                    && m.get("user_id").equals(userId)) == null) {
                Map<String, Object> membership = new HashMap<>();
                membership.put("organisation_id", org.get("organisation_id"));
                membership.put("user_id", userId);
                membership.put("join_status", 3);
                membership.put("is_official", false);
                membership.put("is_owner", false);
                membership.put("privileges", 0);
                membership.put("designation", "Member");
                membership.put("date", LocalDate.now().toString());
                store.insert("memberships", "membership_id", membership);
            }
            answer.put("result", List.of(OrgHeads.orgItem(store, org, userId)));
            return answer;
        });

        // Phone number and password of a member: {"result":"ok","user_id":id[,"org":JOrgItem of his first accepted
        // organisation]}, else {"result":"fail","user_id":0}.
        server.head("login_user", req -> {
            String phone = req.need("phonenumber");
            String password = req.get("password");
            Map<String, Object> member = store.first("members",
                    m -> Store.str(m, "phonenumber").equals(phone) && Store.str(m, "password").equals(password));
            Map<String, Object> answer = new HashMap<>();
            if (member == null) {
                answer.put("result", "fail");
                answer.put("user_id", 0);
                return answer;
            }
            Object userId = member.get("user_id");
            answer.put("result", "ok");
            answer.put("user_id", userId);
            Map<String, Object> membership = store.first("memberships",
                    m -> m.get("user_id").equals(userId) && Integer.valueOf(3).equals(m.get("join_status")));
            if (membership != null) {
                answer.put("org", OrgHeads.orgItem(store, store.get("orgs", (Integer) membership.get("organisation_id")), (Integer) userId));
            }
            return answer;
        });
    }

    /** A new OTP for the member; the SMS that would carry it is this log line. */
    private static void sendOtp(Map<String, Object> member) {
        String otp = String.valueOf(1000 + OTP_DIGITS.nextInt(9000));
        member.put("otp", otp);
        StandInServer.log("SMS to " + Store.str(member, "phonenumber") + ": your OTP is " + otp);
    }

    /** The communities of the reference data for a religion and a mother tongue; "Any" or "" matches every one. */
    static Map<String, Object> communities(Store store, String religionId, String languageId) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement c : store.data.getAsJsonArray("communities")) {
            JsonObject o = c.getAsJsonObject();
            if (matches(o.get("religion_id").getAsString(), religionId) && matches(o.get("language_id").getAsString(), languageId)) {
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

    private static boolean matches(String value, String wanted) {
        return wanted.isEmpty() || wanted.equals("Any") || value.equals(wanted);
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
