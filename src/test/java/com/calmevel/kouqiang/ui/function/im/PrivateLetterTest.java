package com.calmevel.kouqiang.ui.function.im;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ConversationsRequest;
import com.calmevel.kouqiang.network.request.HistoryMessageRequest;
import com.calmevel.kouqiang.network.response.ConversationsResponse;
import com.calmevel.kouqiang.network.response.PrivateMessageResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.openChatList;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.phoneOf;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.pull;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PrivateLetterTest extends AppTest {

    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static int unread(String channel) {
        ConversationsResponse response = new RequestLogic.Builder().setTaskId("test_conversations").setRequest(new ConversationsRequest())
                .build().executeSync(ConversationsResponse.class);
        for (Conversation c : response.conversations) {
            if (c.channel.equals(channel)) return c.unread_count;
        }
        throw new AssertionError("no conversation " + channel);
    }

    @Test
    public void chatPagesHistorySendsAndMarksRead() {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse carol = phoneOf("13800000003", "carol123");
        SessionResponse alicePhone = phoneOf("13800000001", "alice123");
        for (int i = 1; i <= 20; i++) send(bob, alicePhone.id, "第" + i + "条");
        send(carol, alicePhone.id, "周末见");
        login("13800000001", "alice123");
        HomeActivity home = host.start(HomeActivity.class);
        View list = openChatList(home);
        RecyclerView rows = list.findViewById(R.id.fragment_notification_rv);
        Host.waitFor("bob's conversation", () -> rowWith(rows, "第20条") != null, 30000);
        assertTrue(Host.texts(rowWith(rows, "bob")).contains("20"));

        rowWith(rows, "bob").performClick();
        PrivateLetterActivity chat = (PrivateLetterActivity) host.follow();
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        Host.waitFor("newest messages", () -> shows(chat, "第20条"), 10000);
        assertEquals(15, messages.getAdapter().getItemCount());

        // read: in the local store, on the server, in the list; carol's unread message still badges the tab
        Host.waitFor("read on the server", () -> unread("D" + bob.id) == 0, 10000);
        assertEquals(0, ConversationDatabase.getOneConversation("D" + bob.id).unread_count);
        assertEquals(1, unread("D" + carol.id));
        assertFalse(Host.texts(rowWith(rows, "bob")).contains("20"));
        assertTrue(visible(home.findViewById(R.id.iv_noti_tag)));

        // older pages: first the rest of the store, then the server
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("stored page", () -> messages.getAdapter().getItemCount() == 16, 10000);
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("server page", () -> messages.getAdapter().getItemCount() == 20, 10000);
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("end of history", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()), 10000);

        EditText input = chat.findViewById(R.id.pl_input);
        input.setText("收到");
        chat.findViewById(R.id.pl_send).performClick();
        assertEquals("", input.getText().toString());
        Host.waitFor("sent", () -> {
            List<ConversationMessage> stored = MessageDatabase.getAllMessage("D" + bob.id, null);
            return "收到".equals(stored.get(0).text);
        }, 10000);
        View sent = messages.getLayoutManager().findViewByPosition(0);
        assertTrue(Host.texts(sent).contains("收到"));
        assertFalse(visible(sent.findViewById(R.id.pl_default_loading)));
        assertFalse(visible(sent.findViewById(R.id.pl_default_resend)));
        // bob's phone reads it from the server
        HistoryMessageRequest history = new HistoryMessageRequest("D" + alicePhone.id);
        history.addHeaders("Authorization", "token " + bob.access_token.token);
        PrivateMessageResponse bobs = new RequestLogic.Builder().setTaskId("bob_history").setRequest(history).build().executeSync(PrivateMessageResponse.class);
        assertEquals("收到", bobs.messages.get(0).text);
    }
}
