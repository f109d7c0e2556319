/*
 * Receives the panel's service list and a service's online and maximum connection counts, or a
 * message when a request fails.
 */
package app.callback;

import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;

/** Listener of ConnectionChecker; called on the main thread. */
public interface LoginListener {
    void onServicesReceived(getServicesPanelCallback response);

    void onMaxConnectionReceived(GetMaxConnectionCallback response);

    void onRequestError(String message);
}
