/*
 * run traps System.exit and starts the game. It then reads the commands file line by line,
 * skipping blank and # lines, and after each command calls after, which lets HTTP and services
 * settle and prints anything new. The loop ends early once the process has exited. seen holds the
 * toasts, notifications and alarms already printed, so each one is reported once over the whole
 * run. stopped tracks the lifecycle so that start and destroy use the right transitions.
 */
package com.galvalio.mowang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: Android's and the Unity engine's part for MoWangActivity, under Robolectric.
 * mvn -q test -Dtest=MoWangLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dcommands=FILE
 * Each line of FILE: method|arg|... (a Unity script's call), back, stop, start, destroy, alarm,
 * wait|ms, sdk|json (the user's answer on the next SDK screen) or file|name.
 */
@RunWith(RobolectricTestRunner.class)
public class MoWangLauncher {
    private final Set<Object> seen = new HashSet<Object>();
    private ActivityController<MoWangActivity> controller;
    private boolean stopped = false;

    @Test
    public void run() throws Exception {
        AndroidHost.trapExit();
        try {
            controller = AndroidHost.startGame();
            after();
            String commands = System.getProperty("commands");
            if (commands == null) {
                return;
            }
            BufferedReader in = new BufferedReader(new FileReader(commands));
            String line;
            while (AndroidHost.exitStatus == null && (line = in.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    // A split limit of -1 keeps trailing empty arguments, so name|a| passes two
                    // Strings, the second one empty.
                    runLine(line.split("\\|", -1));
                    after();
                }
            }
            in.close();
        } finally {
            AndroidHost.releaseExit();
        }
    }

    private void runLine(String[] parts) throws Exception {
        MoWangActivity activity = controller.get();
        try {
            switch (parts[0]) {
                case "back":
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                case "stop":
                    controller.pause().stop();
                    stopped = true;
                    break;
                case "start":
                    // restart follows only a stop, matching Android's lifecycle; from a running
                    // activity, start and resume alone are used.
                    if (stopped) {
                        controller.restart();
                    }
                    controller.start().resume();
                    stopped = false;
                    break;
                case "destroy":
                    // Destroy needs pause and stop first, unless a stop or destroy command has
                    // already done them.
                    if (!stopped) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                    stopped = true;
                    break;
                case "alarm":
                    // Waits up to two minutes of real time for the trigger, then fires the alarm
                    // even if that is early.
                    ShadowAlarmManager.ScheduledAlarm alarm = AndroidHost.fireNextAlarm(120000);
                    System.out.println(alarm == null ? "no alarm is set" : "alarm fired, set for " + alarm.triggerAtTime);
                    break;
                case "wait":
                    long ms = Long.parseLong(parts[1]);
                    Thread.sleep(ms);
                    // The real sleep moves System.currentTimeMillis forward; idleFor also advances
                    // the main looper's clock, so delayed posts due within ms run.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
                    break;
                case "sdk":
                    // The answer applies to the next SDK screen, so an sdk line goes before the
                    // call that opens that screen.
                    Matrix.setNextAnswer(parts[1]);
                    break;
                case "file":
                    File file = new File(activity.getFilesDir(), parts[1]);
                    System.out.println(file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : file + " does not exist");
                    break;
                default:
                    call(activity, parts);
            }
        } catch (InvocationTargetException e) {
            System.out.println("exception: " + e.getCause());
        } catch (RuntimeException e) {
            System.out.println("exception: " + e);
        }
    }

    /** Calls the activity's method of that name with String arguments, as a Unity script does. */
    private void call(MoWangActivity activity, String[] parts) throws Exception {
        // Every argument is a String; a literal backslash-n in the file becomes a newline, so
        // multi-line ini text fits on one command line.
        Object[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = ((String) args[i]).replace("\\n", "\n");
        }
        // Searches the class and then its superclasses, so inherited methods are found too; the
        // first match by name and number of String parameters is called, even a private one.
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(parts[0]) && method.getParameterTypes().length == args.length
                        && Arrays.stream(method.getParameterTypes()).allMatch(p -> p == String.class)) {
                    method.setAccessible(true);
                    Object result = method.invoke(activity, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("returned: " + result);
                    }
                    return;
                }
            }
        }
        System.out.println("no method " + parts[0] + " with " + args.length + " String arguments");
    }

    /** Lets the app's work finish, then prints what a user would see. */
    private void after() throws Exception {
        AndroidHost.awaitHttp(controller.get());
        AndroidHost.runServices();
        Application app = (Application) controller.get().getApplicationContext();
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // Reverses the order in which getNextStartedActivity hands out the intents, then prints
        // them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        for (Intent each : started) {
            String what = each.getComponent() != null ? each.getComponent().getClassName() : each.getAction() + " " + each.getCategories();
            System.out.println("activity started: " + what
                    + (each.hasExtra("function_code") ? " function_code=" + each.getIntExtra("function_code", 0) : ""));
        }
        // Only the latest toast is checked, so when several appear between commands just the last
        // one is printed.
        if (ShadowToast.shownToastCount() > 0 && seen.add(ShadowToast.getLatestToast())) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if (seen.add(notification)) {
                System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : AndroidHost.alarms().getScheduledAlarms()) {
            if (seen.add(alarm)) {
                // Seconds left are measured from the current time, so a trigger already passed
                // prints as negative.
                System.out.println("alarm set for " + alarm.triggerAtTime + " (in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0 + " s)");
            }
        }
        if (AndroidHost.exitStatus != null) {
            System.out.println("process ended with status " + AndroidHost.exitStatus);
        }
    }
}
