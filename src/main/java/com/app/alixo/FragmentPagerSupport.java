/*
 * Runs the app's single activity: a three-page swipe pager with history, recognition and
 * track-data pages, plus a settings overlay and a recognition-success overlay taken from the
 * activity layout. onCreate sets the static handler, instance and pager first, so the static
 * helpers ChangePage, SetPageSwipable, openSettings and ClearHistory work only after it has run.
 * Those helpers post their work to the main-thread handler, so fragments can call them from any
 * thread. The page-change listener keeps CurrentPage in step with the pager and limits swiping
 * while the history database is empty. The back key reads CurrentPage to choose between cancelling
 * a recording, returning to Recognize, or leaving.
 */
package com.app.alixo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.alixo.utility.CustomViewPager;
import com.app.alixo.utility.FlashDatabase;
import com.app.alixo.utility.YoutubeApi;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerSupport extends FragmentActivity {

    /**
     * Set in onCreate; ClearHistory and openSettings reach the activity's views through it.
     */
    private static FragmentPagerSupport instance;
    /**
     * Main-looper handler, created in onCreate; ChangePage, SetPageSwipable and openSettings post
     * to it and throw if called before onCreate.
     */
    static Handler handler;
    MyAdapter mAdapter;
    static CustomViewPager mPager;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Full display size in pixels, filled at the end of onCreate.
     */
    static int ScreenWidthPx, ScreenHeightPx;
    private RelativeLayout recognitionSuccessScreen;
    private RelativeLayout settingsScreen;
    private TextView recognitionSuccessTextTitle;
    private TextView recognitionSuccessTextArtist;

    /**
     * Updated by onPageSelected; the back-key handlers read it to decide what Back does.
     */
    protected static Pages CurrentPage = Pages.Recognize;

    /**
     * Scales dp by densityDpi / 160 and truncates: at 480 dpi, 10 dp gives 10 * 3 = 30 px; at 240
     * dpi, 3 dp gives 4.5, truncated to 4.
     */
    public static int dpToPx(float dp, Context context){
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * Unlike dpToPx this uses the platform conversion for sp, which includes the user's font
     * scale; the result is truncated toward zero.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends this activity's view inflation through the ViewPump
        // library.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Builds the three pages and keeps the handles the activity needs from them: the history page
     * for ClearHistory and the recording-cancel callback for the back key.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        /**
         * Read in getItem for the success overlay views, so those views must be found before
         * setAdapter runs.
         */
        private FragmentPagerSupport fragmentPagerSupport;

        /**
         * Also used as the offscreen page limit, so every page stays created while the activity
         * lives.
         */
        public static final int NUM_ITEMS = 3;
        public TrackRecognitionFragment.ICancelRecording cancelRecording;
        public HistoryFragment history;

        public MyAdapter(FragmentManager fm, FragmentPagerSupport fragmentPagerSupport) {
            super(fm);
            this.fragmentPagerSupport = fragmentPagerSupport;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Positions follow Pages.getValue(). The history and cancelRecording fields are filled
            // when getItem builds those pages, or in onCreate for restored pages; until then they
            // are null.
            switch (position) {
                case 0: // Page 0 - HistoryFragment
                    history = new HistoryFragment();
                    return history;
                case 1: // Page 1 - TrackRecognitionFragment
                    TrackRecognitionFragment recognitionFragment = new TrackRecognitionFragment();
                    // Taken when the page is built so the back key can stop a recording without
                    // holding the fragment.
                    cancelRecording = recognitionFragment.getCancelRecordingMethod();
                    recognitionFragment.setTrackSuccessViews(fragmentPagerSupport.recognitionSuccessTextTitle, fragmentPagerSupport.recognitionSuccessTextArtist, fragmentPagerSupport.recognitionSuccessScreen);
                    return recognitionFragment;
                case 2: // Page 2 - TrackDataFragment
                    return new TrackDataFragment();
                default:
                    // Not reached in normal paging, since getCount limits positions to 0..2.
                    return null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only when both permissions are already granted; otherwise it asks for just the
     * missing ones with request code 1 and returns false, and the answer arrives later through the
     * permission-result callback.
     */
    private boolean checkAndRequestPermissions() {
        int recordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int internetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Clears only the rows shown by the history page; throws if that page was never built, because
     * history is still null then.
     */
    public static void ClearHistory() { instance.mAdapter.history.clearHistory(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);
        // Created before anything else in onCreate, since the listeners and fragments below may
        // post to it.
        handler = new Handler(Looper.getMainLooper());
        instance = this;

        settingsScreen = findViewById(R.id.settings_screen);
        // The settings overlay starts hidden; the back arrow, openSettings and the back key toggle
        // it.
        settingsScreen.setVisibility(View.GONE);

        ImageView buttonSettingsBack = findViewById(R.id.button_settings_back);
        buttonSettingsBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               settingsScreen.setVisibility(View.GONE);
           }
        });
        final LinearLayout buttonRateApp = findViewById(R.id.button_rate_app);
        buttonRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = getPackageName();
                try {
                    // Tries the store app's market scheme first; if no app handles it, the web
                    // store page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        final LinearLayout buttonClearHistory = findViewById(R.id.button_clear_history);
        buttonClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the rows are cleared (posted), then the stored tracks, then the
                // pager goes back to Recognize. A Data request with no tracks would be ignored by
                // ChangePage anyway.
                if(FlashDatabase.getTracks().size() > 0) {
                    Toast.makeText(getApplicationContext(), "History cleared", Toast.LENGTH_SHORT).show();
                    ClearHistory();
                    FlashDatabase.clearHistory();
                    ChangePage(Pages.Recognize);
                } else {
                    Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Database and API setup come before the pager, whose fragments read tracks while
        // building; HistoryFragment retries while the track list is still null.
        FlashDatabase.initialize(getApplicationContext());
        YoutubeApi.Initialize();

        // Found before the adapter is created so getItem and the restore loop below can pass them
        // to the recognition page.
        recognitionSuccessScreen = findViewById(R.id.recognition_success_screen);
        recognitionSuccessTextTitle = findViewById(R.id.recognition_success_text_title);
        recognitionSuccessTextArtist = findViewById(R.id.recognition_success_text_artist);

        mPager = findViewById(R.id.pager);
        mAdapter = new MyAdapter(getSupportFragmentManager(), this);
        // After a recreation the pager gets its pages back without getItem, so they are handed
        // on here as getItem does.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryFragment)
                mAdapter.history = (HistoryFragment) fragment;
            if (fragment instanceof TrackRecognitionFragment) {
                mAdapter.cancelRecording = ((TrackRecognitionFragment) fragment).getCancelRecordingMethod();
                ((TrackRecognitionFragment) fragment).setTrackSuccessViews(recognitionSuccessTextTitle, recognitionSuccessTextArtist, recognitionSuccessScreen);
            }
        }
        // With a limit of 3, all pages stay alive, so the history and cancelRecording references
        // stay valid.
        mPager.setOffscreenPageLimit(MyAdapter.NUM_ITEMS);
        mPager.setAdapter(mAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Position 1 maps to Recognize and 2 to Data; any other position falls through to
                // History.
                CurrentPage = Pages.Recognize.getValue() == i ? Pages.Recognize : Pages.Data.getValue() == i ? Pages.Data : Pages.History;

                // With no stored tracks the user can move only between History and Recognize: on
                // Recognize only the left direction is allowed, on History only the right; Data,
                // and any page once tracks exist, allows all directions.
                if(FlashDatabase.getTracks().size() == 0) {
                    if(i == Pages.Recognize.getValue()) {
                        SetPageSwipable(CustomViewPager.SwipeDirection.left);
                    } else if (i == Pages.History.getValue()){
                        SetPageSwipable(CustomViewPager.SwipeDirection.right);
                    } else {
                        SetPageSwipable(CustomViewPager.SwipeDirection.all);
                    }
                } else {
                    SetPageSwipable(CustomViewPager.SwipeDirection.all);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Set after the listener, so the swipe limits apply from the first page on.
        mPager.setCurrentItem(Pages.Recognize.getValue());

        // Display.getSize gives the usable display size in pixels, which may leave out system
        // bars.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ScreenWidthPx = size.x;
        ScreenHeightPx = size.y;

        // The result is not used here; recording depends on the user's answer to the request.
        checkAndRequestPermissions();
    }

    /**
     * Posted to the main thread; a request for Data is silently dropped while no tracks are
     * stored, so the data page is never shown empty.
     */
    public static void ChangePage(final Pages page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(page == Pages.Data && FlashDatabase.getTracks().size() == 0)
                    return;
                mPager.setCurrentItem(page.getValue());
            }
        });
    }

    /**
     * Posted so the pager is only touched on the main thread, in the order the calls were made.
     */
    public static void SetPageSwipable(final CustomViewPager.SwipeDirection allowedDirection) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPager.setAllowedSwipeDirection(allowedDirection);
            }
        });
    }

    /**
     * Shows the in-layout settings overlay and also starts SettingsActivity; any exception from
     * starting it is shown as a long toast with its message.
     */
    public static void openSettings()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.settingsScreen.setVisibility(View.VISIBLE);
                try {
                    instance.startActivity(new Intent(instance, SettingsActivity.class));
                } catch(Exception e) {
                    Toast.makeText(instance.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The checks run in order: first close the settings overlay, then cancel a recording in
        // progress, then return to Recognize. Returning true consumes the key; otherwise the
        // default handling leaves the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(settingsScreen.getVisibility() == View.VISIBLE) {
                settingsScreen.setVisibility(View.GONE);
            } else if (CurrentPage == Pages.Recognize && TrackRecognitionFragment.IsRecording()) {
                mAdapter.cancelRecording.cancel();
            } else if(CurrentPage == Pages.History || CurrentPage == Pages.Data) {
                ChangePage(Pages.Recognize);
            } else {
                return super.onKeyDown(keyCode, event);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same choices as the back-key branch of onKeyDown except for the settings-overlay check; on
     * Recognize with no recording, the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (CurrentPage == Pages.Recognize && TrackRecognitionFragment.IsRecording()) {
            mAdapter.cancelRecording.cancel();
        } else if (CurrentPage == Pages.History || CurrentPage == Pages.Data) {
            ChangePage(Pages.Recognize);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each value is the pager position of its page and matches the cases in getItem.
     */
    public enum Pages {
        History(0),
        Recognize(1),
        Data(2);

        private final int value;
        Pages(int num) {
            value = num;
        }

        public int getValue() {
            return value;
        }
    }
}
