package common.binding.rx.internal;

import android.os.Looper;

/**
 * Argument and thread checks of the Rx view bindings in app.rxbinding.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            // Thrown with the caller's message, not a generic one.
            throw new NullPointerException(message);
        }
    }

    public static void checkUiThread() {
        // Compares loopers, so a background thread with its own Looper still fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread. Was: " + Thread.currentThread());
        }
    }
}
