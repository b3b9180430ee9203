import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game canvas on the first start and stops the sound when it ends.
 */
public class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    static Engine engine;
    Random random = new Random();

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new Engine();
            engine.showAndStart();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stopAll();
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
