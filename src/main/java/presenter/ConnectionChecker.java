/*
 * Sends two panel actions through PanelRequest, which attaches the bearer token saved in
 * loginPrefs. The answers, parsed as the callback classes, go to the LoginListener's matching
 * method, and any failure goes to onRequestError on the main thread.
 */
package presenter;

import android.content.Context;
import android.content.SharedPreferences;

import app.callback.LoginListener;

import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;

import java.io.IOException;

/**
 * Asks the panel, with the saved token, for the account's services and for the connections of
 * the saved service; answers go to the listener on the main thread.
 */
public class ConnectionChecker {
    private final LoginListener listener;
    private final Context context;

    public ConnectionChecker(LoginListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void checkConnection() throws IOException {
        // Sends only the action pair; the account is identified by the token.
        PanelRequest.post(context, getServicesPanelCallback.class, listener::onServicesReceived, listener::onRequestError,
                "action", "getServices");
    }

    public void requestMaxConnections() throws IOException {
        // The service and user ids come from loginPrefs, and an empty string is sent for any key
        // that has not been saved.
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        PanelRequest.post(context, GetMaxConnectionCallback.class, listener::onMaxConnectionReceived, listener::onRequestError,
                "action", "getMaxConnection", "serviceid", loginPrefs.getString("service_id", ""),
                "userid", loginPrefs.getString("active_user_id", ""));
    }
}
