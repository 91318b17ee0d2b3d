package com.calmevel.kouqiang.ui.function.publishtopic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardsIdTopicRequest;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.views.edit.FixEditText;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.*;

public class PublishTopicTest extends AppTest {

    @Test
    public void newTopicWithTextAndImageIsPublishedToTheChosenBoard() throws Exception {
        login("13800000001", "alice123");
        PublishBoardContentActivity editor = host.start(PublishBoardContentActivity.class);
        ((EditText) editor.findViewById(R.id.fragment_board_publish_title)).setText("周末徒步路线推荐");
        FixEditText body = bodyText(editor, 0);
        body.requestFocus();
        body.setText("从山脚出发大约三小时。");

        editor.findViewById(R.id.activity_publish_topic_select_photo).performClick();
        Intent pick = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo("hike.jpg"));
        Shadows.shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent_img_list_select", picked));
        RecyclerView items = editor.findViewById(R.id.id_edit_component);
        Host.waitFor("image in the editor", () -> items.getAdapter().getItemCount() == 3, 10000);

        editor.findViewById(R.id.toolbar_commit).performClick();
        Host.settle(500);
        System.out.println("XX toast " + ShadowToast.getTextOfLatestToast() + " items " + items.getAdapter().getItemCount() + " body " + body.getText());
        Activity chooser = host.follow();
        System.out.println("XX chooser " + chooser);
        assertTrue(chooser instanceof TopicBoardSelectActivity);
        RecyclerView boards = chooser.findViewById(R.id.rv);
        Host.waitFor("boards", () -> boards.getChildCount() == 3, 10000);
        boards.getChildAt(2).performClick();
        chooser.findViewById(R.id.action_commit).performClick();
        Host.waitFor("published", () -> chooser.isFinishing(), 15000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        TopicsResponse topics = new RequestLogic.Builder().setTaskId("t").setRequest(new BoardsIdTopicRequest("3")).build().executeSync(TopicsResponse.class);
        com.calmevel.kouqiang.network.response.TopicDetailResponse d = new RequestLogic.Builder().setTaskId("t").setRequest(new com.calmevel.kouqiang.network.request.TopicDetailRequest(topics.topics.get(0).id)).build().executeSync(com.calmevel.kouqiang.network.response.TopicDetailResponse.class);
        System.out.println("XX " + d.title + " " + d.body + " " + d.attachment_url);
    }

    private static FixEditText bodyText(Activity editor, int position) {
        RecyclerView items = editor.findViewById(R.id.id_edit_component);
        return (FixEditText) items.getLayoutManager().findViewByPosition(position);
    }

    private static String photo(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }
}
