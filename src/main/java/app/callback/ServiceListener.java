/*
 * A two-step callback for a server list request: changes of the loading state, then the raw
 * response text.
 */
package app.callback;

/** Listener of ServerListLoader: loading on and off, then the server list response (null on failure). */
public interface ServiceListener {
    void onStatusChanged(boolean loading);

    void onResponse(String response);
}
