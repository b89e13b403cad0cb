/*
 * Starts MypockerTjanst directly through onStartCommand, once with a STARTA intent and once with
 * null. Each time it checks for a foreground notification that is ongoing, on a low-importance
 * channel and opens MainActivity, and then that STOPPA removes it and stops the service.
 */
package com.branoria.mypocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MypockerTjanstTest {

    @Test
    public void startaVisarNotisenOchStoppaTarBortDen() {
        // The system hands a null intent to a restarted service.
        for (Intent start : new Intent[] { new Intent(MypockerTjanst.STARTA), null }) {
            // A fresh service each pass, so the null case does not inherit the foreground state of
            // the first pass.
            MypockerTjanst tjanst = Robolectric.buildService(MypockerTjanst.class).create().get();
            tjanst.onStartCommand(start, 0, 1);
            Notification notis = shadowOf(tjanst).getLastForegroundNotification();
            assertTrue((notis.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals("mypocker-inspelning", notis.getChannelId());
            assertEquals(NotificationManager.IMPORTANCE_LOW,
                tjanst.getSystemService(NotificationManager.class).getNotificationChannel("mypocker-inspelning").getImportance());
            assertEquals(MainActivity.class.getName(), shadowOf(notis.contentIntent).getSavedIntent().getComponent().getClassName());

            tjanst.onStartCommand(new Intent(MypockerTjanst.STOPPA), 0, 2);
            ShadowService skugga = shadowOf(tjanst);
            // isStoppedBySelf shows stopSelf was called, and getNotificationShouldRemoved shows
            // stopForeground was asked to remove the notification.
            assertTrue(skugga.isForegroundStopped() && skugga.getNotificationShouldRemoved() && skugga.isStoppedBySelf());
        }
    }
}
