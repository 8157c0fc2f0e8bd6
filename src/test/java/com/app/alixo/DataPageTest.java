package com.app.alixo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

public class DataPageTest extends AppTest {

    @Test
    public void showsTheNewestStoredTrackAndFollowsTheFirstUrlOfALink() {
        store("{\"title\":\"Old\",\"song_link\":\"https://example.com/old\"}",
                "[{\"title\":\"New\",\"song_link\":\"https://example.com/new\"}]");
        FragmentPagerSupport activity = startApp();
        WebView webView = activity.findViewById(R.id.wv);
        assertEquals("https://example.com/new", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("intent://example.org/song#Intent;scheme=https;end"));
        assertEquals("example.org/song#Intent;scheme=https;end", shadowOf(webView).getLastLoadedUrl());
        // A link with no web address in it is left to the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:5550100")));
        assertEquals("example.org/song#Intent;scheme=https;end", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void recreatedWithinHalfASecondShowsTheTrackAgain() {
        store("{\"title\":\"New\",\"song_link\":\"https://example.com/new\"}");
        app = Robolectric.buildActivity(FragmentPagerSupport.class).setup();
        app.recreate();
        idle(1000);
        assertEquals("https://example.com/new", shadowOf((WebView) app.get().findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void showsTheMessageForATrackWithoutALink() {
        store("{\"title\":\"No link\"}");
        FragmentPagerSupport activity = startApp();
        WebView webView = activity.findViewById(R.id.wv);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_body).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pdialog).getVisibility());
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
