/*
 * Stand-in for strongSwan's VPN types. The app uses IKEv2 with EAP (username and password).
 */
package org.strongswan.android.data;

import java.util.EnumSet;

/**
 * Only IKEV2_EAP here; strongSwan also defines certificate-based types.
 */
public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    /** What a type of connection needs from the profile. */
    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
