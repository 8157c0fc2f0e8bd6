/*
 * Checks the app's first screen after startApp: a three-page pager showing the Recognize page, an
 * empty track store, and a permission request for audio recording and internet.
 */
package com.app.alixo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void opensOnRecognizeWithThreePagesAndAsksForPermissions() {
        FragmentPagerSupport activity = startApp();

        assertEquals(3, FragmentPagerSupport.mPager.getAdapter().getCount());
        assertEquals(FragmentPagerSupport.Pages.Recognize.getValue(), FragmentPagerSupport.mPager.getCurrentItem());
        assertEquals(0, com.app.alixo.utility.FlashDatabase.getTracks().size());
        // assertArrayEquals compares in order, so the last request must list RECORD_AUDIO before
        // INTERNET.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
