/*
 * Shows one forum topic with its paged replies, plus a bottom composer for posting text replies,
 * image replies and nested quick replies. onCreate reads the topic id from the intent, builds the
 * views, starts loadDetail and registers eight event-bus subscriptions, which onDestroy
 * unregisters. loadDetail splits the topic into header, body and footer items at positions 0 to 2
 * of dataList, and loadReplies then appends reply pages to the same list. The send button routes
 * through sendClickListener to one of two publishReply overloads, with upLoadImage first when an
 * image is pending; their responses patch dataList in place. Menu, favorite, close, edit, mention
 * and reply-delete events arrive through the event bus and either rebuild both popup menus or
 * update the list.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.InformCommentViewType;
import com.calmevel.kouqiang.moretype.card.TopicDetailBodyViewType;
import com.calmevel.kouqiang.moretype.card.TopicDetailFooterViewType;
import com.calmevel.kouqiang.moretype.card.TopicDetailHeaderViewType;
import com.calmevel.kouqiang.moretype.card.TopicReplyEmptyViewType;
import com.calmevel.kouqiang.moretype.link.PolyManager;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.PublishReplyRequest;
import com.calmevel.kouqiang.network.request.ReactionDelTopicIdRequest;
import com.calmevel.kouqiang.network.request.ReactionTopicIdRequest;
import com.calmevel.kouqiang.network.request.RepliesRequest;
import com.calmevel.kouqiang.network.request.TopicDetailRequest;
import com.calmevel.kouqiang.network.response.PublishReplyResponse;
import com.calmevel.kouqiang.network.response.ReactionTopicIdResponse;
import com.calmevel.kouqiang.network.response.RepliesResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.ReplyAttachment;
import com.calmevel.kouqiang.network.response.model.ReplyEmpty;
import com.calmevel.kouqiang.ui.fragment.board.TopicMoveActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseEvent;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.ui.function.publishtopic.TopicUpdateEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.ReplyDeleteEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicCloseEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicFavoriteEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicOperation;
import com.calmevel.kouqiang.ui.function.web.WebViewLoadEvent;
import com.calmevel.kouqiang.utils.AccessTokenKeeper;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.KeyBoardUtils;
import com.calmevel.kouqiang.utils.PermissionUtils;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.UnLoginUtils;
import com.calmevel.kouqiang.utils.WXBitmapUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.AppBarStateChangeListener;
import com.calmevel.kouqiang.views.FloatView;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.MyToolbar;
import com.calmevel.kouqiang.views.PopupReply;
import com.calmevel.kouqiang.views.PopupShareView;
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
import com.werb.pickphotoview.PickPhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicDetailActivity extends BaseActivity {

    private PopupReply popupReply;
    /**
     * Stays null until loadDetail succeeds or a TopicUpdateEvent arrives; the share and send taps
     * check it before use.
     */
    public TopicDetailResponse response;
    private FrameLayout shareLayout;
    private FrameLayout sendLayout;
    private FrameLayout imageLayout;
    private String topicId;
    /**
     * Paging cursor holding the id of the last reply received, sent as the "after" parameter for
     * the next page. It is null before the first page and after clear().
     */
    private String afterId;
    /**
     * Id of the reply that a quick reply will answer; showQuickReply sets it and hideFloatReply
     * clears it.
     */
    private String replyId;
    private boolean isFavorite;
    private MoreAdapter mAdapter;
    /**
     * Copied from meta.more of each replies page and true until the first page arrives. When it is
     * false (all pages loaded), new replies are appended locally at the end of the list.
     */
    private boolean isLoadMore = true;
    /**
     * Mirror of the input text kept by the watcher; both publishReply methods rewrite mentions in
     * it before sending.
     */
    private String publishReplyText = "";
    /**
     * Backs the adapter with header, body and footer at indices 0 to 2, then replies and any
     * Footer, ReplyEmpty or Division items. A for-each loop over this copy-on-write list walks a
     * snapshot, so the loops below can remove or replace items without a
     * ConcurrentModificationException.
     */
    private List<Object> dataList;
    private MyTextView sendText;
    private EditText editText;
    private FrameLayout floatLayout;
    private RelativeLayout floatImageLayout;
    private RelativeLayout floatReplyLayout;
    private MyTextView floatReplyUser;
    private MyTextView floatReplyContent;
    private ImageView floatSelectImage;
    private FloatView floatView;
    private RecyclerView rv;
    private PopupShareView popupShareView;
    private PopupMenu popupToolbarMenu;
    /**
     * True while the composer targets a single reply (replyId); in that mode the send tap skips
     * the image path.
     */
    private boolean isQuickReply;
    /**
     * Last MenuSetEvent received; the favorite and close subscriptions mutate it and menuClick
     * reads closed from it, so those need a MenuSetEvent to have arrived first.
     */
    private MenuSetEvent menuSetEvent;
    private PopupMenu popupMenu;
    /**
     * Image chosen in the picker and waiting to be sent; when it is non-null, a send uploads it
     * before publishing the reply.
     */
    private File upLoadImageFile;
    private View placeHolderView;
    private PlaceholderFragment placeholderFragment;
    private RelativeLayout pageNotFoundLayout;
    private Map<String, String> userMap;
    /**
     * Comes from the "intent_topic_thumb" extra and is used only to look up a cached share
     * thumbnail.
     */
    private String thumbUrl;

    private View.OnClickListener repliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click type and the reply are read from tags on the clicked view: -1 starts a
            // quick reply, 0 opens the action popup, and any other value opens the reply thread.
            int type = (int) v.getTag(R.id.icc_rv_reply_click_type);
            Replies replies = (Replies) v.getTag(R.id.icc_tag_commit_reply);
            if (type == -1) {
                showQuickReply(replies);
            } else if (type == 0) {
                SessionResponse sessionResponse = PreferencesStore.getInstance()
                        .getUserInfo();
                UserRolesResponse userRolesResponse = PreferencesStore.getInstance()
                        .getUserRoles();
                boolean destroy_reply =
                        PermissionUtils.checkPermission(response.board.id,userRolesResponse.destroy_reply);
                boolean destroy_own_reply =
                        PermissionUtils.checkPermission(response.board.id,userRolesResponse.destroy_own_reply);

                // This compares the reply's author with the current user. When they match, delete
                // is offered only if own-reply deletion is allowed on this board; otherwise only
                // with destroy_reply on this board. The popup opens in both cases.
                if (replies.user.id.equals(sessionResponse.id)){
                    popupReply.show(replies, destroy_own_reply);
                }else {
                    if (destroy_reply){
                        popupReply.show(replies, true);
                    }else {
                        popupReply.show(replies, false);
                    }
                }


            } else {
                // Opens the full thread of this reply, passing a cloned topic and the reply
                // itself.
                Intent intent = new Intent();
                intent.setClass(TopicDetailActivity.this, ReviewReplyActivity.class);
                intent.putExtra("intent_from_noti", true);
                intent.putExtra("intent_topic", response.cloneTopic());
                intent.putExtra("intent_replies_id", replies);
                startActivity(intent);
            }
        }
    };

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The check looks at the whole text, so any edit that leaves the text ending in "@"
            // opens the picker. For example, deleting "b" from "hi @b" leaves "hi @", which also
            // triggers it. The chosen user comes back through atChooseEventSubscription.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(TopicDetailActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", Constants.AT_FROM_PARENT_REPLY);
                intent.putExtra("intent_topic_id", topicId);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps publishReplyText in step with the field and greys the send label while the
            // field is empty.
            if (StringUtils.isEmpty(s.toString())) {
                publishReplyText = "";
                sendText.setTextColor(getResources().getColor(R.color.gray));
            } else {
                publishReplyText = s.toString();
                sendText.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Lets one backspace remove a whole mention. This only acts on key down with text
            // present, when the last "@" exists and the text ends in a space.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    String text = editText.getText().toString();
                    if (text.length() == 0) {
                        return false;
                    }
                    int indexAt = text.lastIndexOf("@");
                    int indexSpace = text.lastIndexOf(" ");
                    // Example: for "hi @bob ", indexAt is 3 and indexSpace is 7, which equals
                    // length - 1. substring(3, 7) is "@bob", which matches, so "@bob" is deleted
                    // before the key's own deletion runs.
                    if (indexAt != -1 && indexSpace == text.length() - 1) {
                        // A mention is "@" followed by one or more CJK ideographs, word characters
                        // or hyphens; the trailing space added by the mention picker marks where
                        // it ends.
                        Pattern atPattern = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                        Matcher at = atPattern.matcher(text.substring(indexAt, indexSpace));
                        if (at.matches()) {
                            editText.getText().delete(indexAt, indexSpace);
                            return false;
                        }
                    } else {
                        // The range here is empty, so nothing is removed and returning false
                        // leaves the backspace to the EditText's own handling.
                        editText.getText().delete(text.length(), text.length());
                        return false;
                    }
                }
            }
            return false;
        }
    };

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sending requires a session first, and then the board's create_reply permission. Until
            // the topic has loaded there is no board to check, and the tap does nothing.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(TopicDetailActivity.this);
            } else if (response != null) {
                UserRolesResponse userRolesResponse = PreferencesStore.getInstance()
                        .getUserRoles();
                boolean create_reply =
                        PermissionUtils.checkPermission(response.board.id,userRolesResponse.create_reply);
                if (create_reply){
                    // A quick reply needs text; a pending image is not considered on this path.
                    if (isQuickReply && !StringUtils.isEmpty(replyId)){
                        if (StringUtils.isEmpty(publishReplyText)){
                            ToastUtil.show(R.string.input_null);
                        }else {
                            publishReply(topicId, replyId);
                        }
                    }else {
                        if (StringUtils.isEmpty(publishReplyText) && upLoadImageFile == null){
                            ToastUtil.show(R.string.input_null);
                        }else {
                            // With an image pending, upLoadImage shows a preview, uploads the
                            // image and then calls publishReply with the attachment, so the text
                            // goes out together with the image.
                            if (upLoadImageFile != null){
                                upLoadImage(upLoadImageFile);
                            }else {
                                if (!StringUtils.isEmpty(publishReplyText)){
                                    publishReply(null);
                                }
                            }

                        }
                    }
                }else {
                    ToastUtil.show(R.string.no_premission_to_reply);
                }

            }
        }
    };

    private PopupReply.OnPopReplyClickListener popReplyClickListener = new PopupReply.OnPopReplyClickListener() {
        @Override
        public void onReplyClick(Replies replies) {
            Intent intent = new Intent();
            intent.setClass(TopicDetailActivity.this, ReviewReplyActivity.class);
            intent.putExtra("intent_from_noti", true);
            intent.putExtra("intent_replies_id", replies);
            intent.putExtra("intent_topic", response.cloneTopic());
            startActivity(intent);
        }

        @Override
        public void onCopyClick(Replies replies) {
            StringUtils.copy(replies.body, TopicDetailActivity.this);
            ToastUtil.show(R.string.copy_success);
        }

        @Override
        public void onReportClick(Replies replies) {
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(TopicDetailActivity.this);
            } else {
                // Reporting requires a session; the report is filed against the reply id.
                TopicOperation.reportsDialog(Constants.REPLY_REPORT, replies.id,TopicDetailActivity.this);
            }

        }

        @Override
        public void onDeleteClick(Replies replies) {
            // The reply leaves the list when replyDeleteEventSubscription receives a
            // ReplyDeleteEvent for its id.
            TopicOperation.deleteReply(replies.id, TopicDetailActivity.this);
        }

    };

    TopicDetailEmojiClickListener emojiClickListener = new TopicDetailEmojiClickListener() {
        @Override
        public void emojiPublishReaction(String emoji) {
            // Footer emoji taps toggle the topic's reactions; both calls refresh the footer item
            // at index 2 from the server counts.
            publishReaction(emoji);
        }

        @Override
        public void emojiDeleteReaction(String emoji) {
            deleteReaction(emoji);
        }
    };

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void doOnScrollStateChanged() {
            // Any scroll drops focus and the keyboard, and restores the share button when nothing
            // is being composed.
            sendShareSwitch();
            editText.clearFocus();
            KeyBoardUtils.hideKeyboard(editText);

        }

        @Override
        public boolean isHasMore() {
            // No cursor yet means the first page is still on its way (loadReplies(null)).
            return isLoadMore && afterId != null;
        }

        @Override
        public void showFooter(View footer) {
            // isShowFooter stops a second Footer item being added while a page is loading;
            // onLoadMore resets it once the request is issued. A footer is only added to a
            // non-empty list whose last item is not already a Footer.
            if (!isShowFooter) {
                isShowFooter = true;
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)){
                    loadData(new Footer());

                    footer.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }


            }
        }

        @Override
        public void onLoadMore(View footer) {
            // After a 500 ms delay, fetches the next page from the current cursor. loadReplies
            // removes the footer item when its response arrives.
            footer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadReplies(afterId);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    private Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Both the toolbar and the floating popup menus route through menuClick; returning
            // true marks the item as handled.
            menuClick(item);
            return true;
        }
    };

    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            menuClick(menuItem);
            return true;
        }
    };

    PopupShareView.OnPopShareClickListener shareClickListener = new PopupShareView.OnPopShareClickListener() {
        @Override
        public void onWechatFriendClick(TopicDetailResponse response) {
            ToastUtil.show(R.string.open_wx);
            WXWebpageObject webPage = new WXWebpageObject();
            // The shared link is the share host plus "/post/" and the topic id, the same form used
            // by every share target below.
            webPage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = response.title;
            msg.description = response.excerpt;
            Bitmap thumb;
            // The thumbnail is the cached image for thumbUrl when the cache lookup returns a file;
            // otherwise it falls back to the launcher icon.
            if (!StringUtils.isEmpty(thumbUrl)) {
                File file = ImageUtil.getFrescoCache(thumbUrl, 80, 80, 1024);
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
            req.transaction = WXBitmapUtils.buildTransaction("webPage");
            req.message = msg;
            // WXSceneSession sends to a chat. This scene value is the only difference from
            // onWechatMomentsClick, which uses WXSceneTimeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            MainApplication.getApp().getWxApi().sendReq(req);
        }

        @Override
        public void onWechatMomentsClick(TopicDetailResponse response) {
            ToastUtil.show(R.string.open_wx);
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = response.title;
            msg.description = response.excerpt;
            Bitmap thumb;
            if (!StringUtils.isEmpty(thumbUrl)) {
                File file = ImageUtil.getFrescoCache(thumbUrl, 80, 80, 1024);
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
            req.transaction = WXBitmapUtils.buildTransaction("webPage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            MainApplication.getApp().getWxApi().sendReq(req);
        }

        @Override
        public void onWeiboClick(TopicDetailResponse response) {
            ToastUtil.show(R.string.open_wb);
            WebpageObject mediaObject = new WebpageObject();
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = response.title;
            mediaObject.description = response.excerpt;
            Bitmap thumb;
            if (!StringUtils.isEmpty(thumbUrl)) {
                File file = ImageUtil.getFrescoCache(thumbUrl, 80, 80, 1024);
                if (file != null) {
                    thumb = ImageUtil.reSizeBitmap(file.getPath());
                } else {
                    thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            mediaObject.setThumbImage(thumb);
            mediaObject.actionUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            mediaObject.defaultText =response.title;

            TextObject textObject = new TextObject();
            textObject.text = response.title;
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.textObject = textObject;
            weiboMessage.mediaObject = mediaObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            // The auth info is built from the app's configured id, redirect URL and scope. The
            // stored access token is passed when there is one, else an empty string.
            AuthInfo authInfo = new AuthInfo(TopicDetailActivity.this, MainApplication.getApp().getWBAppid(), MainApplication.getApp().getWBUrl(), MainApplication.getApp().getWBScope());
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            MainApplication.getApp().getWeiboShareAPI().sendRequest(TopicDetailActivity.this, request, authInfo, token, new WeiboAuthListener() {
                @Override
                public void onWeiboException(WeiboException arg0) {
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // A token returned by the auth flow is parsed from the bundle and saved for
                    // later shares.
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                    AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        public void onMoreClick(TopicDetailResponse response) {
            String url = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            String title = response.title;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share));
            String shareText = getString(R.string.share_text);
            // share_text is formatted with the title, the app name and the link, in that order.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(shareText, title, getString(R.string.app_name), url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        }

        @Override
        public void onCopyClick(TopicDetailResponse response) {
            String url = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            StringUtils.copy(url, TopicDetailActivity.this);
            ToastUtil.show(R.string.copy_success);
        }
    };

    private Subscription<TopicFavoriteEvent> topicFavoriteEventSubscription = new Subscription<TopicFavoriteEvent>() {
        @Override
        public void handleMessage(TopicFavoriteEvent event) {
            // Both menus are cleared and rebuilt from menuSetEvent with the new favorited flag, so
            // they show the opposite star action.
            popupToolbarMenu.getMenu().clear();
            popupMenu.getMenu().clear();
            menuSetEvent.favorited = event.isFavorite;
            setMenu(popupToolbarMenu, R.menu.menu_admin, menuSetEvent, menuItemClickListener);
            setMenu(popupMenu, R.menu.menu_admin, menuSetEvent, menuItemClickListener);
            isFavorite = event.isFavorite;
            if (event.isFavorite) {
                ToastUtil.show(R.string.star_success);
            } else {
                ToastUtil.show(R.string.unstar_success);
            }
        }
    };

    private Subscription<MenuSetEvent> menuSetEventSubscription = new Subscription<MenuSetEvent>() {
        @Override
        public void handleMessage(MenuSetEvent event) {
            // Stores the event for later mutation by the favorite and close handlers, then fills
            // both popup menus from it.
            menuSetEvent = event;
            setMenu(popupToolbarMenu, R.menu.menu_admin, event, menuItemClickListener);
            setMenu(popupMenu, R.menu.menu_admin, event, menuItemClickListener);
        }
    };

    private Subscription<TopicCloseEvent> topicCloseEventSubscription = new Subscription<TopicCloseEvent>() {
        @Override
        public void handleMessage(TopicCloseEvent event) {
            // Same rebuild as for favorites, driven by the closed flag, which also gates the edit
            // and delete actions in menuClick.
            popupToolbarMenu.getMenu().clear();
            popupMenu.getMenu().clear();
            menuSetEvent.closed = event.isClose;
            setMenu(popupToolbarMenu, R.menu.menu_admin, menuSetEvent, menuItemClickListener);
            setMenu(popupMenu, R.menu.menu_admin, menuSetEvent, menuItemClickListener);
            if (event.isClose) {
                ToastUtil.show(R.string.close_success);
            } else {
                ToastUtil.show(R.string.reOpen_success);
            }
        }
    };

    private Subscription<WebViewLoadEvent> webViewLoadEventSubscription = new Subscription<WebViewLoadEvent>() {
        @Override
        public void handleMessage(WebViewLoadEvent event) {
            // Waits 500 ms on the main thread before removing the placeholder fragment.
            // isFinishing skips the transaction once the activity is going away, and
            // commitAllowingStateLoss tolerates state that has already been saved.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()){
                        return;
                    }
                    getSupportFragmentManager().beginTransaction().remove(placeholderFragment)
                            .commitAllowingStateLoss();
                    placeHolderView.setVisibility(View.GONE);
                }
            }, 500);


        }
    };

    private Subscription<TopicUpdateEvent> topicUpdateEventSubscription = new Subscription<TopicUpdateEvent>() {
        @Override
        public void handleMessage(TopicUpdateEvent event) {
            // Replaces the topic, empties the list and the paging cursor, rebuilds the header,
            // body and footer at indices 0 to 2, and reloads replies from the first page.
            response = event.response;
            topicId = event.response.id;
            clear();
            TopicDetailResponse headerResponse = TopicDetailResponse.clone(response, "header");
            loadData(headerResponse);
            TopicDetailResponse bodyResponse = TopicDetailResponse.clone(response, "body");
            loadData(bodyResponse);
            TopicDetailResponse footerResponse = TopicDetailResponse.clone(response, "footer");
            loadData(footerResponse);
            loadReplies(null);
        }
    };

    private Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            // Only picks started from this screen's composer are handled. The username plus a
            // space is appended after the "@" already typed, giving "@name ", the form keyListener
            // recognises.
            if (event.tag == Constants.AT_FROM_PARENT_REPLY) {
                userMap.put(event.user.id, event.user.username);
                editText.append(event.user.username + " ");
            }
        }
    };

    private Subscription<ReplyDeleteEvent> replyDeleteEventSubscription = new Subscription<ReplyDeleteEvent>() {
        @Override
        public void handleMessage(ReplyDeleteEvent event) {
            // Only top-level items are searched; the first reply with a matching id is removed and
            // its row animated out.
            String id = event.replyId;
            for (Object object: dataList){
                if (object instanceof Replies) {
                    Replies temp = (Replies) object;
                    if (temp.id.equals(id)) {
                        int position = dataList.indexOf(object);
                        dataList.remove(position);
                        mAdapter.notifyItemRemoved(position);
                        break;
                    }
                }
            }
        }
    };

    private Subscription<ReplyPublishEvent> replyPublishEventSubscription = new Subscription<ReplyPublishEvent>() {
        @Override
        public void handleMessage(ReplyPublishEvent event) {
            // The published child reply is nested under its parent by insertReply.
            insertReply(event.reply);
        }
    };

    private AppBarStateChangeListener appbarListener = new AppBarStateChangeListener() {
        @Override
        public void onStateChanged(AppBarLayout appBarLayout,
                                   AppBarStateChangeListener.State state) {
            // The floating bar shows only when the app bar is fully collapsed; intermediate states
            // leave its visibility unchanged.
            if (state == State.EXPANDED) {
                floatView.setVisibility(View.GONE);
            } else if (state == State.COLLAPSED) {
                floatView.setVisibility(View.VISIBLE);
            }
        }
    };
    private View.OnClickListener floatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.more_layout:
                    popupMenu.show();
                    break;
                case R.id.reply_close:
                    hideFloatReply();
                    break;
                case R.id.reply_image_close:
                    // Closing the image preview drops the pending image so that the next send is
                    // text-only.
                    floatLayout.setVisibility(View.GONE);
                    upLoadImageFile = null;
                    sendShareSwitch();
                    break;
            }
        }
    };

    private View.OnClickListener starClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the favorite according to the last known state; the result returns as a
            // TopicFavoriteEvent.
            if (isFavorite) {
                TopicOperation.unfavoriteTopic(topicId);
            } else {
                TopicOperation.favoriteTopic(topicId);
            }
        }
    };

    private View.OnClickListener imageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(TopicDetailActivity.this);
            } else {
                // Opens a picker for a single photo; the result comes back through
                // onActivityResult to resultImage.
                new PickPhotoView.Builder(TopicDetailActivity.this)
                        .setPickPhotoSize(1)
                        .setShowCamera(true)
                        .setSpanCount(4)
                        .setLightStatusBar(true)
                        .setStatusBarColor("#ffffff")
                        .setToolbarColor("#ffffff")
                        .setToolbarIconColor("#000000")
                        .start();
            }

        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        Window window = getWindow();
        // On KitKat and later the translucent status and navigation flags are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        userMap = new HashMap<>();
        dataList = new CopyOnWriteArrayList<>();
        popupReply = new PopupReply(this, popReplyClickListener);
        // The thumbnail URL and topic id come from the launching intent; loadDetail does nothing
        // if the id is empty.
        thumbUrl = getIntent().getStringExtra("intent_topic_thumb");
        topicId = getIntent().getStringExtra("intent_topic_id");
        popupShareView = new PopupShareView(this, shareClickListener);
        MyToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setConfig("title");
        myToolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Empty until a MenuSetEvent fills it through setMenu.
        popupToolbarMenu = new PopupMenu(this, myToolbar.getRightIcon());
        myToolbar.setRightIcon(R.mipmap.icon_more_black, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupToolbarMenu.show();
            }
        });
        placeHolderView = findViewById(R.id.placeholader);
        // The placeholder covers the page until a WebViewLoadEvent removes it.
        placeHolderView.setVisibility(View.VISIBLE);
        placeholderFragment = (PlaceholderFragment) Fragment.instantiate(MainApplication.getApp(), PlaceholderFragment.class.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.placeholader,placeholderFragment).commitAllowingStateLoss();
        // initView must run before anything touches views, because loadDetail's callback writes to
        // rv and mAdapter. The MenuSetEvent subscription has to be registered by the time the
        // detail response posts its event, or the menus stay empty.
        initView();
        loadDetail();
        EventBus.getDefault().register(menuSetEventSubscription);
        EventBus.getDefault().register(topicFavoriteEventSubscription);
        EventBus.getDefault().register(topicCloseEventSubscription);
        EventBus.getDefault().register(webViewLoadEventSubscription);
        EventBus.getDefault().register(topicUpdateEventSubscription);
        EventBus.getDefault().register(atChooseEventSubscription);
        EventBus.getDefault().register(replyDeleteEventSubscription);
        EventBus.getDefault().register(replyPublishEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All eight subscriptions registered in onCreate are removed, so the bus no longer
        // delivers events to this activity.
        EventBus.getDefault().unregister(menuSetEventSubscription);
        EventBus.getDefault().unregister(topicFavoriteEventSubscription);
        EventBus.getDefault().unregister(topicCloseEventSubscription);
        EventBus.getDefault().unregister(webViewLoadEventSubscription);
        EventBus.getDefault().unregister(topicUpdateEventSubscription);
        EventBus.getDefault().unregister(atChooseEventSubscription);
        EventBus.getDefault().unregister(replyDeleteEventSubscription);
        EventBus.getDefault().unregister(replyPublishEventSubscription);
    }

    private void initView() {
        pageNotFoundLayout = findViewById(R.id.page_null_layout);
        floatLayout = findViewById(R.id.topic_float_layout);
        floatImageLayout = findViewById(R.id.image_layout);
        floatSelectImage = findViewById(R.id.reply_image);
        findViewById(R.id.reply_image_close).setOnClickListener(floatClick);

        floatReplyLayout = findViewById(R.id.reply_layout);
        floatReplyUser = findViewById(R.id.reply_user_name);
        floatReplyContent = findViewById(R.id.reply_content);
        findViewById(R.id.reply_close).setOnClickListener(floatClick);

        // The image button opens the photo picker; it is hidden during a quick reply.
        imageLayout = findViewById(R.id.publish_reply_image);
        imageLayout.setOnClickListener(imageClick);
        shareLayout = findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until the topic has loaded.
                if (response != null) popupShareView.show(response);
            }
        });

        sendText = findViewById(R.id.send_text);
        sendText.setTextColor(getResources().getColor(R.color.gray));
        sendLayout = findViewById(R.id.publish_reply_send);
        sendLayout.setOnClickListener(sendClickListener);
        editText = findViewById(R.id.publish_reply);
        editText.addTextChangedListener(watcher);
        editText.setOnKeyListener(keyListener);
        // Focusing the field swaps the share button for the send button. A user without a session
        // is sent to register, but the swap still happens.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (PreferencesStore.getInstance().getSession() == null) {
                        ToastUtil.show(R.string.no_login);
                        UnLoginUtils.startRegister(TopicDetailActivity.this);
                    }
                    shareLayout.setVisibility(View.GONE);
                    sendLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping an already focused field gives no focus change, so the login prompt is repeated
        // here.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferencesStore.getInstance().getSession() == null) {
                    ToastUtil.show(R.string.no_login);
                    UnLoginUtils.startRegister(TopicDetailActivity.this);
                }
            }
        });
        rv = findViewById(R.id.topic_detail_rv);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.addOnScrollListener(loadMoreListener);
        mAdapter = new MoreAdapter();
        mAdapter.setData(dataList);
        mAdapter.useGlobalViewType();
        // Each view type is registered against a marker class, and polyLink below maps every list
        // item to one of these classes.
        mAdapter.register(TopicDetailResponse.TopicHeader.class, new TopicDetailHeaderViewType());
        mAdapter.register(TopicDetailResponse.TopicBody.class, new TopicDetailBodyViewType());
        mAdapter.register(TopicDetailResponse.TopicFooter.class, new TopicDetailFooterViewType(this, emojiClickListener));
        mAdapter.register(Replies.ChildReply.class, new InformCommentViewType(repliesClickListener));
        mAdapter.register(ReplyEmpty.class, new TopicReplyEmptyViewType());
        mAdapter.setPolyLink(new PolyManager() {
            @Override
            public Class onPolyLinkClass(@NonNull Object object) {
                // The topic and reply models carry a typeClass chosen by clone(...,
                // "header"/"body"/"footer") or setTypeClass("child_reply"). This lets one model
                // class render as several view types; any other item maps to its own class.
                if (object instanceof TopicDetailResponse) {
                    TopicDetailResponse response = (TopicDetailResponse) object;
                    return response.typeClass;
                }
                if (object instanceof Replies) {
                    Replies replies = (Replies) object;
                    return replies.typeClass;
                }
                return object.getClass();
            }
        });
        rv.setAdapter(mAdapter);
        floatView = findViewById(R.id.float_view);
        floatView.getBackLayout().setOnClickListener(floatClick);
        floatView.getMoreLayout().setOnClickListener(floatClick);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(appbarListener);
        // Anchored to the floating bar's more button; filled together with popupToolbarMenu on
        // every MenuSetEvent.
        popupMenu = new PopupMenu(this, floatView.getMoreLayout());
    }

    private void loadData(Object object) {
        // An ArrayList is spread into separate items; anything else is added as one item.
        if (object instanceof ArrayList) {
            ArrayList list = (ArrayList) object;
            dataList.addAll(list);
        } else {
            dataList.add(object);
        }
        // Checks that every item in the list has a registered view type. The adapter refresh is
        // posted to rv's queue, so it runs later on the UI thread.
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        rv.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadDetail() {
        // An empty topic id skips the request entirely.
        if (!StringUtils.isEmpty(topicId)) {
            TopicDetailRequest request = new TopicDetailRequest(topicId);
            new RequestLogic.Builder().setTaskId("topic " + topicId)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                        @Override
                        protected void onResponse(final TopicDetailResponse result) {
                            // On success, the three clones take indices 0, 1 and 2 in that order;
                            // the reaction callbacks depend on the footer being at index 2.
                            if (result.respCode == 0) {
                                response = result;
                                TopicDetailResponse headerResponse = TopicDetailResponse.clone(result, "header");
                                loadData(headerResponse);
                                TopicDetailResponse bodyResponse = TopicDetailResponse.clone(result, "body");
                                loadData(bodyResponse);
                                TopicDetailResponse footerResponse = TopicDetailResponse.clone(result, "footer");
                                loadData(footerResponse);
                                // Passes the closed and favorited state, the board id and the
                                // author id to menuSetEventSubscription, which builds both menus.
                                EventBus.getDefault().post(new MenuSetEvent(result.closed, result.favorited, result.board.id, result.user.id));
                                loadReplies(null);
                            } else if (result.respCode == 404) {
                                ToastUtil.show(R.string.page_not_found);
                                pageNotFoundLayout.setVisibility(View.VISIBLE);
                                // The empty listener makes the not-found layout clickable, so it
                                // consumes taps instead of passing them to the views beneath.
                                pageNotFoundLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                if (placeHolderView.getVisibility() == View.VISIBLE) {
                                    placeHolderView.setVisibility(View.GONE);
                                }
                            } else {
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    })
                    .build()
                    .execute();
        }
    }

    private void loadReplies(final String afterId) {
        RepliesRequest request = new RepliesRequest(topicId);
        // afterId is null for the first page. Each page asks for 10 replies with up to 3 child
        // replies each.
        request.addParams("after", afterId);
        request.addParams("count", "10");
        request.addParams("child_replies_size", "3");
        // The task id includes the cursor, so each page is a distinct task.
        new RequestLogic.Builder().setTaskId("replies" + topicId + afterId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<RepliesResponse>() {
                    @Override
                    protected void onResponse(RepliesResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            if (result.replies.size() > 0) {
                                // The last reply's id becomes the cursor for the next page.
                                TopicDetailActivity.this.afterId = result.replies.get(result.replies.size() - 1).id;
                                for (Replies childReply : result.replies) {
                                    // Every reply is tagged so polyLink maps it to the view type
                                    // registered for Replies.ChildReply.
                                    childReply.setTypeClass("child_reply");
                                }
                                loadData(result.replies);
                                // On the last page, a Division spacer is appended after the
                                // replies.
                                if (!isLoadMore) {
                                    Division division = new Division(
                                            getResources().getDimension(R.dimen.margin_10dp),
                                            R.color.bg);
                                    loadData(division);
                                }
                            } else {
                                // An empty page appends a ReplyEmpty item; this also happens when
                                // a later page comes back empty.
                                loadData(new ReplyEmpty());
                            }

                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Runs after every response, including errors, so the loading footer never
                        // stays in the list.
                        loadMoreListener.removeFooter(dataList);
                    }
                })
                .build()
                .execute();
    }

    private void publishReply(ReplyAttachment attachment) {
        // replaceAll treats "@" plus the username as a regular expression and AtFormat's result as
        // a replacement pattern. With {"42": "bob"}, each "@bob" in the text becomes
        // AtFormat("bob", "42").
        for (String id : userMap.keySet()) {
            String userName = userMap.get(id);
            String atFormat = StringUtils.AtFormat(userName, id);
            publishReplyText = publishReplyText.replaceAll("@" + userName, atFormat);
        }
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", publishReplyText);
        // An image reply also sends the uploaded URL, its type and the height and width copied
        // from the image's metadata.
        if (attachment != null){
            request.addParams("attachment[url]", attachment.url);
            request.addParams("attachment[type]", attachment.type);
            request.addParams("attachment[meta][h]", attachment.meta.height);
            request.addParams("attachment[meta][w]", attachment.meta.width);
        }
        new RequestLogic.Builder().setTaskId("replies" + topicId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {
                            // Removes the empty-state item first. After the removal, size() equals
                            // the old last index: a size of 5 removes index 4 and notifies
                            // position 4.
                            if (dataList.get(dataList.size() - 1) instanceof ReplyEmpty){
                                dataList.remove(dataList.size() - 1);
                                mAdapter.notifyItemRemoved(dataList.size());
                            }
                            // Clearing the field runs the watcher, which resets publishReplyText
                            // to "" and greys the send label.
                            editText.setText(null);
                            Replies replies = Replies.clone(result, "child_reply");
                            // A new reply is only shown locally once all pages are loaded. An
                            // image reply replaces the preview added by previewReply; a text reply
                            // is appended.
                            if (!isLoadMore) {
                                if (replies.attachment != null){
                                    replaceReply(replies);
                                }else {
                                    loadData(replies);
                                }
                                // Scrolls to the new reply only while the list holds at most 15
                                // items.
                                if (dataList.size() <= 15){
                                    rv.scrollToPosition(dataList.size() - 1);
                                }
                            }
                            upLoadImageFile = null;
                            ToastUtil.show(R.string.success);
                            sendShareSwitch();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    private void publishReaction(final String data) {
        ReactionTopicIdRequest request = new ReactionTopicIdRequest(topicId);
        request.addParams("reaction", data);
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder().setTaskId("reactions_count id" + topicId + data)
                .setRequest(request)
                .setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
                    @Override
                    protected void onResponse(ReactionTopicIdResponse result) {
                        if (result.respCode == 0) {
                            // Index 2 holds the footer clone added by loadDetail or the
                            // TopicUpdateEvent handler; its counts and the user's own reactions
                            // are overwritten from the response.
                            TopicDetailResponse footer = (TopicDetailResponse) dataList.get(2);
                            footer.reactions_count = result.reactions_count;
                            footer.my_reactions = result.my_reactions;
                            mAdapter.notifyItemChanged(2);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    private void deleteReaction(final String data) {
        // The delete request takes both the topic id and the reaction; the response updates the
        // footer at index 2 the same way publishReaction does.
        ReactionDelTopicIdRequest request = new ReactionDelTopicIdRequest(topicId, data);
        request.addParams("reaction", data);
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder()
                .setTaskId("del reactions_count id" + topicId + data)
                .setRequest(request)
                .setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
                    @Override
                    protected void onResponse(ReactionTopicIdResponse result) {
                        if (result.respCode == 0) {
                            TopicDetailResponse footer = (TopicDetailResponse) dataList.get(2);
                            footer.reactions_count = result.reactions_count;
                            footer.my_reactions = result.my_reactions;
                            mAdapter.notifyItemChanged(2);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    private void publishReply(final String topicId, final String replyId) {
        for (String id : userMap.keySet()) {
            String userName = userMap.get(id);
            String atFormat = StringUtils.AtFormat(userName, id);
            // Unlike the top-level publishReply, this uses literal replace, so usernames are not
            // read as patterns.
            publishReplyText = publishReplyText.replace("@" + userName, atFormat);
        }
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", publishReplyText);
        // parent_id nests the new reply under the quick-reply target.
        request.addParams("parent_id", replyId);
        new RequestLogic.Builder().setTaskId("parentReply" + topicId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {
                            ToastUtil.show(R.string.success);
                            editText.setText(null);
                            // Leaves quick-reply mode before the reply is inserted under its
                            // parent, so the composer returns to its normal layout.
                            hideFloatReply();
                            Replies replies = Replies.clone(result, "child_reply");
                            insertReply(replies);
                            sendShareSwitch();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    public void resultImage(int requestCode, Intent data) {
        // Only the picker's request code is handled; the first path is used because the picker
        // allows one photo, and a path whose file does not exist is ignored.
        if (requestCode == PickPhotoView.PICK_PHOTO_DATA) {
            List<String> selectedPhotos = (List<String>)
                    data.getSerializableExtra(PickPhotoView.INTENT_IMG_LIST_SELECT);
            String path = selectedPhotos.get(0);
            if (!StringUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    showImage(file);
                }
            }
        }
    }

    private void showQuickReply(Replies replies) {
        isQuickReply = true;
        editText.requestFocus();
        shareLayout.setVisibility(View.GONE);
        // The image button is hidden so a quick reply stays text-only, and the quoted author and
        // body are shown above the field.
        imageLayout.setVisibility(View.GONE);
        sendLayout.setVisibility(View.VISIBLE);
        floatLayout.setVisibility(View.VISIBLE);
        floatImageLayout.setVisibility(View.GONE);
        floatReplyLayout.setVisibility(View.VISIBLE);
        floatReplyUser.setText(replies.user.username);
        // An image reply is quoted with a fixed label instead of its body.
        if (replies.attachment != null && replies.attachment.type.equals("image")) {
            floatReplyContent.setText(R.string.image_reply);
        } else {
            floatReplyContent.setText(replies.body);
        }
        replyId = replies.id;
    }

    private void showImage(File oldFile) {
        ViewGroup.LayoutParams layoutParams = floatSelectImage.getLayoutParams();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the bounds. computeSampleSize then uses those bounds and the
        // preview view's width times height as the pixel limit, and the second decode loads the
        // downsampled bitmap.
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(oldFile.getAbsolutePath(), opts);
        opts.inSampleSize = ImageUtil.computeSampleSize(opts, -1,
                layoutParams.width * layoutParams.height);
        opts.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(oldFile.getAbsolutePath(), opts);
        floatSelectImage.setImageBitmap(bmp);
        floatLayout.setVisibility(View.VISIBLE);
        floatReplyLayout.setVisibility(View.GONE);
        floatImageLayout.setVisibility(View.VISIBLE);
        // The send label turns to the focus colour even with empty text, because the pending image
        // alone can be sent.
        sendText.setTextColor(getResources().getColor(R.color.focus));
        upLoadImageFile = oldFile;
        sendLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.GONE);
    }

    private void upLoadImage(File oldFile) {
        // The picked file is copied to a new name in the upload cache; the returned metadata
        // carries the copy's width and height.
        final File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
        MetaData metaData = SDCardUtil.copyImageFile(oldFile, file, 500, 500, 1024);
        final ReplyAttachment attachment = new ReplyAttachment();
        attachment.type = "image";
        attachment.meta = metaData;
        // The copy's file name is how replaceReply later finds this preview and swaps in the
        // server's reply.
        attachment.fileName = file.getName();
        // The preview appears before the upload starts. The upload runs on a background thread,
        // and only its success callback publishes the reply with the built URL.
        previewReply(attachment);
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                STSUtils.upload("topic", null, file.getPath(), new STSUtils.STSListener() {
                    @Override
                    public void success() {
                        attachment.url = STSUtils.buildUploadImageUrl(file);
                        publishReply(attachment);
                    }
                });
            }
        });
    }

    private void previewReply(ReplyAttachment attachment) {
        floatLayout.setVisibility(View.GONE);
        // A local preview is only added when all pages are loaded, matching the rule publishReply
        // uses for appending.
        if (!isLoadMore) {
            Replies replies = new Replies();
            replies.body = publishReplyText;
            replies.attachment = new ReplyAttachment();
            replies.attachment.fileName = attachment.fileName;
            replies.attachment.type = attachment.type;
            // The preview's metadata takes its width and height from the copy's metadata, and its
            // timestamp is the current time in seconds.
            replies.attachment.meta = new MetaData();
            replies.attachment.meta.w = attachment.meta.width;
            replies.attachment.meta.h = attachment.meta.height;
            replies.user = PreferencesStore.getInstance().getUserInfo().cloneUser();
            replies.ts = String.valueOf(SystemUtils.getCurrentTime() / 1000);
            replies.setTypeClass("child_reply");
            // The empty-state item is removed before the preview is appended, using the same index
            // arithmetic as in publishReply.
            if (dataList.get(dataList.size() - 1) instanceof ReplyEmpty){
                dataList.remove(dataList.size() - 1);
                mAdapter.notifyItemRemoved(dataList.size());
            }
            dataList.add(replies);
            mAdapter.notifyItemInserted(dataList.size() - 1);
        }
    }

    private void replaceReply(Replies replies) {
        // Finds the first top-level reply whose attachment file name appears in the server URL and
        // replaces it at the same index. For example, a preview named a1.jpg matches a URL ending
        // in a1.jpg.
        if (replies.attachment.type.equals("image")) {
            for (Object object : dataList) {
                if (object instanceof Replies) {
                    Replies temp = (Replies) object;
                    if (temp.attachment != null) {
                        if (!StringUtils.isEmpty(temp.attachment.fileName)) {
                            if (replies.attachment.url.contains(temp.attachment.fileName)) {
                                int index = dataList.indexOf(object);
                                dataList.remove(index);
                                dataList.add(index, replies);
                                mAdapter.notifyItemChanged(index);
                                break;

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the list and the paging state for a fresh load; the adapter is refreshed by the next
     * loadData call.
     */
    private void clear() {
        dataList.clear();
        afterId = null;
        isLoadMore = true;
    }


    private void menuClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_starred:
                // Starring needs a session; unstarring does not check for one.
                if (PreferencesStore.getInstance().getSession() == null) {
                    ToastUtil.show(R.string.no_login);
                    UnLoginUtils.startRegister(TopicDetailActivity.this);
                }else {
                    TopicOperation.favoriteTopic(topicId);
                }
                break;
            case R.id.action_unstarred:
                TopicOperation.unfavoriteTopic(topicId);
                break;
            case R.id.action_edit:
                // Editing and deleting are refused on a closed topic; both read closed from
                // menuSetEvent.
                if (menuSetEvent.closed) {
                    ToastUtil.show(R.string.topic_was_closed);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("intent_topic_edit", response);
                    intent.setClass(TopicDetailActivity.this, PublishBoardContentActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.action_move:
                Intent intent = new Intent();
                intent.setClass(this, TopicMoveActivity.class);
                intent.putExtra("intent_topic_id", topicId);
                // The move screen receives only the topic id.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.action_open:
                TopicOperation.reOpenTopic(topicId);
                break;
            case R.id.action_close:
                TopicOperation.closeTopic(topicId);
                break;
            case R.id.action_delete:
                if (menuSetEvent.closed) {
                    ToastUtil.show(R.string.topic_was_closed);
                } else {
                    TopicOperation.deleteTopic(topicId,this);
                }
                break;
            case R.id.action_report:
                if (PreferencesStore.getInstance().getSession() == null) {
                    ToastUtil.show(R.string.no_login);
                    UnLoginUtils.startRegister(TopicDetailActivity.this);
                }else {
                    TopicOperation.reportsDialog(Constants.TOPIC_REPORT, topicId,this);
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Every non-cancelled result is forwarded; resultImage itself filters by request code.
        if (resultCode != Activity.RESULT_CANCELED) {
            resultImage(requestCode, result);
        }
    }

    private void insertReply(Replies replies){
        // Finds the parent among top-level items, puts the reply first in its child list, bumps
        // its count and refreshes that row. If the parent is not loaded, nothing changes.
        String parentId = replies.parent_id;
        for (Object object: dataList){
            if (object instanceof Replies) {
                Replies temp = (Replies)object;
                if (temp.id.equals(parentId)) {
                    temp.replies.add(0,replies);
                    temp.replies_count += 1;
                    int position = dataList.indexOf(object);
                    mAdapter.notifyItemChanged(position);
                    break;
                }
            }
        }
    }

    private void hideFloatReply() {
        // Leaves quick-reply mode, restores the image button and re-evaluates whether share or
        // send is shown.
        isQuickReply = false;
        replyId = null;
        floatLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        sendShareSwitch();
    }

    private void sendShareSwitch() {
        // Share shows only when the field is empty and no preview panel is open; otherwise send
        // shows.
        if (editText.getText().length() <= 0 && floatLayout.getVisibility() == View.GONE) {
            shareLayout.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        }
    }
}
