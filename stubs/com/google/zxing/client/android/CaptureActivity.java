// Stand-in for com.google.zxing.client.android.CaptureActivity (ZXing barcode scanner), which is not available here.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * No camera: finishes at once. If the starting intent carries the extras SCAN_RESULT and
 * SCAN_RESULT_FORMAT (a code handed in by a test or a tool), they are returned with RESULT_OK;
 * otherwise the result is RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in != null && in.hasExtra("SCAN_RESULT") && in.hasExtra("SCAN_RESULT_FORMAT")) {
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", in.getStringExtra("SCAN_RESULT"));
            data.putExtra("SCAN_RESULT_FORMAT", in.getStringExtra("SCAN_RESULT_FORMAT"));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
