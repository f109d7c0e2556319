/*
 * Stand-in for strongSwan's trusted-certificate manager: it loads the CA certificates of
 * LocalCertificateStore and finds one by alias. reset() drops what was loaded, so the next load()
 * sees certificates stored since.
 */
package org.strongswan.android.logic;

import org.strongswan.android.security.LocalCertificateStore;

import java.security.cert.X509Certificate;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private Map<String, X509Certificate> certificates;

    private TrustedCertificateManager() {
    }

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        certificates = null;
    }

    /** Loads the certificates unless they are loaded already. */
    public synchronized TrustedCertificateManager load() {
        if (certificates == null) {
            // Only the local store is read here; strongSwan's manager also loads the system's and
            // the user's CA certificates.
            certificates = new LocalCertificateStore().getCertificates();
        }
        return this;
    }

    /** The loaded CA certificate of that alias, or null. */
    public synchronized X509Certificate getCACertificateFromAlias(String alias) {
        return certificates != null ? certificates.get(alias) : null;
    }
}
