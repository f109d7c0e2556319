/*
 * Tests QrCodeScannerActivity's camera lifecycle, sign-in by QR code and the rejections. The code
 * helper builds a scan Result whose text is fixed digits, then Base64 JSON with a signature,
 * email, r value and user id, then more digits. The signature comes from
 * AppUtils.generateSignature over text the test chooses, so the matching text gives a valid code
 * and any other text a forged one. Success stores the user and loads servers; every failure shows
 * a toast and rearms the scanner.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import app.data.ServerCache;
import app.vpn.AppUtils;
import app.vpn.PreferenceStore;

import com.google.zxing.Result;
import com.valtavo.intothedarknew.R;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @Test
    public void aSignedCodeSignsInAndOpensTheServers() throws Exception {
        // Remember-me is turned on here so user_id_int can later be read from this file.
        panel.context.getSharedPreferences("sharedprefremberme", 0).edit().putBoolean("rememberMe", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrCodeScannerActivity> screen = Robolectric.buildActivity(QrCodeScannerActivity.class).setup();
        QrCodeScannerActivity qr = screen.get();
        // The scanner's private camera wrapper is set once the camera starts; pausing must clear
        // it and resuming must open the camera again.
        PanelRule.await(() -> ReflectionHelpers.getField(qr.scannerView, "mCameraWrapper") != null);
        screen.pause();
        assertNull(ReflectionHelpers.getField(qr.scannerView, "mCameraWrapper"));
        screen.resume();
        PanelRule.await(() -> ReflectionHelpers.getField(qr.scannerView, "mCameraWrapper") != null);

        // The signed text is the email joined with the fixed pieces and the r value, each followed
        // by a dash; only this layout passes handleResult.
        qr.handleResult(code("carol@example.com" + "SIGNING_SALT_PLACEHOLDER" + "-" + "CLIENT_KEY_PLACEHOLDER" + "-" + "r1" + "-"));

        Intent[] next = new Intent[1];
        PanelRule.await(() -> (next[0] = shadowOf(qr).getNextStartedActivity()) != null);
        assertEquals(LaunchVPN_IKEV2.class.getName(), next[0].getComponent().getClassName());
        assertEquals(6, ServerCache.getInstance().getServers().size());
        // The code's user id 42 is stored as an int and its email as the username.
        assertEquals(42, panel.context.getSharedPreferences("sharedprefremberme", 0).getInt("user_id_int", -1));
        assertEquals("carol@example.com", panel.context.getSharedPreferences("loginPrefs", 0).getString("username", ""));
    }

    /** A sign-in code for carol, signed over the given text. */
    private static Result code(String signed) {
        // Payload keys sc, e, r and u; the signature is made from the argument, not from these
        // fields, which is how a forged code is built.
        String json = "{\"sc\":\"" + AppUtils.generateSignature(signed) + "\",\"e\":\"carol@example.com\",\"r\":\"r1\",\"u\":42}";
        // Eleven digits before the Base64 and seven after; the first test's success shows the
        // activity finds the payload inside this frame.
        return new Result("12345678901" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP) + "1234567", null, null, null);
    }

    @Test
    public void withoutTheCameraItAsksABadCodeOrProtocolSaysSoAndRearmsTheScannerBackOpensLogin() {
        // WireGuard is chosen before the screen opens, so a valid code later fails on the protocol
        // instead of signing in.
        new PreferenceStore(panel.context).setVpnProtocol(panel.context, "vpnprotocolwireguard", "");
        QrCodeScannerActivity qr = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        // With no camera permission granted, the screen requests exactly CAMERA.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(qr).getLastRequestedPermission().requestedPermissions);

        // A plain web address and a code signed over other text must both count as wrong codes.
        for (Result bad : new Result[]{new Result("https://example.com/page", null, null, null), code("carol@example.com-forged")}) {
            ShadowToast.reset();
            // Clearing the handler before each scan shows handleResult sets it back to the
            // activity, so scanning resumes.
            qr.scannerView.setResultHandler(null);
            qr.handleResult(bad);
            assertEquals(qr.getString(R.string.wrong_qr), ShadowToast.getTextOfLatestToast());
            assertSame(qr, ReflectionHelpers.getField(qr.scannerView, "mResultHandler"));
        }
        // Neither bad code stored a username.
        assertEquals("", panel.context.getSharedPreferences("loginPrefs", 0).getString("username", ""));

        qr.scannerView.setResultHandler(null);
        qr.handleResult(code("carol@example.com" + "SIGNING_SALT_PLACEHOLDER" + "-" + "CLIENT_KEY_PLACEHOLDER" + "-" + "r1" + "-"));
        // A correctly signed code is still refused under WireGuard, with the progress dialog
        // closed and the scanner rearmed.
        assertEquals(qr.getString(R.string.protocol_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.progressDialog.isShowing());
        assertSame(qr, ReflectionHelpers.getField(qr.scannerView, "mResultHandler"));

        // Back opens LoginActivity.
        qr.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
    }
}
