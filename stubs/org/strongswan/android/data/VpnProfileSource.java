/*
 * Stand-in for strongSwan's profile source, which Settings and the protocol screen open and close
 * around their use of the profiles; it reads the same store as VpnProfileSqlDataSource.
 */
package org.strongswan.android.data;

import android.content.Context;

public class VpnProfileSource {
    private final VpnProfileSqlDataSource source = new VpnProfileSqlDataSource();

    /**
     * The context is ignored; strongSwan opens its database with it.
     */
    public VpnProfileSource(Context context) {
    }

    public void open() {
        source.open();
    }

    public void close() {
        source.close();
    }
}
