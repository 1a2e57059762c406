/*
 * Exercises onCallVoiceRecord: function 1 starts recording, 2 stops it, 3 plays the given path and
 * 4 stops playback. Each call runs the main looper until idle and then reads Unity's latest
 * message. Tests advance the looper clock with idleFor to let a clip reach its end, and count
 * messages before and after to see whether a stop answer was sent by itself.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
    private MoWangActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = AndroidHost.startGame().get();
    }

    /** Runs the call on the main looper and gives Unity's last answer. */
    private String call(String funcID, String arg) {
        activity.onCallVoiceRecord(funcID, arg);
        // Idling runs the tasks the call posted, so its answer to Unity has been sent before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = UnityPlayer.getMessages();
        return messages.get(messages.size() - 1);
    }

    private static void assertAnswer(String event, String state, String message) {
        assertTrue(message, message.startsWith("CMainwork.Activity_Msg_Receiver: " + event + ";local data = {}\n"));
        assertTrue(message, message.contains("data.state=\"" + state + "\""));
    }

    @Test
    public void recordStopAndPlayToTheEnd() {
        String started = call("1", "");
        assertAnswer("SDK_CALLBACK_SPEAK_START", "1", started);
        // Pulls data.msg out of the start answer, which must be the new recording's path under the
        // external files dir, ending in ".acc".
        String path = started.replaceAll("(?s).*data.msg=\"([^\"]*)\".*", "$1");
        assertTrue(path, path.startsWith(activity.getExternalFilesDir(null).toString() + "/") && path.endsWith(".acc"));
        String stopped = call("2", "");
        assertAnswer("SDK_CALLBACK_SPEAK_STOP", "1", stopped);
        assertTrue(stopped, stopped.contains("data.msg=\"1000\""));
        assertAnswer("SDK_CALLBACK_VOICE_PLAY", "1", call("3", path));
        int answered = UnityPlayer.getMessages().size();
        // Advancing the clock by a second lets the clip finish, which must add exactly one
        // VOICE_PLAY_STOP message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(answered + 1, UnityPlayer.getMessages().size());
        assertAnswer("SDK_CALLBACK_VOICE_PLAY_STOP", "1", UnityPlayer.getMessages().get(answered));
    }

    @Test
    public void aSecondClipOrARecordingLeavesTheClipThatPlaysInHand() {
        assertAnswer("SDK_CALLBACK_VOICE_PLAY", "1", call("3", "/sdcard/first.mp3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertAnswer("SDK_CALLBACK_VOICE_PLAY", "1", call("3", "/sdcard/second.mp3"));
        int answered = UnityPlayer.getMessages().size();
        // By now 1100 ms have passed since the first clip started. No new message means the
        // replaced clip's completion sends no stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the first clip's end does not stop the second", answered, UnityPlayer.getMessages().size());
        // A recording started and stopped while the second clip plays must leave it playing, so
        // the explicit stop (4) still answers state 1.
        call("1", "");
        assertAnswer("SDK_CALLBACK_SPEAK_STOP", "1", call("2", ""));
        assertAnswer("SDK_CALLBACK_VOICE_PLAY_STOP", "1", call("4", ""));
    }

    @Test
    public void failuresAnswerStateZero() {
        // Nothing is recording or playing yet, so both stops fail. A .txt path also fails to play.
        assertAnswer("SDK_CALLBACK_SPEAK_STOP", "0", call("2", ""));
        assertAnswer("SDK_CALLBACK_VOICE_PLAY", "0", call("3", "/sdcard/notes.txt"));
        assertAnswer("SDK_CALLBACK_VOICE_PLAY_STOP", "0", call("4", ""));
    }
}
