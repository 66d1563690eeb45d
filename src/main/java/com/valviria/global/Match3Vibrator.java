/*
 * Wraps the device vibrator so callers register effects once and later play them by integer id.
 * Construction resolves the vibrator service and, on Q and later, registers four predefined
 * effects up front. createPredefinedEffect and createOneShot return an id that keys a cached
 * effect in effectMap, or -1 when unsupported. play looks the id up and runs the effect on a
 * single background thread, so vibrations run one at a time in submission order off the caller's
 * thread. destroy shuts that thread down.
 */
package com.valviria.global;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Match3Vibrator {
  private static final String Tag = "M3Vibrator";

  /**
   * May be null when no service was found. hasVibrator then reports false, and every create method
   * returns -1.
   */
  private final Vibrator vibrator;
  /**
   * Caches effects by id, so asking for the same effect again returns the existing id without
   * rebuilding it.
   */
  private final HashMap<Integer, IEffect> effectMap = new HashMap<>();
  private final ExecutorService vibrationExecutor;

  public Match3Vibrator(Activity context) {
    vibrator = getVibrator(context);
    vibrationExecutor = Executors.newSingleThreadExecutor();

    if (hasPredefined()) {
      createPredefinedEffect(VibrationEffect.EFFECT_CLICK);
      createPredefinedEffect(VibrationEffect.EFFECT_DOUBLE_CLICK);
      createPredefinedEffect(VibrationEffect.EFFECT_HEAVY_CLICK);
      createPredefinedEffect(VibrationEffect.EFFECT_TICK);
      Log.d(Tag, "Predefined_CLICK = " + VibrationEffect.EFFECT_CLICK);
      Log.d(Tag, "Predefined_DOUBLE_CLICK = " + VibrationEffect.EFFECT_DOUBLE_CLICK);
      Log.d(Tag, "Predefined_HEAVY_CLICK = " + VibrationEffect.EFFECT_HEAVY_CLICK);
      Log.d(Tag, "Predefined_TICK = " + VibrationEffect.EFFECT_TICK);
    }
  }

  // 有馬達
  public boolean hasVibrator() {
    if (vibrator == null) return false;
    return vibrator.hasVibrator();
  }

  // 支援強弱可控
  public boolean hasAmplitudeControl() {
    if (!hasVibrator()) return false;
    return vibrator.hasAmplitudeControl();
  }

  // predefined
  public boolean hasPredefined() {
    // Predefined effects need API 29 (Q) and a vibrator.
    return hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  // 支援震動效果
  public boolean hasVibrationEffect() {
    return hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public int createPredefinedEffect(int effectId) {
    if (!hasPredefined()) return -1;
    // The predefined constant itself serves as the map key and the returned id.
    if (effectMap.containsKey(effectId)) return effectId;

    Predefined predefined = new Predefined(vibrator, effectId);
    effectMap.put(effectId, predefined);
    return effectId;
  }

  // 手動產生
  public int createOneShot(long milliseconds, int amplitude) {
    if (!hasVibrationEffect()) return -1;
    // 限制最大允許 duration：10 秒
    long maxDuration = 10000;
    // Duration is clamped to 1..10000 ms and amplitude to 1..255. For example, 20000 ms at
    // amplitude 300 becomes 10000 ms at 255.
    long clampedMilliseconds = Math.max(1, Math.min(milliseconds, maxDuration));

    // 限制 amplitude 值: 1 - 255
    int clampedAmplitude = Math.max(1, Math.min(amplitude, 255));

    // Encodes duration and amplitude into one id. For example, 50 ms at 128 gives 50 * 1000 + 128
    // = 50128, and the largest is 10000 * 1000 + 255 = 10000255, which fits in an int.
    int id = (int) (clampedMilliseconds * 1000 + clampedAmplitude);
    if (effectMap.containsKey(id)) return id;

    OneShot oneShot = new OneShot(vibrator, clampedMilliseconds, clampedAmplitude);
    effectMap.put(id, oneShot);
    return id;
  }

  private interface IEffect {
    void play();
  }

  public void play(int id) {
    // The create methods return -1 on failure, so negative ids are ignored here. Unknown ids are
    // skipped too.
    if (id < 0) return; // 無效 ID

    final IEffect effect = effectMap.get(id);
    if (effect == null) return;

    // The single-thread executor queues effects in order. Errors are logged instead of killing the
    // worker thread.
    vibrationExecutor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              effect.play();
            } catch (Exception e) {
              Log.e(Tag, "Error playing vibration effect", e);
            }
          }
        });
  }

  public boolean isReady() {
    // Same test as isAvailable: a vibrator is present and the executor is still accepting work.
    return hasVibrator() && vibrationExecutor != null && !vibrationExecutor.isShutdown();
  }

  // ==================== 資源管理 ====================

  /** 檢查震動功能是否可用 */
  public boolean isAvailable() {
    return hasVibrator() && vibrationExecutor != null && !vibrationExecutor.isShutdown();
  }

  /** 釋放資源，在 Activity 或設備狀態停止時調用 */
  public void destroy() {
    if (vibrationExecutor != null && !vibrationExecutor.isShutdown()) {
      // shutdown stops new submissions but lets already queued vibrations finish.
      vibrationExecutor.shutdown();
      Log.d(Tag, "VibrationExecutor shutdown");
    }
  }

  // 根據設備 SDK 版本獲取震動器服務
  private static Vibrator getVibrator(Activity activity) {
    if (activity == null) return null;
    Vibrator vibrator = null;
    try {
      // From S on, the default vibrator comes from VibratorManager. If that service is missing, it
      // falls through to the older VIBRATOR_SERVICE lookup.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        VibratorManager vibratorManager =
            (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        if (vibratorManager != null)
          return vibratorManager.getDefaultVibrator();
        else
          Log.w(
              Tag,
              "VibratorManager service is unavailable, fallback to Vibrator service");
      }
      vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    } catch (Exception e) {
      // A lookup failure leaves the vibrator null instead of propagating the error.
      Log.w(Tag, "Failed to get vibrator service", e);
    }
    return vibrator;
  }

  private static class Predefined implements IEffect {
    private final Vibrator vibrator;
    private VibrationEffect effect;

    Predefined(Vibrator vibrator, int effectId) {
      this.vibrator = vibrator;
      // Below Q no predefined effect can be created, so play becomes a no-op.
      effect =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
              ? VibrationEffect.createPredefined(effectId)
              : null;
    }

    @Override
    public void play() {
      if (effect == null) return;
      try {
        vibrator.vibrate(effect);
      } catch (Exception e) {
        Log.w(Tag, "Vibration failed, disabling effect");
        // Clearing the effect turns later play calls into no-ops. The instance stays in effectMap,
        // so its id is still returned but never vibrates again.
        effect = null;
      }
    }
  }

  private static class OneShot implements IEffect {
    private final Vibrator vibrator;
    private VibrationEffect effect;

    OneShot(Vibrator vibrator, long milliseconds, int amplitude) {
      this.vibrator = vibrator;
      // Arguments arrive already clamped by createOneShot.
      effect = VibrationEffect.createOneShot(milliseconds, amplitude);
    }

    @Override
    public void play() {
      if (effect == null) return;
      try {
        vibrator.vibrate(effect);
      } catch (Exception e) {
        Log.w(Tag, "Vibration failed, disabling effect");
        // As with Predefined, one failed vibration disables this cached one-shot for good.
        effect = null;
      }
    }
  }
}
