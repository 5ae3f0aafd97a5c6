package androidx.activity;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

/**
 * Stand-in for AndroidX Activity's EdgeToEdge: the window draws behind transparent system bars,
 * and the app pads its content by the insets it is given.
 */
public final class EdgeToEdge {
    private EdgeToEdge() {}

    public static void enable(Activity activity) {
        Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
