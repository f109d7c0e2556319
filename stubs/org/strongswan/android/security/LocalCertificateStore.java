/*
 * Stand-in for strongSwan's store of CA certificates the user added. Certificates are kept in
 * memory for the life of the process under the alias "local:" + the SHA-1 of their encoding;
 * TrustedCertificateManager loads them from here.
 */
package org.strongswan.android.security;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCertificateStore {
    /**
     * Held in memory only; strongSwan's store writes each certificate to a file in the app's
     * storage, so it persists.
     */
    private static final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

    /** Stores a CA certificate; false when it can't be encoded. */
    public boolean addCertificate(X509Certificate certificate) {
        String alias = aliasOf(certificate);
        if (alias == null) {
            return false;
        }
        synchronized (certificates) {
            certificates.put(alias, certificate);
        }
        return true;
    }

    /** The alias of a stored certificate, or "" when it isn't stored. */
    public String getCertificateAlias(Certificate certificate) {
        String alias = aliasOf(certificate);
        synchronized (certificates) {
            return alias != null && certificates.containsKey(alias) ? alias : "";
        }
    }

    /** Every stored certificate by alias. */
    public Map<String, X509Certificate> getCertificates() {
        synchronized (certificates) {
            return new LinkedHashMap<>(certificates);
        }
    }

    private static String aliasOf(Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder alias = new StringBuilder("local:");
            for (byte b : digest) {
                alias.append(String.format("%02x", b));
            }
            return alias.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
