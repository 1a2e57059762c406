/*
 * Tests the game activity's SDK calls (login, switch account, pay and quit) against the Matrix
 * stub. Each test checks which SDK screens opened and what was sent back to Unity. setUp starts
 * the loopback test server, launches the game and traps exit, and tearDown undoes the exit trap
 * and the stub's test settings. screens() waits for the HTTP work, then drains the intents that
 * were started. answers() picks out Unity messages by event name, so a test can count and inspect
 * the answers.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private MoWangActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = AndroidHost.startGame().get();
        AndroidHost.trapExit();
    }

    @After
    public void tearDown() {
        AndroidHost.releaseExit();
        // Matrix keeps its one-shot answer and paid flag in static fields, so they are reset here
        // or a test that leaves them set would change the next test's screens.
        Matrix.setNextAnswer(null);
        Matrix.setPaidForTest(false);
    }

    /** Runs the call's messages, then gives the function codes of the SDK screens that opened, in order. */
    private List<Integer> screens() throws Exception {
        AndroidHost.awaitHttp(activity);
        List<Integer> codes = new ArrayList<Integer>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Robolectric hands back the most recently started intent first, so inserting at index
            // 0 restores start order: a switch followed by a login reads [258, 257]. An intent
            // without function_code counts as 0.
            codes.add(0, intent.getIntExtra("function_code", 0));
        }
        return codes;
    }

    private List<String> answers(String event) {
        List<String> found = new ArrayList<String>();
        for (String message : UnityPlayer.getMessages()) {
            // The trailing semicolon keeps an event from also matching a longer event name that
            // starts with it.
            if (message.startsWith("CMainwork.Activity_Msg_Receiver: " + event + ";")) {
                found.add(message);
            }
        }
        return found;
    }

    @Test
    public void loginAnswersUnity() throws Exception {
        activity.onOpen();
        assertEquals(List.of(257), screens());
        List<String> logins = answers("SDK_CALLBACK_PLATFORM_LOGIN");
        assertEquals(1, logins.size());
        assertTrue(logins.get(0), logins.get(0).contains("data.user_name=\"点击切换帐号\"") && logins.get(0).contains("data.state="));
    }

    @Test
    public void cancelledLoginShowsToastAndAnswersNothing() throws Exception {
        // The stub spends this answer on the next screen with a callback, the login here, so the
        // call sees a cancelled login.
        Matrix.setNextAnswer("{\"errno\":-1}");
        activity.onU3DCall("1", "");
        assertEquals(List.of(257), screens());
        assertEquals("{\"errno\":-1}", ShadowToast.getTextOfLatestToast());
        assertTrue(answers("SDK_CALLBACK_PLATFORM_LOGIN").isEmpty());
    }

    @Test
    public void switchAccountLogsInAgain() throws Exception {
        activity.onOpen();
        screens();
        activity.onU3DCall("2", "");
        assertEquals(List.of(258, 257), screens());
        activity.onU3DCall("1", "");
        // One login answer came from onOpen and one from each of the two switches that followed,
        // hence three.
        assertEquals("a login while a token is held switches account", List.of(258, 257), screens());
        assertEquals(3, answers("SDK_CALLBACK_PLATFORM_LOGIN").size());
    }

    @Test
    public void payAnswersUnpaidUnlessTheSdkPaid() throws Exception {
        String section = "[pay]\nproduct_id=p1\nproduct_name=Gold\namount=6";
        activity.onU3DCall("4", section);
        AndroidHost.awaitHttp(activity);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("p1 Gold 6", pay.getStringExtra("product_id") + " " + pay.getStringExtra("product_name") + " " + pay.getStringExtra("amount"));
        // The stub's pay answer ignores setNextAnswer and follows only this flag, so pays[0] is
        // the unpaid answer and pays[1] the paid one.
        Matrix.setPaidForTest(true);
        activity.onU3DCall("4", section);
        screens();
        List<String> pays = answers("SDK_CALLBACK_USER_PAY");
        assertTrue(pays.get(0), pays.get(0).contains("data.state=\"0\"") && pays.get(0).contains("data.msg=\"unpaid\""));
        assertTrue(pays.get(1), pays.get(1).contains("data.state=\"1\""));
    }

    @Test
    public void quitStaysOnWhichZeroAndEndsOnWhichTwo() throws Exception {
        Matrix.setNextAnswer("{\"which\":0}");
        activity.onU3DQuit("");
        assertEquals(List.of(2050), screens());
        assertNull(AndroidHost.exitStatus);
        assertFalse(activity.isFinishing());
        // With the one-shot answer used up, the stub falls back to its default which 2, so this
        // quit ends the game with exit status 0.
        activity.onU3DQuit("");
        screens();
        assertEquals(Integer.valueOf(0), AndroidHost.exitStatus);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginResultRules() {
        SDKUserBase user = new SDKUserBase(activity);
        String good = "{\"errno\":0,\"data\":{\"access_token\":\"t1\"}}";
        assertFalse(user.isCancelLogin(good));
        assertEquals("t1", user.parseAccessTokenFromLoginResult(good));
        assertTrue(user.isCancelLogin("{\"errno\":-1}"));
        assertTrue("errno missing counts as cancelled", user.isCancelLogin("{}"));
        assertNull(user.parseAccessTokenFromLoginResult("{\"errno\":-1}"));
        // Text that cannot be parsed is the one case here that counts as neither cancelled nor
        // gives a token.
        assertFalse(user.isCancelLogin("not json"));
        assertNull(user.parseAccessTokenFromLoginResult("not json"));
    }
}
