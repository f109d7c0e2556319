/*
 * Keeps the latest getClientConfig answer in a LiveData, filled through PanelRequest's token form.
 * Every path, whether success, null answer, request error or exception thrown at once, sets a
 * value, and each failure sets an empty ClientConfigResponse whose getSuccess is false.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.valtavo.intothedarknew.wireguard.model.ClientConfigResponse;

import presenter.PanelRequest;

/**
 * Asks the panel for a server's WireGuard client config. The answer goes to getConfigResponse()'s
 * observers; a request that fails gives a response without success.
 */
public class VpnViewModel extends ViewModel {
    private final MutableLiveData<ClientConfigResponse> configResponse = new MutableLiveData<>();

    public LiveData<ClientConfigResponse> getConfigResponse() {
        return configResponse;
    }

    /**
     * setValue must run on the main thread. The callbacks are posted there by PanelRequest, but
     * the catch block runs on the caller's thread, so this method must be called from the main
     * thread.
     */
    public void fetchClientConfig(String bearerToken, String serviceId, String userId, String serverId) {
        try {
            // Gson gives null for an empty body; that case is replaced with an empty response, so
            // observers never receive null from a completed request.
            PanelRequest.post(bearerToken, ClientConfigResponse.class,
                    response -> configResponse.setValue(response != null ? response : new ClientConfigResponse()),
                    error -> configResponse.setValue(new ClientConfigResponse()),
                    "action", "getClientConfig", "serviceid", serviceId, "userid", userId, "serverid", serverId);
        } catch (Exception e) {
            configResponse.setValue(new ClientConfigResponse());
        }
    }
}
