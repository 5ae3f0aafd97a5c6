package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX Activity's OnBackPressedDispatcher: the newest enabled callback handles a
 * back press; with none enabled the activity's own back handling runs.
 */
public class OnBackPressedDispatcher {
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    /** Returns whether a callback handled the back press. */
    public boolean dispatch() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
