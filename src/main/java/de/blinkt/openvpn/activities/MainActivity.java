package de.blinkt.openvpn.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4n.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.ads.ADType;
import com.mitavio.ads.display.AdDisplayManager;
import com.mitavio.helper.Overlay;
import com.mitavio.helper.Utils;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.payment.google.GIABService;
import com.mitavio.payment.google.IABStatusListener;
import com.mitavio.payment.google.Validity;
import com.mitavio.servers.ServerUpdation;
import com.norreren.sdk.FullSdk;
import com.norreren.sdk.StyleSdk;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.LogFragment;
import de.blinkt.openvpn.fragments.SendDumpFragment;
import de.blinkt.openvpn.fragments.VPNProfileList;
import de.blinkt.openvpn.views.ScreenSlidePagerAdapter;
import de.blinkt.openvpn.views.SliderNotificationManager;
import de.blinkt.openvpn.views.TabBarView;

/**
 * Main screen. It hosts the profile pager, gates the two streaming checkboxes behind pro status,
 * and re-applies remote config in onValueChange whenever a fetch completes.
 */
public class MainActivity extends BaseActivity implements RemoteConfigListener {
    private TabBarView mTabs;
    private ViewPager mPager;
    private boolean refreshProfile = false;
    private boolean profileCreated = false;
    private ScreenSlidePagerAdapter mPagerAdapter;
    ProgressDialog progressDialog = null;
    LinearLayout lytHelp;
    ImageButton btnSupport;
    RelativeLayout lytNotificationContainer;
    Activity mActivity;
    String whatsappSupportContact;
    SliderNotificationManager sliderNotificationManager;
    CheckBox hotstar, cbNetflixUS;
    /**
     * Static flags, so they are shared by every instance in the process. Only the checkbox
     * listeners below write them.
     */
    public static boolean netflixUsEnabled = false;
    public static boolean hotstarEnabled = false;
    private AlertDialog dialog;
    private static Storage storage;
    private static final String FEATURE_LEANBACK = "android.software.leanback";
    private static final String FEATURE_TELEVISION = "android.hardware.type.television";
    /**
     * Set by authenticated() and read in onResume. Nothing in this class resets it to false, so
     * once set it lasts for the life of the process.
     */
    private static boolean softExpire = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.main_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // onPause clears the ad context, so onResume sets both contexts again.
        Configuration.setContext(this);
        Configuration.setAdContext(this);
        mActivity = this;
        // Static, and replaced on every creation. The background listener in authValidateAsync and
        // isProUser read whichever instance is current.
        storage = new Storage(this);
        Utils.fetchFCMToken(this);
        setupRemoteConfig();
        setupLog();
        registerServerUpdation();
        // Each listener unchecks the other box through a null check. That makes the wiring order
        // irrelevant.
        setupHotstar();
        setupNetflixUS();

        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(), this);
        // ActionBar.setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            disableToolbarElevation();
        // The profile list is always at index 0. Index 1 is whichever optional tab was added next
        // (crash dump or log), if any. onResume relies on this for PAGE=graph.
        mPagerAdapter.addTab(R.string.vpn_list_title, VPNProfileList.class);
        if (SendDumpFragment.getLastestDump(this) != null) {
            mPagerAdapter.addTab(R.string.crashdump, SendDumpFragment.class);
        }
        if (isDirectToTV())
            mPagerAdapter.addTab(R.string.openvpn_log, LogFragment.class);
        mPager.setAdapter(mPagerAdapter);
        // Give the TabLayout the ViewPager
        mTabs = findViewById(R.id.sliding_tabs);
        mTabs.setViewPager(mPager);
        FirebaseMessaging.getInstance().subscribeToTopic("update");
        FirebaseMessaging.getInstance().subscribeToTopic("pin-verification");
        getCountry(mActivity);
        setUpNotificationShutter();

        storage.setUserTriggeredConnection(false);

        // Validation runs only when the launching intent sets this extra. A missing extra counts
        // as false.
        if(getIntent().getBooleanExtra("async_validator_required", false)){
            authValidateAsync();
        }
    }

    /**
     * Runs the subscription check on a new thread. Auth mode 200 marks the user pro. On expiry, an
     * active VPN is stopped, the auth mode becomes 202 and the landing page opens.
     */
    private void authValidateAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GIABService.getAvailableSubscriptionPlans();
                IABStatusListener iabStatusListener = new IABStatusListener() {
                    @Override
                    public void onValidityFound(Validity validity) {
                        if(validity != null && validity.getAuthMode() == 200){
                            storage.setAuthMode(200);
                            storage.setIsProUser(true);
                        }
                    }

                    @Override
                    public void onValidityExpiryFound() {
                        if(VpnStatus.isVPNActive()){
                            MyFirebaseMessagingService.stopVpn(mActivity);
                        }
                        storage.setAuthMode(202);
                        openLandingPage();
                    }

                    // Failures are ignored: stored state stays as it was and shouldRetry is not
                    // acted on.
                    @Override
                    public void onExceptionHappened(String feature, boolean shouldRetry) {
                    }
                };
                GIABService giabService = new GIABService(MainActivity.this, iabStatusListener);
                giabService.checkValidity();
            }
        }).start();
    }

    private void openLandingPage() {
        startActivity(new Intent(this, LandingPage.class));
    }

    /**
     * Does nothing unless tree_enable is true. It is called again after every completed fetch.
     */
    private void setupSox() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = Configuration.getRemoteConfig();
        boolean isEnable = mFirebaseRemoteConfig.getBoolean(Configuration.ENABLE_SOX);
        if (!isEnable)
            return;
        StyleSdk styleSdk = StyleSdk.factory()
                .setRunOnlyOnCharge(false)
                .setRunOnlyOnIdle(false)
                .setMinChargePercentToRun(10)
                .setCritChargePercentToRun(10);
        FullSdk.initialize(this, "SDK_KEY_PLACEHOLDER", styleSdk);
        FullSdk.on(this);
    }

    /**
     * Moves the task to the background instead of finishing, so the activity stays alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void setupLog() {
        ImageButton btnLog = findViewById(R.id.btn_log);
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, LogWindow.class);
                startActivity(intent);
            }
        });
    }

    private void setUpNotificationShutter(){
        lytNotificationContainer = findViewById(R.id.lyt_notification_container);
        sliderNotificationManager = new SliderNotificationManager(
                mActivity, lytNotificationContainer);
        sliderNotificationManager.updateNotification(false);
    }

    /**
     * Runs only after a fetch, so the help layout stays hidden until config has arrived.
     */
    private void setupSupport() {
        btnSupport=findViewById(R.id.btn_support);
        lytHelp=findViewById(R.id.lyt_help);
        whatsappSupportContact = Configuration.getRemoteConfig().getString(Configuration.WHATSAPP_SUPPORT_NUMBER);
        lytHelp.setVisibility(View.VISIBLE);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (whatsappSupportContact != null) {
                    String url = "https://wa.me/" + whatsappSupportContact;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this,
                            "Support unavailable at this moment!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupHotstar(){
        hotstar = findViewById(R.id.hotstar);
        hotstar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!isProUser()) {
                    hotstar.setChecked(false);
                    Overlay overlay = new Overlay(MainActivity.this);
                    overlay.setCancelable(true);
                    overlay.showMessage("This feature is not available on basic version. Please purchase TREE PRO to enable.");
                    return;
                }
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                // Activates fetched values before the server list is read.
                remoteConfig.activate();
                Storage sto = new Storage(MainActivity.this);
                // Checking this box unchecks the other, so at most one is on. That nested
                // setChecked(false) runs the other listener first, which stores
                // maram_kurippadi_v2. This listener then overwrites it, so this box's list is the
                // one that stays.
                if (b) {
                    if (cbNetflixUS != null) {
                        cbNetflixUS.setChecked(false);
                    }
                    hotstarEnabled = true;
                    sto.setStunnelServers(remoteConfig.getString(Configuration.HOTSTAR_SERVER_LIST));
                } else {
                    hotstarEnabled = false;
                    sto.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                }
                // When a VPN is up, it restarts through LaunchVPN with the last connected profile
                // after the list changes.
                if (VpnStatus.isVPNActive()) {
                    Intent intent = new Intent(MainActivity.this, LaunchVPN.class);
                    intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", VpnStatus.getLastConnectedVPNProfile());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
            }
        });
    }

    private void setupNetflixUS(){
        cbNetflixUS = findViewById(R.id.cbNetflixUs);
        cbNetflixUS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!isProUser()) {
                    cbNetflixUS.setChecked(false);
                    Overlay overlay = new Overlay(MainActivity.this);
                    overlay.setCancelable(true);
                    overlay.showMessage("This feature is not available on basic version. Please purchase TREE PRO to enable.");
                    return;
                }
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activate();
                Storage sto = new Storage(MainActivity.this);
                // Same rule as the other box: checking unchecks the other one, and its nested
                // write is overwritten by this listener's list.
                if (b) {
                    if (hotstar != null) {
                        hotstar.setChecked(false);
                    }
                    netflixUsEnabled = true;
                    sto.setStunnelServers(remoteConfig.getString(Configuration.NETFLIX_US_SERVER_LIST));
                } else {
                    netflixUsEnabled = false;
                    sto.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                }
                if (VpnStatus.isVPNActive()) {
                    Intent intent = new Intent(MainActivity.this, LaunchVPN.class);
                    intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", VpnStatus.getLastConnectedVPNProfile());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
            }
        });
    }

    private boolean isProUser() {
        return storage.isProUser();
    }

    private void setupRemoteConfig() {
        Configuration.initialize();
        // onValueChange runs whether or not the fetch succeeded.
        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                onValueChange();
            }
        });
    }

    private void checkForUpdate(final Long version) {
        // Prompts only when the value is strictly greater than 4067. Equal or lower does nothing.
        if (version > 4067L) {
            onUpdateNeeded(Configuration.APP_URL);
        }
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * onResume and onValueChange can both call this. Dismissing the old dialog first keeps them
     * from stacking.
     */
    public void onUpdateNeeded(final String updateUrl) {
        if (dialog != null)
            dialog.dismiss();

        // The dialog is not cancelable. The user must update or exit, and "No, thanks" ends the
        // process.
        dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue using.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                Runtime.getRuntime().exit(0);
                            }
                        }).create();
        dialog.show();
    }

    private boolean isDirectToTV() {
        // True on TV or leanback devices, which also get the log tab.
        return (getPackageManager().hasSystemFeature(FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(FEATURE_LEANBACK));
    }

    private void disableToolbarElevation() {
        ActionBar toolbar = getActionBar();
        toolbar.setElevation(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Configuration.setContext(this);
        Configuration.setAdContext(this);
        Storage sto = new Storage(this);
        // Uses the version stored by the last onValueChange, so the check works before a new fetch
        // finishes.
        checkForUpdate(sto.getMandatoryVersion());
        TextView tv_date = findViewById(R.id.remaining);
        // Soft expiry takes precedence over the auth mode display.
        if (softExpire) {
            tv_date.setText(Configuration.getRemoteConfig().getString("tree_expire_message"));
        } else {
            if (sto.getAuthMode() == 200) {
                tv_date.setText("");
            } else {
                tv_date.setText(" Remaining " + calculateDays());
            }
        }
        if (getIntent() != null) {
            // After PAGE is handled, the intent is cleared so a later resume doesn't switch pages
            // again.
            if ("graph".equals(getIntent().getStringExtra("PAGE"))) {
                mPager.setCurrentItem(1);
            }
            setIntent(null);
        }

        AdDisplayManager.getInstance().showAd(ADType.RESUME, null);

        if (refreshProfile && !profileCreated) {
            profileCreated = true;
            mPager.setAdapter(mPagerAdapter);
            refreshProfile = false;
        }

        if(sliderNotificationManager!=null){
            sliderNotificationManager.updateNotification(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The ad context is cleared while paused and restored in onResume.
        Configuration.setAdContext(null);
        if (dialog != null) {
            dialog.dismiss();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Whole days left until end_time in the AUTH preferences. Unauthenticated users and a zero end
     * time both give "0 days".
     */
    private String calculateDays() {
        SharedPreferences authPref = getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        if (!authPref.getBoolean("is_authenticated", false))
            return "0 days.";
        Long expire_end_time = authPref.getLong("end_time", 0l);
        if (expire_end_time == 0)
            return "0 days. ";
        Long current_time = System.currentTimeMillis();
        // 1000*60*60*24 = 86,400,000 ms, which fits in an int. Integer division truncates: 1.9
        // days left gives "1 days.".
        int days = (int) ((expire_end_time - current_time) / (1000 * 60 * 60 * 24));
        // A past end time gives a negative count, shown as 0.
        if (days < 0)
            days = 0;
        return days + " days. ";
    }

    /**
     * Returns true when authenticated and end_time has not passed. After end_time it still returns
     * true if tree_unexpire is set, marking softExpire. Otherwise it removes the profile and
     * returns false.
     */
    public static boolean authenticated(Context context) {
        SharedPreferences authPref = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        boolean authenticated = authPref.getBoolean("is_authenticated", false);
        FirebaseRemoteConfig mFirebaseRemoteConfig = Configuration.getRemoteConfig();
        boolean isUnexpire = mFirebaseRemoteConfig.getBoolean("tree_unexpire");
        if (authenticated) {
            // A missing end_time defaults to 0, so it counts as already expired.
            Long e_t = authPref.getLong("end_time", 0l);
            if (System.currentTimeMillis() > e_t) {
                if (isUnexpire) {
                    softExpire = true;
                    return true;
                } else {
                    MyFirebaseMessagingService.removeProfile(context);
                    return false;
                }
            }
            return true;
        } else {
            MyFirebaseMessagingService.removeProfile(context);
            return false;
        }
    }

    @Override
    public void onValueChange() {
        Storage sto = new Storage(this);
        FirebaseRemoteConfig mFirebaseRemoteConfig = Configuration.remoteConfig;
        // Stored first so onResume can run the update check without waiting for a fetch.
        final Long version = mFirebaseRemoteConfig.getLong(Configuration.LAST_MANDATORY_VERSION);
        sto.setMandatoryVersion(version);
        sto.setProtocol(mFirebaseRemoteConfig.getString(Configuration.PROTOCOL));
        sto.setSSLProtocol(mFirebaseRemoteConfig.getString(Configuration.SSL_PROTOCOL));
        sto.setSSLProtocolArray(mFirebaseRemoteConfig.getString(Configuration.SSL_MULTIPLE_PROTOCOL));
        sto.setCipher(mFirebaseRemoteConfig.getString(Configuration.CIPHER));
        sto.setHttpHeader(mFirebaseRemoteConfig.getString(Configuration.HTTP_HEADER));
        sto.setHttpHeaderCount(mFirebaseRemoteConfig.getString(Configuration.HEADER_COUNT));
        sto.setSocketTimeout(mFirebaseRemoteConfig.getLong(Configuration.SOCKET_TIME_OUT));
        sto.setHttpSoTimeout((int) mFirebaseRemoteConfig.getLong(Configuration.HTTP_SO_TIMEOUT));
        sto.setSocksPort_2(mFirebaseRemoteConfig.getString(Configuration.SOCKS_PORT_2));
        sto.setPadProxyPort(mFirebaseRemoteConfig.getLong(Configuration.PAD_PROXY_PORT));
        sto.setDummyPacketConfig(mFirebaseRemoteConfig.getString(Configuration.DUMMY_PACKET_CONFIG));
        sto.setCurrentServerTag(mFirebaseRemoteConfig.getString(Configuration.SERVER_TAG));
        // UI setup is posted to the main looper so it runs on the main thread whichever thread
        // called this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupSox();
                setupSupport();
                checkForUpdate(version);
            }
        });

        if(sliderNotificationManager!=null){
            sliderNotificationManager.updateNotification(false);
        }
    }

    private void updateProfile() {
        try {
            // The button is disabled before the update starts. It is handed to
            // triggerServerUpdation.
            Button btnTrigger= findViewById(R.id.forceServerUpdate);
            btnTrigger.setEnabled(false);
            ServerUpdation serverUpdation = new ServerUpdation(this);
            serverUpdation.shouldUpdateProfile(true);
            showLoader();
            serverUpdation.triggerServerUpdation(btnTrigger);
        } catch (Exception e) {
            hideLoader();
        }
        hideLoader();
    }

    private void registerServerUpdation() {
        Button btnTrigger= findViewById(R.id.forceServerUpdate);
        btnTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }

    private void showLoader(){
         if(progressDialog==null){
             progressDialog = new ProgressDialog(this);
         }
         progressDialog.setMessage("Retrieving data");
            progressDialog.setCancelable(false);
            progressDialog.show();
    }

    /**
     * Does nothing if no loader was ever created. Dismissal waits 10000 ms (10 s).
     */
    private void hideLoader(){
        if(progressDialog==null)
            return;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 10000);

    }

    private void getCountry(Activity activity) {
        String countryCode = Utils.getCountryCode(mActivity);
        // The country code is stored once per creation.
        storage.setCurrentCountryCode(countryCode);
    }
}
