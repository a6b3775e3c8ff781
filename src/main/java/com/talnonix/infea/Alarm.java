/*
 * Drives periodic background work with a repeating AlarmManager broadcast aimed back at this
 * receiver. SetAlarm schedules it to fire at once and then every C.check_period milliseconds, and
 * each broadcast briefly takes and releases a partial wake lock in onReceive. CancelAlarm removes
 * the schedule by building an identical PendingIntent. The notification helpers post notifications
 * whose tap opens MainActivity through a TaskStackBuilder back stack, using the shared idAccount
 * and the CountUnread counter.
 */
package com.talnonix.infea;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.talnonix.c.C;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Alarm extends BroadcastReceiver {
    /**
     * Static, so every Alarm instance and every notification shares one account id; it is put into
     * POST params and notification extras.
     */
    public static String idAccount;
    private check_thread CT = null;
    /**
     * Copied from C.check_period when the instance is created, so changing the static later does
     * not affect alarms set by an existing instance.
     */
    private int checkPeriod = C.check_period;
    private NotificationManager mNotificationManager;
    /**
     * Serves both as the notification's badge number and as its notification id, so a notification
     * posted with the same count replaces the earlier one.
     */
    private int CountUnread;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "");
        // The lock is released immediately after it is acquired, so it is never held while any
        // work runs.
        wl.acquire();
        wl.release();
    }

    public void SetAlarm(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // Request code 0 and an explicit intent for this class; CancelAlarm must build an equal
        // intent with the same code for AlarmManager to match it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first trigger time is now, so the first broadcast comes at once and later ones
        // follow every checkPeriod milliseconds.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                checkPeriod, pi);
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        // Same component and request code as in SetAlarm, so this PendingIntent matches the
        // scheduled one and cancel removes it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void check(Context context) {
    }

    /**
     * Builds an application/x-www-form-urlencoded body, putting "&" before every pair except the
     * first. For example, {"idAccount": "7"} gives "idAccount=7". Pair order follows HashMap
     * iteration and is not fixed. A null key or value makes URLEncoder.encode throw a
     * NullPointerException.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public String performGetCall(String requestURL) {
        return "";
    }

    public String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        return "";
    }

    public String create_check_connection() {

        HashMap<String, String> postDataParams = new HashMap<>();
        // idAccount is static and can still be null here if nothing has set it.
        postDataParams.put("idAccount", idAccount);
        return "";
    }

    protected void displayNotification(String CampanyId, String Message, String Name, Context act) {
        Log.i("Start", "notification");

        /* Invoking the default notification service */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(act);

        // The title and ticker are the company name followed by the event name.
        mBuilder.setContentTitle("Examplesoft " + Name);
        mBuilder.setContentText(Message);
        mBuilder.setTicker("Examplesoft " + Name);
        mBuilder.setSmallIcon(R.drawable.i144x144);

        // Blue light on for 500 ms and off for 500 ms. The vibrate pattern waits 2000 ms, vibrates
        // 300 ms, then pauses 500 ms.
        mBuilder.setLights(Color.BLUE, 500, 500);
        mBuilder.setVibrate(new long[]{2000, 300, 500});
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(notification);
        mBuilder.setNumber(CountUnread);

        /* Creates an explicit intent for an Activity in your app */
        Intent resultIntent = new Intent(act, MainActivity.class);
        // These extras let MainActivity know which event, account and notification id the tap came
        // from.
        resultIntent.putExtra("event_id", CampanyId);
        resultIntent.putExtra("idAccount", idAccount);
        resultIntent.putExtra("notificationID", CountUnread);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(act);
        // Adds MainActivity's declared parent activities so that Back from the opened screen
        // follows the app hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every event notification shares one
        // PendingIntent, and its extras are overwritten by the latest call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        /* notificationID allows you to update the notification later on. */
        int notificationID = CountUnread;
        // Posting under CountUnread means a later call with the same count replaces this
        // notification instead of adding another.
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    /**
     * Posts a fixed "updated message" notification whose intent opens MainActivity without any
     * extras.
     */
    protected void updateNotification(Context act) {

        Log.i("Update", "notification");

        /* Invoking the default notification service */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(act);

        mBuilder.setContentTitle("Updated Message");
        mBuilder.setContentText("You've got updated message.");
        mBuilder.setTicker("Updated Message Alert!");
        mBuilder.setSmallIcon(R.drawable.i144x144);

        mBuilder.setNumber(CountUnread);

        /* Creates an explicit intent for an Activity in your app */
        Intent resultIntent = new Intent(act, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(act);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // A request code of its own, so the event notifications' extras stay.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        /* notificationID allows you to update the notification later on. */
        int notificationID = CountUnread;

        // Uses the same id scheme as displayNotification, so with an equal CountUnread this
        // replaces an event notification that was posted there.
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

}
