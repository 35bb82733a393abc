/*
 * Runs ChangeAction's update and then, for a ProgressView target, shows or hides its pointer from
 * the showPointer attribute.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ProgressView;

public class ProgressChangeAction extends ChangeAction {
    private String showPointer;

    public boolean perform(XmlContainer container, Context context, Object... args) {

        // The pointer is touched only when the parent update succeeds, and the result is true
        // either way.
        if (super.perform(container, context, args)) {
            if (showPointer == null) {
                return true;
            }
            // Only the exact string "true" shows the pointer; any other non-null value hides it,
            // and targetView is assumed to be a ProgressView.
            if ("true".equals(showPointer)) {
                ((ProgressView)targetView).setShowPointer(true);
                return true;
            }
            ((ProgressView)targetView).setShowPointer(false);
        }
        return true;
    }
}
