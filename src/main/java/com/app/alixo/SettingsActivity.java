package com.app.alixo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings are the overlay that FragmentPagerSupport shows; this activity closes at once and
 * leaves that overlay in front.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
