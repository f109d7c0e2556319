/*
 * A plain data holder for one server, filled from a server list and copied to and from the recent
 * servers table. Every text field starts as "" so readers can skip null checks, while lB and
 * latency start as null. No setter checks its argument, so null can still be stored.
 */
package com.valtavo.intothedarknew.model;

import org.json.JSONArray;

/** One VPN server of a list. Text fields start empty. */
public class ServerListModel {
    private String serverName = "";
    private String flagURL = "";
    private String serverIP = "";
    /**
     * Port numbers are kept as text, one per protocol.
     */
    private String serverPort_OpenVPN = "";
    private String serverPort_IKEV2 = "";
    private String type = "";
    private String serverId = "";
    private String oVPN = "";
    private String pem = "";
    /**
     * status and serverEnabledOrDisabled are not saved in the recent table, so servers read back
     * from it have "" here.
     */
    private String status = "";
    private String serverEnabledOrDisabled = "";
    /**
     * The grouping key: ServerGroupAdapter shows the first member's group name, and the search
     * also matches on it.
     */
    private String groupName = "";
    private String serverFilePath = "";
    /**
     * Not saved in the recent table either, so servers read back from it have null here.
     */
    private JSONArray lB;
    /**
     * Boxed so that null can mean not measured yet.
     */
    private Float latency;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getFlagURL() {
        return flagURL;
    }

    public void setFlagURL(String flagURL) {
        this.flagURL = flagURL;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerPort_OpenVPN() {
        return serverPort_OpenVPN;
    }

    public void setServerPort_OpenVPN(String serverPort_OpenVPN) {
        this.serverPort_OpenVPN = serverPort_OpenVPN;
    }

    public String getServerPort_IKEV2() {
        return serverPort_IKEV2;
    }

    public void setServerPort_IKEV2(String serverPort_IKEV2) {
        this.serverPort_IKEV2 = serverPort_IKEV2;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOVPN() {
        return oVPN;
    }

    public void setOVPN(String oVPN) {
        this.oVPN = oVPN;
    }

    public String getPem() {
        return pem;
    }

    public void setPem(String pem) {
        this.pem = pem;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getServerEnabledOrDisabled() {
        return serverEnabledOrDisabled;
    }

    public void setServerEnabledOrDisabled(String serverEnabledOrDisabled) {
        this.serverEnabledOrDisabled = serverEnabledOrDisabled;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getServerFilePath() {
        return serverFilePath;
    }

    public void setServerFilePath(String serverFilePath) {
        this.serverFilePath = serverFilePath;
    }

    public JSONArray getLB() {
        return lB;
    }

    public void setLB(JSONArray lB) {
        this.lB = lB;
    }

    public Float getLatency() {
        return latency;
    }

    public void setLatency(Float latency) {
        this.latency = latency;
    }
}
