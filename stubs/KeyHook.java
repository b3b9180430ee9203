/*
 * Stand-in for the publisher's key hook, which is not part of the game. Offline it takes no key.
 */
class KeyHook {
    static boolean keyPressed(int key) {
        return false;
    }

    static boolean keyReleased() {
        return false;
    }
}
