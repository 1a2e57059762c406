/*
 * Robolectric tests of notification scheduling. update sends Unity's ini-formatted text to
 * updateNotification, stopGame puts the game in the background so that NotificationService sets
 * one alarm for the soonest entry, and fireNextAlarm delivers that alarm. now is in seconds like
 * the ini times, while alarm trigger times are milliseconds, hence the factor of 1000 in the
 * checks. Entries outlive the service through notification.ini, which the restart test checks.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private ActivityController<MoWangActivity> game;
    private long now;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        game = AndroidHost.startGame();
        now = System.currentTimeMillis() / 1000;
    }

    /** Unity's call: opt 1 add, 2 remove, 3 update, 4 clear; times in seconds. */
    private void update(int opt, int id, long time, long cdTime, String title) {
        game.get().updateNotification("[NOTIFICATION_SECTION_HEAD]\nopt=" + opt + "\nid=" + id + "\ntitle=" + title
                + "\ntext=text " + id + "\ntime=" + time + "\ncd_time=" + cdTime);
        // Idling lets work that updateNotification posted to the main looper run before the next
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game goes to the background and its service sets the next alarm. */
    private List<ShadowAlarmManager.ScheduledAlarm> stopGame() {
        game.pause().stop();
        AndroidHost.runServices();
        return AndroidHost.alarms().getScheduledAlarms();
    }

    private void restartGame() {
        game.restart().start().resume();
        AndroidHost.runServices();
    }

    @Test
    public void alarmPostsNotificationAndSetsTheNextOne() throws Exception {
        update(1, 1, now + 1, 0, "A");
        // B was due 3 s ago with cd_time 20, so it repeats and comes next at now+17; A at now+1 is
        // sooner, and only one alarm is set at a time.
        update(1, 2, now - 3, 20, "B");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = stopGame();
        assertEquals(1, alarms.size());
        assertEquals((now + 1) * 1000, alarms.get(0).triggerAtTime);

        AndroidHost.fireNextAlarm(3000);
        NotificationManager nm = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("A", shadowOf(posted).getContentTitle());
        assertEquals("text 1", shadowOf(posted).getContentText());
        // The wake lock taken for the alert must already be released when the service has
        // finished.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse("the alert's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
        // After posting, the service stops itself, and the one alarm left is B's at now+17.
        assertNull("the service stopped itself", AndroidHost.runServices());
        alarms = AndroidHost.alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals((now + 17) * 1000, alarms.get(0).triggerAtTime);
    }

    @Test
    public void removeAndClearSurviveARestartOfTheService() throws Exception {
        update(1, 1, now + 100, 0, "A");
        update(1, 2, now + 200, 0, "B");
        // Removing id 1 leaves only B, and the restarted service must load it from
        // notification.ini.
        update(2, 1, 0, 0, "");
        stopGame();
        restartGame();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = stopGame();
        assertEquals(1, alarms.size());
        Intent alert = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("B", alert.getStringExtra("title"));
        assertEquals((now + 200) * 1000, alarms.get(0).triggerAtTime);
        String saved = new String(Files.readAllBytes(new File(game.get().getFilesDir(), "notification.ini").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("title=B\r\n") && saved.contains("count=2\r\n"));

        restartGame();
        // opt 4 clears every entry, so after the restarts no alarm is left.
        update(4, 1, 0, 0, "");
        stopGame();
        restartGame();
        assertTrue(stopGame().isEmpty());
    }

    @Test
    public void repeatingTimeRollsForwardAndPastOneShotIsDropped() {
        // A one-shot entry 10 s in the past is dropped.
        update(1, 1, now - 10, 0, "past");
        update(1, 2, now - 30, 20, "repeat");
        // Updated to time now-50 with cd_time 20, it rolls forward in 20 s steps: now-30, now-10,
        // then now+10, the first future time.
        update(3, 2, now - 50, 20, "repeat");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = stopGame();
        assertEquals(1, alarms.size());
        assertEquals((now + 10) * 1000, alarms.get(0).triggerAtTime);
    }

    @Test
    public void serverTimeOffsetMovesTheAlarm() {
        long serverNow = now - 3600;
        // opt 5 passes the server's clock in seconds, here one hour behind the device.
        game.get().updateNotification("[NOTIFICATION_SECTION_HEAD]\nopt=5\nid=9\nservice_time=" + serverNow);
        shadowOf(Looper.getMainLooper()).idle();
        update(1, 1, serverNow + 60, 0, "A");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = stopGame();
        assertEquals(1, alarms.size());
        // An entry due 60 s after server time fires 60 s after device time, since the offset is
        // added back; the 3 s margin covers the time since now was taken.
        long expected = System.currentTimeMillis() + 60000;
        assertTrue(alarms.get(0).triggerAtTime + " ~ " + expected, Math.abs(alarms.get(0).triggerAtTime - expected) < 3000);
    }
}
