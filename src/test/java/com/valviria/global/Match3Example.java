/*
 * Prints one pass through what the game's scripts call after launch: screen size, notch margins, a
 * vibration, the privacy dialog and its OK button, then a Helpshift FAQ. It asserts nothing, so it
 * fails only when a call throws.
 */
package com.valviria.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Looper;
import android.os.Vibrator;

import com.caltanix.sdk.webviewutil.notch.DisplayMarginSize;
import com.caltanix.sdk.webviewutil.notch.NotchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: Robolectric plays Android launching the game, then this calls what the game's scripts
 * call through JNI and prints each result. Run with: mvn -B test -Dtest=Match3Example
 */
@RunWith(RobolectricTestRunner.class)
public class Match3Example
{
    @Test
    public void run() throws Exception
    {
        // Set before launch so that the stubs' log lines appear in order among the printed
        // results.
        ShadowLog.stream = System.out;
        Match3Activity game = Match3ActivityTest.launch();
        System.out.println("package: " + game.getPackageName());

        Point size = game.getSize();
        System.out.println("getSize: " + size.x + " x " + size.y);

        DisplayMarginSize margin = NotchUtils.getDisplayMargin(game);
        System.out.println("getDisplayMargin: top " + margin.getTop() + ", bottom " + margin.getBootom()
                + ", left " + margin.getLeft() + ", right " + margin.getRight()
                + ", notch status " + margin.getNotchStatus());
        System.out.println("getScreenWidth: " + NotchUtils.getScreenWidth(game)
                + ", getScreenHight: " + NotchUtils.getScreenHight(game));

        // The id packs 200 ms and amplitude 128 as 200 × 1000 + 128 = 200128, and play takes that
        // id.
        int effect = Match3Activity.vibrator.createOneShot(200, 128);
        System.out.println("createOneShot(200, 128): " + effect);
        Match3Activity.vibrator.play(effect);
        // play runs on the vibrator's own thread, so this sleep gives it time to reach the device;
        // Match3VibratorTest waits on the executor instead.
        Thread.sleep(200);
        ShadowVibrator device = shadowOf(game.getSystemService(Vibrator.class));
        System.out.println("vibrating: " + device.isVibrating() + " for " + device.getMilliseconds() + " ms");

        Match3Activity.ShowPrivacyDialog("Privacy", "Please read our Terms of Service and Privacy Policy.", "OK",
                "terms of service", "https://example.com/terms", "privacy policy", "https://example.com/privacy",
                "privacy_accepted");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("privacy dialog showing: " + dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal posted by the click run before the dialog is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("privacy dialog showing after OK: " + dialog.isShowing());

        // The only output of this call is the Helpshift stub's log line.
        Match3Activity.Helpshift_ShowSingleFAQ("42");
    }
}
