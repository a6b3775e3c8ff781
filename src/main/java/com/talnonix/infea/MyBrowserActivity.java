/*
 * A general WebView screen configured by intent extras: the URL to load, a title, fullscreen and
 * back-button flags, a share URL that adds a Share action, and is_main_form. It exposes a
 * WebAppInterface bridge as "Android" and registers app-private broadcast receivers.
 * "MyBrowserClose" finishes the screen and "MyBrowserFBLogin" loads a given URL. For the main form
 * only, "MainExecJavaScript" runs script in the page, and the WebView is handed to
 * MainActivity.myBrowser. scanBar starts a barcode capture with request code 0, and
 * onActivityResult passes the scanned text to the page function named when the scan started.
 */
package com.talnonix.infea;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;

public class MyBrowserActivity extends AppCompatActivity {

    /**
     * Item id of the Share action; onOptionsItemSelected checks android.R.id.home before it.
     */
    static final int MENU_SHARE = 1;

    public WebView browser;
    /**
     * Set by scanBar and read in onActivityResult, so the result of a scan goes only to the
     * function named by the most recent successful scanBar call.
     */
    private String scanFuncName = null;
    private String share_url = "";

    private BroadcastReceiver broadcastReceiver_close = null;
    private BroadcastReceiver broadcastReceiver_fblogin = null;
    private BroadcastReceiver broadcastReceiver_exec_js = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String header = intent.getStringExtra("header");
        int fullscreen = intent.getIntExtra("fullscreen", 0);
        int with_back_button = intent.getIntExtra("with_back_button", 0);
        // Read before the menu is built; null becomes "" so onCreateOptionsMenu can test isEmpty.
        share_url = intent.getStringExtra("share_url");
        if (share_url == null) {
            share_url = "";
        }
        int is_main_form = intent.getIntExtra("is_main_form", 0);

        browser = new WebView(this);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient());
        // The bridge gets MainActivity's current instance as returned by getInstance, -1 as its
        // tab number where TabFragment passes 0 to 4, and this activity.
        browser.addJavascriptInterface(new WebAppInterface(MainActivity.getInstance(), -1, this, 0), "Android");
        setContentView(browser);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (header != null && !header.isEmpty()) {
                actionBar.setTitle(header);
            }
            if (with_back_button == 1) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Fullscreen hides the action bar and sets the window fullscreen flag, so the title and
        // back button set above are not shown.
        if (fullscreen == 1) {
            if (actionBar != null) {
                actionBar.hide();
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        broadcastReceiver_close = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Receivers are registered as not exported, so only broadcasts from this app reach them.
        registerAppReceiver(broadcastReceiver_close, new IntentFilter("MyBrowserClose"));

        broadcastReceiver_fblogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String FBLoginUrl = intent.getStringExtra("FBLoginUrl");
                if (FBLoginUrl != null && browser != null) {
                    browser.loadUrl(FBLoginUrl);
                }
            }
        };
        registerAppReceiver(broadcastReceiver_fblogin, new IntentFilter("MyBrowserFBLogin"));

        // Only the main form listens for "MainExecJavaScript", so script broadcasts do not run in
        // other browser screens that are open at the same time.
        if (is_main_form == 1) {
            broadcastReceiver_exec_js = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String jscript = intent.getStringExtra("jscript");
                    if (jscript == null || browser == null) {
                        return;
                    }
                    // Accepts script with or without the prefix: "f()" and "javascript:f()" both
                    // load "javascript:f()".
                    if (jscript.startsWith("javascript:")) {
                        browser.loadUrl(jscript);
                    } else {
                        browser.loadUrl("javascript:" + jscript);
                    }
                }
            };
            registerAppReceiver(broadcastReceiver_exec_js, new IntentFilter("MainExecJavaScript"));

            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().myBrowser = browser;
            }
        }

        // The URL loads last, after the receivers are registered and the main form is handed to
        // MainActivity.
        if (url != null) {
            browser.loadUrl(url);
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from share_url as set in onCreate; an empty share URL gives no Share
        // item.
        if (!share_url.isEmpty()) {
            MenuItem item = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow walks back through the WebView history before it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            if (browser != null && browser.canGoBack()) {
                browser.goBack();
            } else {
                finish();
            }
            return true;
        }
        if (item.getItemId() == MENU_SHARE) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
            startActivity(Intent.createChooser(sendIntent, "Share"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void scanBar(View view, String func_name, int flag) {
        // Without camera permission, the only action is the permission request; scanFuncName stays
        // unchanged, so the page has to call scanBar again after the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA);
        } else {
            this.scanFuncName = func_name;
            Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
            intent.setAction(MainActivity.ACTION_SCAN);
            intent.putExtra("SAVE_HISTORY", false);
            // Request code 0 is the code onActivityResult checks.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0 && resultCode == RESULT_OK && intent != null) {
            String result = intent.getStringExtra("SCAN_RESULT");
            if (scanFuncName != null && result != null && browser != null) {
                // MainActivity.jsString turns the result into a JavaScript literal before it is
                // spliced in, so function "onScan" and result X become "javascript:onScan(" +
                // literal of X + ")".
                browser.loadUrl("javascript:" + scanFuncName + "(" + MainActivity.jsString(result) + ")");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // A receiver is unregistered only if onCreate created it; the exec-JS receiver exists only
        // for the main form.
        if (broadcastReceiver_close != null) {
            unregisterReceiver(broadcastReceiver_close);
            broadcastReceiver_close = null;
        }
        if (broadcastReceiver_fblogin != null) {
            unregisterReceiver(broadcastReceiver_fblogin);
            broadcastReceiver_fblogin = null;
        }
        if (broadcastReceiver_exec_js != null) {
            unregisterReceiver(broadcastReceiver_exec_js);
            broadcastReceiver_exec_js = null;
        }
        super.onDestroy();
    }
}
