/*
 * Keeps one shared instance that syncs instant-messaging data from the server into the local
 * message and conversation databases and reports it on the event bus. openIM connects the socket
 * client and, when a session is saved, starts a catch-up: if the message database yields a nonzero
 * last timestamp it pages offline messages after it, otherwise it pages the conversation list from
 * page 1, stores each conversation and then asks for earlier messages in every stored
 * conversation. Every fetched message goes through downloadMedia, which stores it, fetches any
 * attachment and then posts IMFayeEvent and/or IMServerEvent. A bare IMServerEvent with no message
 * marks the end of a paged sync. The page field is the state shared between successive
 * initConversation calls.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.controller.NotifyComeEvent;
import com.calmevel.kouqiang.network.im.WebSocketClient;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ConversationsRequest;
import com.calmevel.kouqiang.network.request.HistoryMessageRequest;
import com.calmevel.kouqiang.network.request.NotificationRequest;
import com.calmevel.kouqiang.network.request.OfflineMessageRequest;
import com.calmevel.kouqiang.network.response.ConversationsResponse;
import com.calmevel.kouqiang.network.response.NotificationResponse;
import com.calmevel.kouqiang.network.response.OfflineMessageResponse;
import com.calmevel.kouqiang.network.response.PrivateMessageResponse;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.List;

public class IMController {
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static IMController controller = null;
    /**
     * Only initConversation paging advances this; each full init starts it again at 1.
     */
    private int page = 1;
    /**
     * Taken from the socket client's own shared instance when the controller is built; openIM and
     * closeIM only connect and disconnect it.
     */
    private WebSocketClient client;

    private IMController() {
        super();
        client = WebSocketClient.getInstance();
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static IMController getInstance() {
        if (controller == null) {
            synchronized (IMController.class) {
                if (controller == null) {
                    controller = new IMController();
                }
            }
        }
        return controller;
    }

    /**
     * Connects first, then requests what was missed; getOfflineMessage does nothing when no
     * session is saved.
     */
    public void openIM() {
        Logger.i("IMController", "openIM!");
        client.connect();
        getOfflineMessage();
    }

    public void closeIM() {
        Logger.i("IMController", "closeIM!");
        client.disconnect();
    }

    /**
     * Disconnects, then connects and runs the catch-up again, in that order.
     */
    public void switchIM() {
        closeIM();
        openIM();
    }

    /**
     * Entry point of the catch-up, also re-entered by requestOfflineMessage for each further page,
     * so judgeNotify runs once per page too.
     */
    public void getOfflineMessage() {
        if (PreferencesStore.getInstance().getSession() != null) {
            double lastDBTs = MessageDatabase.queryLastTSWithAll();
            // Adds one microsecond and rounds to six places so the request asks for messages after
            // the newest stored one, not including it: a last timestamp of 12.5 becomes 12.500001,
            // and 12.499999 becomes 12.500000.
            BigDecimal bd = new BigDecimal(lastDBTs + 0.000001).setScale(6, BigDecimal.ROUND_HALF_UP);
            if (lastDBTs != 0) {
                // Stripping zeros turns 12.500000 into "12.5", and toPlainString keeps the text
                // out of exponent notation.
                String ts = bd.stripTrailingZeros().toPlainString();
                requestOfflineMessage(ts);
            } else {
                // With a zero timestamp the conversation list is fetched from its first page
                // instead, so the counter is reset before paging starts.
                page = 1;
                initConversation(page);
            }
            ConversationDatabase.getAllConversation();
            // Runs on both branches, independent of which sync path was chosen.
            judgeNotify();
        }
    }

    /**
     * Compares only the first returned notification, the newest, with the saved timestamp, both
     * parsed as doubles. A newer one raises NotifyComeEvent; nothing is sent when no timestamp is
     * saved.
     */
    private void judgeNotify() {
        final String lastTs = PreferencesStore.getInstance().getNotifyTs();
        if (!StringUtils.isEmpty(lastTs)) {
            NotificationRequest request = new NotificationRequest();
            request.addParams("count", "30");
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("notify_judge")
                    .setListener(new KoalaTaskListener<NotificationResponse>() {
                        @Override
                        protected void onResponse(NotificationResponse result) {
                            if (result.respCode == 0 && !result.notifications.isEmpty()) {
                                String newTs = result.notifications.get(0).ts;
                                if (Double.parseDouble(newTs) > Double.parseDouble(lastTs)) {
                                    // 有比上次记录更新的通知
                                    EventBus.getDefault().post(new NotifyComeEvent(false));
                                }
                            }
                        }
                    }).build().execute();
        }
    }

    /**
     * Asks for up to 50 messages after afterTS in background mode.
     */
    private void requestOfflineMessage(String afterTS) {
        Logger.i("IMController", "getOfflineMessage start!");
        OfflineMessageRequest request = new OfflineMessageRequest();
        request.addParams("after", afterTS);
        request.addParams("size", String.valueOf(50));
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("offline_message")
                .setListener(new KoalaTaskListener<OfflineMessageResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(OfflineMessageResponse result) {
                        if (result.respCode == 0) {
                            if (!result.messages.isEmpty()) {
                                // Each message is stored by downloadMedia before the next page is
                                // requested, so the database holds the newest timestamp when
                                // paging continues.
                                for (ConversationMessage message : result.messages) {
                                    downloadMedia(message, false);
                                }
                            }
                            // More pages go back through getOfflineMessage, which reads the last
                            // timestamp again rather than reusing afterTS; the final page posts a
                            // bare IMServerEvent. A nonzero respCode ends the sync with no event.
                            if (result.meta.more) {
                                getOfflineMessage();
                            } else {
                                EventBus.getDefault().post(new IMServerEvent());
                            }
                        }
                    }
                })
                .build().execute();
    }

    /**
     * Requests one page of 10 conversations; the result handler advances the shared page counter
     * and calls itself for the next page.
     */
    private void initConversation(int pageNum) {
        Logger.i("IMController", "initConversation " + String.valueOf(pageNum) + " start!");
        ConversationsRequest request = new ConversationsRequest();
        request.addParams("page", String.valueOf(pageNum));
        request.addParams("per_page", String.valueOf(10));
        new RequestLogic.Builder()
                .setTaskId("conversations")
                .setRequest(request)
                .setListener(new KoalaTaskListener<ConversationsResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(ConversationsResponse result) {
                        // Two syncs can run at once (the app's start and the home screen's start both
                        // open IM), so their pages are stored one at a time: a channel that the other
                        // one has just stored is then updated, not added twice.
                        synchronized (IMController.this) {
                            if (result.respCode == 0) {
                                if (!result.conversations.isEmpty()) {
                                    // Channel list is read once per page, inside the lock, so a
                                    // channel added earlier in this same page is not in it.
                                    List<String> allChannel = ConversationDatabase.getAllChannel();
                                    for (Conversation c : result.conversations) {
                                        if (allChannel.contains(c.channel)) {
                                            String ts = ConversationDatabase.getTsByChannel(c.channel);
                                            // A known channel is rewritten only when its stored
                                            // timestamp differs from the top message's, so an
                                            // unchanged conversation is left as is.
                                            if (!ts.equals(c.getTop_message().ts)) {
                                                ConversationDatabase.updateConversation(c);
                                            }
                                        } else {
                                            ConversationDatabase.addOneConversation(c);
                                        }
                                        // Each conversation's top message is also stored as a
                                        // message, whether the conversation was new, changed or
                                        // unchanged.
                                        downloadMedia(c.top_message, false);
                                    }
                                    // Runs after every non-empty page and covers all stored
                                    // conversations, so conversations from earlier pages are
                                    // requested again on each later page.
                                    getHistoryMessage();
                                }
                                if (result.meta.more) {
                                    // Advances the shared field rather than pageNum, which is why
                                    // getOfflineMessage resets it to 1 before a fresh run.
                                    page++;
                                    initConversation(page);
                                } else {
                                    EventBus.getDefault().post(new IMServerEvent());
                                }
                            }
                        }
                    }
                }).build().execute();
    }

    /**
     * Starts one history request per stored conversation, each anchored at that conversation's top
     * message timestamp.
     */
    private void getHistoryMessage() {
        List<Conversation> allConversation = ConversationDatabase.getAllConversation();
        for (Conversation c : allConversation) {
            getBeforeMessage(c.channel, c.top_message.ts);
        }
    }

    /**
     * Requests up to 15 messages older than before in one channel; the task id includes the
     * channel, so each conversation gets its own id.
     */
    private void getBeforeMessage(String channel, String before) {
        Logger.i("IMController", "getHistoryMessage before " + before + " start!");
        HistoryMessageRequest request = new HistoryMessageRequest(channel);
        request.addParams("before", before);
        request.addParams("size", "15");
        new RequestLogic.Builder().setRequest(request).setTaskId("message_" + channel)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        if (result.respCode == 0) {
                            if (!result.messages.isEmpty()) {
                                for (ConversationMessage message : result.messages) {
                                    downloadMedia(message, false);
                                }
                            }
                        }
                    }
                }).build().execute();
    }

    /**
     * Stores the message, then handles it by media_type: text posts at once, image and audio first
     * download the attachment key, video downloads a thumbnail and then the video, location and
     * any other type are only stored. IMFayeEvent is posted only when fromFaye is set, and
     * IMServerEvent only when the sender is not the current user.
     */
    public synchronized void downloadMedia (final ConversationMessage message, final boolean fromFaye){
        if (fromFaye) {
           Logger.i("IMController", "downloadMedia from Faye start!");
        } else {
           Logger.i("IMController", "downloadMedia from Server start!");
        }
        // Storing happens before any download, so a message is kept even when its attachment never
        // arrives; events for media are posted only from the success callbacks.
        MessageDatabase.addOneMessage(message);
        switch (message.media_type) {
            case "text":
                if (fromFaye) {
                    EventBus.getDefault().post(new IMFayeEvent(message));
                }
                // Messages the current user sent still get stored and can still raise IMFayeEvent,
                // but raise no IMServerEvent.
                if (!message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                    EventBus.getDefault().post(new IMServerEvent(message));
                }
                break;
            case "image":
            case "audio":
                // A media message without an attachment stays stored but posts no event.
                if (message.attachment != null) {
                    STSUtils.downLoad("message", message.attachment.key, new STSUtils.STSListener() {
                        @Override
                        public void success() {
                            if (fromFaye) {
                                EventBus.getDefault().post(new IMFayeEvent(message));
                            }
                            if (!message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                                EventBus.getDefault().post(new IMServerEvent(message));
                            }
                        }
                    });
                }
                break;
            case "video":
                if (message.attachment != null) {
                    // The thumbnail key is the video key with ".mp4" replaced by ".jpg", e.g.
                    // "clip.mp4" becomes "clip.jpg"; the video itself is fetched only after the
                    // thumbnail download succeeds.
                    final String key = message.attachment.key.replace(".mp4", ".jpg");
                    STSUtils.downLoad("message", key, new STSUtils.STSListener() {
                        @Override
                        public void success() {
                            STSUtils.downLoad("message", message.attachment.key, new STSUtils.STSListener() {
                                @Override
                                public void success() {
                                    if (fromFaye) {
                                        EventBus.getDefault().post(new IMFayeEvent(message));
                                    }
                                    if (!message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                                        EventBus.getDefault().post(new IMServerEvent(message));
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            // Location messages need no download and post no event; they are only stored.
            case "location":
                break;
            default:
                break;
        }
    }
}
