package com.app.alixo;

import android.widget.TextView;

import com.app.alixo.utility.FlashDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host, Robolectric, and prints what the first screen shows. With
 * -Dclip=FILE it then presses the audio record button and, playing the device's part, puts that
 * clip where the recording goes, and prints the screen once the answer is in. Not part of the
 * test suite: run it by name (see README.md).
 */
public class AppStart extends AppTest {

    private static void printScreen(FragmentPagerSupport activity) {
        System.out.println("page: " + FragmentPagerSupport.CurrentPage
                + " | status: \"" + ((TextView) activity.findViewById(R.id.text_status)).getText()
                + "\" | stored tracks: " + FlashDatabase.getTracks().size());
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        FragmentPagerSupport activity = startApp();
        printScreen(activity);

        String clip = System.getProperty("clip");
        if (clip == null)
            return;
        activity.findViewById(R.id.rec_button_audio).performClick();
        File recording = new File(activity.getExternalMediaDirs()[0], "audiorecordtest.ogg");
        recording.getParentFile().mkdirs();
        Files.copy(Paths.get(clip), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        idle(TrackRecognitionFragment.RECORDING_TIME);
        waitFor(() -> !"Search".equals(((TextView) activity.findViewById(R.id.text_status)).getText().toString()));
        idle(1000);
        printScreen(activity);
    }
}
