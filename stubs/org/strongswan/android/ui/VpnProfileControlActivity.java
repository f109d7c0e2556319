/*
 * Stand-in for strongSwan's profile control activity. Started with the action START_PROFILE and the
 * UUID of a stored profile (EXTRA_VPN_PROFILE_ID), it binds (and starts) VpnStateService, starts
 * that profile through it and finishes.
 */
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSqlDataSource;
import org.strongswan.android.logic.VpnStateService;

import java.util.UUID;

public class VpnProfileControlActivity extends Activity {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    private VpnProfile profile;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof VpnStateService.LocalBinder) {
                // Started as well as bound, so the service outlives this activity.
                startService(new Intent(VpnProfileControlActivity.this, VpnStateService.class));
                ((VpnStateService.LocalBinder) service).getService().connect(profile);
            }
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_VPN_PROFILE_ID);
        // Only START_PROFILE with a stored UUID is handled; strongSwan's activity also handles
        // disconnect requests and asks for a missing password before starting.
        if (START_PROFILE.equals(intent.getAction()) && id != null) {
            profile = new VpnProfileSqlDataSource().getVpnProfile(UUID.fromString(id));
        }
        if (profile == null) {
            finish();
            return;
        }
        bound = bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
