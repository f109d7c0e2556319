/*
 * Builds one string from the manufacturer, model and build fingerprint, joined by slashes.
 */
package device;

import android.os.Build;

/** This device's identity as the system reports it. */
public class DeviceInfo {
    /** Maker, model and build fingerprint of this device. */
    public static String getDeviceId() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
    }
}
