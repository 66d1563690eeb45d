/*
 * Checks NotchUtils against a game activity that Match3ActivityTest.launch starts under
 * Robolectric. JUnit makes a new test instance for each method, so every test gets a freshly
 * launched activity from the field initializer. Some tests lower Build.VERSION.SDK_INT, which is a
 * static field shared with every later test in the JVM, so restoreSdk runs after each test and
 * puts back the value captured when the class loaded. assertMargins compares all five
 * DisplayMarginSize values in one call, so a wrong status fails as surely as a wrong margin.
 */
package com.caltanix.sdk.webviewutil.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

import com.valviria.global.Match3Activity;
import com.valviria.global.Match3ActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchUtilsTest
{
    /**
     * Read once at class load, before any test changes it, so restoreSdk always restores the real
     * value.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private Match3Activity game = Match3ActivityTest.launch();

    @After
    public void restoreSdk()
    {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static void assertMargins(DisplayMarginSize size, int top, int bottom, int left, int right, int status)
    {
        assertEquals(top, size.getTop());
        assertEquals(bottom, size.getBootom());
        assertEquals(left, size.getLeft());
        assertEquals(right, size.getRight());
        assertEquals(status, size.getNotchStatus());
    }

    @Test
    public void displayMarginFromPIsTheWindowsCutout()
    {
        // A null activity gives null rather than an empty DisplayMarginSize.
        assertNull(NotchUtils.getDisplayMargin(null));
        // On the default SDK this window reports no cutout, so every margin is 0 and the status
        // keeps its initial -1.
        assertMargins(NotchUtils.getDisplayMargin(game), 0, 0, 0, 0, -1);
    }

    @Test
    public void displayMarginBelowPGoesByBrand()
    {
        // O_MR1 is the release just below P, so getDisplayMargin has to decide by brand.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        ShadowBuild.setBrand("OPPO");
        // The OPPO brand alone is not enough: without the heteromorphism feature, the margins stay
        // 0.
        assertMargins(NotchUtils.getDisplayMargin(game), 0, 0, 0, 0, -1);
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchUtils.hasNotchAtOPPO(game));
        // With the feature on, top becomes 80 while the status stays -1, so this path leaves the
        // notch status unset.
        assertMargins(NotchUtils.getDisplayMargin(game), 80, 0, 0, 0, -1);

        // Any other brand gives zero margins, even though the OPPO feature is still set from
        // above.
        ShadowBuild.setBrand("samsung");
        assertMargins(NotchUtils.getDisplayMargin(game), 0, 0, 0, 0, -1);
    }

    @Test
    public void vendorChecksWithoutVendorClasses()
    {
        // In this run, each vendor check answers false, and each size getter still returns a
        // DisplayMarginSize with default values, never null.
        assertFalse(NotchUtils.hasNotchAtEMUI(game));
        assertFalse(NotchUtils.hasNotchAtVIVO(game));
        assertMargins(NotchUtils.getNotchSizeAtEMUI(game), 0, 0, 0, 0, -1);
        assertMargins(NotchUtils.getNotchSizeAtVIVO(game), 0, 0, 0, 0, -1);
        assertMargins(NotchUtils.getNotchSizeAtOPPO(game), 0, 0, 0, 0, -1);
        assertMargins(NotchUtils.getNotchSizeAtMIUI(game), 0, 0, 0, 0, -1);

        assertFalse(NotchUtils.hasNotchAtMIUI(game));
        // An unset property and "2" both give false, and "1" gives true.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(NotchUtils.hasNotchAtMIUI(game));
        ShadowSystemProperties.override("ro.miui.notch", "2");
        assertFalse(NotchUtils.hasNotchAtMIUI(game));
    }

    @Test
    public void cutoutModeAndHuaweiFlag()
    {
        // Attributes set back on the window are marked for its next traversal, which applies them.
        Object viewRoot = game.getWindow().getDecorView().getViewRootImpl();
        assertFalse(ReflectionHelpers.<Boolean>getField(viewRoot, "mWindowAttributesChanged"));
        // true selects short-edges mode, and false selects never.
        NotchUtils.useNotch(game, true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(ReflectionHelpers.<Boolean>getField(viewRoot, "mWindowAttributesChanged"));
        NotchUtils.useNotch(game, false);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // The attributes are copied first because getAttributes returns the live object that the
        // call could change.
        WindowManager.LayoutParams before = new WindowManager.LayoutParams();
        before.copyFrom(game.getWindow().getAttributes());
        NotchUtils.setFullScreenWindowLayoutInDisplayCutout(game);
        // Equal toString output shows that the call leaves every attribute as it was on this
        // device.
        assertEquals(before.toString(), game.getWindow().getAttributes().toString());
    }

    @Test
    public void metaDataAndSizes()
    {
        // Both declared keys read as true, and absent.key reads as false rather than throwing.
        assertTrue(NotchUtils.getMetaData(game, "android.notch_support"));
        assertTrue(NotchUtils.getMetaData(game, "notch.config"));
        assertFalse(NotchUtils.getMetaData(game, "absent.key"));

        float density = game.getResources().getDisplayMetrics().density;
        // The pair shows that dp2px rounds to the nearest pixel: at a density of 1 these give 27
        // and 28, so truncating would fail the second check.
        assertEquals(Math.round(27.4f * density), NotchUtils.dp2px(game, 27.4f));
        assertEquals(Math.round(27.6f * density), NotchUtils.dp2px(game, 27.6f));

        Rect bounds = game.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertEquals(bounds.width(), NotchUtils.getScreenWidth(game));
        assertEquals(bounds.height(), NotchUtils.getScreenHight(game));
    }
}
