/*
 * Drives the search result list. filter rebuilds the visible rows from the full server list given
 * at construction, keeping servers whose name or group contains the query regardless of case. It
 * then decides which of the result list, the group list and the empty hint is visible, and
 * refreshes every row. Binding fills each row's texts and flag, reports clicks with the filtered
 * list and the row's current position, and records the focused row for getFocusedPosition. Until
 * filter first runs, every server is shown.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.vpn.AppUtils;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Search results: the servers whose name or group holds the typed text. The rows are taken from
 * the list given at construction each time filter runs.
 */
public class SearchServerAdapter extends RecyclerView.Adapter<SearchServerAdapter.ViewHolder> {

    /**
     * The list passed in is the adapter's live filtered list, so its contents change on the next
     * filter call.
     */
    public interface OnServerClickListener {
        void onServerClick(ViewHolder holder, ArrayList list, int position);
    }

    private final Context context;
    private final ArrayList<ServerListModel> servers;
    /**
     * Rows on screen: a subset of servers in their original order, starting as a copy of all of
     * them.
     */
    private final ArrayList<ServerListModel> shown;
    private final OnServerClickListener listener;
    /**
     * Adapter position of the focused row, or -1 when none; filter resets it because positions no
     * longer refer to the same servers.
     */
    private int focusedPosition = -1;

    public SearchServerAdapter(Context context, ArrayList<ServerListModel> servers, OnServerClickListener listener) {
        this.context = context;
        this.servers = servers;
        this.shown = new ArrayList<>(servers);
        this.listener = listener;
    }

    /**
     * Shows the servers matching text (any case) in place of the group list; the hint shows when
     * none matches. Empty text brings the group list back.
     */
    public void filter(CharSequence text, TextView emptyHint, RecyclerView resultList, RecyclerView groupList) {
        // Trimming and lower-casing with Locale.ROOT make " Ger " match a server named "Germany",
        // free of locale case rules such as the Turkish dotless i.
        String query = text.toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        focusedPosition = -1;
        // A blank query leaves shown empty, so the result list holds no rows while the group list
        // is back on screen.
        if (query.isEmpty()) {
            resultList.setVisibility(View.INVISIBLE);
            groupList.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        } else {
            for (ServerListModel server : servers) {
                if (server.getServerName().toLowerCase(Locale.ROOT).contains(query)
                        || server.getGroupName().toLowerCase(Locale.ROOT).contains(query)) {
                    shown.add(server);
                }
            }
            groupList.setVisibility(View.INVISIBLE);
            // When nothing matches, the result list hides and only the hint remains; any match
            // hides the hint.
            resultList.setVisibility(shown.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            emptyHint.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // A whole-list refresh, since the rows may have been replaced completely.
        notifyDataSetChanged();
    }

    /** The position of the row that has the focus, or -1. */
    public int getFocusedPosition() {
        return focusedPosition;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_search_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServerListModel server = shown.get(position);
        holder.nameText.setText(server.getServerName());
        holder.groupText.setText(server.getGroupName());
        String flag = server.getFlagURL();
        if (flag != null && !flag.isEmpty()) {
            AppUtils.loadImage(context, flag.contains("http://") || flag.contains("https://") ? flag : "https:" + flag, holder.flagImage);
        }
        // The position is read when the click happens, not captured at bind time, so it stays
        // correct after rows move; it can be RecyclerView.NO_POSITION (-1) while a row is being
        // removed.
        holder.itemView.setOnClickListener(v -> listener.onServerClick(holder, shown, holder.getAdapterPosition()));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusedPosition = holder.getAdapterPosition();
            } else if (focusedPosition == holder.getAdapterPosition()) {
                focusedPosition = -1;
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView flagImage;
        public TextView nameText, groupText;

        public ViewHolder(View v) {
            super(v);
            flagImage = v.findViewById(R.id.searchFlag);
            nameText = v.findViewById(R.id.searchServerName);
            groupText = v.findViewById(R.id.searchGroupName);
        }
    }
}
