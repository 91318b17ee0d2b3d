/*
 * Decides which screen the app opens on. With a saved session it goes straight to HomeActivity.
 * Without one it waits half a second, asks the server whether an invitation code is needed, and
 * then opens InvitationActivity or HomeActivity. Each route dismisses the loading dialog shown in
 * onCreate and finishes this activity, so back does not return here. Failed responses are retried
 * through the main-looper handler.
 */
package com.calmevel.kouqiang.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.InvitationRequest;
import com.calmevel.kouqiang.network.response.InvitationResponse;
import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.LoadingDialog;

public class CheckInvitationActivity extends BaseActivity {

    /**
     * Holds the server's enable_invitation_code flag, which is read right after it is set.
     */
    private boolean isInvitation;
    /**
     * Bound to the main looper, so posted navigation and retries run on the UI thread, whatever
     * thread delivers the response.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_invitation);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // A stored session skips the server check entirely.
        Token token = PreferencesStore.getInstance().getSession();
        if (token == null) {
            // The first check runs 500 ms after onCreate, on a handler tied to the thread running
            // onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkInvitation();
                }
            }, 500);
        } else
            startHome();

    }

    private void startHome() {
        // A delay of 0 queues the switch to run after the current callback returns, rather than
        // inside it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before finish, so it does not outlive this activity's
                // window.
                loadingDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(CheckInvitationActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }, 0);
    }

    private void startInvitation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(CheckInvitationActivity.this, InvitationActivity.class);
                startActivity(intent);
                finish();
            }
        }, 0);
    }

    private void checkInvitation() {
        InvitationRequest request = new InvitationRequest();
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("invitation")
                .setListener(new KoalaTaskListener<InvitationResponse>() {
                    @Override
                    protected void onResponse(InvitationResponse result) {
                        // A respCode of 0 means success: the returned app URL is stored, and then
                        // the invitation flag picks the next screen.
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                            isInvitation = result.enable_invitation_code;
                            if (isInvitation)
                                startInvitation();
                            else
                                startHome();
                        } else {
                            // Retry while the network is reachable
                            boolean isNet = SystemUtils.isNetworkAvailable(MainApplication.getApp());
                            // While the network is available, a failed response asks again after
                            // 3 s, with no limit. When offline, only a toast is shown, the dialog
                            // stays up, and no further request is made.
                            if (isNet)
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkInvitation();
                                    }
                                }, 3000);
                            else
                                ToastUtil.show(R.string.no_network);
                        }
                    }
                })
                .build()
                .execute();
    }
}
