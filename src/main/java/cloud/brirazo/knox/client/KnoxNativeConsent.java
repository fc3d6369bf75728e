package cloud.brirazo.knox.client;

/** Tracks whether the native consent surface is currently visible. */
public final class KnoxNativeConsent {
    /**
     * Volatile so the heartbeat thread reads the latest value set from the game side.
     */
    private static volatile boolean visible;

    private KnoxNativeConsent() {
    }

    /** Records whether the native consent surface is visible. */
    public static void setVisible(boolean nextVisible) {
        visible = nextVisible;
    }

    static String status() {
        return visible ? "WAITING" : "INACTIVE";
    }
}
