/*
 * Shows a blocking screen while the device is offline and closes itself once a connectivity check
 * succeeds. onCreate inflates the layout and then calls setupViews, which loads the login
 * preferences and the "from" extra, registers a back callback that finishes the activity, and
 * wires the two click targets. Retry starts an InternetCheckTask tagged "no_internet", and
 * onInternetCheckResult finishes the screen only for a successful result that carries that tag.
 */
package com.valtavo.intothedarknew.view.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;

import base.BaseActivity;

import com.valtavo.intothedarknew.R;

import app.callback.ServiceCallback;

import app.vpn.AppUtils;
import app.vpn.InternetCheckTask;

public class NoInternetActivity extends BaseActivity implements ServiceCallback {

    public Context context = this;
    public RelativeLayout noInternetLayout;
    public Button retryButton;
    public SharedPreferences loginPrefs;
    public SharedPreferences.Editor loginPrefsEditor;
    public String username = "";
    public String source = "";

    // Shown when there is no internet connection; the Retry button checks the connection again

    /**
     * This method initializes basic variables of this activity first
     */
    private void setupViews() {
        context = this;
        noInternetLayout = findViewById(R.id.noInternetLayout);
        retryButton = findViewById(R.id.retryButton);

        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        username = loginPrefs.getString("username", "");
        loginPrefsEditor = loginPrefs.edit();

        // The extra is read twice; when it is absent, source stays an empty string rather than
        // null.
        if (getIntent().getStringExtra("from") != null)
            source = getIntent().getStringExtra("from");
        else {
            source = "";
        }

        // Registered with this activity as lifecycle owner, so any back press, including one
        // dispatched by onBackClick, finishes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        noInternetLayout.setOnClickListener(this::onBackClick);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag must match the one tested in onInternetCheckResult, or a successful
                // check would not close the screen.
                new InternetCheckTask(context, "no_internet").execute();
            }
        });
    }

    /**
     * This method is getting called when user clicks on the layout and dispatches a back press
     */
    public final void onBackClick(View view) {
        getOnBackPressedDispatcher().onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_no_internet);
        AppUtils.prepareActivity(this);
        try {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } catch (Exception e) {
        }
        setupViews();
    }

    @Override
    public void onInternetCheckResult(boolean result, String tag) {

        // here internet is successfully checked, so close this screen

        if (result && tag.equalsIgnoreCase("no_internet")) {
            // A failed check, or one with another tag, leaves the screen open so the user can
            // retry.
            finish();
        }
    }
}
