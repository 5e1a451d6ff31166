package flipboard.app;

/**
 * Build constants of package flipboard.app (what the Android build's generated BuildConfig holds).
 */
public final class BuildConfig {
    /** The debug-bridge helper is left out of this build. */
    public static final boolean STETHO_HELPER = false;
}
