/*
 * Runs a VPN client's sign-in screen. It reads and checks the form, then chains asynchronous
 * callbacks from login through service lookup to server-list loading, and finally opens the VPN
 * launcher screen. A login click disables the buttons, starts the button and title animations,
 * optionally runs an internet check, and then calls the presenter. onLoginValidated saves the
 * credentials and asks for the user's services, onServicesReceived picks one or opens a chooser,
 * and onResponse parses the server list on a worker thread. The username, password and serverUrl
 * fields set at click time are the values persisted later, and every failure path restores the
 * button through hideProgressAndShowTitle.
 */
package com.valtavo.intothedarknew.view.activities;

import app.data.ServiceSelector;
import app.data.ServerCache;
import helpers.SpringInterpolator;

import base.BaseActivity;

import app.callback.PanelListener;
import app.callback.ServiceListener;
import app.callback.LoginListener;
import app.callback.ServiceCallback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.callbacks.validateLoginPanelCallback;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;
import com.wireguard.android.backend.Tunnel;

import de.blinkt.openvpn.LaunchVPN_IKEV2;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import device.DeviceInfo;

import app.vpn.AppConfig;
import app.vpn.ServerListLoader;
import app.vpn.InternetCheckTask;
import app.vpn.PreferenceStore;
import app.vpn.AppUtils;

import tunnel.TunnelManager;

import presenter.LoginPresenter;
import presenter.ConnectionChecker;

import app.network.LatencyProbe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each listener interface implemented here is a channel through which the presenter, the loaders
 * or the internet-check task report back, and each callback below handles one step of the login
 * chain.
 */
public class LoginActivity extends BaseActivity implements PanelListener, ServiceListener, LoginListener, View.OnClickListener, ServiceCallback {
    /**
     * Static, so a value set by one instance in initViews stays visible to later instances; it is
     * compared against deviceId there.
     */
    public static String deviceHash;
    public static String packageName;
    public ImageView passwordToggle;
    public LinearLayout footerLayout;
    public Animation fadeAnimation;
    public SpringInterpolator springInterpolator;
    public FrameLayout loginButton;
    public LinearLayout loginButtonLayout;
    public TextView titleText;
    public ProgressBar progressBar;
    public ShimmerTextView shimmerText;
    public Shimmer shimmerAnimator;
    public CheckBox rememberMeCheckBox;
    public TextView forgotPasswordText;
    public TextView qrCodeText;
    public EditText serverUrlField;
    public LinearLayout signupLayout;
    public Context appContext;
    public ArrayList servers = new ArrayList();
    public Spinner serverSpinner;
    public LinearLayout serverLayout;
    public String savedUsername = "";
    public LoginPresenter loginPresenter;
    public String savedPassword = "";
    public SharedPreferences loginPrefs;
    public SharedPreferences.Editor loginPrefsEditor;
    public String deviceId;
    public SharedPreferences rememberMePrefs;
    public SharedPreferences.Editor rememberMeEditor;
    public boolean loginInProgress = false;
    /**
     * Set in initViews and compared against packageName there to decide serverAvailable.
     */
    public String vpnKey;
    public String serverIp = "";
    public FileInputStream configStream = null;
    public IOpenVPNServiceInternal vpnService;
    /**
     * Filled from the form in onClick and read again in onLoginValidated, so the saved values are
     * the ones that were validated, even if the user edits the fields while the request is in
     * flight.
     */
    public String username = "", password = "";
    public String serverUrl = "";
    public int serviceIndex = -1;
    public String vpnServerId = "";
    public String selectedProtocol;
    public String selectedServerName = "";
    public String selectedProfile = "";
    public ConnectionChecker userServicesLoader;
    /**
     * Encodes password visibility: -1 means masked and 0 means shown. The toggle listener in
     * onCreate moves the value between these two states.
     */
    public int passwordVisibilityState = -1;
    public ServerListLoader serverListLoader = null;
    /**
     * Starts as true. initViews sets it to false when its identity comparison fails, and after
     * that the login and QR actions in onClick only disable the buttons, with no message.
     */
    public Boolean serverAvailable = true;
    public String authToken = "";
    public EditText usernameField;
    public EditText passwordField;
    public LinearLayout loadingContainer;
    public String pendingServerUrl = "";
    public TunnelManager wireGuardBackend;
    /**
     * -1 means the login response carried no user id; onLoginValidated writes the id to the
     * remember-me store only when it differs from -1.
     */
    public int userId = -1;
    public PreferenceStore protocolHelper;
    /**
     * Set once stopRunningVpn binds the OpenVPN service, so that onDestroy knows an unbind is
     * owed; unbinding a connection that was never bound makes Android throw.
     */
    public boolean vpnServiceBound = false;
    /**
     * Used only to reach the OpenVPN service long enough to stop a tunnel left running from an
     * earlier session; stopRunningVpn binds it.
     */
    public ServiceConnection vpnServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
            // The profile is marked disconnected and a stop is requested only when VpnStatus
            // reports an active VPN; otherwise the binding just stores the interface.
            if (VpnStatus.isVPNActive()) {
                ProfileManager.setConnectedVpnProfileDisconnected(appContext);
                if (vpnService != null) {
                    try {
                        vpnService.stopVPN(false);
                    } catch (Exception e2) {
                        // Failures go to VpnStatus's log instead of propagating, so a failed stop
                        // leaves the login screen usable.
                        VpnStatus.logException(e2);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that no later call goes through a dead binder.
            vpnService = null;
        }
    };

    /**
     * Depth-first: children are deleted before their directory, because File.delete cannot remove
     * a non-empty directory. Return values are ignored, so anything that cannot be deleted stays
     * in place without notice.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * All five views share the onClick switch below; a view id without a matching case falls to
     * default and does nothing.
     */
    private void setClickListeners() {
        rememberMeCheckBox.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        qrCodeText.setOnClickListener(this);
        signupLayout.setOnClickListener(this);
    }

    /**
     * Creates a new single-thread executor on every call. Calling shutdown right after execute
     * still lets the queued parse finish, after which the thread ends, so no executor outlives its
     * task.
     */
    public final void parseServerListAsync(String responseBodyStr) {
        // Run parsing on a background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // parseServerList pings every server, so it must stay off the main thread; it posts all of
        // its UI effects back through runOnUiThread.
        executor.execute(() -> parseServerList(responseBodyStr));
        executor.shutdown();
    }

    /**
     * Animate the login button width to the target width.
     */
    public final void animateButtonWidth() {
        // Animates from the button's current measured width to the dimension resource; if the view
        // has not been measured yet, the start value is 0.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(
                loginButton.getMeasuredWidth(),
                getButtonTargetWidth()
        );
        // Each frame writes the width into the existing LayoutParams and calls requestLayout,
        // because changing the params alone does not trigger a new measure pass.
        widthAnimator.addUpdateListener(animator -> {
            int val = (int) animator.getAnimatedValue();
            ViewGroup.LayoutParams params = loginButton.getLayoutParams();
            params.width = val;
            loginButton.requestLayout();
        });
        // 250 ms, the same duration as the title fade in fadeOutTitle, so the button narrows while
        // the title disappears.
        widthAnimator.setDuration(250);
        widthAnimator.start();
    }

