/*
 * Works out how far a device's display cutout (notch) reaches into each screen edge, and switches
 * whether the window may draw into that area. getDisplayMargin is the main entry: from Android P
 * on it reads the platform DisplayCutout safe insets, and on older systems it picks a
 * vendor-specific pair of checks by the lowercased Build.BRAND, where each "has notch" probe gates
 * its matching "size" probe. The vendor probes reach hidden classes and properties by reflection
 * and swallow failures, so a missing class just means "no notch". Some vendor sizes are reported
 * only when the app's own manifest meta-data opts in, which getMetaData reads.
 */
package com.caltanix.sdk.webviewutil.notch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

public class NotchUtils {

    /**
     * 启用刘海屏
     * @param activity:
     * @return: void
     */
    public static void useNotch(final Activity activity, final boolean use) {
        // A null activity is ignored rather than failing, so callers may pass a possibly-null
        // reference.
        if (activity == null) {
            return;
        }
        // layoutInDisplayCutoutMode exists only from API 28 (P); below that the window is left as
        // it is. SHORT_EDGES lets content extend into a cutout on the short screen edges, and
        // NEVER keeps content out of the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (use) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            } else {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
            // The attributes are changed on the object returned by getAttributes, and
            // setAttributes must be called before the window applies the new cutout mode.
            activity.getWindow().setAttributes(attributes);
        }
    }

    /**
     * 获取刘海区域信息
     *
     * @param activity:activity
     * @return: 刘海区域信息
     */
    public static DisplayMarginSize getDisplayMargin(final Activity activity) {
        if (activity == null) {
            return null;
        }

        // On P and later the result comes from the decor view's root insets. Those are null until
        // the view is attached, so calling this too early returns an unchanged, freshly built
        // size.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getNotchSizeAtAndroidP(activity);
        } else {
            String brand = Build.BRAND;
            // Locale.ROOT keeps the lowercasing independent of the device language, so the brand
            // still matches the case labels under locales with special casing rules.
            brand = brand.toLowerCase(Locale.ROOT);

            // An unknown brand, or a "has notch" probe that fails, returns this
            // default-constructed size untouched.
            DisplayMarginSize size = new DisplayMarginSize();
            switch (brand) {
                case "xiaomi":
                    if(hasNotchAtMIUI(activity)) {
                        size = getNotchSizeAtMIUI(activity);
                    }
                    break;

                case "huawei":
                    if(hasNotchAtEMUI(activity)) {
                        size = getNotchSizeAtEMUI(activity);
                    }
                    break;

                case "vivo":
                    if(hasNotchAtVIVO(activity)) {
                        size = getNotchSizeAtVIVO(activity);
                    }
                    break;

                case "oppo":
                    if(hasNotchAtOPPO(activity)) {
                        size = getNotchSizeAtOPPO(activity);
                    }
                    break;
                default:
                    break;
            }
            return size;
        }
    }

    /**
     * Uses reflection to build a vendor LayoutParamsEx around the window's current attributes and
     * call its addHwFlags with the flag constant shown. On devices without that class, any
     * exception is swallowed, so the method quietly does nothing.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(final Activity activity) {
        if (activity == null) {
            return;
        }

        Class<?> layoutParamsExCls;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(activity.getWindow().getAttributes());
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
            // Calls setAttributes with the window's current attributes so the window re-reads them
            // after the reflective flag call.
            activity.getWindow().setAttributes(activity.getWindow().getAttributes());
        } catch (Exception e) {
        }
    }

    /**
     * Loads a vendor utility class through the context's class loader and invokes its no-argument
     * hasNotchInScreen. It passes the Class object as the receiver, which a static method ignores.
     * Any Throwable, including a missing class, leaves the result false.
     */
    public static boolean hasNotchAtEMUI(final Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(hwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * Asks the vendor utility for an int array and uses element 1 as the top margin. Top is set
     * only when the app's manifest meta-data "android.notch_support" is true. If the reflective
     * call fails, ret keeps its initial {0, 0}, so an opted-in app gets top 0. All three exit
     * paths apply the same meta-data rule.
     */
    public static DisplayMarginSize getNotchSizeAtEMUI(final Activity activity) {
        DisplayMarginSize size = new DisplayMarginSize();
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = activity.getClassLoader();
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(hwNotchSizeUtil);
        } catch (Exception e) {
            if(getMetaData(activity, "android.notch_support")) {
                size.setTop(ret[1]);
            }
            return size;
        } catch (Throwable e) {
            if(getMetaData(activity, "android.notch_support")) {
                size.setTop(ret[1]);
            }
            return size;
        }
        if(getMetaData(activity, "android.notch_support")) {
            size.setTop(ret[1]);
        }
        return size;
    }

    /**
     * Treats the presence of a named system feature as the notch signal. PackageManager errors are
     * logged and read as false.
     */
    public static boolean hasNotchAtOPPO(final Activity activity) {
        boolean hasNotch = false;
        try {
            hasNotch = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotch;
    }

    /**
     * The top margin here is a fixed 80, used as is without the dp conversion that the VIVO path
     * applies.
     */
    public static DisplayMarginSize getNotchSizeAtOPPO(final Activity activity) {
        DisplayMarginSize size = new DisplayMarginSize();
        if(hasNotchAtOPPO(activity)) {
            size.setTop(80);
        }

        return size;
    }

    /**
     * Calls the hidden FtFeature.isFeatureSupport with the bitmask constant shown. Any reflection
     * failure leaves the result false.
     */
    public static boolean hasNotchAtVIVO(final Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * The existing note gives 27 dp. At density 3.0 that becomes 27 * 3.0 + 0.5 = 81.5, truncated
     * to 81 px.
     */
    public static DisplayMarginSize getNotchSizeAtVIVO(final Activity activity) {
        DisplayMarginSize size = new DisplayMarginSize();
        if(hasNotchAtVIVO(activity)) {
            size.setTop(dp2px(activity, 27)); //vivo曲面屏中的后置刘海区域的高度，此处为27，单位dp
        }

        return size;
    }

    /**
     * Reads the system property "ro.miui.notch" through the hidden SystemProperties.getInt, with 0
     * as the default. Only a value of exactly 1 counts as a notch.
     */
    public static boolean hasNotchAtMIUI(final Activity activity) {
        boolean ret = false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = systemProperties.getDeclaredMethod("getInt", String.class, int.class);
            ret = (int) getInt.invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Top comes from the framework dimen notch_height, but only when the app's meta-data
     * "notch.config" is true. Left comes from notch_width with no meta-data check. getIdentifier
     * returns 0 for an unknown name, so the > 0 tests skip dimens the system does not define.
     */
    public static DisplayMarginSize getNotchSizeAtMIUI(final Activity activity) {
        DisplayMarginSize size = new DisplayMarginSize();
        try {
            int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
            if(resourceId > 0 && getMetaData(activity, "notch.config")) {
                size.setTop(activity.getResources().getDimensionPixelSize(resourceId));
            }

            resourceId = activity.getResources().getIdentifier("notch_width", "dimen", "android");
            if(resourceId > 0) {
                size.setLeft(activity.getResources().getDimensionPixelSize(resourceId));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Copies all four DisplayCutout safe insets and sets notch status 0. If the decor view, its
     * root insets or the cutout is null, the size is returned as constructed.
     */
    private static DisplayMarginSize getNotchSizeAtAndroidP(final Activity activity) {
        DisplayMarginSize size = new DisplayMarginSize();
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                DisplayCutout displayCutout =  rootWindowInsets.getDisplayCutout();
                if(displayCutout != null) {
                    size.setTop(displayCutout.getSafeInsetTop());
                    size.setBootom(displayCutout.getSafeInsetBottom());
                    size.setLeft(displayCutout.getSafeInsetLeft());
                    size.setRight(displayCutout.getSafeInsetRight());
                    size.setNotchStatus(0);
                }
            }
        }

        return size;
    }

    /**
     * From P on, any non-null DisplayCutout means a notch. Before P, all three vendor probes run,
     * and any single true result counts.
     */
    private static boolean hasNotchInScreen(final Activity activity) {
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                if(rootWindowInsets != null) {
                    ret = rootWindowInsets.getDisplayCutout() != null;
                }
            }
        } else {
            // Before Android P every vendor check is tried, regardless of brand
            boolean oppo = false;
            try {
                oppo = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } catch (Exception e) {
            }
            boolean vivo = false;
            try {
                Class ftFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
                vivo = (boolean) ftFeature.getMethod("isFeatureSupport", int.class).invoke(ftFeature, 0x00000020);
            } catch (Exception e) {
            }
            boolean miui = false;
            try {
                miui = (int) Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class)
                        .invoke(null, "ro.miui.notch", 0) == 1;
            } catch (Throwable e) {
            }
            // The non-short-circuit | has no effect on which probes run, since each was already
            // evaluated into its own variable above.
            ret = vivo | oppo | miui;
        }
        return ret;
    }

    /**
     * On R and later the width is the current window-metrics bounds. Older systems use getMetrics
     * on the default display, which reports the app area and can be smaller than the full display.
     */
    public static int getScreenWidth(final Activity activity) {
        int screenWidth = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics =  activity.getWindowManager().getCurrentWindowMetrics();
            screenWidth = windowMetrics.getBounds().width();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        }

        return screenWidth;
    }

    /**
     * Same two paths as getScreenWidth, returning height instead.
     */
    public static int getScreenHight(final Activity activity) {
        int screenHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics =  activity.getWindowManager().getCurrentWindowMetrics();
            screenHeight = windowMetrics.getBounds().height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        }
        return screenHeight;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 27 dp at density 2.75
     * gives 74.25 + 0.5 = 74.75, which becomes 74.
     */
    public static int dp2px(final Context context, final float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Reads a boolean from the application's manifest meta-data. A missing key, missing meta-data,
     * null activity or unresolved package name all yield false.
     */
    public static boolean getMetaData(final Activity activity, final String key) {
        if (activity == null) {
            return false;
        }

        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null && appInfo.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
