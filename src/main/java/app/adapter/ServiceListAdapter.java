/*
 * Lists the user's services from ServiceSelector and marks the one whose id matches "service_id"
 * saved in "loginPrefs". Clicking a row saves that service's id and user id, makes it the selected
 * service, shows a spinner and starts a ServerListLoader with this adapter as its listener. When
 * the loader calls onResponse, the files directory is deleted and the JSON reply is parsed into
 * ServerListModel objects, grouped by key and probed for latency. The results go into ServerCache,
 * then LaunchVPN_IKEV2 is started and the hosting Activity finished, so the Context passed in must
 * be an Activity.
 */
package app.adapter;

import app.data.ServerCache;
import app.data.ServiceSelector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.ServerListLoader;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import app.network.LatencyProbe;

import app.callback.ServiceListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>
        implements ServiceListener {

    public Context context;
    public ArrayList<getServicesPojo> services;
    public ProgressDialog progressDialog;
    /**
     * Starts empty and is replaced from prefs in the constructor; it is not updated on click.
     */
    public String selectedServiceId = "";
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Replaced by a new loader on every click.
     */
    public ServerListLoader serverListLoader = null;

    public ServiceListAdapter(Context c) {
        this.context = c;
        // The adapter keeps this list as it is at construction.
        services = ServiceSelector.getInstance().getServices();

        prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // With the "" default no row is highlighted unless a service id's string is empty.
        selectedServiceId = prefs.getString("service_id", "");
    }

    // ================= SERVICE CALLBACK =================

    @Override
    public void onStatusChanged(boolean loading) {
    }

    /**
     * Deletion runs before parsing, so even an unparseable reply leaves the files directory
     * removed.
     */
    @Override
    public void onResponse(String response) {

        // Wipe the app's files directory before loading the new server list
        deleteRecursive(context.getFilesDir());

        handleServerResponse(response);

    }

    /**
     * Depth first: children go before their directory, since File.delete only removes empty
     * directories; the directory passed in is deleted too, and failed deletes are ignored.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // ================= SERVER REQUEST =================

    private void requestServers() {
        // The dialog is shown before the fetch, and handleServerResponse dismisses it on every
        // path.
        showProgress();
        serverListLoader = new ServerListLoader(context);
        serverListLoader.setListener(this);
        serverListLoader.fetchServers();
    }

    // ================= PROGRESS =================

    public void showProgress() {
        // Any exception while building or showing the dialog is swallowed, so the fetch still
        // starts without a spinner.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading. Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ignored) {}
    }

    public void dismissProgress() {
        try {
            // Only the most recent dialog is dismissed, since each showProgress call replaces this
            // reference.
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception ignored) {}
    }

    // ================= BIND SERVICE =================

    public void bindService(ServiceViewHolder holder, int position) {
        // Position must be in range; RecyclerView guarantees it through getItemCount.
        if (services != null && services.size() > 0) {

            if (services.get(position).getProducts() != null &&
                    services.get(position).getProducts().getTitle() != null &&
                    !services.get(position).getProducts().getTitle().isEmpty()) {

                holder.titleText.setText(services.get(position).getProducts().getTitle());
            }

            if (services.get(position) != null &&
                    services.get(position).getNextDueDate() != null &&
                    !services.get(position).getNextDueDate().isEmpty()) {

                // With a null or empty date the layout's default text stays.
                holder.dueDateText.setText("Due on " + services.get(position).getNextDueDate());
            }

            // Reset
            holder.actionText.setTextColor(Color.parseColor("#FF7421"));
            // Orange style is applied first so that only the matching row is switched to the
            // selected style below.
            holder.actionText.setBackgroundResource(R.drawable.orange_stroke_button_bg);

            // Selected highlight
            try {
                // A null id throws here and is swallowed, leaving the orange style.
                if (selectedServiceId.equals(services.get(position).getId().toString())) {
                    holder.actionText.setTextColor(Color.parseColor("#000000"));
                    holder.actionText.setBackgroundResource(R.drawable.orange_stroke_button_bg_selected);
                }
            } catch (Exception ignored) {}

            holder.rowLayout.setOnFocusChangeListener(
                    new ServiceFocusListener(holder.rowLayout, context));

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ids are saved before the request, so they persist even if the server list
                    // fails to load.
                    if (prefsEditor != null) {

                        prefsEditor.putString(
                                "service_id",
                                services.get(position).getId().toString());

                        prefsEditor.putString(
                                "active_user_id",
                                services.get(position).getUserId().toString());

                        // apply writes to disk in the background, while later reads of prefs see
                        // the new values at once.
                        prefsEditor.apply();
                    }

                    // The selection is updated before the reload. Each click starts a new request
                    // and dialog, replacing the previous serverListLoader and progressDialog
                    // references.
                    ServiceSelector.getInstance().setSelectedService(services.get(position));

                    requestServers();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Null services count as an empty list.
        return (services != null) ? services.size() : 0;
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.row_service_item, parent, false);
        return new ServiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder h, int pos) {
        bindService(h, pos);
    }

    // ================= PARSE =================

    private void handleServerResponse(String response) {
        try {
            // Expected shape: {"success":"true","servers":{"server":{"<group>":[{server
            // fields}]}}}.
            JSONObject json = new JSONObject(response);
            // getString also turns a boolean true into "true", so both forms pass the
            // equalsIgnoreCase test.
            String success = json.getString("success");

            if (success != null &&
                    !success.isEmpty() &&
                    success.equalsIgnoreCase("true")) {

                JSONObject servers = null;

                // A missing "servers" key makes getJSONObject throw, which ends in the final catch
                // with the empty-list message.
                if (json.getJSONObject("servers") != null) {
                    servers = json.getJSONObject("servers").getJSONObject("server");
                    ArrayList allServers = new ArrayList();
                    ArrayList serverGroups = new ArrayList();


                    // Each key of "server" is a group name, and each group's array becomes one
                    // inner list.
                    Iterator<String> groupNames = servers.keys();
                    while (groupNames.hasNext()) {
                        String groupName = groupNames.next();
                        ArrayList groupServers = new ArrayList();

                        // A group value that is not an array throws and aborts parsing of the
                        // whole reply.
                        JSONArray array = servers.getJSONArray(groupName);

                        if (array != null && array.length() != 0) {
                            for (int i = 0; i < array.length(); i++) {
                                ServerListModel server = new ServerListModel();
                                // A missing field throws here, and the server is left out.
                                try {
                                    // Values are taken with get and String.valueOf, so a JSON null
                                    // becomes the text "null", while an absent key throws.
                                    server.setServerName(String.valueOf(array.getJSONObject(i).get("server_name")));
                                    server.setFlagURL(String.valueOf(array.getJSONObject(i).get("flag")));
                                    server.setServerIP(String.valueOf(array.getJSONObject(i).get("server_ip")));
                                    server.setServerPort_OpenVPN(String.valueOf(array.getJSONObject(i).get("server_port")));
                                    server.setType(String.valueOf(array.getJSONObject(i).get("server_category")));
                                    server.setServerId(String.valueOf(array.getJSONObject(i).get("id")));
                                    server.setOVPN(String.valueOf(array.getJSONObject(i).get("ovpn")));
                                    server.setStatus(String.valueOf(array.getJSONObject(i).get("status")));
                                    server.setServerEnabledOrDisabled(String.valueOf(array.getJSONObject(i).get("server_status")));
                                    server.setGroupName(groupName);
                                    try {
                                        // Each server is probed one after another in this loop, so
                                        // total time grows with the server count.
                                        float latency = LatencyProbe.forAddress(String.valueOf(array.getJSONObject(i).get("server_ip")))
                                                .setTimeout(AppConfig.latencyTimeout)
                                                .ping()
                                                .getLatency();
                                        server.setLatency(latency);
                                    } catch (Exception e) {
                                        // A failed probe stores a value above latencyTimeout,
                                        // which ServerListAdapter shows as N/A once it is also
                                        // above 200.
                                        server.setLatency((float) (AppConfig.latencyTimeout + 1000));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                // Each parsed server goes into both the flat list and its group's
                                // list.
                                allServers.add(server);
                                groupServers.add(server);

                            }
                        }
                        // Groups with no parsed server are left out of serverGroups.
                        if (!groupServers.isEmpty()) serverGroups.add(groupServers);
                    }

                    // Dismissed before startActivity and finish, while the dialog's window still
                    // exists.
                    dismissProgress();

                    // Both lists are stored before the next screen starts, so it can read them
                    // from ServerCache.
                    ServerCache.getInstance().setServers(allServers);
                    ServerCache.getInstance().setServerGroups(serverGroups);

                    // With CLEAR_TOP, an existing LaunchVPN_IKEV2 in the task is brought forward
                    // and activities above it are closed; the cast on the next line needs an
                    // Activity context.
                    Intent intent = new Intent(context, LaunchVPN_IKEV2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();

                } else {
                    dismissProgress();
                    // Reached only when the "servers" object is present, so in practice the outer
                    // catch gives this message instead.
                    AppUtils.showMessage(context, context.getResources().getString(R.string.empty_sever_list));
                }

            } else {
                dismissProgress();
                // Any "success" value other than "true", in any letter case, is treated as a bad
                // format.
                AppUtils.showMessage(context, context.getResources().getString(R.string.incorrect_server_formatt));
            }

        } catch (Exception e) {
            // Every JSON error, including a missing "success" key, lands here with the empty-list
            // message.
            dismissProgress();
            AppUtils.showMessage(context, context.getResources().getString(R.string.empty_sever_list));
        }
    }

    // ================= FOCUS =================

    public static class ServiceFocusListener implements View.OnFocusChangeListener {
        public View view;
        public Context context;

        public ServiceFocusListener(View v, Context c) {
            view = v;
            context = c;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Both branches set bg_service_item, so gaining or losing focus gives the same
            // background.
            if (hasFocus) {
                view.setBackground(
                        context.getResources().getDrawable(R.drawable.bg_service_item));
            } else if (!hasFocus) {
                view.setBackground(
                        context.getResources().getDrawable(R.drawable.bg_service_item));
            }
        }
    }

    // ================= HOLDER =================

    public static class ServiceViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText, dueDateText, actionText;
        public RelativeLayout rowLayout;
        public CardView card;

        public ServiceViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.titleText);
            rowLayout = v.findViewById(R.id.rowLayout);
            card = v.findViewById(R.id.card);
            dueDateText = v.findViewById(R.id.dueDateText);
            actionText = v.findViewById(R.id.actionText);
            // Not recycled, so the click listener's captured position stays tied to this row.
            setIsRecyclable(false);
        }
    }
}
