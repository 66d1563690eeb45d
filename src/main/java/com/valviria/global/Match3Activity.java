/*
 * Unity host activity that forwards lifecycle, activity-result and permission callbacks to CGSdk
 * and keeps the window in immersive full screen. It also exposes static entry points to quit, open
 * a Helpshift FAQ and show a privacy dialog with tappable terms and privacy links. onCreate stores
 * the instance in the static activity field and builds the shared static vibrator, and the static
 * methods and onDestroy depend on those fields, so they only work after an instance has been
 * created. The privacy dialog reports its confirmation to the Unity side through UnitySendMessage
 * and then restores immersive mode.
 */
package com.valviria.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.CGSdk;
import com.helpshift.Helpshift;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Match3Activity extends UnityPlayerActivity
{
    public static Activity activity = null;

    public static Match3Vibrator vibrator;
    /**
     * super.onCreate runs first so the Unity player exists before the SDK hook runs and before
     * mUnityPlayer is used below.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CGSdk.onCreate(this, savedInstanceState);
        activity = this;
        vibrator = new Match3Vibrator(this);

        // From Q on, resets gesture exclusion 5000 ms after creation. The delay is posted on the
        // Unity player view, so it runs on that view's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            mUnityPlayer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateGestureExclusionRects();
                }
            }, 5000);
        }

    }

    /**
     * The static vibrator's executor is shut down only by the instance that is still registered in
     * the static activity field.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();
        // A newer instance may already have replaced the static vibrator; that one is left running.
        if (activity == this)
        {
            vibrator.destroy();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The SDK sees the permission result before the superclass does.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars whenever focus returns, for example after a dialog closes or
        // the user swipes the bars in.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }

    private void hideSystemUI()
    {
        // From R on, insets control replaces the deprecated visibility flags. Letting the decor
        // stop fitting system windows makes content use the space the bars leave behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null)
            {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // With this behaviour a swipe shows the bars only temporarily, and they hide again
                // by themselves.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        else
        {
            // IMMERSIVE_STICKY together with the LAYOUT flags keeps the layout stable and full
            // screen while the navigation and status bars are hidden.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Reverses hideSystemUI. On older systems it keeps the LAYOUT flags so content does not jump
     * when the bars come back.
     */
    private void showSystemUI()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null)
            {
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
        else
        {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }


    public List<Rect> exclusionRects = new ArrayList<>();

    /**
     * Passing the cleared list replaces any exclusion rects set earlier on the window with none.
     */
    public void updateGestureExclusionRects()
    {
        exclusionRects.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            getWindow().setSystemGestureExclusionRects(exclusionRects);
        }
    }

    /**
     * On R and later, returns the current window bounds. If the WindowManager service is null, or
     * on older systems, it falls back to getRealMetrics, which includes system decoration areas.
     */
    public Point getSize()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            WindowManager windowManager = getSystemService(WindowManager.class);
            if (windowManager != null)
            {
                Rect rect = windowManager.getCurrentWindowMetrics().getBounds();
                return new Point(rect.width(), rect.height());
            }
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Ends the whole process at once, without running activity teardown.
     */
    public static void Quit()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static void Helpshift_ShowSingleFAQ(String publishId)
    {
        // Uses the static activity, so it depends on an instance having run onCreate.
        Helpshift.showSingleFAQ(activity, publishId, null);
    }

    /**
     * Opaque ARGB teal shared by the link text and the dialog's positive button.
     */
    private static final int PRIVACY_LINK_COLOR = 0xFF008577;

    public static void ShowPrivacyDialog(
            final String title,
            final String message,
            final String okButtonText,
            final String termsText,
            final String termsLink,
            final String privacyText,
            final String privacyLink,
            final String eventName)
    {
        // Takes a snapshot of the static activity so the posted runnable keeps using one instance
        // even if the field changes later. With no activity, nothing is shown.
        final Activity currentActivity = activity;
        if (currentActivity == null)
        {
            return;
        }

        // Callers may be on any thread, and the dialog is built and shown on the activity's UI
        // thread.
        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SpannableString messageSpan = buildPrivacyMessage(
                        message,
                        termsText,
                        termsLink,
                        privacyText,
                        privacyLink);

                // The themed wrapper gives the dialog a Material light alert look whatever the
                // activity's own theme is.
                AlertDialog dialog = new AlertDialog.Builder(createPrivacyDialogContext(currentActivity))
                        .setTitle(title)
                        .setMessage(messageSpan)
                        .setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Sends eventName to the method "NotifyToLua" on the Unity object
                                // "Applet", then re-hides the bars that the dialog may have
                                // revealed.
                                UnityPlayer.UnitySendMessage("Applet", "NotifyToLua", eventName);
                                if (currentActivity instanceof Match3Activity)
                                {
                                    ((Match3Activity) currentActivity).hideSystemUI();
                                }
                            }
                        })
                        .create();

                // Back presses and outside touches are disabled, so the positive button is the
                // only way to dismiss the dialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // The message view and button only exist once the dialog is shown, so they are
                // styled in onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface di)
                    {
                        TextView messageView = dialog.findViewById(android.R.id.message);
                        if (messageView != null)
                        {
                            // Without LinkMovementMethod, taps on ClickableSpan ranges are not
                            // delivered. The transparent highlight stops a colored box from
                            // flashing on tap.
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());
                            messageView.setHighlightColor(Color.TRANSPARENT);
                        }

                        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positiveButton != null)
                        {
                            positiveButton.setTextColor(PRIVACY_LINK_COLOR);
                            positiveButton.setAllCaps(true);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private static ContextThemeWrapper createPrivacyDialogContext(Activity context)
    {
        return new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * A null message becomes empty, so no span is applied. The terms span is applied first, then
     * the privacy span.
     */
    private static SpannableString buildPrivacyMessage(
            String message,
            String termsText,
            String termsLink,
            String privacyText,
            String privacyLink)
    {
        String safeMessage = message != null ? message : "";
        SpannableString messageSpan = new SpannableString(safeMessage);

        applyLinkSpan(messageSpan, safeMessage, termsText, termsLink);
        applyLinkSpan(messageSpan, safeMessage, privacyText, privacyLink);

        return messageSpan;
    }

    /**
     * Links only the first occurrence of linkText, matched case-insensitively. For example,
     * message "Read our Terms of Service" with linkText "terms of service" gives start 9 and end 9
     * + 16 = 25. A missing text or URL, or no match, leaves the message unlinked.
     */
    private static void applyLinkSpan(SpannableString messageSpan, String message, String linkText, String linkUrl)
    {
        if (message == null || linkText == null || linkText.length() == 0 || linkUrl == null || linkUrl.length() == 0)
        {
            return;
        }

        String lowerMessage = message.toLowerCase(Locale.ROOT);
        String lowerLinkText = linkText.toLowerCase(Locale.ROOT);
        int start = lowerMessage.indexOf(lowerLinkText);
        if (start < 0)
        {
            return;
        }

        int end = start + linkText.length();
        messageSpan.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                openExternalUrl(linkUrl);
            }

            @Override
            public void updateDrawState(TextPaint textPaint)
            {
                super.updateDrawState(textPaint);
                textPaint.setColor(PRIVACY_LINK_COLOR);
                // The link is drawn underlined in the shared teal, overriding the default link
                // color.
                textPaint.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. If no app can handle it, ActivityNotFoundException
     * is caught and nothing happens.
     */
    private static void openExternalUrl(String url)
    {
        if (activity == null || url == null || url.length() == 0)
        {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
        }
    }
}
