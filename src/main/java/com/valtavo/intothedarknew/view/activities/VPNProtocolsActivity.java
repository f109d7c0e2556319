/*
 * Shows a settings screen where the user picks the VPN protocol: Automatic, OpenVPN, IKEv2 or,
 * when AppConfig.advancedProtocolsEnabled is set, WireGuard. The choice is stored through
 * PreferenceStore, and the chosen row is marked by making only its check image visible. onCreate
 * binds to the OpenVPN service and the strongSwan VpnStateService and keeps their handles in
 * fields. onClick reads those handles and the WireGuard TunnelManager to decide whether a tunnel
 * is running; if one is, it asks the user to confirm before stopping it and applying the new
 * choice. A toolbar menu also offers a logout dialog that clears stored session data and returns
 * to the login screen.
 */
package com.valtavo.intothedarknew.view.activities;

import app.callback.LoginListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.PreferenceStore;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.database.VPNProfileDatabase;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import base.BaseActivity;

import com.wireguard.android.backend.Tunnel;

import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

import tunnel.TunnelManager;

/**
 * All protocol rows and both back controls share this activity as their View.OnClickListener, so
 * every tap is routed through the single onClick switch on the view id.
 */
public class VPNProtocolsActivity extends BaseActivity implements VpnStatus.StateListener, VpnStatus.ByteCountListener, VpnStateService.VpnStateListener, LoginListener, View.OnClickListener {

    public Activity activity = this;
    public Context context;

    /**
     * These fields are filled by initViews; the check images double as the record of which
     * protocol is selected when a row is tapped.
     */
    public ImageView automaticCheck, openVpnCheck, ikev2Check, wireGuardCheck, backIcon;
    public TextView automaticText, openVpnText, ikev2Text, wireGuardText;
    public RelativeLayout automaticLayout, openVpnLayout, ikev2Layout, wireGuardLayout, backLayout;

    public Toolbar toolbar;
    public CardView cardView;

    /**
     * Stays null until openVpnConnection connects and again after a disconnect, so every stopVPN
     * call below first checks it.
     */
    public IOpenVPNServiceInternal openVpnService;
    public VpnProfileSource profileSource;
    /**
     * Its recent table is emptied by every applyProtocol call, before the new protocol is stored.
     */
    public VPNProfileDatabase profileDatabase;
    /**
     * Holds the selected protocol as one of the four keys "vpnprotocolautomatic",
     * "vpnprotocolopenvpn", "vpnprotocolikeyv2" or "vpnprotocolwireguard".
     */
    public PreferenceStore protocolPrefs;
    public SharedPreferences loginPrefs;
    /**
     * Editor on loginPrefs, created in initViews and used by clearPrefs during logout.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Shared TunnelManager taken from getInstance with the application context, so its lifetime is
     * not tied to this activity.
     */
    public TunnelManager wireGuardManager;

    public Handler handler = new Handler();
    public boolean active = false;
    public VpnType vpnType = VpnType.IKEV2_EAP;
    /**
     * Read from loginPrefs in initViews, with an empty string when no username is stored.
     */
    public String username = "";

    public VpnStateService stateService;

 /**
  * Tracks the binding to OpenVPNService made in onCreate; the callbacks arrive asynchronously, so
  * openVpnService is null for some time after binding.
  */
 public ServiceConnection openVpnConnection = new ServiceConnection() {
 @Override
 public void onServiceConnected(ComponentName name, IBinder service) {
 // The binder is wrapped in the AIDL proxy, so calls such as stopVPN can throw RemoteException.
 openVpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
     }

     @Override
     public void onServiceDisconnected(ComponentName name) {
         openVpnService = null;
     }
 };

