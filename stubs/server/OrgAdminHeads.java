/*
 * Stand-in backend, area "orgadmin": an organisation's official and member messages, replies, join requests, members
 * added by an official, designations and privileges, and the organisation's matrimony profiles.
 * Own tables: orgmessages (message_id; organisation_id, user_id, kind "official"/"member", message, date) and
 * orgreplies (reply_id; message_id, organisation_id, user_id, message, date). A join request is a memberships row with
 * join_status 2; its request_id is the membership_id.
 */
package server;

import server.StandInServer.HttpError;

import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OrgAdminHeads {

    private static final int POST = 2;

    private OrgAdminHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // Official (get=officialmsgs) or member (get=membermsgs) messages of an organisation, newest first.
        server.head("get_officialmsgs", req -> {
            Object orgId = org(store, req).get("organisation_id");
            String get = req.need("get");
            if (!get.equals("officialmsgs") && !get.equals("membermsgs")) {
                throw new HttpError(400, "unknown get " + get);
            }
            String kind = get.equals("officialmsgs") ? "official" : "member";
            List<Map<String, Object>> found = store.select("orgmessages",
                    m -> m.get("organisation_id").equals(orgId) && m.get("kind").equals(kind));
            Collections.reverse(found);
            List<Map<String, Object>> messages = new ArrayList<>();
            for (Map<String, Object> m : found) {
                messages.add(message(store, m));
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put(kind + "_messages", messages);
            return answer;
        });

        // An official with the POST privilege posts an official message; the answer is the new message.
        server.head("post_officialmsg", req -> {
            Map<String, Object> membership = membership(store, req);
            if (!official(membership) || ((Integer) membership.get("privileges") & POST) == 0) {
                throw new HttpError(403, "only an official with the POST privilege posts official messages");
            }
            return message(store, postMessage(store, req, "official"));
        });

        // An official or an accepted member posts a member message; the answer is the new message.
        server.head("post_membermsg", req -> {
            Map<String, Object> membership = membership(store, req);
            if (!official(membership) && !Integer.valueOf(3).equals(membership.get("join_status"))) {
                throw new HttpError(403, "only members post member messages");
            }
            return message(store, postMessage(store, req, "member"));
        });

        // The replies to an official message, newest first.
        server.head("get_replies", req -> {
            int messageId = req.needInt("message_id");
            List<Map<String, Object>> found = store.select("orgreplies", r -> r.get("message_id").equals(messageId));
            Collections.reverse(found);
            List<Map<String, Object>> replies = new ArrayList<>();
            for (Map<String, Object> r : found) {
                replies.add(reply(store, r));
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("reply_messages", replies);
            return answer;
        });

        // A member or an official replies to an official message of the organisation; the answer is the new reply.
        server.head("reply_officialmsg", req -> {
            Map<String, Object> membership = membership(store, req);
            if (!official(membership) && !Integer.valueOf(3).equals(membership.get("join_status"))) {
                throw new HttpError(403, "only members reply");
            }
            Map<String, Object> message = store.get("orgmessages", req.needInt("message_id"));
            if (message == null || !message.get("organisation_id").equals(membership.get("organisation_id"))
                    || !"official".equals(message.get("kind"))) {
                throw new HttpError(404, "no official message " + req.get("message_id") + " in this organisation");
            }
            Map<String, Object> row = new HashMap<>();
            row.put("message_id", message.get("message_id"));
            row.put("organisation_id", message.get("organisation_id"));
            row.put("user_id", membership.get("user_id"));
            row.put("message", req.get("message"));
            row.put("date", now());
            return reply(store, store.insert("orgreplies", "reply_id", row));
        });

        // The pending join requests of an organisation.
        server.head("get_requests", req -> {
            Object orgId = org(store, req).get("organisation_id");
            List<Map<String, Object>> requests = new ArrayList<>();
            for (Map<String, Object> m : store.select("memberships",
                    m -> m.get("organisation_id").equals(orgId) && Integer.valueOf(2).equals(m.get("join_status")))) {
                Map<String, Object> item = new HashMap<>();
                item.put("firstname", Store.str(EntryHeads.member(store, (Integer) m.get("user_id")), "firstname"));
                item.put("date", Store.str(m, "date"));
                item.put("request_id", m.get("membership_id"));
                requests.add(item);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("organisation_requests", requests);
            return answer;
        });

        // accept: the requester becomes a member (join_status 3); reject: the request is closed (the row goes).
        server.head("update_request", req -> {
            Map<String, Object> request = store.get("memberships", req.needInt("request_id"));
            if (request == null || !Integer.valueOf(2).equals(request.get("join_status"))) {
                throw new HttpError(404, "no pending request " + req.get("request_id"));
            }
            String status = req.need("status");
            if (status.equals("accept")) {
                request.put("join_status", 3);
                request.put("is_official", false);
                request.put("privileges", 0);
                request.put("designation", "Member");
                request.put("date", today());
            } else if (status.equals("reject")) {
                store.remove("memberships", (Integer) request.get("membership_id"));
            } else {
                throw new HttpError(400, "unknown status " + status);
            }
            return status;
        });

        // An official adds a member: a new member (login by phone number and password) accepted into the organisation.
        server.head("add_organisation_member", req -> {
            Map<String, Object> org = org(store, req);
            String phone = req.need("phonenumber");
            if (store.first("members", m -> Store.str(m, "phonenumber").equals(phone)) != null) {
                throw new HttpError(409, "phone number already registered: " + phone);
            }
            Map<String, Object> member = new HashMap<>();
            for (String key : new String[] {"firstname", "surname", "dob", "gender", "password", "email", "state",
                    "city", "profession_type"}) {
                member.put(key, req.need(key));
            }
            // Localities are listed for Indian organisations only.
            for (String key : new String[] {"countrycode", "locality", "designation", "companyname", "graduation",
                    "post_graduation", "doctorate", "actual_device_id"}) {
                member.put(key, req.get(key));
            }
            member.put("phonenumber", phone);
            member.put("photo", req.upload(store, "photo"));
            member.put("verified", true);
            store.insert("members", "user_id", member);
            Map<String, Object> membership = new HashMap<>();
            membership.put("organisation_id", org.get("organisation_id"));
            membership.put("user_id", member.get("user_id"));
            membership.put("join_status", 3);
            membership.put("is_official", false);
            membership.put("is_owner", false);
            membership.put("privileges", 0);
            membership.put("designation", "Member");
            membership.put("date", today());
            for (int i = 1; i <= 5; i++) {
                membership.put("field" + i + "_value", req.get("field" + i + "_value"));
            }
            store.insert("memberships", "membership_id", membership);
            return "success," + member.get("user_id");
        });

        // The designations an official can be given, from the reference data.
        server.head("get_organisation_designations", req -> {
            org(store, req);
            Map<String, Object> answer = new HashMap<>();
            answer.put("designations", designations(store));
            return answer;
        });

        // Makes a member an official with a designation and privileges, edits them, or (designation "Member") makes
        // the official a plain member again.
        server.head("upgrade_member_test", req -> {
            Map<String, Object> membership = membership(store, req);
            if (!official(membership) && !Integer.valueOf(3).equals(membership.get("join_status"))) {
                throw new HttpError(404, "not a member of the organisation");
            }
            String designation = req.need("designation");
            if (designation.equals("Member")) {
                membership.put("is_official", false);
                membership.put("privileges", 0);
                membership.put("designation", "Member");
                return "Changed to member successfully!";
            }
            if (!designations(store).contains(designation)) {
                throw new HttpError(400, "unknown designation " + designation);
            }
            boolean wasOfficial = official(membership);
            membership.put("is_official", true);
            membership.put("privileges", req.needInt("privileges") & OrgHeads.ALL_PRIVILEGES);
            membership.put("designation", designation);
            membership.put("join_status", 3);
            return wasOfficial ? "Official updated successfully!" : "Member upgraded successfully!";
        });

        // The matrimony profiles an organisation created.
        server.head("get_matrimonyprofiles_org", req -> {
            String orgId = String.valueOf(org(store, req).get("organisation_id"));
            List<Map<String, Object>> profiles = new ArrayList<>();
            for (Map<String, Object> p : store.select("matprofiles", row -> Store.str(row, "organisation_id").equals(orgId))) {
                Map<String, Object> item = new HashMap<>();
                item.put("firstname", Store.str(p, "firstname"));
                item.put("matid", p.get("matid"));
                item.put("gender", Store.str(p, "gender"));
                item.put("profileimage", Store.str(p, "profileimage"));
                profiles.add(item);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("profiles", profiles);
            return answer;
        });
    }

    /** The organisation named by the request's organisation_id, or a 404. */
    private static Map<String, Object> org(Store store, StandInServer.Req req) throws HttpError {
        Map<String, Object> org = store.get("orgs", req.needInt("organisation_id"));
        if (org == null) {
            throw new HttpError(404, "no organisation " + req.get("organisation_id"));
        }
        return org;
    }

    /** The membership of the request's user_id in its organisation_id, or a 403. */
    private static Map<String, Object> membership(Store store, StandInServer.Req req) throws HttpError {
        Object orgId = org(store, req).get("organisation_id");
        int userId = req.needInt("user_id");
        Map<String, Object> membership = store.first("memberships",
                m -> m.get("organisation_id").equals(orgId) && m.get("user_id").equals(userId));
        if (membership == null) {
            throw new HttpError(403, "user " + userId + " is not in organisation " + orgId);
        }
        return membership;
    }

    private static boolean official(Map<String, Object> membership) {
        return Boolean.TRUE.equals(membership.get("is_official"));
    }

    private static Map<String, Object> postMessage(Store store, StandInServer.Req req, String kind) throws HttpError {
        Map<String, Object> row = new HashMap<>();
        row.put("organisation_id", org(store, req).get("organisation_id"));
        row.put("user_id", req.needInt("user_id"));
        row.put("kind", kind);
        row.put("message", req.get("message"));
        row.put("date", now());
        return store.insert("orgmessages", "message_id", row);
    }

    /** A message as the app's JOrgMessage. */
    private static Map<String, Object> message(Store store, Map<String, Object> row) throws HttpError {
        Map<String, Object> item = new HashMap<>();
        item.put("message_id", row.get("message_id"));
        item.put("message", row.get("message"));
        item.put("date", row.get("date"));
        item.put("posted_by", name(store, (Integer) row.get("user_id")));
        return item;
    }

    /** A reply as the app's JOrgReply. */
    private static Map<String, Object> reply(Store store, Map<String, Object> row) throws HttpError {
        Map<String, Object> item = new HashMap<>();
        item.put("message", row.get("message"));
        item.put("date", row.get("date"));
        item.put("posted_by", name(store, (Integer) row.get("user_id")));
        return item;
    }

    private static String name(Store store, int userId) throws HttpError {
        Map<String, Object> member = EntryHeads.member(store, userId);
        return (Store.str(member, "firstname") + " " + Store.str(member, "surname")).trim();
    }

    private static List<String> designations(Store store) {
        List<String> names = new ArrayList<>();
        for (JsonElement d : store.data.getAsJsonArray("designations")) {
            names.add(d.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH));
    }

    /** A membership's date, as OrgHeads writes it. */
    private static String today() {
        return LocalDate.now().toString();
    }
}
