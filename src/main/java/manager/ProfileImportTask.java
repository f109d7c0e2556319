/*
 * Reads a whole .ovpn stream on a worker thread, parses it with the OpenVPN library into a
 * VpnProfile under profileName, and adds it to the ProfileManager. doInBackground returns null for
 * success or an error text, and onPostExecute turns that into one listener call on the main
 * thread.
 */
package manager;

import android.content.Context;
import android.os.AsyncTask;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Imports a .ovpn file into the OpenVPN engine's profiles under the given name. The file is read
 * off the main thread; the listener is called on the main thread.
 */
public class ProfileImportTask extends AsyncTask<Void, Void, String> {

    public interface Listener {
        void onImported();

        void onImportFailed(String message);
    }

    private final Context context;
    private final InputStream input;
    private final String profileName;
    private final String filePath;
    private final Listener listener;

    /** input may be null when the file could not be written; the import then fails. */
    public ProfileImportTask(Context context, InputStream input, String profileName, String filePath, String fileName, Listener listener) {
        // Only the application context is kept, so the task holds no activity while it runs in the
        // background.
        this.context = context.getApplicationContext();
        this.input = input;
        this.profileName = profileName;
        this.filePath = filePath;
        this.listener = listener;
    }

    /** Returns null on success, else the reason of the failure. */
    @Override
    protected String doInBackground(Void... params) {
        if (input == null) {
            // The path only names the file in the message; nothing is read from it.
            return "Cannot read " + filePath;
        }
        // try-with-resources closes the input whether the read and parse succeed or throw.
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The whole file is buffered first because parsing needs the complete text; it is read
            // in 4096-byte blocks until read returns −1.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            VpnProfile profile = VpnProfile.parse(profileName, new String(out.toByteArray(), StandardCharsets.UTF_8));
            ProfileManager.getInstance(context).addProfile(profile);
            return null;
        } catch (Exception e) {
            // Every failure, parsing included, becomes a non-null string, so null keeps meaning
            // success; when an exception has no message, its toString is used.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected void onPostExecute(String error) {
        // Exactly one of the two listener methods runs for each task.
        if (error == null) {
            listener.onImported();
        } else {
            listener.onImportFailed(error);
        }
    }
}
