/*
 * Checks the invitation-code screen. With fewer than six characters, the info line keeps the input
 * prompt. A known six-character code opens registration, passing the code under
 * "intent_invitation", and shows the success text. An unknown code shows the unavailable text in
 * the focus color and starts no activity.
 */
package com.calmevel.kouqiang.controller;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.ui.function.login.UserRegisterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InvitationTest extends AppTest {

    /**
     * Resolves a string resource through the running application, so expectations follow the app's
     * own strings.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aSixCharacterCodeGoesOnToRegistration() {
        InvitationActivity invitation = host.start(InvitationActivity.class);
        EditText code = invitation.findViewById(R.id.et_my_invitation);
        TextView info = invitation.findViewById(R.id.tv_invitation_info);
        // Four characters are not a full code yet, so the info line must still show the input
        // prompt.
        code.setText("WELC");
        assertEquals(s(R.string.input_invitation), info.getText().toString());

        code.setText("WELCOM");
        Activity[] next = new Activity[1];
        // The one-element array lets the lambda keep what follow returned, since a lambda may only
        // capture effectively final locals. The check is asynchronous, so the test polls for up to
        // ten seconds.
        Host.waitFor("registration", () -> (next[0] = host.follow()) != null, 10000);
        assertTrue(next[0] instanceof UserRegisterActivity);
        assertEquals("WELCOM", next[0].getIntent().getStringExtra("intent_invitation"));
        assertEquals(s(R.string.invitation_success), info.getText().toString());
    }

    @Test
    public void anUnavailableCodeIsMarkedAndGoesNowhere() {
        InvitationActivity invitation = host.start(InvitationActivity.class);
        TextView info = invitation.findViewById(R.id.tv_invitation_info);
        ((EditText) invitation.findViewById(R.id.et_my_invitation)).setText("NOSUCH");
        Host.waitFor("unavailable", () -> info.getText().toString().equals(s(R.string.invitation_unavailable)), 10000);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.focus), info.getCurrentTextColor());
        // getNextStartedActivity returns null when nothing was started, so the unavailable code
        // must not lead anywhere.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
