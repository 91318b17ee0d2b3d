/*
 * Plays a message's video attachment from the local message cache at full screen width. The cached
 * file is named by the attachment key with ".jpg" replaced by ".mp4". If that file exists, the
 * video view is sized from the attachment's metadata and started with media controls; otherwise a
 * toast reports that the video is missing.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.ToastUtil;

import java.io.File;

public class PrivateLetterVideoActivity extends BaseActivity{

    private VideoView mVideoView;
    private ProgressBar progressBar;
    private MessageAttachment messageAttachment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl_video);
        messageAttachment = (MessageAttachment) getIntent().getSerializableExtra("intent_video_attachment");
        // Every ".jpg" in the key is replaced, e.g. "abc.jpg" becomes "abc.mp4".
        String key = messageAttachment.key.replace(".jpg" , ".mp4");
        progressBar = findViewById(R.id.progress);
        mVideoView = findViewById(R.id.video_view);
        loadVideo(key);
    }

    private void showVideo(String path){
        progressBar.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        MediaController mc = new MediaController(this);
        mVideoView.setMediaController(mc);
        Uri mUri = Uri.parse("file://" +path);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        int width = DisplayMetricsTools.getWidthPixels();
        // Height keeps the video's aspect ratio: width 1080 with metadata width 720 and height
        // 1280 gives 1280*1080/720 = 1920; multiplying before dividing keeps integer precision.
        int height = (Integer.valueOf(messageAttachment.metadata.height)*width)/Integer.valueOf
                (messageAttachment.metadata.width);
        // The layout params object is changed in place before playback starts.
        layoutParams.height = height;
        layoutParams.width = width;
        mVideoView.setVideoURI(mUri);
        mVideoView.start();
    }

    private void loadVideo(String key) {
        // Only the cache is checked; no download happens here.
        File file = new File(SDCardUtil.getMessageCache() , key);
        if(file.exists()){
            showVideo(file.getPath());
        }else {
            ToastUtil.show(R.string.video_empty);
        }
    }

}
