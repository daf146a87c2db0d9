/*
 * Robolectric tests for the member directory, direct messages, conversations, organisations'
 * messages, the community forum, referrals and the location and language pickers. Each test seeds
 * the StandIn server store with `member`, `question` and `row`, records the logged-in ids with
 * `login`, and may replace an endpoint's handler to delay or fail answers. Screens are reached by
 * taking the intent the previous screen started (`next`) and building that activity (`open`).
 * Asynchronous answers are awaited with `waitFor`, which runs the main looper and rechecks a
 * condition. The static helpers are shared with `MemberEditProfileTest`.
 */
package air.animatorapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import air.animatorapp.android.util.Utils;

import server.StandInServer;

/** Issue 8: the member directory, direct messages, conversations, global messages, the forum and referrals. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    /**
     * Each test gets a fresh server store and fresh handlers.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void directoryListsMembersByPlaceAndLanguage() {
        // Four members: two in Mumbai, one of them with language 3, plus one in Pune and one in
        // Surat; the logged-in member is language 2 in Mumbai.
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        member("Bharat", "Maharashtra", "Pune", 2);
        member("Chetan", "Maharashtra", "Mumbai", 3);
        member("Divya", "Gujarat", "Surat", 3);
        login(me);
        ListActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Launcher row 16 opens MainActivity, which in turn starts the directory.
        clickRow(launcher.getListView(), 16);
        Activity main = open(launcher, MainActivity.class);
        Intent toMembers = next(main, ViewMembersActivity.class);
        ViewMembersActivity members = Robolectric.buildActivity(ViewMembersActivity.class, toMembers).setup().get();
        // With no filters yet, all four members are listed.
        waitFor("all members", () -> names(members.getListView()).size() == 4);

        StandIn.click(members, R.id.btn_select_location);
        Intent toLocation = next(members, SelectLocationActivity.class);
        Activity location = Robolectric.buildActivity(SelectLocationActivity.class, toLocation).setup().get();
        Spinner state = location.findViewById(R.id.spinner_state);
        waitFor("the states", () -> state.getCount() > 1);
        select(state, "Maharashtra");
        select(location.findViewById(R.id.spinner_city), "Mumbai");
        // Passes the picker's result to the directory as an activity result; only the two Mumbai
        // members should remain, in store order.
        submit(location, members, toLocation);
        waitFor("the members in Mumbai", () -> names(members.getListView()).equals(Arrays.asList("Asha Patil", "Chetan Patil")));

        StandIn.click(members, R.id.btn_select_language);
        Intent toLanguage = next(members, SelectCasteActivity.class);
        Activity language = Robolectric.buildActivity(SelectCasteActivity.class, toLanguage).setup().get();
        Spinner languages = language.findViewById(R.id.spinner_language);
        waitFor("the languages", () -> languages.getCount() > 1);
        select(languages, "Gujarati");
        submit(language, members, toLanguage);
        // Only the Mumbai member with language_id 3 remains, so this relies on id 3 being listed
        // as Gujarati.
        waitFor("the Gujarati members in Mumbai", () -> names(members.getListView()).equals(Arrays.asList("Chetan Patil")));
        // Both filter buttons must echo the chosen values, with India appended to the location.
        assertEquals("Location\nMumbai,Maharashtra,India", text(members.getWindow().getDecorView(), R.id.btn_select_location));
        assertEquals("Language:\nGujarati", text(members.getWindow().getDecorView(), R.id.btn_select_language));
    }

    @Test
    public void memberRowSendsDirectMessage() {
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        int chetan = member("Chetan", "Maharashtra", "Mumbai", 3);
        login(me);
        // These extras ask for every state, city and language in India, skipping the launcher and
        // pickers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewMembersActivity.class)
                .putExtra("key_search_country", "India").putExtra("key_search_state", "All")
                .putExtra("key_search_city", "All").putExtra("key_search_language_name", "All");
        ViewMembersActivity members = Robolectric.buildActivity(ViewMembersActivity.class, intent).setup().get();
        waitFor("the members", () -> names(members.getListView()).size() == 2);
        List<View> rows = rows(members.getListView());
        // The first row is the logged-in member, who gets no send button; the second row's button
        // must react to the click.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.btn_send_msg).getVisibility());
        assertTrue(rows.get(1).findViewById(R.id.btn_send_msg).performClick());

        SendMsgActivity send = open(members, SendMsgActivity.class);
        // An empty message is refused with a toast before any request is made.
        clickText(send, R.string.members_btn_send);
        assertEquals("Please type a message to send.", ShadowToast.getTextOfLatestToast());
        StandIn.type(send, R.id.edit_msg, "Namaste Chetan");
        clickText(send, R.string.members_btn_send);
        waitFor("the message sent", send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // The only stored message must carry the sender's id and point to a conversation whose
        // receiver is the other member.
        Map<String, Object> message = standIn.server.store.first("messages", m -> true);
        assertEquals("Namaste Chetan", message.get("message"));
        assertEquals(me, message.get("sender_id"));
        Map<String, Object> conversation = standIn.server.store.get("conversations", (Integer) message.get("conversation_id"));
        assertEquals(chetan, conversation.get("receiver_id"));
    }

    @Test
    public void leavingWhileAMessageIsSentClosesTheBusyDialog() {
        // Delays the answer by 300 ms, so the busy dialog is still up when the screen stops.
        standIn.server.head("send_message", req -> {
            sleep(300);
            return "success";
        });
        ActivityController<SendMsgActivity> send = sendMessageScreen();
        StandIn.type(send.get(), R.id.edit_msg, "Namaste Chetan");
        clickText(send.get(), R.string.members_btn_send);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Stopping the screen while the request is pending must dismiss the busy dialog.
        send.pause().stop();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMessageWhoseAnswerTimesOutIsNotSentAgain() {
        AtomicInteger posts = new AtomicInteger();
        // The first post answers only after 10.5 s and later posts answer at once, so a resend
        // would be counted.
        standIn.server.head("send_message", req -> {
            if (posts.incrementAndGet() == 1) {
                sleep(10500);
            }
            return "success";
        });
        ActivityController<SendMsgActivity> send = sendMessageScreen();
        StandIn.type(send.get(), R.id.edit_msg, "Namaste Chetan");
        clickText(send.get(), R.string.members_btn_send);

        // Sleeps past the slow answer; then either a finished screen or an error toast is
        // accepted, but exactly one post may have reached the server.
        sleep(11000);
        waitFor("the answer", () -> send.get().isFinishing()
                || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error sending message!"));
        assertEquals(1, posts.get());
    }

    @Test
    public void conversationShowsMessagesOfBothMembers() {
        int asha = member("Asha", "Maharashtra", "Mumbai", 2);
        int chetan = member("Chetan", "Maharashtra", "Mumbai", 3);
        // A conversation started by the other member, holding one message from him.
        Map<String, Object> c = row("sender_id", chetan, "receiver_id", asha);
        standIn.server.store.insert("conversations", "conversation_id", c);
        standIn.server.store.insert("messages", "message_id", row("conversation_id", c.get("conversation_id"),
                "sender_id", chetan, "message", "Hello Asha", "message_type", "text", "datestamp", "01-01-2024 10:00"));

        login(asha);
        ListView heads = chatHeads();
        assertEquals("Chetan Patil", text(rows(heads).get(0), R.id.text_name));
        assertEquals("Hello Asha", text(rows(heads).get(0), R.id.text_lastmessage));
        // Opening the only chat head must show its single message as received.
        ListView thread = thread(heads, 1);
        Activity details = (Activity) thread.getContext();
        assertEquals("Hello Asha", bubble(rows(thread).get(0), false));
        StandIn.type(details, R.id.edit_new_msg, "Hi Chetan");
        StandIn.click(details, R.id.btn_sendmsg);
        // The reply must be appended as a second, sent bubble and the input must be cleared.
        waitFor("the reply", () -> thread.getAdapter().getCount() == 2);
        assertEquals("Hi Chetan", bubble(rows(thread).get(1), true));
        assertEquals("", text(details.getWindow().getDecorView(), R.id.edit_new_msg));

        // Logged in as the other member, the same two messages must appear with sent and received
        // swapped.
        login(chetan);
        heads = chatHeads();
        assertEquals("Asha Patil", text(rows(heads).get(0), R.id.text_name));
        assertEquals("Hi Chetan", text(rows(heads).get(0), R.id.text_lastmessage));
        ListView other = thread(heads, 2);
        assertEquals("Hello Asha", bubble(rows(other).get(0), true));
        assertEquals("Hi Chetan", bubble(rows(other).get(1), false));
    }

    @Test
    public void globalMessagesShowOrganisationsOfficialMessages() {
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        login(me);
        // One organisation with an official message and a member message; only the official one
        // may be listed.
        Map<String, Object> org = standIn.server.store.insert("orgs", "organisation_id", row("organisation_name", "Patil Samaj"));
        standIn.server.store.insert("orgmessages", "message_id", row("organisation_id", org.get("organisation_id"),
                "user_id", me, "kind", "official", "message", "Annual meet on Sunday", "date", "5 Jan 2024, 10:00"));
        standIn.server.store.insert("orgmessages", "message_id", row("organisation_id", org.get("organisation_id"),
                "user_id", me, "kind", "member", "message", "Who brings the sweets?", "date", "5 Jan 2024, 11:00"));
        // The "function" extra makes MainActivity start ViewMessagesActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("function", "view_messages");
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewMessagesActivity messages = open(main, ViewMessagesActivity.class);
        waitFor("the messages", () -> messages.getListView().getAdapter().getCount() == 1);
        View row = rows(messages.getListView()).get(0);
        assertEquals("Annual meet on Sunday", text(row, R.id.textview1));
        assertEquals("5 Jan 2024, 10:00", text(row, R.id.textTimestamp));
    }

    @Test
    public void forumPostsAndReportsQuestions() {
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        int other = member("Bharat", "Maharashtra", "Pune", 2);
        login(me);
        // One question from a member of the same community (language 2 gives community 1) and one
        // from community 4; only the first is listed.
        question(other, "Where is the temple?");
        question(member("Chetan", "Maharashtra", "Mumbai", 3), "A question of another community");
        ViewForumActivity forum = Robolectric.setupActivity(ViewForumActivity.class);
        waitFor("the questions", () -> list(forum, "QUESTIONS_LIST").getAdapter().getCount() == 1);

        clickText(forum, R.string.members_btn_post_question);
        idle();
        // Surrounding spaces are typed so the check below shows the stored question is trimmed.
        StandIn.type(forum, R.id.edit_question, "  When is the next meeting?  ");
        StandIn.click(forum, R.id.btn_submit);
        // The list may be null while its fragment is being replaced, hence the null check before
        // counting.
        waitFor("the list with my question", () -> list(forum, "QUESTIONS_LIST") != null
                && list(forum, "QUESTIONS_LIST").getAdapter().getCount() == 2);
        List<View> rows = rows(list(forum, "QUESTIONS_LIST"));
        // The new question comes first and shows only the asker's first name.
        assertEquals("When is the next meeting?", text(rows.get(0), R.id.text_question));
        assertEquals("Asha", text(rows.get(0), R.id.text_name));

        // Reporting the other member's question and confirming must remove it, leaving only the
        // new one.
        assertTrue(rows.get(1).findViewById(R.id.imageview_report).performClick());
        confirm();
        waitFor("the reported question gone", () -> list(forum, "QUESTIONS_LIST").getAdapter().getCount() == 1);
        assertEquals("When is the next meeting?", text(rows(list(forum, "QUESTIONS_LIST")).get(0), R.id.text_question));
    }

    @Test
    public void questionRepliesArePostedAndReported() {
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        int other = member("Bharat", "Maharashtra", "Pune", 2);
        login(me);
        int questionId = question(other, "Where is the temple?");
        // One existing reply, so the question's reply list starts with a count of 1.
        standIn.server.store.insert("responses", "response_id", row("question_id", questionId, "user_id", other,
                "response", "Near the station", "response_type", "text", "datestamp", "01-01-2024 10:00"));
        ViewForumActivity forum = Robolectric.setupActivity(ViewForumActivity.class);
        waitFor("the questions", () -> list(forum, "QUESTIONS_LIST").getAdapter().getCount() == 1);
        clickRow(list(forum, "QUESTIONS_LIST"), 0);
        ViewRepliesActivity replies = open(forum, ViewRepliesActivity.class);
        waitFor("the replies", () -> list(replies, "REPLIES_LIST").getAdapter().getCount() == 1);

        clickText(replies, R.string.members_btn_post_reply);
        idle();
        StandIn.type(replies, R.id.edit_reply, "Thank you");
        StandIn.click(replies, R.id.btn_submit);
        waitFor("the list with my reply", () -> list(replies, "REPLIES_LIST") != null
                && list(replies, "REPLIES_LIST").getAdapter().getCount() == 2);
        List<View> rows = rows(list(replies, "REPLIES_LIST"));
        // The new reply is appended last and shows only the first name.
        assertEquals("Thank you", text(rows.get(1), R.id.text_response));
        assertEquals("Asha", text(rows.get(1), R.id.text_name));

        // Reporting the older reply and confirming must leave only the new one.
        assertTrue(rows.get(0).findViewById(R.id.imageview_report).performClick());
        confirm();
        waitFor("the reported reply gone", () -> list(replies, "REPLIES_LIST").getAdapter().getCount() == 1);
        assertEquals("Thank you", text(rows(list(replies, "REPLIES_LIST")).get(0), R.id.text_response));
    }

    @Test
    public void leavingTheReferralsBeforeAFailedAnswerDoesNotCrash() {
        login(member("Asha", "Maharashtra", "Mumbai", 2));
        // The referrals request fails after 300 ms, by which time the screen is destroyed.
        standIn.server.head("my_referrals", req -> {
            sleep(300);
            throw new StandInServer.HttpError(503, "busy");
        });
        ActivityController<ViewReferralsActivity> referrals = Robolectric.buildActivity(ViewReferralsActivity.class).setup();

        referrals.pause().stop().destroy();
        // Waits a second of real time so the late failure reaches the destroyed screen; the test
        // passes if nothing throws.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the answer", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void pickersWithoutTheirListsAskForAChoice_aLocationOutsideIndiaIsAnyStateAndCity() {
        login(member("Asha", "Maharashtra", "Mumbai", 2));
        Activity location = Robolectric.setupActivity(SelectLocationActivity.class);
        Spinner state = location.findViewById(R.id.spinner_state);
        waitFor("the states", () -> state.getCount() > 1);
        select(state, "Maharashtra");
        select(location.findViewById(R.id.spinner_city), "Mumbai");
        // Switching the country to Nepal after picking a state and city must return "All" for
        // both.
        select(location.findViewById(R.id.spinner_country), "Nepal");
        clickText(location, R.string.entry_btn_submit);
        assertEquals("Nepal", shadowOf(location).getResultIntent().getStringExtra("country"));
        assertEquals("All", shadowOf(location).getResultIntent().getStringExtra("state"));
        assertEquals("All", shadowOf(location).getResultIntent().getStringExtra("city"));

        // Both the address and the language lists now fail to load.
        standIn.server.head("get_addressjson", req -> {
            throw new StandInServer.HttpError(503, "down");
        });
        standIn.server.head("get_language_list", req -> {
            throw new StandInServer.HttpError(503, "down");
        });
        Activity noAddresses = Robolectric.setupActivity(SelectLocationActivity.class);
        waitFor("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error connecting"));
        // The screen asks for the addresses twice: a later failure must not cover the toasts checked below.
        VanshApp.getInstance().cancelPendingRequests("addresses_request_tag");
        clickText(noAddresses, R.string.entry_btn_submit);
        // Without a state list, India still needs a state, so submitting is refused and the screen
        // stays open.
        assertEquals("Please select a State!", ShadowToast.getTextOfLatestToast());
        assertFalse(noAddresses.isFinishing());
        select(noAddresses.findViewById(R.id.spinner_country), "Nepal");
        clickText(noAddresses, R.string.entry_btn_submit);
        // A country outside India is accepted even though no addresses loaded.
        assertEquals("All", shadowOf(noAddresses).getResultIntent().getStringExtra("state"));

        Activity noLanguages = Robolectric.setupActivity(SelectCasteActivity.class);
        // The language picker reports its failed load and refuses to submit without a language.
        waitFor("the failure", () -> "Error getting language data!".equals(ShadowToast.getTextOfLatestToast()));
        clickText(noLanguages, R.string.entry_btn_submit);
        assertEquals("Please select a Language!", ShadowToast.getTextOfLatestToast());
        assertFalse(noLanguages.isFinishing());
    }

    @Test
    public void referralsShowJoinedAndRemindTheOthers() {
        int me = member("Asha", "Maharashtra", "Mumbai", 2);
        // Changes are made on the map the store returns; one referral is verified and one is not.
        Map<String, Object> bharat = standIn.server.store.get("members", member("Bharat", "Maharashtra", "Pune", 2));
        bharat.put("referrer_id", me);
        bharat.put("verified", true);
        standIn.server.store.get("members", member("Kiran", "Maharashtra", "Pune", 2)).put("referrer_id", me);
        login(me);
        ViewReferralsActivity referrals = Robolectric.setupActivity(ViewReferralsActivity.class);
        ListView list = ((android.support.v4.app.ListFragment) referrals.getSupportFragmentManager()
                .findFragmentById(R.id.referrals_list)).getListView();
        // Two referrals: the verified one shows its status and no remind button, the other hides
        // the status.
        waitFor("the referrals", () -> list.getAdapter().getCount() == 2);
        List<View> rows = rows(list);
        assertEquals("Bharat", text(rows.get(0), R.id.text_name));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.text_status).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.btn_remind).getVisibility());
        assertEquals("Kiran", text(rows.get(1), R.id.text_name));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.text_status).getVisibility());

        // Remind starts a chooser wrapping a share intent whose text names the referral and the
        // community (Maratha, community 1).
        assertTrue(rows.get(1).findViewById(R.id.btn_remind).performClick());
        Intent chooser = shadowOf(referrals).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Kiran, this is to remind you that I have added you to Maratha community"));
    }

    // ---- helpers

    /** Me, logged in, on the send-message screen for Chetan, opened from his row of the directory. */
    ActivityController<SendMsgActivity> sendMessageScreen() {
        login(member("Asha", "Maharashtra", "Mumbai", 2));
        member("Chetan", "Maharashtra", "Mumbai", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewMembersActivity.class)
                .putExtra("key_search_country", "India").putExtra("key_search_state", "All")
                .putExtra("key_search_city", "All").putExtra("key_search_language_name", "All");
        ViewMembersActivity members = Robolectric.buildActivity(ViewMembersActivity.class, intent).setup().get();
        waitFor("the members", () -> names(members.getListView()).size() == 2);
        // Row 1 is the other member; his send button starts SendMsgActivity.
        assertTrue(rows(members.getListView()).get(1).findViewById(R.id.btn_send_msg).performClick());
        return Robolectric.buildActivity(SendMsgActivity.class, next(members, SendMsgActivity.class)).setup();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /** A member as signup leaves one, not verified (religion Hindu; community Maratha for Marathi, Patel for Gujarati);
     * returns the user id. */
    int member(String firstname, String state, String city, int languageId) {
        Map<String, Object> m = row("firstname", firstname, "surname", "Patil", "gender", "M", "dob", "",
                "email", firstname.toLowerCase() + "@mail.example", "religion_id", 1, "language_id", languageId,
                "community_id", languageId == 2 ? 1 : 4, "countrycode", 91, "state", state, "city", city, "locality", "",
                "designation", "", "companyname", "", "photo", "");
        // The user id exists only once insert has assigned it, so global_id is added afterwards;
        // community 1 and user 7 would give C1-7.
        standIn.server.store.insert("members", "user_id", m).put("global_id", "C" + m.get("community_id") + "-" + m.get("user_id"));
        return (Integer) m.get("user_id");
    }

    /** A question of the asker's community forum. */
    int question(int userId, String question) {
        Map<String, Object> asker = standIn.server.store.get("members", userId);
        // Copies the asker's global_id and community_id so the question appears only in that
        // community's forum, under topic 1.
        return (Integer) standIn.server.store.insert("questions", "question_id", row("global_id", asker.get("global_id"),
                "community_id", asker.get("community_id"), "topic_id", 1, "user_id", userId, "question", question,
                "datestamp", "01-01-2024 09:00")).get("question_id");
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments are read as key/value pairs: an odd count throws an index error, and a
        // non-String key throws a cast error.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    void login(int userId) {
        Utils.setMemberId(RuntimeEnvironment.getApplication(), String.valueOf(userId));
        // Sets both the member id and the global id, since screens read these ids; the member must
        // already be in the store.
        Utils.setGlobalId(RuntimeEnvironment.getApplication(), (String) standIn.server.store.get("members", userId).get("global_id"));
    }

    ListView chatHeads() {
        ViewChatsActivity chats = Robolectric.setupActivity(ViewChatsActivity.class);
        ListView heads = ((android.app.ListFragment) chats.getFragmentManager().findFragmentById(R.id.chat_heads_list)).getListView();
        // Waits for exactly one conversation, which is all that any caller seeds.
        waitFor("the conversations", () -> heads.getAdapter().getCount() == 1);
        return heads;
    }

    /** The conversation of the first chat head, once it shows that many messages. */
    static ListView thread(ListView heads, int count) {
        clickRow(heads, 0);
        // The activity started by clicking the head is taken from the list's own context.
        ViewChatDetailsActivity details = open((Activity) heads.getContext(), ViewChatDetailsActivity.class);
        ListView thread = ((android.app.ListFragment) details.getFragmentManager().findFragmentById(R.id.chats_list)).getListView();
        waitFor("the thread", () -> thread.getAdapter().getCount() == count);
        return thread;
    }

    /** The text of a chat bubble, checking that it is shown as sent (or received). */
    static String bubble(View row, boolean sent) {
        // A sent bubble must show the sent group and hide the received group, and the reverse for
        // a received bubble.
        assertEquals(View.VISIBLE, row.findViewById(sent ? R.id.group_sent : R.id.group_received).getVisibility());
        assertEquals(View.GONE, row.findViewById(sent ? R.id.group_received : R.id.group_sent).getVisibility());
        return text(row, sent ? R.id.text_message_sent : R.id.text_message_received);
    }

    static ListView list(Activity activity, String tag) {
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when the fragment is missing, not a ListFragment, or has no view yet, so
        // polling callers read null as not ready.
        return f instanceof android.app.ListFragment && f.getView() != null ? ((android.app.ListFragment) f).getListView() : null;
    }

    /** Submits a picker and hands its result to the screen that asked for it. */
    static void submit(Activity picker, Activity caller, Intent request) {
        clickText(picker, R.string.entry_btn_submit);
        // The picker's result code and intent are delivered to the caller against the original
        // request intent, as Android would on return.
        shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Confirms the latest dialog with its positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Intent next(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent, so each started activity can be taken only once; the
        // screen that was started must be the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Builds and fully sets up the expected screen from that intent.
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    /** Each row as the list shows it. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each call with a null convertView builds a fresh row from the adapter, so the rows
            // are not the on-screen views, but their click listeners still run.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.text_name));
        }
        return names;
    }

    static void clickRow(ListView list, int position) {
        // The position is also passed as the row id; idling afterwards lets the click's work run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void select(Spinner spinner, String item) {
        // Items are compared through `String.valueOf`, so non-String adapter items also match;
        // idling lets the selection listeners run.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** Clicks the view showing a text resource (buttons with only an android:onClick). */
    static void clickText(Activity activity, int textId) {
        // Looks the text up from the resource so the test follows the app's own strings.
        View view = withText(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(activity.getString(textId), view);
        assertTrue(view.performClick());
        idle();
    }

    static View withText(View view, String text) {
        // Depth-first search returning the first shown TextView whose text matches exactly; hidden
        // views are skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs what is due on the main looper, layout passes included. */
    static void idle() {
        // Advances the main looper by 20 ms of looper time, running whatever falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each poll runs the looper first and then checks the condition; `StandIn.idleUntil`
        // repeats this and uses the description in its report.
        StandIn.idleUntil(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }
}
