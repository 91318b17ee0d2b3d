/*
 * Records a video while a button is held, or lets the user pick one through a content chooser and
 * compress it, then returns the video location, a JPEG thumbnail and the frame size to the calling
 * activity. The touch listener drives MediaUtils recording and starts a Handler loop that advances
 * the progress count every 100 ms; on release that count and the swipe-up cancel flag decide
 * between saving and discarding. A saved clip shows the send panel, whose select button extracts a
 * frame as the thumbnail and finishes with the result. A picked video goes through Compress, and
 * its outcome arrives as a VideoCompressEvent on the EventBus subscription registered in onCreate
 * and removed in onDestroy.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevel.Compress;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.utils.media.MediaUtils;
import com.calmevel.kouqiang.utils.media.VideoCompressEvent;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.SendView;
import com.calmevel.kouqiang.views.VideoProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("ALL")
public class TakeVideoActivity extends BaseActivity {
  private SendView send;
  private TextView btn;
  private TextView btnInfo;
  private RelativeLayout recordLayout;
  private MediaUtils mediaUtils;
  private VideoProgressBar progressBar;
  /**
   * Number of 100 ms handler ticks since the press began; startView and stopView reset it to 0,
   * and on release it is compared with 10 to reject clips shorter than about one second.
   */
  private int mProgress; // 进度

  /**
   * Recomputed on every move event; a release while it is set discards the recording instead of
   * saving it.
   */
  private boolean isCancel;

  /**
   * Non-null only after a video was picked; bitmap2File then names the thumbnail and builds the
   * result from the compressed output instead of the recorded file.
   */
  private File compressFile;
  private String compressName;
  private LoadingDialog loadingDialog;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_take_video);
    SurfaceView surfaceView = findViewById(R.id.main_surface_view);
    mediaUtils = new MediaUtils(this);
    mediaUtils.setRecorderType(1);
    mediaUtils.setTargetDir(SDCardUtil.getMessageCache());
    // A random name per screen; bitmap2File derives the thumbnail name from it by swapping .mp4
    // for .jpg, so "abc.mp4" yields "abc.jpg" in the same cache directory.
    mediaUtils.setTargetName(UUID.randomUUID() + ".mp4");
    mediaUtils.setSurfaceView(surfaceView);

    send = findViewById(R.id.view_send);
    btnInfo = findViewById(R.id.tv_info);
    btn = findViewById(R.id.main_press_control);
    btn.setOnTouchListener(btnTouch);

    findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    View select = findViewById(R.id.btn_select);
    // Only on API 23 and above is the picker button made visible and given a listener; below that
    // its layout visibility is left as is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      select.setVisibility(View.VISIBLE);
      select.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          openSelectVideo();
        }
      });
    }

    send.backLayout.setOnClickListener(backClick);
    send.selectLayout.setOnClickListener(selectClick);

    recordLayout = findViewById(R.id.record_layout);
    progressBar = findViewById(R.id.main_progress_bar);
    progressBar.setOnProgressEndListener(listener);
    progressBar.setCancel(true);

    // Must stay paired with the unregister in onDestroy, since the subscription holds references
    // to this activity's dialog and recorder.
    EventBus.getDefault().register(compressEventSubscription);

    loadingDialog = new LoadingDialog(this);
  }

  @Override protected void onResume() {
    super.onResume();
    progressBar.setCancel(true);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(compressEventSubscription);
  }

  View.OnTouchListener btnTouch = new View.OnTouchListener() {
    private float downY;

    @Override public boolean onTouch(View v, MotionEvent event) {
      int action = event.getAction();
      boolean result = false;
      switch (v.getId()) {
        case R.id.main_press_control:
          switch (action) {
            // Returning true for the down event keeps this view receiving the move and up events
            // of the same gesture; other actions return false.
            case MotionEvent.ACTION_DOWN:
              mediaUtils.record();
              startView();
              result = true;
              break;
            case MotionEvent.ACTION_MOVE:
              float currentY = event.getY();
              // True when downY exceeds the current Y by more than 10 pixels, i.e. the finger is
              // higher on screen than downY.
              isCancel = downY - currentY > 10;
              moveView();
              break;
            case MotionEvent.ACTION_UP:
              if (!isCancel) {
                // Zero means the handler never saw a recording in progress, so nothing is stopped.
                // With one tick per 100 ms, a release at 0.6 s gives about 6 and the clip is
                // deleted with a too-short toast; 1.5 s gives about 15 and the clip is saved.
                if (mProgress == 0) {
                  stopView(false);
                } else if (mProgress < 10) {
                  mediaUtils.stopRecordUnSave();
                  ToastUtil.show(R.string.time_to_short);
                  stopView(false);
                } else {
                  mediaUtils.stopRecordSave();
                  stopView(true);
                }
              } else {
                mediaUtils.stopRecordUnSave();
                ToastUtil.show(R.string.cancel);
                stopView(false);
              }
              break;
          }
          break;

        default:
          break;
      }
      return result;
    }
  };

  VideoProgressBar.OnProgressEndListener listener = new VideoProgressBar.OnProgressEndListener() {
    // Fires when the bar fills; it saves the clip but leaves the view reset to the later finger
    // release.
    @Override public void onProgressEndListener() {
      progressBar.setCancel(true);
      mediaUtils.stopRecordSave();
    }
  };

  private void startView() {
    startAnim();
    mProgress = 0;
    // Clearing pending ticks before sending a new one keeps a fresh press from running two tick
    // chains at once.
    handler.removeMessages(0);
    handler.sendMessage(handler.obtainMessage(0));
  }

  private void moveView() {
    if (isCancel) {
      btnInfo.setText("松手取消");
    } else {
      btnInfo.setText("上滑取消");
    }
  }

  private void stopView(boolean isSave) {
    stopAnim();
    progressBar.setCancel(true);
    mProgress = 0;
    // Removing the pending tick ends the loop even if the recorder still reports recording.
    handler.removeMessages(0);
    btnInfo.setText("双击放大");
    if (isSave) {
      recordLayout.setVisibility(View.GONE);
      send.startAnim();
    }
  }

  private void startAnim() {
    AnimatorSet set = new AnimatorSet();
    set.playTogether(ObjectAnimator.ofFloat(btn, "scaleX", 1.0f, 0.5f),
        ObjectAnimator.ofFloat(btn, "scaleY", 1.0f, 0.5f),
        ObjectAnimator.ofFloat(progressBar, "scaleX", 1.0f, 1.3f),
        ObjectAnimator.ofFloat(progressBar, "scaleY", 1.0f, 1.3f));
    set.setDuration(250).start();
  }

  private void stopAnim() {
    AnimatorSet set = new AnimatorSet();
    set.playTogether(ObjectAnimator.ofFloat(btn, "scaleX", 0.5f, 1.0f),
        ObjectAnimator.ofFloat(btn, "scaleY", 0.5f, 1.0f),
        ObjectAnimator.ofFloat(progressBar, "scaleX", 1.3f, 1.0f),
        ObjectAnimator.ofFloat(progressBar, "scaleY", 1.3f, 1.0f));
    set.setDuration(250).start();
  }

  /**
   * Each tick shows the count, then reschedules itself only while isRecording is true, so the loop
   * ends on its own once recording stops.
   */
  Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          progressBar.setProgress(mProgress);
          if (mediaUtils.isRecording()) {
            mProgress++;
            sendMessageDelayed(handler.obtainMessage(0), 100);
          }
          break;

        default:
          break;
      }
    }
  };

  private View.OnClickListener backClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      send.stopAnim();
      recordLayout.setVisibility(View.VISIBLE);
      // Going back from the send panel deletes the recorded file so a rejected clip does not stay
      // in the message cache.
      mediaUtils.deleteTargetFile();
    }
  };

  private View.OnClickListener selectClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      send.stopAnim();
      recordLayout.setVisibility(View.VISIBLE);
      // Reads the recorded file, writes its thumbnail and finishes the activity with the result.
      send();
    }
  };

  private void send() {
    String path = mediaUtils.getTargetFilePath();
    getVideoThumb(path);
  }

  private void getVideoThumb(String path) {
    MediaMetadataRetriever media = new MediaMetadataRetriever();
    media.setDataSource(path);
    // getFrameAtTime with no argument lets the retriever choose a representative frame rather than
    // a specific timestamp.
    bitmap2File(media.getFrameAtTime());
  }

  private void bitmap2File(Bitmap bitmap) {
    File targetDir = null;
    String name = null;
    if (compressFile != null) {
      if (compressFile.exists()) {
        targetDir = SDCardUtil.getMessageCache();
        name = compressName.replace(".mp4", ".jpg");
      }
    } else {
      targetDir = SDCardUtil.getMessageCache();
      name = mediaUtils.getTargetName().replace(".mp4", ".jpg");
    }

    // Any stale thumbnail with the same name is replaced, and the JPEG is written at quality 100.
    File thumbFile = new File(targetDir, name);
    if (thumbFile.exists()) {
      thumbFile.delete();
    }
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(thumbFile);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
      fOut.flush();
      fOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Running in finally, the result is set and the activity finishes even when writing the
      // thumbnail threw an IOException.
      Intent intent = new Intent();
      if (compressFile != null) {
        if (compressFile.exists()) {
          // Compressed picks report a fixed 640 by 480 size and the compress directory; recorded
          // clips report the recorder's own size and target directory.
          MetaData metaData = new MetaData(640, 480);
          intent.putExtra(Constants.TAKE_VIDEO_PATH, SDCardUtil.getVideoCompressDir().getPath());
          intent.putExtra(Constants.TAKE_VIDEO_KEY, compressName);
          intent.putExtra(Constants.TAKE_VIDEO_META, metaData);
        }
      } else {
        MetaData metaData = new MetaData(mediaUtils.getVideoWidth(), mediaUtils.getVideoHeight());
        intent.putExtra(Constants.TAKE_VIDEO_PATH, mediaUtils.getTargetDirPath());
        intent.putExtra(Constants.TAKE_VIDEO_KEY, mediaUtils.getTargetName());
        intent.putExtra(Constants.TAKE_VIDEO_META, metaData);
      }
      setResult(Constants.TAKE_VIDEO_WITH_DATA, intent);
      finish();
    }
  }

  private void openSelectVideo() {
    Intent intent = new Intent();
    intent.setType("video/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(intent, Constants.SELECT_VIDEO_DATA);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only an OK result from the picker request proceeds; a cancelled pick leaves the recording
    // screen unchanged.
    if (requestCode == Constants.SELECT_VIDEO_DATA && resultCode == RESULT_OK) {
      final Uri uri = data.getData();
      String path = ImageUtil.getImageAbsolutePath(uri);
      Logger.d("selectVideo", "path:" + path);
      compressVideo(path);
    }
  }

  private void compressVideo(String path) {
    // A new random name per pick keeps earlier compressed outputs from being overwritten, and
    // compressFile is set before compressing so the subscription can find the output.
    compressName = UUID.randomUUID() + ".mp4";
    compressFile = new File(SDCardUtil.getVideoCompressDir(), compressName);
    Compress compress = new Compress();
    // Nothing is returned here; the finish path runs from compressEventSubscription when a
    // successful event arrives.
    compress.setDataSource(path, compressFile.getPath(), "", "600k");
  }

  Subscription<VideoCompressEvent> compressEventSubscription =
      new Subscription<VideoCompressEvent>() {
        @Override public void handleMessage(VideoCompressEvent event) {

          // An event with success false is treated as compression still running and shows the
          // loading dialog; success dismisses it and builds the thumbnail, which ends the activity
          // with the result.
          if (!event.success) {
            loadingDialog.setLoadInfo("正在压缩请稍后...");
            loadingDialog.show();
          } else {
            loadingDialog.dismiss();
            getVideoThumb(compressFile.getPath());
          }
        }
      };
}
