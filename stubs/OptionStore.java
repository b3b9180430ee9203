/*
 * Stand-in for the publisher's overlay layer (store, "connected" service, more-games screens),
 * which is not part of the game. It answers as an offline install with no overlay: not connected,
 * no exit requested, nothing to draw, never paused or skipping.
 */
class OptionStore {
    static int charWidth;

    static void setup(Object canvas, BitmapFont font) {
    }

    static boolean resolveConnected(boolean connected) {
        return false;
    }

    static boolean isExit() {
        return false;
    }

    static String getSaveName() {
        return null;
    }

    static boolean getFlag() {
        return false;
    }

    static boolean drawOverlay(javax.microedition.lcdui.Graphics g) {
        return false;
    }

    static boolean isReady(boolean inMenu) {
        return false;
    }

    static boolean isPaused() {
        return false;
    }

    static boolean isSkipping() {
        return false;
    }

    static void start() {
    }

    static boolean isActive() {
        return false;
    }
}
