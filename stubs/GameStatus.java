/*
 * Stand-in for the publisher's status overlay, which is not part of the game. Offline and with no
 * overlay it draws nothing, keeps no message and shows no alert; it has no text table of its own.
 */
class GameStatus {
    static String[][] texts;

    static void init(Object canvas, BitmapFont font) {
    }

    static boolean paintStatus(javax.microedition.lcdui.Graphics g) {
        return false;
    }

    static void setArea(int top, int bottom) {
    }

    static void setMessage(String message) {
    }

    static void setImage(javax.microedition.lcdui.Image image) {
    }

    static void showAlert(String title, String text) {
    }
}
