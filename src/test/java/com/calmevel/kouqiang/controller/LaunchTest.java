/*
 * Checks where the launch screen sends a user with no session: to the home screen by default, and
 * to the invitation screen once the server's enable_invitation_code setting is on. Each wait
 * accepts either the activity just started or the one on top.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.host.Host;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {
    @Test
    public void withoutSessionTheSettingsDecideTheFirstScreen() {
        host.start(CheckInvitationActivity.class);
        Host.waitFor("home screen", () -> host.follow() instanceof HomeActivity || host.top() instanceof HomeActivity, 10000);

        // The setting is changed between the two launches, so the second start must read the new
        // value.
        server.setSetting("enable_invitation_code", true);
        host.start(CheckInvitationActivity.class);
        Host.waitFor("invitation screen", () -> host.follow() instanceof InvitationActivity || host.top() instanceof InvitationActivity, 10000);
    }
}
