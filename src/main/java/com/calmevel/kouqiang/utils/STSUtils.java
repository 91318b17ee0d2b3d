/*
 * Uploads images to and downloads them from Alibaba OSS using temporary STS credentials, which are
 * cached in PreferencesStore under one of two reasons, message or topic. Each transfer first finds
 * the stored credential set for its reason, fetches it synchronously when it is absent or expired,
 * and builds a fresh OSSClient from it. Uploads and downloads then run through the SDK's
 * asynchronous calls and report back through an STSListener, except uploadSyncMethod, which blocks
 * until the put finishes. Object keys are placed under the credential's oss_dir_name, and
 * buildUploadImageUrl rebuilds the public URL from the same topic naming rule.
 */
package com.calmevel.kouqiang.utils;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.STSRequest;
import com.calmevel.kouqiang.network.response.STSResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class STSUtils {

    /**
     * The two accepted reason values. Each is sent as the "reason" parameter of the token request
     * and picks which stored credential set is read and saved.
     */
    public static final String OSS_MESSAGE = "message";
    public static final String OSS_TOPIC = "topic";
    /**
     * OSS上传类
     * 1.初始化参数
     * 2.上传
     *
     * @param reason  reason 字段是用来判断是发帖的 STS 还是消息的 STS
     */
    public synchronized static void upload(String reason, String key, String imgPath, final
    STSListener listener) {

        // Runs on the class monitor, so concurrent upload and downLoad calls wait while any
        // blocking token fetch completes; the transfer itself is only queued here.
        requestOSS(reason, key, imgPath, listener, true);
    }

    public synchronized static void downLoad(String reason, String key, final STSListener
            listener) {

        // The key is relative to the credential's oss_dir_name; a null path is passed because a
        // download has no local source file.
        requestOSS(reason, key, null, listener, false);

    }

    /**
     * Shared token preparation for upload and download; hexDigest is the object key used for
     * message uploads and for downloads.
     */
    private static void requestOSS(String reason, String hexDigest, String path, STSListener stsListener, boolean isUpload) {
        STSResponse stsResponse = null;
        if (reason.equals(OSS_MESSAGE)) {
            // When nothing is stored, fetch once and read the store again; if it is still empty
            // the listener gets failure() and no client is built.
            if (PreferencesStore.getInstance().getMessageSTSResponse() == null) {
                requestMessageSTSToken();
                if (PreferencesStore.getInstance().getMessageSTSResponse() == null) {
                    stsListener.failure();
                    return;
                }
            }
            // An expired token triggers a blocking refresh, and the store is read again below so
            // the refreshed values are used.
            boolean isExpired = StringUtils.isExpired(PreferencesStore.getInstance().getMessageSTSResponse().expiration);
            if (isExpired) {
                requestMessageSTSToken();
            }
            stsResponse = PreferencesStore.getInstance().getMessageSTSResponse();
        } else if (reason.equals(OSS_TOPIC)) {
            if (PreferencesStore.getInstance().getTopicSTSResponse() == null) {
                requestTopicSTSToken();
                if (PreferencesStore.getInstance().getTopicSTSResponse() == null) {
                    stsListener.failure();
                    return;
                }
            }
            boolean isExpired = StringUtils.isExpired(PreferencesStore.getInstance().getTopicSTSResponse().expiration);
            if (isExpired) {
                requestTopicSTSToken();
            }
            stsResponse = PreferencesStore.getInstance().getTopicSTSResponse();
        }
        // A new client is created on every call, bound to the credentials that were just checked.
        OSSClient ossClient = initClient(stsResponse);
        if (isUpload)
            upLoadMethod(stsResponse, ossClient, hexDigest, path, reason, stsListener);
        else
            downLoadMethod(stsResponse, ossClient, hexDigest, stsListener);
    }

    /**
     * 请求发帖 sts 信息
     */
    private static void requestTopicSTSToken() {
        STSRequest stsRequest = new STSRequest();
        stsRequest.addParams("reason", OSS_TOPIC);
        RequestLogic logic = new RequestLogic.Builder().setTaskId("requestTopicSTSToken")
                .setRequest(stsRequest).build();
        // Blocks the calling thread until the token service answers, and stores the result only
        // when respCode is 0.
        STSResponse stsResponse = logic.executeSync(STSResponse.class);
        if (stsResponse.respCode == 0) {
            PreferencesStore.getInstance().saveTopicSTSResponse(stsResponse);
        }
    }

    /**
     * Fire-and-forget version of the topic token fetch; it does not block, and it saves the
     * response on success so later topic transfers can find a cached token.
     */
    public static void requestTopicSTSTokenAsyn() {
        STSRequest stsRequest = new STSRequest();
        stsRequest.addParams("reason", OSS_TOPIC);
        RequestLogic logic = new RequestLogic.Builder().setTaskId("requestTopicSTSToken").setRequest(stsRequest)
                .setListener(new KoalaTaskListener<STSResponse>() {
                    @Override
                    protected void onResponse(STSResponse response) {
                        if (response.respCode == 0) {
                            PreferencesStore.getInstance().saveTopicSTSResponse(response);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * 请求聊天信息 sts 信息
     */
    private static void requestMessageSTSToken() {
        STSRequest stsRequest = new STSRequest();
        stsRequest.addParams("reason", OSS_MESSAGE);
        RequestLogic logic = new RequestLogic.Builder().setTaskId("requestMessageSTSToken")
                .setRequest(stsRequest).build();
        // Like the topic fetch, a nonzero respCode leaves the previously stored message
        // credentials untouched.
        STSResponse stsResponse = logic.executeSync(STSResponse.class);
        if (stsResponse.respCode == 0) {
            PreferencesStore.getInstance().saveMessageSTSResponse(stsResponse);
        }

    }

    /**
     * 初始化 OSS client
     */
    private static OSSClient initClient(STSResponse response) {
        String endpoint = "https://oss-" + response
                .oss_area + ".aliyuncs.com";

        // All three STS values are needed, because temporary keys are rejected without the
        // matching security token.
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                response.access_key_id,
                response.access_key_secret, response.security_token);
        return new OSSClient(MainApplication.getApp(), endpoint,
                credentialProvider);
    }

    private static void upLoadMethod(STSResponse response, OSSClient ossClient, String key,
                                     final String imgPath, String reason,
                                     final STSListener listener) {
        // Topic keys come from the local file name, and message keys come from the caller's key,
        // so the two reasons name the same file differently.
        String uploadKey=null;
        if (reason.equals(OSS_TOPIC)){
            uploadKey = buildTopicUploadImage(response, imgPath);
        }
        else if (reason.equals(OSS_MESSAGE)){
            uploadKey=buildMessageImageUploadKey(response, key);
        }
        // Bucket and key come from the credential set, and the body is streamed from the local
        // file path.
        PutObjectRequest put = new PutObjectRequest(response.oss_bucket_name,uploadKey, imgPath);

        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess path:" + imgPath);

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                listener.success();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // failure() is reported before the error details are logged; either or both
                // exceptions may be non-null.
                listener.failure();
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Blocking variant that prepares tokens in the same way as requestOSS but waits on putObject,
     * so it must run off any thread that must not block.
     */
    public static void uploadSyncMethod(String reason, String imgPath, final STSListener
            listener) {

        STSResponse stsResponse = null;
        if (reason.equals(OSS_MESSAGE)) {
            if (PreferencesStore.getInstance().getMessageSTSResponse() == null) {
                requestMessageSTSToken();
                if (PreferencesStore.getInstance().getMessageSTSResponse() == null) {
                    listener.failure();
                    return;
                }
            }
            boolean isExpired = StringUtils.isExpired(PreferencesStore.getInstance().getMessageSTSResponse().expiration);
            if (isExpired) {
                requestMessageSTSToken();
            }
            stsResponse = PreferencesStore.getInstance().getMessageSTSResponse();
        } else if (reason.equals(OSS_TOPIC)) {
            if (PreferencesStore.getInstance().getTopicSTSResponse() == null) {
                requestTopicSTSToken();
                if (PreferencesStore.getInstance().getTopicSTSResponse() == null) {
                    listener.failure();
                    return;
                }
            }
            boolean isExpired = StringUtils.isExpired(PreferencesStore.getInstance().getTopicSTSResponse().expiration);
            if (isExpired) {
                requestTopicSTSToken();
            }
            stsResponse = PreferencesStore.getInstance().getTopicSTSResponse();
        }

        OSSClient ossClient = initClient(stsResponse);
        // Always uses the topic key rule regardless of reason; for example, dir "u1" and imgPath
        // "/sdcard/a.png" give "u1/images/a.png.jpg".
        String
                key = stsResponse.oss_dir_name + "/" + "images" + "/" + new File(imgPath).getName() + ".jpg";
        PutObjectRequest put = new PutObjectRequest(stsResponse.oss_bucket_name, key, imgPath);

        try {
            PutObjectResult putResult = ossClient.putObject(put);
            // Any status other than 200 counts as failure even when no exception was thrown.
            if (putResult.getStatusCode() != HttpURLConnection.HTTP_OK) {
                listener.failure();
            } else {
                listener.success();
            }
        } catch (ClientException e) {
            e.printStackTrace();
            listener.failure();
        } catch (ServiceException e) {
            e.printStackTrace();
            listener.failure();
        }
    }

    private synchronized static void downLoadMethod(STSResponse response, OSSClient ossClient,
                                                    final String downLoadKey,
                                                    final STSListener listener) {
        // Object name is oss_dir_name joined to the key with the platform separator, which is "/"
        // on Android.
        GetObjectRequest get = new GetObjectRequest(response.oss_bucket_name,
                response.oss_dir_name +
                File.separator + downLoadKey);

        ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>()
        {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    // 请求成功
                    File fileCache = SDCardUtil.getMessageCache();
                    // mkdir creates only the last directory level, so the cache's parent must
                    // already exist.
                    if (!fileCache.exists()) {
                        fileCache.mkdir();
                    }
                    InputStream inputStream = result.getObjectContent();
                    byte[] temp = new byte[1024];
                    int len;
                    // The same key names the local cache file, so a later downLoad with that key
                    // finds it here.
                    File file = new File(fileCache, downLoadKey);
                    // Rejects keys that resolve outside the cache, such as "../x", before anything
                    // is written.
                    if (!isInsideDirectory(fileCache, file)) {
                        throw new IOException("invalid download key: " + downLoadKey);
                    }
                    // A cached copy counts as success without reading the response stream.
                    if (file.exists()) {
                        Logger.d("download file exits", file.getPath());
                        listener.success();
                        return;
                    }
                    // Written beside the file and moved in place when complete, so an interrupted
                    // write never leaves a partial file under the key.
                    File part = new File(file.getPath() + ".part");
                    OutputStream outputStream = new FileOutputStream(part);
                    while ((len = inputStream.read(temp)) != -1) {
                        outputStream.write(temp, 0, len);
                    }
                    outputStream.close();
                    inputStream.close();
                    // The rename is the step that makes the file visible under its key; if it
                    // fails, the call reports failure instead of success.
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot move " + part);
                    }
                    Logger.d("download Success", file.getPath());
                    listener.success();
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.failure();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                listener.failure();
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }


    /**
     * Compares canonical paths with a trailing separator, so a sibling directory like "cache2"
     * does not match "cache", and the directory itself is not inside itself.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * 构造发帖 osskey
     */
    private static String buildTopicUploadImage(STSResponse stsResponse, String uploadPath) {
        // Appends ".jpg" whatever the source extension, so "a.png" becomes
        // "<dir>/images/a.png.jpg".
        return stsResponse.oss_dir_name + "/images/" + new File(uploadPath).getName() +
                ".jpg";
    }

    /**
     * 上传聊天图片的key 规则 ${oss_dir_name}/${key}
     */
    private static String buildMessageImageUploadKey(STSResponse stsResponse,String uploadPath){
       // Used for message uploads, following the same dir-plus-key layout as downloads, so an
       // uploaded message image can be fetched again with the same key.
       return stsResponse.oss_dir_name+ File.separator+uploadPath;
    }
    /**
     * 构造上传图片的地址
     */
    public static String buildUploadImageUrl(File uploadFile) {

        STSResponse stsResponse = PreferencesStore.getInstance().getTopicSTSResponse();
        return "https://" + stsResponse.oss_bucket_name + ".oss-" + stsResponse.oss_area +
                ".aliyuncs" + ".com" +
                File.separator + stsResponse.oss_dir_name + "/images/" + uploadFile.getName
                () + ".jpg";

    }

    /**
     * Both callbacks do nothing by default, so callers override only the outcomes they need; async
     * transfers call them from the SDK's callback thread.
     */
    public static abstract class STSListener {

        public void failure() {

        }

        public void success() {

        }

    }

}
