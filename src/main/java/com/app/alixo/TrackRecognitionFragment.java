/*
 * Records a short microphone clip and sends it for recognition in one of two modes, song audio or
 * humming, then spreads a result across the other screens. A tap on either mode button selects the
 * mode and starts recording, and a delayed task calls StopRecording after 4.5 s, or 9 s for
 * humming. StopRecording hands the file to AudDApi with a callback that, on success, fills the
 * title views, pushes the track to the data screen, stores it, adds it to history and switches the
 * pager; on failure or error it shows the no-result text. The static flags isRecording and
 * isRecognizing, together with isBtnClicked, block new taps and mode changes until disableBtns
 * resets the buttons. The views passed to setTrackSuccessViews are handed to the success animation
 * in onCreateView and written by the success callback, so they have to be set before then.
 */
package com.app.alixo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.alixo.data.DatabaseTrack;
import com.app.alixo.data.ResultTrack;
import com.app.alixo.utility.FlashDatabase;

import java.io.File;

public class TrackRecognitionFragment extends Fragment {

    /**
     * The latest recognition result, shared statically; fail and error set it to null, and
     * disableBtns reads it to decide what the status text shows.
     */
    public static ResultTrack track;
    /**
     * isRecording gates start, stop and cancel. isRecognizing is set at start and cleared only
     * after a result, so together they keep the mode locked from start until the result arrives.
     */
    private static boolean isRecording = false;
    private static boolean isRecognizing = false;
    private Context context;
    private TextView textStatus;
    private MediaRecorder mRecorder = null;
    /**
     * Static path written by StartRecording and read later by the recognition call in
     * StopRecording; the name is fixed, so each recording overwrites the previous file.
     */
    private static String mFileName = null;
    private MediaPlayer mPlayer = null;
    private ImageView buttonRecord;
    private GestureDetector gestureDetector;
    private ImageView navLeft;
    private ImageView navRight;
    private ImageView recRipple;
    private FrameLayout layoutRecord;
    private ImageButton left;
    private ImageButton right;
    private ImageButton leftActive;
    private ImageButton rightActive;
    private TextView textModeAudio;
    private TextView textModeHumming;
    /**
     * Set by the first tap on either mode button and cleared only in disableBtns, so every tap in
     * between is ignored.
     */
    private boolean isBtnClicked = false;

    /**
     * Auto-stop delays in milliseconds: 4500 for audio mode and 9000 (RECORDING_TIME_HUMMING) for
     * humming.
     */
    public static final int RECORDING_TIME = 4500;
    public static final int RECORDING_TIME_HUMMING = 9000;
    /**
     * Duration in milliseconds handed to the failure animation in onCreateView.
     */
    static final int FailedTimeMs = 1000;

    public static boolean IsRecording() {
        return isRecording;
    }

    /**
     * Receives the title, artist and background views owned by another screen; this fragment
     * writes to them on success and animates them.
     */
    public void setTrackSuccessViews(TextView trackTitle, TextView trackArtist, RelativeLayout successBackground) {
        this.trackArtist = trackArtist;
        this.trackTitle = trackTitle;
        this.successBackground = successBackground;
    }

    private TextView trackTitle;
    private TextView trackArtist;
    private RelativeLayout successBackground;

    public TrackRecognitionFragment() {
    }

