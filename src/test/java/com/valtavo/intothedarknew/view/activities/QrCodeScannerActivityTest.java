package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import app.data.ServerCache;
import app.vpn.AppUtils;

import com.google.zxing.Result;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @Test
    public void aSignedCodeSignsInAndOpensTheServers() throws Exception {
        panel.context.getSharedPreferences("sharedprefremberme", 0).edit().putBoolean("rememberMe", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScannerActivity qr = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();

        String sc = AppUtils.generateSignature("carol@example.com" + "SIGNING_SALT_PLACEHOLDER" + "-" + "CLIENT_KEY_PLACEHOLDER" + "-" + "r1" + "-");
        String json = "{\"sc\":\"" + sc + "\",\"e\":\"carol@example.com\",\"r\":\"r1\",\"u\":42}";
        qr.handleResult(new Result("12345678901" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP) + "1234567", null, null, null));

        Intent[] next = new Intent[1];
        PanelRule.await(() -> (next[0] = shadowOf(qr).getNextStartedActivity()) != null);
        assertEquals(LaunchVPN_IKEV2.class.getName(), next[0].getComponent().getClassName());
        assertEquals(6, ServerCache.getInstance().getServers().size());
        assertEquals(42, panel.context.getSharedPreferences("sharedprefremberme", 0).getInt("user_id_int", -1));
    }
}
