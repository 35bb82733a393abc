/*
 * Hosts child widgets in a RelativeLayout. show() maps keywords in the gravity string to Gravity
 * flags, then adds each child's view and shows that child. close() closes every child first, then
 * the base, and only then detaches the child views.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;

public class RelativeView extends BaseView {

    public RelativeView(Context context) {
        super(context);
        view = new RelativeLayout(context);
        view.setId(id);
    }

    @Override
    public void close() {
        RelativeLayout pane = (RelativeLayout) view;
        if (children != null) {
            for (BaseView child : children) {
                child.close();
            }
        }
        super.close();
        pane.removeAllViews();
    }

    @Override
    public void show() {
        super.show();
        RelativeLayout layout = (RelativeLayout) view;
        if (gravity != null) {
            // Stripping "hcenter" and "vcenter" first keeps them from matching plain "center":
            // "hcenter|top" adds only CENTER_HORIZONTAL and TOP, while "center" adds CENTER.
            if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                // Each flag is ORed onto the current gravity, so several keywords combine rather
                // than replace each other.
                layout.setGravity(layout.getGravity() | Gravity.CENTER);
            }
            if (gravity.contains("hcenter")) {
                layout.setGravity(layout.getGravity() | Gravity.CENTER_HORIZONTAL);
            }
            if (gravity.contains("vcenter")) {
                layout.setGravity(layout.getGravity() | Gravity.CENTER_VERTICAL);
            }
            if (gravity.contains("bottom")) {
                layout.setGravity(layout.getGravity() | Gravity.BOTTOM);
            }
            if (gravity.contains("top")) {
                layout.setGravity(layout.getGravity() | Gravity.TOP);
            }
            if (gravity.contains("left")) {
                layout.setGravity(layout.getGravity() | Gravity.LEFT);
            }
            if (gravity.contains("right")) {
                layout.setGravity(layout.getGravity() | Gravity.RIGHT);
            }
        }
        if (children == null) {
            return;
        }
        for (BaseView child : children) {
            // A child's view is attached before the child's own show runs.
            layout.addView(child.view);
            child.show();
        }
    }
}
