// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit for Fabric), which is not available here.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
