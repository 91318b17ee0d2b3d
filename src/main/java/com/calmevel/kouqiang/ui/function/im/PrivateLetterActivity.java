/*
 * Runs one private chat, keyed by a channel id built from the other user's id. Every outgoing
 * message first gets a random uniqueId and a pending bubble in the fragment. Text goes straight to
 * SendPLRequest. Images and videos are first placed in the message cache, then uploaded with
 * STSUtils, and sent only after the upload succeeds. Both success and failure come back to the
 * fragment as a MessageOutEvent. The unread count is cleared on resume, on pause and whenever an
 * IM event arrives for this channel. The three bus subscriptions live from onCreate to onDestroy.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.MessageReadRequest;
import com.calmevel.kouqiang.network.request.SendPLRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SendPLResponse;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.ui.fragment.message.MessageReadEvent;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.KeyBoardUtils;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.werb.pickphotoview.PickPhotoView;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Chat with one user (extra intent_user): hosts PrivateLetterFragment and sends text, image and
 * video messages from its input bar.
 */
public class PrivateLetterActivity extends BaseActivity {
    private PrivateLetterFragment fragment;
    private EditText input;
    /**
     * Example: a user with id 42 gives "D42". The channel keys both databases, the read and send
     * requests, and the match on incoming IM events.
     */
    private String channel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_letter);
        User user = (User) getIntent().getSerializableExtra("intent_user");
        channel = "D" + user.id;
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(user.username);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fragment = new PrivateLetterFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.pl_fragment, fragment, PrivateLetterFragment.class.getName())
                .commitAllowingStateLoss();

        input = findViewById(R.id.pl_input);
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SmoothListEvent());
            }
        });
        findViewById(R.id.pl_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed blank input is ignored and left in the field; otherwise the field is
                // cleared before sending.
                String text = input.getText().toString().trim();
                if (!StringUtils.isEmpty(text)) {
                    input.setText("");
                    sendText(text);
                }
            }
        });
        findViewById(R.id.pl_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One photo at most, with the camera allowed; the pick comes back in
                // onActivityResult under PICK_PHOTO_DATA.
                new PickPhotoView.Builder(PrivateLetterActivity.this).setPickPhotoSize(1).setShowCamera(true).start();
            }
        });
        findViewById(R.id.pl_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video branch of onActivityResult matches TAKE_VIDEO_WITH_DATA against
                // resultCode, not requestCode.
                startActivityForResult(new Intent(PrivateLetterActivity.this, TakeVideoActivity.class), Constants.TAKE_VIDEO_WITH_DATA);
            }
        });

        // Each subscription is removed again in onDestroy.
        EventBus.getDefault().register(reSendSubscription);
        EventBus.getDefault().register(closeKeyboardSubscription);
        EventBus.getDefault().register(imFayeSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marking read on both resume and pause also clears messages that arrived while the chat
        // was open.
        markRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        markRead();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(reSendSubscription);
        EventBus.getDefault().unregister(closeKeyboardSubscription);
        EventBus.getDefault().unregister(imFayeSubscription);
    }

    /**
     * Clears the conversation's unread count locally and on the server, then lets the chat list
     * reload.
     */
    private void markRead() {
        // The server call and local decrement happen only for a stored conversation, but
        // MessageReadEvent is posted in every case.
        if (ConversationDatabase.isHasConversation(channel)) {
            ConversationDatabase.subtractUnReadCount(ConversationDatabase.getOneConversation(channel));
            MessageReadRequest request = new MessageReadRequest(channel);
            // The last message timestamp is rounded half-up to 6 decimals, trailing zeros are cut,
            // and it is written without an exponent. Example: 1700.0 becomes "1700" rather than
            // "1.7E+3".
            request.addParams("ts", new BigDecimal(MessageDatabase.getLastMessageTs(channel)).setScale(6, BigDecimal.ROUND_HALF_UP)
                    .stripTrailingZeros().toPlainString());
            // One task id per channel. The response is ignored because the local state was already
            // updated.
            new RequestLogic.Builder().setTaskId("message_read:" + channel).setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
                @Override
                protected void onResponse(GeneralResponse result) {
                }
            }).build().execute();
        }
        EventBus.getDefault().post(new MessageReadEvent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent means nothing was returned, so no message is built.
        if (data == null) return;
        if (requestCode == PickPhotoView.PICK_PHOTO_DATA) {
            List<String> photos = (List<String>) data.getSerializableExtra(PickPhotoView.INTENT_IMG_LIST_SELECT);
            if (photos == null || photos.isEmpty()) return;
            // The bubble shows the copy in the message cache, named by the attachment key.
            MessageAttachment att = new MessageAttachment();
            att.type = "image";
            att.key = UUID.randomUUID() + ".jpg";
            File file = new File(SDCardUtil.getMessageCache(), att.key);
            att.metadata = SDCardUtil.copyImageFile(new File(photos.get(0)), file, 800, 800, 300);
            att.path = file.getPath();
            if (att.metadata != null && file.exists()) sendAttachment(att);
        } else if (resultCode == Constants.TAKE_VIDEO_WITH_DATA) {
            MessageAttachment att = new MessageAttachment();
            att.type = "video";
            att.key = data.getStringExtra(Constants.TAKE_VIDEO_KEY);
            att.metadata = (MetaData) data.getSerializableExtra(Constants.TAKE_VIDEO_META);
            // A picked video was compressed into another folder; the player reads the message cache.
            File file = new File(SDCardUtil.getMessageCache(), att.key);
            // The compressed video is moved under the same key into the message cache, where
            // att.path points.
            new File(data.getStringExtra(Constants.TAKE_VIDEO_PATH), att.key).renameTo(file);
            att.path = file.getPath();
            sendAttachment(att);
        }
    }

    private void sendText(String text) {
        // uniqueId ties the pending bubble to the later MessageOutEvent, whether the send succeeds
        // or fails.
        String uniqueId = UUID.randomUUID().toString();
        fragment.buildOutTextMessage(text, uniqueId);
        send(uniqueId, text, null);
    }

    /**
     * Uploads the file (a video's thumbnail first) and sends the message once the upload succeeds.
     */
    private void sendAttachment(final MessageAttachment att) {
        final String uniqueId = UUID.randomUUID().toString();
        // The bubble appears before any upload, so the user sees the message while it is in
        // flight.
        fragment.buildOutAttachmentMessage(att, uniqueId);
        final STSUtils.STSListener sendListener = new STSUtils.STSListener() {
            @Override
            public void success() {
                send(uniqueId, null, att);
            }

            @Override
            public void failure() {
                // An upload failure reports the same id-only MessageOutEvent as a rejected send.
                EventBus.getDefault().post(new MessageOutEvent(uniqueId));
            }
        };
        // Uploads run on the background executor, not the main thread.
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                if (!"video".equals(att.type)) {
                    STSUtils.upload(STSUtils.OSS_MESSAGE, att.key, att.path, sendListener);
                    return;
                }
                // Example: "abc.mp4" gives the thumbnail key "abc.jpg". That file is read from the
                // message cache.
                String thumbKey = att.key.replace(".mp4", ".jpg");
                STSUtils.upload(STSUtils.OSS_MESSAGE, thumbKey, new File(SDCardUtil.getMessageCache(), thumbKey).getPath(), new STSUtils.STSListener() {
                    @Override
                    public void success() {
                        // The video itself is uploaded only after its thumbnail succeeds. A
                        // failure at either step ends in sendListener.failure.
                        STSUtils.upload(STSUtils.OSS_MESSAGE, att.key, att.path, sendListener);
                    }

                    @Override
                    public void failure() {
                        sendListener.failure();
                    }
                });
            }
        });
    }

    private void send(final String uniqueId, String text, MessageAttachment att) {
        SendPLRequest request = new SendPLRequest(channel);
        request.addParams("unique_id", uniqueId);
        // A null attachment means a text message. Otherwise the attachment's metadata must be set,
        // because its width, height and duration are sent.
        if (att == null) {
            request.addParams("media_type", "text");
            request.addParams("text", text);
        } else {
            request.addParams("media_type", att.type);
            request.addParams("attachment[key]", att.key);
            request.addParams("attachment[metadata][width]", att.metadata.width);
            request.addParams("attachment[metadata][height]", att.metadata.height);
            request.addParams("attachment[metadata][duration]", att.metadata.duration);
        }
        // One task id per message, so concurrent sends do not share a task.
        new RequestLogic.Builder().setTaskId("send_message:" + uniqueId).setRequest(request).setListener(new KoalaTaskListener<SendPLResponse>() {
            @Override
            protected void onResponse(SendPLResponse result) {
                if (result.respCode == 0) {
                    // Stored before posting: the fragment then marks it as an outgoing message.
                    ConversationMessage message = result.cloneMessage();
                    MessageDatabase.addOneMessage(message);
                    EventBus.getDefault().post(new MessageOutEvent(message));
                } else {
                    // On rejection only the id is posted, and the pending bubble is matched by it.
                    EventBus.getDefault().post(new MessageOutEvent(uniqueId));
                }
            }
        }).build().execute();
    }

    private Subscription<ReSendMessageEvent> reSendSubscription = new Subscription<ReSendMessageEvent>() {
        @Override
        public void handleMessage(ReSendMessageEvent event) {
            // The fragment has removed the failed row; the message is sent again as a new one.
            if (event.message.attachment == null) {
                sendText(event.message.text);
            } else {
                // The attachment keeps its key and local path, so the same file is uploaded again
                // under that key.
                sendAttachment(event.message.attachment);
            }
        }
    };

    private Subscription<CloseKeyboardEvent> closeKeyboardSubscription = new Subscription<CloseKeyboardEvent>() {
        @Override
        public void handleMessage(CloseKeyboardEvent event) {
            KeyBoardUtils.hideKeyboard(input);
        }
    };

    private Subscription<IMFayeEvent> imFayeSubscription = new Subscription<IMFayeEvent>() {
        @Override
        public void handleMessage(IMFayeEvent event) {
            // Events with no message, or for other channels, are ignored.
            if (event.message != null && channel.equals(event.message.channel)) {
                markRead();
            }
        }
    };
}
