/*
 * Shows a share sheet for a Space received in the intent extra "intent_share_space". The list
 * starts with the Space itself, followed by ShareItem rows for WeChat friend, WeChat moments and
 * Weibo when their app ids are in the manifest meta-data. Copy-link, QR code and system-share rows
 * are added whatever the meta-data holds. A tap is matched by title against string resources and
 * sent to one share method, which builds its payload from the Space's name, description and icon
 * and the share host from NetworkConstants. WeChat paths send a webpage message, the Weibo path
 * sends a multi-message with a stored token, and the rest use the clipboard, QRCodeActivity or a
 * chooser.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.ShareItemViewType;
import com.calmevel.kouqiang.moretype.card.SharePageViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.response.model.ShareItem;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.utils.AccessTokenKeeper;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.WXBitmapUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareActivity extends BaseActivity {
    private MoreAdapter mAdapter;  // 适配器
    /**
     * Registered for Space objects, so the first list entry, the Space itself, is drawn by this
     * view type.
     */
    private SharePageViewType sharePageViewType;
    private List<Object> dataList; // 数据列表
    /**
     * Read from the launching intent and used by every share method. The WeChat and Weibo paths
     * read space.icon.url, so icon must not be null there.
     */
    private Space space;
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The same extra key is used when QRCodeActivity is launched below.
        space = (Space) getIntent().getSerializableExtra("intent_share_space");
        // 初始化list
        dataList = new CopyOnWriteArrayList<Object>();
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Space and ShareItem are the only two classes registered here, matching the only two
        // types init adds.
        mAdapter = new MoreAdapter();
        RecyclerView recyclerView = findViewById(R.id.list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        sharePageViewType = new SharePageViewType();
        mAdapter.register(Space.class, sharePageViewType);
        mAdapter.register(ShareItem.class, new ShareItemViewType(shareClick));
        mAdapter.setData(dataList);
        init();
    }


    private void init(){
        // The Space is added first so it is drawn above the share rows.
        dataList.add(space);
        MainApplication app = MainApplication.getApp();
        try {
            // Both ids come from the application's manifest meta-data. If the metaData bundle is
            // missing, the resulting exception lands in the catch below, which skips all three
            // platform rows.
            String wxAppId  = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("wechat_app_id");
            String wbAppId  = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("weibo_app_id");
            // The friend and moments rows share one WeChat id check, so both appear or neither
            // does.
            if(!StringUtils.isEmpty(wxAppId)){
                dataList.add(new ShareItem(R.mipmap.icon_wechat,getString(R.string.space_share_wx)));
                dataList.add(new ShareItem(R.mipmap.icon_moment,getString(R.string.space_share_wx_friend)));
            }

            if(!StringUtils.isEmpty(wbAppId)){
                dataList.add(new ShareItem(R.mipmap.icon_weibo,getString(R.string.space_share_wb)));
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // Added whatever happened in the try block above.
        dataList.add(new ShareItem(R.mipmap.icon_copy_link,getString(R.string.space_share_link)));
        dataList.add(new ShareItem(R.mipmap.icon_qrcode,getString(R.string.space_share_qcode)));
        dataList.add(new ShareItem(R.mipmap.icon_share_more,getString(R.string.space_share_more)));

        mAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped ShareItem's title is compared with the same string resources init used; a
            // title that matches none does nothing.
            ShareItem shareItem = (ShareItem) v.getTag();
            if(shareItem.title.equals(getString(R.string.space_share_wx))){
                shareToFriend(space);
            } else if(shareItem.title.equals(getString(R.string.space_share_wx_friend))){
                shareToMoment(space);
            } else if(shareItem.title.equals(getString(R.string.space_share_wb))){
                shareToWeibo(space);
            } else if(shareItem.title.equals(getString(R.string.space_share_link))){
                shareToLink(space);
            } else if(shareItem.title.equals(getString(R.string.space_share_qcode))){
                shareToQRcode(space);
            } else if(shareItem.title.equals(getString(R.string.space_share_more))){
                shareToMore(space);
            }
        }
    };

    /**
     * 微信好友分享
     * @param space 空间信息
     */
    private void shareToFriend(Space space){
        // The toast is shown before the request is built and sent.
        ToastUtil.show(R.string.open_wx);
        WXWebpageObject webpage = new WXWebpageObject();
        // The shared link is the share host alone; nothing from the Space is appended to it.
        webpage.webpageUrl = NetworkConstants.getInstance().getShareHost();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title is built from a string resource with the space name; the description falls
        // back to a generic string when the space has none.
        msg.title = getString(R.string.space_share_title,space.name);;
        msg.description = StringUtils.isEmpty(space.description) ? getString(R.string.space_share_desc) : space.description;
        Bitmap thumb ;
        // The thumbnail is the icon's cached file from ImageUtil.getFrescoCache, resized, when the
        // URL is non-empty and a cached file exists; otherwise it is the launcher icon.
        if (!StringUtils.isEmpty(space.icon.url)) {
            File file = ImageUtil.getFrescoCache(space.icon.url, 80, 80, 1024);
            if (file != null) {
                thumb = ImageUtil.reSizeBitmap(file.getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        } else {
            thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        // The bitmap is turned into the message's thumbnail bytes, with true passed as the second
        // argument.
        msg.thumbData = WXBitmapUtils.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WXBitmapUtils.buildTransaction("webPage");//获得事务标识
        req.message = msg;
        // WXSceneSession sends to a single chat; shareToMoment is the same apart from its
        // WXSceneTimeline scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;//切换到收藏 WXSceneFavorite //分享到朋友圈 WXSceneTimeline //分享给好友 SendMessageToWX.Req.WXSceneSession
        MainApplication.getApp().getWxApi().sendReq(req); //微信发送消息
    }

    /**
     * 朋友圈分享
     * @param space 空间信息
     */
    private void shareToMoment(Space space){
        // Builds the same payload as shareToFriend; only req.scene differs.
        ToastUtil.show(R.string.open_wx);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = NetworkConstants.getInstance().getShareHost();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.space_share_title,space.name);;
        msg.description = StringUtils.isEmpty(space.description) ? getString(R.string.space_share_desc) : space.description;
        Bitmap thumb ;
        if (!StringUtils.isEmpty(space.icon.url)) {
            File file = ImageUtil.getFrescoCache(space.icon.url, 80, 80, 1024);
            if (file != null) {
                thumb = ImageUtil.reSizeBitmap(file.getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        } else {
            thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        msg.thumbData = WXBitmapUtils.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WXBitmapUtils.buildTransaction("webPage");//获得事务标识
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;//切换到收藏 WXSceneFavorite //分享到朋友圈 WXSceneTimeline //分享给好友 SendMessageToWX.Req.WXSceneSession
        MainApplication.getApp().getWxApi().sendReq(req); //微信发送消息
    }

    /**
     * 微博分享
     * @param space 空间信息
     */
    private void shareToWeibo(Space space){
        ToastUtil.show(R.string.open_wb);
        WebpageObject mediaObject = new WebpageObject();
        // 使用UUID作为消息唯一识别符
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = space.name;
        mediaObject.description = StringUtils.isEmpty(space.description)? getString(R.string.space_share_desc) : space.description;
        Bitmap thumb ;
        if (!StringUtils.isEmpty(space.icon.url)) {
            // The thumbnail is chosen the same way as on the WeChat paths.
            File file = ImageUtil.getFrescoCache(space.icon.url, 80, 80, 1025);
            if (file != null) {
                thumb = ImageUtil.reSizeBitmap(file.getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        } else {
            thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        mediaObject.setThumbImage(thumb);
        // actionUrl carries the same share host link as the WeChat messages.
        mediaObject.actionUrl = NetworkConstants.getInstance().getShareHost();
        mediaObject.defaultText = space.name;
        TextObject textObject = new TextObject();
        textObject.text = space.name;
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = mediaObject;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction id is the current time in milliseconds, so two requests in the same
        // millisecond would share an id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        AuthInfo authInfo = new AuthInfo(this, MainApplication.getApp().getWBAppid(),
                MainApplication.getApp().getWBUrl(), MainApplication.getApp().getWBScope());
        // A stored Weibo token is read if there is one; when none exists, an empty token string is
        // sent instead.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        MainApplication.getApp().getWeiboShareAPI().sendRequest(ShareActivity.this, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException arg0) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                // When the share flow completes with an authorization bundle, the parsed token
                // replaces the stored one, so later shares read it at the step above; errors and
                // cancel are ignored.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 其他分享
     * @param space 空间信息
     */
    private void shareToMore( Space space){
        // Sends plain text through a system chooser. The subject and chooser title use the space
        // name, and the body fills the share text string with the name and the link.
        String link = NetworkConstants.getInstance().getShareHost();
        String title = space.name;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.space_share_to,space.name));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.space_share_text),title,link));
        // FLAG_ACTIVITY_NEW_TASK is set on the inner intent, which the chooser wraps.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(intent, getString(R.string.space_share_to, space.name)));
    }

    /**
     * 拷贝链接
     * @param space 空间信息
     */
    private void shareToLink(Space space){
        // Copies the share host to the clipboard through StringUtils.copy, then confirms with a
        // toast.
        String link = NetworkConstants.getInstance().getShareHost();
        StringUtils.copy(link,this);
        ToastUtil.show(R.string.copy_success);
    }

    /**
     * 二维码分享
     * @param space
     */
    private void shareToQRcode(Space space){
        // shareUrl is set on the Space before it is serialized into the intent, so QRCodeActivity
        // receives it under the same extra key this activity reads.
        space.shareUrl = NetworkConstants.getInstance().getShareHost();
        Intent intent = new Intent();
        intent.setClass(ShareActivity.this, QRCodeActivity.class);
        intent.putExtra("intent_share_space", space);
        startActivity(intent);
    }
}