    /**
     * stateService is null before binding and after disconnect. isIkev2Connected treats that as not
     * connected.
     */
    public final ServiceConnection vpnStateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to VpnStateService.LocalBinder, which hands back the service
            // object itself for direct calls to getState and disconnect.
            stateService = ((VpnStateService.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    /**
     * initViews must run before setupToolbar and setFocusListeners, because it looks up the
     * toolbar and row layouts that those two methods use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vpn_protocols);

        context = this;
        AppUtils.prepareActivity(this);
        // Fetched before initViews, so the WireGuard manager is ready before any click listener
        // can fire.
        wireGuardManager = TunnelManager.getInstance(getApplicationContext());

        // Large screens run in landscape, all others in portrait
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();
        setupToolbar();

        // The START_SERVICE action is set on the intent before binding to OpenVPNService;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent_openVpn = new Intent(context, OpenVPNService.class);
        intent_openVpn.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent_openVpn, openVpnConnection, BIND_AUTO_CREATE);

        // The second binding fills stateService; until it connects, isIkev2Connected reports
        // false.
        bindService(new Intent(context, VpnStateService.class), vpnStateConnection, BIND_AUTO_CREATE);
        setFocusListeners();
    }
    /**
     * Clears every key in loginPrefs, not only the username; apply writes asynchronously. The null
     * check covers a call made before initViews has created the editor.
     */
    private void clearPrefs(){
        if (prefsEditor != null) {
            prefsEditor.clear();
            prefsEditor.apply();
        }
    }
    /**
     * Builds a title-less, non-cancelable dialog, so it can only be closed through its two
     * buttons.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_logout);

        final TextView logoutButton = dialog.findViewById(R.id.dialog_button_logout);
        final TextView cancelButton = dialog.findViewById(R.id.cancel_dialog);

        if(logoutButton!=null){
            // FocusStyleListener from AppUtils restyles each button as it gains or loses focus.
            logoutButton.setOnFocusChangeListener(new AppUtils.FocusStyleListener(logoutButton, this));
        }
        if(cancelButton!=null){
            cancelButton.setOnFocusChangeListener(new AppUtils.FocusStyleListener(cancelButton, this));
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The screen size is read again when the dialog shows; on large layouts the logout
                // button takes focus so key navigation starts there.
                final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    logoutButton.setFocusable(true);
                    logoutButton.setFocusableInTouchMode(true);
                    logoutButton.requestFocus();
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Session data, cached data, the login preferences and the selected server are all
                // cleared before the login screen is started.
                AppUtils.clearSessionData(context);
                AppUtils.clearCachedData(context);
                clearPrefs();
                AppUtils.clearSelectedServer();
                
                dialog.cancel();
                Intent intent = new Intent(context, LoginActivity.class);
                // CLEAR_TOP and NEW_TASK, followed by finishAffinity, close the activities of this
                // task so Back cannot return to the signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * When advanced protocols are disabled, the WireGuard row gets no click listener, so taps on
     * it never reach onClick.
     */
    private void setClickListeners() {
        automaticLayout.setOnClickListener(this);
        openVpnLayout.setOnClickListener(this);
        ikev2Layout.setOnClickListener(this);
        if (AppConfig.advancedProtocolsEnabled) {
            wireGuardLayout.setOnClickListener(this);
        }
        backIcon.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    private void initViews() {
        // protocolPrefs is created here and must exist before updateProtocolViews reads the stored
        // protocol a few lines below.
        context = this;
        protocolPrefs = new PreferenceStore(this);

        automaticCheck = findViewById(R.id.vpn_automatic_check);
        openVpnCheck = findViewById(R.id.vpn_openvpn_check);
        ikev2Check = findViewById(R.id.vpn_ikev2_check);
        wireGuardCheck = findViewById(R.id.vpn_wireguard_check);

        automaticText = findViewById(R.id.vpn_automatic_text);
        openVpnText = findViewById(R.id.vpn_openvpn_text);
        wireGuardText = findViewById(R.id.vpn_wireguard_text);
        ikev2Text = findViewById(R.id.vpn_ikev2_text);

        toolbar = findViewById(R.id.toolbar);
        automaticLayout = findViewById(R.id.vpn_automatic_layout);
        openVpnLayout = findViewById(R.id.vpn_openvpn_layout);
        ikev2Layout = findViewById(R.id.vpn_ikev2_layout);
        wireGuardLayout = findViewById(R.id.vpn_wireguard_layout);
        backLayout = findViewById(R.id.back_layout);
        backIcon = findViewById(R.id.backIcon);
        cardView = findViewById(R.id.cardView);

        // With advanced protocols off, the card and the WireGuard description are hidden.
        if (!AppConfig.advancedProtocolsEnabled) {
            cardView.setVisibility(View.GONE);
            wireGuardText.setVisibility(View.GONE);
        }

        setClickListeners();
        // Runs after protocolPrefs is set, so the check marks reflect the saved choice as soon as
        // the screen opens.
        updateProtocolViews();

        // Html.fromHtml renders the leading protocol name in bold ahead of its description.
        automaticText.setText(Html.fromHtml("<b>Automatic (recommended): </b>App will automatically pick the protocol most appropriate for your network."));
        openVpnText.setText(Html.fromHtml("<b>OpenVPN : </b>Best combination of speed and security, but may not work on all networks."));
        wireGuardText.setText(Html.fromHtml("<b>WireGuard : </b>Fast, modern, and secure with low battery usage. Works on most networks."));
        ikev2Text.setText(Html.fromHtml("<b>IKEv2 : </b>May not work on all networks"));

        profileSource = new VpnProfileSource(this);
        profileDatabase = new VPNProfileDatabase(context);
        // The profile source opened here is closed in onDestroy.
        profileSource.open();

        // Private preferences file whose editor is later cleared on logout.
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        username = loginPrefs.getString("username", "");
        prefsEditor = loginPrefs.edit();
    }

    /**
     * Each listed layout gets its own FocusBackgroundListener; the WireGuard row is skipped when
     * advanced protocols are disabled, matching setClickListeners.
     */
    private void setFocusListeners() {
        automaticLayout.setOnFocusChangeListener(new FocusBackgroundListener(automaticLayout));
        openVpnLayout.setOnFocusChangeListener(new FocusBackgroundListener(openVpnLayout));
        ikev2Layout.setOnFocusChangeListener(new FocusBackgroundListener(ikev2Layout));
        backLayout.setOnFocusChangeListener(new FocusBackgroundListener(backLayout));
        if (AppConfig.advancedProtocolsEnabled) {
            wireGuardLayout.setOnFocusChangeListener(new FocusBackgroundListener(wireGuardLayout));
        }
    }

    /**
     * Depends on the toolbar found in initViews; the title goes into the custom TextView inside
     * the toolbar.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.custom_toolbar_text)).setText("VPN Protocols");
    }


    /**
     * Counts CONNECTING as connected, so a strongSwan tunnel that is still being set up also
     * triggers the disconnect prompt.
     */
    private boolean isIkev2Connected() {
        if (stateService == null) {
            return false;
        } else return stateService.getState() == VpnStateService.State.CONNECTED ||
                stateService.getState() == VpnStateService.State.CONNECTING;
    }



    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Matches case-insensitively; for example "VPNProtocolOpenVPN" gives "OpenVPN Protocol", and
     * any unknown key gives an empty string. onClick passes the stored protocol, not the tapped
     * one, so the dialog names the protocol currently in use.
     */
    public final String getProtocolName(String protocol) {
        if (protocol.equalsIgnoreCase("vpnprotocolautomatic")) {
            return "Automatic Protocol";
        } else if (protocol.equalsIgnoreCase("vpnprotocolopenvpn")) {
            return "OpenVPN Protocol";
        } else if (protocol.equalsIgnoreCase("vpnprotocolikeyv2")) {
            return "IKEv2 Protocol";
        } else if (protocol.equalsIgnoreCase("vpnprotocolwireguard")) {
            return "WireGuard Protocol";
        }
        return "";
    }

    /**
     * Unlike getProtocolName, the switch compares exact strings; a value matching none of the four
     * cases leaves every check image as it is.
     */
    public final void updateProtocolViews() {
        String protocol = protocolPrefs.getVpnProtocol(context);

        switch (protocol) {
            case "vpnprotocolopenvpn":
                automaticCheck.setVisibility(View.GONE);
                openVpnCheck.setVisibility(View.VISIBLE);
                ikev2Check.setVisibility(View.GONE);
                wireGuardCheck.setVisibility(View.GONE);
                break;
            case "vpnprotocolautomatic":
                automaticCheck.setVisibility(View.VISIBLE);
                openVpnCheck.setVisibility(View.GONE);
                ikev2Check.setVisibility(View.GONE);
                wireGuardCheck.setVisibility(View.GONE);
                break;
            case "vpnprotocolikeyv2":
                automaticCheck.setVisibility(View.GONE);
                openVpnCheck.setVisibility(View.GONE);
                ikev2Check.setVisibility(View.VISIBLE);
                wireGuardCheck.setVisibility(View.GONE);
                break;
            case "vpnprotocolwireguard":
                automaticCheck.setVisibility(View.GONE);
                openVpnCheck.setVisibility(View.GONE);
                ikev2Check.setVisibility(View.GONE);
                wireGuardCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The recent table is emptied first, even when protocol matches none of the four keys. In that
     * case nothing is stored and no check mark changes. Every call in this file passes an empty
     * lastVpn.
     */
    public final void applyProtocol(String protocol, String lastVpn) {
        if (profileDatabase != null) {
            profileDatabase.emptyVPNRecentTable();
        }
        if (protocol.equals("vpnprotocolautomatic")) {
            protocolPrefs.setVpnProtocol(this, "vpnprotocolautomatic", lastVpn);
            automaticCheck.setVisibility(View.VISIBLE);
            openVpnCheck.setVisibility(View.GONE);
            ikev2Check.setVisibility(View.GONE);
            wireGuardCheck.setVisibility(View.GONE);
        } else if (protocol.equals("vpnprotocolopenvpn")) {
            protocolPrefs.setVpnProtocol(this, "vpnprotocolopenvpn", lastVpn);
            openVpnCheck.setVisibility(View.VISIBLE);
            automaticCheck.setVisibility(View.GONE);
            ikev2Check.setVisibility(View.GONE);
            wireGuardCheck.setVisibility(View.GONE);
        } else if (protocol.equals("vpnprotocolikeyv2")) {
            protocolPrefs.setVpnProtocol(this, "vpnprotocolikeyv2", lastVpn);
            ikev2Check.setVisibility(View.VISIBLE);
            automaticCheck.setVisibility(View.GONE);
            openVpnCheck.setVisibility(View.GONE);
            wireGuardCheck.setVisibility(View.GONE);
        } else if (protocol.equals("vpnprotocolwireguard")) {
            protocolPrefs.setVpnProtocol(this, "vpnprotocolwireguard", lastVpn);
            ikev2Check.setVisibility(View.GONE);
            automaticCheck.setVisibility(View.GONE);
            openVpnCheck.setVisibility(View.GONE);
            wireGuardCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onServicesReceived(getServicesPanelCallback response) {

    }

    @Override
    public void onMaxConnectionReceived(GetMaxConnectionCallback response) {

    }

    /**
     * Sets a background by the view's string tag: tags "1" to "3" get mobile_settings_item_back
     * and tag "4" gets round_button_for_side_menu, with the same drawable in both focus states.
     * Each view needs a non-null tag, and any other tag leaves the background unchanged.
     */
    public class FocusBackgroundListener implements View.OnFocusChangeListener {
        public final View view;

        public FocusBackgroundListener(View view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (view.getTag().equals("1")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("2")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("3")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("4")) {
                    view.setBackgroundResource(R.drawable.round_button_for_side_menu);
                }
            } else if (!hasFocus) {
                if (view.getTag().equals("1")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("2")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("3")) {
                    view.setBackgroundResource(R.drawable.mobile_settings_item_back);
                } else if (view.getTag().equals("4")) {
                    view.setBackgroundResource(R.drawable.round_button_for_side_menu);
                }

            }
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

    }


    @Override
    public void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent) {

    }

    @Override
    public void stateChanged() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // After inflation, the loop over the toolbar children finds the ActionMenuView and sets
        // its gravity so the menu items sit centered in the toolbar.
        getMenuInflater().inflate(R.menu.menu_vpn_protocol, menu);
        // Center the menu items vertically inside the toolbar
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }
        }
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onRequestError(String message) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout opens the confirmation dialog, R.id.home goes back, and any other id falls
        // through to the superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_logout:
                showLogoutDialog();
                return true;
            case R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases what onCreate and initViews acquired: the profile source opened in initViews and
     * both service bindings made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileSource != null) {
            profileSource.close();
        }


        if (vpnStateConnection != null) {
            unbindService(vpnStateConnection);
        }

        if (openVpnConnection != null) {
            unbindService(openVpnConnection);
        }

    }

    /**
     * The stored protocol is read once here and used only to name the active connection in the
     * dialogs. Each protocol row either returns early, shows a confirmation whose Yes button stops
     * the running tunnel and then applies the new protocol, or applies it directly when nothing is
     * running. Choosing No leaves both the tunnel and the stored choice unchanged.
     */
    @Override
    public void onClick(View view) {

        String protocol = protocolPrefs.getVpnProtocol(context);

        switch (view.getId()) {
            case R.id.vpn_automatic_layout:
                String protocolAutomatic = getProtocolName(protocol);
                // A visible check means this row is already the stored choice, so the method
                // returns without touching the database or the preferences.
                if (automaticCheck.getVisibility() == View.VISIBLE) {
                    return;
                }
                // For the automatic and WireGuard rows, stateService is checked before VpnStatus.isVPNActive().
                // The IKEv2 row checks them in the opposite order. Only the first matching branch
                // shows its dialog.
                if (isIkev2Connected()) {
                    // Yes disconnects the strongSwan tunnel and then stores Automatic.
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolAutomatic)
                            .setMessage("Device is already connected with " + protocolAutomatic + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    stateService.disconnect();
                                    applyProtocol("vpnprotocolautomatic", "");
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else if (VpnStatus.isVPNActive()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolAutomatic)
                            .setMessage("Device is already connected with " + protocolAutomatic + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The connected OpenVPN profile is first marked as
                                    // disconnected, then the tunnel is stopped through the binder.
                                    // applyProtocol runs only if the service is bound and stopVPN
                                    // completes without a RemoteException.
                                    ProfileManager.setConnectedVpnProfileDisconnected(context);
                                    if (openVpnService != null) {
                                        try {
                                            openVpnService.stopVPN(false);
                                            applyProtocol("vpnprotocolautomatic", "");
                                        } catch (RemoteException e) {
                                            VpnStatus.logException(e);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else {
                    // With no tunnel running, the choice is stored immediately.
                    applyProtocol("vpnprotocolautomatic", "");
                }
                break;

            // Both back controls simply close this screen without changing the selection.
            case R.id.back_layout:
            case R.id.backIcon:
                finish();
                break;

            case R.id.vpn_ikev2_layout:
                String protocolIKEv2 = getProtocolName(protocol);
                if (ikev2Check.getVisibility() == View.VISIBLE) {
                    return;
                }
                // For example, with OpenVPN active and strongSwan connecting, this row shows only
                // the OpenVPN dialog; stateService is disconnected only when OpenVPN is not
                // active.
                if (VpnStatus.isVPNActive()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolIKEv2)
                            .setMessage("Device is already connected with " + protocolIKEv2 + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ProfileManager.setConnectedVpnProfileDisconnected(context);
                                    if (openVpnService != null) {
                                        try {
                                            openVpnService.stopVPN(false);
                                            // As in the automatic row, the IKEv2 choice is stored
                                            // only after stopVPN returns normally.
                                            applyProtocol("vpnprotocolikeyv2", "");
                                        } catch (RemoteException e) {
                                            VpnStatus.logException(e);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else if (isIkev2Connected()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolIKEv2)
                            .setMessage("Device is already connected with " + protocolIKEv2 + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Yes disconnects strongSwan and stores IKEv2.
                                    stateService.disconnect();
                                    applyProtocol("vpnprotocolikeyv2", "");
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else {

                    // Nothing is running, so IKEv2 is stored directly.
                    applyProtocol("vpnprotocolikeyv2", "");
                }

                break;

            case R.id.vpn_openvpn_layout:
                String protocolOpenVPN = getProtocolName(protocol);
                // Unlike the other rows, this one has no already-selected early return, so a repeat
                // tap stores the choice again. A WireGuard tunnel that is up, or an IKEv2 or OpenVPN
                // tunnel while another protocol is chosen, is stopped only after the user confirms.
                if (wireGuardManager.getCurrentState() == Tunnel.State.UP
                        || openVpnCheck.getVisibility() != View.VISIBLE && (isIkev2Connected() || VpnStatus.isVPNActive())) {
                    // The dialog title names the stored protocol, which may differ from the tunnel
                    // that actually triggered the prompt, such as a WireGuard tunnel that is up.
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolOpenVPN)
                            .setMessage("Device is already connected with " + protocolOpenVPN + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // The selection is applied even if stopping the WireGuard
                                        // tunnel is skipped. An exception from stopping a tunnel,
                                        // or an unbound openVpnService, skips the selection instead.
                                        if (wireGuardManager != null) {
                                            // Each tunnel is stopped in turn: WireGuard first,
                                            // then strongSwan if it is connected or connecting,
                                            // then OpenVPN if it is active.
                                            wireGuardManager.stopTunnel();
                                        }
                                        if (isIkev2Connected()) {
                                            stateService.disconnect();
                                        }
                                        if (VpnStatus.isVPNActive()) {
                                            ProfileManager.setConnectedVpnProfileDisconnected(context);
                                            if (openVpnService == null) {
                                                return;
                                            }
                                            openVpnService.stopVPN(false);
                                        }
                                        applyProtocol("vpnprotocolopenvpn", "");
                                    } catch (Exception e) {
                                        VpnStatus.logException(e);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else {

                    // Reached when no WireGuard tunnel is up and either OpenVPN is already checked
                    // or neither IKEv2 nor OpenVPN is running.
                    applyProtocol("vpnprotocolopenvpn", "");
                }
                break;

            case R.id.vpn_wireguard_layout:
                String protocolWireGuard = getProtocolName(protocol);

                // A tap on the already-selected WireGuard row leaves the tunnel and the
                // preferences untouched.
                if (wireGuardCheck.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Runs only after the already-selected check, so a tap on the chosen row changes nothing.
                wireGuardManager.stopTunnel();
                // stopTunnel has already run above, so these dialogs only deal with a strongSwan
                // or OpenVPN tunnel, checked in that order.
                if (isIkev2Connected()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolWireGuard)
                            .setMessage("Device is already connected with " + protocolWireGuard + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    stateService.disconnect();
                                    // Yes disconnects strongSwan and then stores WireGuard.
                                    applyProtocol("vpnprotocolwireguard", "");
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else if (VpnStatus.isVPNActive()) {

                    new AlertDialog.Builder(context)
                            .setTitle("Disconnect from " + protocolWireGuard)
                            .setMessage("Device is already connected with " + protocolWireGuard + ",Are you sure you want to stop this?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ProfileManager.setConnectedVpnProfileDisconnected(context);
                                    if (openVpnService != null) {
                                        try {
                                            openVpnService.stopVPN(false);
                                            // WireGuard is stored only if the OpenVPN service is
                                            // bound and stopVPN returns without a RemoteException.
                                            applyProtocol("vpnprotocolwireguard", "");
                                        } catch (RemoteException e) {
                                            VpnStatus.logException(e);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else {
                    // With no other tunnel running, WireGuard is stored right after the stop
                    // request above.
                    applyProtocol("vpnprotocolwireguard", "");
                }
                break;
        }
    }

}
