package com.app.alixo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.alixo.data.DatabaseTrack;
import com.app.alixo.utility.FlashDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does. The app keeps the shown track in static fields, which
 * outlive a test, so each test starts without one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void forgetShownTrack() throws Exception {
        Field current = TrackDataFragment.class.getDeclaredField("CurrentTrack");
        current.setAccessible(true);
        current.set(null, null);
        TrackRecognitionFragment.track = null;
    }

    /** The started app, to recreate or close it as the system does. */
    static ActivityController<FragmentPagerSupport> app;

    static FragmentPagerSupport startApp() {
        // Frames (and so animations) run only as the clock is advanced, as time passes on a device.
        ShadowChoreographer.setPaused(true);
        app = Robolectric.buildActivity(FragmentPagerSupport.class).setup();
        idle(1000);
        return app.get();
    }

    /** Recreates the app as a configuration change does. */
    static FragmentPagerSupport recreateApp() {
        // Robolectric draws the new window only with frames running.
        ShadowChoreographer.setPaused(false);
        app.recreate();
        ShadowChoreographer.setPaused(true);
        idle(1000);
        return app.get();
    }

    /** Stores tracks as the app does, before it starts. */
    static void store(String... jsons) {
        FlashDatabase.initialize(RuntimeEnvironment.getApplication());
        for (String json : jsons)
            FlashDatabase.addTrack(new DatabaseTrack(json));
    }

    /** Lets time pass a frame at a time, so animations run as they do on a device. */
    static void idle(long ms) {
        for (long passed = 0; passed < ms; passed += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - passed)));
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
