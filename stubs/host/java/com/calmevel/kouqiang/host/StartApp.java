package com.calmevel.kouqiang.host;

import android.app.Activity;

import com.calmevel.kouqiang.controller.CheckInvitationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app run in its host: Robolectric creates MainApplication from the manifest and starts the
 * launcher activity, with the server stand-in on this machine; each activity the app asks for is
 * started in turn until the app waits for the user. Prints that screen's texts and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Server.ensure();
        Host host = new Host();
        host.start(CheckInvitationActivity.class);
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
            Host.settle(200);
            if (host.follow() != null) quietSince = System.currentTimeMillis();
        }
        Activity top = host.top();
        System.out.println("Screen: " + (top == null ? "none" : top.getClass().getName()));
        if (top == null) return;
        for (String text : Host.texts(top.getWindow().getDecorView())) System.out.println("  " + text);
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        Host.screenshot(top, png.getPath());
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
