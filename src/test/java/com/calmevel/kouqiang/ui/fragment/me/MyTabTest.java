package com.calmevel.kouqiang.ui.fragment.me;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

public class MyTabTest extends AppTest {
    static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The row of a list whose texts contain the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null) for (String t : Host.texts(h.itemView)) if (t.equals(text)) return h.itemView;
        }
        return null;
    }

    static View waitRow(RecyclerView list, String text) {
        Host.waitFor("row " + text, () -> row(list, text) != null, 10000);
        return row(list, text);
    }

    private Activity meTab() {
        HomeActivity home = host.start(HomeActivity.class);
        home.findViewById(R.id.my).performClick();
        Host.idle();
        return home;
    }

    @Test
    public void meTabShowsSpaceUserAndCells() {
        login("13800000001", "alice123");
        server.setSetting("enable_invitation_code", true);
        long t0 = System.currentTimeMillis();
        Activity home = meTab();
        System.out.println("TIME start " + (System.currentTimeMillis() - t0));
        RecyclerView list = home.findViewById(R.id.fragment_my_rv);
        waitRow(list, "示例社区");
        waitRow(list, "alice");
        waitRow(list, s(R.string.invitation));
        System.out.println("TIME end " + (System.currentTimeMillis() - t0));
        System.out.println("TEXTS " + texts(home));
    }
}
