package com.calmevel.kouqiang.ui.function.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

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
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.media.MediaUtils;
import com.calmevel.kouqiang.views.SendView;
import com.werb.pickphotoview.PickPhotoActivity;
import com.werb.pickphotoview.PickPhotoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
        put(key, content);
        SendPLRequest request = new SendPLRequest("D" + toId);
        request.addHeaders("Authorization", "token " + from.access_token.token);
        request.addParams("media_type", type);
        request.addParams("attachment[key]", key);
        request.addParams("attachment[metadata][width]", width);
        request.addParams("attachment[metadata][height]", height);
        request.addParams("attachment[metadata][duration]", duration);
        assertEquals(0, new RequestLogic.Builder().setTaskId("other_send").setRequest(request).build().executeSync(SendPLResponse.class).respCode);
    }

    private static void put(String key, byte[] content) throws IOException {
        HttpURLConnection put = (HttpURLConnection) new URL(STORAGE + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(content);
        assertEquals(200, put.getResponseCode());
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

    /** A short clip, as a camera or a gallery holds it. */
    private static File clip(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", "2", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    private TakeVideoActivity takeVideo(PrivateLetterActivity chat) {
        chat.findViewById(R.id.pl_video).performClick();
        return (TakeVideoActivity) host.follow();
    }

    /** The video screen's answer, handed back to the chat as the system would. */
    private static void answer(PrivateLetterActivity chat, TakeVideoActivity take) {
        assertTrue(take.isFinishing());
        Shadows.shadowOf(chat).receiveResult(take.getIntent(), Shadows.shadowOf(take).getResultCode(), Shadows.shadowOf(take).getResultIntent());
    }

    private static ConversationMessage sentVideo(String channel) throws IOException {
        Host.waitFor("sent video", () -> !MessageDatabase.getAllMessage(channel, null).isEmpty(), 15000);
        ConversationMessage sent = MessageDatabase.getAllMessage(channel, null).get(0);
        assertEquals("video", sent.media_type);
        File video = new File(SDCardUtil.getMessageCache(), sent.attachment.key);
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored(sent.attachment.key));
        String thumb = sent.attachment.key.replace(".mp4", ".jpg");
        assertArrayEquals(Files.readAllBytes(new File(SDCardUtil.getMessageCache(), thumb).toPath()), stored(thumb));
        return sent;
    }

    @Test
    public void recordedVideoIsSentWithItsThumbnailAndPlays() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        TakeVideoActivity take = takeVideo(chat);
        // the device creates the preview surface; Robolectric's camera and recorder shadows stand in
        SurfaceView preview = take.findViewById(R.id.main_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        View press = take.findViewById(R.id.main_press_control);
        long t = SystemClock.uptimeMillis();
        press.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.settle(1500);
        press.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(visible(take.findViewById(R.id.record_layout)));

        // what the camera wrote where the recorder was told to, and its first frame as the decoder gives it
        Field media = TakeVideoActivity.class.getDeclaredField("mediaUtils");
        media.setAccessible(true);
        String recorded = ((MediaUtils) media.get(take)).getTargetFilePath();
        Files.copy(clip("camera.mp4").toPath(), new File(recorded).toPath());
        ShadowMediaMetadataRetriever.addFrame(recorded, 1, Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        ((SendView) take.findViewById(R.id.view_send)).selectLayout.performClick();
        assertEquals(Constants.TAKE_VIDEO_WITH_DATA, Shadows.shadowOf(take).getResultCode());
        answer(chat, take);

        ConversationMessage sent = sentVideo("D" + bob.id);
        assertEquals(new File(recorded).getName(), sent.attachment.key);
        Host.idle();
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        messages.getChildAt(0).findViewById(R.id.pl_video_thumb_image).performClick();
        PrivateLetterVideoActivity player = (PrivateLetterVideoActivity) host.follow();
        VideoView video = player.findViewById(R.id.video_view);
        assertTrue(visible(video));
        assertEquals("file://" + recorded, Shadows.shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void pickedVideoIsCompressedAndSentAndAReceivedOnePlays() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        SessionResponse alice = login("13800000001", "alice123");
        PrivateLetterActivity chat = openChat(bob);
        TakeVideoActivity take = takeVideo(chat);
        take.findViewById(R.id.btn_select).performClick();
        Intent gallery = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File source = clip("trip.mp4");
        Shadows.shadowOf(take).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // the native library compresses on its own thread; the thumbnail frame is the decoder's part
        File[] compressed;
        while ((compressed = SDCardUtil.getVideoCompressDir().listFiles()).length == 0) Thread.sleep(20);
        ShadowMediaMetadataRetriever.addFrame(compressed[0].getPath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Host.waitFor("compressed", take::isFinishing, 15000);
        assertEquals(compressed[0].getName(), Shadows.shadowOf(take).getResultIntent().getStringExtra(Constants.TAKE_VIDEO_KEY));
        answer(chat, take);

        ConversationMessage sent = sentVideo("D" + bob.id);
        byte[] video = stored(sent.attachment.key);
        assertEquals("ftyp", new String(video, 4, 4));
        assertFalse(Arrays.equals(Files.readAllBytes(source.toPath()), video));
        assertEquals("480", sent.attachment.metadata.width);

        // bob sends one back: thumbnail and video are downloaded, and it plays
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);
        put("b0b.jpg", Files.readAllBytes(picture("frame.jpg", 320, 240).toPath()));
        sendFile(bob, alice.id, "video", "b0b.mp4", Files.readAllBytes(source.toPath()), "320", "240", "2");
        File received = new File(SDCardUtil.getMessageCache(), "b0b.mp4");
        RecyclerView messages = chat.findViewById(R.id.fragment_private_letter_rv);
        Host.waitFor("received video", () -> received.exists() && messages.getAdapter().getItemCount() == 2, 15000);
        Host.idle();
        messages.getChildAt(0).findViewById(R.id.pl_video_thumb_image).performClick();
        PrivateLetterVideoActivity player = (PrivateLetterVideoActivity) host.follow();
        assertEquals("file://" + received.getPath(), Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }
}
