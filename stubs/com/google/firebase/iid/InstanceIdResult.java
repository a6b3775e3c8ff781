// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID), which is not available here.
package com.google.firebase.iid;

public abstract class InstanceIdResult {
    public abstract String getToken();
}
