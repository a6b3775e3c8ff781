/*
 * Opens the page at fblogin_host in a JavaScript-enabled WebView, with the account id from the
 * launching intent added as the "ida" query parameter, and stays until the page navigates
 * somewhere else on the same host. At that point it broadcasts "MainReloadAll" and finishes.
 * isAppPage makes that choice: it compares the hosts case-insensitively, then compares both URLs
 * with their fragment, query and trailing slashes removed. Redirects back to the sign-in page
 * itself therefore keep the screen open.
 */
package com.talnonix.infea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class FBLoginActivity extends AppCompatActivity {

    public WebView browser;
    private String idAccount;
    private String fblogin_host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idAccount = getIntent().getStringExtra("idAccount");
        fblogin_host = getIntent().getStringExtra("fblogin_host");
        // A missing extra becomes an empty string, so the contains check and the Uri parsing below
        // never see null. With an empty host, Uri.parse gives no host, so isAppPage never closes
        // the screen.
        if (fblogin_host == null) {
            fblogin_host = "";
        }

        browser = new WebView(this);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAppPage(url)) {
                    sendBroadcast(new Intent("MainReloadAll"));
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        setContentView(browser);

        String url = fblogin_host;
        // For example, "/login" becomes "/login?ida=5", while "/login?x=1" becomes
        // "/login?x=1&ida=5".
        if (url.contains("?")) {
            url += "&ida=" + idAccount;
        } else {
            url += "?ida=" + idAccount;
        }
        browser.loadUrl(url);
    }

    // A page of the app's own server other than the sign-in page itself.
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(fblogin_host).getHost();
        String urlHost = Uri.parse(url).getHost();
        if (host == null || urlHost == null || !host.equalsIgnoreCase(urlHost)) {
            return false;
        }
        // Same host but a different path means the flow has left the sign-in page;
        // "h/login/?ida=5#top" and "h/login" both reduce to "h/login", so that navigation stays in
        // the WebView.
        return !withoutQuery(url).equals(withoutQuery(fblogin_host));
    }

    /**
     * Strips the fragment first and then the query, so a '?' inside a fragment never cuts the
     * path; trailing slashes go last, e.g. "h/a/?q#f" becomes "h/a".
     */
    private static String withoutQuery(String url) {
        int i = url.indexOf('#');
        if (i >= 0) {
            url = url.substring(0, i);
        }
        i = url.indexOf('?');
        if (i >= 0) {
            url = url.substring(0, i);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
