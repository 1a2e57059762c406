/*
 * Static helpers that hold the simulated phone's state for one test: service is the single live
 * NotificationService controller, and exitStatus is the last trapped exit code. startGame comes
 * first because setUpPhone clears service. After that, runServices replays the service starts and
 * stops recorded since its last call, while fireNextAlarm and awaitHttp drive alarms and the HTTP
 * worker. Each of these ends by idling the main looper so that posted work runs. trapExit and
 * releaseExit must be paired, because the installed security manager stays in force for the whole
 * JVM.
 */
package com.galvalio.mowang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

/**
 * The part Android plays for the app under Robolectric, shared by MoWangLauncher and the tests:
 * the phone, running NotificationService as Android would, firing alarms, waiting for the HTTP
 * worker, and catching System.exit.
 */
class AndroidHost {
    static final String IMEI = "359881234567890";
    /**
     * volatile because checkExit runs on whichever thread calls System.exit while tests read it on
     * theirs; null means no exit since trapExit.
     */
    static volatile Integer exitStatus = null;
    /**
     * At most one service instance lives at a time, as on Android; null means none has been
     * created or the last one was destroyed.
     */
    private static ServiceController<NotificationService> service = null;

    /** An IMEI, the manifest's permissions, and one second of sound in every media file. */
    static Application setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        // Only paths with these extensions get a 1000 ms duration; any other path gets no media
        // info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> path(source).matches(".*\\.(acc|aac|amr|mp3|ogg|wav)")
                ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        service = null;
        return app;
    }

    private static String path(DataSource source) {
        try {
            // DataSource keeps its path in a private field named dataSource, read here by
            // reflection; if that fails, the returned text matches no extension.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** A new process of the game: the phone, then MoWangActivity created, started and resumed. */
    static ActivityController<MoWangActivity> startGame() throws Exception {
        setUpPhone();
        UnityPlayer.clearMessages();
        // USER_TOKEN is static and outlives a test in the same JVM, so it is cleared to give every
        // launch the same starting token.
        Field token = field(VendorSDKEnter.class, "USER_TOKEN");
        token.set(null, "");
        ActivityController<MoWangActivity> controller = Robolectric.buildActivity(MoWangActivity.class).setup();
        // The launch may queue HTTP requests and start services; settling both here lets each test
        // begin from the same state.
        awaitHttp(controller.get());
        runServices();
        return controller;
    }

    /** startService creates the service once and hands it each intent; stopService and stopSelf end it. */
    static NotificationService runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each recorded start intent is replayed in turn: the first creates the service and later
        // ones reuse it, like repeated startService calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(NotificationService.class, intent).create();
            }
            // Every intent gets flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf during this command is destroyed at once, so the next
            // intent creates a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
        }
        // Any recorded stopService destroys the live service; several recorded stops act as one.
        while (shadowOf(app).getNextStoppedService() != null) {
            stopService();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }

    private static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits, at most maxWaitMs, for the time of the next alarm, then fires it. */
    static ShadowAlarmManager.ScheduledAlarm fireNextAlarm(long maxWaitMs) throws InterruptedException {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        if (alarm == null) {
            return null;
        }
        // Sleeping on the real clock until the trigger lets the app read the intended
        // System.currentTimeMillis when the alarm fires. The cap keeps a distant alarm from
        // hanging the run, and such an alarm then fires early. Example: a trigger 1500 ms away
        // with a cap of 3000 sleeps 1500.
        long wait = Math.min(alarm.triggerAtTime - System.currentTimeMillis(), maxWaitMs);
        if (wait > 0) {
            Thread.sleep(wait);
        }
        // Firing sends the alarm's PendingIntent; idling delivers it, and runServices lets the
        // started service handle it.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        return alarm;
    }

    /** Idles the main looper until the HTTP worker has emptied its queue and waits for more (bounded). */
    static void awaitHttp(BaseActivity activity) throws Exception {
        Object http = field(BaseActivity.class, "httpThread").get(activity);
        // Bounded at 5 seconds; a null httpThread skips the loop entirely.
        long end = System.currentTimeMillis() + 5000;
        while (http != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread worker = (Thread) field(HttpThread.class, "m_Thread").get(http);
            List<?> queue = (List<?>) field(HttpThread.class, "m_Msgs").get(http);
            // Done when the worker thread has ended, or when nothing is queued and it is parked in
            // WAITING for the next message; a thread still doing a request keeps the loop going.
            if (!worker.isAlive() || (queue.isEmpty() && worker.getState() == Thread.State.WAITING)) {
                break;
            }
            Thread.sleep(10);
        }
        // Runs anything posted to the main looper after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** From here System.exit is recorded in exitStatus and throws instead of ending the JVM. */
    static void trapExit() {
        exitStatus = null;
        // Both checkPermission overrides allow everything, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // Throwing keeps the exit from going ahead, so the JVM keeps running and the
                // caller of System.exit sees a SecurityException.
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    static void releaseExit() {
        // Must follow every trapExit, as tests do in finally; otherwise any later System.exit in
        // the JVM would throw as well.
        System.setSecurityManager(null);
    }
}
