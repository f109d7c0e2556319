/*
 * A data holder for an imported OpenVPN profile, written to and matched against the vpn_profile
 * table by VPNProfileDatabase. Every field starts as "".
 */
package com.valtavo.intothedarknew.model;

/** An OpenVPN profile the app imported: its file, server and credentials. */
public class VPNProfileModelClasss {
    /**
     * filepath, profilename, flag and serverId are stored but play no part in finding a profile:
     * filename, username, password and serverIP alone decide whether two profiles count as the
     * same.
     */
    private String filepath = "";
    private String filename = "";
    private String profilename = "";
    private String username = "";
    private String password = "";
    private String flag = "";
    private String serverIP = "";
    private String serverId = "";

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getProfilename() {
        return profilename;
    }

    public void setProfilename(String profilename) {
        this.profilename = profilename;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
