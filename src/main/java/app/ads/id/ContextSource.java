package app.ads.id;

/**
 * Supplies the context used by {@link AdvertisingIdFetcher}. If the returned object is
 * not a <code>Context</code>, the previously stored context is used instead.
 */
public interface ContextSource {

    /**
     * Returns the object (typically an activity) that the instantiating code is based in.
     * @return The code's context, or null if none
     */
    Object getContext();
}
