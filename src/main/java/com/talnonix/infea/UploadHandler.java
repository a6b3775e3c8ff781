package com.talnonix.infea;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Delivers the file picked for a page's file input (request code 4) to the page's callback.
 */
public class UploadHandler {
    private final MainActivity main;

    public UploadHandler(MainActivity main) {
        this.main = main;
    }

    public void onResult(int resultCode, Intent intent) {
        if (main.uploadMessage == null) {
            return;
        }
        Uri[] picked = null;
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            picked = new Uri[]{intent.getData()};
        }
        main.uploadMessage.onReceiveValue(picked);
        main.uploadMessage = null;
    }
}
