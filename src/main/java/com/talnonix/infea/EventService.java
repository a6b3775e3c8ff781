/*
 * Keeps the repeating Alarm scheduled from a started service. onCreate builds the Alarm before any
 * start command arrives. Each start re-arms it and returns START_STICKY, and binding is refused.
 */
package com.talnonix.infea;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class EventService extends Service {
    public static String idAccount;
    Alarm alarm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarm = new Alarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarm.SetAlarm(this);
        return START_STICKY;
    }

    /**
     * An overload, not an override of Service.onStart; it schedules the alarm against the given
     * context.
     */
    public void onStart(Context context, Intent intent, int startId) {
        alarm.SetAlarm(context);
    }
}
