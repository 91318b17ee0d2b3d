/*
 * Edits a board topic in one of three modes: a new topic, a reopened draft (with
 * "intent_draft_status" set), or an existing topic passed in "intent_topic_edit". The title, body
 * and images live in a hosted PublishBoardContentFragment. onCreate picks the board and the commit
 * icon from those inputs, and a PublishReadyEvent subscription, registered in onCreate and removed
 * in onDestroy, decides whether the commit button posts. Posting either forwards the built topic
 * to TopicBoardSelectActivity or uploads the images and sends an UpdateTopicRequest. Closing or
 * pressing back turns the fragment's content into a TopicDraft and, unless it is empty, asks
 * whether to store it in TopicDatabase.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.UpdateTopicRequest;
import com.calmevel.kouqiang.network.response.STSResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.persistence.TopicDatabase;
import com.calmevel.kouqiang.persistence.TopicDraft;
import com.calmevel.kouqiang.persistence.TopicReadDatabase;
import com.calmevel.kouqiang.ui.fragment.me.DraftUpdateEvent;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyTextView;
import com.werb.pickphotoview.PickPhotoView;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class PublishBoardContentActivity extends BaseActivity {


    /**
     * Read whenever isDraft is true, and by updatePost whenever detailResponse is null, so the
     * launching intent must supply it in those cases.
     */
    private TopicDraft oldDraft;
    private boolean isDraft;
    private PublishBoardContentFragment fragment;
    private LoadingDialog loadingDialog;
    private ImageView commit;
    private String boardId;
    /**
     * Non-null only in edit mode; it then takes precedence for the board and supplies the id the
     * update is sent to.
     */
    private TopicDetailResponse detailResponse;
    /**
     * Changed only by the PublishReadyEvent subscription and starts false, so until the fragment
     * reports ready the commit button only checks the title length.
     */
    private boolean readyToCommit;
    private String boardName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        EventBus.getDefault().register(subscription);
        STSUtils.requestTopicSTSTokenAsyn();
        readyToCommit = false;
        loadingDialog = new LoadingDialog(this);
        // isDraft comes solely from the boolean extra, not from whether a draft object was passed.
        oldDraft = (TopicDraft) getIntent().getSerializableExtra("intent_draft");
        isDraft = getIntent().getBooleanExtra("intent_draft_status", false);
        boardId = getIntent().getStringExtra("intent_board_id");
        detailResponse = (TopicDetailResponse) getIntent().getSerializableExtra("intent_topic_edit");
        // Board id and name come from the edited topic first, then the draft, then the intent
        // extras; for example, a draft opened with "intent_board_id" still uses the draft's own
        // board.
        if (detailResponse != null) {
            boardId = detailResponse.board.id;
            boardName = detailResponse.board.name;
        } else if (oldDraft != null) {
            boardId = oldDraft.boardId;
            boardName = oldDraft.boardName;
        } else {
            boardId = getIntent().getStringExtra("intent_board_id");
            boardName = getIntent().getStringExtra("intent_toolbar_titile");
        }

        setContentView(R.layout.activity_board_post);
        fragment = (PublishBoardContentFragment) Fragment.instantiate(MainApplication.getApp(),
                PublishBoardContentFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, PublishBoardContentFragment.class.getName())
                .show(fragment).commitAllowingStateLoss();


        ImageButton insertVideo = findViewById(R.id.activity_publish_topic_select_video);
        insertVideo.setOnClickListener(insertVideoClick);

        findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });
        findViewById(R.id.toolbar_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readyToCommit) {
                    post();
                } else {
                    // Without the ready flag, a title shorter than 4 characters gets a toast; a
                    // longer title gets no feedback and nothing is posted.
                    if (fragment.getTitle().length() < 4) {
                        ToastUtil.show(R.string.input_text_less);
                    }
                }
            }
        });
        findViewById(R.id.activity_publish_topic_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick up to 9 photos, with a camera entry, in 4 columns; the chosen
                // paths come back in onActivityResult under PickPhotoView.PICK_PHOTO_DATA.
                new PickPhotoView.Builder(PublishBoardContentActivity.this)
                        .setPickPhotoSize(9)
                        .setShowCamera(true)
                        .setSpanCount(4)
                        .setLightStatusBar(true)
                        .setStatusBarColor("#ffffff")
                        .setToolbarColor("#ffffff")
                        .setToolbarIconColor("#000000")
                        .start();
            }
        });
        commit = findViewById(R.id.toolbar_commit_icon);
        // Shows "next" when a board still has to be chosen (a new topic, or a draft without a
        // board or of a new topic) and "check" when posting goes straight out. This must stay in
        // step with post(). The early return skips showing the board title.
        if (!isDraft
                && detailResponse == null) {
            commit.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_next));
        } else {
            if (isDraft && (StringUtils.isEmpty(oldDraft.boardId) || oldDraft.topicId == null)) {
                commit.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_next));
                return;
            } else {
                commit.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_check));
            }
        }

        MyTextView boardTitle = findViewById(R.id.toolbar_board_title);
        if (!StringUtils.isEmpty(boardName)) {
            boardTitle.setVisibility(View.VISIBLE);
            boardTitle.setText(boardName);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(subscription);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * The keyboard is hidden before the save dialog appears; with nothing worth keeping, the
     * screen just closes.
     */
    private void exit() {
        TopicDraft newDraft = saveDraft();
        if (newDraft != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            showDialog(newDraft);
        } else {
            finish();
        }
    }

    /**
     * Same three-way split as the icon in onCreate. publishPosts is reached only for an edited
     * topic or a draft of an existing topic.
     */
    private void post() {
        if (!isDraft && detailResponse == null) {
            selectBoard(false);
        } else {
            if (isDraft && (StringUtils.isEmpty(oldDraft.boardId) || oldDraft.topicId == null)) {
                selectBoard(true);
            } else {
                publishPosts();
            }
        }
    }

    /**
     * Fills title, body and the first attachment from the fragment. The attachment string is split
     * at its first ':' into type and location, so it must contain one; e.g. "image:/cache/a.jpg"
     * gives type "image" and location "/cache/a.jpg". A location not starting with "https" is
     * rewritten into an upload URL using the topic STS response from PreferencesStore, while one
     * already starting with it is kept.
     */
    private TopicDetailResponse buildTopic() {
        STSResponse stsResponse = PreferencesStore.getInstance().getTopicSTSResponse();
        TopicDetailResponse response = new TopicDetailResponse();
        response.title = fragment.getTitle();
        response.body = fragment.getContent(stsResponse);
        String attachment = fragment.findFirstAttachment();
        if (attachment != null) {
            response.attachment_type = attachment.substring(0, attachment.indexOf(':'));
            String url = attachment.substring(attachment.indexOf(':') + 1);
            if (!url.startsWith("https")) {
                url = SDCardUtil.buildUploadImageUrl(PreferencesStore.getInstance().getTopicSTSResponse(), url);
            }
            response.attachment_url = url;
        }
        return response;
    }

    /**
     * The parameter shadows the isDraft field; post passes true only for a draft lacking a board
     * id or topic id, and then the draft id travels in "intent_draft". Nothing is sent from here:
     * the built topic, image paths and current board id go to TopicBoardSelectActivity, and this
     * screen stays open. Like publishPosts, it refuses with a toast when the fragment rejects the
     * content.
     */
    private void selectBoard(boolean isDraft) {
        if (!fragment.isTopicDetailAllowToCommit()) {
            ToastUtil.show(R.string.topic_detail_null);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, TopicBoardSelectActivity.class);
            intent.putExtra("intent_publish_image", (Serializable) fragment.getImages());
            intent.putExtra("intent_publish_data", buildTopic());
            intent.putExtra("intent_board_id", boardId);
            if (isDraft) {
                intent.putExtra("intent_draft", oldDraft.draftId);
            }
            startActivity(intent);
        }
    }

    /**
     * Images are uploaded one after another on a background thread before the topic is built. That
     * way the body is built after the uploads, and a failed upload shows an error and sends nothing.
     * With no images, the update is sent directly on the current thread.
     */
    private void publishPosts() {
        if (!fragment.isTopicDetailAllowToCommit()) {
            ToastUtil.show(R.string.topic_detail_null);
        } else {
            final List<String> images = fragment.getImages();
            if (images.size() == 0) {
                updatePost(buildTopic());
            } else {
                // The dialog shown here is dismissed by updatePost's response or by an upload
                // failure.
                loadingDialog.show();
                ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A one-element array lets the anonymous listener set a flag the loop can
                        // read, since a captured local must be effectively final.
                        final boolean[] failed = new boolean[1];
                        for (String img : images) {
                            STSUtils.uploadSyncMethod("topic", img, new STSUtils.STSListener() {
                                @Override
                                public void failure() {
                                    failed[0] = true;
                                    loadingDialog.dismiss();
                                    ErrorInfo.showError("NETWORK_ERROR");
                                }
                            });
                            // Checked after each upload call, so a failure stops the loop before
                            // the next image and buildTopic is never reached.
                            if (failed[0]) {
                                return;
                            }
                        }
                        updatePost(buildTopic());
                    }
                });
            }
        }

    }

    /**
     * The update goes to the edited topic's id, or else to the draft's topicId; post's branching
     * reaches this only when one of those exists.
     */
    private void updatePost(TopicDetailResponse response) {
        UpdateTopicRequest request;
        if (detailResponse != null) {
            request = new UpdateTopicRequest(detailResponse.id);
        } else {
            request = new UpdateTopicRequest(oldDraft.topicId);
        }
        // attachment_url and attachment_type stay null when there is no attachment and are passed
        // as they are.
        request.addParams("title", response.title);
        request.addParams("body", response.body);
        request.addParams("attachment_url", response.attachment_url);
        request.addParams("attachment_type", response.attachment_type);

        new RequestLogic.Builder().setRequest(request).setTaskId("update_post")
                .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                    @Override
                    protected void onResponse(TopicDetailResponse result) {
                        // On respCode 0 the topic is recorded as read. An edit then posts
                        // TopicUpdateEvent, while a published draft is removed from TopicDatabase
                        // and DraftUpdateEvent is posted; both cases close the screen. Any other
                        // code shows the server's error code.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            TopicReadDatabase.addTopicRead(result.cloneTopic());
                            if (detailResponse != null) {
                                EventBus.getDefault().post(new TopicUpdateEvent(result));
                                ToastUtil.show(R.string.update_success);
                            } else {
                                TopicDatabase.removeDraft(oldDraft.draftId);
                                EventBus.getDefault().post(new DraftUpdateEvent());
                                ToastUtil.show(R.string.publish_success);
                            }
                            finish();
                        } else {
                            loadingDialog.dismiss();
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result but cancel counts, but only the photo picker's request code is handled.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == PickPhotoView.PICK_PHOTO_DATA) {
                loadingDialog.show();
                final List<String> selectPaths = (List<String>) data.getSerializableExtra(PickPhotoView.INTENT_IMG_LIST_SELECT);
                // Copying runs off the main thread: each picked file is copied by
                // SDCardUtil.copyImageFile to a new name in the topic upload cache, and the copy's
                // path, not the original, is added to the fragment.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String path : selectPaths) {
                            File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                            SDCardUtil.copyImageFile(new File(path), file, 800, 800, 300 * 1024);
                            fragment.addImage(file.getPath());
                        }
                        // The dialog was shown on the main thread, so it is dismissed by posting
                        // back to the main looper once every file is copied.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });

                    }
                }).start();
            }
        }
    }

    /**
     * Snapshots the fragment with the current board and, when known, a topic id taken from the
     * reopened draft or else the edited topic. Returns null only for an empty title with no
     * committable content, which exit treats as nothing to keep; a title alone is enough to keep
     * the draft.
     */
    private TopicDraft saveDraft() {
        TopicDraft draft = fragment.saveDraftContent();
        draft.boardId = boardId;
        draft.boardName = boardName;
        if (isDraft) {
            draft.topicId = oldDraft.topicId;
        } else {
            if (detailResponse != null) {
                draft.topicId = detailResponse.id;
            }
        }
        boolean titleEmpty = StringUtils.isEmpty(draft.title);
        boolean contentHas = fragment.isTopicDetailAllowToCommit();
        if (titleEmpty && !contentHas) {
            draft = null;
        }
        return draft;
    }


    /**
     * Save stores the draft in one of three ways: a reopened draft overwrites its own row by
     * taking the old draftId; otherwise a stored draft with the same topic id is replaced;
     * otherwise a new row is added. The other button discards the content and closes.
     */
    private void showDialog(final TopicDraft draft) {
        new AlertDialog.Builder(this).setTitle(R.string.draft_not_save).setMessage(R.string.ask_save_draft)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isDraft) {
                            draft.draftId = oldDraft.draftId;
                            TopicDatabase.updateDraft(draft);
                        } else {
                            List<TopicDraft> allDraft = TopicDatabase.getAllDraft();
                            if (draft.topicId != null) {
                                // Replacing a matching draft leaves through the early return, so
                                // the DraftUpdateEvent and the saved toast below are not issued on
                                // that path.
                                for (TopicDraft topicDraft : allDraft) {
                                    if (draft.topicId.equals(topicDraft.topicId)) {
                                        TopicDatabase.removeDraft(topicDraft.draftId);
                                        TopicDatabase.addDraft(draft);
                                        finish();
                                        return;
                                    }
                                }

                            }
                            TopicDatabase.addDraft(draft);
                        }
                        EventBus.getDefault().post(new DraftUpdateEvent());
                        ToastUtil.show(R.string.save_draft);
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton(R.string.un_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).show();
    }

    /**
     * Asks for a video URL; the text is passed to the fragment as typed, empty text included, and
     * the dialog closes.
     */
    private void insertVideoDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_insert_video, findViewById(R.id.layout_insert_video));
        final EditText et_video_url = dialog.findViewById(R.id.et_video_url);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialog).setPositiveButton(R.string.sure, null)
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
        // show() comes before getButton below, since the dialog's buttons exist only once it is
        // shown; the null listener given to the builder is then replaced.
        alertDialog.show();
        //覆盖原按键的点击事件
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoUrl = et_video_url.getText().toString();
                fragment.addVideoEditText(videoUrl);
                alertDialog.dismiss();
            }
        });
    }



    /**
     * Mirrors the fragment's readiness into readyToCommit and tints the commit icon with the focus
     * color when ready, gray otherwise.
     */
    private Subscription<PublishReadyEvent> subscription = new Subscription<PublishReadyEvent>() {
        @Override
        public void handleMessage(PublishReadyEvent event) {
            if (event.ready) {
                commit.setColorFilter(getResources().getColor(R.color.focus));
                readyToCommit = true;
            } else {
                commit.setColorFilter(getResources().getColor(R.color.gray));
                readyToCommit = false;
            }
        }
    };

    View.OnClickListener insertVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            insertVideoDialog();
        }
    };
}
