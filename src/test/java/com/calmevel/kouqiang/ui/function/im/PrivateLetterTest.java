package com.calmevel.kouqiang.ui.function.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ConversationsRequest;
import com.calmevel.kouqiang.network.request.HistoryMessageRequest;
import com.calmevel.kouqiang.network.request.LogoutRequest;
import com.calmevel.kouqiang.network.request.SendPLRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.ConversationsResponse;
import com.calmevel.kouqiang.network.response.PrivateMessageResponse;
import com.calmevel.kouqiang.network.response.SendPLResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.werb.pickphotoview.PickPhotoActivity;
import com.werb.pickphotoview.PickPhotoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.openChatList;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.phoneOf;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.pull;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.send;
import static org.junit.Assert.assertArrayEquals;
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

    private PrivateLetterActivity openChat(SessionResponse partner) {
        return host.start(new Intent(RuntimeEnvironment.getApplication(), PrivateLetterActivity.class).putExtra("intent_user", partner.cloneUser()));
    }

    private static void type(PrivateLetterActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.pl_input)).setText(text);
        chat.findViewById(R.id.pl_send).performClick();
    }

    @Test
    public void failedSendIsMarkedFailedAndResent() {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse alice = login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        // the server has dropped this session: the send is refused
        new RequestLogic.Builder().setTaskId("expire").setRequest(new LogoutRequest()).build().executeSync(GeneralResponse.class);
        type(chat, "在吗");
        Host.waitFor("failed mark", () -> visible(messages.getChildAt(0).findViewById(R.id.pl_default_resend)), 10000);
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_loading)));
        assertTrue(MessageDatabase.getAllMessage("D" + bob.id, null).isEmpty());

        login("13800000001", "alice123");
        messages.getChildAt(0).findViewById(R.id.pl_default_resend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("resent", () -> MessageDatabase.getAllMessage("D" + bob.id, null).size() == 1, 10000);
        Host.idle();
        assertEquals(1, messages.getAdapter().getItemCount());
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_resend)));
        HistoryMessageRequest history = new HistoryMessageRequest("D" + alice.id);
        history.addHeaders("Authorization", "token " + bob.access_token.token);
        PrivateMessageResponse bobs = new RequestLogic.Builder().setTaskId("bob_history").setRequest(history).build().executeSync(PrivateMessageResponse.class);
        assertEquals(1, bobs.messages.size());
        assertEquals("在吗", bobs.messages.get(0).text);
    }

    @Test
    public void pushForAnotherConversationStaysOutOfTheOpenChat() {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse carol = phoneOf("13800000003", "carol123");
        SessionResponse alice = login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);
        send(carol, alice.id, "我是carol");
        send(bob, alice.id, "我是bob");
        Host.waitFor("bob's push", () -> shows(chat, "我是bob"), 10000);
        assertFalse(shows(chat, "我是carol"));
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals("我是carol", MessageDatabase.getAllMessage("D" + carol.id, null).get(0).text);
    }

    private static final String STORAGE = "http://stub-bucket.oss-cn-hangzhou.aliyuncs.com/messages/";

    /** A picture as a phone's gallery holds it. */
    private static File picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 90, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** From that phone: uploads the file to the storage stand-in and sends it as a message. */
    private static void sendFile(SessionResponse from, String toId, String type, String key, byte[] content, String width, String height, String duration) throws IOException {
        HttpURLConnection put = (HttpURLConnection) new URL(STORAGE + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(content);
        assertEquals(200, put.getResponseCode());
        SendPLRequest request = new SendPLRequest("D" + toId);
        request.addHeaders("Authorization", "token " + from.access_token.token);
        request.addParams("media_type", type);
        request.addParams("attachment[key]", key);
        request.addParams("attachment[metadata][width]", width);
        request.addParams("attachment[metadata][height]", height);
        request.addParams("attachment[metadata][duration]", duration);
        assertEquals(0, new RequestLogic.Builder().setTaskId("other_send").setRequest(request).build().executeSync(SendPLResponse.class).respCode);
    }

    private static byte[] stored(String key) throws IOException {
        try (InputStream in = new URL(STORAGE + key).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imagesAreUploadedSentReceivedAndViewed() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse alice = login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);

        chat.findViewById(R.id.pl_image).performClick();
        Intent pick = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture("sunset.jpg", 400, 300).getPath());
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PickPhotoView.INTENT_IMG_LIST_SELECT, picked));
        Host.waitFor("sent image", () -> !MessageDatabase.getAllMessage("D" + bob.id, null).isEmpty(), 15000);
        ConversationMessage sent = MessageDatabase.getAllMessage("D" + bob.id, null).get(0);
        assertEquals("image", sent.media_type);
        assertEquals("400", sent.attachment.metadata.width);
        // the copy in the message cache is what went to storage
        assertArrayEquals(Files.readAllBytes(new File(SDCardUtil.getMessageCache(), sent.attachment.key).toPath()), stored(sent.attachment.key));
        Host.idle();
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_loading)));

        // bob answers with a picture: downloaded from storage, shown, opened, enlarged and saved
        byte[] portrait = Files.readAllBytes(picture("portrait.jpg", 300, 400).toPath());
        sendFile(bob, alice.id, "image", "b0b.jpg", portrait, "300", "400", null);
        File received = new File(SDCardUtil.getMessageCache(), "b0b.jpg");
        Host.waitFor("received image", () -> messages.getAdapter().getItemCount() == 2, 15000);
        assertArrayEquals(portrait, Files.readAllBytes(received.toPath()));
        Host.idle();
        messages.getLayoutManager().findViewByPosition(0).findViewById(R.id.pl_out_image).performClick();
        PrivateLetterImageActivity viewer = (PrivateLetterImageActivity) host.follow();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv_pl_image)).getDrawable()).getBitmap();
        assertEquals(0.75, shown.getWidth() / (double) shown.getHeight(), 0.01);
        viewer.findViewById(R.id.load_image).performClick();
        assertTrue(visible(viewer.findViewById(R.id.picture)));
        viewer.findViewById(R.id.save_img).performClick();
        Host.idle();
        assertEquals(String.format(viewer.getString(R.string.save_img), SDCardUtil.getSaveImageDir()), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(portrait, Files.readAllBytes(SDCardUtil.getSaveImageDir().listFiles()[0].toPath()));
    }

    @Test
    public void receivedAudioPlaysInItsBubble() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse alice = login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);
        byte[] clip = "a recorded clip".getBytes();
        sendFile(bob, alice.id, "audio", "b0b.aac", clip, null, null, "3.2");
        Host.waitFor("received audio", () -> messages.getAdapter().getItemCount() == 1, 15000);
        File file = new File(SDCardUtil.getMessageCache(), "b0b.aac");
        assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
        // the device's decoder: a clip of 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.idle();
        ImageView play = messages.getChildAt(0).findViewById(R.id.iv_audio_play);
        View bubble = (View) play.getParent();
        assertTrue(Host.texts(bubble).contains("3''"));

        bubble.performClick();
        Host.idle();
        assertEquals(new PorterDuffColorFilter(chat.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP), play.getColorFilter());
        Host.waitFor("played to the end", () -> new PorterDuffColorFilter(chat.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
                .equals(play.getColorFilter()), 10000);
    }
}
