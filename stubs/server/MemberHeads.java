/*
 * Stand-in backend, area "members": the member directory, direct messages, the global (organisations') messages, the
 * forum, referrals and the member's own profile.
 * Tables of its own (id field first):
 *   conversations  conversation_id; sender_id (who wrote first), receiver_id
 *   messages       message_id; conversation_id, sender_id, message, message_type, datestamp (dd-MM-yyyy HH:mm)
 *   questions      question_id; global_id, community_id (the asker's: the forum is that of a community), topic_id,
 *                  user_id, question, datestamp, reported_by (user id, once reported)
 *   responses      response_id; question_id, user_id, response, response_type, datestamp, reported_by
 * A global id is a member's (members.global_id, given at signup by EntryHeads).
 * It reads the organisations' official messages: the "orgmessages" of OrgAdminHeads whose kind is "official".
 * A member's religion/community may be changed three times (field community_changes of members).
 */
package server;

import server.StandInServer.HttpError;
import server.StandInServer.Req;

import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MemberHeads {

    /** How many times a member may change religion or community. */
    static final int COMMUNITY_CHANGES = 3;

    private MemberHeads() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // The members at a place ("All" or nothing = any state/city) and of a mother tongue, verified or not, the asker too.
        server.head("get_community_members", req -> {
            int userId = id(EntryHeads.member(store, req.needInt("user_id")));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> m : store.select("members", m -> any(req, "countrycode", m) && any(req, "state", m)
                    && any(req, "city", m) && any(req, "language_id", m))) {
                int otherId = id(m);
                Map<String, Object> conversation = conversation(store, userId, otherId);
                Map<String, Object> item = new HashMap<>();
                item.put("name", name(m));
                item.put("fathername", "");
                for (String key : new String[] {"locality", "city", "companyname", "designation"}) {
                    item.put(key, Store.str(m, key));
                }
                item.put("profileimage", Store.str(m, "photo"));
                item.put("age", age(Store.str(m, "dob")));
                item.put("receiver_id", otherId == userId ? -1 : otherId);
                item.put("conversation_id", conversation == null ? -1 : conversation.get("conversation_id"));
                found.add(item);
            }
            return answer("members", found);
        });

        server.head("get_language_list", req -> answer("languages", store.data.get("languages")));

        // A message to a member, in the conversation named or else in the one between the two (made when none).
        server.head("send_message", req -> {
            int senderId = id(EntryHeads.member(store, req.needInt("sender_id")));
            int receiverId = id(EntryHeads.member(store, req.needInt("receiver_id")));
            String text = req.need("message");
            if (senderId == receiverId) {
                throw new HttpError(400, "a message to oneself");
            }
            Map<String, Object> conversation;
            if (!req.get("conversation_id").isEmpty()) {
                conversation = store.get("conversations", req.needInt("conversation_id"));
                if (conversation == null || conversation != conversation(store, senderId, receiverId)) {
                    throw new HttpError(404, "no conversation " + req.get("conversation_id") + " between the two");
                }
            } else {
                conversation = conversation(store, senderId, receiverId);
                if (conversation == null) {
                    conversation = new HashMap<>();
                    conversation.put("sender_id", senderId);
                    conversation.put("receiver_id", receiverId);
                    store.insert("conversations", "conversation_id", conversation);
                }
            }
            Map<String, Object> message = new HashMap<>();
            message.put("conversation_id", conversation.get("conversation_id"));
            message.put("sender_id", senderId);
            message.put("message", text);
            message.put("message_type", req.get("message_type"));
            message.put("datestamp", now());
            store.insert("messages", "message_id", message);
            return "success";
        });

        // The member's conversations, latest first, each named after the other member.
        server.head("view_messages", req -> {
            int userId = id(EntryHeads.member(store, req.needInt("user_id")));
            List<Map<String, Object>> lasts = new ArrayList<>();
            for (Map<String, Object> c : store.select("conversations", c -> c.get("sender_id").equals(userId)
                    || c.get("receiver_id").equals(userId))) {
                List<Map<String, Object>> messages = messages(store, c);
                if (!messages.isEmpty()) {
                    lasts.add(messages.get(messages.size() - 1));
                }
            }
            lasts.sort((a, b) -> (Integer) b.get("message_id") - (Integer) a.get("message_id"));
            List<Map<String, Object>> heads = new ArrayList<>();
            for (Map<String, Object> last : lasts) {
                Map<String, Object> c = store.get("conversations", (Integer) last.get("conversation_id"));
                Object otherId = c.get("sender_id").equals(userId) ? c.get("receiver_id") : c.get("sender_id");
                Map<String, Object> other = store.get("members", (Integer) otherId);
                Map<String, Object> head = new HashMap<>();
                head.put("name", name(other));
                head.put("profileimage", Store.str(other, "photo"));
                head.put("conversation_id", c.get("conversation_id"));
                head.put("lastmessage", last.get("message"));
                head.put("datestamp", last.get("datestamp"));
                head.put("members", c.get("sender_id") + "-$-" + c.get("receiver_id"));
                heads.add(head);
            }
            return answer("messages", heads);
        });

        // The messages of a conversation, oldest first.
        server.head("view_message_details", req -> {
            Map<String, Object> c = store.get("conversations", req.needInt("conversation_id"));
            if (c == null) {
                throw new HttpError(404, "no conversation " + req.get("conversation_id"));
            }
            List<Map<String, Object>> details = new ArrayList<>();
            for (Map<String, Object> m : messages(store, c)) {
                Map<String, Object> item = new HashMap<>();
                for (String key : new String[] {"message", "message_type", "datestamp", "sender_id"}) {
                    item.put(key, m.get(key));
                }
                details.add(item);
            }
            return answer("messages_details", details);
        });

        // The organisations' official messages, latest first, for a registered reader.
        server.head("get_global_organisation_messages", req -> {
            byGlobalId(store, req.need("global_id"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> m : store.select("orgmessages", m -> "official".equals(m.get("kind")))) {
                Map<String, Object> org = store.get("orgs", (Integer) m.get("organisation_id"));
                Map<String, Object> item = new HashMap<>();
                item.put("message", Store.str(m, "message"));
                item.put("imagepath", "");
                item.put("date", Store.str(m, "date"));
                item.put("community_name", org == null ? "" : Store.str(org, "organisation_name"));
                item.put("message_type", "Official message");
                found.add(item);
            }
            Collections.reverse(found);
            return answer("messages", found);
        });

        // The forum of the reader's community: its questions not reported, latest first.
        server.head("view_questions", req -> {
            String communityId = Store.str(byGlobalId(store, req.need("global_id")), "community_id");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> q : store.select("questions", q -> communityId.equals(Store.str(q, "community_id"))
                    && !q.containsKey("reported_by"))) {
                Map<String, Object> item = new HashMap<>();
                item.put("firstname", Store.str(store.get("members", (Integer) q.get("user_id")), "firstname"));
                item.put("question", q.get("question"));
                item.put("datestamp", q.get("datestamp"));
                item.put("question_id", q.get("question_id"));
                item.put("user_type", "member");
                found.add(item);
            }
            Collections.reverse(found);
            return answer("questions", found);
        });

        server.head("add_questions", req -> {
            Map<String, Object> asker = EntryHeads.member(store, req.needInt("user_id"));
            Map<String, Object> q = new HashMap<>();
            q.put("global_id", req.need("global_id"));
            q.put("community_id", Store.str(asker, "community_id"));
            q.put("topic_id", req.needInt("topic_id"));
            q.put("user_id", id(asker));
            q.put("question", req.need("question"));
            q.put("datestamp", now());
            store.insert("questions", "question_id", q);
            return "success";
        });

        server.head("abuse_question", req -> report(store, req, "questions", "question_id"));

        // The replies to a question not reported, oldest first.
        server.head("view_responses", req -> {
            Object questionId = row(store, "questions", req.needInt("question_id")).get("question_id");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> r : store.select("responses", r -> questionId.equals(r.get("question_id")) && !r.containsKey("reported_by"))) {
                Map<String, Object> item = new HashMap<>();
                item.put("firstname", Store.str(store.get("members", (Integer) r.get("user_id")), "firstname"));
                for (String key : new String[] {"response", "datestamp", "response_type", "response_id"}) {
                    item.put(key, r.get(key));
                }
                found.add(item);
            }
            return answer("responses", found);
        });

        server.head("add_response", req -> {
            Map<String, Object> r = new HashMap<>();
            r.put("question_id", row(store, "questions", req.needInt("question_id")).get("question_id"));
            r.put("user_id", id(EntryHeads.member(store, req.needInt("user_id"))));
            r.put("response_type", req.need("response_type"));
            r.put("response", req.need("response"));
            r.put("datestamp", now());
            store.insert("responses", "response_id", r);
            return "success";
        });

        server.head("abuse_response", req -> report(store, req, "responses", "response_id"));

        // The members who gave this member as their referrer; status 1 once they have joined (verified).
        server.head("my_referrals", req -> {
            Map<String, Object> member = EntryHeads.member(store, req.needInt("user_id"));
            String userId = String.valueOf(id(member));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> m : store.select("members", m -> Store.str(m, "referrer_id").equals(userId))) {
                Map<String, Object> item = new HashMap<>();
                item.put("firstname", Store.str(m, "firstname"));
                item.put("status", Boolean.TRUE.equals(m.get("verified")) ? 1 : 0);
                found.add(item);
            }
            Map<String, Object> answer = answer("referrals", found);
            answer.put("community", EntryHeads.community(store, Store.str(member, "community_id")));
            return answer;
        });

        // The member's profile with names (not ids) of religion, language, community and country.
        server.head("get_userprofile", req -> {
            Map<String, Object> m = EntryHeads.member(store, req.needInt("user_id"));
            Map<String, Object> profile = new HashMap<>();
            for (String key : new String[] {"city", "companyname", "designation", "dob", "doctorate", "email", "firstname",
                    "gender", "graduation", "locality", "post_graduation", "profession_type", "state", "surname"}) {
                profile.put(key, Store.str(m, key));
            }
            profile.put("community", EntryHeads.community(store, Store.str(m, "community_id")));
            profile.put("religion", named(store, "religions", Store.str(m, "religion_id")));
            profile.put("language", named(store, "languages", Store.str(m, "language_id")));
            profile.put("country", named(store, "countries", Store.str(m, "countrycode")));
            profile.put("profileimage", Store.str(m, "photo"));
            profile.put("can_change_community", changes(m) < COMMUNITY_CHANGES);
            profile.put("password", "");
            return profile;
        });

        // The edited profile (multipart). State, city, locality, designation and company are what is sent ("" when
        // not); the password and the photo change only when sent. A changed religion or community counts.
        server.head("update_userprofile", req -> {
            Map<String, Object> m = EntryHeads.member(store, req.needInt("user_id"));
            boolean communityChanged = !Store.str(m, "religion_id").equals(req.get("religion_id"))
                    || !Store.str(m, "community_id").equals(req.get("community_id"));
            if (communityChanged && changes(m) >= COMMUNITY_CHANGES) {
                throw new HttpError(403, "religion/community changed " + COMMUNITY_CHANGES + " times already");
            }
            Map<String, Object> update = new HashMap<>();
            for (String key : new String[] {"surname", "firstname", "gender", "email", "dob"}) {
                update.put(key, req.need(key));
            }
            for (String key : new String[] {"religion_id", "language_id", "community_id", "countrycode"}) {
                update.put(key, req.needInt(key));
            }
            for (String key : new String[] {"state", "city", "locality", "graduation", "post_graduation", "doctorate",
                    "profession_type", "designation", "companyname"}) {
                update.put(key, req.get(key));
            }
            if (!req.get("password").isEmpty()) {
                update.put("password", req.get("password"));
            }
            if (!req.get("photo").isEmpty()) {
                update.put("photo", req.upload(store, "photo"));
            }
            update.put("actual_device_id", req.get("actual_device_id"));
            if (communityChanged) {
                update.put("community_changes", changes(m) + 1);
            }
            m.putAll(update);
            return "success";
        });
    }

    /** A filter param that is absent or "All", or equals the member's field. */
    private static boolean any(Req req, String key, Map<String, Object> member) {
        String value = req.get(key);
        return value.isEmpty() || value.equalsIgnoreCase("All") || value.equalsIgnoreCase(Store.str(member, key));
    }

    /** The conversation between two members, whoever wrote first; null when there is none. */
    private static Map<String, Object> conversation(Store store, int one, int other) {
        return store.first("conversations", c -> c.get("sender_id").equals(one) && c.get("receiver_id").equals(other)
                || c.get("sender_id").equals(other) && c.get("receiver_id").equals(one));
    }

    private static List<Map<String, Object>> messages(Store store, Map<String, Object> conversation) {
        return store.select("messages", m -> m.get("conversation_id").equals(conversation.get("conversation_id")));
    }

    /** Marks a question or a reply as reported by the member; it is no longer listed. */
    private static String report(Store store, Req req, String table, String idField) throws HttpError {
        Map<String, Object> row = row(store, table, req.needInt(idField));
        row.put("reported_by", id(EntryHeads.member(store, req.needInt("user_id"))));
        return "success";
    }

    /** The member of a global id, or a 404. */
    private static Map<String, Object> byGlobalId(Store store, String globalId) throws HttpError {
        Map<String, Object> member = store.first("members", m -> Store.str(m, "global_id").equals(globalId));
        if (member == null) {
            throw new HttpError(404, "no member with global id " + globalId);
        }
        return member;
    }

    private static Map<String, Object> row(Store store, String table, int id) throws HttpError {
        Map<String, Object> row = store.get(table, id);
        if (row == null) {
            throw new HttpError(404, "no " + table + " " + id);
        }
        return row;
    }

    /** The name of an id in a reference list of data.json ("" when unknown). */
    private static String named(Store store, String list, String id) {
        for (JsonElement e : store.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static int changes(Map<String, Object> member) {
        return (Integer) member.getOrDefault("community_changes", 0);
    }

    private static int id(Map<String, Object> member) {
        return (Integer) member.get("user_id");
    }

    private static String name(Map<String, Object> member) {
        return (Store.str(member, "firstname") + " " + Store.str(member, "surname")).trim();
    }

    /** Whole years since a date of birth yyyy-MM-dd; 0 when there is none. */
    private static int age(String dob) {
        try {
            return Period.between(LocalDate.parse(dob), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
    }

    private static Map<String, Object> answer(String key, Object list) {
        Map<String, Object> answer = new HashMap<>();
        answer.put(key, list);
        return answer;
    }
}
