/*
 * A process-wide singleton that holds the server list, the same servers grouped, and the service
 * handles of the OpenVPN and strongSwan engines, so every screen reads the same data. Given null,
 * the list setters store an empty list instead, so callers can iterate without checking. The
 * getters return the stored lists themselves, so edits made through them change the cache. Both
 * service handles stay null until they are set.
 */
package app.data;

import com.valtavo.intothedarknew.model.ServerListModel;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

import java.util.ArrayList;

import org.strongswan.android.logic.VpnStateService;

/**
 * The server list of the signed-in service, kept for every screen, and the handles of the two VPN
 * engines' services. The lists are never null.
 */
public class ServerCache {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ServerCache INSTANCE = new ServerCache();

    private ArrayList<ServerListModel> servers = new ArrayList<>();
    private ArrayList<ArrayList<ServerListModel>> serverGroups = new ArrayList<>();
    private IOpenVPNServiceInternal openVpnService;
    private VpnStateService vpnStateService;

    public static ServerCache getInstance() {
        return INSTANCE;
    }

    public ArrayList<ServerListModel> getServers() {
        return servers;
    }

    public void setServers(ArrayList<ServerListModel> servers) {
        this.servers = servers != null ? servers : new ArrayList<>();
    }

    public ArrayList<ArrayList<ServerListModel>> getServerGroups() {
        return serverGroups;
    }

    public void setServerGroups(ArrayList<ArrayList<ServerListModel>> serverGroups) {
        this.serverGroups = serverGroups != null ? serverGroups : new ArrayList<>();
    }

    public IOpenVPNServiceInternal getOpenVpnService() {
        return openVpnService;
    }

    public void setOpenVpnService(IOpenVPNServiceInternal openVpnService) {
        this.openVpnService = openVpnService;
    }

    public VpnStateService getVpnStateService() {
        return vpnStateService;
    }

    public void setVpnStateService(VpnStateService vpnStateService) {
        this.vpnStateService = vpnStateService;
    }
}
