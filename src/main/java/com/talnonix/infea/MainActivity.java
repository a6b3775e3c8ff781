/*
 * Hosts web content in a tabbed ViewPager, with one WebView fragment per tab, and drives the app's
 * login, content updates and in-app broadcast handling. onCreate may extract bundled archives into
 * a private "codebase" directory, reads AppConfig.json into the static tab titles, hosts and icons
 * on C, and builds the pager and TabLayout when javascript_version is 0. onStart calls pre_login,
 * which gets a Firebase instance-ID token; the callback runs login, which posts device data on a
 * worker thread, may download newer archives and then broadcasts "LoadMainBrowser". Receivers
 * registered in onCreate answer that and other in-app broadcasts by styling tabs, loading URLs
 * into the fragments' browsers, opening MyBrowserActivity or showing badges and alerts, and
 * onDestroy unregisters them. The remaining helpers handle file and zip I/O, HTTP POST, barcode
 * scanning through CaptureActivity and permission prompts.
 */
package com.talnonix.infea;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.talnonix.c.C;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.client.android.CaptureActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE = "message";

    public static final String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Every receiver registered in registerBroadcastReceivers is added here, and
     * unregisterBroadcastReceivers only unregisters receivers it finds in this list. The list is
     * static, so all instances of the activity share it.
     */
    private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public String session_id = "";
    public String android_id;
    public TabLayout tabLayout = null;
    public boolean first_tab_switch = true;
    public ActionBar actionBar;
    public AlertDialog accounts_dialog;
    protected int selected_accc;
    public WebView myBrowser = null;
    public CustomViewPager viewPager;
    public String regid;
    public String sessionID = "";
    public int numMessages;
    public Context context;
    public NotificationManager mNotificationManager;
    public boolean new_event = false;
    private login_thread LT = null;
    private BroadcastReceiver broadcastReceiver_login_problem, broadcastReceiver_new_event, broadcastReceiver_open_tab_with_url,
            broadcastReceiver_pub, broadcastReceiver_closeApp, broadcastReceiver_MainUserLogin, broadcastReceiver_PostIntent,broadcastReceiver_SetTabText, broadcastReceiver_relad_browser0, broadcastReceiver_openMyBrowser, broadcastReceiver_relad_all, broadcastReceiver_MainSpinner, broadcastReceiver_SetTabBadge;
    private Intent MainActivityResumed;
    private boolean resumed = false;
    public long exit_time = 0;
    /**
     * One slot per tab, sized to tabs_count in onCreate. A slot stays null until the SetTabBadge
     * receiver first creates a BadgeView for that tab.
     */
    public BadgeView tab_badges[];
    /**
     * The default of 4 is replaced in onCreate by the tabs_count string resource. Setup code adds
     * a fourth tab only when this value is above 3.
     */
    public int tabs_count = 4;
    public int offline_version = 0;
    /**
     * When 0, onCreate builds the tab pager. When 1, no pager is built, and pre_login and the
     * LoadMainBrowser receiver open MyBrowserActivity at C.StartupUrl instead.
     */
    public int javascript_version = 0;
    public C C_2;
    public boolean stop_login_process = false;
    /**
     * Set in onCreate from an infeascheme deep link. pre_login consumes it and resets it to null
     * so it opens only once.
     */
    public String deep_link_url = null;
    /**
     * Taken from the "Version" key of the config JSON in setup_tabs. login downloads fresh
     * archives only when the server's major version is greater than this value.
     */
    int curentVersion = 0;
    /**
     * Set from the login response. A value of 1 sets clear_webview_cache and 2 wipes the app data
     * directory through clearApplicationData.
     */
    int newVersion = 0;
    public P0Fragment p0fragment = null;
    public P1Fragment p1fragment = null;
    public P2Fragment p2fragment = null;
    public P3Fragment p3fragment = null;
    public P4Fragment p4fragment = null;
    /**
     * pre_login polls this flag. It is set at the end of registerBroadcastReceivers, which runs in
     * onCreate before onStart.
     */
    public boolean registerBroadcastReceiversDone = false;
    /**
     * Updated by the pager's page-selection listener. myonResume uses it to reload only the
     * visible tab at once.
     */
    public int tab_position = 0;
    public int p0fragmentID = -1;
    public int p1fragmentID = -1;
    public int p2fragmentID = -1;
    public int p3fragmentID = -1;
    public ProgressBar spinner;
    public String firmaNo = null;
    public boolean registerInBackground = false;
    public boolean clear_webview_cache = false;
    public ImageView viewImage;
    private check_thread CT;
    /**
     * scanBar stores these two values. onActivityResult reads them to build the browser URL from
     * the scanner result.
     */
    public String scanBarURL = null;
    public int ScanType = 0;
    /**
     * The older single-URI and newer multi-URI file-chooser callbacks used by the web content.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    public final static int FILECHOOSER_RESULTCODE = 1;
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    /**
     * Set in onPause. Being static, it outlives this activity instance.
     */
    private static MyPageAdapter pageAdapterSaved;
    /**
     * onActivityResult passes results for request code 4 to this handler.
     */
    public UploadHandler mUploadHandler = new UploadHandler(this);
    private MyPageAdapter pageAdapter;
    public static final int PICK_FROM_GALLERY = 1;
    public boolean app_is_started = false;
    public boolean Blolck_EnterForeground_Reload = false;
    public String codebase_path = null;
    /**
     * Written by download threads and polled in a sleep loop by onCreate. volatile makes each
     * write visible to the polling thread.
     */
    public volatile boolean apps_data_updated = false;
    public volatile boolean apps_codebase_updated = false;
    public Map<String, String> cache_map;
    public String idAccount;
    public boolean logedin;

    /**
     * Set in onCreate to the most recently created instance and returned by getInstance. The
     * LoadMainBrowser receiver uses it as the Context for MyBrowserActivity.
     */
    public static MainActivity mInstance;
    public NotificationCompat.Builder mNotifyBuilder;
    private int notificationID;
    private String eventID;
    private String eventText;
    private String eventTitle;
    private WebView webView;
    public int checkPeriod;
    /**
     * A tab index and URL to open once the tabs are ready. -1 and null mean none, and the
     * LoadMainBrowser receiver resets them to these values after use.
     */
    private int notfTabNo = -1;
    private String notfTabUrl;
    private ActionBar.TabListener tabListener;
    public static final int REQUEST_CAMERA = 0 ;
    public static final int MY_PERMISSION_LOCATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The splash theme must be set before super.onCreate so the window it creates uses that
        // theme.
        setTheme(R.style.ThemeSplash);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // C_2 carries the per-server configuration (hosts, flags such as debug_mode and use_https,
        // file names) that is used throughout this class.
        C_2 = new C(getString(R.string.app_server_type));
        checkPeriod = C.check_period;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Receivers are registered here, before onStart runs pre_login, so the LoadMainBrowser
        // broadcast that login sends later always finds its receiver.
        registerBroadcastReceivers();
        cache_map = new HashMap<String, String>();
        context = getApplicationContext();
        // These resources must hold decimal integers; Integer.valueOf throws NumberFormatException
        // on anything else.
        tabs_count = Integer.valueOf(getString(R.string.tabs_count));
        offline_version = Integer.valueOf(getString(R.string.offline_version));
        javascript_version = Integer.valueOf(getString(R.string.javascript_version));
        firmaNo = getString(R.string.firmNo);
        mInstance=this;
        if (offline_version > 0) {
            int versionCode = 0;
            codebase_path = null;
            // getDir returns the app-private directory and creates it if it is missing.
            File dir = context.getDir("codebase", Context.MODE_PRIVATE);//Creating an internal directory
            codebase_path = dir.getAbsolutePath();
            try {
                // The installed versionCode. It stays 0 if the package lookup fails, so no upgrade
                // extraction happens in that case.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The marker file holds the versionCode recorded at the last extraction in which both
            // archives succeeded.
            String lastversion = readFromFile(codebase_path + "/" + "last_app_version");

            // First run. The firm archive result is stored before the condition and
            // unzipFromAssets1 is the left operand of &&, so both archives are extracted every
            // time. The marker is written only when both succeed, so a failed extraction is
            // retried on the next start.
            if (lastversion == null) {
                boolean unzipped = unzipFromAssets(context, "app_" + getString(R.string.firmNo) + ".zip", codebase_path);
                if (unzipFromAssets1(context, C_2.code_base_file_name, codebase_path) && unzipped) {
                    writeToFile("" + versionCode, codebase_path + "/" + "last_app_version");
                }
            } else {
                // An upgrade re-extracts both archives. For example, with installed versionCode 12
                // and marker "11", both archives are unpacked again and the marker becomes "12". A
                // non-numeric marker makes Integer.valueOf throw.
                if (versionCode > Integer.valueOf(lastversion)) {
                    boolean unzipped = unzipFromAssets(context, "app_" + getString(R.string.firmNo) + ".zip", codebase_path);
                    if (unzipFromAssets1(context, C_2.code_base_file_name, codebase_path) && unzipped) {
                        writeToFile("" + versionCode, codebase_path + "/" + "last_app_version");
                    }
                }
            }

            if (!dir.exists()) {
                if (dir.mkdir()) {
                    unzipFromAssets(context, "app_" + getString(R.string.firmNo) + ".zip", codebase_path);
                    unzipFromAssets1(context, C_2.code_base_file_name, codebase_path);

                }
            } else {
                // Re-extracts whenever AppConfig.json is missing, even if the marker is current;
                // this path does not update the marker.
                File mFile = new File(codebase_path + "/" + "AppConfig.json");
                if (!mFile.exists()) {
                    unzipFromAssets(context, "app_" + getString(R.string.firmNo) + ".zip", codebase_path);
                    unzipFromAssets1(context, C_2.code_base_file_name, codebase_path);
                }
            }
            codebase_path = dir.getAbsolutePath();
            // Fills C.tabs, C_2.hosts, C.tab_icons and curentVersion from the extracted config. If
            // the file is missing, readFromFile returns null and setup_tabs returns at once.
            setup_tabs(readFromFile(codebase_path + "/" + "AppConfig.json"));
            // Applies the language from the codebase AppLang file, if present, before any views
            // are inflated.
            set_app_lang();
            // Prunes old event-*.json files on a worker thread so startup is not delayed. dir is
            // effectively final, so the Runnable can capture it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeletePubsFileCache(dir);
                }
            }).start();
            // In debug mode both archives are downloaded fresh on two threads. The main thread
            // then blocks, polling every 500 ms, until both flags are set. The flags are set even
            // when a download or extraction fails, because downloadFile only logs errors and unzip
            // returns false.
            if (C_2.debug_mode) {
                apps_codebase_updated = false;
                Thread th1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(C_2.app_codebase_host + C_2.code_base_file_name, codebase_path + "/" + C_2.code_base_file_name);
                        unzip(codebase_path + "/" + C_2.code_base_file_name, codebase_path + "/");
                        apps_codebase_updated = true;
                    }
                });
                th1.start();
                apps_data_updated = false;
                Thread th2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(C_2.app_codebase_host + "app_" + getString(R.string.firmNo) + ".zip", codebase_path + "/" + "app_" + getString(R.string.firmNo) + ".zip");
                        unzip(codebase_path + "/" + "app_" + getString(R.string.firmNo) + ".zip", codebase_path + "/");
                        // Re-reads the config after the firm archive is unpacked, so the tabs
                        // reflect the downloaded AppConfig.json rather than the bundled one.
                        setup_tabs(readFromFile(codebase_path + "/" + "AppConfig.json"));
                        apps_data_updated = true;
                    }
                });
                th2.start();
                // An interrupt during the sleep is ignored, and the loop keeps waiting until the
                // flag is set.
                while (!apps_codebase_updated) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }

                while (!apps_data_updated) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                // Outside debug mode, update_pubs_backgound runs on its own thread and onCreate
                // does not wait for it.
                Thread th1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        update_pubs_backgound();
                    }
                });
                th1.start();

            }
        }

        // Uses reflection to force the action-bar flag on the compat delegate; see requestFeature.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            requestFeature();
        }
        // Only the first query value is used, up to its next '='. For a query "x=1&y=2",
        // split("=") gives ["x", "1&y", "2"], so deep_link_url becomes "1&y" after URL decoding.
        deep_link_url = null;
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();

            if (uri.getScheme().equals("infeascheme")) {
                String url = uri.toString();
                String[] url_parts = url.split("\\?");
                // A link with no '?' gives an empty array, so deep_link_url stays null.
                String[] query_parts = url_parts.length > 1 ? url_parts[1].split("=") : new String[0];
                if (query_parts.length > 1) {
                    try {
                        deep_link_url = URLDecoder.decode(query_parts[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setProgressBarIndeterminateVisibility(true);
        // The tab pager is built only in this mode. With javascript_version 1, content opens in
        // MyBrowserActivity instead.
        if (javascript_version == 0) {

            pageAdapter = new MyPageAdapter(getSupportFragmentManager());
            // After a configuration change, the FragmentManager has already restored the
            // fragments. Looking them up by the tags saved in onSaveInstanceState reuses those
            // instances instead of adding duplicates.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("p0fragment_TAG")) {
                    p0fragment = (P0Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p0fragment_TAG"));
                }
                if (savedInstanceState.containsKey("p1fragment_TAG")) {
                    p1fragment = (P1Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p1fragment_TAG"));
                }
                if (savedInstanceState.containsKey("p2fragment_TAG")) {
                    p2fragment = (P2Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p2fragment_TAG"));
                }
                if (savedInstanceState.containsKey("p3fragment_TAG")) {
                    p3fragment = (P3Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p3fragment_TAG"));
                }
            }
            if (p0fragment == null) {
                p0fragment = new P0Fragment();
            }
            if (javascript_version == 0) {
                // Tab titles come from C.tabs, which setup_tabs has just filled if a config was
                // available.
                pageAdapter.addItem(C.tabs[0], p0fragment);

                if (p1fragment == null) {
                    p1fragment = new P1Fragment();
                }
                pageAdapter.addItem(C.tabs[1], p1fragment);
                if (p2fragment == null) {
                    p2fragment = new P2Fragment();
                }
                pageAdapter.addItem(C.tabs[2], p2fragment);
                // The fourth tab is added only when tabs_count is above 3. Position 4 is handled
                // elsewhere only through p4fragment, which this method does not create.
                if (tabs_count > 3) {
                    if (p3fragment == null) {
                        p3fragment = new P3Fragment();
                    }
                    pageAdapter.addItem(C.tabs[3], p3fragment);
                }
            }
            // All badges start empty; the SetTabBadge receiver creates each one on demand.
            tab_badges = new BadgeView[tabs_count];
            for (int i = 0; i < tabs_count; i++) {
                tab_badges[i] = null;
            }
            setContentView(R.layout.activity_main);
            viewPager = findViewById(R.id.pager);
            spinner = findViewById(R.id.spinner);

            viewPager.setVisibility(View.VISIBLE);
            viewPager.setAdapter(pageAdapter);

            // With a limit of count-1, every tab page stays alive, so each fragment keeps its
            // WebView and page state across tab switches. For example, 4 tabs give a limit of 3.
            viewPager.setOffscreenPageLimit(pageAdapter.getCount() - 1);
            viewPager.requestDisallowInterceptTouchEvent(false);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            tabLayout = findViewById(R.id.sliding_tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            SetTabDezaine();
            // setupWithViewPager creates one tab per adapter page, titled from the adapter.
            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // On selection, the chosen icon is tinted white and the others dark gray, the pager
            // moves to the tab, and any badge on the tab is hidden. tab_badges must already be
            // sized to tabs_count.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    SetTabIconSelectedFilter(tab);
                    final int position = tab.getPosition();
                    if (tab_badges[position] != null) {
                        tab_badges[position].hide();
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    SetTabIconNormalFilter(tab);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // When a page is selected, its position is recorded. The page then reloads its host
            // URL only if its reload flag was set, as myonResume does. The flag is cleared first,
            // so later selections do not reload again.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    tab_position = position;

                    // Positions outside 0..tabs_count-1 update tab_position but never trigger a
                    // reload.
                    if (position >= 0 && position < tabs_count) {
                        switch (position) {
                            case 0:
                                if (p0fragment.browser != null && p0fragment.reload) {
                                    p0fragment.reload = false;
                                    p0fragment.browser.loadUrl(C_2.hosts[0]);
                                }
                                break;
                            case 1:
                                if (p1fragment.browser != null && p1fragment.reload) {
                                    p1fragment.reload = false;
                                    p1fragment.browser.loadUrl(C_2.hosts[1]);
                                }
                                break;
                            case 2:
                                if (p2fragment.browser != null && p2fragment.reload) {
                                    p2fragment.reload = false;
                                    p2fragment.browser.loadUrl(C_2.hosts[2]);
                                }
                                break;
                            case 3:
                                if (p3fragment.browser != null && p3fragment.reload) {
                                    p3fragment.reload = false;
                                    p3fragment.browser.loadUrl(C_2.hosts[3]);
                                }
                                break;
                            case 4:
                                if (p4fragment.browser != null && p4fragment.reload) {
                                    p4fragment.reload = false;
                                    p4fragment.browser.loadUrl(C_2.hosts[4]);
                                }
                                break;
                        }
                    }
                }
            });
        }
        // Built here and kept for reuse.
        MainActivityResumed = new Intent("MainActivityResumed");
        // Stores the device's Settings.Secure.ANDROID_ID in android_id, which login sends as
        // deviceId.
        get_deviceid();
    }

    /**
     * Changes the locale of the base context's resources. Strings resolved afterwards use that
     * language: for example, an AppLang file containing "de" selects Locale("de"). Without the
     * file, the device's default language is used.
     */
    private void set_app_lang() {
        String lang = readFromFile(codebase_path + "/AppLang");
        if (lang != null) {
            Locale locale = new Locale(lang);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        } else {
            Locale locale = new Locale(Locale.getDefault().getLanguage());
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Both branches set the same black background, so the tab bar looks the same whichever tab is
     * current.
     */
    private void SetTabDezaine() {
        if (tab_position != 0) {
            tabLayout.setBackgroundColor(0xff000000);
        } else {
            tabLayout.setBackgroundColor(0xff000000);
        }

    }

    /**
     * Tints the given tab's icon white, moves the pager to that tab and tints every other tab's
     * icon dark gray (0xFF444444). For example, with 4 tabs and tab 2 selected, tabs 0, 1 and 3
     * turn gray. Each tab must already have an icon; the LoadMainBrowser receiver sets them.
     */
    private void SetTabIconSelectedFilter(TabLayout.Tab tab) {
        if (tab_position != 0) {
            tab.getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(tab.getPosition());
            for (int i = 0; i < tabs_count; i++) {
                if (i != tab.getPosition()) {
                    tabLayout.getTabAt(i).getIcon().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_IN);
                    first_tab_switch = false;
                }
            }
        } else {
            tab.getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(tab.getPosition());
            for (int i = 0; i < tabs_count; i++) {
                if (i != tab.getPosition()) {
                    tabLayout.getTabAt(i).getIcon().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_IN);
                    first_tab_switch = false;
                }
            }
        }


    }

    /**
     * Resets an unselected tab's icon to the same dark gray used in SetTabIconSelectedFilter. Both
     * branches do the same thing.
     */
    private void SetTabIconNormalFilter(TabLayout.Tab tab) {
        if (tab_position != 0) {
            tab.getIcon().clearColorFilter();
            tab.getIcon().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_IN);
        } else {
            tab.getIcon().clearColorFilter();
            tab.getIcon().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Without camera permission, this only requests it and returns, so the caller must call again
     * after the permission is granted. Otherwise the URL and flag are saved for onActivityResult,
     * and the scanner starts with request code 0.
     */
    public void scanBar(View view, String url, int flag) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestCameraPermission();
        } else {
            this.scanBarURL = url;
            this.ScanType = flag;
            // Flag 1 broadcasts MyBrowserClose so an open browser activity closes before the
            // scanner starts. The result then opens a new browser at scanBarURL plus the scanned
            // text.
            if (flag == 1) {
                Intent intent = new Intent("MyBrowserClose");
                sendBroadcast(intent);
            }
            try {
                app_is_started = false;
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setAction(MainActivity.ACTION_SCAN);
                intent.putExtra("SAVE_HISTORY", false);
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException anfe) {
                showDialog(MainActivity.this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No").show();
            }
        }
    }

    /**
     * When the system reports that a rationale is due, the request is deferred until the user taps
     * OK on an indefinite snackbar. The outcome arrives in onRequestPermissionsResult with
     * REQUEST_CAMERA.
     */
    public void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    /**
     * Acts only without camera permission. It requests the permission at once and also shows the
     * rationale snackbar, whose OK button requests it again.
     */
    public void showCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            }).show();
        }
    }

    /**
     * Only reports the outcome in a snackbar. A camera grant needs exactly one granted result.
     * PICK_FROM_GALLERY has the same value, 1, as FILECHOOSER_RESULTCODE. super is called only for
     * codes other than camera and gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), R.string.permision_available_camera,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == PICK_FROM_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), R.string.permision_available_pic,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.permissions_not_granted_pic,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else {
            // Any other request code, including a denied location request, shows the gallery "not
            // granted" message.
            if (requestCode == MY_PERMISSION_LOCATION && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), R.string.permision_available_pic,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.permissions_not_granted_pic,
                        Snackbar.LENGTH_SHORT).show();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Same scanner launch as scanBar, but scanBarURL and ScanType are not changed, so
     * onActivityResult uses the values from the last scanBar call.
     */
    public void scanQR(View v) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                requestCameraPermission();
            } else {
                app_is_started = false;
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setAction(ACTION_SCAN);
                intent.putExtra("SAVE_HISTORY", false);
                startActivityForResult(intent, 0);
            }

        } catch (
                ActivityNotFoundException anfe)

        {
            showDialog(MainActivity.this, "No Scanner Found", "Download a scanner code activity?",
                    "Yes", "No").show();
        }

    }

    /**
     * The positive button opens a market: search for the scanner package. If no store activity
     * exists, the ActivityNotFoundException is ignored. The negative button only closes the
     * dialog. The returned dialog is already showing.
     */
    private AlertDialog showDialog(final Activity act, CharSequence title,
                                   CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {

        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);

        downloadDialog.setTitle(title);

        downloadDialog.setMessage(message);

        downloadDialog.setPositiveButton(buttonYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("market://search?q=pname:"
                                + "com.google.zxing.client.android");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            act.startActivity(intent);
                        } catch (
                                ActivityNotFoundException anfe)

                        {

                        }
                    }

                });

        downloadDialog.setNegativeButton(buttonNo,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                });

        return downloadDialog.show();

    }

    /**
     * Results for request code 4 go to the upload handler. Request code 0 with RESULT_OK carries
     * the scanner's SCAN_RESULT text and SCAN_RESULT_FORMAT, and a cancelled scan does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // file chooser result
        if (requestCode == 4) {
            if (mUploadHandler != null) {
                mUploadHandler.onResult(resultCode, intent);
            }
        }

        if (requestCode == 0 && resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            if (format.equals("QR_CODE")) {

                // A QR code pointing to one of the portal hosts goes to the page's
                // followInterestUrl in myBrowser rather than to a new browser. For firm number 3,
                // one host name is first rewritten to its -idn form.
                if (contents.contains("portal.") || contents.contains("portal-idn.")) {
                    p0fragment.browser_url = p0fragment.browser.getUrl();
                    if (getString(R.string.firmNo).equals("3")) {
                        if (contents.contains("portal.example")) {
                            contents = contents.replace("portal.example", "portal-idn.example");
                        }
                    }
                    // The account id is appended as a query parameter. For example, "A?b=1"
                    // becomes "A?b=1&id=" plus idAccount, and "A" becomes "A?id=" plus idAccount.
                    String new_u = contents;
                    if (contents.contains("?")) {
                        new_u += "&id=" + idAccount;
                    } else {
                        new_u += "?id=" + idAccount;
                    }

                    if (myBrowser != null) {
                        // jsString quotes the URL so it stays a single script string literal
                        // inside the javascript: URL.
                        myBrowser.loadUrl("javascript:followInterestUrl(" + jsString(new_u) + ")");
                    }


                } else if (scanBarURL != null) {
                    // ScanType 1 treats the scan as a value appended to scanBarURL. Any other type
                    // opens the scanned text itself as the URL. A QR code that is not a portal
                    // link, with scanBarURL null, does nothing.
                    if (ScanType == 1) {
                        Intent myBrowserIntent = new Intent(MainActivity.this, MyBrowserActivity.class);
                        myBrowserIntent.putExtra("url", scanBarURL + contents);
                        myBrowserIntent.putExtra("button_url", "");
                        startActivity(myBrowserIntent);
                    } else {
                        Intent myBrowserIntent = new Intent(MainActivity.this, MyBrowserActivity.class);
                        myBrowserIntent.putExtra("url", contents);
                        myBrowserIntent.putExtra("button_url", contents);
                        startActivity(myBrowserIntent);
                    }
                }
            } else {
                // A non-QR barcode always opens scanBarURL plus the scanned text, with button_url
                // "-".
                Intent myBrowserIntent = new Intent(MainActivity.this, MyBrowserActivity.class);
                myBrowserIntent.putExtra("url", scanBarURL + contents);
                myBrowserIntent.putExtra("button_url", "-");
                startActivity(myBrowserIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * The text as a script string for a javascript: URL; the WebView decodes each % escape of such
     * a URL, so each % goes in as a unicode escape.
     */
    static String jsString(String text) {
        return JSONObject.quote(text).replace("%", "\\u0025");
    }

    /**
     * The second parameter is the full path of the output file. The body is streamed in 1024-byte
     * chunks. Any failure is only logged, so a partly written file can remain for unzip to read.
     */
    void downloadFile(String fileURL, String directory) {
        try {
            URL url = new URL(fileURL);
            URLConnection conn = url.openConnection();
            conn.connect();
            conn.getContentLength();
            // download the file
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                 OutputStream output = new FileOutputStream(new File(directory))) {
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
    }

    /**
     * Deletes depth-first: files, then nested directories, then the given path itself. Failed file
     * deletions are logged; a failed directory deletion is not.
     */
    void DeleteRecursive(File fileOrDirectory) {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());

        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                File fchild = new File(fileOrDirectory, child);
                if (fchild.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + fchild.getPath());
                    DeleteRecursive(fchild);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + fchild.getPath());
                    boolean v = fchild.delete();
                    if (v == false) Log.d("DeleteRecursive", "DELETE FAIL");

                }
            }
        fileOrDirectory.delete();

    }

    /**
     * Keeps the 1000 most recently modified event-*.json files in the directory and deletes the
     * rest; other files are untouched. With 1003 such files, the three oldest are removed. If the
     * sort fails, the files past the 1000th in listing order are removed instead.
     */
    void DeletePubsFileCache(File fileOrDirectory) {
        Log.d("DeleteFileCache", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());
        try {
            if (fileOrDirectory.isDirectory()) {
                File[] list = fileOrDirectory.listFiles();
                try {
                    Arrays.sort(list, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int count = 0;

                for (int i = 0; i < list.length; i++) {
                    String file_name = list[i].getName();
                    if (file_name.startsWith("event-") && file_name.endsWith(".json")) {
                        count += 1;
                        if (count > 1000) {
                            list[i].delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream to the given path. Both streams are closed in finally, so the caller's
     * input stream is consumed and closed even when the copy fails.
     */
    public void InputStreamToFileApp(InputStream in, String outFileFullPath) {
        OutputStream out = null;

        try {
            File outputFile = new File(outFileFullPath);
            out = new FileOutputStream(outputFile);

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = in.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            System.out.println("Done!");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the asset to codebase_path/tmp.zip and extracts it into destFolder; an empty or null
     * destFolder means the app's files directory. codebase_path must already be set. The method
     * returns false if the asset cannot be opened.
     */
    public boolean unzipFromAssets(Context context, String zipFile, String destFolder) {
        try {

            if(destFolder == null || destFolder.length() == 0)
                destFolder = context.getFilesDir().getAbsolutePath();
            InputStream stream = context.getAssets().open(zipFile);
            InputStreamToFileApp(stream, codebase_path + "/" + "tmp.zip");
            return unzip(codebase_path + "/" + "tmp.zip", destFolder + "/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as unzipFromAssets, but it stages the archive in tmp1.zip, so the two archives
     * extracted at startup never share a temporary file.
     */
    public boolean unzipFromAssets1(Context context, String zipFile, String destFolder) {
        try {

            if(destFolder == null || destFolder.length() == 0)
                destFolder = context.getFilesDir().getAbsolutePath();
            InputStream stream = context.getAssets().open(zipFile);
            InputStreamToFileApp(stream, codebase_path + "/" + "tmp1.zip");
            return unzip(codebase_path + "/" + "tmp1.zip", destFolder + "/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Extracts every entry below des and overwrites existing files. It returns true only if the
     * whole archive was read. On any exception it returns false, and entries already written stay
     * on disk.
     */
    public boolean unzip(String src, String des) {
        try (ZipFile zipFile = new ZipFile(new File(src))) {   //create ZipFile

            //create the destination folder
            File uncompressedDirectory = new File(des);
            uncompressedDirectory.mkdir();

            //get list of files in archive
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            //loop through each file
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslash separators are normalised. For example, an entry named sub\x.json is
                // written to des/sub/x.json.
                String fileName = entry.getName().replaceAll("\\\\", "/");
                // For an entry such as ../x, the canonical path leaves the folder, and the check
                // below skips it. The trailing separator also rejects a sibling directory whose
                // name only starts with the folder's name.
                File entryPath = new File(uncompressedDirectory, fileName);

                // skip entries that would land outside the destination folder
                if (!entryPath.getCanonicalPath().startsWith(uncompressedDirectory.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Creates any missing parent directories of the entry before its file is opened
                // for writing.
                entryPath.getParentFile().mkdirs();

                //folders are already created above, only files are written
                if (!entry.isDirectory()) {
                    int BUFFER_SIZE = 2048;
                    int currentByte;

                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER_SIZE];

                    // write the current file to disk; both streams close when a write fails too
                    try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                         FileOutputStream fos = new FileOutputStream(entryPath);
                         BufferedOutputStream bos = new BufferedOutputStream(fos,
                            BUFFER_SIZE)) {

                        // read and write until last byte is encountered
                        while ((currentByte = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                            bos.write(data, 0, currentByte);
                        }
                        bos.flush();
                    }

                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates dir/name and any missing parents unless it is already a directory.
     */
    private static void dirChecker(String dir, String name) {
        File f = new File(dir, name);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Replaces the whole file with data in the platform default charset. A failure is only logged.
     */
    public void writeToFile(String data, String filename) {
        try {
            FileOutputStream fileout = new FileOutputStream(filename);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
            bufferedWriter.write(data);
            bufferedWriter.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns null when the file is missing or cannot be read. Lines are joined without their line
     * breaks, so "a\nb" reads back as "ab", and an empty file gives "".
     */
    public String readFromFile(String filename) {

        File file = new File(filename);
        if (!file.exists()) return null;
        String line = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();

            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return line;
    }

    /**
     * Copies the stream into file, and the input is closed in finally whether or not the copy
     * succeeds.
     */
    void writeStreamToFile(InputStream input, File file) {
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[4 * 1024]; // or other buffer size
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera option writes its photo to temp.jpg in the external storage root under request
     * code 1. The gallery pick uses request code 2. Matching is by option text, so the labels and
     * their checks must change together.
     */
    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, 1);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Uses reflection to set mHasActionBar on the delegate held in AppCompatActivity's mImpl
     * field. If a field or class is not found, the message is printed and startup continues
     * unchanged.
     */
    private void requestFeature() {
        Class<?> activity = AppCompatActivity.class;
        final String IMPL_FIELD = "mImpl";
        final String HAS_ACTION_BAR = "mHasActionBar";
        try {
            final Field implField = activity.getDeclaredField(IMPL_FIELD);
            implField.setAccessible(true);
            Object impl = implField.get(this);
            final Field hasActionBarField = Class.forName("android.support.v7.app.ActionBarActivityDelegate").getDeclaredField(HAS_ACTION_BAR);
            hasActionBarField.setAccessible(true);
            hasActionBarField.setBoolean(impl, true);
        } catch (NoSuchFieldException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (ClassNotFoundException e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the installed versionCode. A missing package is turned into a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the token together with the current app version, so getRegistrationId can reject it
     * after an upgrade. commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("Appvendor", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Appvendor", "Registration not found.");
            return "";
        }
        // A stored registration ID is only used with the app version it was saved for.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Appvendor", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * All registration values live in a private preferences file named after this class.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * createTempFile adds a unique number between the fixed "JPEG_zzz_" prefix and ".jpg", so
     * repeated calls do not overwrite each other. The file is created in the public Pictures
     * directory.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = "zzz";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * The app data directory is the parent of the cache directory. Every entry in it except "lib"
     * is removed through deleteDir, including shared preferences and the codebase directory.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Returns false at the first child that cannot be deleted, leaving the remaining children in
     * place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void CancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    /**
     * Saves the adapter's fragment tags so onCreate can find the restored fragments instead of
     * creating new ones.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (p0fragment != null) {
            outState.putString("p0fragment_TAG", pageAdapter.Tag0);
        }
        if (p1fragment != null) {
            outState.putString("p1fragment_TAG", pageAdapter.Tag1);
        }

        if (p2fragment != null) {
            outState.putString("p2fragment_TAG", pageAdapter.Tag2);
        }
        if (p3fragment != null) {
            outState.putString("p3fragment_TAG", pageAdapter.Tag3);
        }
    }

    /**
     * Marks all four tabs for reload but reloads only the visible one at once. The others reload
     * their host URL when next selected, through the page-selection listener.
     */
    protected void myonResume() {
        System.out.println("rrrrrmyonResumerrrrrrrrrrrrrdddddddddddddddddddddd==================");

        p0fragment.reload = true;
        p1fragment.reload = true;
        p2fragment.reload = true;
        p3fragment.reload = true;
        switch (tab_position) {
            case 0:
                if (p0fragment.browser != null && p0fragment.reload) {
                    p0fragment.reload = false;
                    p0fragment.browser.loadUrl(C_2.hosts[0]);
                }
                break;
            case 1:
                if (p1fragment.browser != null && p1fragment.reload) {
                    p1fragment.reload = false;
                    p1fragment.browser.loadUrl(C_2.hosts[1]);
                }
                break;
            case 2:
                if (p2fragment.browser != null && p2fragment.reload) {
                    p2fragment.reload = false;
                    p2fragment.browser.loadUrl(C_2.hosts[2]);
                }
                break;
            case 3:
                if (p3fragment.browser != null && p3fragment.reload) {
                    p3fragment.reload = false;
                    p3fragment.browser.loadUrl(C_2.hosts[3]);
                }
                break;
            case 4:
                if (p4fragment.browser != null && p4fragment.reload) {
                    p4fragment.reload = false;
                    p4fragment.browser.loadUrl(C_2.hosts[4]);
                }
                break;
        }
        resumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launcher icon badge whenever the activity comes to the foreground.
        ShortcutBadger.applyCount(getApplicationContext(), 0);
    }


    /**
     * Reports true when a network is connected or connecting. Reachability of any server is not
     * checked.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs on each onStart. The login itself happens later in the token callback, while the rest
     * of this method runs at once: it starts EventService and opens any pending browser URL
     * without waiting for the login response.
     */
    public void pre_login() {
        // registerBroadcastReceivers has already set the flag in onCreate, so this wait normally
        // ends at once.
        while (registerBroadcastReceiversDone == false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        System.out.println("LOGING STATE 1 ......................................");
        File log_account_file = new File(codebase_path + "/LoginAccount.json");

        // Without a saved LoginAccount.json, a network is required. If there is none, an alert
        // appears whose OK button exits the process.
        if (!log_account_file.exists()) {
            if (!isOnline(this)) {
                show_alert_kill_me("Проблем", "Няма достъп до сърверите на " + getString(R.string.app_name));
                return;
            }
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("", "getInstanceId failed", task.getException());
                                return;
                            }
                            // The instance-ID token becomes regid, which login sends as
                            // deviceToken; login does nothing while regid is null. A failed task
                            // logs and skips login.
                            regid = task.getResult().getToken();
                            MainActivity.this.login();
                            Log.d("", regid);
                        }
                    });
        } else {
            // With a saved account, the IdAccount value under "data" is read first, so idAccount
            // is known before login answers. A parse failure leaves the previous idAccount.
            String lgoin_json_data = readFromFile(codebase_path + "/LoginAccount.json");
            if (lgoin_json_data != null) {
                try {
                    JSONTokener token = new JSONTokener(lgoin_json_data);
                    JSONObject json = (JSONObject) token.nextValue();
                    JSONObject data_obj = (JSONObject) json.get("data");
                    EventService.idAccount = idAccount = (String) data_obj.get("IdAccount");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("", "getInstanceId failed", task.getException());
                                return;
                            }
                            regid = task.getResult().getToken();
                            MainActivity.this.login();
                            Log.d("", regid);
                        }
                    });
        }
        System.out.println("LOGING STATE 2 ......................................");
        logedin = true;
        EventService.idAccount = idAccount;
        if (!isEventServiceRunning()) {
            Log.d("Appvendor", "Starting event srvice");
            startService(new Intent(this, EventService.class));
        }
        // The extras are removed so the next onStart does not open the same URL again. TabUrl
        // takes priority, and url is used only when TabUrl is absent.
        Intent tintent = getIntent();
        String url = tintent.getStringExtra("url");
        String TabUrl = tintent.getStringExtra("TabUrl");

        if (url != null) tintent.removeExtra("url");
        if (TabUrl != null) tintent.removeExtra("TabUrl");
        else TabUrl = url;

        if (TabUrl != null) {
            String new_u = TabUrl;
            // For example, with base_host H, "H/p" becomes "H/p?ida=" plus idAccount, "H/p?x=1"
            // becomes "H/p?x=1&ida=" plus idAccount, and a URL on another host is left as is.
            if (!TabUrl.startsWith(C_2.base_host + "/")) {
                // the account goes to the app's own server alone
            } else if (TabUrl.contains("?")) {
                new_u += "&ida=" + idAccount;
            } else {
                new_u += "?ida=" + idAccount;
            }
            System.out.println(new_u);
            Intent myBrowserInte = new Intent(getApplicationContext(), MyBrowserActivity.class);
            myBrowserInte.putExtra("url", new_u);
            myBrowserInte.putExtra("fullscreen", 0);
            myBrowserInte.putExtra("button_url", "google.com");
            startActivity(myBrowserInte);

        } else {
            // The deep link gets the same ida rule and is cleared before use, so it opens once.
            if (deep_link_url != null) {
                if (!deep_link_url.startsWith(C_2.base_host + "/")) {
                    // the account goes to the app's own server alone
                } else if (deep_link_url.contains("?")) {
                    deep_link_url += "&ida=" + idAccount;
                } else {
                    deep_link_url += "?ida=" + idAccount;
                }

                Intent myBrowserInte = new Intent(MainActivity.this, MyBrowserActivity.class);
                myBrowserInte.putExtra("url", deep_link_url);
                deep_link_url = null;
                startActivity(myBrowserInte);

            } else {
                // In javascript_version 1, with no pending URL, the startup page opens fullscreen
                // as the main form.
                if (javascript_version == 1) {
                    String StartupUrl = C.StartupUrl;
                    if (StartupUrl != null) {
                        Intent myBrowserIntent = new Intent(getApplicationContext(), MyBrowserActivity.class);
                        myBrowserIntent.putExtra("url", StartupUrl);
                        myBrowserIntent.putExtra("fullscreen", 1);
                        myBrowserIntent.putExtra("button_url", "google.com");
                        myBrowserIntent.putExtra("is_main_form", 1);
                        startActivity(myBrowserIntent);
                        System.out.println("LOGING OPEN BROWSER " + StartupUrl + "......................................");
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // pre_login runs on every start, so each return to the foreground repeats the login, the
        // service check and the pending-URL handling.
        pre_login();
        resumed = false;
        System.out.println("LOGING DONE ......................................");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records when the user left; exit_time holds milliseconds since the epoch.
        pageAdapterSaved = pageAdapter;
        exit_time = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers added in onCreate, so a destroyed instance no longer handles
        // broadcasts.
        unregisterBroadcastReceivers();
    }

    /**
     * The back key is always consumed. When C.tabs_loaded is set for the current tab, the page's
     * goBack() script decides. Otherwise the WebView's own history is used, and the activity
     * finishes when there is no history left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            if (viewPager != null) {
                int pos = viewPager.getCurrentItem();

                switch (pos) {
                    case 0:
                        if (C.tabs_loaded[0]) {
                            p0fragment.browser.loadUrl("javascript:goBack()");
                        } else {
                            if (p0fragment != null && p0fragment.browser.canGoBack()) {
                                p0fragment.browser.goBack();
                            } else {
                                finish();
                            }
                        }
                        break;
                    case 1:
                        if (C.tabs_loaded[1]) {
                            p1fragment.browser.loadUrl("javascript:goBack()");
                        } else {
                            if (p1fragment != null && p1fragment.browser.canGoBack()) {
                                p1fragment.browser.goBack();
                            } else {
                                finish();
                            }
                        }
                        break;
                    case 2:
                        if (C.tabs_loaded[2]) {
                            p2fragment.browser.loadUrl("javascript:goBack()");
                        } else {
                            if (p2fragment != null && p2fragment.browser.canGoBack()) {
                                p2fragment.browser.goBack();
                            } else {
                                finish();
                            }
                        }
                        break;
                    case 3:
                        if (C.tabs_loaded[3]) {
                            p3fragment.browser.loadUrl("javascript:goBack()");
                        } else {
                            if (p3fragment != null && p3fragment.browser.canGoBack()) {
                                p3fragment.browser.goBack();
                            } else {
                                finish();
                            }
                        }
                        break;
                    case 4:
                        if (C.tabs_loaded[4]) {
                            p4fragment.browser.loadUrl("javascript:goBack()");
                        } else {
                            if (p4fragment.browser.canGoBack()) {
                                p4fragment.browser.goBack();
                            } else {
                                finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Blocks the calling thread, polling every 100 ms until the t_internet_cinnection thread sets
     * DONE, then returns its OK flag.
     */
    public boolean check_network() {

        t_internet_cinnection TIC = new t_internet_cinnection(this, this);
        TIC.start();
        while (TIC.DONE == false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return TIC.OK;
    }

    public static MainActivity getInstance(){
        return mInstance;
    }

    /**
     * Checks the class names of running services for EventService, so pre_login starts it only
     * once.
     */
    private boolean isEventServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++) {
            if (EventService.class.getName().equals(runningServices.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the config JSON into static state. Tab titles are Base64-decoded with the default
     * charset. A missing key throws JSONException, which stops the remaining steps but keeps the
     * values already assigned.
     */
    public void setup_tabs(String data) {

        if (data == null) {
            return;
        }
        try {
            JSONTokener token = new JSONTokener(data);

            JSONObject json = (JSONObject) token.nextValue();
            C.tabs[0] = new String(Base64.decode((String) json.get("Tab1Text"), Base64.DEFAULT));
            C.tabs[1] = new String(Base64.decode((String) json.get("Tab2Text"), Base64.DEFAULT));
            C.tabs[2] = new String(Base64.decode((String) json.get("Tab3Text"), Base64.DEFAULT));
            if (tabs_count > 3) {
                C.tabs[3] = new String(Base64.decode((String) json.get("Tab4Text"), Base64.DEFAULT));
            }
            if (offline_version == 0) {
                C_2.hosts[0] = (String) json.get("Tab1Url");
                C_2.hosts[1] = (String) json.get("Tab2Url");
                C_2.hosts[2] = (String) json.get("Tab3Url");
                if (tabs_count > 3) {
                    C_2.hosts[3] = (String) json.get("Tab4Url");
                }
            }
            if (offline_version > 0) {
                C_2.hosts[0] = "file://" + codebase_path + "/" + (String) json.get("Tab1Url");
                C_2.hosts[1] = "file://" + codebase_path + "/" + (String) json.get("Tab2Url");
                C_2.hosts[2] = "file://" + codebase_path + "/" + (String) json.get("Tab3Url");

                if (tabs_count > 3) {
                    C_2.hosts[3] = "file://" + codebase_path + "/" + (String) json.get("Tab4Url");
                }
            }
            if (javascript_version == 1) {
                if (json.has("StartupUrl")) {
                    C.StartupUrl = "file://" + codebase_path + "/" + (String) json.get("StartupUrl");
                }
            }
            // The value is cast to int, so "Version" must be a JSON integer.
            if (json.has("Version")) {
                curentVersion = (int) json.get("Version");
            }
            // Icons are read only when Tab1Image is present. Each image is decoded, given no
            // density and scaled to 32×32 pixels, so tabs show the same icon size on every screen.
            if (json.has("Tab1Image")) {
                byte[] imageAsBytes = Base64.decode((String) json.get("Tab1Image"), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
                bmp.setDensity(Bitmap.DENSITY_NONE);
                bmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);    // resize
                C.tab_icons[0] = new BitmapDrawable(getResources(), bmp);

                imageAsBytes = Base64.decode((String) json.get("Tab2Image"), Base64.DEFAULT);
                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
                bmp.setDensity(Bitmap.DENSITY_NONE);
                bmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);    // resize
                C.tab_icons[1] = new BitmapDrawable(getResources(), bmp);

                imageAsBytes = Base64.decode((String) json.get("Tab3Image"), Base64.DEFAULT);
                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
                bmp.setDensity(Bitmap.DENSITY_NONE);
                bmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);    // resize
                C.tab_icons[2] = new BitmapDrawable(getResources(), bmp);
                if (tabs_count > 3) {
                    imageAsBytes = Base64.decode((String) json.get("Tab4Image"), Base64.DEFAULT);
                    bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
                    bmp.setDensity(Bitmap.DENSITY_NONE);
                    bmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);    // resize
                    C.tab_icons[3] = new BitmapDrawable(getResources(), bmp);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when stop_login_process is set or regid is null. The POST and response handling
     * run on a worker thread, so onStart is not blocked.
     */
    public void login() {
        if (stop_login_process) return;
        if (registerInBackground) {
            System.out.println("Device registered, registration ID=" + regid);
            storeRegistrationId(context, regid);
        }
        if (regid != null) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("firmNo", getString(R.string.firmNo));
                    params.put("deviceId", android_id);
                    params.put("applicationType", getString(R.string.android_app_type));
                    params.put("deviceToken", regid);
                    String result = performPostCall(C_2.login_host, params);
                    // A null result, from an error, a non-200 status or an empty body, skips
                    // everything below, including the LoadMainBrowser broadcast.
                    if (result != null) {
                        ShortcutBadger.applyCount(getApplicationContext(), 0);

                        try {
                            // When not offline, the login response itself carries the tab
                            // configuration.
                            if (offline_version == 0) {
                                setup_tabs(result);
                            }
                            JSONTokener token = new JSONTokener(result);
                            JSONObject json = (JSONObject) token.nextValue();
                            int version_no = curentVersion;
                            if (json.has("newVersion")) {
                                newVersion = json.getInt("newVersion");
                            }
                            if (newVersion == 1) {
                                clear_webview_cache = true;
                            }
                            if (newVersion == 2) {
                                clearApplicationData();
                            }
                            // IdAccount is required. If it is missing, the JSONException skips the
                            // update check and the broadcast.
                            idAccount = json.getString("IdAccount");
                            if (!C_2.debug_mode) {
                                if (json.has("LastVersion")) {
                                    String lversion = json.getString("LastVersion");
                                    // Only the major number counts: "7.3.1" gives 7. With
                                    // curentVersion 6, both archives are downloaded and extracted
                                    // again, and the config is reloaded. In debug mode version_no
                                    // stays equal to curentVersion, so no update happens here.
                                    String[] sep = lversion.split("\\.");
                                    version_no = (sep.length > 0) ? Integer.valueOf(sep[0]) : 0;
                                }
                            }
                            if (version_no > curentVersion) {
                                downloadFile(C_2.app_codebase_host + C_2.code_base_file_name, codebase_path + "/" + C_2.code_base_file_name);
                                unzip(codebase_path + "/" + C_2.code_base_file_name, codebase_path + "/");
                                apps_codebase_updated = true;
                                apps_data_updated = false;
                                downloadFile(C_2.app_codebase_host + "app_" + getString(R.string.firmNo) + ".zip", codebase_path + "/" + "app_" + getString(R.string.firmNo) + ".zip");
                                unzip(codebase_path + "/" + "app_" + getString(R.string.firmNo) + ".zip", codebase_path + "/");
                                setup_tabs(readFromFile(codebase_path + "/" + "AppConfig.json"));
                                apps_data_updated = true;
                            }
                            EventService.idAccount = idAccount;
                            logedin = true;
                            // Tells the LoadMainBrowser receiver to set up the tabs and load their
                            // pages now that login has finished.
                            sendBroadcast(new Intent("LoadMainBrowser"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            th.start();
        }
    }


    /**
     * Sends the parameters as an application/x-www-form-urlencoded style body.
     */
    public String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        String postDataStr = null;
        try {
            postDataStr = getPostDataString(postDataParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return performPostGetCallBase(requestURL, postDataStr, "POST");
    }

    /**
     * C_2.use_https chooses between HttpsURLConnection and HttpURLConnection. Both paths use
     * 5-second connect and read timeouts and write the body in UTF-8. Only a 200 response is read,
     * with its lines joined without breaks. A non-200 status, an exception or an empty body all
     * return null.
     */
    public String performPostGetCallBase(String requestURL, String data, String type) {
        URL url;
        String response = "";
        if (C_2.use_https) {
            try {
                url = new URL(requestURL);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod(type);
                conn.setDoInput(true);
                conn.setDoOutput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                } else {
                    response = "";
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                url = new URL(requestURL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod(type);
                conn.setDoInput(true);
                conn.setDoOutput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                } else {
                    response = "";
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (response.equals("")) return null;
        return response;
    }

    /**
     * Each key and value is URL-encoded in UTF-8 and a null becomes empty. For example, {a: "x y",
     * b: null} gives "a=x+y&b=". HashMap iteration means pair order is not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            String key = entry.getKey();
            if (key == null)
                result.append("");
            else
                result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            String value = entry.getValue();
            if (value == null)
                result.append("");
            else
                result.append(URLEncoder.encode(value, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Works only through its side effects: each path returns null. It acts only when
     * offline_version is at least 10000000 and the firm number is above 3; a non-numeric firmaNo
     * throws NumberFormatException.
     */
    public String update_pubs_backgound() {
        if (offline_version < 10000000) {
            return null;
        }
        if (Integer.valueOf(firmaNo) <= 3) {
            return null;
        }
        String file_name = codebase_path + "/last_pub_update_date";
        // The stored date is read, then replaced with a fixed date before the request, so every
        // run asks for the full set.
        String last_date = readFromFile(file_name);
        last_date = "01.01.2000";
        writeToFile(last_date, file_name);
        String url = C_2.javaSrv_host;
        String data = "exec={\"func\":170,\"account_id\":\"1\",\"last_updated\":\"01.01.2000\",\"firm_no\":\"" + firmaNo + "\",\"firm_id\":\"26612\",\"return_topics_content\":1,\"return_account_topics_content\":1,\"message_id\":\"eyJwYW5lbCI6ImV2ZW50XzBfNTUxMzYwIiwiZXZlbnRJZCI6IjU1MTM2MCIsImluZGV4IjoxLCJjYXRlZ29yeUlkIjowLCJpc0ZvbGxvd01lIjpmYWxzZX0=\"}&IdAccount=00000000-0000-0000-0000-000000000000";
        String data_sent = performPostGetCallBase(url, data, "POST");
        if (data_sent == null) return null;
        try {
            // A response containing "result":1 ends the update without writing any file.
            if (data_sent.contains("\"result\":1")) {
                return null;
            }

            // The response may be form-encoded. If so, the exec= part is taken as the JSON. If
            // there is no such part, the whole response is parsed.
            String[] sep = data_sent.split("&");
            int i = 0;
            for (i = 0; i < sep.length; i++) {
                if (sep[i].contains("exec=")) {
                    data_sent = sep[i].replace("exec=", "");
                    break;
                }
            }


            JSONTokener token = new JSONTokener(data_sent);

            JSONObject json = (JSONObject) token.nextValue();
            if (json == null) {
                return null;
            }
            // Each of these keys is stored as its string value in its own file in the codebase
            // directory, replacing the previous copy.
            if (json.has("topics")) {
                String topics = json.getString("topics");
                String topics_file_path = codebase_path + "/topics.json";
                writeToFile(topics, topics_file_path);
            }
            if (json.has("mypubs")) {
                String mypubs = json.getString("mypubs");
                String mypubs_file_path = codebase_path + "/mypubs.json";
                writeToFile(mypubs, mypubs_file_path);
            }
            if (json.has("followings")) {
                String followings = json.getString("followings");
                String followings_file_path = codebase_path + "/followings.json";
                writeToFile(followings, followings_file_path);
            }
            if (json.has("account_file")) {
                String account_file = json.getString("account_file");
                String account_file_path = codebase_path + "/account_file.json";
                writeToFile(account_file, account_file_path);
            }
            // Each object is written to a file named after its file_name. For example, file_name
            // 42 gives event-42.json, which DeletePubsFileCache later prunes. isNull(0) is also
            // true for an empty array, so an empty list writes nothing.
            if (json.has("pubs")) {
                JSONArray pubs = new JSONArray(json.getString("pubs"));
                if (!pubs.isNull(0)) {
                    for (i = 0; i < pubs.length(); i++) {
                        JSONObject pubs_object = pubs.getJSONObject(i);
                        String pubs_file_path = codebase_path + "/event-" + pubs_object.getString("file_name") + ".json";
                        writeToFile(pubs_object.toString(), pubs_file_path);
                    }
                }
            }
            if (json.has("topics_pubs")) {
                JSONArray topics_pubs = new JSONArray(json.getString("topics_pubs"));
                if (!topics_pubs.isNull(0)) {
                    for (i = 0; i < topics_pubs.length(); i++) {
                        JSONObject topics_pubs_object = topics_pubs.getJSONObject(i);
                        String topic_list_file_path = codebase_path + "/topic-list-" + topics_pubs_object.getString("category_id") + ".json";
                        writeToFile(topics_pubs_object.toString(), topic_list_file_path);
                    }
                }
            }

            if (json.has("topics_files")) {
                JSONArray topics_files = new JSONArray(json.getString("topics_files"));
                if (!topics_files.isNull(0)) {
                    for (i = 0; i < topics_files.length(); i++) {
                        JSONObject topics_file_object = topics_files.getJSONObject(i);
                        String topic_file_file_path = codebase_path + "/topic-files-" + topics_file_object.getString("file_name") + ".json";
                        writeToFile(topics_file_object.toString(), topic_file_file_path);
                    }
                }
            }

            if (json.has("topics_pub_index_files")) {
                JSONArray topics_pub_index_files = new JSONArray(json.getString("topics_pub_index_files"));
                // An empty or null-first index list returns at once. All other keys have already
                // been handled by this point.
                if (topics_pub_index_files.isNull(0)) return null;
                for (i = 0; i < topics_pub_index_files.length(); i++) {
                    JSONObject topics_pub_index_file_object = topics_pub_index_files.getJSONObject(i);
                    String topic_pub_index_file_object_path = codebase_path + "/topic-pub-index-" + topics_pub_index_file_object.getString("category_id") + ".json";
                    writeToFile(topics_pub_index_file_object.toString(), topic_pub_index_file_object_path);
                }
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Each receiver is registered as not exported, so only broadcasts from inside the app reach
     * it. Each is also recorded in receivers so onDestroy can unregister it. The flag at the end
     * releases pre_login.
     */
    private void registerBroadcastReceivers() {
        System.out.println("LOGING registerReceivers ......................................");
        // LoadMainBrowser, sent by login. When not offline, it styles and fills the tabs, then
        // loads every tab's host or the notification URL. When javascript_version is 1, it also
        // opens the startup page.
        broadcastReceiver_pub = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (offline_version == 0) {
                    // A show_tabs extra of 1 only makes the pager visible and skips the tab setup.
                    int show_tabs = intent.getByteExtra("show_tabs", (byte) 0);
                    if (show_tabs == 1) {
                        viewPager.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Sets each C.tab_icons bound to its intrinsic size and the window background
                    // to white. C.tab_icons must hold tabs_count icons, which setup_tabs provides
                    // when the config has Tab1Image.
                    for (int i = 0; i < tabs_count; i++) {
                        View tabView = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
                        TextView tabTextView = tabView.findViewById(R.id.action_custom_title);
                        tabTextView.setText(C.tabs[i]);
                        tabTextView.setTextSize(10);
                        int h = C.tab_icons[i].getIntrinsicHeight();
                        int w = C.tab_icons[i].getIntrinsicWidth();
                        C.tab_icons[i].setBounds(0, 0, w, h);
                        tabTextView.setCompoundDrawablesWithIntrinsicBounds(null, C.tab_icons[i], null, null);
                        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                    }
                    // Every tab gets the custom layout, its icon tinted dark gray and its title.
                    // Tab 0 is then tinted white as the selected tab.
                    for (int i = 0; i < tabs_count; i++) {
                        tabLayout.getTabAt(i).setCustomView(R.layout.custom_tab);
                        tabLayout.getTabAt(i).setIcon(C.tab_icons[i]);
                        tabLayout.getTabAt(i).getIcon().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_IN);
                        tabLayout.getTabAt(i).setText(C.tabs[i]);
                    }
                    tabLayout.getTabAt(0).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                    first_tab_switch = true;
                    // Moves to page 1 first, then 100 ms later back to page 0 with tab 0 selected.
                    // This runs the selection listener and the page-change listener for tab 0.
                    viewPager.setCurrentItem(1);
                    tabLayout.setVisibility(View.VISIBLE);
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(0, true);
                            tabLayout.getTabAt(0).select();
                            tabLayout.setScrollPosition(0, 0, true);
                        }
                    }, 100);
                    // A pending notification tab opens at its percent-decoded URL; tab 4 loads its
                    // host instead.
                    if (notfTabNo != -1 && notfTabUrl != null) {
                        viewPager.setCurrentItem(notfTabNo, true);

                        switch (notfTabNo) {
                            case 0:
                                if (p0fragment.browser != null) {
                                    p0fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                }
                                break;
                            case 1:
                                if (p1fragment.browser != null) {
                                    p1fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                }
                                break;
                            case 2:
                                if (p2fragment.browser != null) {
                                    p2fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                }
                                break;
                            case 3:
                                if (p3fragment.browser != null) {
                                    p3fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                }
                                break;
                            case 4:
                                if (p4fragment.browser != null) {
                                    p4fragment.browser.loadUrl(C_2.hosts[4]);
                                }
                                break;
                        }
                    }
                    if (p0fragment.browser == null) {
                        System.out.println(notfTabUrl + "bnnnnnnnbbbbbbbbbbbbbbbbbbbbbbbbbbbb==================" + notfTabNo);
                    }
                    // Tabs other than the notification tab load their configured hosts; tab 4 is
                    // not loaded here.
                    if (p0fragment.browser != null && notfTabNo != 0) {
                        p0fragment.browser.loadUrl(C_2.hosts[0]);
                    }
                    if (p1fragment.browser != null && notfTabNo != 1) {
                        p1fragment.browser.loadUrl(C_2.hosts[1]);
                    }

                    if (p2fragment.browser != null && notfTabNo != 2) {
                        p2fragment.browser.loadUrl(C_2.hosts[2]);
                    }
                    if (tabs_count > 3) {
                        if (p3fragment.browser != null && notfTabNo != 3) {
                            p3fragment.browser.loadUrl(C_2.hosts[3]);
                        }
                    }
                }
                // Cleared so the notification URL is used only once.
                notfTabNo = -1;
                notfTabUrl = null;
                if (javascript_version == 1) {
                    Intent myBrowserIntent = new Intent(MainActivity.mInstance, MyBrowserActivity.class);
                    // A startup URL of "none" means the first tab's host opens instead.
                    if (!C.StartupUrl.equals("none")) {
                        myBrowserIntent.putExtra("url", C.StartupUrl);
                    } else {
                        myBrowserIntent.putExtra("url", C_2.hosts[0]);
                    }
                    myBrowserIntent.putExtra("fullscreen", 1);
                    myBrowserIntent.putExtra("is_main_form", 1);
                    startActivity(myBrowserIntent);
                }

            }
        };
        registerAppReceiver(broadcastReceiver_pub, new IntentFilter("LoadMainBrowser"));
        receivers.add(broadcastReceiver_pub);
        // MainReloadAll. If tab 3 has a browser, the page's loginFacebookCallback receives
        // idAccount and any MyBrowser window is closed. Otherwise the same script URL is sent to
        // MyBrowser through MyBrowserFBLogin.
        broadcastReceiver_relad_all = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (p3fragment.browser != null) {
                    p3fragment.browser.loadUrl("javascript:loginFacebookCallback('" + idAccount + "')");
                    Intent mintent = new Intent("MyBrowserClose");
                    sendBroadcast(mintent);

                } else {
                    Intent mintent = new Intent("MyBrowserFBLogin");
                    mintent.putExtra("FBLoginUrl", "javascript:loginFacebookCallback('" + idAccount + "')");
                    sendBroadcast(mintent);
                }
            }
        };
        registerAppReceiver(broadcastReceiver_relad_all, new IntentFilter("MainReloadAll"));
        receivers.add(broadcastReceiver_relad_all);
        // OpenMyBrowser opens MyBrowserActivity with the broadcast's url and fullscreen extras;
        // fullscreen defaults to 0.
        broadcastReceiver_openMyBrowser = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                int fullscreen = intent.getIntExtra("fullscreen", 0);
                Intent myBrowserIntent = new Intent(getApplicationContext(), MyBrowserActivity.class);
                myBrowserIntent.putExtra("url", url);
                myBrowserIntent.putExtra("fullscreen", fullscreen);
                myBrowserIntent.putExtra("button_url", "google.com");
                startActivity(myBrowserIntent);
                System.out.println("LOGING OPEN BROWSER " + url + "......................................");
            }
        };
        registerAppReceiver(broadcastReceiver_openMyBrowser, new IntentFilter("OpenMyBrowser"));
        receivers.add(broadcastReceiver_openMyBrowser);

        broadcastReceiver_relad_browser0 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The byte extra picks the tab whose host is reloaded. The default of 100 matches
                // no case, so a broadcast without the extra does nothing.
                byte show_tabs_byte = intent.getByteExtra("show_tabs", (byte) 100);


                switch (show_tabs_byte) {
                    case 0:
                        if (p0fragment.browser != null) {
                            p0fragment.browser.loadUrl(C_2.hosts[0]);
                        }
                        break;
                    case 1:
                        if (p1fragment.browser != null) {
                            p1fragment.browser.loadUrl(C_2.hosts[1]);
                        }
                        break;
                    case 2:
                        if (p2fragment.browser != null) {
                            p2fragment.browser.loadUrl(C_2.hosts[2]);
                        }
                        break;
                    case 3:
                        if (p3fragment.browser != null) {
                            p3fragment.browser.loadUrl(C_2.hosts[3]);
                        }
                        break;
                    case 4:
                        if (p4fragment.browser != null) {
                            p4fragment.browser.loadUrl(C_2.hosts[4]);
                        }
                        break;
                }
            }
        };
        registerAppReceiver(broadcastReceiver_relad_browser0, new IntentFilter("MainReloadBrowser0"));
        receivers.add(broadcastReceiver_relad_browser0);

        // PostIntent sends an empty POST to post_url on a new thread and discards the response.
        broadcastReceiver_PostIntent = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String PostUrl = intent.getStringExtra("post_url");
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            HashMap<String, String> params = new HashMap<>();
                            performPostCall(PostUrl, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();


            }

        };
        registerAppReceiver(broadcastReceiver_PostIntent, new IntentFilter("PostIntent"));
        receivers.add(broadcastReceiver_PostIntent);

        broadcastReceiver_MainSpinner = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // 0 hides the spinner and 1 shows it. A missing extra defaults to 0, and any other
                // value leaves the spinner unchanged.
                int spinnerOnOff = intent.getIntExtra("SpinnerOnOff",0);
                if(spinnerOnOff==0){
                    spinner.setVisibility(View.GONE);

                }
                if(spinnerOnOff==1){
                    spinner.setVisibility(View.VISIBLE);

                }



            }

        };
        registerAppReceiver(broadcastReceiver_MainSpinner, new IntentFilter("MainSpinner"));
        receivers.add(broadcastReceiver_MainSpinner);

        broadcastReceiver_MainUserLogin = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String MainUserLoginJson = intent.getStringExtra("MainUserLoginJson");
            }

        };
        registerAppReceiver(broadcastReceiver_MainUserLogin, new IntentFilter("MainUserLogin"));
        receivers.add(broadcastReceiver_MainUserLogin);

        // SetTabBadge. tabNo is 1-based and defaults to 3, meaning index 2. For example,
        // badgeValue 5 with tabNo 2 shows "5" on index 1, and a count of 0 or less hides the
        // badge. The tab needs its custom view, set by the LoadMainBrowser receiver.
        broadcastReceiver_SetTabBadge = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Integer count = intent.getIntExtra("badgeValue", 0);
                Integer tabNo = intent.getIntExtra("tabNo", 3) - 1;

                if(tab_badges[tabNo] == null)
                    tab_badges[tabNo] = new BadgeView(getApplicationContext(), tabLayout.getTabAt(tabNo).getCustomView());

                if(count > 0) {
                    tab_badges[tabNo].setTextSize(10);
                    tab_badges[tabNo].setText("" + count);
                    tab_badges[tabNo].show();
                }
                else {
                    tab_badges[tabNo].hide();
                }
            }

        };
        registerAppReceiver(broadcastReceiver_SetTabBadge, new IntentFilter("SetTabBadge"));
        receivers.add(broadcastReceiver_SetTabBadge);

        broadcastReceiver_SetTabText = new BroadcastReceiver() {
            // The name extra is percent-decoded with Uri.decode and shown in the text1 view of the
            // tab's custom view; tab_no defaults to 0.
            public void onReceive(Context context, Intent intent) {
                String decB64Str = intent.getStringExtra("name");
                Integer tabNo = intent.getIntExtra("tab_no", 0);
                System.out.println(decB64Str);
                ((TextView) tabLayout.getTabAt(tabNo).getCustomView().findViewById(android.R.id.text1)).setText(Uri.decode(decB64Str));
                ((TextView) tabLayout.getTabAt(tabNo).getCustomView().findViewById(android.R.id.text1)).invalidate();

            }

        };
        registerAppReceiver(broadcastReceiver_SetTabText, new IntentFilter("SetTabText"));
        receivers.add(broadcastReceiver_SetTabText);

        // Open_Tab_With_Url. After 100 ms, the pager switches to tab_no. A url of "." only
        // switches tabs. Otherwise the percent-decoded URL loads in that tab; tab 4 gets it
        // undecoded.
        broadcastReceiver_open_tab_with_url = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                Integer tab_no = intent.getIntExtra("tab_no", 0);
                final String url_fin = url;
                final Integer tab_no_fin = tab_no;
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(tab_no_fin, true);
                        if (url_fin.equals(".")) return;
                        switch (tab_no_fin) {
                            case 0:
                                if (p0fragment.browser != null) {
                                    p0fragment.browser.loadUrl(Uri.decode(url_fin));
                                }
                                break;
                            case 1:
                                if (p1fragment.browser != null) {
                                    p1fragment.browser.loadUrl(Uri.decode(url_fin));
                                }
                                break;
                            case 2:
                                if (p2fragment.browser != null) {
                                    p2fragment.browser.loadUrl(Uri.decode(url_fin));
                                }
                                break;
                            case 3:
                                if (p3fragment.browser != null) {
                                    p3fragment.browser.loadUrl(Uri.decode(url_fin));
                                }
                                break;
                            case 4:
                                if (p4fragment.browser != null) {
                                    p4fragment.browser.loadUrl(url_fin);
                                }
                                break;
                        }
                    }
                }, 100);
            }

        };
        registerAppReceiver(broadcastReceiver_open_tab_with_url, new IntentFilter("Open_Tab_With_Url"));
        receivers.add(broadcastReceiver_open_tab_with_url);
        // NewEventReceived shows the event title in an alert whose second button opens the event
        // list.
        broadcastReceiver_new_event = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String body = intent.getStringExtra("newEventTitle");
                show_new_event_alert("Appvendor", body);
            }
        };
        registerAppReceiver(broadcastReceiver_new_event, new IntentFilter("NewEventReceived"));
        receivers.add(broadcastReceiver_new_event);
        broadcastReceiver_closeApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                kill_me();
            }
        };
        registerAppReceiver(broadcastReceiver_closeApp, new IntentFilter("CloseApp"));
        receivers.add(broadcastReceiver_closeApp);
        // LoginNetworkProblem shows the no-server alert, and its OK button exits the process.
        broadcastReceiver_login_problem = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("state");
                show_alert_kill_me("Проблем", "Няма достъп до сърверите на " + getString(R.string.app_name));
            }
        };
        registerAppReceiver(broadcastReceiver_login_problem, new IntentFilter("LoginNetworkProblem"));
        receivers.add(broadcastReceiver_login_problem);
        registerBroadcastReceiversDone = true;

    }

    /**
     * ContextCompat applies the not-exported flag on platform versions that support it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Reports membership in the static receivers list, not the system's registration state.
     */
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        boolean registered = receivers.contains(receiver);
        Log.i(getClass().getSimpleName(), "is receiver " + receiver + " registered? " + registered);
        return registered;
    }

    /**
     * Each receiver is removed from the list before it is unregistered, so a second call skips it
     * rather than unregistering twice.
     */
    private void unregisterBroadcastReceivers() {
        if (isReceiverRegistered(broadcastReceiver_pub)) {
            receivers.remove(broadcastReceiver_pub);
            unregisterReceiver(broadcastReceiver_pub);
        }
        if (isReceiverRegistered(broadcastReceiver_login_problem)) {
            receivers.remove(broadcastReceiver_login_problem);
            unregisterReceiver(broadcastReceiver_login_problem);
        }
        if (isReceiverRegistered(broadcastReceiver_new_event)) {
            receivers.remove(broadcastReceiver_new_event);
            unregisterReceiver(broadcastReceiver_new_event);
        }
        if (isReceiverRegistered(broadcastReceiver_open_tab_with_url)) {
            receivers.remove(broadcastReceiver_open_tab_with_url);
            unregisterReceiver(broadcastReceiver_open_tab_with_url);
        }
        if (isReceiverRegistered(broadcastReceiver_closeApp)) {
            receivers.remove(broadcastReceiver_closeApp);
            unregisterReceiver(broadcastReceiver_closeApp);
        }
        if (isReceiverRegistered(broadcastReceiver_relad_all)) {
            receivers.remove(broadcastReceiver_relad_all);
            unregisterReceiver(broadcastReceiver_relad_all);
        }
        if (isReceiverRegistered(broadcastReceiver_openMyBrowser)) {
            receivers.remove(broadcastReceiver_openMyBrowser);
            unregisterReceiver(broadcastReceiver_openMyBrowser);
        }

        if (isReceiverRegistered(broadcastReceiver_relad_browser0)) {
            receivers.remove(broadcastReceiver_relad_browser0);
            unregisterReceiver(broadcastReceiver_relad_browser0);
        }
        if (isReceiverRegistered(broadcastReceiver_PostIntent)) {
            receivers.remove(broadcastReceiver_PostIntent);
            unregisterReceiver(broadcastReceiver_PostIntent);
        }
        if (isReceiverRegistered(broadcastReceiver_MainSpinner)) {
            receivers.remove(broadcastReceiver_MainSpinner);
            unregisterReceiver(broadcastReceiver_MainSpinner);
        }
        if (isReceiverRegistered(broadcastReceiver_MainUserLogin)) {
            receivers.remove(broadcastReceiver_MainUserLogin);
            unregisterReceiver(broadcastReceiver_MainUserLogin);
        }
        if (isReceiverRegistered(broadcastReceiver_SetTabText)) {
            receivers.remove(broadcastReceiver_SetTabText);
            unregisterReceiver(broadcastReceiver_SetTabText);
        }
        if (isReceiverRegistered(broadcastReceiver_SetTabBadge)) {
            receivers.remove(broadcastReceiver_SetTabBadge);
            unregisterReceiver(broadcastReceiver_SetTabBadge);
        }

    }

    /**
     * OK finishes the activity and then ends the whole process with System.exit(0).
     */
    private void show_alert_kill_me(String title, String body) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Both buttons only dismiss the dialog.
     */
    private void show_alert(String title, String body) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void show_OK_alert(String title, String body) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The negative button loads the event list for idAccount in the first tab, at
     * hosts[C.event_list_host_index] + idAccount + "?rd=0". The positive button only dismisses the
     * dialog.
     */
    private void show_new_event_alert(String title, String body) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Преглед", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        p0fragment.browser.loadUrl(C_2.hosts[C.event_list_host_index] + idAccount + "?rd=0");
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * ANDROID_ID is stored in android_id, which login posts as deviceId.
     */
    public String get_deviceid() {
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Item 1 starts selected, and tapping an item stores its index in selected_accc. Both buttons
     * only close the dialog. The list is null when no account name looks like an email address.
     */
    public AlertDialog onCreateDialogSingleChoice() {
// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence emails[] = get_account_emails_v3();
        builder.setTitle("Избери акаунт")
                .setSingleChoiceItems(emails, 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int acc_no) {
                        // acc_no is the index position of the selected item
                        selected_accc = acc_no;

                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }

    public CharSequence[] get_account_emails_v3() {

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(MainActivity.this);
        Account[] accounts = accountManager.getAccounts();
        int count = 0;
        for (int i = 0; i < accounts.length; ++i) {
            if (emailPattern.matcher(accounts[i].name).matches()) {
                count += 1;
            }
        }

        if (count == 0) return null;
        CharSequence emails[] = new CharSequence[count];

        int j = 0;
        for (int i = 0; i < accounts.length; ++i) {
            if (emailPattern.matcher(accounts[i].name).matches()) {
                emails[j] = accounts[i].name;
                j += 1;
            }
        }

        return emails;

    }


    /**
     * Stops EventService, finishes the activity and ends the process, so nothing keeps running
     * after a CloseApp broadcast.
     */
    public void kill_me() {
        Log.d("Appvendor", "onClick: stopping srvice");
        stopService(new Intent(this, EventService.class));
        finish();
        System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public String get_account_emails() {
        return "";
    }

    public void my_notify(String title, String body, String url) {
    }

    public void runtimeEnableAutoInit() {
    }

    /**
     * A plain fragment that only inflates fragment_main.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_main, container, false);

            return view;
        }
    }
}
