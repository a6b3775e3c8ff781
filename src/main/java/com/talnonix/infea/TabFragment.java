/*
 * Builds each tab's page as a WebView with JavaScript and DOM storage enabled, a WebAppInterface
 * bridge named "Android" that carries the tab number, and a chrome client for file inputs. It then
 * loads the entry at that tab number in MainActivity.C_2.hosts. A file input stores the page's
 * callback in MainActivity.uploadMessage and starts a content picker for any type with request
 * code 4, so the result arrives through MainActivity's activity results. Subclasses only fix the
 * tab number.
 */
package com.talnonix.infea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The page of one tab: a WebView with the bridge, loading the tab's host when created. A page's
 * file input starts a content picker whose result MainActivity hands to its UploadHandler.
 */
public abstract class TabFragment extends Fragment {
    public WebView browser = null;
    public boolean reload = false;
    public String browser_url = null;
    private final int tabNo;

    protected TabFragment(int tabNo) {
        this.tabNo = tabNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by MainActivity.
        final MainActivity main = (MainActivity) getActivity();
        browser = new WebView(main);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.addJavascriptInterface(new WebAppInterface(main, tabNo, null, 0), "Android");
        browser.setWebViewClient(new WebViewClient());
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one pending callback is held; a second file input replaces the first one's
                // callback before that callback has been answered.
                main.uploadMessage = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                main.startActivityForResult(intent, 4);
                return true;
            }
        });
        // The tab number indexes the hosts array, which must therefore hold at least tabNo + 1
        // entries.
        browser.loadUrl(main.C_2.hosts[tabNo]);
        return browser;
    }
}
