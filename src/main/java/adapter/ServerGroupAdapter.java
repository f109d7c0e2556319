/*
 * Drives the group list, where each entry of groups is a non-empty list of servers. The first
 * member supplies the row's name and flag, and the list's size is the count shown. A click hands
 * the whole member list, the row's current position and its size to the listener. groups is used
 * as given, so changes to it show only after the owner notifies the adapter.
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

/** One row per server group (country): its name and how many servers it has. */
public class ServerGroupAdapter extends RecyclerView.Adapter<ServerGroupAdapter.ViewHolder> {

    public interface OnGroupClickListener {
        void onGroupClick(ViewHolder holder, ArrayList groupMembers, int position, int groupSize);
    }

    private final Context context;
    /**
     * Every inner list must hold at least one server, because binding reads group.get(0) and an
     * empty group would throw.
     */
    private final ArrayList<ArrayList<ServerListModel>> groups;
    private final OnGroupClickListener listener;

    public ServerGroupAdapter(Context context, ArrayList<ArrayList<ServerListModel>> groups, OnGroupClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_server_group, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ArrayList<ServerListModel> group = groups.get(position);
        holder.nameText.setText(group.get(0).getGroupName());
        holder.countText.setText(String.valueOf(group.size()));
        String flag = group.get(0).getFlagURL();
        if (flag != null && !flag.isEmpty()) {
            AppUtils.loadImage(context, flag.contains("http://") || flag.contains("https://") ? flag : "https:" + flag, holder.flagImage);
        }
        // group is captured at bind time, while the position is read when the click happens.
        holder.itemView.setOnClickListener(v -> listener.onGroupClick(holder, group, holder.getAdapterPosition(), group.size()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView flagImage;
        public TextView nameText, countText;

        public ViewHolder(View v) {
            super(v);
            flagImage = v.findViewById(R.id.groupFlag);
            nameText = v.findViewById(R.id.groupName);
            countText = v.findViewById(R.id.groupCount);
        }
    }
}
