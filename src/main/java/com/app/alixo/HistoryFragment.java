/*
 * Lists recognised tracks from FlashDatabase, newest first, as rows in a scrolling layout, and
 * opens the data page for a tapped row. Rows are added in batches: maxTracks is how many of the
 * newest tracks should be shown and tracksLoaded how many already are, and each refreshTracks call
 * appends only the rows between the two. Scrolling raises maxTracks by tracksStep, addNewTrack
 * puts a new row on top and advances both counters, and clearHistory resets them and empties the
 * list. All view changes are posted to a main-thread handler.
 */
package com.app.alixo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.alixo.data.DatabaseTrack;
import com.app.alixo.data.ResultTrack;
import com.app.alixo.utility.FlashDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * Set in onCreateView, so getInstance returns null until the view is first created and then
     * the latest fragment built.
     */
    private static HistoryFragment instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout layoutItems;
    private Context context;
    private TextView textNoEntries;
    private ImageView arrowNoEntries;
    private ScrollView scrollView;

    private ImageView navMid, navRight;

    public List<ImageView> itemImages;

    /**
     * tracksLoaded counts rows already in the list, maxTracks the target count of newest tracks to
     * show, and tracksStep how many more each scroll event asks for.
     */
    public int tracksLoaded = 0, maxTracks = 0, tracksStep = 2;

    public static HistoryFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_history, container, false);
        instance = this;

        navRight = view.findViewById(R.id.nav_right);
        navRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Data);
            }
        });
        navMid = view.findViewById(R.id.nav_mid);
        navMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Recognize);
            }
        });

        context = this.getContext();
        final ImageButton buttonSettings = view.findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentPagerSupport.openSettings();
            }
        });

        textNoEntries = view.findViewById(R.id.text_no_entries);

        scrollView = view.findViewById(R.id.history_scrollview);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        int scrollY = scrollView.getScrollY();
                        // Scroll position divided by the ScrollView's max scroll amount; the
                        // result only gates the paging step below.
                        float scrolledPercentage = scrollY / (float)scrollView.getMaxScrollAmount();

                        if(scrolledPercentage >= 0) {
                            // Each scroll event asks for tracksStep more rows, capped at the
                            // stored track count so the loop in refreshTracks never starts below
                            // index 0.
                            maxTracks += tracksStep;
                            if(maxTracks >= FlashDatabase.getTracks().size())
                                maxTracks = FlashDatabase.getTracks().size();
                            refreshTracks();
                        }
                    }
                });

        // First batch is the six newest tracks; the scroll listener extends it later.
        tracksLoaded = 0;
        maxTracks = 6;
        itemImages = new ArrayList<>();

        LinearLayout buttonSwipeRight = view.findViewById(R.id.button_swipe_right);
        buttonSwipeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Recognize);
            }
        });

        layoutItems = view.findViewById(R.id.layout_items);
        refreshTracks();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        return view;
    }

    private void refreshTracks() {
        List<DatabaseTrack> tracks = FlashDatabase.getTracks();

        // Database not ready yet; try again shortly
        if(tracks == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTracks();
                }
            }, 100);
            return;
        }

        if(tracks.size() == 0) {
            textNoEntries.setVisibility(View.VISIBLE);
            return;
        }
        // Hidden here, but refreshTracks never shows it again once tracks exist; addNewTrack and
        // clearHistory manage it from then on.
        textNoEntries.setVisibility(View.INVISIBLE);

        // Lowest index to show. With 10 tracks, maxTracks 6 and tracksLoaded 0, rows for indexes 9
        // down to 4 are added; after a scroll, maxTracks 8 and tracksLoaded 6 add only indexes 3
        // and 2.
        int minLimit = tracks.size() - maxTracks;
        minLimit = minLimit >= 0 ? minLimit : 0;

        // Newest first; each stored entry is tried both as a JSON array and as a JSON object
        for(int i = tracks.size() - 1 - tracksLoaded, a = 0; i >= minLimit; i--) {
            try {
                ResultTrack track = new ResultTrack(new JSONArray(tracks.get(i).getJson()));
                // Whichever parse succeeds adds a row and advances a; an entry that fails both is
                // skipped with only a stack trace.
                createHistoryItem(layoutItems, a++, track);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ResultTrack track = new ResultTrack(new JSONObject(tracks.get(i).getJson()));
                createHistoryItem(layoutItems, a++, track);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Records the batch as shown, so the next call starts just below it instead of adding
        // duplicates.
        tracksLoaded = maxTracks;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);
    }

    /**
     * Adds a row for a freshly recognised track at the top of the list, without reading the
     * database.
     */
    public void addNewTrack(final ResultTrack track) {
        if(tracksLoaded == 0)
            textNoEntries.setVisibility(View.INVISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_history, layoutItems, false);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackDataFragment.SetSongData(track);
                        FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Data);
                    }
                });

                TextView titleTextView = view.findViewById(R.id.text_song_name);
                TextView albumTextView = view.findViewById(R.id.text_album_name);
                TextView artistTextView = view.findViewById(R.id.text_artist_name);
                titleTextView.setText(track.title);
                albumTextView.setText(track.album);
                artistTextView.setText(track.artist);

                // Both counters move by one, keeping the paging window's offset in step with the
                // extra row, so the next scroll batch starts at the right track.
                tracksLoaded++;
                maxTracks++;
                layoutItems.addView(view, 0);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        });
    }

    /**
     * Builds one history row and appends it at the bottom; the number argument is not read.
     */
    private void createHistoryItem(LinearLayout layoutItems, int number, final ResultTrack track) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_history, layoutItems, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the track to the data page before switching to it, so the page has data
                // when shown.
                TrackDataFragment.SetSongData(track);
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Data);
            }
        });

        TextView titleTextView = view.findViewById(R.id.text_song_name);
        TextView albumTextView = view.findViewById(R.id.text_album_name);
        TextView artistTextView = view.findViewById(R.id.text_artist_name);
        titleTextView.setText(track.title);
        albumTextView.setText(track.album);
        artistTextView.setText(track.artist);

        layoutItems.addView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Posted so it runs on the main thread after any row additions already queued; resets the
     * counters to their empty state and removes every row.
     */
    public void clearHistory() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                tracksLoaded = 0;
                maxTracks = 0;
                tracksStep = 2;
                layoutItems.removeAllViews();
            }
        });
    }
}
