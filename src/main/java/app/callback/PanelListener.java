/*
 * Receives the panel's answer to a sign-in, or a message when the request fails.
 */
package app.callback;

import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;

/** Listener of LoginPresenter; called on the main thread. */
public interface PanelListener {
    void onLoginValidated(validateLoginPanelCallback response);

    void onRequestError(String message);
}
