/*
 * Lets the user choose which installed apps bypass the VPN. The saved choices are read once into
 * disallowedApps, and each checkbox change is written to both that set and the database, so rows
 * can be drawn without querying again. The database is opened in onCreate and closed in onDestroy.
 */
package com.valtavo.intothedarknew.view.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.AppsListModel;
import com.valtavo.intothedarknew.model.database.VPNProfileDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lists the installed apps; a checked app is kept out of the VPN tunnel (VPNProfileDatabase's disallowed apps). */
public class AppListActivity extends BaseActivity {

    /**
     * Set in onCreate and then used by the adapter to load each row's icon and label.
     */
    public PackageManager packageManager;
    public VPNProfileDatabase profileDatabase;
    public List<ApplicationInfo> apps;
    /**
     * Holds package names and mirrors the database's disallowed apps for as long as the activity
     * runs; onBindViewHolder reads it to tick each row.
     */
    public Set<String> disallowedApps = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        packageManager = getPackageManager();
        profileDatabase = new VPNProfileDatabase(this);
        // Only package names are kept, so a row is ticked when its ApplicationInfo.packageName is
        // in the set.
        for (AppsListModel app : profileDatabase.getDisallowedApps()) {
            disallowedApps.add(app.getPkgName());
        }
        // Flags 0 asks for no extra package data; the list fixes both the row order and
        // getItemCount.
        apps = packageManager.getInstalledApplications(0);

        RecyclerView appsRecycler = findViewById(R.id.appsRecycler);
        appsRecycler.setLayoutManager(new LinearLayoutManager(this));
        appsRecycler.setAdapter(new AppAdapter());
    }

    public class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(AppListActivity.this).inflate(R.layout.row_app_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            ApplicationInfo app = apps.get(position);
            holder.appIcon.setImageDrawable(app.loadIcon(packageManager));
            holder.appName.setText(app.loadLabel(packageManager));
            // A recycled holder still has the listener of the app it showed before, and setChecked
            // would fire it; that would add or remove the earlier app's package. Clearing the
            // listener first makes the next line only draw the saved state.
            holder.appCheck.setOnCheckedChangeListener(null);
            holder.appCheck.setChecked(disallowedApps.contains(app.packageName));
            // Each change updates the database and the in-memory set together, so a row that is
            // rebound later shows the same state that was saved.
            holder.appCheck.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    profileDatabase.addDisallowedApp(app.packageName);
                    disallowedApps.add(app.packageName);
                } else {
                    profileDatabase.removeDisallowedApp(app.packageName);
                    disallowedApps.remove(app.packageName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public CheckBox appCheck;

        public AppViewHolder(View v) {
            super(v);
            appIcon = v.findViewById(R.id.appIcon);
            appName = v.findViewById(R.id.appName);
            appCheck = v.findViewById(R.id.appCheck);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed here because it was opened in onCreate.
        profileDatabase.close();
    }
}
