/*
 * Signs a user in from a scanned QR code, then downloads and caches the VPN server list before
 * opening the connection screen. handleResult trims and decodes the scan, checks its signature,
 * stores the credentials and, for a known protocol, calls loadServerList, which gives a
 * ServerListLoader this activity as its listener. onResponse wipes the files directory and hands
 * the reply to handleServerResponse, which verifies the server's signature, builds ServerListModel
 * entries with measured latency, stores them in ServerCache and starts LaunchVPN_IKEV2. Every
 * failure path dismisses the progress dialog, shows a message and re-arms the scanner so another
 * code can be read.
 */
package com.valtavo.intothedarknew.view.activities;

import presenter.ConnectionChecker;

import presenter.LoginPresenter;

import app.callback.LoginListener;

import app.callback.PanelListener;

import app.callback.ServiceListener;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.PreferenceStore;
import app.vpn.ServerListLoader;

import app.network.LatencyProbe;

import app.data.ServerCache;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import com.google.zxing.Result;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler, PanelListener, ServiceListener, LoginListener {

    public ZXingScannerView scannerView;
    public Context context;
    /**
     * Static, so the camera choice is shared by every instance; nothing here assigns it, so
     * startCamera receives the default 0.
     */
    public static int cameraId;

    public LoginPresenter serverHelper;
    public ConnectionChecker callbackHelper;
    public SharedPreferences loginPrefs;
    public SharedPreferences.Editor loginPrefsEditor;
    public SharedPreferences rememberMePrefs;
    public SharedPreferences.Editor rememberMePrefsEditor;
    public ProgressDialog progressDialog;
    public PreferenceStore protocolStore;
    public String vpnProtocol;
    /**
     * Replaced by a new loader on each loadServerList call; null until the first accepted scan.
     */
    public ServerListLoader serverListLoader = null;

    /**
     * Cancel only closes the dialog; the OK listener decides what happens next.
     */
    public final void showPermissionDialog(String message, DialogInterface.OnClickListener onOkClicked) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onOkClicked)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera is stopped before the field is cleared; onResume builds a new scanner view
        // whenever it finds the field null.
        scannerView.stopCamera();
        scannerView = null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppUtils.prepareActivity(this);
        context = this;
        try {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } catch (Exception e) {
        }
        setContentView(R.layout.activity_qr_code);
        scannerView = findViewById(R.id.scannerView);
        loginPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        rememberMePrefs = context.getSharedPreferences("sharedprefremberme", MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        rememberMePrefsEditor = rememberMePrefs.edit();

        serverHelper = new LoginPresenter(this, context);
        callbackHelper = new ConnectionChecker(this, context);
        protocolStore = new PreferenceStore(context);
        // Read once at creation; handleResult switches on this value, so a protocol changed
        // elsewhere is not seen until the activity is recreated.
        vpnProtocol = protocolStore.getVpnProtocol(context);
        // Without permission the system dialog is shown; onResume does not start the camera until
        // permission has been granted.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        }
        // Masks the size bits of screenLayout: only LARGE screens get landscape, while SMALL,
        // NORMAL and XLARGE all get portrait.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen: LoginActivity opens over a cleared task and
        // finishAffinity closes this activity and those below it.
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finishAffinity();
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // A new dialog is created per scan; every exit path below dismisses it through
            // hideProgressDialog.
            showProgressDialog();
            // strip the fixed prefix and suffix around the encoded payload
            String result = rawResult.toString();
            // Drops the first 11 and the last 7 characters. For a 30-character scan, substring(11)
            // leaves 19 and the second cut keeps the middle 12. A scan shorter than 18 characters
            // throws, and the outer catch turns that into the wrong-QR message.
            result = result.substring(11);
            result = result.substring(0, result.length() - 7);
            result = AppUtils.decodePayload(result);
            if (result != null) {
                if (!result.isEmpty()) {
                    try {
                        // Keys "sc", "e", "r" and "u" are all required; a missing key or a
                        // non-integer "u" throws JSONException into the inner catch.
                        JSONObject data = new JSONObject(result);
                        String receivedSignature = data.getString("sc");
                        String email = data.getString("e");
                        String r = data.getString("r");
                        String k = "CLIENT_KEY_PLACEHOLDER";
                        int userId = data.getInt("u");

                        String scKey = "SIGNING_SALT_PLACEHOLDER";
                        // The signed text is the email, scKey, then "-", k, "-", the "r" value and
                        // a trailing "-"; changing any separator or the order makes every valid
                        // code fail.
                        String end = "-" + k + "-" + r + "-";
                        String str = email + scKey + end;

                        String expectedSignature = AppUtils.generateSignature(str);
                        // A null or empty expected signature is rejected as well, so a failed
                        // generation never counts as a match.
                        if (expectedSignature != null && !expectedSignature.isEmpty() && expectedSignature.equals(receivedSignature)) {
                            // signature matches, store the credentials
                            loginPrefsEditor.putString("username", email);
                            loginPrefsEditor.putString("password", "QR_LOGIN_PASSWORD_PLACEHOLDER");
                            // -1 means no id: the int is written only for other values, leaving
                            // any earlier stored id in place.
                            if (userId != -1) {
                                loginPrefsEditor.putInt("user_id_int", userId);
                            }
                            loginPrefsEditor.apply();
                            // The remember-me store is refreshed only when rememberMe is already
                            // true, so scanning never opts a user in.
                            if (rememberMePrefs.getBoolean("rememberMe", false)) {
                                rememberMePrefsEditor.putBoolean("rememberMe", true);
                                rememberMePrefsEditor.putString("username", email);
                                rememberMePrefsEditor.putString("password", "QR_LOGIN_PASSWORD_PLACEHOLDER");
                                if (userId != -1) {
                                    rememberMePrefsEditor.putInt("user_id_int", userId);
                                }
                                rememberMePrefsEditor.apply();
                            }
                            // All three known protocols load the same server list; any other
                            // stored value ends in showScanError with the protocol-not-supported
                            // message. A null vpnProtocol makes the switch throw, which the outer
                            // catch handles.
                            switch (vpnProtocol) {
                                case "vpnprotocolautomatic":
                                case "vpnprotocolopenvpn":
                                    loadServerList();
                                    break;
                                case "vpnprotocolikeyv2":
                                    loadServerList();
                                    break;
                                default:
                                    showScanError();
                                    break;
                            }
                        } else {
                            // Thrown so a bad signature takes the same inner catch as malformed
                            // JSON.
                            throw new JSONException("Wrong signature");
                        }

                    } catch (JSONException e) {
                        hideProgressDialog();
                        AppUtils.showMessage(context, getResources().getString(R.string.wrong_qr));
                        scannerView.setResultHandler(this); // Register myself as the handler for the next scan
                        scannerView.startCamera(cameraId);
                    }
                } else {
                    // A null or empty decoded payload throws here and reaches the outer catch, so
                    // every rejection looks the same to the user.
                    throw new IllegalArgumentException("Empty sign-in code");
                }
            } else {
                throw new IllegalArgumentException("Not a sign-in code");
            }

        } catch (Exception e) {
            hideProgressDialog();
            AppUtils.showMessage(context, getResources().getString(R.string.wrong_qr));
            scannerView.setResultHandler(this); // Register myself as the handler for the next scan
            scannerView.startCamera(cameraId);
        }

    }

    @Override
    public void onRequestError(String message) {
        // A failed server request shows the wrong-QR message, while the credentials saved in
        // handleResult stay in preferences.
        hideProgressDialog();
        AppUtils.showMessage(context, getResources().getString(R.string.wrong_qr));
        scannerView.setResultHandler(this); // Register myself as the handler for the next scan
        scannerView.startCamera(cameraId);

    }

    /**
     * @param response is response string received from server
     *          <p>
     *          Clears the files directory and then handles the response
     */
    @Override
    public void onResponse(String response) {
        context = this;
        // Deletes every file and subdirectory under the app's files directory, the directory
        // itself included, before the new configuration is processed.
        deleteRecursive(getFilesDir());

        handleServerResponse(response);

    }

    /**
     * @param response is response string received from server
     *          <p>
     *          This method handles the server configuration on success
     */
    private void handleServerResponse(String response) {
        try {
            JSONObject data = new JSONObject(response);
            // A missing "result" throws into the final catch; only "success", in any letter case,
            // continues.
            String resultStatus = data.getString("result");

            if (resultStatus != null && !resultStatus.isEmpty() && resultStatus.equalsIgnoreCase("success")) {
                String receivedSignature = data.getString("sc");
                if (receivedSignature != null && !receivedSignature.isEmpty()) {
                    String scKey = "SIGNING_SALT_PLACEHOLDER";

                    // The expected value is built only from the fixed key, scKey, "*" and
                    // AppConfig.CLIENT_SECRET, so it is the same for every response.
                    String str = "CLIENT_KEY_PLACEHOLDER" + scKey + "*" + AppConfig.CLIENT_SECRET;

                    String expectedSignature = AppUtils.generateSignature(str);
                    if (!receivedSignature.isEmpty() && receivedSignature.equals(expectedSignature)) {
                        JSONObject serversByGroup = data.getJSONObject("data");
                        if (serversByGroup != null) {
                            String groupName;
                            JSONArray groupServers;
                            // "data" must hold a "Servers" object whose keys are group names and
                            // whose values are arrays of server objects; if either is missing, the
                            // final catch handles it.
                            serversByGroup = data.getJSONObject("data").getJSONObject("Servers");
                            ArrayList<ServerListModel> serverList = new ArrayList<>();

                            Iterator<String> groupNames = serversByGroup.keys();

                            while (groupNames.hasNext()) {
                                groupName = groupNames.next();
                                // getJSONArray throws when a group's value is not an array, so one
                                // malformed group aborts the whole response; groups with empty
                                // arrays add nothing.
                                groupServers = serversByGroup.getJSONArray(groupName);
                                if (groupServers == null || groupServers.length() == 0) continue;
                                for (int i = 0; i < groupServers.length(); i++) {
                                    ServerListModel listModel = new ServerListModel();

                                    try {
                                        // get throws for a missing key, so a server lacking any of
                                        // these fields falls to the catch below and is skipped; a
                                        // JSON null is stored as the text "null".
                                        listModel.setServerName(String.valueOf(groupServers.getJSONObject(i).get("Name")));
                                        listModel.setFlagURL(String.valueOf(groupServers.getJSONObject(i).get("Flag")));
                                        listModel.setServerIP(String.valueOf(groupServers.getJSONObject(i).get("IP")));
                                        listModel.setServerPort_OpenVPN(String.valueOf(groupServers.getJSONObject(i).get("openvpnPort")));
                                        listModel.setServerPort_IKEV2(String.valueOf(groupServers.getJSONObject(i).get("ikevPort")));
                                        listModel.setType(String.valueOf(groupServers.getJSONObject(i).get("type")));
                                        listModel.setOVPN(String.valueOf(groupServers.getJSONObject(i).get("ovpn")));
                                        listModel.setPem(String.valueOf(groupServers.getJSONObject(i).get("pem")));
                                        listModel.setGroupName(groupName);
                                        listModel.setLB(groupServers.getJSONObject(i).getJSONArray("LB"));
                                        listModel.setServerEnabledOrDisabled(String.valueOf(groupServers.getJSONObject(i).get("server_status")));
                                        try {
                                            // here measure the latency value
                                            listModel.setLatency(LatencyProbe.forAddress(String.valueOf(groupServers.getJSONObject(i).get("IP"))).setTimeout(AppConfig.latencyTimeout).ping().getLatency());
                                        } catch (Exception e) {
                                            // A failed ping records the timeout plus 1000; with a
                                            // timeout of 2000 this is 3000, always above the
                                            // timeout itself.
                                            listModel.setLatency((float) (AppConfig.latencyTimeout + 1000));
                                        }
                                    } catch (Exception ex) {
                                        // error in fetching params into ServerListModel: the server is left out
                                        continue;
                                    }
                                    serverList.add(listModel);
                                }
                            }
                            // here update data in Cache, so that it can be fetched later from ServerCache
                            ServerCache.getInstance().setServers(serverList);

                            hideProgressDialog();
                            // finishAffinity after starting the VPN screen closes this activity
                            // and those beneath it, so back from LaunchVPN_IKEV2 does not return
                            // to scanning or login.
                            startActivity(new Intent(context, LaunchVPN_IKEV2.class));
                            finishAffinity();
                        } else {
                            showScanError();
                        }
                    } else {
                        showScanError();
                    }
                } else {
                    showScanError();
                }
            } else {
                showScanError();
            }
        } catch (Exception e) {
            hideProgressDialog();
            AppUtils.showMessage(context, getResources().getString(R.string.wrong_qr));
            scannerView.setResultHandler(this); // Register myself as the handler for the next scan
            scannerView.startCamera(cameraId);
        }
    }

    /**
     * Shared by the unknown-protocol and failed-signature paths; the scanner is re-armed before
     * the message is shown.
     */
    public void showScanError() {
        hideProgressDialog();
        scannerView.setResultHandler(this); // Register myself as the handler for the next scan
        scannerView.startCamera(cameraId);
        AppUtils.showMessage(context, getResources().getString(R.string.protocol_not_supported));
    }

    @Override
    public void onServicesReceived(getServicesPanelCallback p) {
        // nothing to do here
    }

    @Override
    public void onLoginValidated(validateLoginPanelCallback validate) {
        // nothing to do here
    }

    @Override
    public void onMaxConnectionReceived(GetMaxConnectionCallback dataResp) {
        // nothing to do here
    }

    /**
     * Not cancelable by touching outside; it stays until hideProgressDialog dismisses it.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing before the first showProgressDialog; otherwise it dismisses only the most
        // recent dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStatusChanged(boolean on) {
        // nothing to do here
    }

    public final void requestCameraPermission() {
        String[] permissions = {Manifest.permission.CAMERA};

        // Request code 1 is the one onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    public final boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    //Deletes the file; for a directory, all files and subdirectories under it first.
    private void deleteRecursive(File file) {
        // listFiles can return null when a listing fails, and requireNonNull then throws; the
        // result of delete is ignored, so a file that cannot be removed stays.
        if (file.isDirectory())
            for (File child : Objects.requireNonNull(file.listFiles()))
                deleteRecursive(child);
        file.delete();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) { // grant results for Camera permission
            // An empty grantResults, as when the request is interrupted, is ignored. On a grant it
            // returns at once, and onResume starts the camera when the activity comes back to the
            // front.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show();
                // The rationale dialog requests again with the same code; once the user has chosen
                // not to be asked again, only the toast appears.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showPermissionDialog("You need to allow access to both the permissions", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            // When the field is null, a new ZXingScannerView becomes the entire content view,
            // replacing the inflated layout.
            if (scannerView == null) {
                scannerView = new ZXingScannerView(this);
                setContentView(scannerView);
            }
            // The handler and camera are set on every resume and the camera is stopped in onPause,
            // so it is held only while the screen is in front.
            scannerView.setResultHandler(this);
            scannerView.startCamera(cameraId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    private void loadServerList() {
        // The loader is given this activity as its listener, whose onResponse and onRequestError
        // handle a reply or a failed request.
        String mUserName = loginPrefs.getString("username", "");

        serverListLoader = new ServerListLoader(context);
        serverListLoader.setListener(this);
        serverListLoader.fetchServers();

    }
}
