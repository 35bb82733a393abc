/*
 * Stand-in for the view-transform helper of an animation library (com.animation.view, not served by
 * any registry): the static setters SlidingMenu calls, applied with the platform View setters.
 */
package com.animation.view;

import android.view.View;

public class ViewTransformer {

    public static void scaleX(View view, float scale) {
        view.setScaleX(scale);
    }

    public static void scaleY(View view, float scale) {
        view.setScaleY(scale);
    }

    public static void alpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void pivotX(View view, float pivot) {
        view.setPivotX(pivot);
    }

    public static void pivotY(View view, float pivot) {
        view.setPivotY(pivot);
    }
}
