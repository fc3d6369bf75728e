// Stand-in for the game's windowing library display: there is no window here, so it is never active.
package org.lwjglx.opengl;

public final class Display {
    private Display() {
    }

    public static boolean isActive() {
        return false;
    }
}
