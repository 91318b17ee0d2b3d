/*
 * Tests for the private-letter chat list on the home screen's message tab, covering sync on start,
 * pull-to-refresh, switching accounts and socket pushes. The static helpers phoneOf and send act
 * as other users' phones. They call the app's own request classes synchronously with those users'
 * tokens, so server state is set up apart from the app's login. Each test builds that state first,
 * then calls login and starts HomeActivity. It then waits with Host.waitFor on sync events,
 * database rows or shown texts. MessageTest reuses openChatList.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.MobileLoginRequest;
import com.calmevel.kouqiang.network.request.RegistrationsRequest;
import com.calmevel.kouqiang.network.request.SendPLRequest;
import com.calmevel.kouqiang.network.request.VerificationCodeRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SendPLResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.ui.function.im.IMServerEvent;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterActivity;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatListTest extends AppTest {

    /** Another user's phone: logged in there, not in the app under test. */
    public static SessionResponse phoneOf(String phone, String password) {
        // Each call starts a new login and returns the parsed session, whose id and access_token
        // the callers use as recipient id and sender token.
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phone);
        request.addParams("password", password);
        return new RequestLogic.Builder().setTaskId("other_login").setRequest(request).build().executeSync(SessionResponse.class);
    }

    /** Sends a text from that phone with the app's own request (typed: not within the same millisecond as the last). */
    public static void send(SessionResponse from, String toId, String text) throws InterruptedException {
        // The pause comes before every send, so a loop of sends, like the eleven in
        // anotherAccountsSyncStartsAtItsFirstPage, is spaced at least 2 ms apart.
        Thread.sleep(2);
        // The conversation id is the recipient's user id prefixed with D, the same form the tests
        // use for ConversationDatabase and MessageDatabase lookups.
        SendPLRequest request = new SendPLRequest("D" + toId);
        // The sender's own token goes in the header, so the message leaves as that user whatever
        // session the app holds.
        request.addHeaders("Authorization", "token " + from.access_token.token);
        request.addParams("media_type", "text");
        request.addParams("text", text);
        SendPLResponse response = new RequestLogic.Builder().setTaskId("other_send").setRequest(request).build().executeSync(SendPLResponse.class);
        // A non-zero respCode fails the test at the send itself rather than later as a missing
        // row.
        assertEquals(0, response.respCode);
    }

    /** A member who has just registered on their own phone with the app's requests: code, check, registration. */
    private SessionResponse newMember(String phone, String name) {
        // The steps must run in this order because verify reads the code the server recorded for
        // this phone in the first step.
        VerificationCodeRequest code = new VerificationCodeRequest(VerificationCodeRequest.GET_CODE);
        code.addParams("phone_number", phone);
        code.addParams("reason", "registration");
        // The answers of the code and verify steps are not checked; only the registration's
        // session is returned.
        new RequestLogic.Builder().setTaskId("other_code").setRequest(code).build().executeSync(GeneralResponse.class);
        VerificationCodeRequest verify = new VerificationCodeRequest(VerificationCodeRequest.VERIFY_CODE);
        verify.addParams("phone_number", phone);
        verify.addParams("reason", "registration");
        verify.addParams("code", server.lastSmsCode(phone));
        new RequestLogic.Builder().setTaskId("other_verify").setRequest(verify).build().executeSync(GeneralResponse.class);
        RegistrationsRequest register = new RegistrationsRequest(RegistrationsRequest.MOBILE);
        register.addParams("phone_number", phone);
        register.addParams("password", "secret99");
        register.addParams("username", name);
        return new RequestLogic.Builder().setTaskId("other_register").setRequest(register).build().executeSync(SessionResponse.class);
    }

    /** Opens the home screen's message tab on its chat page. */
    public static View openChatList(HomeActivity home) {
        // Tapping notify shows the message tab, and the settle gives its fragment and pager time
        // to attach before the lookup.
        home.findViewById(R.id.notify).performClick();
        Host.settle(200);
        ViewPager pager = home.findViewById(R.id.search_viewPager);
        pager.setCurrentItem(1);
        Host.settle(200);
        // The view is read after a second settle, once the pager has laid out the chat page at
        // index 1.
        return pager.getChildAt(1);
    }

    @Test
    public void syncFillsTheListAndPullSyncsAgain() throws Exception {
        // The sessions are taken before the app logs in; alicePhone is alice on another device, so
        // it can later send as alice.
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse carol = phoneOf("13800000003", "carol123");
        SessionResponse alicePhone = phoneOf("13800000001", "alice123");
        // Bob's two messages and carol's one are on the server before the app starts, so only a
        // sync can bring them.
        send(bob, alicePhone.id, "你好");
        send(bob, alicePhone.id, "在吗");
        send(carol, alicePhone.id, "周末见");
        login("13800000001", "alice123");

        // what the sync tells the list; a pull while its events are still on their way is ended by them
        List<String> synced = new ArrayList<>();
        Subscription<IMServerEvent> listening = new Subscription<IMServerEvent>() {
            @Override
            public void handleMessage(IMServerEvent event) {
                // A null message marks the end of the sync, and the wait below needs both that
                // marker and bob's first message 你好.
                synced.add(event.message == null ? "end" : event.message.text);
            }
        };
        EventBus.getDefault().register(listening);
        HomeActivity home = host.start(HomeActivity.class);
        View list = openChatList(home);
        Host.waitFor("sync and history", () -> synced.contains("end") && synced.contains("你好"), 30000);
        // Unregistering before the assertions keeps later events out of synced.
        EventBus.getDefault().unregister(listening);
        List<String> rows = Host.texts(list);
        // Host.texts lists a row's texts in order, with the unread count three entries after the
        // name: carol's row shows 1 and bob's shows 2.
        assertEquals(rows.toString(), rows.indexOf("carol") + 3, rows.indexOf("1"));
        assertEquals(rows.toString(), rows.indexOf("bob") + 3, rows.indexOf("2"));
        assertTrue(rows.contains("在吗") && rows.contains("周末见"));
        // the history before each conversation's top message is stored too
        assertEquals(2, MessageDatabase.getAllMessage("D" + bob.id, null).size());

        // sent from alice's other phone: no push reaches this one, only a sync brings it
        send(alicePhone, carol.id, "晚点聊");
        // Pulling the chat page's refresh layout starts a new sync, the only path for alicePhone's
        // message.
        pull(list.findViewById(R.id.sr));
        Host.waitFor("pulled message", () -> shows(home, "晚点聊"), 30000);
        rows = Host.texts(list);
        // After the pull, carol's unread 1 is gone, because alice's own later message is now that
        // conversation's top message.
        assertFalse(rows.toString(), rows.contains("1"));

        // the same top message stored again brings no unread message
        Conversation bobs = ConversationDatabase.getOneConversation("D" + bob.id);
        // Storing bob's conversation a second time must leave unread_count at 2, not add to it.
        ConversationDatabase.addOneConversation(bobs);
        assertEquals(2, ConversationDatabase.getOneConversation("D" + bob.id).unread_count);
    }

    @Test
    public void anotherAccountsSyncStartsAtItsFirstPage() throws Exception {
        SessionResponse alice = phoneOf("13800000001", "alice123");
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        // Admin, bob, carol and eight newly registered members each send once, giving alice eleven
        // conversations, more than one page.
        for (SessionResponse from : new SessionResponse[]{phoneOf("13800000000", "admin123"), bob, phoneOf("13800000003", "carol123")}) send(from, alice.id, "你好");
        for (int i = 0; i < 8; i++) send(newMember("1390000000" + i, "member" + i), alice.id, "你好");
        login("13800000001", "alice123");
        HomeActivity home = host.start(HomeActivity.class);
        // two pages of conversations
        Host.waitFor("alice's conversations", () -> ConversationDatabase.getAllConversation().size() == 11, 30000);
        // The extra settle lets alice's paging go quiet before the account changes.
        Host.settle(500);

        // Carol's message to bob is sent only after alice's sync, so it is waiting when bob's sync
        // runs.
        send(phoneOf("13800000003", "carol123"), bob.id, "周末见");
        // The same HomeActivity now serves bob, and 周末见 shows only if his sync starts at his own
        // first page.
        login("13800000002", "bob12345");
        View list = openChatList(home);
        Host.waitFor("bob's conversation", () -> Host.texts(list).contains("周末见"), 30000);
    }

    @Test
    public void pushFillsAnEmptyListBadgesTheTabAndReachesTheOpenChat() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse alice = login("13800000001", "alice123");
        HomeActivity home = host.start(HomeActivity.class);
        View list = openChatList(home);
        // Waiting for the socket subscription before any send makes the message below arrive as a
        // push, not through a sync.
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);
        // 暂时没有私信 is the empty-list cue, and the tab badge iv_noti_tag stays hidden while there is
        // no message.
        assertTrue(Host.texts(list).contains("暂时没有私信"));
        assertFalse(visible(home.findViewById(R.id.iv_noti_tag)));

        send(bob, alice.id, "在吗");
        Host.waitFor("pushed conversation", () -> Host.texts(list).contains("在吗"), 10000);
        List<String> rows = Host.texts(list);
        assertFalse(rows.contains("暂时没有私信"));
        // Bob's pushed row shows unread 1, three texts after his name, as in the first test.
        assertEquals(rows.toString(), rows.indexOf("bob") + 3, rows.indexOf("1"));
        assertTrue(visible(home.findViewById(R.id.iv_noti_tag)));

        ((RecyclerView) list.findViewById(R.id.fragment_notification_rv)).getChildAt(0).performClick();
        // host.follow returns the chat activity started by the tap on the first row.
        PrivateLetterActivity chat = (PrivateLetterActivity) host.follow();
        send(bob, alice.id, "还在吗");
        Host.waitFor("push in the open chat", () -> shows(chat, "还在吗"), 10000);
        // Two items: 在吗 from before the chat opened and 还在吗 pushed while it was open.
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.fragment_private_letter_rv)).getAdapter().getItemCount());
    }
}
