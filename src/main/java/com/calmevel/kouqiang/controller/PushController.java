/*
 * Process-wide singleton that stores this device's id and the user's push id on the current
 * avoscloud installation. Its constructor sets HomeActivity as the default activity for pushes.
 * registerPush writes the push_id from stored user info. logoutPush writes the literal "logout" in
 * its place. Both save in the background and log the outcome in the callback, printing the
 * exception's stack trace on failure.
 */
package com.calmevel.kouqiang.controller;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SystemUtils;

/**
 * 酷抢App推送注册
 */
public class PushController {

    private static PushController controller = null;
    /**
     * Created lazily under the class lock, so concurrent first calls share one instance and the
     * default push callback is set once through this path.
     */
    public static PushController getInstance(){
        synchronized (PushController.class){
            if (controller == null){
                controller = new PushController();
            }
            return controller;
        }
    }

    public PushController(){
        PushService.setDefaultPushCallback(MainApplication.getApp(), HomeActivity.class);
    }

    /**
     * Reads push_id at call time, so the stored user info must already hold the new id.
     * HomeActivity.initPush calls this only when push_id is non-empty.
     */
    public void registerPush(){
        AVInstallation.getCurrentInstallation().put("deviceToken", SystemUtils.getDeviceId());//存入自定义变量
        AVInstallation.getCurrentInstallation().put("pushID", PreferencesStore.getInstance().getUserInfo().push_id);//存入自定义变量
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                AVInstallation.getCurrentInstallation().saveInBackground();
                if (e == null) {
                        Logger.i("PushController", "registerPush success!");
                        Logger.d("PushController", "PushId:" + PreferencesStore.getInstance().getUserInfo().push_id);
                        Logger.d("PushController", "InstallationId:" + AVInstallation.getCurrentInstallation().getInstallationId());
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps the device token but replaces pushID with "logout".
     */
    public void logoutPush() {
        AVInstallation.getCurrentInstallation().put("deviceToken", SystemUtils.getDeviceId());
        AVInstallation.getCurrentInstallation().put("pushID", "logout");
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                AVInstallation.getCurrentInstallation().saveInBackground();
                if (e == null) {
                        Logger.i("PushController", "logoutPush success!");
                } else {
                    e.printStackTrace();
                }
            }
        });
    }
}
