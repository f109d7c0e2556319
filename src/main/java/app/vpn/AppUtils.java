/*
 * Static helpers shared by the screens: toasts, window and keyboard handling, SHA-256 signatures,
 * QR payload decoding, session and cache clearing, background image loading, and import of CA
 * certificates into strongSwan's store. Session state is spread over ServiceSelector, AppConfig
 * and several named preference files, and each clearing method touches a different part of it.
 * Image loads run on a shared two-thread pool and post their results back to the main thread.
 */
package app.vpn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.data.ServiceSelector;

import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Helpers shared by the screens. */
public class AppUtils {
    /**
     * Two worker threads shared by every image load; further loads wait in the pool's queue.
     */
    private static final ExecutorService imageLoader = Executors.newFixedThreadPool(2);

    /** Window set-up done by every screen in onCreate: the keyboard stays hidden until a field is touched. */
    public static void prepareActivity(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** SHA-256 of the text, in lower-case hex. */
    public static String hash(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps leading zeros, so byte 0x0a becomes "0a" and the result is always
                // 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected; it is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** The device value stored for this installation, or "" if none is stored. */
    public static String getDeviceHash(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("device_hash", "");
    }

    /** Signature of a QR code or of the panel's QR answer: the digest of the signed text. */
    public static String generateSignature(String text) {
        // Uses the same digest as hash, so both sides must sign exactly the same text, byte for
        // byte in UTF-8.
        return hash(text);
    }

    /** The JSON text carried Base64-encoded in a QR code, or null if it can't be decoded. */
    public static String decodePayload(String payload) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes null here, so
            // callers must check the result for null.
            return new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Enlarges a dialog button while it has the focus (D-pad). */
    public static class FocusStyleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusStyleListener(View view, Context context) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            float scale = hasFocus ? 1.1f : 1.0f;
            // Animates the view given at construction, which need not be v, over 150 ms; losing
            // focus returns it to normal size.
            view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        }
    }

    /** Forgets the account's services and the stored server, connection time and WireGuard config. */
    public static void clearSessionData(Context context) {
        // A fresh empty list rather than null, so readers of getServices can iterate straight
        // away.
        ServiceSelector.getInstance().setServices(new ArrayList<>());
        ServiceSelector.getInstance().setSelectedService(null);
        for (String name : new String[]{"serversDetails", "coonTime", "wireguard_config"}) {
            // The application context is used because these files are app-wide; apply writes in
            // the background, so the call returns before the files are updated on disk.
            context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    public static void clearCachedData(Context context) {
        // Empties the cache directory but keeps the directory itself.
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion; children go first because File.delete removes only empty directories.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    /** No server is selected any more. */
    public static void clearSelectedServer() {
        // Resets every field of the selected server to "" and the load balancer to null.
        AppConfig.serverFilePath = "";
        AppConfig.profileName = "";
        AppConfig.flagUrl = "";
        AppConfig.serverIp = "";
        AppConfig.ikev2Port = "";
        AppConfig.openVpnPort = "";
        AppConfig.wireGuardPort = "";
        AppConfig.gateway = "";
        AppConfig.serverType = "";
        AppConfig.caPem = "";
        AppConfig.ovpnConfig = "";
        AppConfig.groupName = "";
        AppConfig.serverId = "";
        AppConfig.activeProtocol = "";
        AppConfig.loadBalancer = null;
    }

    /** Loads the image at the URL off the main thread and shows it in the view. */
    public static void loadImage(Context context, String url, ImageView view) {
        // The Handler is bound to the main looper whatever thread calls this, so the bitmap is
        // always set on the UI thread, as views require.
        Handler main = new Handler(Looper.getMainLooper());
        imageLoader.execute(() -> {
            // try-with-resources closes the stream even when decoding fails; network and decode
            // errors are only printed, and the view keeps its current image.
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null when the data is not an image, which leaves the view
                // unchanged.
                if (bitmap != null) {
                    main.post(() -> view.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void closeKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token stands for the whole window, so the keyboard closes whichever
        // field has focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static boolean isKeyboardShown(Activity activity) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        // Insets are null before the view is attached to a window, and that case counts as hidden.
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /** The X.509 certificate in the file, or null if it can't be read. */
    public static X509Certificate readCertificate(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Any failure, such as an unreadable URI or bytes that are not a certificate, gives
            // null.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores the CA in the local certificate store, so that it is found again by its alias. */
    public static boolean isCertificateValid(X509Certificate certificate) {
        boolean stored = new LocalCertificateStore().addCertificate(certificate);
        // Resetting the manager makes its next lookup reload the certificates, so the newly stored
        // CA is found. The result is whether the store accepted the certificate.
        TrustedCertificateManager.getInstance().reset();
        return stored;
    }

    public static String[] notificationPermissions() {
        // Used for a runtime permission request; POST_NOTIFICATIONS exists from Android 13
        // onwards.
        return new String[]{Manifest.permission.POST_NOTIFICATIONS};
    }
}
