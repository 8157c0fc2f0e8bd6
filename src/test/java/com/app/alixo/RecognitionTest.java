package com.app.alixo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.alixo.utility.FlashDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Recognition from the app's start, against the AudD stand-in of stubs/ on a free loopback port.
 * The recorder writes no file here, so each test puts the clip where the app records it.
 */
public class RecognitionTest extends AppTest {

    private static final byte[] EXAMPLE_CLIP = readExample();
    private static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        int port = freePort();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AudDStub.java",
                String.valueOf(port), "stubs/clips").inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        System.setProperty("audd.url", "http://127.0.0.1:" + port + "/");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
        System.clearProperty("audd.url");
    }

    private static byte[] readExample() {
        try {
            return Files.readAllBytes(Paths.get("stubs/clips/example.wav"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static FragmentPagerSupport activity;

    /** Starts the app, presses a record button and puts the clip where the recording goes. */
    private static void record(int button, byte[] clip) throws Exception {
        activity = startApp();
        press(button, clip);
    }

    private static void press(int button, byte[] clip) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // Robolectric stops an endless animation after one repeat; a device lets the flicker go on.
        Field flicker = Animations.class.getDeclaredField("cubeFlickering");
        flicker.setAccessible(true);
        Field repeatCount = ValueAnimator.class.getDeclaredField("mRepeatCount");
        repeatCount.setAccessible(true);
        repeatCount.set(flicker.get(null), ValueAnimator.INFINITE);
        activity.findViewById(button).performClick();
        File file = new File(activity.getExternalMediaDirs()[0], "audiorecordtest.ogg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), clip);
    }

    private static String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertRecognized(String storedStart) throws Exception {
        waitFor(() -> FlashDatabase.getTracks().size() == 1);
        idle(4000);
        assertTrue(FlashDatabase.getTracks().get(0).getJson().startsWith(storedStart));
        assertEquals(FragmentPagerSupport.Pages.Data.getValue(), FragmentPagerSupport.mPager.getCurrentItem());
        assertEquals("Example Song", text(R.id.text_status));
        assertEquals("https://example.com/example-song", shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
        View top = ((ViewGroup) activity.findViewById(R.id.layout_items)).getChildAt(0);
        assertEquals("Example Song", ((TextView) top.findViewById(R.id.text_song_name)).getText().toString());
        // The success screen shows the title and the artist.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recognition_success_screen).getVisibility());
        assertEquals("Example Song", text(R.id.recognition_success_text_title));
        assertEquals("Example Artist", text(R.id.recognition_success_text_artist));
    }

    @Test
    public void audioModeRecordsFourAndAHalfSecondsAndStoresTheTrack() throws Exception {
        record(R.id.rec_button_audio, EXAMPLE_CLIP);
        idle(1500);
        // The slider has moved up and the cube flickers.
        assertEquals(FragmentPagerSupport.dpToPx(8, activity),
                ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.slider).getLayoutParams()).topMargin);
        float light = activity.findViewById(R.id.cube_light).getAlpha();
        idle(200);
        assertNotEquals(light, activity.findViewById(R.id.cube_light).getAlpha(), 0.001f);
        idle(2800);
        assertRecognized("{");
    }

    @Test
    public void hummingModeRecordsNineSecondsAndTakesTheBestCandidate() throws Exception {
        record(R.id.rec_button_sing, EXAMPLE_CLIP);
        idle(4500);
        assertEquals("Rec.", text(R.id.text_status));
        idle(4500);
        assertRecognized("[");
    }

    @Test
    public void unknownClipStoresNothingAndShowsNoResult() throws Exception {
        record(R.id.rec_button_audio, "not a known song".getBytes());
        idle(4500);
        waitFor(() -> "There is no result...".equals(text(R.id.text_status)));
        assertEquals(0, FlashDatabase.getTracks().size());
        assertEquals(View.GONE, activity.findViewById(R.id.rec_button_audio_active).getVisibility());
        // The no-result text fades in over a dark cube, then hides.
        waitFor(() -> activity.findViewById(R.id.text_no_result).getVisibility() == View.VISIBLE);
        assertEquals(0f, activity.findViewById(R.id.cube_light).getAlpha(), 0.001f);
        assertEquals(0f, activity.findViewById(R.id.text_status).getAlpha(), 0.001f);
        idle(5000);
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_result).getVisibility());
    }

    @Test
    public void failedConnectionShowsNoResultAndStoresNothing() throws Exception {
        String stubUrl = System.getProperty("audd.url");
        int closedPort = freePort();
        System.setProperty("audd.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            record(R.id.rec_button_audio, EXAMPLE_CLIP);
            idle(4500);
            waitFor(() -> "There is no result...".equals(text(R.id.text_status)));
            assertEquals(0, FlashDatabase.getTracks().size());
            // Leaving the app before the status line clears is safe.
            app.pause().stop().destroy();
            idle(3500);
        } finally {
            System.setProperty("audd.url", stubUrl);
        }
    }

    @Test
    public void backWhileRecordingCancelsAndSendsNothing() throws Exception {
        startApp();
        activity = recreateApp();
        press(R.id.rec_button_audio, EXAMPLE_CLIP);
        idle(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(5000);
        Thread.sleep(1000);
        idle(500);
        assertEquals(0, FlashDatabase.getTracks().size());
        assertEquals("", text(R.id.text_status));
        assertEquals(false, TrackRecognitionFragment.IsRecording());
        // The buttons take a new recording, which Back cancels again.
        assertEquals(View.GONE, activity.findViewById(R.id.rec_button_audio_active).getVisibility());
        activity.findViewById(R.id.rec_button_sing).performClick();
        assertEquals(true, TrackRecognitionFragment.IsRecording());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(500);
        assertEquals(false, TrackRecognitionFragment.IsRecording());
    }
}
