/*
 * Turns broadcasts with action ACTION_PUSH into system notifications that open HomeActivity, and
 * posts a NotifyComeEvent with isRead false. The JSON in the extra "com.avos.avoscloud.Data" is
 * parsed by KoalaGson into NotificationReceiverContent. Nothing is shown or posted when parsing
 * yields null or when the stored do-not-disturb flag is set.
 */
package com.calmevel.kouqiang.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.avos.avoscloud.LogUtil;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

public class MyPushReceiver extends BroadcastReceiver {
    private static final String TAG = "MyPushReceiver";
    private NotificationManager mNotificationManager;
    private int notificationId = -1;
    public final static String ACTION_PUSH = "com.calmevel.demo.UPDATE_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log.d(TAG, "Get Broadcat");
        // The do-not-disturb flag is read for every broadcast, including ones with another action.
        boolean isDisturb = PreferencesStore.getInstance().getIsDisturb();
        String action = intent.getAction();

        // Broadcasts with an empty or different action are ignored.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_PUSH)) {
            String jsonData = intent.getExtras().getString("com.avos.avoscloud.Data");
            final NotificationReceiverContent receiverContent = KoalaGson.fromJson(NotificationReceiverContent.class, jsonData);
            if (receiverContent != null && !isDisturb){
                showNotification(receiverContent, context);

                // A payload without extras posts the event with a null type.
                EventBus.getDefault().post(new NotifyComeEvent(false, receiverContent.extras == null ? null : receiverContent.extras.type));
            }
        }
    }

    private void showNotification(NotificationReceiverContent receiverContent, Context context){

        // Types other than "message" and "notification", and a missing type, leave the title empty.
        String title = "";
        // A null extras object or type is mapped to "" so that the switch does not receive null;
        // for example, type "message" gives the private-chat title.
        switch (receiverContent.extras == null || receiverContent.extras.type == null ? "" : receiverContent.extras.type){
            case "message":
                title = context.getString(R.string.private_chat);
                break;
            case "notification":
                title = context.getString(R.string.notification);
        }

        Notification.Builder builder = new Notification.Builder(context);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, HomeActivity.class);
        // The notification tap and the full-screen intent both open HomeActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(receiverContent.alert);
        builder.setContentIntent(pendingIntent);
        builder.setTicker("New message");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setPriority(Notification.PRIORITY_HIGH);
        // From Lollipop on, the notification is also marked private, categorised as a message and
        // given a full-screen intent. Both branches use the same small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setFullScreenIntent(pendingIntent, true);
            builder.setSmallIcon(R.mipmap.icon_notify_select);
        } else {
            builder.setSmallIcon(R.mipmap.icon_notify_select);
        }
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification notify = builder.build();
        // notificationId is always -1, so each new notification replaces the one already shown
        // under that id.
        mNotifyMgr.notify(notificationId, notify);
    }
}
