/*
 * Shows the account's services in a vertical list, and ServiceListAdapter, built with this
 * activity, supplies and handles the rows. The activity itself only sets up the RecyclerView.
 */
package com.valtavo.intothedarknew.view.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ServiceListAdapter;

import base.BaseActivity;

import com.valtavo.intothedarknew.R;

/** Lists the account's services (ServiceSelector); picking one loads its servers. */
public class MultipleServicesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_services);

        RecyclerView servicesRecycler = findViewById(R.id.servicesRecycler);
        servicesRecycler.setLayoutManager(new LinearLayoutManager(this));
        servicesRecycler.setAdapter(new ServiceListAdapter(this));
    }
}
