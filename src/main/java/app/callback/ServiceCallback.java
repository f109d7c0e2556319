/*
 * Receives the outcome of an internet check together with a tag string.
 */
package app.callback;

/** Listener of InternetCheckTask. */
public interface ServiceCallback {
    void onInternetCheckResult(boolean status, String tag);
}
