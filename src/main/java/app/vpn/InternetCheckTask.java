/*
 * Checks connectivity off the main thread with an HTTP HEAD request to AppConfig.internetCheckUrl.
 * It then hands the true or false result, together with the caller's tag, to the starting context
 * if that context implements ServiceCallback.
 */
package app.vpn;

import app.callback.ServiceCallback;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
    public String tag;

    public ServiceCallback callback;

    public InternetCheckTask(Context context, String tag) {
        this.tag = tag;
        try {
            // Any other context leaves callback null, and the result is then dropped.
            if (context instanceof ServiceCallback) {
                this.callback = (ServiceCallback) context;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(AppConfig.internetCheckUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            // Only status 200 counts as online; a 204 or 404 reply, a timeout after 3 s, or any
            // other exception gives false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    public void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onInternetCheckResult(result, this.tag);
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        deliverResult(result);
    }
}
