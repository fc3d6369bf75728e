// Stand-in for the game's windowing library key event queue: 32 slots of key code and time.
package org.lwjglx.input;

public class KeyEventQueue {
    public final long[] nanoTimeEvents = new long[32];
    public final int[] keyEvents = new int[32];
}
