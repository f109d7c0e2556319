package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.vpn.AppConfig;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.wireguard.model.ClientConfigResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Asks the panel for a server's WireGuard client config. The answer goes to getConfigResponse()'s
 * observers; a request that fails gives a response without success.
 */
public class VpnViewModel extends ViewModel {
    private final MutableLiveData<ClientConfigResponse> configResponse = new MutableLiveData<>();

    public LiveData<ClientConfigResponse> getConfigResponse() {
        return configResponse;
    }

    public void fetchClientConfig(String bearerToken, String serviceId, String userId, String serverId) {
        new Thread(() -> configResponse.postValue(requestClientConfig(bearerToken, serviceId, userId, serverId))).start();
    }

    private ClientConfigResponse requestClientConfig(String bearerToken, String serviceId, String userId, String serverId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl + "client-v1/addon-modules/smartersvpn").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("smarterapi", "mobile");
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("action", "getClientConfig");
            body.put("serviceid", serviceId);
            body.put("userid", userId);
            body.put("serverid", serverId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            in.close();
            ClientConfigResponse response = new Gson().fromJson(text.toString("UTF-8"), ClientConfigResponse.class);
            return response != null ? response : new ClientConfigResponse();
        } catch (Exception e) {
            return new ClientConfigResponse();
        }
    }
}
