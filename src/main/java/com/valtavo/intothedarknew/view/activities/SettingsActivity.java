package com.valtavo.intothedarknew.view.activities;

import app.data.ServiceSelector;

import base.BaseActivity;

import fragments.NetworkProtectionFragment;
import fragments.PrivacyPolicyFragment;
import fragments.TermsConditionFragment;
import fragments.VpnProtocolsFragment;

import app.callback.LoginListener;
import app.callback.ServiceCallback;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.InternetCheckTask;
import app.vpn.PreferenceStore;

import presenter.ConnectionChecker;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.callbacks.GetMaxConnectionCallback;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.logic.VpnStateService;

/**
 * The VPN state, byte count, services and connected-VPN callbacks have empty bodies here; the
 * activity reacts to clicks, the internet check result, the max-connection reply and request
 * errors.
 */
public class SettingsActivity extends BaseActivity implements LoginListener, TermsConditionFragment.TermsConditionListener, VpnStatus.StateListener, VpnStatus.ByteCountListener, PrivacyPolicyFragment.PrivacyPolicyListener, VpnProtocolsFragment.VpnProtocolsListener, VpnStateService.VpnStateListener, NetworkProtectionFragment.NetworkProtectionListener, View.OnClickListener, ServiceCallback {

    public TextView usernameView, productView, connectionsView, dueDateView;
    public FrameLayout fragmentContainer;
    /**
     * Filled by loadAccountInfo from "loginPrefs", defaulting to "" when no value is stored.
     */
    public String username = "", password = "";
    public SharedPreferences loginPrefs;
    public SwitchCompat darkModeSwitch;
    public Toolbar toolbar;
    public TextView versionView, titleView;
    public CardView protocolCard;
    public TextView protocolView;
    public LinearLayout serviceLayout;
    public ArrayList<getServicesPojo> services;
    public ImageView serviceArrow;
    public LinearLayout networkLayout, privacyLayout, termsLayout, vpnProtocolsLayout, appListLayout;
    public ImageView backButton;
    public RelativeLayout logoutLayout, backLayout;
    public Context appContext;
    /**
     * Set only by loadAccountInfo, so clearPreferences clears the login preferences only after
     * that method has run.
     */
    public SharedPreferences.Editor prefsEditor;
    public VpnProfileSource vpnProfileSource;
    /**
     * Created in loadAccountInfo; updateProtocolLabel reads it, so it must run after
     * loadAccountInfo.
     */
    public PreferenceStore vpnPrefs;
    /**
     * Replaced with a new instance on each loadAccountInfo call, which passes this activity as the
     * first argument.
     */
    public ConnectionChecker connectionChecker;
    /**
     * Created lazily on the first showProgressDialog call and then reused for later shows and
     * dismissals.
     */
    public ProgressDialog progressDialog;
    public Activity activity = this;
    /**
     * Holds the result of the last synchronous commit of the theme flag.
     */
    public boolean darkModeSaved = false;

