/*
 * Robolectric tests that drive the private chat screen as the logged-in user against the test
 * server and a plain HTTP file store. They cover paging history from the local message store and
 * then the server, sending text, pictures and recorded or picked videos, failed sends and resends,
 * pushes for other conversations, and read marks in the store, on the server and in the
 * conversation list. Most tests begin with chatWithBob, which fills the bob, alice, home, chat and
 * messages fields. The later helpers read those fields, so they must only run after it, or after a
 * test sets the same fields itself.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.calmevel.kouqiang.network.response.ConversationsResponse;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.PrivateMessageResponse;
import com.calmevel.kouqiang.network.response.SendPLResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.media.MediaUtils;
import com.calmevel.kouqiang.views.SendView;
import com.calmevel.kouqiang.views.largeimage.LargeImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.openChatList;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.phoneOf;
import static com.calmevel.kouqiang.ui.fragment.message.ChatListTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PrivateLetterTest extends AppTest {
    /**
     * Keys are appended to this base directly, so it must end in a slash. put, stored(String) and
     * the app's uploads all address the same key under it, which is how cached copies are compared
     * with uploaded ones.
     */
    private static final String STORAGE = "http://stub-bucket.oss-cn-hangzhou.aliyuncs.com/messages/";
    /**
     * Set either by chatWithBob or by the test itself before any helper that reads them runs.
     */
    private SessionResponse bob;
    private SessionResponse alice;
    private HomeActivity home;
    private PrivateLetterActivity chat;
    private RecyclerView messages;

    /** Alice, logged in here, in her chat with bob as his profile opens it over the home screen, her socket subscribed. */
    private void chatWithBob() {
        // phoneOf only gives bob a session for direct requests; login makes alice the app's own
        // user, so every screen here shows her side.
        bob = phoneOf("13800000002", "bob12345");
        alice = login("13800000001", "alice123");
        home = host.start(HomeActivity.class);
        // The chat reads its peer from the "intent_user" extra. It starts after home, so home
        // stays stopped beneath it, as pushForAnotherConversationStaysOutOfTheOpenChat asserts.
        chat = host.start(new Intent(RuntimeEnvironment.getApplication(), PrivateLetterActivity.class).putExtra("intent_user", bob.cloneUser()));
        messages = chat.findViewById(R.id.fragment_private_letter_rv);
        // Waits up to 10 s until the server reports alice's socket as subscribed; a push sent
        // before that could miss the app.
        Host.waitFor("socket", () -> server.subscribed(alice.id), 10000);
    }

    private void type(String text) {
        EditText input = chat.findViewById(R.id.pl_input);
        input.setText(text);
        chat.findViewById(R.id.pl_send).performClick();
        // An empty input after the click shows the send button took the text.
        assertEquals("", input.getText().toString());
    }

    private ConversationMessage lastStored() {
        // A direct chat's channel is "D" plus the peer's id, and a null timestamp asks for the
        // newest page. The looper is idled after the wait so the list has caught up with the store
        // before the newest entry, index 0, is returned.
        Host.waitFor("stored message", () -> !MessageDatabase.getAllMessage("D" + bob.id, null).isEmpty(), 15000);
        Host.idle();
        return MessageDatabase.getAllMessage("D" + bob.id, null).get(0);
    }

    /** What bob's phone reads from the server, newest first. */
    private List<ConversationMessage> bobReads() {
        // The request names alice's channel as bob sees it and carries bob's token instead of the
        // app's session, so it returns what the server delivered to bob.
        HistoryMessageRequest history = new HistoryMessageRequest("D" + alice.id);
        history.addHeaders("Authorization", "token " + bob.access_token.token);
        return new RequestLogic.Builder().setTaskId("bob_history").setRequest(history).build().executeSync(PrivateMessageResponse.class).messages;
    }

    /**
     * Only children currently attached to the list are searched, so a row scrolled out of view
     * yields null, as does no match.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static int unreadOnServer(String channel) {
        // No Authorization header is added, unlike bobReads, so this request goes out with the
        // app's own session.
        ConversationsResponse response = new RequestLogic.Builder().setTaskId("test_conversations").setRequest(new ConversationsRequest())
                .build().executeSync(ConversationsResponse.class);
        for (Conversation c : response.conversations) {
            if (c.channel.equals(channel)) return c.unread_count;
        }
        // An absent channel fails the test instead of passing as zero unread.
        throw new AssertionError("no conversation " + channel);
    }

    @Test
    public void chatPagesHistorySendsAndMarksRead() throws Exception {
        bob = phoneOf("13800000002", "bob12345");
        SessionResponse carol = phoneOf("13800000003", "carol123");
        alice = phoneOf("13800000001", "alice123");
        // Twenty messages from bob and one from carol are sent before alice logs in, so they all
        // arrive as unread history.
        for (int i = 1; i <= 20; i++) send(bob, alice.id, "第" + i + "条");
        send(carol, alice.id, "周末见");
        login("13800000001", "alice123");
        home = host.start(HomeActivity.class);
        RecyclerView rows = openChatList(home).findViewById(R.id.fragment_notification_rv);
        // the newest 15 before the top message are stored too
        Host.waitFor("history", () -> {
            List<ConversationMessage> page = MessageDatabase.getAllMessage("D" + bob.id, null);
            return page.size() == 15 && !MessageDatabase.getAllMessage("D" + bob.id, page.get(14).ts).isEmpty();
        }, 30000);
        Host.waitFor("bob's conversation", () -> rowWith(rows, "第20条") != null, 10000);
        // The row's badge shows the unread count 20.
        assertTrue(Host.texts(rowWith(rows, "bob")).contains("20"));

        rowWith(rows, "bob").performClick();
        chat = (PrivateLetterActivity) host.follow();
        messages = chat.findViewById(R.id.fragment_private_letter_rv);
        assertTrue(shows(chat, "第20条"));
        // The chat opens showing only the first stored page of 15.
        assertEquals(15, messages.getAdapter().getItemCount());

        // read: in the store, on the server, in the list; carol's unread message still badges the tab
        Host.waitFor("read on the server", () -> unreadOnServer("D" + bob.id) == 0, 10000);
        assertEquals(0, ConversationDatabase.getOneConversation("D" + bob.id).unread_count);
        assertEquals(1, unreadOnServer("D" + carol.id));
        assertFalse(Host.texts(rowWith(rows, "bob")).contains("20"));
        assertTrue(visible(home.findViewById(R.id.iv_noti_tag)));

        // older pages: the rest of the store, then the server, then the end
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("stored page", () -> messages.getAdapter().getItemCount() == 16, 10000);
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("server page", () -> messages.getAdapter().getItemCount() == 20, 10000);
        pull(chat.findViewById(R.id.sr));
        Host.waitFor("end of history", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()), 10000);

        type("收到");
        Host.waitFor("sent", () -> "收到".equals(MessageDatabase.getAllMessage("D" + bob.id, null).get(0).text), 10000);
        Host.idle();
        // Position 0 holds the newest message, the one just sent.
        View sent = messages.getLayoutManager().findViewByPosition(0);
        assertTrue(Host.texts(sent).contains("收到"));
        // A delivered message shows neither the spinner nor the resend mark.
        assertFalse(visible(sent.findViewById(R.id.pl_default_loading)));
        assertFalse(visible(sent.findViewById(R.id.pl_default_resend)));
        assertEquals("收到", bobReads().get(0).text);
    }

    @Test
    public void aPullInAnEmptyChatEnds() throws Exception {
        chatWithBob();
        SwipeRefreshLayout refresh = chat.findViewById(R.id.sr);
        // Pulling with no history at all must still stop the refresh indicator within the 300 ms
        // settle.
        pull(refresh);
        Host.settle(300);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void failedSendIsMarkedFailedAndResent() throws IOException {
        chatWithBob();
        // the server has dropped this session: the send is refused
        new RequestLogic.Builder().setTaskId("expire").setRequest(new LogoutRequest()).build().executeSync(GeneralResponse.class);
        type("在吗");
        Host.waitFor("failed mark", () -> visible(messages.getChildAt(0).findViewById(R.id.pl_default_resend)), 10000);
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_loading)));
        // A refused message appears only in the list with its resend mark; nothing is written to
        // the store.
        assertTrue(MessageDatabase.getAllMessage("D" + bob.id, null).isEmpty());

        // Logging in again gives a valid session first. The resend mark then asks for
        // confirmation, and the dialog's positive button confirms it.
        login("13800000001", "alice123");
        messages.getChildAt(0).findViewById(R.id.pl_default_resend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("在吗", lastStored().text);
        // The resent message replaces its failed row instead of adding one, and bob receives it
        // once.
        assertEquals(1, messages.getAdapter().getItemCount());
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_resend)));
        assertEquals(1, bobReads().size());

        // dropped again before any picture went: no storage token is had, and the picture is marked failed too
        new RequestLogic.Builder().setTaskId("expire").setRequest(new LogoutRequest()).build().executeSync(GeneralResponse.class);
        picture("sunset.jpg", 400, 300);
        chat.findViewById(R.id.pl_image).performClick();
        pickNewestPhoto();
        Host.waitFor("failed picture", () -> messages.getAdapter().getItemCount() == 2
                && visible(messages.getLayoutManager().findViewByPosition(0).findViewById(R.id.pl_default_resend)), 10000);
    }

    @Test
    public void pushForAnotherConversationStaysOutOfTheOpenChat() throws Exception {
        chatWithBob();
        // CREATED means home has been stopped beneath the chat.
        assertEquals(Lifecycle.State.CREATED, home.getLifecycle().getCurrentState()); // stopped under the chat
        SessionResponse carol = phoneOf("13800000003", "carol123");
        send(carol, alice.id, "我是carol");
        send(bob, alice.id, "我是bob");
        Host.waitFor("bob's push", () -> shows(chat, "我是bob"), 10000);
        // Carol's message reaches the store under her own channel but not the open chat's list,
        // which holds only bob's one message.
        assertFalse(shows(chat, "我是carol"));
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals("我是carol", MessageDatabase.getAllMessage("D" + carol.id, null).get(0).text);
        // all conversations at once, newest first, and the page before bob's message
        List<ConversationMessage> all = MessageDatabase.getAllMessage(null, null);
        assertEquals(Arrays.asList("我是bob", "我是carol"), Arrays.asList(all.get(0).text, all.get(1).text));
        assertEquals("我是carol", MessageDatabase.getAllMessage(null, all.get(0).ts).get(0).text);
    }

    /** A picture as a phone's gallery holds it. */
    private static File picture(String name, int width, int height) throws IOException {
        // A solid-colour bitmap of the given size is saved as a quality-90 JPEG in the public
        // Pictures directory, where the photo picker looks. An existing file of the same name is
        // overwritten.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 90, 40));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A short clip, as a camera or a gallery holds it. */
    private static File clip(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Runs an ffmpeg binary from the PATH to render its built-in test pattern at 320x240 and
        // 10 fps for 2 s. -y overwrites an existing file, -nostdin keeps it from waiting on input,
        // and inheritIO sends its errors to the test output. A non-zero exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", "2", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** An upload to the storage stand-in, as the other phone's storage client makes it. */
    private static void put(String key, byte[] content) throws IOException {
        // The raw bytes are sent as the PUT body; getResponseCode completes the request, and
        // anything but 200 fails.
        HttpURLConnection put = (HttpURLConnection) new URL(STORAGE + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(content);
        assertEquals(200, put.getResponseCode());
    }

    private static byte[] stored(String key) throws IOException {
        // Reads the whole body stored under the key.
        try (InputStream in = new URL(STORAGE + key).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Bob's phone uploads the file and sends it to alice. */
    private void bobSends(String type, String key, byte[] content, String width, String height, String duration) throws IOException {
        // The file is uploaded before the message is sent, so the key already resolves when
        // alice's app fetches it. A null metadata value is passed where a media type has none,
        // such as height for audio.
        put(key, content);
        SendPLRequest request = new SendPLRequest("D" + alice.id);
        request.addHeaders("Authorization", "token " + bob.access_token.token);
        request.addParams("media_type", type);
        request.addParams("attachment[key]", key);
        request.addParams("attachment[metadata][width]", width);
        request.addParams("attachment[metadata][height]", height);
        request.addParams("attachment[metadata][duration]", duration);
        // The test takes a respCode of 0 as the server accepting the message.
        assertEquals(0, new RequestLogic.Builder().setTaskId("bob_send").setRequest(request).build().executeSync(SendPLResponse.class).respCode);
    }

    private void received(String key, int count) {
        // Waits up to 15 s until the attachment has been downloaded into the message cache and the
        // list holds the expected number of rows.
        File file = new File(SDCardUtil.getMessageCache(), key);
        Host.waitFor("received " + key, () -> file.exists() && messages.getAdapter().getItemCount() == count, 15000);
        Host.idle();
    }

    @Test
    public void imagesAreUploadedSentReceivedAndViewed() throws Exception {
        chatWithBob();
        picture("sunset.jpg", 400, 300);
        chat.findViewById(R.id.pl_image).performClick();
        pickNewestPhoto();
        ConversationMessage sent = lastStored();
        assertEquals("image", sent.media_type);
        assertEquals("400", sent.attachment.metadata.width);
        // the copy in the message cache is what went to storage
        assertArrayEquals(Files.readAllBytes(new File(SDCardUtil.getMessageCache(), sent.attachment.key).toPath()), stored(sent.attachment.key));
        assertFalse(visible(messages.getChildAt(0).findViewById(R.id.pl_default_loading)));
        assertEquals("image", bobReads().get(0).media_type);

        // bob answers with a picture: downloaded from storage, shown, opened, enlarged and saved
        byte[] portrait = Files.readAllBytes(picture("portrait.jpg", 300, 400).toPath());
        // The metadata gives 300x400, matching the portrait's real size.
        bobSends("image", "b0b.jpg", portrait, "300", "400", null);
        received("b0b.jpg", 2);
        assertArrayEquals(portrait, Files.readAllBytes(new File(SDCardUtil.getMessageCache(), "b0b.jpg").toPath()));
        // Position 0 is bob's picture, the newest; tapping it opens the image viewer.
        messages.getChildAt(0).findViewById(R.id.pl_out_image).performClick();
        PrivateLetterImageActivity viewer = (PrivateLetterImageActivity) host.follow();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv_pl_image)).getDrawable()).getBitmap();
        // The preview keeps the portrait's proportions: 300 / 400 = 0.75, within 0.01.
        assertEquals(0.75, shown.getWidth() / (double) shown.getHeight(), 0.01);
        // load_image swaps in the full picture, whose width must be the original 300.
        viewer.findViewById(R.id.load_image).performClick();
        LargeImageView original = viewer.findViewById(R.id.picture);
        assertTrue(visible(original));
        assertEquals(300, original.getImageWidth());
        viewer.findViewById(R.id.save_img).performClick();
        Host.idle();
        assertEquals(String.format(viewer.getString(R.string.save_img), SDCardUtil.getSaveImageDir()), ShadowToast.getTextOfLatestToast());
        // This assumes the save directory holds only this one file.
        assertArrayEquals(portrait, Files.readAllBytes(SDCardUtil.getSaveImageDir().listFiles()[0].toPath()));
    }

    /** Storage that answers one download with the content's first bytes; the connection drops unless they are all of it. */
    private static void storageSends(ServerSocket storage, byte[] content, int sent) {
        new Thread(() -> {
            try (Socket s = storage.accept()) {
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(content.length) + "\r\n").getBytes());
                s.getOutputStream().write(content, 0, sent);
                if (sent == content.length) s.getOutputStream().write("\r\n0\r\n\r\n".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
    }

    @Test
    public void anImageSaveCutShortIsReportedAndDownloadedAgain() throws Exception {
        byte[] portrait = Files.readAllBytes(picture("portrait.jpg", 300, 400).toPath());
        // Port 0 takes any free port, and the viewer's original-image path points at it.
        try (ServerSocket storage = new ServerSocket(0)) {
            PrivateLetterImageActivity viewer = host.start(new Intent(RuntimeEnvironment.getApplication(), PrivateLetterImageActivity.class)
                    .putExtra("intent_img_path", picture("small.jpg", 150, 200).getPath())
                    .putExtra("intent_original_img_path", "http://localhost:" + storage.getLocalPort() + "/b0b.jpg"));
            // Half of the bytes make the save fail with the internal-error toast. Each click needs
            // a fresh storageSends, because one call serves one connection.
            storageSends(storage, portrait, portrait.length / 2);
            viewer.findViewById(R.id.save_img).performClick();
            Host.waitFor("the failure", () -> viewer.getString(R.string.error_internal).equals(ShadowToast.getTextOfLatestToast()), 10000);

            storageSends(storage, portrait, portrait.length);
            viewer.findViewById(R.id.save_img).performClick();
            Host.waitFor("the save", () -> String.format(viewer.getString(R.string.save_img), SDCardUtil.getSaveImageDir()).equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The retry downloads the full file again, and the saved copy matches the portrait.
            assertArrayEquals(portrait, Files.readAllBytes(SDCardUtil.getSaveImageDir().listFiles()[0].toPath()));
        }
    }

    private TakeVideoActivity takeVideo() {
        chat.findViewById(R.id.pl_video).performClick();
        return (TakeVideoActivity) host.follow();
    }

    /** The video screen's answer, which the host hands back to the chat; the chat sends it. */
    private ConversationMessage sentVideo(TakeVideoActivity take) throws IOException {
        // The video screen must finish with TAKE_VIDEO_WITH_DATA; the chat then sends what it
        // handed back.
        assertTrue(take.isFinishing());
        assertEquals(Constants.TAKE_VIDEO_WITH_DATA, Shadows.shadowOf(take).getResultCode());
        ConversationMessage sent = lastStored();
        assertEquals("video", sent.media_type);
        // The thumbnail's key is the video key with ".mp4" replaced by ".jpg". Both files' cached
        // copies must equal their uploads.
        String thumb = sent.attachment.key.replace(".mp4", ".jpg");
        for (String key : new String[]{sent.attachment.key, thumb}) {
            assertArrayEquals(Files.readAllBytes(new File(SDCardUtil.getMessageCache(), key).toPath()), stored(key));
        }
        return sent;
    }

    private VideoView play(View bubble) {
        bubble.findViewById(R.id.pl_video_thumb_image).performClick();
        VideoView video = host.follow().findViewById(R.id.video_view);
        assertTrue(visible(video));
        // Tapping the thumbnail opens the player, whose video view must be visible and started.
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(video).getCurrentVideoState());
        return video;
    }

    @Test
    public void recordedVideoIsSentWithItsThumbnailAndPlays() throws Exception {
        chatWithBob();
        TakeVideoActivity take = takeVideo();
        // the device creates the preview surface; Robolectric's camera and recorder shadows stand in
        SurfaceView preview = take.findViewById(R.id.main_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        // Every registered callback is told the surface exists, as a device would do when creating
        // the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        View press = take.findViewById(R.id.main_press_control);
        // Both events share the down time t, with the release stamped 1500 ms later, after a 1.5 s
        // settle. This makes a held press of that length, and the recording controls hide once it
        // is released.
        long t = SystemClock.uptimeMillis();
        press.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.settle(1500);
        press.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(visible(take.findViewById(R.id.record_layout)));

        // what the camera wrote where the recorder was told to, and its frame as the decoder gives it
        Field media = TakeVideoActivity.class.getDeclaredField("mediaUtils");
        media.setAccessible(true);
        String recorded = ((MediaUtils) media.get(take)).getTargetFilePath();
        Files.copy(clip("camera.mp4").toPath(), new File(recorded).toPath());
        // Registers a 240x320 frame at time 1 for that path, so extracting the thumbnail yields a
        // bitmap.
        ShadowMediaMetadataRetriever.addFrame(recorded, 1, Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        ((SendView) take.findViewById(R.id.view_send)).selectLayout.performClick();
        ConversationMessage sent = sentVideo(take);
        assertEquals(new File(recorded).getName(), sent.attachment.key);
        assertEquals("file://" + recorded, Shadows.shadowOf(play(messages.getChildAt(0))).getVideoURIString());
    }

    @Test
    public void pickedVideoIsCompressedAndSentAndAReceivedOnePlays() throws Exception {
        chatWithBob();
        TakeVideoActivity take = takeVideo();
        // The select button starts an ACTION_GET_CONTENT picker, and the result is handed back
        // with the clip's file URI.
        take.findViewById(R.id.btn_select).performClick();
        Intent gallery = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File source = clip("trip.mp4");
        Shadows.shadowOf(take).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // the native library compresses on its own thread; the thumbnail's frame is the decoder's part
        File[] compressed;
        // Polls the compression directory every 20 ms and fails after 15 s if nothing appears. The
        // first file found is taken as the output.
        for (long end = System.currentTimeMillis() + 15000; (compressed = SDCardUtil.getVideoCompressDir().listFiles()).length == 0; Thread.sleep(20)) {
            assertTrue("compressing", System.currentTimeMillis() < end);
        }
        // The frame can only be registered once the compressed file's path is known.
        ShadowMediaMetadataRetriever.addFrame(compressed[0].getPath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Host.waitFor("compressed", take::isFinishing, 15000);
        ConversationMessage sent = sentVideo(take);
        assertEquals(compressed[0].getName(), sent.attachment.key);
        byte[] video = stored(sent.attachment.key);
        // Bytes 4 to 7 of an MP4 are the "ftyp" box tag. Differing from the source shows the
        // upload is the re-encoded file, not the pick.
        assertEquals("ftyp", new String(video, 4, 4));
        assertFalse(Arrays.equals(Files.readAllBytes(source.toPath()), video));

        // bob sends one back: thumbnail and video are downloaded, and it plays
        put("b0b.jpg", Files.readAllBytes(picture("frame.jpg", 320, 240).toPath()));
        bobSends("video", "b0b.mp4", Files.readAllBytes(source.toPath()), "320", "240", "2");
        received("b0b.mp4", 2);
        File file = new File(SDCardUtil.getMessageCache(), "b0b.mp4");
        assertEquals("file://" + file.getPath(), Shadows.shadowOf(play(messages.getChildAt(0))).getVideoURIString());
    }

    /** A message of the chat with bob as a stored history page leaves it on alice's phone. */
    private void stored(SessionResponse from, String type, String key, int secondsAgo) {
        // Writes one message of bob's channel straight into the store, as a synced history page
        // would leave it. The id is the type plus secondsAgo, and an attachment with a duration of
        // "3" is added only when a key is given.
        ConversationMessage m = new ConversationMessage();
        m.id = type + secondsAgo;
        m.channel = "D" + bob.id;
        m.sender = from.cloneUser();
        m.media_type = type;
        // The timestamp is in seconds with a fraction. A clock at 1000500 ms and secondsAgo 10
        // give "990.5".
        m.ts = String.valueOf(System.currentTimeMillis() / 1000.0 - secondsAgo);
        if (key != null) {
            m.attachment = new MessageAttachment();
            m.attachment.key = key;
            m.attachment.metadata = new MetaData();
            m.attachment.metadata.duration = "3";
        }
        MessageDatabase.addOneMessage(m);
    }

    @Test
    public void storedLocationsAndAVoiceMessageMissingFromTheCacheAreListed() throws Exception {
        bob = phoneOf("13800000002", "bob12345");
        alice = login("13800000001", "alice123");
        // Both clips exist only in storage, not in the message cache, so the chat must fetch them.
        put("a11ce.aac", "a recorded clip".getBytes());
        put("b0b.aac", "another clip".getBytes());
        stored(bob, "location", null, 30);
        stored(alice, "location", null, 20);
        stored(alice, "audio", "a11ce.aac", 10);
        stored(bob, "audio", "b0b.aac", 5);
        // chatWithBob logs the same two users in again, and the chat opens on the four stored
        // rows.
        chatWithBob();
        assertEquals(4, messages.getAdapter().getItemCount());
        // each voice message's file is fetched from storage, and then its bubble plays it
        String[] keys = {"b0b.aac", "a11ce.aac"};
        for (int i = 0; i < keys.length; i++) {
            // The lambda needs an effectively final copy of i.
            int position = i;
            Host.waitFor("voice message " + keys[i] + " playable", () -> {
                View play = messages.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_audio_play);
                // A bubble becomes playable once its tag holds the clip's path in the message
                // cache, which is set after the download.
                return new File(SDCardUtil.getMessageCache(), keys[position]).getPath().equals(((View) play.getParent()).getTag(R.id.icc_tag_audio_path));
            }, 15000);
        }
    }

    @Test
    public void receivedAudioPlaysInItsBubble() throws Exception {
        chatWithBob();
        bobSends("audio", "b0b.aac", "a recorded clip".getBytes(), null, null, "3.2");
        received("b0b.aac", 1);
        // the device's decoder: a clip of 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(SDCardUtil.getMessageCache(), "b0b.aac").getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = messages.getChildAt(0).findViewById(R.id.iv_audio_play);
        View bubble = (View) play.getParent();
        assertTrue(Host.texts(bubble).contains("3''"));

        bubble.performClick();
        Host.idle();
        // While playing, the icon is tinted gray; it returns to black once playback reaches the
        // end, within 10 s.
        assertEquals(new PorterDuffColorFilter(chat.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP), play.getColorFilter());
        Host.waitFor("played to the end", () -> new PorterDuffColorFilter(chat.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
                .equals(play.getColorFilter()), 10000);
    }
}
