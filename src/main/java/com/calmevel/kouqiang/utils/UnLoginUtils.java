/*
 * Starts sign-up by recording the current activity on MainApplication and then asking the server
 * whether invitation codes are required. On a successful response it stores myapp_url and opens
 * either the invitation screen or the registration screen. On a failed response it shows the error
 * for the returned code. Both screens are started from the application context with
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.calmevel.kouqiang.utils;

import android.app.Activity;
import android.content.Intent;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.controller.InvitationActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.InvitationRequest;
import com.calmevel.kouqiang.network.response.InvitationResponse;
import com.calmevel.kouqiang.ui.function.login.UserRegisterActivity;

public class UnLoginUtils {
    public static void startRegister(Activity currentActivity){
        MainApplication.setCurrentActivity(currentActivity);
        checkInvitation();
    }

    private static void checkInvitation(){
        InvitationRequest request = new InvitationRequest();
        new RequestLogic.Builder().setRequest(request).setTaskId("invitation").setListener(new KoalaTaskListener<InvitationResponse>() {
            @Override
            protected void onResponse(InvitationResponse result) {
                // respCode 0 counts as success, and myapp_url is saved before either screen opens.
                if (result.respCode == 0){
                    PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                    if (result.enable_invitation_code){
                        Intent intent = new Intent();
                        intent.setClass(MainApplication.getApp(), InvitationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainApplication.getApp().startActivity(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(MainApplication.getApp(), UserRegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainApplication.getApp().startActivity(intent);
                    }
                }else{
                    ErrorInfo.showError(result.respError.code);
                }

            }
        }).build().execute();
    }
}
