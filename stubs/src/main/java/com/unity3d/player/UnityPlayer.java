/*
 * Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which Unity packages with a game:
 * only UnitySendMessage, the game's Java side calling a method on a Unity GameObject. There is no
 * engine here, so each message is printed and kept in SENT for a test or example to read.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** Every message sent so far, in order, each as {gameObject, method, message}. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        SENT.add(new String[] {gameObject, method, message});
        System.out.println("[UnityPlayer] " + gameObject + "." + method + "(" + message + ")");
    }
}
