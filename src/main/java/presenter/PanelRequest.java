/*
 * Both post forms build the body on the caller's thread, then send the request on a new thread,
 * one per call. A Handler on the main looper delivers exactly one of onAnswer or onError. The
 * short form takes the token from loginPrefs, and the public form takes it as an argument.
 */
package presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.vpn.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * One panel request, sent as ServerListLoader sends getServers: a POST with the saved bearer token
 * and a JSON body whose first pair is the action. It runs off the main thread; the answer, read as
 * the given type, or the error message is handed to the main thread.
 */
public class PanelRequest {
    static <T> void post(Context context, Class<T> type, Consumer<T> onAnswer, Consumer<String> onError,
                         String... pairs) throws IOException {
        // When no token is saved, the empty default is sent as "Bearer " with nothing after it.
        post(context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("bearer_token", ""), type, onAnswer, onError, pairs);
    }

    /** The same with the given bearer token. */
    public static <T> void post(String token, Class<T> type, Consumer<T> onAnswer, Consumer<String> onError,
                                String... pairs) throws IOException {
        // Built before the thread starts, so a malformed AppConfig.serverUrl throws
        // MalformedURLException, an IOException, to the caller rather than reaching onError.
        URL url = new URL(AppConfig.serverUrl + "client-v1/addon-modules/smartersvpn");
        JsonObject body = new JsonObject();
        // pairs alternate key and value: ("action", "getServices") gives {"action":"getServices"}.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key before anything is
        // sent.
        for (int i = 0; i < pairs.length; i += 2) {
            body.addProperty(pairs[i], pairs[i + 1]);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("smarterapi", "mobile");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    writer.write(body.toString());
                }
                // Reading the status code sends the request and waits for the response on this
                // worker thread.
                int code = connection.getResponseCode();
                // Statuses of 400 and above carry their body on the error stream, not the input
                // stream.
                String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (code >= 400) {
                    // The panel tells what went wrong in "message" (e.g. "Invalid token").
                    throw new IOException(JsonParser.parseString(text).getAsJsonObject().get("message").getAsString());
                }
                // The body is parsed against the given type only for statuses below 400.
                T answer = new Gson().fromJson(text, type);
                main.post(() -> onAnswer.accept(answer));
            } catch (Exception e) {
                // Any failure, including a parse error, is reported; String.valueOf turns a
                // missing message into the text "null".
                main.post(() -> onError.accept(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are appended with no separator, so line breaks are dropped; the result is only
            // parsed as JSON here.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
        }
        return text.toString();
    }
}
