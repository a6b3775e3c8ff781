// Stand-in for io.fabric.sdk.android.Fabric (Fabric crash-reporting SDK), which is not available here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    /** Accepts the kits and does nothing: no crash reports are sent. */
    public static void with(Context context, Object... kits) {
    }
}
