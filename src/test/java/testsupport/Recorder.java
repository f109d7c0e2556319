/*
 * Plays the part of a screen: it wraps a real Context so the app's classes can use it as one, and
 * implements the four listener interfaces by storing each response in a public field. Every result
 * callback sets done, which the tests poll through PanelRule.await. onStatusChanged only appends
 * the loading flag and never sets done, so a loading change alone never ends a wait.
 */
package testsupport;

import android.content.Context;
import android.content.ContextWrapper;

import app.callback.LoginListener;
import app.callback.PanelListener;
import app.callback.ServiceCallback;
import app.callback.ServiceListener;

import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;

import java.util.ArrayList;
import java.util.List;

/** A context that records what the app's panel classes hand their listener (as the screens are both). */
public class Recorder extends ContextWrapper implements PanelListener, LoginListener, ServiceListener, ServiceCallback {
    /**
     * Loading flags, raw responses and internet check results in arrival order, mixed as Objects;
     * onInternetCheckResult adds two entries, status then tag.
     */
    public final List<Object> calls = new ArrayList<>();
    public validateLoginPanelCallback login;
    public getServicesPanelCallback services;
    public GetMaxConnectionCallback connections;
    public String error;
    /**
     * Never reset, so one Recorder serves a single request; the tests build a new one for each.
     */
    public boolean done;

    public Recorder(Context base) {
        super(base);
    }

    @Override public void onLoginValidated(validateLoginPanelCallback response) { login = response; done = true; }
    @Override public void onServicesReceived(getServicesPanelCallback response) { services = response; done = true; }
    @Override public void onMaxConnectionReceived(GetMaxConnectionCallback response) { connections = response; done = true; }
    /**
     * An error also sets done, so a wait ends on failure and the test then finds error set and the
     * response field still null.
     */
    @Override public void onRequestError(String message) { error = message; done = true; }
    @Override public void onStatusChanged(boolean loading) { calls.add(loading); }
    @Override public void onResponse(String response) { calls.add(response); done = true; }
    @Override public void onInternetCheckResult(boolean status, String tag) { calls.add(status); calls.add(tag); done = true; }
}
