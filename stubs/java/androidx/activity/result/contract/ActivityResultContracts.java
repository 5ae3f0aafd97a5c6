package androidx.activity.result.contract;

/** Stand-in for AndroidX Activity's ActivityResultContracts, with the one contract this app uses. */
public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** Starts an Intent and returns its ActivityResult as it comes back. */
    public static final class StartActivityForResult {
    }
}
