/*
 * Starts one endless alpha animation per dot, fading from full to 0.2 and back, each started later
 * by an equal share of the duration so the dots pulse in turn; an empty list starts nothing.
 */
package com.brisatra.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Fades the typing dots in and out one after another, over and over.
 */
public class TypingIndicator {
    private final List<ImageView> dots;
    private final int duration;

    public TypingIndicator(List<ImageView> dots, int duration) {
        this.dots = dots;
        this.duration = duration;
    }

    public void animate() {
        for (int i = 0; i < dots.size(); i++) {
            ObjectAnimator fade = ObjectAnimator.ofFloat(dots.get(i), View.ALPHA, 1f, 0.2f);
            fade.setDuration(duration);
            // The index is cast to long before multiplying; with three dots and 600 ms the delays
            // are 0, 200 and 400 ms.
            fade.setStartDelay((long) i * duration / dots.size());
            fade.setRepeatCount(ValueAnimator.INFINITE);
            fade.setRepeatMode(ValueAnimator.REVERSE);
            fade.start();
        }
    }
}
