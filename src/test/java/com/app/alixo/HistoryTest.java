package com.app.alixo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HistoryTest extends AppTest {

    private static String track(int number) {
        return "{\"title\":\"Song " + number + "\",\"artist\":\"Artist\",\"album\":\"Album\",\"song_link\":\"https://example.com/" + number + "\"}";
    }

    private static String titleAt(FragmentPagerSupport activity, int index) {
        View item = ((ViewGroup) activity.findViewById(R.id.layout_items)).getChildAt(index);
        return ((TextView) item.findViewById(R.id.text_song_name)).getText().toString();
    }

    @Test
    public void listsNewestFirstSixAtFirstMoreOnScrollAndATapShowsTheTrack() {
        store(track(1), track(2), track(3), track(4), track(5), track(6), track(7), track(8));
        FragmentPagerSupport activity = startApp();
        ViewGroup items = activity.findViewById(R.id.layout_items);

        assertEquals(6, items.getChildCount());
        assertEquals("Song 8", titleAt(activity, 0));
        assertEquals("Song 3", titleAt(activity, 5));

        ScrollView scrollView = activity.findViewById(R.id.history_scrollview);
        scrollView.scrollTo(0, 100);
        // A device tells scroll listeners when it draws the frame; Robolectric draws none.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(8, items.getChildCount());
        assertEquals("Song 1", titleAt(activity, 7));

        items.getChildAt(1).performClick();
        idle(1000);
        assertEquals(FragmentPagerSupport.Pages.Data.getValue(), FragmentPagerSupport.mPager.getCurrentItem());
        assertEquals("https://example.com/7", shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void showsNoEntriesWhenNothingIsStored() {
        FragmentPagerSupport activity = startApp();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_entries).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.layout_items)).getChildCount());
    }
}
