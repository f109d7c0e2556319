/*
 * Fetches the server list for the selected service from the app backend and reports it to a
 * ServiceListener. fetchServers() starts a ServerListTask. Before the request the task calls
 * onStatusChanged(true) on the main thread. In the background it POSTs a JSON getServers request
 * carrying the bearer token, service id and user id from the "loginPrefs" file. Afterwards it
 * calls onStatusChanged(false) and then onResponse with the body text, or with null if the request
 * failed. setListener() must come before fetchServers(), because both callbacks use the listener
 * field.
 */
package app.vpn;

import app.data.ServiceSelector;

import app.callback.ServiceListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ServerListLoader {
    public Context context;
    public ServiceListener listener;
    public getServicesPojo services;
    public SharedPreferences loginPrefs;

    /**
     * Inner, non-static task: it reads loginPrefs and listener from the enclosing loader when it
     * runs, not when it is created.
     */
    public class ServerListTask extends AsyncTask<String, Void, String> {
        public ServerListTask() {
        }

        public String requestServers(String... urls) {
            HttpURLConnection connection = null;
            try {
                StringBuilder sb = new StringBuilder();
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Missing login values are sent as empty strings rather than stopping the request.
                String token = loginPrefs.getString("bearer_token", "");
                String serviceId = loginPrefs.getString("service_id", "");
                String userId = loginPrefs.getString("active_user_id", "");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("smarterapi", "mobile");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("action", "getServers");
                body.put("serviceid", serviceId);
                body.put("userid", userId);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(body.toString());
                writer.close();
                // Sends the request and waits for the status; for an error status getInputStream()
                // below throws, and the catch turns that into a null result.
                connection.getResponseCode();
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                char[] buffer = new char[1024];
                Reader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    int read = reader.read(buffer, 0, 1024);
                    // read() gives -1 at the end of the stream, and the body collected so far is
                    // returned then.
                    if (read <= 0) {
                        return sb.toString();
                    }
                    sb.append(buffer, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Releases the socket and its streams, on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public String doInBackground(String... urls) {
            return requestServers(urls);
        }

        public void deliverResult(String result) {
            listener.onStatusChanged(false);
            listener.onResponse(result);
            super.onPostExecute(result);
        }

        @Override
        public void onPostExecute(String result) {
            deliverResult(result);
        }

        @Override
        public void onPreExecute() {
            listener.onStatusChanged(true);
            super.onPreExecute();
        }
    }

    public ServerListLoader(Context context) {
        this.context = context;
        this.services = ServiceSelector.getInstance().getSelectedService();
        this.loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    public void fetchServers() {
        // Only urls[0] is read by the task, so this one-element array is all it needs.
        String[] urls = {AppConfig.serverUrl + "client-v1/addon-modules/smartersvpn"};
        try {
            ServerListTask task = new ServerListTask();
            // A new task is made for each call because an AsyncTask can be executed only once;
            // execute() is meant to be called from the main thread.
            task.execute(urls);
        } catch (Exception e) {
        }
    }
}
