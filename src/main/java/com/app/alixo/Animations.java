/*
 * Builds and sequences the record-screen animations as ValueAnimators kept in static fields, each
 * setter wiring one group of views and timings into listeners that change layout margins, alpha,
 * images and text size frame by frame. recordingStarted runs four of them together: the slider
 * travel, the delayed start flash, the cube light-up (whose end starts an endlessly reversing
 * flicker) and the cube's descent. The shared int startAnimationFlagState first tracks the flash
 * stages and is then overwritten by recognitionFailed or recognitionSucceed. The flicker's repeat
 * listener reads that flag and starts the failure chain at a dark end or the success chain at a
 * lit end, and each chain advances through end listeners. Setters must run before
 * recordingStarted, and setRecordButtonAnimations before setStartAnimations, because later groups
 * read fields that earlier ones set.
 */
package com.app.alixo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * All state is static, so one set of views is animated at a time; calling a setter again replaces
 * the animators and views stored in its fields.
 */
public class Animations {
    // Animation for the slider of the record button
    private static ValueAnimator recordButtonStart;
    /**
     * Kept statically so the success setter can reach it; sliderFadeIn and sliderFadeOut animate
     * its alpha.
     */
    private static ImageView Slider;
    /**
     * Switched to the halo image when the slider travel ends and back to the no-halo image with
     * padding when the success chain starts.
     */
    private static ImageView SliderBack;
    /**
     * Read by setStartAnimations as the flash's start delay, so the flash begins when the slider
     * stops; it is still 0 if that setter runs first.
     */
    private static int RecordSliderDurationMs;
    private static int InactiveSliderTopMarginPx;
    private static int SliderBackPaddingNoHaloPx;
    /**
     * Builds but does not start the slider animator; recordingStarted starts it. The update
     * listener captures the given slider and both margins, so they are fixed once this runs.
     */
    public static void setRecordButtonAnimations(ImageView slider, ImageView sliderBack, int durationMs, final int activeTopMarginPx, final int inactiveTopMarginPx,
                                                 int sliderBackPaddingNoHaloPx){
        // Slider  - the moving part of the record button.
        // SliderBack - the part of the record button whose image changes
        //              when the button state changes
        Slider = slider;
        SliderBack = sliderBack;
        SliderBackPaddingNoHaloPx = sliderBackPaddingNoHaloPx;
        RecordSliderDurationMs = durationMs;
        InactiveSliderTopMarginPx = inactiveTopMarginPx;
        // The duration of the animations is the time it takes the sliders to travel
        recordButtonStart = ValueAnimator.ofFloat(0, 1);
        recordButtonStart.setDuration(durationMs);
        recordButtonStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // the animation is relative
                float animationPercent = (float)animation.getAnimatedValue();
                // the distance the slider has to travel
                int distance = inactiveTopMarginPx - activeTopMarginPx;
                // this is the current distance for the current animation step
                // the percent is subtracted from 1 because the end point is
                // actually the starting point (active margin).
                float currentDistance = distance * (1 - animationPercent);
                // applying the new margin
                ViewGroup.MarginLayoutParams sliderParams = (ViewGroup.MarginLayoutParams)slider.getLayoutParams();
                // The cast truncates, so intermediate margins can be off by under a pixel, which
                // is why the end listener sets the exact value.
                sliderParams.topMargin = (int)(activeTopMarginPx + currentDistance);
                slider.setLayoutParams(sliderParams);
            }
        });
        recordButtonStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // returning the margin to the active margin (more exact)
                ViewGroup.MarginLayoutParams sliderParams = (ViewGroup.MarginLayoutParams)slider.getLayoutParams();
                sliderParams.topMargin = activeTopMarginPx;
                slider.setLayoutParams(sliderParams);
                // Changing the image of the record button after animating the slider
                SliderBack.setImageResource(R.mipmap.slider_back_halo);
                // no padding for SliderBack with the halo image
                SliderBack.setPadding(0,0,0,0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
    }

    // Animation for start listening button
    private static ValueAnimator recognitionStart;
    private static ImageView Background;
    private static ImageView Flash;
    /**
     * Shared state with three ranges: -1 is the initial value, 0 to 3 are the start flash stages,
     * and 10, 20 and 30 are the pending failure, pending success and finished flags.
     */
    private static int startAnimationFlagState = -1;
    /**
     * Lets callers see the current flash stage or pending result.
     */
    public static int getStartAnimationFlagState(){
        return startAnimationFlagState;
    }
    /**
     * Must run after setRecordButtonAnimations because the start delay copies
     * RecordSliderDurationMs at this point. The total duration is the start part plus the flash
     * part, e.g. 600 + 200 = 800 ms.
     */
    public static void setStartAnimations(ImageView background, ImageView flash, final int startDurationMs, final int flashDurationMs){
        // backgrounds change when the record button is pressed
        Background = background;
        // a flash view is shown for a flash effect when recording starts
        Flash = flash;
        // the animation starts after the slider has finished its animation
        recognitionStart = ValueAnimator.ofFloat(0, 1);
        final int totalMs = startDurationMs + flashDurationMs;
        recognitionStart.setDuration(totalMs);
        recognitionStart.setStartDelay(RecordSliderDurationMs);
        recognitionStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                // Turns progress back into elapsed milliseconds: progress 0.6 of 800 ms gives 480.
                int currentTimePoint = (int)(animationPercent * totalMs);

                // Each branch requires the previous state, so stages only advance 0 → 1 → 2 → 3,
                // at most one per frame. With 600 ms start and 200 ms flash, stage 2 needs more
                // than 400 ms (600 / 3 * 2 in integer arithmetic) and stage 3 more than 700 ms.
                // Any other state, such as a result flag, matches no branch.
                if (currentTimePoint > startDurationMs + flashDurationMs / 2 && startAnimationFlagState == 2){
                    startAnimationFlagState = 3;
                    background.setImageResource(R.color.backgroundLight);
                }
                else if (currentTimePoint > startDurationMs / 3 * 2 && startAnimationFlagState == 1){
                    startAnimationFlagState = 2;
                    background.setImageResource(R.drawable.background_flash_2);
                }
                else if (startAnimationFlagState == 0){
                    startAnimationFlagState = 1;
                    background.setImageResource(R.drawable.backgrund_flash);
                    flash.setVisibility(View.VISIBLE);
                }
            }
        });
        recognitionStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets the stage counter each time the flash starts, which also overwrites any
                // result flag still held from before.
                startAnimationFlagState = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // restoring the start delay for the next start
                recognitionStart.setStartDelay(RecordSliderDurationMs);
                // Hides the flash view that stage 1 made visible.
                flash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    // Animation for awaiting the listening results and in processing.
    private static ValueAnimator cubeFlickering;
    private static ImageView Cube;      // The picture of the cube.
    private static ImageView CubeLight; // The light inside the cube
    private static ImageView CubeLightColors;
    private static ImageView CubeShadow; // Picture on top of the cube
    private static TextView TextStatus; // Text for the status
    private static ValueAnimator cubeLightUp;
    private static ValueAnimator cubeMovementDown;
    /**
     * These values stay apart from the flash stages 0 to 3 because both share
     * startAnimationFlagState.
     */
    private static final int STATE_RECOGNITION_FAILED = 10;
    private static final int STATE_RECOGNITION_SUCCEED = 20;
    private static final int STATE_RECOGNITION_FINISHED = 30;
    /**
     * Set false when the light-up ends and flipped by the flicker's onAnimationStart, which runs
     * once per start and not per repeat, so it holds one value through all repeats of a flicker
     * run.
     */
    private static boolean lightUp = true; // Whether the flickering is currently lighting up
    public static void setRippleWaitingAnimation(ImageView rippleView, int durationMs, float maxScale,
                                                 int startDelayMs){
    }
    // A two step animation, first step light up the cube, second makes it flicker indefinitely
    // Also moves the cube down to the pre-determined location
    public static void setRecordingAnimations(ImageView cube, ImageView cubeLight,
                                              ImageView cubeLightColors,
                                              ImageView cubeShadow, TextView textStatus, final int botMarginMinPx,
                                              final int botMarginMaxPx, int cubeFlickeringMs,
                                              int totalRecordingTimeMs, int cubeMovementUpMs,
                                              int cubeMovementDownMs, int lightUpDurationMs,
                                              final float maxLightAlpha, final float minShadowAlpha){
        float fullAlpha = 1;
        float fadeInStart = 0.1f;
        float fadeInEnd = 0.2f;
        float fadeOutStart = 0.8f;
        float fadeOutEnd = 0.9f;
        Cube = cube;
        CubeLight = cubeLight;
        CubeLightColors = cubeLightColors;
        CubeShadow = cubeShadow;
        cubeFlickering = ValueAnimator.ofFloat(0, 1);
        TextStatus = textStatus;
        cubeLightUp = ValueAnimator.ofFloat(0, 1);
        cubeLightUp.setDuration(lightUpDurationMs);
        cubeLightUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                // The inner light goes from opaque to transparent over the light-up, e.g. alpha
                // 0.7 at progress 0.3.
                cubeLight.setAlpha(fullAlpha - animationPercent);
                float textPercent = 1;
                // text is hidden in the first and last 10%, fades in until 20%, fades out from 80%
                if (animationPercent <= fadeInStart || animationPercent >= fadeOutEnd){
                    textPercent = 0;
                }
                else if (animationPercent <= fadeInEnd){
                    // Rises from 0 at 0.1 to 1 at 0.2; at 0.15 the alpha is 10 × 0.05 = 0.5.
                    textPercent = 10*(animationPercent - fadeInStart);
                }
                else if (animationPercent >= fadeOutStart){
                    // Falls from 1 at 0.8 to 0 at 0.9; at 0.85 the alpha is 0.5.
                    textPercent = 1-(10*(animationPercent - fadeOutStart));
                }
                TextStatus.setAlpha(textPercent);
            }
        });
        cubeLightUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the flicker starts because the flicker's onAnimationStart flips
                // it, so that run sees true.
                lightUp = false;
                cubeFlickering.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Leaves the cube dark, its shadow fully opaque and no status text.
                CubeLight.setAlpha(0);
                CubeShadow.setAlpha(fullAlpha);
                TextStatus.setAlpha(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        cubeFlickering.setDuration(cubeFlickeringMs);
        // With REVERSE, odd passes run from 0 to 1 and even passes back from 1 to 0, so each
        // repeat boundary lands on either the lit or the dark end.
        cubeFlickering.setRepeatMode(ValueAnimator.REVERSE);
        // Need to take external control ov the repetition count using the end method.
        cubeFlickering.setRepeatCount(ValueAnimator.INFINITE);
        cubeFlickering.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                // Light and shadow move in opposite directions: with maxLightAlpha 0.8 and
                // minShadowAlpha 0.4, progress 0.5 gives light 0.4 and shadow 1 − 0.6 × 0.5 = 0.7.
                CubeLight.setAlpha(maxLightAlpha * animationPercent);
                CubeShadow.setAlpha(fullAlpha-(fullAlpha-minShadowAlpha)*animationPercent);
                float textPercent;
                // the text fades in or out during the first 20% of the animation
                if (lightUp) {
                    if (animationPercent <= fadeInEnd){
                        // Reaches full alpha at 0.2, e.g. 0.5 at progress 0.1; on reversed passes
                        // the same formula fades the text out as the value falls below 0.2.
                        textPercent = 5*(animationPercent);
                    }
                    else {
                        textPercent = 1;
                    }
                }
                else {
                    if (animationPercent <= fadeInEnd){
                        // The mirror of the fade-in: 1 at progress 0 down to 0 at 0.2.
                        textPercent = 1-(5*(animationPercent));
                    }
                    else {
                        textPercent = 0;
                    }
                }
                TextStatus.setAlpha(textPercent);
            }
        });
        cubeFlickering.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Called once per start of the flicker; repeats do not call it.
                lightUp = !lightUp;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                CubeLight.setAlpha(0);
                CubeShadow.setAlpha(fullAlpha);
                TextStatus.setAlpha(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // checking at which end of the flicker the light currently is
                if (CubeLight.getAlpha() < maxLightAlpha-0.1f) {
                    // Failure acts only at the dark end and success only at the lit end, so each
                    // result starts from the matching light level; a flag set mid-pass waits for
                    // the next matching end, up to two passes.
                    if (startAnimationFlagState == STATE_RECOGNITION_FAILED){
                        // Hiding the status message before the recognition failed
                        TextStatus.setAlpha(0);
                        // The follow-up starts before cancel() so that it continues straight from
                        // the flicker, which cancel() leaves dark instead of jumping to its lit end.
                        recognitionFailed.start();
                        cubeFlickering.cancel();
                        // Marking the state finished makes later callbacks match none of these
                        // branches until a new flag is set.
                        startAnimationFlagState = STATE_RECOGNITION_FINISHED;
                    }
                    // Protection against multiple flags and unintentional tirgging when flag is neutral
                    else if (startAnimationFlagState == -1) {
                        // -1 is the initial value, before the start flash's onAnimationStart first
                        // set the state to 0; nothing in this class assigns -1 again.
                        cubeFlickering.end();
                    }
                }
                else {
                    if (startAnimationFlagState == STATE_RECOGNITION_SUCCEED){
                        // Hiding the status message before the recognition succeeded
                        TextStatus.setAlpha(0);
                        recognitionSucceed.start();
                        // end() rather than cancel(), so the cancel listener's reset to a dark
                        // cube does not run while the success chain starts.
                        cubeFlickering.end();
                        startAnimationFlagState = STATE_RECOGNITION_FINISHED;
                    }
                }
            }
        });
        cubeMovementDown = ValueAnimator.ofFloat(0, 1);
        cubeMovementDown.setDuration(cubeMovementDownMs);
        cubeMovementDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                // Moves from botMarginMaxPx to botMarginMinPx: with 400 and 100, progress 0.5
                // gives 400 − 0.5 × 300 = 250.
                int currentPosition = (int)(botMarginMaxPx - animationPercent * (botMarginMaxPx - botMarginMinPx));
                // The same margin goes to the cube, its light and its coloured light so the three
                // stacked views stay aligned; the shadow is not moved here.
                ViewGroup.MarginLayoutParams cubeParams = (ViewGroup.MarginLayoutParams)Cube.getLayoutParams();
                cubeParams.bottomMargin = currentPosition;
                Cube.setLayoutParams(cubeParams);
                ViewGroup.MarginLayoutParams cubeLightParams = (ViewGroup.MarginLayoutParams)CubeLight.getLayoutParams();
                cubeLightParams.bottomMargin = currentPosition;
                CubeLight.setLayoutParams(cubeLightParams);
                ViewGroup.MarginLayoutParams cubeLightColorsParams = (ViewGroup.MarginLayoutParams)CubeLightColors.getLayoutParams();
                cubeLightColorsParams.bottomMargin = currentPosition;
                CubeLightColors.setLayoutParams(cubeLightColorsParams);
            }
        });
    }
    /**
     * Starts what the setters built for a recording: the slider, the start flash after it, the
     * cube light-up (which chains the flicker) and the cube's movement.
     */
    public static void recordingStarted(){
        // The flash's start delay equals the slider duration, so it begins when the slider stops,
        // while the light-up and descent begin at once. Each animator field is null until its
        // setter has run.
        recordButtonStart.start();
        recognitionStart.start();
        cubeLightUp.start();
        cubeMovementDown.start();
    }
    public static void recordingFinished(){
    }

    // Animations for ending the state of waiting for the response
    private static ValueAnimator recognitionFailed;
    private static TextView TextNoResult;
    private static ValueAnimator recognitionFailedHideText;
    private static int DelayBeforeHideTextMs;
    public static void setRecognitionFailed(final TextView textNoResult, final Resources res,
                                            int failedFadeTimeMs, int delayBeforeHideTextMs) {
        // When recognition failed, the light background fades out while the no result message
        // fades in, and after a delay the message fades out again.

        // Declaring global
        TextNoResult = textNoResult;
        DelayBeforeHideTextMs = delayBeforeHideTextMs;
        // Only one step with fading
        recognitionFailed = ValueAnimator.ofFloat(0, 1);
        recognitionFailed.setDuration(failedFadeTimeMs);
        // One drawable is reused for every frame and set again as the background image; its alpha
        // argument goes from 255 to 0, e.g. 127 at progress 0.5 after truncation.
        final ColorDrawable colorBackgroundLight = new ColorDrawable(res.getColor(R.color.backgroundLight));
        recognitionFailed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                textNoResult.setAlpha(changePercent);
                colorBackgroundLight.setAlpha((int)(255 - 255*changePercent));
                // Background is the view stored by setStartAnimations, which must have run first.
                Background.setImageDrawable(colorBackgroundLight);
            }
        });
        recognitionFailed.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Don't need status message anymore, the no result message will be displayed
                // in it's place.
                TextStatus.setAlpha(0);
                // Made visible here while its alpha still starts from 0 on the first frame.
                textNoResult.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // starting the hiding of the no result message after delay
                recognitionFailedHideText.setStartDelay(DelayBeforeHideTextMs);
                recognitionFailedHideText.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recognitionFailedHideText = ValueAnimator.ofFloat(0, 1);
        recognitionFailedHideText.setDuration(failedFadeTimeMs);
        recognitionFailedHideText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                // The inverse of the animationPercent which is multiplied for changing from
                // 1 to 0 and not the opposite. (1-animationPercent)
                textNoResult.setAlpha(1-animationPercent);
            }
        });
        recognitionFailedHideText.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removed from layout only after it has faded to transparent.
                textNoResult.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    private static ValueAnimator recognitionSucceed;
    private static ValueAnimator recognitionSucceedShowTextTitle;
    private static ValueAnimator recognitionSucceedShowTextArtist;
    private static ValueAnimator recognitionSucceedShowTextBackground;
    private static ValueAnimator recognitionSucceedHideTextBackground;
    private static TextView TrackTitle;
    private static TextView TrackArtist;
    private static RelativeLayout SuccessBackground;
    private static int TextTitleTopMargin;
    private static ValueAnimator sliderFadeIn;
    private static ValueAnimator sliderFadeOut;
    /**
     * Builds a success chain of five animators linked by end listeners: background lightening,
     * title, artist, text background, then hiding. The flicker's repeat listener starts the first.
     * It reads SliderBack, SliderBackPaddingNoHaloPx, Background and CubeShadow, so the record
     * button, start and recording setters must run before the chain starts.
     */
    public static void setRecognitionSuccess(final TextView trackTitle, TextView trackArtist,
                                             RelativeLayout successBackground,
                                             final Resources res, final int backgroundLightenTimeMs,
                                             final int textAppearTimeMs,
                                             final int textBackgroundAppearTimeMs,
                                             final int cubeShadowPaddingPx, final int textTitleSizeSp,
                                             final int textArtistSizeSp, final int textTitleTopMargin){
        // Step 1 - Changing the background from dimmer to lighter.
        // Step 2 - Title text appears, Artist appears, background of text (and it's parent) appear.
        // Step 3 - Opening the data page while the big text and its background fade out.
        TrackTitle = trackTitle;
        TrackArtist = trackArtist;
        SuccessBackground = successBackground;
        TextTitleTopMargin = textTitleTopMargin;
        // Only one step with fading
        recognitionSucceed = ValueAnimator.ofFloat(0, 1);
        recognitionSucceed.setDuration(backgroundLightenTimeMs);
        // lightening the drawable background from the dimmer background
        final ColorDrawable colorBackgroundLight = new ColorDrawable(res.getColor(R.color.backgroundLight));
        // Starts from the colour's own alpha so the lightening continues from it: with a starting
        // alpha of 128, progress 0.5 gives 128 + 127 × 0.5 = 191 after truncation.
        final int colorStartAlpha = colorBackgroundLight.getAlpha();
        recognitionSucceed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                colorBackgroundLight.setAlpha((int)(colorStartAlpha +
                        (255 - colorStartAlpha) * changePercent));
                Background.setImageDrawable(colorBackgroundLight);
                // The shadow gains a black tint that grows more opaque and horizontal padding from
                // 0 to cubeShadowPaddingPx, narrowing the area it draws in; top and bottom padding
                // are kept.
                CubeShadow.setColorFilter(Color.argb((int)(255*changePercent), 0, 0, 0));
                CubeShadow.setPadding((int)(cubeShadowPaddingPx * changePercent), CubeShadow.getPaddingTop(),
                        (int)(cubeShadowPaddingPx * changePercent),
                        CubeShadow.getPaddingBottom());
            }
        });
        recognitionSucceed.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // switching SliderBack to the image without the halo
                SliderBack.setImageResource(R.mipmap.slider_back_no_halo);
                // adding the padding since not using the halo
                SliderBack.setPadding(SliderBackPaddingNoHaloPx, SliderBackPaddingNoHaloPx,
                        SliderBackPaddingNoHaloPx, SliderBackPaddingNoHaloPx);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                TextStatus.setAlpha(0);
                recognitionSucceedShowTextTitle.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recognitionSucceedShowTextTitle = ValueAnimator.ofFloat(0, 1);
        recognitionSucceedShowTextTitle.setDuration(textAppearTimeMs);
        recognitionSucceedShowTextTitle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                trackTitle.setAlpha(changePercent);
                // the font grows to slightly above its size, then shrinks back in the last 20%
                if (changePercent < 0.8f){
                    // Size is (0.2 + p) × (size + 2): with 20 sp, progress 0 gives 4.4 sp, 0.6
                    // gives 17.6 sp and values just under 0.8 approach 22 sp.
                    trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            (0.2f + changePercent) * (2 + textTitleSizeSp));
                }
                else {
                    // From 0.8 the extra 2 sp shrinks linearly: 22 sp at 0.8, 21 sp at 0.9 and 20
                    // sp at 1, so the size is continuous at the switch.
                    trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            (1 - (changePercent - 0.8f) * 5)  * 2 + textTitleSizeSp);
                }
            }
        });
        recognitionSucceedShowTextTitle.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible and opaque while its colour stays transparent, so only the title
                // shows at first.
                successBackground.setVisibility(View.VISIBLE);
                successBackground.setAlpha(1);
                // The background of the text is transparent because later the background
                // of the parent fades in
                successBackground.setBackgroundColor(Color.argb(0, 255, 255, 255));
                trackTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recognitionSucceedShowTextArtist.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recognitionSucceedShowTextArtist = ValueAnimator.ofFloat(0, 1);
        recognitionSucceedShowTextArtist.setDuration(textAppearTimeMs);
        recognitionSucceedShowTextArtist.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                // Same grow-and-settle curve as the title, using the artist size.
                trackArtist.setAlpha(changePercent);
                // the font grows to slightly above its size, then shrinks back in the last 20%
                if (changePercent < 0.8f){
                    trackArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            (0.2f + changePercent) * (2 + textArtistSizeSp));
                }
                else {
                    trackArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            (1 - (changePercent - 0.8f) * 5) * 2 + textArtistSizeSp);
                }
            }
        });
        recognitionSucceedShowTextArtist.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                trackArtist.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recognitionSucceedShowTextBackground.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recognitionSucceedShowTextBackground = ValueAnimator.ofFloat(0, 1);
        recognitionSucceedShowTextBackground.setDuration(textBackgroundAppearTimeMs);
        recognitionSucceedShowTextBackground.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                // White behind the text goes from alpha 0 to 255 while the title's top margin
                // shrinks to 0: with 60 px, progress 0.5 gives 30 px.
                successBackground.setBackgroundColor(Color.argb((int)(255*changePercent), 255, 255, 255));
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) trackTitle.getLayoutParams();
                params.topMargin = (int)(textTitleTopMargin * (1 - changePercent));
                trackTitle.setLayoutParams(params);
            }
        });
        recognitionSucceedShowTextBackground.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FragmentPagerSupport.ChangePage(FragmentPagerSupport.Pages.Data);
                recognitionSucceedHideTextBackground.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recognitionSucceedHideTextBackground = ValueAnimator.ofFloat(0, 1);
        recognitionSucceedHideTextBackground.setDuration(textBackgroundAppearTimeMs);
        recognitionSucceedHideTextBackground.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                // Reverses the white backdrop and fades both texts to 0; the visibility of these
                // views is left as it is.
                successBackground.setBackgroundColor(Color.argb((int)(255*(1-changePercent)), 255, 255, 255));
                TrackArtist.setAlpha(1-changePercent);
                TrackTitle.setAlpha(1-changePercent);
            }
        });
        recognitionSucceedHideTextBackground.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Drives Slider's alpha from 1 down to 0; no duration is set, so the ValueAnimator default
        // applies.
        sliderFadeIn = ValueAnimator.ofFloat(0, 1);
        sliderFadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float changePercent = (float)animation.getAnimatedValue();
                Slider.setAlpha(1 - changePercent);
            }
        });
        // Drives Slider's alpha from 0 up to 1, also with the default duration.
        sliderFadeOut = ValueAnimator.ofFloat(0, 1);
        sliderFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationPercent = (float)animation.getAnimatedValue();
                Slider.setAlpha(animationPercent);
            }
        });
    }
    /**
     * Only sets the flag; the failure animation starts at the flicker's next dark end. Setting it
     * while the start flash still runs stops that flash's remaining background stages, since they
     * check for 0, 1 or 2.
     */
    public static void recognitionFailed(){
        startAnimationFlagState = STATE_RECOGNITION_FAILED;
    }
    /**
     * Likewise only flags success; the chain starts at the flicker's next lit end.
     */
    public static void recognitionSucceed(){
        startAnimationFlagState = STATE_RECOGNITION_SUCCEED;
    }
}
