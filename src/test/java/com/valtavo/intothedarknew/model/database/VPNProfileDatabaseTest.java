/*
 * Exercises VPNProfileDatabase on the Robolectric application. The recent-servers table must keep
 * insertion order and empty completely, and a disallowed package name must read back unchanged.
 */
package com.valtavo.intothedarknew.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavo.intothedarknew.model.ServerListModel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VPNProfileDatabaseTest {
    private final VPNProfileDatabase db = new VPNProfileDatabase(RuntimeEnvironment.getApplication());

    /**
     * Sets only the name and IP, the two fields these checks read back.
     */
    private static ServerListModel server(String name, String ip) {
        ServerListModel model = new ServerListModel();
        model.setServerName(name);
        model.setServerIP(ip);
        return model;
    }

    @Test
    public void recentTableKeepsServersInOrderAndEmpties() {
        ArrayList<ServerListModel> recent = new ArrayList<>();
        recent.add(server("Paris", "127.0.0.3"));
        recent.add(server("Berlin", "127.0.0.2"));
        // Both rows go in through one list call; reading index 0 as Paris and index 1 with
        // Berlin's address shows the order is kept.
        db.addVPNRecent(recent);

        ArrayList<ServerListModel> read = db.getAllVPNRecent();
        assertEquals(2, read.size());
        assertEquals("Paris", read.get(0).getServerName());
        assertEquals("127.0.0.2", read.get(1).getServerIP());

        // After emptying, the read must give an empty list, not null.
        db.emptyVPNRecentTable();
        assertTrue(db.getAllVPNRecent().isEmpty());
    }

    @Test
    public void disallowedAppIsReadBack() {
        db.addDisallowedApp("org.example.mail");

        // Only the first entry is read, so this counts on the fresh Robolectric database holding
        // no earlier rows.
        assertEquals("org.example.mail", db.getDisallowedApps().get(0).getPkgName());
    }
}
