/*
 * Checks Match3Vibrator, the static instance that launch sets on Match3Activity, against
 * Robolectric's shadow of the system vibrator. Effects are first created and named by int ids,
 * then played by id on the vibrator's executor. playAndWait queues an empty task behind each play
 * and blocks on it, which works only while that executor runs its tasks one at a time in order.
 */
package com.valviria.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Match3VibratorTest
{
    private Match3Activity game = Match3ActivityTest.launch();
    private Match3Vibrator vibrator = Match3Activity.vibrator;
    private ShadowVibrator device = shadowOf(game.getSystemService(Vibrator.class));

    /** Waits until the vibrator's own thread has played everything handed to it. */
    private void playAndWait(int id) throws Exception
    {
        vibrator.play(id);
        // vibrationExecutor is private and is read by reflection, so renaming it breaks this
        // helper.
        ExecutorService executor = ReflectionHelpers.getField(vibrator, "vibrationExecutor");
        executor.submit(() -> { }).get();
    }

    @Test
    public void capabilitiesFollowTheDevice()
    {
        assertTrue(vibrator.hasVibrator());
        assertTrue(vibrator.hasPredefined());
        assertTrue(vibrator.hasVibrationEffect());
        assertTrue(vibrator.isReady());
        assertTrue(vibrator.isAvailable());
        // Amplitude control follows the shadow's flag, which is off until it is set.
        assertFalse(vibrator.hasAmplitudeControl());
        device.setHasAmplitudeControl(true);
        assertTrue(vibrator.hasAmplitudeControl());

        device.setHasVibrator(false);
        assertFalse(vibrator.hasAmplitudeControl());
        assertFalse(vibrator.hasPredefined());
        assertFalse(vibrator.isAvailable());
        // Without a vibrator, both create calls give -1, the id that play ignores.
        assertEquals(-1, vibrator.createOneShot(100, 100));
        assertEquals(-1, vibrator.createPredefinedEffect(VibrationEffect.EFFECT_POP));
    }

    @Test
    public void predefinedEffectsAreMadeAtStartAndPlay() throws Exception
    {
        // A predefined effect's id is its VibrationEffect constant.
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, vibrator.createPredefinedEffect(VibrationEffect.EFFECT_HEAVY_CLICK));
        playAndWait(VibrationEffect.EFFECT_TICK);
        assertTrue(device.isVibrating());
        // No duration is recorded for a predefined effect, so the shadow reports -1.
        assertEquals(-1, device.getMilliseconds());
    }

    @Test
    public void oneShotClampsIntoItsIdAndPlays() throws Exception
    {
        // id = ms × 1000 + amplitude after clamping. (0, 0) clamps both values up to 1, giving
        // 1001. (20000, 300) clamps to 10000 ms and 255, giving 10000255.
        assertEquals(1001, vibrator.createOneShot(0, 0));
        assertEquals(200128, vibrator.createOneShot(200, 128));
        int longest = vibrator.createOneShot(20000, 300);
        assertEquals(10000255, longest);
        playAndWait(longest);
        assertTrue(device.isVibrating());
        assertEquals(10000, device.getMilliseconds());
    }

    @Test
    public void unknownOrNegativeIdsPlayNothing() throws Exception
    {
        // Both -1 and an id that was never created play nothing.
        playAndWait(-1);
        playAndWait(123456);
        assertFalse(device.isVibrating());
    }

    @Test
    public void destroyStopsTakingEffects()
    {
        // After destroy, the vibrator is neither ready nor available.
        vibrator.destroy();
        assertFalse(vibrator.isReady());
        assertFalse(vibrator.isAvailable());
    }
}
