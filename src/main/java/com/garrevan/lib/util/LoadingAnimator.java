/*
 * Runs a loading indicator on a view that holds a RoundProgressBar and an ImageView. An
 * ObjectAnimator scales the image over 1500 ms, and in one variant also rotates it, while a
 * background thread sweeps the progress bar. The static map from view to animator prevents a
 * second start and lets stopLoading cancel. The view's tag string is the signal the thread polls,
 * so stopLoading's change of the tag to "false" is what ends the sweep. startLoading begins the
 * sweep when the scale animation ends, and startLoadingWithImage begins it when the animation
 * starts.
 */
package com.garrevan.lib.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.lib.AppResource;
import com.garrevan.view.custom.RoundProgressBar;

import java.util.HashMap;

public class LoadingAnimator {
    /**
     * An entry is added on start and removed only by stopLoading, so a view can be started again
     * only after it has been stopped.
     */
    private static HashMap<View, ObjectAnimator> animators = new HashMap<>();

    public static void startLoading(final View view) {
        if (animators.containsKey(view)) {
            return;
        }

        // Overwrites any tag the view already had. The sweep thread runs only while this tag reads
        // "true".
        view.setTag("true");
        final RoundProgressBar progressBar = (RoundProgressBar) view
                .findViewById(AppResource.id.g_plus_roundProgressBar);
        ImageView img = (ImageView) view.findViewById(AppResource.id.g_plus_loading);
        // The image grows from nothing, overshoots to 1.8 times its size, then settles at full
        // size.
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",
                0f, 1.8f, 1f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",
                0f, 1.8f, 1f);
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(img,
                scaleXHolder, scaleYHolder).setDuration(1500);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        int progress = 0;
                        boolean backward = false;

                        // progress climbs by 5 from 0 to 100, which takes 20 steps of 50 ms, about
                        // one second. It then falls by 5 with startAngleReduce on each step. Below
                        // 0 it is clamped back to 0 and the climb restarts with start angle 90.
                        // progress never exceeds 100, so only the tag changing ends the loop.
                        while (progress <= 100
                                && ((String) view.getTag()).equals("true")) {
                            if (progress == 100 || backward) {
                                backward = true;
                                progress = progress - 5;
                                progressBar.startAngleReduce();
                            } else if (backward == false) {
                                if (progress == 0) {
                                    progress = progress + 5;
                                    progressBar.setStartAngle(90);
                                } else if (backward == false) {
                                    progress = progress + 5;
                                }
                            }
                            if (progress < 0) {
                                progress = 0;
                                backward = false;
                            }

                            progressBar.setProgress(progress);

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, "AnimationEnd");
                thread.start();
            }
        });
        oa.start();
        animators.put(view, oa);
    }

    public static void startLoadingWithImage(final View view, int id) {
        if (animators.containsKey(view)) {
            return;
        }

        view.setTag("true");
        final RoundProgressBar progressBar = (RoundProgressBar) view
                .findViewById(AppResource.id.g_plus_roundProgressBar);
        ImageView img = (ImageView) view.findViewById(AppResource.id.g_plus_loading);

        img.setImageResource(id);

        // Scale goes from 0 to full size within the first half, while rotation makes one full turn
        // over the 1500 ms.
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",
                0f, 1.0f, 1.0f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",
                0f, 1.0f, 1.0f);

        PropertyValuesHolder rotationHolder = PropertyValuesHolder
                .ofFloat("rotation", 0f, 180.0f, 360.0f);
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(img,
                scaleXHolder, scaleYHolder, rotationHolder).setDuration(1500);

        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int progress = 0;
                        boolean backward = false;

                        while (progress <= 100
                                && ((String) view.getTag()).equals("true")) {
                            if (progress == 100 || backward) {
                                backward = true;
                                progress = progress - 5;
                                progressBar.startAngleReduce();
                            } else if (backward == false) {
                                if (progress == 0) {
                                    progress = progress + 5;
                                    progressBar.setStartAngle(90);
                                } else if (backward == false) {
                                    progress = progress + 5;
                                }
                            }
                            if (progress < 0) {
                                progress = 0;
                                backward = false;
                            }

                            progressBar.setProgress(progress);

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, "onAnimationStart");
                thread.start();
            }
        });
        oa.start();
        animators.put(view, oa);
    }

    public static void stopLoading(View view) {
        // Views that were never started are ignored.
        if (animators.containsKey(view)) {
            // The tag is set to "false" before cancel. Cancelling also delivers onAnimationEnd, so
            // a sweep thread started from there stops at its first check.
            view.setTag("false");
            ObjectAnimator objectAnimator = animators.get(view);
            if (objectAnimator != null && objectAnimator.isRunning()) {
                objectAnimator.cancel();
            }
            animators.remove(view);
        }
    }
}
