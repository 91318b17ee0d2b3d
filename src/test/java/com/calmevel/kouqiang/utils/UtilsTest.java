/*
 * Checks the app's text and image helpers: taps on spans in a row, text width, turning links and
 * mentions into anchors, expiry parsing, the stored mention list, MD5 and QR codes with a logo.
 * The tap helper sends real touch events at a character's position, so it needs a laid-out,
 * single-line TextView. The QR test decodes the merged bitmap with zxing to show that the logo
 * does not spoil the code.
 */
package com.calmevel.kouqiang.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.persistence.AtUserDatabase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTest {
    /**
     * Used both as a stored user id and inside the "@[id:name]" mention token.
     */
    private static final String ALICE_ID = "8d2e4f6a0c1b3d5e7f9a1c3e5b7d9f02";

    /** Taps a row's text at the character offset: down and up at the middle of that character. */
    private static void tap(TextView tv, int offset) {
        Layout layout = tv.getLayout();
        // The midpoint between the left edges of this character and the next lands inside the
        // character; the total padding turns layout coordinates into view coordinates.
        float x = tv.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        // The middle of the first line is used, so the text must fit on one line.
        float y = tv.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, form a tap with no movement.
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The row's own click is posted by the view rather than run during the touch, so the
        // looper must run before clicks is read.
        Host.idle();
    }

    @Test
    public void aTapOnASpanClicksItAndOtherTapsReachTheRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicks = new ArrayList<>();
        SpannableString text = new SpannableString("回复 @bob 谢谢");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicks.add("mention");
            }
        }, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setOnTouchListener(MyLinkMovementMethod.getInstance());
        tv.setOnClickListener(v -> clicks.add("row"));
        activity.setContentView(tv);
        Host.idle();

        // Offset 4 is the "b" inside the span and offset 0 is outside it. The expected list shows
        // that the span tap did not also click the row.
        tap(tv, 4);
        tap(tv, 0);
        assertEquals(Arrays.asList("mention", "row"), clicks);
    }

    @Test
    public void textWidthIsNeverZero() {
        TextView title = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        // Even an empty string must give a positive width.
        assertTrue(DisplayMetricsTools.getTextWidth(title, "") > 0);
    }

    @Test
    public void aRepeatedLinkOrMentionIsLinkedOnce() {
        // Every occurrence becomes its own anchor, the repeated "ab.com" included, and none is
        // wrapped twice.
        assertEquals("<a href=\"http://ab.com\">ab.com</a> <a href=\"http://cd.com\">cd.com</a> <a href=\"http://ab.com\">ab.com</a>",
                StringUtils.strToLink("ab.com cd.com ab.com"));
        String bob = "@[" + ALICE_ID + ":bob]";
        String link = "<a href=\"http://" + bob + "\">" + bob + "</a>";
        assertEquals(link + " 好 " + link, StringUtils.atSpan(bob + " 好 " + bob));
    }

    @Test
    public void anUnreadableExpiryCountsAsExpired() {
        // The space-separated form counts as expired even though its year lies ahead; only the
        // ISO-8601 instant is read as a real date.
        assertTrue(StringUtils.isExpired("2030-01-01 08:00"));
        assertFalse(StringUtils.isExpired("2999-01-01T00:00:00Z"));
    }

    @Test
    public void aStoredMentionIsFoundByItsName() {
        AtUserDatabase.addAtUser(ALICE_ID, "alice");
        AtUserDatabase.addAtUser("9c1b3d5e7f9a1c3e5b7d9f028d2e4f6a", "bob");
        // Two users are stored, so the lookup must pick by name rather than return the first.
        assertEquals(ALICE_ID, AtUserDatabase.getOneAtUser("alice").id);
    }

    @Test
    public void md5IsHex() {
        // The digest is lowercase hex, 32 characters.
        assertEquals("5d41402abc4b2a76b9719d911017c592", SecurityMD5.ToMD5("hello"));
    }

    @Test
    public void aQrCodeWithTheLogoDecodesToItsContent() throws Exception {
        String url = NetworkConstants.getInstance().getShareHost();
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        Bitmap qr = QRCodeUtils.mergeBitmap(QRCodeUtils.createQRImage(url, 300, 300), logo);
        // The 40x40 logo is merged at the centre of the 300x300 code, so pixel (150, 150) is red.
        assertEquals("the logo in the middle", Color.RED, qr.getPixel(150, 150));
        int[] pixels = new int[300 * 300];
        qr.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        // zxing reads the ARGB pixels as luminance, and the binarizer thresholds them before
        // decoding.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
    }
}
