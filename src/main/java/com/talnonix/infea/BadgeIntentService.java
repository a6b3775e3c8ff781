/*
 * Sets the launcher badge count from an IntentService. onStart fetches the NotificationManager
 * before super.onStart queues the intent, so the worker-thread onHandleIntent can use it. Each
 * request cancels the previous empty notification, applies the count through ShortcutBadger and
 * posts the new notification under the next id.
 */
package com.talnonix.infea;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeIntentService extends IntentService {

    private NotificationManager mNotificationManager;

    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    private int notificationId = 0;

    @Override
    public void onStart(Intent intent, int startId) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            // If the "badgeCount" extra is missing, the count is 0.
            final int badgeCount = intent.getIntExtra("badgeCount", 0);

            // Cancels the old id, then increments it, so only the newest notification stays. The
            // first request cancels id 0, which was never posted, and posts id 1.
            mNotificationManager.cancel(notificationId);
            notificationId++;

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = builder.build();
            ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
            mNotificationManager.notify(notificationId, notification);
        }
    }
}