    /**
     * The recorder is configured in the order MediaRecorder requires (source, output format,
     * output file, encoder), then prepared and started; a call while isRecording is already set
     * returns immediately.
     */
    void StartRecording() {

        if(isRecording)
            return;

        try {
            // Writes into the first external media directory of the application.
            mFileName = getActivity().getApplicationContext().getExternalMediaDirs()[0].getAbsolutePath();
            mFileName += "/audiorecordtest.ogg";
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mRecorder.prepare();
            mRecorder.start();
            // Set as soon as start succeeds, which freezes the mode through changeRecognitionMode
            // until the result arrives.
            isRecognizing = true;

            textStatus.setText("Rec.");
            if(stopRecordingHandler == null)
                stopRecordingHandler = new Handler();
            // The handler is created on the first successful start and then reused, so cancel can
            // remove this same runnable; in humming mode StopRecording is posted for 9000 ms.
            stopRecordingHandler.postDelayed(runnableStopRecording, isHumming ? RECORDING_TIME_HUMMING : RECORDING_TIME);
            // Set only after every step succeeded; if anything throws, control goes to the catch
            // and the flag stays false.
            isRecording = true;
            Animations.recordingStarted();
            Log.i("MediaPlayer", "START");
        } catch (Exception e) {
            // reset returns the recorder to its initial state so a later start can configure it
            // again; clearing isRecognizing and calling disableBtns lets the user tap again.
            Log.e("MediaRecorder", "prepare() failed: " + e.getMessage());
            mRecorder.reset();
            isRecognizing = false;
            textStatus.setText("There is no result...");
            disableBtns();
            Toast.makeText(this.context, "Impossible to record", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stays null until the first StartRecording reaches the auto-stop step.
     */
    Handler stopRecordingHandler = null;
    private Runnable runnableStopRecording = new Runnable() {
        @Override
        public void run() {
            StopRecording();
        }
    };

    /**
     * Chosen by changeRecognitionMode and read both for the recording length and for the
     * recognition request.
     */
    boolean isHumming = false;

    /**
     * True from the moment cancelRecording runs until its posted reset, so a second cancel in that
     * window does nothing.
     */
    private boolean isCanceled = false;

    /**
     * Stops the recorder and submits the clip; it returns at once unless isRecording is set. If
     * stop throws, the recorder is still reset and the buttons are released, but the recognition
     * request is posted all the same.
     */
    void StopRecording() {

        if(!isRecording)
            return;

        try {
            mRecorder.stop();
            mRecorder.reset();
            textStatus.setText("Search");
        } catch(Exception ex) {
            mRecorder.reset();
            disableBtns();
            Log.e("MediaPlayer", "Can't stop: " + ex.getMessage());
        }
        // Created on the calling thread; the recognition call and every callback result are posted
        // through this one handler, so they run one after another on that thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {

                // Used for audio mode; hummingCallback below has the same handlers, and isHumming
                // picks between them at the call.
                final AudDApi.RecognizeCallback callback = new AudDApi.RecognizeCallback() {
                    @Override
                    public void success(final ResultTrack resultTrack) {
                        handler.post(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                // On success the steps run in this order: keep the result, fill
                                // the labels, animate, update the data screen, store the JSON, add
                                // to history and switch to the data page. The flags are cleared
                                // 300 ms later, so the buttons stay locked during the page change.
                                TrackRecognitionFragment.track = resultTrack;
                                trackTitle.setText(track.title);
                                trackArtist.setText(track.artist);
                                Animations.recognitionSucceed();
                                TrackDataFragment.SetSongData(track);
                                FlashDatabase.addTrack(new DatabaseTrack(track.fullJson));
                                HistoryFragment.getInstance().addNewTrack(resultTrack);
                                FragmentPagerSupport.mPager.setCurrentItem(FragmentPagerSupport.Pages.Data.getValue());
                                handler.postDelayed(new Runnable() { // This thread runs in the UI
                                    @Override
                                    public void run() {
                                        isRecording = false;
                                        isRecognizing = false;
                                        disableBtns();
                                    }
                                }, 300);
                            }
                        });
                    }

                    @Override
                    public void fail() {

                        // isRecording is cleared at once, while isRecognizing, the status text and
                        // the failure animation wait 300 ms, so the mode stays locked until then.
                        TrackRecognitionFragment.track = null;
                        isRecording = false;
                        handler.postDelayed(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                isRecognizing = false;
                                textStatus.setText("There is no result...");
                                Animations.recognitionFailed();
                                disableBtns();
                            }
                        }, 300);
                    }

                    @Override
                    public void error() {
                        // An error is handled exactly like a failed match.
                        TrackRecognitionFragment.track = null;
                        isRecording = false;
                        handler.postDelayed(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                isRecognizing = false;
                                textStatus.setText("There is no result...");
                                Animations.recognitionFailed();
                                disableBtns();
                            }
                        }, 300);
                    }
                };
                final AudDApi.RecognizeCallback hummingCallback = new AudDApi.RecognizeCallback() {
                    @Override
                    public void success(final ResultTrack resultTrack) {
                        handler.post(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                // Same success sequence as in audio mode, including the 300 ms
                                // delay before the buttons are released.
                                TrackRecognitionFragment.track = resultTrack;
                                trackTitle.setText(track.title);
                                trackArtist.setText(track.artist);
                                Animations.recognitionSucceed();
                                TrackDataFragment.SetSongData(track);
                                FlashDatabase.addTrack(new DatabaseTrack(track.fullJson));
                                HistoryFragment.getInstance().addNewTrack(resultTrack);
                                FragmentPagerSupport.mPager.setCurrentItem(FragmentPagerSupport.Pages.Data.getValue());
                                handler.postDelayed(new Runnable() { // This thread runs in the UI
                                    @Override
                                    public void run() {
                                        isRecording = false;
                                        isRecognizing = false;
                                        disableBtns();
                                    }
                                }, 300);
                            }
                        });
                    }

                    @Override
                    public void fail() {

                        // Same failure handling as in audio mode.
                        TrackRecognitionFragment.track = null;
                        isRecording = false;
                        handler.postDelayed(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                isRecognizing = false;
                                textStatus.setText("There is no result...");
                                Animations.recognitionFailed();
                                disableBtns();
                            }
                        }, 300);
                    }

                    @Override
                    public void error() {
                        TrackRecognitionFragment.track = null;
                        isRecording = false;
                        handler.postDelayed(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                isRecognizing = false;
                                textStatus.setText("There is no result...");
                                Animations.recognitionFailed();
                                disableBtns();
                            }
                        }, 300);
                    }
                };

                // isHumming is read at this moment to choose both the request mode and the
                // callback.
                AudDApi.getInstance().recognizeVoice(new File(mFileName), isHumming, isHumming ? hummingCallback : callback);

            }
        });
        Log.i("MediaPlayer", "STOP");
    }

    /**
     * Puts the buttons back to their idle look and unlocks taps. With no track, the status is
     * cleared only after 3000 ms, so the no-result text set just before stays visible; with a
     * track, its title is shown at once.
     */
    private void disableBtns() {
        leftActive.setVisibility(View.GONE);
        rightActive.setVisibility(View.GONE);
        textModeAudio.setTextColor(ContextCompat.getColor(this.context, R.color.textModeGray));
        textModeHumming.setTextColor(ContextCompat.getColor(this.context, R.color.textModeGray));
        isBtnClicked = false;
        if (track == null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen in the meantime.
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The track is checked again because it may have changed during the 3
                            // s wait.
                            textStatus.setText(track == null ? "" : track.title);
                        }
                    });
                }
            }, 3000);

        else
            textStatus.setText(track == null ? "" : track.title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_track_recognition, container, false);
        navLeft = view.findViewById(R.id.nav_left);
        navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.History);
            }
        });
        navRight = view.findViewById(R.id.nav_right);
        navRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Data);
            }
        });

        // The application context is kept for colors and toasts instead of the activity.
        this.context = getActivity().getApplicationContext();
        // One recorder per created view, reused for every recording through reset.
        mRecorder = new MediaRecorder();
        textStatus = view.findViewById(R.id.text_status);

        left = view.findViewById(R.id.rec_button_audio);
        right = view.findViewById(R.id.rec_button_sing);
        leftActive = view.findViewById(R.id.rec_button_audio_active);
        rightActive = view.findViewById(R.id.rec_button_sing_active);
        textModeAudio = view.findViewById(R.id.textModeAudio);
        textModeHumming = view.findViewById(R.id.textModeHumming);

        // Sizes are given in dp and converted to pixels for this device; the bare numbers are
        // durations in milliseconds.
        Animations.setRecordButtonAnimations(view.findViewById(R.id.slider),
                view.findViewById(R.id.slider_back), 300, FragmentPagerSupport.dpToPx(8, context),
                FragmentPagerSupport.dpToPx(60, context), FragmentPagerSupport.dpToPx(8, context));
        Animations.setStartAnimations(view.findViewById(R.id.background),
                view.findViewById(R.id.flash), 600, 200);
        Animations.setRecordingAnimations(view.findViewById(R.id.cube),
                view.findViewById(R.id.cube_light), view.findViewById(R.id.cube_light_colors),
                view.findViewById(R.id.cube_shadow), textStatus, FragmentPagerSupport.dpToPx(200, context),
                FragmentPagerSupport.dpToPx(260, context), 800, RECORDING_TIME, 500, 500, 1000, 1f, 0.4f);
        Animations.setRecognitionFailed(view.findViewById(R.id.text_no_result), getResources(),
                FailedTimeMs, 2000);
        Animations.setRecognitionSuccess(trackTitle, trackArtist, successBackground, getResources(), 500, 400, 300,
                FragmentPagerSupport.dpToPx(16, context), 24, 18, FragmentPagerSupport.spToPx(40, context));

        // Audio mode: the mode is chosen before starting, and changeRecognitionMode leaves it
        // unchanged while a recording or recognition is in progress.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBtnClicked) {
                    isBtnClicked = true;
                    changeRecognitionMode(false);
                    leftActive.setVisibility(View.VISIBLE);
                    if (isRecording) {
                        cancelRecording();
                        StopRecording();
                    } else {

                        StartRecording();
                    }
                }
            }
        });
        // Humming mode, with the same flow as the audio button.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBtnClicked) {
                    isBtnClicked = true;
                    changeRecognitionMode(true);
                    rightActive.setVisibility(View.VISIBLE);
                    if (isRecording) {
                        cancelRecording();
                        StopRecording();
                    } else {

                        StartRecording();
                    }
                }
            }
        });
        gestureDetector = new GestureDetector(this.context, new SingleTapConfirm());

        return view;
    }

    /**
     * Changes the mode only when idle; the selected mode's label turns yellow and the other turns
     * gray.
     */
    private void changeRecognitionMode(boolean isHum) {
        if (!isRecording && !isRecognizing) {

            if (isHum) {
                textModeAudio.setTextColor(ContextCompat.getColor(this.context, R.color.textModeGray));
                textModeHumming.setTextColor(ContextCompat.getColor(this.context, R.color.textModeYellow));
            } else {
                textModeAudio.setTextColor(ContextCompat.getColor(this.context, R.color.textModeYellow));
                textModeHumming.setTextColor(ContextCompat.getColor(this.context, R.color.textModeGray));
            }
            isHumming = isHum;
        }
    }

    /**
     * Handle that lets code outside this fragment cancel a running recording.
     */
    public interface ICancelRecording {
        void cancel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The returned object acts on this fragment; it removes the pending auto-stop before
     * cancelling, so StopRecording does not run for a cancelled clip, and it does nothing while a
     * cancel is still in progress.
     */
    public ICancelRecording getCancelRecordingMethod() {
        return new ICancelRecording() {

            @Override
            public void cancel() {
                if(!isCanceled) {
                    stopRecordingHandler.removeCallbacks(runnableStopRecording);
                    cancelRecording();
                }
            }
        };
    }

    /**
     * Stops and resets the recorder without sending anything for recognition; the flags are reset
     * in a posted task, after the current event has finished.
     */
    private void cancelRecording() {

        if(!isRecording)
            return;

        isCanceled = true;

        try {
            mRecorder.stop();
            mRecorder.reset();
        } catch(Exception ex) {
            mRecorder.reset();
            Log.e("MediaPlayer", "Can't stop: " + ex.getMessage());
        }

        Handler handler = new Handler();
        handler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {
                isRecording = false;
                isRecognizing = false;
                isCanceled = false;
                disableBtns();
            }
        });
        Log.i("MediaPlayer", "CANCELED");
    }

    /**
     * onDown returns true so the detector keeps receiving the rest of the gesture.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("FlashRecording", "onFling has been called!");
            try {
                // A vertical distance above 250 px is rejected. For example, going from y=500 to
                // y=350 (an upward move of 150 px) with a horizontal speed above 200 returns
                // false, while the same move downward returns true; anything else takes the
                // superclass result.
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                    return false;
                if (e1.getY() - e2.getY() > 120 && Math.abs(velocityX) > 200) {
                    Log.i("FlashRecording", "Right to Left");
                    return false;

                } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityX) > 200) {
                    return true;
                }
            } catch (Exception e) {
                // nothing
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
