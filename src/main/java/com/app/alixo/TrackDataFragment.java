/*
 * Shows the web page of a recognized track in an embedded WebView, with a spinner while it loads
 * and a message when there is no link or the load fails. A static reference to the most recently
 * created instance lets the recognition screen push a result through SetSongData, and setSongData
 * loads the link and installs the clients that switch between spinner and message. When no track
 * is held yet, a task run 500 ms after the view is created restores the last stored track from
 * FlashDatabase. onDestroy cancels that task and releases the WebView, pausing the WebView timers
 * that the next onCreateView resumes.
 */
package com.app.alixo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.alixo.data.DatabaseTrack;
import com.app.alixo.data.ResultTrack;
import com.app.alixo.utility.FlashDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDataFragment extends Fragment {

    private ProgressBar pdialog;
    private TextView msg;
    private WebView wv;
    private Handler handler;

    public TrackDataFragment() {
    }

    /**
     * Set by every onCreateView to the newest fragment, so the static SetSongData reaches
     * whichever view was created last.
     */
    private static TrackDataFragment Instance;
    /**
     * Static, so a track restored by one view is reused by later views without reading the
     * database again; within this class it is assigned only by the restore task.
     */
    private static ResultTrack CurrentTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Instance = this;
        final View view = inflater.inflate(R.layout.fragment_track_data, container, false);
        LinearLayout left = view.findViewById(R.id.button_swipe_left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Recognize);
            }
        });

        // Kept in a field so that onDestroy can remove the pending restore task from this same
        // handler.
        handler = new Handler(Looper.getMainLooper());
        wv = view.findViewById(R.id.wv);
        // An earlier view's onDestroy paused the timers of all WebViews.
        wv.resumeTimers();
        pdialog = view.findViewById(R.id.pdialog);
        msg = view.findViewById(R.id.msg_body);

        final Handler mHandler = new Handler();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-posts itself every 50 ms
                mHandler.postDelayed(this, 50);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The database is read only while no track is held; once one is restored, later
                // views skip the lookup.
                if(CurrentTrack == null)
                {
                    List<DatabaseTrack> tracks = FlashDatabase.getTracks();
                    if(tracks != null && tracks.size() > 0) {
                        try {
                            // Takes the last stored entry and tries it first as a JSON array, then
                            // as an object; only one form can parse, so the other attempt throws,
                            // is logged, and leaves the earlier value in place.
                            CurrentTrack = new ResultTrack(new JSONArray(tracks.get(tracks.size() - 1).getJson()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            CurrentTrack = new ResultTrack(new JSONObject(tracks.get(tracks.size() - 1).getJson()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(CurrentTrack != null)
                    setSongData(CurrentTrack);
            }
        }, 500);
        // Loads at once when a track is already held, so the page does not wait 500 ms; the
        // delayed task then loads the same track again.
        if(CurrentTrack != null)
            setSongData(CurrentTrack);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Static entry point for other screens; does nothing when no view of this fragment has been
     * created yet.
     */
    public static void SetSongData(ResultTrack track) {
        if(Instance != null)
            Instance.setSongData(track);
    }

    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links.toArray(new String[links.size()]);
    }

    public void setSongData(final ResultTrack track) {

        // A missing link still loads about:blank so that onPageFinished fires and swaps the
        // spinner for the message.
        if(track.songLink == null || track.songLink.isEmpty())
            wv.loadUrl("about:blank");
        else
            wv.loadUrl(track.songLink);
        msg.setVisibility(View.GONE);
        pdialog.setVisibility(View.VISIBLE);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setDomStorageEnabled(true);
        // Each call installs a new client that captures this track, so the callbacks always judge
        // the most recently set track.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The outcome depends on whether the captured track had a link, not on which URL
                // actually finished.
                if(track.songLink != null && !track.songLink.isEmpty()) {
                    pdialog.setVisibility(View.GONE);
                    msg.setVisibility(View.GONE);
                }
                else
                {
                    pdialog.setVisibility(View.GONE);
                    msg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loads the first URL found in the request in its place. With no URL in it, the
                // WebView handles the original request.
                String[] links = extractLinks(request.getUrl().toString());
                if (links.length == 0)
                    return false;
                view.loadUrl(links[0]);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pdialog.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delayed track restore must not run on the WebView released below.
        handler.removeCallbacksAndMessages(null);
        // Clears and pauses the WebView before destroy, then drops the reference so nothing else
        // in this fragment can reach it.
        wv.clearCache(true);
        wv.clearHistory();
        wv.onPause();
        wv.removeAllViews();
        wv.destroyDrawingCache();

        // NOTE: This pauses JavaScript execution for ALL WebViews,
        // do not use if you have other WebViews still alive.
        // If you create another WebView after calling this,
        // make sure to call resumeTimers() on it.
        wv.pauseTimers();

        wv.destroy();
        wv = null;
    }
}
