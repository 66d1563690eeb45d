/*
 * Drives Match3Activity under Robolectric and checks what it forwards to the stubbed SDKs by
 * reading the last line each stub logs under its tag. launch runs create, start, postCreate,
 * resume and visible, then gives the window focus, and the focus is what hides the system bars.
 * Other test classes reuse launch. Every launch overwrites the static Match3Activity.activity and
 * vibrator, so tests that read them must launch first. The privacy tests show the dialog through a
 * static call and read it back through ShadowAlertDialog. A private method and a security manager
 * are used to reach behaviour that has no public hook.
 */
package com.valviria.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Match3ActivityTest
{
    /**
     * These are the two inset types the game hides; checks mask the requested visibility with this
     * value so other inset types do not matter.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    /** Launches the game as Android does (see Match3Example) and gives it window focus. */
    public static Match3Activity launch()
    {
        return Robolectric.buildActivity(Match3Activity.class).setup().windowFocusChanged(true).get();
    }

    private static String lastLog(String tag)
    {
        // Takes the newest entry for the tag; with no entry for the tag, get(-1) throws instead of
        // returning null.
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    private static boolean barsHidden(Match3Activity game)
    {
        WindowInsetsController controller = game.getWindow().getInsetsController();
        // Both must hold: neither bar is requested visible, and the decor no longer fits system
        // windows.
        return (controller.getRequestedVisibleTypes() & BARS) == 0 && !game.getWindow().decorFitsSystemWindows();
    }

    @Test
    public void launchSetsStaticsForwardsToSdkAndEmptiesGestureExclusionAfterFiveSeconds()
    {
        Match3Activity game = launch();
        // Launching makes this instance the static activity and readies the static vibrator.
        assertSame(game, Match3Activity.activity);
        assertTrue(Match3Activity.vibrator.isReady());
        assertEquals("com.valviria.global", game.getPackageName());
        assertEquals("onCreate Match3Activity", lastLog("CGSdk"));

        // Rects set after launch survive 4.9 s of looper time and are gone at 5.0 s, so something
        // scheduled at launch clears them at the five-second mark.
        game.getWindow().setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, 10, 10)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, game.getWindow().getSystemGestureExclusionRects().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(game.getWindow().getSystemGestureExclusionRects().isEmpty());
    }

    @Test
    public void activityAndPermissionResultsReachSdk()
    {
        Match3Activity game = launch();
        // The stub prints a null Intent as "null".
        game.onActivityResult(7, 1, null);
        assertEquals("onActivityResult 7 1 null", lastLog("CGSdk"));
        game.onRequestPermissionsResult(3, new String[] {"android.permission.CAMERA"}, new int[] {0});
        assertEquals("onRequestPermissionsResult 3 [android.permission.CAMERA] [0]", lastLog("CGSdk"));
    }

    @Test
    public void focusHidesSystemBarsAndShowSystemUiBringsThemBack() throws Exception
    {
        Match3Activity game = launch();
        // The focus given by launch has already hidden the bars, with swipe-to-show behaviour.
        assertTrue(barsHidden(game));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                game.getWindow().getInsetsController().getSystemBarsBehavior());

        showSystemUI(game);
        assertEquals(BARS, game.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS);
        assertTrue(game.getWindow().decorFitsSystemWindows());

        // Losing focus does not hide the bars, and regaining focus hides them again.
        game.onWindowFocusChanged(false);
        assertFalse(barsHidden(game));
        game.onWindowFocusChanged(true);
        assertTrue(barsHidden(game));
    }

    private static void showSystemUI(Match3Activity game) throws Exception
    {
        // showSystemUI is private and is reached by reflection, so renaming it breaks this helper
        // at run time, not at compile time.
        Method show = Match3Activity.class.getDeclaredMethod("showSystemUI");
        show.setAccessible(true);
        show.invoke(game);
    }

    @Test
    public void gestureExclusionIsEmptiedAndSizeIsTheWindowsBounds()
    {
        Match3Activity game = launch();
        // Both the activity's own list and the window's rects are filled, so the test shows that
        // updateGestureExclusionRects empties each one.
        game.exclusionRects.add(new Rect(0, 0, 5, 5));
        game.getWindow().setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, 10, 10)));
        game.updateGestureExclusionRects();
        assertTrue(game.exclusionRects.isEmpty());
        assertTrue(game.getWindow().getSystemGestureExclusionRects().isEmpty());

        Rect bounds = game.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertEquals(new Point(bounds.width(), bounds.height()), game.getSize());
    }

    @Test
    public void quitKillsTheProcessAndExitsWithZero()
    {
        // An array, so the anonymous manager can record the exit code it was asked for.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // The manager records the exit code and refuses the exit, which keeps the test JVM alive.
        // checkPermission is emptied so that putting the previous manager back is allowed.
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission(Permission perm) {}

            @Override public void checkExit(int code)
            {
                status[0] = code;
                throw new SecurityException("exit refused in test");
            }
        });
        try
        {
            // Quit is expected to both kill the process, which ShadowProcess only records, and
            // request exit with 0; the refusal surfaces here and is swallowed.
            Match3Activity.Quit();
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            // Restored in finally so that later tests in the same JVM run without the refusing
            // manager.
            System.setSecurityManager(previous);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, status[0]);
    }

    @Test
    public void helpshiftGetsTheFaqId()
    {
        launch();
        Match3Activity.Helpshift_ShowSingleFAQ("faq-17");
        assertEquals("showSingleFAQ faq-17", lastLog("Helpshift"));
    }

    private static AlertDialog showPrivacy(String message, String privacyLink)
    {
        // Arguments, in order: title, message, button text, two pairs of link phrase and URL, then
        // the message sent to the game on OK.
        Match3Activity.ShowPrivacyDialog("Privacy", message, "OK", "terms of service", "https://example.com/terms",
                "privacy policy", privacyLink, "privacy_accepted");
        // This is null when no dialog was shown, as happens without an activity.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Spanned messageOf(AlertDialog dialog)
    {
        return (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void privacyDialogLinksFirstMatchesAndOkNotifiesGameAndHidesBars() throws Exception
    {
        Match3Activity game = launch();
        // Phrases match regardless of case, and only the first match of each is linked, so the
        // second "terms of service" stays plain.
        String message = "Read the Terms of Service, then the PRIVACY POLICY and the terms of service again.";
        AlertDialog dialog = showPrivacy(message, "https://example.com/privacy");
        assertTrue(dialog.isShowing());
        assertEquals("Privacy", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        Spanned text = messageOf(dialog);
        assertEquals(message, text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The two spans are told apart by start position, not by array order.
        ClickableSpan terms = text.getSpanStart(links[0]) < text.getSpanStart(links[1]) ? links[0] : links[1];
        ClickableSpan privacy = terms == links[0] ? links[1] : links[0];
        // "Read the " is 9 characters and "Terms of Service" is 16, so the span runs from 9 to 25.
        assertEquals(9, text.getSpanStart(terms));
        assertEquals(25, text.getSpanEnd(terms));
        assertEquals(message.indexOf("PRIVACY POLICY"), text.getSpanStart(privacy));

        // The click starts an ACTION_VIEW intent for the privacy URL, which Robolectric records
        // instead of opening.
        privacy.onClick(null);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/privacy", opened.getDataString());

        // The bars are shown first, so the check after OK proves that the button hides them again.
        showSystemUI(game);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // OK sends the last argument to the Applet object's NotifyToLua method.
        assertEquals("UnitySendMessage Applet NotifyToLua privacy_accepted", lastLog("UnityPlayer"));
        assertTrue(barsHidden(game));
    }

    @Test
    public void privacyDialogLeavesMissingLinksUnlinkedAndNullMessageEmpty()
    {
        launch();
        // A null URL leaves its phrase unlinked, so only "Terms of service", at 0, gets a span.
        Spanned text = messageOf(showPrivacy("Terms of service and privacy policy.", null));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(0, text.getSpanStart(links[0]));

        // A null message shows as empty text.
        assertEquals("", messageOf(showPrivacy(null, "https://example.com/privacy")).toString());
    }

    @Test
    public void privacyDialogNeedsAnActivity()
    {
        // Without an activity, ShowPrivacyDialog shows nothing.
        Match3Activity.activity = null;
        assertNull(showPrivacy("Terms of service", "https://example.com/privacy"));
    }
}
