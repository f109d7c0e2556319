/*
 * Splash screen that decides, from saved sign-in data, whether to send the user to the login
 * screen or to the main VPN screen. onCreate calls initialize to load preferences and hashes, then
 * follows one of two paths. With a stored username and password it logs in, saves the token, asks
 * panelPresenter for services and picks one. With the stored QR-code marker it goes straight to
 * the server list. The server reply reaches onResponse, which clears the files directory and
 * parses the list on a background thread into ServerCache before the main screen opens. Every
 * failure ends in redirectToLoginDelayed, and navigationPending makes sure only one of those
 * redirects ever runs.
 */
package com.valtavo.intothedarknew.view.activities;

import app.data.ServerCache;
import app.data.ServiceSelector;

import app.network.LatencyProbe;

import presenter.ConnectionChecker;
import presenter.LoginPresenter;

import base.BaseActivity;

import app.callback.LoginListener;
import app.callback.PanelListener;
import app.callback.ServiceListener;

import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.PreferenceStore;
import app.vpn.ServerListLoader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the listener for both presenters and the server list loader, so every network
 * result comes back through one of its callback methods.
 */
public class SplashActivity extends BaseActivity implements PanelListener, LoginListener, ServiceListener {

    /**
     * Static, so the values written by initialize stay readable after this instance is gone.
     */
    public static String packageName, deviceId;
    public Context context;
    /**
     * deviceHash and vpnHash are computed fresh in initialize and compared against deviceId and
     * packageName in onCreate.
     */
    public String deviceHash, vpnHash, lastProtocol;
    public Animation spinnerAnimation;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences loginPrefs, rememberMePrefs;
    /**
     * Delay in milliseconds before redirectToLoginDelayed opens the login screen.
     */
    public final int delayMs = 1000;
    public TextView statusText;
    public PreferenceStore protocolStore;
    public ServerListLoader serverListLoader = null;

    /**
     * Defaults to empty strings so the isEmpty checks in onCreate work before and after initialize
     * overwrites them from preferences.
     */
    public String username = "", password = "", serviceId = "", serverUrl = "";
    /**
     * Cleared in onCreate when the device or package check fails, which sends the user to the
     * login screen.
     */
    public Boolean shouldProceed = true;
    public String pendingKey = "", pendingValue = "";
    /**
     * Set to false once the first delayed redirect fires, so a second queued redirect does
     * nothing.
     */
    public boolean navigationPending = true;

    public LoginPresenter loginPresenter;
    public ConnectionChecker panelPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = SplashActivity.this;

