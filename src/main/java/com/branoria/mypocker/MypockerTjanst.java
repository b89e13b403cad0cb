/*
 * Keeps recording visible as a foreground service with an ongoing notification, driven by intents
 * from MypockerLjud. STARTA creates the notification channel if needed, builds the notification
 * and enters the foreground, declaring the microphone type from Android Q on; STOPPA removes the
 * notification and stops the service. A null intent falls through to the start path.
 * START_NOT_STICKY keeps the system from recreating the service after it is killed.
 */
package com.branoria.mypocker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/// Låter inspelningen köra som en synlig förgrundstjänst.
public class MypockerTjanst extends Service {

    public static final String STARTA = "mypocker.STARTA";
    public static final String STOPPA = "mypocker.STOPPA";
    private static final int NOTIS = 4711;
    private static final String KANAL = "mypocker-inspelning";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flaggor, int startId) {
        String handling = intent != null ? intent.getAction() : null;
        // STOPPA is checked first and returns before any notification is built, so a stop never
        // re-enters the foreground.
        if (STOPPA.equals(handling)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        skapaKanal();
        Notification n = byggNotis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIS, n);
        }
        return START_NOT_STICKY;
    }

    private void skapaKanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creation is skipped when the channel already exists, so repeated starts reuse it.
        if (nm.getNotificationChannel(KANAL) != null) return;
        NotificationChannel k = new NotificationChannel(KANAL, "Inspelning", NotificationManager.IMPORTANCE_LOW);
        k.setDescription("Visas medan mypocker spelar in");
        k.setShowBadge(false);
        nm.createNotificationChannel(k);
    }

    private Notification byggNotis() {
        Intent oppna = new Intent(this, MainActivity.class);
        // Tapping the notification reopens MainActivity; NEW_TASK is needed to start an activity
        // from a service context, and CLEAR_TOP clears activities above an existing instance.
        oppna.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, oppna,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, KANAL)
            : new Notification.Builder(this);
        return b.setContentTitle("mypocker spelar in")
            .setContentText("Ljudet laddas upp löpande.")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
    }
}
