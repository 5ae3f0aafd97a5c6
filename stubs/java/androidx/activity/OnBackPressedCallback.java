/*
 * Unlike AndroidX, there is no setEnabled here, so enabled stays as constructed.
 */
package androidx.activity;

/** Stand-in for AndroidX Activity's OnBackPressedCallback. */
public abstract class OnBackPressedCallback {
    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
