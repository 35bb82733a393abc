/*
 * Stand-in for the ButterKnife view-binding SDK (no registry serves the version the app used).
 * The app binds no annotated fields, so binding an activity has nothing to inject.
 */
package butterknife;

import android.app.Activity;

public final class ButterKnife {

    private ButterKnife() {
    }

    public static void bind(Activity target) {
    }
}
