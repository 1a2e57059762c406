/*
 * Checks what starting the game does. The first checkpoint request carries the version, model,
 * product, display and screen size, then checkpoints 2, 3 and 1 follow with empty values. It also
 * checks that device.log is written, that a service starts and that the SDK is initialised exactly
 * once.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void startSendsCheckPointsLogsAndStartsServiceAndSdk() throws Exception {
        TestServer server = TestServer.start();
        // The counter is static and grows across tests in the same JVM, so the test compares it
        // against the value read before the start.
        int inits = Matrix.initCount;
        MoWangActivity activity = AndroidHost.startGame().get();

        String first = server.next();
        assertTrue(first, first.startsWith("GET /checkpoint?playerid=0&funcid=0&imei=" + AndroidHost.IMEI + "&funcvalue=VERSION="));
        assertTrue(first, first.matches(".*&MODEL=.+&PRODUCT=.+&DISPLAY=.+&DISPLAY\\+MERTIC=\\d+X\\d+&"));
        for (int point : new int[] {2, 3, 1}) {
            assertTrue(server.next().endsWith("&funcid=" + point + "&imei=" + AndroidHost.IMEI + "&funcvalue="));
        }
        assertTrue(new File(activity.getFilesDir(), "device.log").exists());
        assertNotNull("NotificationService runs", AndroidHost.runServices());
        assertEquals(inits + 1, Matrix.initCount);
    }
}
