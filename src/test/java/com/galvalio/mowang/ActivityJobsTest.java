/*
 * Robolectric tests of MoWangActivity's own jobs: writing device.log, messaging the Unity player,
 * the back key, and what the lifecycle does to NotificationService and the SDK. Each test starts
 * TestServer and a fresh game through AndroidHost.startGame, which also runs the services the
 * launch asked for.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    private ActivityController<MoWangActivity> game;
    private MoWangActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        game = AndroidHost.startGame();
        activity = game.get();
    }

    @Test
    public void logsReachDeviceLog() throws Exception {
        activity.logDebug("d1");
        activity.logInfo("i2");
        activity.logWarn("w3");
        activity.logError("e4");
        activity.logFatal("f5");
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "device.log").toPath()), "UTF-8");
        // One line per level in call order, each ending in CRLF, with a date-time stamp before the
        // first; (?s) lets .* span what lies between, so later stamps are not matched exactly.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[debug\\] d1\r\n.*\\[info\\] i2\r\n.*"
                + "\\[warning\\] w3\r\n.*\\[error\\] e4\r\n.*\\[fatal\\] f5\r\n"));
    }

    @Test
    public void messagesReachUnity() {
        activity.log_u3d("hello");
        activity.onSendToU3D("3", "ok");
        // Each message is recorded as target object and method, then the text; onSendToU3D's two
        // arguments arrive joined by a semicolon.
        assertEquals(List.of("DebugConsole.LogJava: hello", "CMainwork.Activity_Msg_Receiver: 3;ok"), UnityPlayer.getMessages());
    }

    @Test
    public void backKeyStartsHomeAndEndsTheProcess() {
        // Without the trap, the back key's System.exit would end the test JVM. With it the call
        // throws SecurityException, caught here, and the status is kept for the check below.
        AndroidHost.trapExit();
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException expected) {
        } finally {
            AndroidHost.releaseExit();
        }
        assertEquals(Integer.valueOf(0), AndroidHost.exitStatus);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lifecycleStartsAndStopsServiceAndReleasesSdk() throws Exception {
        // runServices returns null when no service is alive, so stopping the game must end the
        // service and restarting must bring it back.
        game.pause().stop();
        assertNull(AndroidHost.runServices());
        game.restart().start().resume();
        assertNotNull(AndroidHost.runServices());
        int destroys = Matrix.destroyCount;
        // Destroy ends the service again and calls the SDK's destroy exactly once, as counted by
        // Matrix.destroyCount; no new service start may be pending afterwards.
        game.pause().stop().destroy();
        assertNull(AndroidHost.runServices());
        assertEquals(destroys + 1, Matrix.destroyCount);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
