/*
 * Exposes two private static flags through read-only accessors; no code here changes either flag
 * after its initial value.
 */
package app.state;

import java.util.ArrayList;

public class AppState {

    private static boolean inBackground = true;
    private static boolean callerPresent = false;

    static {
        new ArrayList<>();
    }

    /**
     * inBackground starts true and this class never reassigns it, so this returns false.
     */
    public static boolean isAppInForeground() {
        return !inBackground;
    }

    public static boolean isCallerPresent() {
        return callerPresent;
    }
}
