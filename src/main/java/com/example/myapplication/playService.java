package com.example.myapplication;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

/**
 * Keeps the app in the foreground while the stream plays. MainActivity posts notification 1 before
 * starting this service, which takes that notification over, so only one shows.
 */
public class playService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() == 1) {
                // If no notification with id 1 is posted, the service never enters the foreground.
                startForeground(1, posted.getNotification());
            }
        }
        // Once the system kills this service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