        try {
            overridePendingTransition(R.anim.fadein_splash, R.anim.fadeout_splash);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The check matches only the exact LARGE size class, so extra-large screens and all
        // smaller ones get portrait.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AppUtils.prepareActivity(this);

        statusText = (TextView) findViewById(R.id.statustext);
        // Must run before the hash check below, because it fills deviceId, deviceHash, packageName
        // and vpnHash.
        initialize();

        // The stored hashes must match this device and this package; the check is skipped when either hash is missing
        if (deviceHash != null && vpnHash != null && (!deviceId.equals(deviceHash) || !packageName.equals(vpnHash))) {
            shouldProceed = false;
        }

        Log.e("haser", "init");
        if (shouldProceed) {
            Log.e("haser", "rq");
            // An intent with no action, or with any action other than "themechange", takes the
            // same sign-in path as the else branch further down.
            if (getIntent() != null && getIntent().getAction() != null) {
                // On a theme change the main screen reopens after 2000 ms, skipping login and
                // server loading entirely.
                if (getIntent().getAction().equals("themechange")) {
                    Log.e("haser", "THEME_CHANGE");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(SplashActivity.this, LaunchVPN_IKEV2.class);
                            startActivity(mainIntent);
                            finish();
                        }
                    }, 2000);
                } else {
                    Log.e("haser", "else");
                    statusText.setVisibility(View.VISIBLE);
                    // Both values come from loginPrefs. If either one is empty, nobody is signed
                    // in and the user is sent to login.
                    if ((!username.isEmpty()) && (!password.isEmpty())) {
                        // This stored password marks an account signed in by QR code
                        if (!password.equals("fsd@#$%qrcode3485@$#%")) {
                            Log.e("haser", "whmcsUsername");
                            // The result arrives in onLoginValidated.
                            loginWithCredentials(username, password);
                        } else {
                            Log.e("haser", "lastSavedProtocol " + lastProtocol);
                            // Every listed protocol leads to the same loadServerList call, so the
                            // value only decides whether a load starts at all.
                            switch (lastProtocol) {
                                case "vpnprotocolopenvpn":
                                    Log.e("haser", "getServerList");
                                    loadServerList();
                                    break;
                                case "vpnprotocolwireguard":
                                    Log.e("haser", "getServerList");
                                    loadServerList();
                                    break;
                                case "vpnprotocolikeyv2":
                                    loadServerList();
                                    break;
                                case "vpnprotocolautomatic":
                                    Log.e("haser", "getServerList");
                                    loadServerList();
                                    break;
                            }
                        }
                    } else {
                        Log.e("haser", "else3");
                        statusText.setVisibility(View.GONE);
                        redirectToLoginDelayed();
                    }
                }
            } else {
                Log.e("haser", "else");
                statusText.setVisibility(View.VISIBLE);
                if ((!username.isEmpty()) && (!password.isEmpty())) {
                    if (!password.equals("fsd@#$%qrcode3485@$#%")) {
                        Log.e("haser", "whmcsUsername");
                        loginWithCredentials(username, password);
                    } else {
                        Log.e("haser", "lastSavedProtocol " + lastProtocol);
                        switch (lastProtocol) {
                            case "vpnprotocolopenvpn":
                                Log.e("haser", "getServerList");
                                loadServerList();
                                break;
                            case "vpnprotocolwireguard":
                                Log.e("haser", "getServerList");
                                loadServerList();
                                break;
                            case "vpnprotocolikeyv2":
                                loadServerList();
                                break;
                            case "vpnprotocolautomatic":
                                Log.e("haser", "getServerList");
                                loadServerList();
                                break;
                        }
                    }
                } else {
                    Log.e("haser", "else3");
                    statusText.setVisibility(View.GONE);
                    redirectToLoginDelayed();
                }
            }
        } else {
            Log.e("haser", "else2");
            statusText.setVisibility(View.GONE);
            // Reached when the stored device or package hash does not match.
            redirectToLoginDelayed();
        }
    }

    private void initialize() {
        deviceHash = AppUtils.hash(DeviceInfo.getDeviceId());
        loginPresenter = new LoginPresenter(this, this);
        panelPresenter = new ConnectionChecker(this, this);

        // A non-empty saved SERVERURL replaces AppConfig.serverUrl. An empty one leaves the
        // configured value in place.
        String SERVERURL = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("SERVERURL", "");
        if(!SERVERURL.equalsIgnoreCase("")){
            AppConfig.serverUrl = SERVERURL;
        }

        loginPrefs = getSharedPreferences("loginPrefs", 0);
        rememberMePrefs = getSharedPreferences("sharedprefremberme", 0);

        packageName = context.getApplicationContext().getPackageName();
        // The key used here is the current value of AppConfig.serverUrl, not a fixed name.
        serverUrl = loginPrefs.getString(AppConfig.serverUrl, "");
        username = loginPrefs.getString("username", "");
        password = loginPrefs.getString("password", "");
        serviceId = loginPrefs.getString("service_id", "");
        // deviceId comes from AppUtils.getDeviceHash, while deviceHash above hashes
        // DeviceInfo.getDeviceId(). The onCreate check needs the two to be equal.
        deviceId = AppUtils.getDeviceHash(context);
        prefsEditor = loginPrefs.edit();

        vpnHash = AppUtils.hash(de.blinkt.openvpn.core.b_2.g());
        protocolStore = new PreferenceStore(context);
        lastProtocol = protocolStore.getVpnProtocol(context);

        setupSpinnerAnimation();
        // The spinner keeps turning until the activity finishes.
        startSpinner();
    }

    /**
     * Sends the login request through LoginPresenter. The answer is handled in onLoginValidated.
     */
    public final void loginWithCredentials(String username, String password) {
        loginPresenter.login(username, password);
    }

    /**
     * Posts the move to the login screen delayDelay of delayMs (1000 ms) on the calling thread's
     * looper. Several failure paths can call this, but navigationPending lets only the first
     * posted runnable start LoginActivity.
     */
    public final void redirectToLoginDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (navigationPending) {
                    navigationPending = false;
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                }
            }
        }, delayMs);
    }

    /**
     * Asks panelPresenter to check the connection. An IOException is only printed, which leaves
     * the splash screen showing.
     */
    private void loadUserServices() {
        if(panelPresenter != null){
            try {
                panelPresenter.checkConnection();
            }catch (IOException exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds a rotation that repeats forever at 200 ms per turn with a linear interpolator. It
     * stays null if context is null, and startSpinner then does nothing.
     */
    public final void setupSpinnerAnimation() {
        if (context != null) {
            spinnerAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
            spinnerAnimation.setInterpolator(new LinearInterpolator());
            spinnerAnimation.setRepeatCount(Animation.INFINITE);
            spinnerAnimation.setDuration(200);
        }
    }

    public final void startSpinner() {
        ImageView spinnerView = findViewById(R.id.spinner);
        if (spinnerAnimation != null) {
            spinnerView.startAnimation(spinnerAnimation);
        }
    }

    /**
     * Each call makes a new loader with this activity as listener. The server JSON reply is
     * handled in onResponse.
     */
    private void loadServerList() {
        serverListLoader = new ServerListLoader(this);
        serverListLoader.setListener(this);
        serverListLoader.fetchServers();
    }

    /**
     * Required by the listener interface. Loading state is not shown here.
     */
    @Override
    public void onStatusChanged(boolean loading) {}

    /**
     * Keeps only the services whose status is "active" (case ignored). Exactly one active service
     * is selected and saved. With several, the saved service_id is restored if it matches, and
     * otherwise the user picks on MultipleServicesActivity. For example, three services with two
     * active and none matching the saved id open the picker.
     */
    @Override
    public void onServicesReceived(getServicesPanelCallback response) {
        ArrayList<getServicesPojo> activeServices = new ArrayList<>();

        // When success is not true, the loop is skipped, activeServices stays empty, and the size
        // check below ends in goToLoginWithError.
        if (response.getSuccess() != null && response.getSuccess().equals(true)) {
            if ((response.getServices() != null) && (response.getServices().size() > 0)) {
                for (int i = 0; i < response.getServices().size(); i++) {
                    if (response.getServices().get(i).getStatus().equalsIgnoreCase("active")) {
                        activeServices.add(response.getServices().get(i));
                    }
                }
            } else {
                goToLoginWithError();
                return;
            }
        }

        // The full active list is stored before selection, so the picker screen can read it from
        // ServiceSelector.
        ServiceSelector.getInstance().setServices(activeServices);

        if (activeServices.size() == 1) {
            ServiceSelector.getInstance().setSelectedService(activeServices.get(0));
            if (serviceId.equals(activeServices.get(0).getId().toString())) {
                loadServerList();
            } else {
                if (prefsEditor != null) {
                    prefsEditor.putString("service_id", activeServices.get(0).getId().toString());
                    prefsEditor.putString("active_user_id", activeServices.get(0).getUserId().toString());
                    prefsEditor.apply();
                }
                loadServerList();
            }
        } else if (activeServices.size() > 1) {
            // Returns after the first service whose id equals the saved serviceId, so the picker
            // is skipped only when a match is found.
            if (!serviceId.isEmpty()) {
                for (int i = 0; i < activeServices.size(); i++) {
                    if (serviceId.equals(activeServices.get(i).getId().toString())) {
                        ServiceSelector.getInstance().setSelectedService(activeServices.get(i));
                        loadServerList();
                        return;
                    }
                }
            }
            Intent multipleIntent = new Intent(getApplicationContext(), MultipleServicesActivity.class);
            startActivity(multipleIntent);
            finish();
        } else {
            // Zero active services, including a response whose success is not true.
            goToLoginWithError();
        }
    }

    /**
     * Opens the login screen at once, without the delay or the navigationPending guard.
     */
    public final void goToLoginWithError() {
        Intent errorIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // The "error" action lets LoginActivity tell this exit apart from a normal redirect.
        errorIntent.setAction("error");
        startActivity(errorIntent);
        finish();
    }

    /**
     * Login counts only when success is true and a non-empty access token is present. Then the
     * credentials read at startup and the token are saved, and services are requested. Any other
     * result sends the user to login after the delay.
     */
    @Override
    public void onLoginValidated(validateLoginPanelCallback response) {
        if ((response != null) && (response.getSuccess() != null) && (response.getSuccess().equals(true))) {
            if ((response.getAccessToken() != null) && (!response.getAccessToken().isEmpty())) {
                prefsEditor.putString("username", username);
                prefsEditor.putString("password", password);
                prefsEditor.putString("bearer_token", response.getAccessToken());
                prefsEditor.apply();
                loadUserServices();
            } else {
                redirectToLoginDelayed();
            }
        } else {
            redirectToLoginDelayed();
        }
    }

    /**
     * Required by the interface. It is not used on this screen.
     */
    @Override
    public void onMaxConnectionReceived(GetMaxConnectionCallback response) {}

    /**
     * Any request error from the listeners ends on the login screen after delayMs.
     */
    @Override
    public void onRequestError(String errorMsg) {
        redirectToLoginDelayed();
    }

    /**
     * Deletes everything under the app's files directory, including the directory itself, before
     * parsing. Parsing runs off the main thread and its result decides where to go next.
     */
    @Override
    public void onResponse(String response) {
        deleteRecursively(getFilesDir());
        parseServerList(response);
    }

    /**
     * Parses the JSON, probes latency and fills ServerCache on a dedicated HandlerThread. All
     * navigation is posted back to mainHandler because activities must be started from the main
     * thread.
     */
    private void parseServerList(String response) {
        HandlerThread parsingThread = new HandlerThread("ServerParsingThread");
        parsingThread.start();
        Handler parsingHandler = new Handler(parsingThread.getLooper());
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Any exception inside, such as a missing "success" or "servers" key, is caught at the
        // bottom and turned into a delayed redirect to login.
        parsingHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rootObject = new JSONObject(response);
                    String successFlag = rootObject.getString("success");
                    // getString returns text, so the case-insensitive comparison accepts both the
                    // JSON boolean true and the string "TRUE".
                    if ((successFlag != null) && (!successFlag.isEmpty()) && (successFlag.equalsIgnoreCase("true"))) {
                        if (rootObject.getJSONObject("servers") != null) {
                            JSONObject serverCategories = rootObject.getJSONObject("servers").getJSONObject("server");

                            ArrayList<ServerListModel> allFlatServers = new ArrayList<>();
                            ArrayList<ArrayList<ServerListModel>> groupedServerList = new ArrayList<>();

                            // Each key under servers.server becomes one group, and the key is
                            // saved as the group name of every server in it.
                            Iterator<String> categoryKeys = serverCategories.keys();
                            while (categoryKeys.hasNext()) {
                                ArrayList<ServerListModel> serverGroup = new ArrayList<>();
                                String categoryName = categoryKeys.next();
                                JSONArray groupServers = serverCategories.getJSONArray(categoryName);

                                    if ((groupServers != null) && (groupServers.length() != 0)) {
                                        for (int j = 0; j < groupServers.length(); j++) {
                                            ServerListModel server = new ServerListModel();
                                            try {
                                                server.setServerName(String.valueOf(groupServers.getJSONObject(j).get("server_name")));
                                                server.setFlagURL(String.valueOf(groupServers.getJSONObject(j).get("flag")));
                                                server.setServerIP(String.valueOf(groupServers.getJSONObject(j).get("server_ip")));
                                                server.setServerPort_OpenVPN(String.valueOf(groupServers.getJSONObject(j).get("server_port")));
                                                server.setType(String.valueOf(groupServers.getJSONObject(j).get("server_category")));
                                                server.setServerId(String.valueOf(groupServers.getJSONObject(j).get("id")));
                                                server.setOVPN(String.valueOf(groupServers.getJSONObject(j).get("ovpn")));
                                                server.setStatus(String.valueOf(groupServers.getJSONObject(j).get("status")));
                                                server.setServerEnabledOrDisabled(String.valueOf(groupServers.getJSONObject(j).get("server_status")));
                                                server.setGroupName(categoryName);

                                                // The ping runs one at a time for every server on
                                                // this thread, so the total parse time grows with
                                                // the server count times the probe time.
                                                try {
                                                    Float latency = LatencyProbe.forAddress(String.valueOf(groupServers.getJSONObject(j).get("server_ip")))
                                                            .setTimeout(AppConfig.latencyTimeout)
                                                            .ping()
                                                            .getLatency();
                                                    server.setLatency(latency);
                                                } catch (Exception exception) {
                                                    // A failed probe gets latency timeout + 1000. For
                                                    // example, a timeout of 2000 gives 3000, so that
                                                    // server sorts after any server that answered within
                                                    // the timeout.
                                                    server.setLatency((float) (AppConfig.latencyTimeout + 1000));
                                                }
                                            } catch (Exception exception) {
                                                // A server missing any required field is skipped
                                                // entirely. It appears in neither the flat list nor
                                                // its group.
                                                exception.printStackTrace();
                                                continue;
                                            }
                                            allFlatServers.add(server);
                                            serverGroup.add(server);
                                        }
                                    }
                                    if (!serverGroup.isEmpty()) {
                                        groupedServerList.add(serverGroup);
                                    }
                            }

                            // Only servers that are both "Enabled" and "Online" (case ignored) go
                            // into the sorted list. The groups still hold every parsed server.
                            ArrayList<ServerListModel> validServers = new ArrayList<>();
                            for (ServerListModel server : allFlatServers) {
                                if ("Enabled".equalsIgnoreCase(server.getServerEnabledOrDisabled()) &&
                                        "Online".equalsIgnoreCase(server.getStatus())) {
                                    validServers.add(server);
                                }
                            }

                            // Sorts by ascending latency. For example, servers at 45, 120 and 3000
                            // (a failed probe) end up in that order, so the fastest comes first.
                            Collections.sort(validServers, new Comparator<ServerListModel>() {
                                @Override
                                public int compare(ServerListModel lhs, ServerListModel rhs) {
                                    return lhs.getLatency().compareTo(rhs.getLatency());
                                }
                            });

                            // Both lists are stored before the main screen starts, so
                            // LaunchVPN_IKEV2 can read them from ServerCache.
                            ServerCache.getInstance().setServers(validServers);
                            ServerCache.getInstance().setServerGroups(groupedServerList);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent launchIntent = new Intent(SplashActivity.this, LaunchVPN_IKEV2.class);
                                    startActivity(launchIntent);
                                    finish();
                                }
                            });
                        } else {
                            mainHandler.post(() -> redirectToLoginDelayed());
                        }
                    } else {
                        mainHandler.post(() -> redirectToLoginDelayed());
                    }
                } catch (Exception exception) {
                    // Parse failures take the same delayed path to login as a response where
                    // success is false.
                    mainHandler.post(() -> redirectToLoginDelayed());
                }
            }
        });
        // quitSafely lets messages already in the queue run before the looper stops. The posted
        // parsing runnable therefore still runs, and the thread ends once it is done.
        parsingThread.quitSafely();
    }

    /**
     * Goes depth-first, deleting children before their parent, because File.delete only removes a
     * directory once it is empty.
     */
    public void deleteRecursively(File target) {
        if (target.isDirectory()) {
            for (File child : target.listFiles()) {
                deleteRecursively(child);
            }
        }
        target.delete();
    }

}
