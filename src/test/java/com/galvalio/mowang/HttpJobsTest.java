/*
 * Robolectric tests of the HTTP path: activity calls queue requests on the HTTP worker, TestServer
 * records each request as one line, and callbacks report status and body. setUp clears the server
 * after startGame, so requests made during launch never reach server.next. answers gathers
 * callback results from the worker's thread, so tests poll it with a timeout instead of reading it
 * at once.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    private TestServer server;
    private MoWangActivity activity;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    private final HttpCallBack callback = (status, body) -> answers.add(status + " " + body);

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = AndroidHost.startGame().get();
        server.clear();
    }

    @Test
    public void checkPointFromUnityReachesServer() throws Exception {
        activity.sendCheckPointByU3D("5:1001:abc");
        // The colon-separated argument maps to funcid, playerid and funcvalue in that order, with
        // the phone's IMEI added; with fewer than three parts the missing index throws.
        assertEquals("GET /checkpoint?playerid=1001&funcid=5&imei=" + AndroidHost.IMEI + "&funcvalue=abc", server.next());
        assertTrue(UnityPlayer.getMessages().contains("DebugConsole.LogJava: sendCheckPointByU3D   5:1001:abc"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> activity.sendCheckPointByU3D("5:1001"));
    }

    @Test
    public void requestGetsOrPostsAndCallsBack() throws Exception {
        server.body = "hello";
        activity.sendRequest("http://localhost:8080/get?a=1", null, callback);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", "a b");
        activity.sendRequest("http://localhost:8080/post", params, callback);
        assertEquals("GET /get?a=1", server.next());
        // The POST body is exactly GetFieldParam's output: the space encoded as plus and the
        // trailing ampersand kept.
        assertEquals("POST /post name=a+b&", server.next());
        // Both callbacks get the same text because server.body stays set for every answer.
        assertEquals("200 hello", answers.poll(5, TimeUnit.SECONDS));
        assertEquals("200 hello", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedRequestIsLoggedAndCallsBack() throws Exception {
        activity.sendRequest("http://localhost:1/none", null, callback);
        // An unreachable port gives status 0 and an empty body, so the callback text is 0 and a
        // space; the failure is also written to device.log at error level.
        assertEquals("0 ", answers.poll(5, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "device.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("[error] "));
    }

    @Test
    public void serverLoginSendsTokenAndAnswersUnity() throws Exception {
        activity.onOpen();
        AndroidHost.awaitHttp(activity);
        server.status = 403;
        // The 403 answer still reaches Unity: the table's state is the HTTP status, and the body's
        // fields are merged in beside it.
        server.body = "{user_id=\"42\", \"msg\"=\"banned\"}";
        activity.onU3DCall("3", "");
        AndroidHost.awaitHttp(activity);
        String request = server.next();
        // The session must be a 36-character string of hex digits and hyphens.
        assertTrue(request, request.matches("GET /login\\?platform=1&username=&session=[0-9a-f-]{36}"));
        String last = UnityPlayer.getMessages().get(UnityPlayer.getMessages().size() - 1);
        assertTrue(last, last.startsWith("CMainwork.Activity_Msg_Receiver: SDK_CALLBACK_SERVER_LOGIN;local data = {}\n"));
        assertTrue(last, last.contains("data.state=\"403\"") && last.contains("data.user_id=\"42\"") && last.contains("data.msg=\"banned\""));
    }

    @Test
    public void settingsForUnity() {
        assertEquals("http://localhost:8080/login?platform=1", activity.get_server_login_url());
        assertEquals("http://localhost:8080/serverlist?platform=1", activity.get_server_list_url());
    }

    @Test
    public void fieldParamIsUrlEncoded() {
        assertEquals("DISPLAY+MERTIC=320X470&", HttpWebRequest.GetFieldParam("DISPLAY MERTIC", "320X470"));
        // Name and value are both encoded, so & and = inside them cannot split fields; é becomes
        // its two UTF-8 bytes.
        assertEquals("a%26b=c%3Dd%C3%A9&", HttpWebRequest.GetFieldParam("a&b", "c=d\u00e9"));
    }

    @Test
    public void workerRunsQueuedRequestsInOrderAndDropsOthers() throws Exception {
        // A worker separate from the activity's, so its queue can be filled before start.
        HttpThread worker = new HttpThread();
        LogFile log = new LogFile();
        log.init(new File(activity.getFilesDir(), "worker.log").getPath(), 0);
        worker.init(log);
        BlockingQueue<Integer> order = new LinkedBlockingQueue<Integer>();
        HttpMessage dropped = new HttpMessage();
        // Queued before the requests with what 2, yet the first callback polled must be request
        // 1's, so the worker runs no callback for it first.
        dropped.what = 2;
        dropped.Url = "http://localhost:8080/dropped";
        dropped.CallBackFunc = (status, body) -> order.add(0);
        worker.sendMessage(dropped);
        for (int i = 1; i <= 3; i++) {
            final int index = i;
            worker.sendRequest("http://localhost:8080/" + i, null, (status, body) -> order.add(index));
        }
        // Starting only after queueing shows that messages sent before start are kept and run in
        // order once the thread runs.
        worker.start();
        for (int i = 1; i <= 3; i++) {
            assertEquals(Integer.valueOf(i), order.poll(5, TimeUnit.SECONDS));
        }
        worker.stop();
    }
}