    /**
     * nextDueDate and productTitle are overwritten only when the selected service has a non-empty
     * value, so a refresh that finds an empty value keeps the text from the previous fetch.
     */
    public String statusText = "", nextDueDate = "", productTitle = "", dueDateText = "", productText = "", maxConnText = "";
    /**
     * parseDueDate tries these patterns in order and keeps the first that parses strictly. Because
     * "MM/dd/yyyy" comes before "dd/MM/yyyy", a slashed value whose first two fields are both 12
     * or less is read month-first. Only a first field above 12 fails the month-first pattern and
     * falls through to the day-first one.
     */
    public static final List<String> DATE_FORMATS = Arrays.asList("MMMM dd, yyyy", "MMM dd, yyyy", "dd MMM yyyy", "yyyy-MM-dd",
            "dd-MM-yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd/MM/yyyy"
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The activity itself serves as the context for preferences, dialogs and intents.
        appContext = this;

        // find viewID
        darkModeSwitch = findViewById(R.id.darkModeSwitch);
        usernameView = findViewById(R.id.username);
        productView = findViewById(R.id.product);
        connectionsView = findViewById(R.id.connections);
        dueDateView = findViewById(R.id.dueDate);
        fragmentContainer = findViewById(R.id.container);
        toolbar = findViewById(R.id.toolbar);
        versionView = findViewById(R.id.versionView);
        protocolCard = findViewById(R.id.protocolCard);
        protocolView = findViewById(R.id.txtSelectedProtocol);
        serviceLayout = findViewById(R.id.serviceLayout);
        serviceArrow = findViewById(R.id.serviceArrow);
        privacyLayout = findViewById(R.id.privacyLayout);
        termsLayout = findViewById(R.id.termsLayout);
        networkLayout = findViewById(R.id.networkLayout);
        logoutLayout = findViewById(R.id.logoutLayout);
        backButton = findViewById(R.id.backLive);
        backLayout = findViewById(R.id.backLayout);
        vpnProtocolsLayout = findViewById(R.id.vpnProtocolsLayout);
        titleView = findViewById(R.id.title);
        appListLayout = findViewById(R.id.appListLayout);

        // This must run after the lookups above. All of these views send their clicks to onClick.
        setClickListeners();

        // Large screens are locked to landscape and all others to portrait.
        if ((appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The theme is stored under "locked" in "shared_pref_light_dark_mode"; a missing value
        // means light mode.
        SharedPreferences themePrefs = getSharedPreferences("shared_pref_light_dark_mode", MODE_PRIVATE);
        boolean isNightModeOn = themePrefs.getBoolean("locked", false);
        // The switch gets its initial state before its listener is registered at the next
        // statement, so this setChecked call does not trigger a theme restart.
        if (isNightModeOn) {
            darkModeSwitch.setChecked(true);
        }
        else
        {
            darkModeSwitch.setChecked(false);
        }

        // Each toggle stores the new flag and then relaunches SplashActivity with the
        // "themechange" action. NEW_TASK|CLEAR_TASK removes the current task, including this
        // activity, so the app rebuilds under the new theme.
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(getApplicationContext(),"Switching to Dark Mode...",Toast.LENGTH_SHORT).show();
                    SharedPreferences themePrefs = getSharedPreferences("shared_pref_light_dark_mode", MODE_PRIVATE);
                    // commit() writes synchronously, so the flag is stored before the relaunched
                    // task reads it. apply() gives no such ordering.
                    darkModeSaved = themePrefs.edit().putBoolean("locked", true).commit();
                    Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setAction("themechange");
                    startActivity(intent);
                }
                else {

                    Toast.makeText(getApplicationContext(),"Switching to Light Mode...",Toast.LENGTH_SHORT).show();
                    SharedPreferences themePrefs = getSharedPreferences("shared_pref_light_dark_mode", MODE_PRIVATE);
                    darkModeSaved = themePrefs.edit().putBoolean("locked", false).commit();
                    Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setAction("themechange");
                    startActivity(intent);
                }
            }
        });

        // The service row is clickable and shows its arrow only when the list holds more than one
        // service. A null list or a list of one leaves the row plain.
        services = ServiceSelector.getInstance().getServices();
        if (services != null && services.size() > 1) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                serviceLayout.setBackgroundResource(R.drawable.enabled_item);
            else
                serviceLayout.setBackgroundResource(R.drawable.enabled_item);
            serviceArrow.setVisibility(View.VISIBLE);

            serviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(appContext, MultipleServicesActivity.class));
                }
            });
        } else {
            // Resource id 0 removes any background.
            serviceLayout.setBackgroundResource(0);
            serviceArrow.setVisibility(View.INVISIBLE);
        }

        // On first launch this runs with true and onResume then runs it again with false. Account
        // data is therefore loaded twice, but the network fetch happens only once.
        setupIfNoFragments(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes locally stored data when returning from another activity without repeating the
        // network request. It does nothing while a tagged fragment is open.
        setupIfNoFragments(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the profile source opened by the latest loadAccountInfo call.
        if (vpnProfileSource != null)
            vpnProfileSource.close();
    }

    /**
     * Default shared preferences are cleared only when AppConfig.clearDefaultPreferences is set.
     * The login preferences, which hold the stored username and password, are cleared
     * asynchronously through apply() whenever loadAccountInfo has created the editor.
     */
    private void clearPreferences() {
        if (AppConfig.clearDefaultPreferences) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();
            defaultPrefsEditor.clear();
            defaultPrefsEditor.commit();
        }

        if (prefsEditor != null) {
            prefsEditor.clear();
            prefsEditor.apply();
        }
    }

    /**
     * Both the back icon and its surrounding layout map to onBackPressed in onClick.
     */
    private void setClickListeners() {
        appListLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        termsLayout.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        vpnProtocolsLayout.setOnClickListener(this);
    }

    /**
     * The dialog is not cancelable, so only its yes and no buttons close it.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_confirm);

        final TextView confirmButton = dialog.findViewById(R.id.yes);
        final TextView cancelButton = dialog.findViewById(R.id.no);

        if (confirmButton != null) {
            confirmButton.setOnFocusChangeListener(new AppUtils.FocusStyleListener(confirmButton, this));
        }

        if (cancelButton != null) {
            cancelButton.setOnFocusChangeListener(new AppUtils.FocusStyleListener(cancelButton, this));
        }

        // On large screens focus is moved to the confirm button when the dialog appears, so remote
        // or D-pad users start on it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if ((appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    confirmButton.setFocusable(true);
                    confirmButton.setFocusableInTouchMode(true);
                    confirmButton.requestFocus();
                }
            }
        });

        // Confirming wipes session data, cached data, preferences and the selected server before
        // opening LoginActivity. finishAffinity then finishes this activity and those below it
        // with the same affinity, so back cannot return to a logged-out screen.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.clearSessionData(appContext);
                AppUtils.clearCachedData(appContext);
                clearPreferences();
                AppUtils.clearSelectedServer();
                dialog.cancel();
                Intent i = new Intent(appContext, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finishAffinity();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Reads stored credentials into the fields and labels, reopens the VPN profile source, builds
     * a new ConnectionChecker and shows the app version. It is called from setupIfNoFragments on
     * both create and resume.
     */
    private void loadAccountInfo() {
        vpnPrefs = new PreferenceStore(appContext);

        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();

        // A new profile source is opened on every call, after the one of the call before is
        // closed. onDestroy closes the one held in this field.
        if (vpnProfileSource != null)
            vpnProfileSource.close();
        vpnProfileSource = new VpnProfileSource(this);
        vpnProfileSource.open();

        username = loginPrefs.getString("username", "");
        password = loginPrefs.getString("password", "");

        // A missing or empty username shows "N/A"; the view is made visible in both branches.
        if (username != null && !username.isEmpty() && usernameView != null) {
            usernameView.setVisibility(View.VISIBLE);
            usernameView.setText(username);
        } else {
            usernameView.setVisibility(View.VISIBLE);
            usernameView.setText("N/A");
        }

        connectionChecker = new ConnectionChecker(this, appContext);

        try {
            // If the package lookup fails, the version view keeps whatever text the layout gave
            // it.
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the spinner is hidden; the labels keep their previous text.
     */
    @Override
    public void onRequestError(String message) {
        hideProgressDialog();
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

    }

    @Override
    public void stateChanged() {

    }

    @Override
    public void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent) {

    }

    /**
     * A true status with the tag "settingsMaxConnection" sends the connection request, and other
     * tags take no action. A false status hides the spinner and opens NoInternetActivity with
     * extra "from" = "settings".
     */
    @Override
    public void onInternetCheckResult(boolean status, String tag) {
        if (status) {
            switch (tag) {
                case "settingsMaxConnection":
                    try {
                        // An exception here ends the loading state by hiding the spinner, because
                        // no reply callback will come.
                        connectionChecker.requestMaxConnections();
                    } catch (Exception e) {
                        hideProgressDialog();
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            hideProgressDialog();
            Intent intentInternet = new Intent(appContext, NoInternetActivity.class);
            intentInternet.putExtra("from", "settings");
            appContext.startActivity(intentInternet);
        }
    }

    /**
     * Fills the connections label as "online/max". For example, 2 online users with a limit of 5
     * gives "2/5". A null response, a success flag that is missing or not true, a missing
     * connection object or either count missing all give "N/A". Any exception is swallowed after
     * the spinner is already hidden.
     */
    @Override
    public void onMaxConnectionReceived(GetMaxConnectionCallback response) {
        String connections_str = "";

        try {
            hideProgressDialog();
            if (response != null) {
                if (response.getSuccess() != null && response.getSuccess().equals(true)) {
                    if (response.getConnection() != null) {
                        int max_connections = 0;
                        int online_users = 0;
                        if (response.getConnection().getMaxConnections() != null) {
                            max_connections = response.getConnection().getMaxConnections();
                        } else {
                            // -1 marks a missing count, so a count that really is -1 is shown as
                            // "N/A" too.
                            max_connections = -1;
                        }
                        if (response.getConnection().getOnlineusers() != null) {
                            online_users = response.getConnection().getOnlineusers();
                        } else {
                            online_users = -1;
                        }

                        if (max_connections != -1 && online_users != -1) {
                            connections_str = online_users + "/" + max_connections;
                            connectionsView.setVisibility(View.VISIBLE);
                            connectionsView.setText(connections_str);
                        } else {
                            connectionsView.setVisibility(View.VISIBLE);
                            connectionsView.setText("N/A");
                        }
                    } else {
                        connectionsView.setVisibility(View.VISIBLE);
                        connectionsView.setText("N/A");
                    }
                } else {
                    connectionsView.setVisibility(View.VISIBLE);
                    connectionsView.setText("N/A");
                }
            } else {
                connectionsView.setVisibility(View.VISIBLE);
                connectionsView.setText("N/A");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onServicesReceived(getServicesPanelCallback response) {

    }


    /**
     * Updates the due-date and product labels from the selected service and then requests the
     * connection counts. The request is made even when no service is selected, since it sits
     * outside the try block.
     */
    public final void fetchServiceInfo() {
        getServicesPojo selectedServicePojo;
        try {
            // The spinner is dismissed by onMaxConnectionReceived, onRequestError or a request
            // that cannot be made.
            showProgressDialog();

            // With no selected service, the due-date and product labels are left unchanged.
            selectedServicePojo = ServiceSelector.getInstance().getSelectedService();
            if (selectedServicePojo != null) {
                // Check dueDate...
                if (selectedServicePojo.getNextDueDate() != null && !selectedServicePojo.getNextDueDate().isEmpty())
                    nextDueDate = selectedServicePojo.getNextDueDate();

                // Check Products
                if (selectedServicePojo.getProducts().getTitle() != null && !selectedServicePojo.getProducts().getTitle().isEmpty())
                    productTitle = selectedServicePojo.getProducts().getTitle();

                // parseDueDate sets the label text itself through calculateDaysPending. If no
                // pattern matches, it returns "" and the label keeps its previous text and
                // visibility.
                if (nextDueDate != null && !nextDueDate.isEmpty()) {
                    String formattedNextDueDate = parseDueDate(nextDueDate);
                    if (formattedNextDueDate != null && !formattedNextDueDate.isEmpty())
                        dueDateView.setVisibility(View.VISIBLE);
                } else {
                    dueDateView.setVisibility(View.VISIBLE);
                    dueDateView.setText("N/A");
                }

                // If getProducts() returns null, the exception jumps to the catch below before
                // this point. Both labels are then left unchanged, and the request still goes
                // ahead.
                if (productTitle != null && !productTitle.isEmpty()) {
                    productView.setVisibility(View.VISIBLE);
                    productView.setText(productTitle);
                } else {
                    productView.setVisibility(View.VISIBLE);
                    productView.setText("N/A");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the internet check enabled, the result comes back in onInternetCheckResult. The tag
        // passed here must match the case in that switch, or no request is made.
        if (AppConfig.internetCheckEnabled) {
            new InternetCheckTask(appContext, "settingsMaxConnection").execute();
        } else {
            try {
                if (connectionChecker != null)
                    connectionChecker.requestMaxConnections();
            } catch (IOException e) {
                // A failed direct request hides the spinner here because no reply callback will
                // follow.
                hideProgressDialog();
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects the "MMMM dd, yyyy" form that parseDueDate produces and returns the whole days
     * between now and the due date's midnight. It writes the label as a side effect. A parse
     * failure returns -1, which is also what a due date between one and two days past returns.
     */
    public long calculateDaysPending(String parsedDueDate) {
        long daysPending = -1;
        Date dueDate = null;

        String format = "MMMM dd, yyyy";
        // Locale.US keeps English month names parseable whatever the device language is.
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        try {
            dueDate = dateFormat.parse(parsedDueDate);
        } catch (ParseException e) {
            e.printStackTrace();
            dueDate = null;
        }

        if (dueDate != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(dueDate);

            Calendar cal2 = Calendar.getInstance();

            long diff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
            // toDays truncates toward zero. At 15:00, a due date two calendar days ahead is 33
            // hours away and gives 1. A due date of this morning's midnight is -15 hours and gives
            // 0.
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            String daysPendingStr = String.valueOf(days);

            // The label shows the raw nextDueDate field, not the normalized string passed in.
            dueDateView.setText(nextDueDate + " (" + daysPendingStr + " Days Pending)");

            daysPending = days;
        }
        return daysPending;
    }

    /**
     * Returns "" for null, blank or unparseable input; otherwise it returns the date normalized to
     * "MMMM dd, yyyy" and updates the due-date label as a side effect.
     */
    public String parseDueDate(String nextDueDate) {
        String result = "";
        if (nextDueDate != null && !nextDueDate.trim().isEmpty()) {
            try {
                Date parsedDate = null;
                for (String format : DATE_FORMATS) {
                    SimpleDateFormat simpleDateFormat;
                    try {
                        simpleDateFormat = new SimpleDateFormat(format, Locale.US);
                        // Non-lenient parsing rejects out-of-range fields, such as month 13, so
                        // the loop moves on to the next pattern. Text after a matched prefix is
                        // still accepted by parse(String).
                        simpleDateFormat.setLenient(false);
                        parsedDate = simpleDateFormat.parse(nextDueDate);
                        if (parsedDate != null)
                            break;
                    } catch (ParseException e) {

                    }
                }

                if (parsedDate == null)
                    return "";

                // This normalized form is the one calculateDaysPending parses back.
                result = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(parsedDate);

                // Show the days left until the due date
                calculateDaysPending(result);
            } catch (Exception e) {
                return "";
            }
        }

        return result;
    }


    /**
     * Fragments are shown by replacing the container's content under a fixed tag. The container is
     * made visible because onBackPressed hides it when it removes the fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backLayout:
            case R.id.backLive:
                onBackPressed();
                break;
            case R.id.termsLayout:
                fragmentContainer.setVisibility(View.VISIBLE);
                TermsConditionFragment termsFragment = new TermsConditionFragment();
                // No back-stack entry is added, so the back key reaches the onBackPressed
                // override, which removes the fragment by its tag.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, termsFragment, "TermsCondition")
                        .commit();
                break;
            case R.id.privacyLayout:
                fragmentContainer.setVisibility(View.VISIBLE);
                PrivacyPolicyFragment privacyFragment = new PrivacyPolicyFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, privacyFragment, "PrivacyPolicy")
                        .commit();
                break;
            case R.id.networkLayout:
                fragmentContainer.setVisibility(View.VISIBLE);
                NetworkProtectionFragment networkFragment = new NetworkProtectionFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, networkFragment, "NetworkProtection")
                        .commit();
                break;
            case R.id.logoutLayout:
                showLogoutDialog();
                break;
            // The protocols row opens an activity rather than the VpnProtocolsFragment tag that
            // the other methods check for.
            case R.id.vpnProtocolsLayout:
                startActivity(new Intent(this, VPNProtocolsActivity.class));
                break;
            case R.id.appListLayout:
                startActivity(new Intent(this, AppListActivity.class));
                break;
        }
    }

    /**
     * Removes the first tagged fragment found, in the fixed order terms, privacy, protocols,
     * network, and hides the container. Only when none is attached does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        // Restoring the "Settings" title also matters to onCreateOptionsMenu, which picks menu
        // item visibility from the title text.
        setupToolbar();
        TermsConditionFragment termsFragment = (TermsConditionFragment) getSupportFragmentManager().findFragmentByTag("TermsCondition");
        PrivacyPolicyFragment privacyFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag("PrivacyPolicy");
        VpnProtocolsFragment vpnProtocolsFragment = (VpnProtocolsFragment) getSupportFragmentManager().findFragmentByTag("VPNProtocols");
        NetworkProtectionFragment networkProtectionFragment = (NetworkProtectionFragment) getSupportFragmentManager().findFragmentByTag("NetworkProtection");

        if (termsFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().remove(termsFragment).commit();
        } else if (privacyFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().remove(privacyFragment).commit();
        } else if (vpnProtocolsFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().remove(vpnProtocolsFragment).commit();
        } else if (networkProtectionFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().remove(networkProtectionFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Skips showing while the activity is finishing or destroyed. On the first call the new dialog
     * is shown at once, so the isShowing check below applies only to later calls that reuse the
     * instance.
     */
    public void showProgressDialog() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading. Please wait...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Reloads the main settings data only when no tagged fragment is attached, so a resume with a
     * fragment open keeps that fragment's toolbar state. An exception anywhere in the chain skips
     * the steps after it, including the fetch.
     */
    public void setupIfNoFragments(boolean isOnCreate) {
        try {
            TermsConditionFragment termsFragment = (TermsConditionFragment) getSupportFragmentManager().findFragmentByTag("TermsCondition");
            PrivacyPolicyFragment privacyFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag("PrivacyPolicy");
            VpnProtocolsFragment vpnProtocolsFragment = (VpnProtocolsFragment) getSupportFragmentManager().findFragmentByTag("VPNProtocols");
            NetworkProtectionFragment networkProtectionFragment = (NetworkProtectionFragment) getSupportFragmentManager().findFragmentByTag("NetworkProtection");

            if (termsFragment == null && privacyFragment == null && vpnProtocolsFragment == null && networkProtectionFragment == null) {
                setupToolbar();
                loadAccountInfo();
                AppUtils.prepareActivity(activity);

                // The network fetch runs only on create, while resumes refresh local data only.
                if (isOnCreate)
                    fetchServiceInfo();

                // This runs after loadAccountInfo because that call creates vpnPrefs.
                updateProtocolLabel();
            }
        } catch (Exception e) {
            // no need to do anything here
        }
    }

    /**
     * OpenVPN sets the label and shows the protocol card, while WireGuard sets the label but hides
     * the card. Any other value changes neither, and a null value throws in the switch and is
     * swallowed.
     */
    public final void updateProtocolLabel() {
        try {
            String pref = vpnPrefs.getVpnProtocol(appContext);
            switch (pref) {
                case "vpnprotocolopenvpn":
                    protocolView.setText(getResources().getString(R.string.openVPN));
                    protocolCard.setVisibility(View.VISIBLE);
                    break;
                case "vpnprotocolwireguard":
                    protocolView.setText(getResources().getString(R.string.wireguardLabel));
                    protocolCard.setVisibility(View.GONE);
                    break;
            }

        } catch (Exception e) {
        }
    }

    public final void setupToolbar() {
        this.setSupportActionBar(toolbar);
        titleView.setText("Settings");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        // The network menu item is hidden under the "Settings" title and shown under "Network
        // Protection". Any other title leaves it as inflated.
        if (titleView.getText().equals("Settings")) {
            MenuItem item = menu.findItem(R.id.networkMenuItem);
            item.setVisible(false);
        } else if (titleView.getText().equals("Network Protection")) {
            MenuItem item = menu.findItem(R.id.networkMenuItem);
            item.setVisible(true);
        }

        // Centers the action menu view vertically inside the toolbar by changing its existing
        // layout params.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                Toolbar.LayoutParams menuParams = (Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams();
                menuParams.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        return true;
    }

    /**
     * Handles remote and D-pad navigation, and only while some view has focus. Up or soft-left
     * moves focus to the toolbar's back layout. Down, or an unknown key, moves focus from the back
     * layout into the open fragment's text view. Every other case goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getCurrentFocus() != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SOFT_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    Toolbar toolbarView = findViewById(R.id.toolbar);
                    if (toolbarView != null) {
                        View backView = toolbarView.findViewById(R.id.backLayout);
                        if (backView != null) {
                            backView.requestFocus();
                            return true;
                        }
                    }
                    // no back button found: handle like the other keys below
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (fragmentContainer.getVisibility() == View.VISIBLE) {
                        // first focusable view inside the shown fragment
                        View fragmentView = fragmentContainer.findViewById(R.id.fragment_text);
                        if (getCurrentFocus().getId() == R.id.backLayout) {
                            if (fragmentView != null) {
                                fragmentView.requestFocus();
                            }
                            return true;
                        }
                        // When focus is already on the fragment text, the key is consumed so focus
                        // stays inside the fragment.
                        if (getCurrentFocus().getId() == R.id.fragment_text) {
                            if (fragmentView != null) {
                                fragmentView.requestFocus();
                            }
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.logoutBtn:
                showLogoutDialog();
                return true;
            // Refresh always starts a new fetch. If a tagged fragment is open, onBackPressed then
            // closes it and restores the settings toolbar.
            case R.id.refreshBtn:
                TermsConditionFragment termsFragment = (TermsConditionFragment) getSupportFragmentManager().findFragmentByTag("TermsCondition");
                PrivacyPolicyFragment privacyFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag("PrivacyPolicy");
                VpnProtocolsFragment vpnProtocolsFragment = (VpnProtocolsFragment) getSupportFragmentManager().findFragmentByTag("VPNProtocols");
                NetworkProtectionFragment networkProtectionFragment = (NetworkProtectionFragment) getSupportFragmentManager().findFragmentByTag("NetworkProtection");

                if (termsFragment == null && privacyFragment == null && vpnProtocolsFragment == null && networkProtectionFragment == null) {
                    fetchServiceInfo();
                } else {
                    fetchServiceInfo();
                    onBackPressed();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