    /**
     * Get the width the login button animates to.
     */
    public final int getButtonTargetWidth() {
        // getDimension already returns pixels scaled for the screen; the cast truncates any
        // fraction.
        return (int) getResources().getDimension(R.dimen.loginbutton_width);
    }

    /**
     * Stop a VPN that is still running for the selected protocol.
     */
    public final void stopRunningVpn() {
        // The stored protocol preference decides which backend is checked; any value other than
        // the two matched strings does nothing.
        String protocol = protocolHelper.getVpnProtocol(appContext);
        if (protocol.equals("vpnprotocolwireguard")) {
            wireGuardBackend = TunnelManager.getInstance(getApplicationContext());
            // Only a tunnel in the UP state is stopped; an exception is logged so that a failed
            // stop does not block the screen.
            if (wireGuardBackend.getCurrentState() == Tunnel.State.UP) {
                try {
                    wireGuardBackend.stopTunnel();
                } catch (Exception e) {
                    Log.e("Exception ", e.toString());
                }
            }
        } else if (protocol.equals("vpnprotocolopenvpn")) {
            // For OpenVPN the stop happens asynchronously: the binding leads to
            // onServiceConnected, and that callback performs the stop.
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);
            // Marks that onDestroy must unbind vpnServiceConnection.
            vpnServiceBound = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when stopRunningVpn ran the OpenVPN branch.
        if (vpnServiceBound) {
            unbindService(vpnServiceConnection);
        }
    }


