package com.app.alixo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.app.alixo.FragmentPagerSupport.Pages;
import com.app.alixo.utility.FlashDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {

    private static final String TRACK = "{\"title\":\"T\",\"song_link\":\"https://example.com/t\"}";

    private static FragmentPagerSupport activity;

    private static int page() {
        return FragmentPagerSupport.mPager.getCurrentItem();
    }

    private static void tap(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    private static void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    /** A quick drag of the finger across most of the pager. */
    private static void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        View pager = FragmentPagerSupport.mPager;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int step = 1; step <= 4; step++)
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, 200, 0));
        // The pager settles as frames are drawn; Robolectric draws none.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            pager.computeScroll();
        }
    }

    @Test
    public void arrowsAndSwipeButtonsChangePagesAndBackReturnsToRecognize() {
        store(TRACK);
        activity = startApp();
        tap(R.id.nav_left);
        assertEquals(Pages.History.getValue(), page());
        tap(R.id.nav_mid);
        assertEquals(Pages.Recognize.getValue(), page());
        tap(R.id.nav_right);
        assertEquals(Pages.Data.getValue(), page());
        tap(R.id.button_swipe_left);
        assertEquals(Pages.Recognize.getValue(), page());
        FragmentPagerSupport.ChangePage(Pages.History);
        idle(1000);
        tap(R.id.button_swipe_right);
        assertEquals(Pages.Recognize.getValue(), page());
        FragmentPagerSupport.ChangePage(Pages.Data);
        idle(1000);
        back();
        assertEquals(Pages.Recognize.getValue(), page());
        // On Recognize, with nothing to cancel or close, Back leaves the app.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNothingStoredDataIsRefusedAndSwipingIsLimited() {
        activity = startApp();
        tap(R.id.nav_right);
        assertEquals(Pages.Recognize.getValue(), page());
        swipe(300, 20);
        assertEquals(Pages.Recognize.getValue(), page());
        swipe(20, 300);
        assertEquals(Pages.History.getValue(), page());
        swipe(20, 300);
        assertEquals(Pages.History.getValue(), page());
        swipe(300, 20);
        assertEquals(Pages.Recognize.getValue(), page());
    }

    @Test
    public void settingsOverlayOpensAndClosesAndRatesTheApp() {
        activity = startApp();
        View settings = activity.findViewById(R.id.settings_screen);
        tap(R.id.button_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        back();
        assertEquals(View.GONE, settings.getVisibility());
        tap(R.id.button_settings);
        tap(R.id.button_settings_back);
        assertEquals(View.GONE, settings.getVisibility());

        tap(R.id.button_rate_app);
        assertEquals(Uri.parse("market://details?id=com.app.alixo"), shadowOf(activity).getNextStartedActivity().getData());
        // With no store app to take market: links, the web page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.alixo"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        tap(R.id.button_rate_app);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void clearHistoryEmptiesListAndStorageOrSaysItIsEmpty() {
        store(TRACK);
        startApp();
        activity = recreateApp();
        FragmentPagerSupport.ChangePage(Pages.History);
        idle(1000);
        tap(R.id.button_clear_history);
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(Pages.Recognize.getValue(), page());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.layout_items)).getChildCount());
        FlashDatabase.initialize(activity);
        assertEquals(0, FlashDatabase.getTracks().size());

        tap(R.id.button_clear_history);
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
    }
}
