/*
 * Collects a nickname, an optional avatar and, when the intent carries a phone number, a password,
 * and then finishes either a registration or an account-binding flow. onCreate reads four intent
 * extras (a pending registration request, a header image URL, a phone number and an existing
 * session) and prefills the form from them. The text watcher gates the nickname length, and commit
 * checks the password before checkNickname asks the server about the name. A valid name then leads
 * to one of two paths: with a session, a worker thread uploads the avatar, binds the phone and
 * updates or reloads the user; without one, registration runs, after first downloading the header
 * image when a URL was given. avatarByte is shared state, filled by the crop result or the
 * download and read when the request is built.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.CameraAlbumHelper;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.AvatarRequest;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.BindMobileRequest;
import com.calmevel.kouqiang.network.request.GetUserInfoRequest;
import com.calmevel.kouqiang.network.request.NicknameRequest;
import com.calmevel.kouqiang.network.request.RegistrationsRequest;
import com.calmevel.kouqiang.network.request.UpdateUserInfoRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.NicknameResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ModifyNicknameActivity extends BaseActivity {

    /**
     * Only textWatcher changes this. The username prefilled from registrationsRequest is set
     * before the watcher is attached, so it leaves the flag false until the user edits the name.
     * The session username is set after the watcher is attached, so it does update the flag.
     */
    private boolean usernameAvailable = false;
    private CameraAlbumHelper albumHelper;
    private ImageView check;
    private ImageView cameraView;
    private EditText nickname;
    private EditText pwd;
    private RelativeLayout pwdLayout;
    private SimpleDraweeView avatar;
    private LoadingDialog loadingDialog;
    private RegistrationsRequest registrationsRequest;
    private String headerUrl;
    private String phoneNum;
    private SessionResponse session;
    /**
     * Compressed image bytes for the avatar, filled by the crop result, loadAvatar or
     * bindMobileSynch. While it is null, no avatar part is added to the registration request.
     */
    private byte[] avatarByte;
    private String lastname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_modify_nickname);
        currentColor();
        Drawable drawable = currentBtnBg();
        // Any of these extras may be absent and then reads as null. The branches below test each
        // one before using it.
        registrationsRequest = (RegistrationsRequest) getIntent().getSerializableExtra("intent_register_type");
        headerUrl = getIntent().getStringExtra("intent_wx_header_url");
        phoneNum = getIntent().getStringExtra("intent_phone_num");
        session = (SessionResponse) getIntent().getSerializableExtra("intent_session");
        loadingDialog = new LoadingDialog(this);
        albumHelper = new CameraAlbumHelper(this);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.clearBottomSlide();
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        avatar = findViewById(R.id.activity_modify_nickname_avatar);
        check = findViewById(R.id.nickname_check);
        check.setColorFilter(getResources().getColor(R.color.light));
        nickname = findViewById(R.id.nickname_username);
        pwd = findViewById(R.id.nickname_pwd);
        cameraView = findViewById(R.id.nickname_camera_image);
        MyButton btnSubmit = findViewById(R.id.btn_nickname_submit);
        btnSubmit.setBackgroundDrawable(drawable);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commit();
            }
        });
        findViewById(R.id.nickname_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera or album chooser; the picked image comes back through
                // onActivityResult, which starts the crop.
                albumHelper.getCameraAlbumImage(300, null);
            }
        });

        // Prefills the name and avatar from the registration parameters, and hides the camera hint
        // once an avatar image is set.
        if (registrationsRequest != null) {
            if (registrationsRequest.getParams().containsKey("username")) {
                nickname.setText(registrationsRequest.getParams().get("username"));
                nickname.setSelection(nickname.length());
            }
            if (registrationsRequest.getParams().containsKey("avatar_url")) {
                avatar.setImageURI(registrationsRequest.getParams().get("avatar_url"));
                cameraView.setVisibility(View.GONE);
            }
        }

        nickname.addTextChangedListener(textWatcher);

        pwdLayout = findViewById(R.id.nickname_pwd_layout);

        // A phone number switches the screen into binding mode: the header URL becomes the avatar
        // and the password field is shown. The visible password field is what makes commit
        // validate a password.
        if (!StringUtils.isEmpty(phoneNum)) {
            avatar.setImageURI(headerUrl);
            pwdLayout.setVisibility(View.VISIBLE);
            cameraView.setVisibility(View.GONE);
            pwd.requestFocus();
        }

        // Runs last, so the session's avatar and name replace any values set above.
        if (session != null) {
            avatar.setImageURI(session.avatar.url);
            nickname.setText(session.username);
        }

        lastname = nickname.getText().toString();
    }

    private void commit() {
        loadingDialog.show();
        // The Handler is created on the main thread, so the delayed check runs on the UI thread
        // about 500 ms after the loading dialog appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The password is checked only in binding mode and must be 6 to 16 characters
                // inclusive; for example, "abcde" (5 characters) shows pwd_is_less. Each failing
                // case dismisses the dialog before returning.
                if (pwdLayout.getVisibility() == View.VISIBLE) {
                    if (StringUtils.isEmpty(pwd.getText().toString())) {
                        loadingDialog.dismiss();
                        ToastUtil.showScrollToast(getString(R.string.pwd_is_empty));
                        return;
                    } else if (pwd.getText().toString().length() < 6) {
                        loadingDialog.dismiss();
                        ToastUtil.showScrollToast(getString(R.string.pwd_is_less));
                        return;
                    } else if (pwd.getText().toString().length() > 16) {
                        loadingDialog.dismiss();
                        ToastUtil.showScrollToast(getString(R.string.pwd_is_more));
                        return;
                    }
                }
                // Only a name that passed the local length check is sent to the server for
                // validation.
                if (!usernameAvailable) {
                    loadingDialog.dismiss();
                    startScrollToast();
                } else {
                    checkNickname(nickname.getText().toString());
                }
            }
        }, 500);
    }
    /**
     * 监听操作输入框
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field only clears the flag and leaves the icon colour as it was. A length
            // of 1 or of 16 and more clears it and greys the icon, while 2 to 15 characters sets
            // it; for example, "ab" gives true.
            if (s.length() == 0) {
                usernameAvailable = false;
            } else if (s.length() < 2) {
                check.setColorFilter(getResources().getColor(R.color.light));
                usernameAvailable = false;
            } else if (s.length() > 15) {
                check.setColorFilter(getResources().getColor(R.color.light));
                usernameAvailable = false;
            } else {
                check.setColorFilter(getResources().getColor(R.color.focus));
                usernameAvailable = true;
            }
        }
    };


    /**
     * Server-side name check. A refusal is reported with the code prefixed by "username_", while a
     * failed request uses the plain error code.
     */
    private void checkNickname(final String nickname) {
        NicknameRequest request = new NicknameRequest();
        request.addParams("username", nickname);
        new RequestLogic.Builder().setTaskId("validates_nickname").setRequest(request).setListener(new KoalaTaskListener<NicknameResponse>() {
            @Override
            protected void onResponse(NicknameResponse result) {
                if (result.respCode == 0) {
                    if (result.validate) {
                        check.setColorFilter(getResources().getColor(R.color.focus));
                        // The session test comes first, so a logged-in user always goes through
                        // binding and never reaches registration.
                        if (session != null) {
                            bindMobileSynch();
                            return;
                        }
                        if (!StringUtils.isEmpty(headerUrl)) {
                            loadAvatar(headerUrl);
                        } else {
                            userRegister();
                        }
                    } else {
                        loadingDialog.dismiss();
                        check.setColorFilter(getResources().getColor(R.color.light));
                        ToastUtil.showScrollToast(ErrorInfo.getErrorByCode("username_"+result.code));
                    }
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.showScrollToast(ErrorInfo.getErrorByCode(result.respError.code));
                }
            }
        }).build().execute();
    }

    /**
     * Runs on a worker thread because commitAvatar, bindMobile and updateUser block on
     * executeSync. The avatar is read from the crop temp file, and the upload is skipped when that
     * file does not decode. The bind and update calls then run in turn whatever the earlier
     * results were.
     */
    private void bindMobileSynch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                bitmap= BitmapFactory.decodeFile(albumHelper.getCropTempUri().getPath());
                if (bitmap != null) {
                    avatarByte = ImageUtil.compressImage(bitmap, 100);
                    commitAvatar(avatarByte);
                }
                bindMobile();
                updateUser(nickname.getText().toString());
                loadingDialog.dismiss();
            }
        }).start();
    }
    /**
     * Does nothing when there is no registration request. The avatar goes as Base64 fields with a
     * random .jpg name when MainApplication.isHub is true, and as a multipart file part otherwise.
     * On success the album cache is cleared and the returned session is stored before going home.
     */
    private void userRegister() {
        if (registrationsRequest != null) {
            registrationsRequest.addParams("username", nickname.getText().toString());
            if (MainApplication.isHub) {
                if (avatarByte != null) {
                    registrationsRequest.addParams("avatar[file]", Base64.encodeToString(avatarByte, Base64.DEFAULT));
                    registrationsRequest.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
                }
            } else {
                if (avatarByte != null) {
                    RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                    registrationsRequest.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", requestBody));
                }
            }
            new RequestLogic.Builder().setTaskId("RegisterRequest").setRequest(registrationsRequest).setListener(new KoalaTaskListener<SessionResponse>() {
                @Override
                protected void onResponse(SessionResponse result) {
                    if (result.respCode == 0) {
                        albumHelper.clearCache();
                        loadingDialog.dismiss();
                        PreferencesStore.getInstance().saveSession(result);
                        startHome();
                    } else {
                        loadingDialog.dismiss();
                        ToastUtil.showScrollToast(ErrorInfo.getErrorByCode("username_"+result.respError.code));
                    }
                }
            }).build().execute();
        }
    }

    private void bindMobile() {
        BindMobileRequest request = new BindMobileRequest();
        // Authenticated calls send the session token as "token <access token>".
        request.addHeaders("Authorization", "token " + session.access_token.token);
        request.addParams("phone_number", phoneNum);
        request.addParams("password", pwd.getText().toString());
        // A blocking call, so it must stay off the main thread; bindMobileSynch provides that
        // thread.
        GeneralResponse result = new RequestLogic.Builder().setTaskId("bindMobile").setRequest(request).build().executeSync(GeneralResponse.class);
        if (result.respCode != 0) {
            loadingDialog.dismiss();
            ToastUtil.showScrollToast(ErrorInfo.getErrorByCode(result.respError.code));
        }
    }

    /**
     * Skips the upload entirely for null data, and builds the avatar field the same two ways as
     * userRegister.
     */
    private void commitAvatar(byte[] data) {
        if (data != null) {
            AvatarRequest request = new AvatarRequest();
            if (MainApplication.isHub) {
                request.addParams("avatar[file]", Base64.encodeToString(data, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            } else {
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), data);
                request.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", requestBody));
            }
            request.addHeaders("Authorization", "token " + session.access_token.token);
            GeneralResponse result = new RequestLogic.Builder().setTaskId("commitAvatar").setRequest(request).build().executeSync(GeneralResponse.class);
            if (result.respCode != 0) {
                loadingDialog.dismiss();
                ToastUtil.showScrollToast(ErrorInfo.getErrorByCode(result.respError.code));
            }
        }
    }

    /**
     * When the name equals the session's current name, no update is sent and the profile is just
     * reloaded. On success the original session object is stored, together with the user info from
     * the response.
     */
    private void updateUser(String username) {
        if (!username.equals(session.username)) {
            UpdateUserInfoRequest request = new UpdateUserInfoRequest();
            request.addParams("username", nickname.getText().toString());
            request.addHeaders("Authorization", "token " + session.access_token.token);
            SessionResponse result = new RequestLogic.Builder().setTaskId("updateUser").setRequest(request).build().executeSync(SessionResponse.class);
            if (result.respCode == 0) {
                PreferencesStore.getInstance().saveSession(session);
                PreferencesStore.getInstance().saveUserInfo(result);
                startHome();
            } else {
                loadingDialog.dismiss();
                ToastUtil.showScrollToast(ErrorInfo.getErrorByCode("username_"+result.respError.code));
            }
        } else {
            getUserInfo();
        }
    }

    /**
     * An asynchronous fetch; on success the session and the fetched user info are saved, and then
     * startHome runs.
     */
    private void getUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest();
        request.addHeaders("Authorization", "token " + session.access_token.token);
        new RequestLogic.Builder().setTaskId("GetUserInfo").setRequest(request).setListener(new KoalaTaskListener<SessionResponse>() {
            @Override
            protected void onResponse(SessionResponse result) {
                if (result.respCode == 0) {
                    PreferencesStore.getInstance().saveSession(session);
                    PreferencesStore.getInstance().saveUserInfo(result);
                    startHome();
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.showScrollToast(ErrorInfo.getErrorByCode(result.respError.code));
                }
            }
        }).build().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-cancelled result is handled. The crop check below is not part of the else
        // chain, so a camera or album result is tested against it too, but its request code does
        // not match.
        if (resultCode != Activity.RESULT_CANCELED) {
            // 4113: camera result, 4114: album result
            if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
                // The boolean passed to startCrop is true for a camera image and false for an
                // album image.
                albumHelper.startCrop(data, true);
            } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA) {
                albumHelper.startCrop(data, false);
            }
            if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    final String path = resultUri.getPath();
                    if (!StringUtils.isEmpty(path)) {
                        Uri uri = Uri.parse("file://" + path);
                        if (uri != null) {
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            // Clears this URI from the Fresco memory and disk caches, so a new
                            // crop written to a path that was already cached is shown instead of
                            // the old image.
                            imagePipeline.evictFromMemoryCache(uri);
                            imagePipeline.evictFromDiskCache(uri);
                            imagePipeline.evictFromCache(uri);
                            avatar.setImageURI(uri);
                            // The cropped file is decoded and compressed into avatarByte, which a
                            // later userRegister call sends.
                            avatarByte = ImageUtil.compressImage(BitmapFactory.decodeFile(uri.getPath()), 100);
                        }
                    }
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                UCrop.getError(data);
                ToastUtil.show(R.string.cut_photo_error);
            }
        }
    }

    private void startScrollToast() {
        ToastUtil.showScrollToast(getString(R.string.input_nickname_limit));
    }

    /**
     * Downloads the header image on a worker thread, with a 1 s connect timeout and a 2 s read
     * timeout, into a randomly named file in the message cache. The file is then decoded and
     * compressed into avatarByte.
     */
    private void loadAvatar(final String headerUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(headerUrl);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(2000);
                    InputStream inStream = conn.getInputStream(); //通过输入流获取图片数据
                    File avatarFile = new File(SDCardUtil.getMessageCache(), UUID.randomUUID() + "");
                    FileOutputStream fos = new FileOutputStream(avatarFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getPath());
                    avatarByte = ImageUtil.compressImage(bitmap, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            userRegister();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Outside hub mode, the intent opens HomeActivity on MyFragment. The intent is started only
     * when MainApplication reports no current activity; otherwise the activities registered with
     * addActivity are cleared. This screen always finishes.
     */
    private void startHome() {
        Intent intent = new Intent();
        if (!MainApplication.isHub) {
            intent.putExtra(Constants.INTENT_KEY_FRAGMENT_NAME, MyFragment.class.getName());
            intent.setClass(this, HomeActivity.class);
        }
        if (null == MainApplication.getCurrentActivity()) {
            startActivity(intent);
        } else {
            MainApplication.clearActivities();
        }
        finish();
    }
}
