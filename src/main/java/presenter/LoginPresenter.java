/*
 * Sends the validateLogin action with the given credentials and hands the parsed answer or the
 * error text to the PanelListener.
 */
package presenter;

import android.content.Context;

import app.callback.PanelListener;

import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;

import java.io.IOException;

/** Signs in to the panel; the answer goes to the listener on the main thread. */
public class LoginPresenter {
    private final PanelListener listener;
    private final Context context;

    public LoginPresenter(PanelListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void login(String username, String password) {
        // An IOException here is thrown at once while the request URL is built, so onRequestError
        // runs on the caller's thread. Network and server failures arrive later through the same
        // method on the main thread.
        try {
            PanelRequest.post(context, validateLoginPanelCallback.class, listener::onLoginValidated, listener::onRequestError,
                    "action", "validateLogin", "username", username, "password", password);
        } catch (IOException e) {
            listener.onRequestError(e.getMessage());
        }
    }
}
