package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player. UnitySendMessage would call a method of a game object in
 * the engine's scripts; here each message is printed as one line and kept, so that the launcher
 * shows it and a test can read it.
 */
public class UnityPlayer {
    private static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + ": " + message;
        System.out.println("[unity] " + line.replace("\n", "\\n"));
        synchronized (messages) {
            messages.add(line);
        }
    }

    /** Every message sent so far, as "object.method: message". */
    public static List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
