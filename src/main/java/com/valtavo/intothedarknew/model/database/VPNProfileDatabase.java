/*
 * A SQLite helper for three tables in vpn_profiles.db, all created together on first open. Recent
 * servers are replaced as a whole: the caller empties the table and then appends the list, and
 * reading back by ascending id returns the same order. Imported profiles are added one row at a
 * time and found by the exact match of file name, credentials and server IP. The disallowed apps
 * table keeps one row per package name.
 */
package com.valtavo.intothedarknew.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtavo.intothedarknew.model.AppsListModel;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.VPNProfileModelClasss;

import java.util.ArrayList;

/**
 * The app's own tables: the recent servers (newest first, in the order given), the OpenVPN
 * profiles it imported, and the apps kept out of the tunnel.
 */
public class VPNProfileDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "vpn_profiles.db";
    /**
     * onCreate runs only when the file does not exist yet, so changing a table needs a higher
     * version to reach onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RECENT = "vpn_recent";
    private static final String TABLE_PROFILE = "vpn_profile";
    private static final String TABLE_DISALLOWED = "disallowed_apps";

    public VPNProfileDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses the id of a deleted row, so after the table is emptied new
        // rows still get larger ids and ordering by id keeps insertion order.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, server_name TEXT, flag TEXT,"
                + " server_ip TEXT, port_openvpn TEXT, port_ikev2 TEXT, type TEXT, server_id TEXT, ovpn TEXT, pem TEXT,"
                + " group_name TEXT, file_path TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, filepath TEXT, filename TEXT,"
                + " profilename TEXT, username TEXT, password TEXT, flag TEXT, server_ip TEXT, server_id TEXT)");
        // The package name is the key, so a second row for the same package is refused;
        // addDisallowedApp turns that into a no-op.
        db.execSQL("CREATE TABLE " + TABLE_DISALLOWED + " (pkg_name TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The recent servers in the order they were stored. */
    public ArrayList<ServerListModel> getAllVPNRecent() {
        ArrayList<ServerListModel> list = new ArrayList<>();
        // Ascending id is insertion order, so a list stored newest first reads back newest first.
        try (Cursor c = getReadableDatabase().query(TABLE_RECENT, null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                ServerListModel model = new ServerListModel();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing; a
                // NULL column may come back as null, replacing the model's "" default.
                model.setServerName(c.getString(c.getColumnIndexOrThrow("server_name")));
                model.setFlagURL(c.getString(c.getColumnIndexOrThrow("flag")));
                model.setServerIP(c.getString(c.getColumnIndexOrThrow("server_ip")));
                model.setServerPort_OpenVPN(c.getString(c.getColumnIndexOrThrow("port_openvpn")));
                model.setServerPort_IKEV2(c.getString(c.getColumnIndexOrThrow("port_ikev2")));
                model.setType(c.getString(c.getColumnIndexOrThrow("type")));
                model.setServerId(c.getString(c.getColumnIndexOrThrow("server_id")));
                model.setOVPN(c.getString(c.getColumnIndexOrThrow("ovpn")));
                model.setPem(c.getString(c.getColumnIndexOrThrow("pem")));
                model.setGroupName(c.getString(c.getColumnIndexOrThrow("group_name")));
                model.setServerFilePath(c.getString(c.getColumnIndexOrThrow("file_path")));
                list.add(model);
            }
        }
        return list;
    }

    public void emptyVPNRecentTable() {
        // Removes every row; thanks to AUTOINCREMENT the ids continue upward afterwards.
        getWritableDatabase().delete(TABLE_RECENT, null, null);
    }

    /** Appends the servers in the order given. */
    public void addVPNRecent(ArrayList<ServerListModel> servers) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows of one call commit together, and an exception before setTransactionSuccessful
        // rolls back every insert the call made.
        db.beginTransaction();
        try {
            for (ServerListModel model : servers) {
                ContentValues values = new ContentValues();
                values.put("server_name", model.getServerName());
                values.put("flag", model.getFlagURL());
                values.put("server_ip", model.getServerIP());
                values.put("port_openvpn", model.getServerPort_OpenVPN());
                values.put("port_ikev2", model.getServerPort_IKEV2());
                values.put("type", model.getType());
                values.put("server_id", model.getServerId());
                values.put("ovpn", model.getOVPN());
                values.put("pem", model.getPem());
                values.put("group_name", model.getGroupName());
                values.put("file_path", model.getServerFilePath());
                // insert signals failure by returning -1 rather than throwing, so one failed row
                // does not stop the loop.
                db.insert(TABLE_RECENT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Nulls are stored as "" through text, so later lookups with either null or "" find the row;
     * nothing here checks for an existing copy, and checkProfile lets a caller test first.
     */
    public void addVpnProfile(VPNProfileModelClasss profile) {
        ContentValues values = new ContentValues();
        values.put("filepath", text(profile.getFilepath()));
        values.put("filename", text(profile.getFilename()));
        values.put("profilename", text(profile.getProfilename()));
        values.put("username", text(profile.getUsername()));
        values.put("password", text(profile.getPassword()));
        values.put("flag", text(profile.getFlag()));
        values.put("server_ip", text(profile.getServerIP()));
        values.put("server_id", text(profile.getServerId()));
        getWritableDatabase().insert(TABLE_PROFILE, null, values);
    }

    /** True when a profile of this file, credentials and server is stored. */
    public boolean checkProfile(String filename, String username, String password, String serverIp) {
        return !findProfileId(filename, username, password, serverIp).isEmpty();
    }

    /** The row id of the stored profile with the same file, credentials and server, or "". */
    public String getProfileID(VPNProfileModelClasss profile) {
        return findProfileId(profile.getFilename(), profile.getUsername(), profile.getPassword(), profile.getServerIP());
    }

    private String findProfileId(String filename, String username, String password, String serverIp) {
        try (Cursor c = getReadableDatabase().query(TABLE_PROFILE, new String[]{"id"},
                "filename = ? AND username = ? AND password = ? AND server_ip = ?",
                new String[]{text(filename), text(username), text(password), text(serverIp)}, null, null, null)) {
            // With duplicate rows the first match wins; the id is read as text, such as "7".
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    public ArrayList<AppsListModel> getDisallowedApps() {
        ArrayList<AppsListModel> list = new ArrayList<>();
        // No ordering is requested, so the rows come back in whatever order SQLite returns them.
        try (Cursor c = getReadableDatabase().query(TABLE_DISALLOWED, new String[]{"pkg_name"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                AppsListModel app = new AppsListModel();
                app.setPkgName(c.getString(0));
                list.add(app);
            }
        }
        return list;
    }

    /** Keeps the app of that package out of the tunnel. */
    public void addDisallowedApp(String pkgName) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgName);
        // Adding a package that is already listed leaves one row and raises no error.
        getWritableDatabase().insertWithOnConflict(TABLE_DISALLOWED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Lets the app of that package use the tunnel again. */
    public void removeDisallowedApp(String pkgName) {
        // Removing a package that is not in the table changes nothing.
        getWritableDatabase().delete(TABLE_DISALLOWED, "pkg_name = ?", new String[]{pkgName});
    }

    private static String text(String s) {
        // Maps null to "" so that inserts and lookups use the same value.
        return s != null ? s : "";
    }
}
