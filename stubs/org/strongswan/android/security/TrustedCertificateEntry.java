/*
 * Stand-in for strongSwan's trusted-certificate entry: a CA certificate and its alias.
 */
package org.strongswan.android.security;

import java.security.cert.X509Certificate;

/**
 * Only the alias is exposed here, unlike strongSwan's entry.
 */
public class TrustedCertificateEntry {
    private final String alias;
    private final X509Certificate certificate;

    public TrustedCertificateEntry(String alias, X509Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }
}
