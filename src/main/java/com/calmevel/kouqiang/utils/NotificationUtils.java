/*
 * Issues a delete request for one notification and returns without waiting; the method is void, so
 * the outcome is not reported to its caller.
 */
package com.calmevel.kouqiang.utils;

import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.DeleteNotificationRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;

public class NotificationUtils {
    public static void deleteNotification(String notificationId) {
        DeleteNotificationRequest request = new DeleteNotificationRequest(notificationId);
        // The task id embeds the notification id, for example "delete_notification42", so
        // deletions of different notifications get distinct task ids.
        new RequestLogic.Builder().setRequest(request).setTaskId("delete_notification" + notificationId)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                        }
                    }
                }).build().execute();
    }
}
