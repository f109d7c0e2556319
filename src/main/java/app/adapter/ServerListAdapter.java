/*
 * Renders each server in the shared list as a row showing its name, flag image, latency text with
 * a signal icon, and a connected marker. Services for OpenVPN and IKEv2 state are read from
 * ServerCache once, in the constructor. The marker appears only on the row whose name and IP equal
 * AppConfig.profileName and AppConfig.serverIp, and only while one of the two VPN types is active.
 * A click hands the holder, the whole list and the bound position to the ItemClickListener.
 * Holders are made non-recyclable, so each row keeps the icons and listeners set when it was
 * bound.
 */
package app.adapter;

import app.data.ServerCache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.AppConfig;
import app.vpn.AppUtils;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import org.strongswan.android.logic.VpnStateService;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

    public Context context;
    public ArrayList serverList;
    public ArrayList selectedItems = new ArrayList();
    public ArrayList allServers = new ArrayList();
    /**
     * Copy of serverList's entries taken at construction; binding and item count read serverList,
     * not this list.
     */
    public ArrayList filteredList = new ArrayList();
    /**
     * Same Context as context; used for colours, image loading and focus backgrounds.
     */
    public Context viewContext;

    /**
     * Receives the full serverList, not a filtered copy, together with the position the row was
     * bound at.
     */
    public interface ItemClickListener {
        void onItemClick(
            ServerViewHolder holder,
            ArrayList serverList,
            int position
        );
    }

    public ItemClickListener listener;
    public IOpenVPNServiceInternal openVpnService;
    public VpnStateService vpnStateService;

    public ServerListAdapter(
        Context c,
        ArrayList serverList,
        ItemClickListener listener
    ) {
        context = c;
        this.serverList = serverList;
        this.listener = listener;
        filteredList.addAll(serverList);
        viewContext = c;
        // Read once here, so a service set in ServerCache later is not seen by this adapter and
        // its marker checks.
        openVpnService = ServerCache.getInstance().getOpenVpnService();
        vpnStateService = ServerCache.getInstance().getVpnStateService();
    }

    // ---------- CHECK IS ACTIVE VPN ----------
    private boolean isIkev2Active() {
        // A connection that is still being set up counts as active, so the marker shows before
        // IKEv2 reaches CONNECTED.
        return (
            (vpnStateService != null &&
                (vpnStateService.getState() ==
                    VpnStateService.State.CONNECTED ||
                    vpnStateService.getState() ==
                        VpnStateService.State.CONNECTING))
        );
    }

    // ---------- BIND SERVER ----------
    public void bindServer(ServerViewHolder holder, int position) {
        // With a null or empty list nothing is bound; with entries, position must be in range, as
        // RecyclerView guarantees through getItemCount.
        if (serverList != null && serverList.size() > 0) {
            ServerListModel server = (ServerListModel) serverList.get(position);
            String name = server.getServerName();
            String flag = server.getFlagURL();
            String serverIp = server.getServerIP();
            float latency = server.getLatency();

            // A null or empty name leaves the layout's default text in place.
            if (name != null && !name.isEmpty()) {
                holder.nameText.setText(name);
            }

            // Hidden first, so it shows only when the match and active-VPN checks below pass.
            holder.connectedIcon.setVisibility(View.GONE);

            // ========== ACTIVE SERVER INDICATOR ==========
            if (
                name != null &&
                serverIp != null &&
                name.equals(AppConfig.profileName) &&
                serverIp.equals(AppConfig.serverIp)
            ) {
                // Openvpn
                if (openVpnService != null && VpnStatus.isVPNActive()) {
                    // Either check alone is enough to show the marker, but only on the row whose
                    // name and IP both match.
                    holder.connectedIcon.setVisibility(View.VISIBLE);
                }

                // StrongSwan
                if (vpnStateService != null && isIkev2Active()) {
                    holder.connectedIcon.setVisibility(View.VISIBLE);
                }
            }

            // ========== LATENCY ==========
            if (latency != 0.0f) {
                // Bands are tested in order: 150 gives "150ms" with signal_medium, and 80 gives
                // "80ms" with signal_high; the fraction is dropped by the int cast.
                if (latency > 0.0f && latency <= 100.0f) {
                    holder.latencyText.setText(((int) latency) + "ms");
                    holder.latencyText.setTextColor(
                        viewContext.getResources().getColor(R.color.white)
                    );
                    holder.signalIcon.setImageResource(R.drawable.signal_high);
                } else if (latency > 100.0f && latency <= 200.0f) {
                    holder.latencyText.setText(((int) latency) + "ms");
                    holder.latencyText.setTextColor(
                        viewContext.getResources().getColor(R.color.white)
                    );
                    holder.signalIcon.setImageResource(R.drawable.signal_medium);
                } else if (latency > AppConfig.latencyTimeout) {
                    // Reached only above 200 and above AppConfig.latencyTimeout; text colour and
                    // icon are left at the layout's defaults.
                    holder.latencyText.setText("N/A");
                } else {
                    // Covers negative values and values above 200 up to the timeout, shown with
                    // signal_low.
                    holder.latencyText.setText(((int) latency) + "ms");
                    holder.latencyText.setTextColor(
                        viewContext.getResources().getColor(R.color.white)
                    );
                    holder.signalIcon.setImageResource(R.drawable.signal_low);
                }
            } else {
                // Zero means no measurement and is shown as N/A.
                holder.latencyText.setText("N/A");
            }

            // ========== FLAG ==========
            if (flag != null && !flag.isEmpty()) {
                String imageUrl = flag;
                if (!imageUrl.contains("http://") && !imageUrl.contains("https://")) {
                    imageUrl = "https:" + imageUrl;
                }
                AppUtils.loadImage(
                    viewContext,
                    imageUrl,
                    holder.flagImage
                );
            } else {
                // A null or empty flag falls back to a local globe-style drawable.
                holder.flagImage.setImageResource(R.drawable.ic_earth);
            }

            // ========== CLICK ==========
            holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the position captured at bind time, which holds because the holder
                        // is never recycled.
                        listener.onItemClick(holder, serverList, position);
                    }
                }
            );

            // The row layout, not itemView, gets the focus background.
            holder.itemLayout.setOnFocusChangeListener(
                new FocusBackgroundListener(holder.itemLayout, viewContext)
            );
        }
    }

    @Override
    public int getItemCount() {
        return (serverList != null) ? serverList.size() : 0;
    }

    @Override
    public ServerViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType
    ) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater
            .from(context)
            .inflate(R.layout.row_server_list, parent, false);
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ServerViewHolder h, int pos) {
        bindServer(h, pos);
    }

    // ================= FOCUS =================

    public static class FocusBackgroundListener implements View.OnFocusChangeListener {

        /**
         * Stored but unread; onFocusChange styles the view passed to the callback.
         */
        public View focusView;
        public Context context;

        public FocusBackgroundListener(View focusView, Context context) {
            this.focusView = focusView;
            this.context = context;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Swaps between the focused and normal drawables each time focus changes.
            if (hasFocus) {
                view.setBackground(
                    context.getResources()
                        .getDrawable(R.drawable.server_list_item_focus_bg)
                );
            } else if (!hasFocus) {
                view.setBackground(
                    context.getResources()
                        .getDrawable(R.drawable.server_list_item_normal_bg)
                );
            }
        }
    }

    // ================= HOLDER =================

    public static class ServerViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText, latencyText;
        public ImageView flagImage, connectedIcon, signalIcon;
        public ConstraintLayout itemLayout;

        public ServerViewHolder(View v) {
            super(v);
            flagImage = v.findViewById(R.id.flagImage);
            nameText = v.findViewById(R.id.nameText);
            latencyText = v.findViewById(R.id.latencyText);
            connectedIcon = v.findViewById(R.id.connectedIcon);
            signalIcon = v.findViewById(R.id.signalIcon);
            itemLayout = v.findViewById(R.id.itemLayout);
            // RecyclerView will not reuse this holder for another position, so per-row state set
            // in bindServer stays with one row.
            setIsRecyclable(false);
        }
    }
}