    /**
     * Hide progress bar and show title.
     */
    public final void hideProgressAndShowTitle() {
        // The one-second delay lets the animations started by load finish before the state is
        // reverted. new Handler() uses the calling thread's Looper, so callers must be on a Looper
        // thread, which in practice means the UI thread; every caller here is either a UI callback
        // or posted with runOnUiThread.
        new Handler().postDelayed(() -> {
            // 1. Animate progress bar fade-out
            progressBar.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The steps below run only after the spinner reaches alpha 0, so the
                            // title never overlaps a visible spinner.
                            super.onAnimationEnd(animation);

                            // 2. Show title text
                            titleText.setVisibility(View.VISIBLE);
                            titleText.setAlpha(1f);

                            // 3. Restore FrameLayout elevation
                            loginButton.setElevation(4);

                            // 4. Reset the button width
                            ViewGroup.LayoutParams params = loginButton.getLayoutParams();
                            // Converts a fixed 780 dp to pixels by multiplying by the display
                            // density; at density 2.0 this gives 1560 px. This width is
                            // independent of getButtonTargetWidth, which drives the shrink
                            // animation.
                            params.width = (int) (780 * getResources().getDisplayMetrics().density); // dp → px
                            loginButton.requestLayout();

                            // The buttons are enabled last, so they cannot be pressed while the
                            // reset is still in progress.
                            enableButtons();
                        }
                    })
                    .start();

        }, 1000);
    }


    /**
     * Fade out title with animation.
     */
    public final void fadeOutTitle() {
        // The spinner is shown only from the fade's end listener, so the title and the spinner are
        // never visible at the same time.
        titleText.animate()
                .alpha(0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showProgress();
                    }
                })
                .start();
    }

    /**
     * Start all initial animations for view elements.
     */
    public void startInitialAnimations() {
        // Animate input fields with a fade animation
        if (usernameField != null && passwordField != null && fadeAnimation != null) {
            // Both fields share one Animation instance, which startFieldAnimations later gives a
            // new interpolator and restarts.
            usernameField.startAnimation(fadeAnimation);
            passwordField.startAnimation(fadeAnimation);
        }

        // The loading container appears only after this method's 500 ms delay.
        startLoadingAnimation();
    }

    /**
     * Fetch the server list.
     */
    public final void loadServerList() {
        // Builds a new loader for each fetch and registers this activity as its listener; the list
        // body comes back through the callbacks implemented here.
        serverListLoader = new ServerListLoader(this);
        serverListLoader.setListener(this);
        serverListLoader.fetchServers();
    }

    /**
     * Load user services if applicable.
     */
    public final void loadUserServices() {
        // Does nothing when userServicesLoader is null. With the internet check enabled, the work
        // resumes in onInternetCheckResult under the getUserServices tag instead of running here.
        if (userServicesLoader != null) {
            if (AppConfig.internetCheckEnabled) {
                new InternetCheckTask(appContext, "getUserServices").execute();
            } else {
                try {
                    userServicesLoader.checkConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Validate login form input fields.
     *
     * @param username The entered username
     * @param password The entered password
     * @return true if credentials are valid, false otherwise
     */
    public final boolean validateCredentials(String username, String password) {
        // The checks run in order: both fields empty, username empty, password empty, and finally
        // the server URL in custom server mode. The first failing check shows its toast and
        // returns false. null and empty strings are treated the same, and the first two cases show
        // the same message.
        if ((username == null || username.isEmpty()) && (password == null || password.isEmpty())) {
            Toast.makeText(this, getResources().getString(R.string.msg_enter_username_password), Toast.LENGTH_LONG).show();
            return false;
        } else if (username == null || username.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.msg_enter_username_password), Toast.LENGTH_LONG).show();
            return false;
        } else if (password == null || password.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.msg_enter_password), Toast.LENGTH_LONG).show();
            return false;
        } else {
            // Checks the serverUrl field that onClick copied from the form, not a parameter;
            // outside custom server mode the URL is never required.
            if (AppConfig.customServerMode) {
                if (serverUrl == null || serverUrl.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.msg_enter_server_url), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Launch LaunchVPN_IKEV2 and finish current one.
     */
    public final void launchVpnActivity() {
        // finish removes the login screen, so going back from the launcher does not return here.
        Intent intent = new Intent(this, LaunchVPN_IKEV2.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handle a failure while parsing the server list.
     */
    public final void onServerListError() {
        // Runs on the UI thread for any exception thrown while parsing, including malformed JSON
        // and missing keys. It restores the button and shows the not-responding message.
        hideProgressAndShowTitle();
        loginButton.setClickable(true);
        AppUtils.showMessage(this, getResources().getString(R.string.server_not_responding));
    }


    /**
     * Clears the app's files directory and parses the received server list.
     */
    @Override
    public void onResponse(String serverListBodyStr) {
        // Runs on the calling thread and empties the private files directory before the
        // asynchronous parse starts.
        deleteRecursively(getFilesDir());
        parseServerListAsync(serverListBodyStr);
    }

    /**
     * Expects a JSON object whose "success" string equals "true" (case ignored) and whose
     * servers.server object maps group names to arrays of server objects. Runs on a worker thread
     * and uses runOnUiThread for every UI effect.
     */
    public final void parseServerList(String responseBodyStr) {
        try {
            JSONObject jsonObject = new JSONObject(responseBodyStr);
            // getString throws when "success" is missing, so that case reaches the outer catch and
            // onServerListError rather than showServerError.
            String result = jsonObject.getString("success");

            if (result != null && !result.isEmpty() && result.equalsIgnoreCase("true")) {
                // org.json's getJSONObject throws on a missing key instead of returning null, so a
                // missing "servers" also ends in the outer catch.
                if (jsonObject.getJSONObject("servers") != null) {

                    JSONObject serverGroups = jsonObject.getJSONObject("servers").getJSONObject("server");

                    ArrayList<ServerListModel> allServers = new ArrayList<>();
                    ArrayList<ArrayList<ServerListModel>> groupedServers = new ArrayList<>();

                    // groupedServers follows the key iteration order of serverGroups.
                    Iterator<String> groupNames = serverGroups.keys();

                    while (groupNames.hasNext()) {
                        ArrayList<ServerListModel> list = new ArrayList<>();
                        String groupName = groupNames.next();
                        // A group value that is not an array throws here, outside the per-server
                        // catch, and so aborts the whole parse.
                        JSONArray groupServers = serverGroups.getJSONArray(groupName);

                        // Empty groups are skipped and never reach groupedServers.
                        if (groupServers == null || groupServers.length() == 0) {
                            continue;
                        }

                        for (int i = 0; i < groupServers.length(); i++) {
                            ServerListModel model = new ServerListModel();
                            try {
                                // get throws on a missing key, so a server lacking any one of
                                // these fields is dropped alone through the catch below, while the
                                // rest of its group is kept.
                                model.setServerName(String.valueOf(groupServers.getJSONObject(i).get("server_name")));
                                model.setFlagURL(String.valueOf(groupServers.getJSONObject(i).get("flag")));
                                model.setServerIP(String.valueOf(groupServers.getJSONObject(i).get("server_ip")));
                                model.setServerPort_OpenVPN(String.valueOf(groupServers.getJSONObject(i).get("server_port")));
                                model.setType(String.valueOf(groupServers.getJSONObject(i).get("server_category")));
                                model.setServerId(String.valueOf(groupServers.getJSONObject(i).get("id")));
                                model.setOVPN(String.valueOf(groupServers.getJSONObject(i).get("ovpn")));
                                model.setStatus(String.valueOf(groupServers.getJSONObject(i).get("status")));
                                model.setServerEnabledOrDisabled(String.valueOf(groupServers.getJSONObject(i).get("server_status")));
                                model.setGroupName(groupName);

                                try {
                                    // Each server is probed in turn on this worker thread, so in
                                    // the worst case the total parse time is roughly the server
                                    // count multiplied by the probe timeout.
                                    LatencyProbe probe = LatencyProbe.forAddress(String.valueOf(groupServers.getJSONObject(i).get("server_ip")));
                                    float latencyMs = probe.setTimeout(AppConfig.latencyTimeout).ping().getLatency();
                                    model.setLatency(latencyMs);
                                } catch (Exception e) {
                                    // An unreachable server gets the timeout plus 1000; with a
                                    // 2000 timeout it records 3000, which places it after the
                                    // servers that answered within the timeout.
                                    model.setLatency((float) (AppConfig.latencyTimeout + 1000));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }

                            allServers.add(model);
                            list.add(model);
                        }

                        // A group whose servers all failed to parse adds no empty list.
                        if (!list.isEmpty()) {
                            groupedServers.add(list);
                        }
                    }

                    // Only servers with server_status "Enabled" and status "Online" (case ignored)
                    // enter the flat list; groupedServers keeps every parsed server regardless of
                    // these values.
                    ArrayList<ServerListModel> filteredList = new ArrayList<>();
                    for (ServerListModel server : allServers) {
                        if ("Enabled".equalsIgnoreCase(server.getServerEnabledOrDisabled()) &&
                                "Online".equalsIgnoreCase(server.getStatus())) {
                            filteredList.add(server);
                        }
                    }
                    // Ascending latency puts the fastest server first; latencies 120, 45 and 3000
                    // are sorted to 45, 120, 3000.
                    Collections.sort(filteredList, (o1, o2) -> o1.getLatency().compareTo(o2.getLatency()));

                    // Both caches are written before the hand-off is posted, so the screen started
                    // by launchVpnActivity can read them.
                    ServerCache.getInstance().setServers(filteredList);
                    ServerCache.getInstance().setServerGroups(groupedServers);

                    // The launch happens even when the filtered list is empty.
                    runOnUiThread(this::launchVpnActivity);
                } else {
                    runOnUiThread(this::showServerError);
                }
            } else {
                // Reached when "success" is present but not "true".
                runOnUiThread(this::showServerError);
            }
        } catch (Exception e) {
            runOnUiThread(this::onServerListError);
        }
    }

    /**
     * After 500 ms, makes the loading container visible and starts a linear fade that repeats
     * without end in 50 ms cycles, then passes that animation to onLoadingAnimationStart.
     */
    public final void startLoadingAnimation() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation loadingAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingAnimation.setRepeatCount(Animation.INFINITE);
                loadingAnimation.setDuration(50);

                if (loadingContainer != null) {
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingContainer.startAnimation(loadingAnimation);
                    onLoadingAnimationStart(loadingAnimation);
                }
            }
        }, 500);
    }

    /**
     * Empty hook; it is not final, so a subclass can react to the looping animation.
     */
    public void onLoadingAnimationStart(Animation loadingAnimation) {
    }


    /**
     * In custom server mode, the trimmed field text becomes AppConfig.serverUrl and is also stored
     * under SERVERURL in the default preferences. Both writes happen before login is called.
     */
    public final void saveServerUrlAndLogin() {
        if (AppConfig.customServerMode) {
            // Store the server URL
            AppConfig.serverUrl = serverUrlField.getText().toString().trim();
            // Save the server URL into SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SERVERURL", serverUrlField.getText().toString().trim());
            editor.apply();
        }
        loginPrefsEditor.putString(AppConfig.serverUrl, serverUrlField.getText().toString());
        loginPrefsEditor.apply();

        // Uses the username and password captured in onClick, not the current field contents.
        loginPresenter.login(username, password);
    }

    @Override
    public void onStatusChanged(boolean status) {

    }

    /**
     * Starts the button width animation and the title fade together; the fade's end listener then
     * shows the spinner.
     */
    public void load(View v) {
        animateButtonWidth();
        //Fade out titleText
        fadeOutTitle();
    }

    /**
     * Opens the home screen instead of calling super, so this activity is not finished and stays
     * in its task.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.qr_code_text): {
                // When serverAvailable is false, each guarded action only disables the buttons and
                // shows no message.
                if (serverAvailable) {
                    Intent i = new Intent(this, QrCodeScannerActivity.class);
                    startActivity(i);
                } else {
                    disableButtons();
                }
                break;
            }
            case (R.id.login_button): {
                // Copies the field text into instance fields so that the later callbacks persist
                // exactly the values that passed validation.
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                if (AppConfig.customServerMode) {
                    serverUrl = serverUrlField.getText().toString();
                }
                if (validateCredentials(username, password)) {
                    if (serverAvailable) {
                        // Disabling the buttons before the animation blocks a second submit while
                        // the request runs.
                        disableButtons();
                        load(view);
                        // With the check enabled, the login resumes in onInternetCheckResult under
                        // the validateLogin tag.
                        if (AppConfig.internetCheckEnabled) {
                            new InternetCheckTask(appContext, "validateLogin").execute();
                        } else {
                            saveServerUrlAndLogin();
                        }
                    } else {
                        disableButtons();
                    }
                }
                break;
            }
            case (R.id.forgot_password_text): {
                // In custom server mode the user types the panel address into a dialog; otherwise
                // a fixed page opens in the browser.
                if (AppConfig.customServerMode) {
                    showForgotPasswordDialog();
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-panel.example/auth/forgot-password"));
                    startActivity(i);
                }
                break;
            }
            case (R.id.signup_layout): {
                // Follows the same split as forgot-password: a dialog in custom server mode,
                // otherwise AppConfig.signupUrl.
                if (AppConfig.customServerMode) {
                    showSignupDialog();
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.signupUrl));
                    startActivity(i);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // appContext is the activity itself; it is set first because initViews and the animations
        // read it.
        appContext = this;
        AppUtils.prepareActivity(this);

        // Any failure of the transition call is ignored so that it cannot stop creation.
        try {
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        } catch (Exception ignored) {
        }

        // Masking screenLayout keeps only the size bits. Only LARGE gets landscape, so XLARGE,
        // NORMAL and SMALL all stay portrait.
        int screenSize = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // initViews assigns every view and helper that the animation and listener code below
        // dereferences, so it must run first.
        initViews();
        startInitialAnimations();
        startFieldAnimations();

        // From -1 it shows the text and moves to 0; from any other value it masks the text and
        // decrements, so 0 returns to -1. The cursor is moved to the end after each change.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordVisibilityState == -1) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordToggle.setImageResource(R.drawable.ic_password_show);
                    passwordField.setSelection(passwordField.length());
                    passwordVisibilityState++;
                    return;
                }
                passwordVisibilityState--;
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordToggle.setImageResource(R.drawable.ic_password_hide);
                passwordField.setSelection(passwordField.length());
            }
        });

        // Runs after initViews, because every view passed here must already be found.
        bindFocusListeners();
        // Runs last, so any VPN left running from an earlier session is stopped once the screen is
        // set up.
        stopRunningVpn();
    }

    /**
     * Each view gets its own listener instance, which holds that view for the scale and background
     * changes.
     */
    public final void bindFocusListeners() {
        loginButton.setOnFocusChangeListener(new FocusEffectListener(loginButton));
        footerLayout.setOnFocusChangeListener(new FocusEffectListener(footerLayout));
        rememberMeCheckBox.setOnFocusChangeListener(new FocusEffectListener(rememberMeCheckBox));
        forgotPasswordText.setOnFocusChangeListener(new FocusEffectListener(forgotPasswordText));
        signupLayout.setOnFocusChangeListener(new FocusEffectListener(signupLayout));
        passwordToggle.setOnFocusChangeListener(new FocusEffectListener(passwordToggle));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Applies the transition again on every resume; failures are ignored as in onCreate.
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        } catch (Exception ignored) {
        }
    }

    public final void initViews() {
        // deviceId is a hash of the raw device id. deviceHash comes from a separate AppUtils call,
        // and the two are compared further down.
        deviceId = AppUtils.hash(DeviceInfo.getDeviceId());
        rememberMeCheckBox = findViewById(R.id.remember_me);
        serverLayout = findViewById(R.id.server_layout);
        serverSpinner = findViewById(R.id.changeServerUrl);
        signupLayout = findViewById(R.id.signup_layout);
        forgotPasswordText = findViewById(R.id.forgot_password_text);
        qrCodeText = findViewById(R.id.qr_code_text);
        serverUrlField = findViewById(R.id.serverUrlFiled);
        passwordToggle = findViewById(R.id.imgPassword);
        footerLayout = findViewById(R.id.footer_layout);
        usernameField = findViewById(R.id.usernamefield);
        passwordField = findViewById(R.id.passwordfield);
        loadingContainer = findViewById(R.id.loadingCon);

        packageName = appContext.getApplicationContext().getPackageName();
        loginButtonLayout = findViewById(R.id.login_button_layout);
        loginButton = findViewById(R.id.login_button);
        titleText = findViewById(R.id.title_text);
        progressBar = findViewById(R.id.progressBar);
        // One Animation instance is shared by all of the input fields.
        fadeAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
        springInterpolator = new SpringInterpolator(0.2, 20.0d);
        deviceHash = AppUtils.getDeviceHash(appContext);
        shimmerText = findViewById(R.id.shimmer_tv);
        shimmerAnimator = new Shimmer();
        // Shimmer runs with a 2000 ms duration after a 2000 ms start delay.
        shimmerAnimator.setDuration(2000).setStartDelay(2000);
        shimmerAnimator.start(shimmerText);
        // vpnKey is a hash of a value from the OpenVPN core package and is compared with
        // packageName below.
        vpnKey = AppUtils.hash(de.blinkt.openvpn.core.b_2.g());
        loginPresenter = new LoginPresenter(LoginActivity.this, this);
        userServicesLoader = new ConnectionChecker(this, this);
        protocolHelper = new PreferenceStore(appContext);
        // Read once at creation; stopRunningVpn reads the protocol preference again on its own.
        selectedProtocol = protocolHelper.getVpnProtocol(appContext);

        // loginPrefs holds the current session's credentials and token, while rememberMePrefs
        // holds the values restored into the form on the next start.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        rememberMePrefs = getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE);

        // These locals shadow the fields of the same names. Only the form is filled here; the
        // fields get their values at click time.
        String username = rememberMePrefs.getString("username", "");
        String password = rememberMePrefs.getString("password", "");
        String serverUrl = rememberMePrefs.getString("server_url", "");
        boolean rememberMe = rememberMePrefs.getBoolean("rememberMe", false);

        if (rememberMe) {
            rememberMeCheckBox.setChecked(true);
        }

        loginPrefsEditor = loginPrefs.edit();
        rememberMeEditor = rememberMePrefs.edit();

        Boolean showUrlField = AppConfig.customServerMode;
        if (showUrlField) {
            serverUrlField.setVisibility(View.VISIBLE);
        } else {
            serverUrlField.setVisibility(View.GONE);
        }

        if (rememberMe) {
            if (!username.isEmpty()) {
                usernameField.setText(username);
            }
            // A stored password equal to one fixed string is treated like an empty password and is
            // not put back in the field.
            if (!password.isEmpty() && !password.equals("fsd@#$%qrcode3485@$#%")) {
                passwordField.setText(password);
            }
            // The URL is restored only when the field is shown, that is, in custom server mode.
            if (showUrlField && serverUrl != null && !serverUrl.isEmpty()) {
                serverUrlField.setText(serverUrl);
            }
        }

        // When either value is null, serverAvailable stays true. Otherwise it becomes false unless
        // deviceHash equals deviceId and packageName equals vpnKey.
        if (deviceId != null && vpnKey != null) {
            if (deviceHash.equals(deviceId)) {
                if (deviceId != null) {
                    if (vpnKey != null) {
                        if (!packageName.equals(vpnKey))
                            serverAvailable = false;
                    }
                }
            } else {
                serverAvailable = false;
            }
        }

        setClickListeners();

        try {
            // When the activity is started with the action "error" (case ignored), a toast appears
            // on arrival.
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("error")) {
                    Toast.makeText(appContext, "No Service Found", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showProgress() {
        // Alpha is reset because hideProgressAndShowTitle leaves the bar fully transparent.
        progressBar.setAlpha(1f);
        // Tints the indeterminate drawable white through a SRC_IN color filter.
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void enableButtons() {
        // Both views must be non-null; if either is null, nothing changes.
        if (loginButtonLayout != null && loginButton != null) {
            loginButtonLayout.setEnabled(true);
            loginButton.setEnabled(true);
        }
    }

    public final void disableButtons() {
        if (loginButtonLayout != null && loginButton != null) {
            loginButtonLayout.setEnabled(false);
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void onLoginValidated(validateLoginPanelCallback response) {
        // Continues only when success is Boolean true and the token is non-empty. A missing token
        // restores the UI silently, while any other failure also shows the auth-failed message.
        if (response != null && response.getSuccess() != null && response.getSuccess().equals(true)) {
            if (response.getAccessToken() != null && !response.getAccessToken().isEmpty()) {
                // The session values are written before the remember-me branch, so they are saved
                // whatever the checkbox state.
                loginPrefsEditor.putString("username", username);
                loginPrefsEditor.putString("password", password);
                loginPrefsEditor.putString("bearer_token", response.getAccessToken());
                if (response.getUser() != null) {
                    if (response.getUser().getId() != null) {
                        userId = response.getUser().getId();
                    }
                }
                loginPrefsEditor.apply();

                // The checkbox is read when the response arrives, not when the button was clicked.
                if (rememberMeCheckBox.isChecked()) {
                    rememberMeEditor.putBoolean("rememberMe", true);
                    rememberMeEditor.putString("username", username);
                    rememberMeEditor.putString("password", password);

                    if (AppConfig.customServerMode) {
                        rememberMeEditor.putString("server_url", serverUrl);
                    }

                    if (userId != -1) {
                        rememberMeEditor.putInt("user_id_int", userId);
                    }
                    rememberMeEditor.apply();
                } else {
                    // An unchecked box removes every remember-me key, so the next start shows an
                    // empty form.
                    rememberMeEditor.remove("rememberMe");
                    rememberMeEditor.remove("username");
                    rememberMeEditor.remove("password");
                    rememberMeEditor.remove("user_id_int");

                    if (AppConfig.customServerMode) {
                        rememberMeEditor.remove("server_url");
                    }
                    rememberMeEditor.apply();
                }
                // Moves the chain on to the service lookup.
                loadUserServices();
            } else {
                loginButton.setClickable(true);
                hideProgressAndShowTitle();
            }
        } else {
            loginButton.setClickable(true);
            hideProgressAndShowTitle();
            AppUtils.showMessage(this, getResources().getString(R.string.auth_failed));
        }
    }

    @Override
    public void onRequestError(String customError) {
        // Every request error in the chain ends here; the caller's message is shown as given.
        loginButton.setClickable(true);
        hideProgressAndShowTitle();
        AppUtils.showMessage(this, customError);
    }


    /**
     * The tag names the step to resume. An unknown tag with a true status does nothing. A false
     * status resets the button and opens NoInternetActivity with the extra from=login.
     */
    @Override
    public void onInternetCheckResult(boolean status, String tag) {
        if (status) {
            try {
                switch (tag) {
                    case "validateLogin":
                        saveServerUrlAndLogin();
                        break;
                    case "getServerList":
                        loadServerList();
                        break;
                    case "getUserServices":
                        userServicesLoader.checkConnection();
                        break;
                }
            } catch (Exception e) {
                // Exceptions from a resumed step are only printed, so the progress UI stays as it
                // was.
                e.printStackTrace();
            }
        } else {
            loginButton.setClickable(true);
            hideProgressAndShowTitle();
            Intent i = new Intent(appContext, NoInternetActivity.class);
            i.putExtra("from", "login");
            appContext.startActivity(i);
        }
    }

    /**
     * Empty; a max-connection response has no effect on this screen.
     */
    @Override
    public void onMaxConnectionReceived(GetMaxConnectionCallback response) {
    }

    /**
     * Show a dialog asking for the panel URL and open its signup page.
     */
    public final void showSignupDialog() {
        // The dialog is not cancelable, so it closes only through its cancel button or after a URL
        // is opened.
        Dialog signupDialog = new Dialog(this);
        signupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signupDialog.setCancelable(false);
        signupDialog.setContentView(R.layout.access_panel_url);

        final TextView signupBtn = signupDialog.findViewById(R.id.connect_to_server);
        TextView cancel = signupDialog.findViewById(R.id.cancel_button);
        final TextView panelUrlField = signupDialog.findViewById(R.id.server_url_field);

        signupBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String panelUrl = panelUrlField.getText().toString().trim();
                // Empty input keeps the dialog open and shows a toast.
                if (panelUrl.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter server url", Toast.LENGTH_SHORT).show();
                } else {
                    String finalUrl = panelUrl;
                    if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                        finalUrl = "http://" + finalUrl;
                    }
                    if (!finalUrl.endsWith("/")) {
                        finalUrl = finalUrl + "/";
                    }

                    finalUrl = finalUrl + "auth/signup";

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    startActivity(i);
                    signupDialog.cancel();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signupDialog.cancel();
            }
        });

        signupDialog.show();
    }

    /**
     * Show a server error toast and make the login button clickable again.
     */
    public void showServerError() {
        hideProgressAndShowTitle();
        loginButton.setClickable(true);
        AppUtils.showMessage(this, getResources().getString(R.string.server_not_responding));
    }

    /**
     * Show forgot password dialog and open link.
     */
    public final void showForgotPasswordDialog() {
        // Uses the same layout and URL building as showSignupDialog, but without the empty-input
        // check, so an empty entry still produces a URL of the scheme plus the path.
        Dialog forgotPasswordDialog = new Dialog(this);
        forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forgotPasswordDialog.setCancelable(false);
        forgotPasswordDialog.setContentView(R.layout.access_panel_url);

        final TextView connectBtn = forgotPasswordDialog.findViewById(R.id.connect_to_server);
        TextView cancel = forgotPasswordDialog.findViewById(R.id.cancel_button);
        final TextView panelUrlField = forgotPasswordDialog.findViewById(R.id.server_url_field);

        connectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String panelUrl = panelUrlField.getText().toString().trim();
                String finalUrl = panelUrl;
                // The scheme and slash rules match those in showSignupDialog, so both dialogs
                // build URLs the same way for the same input.
                if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                    finalUrl = "http://" + finalUrl;
                }
                if (!finalUrl.endsWith("/")) {
                    finalUrl = finalUrl + "/";
                }

                finalUrl = finalUrl + "auth/forgot-password";

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                startActivity(i);
                forgotPasswordDialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPasswordDialog.cancel();
            }
        });

        forgotPasswordDialog.show();
    }

    /**
     * Callback for services received from API.
     */
    @Override
    public void onServicesReceived(getServicesPanelCallback response) {
        // Only services whose status is "active" (case ignored) are kept; a success value that is
        // not true, or an empty list, yields no services.
        ArrayList<getServicesPojo> activeServices = new ArrayList<>();
        if (response.getSuccess() != null && response.getSuccess().equals(true)) {
            if (response.getServices() != null && response.getServices().size() > 0) {
                for (int i = 0; i < response.getServices().size(); i++) {
                    if (response.getServices().get(i).getStatus().equalsIgnoreCase("active")) {
                        activeServices.add(response.getServices().get(i));
                    }
                }
            }
        }
        // For an empty list the UI is restored and a message shown, yet the empty list is still
        // stored below and no further step runs.
        if (activeServices.isEmpty()) {
            hideProgressAndShowTitle();
            AppUtils.showMessage(this, "No Service Found");
        }
        // Stored before branching, so both the single-service path and the chooser screen see the
        // same list.
        ServiceSelector.getInstance().setServices(activeServices);
        // With exactly one service it is selected, its ids are persisted and the server list is
        // loaded next. With more than one, MultipleServicesActivity takes over and this screen
        // finishes.
        if (activeServices.size() == 1) {
            ServiceSelector.getInstance().setSelectedService(activeServices.get(0));

            if (loginPrefsEditor != null) {
                // The ids are stored as strings through toString.
                loginPrefsEditor.putString("service_id", activeServices.get(0).getId().toString());
                loginPrefsEditor.putString("active_user_id", activeServices.get(0).getUserId().toString());
                loginPrefsEditor.apply();
            }
            if (AppConfig.internetCheckEnabled) {
                new InternetCheckTask(appContext, "getServerList").execute();
            } else {
                loadServerList();
            }
        } else if (activeServices.size() > 1) {
            Intent intent = new Intent(this, MultipleServicesActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Gives focus feedback: the view grows 6% on focus and returns to normal size on blur, and its
     * background is reset according to its tag.
     */
    public class FocusEffectListener implements View.OnFocusChangeListener {

        public final View view;

        public FocusEffectListener(View view) {
            this.view = view;
        }

        public final void animateAlpha(boolean hasFocus) {
            if (hasFocus) {
                float alpha = hasFocus ? 0.6f : 0.5f;
                if (view != null) {
                    // With a single value, ofFloat animates from the current alpha to the target
                    // over 150 ms.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alpha);
                    animator.setDuration(150);
                    animator.start();
                }
            }
        }

        /**
         * A single-value ofFloat starts from the property's current value, so a quick focus change
         * continues from wherever the last animation stopped.
         */
        public final void animateScaleX(float scale) {
            if (view != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", scale);
                animator.setDuration(150);
                animator.start();
            }
        }

        public final void animateScaleY(float scale) {
            if (view != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", scale);
                animator.setDuration(150);
                animator.start();
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                if (hasFocus) {
                    // A factor of 1.06 enlarges the view by 6% on each axis.
                    animateScaleX(1.06f);
                    animateScaleY(1.06f);
                    Log.e("id is", "" + view.getTag());

                    // Tags "1" and "2" move the cursor to the end of the username or password
                    // field; the tag decides which field, not the view that got focus.
                    if (view.getTag() != null && view.getTag().equals("1")) {
                        usernameField.setSelection(usernameField.length());
                    } else if (view.getTag() != null && view.getTag().equals("2")) {
                        passwordField.setSelection(passwordField.length());
                    }

                } else {
                    // On blur hasFocus is false, so the scale returns to 1.0.
                    float scale = hasFocus ? 1.06f : 1.0f;
                    animateScaleX(scale);
                    animateScaleY(scale);

                    animateAlpha(hasFocus);
                }
            } catch (Exception e) {
                // Exceptions are only printed, so the background reset below still runs.
                e.printStackTrace();
            }

            // Runs on both gain and loss of focus. Tag "5" gets the round button background, tag
            // "6" the QR image, and the other listed tags input_bg; untagged or unlisted views
            // keep their background.
            if (view != null && view.getTag() != null && view.getTag().equals("1")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("2")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("3")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("4")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("5")) {
                view.setBackgroundResource(R.drawable.bd_round_button);
            } else if (view != null && view.getTag() != null && view.getTag().equals("6")) {
                view.setBackgroundResource(R.drawable.img_qr_code);
            } else if (view != null && view.getTag() != null && view.getTag().equals("7")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("8")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("9")) {
                view.setBackgroundResource(R.drawable.input_bg);
            } else if (view != null && view.getTag() != null && view.getTag().equals("10")) {
                view.setBackgroundResource(R.drawable.input_bg);
            }
        }
    }

    /**
     * Called after startInitialAnimations in onCreate. It gives the shared fade the spring
     * interpolator and restarts it on the fields, and it shows the loading container at once,
     * ahead of that method's 500 ms delayed start. The URL field is animated only in custom server
     * mode.
     */
    public final void startFieldAnimations() {
        fadeAnimation.setInterpolator(springInterpolator);
        loadingContainer.setVisibility(View.VISIBLE);
        usernameField.startAnimation(fadeAnimation);
        passwordField.startAnimation(fadeAnimation);
        if (AppConfig.customServerMode) {
            serverUrlField.startAnimation(fadeAnimation);
        }
    }

}
