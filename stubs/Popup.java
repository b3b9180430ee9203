/*
 * Stand-in for the publisher's pop-up offer, which is not part of the game. Offline it never
 * shows and takes no key.
 */
class Popup {
    static long timeout;

    static void show() {
    }

    static boolean keyPressed(int key) {
        return false;
    }

    static boolean keyReleased() {
        return false;
    }
}
