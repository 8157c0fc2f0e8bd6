package com.app.alixo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.alixo.data.DatabaseTrack;
import com.app.alixo.utility.FlashDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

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

    static FragmentPagerSupport startApp() {
        FragmentPagerSupport activity = Robolectric.buildActivity(FragmentPagerSupport.class).setup().get();
        idle(1000);
        return activity;
    }

    /** Stores tracks as the app does, before it starts. */
    static void store(String... jsons) {
        FlashDatabase.initialize(RuntimeEnvironment.getApplication());
        for (String json : jsons)
            FlashDatabase.addTrack(new DatabaseTrack(json));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
