import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once in a headless MicroEmulator device, answers its start-up sound question and
 * drives it as a player does: keys and taps go to the Engine canvas, results are read from the
 * game's state and from the frames it draws.
 */
class Driver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The screens the game showed while it started, in order. */
    static final StringBuffer startScreens = new StringBuffer();
    static Engine engine;
    /** The game's options record store, which the start writes: the store whose name ends in _opt. */
    static String optionsStore;

    interface Condition {
        boolean holds();
    }

    /** Starts the game (once a JVM) and answers the sound question; returns in the main menu. */
    static synchronized void start(boolean withSound) {
        if (engine != null) {
            return;
        }
        Thread watcher = new Thread() {
            public void run() {
                int last = -1;
                while (Engine.screenState != 1 || !Engine.demoMode) {
                    if (Engine.screenState != last) {
                        last = Engine.screenState;
                        startScreens.append(last).append(' ');
                    }
                    pause(2);
                }
            }
        };
        watcher.start();
        Headless.main(new String[] { "--appclassloader", "system", "NET_Lizard" });
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return NET_Lizard.engine != null && Engine.screenState == 12 && Engine.confirmMode;
            }
        });
        engine = NET_Lizard.engine;
        if (!withSound) {
            press(DOWN);
        }
        press(FIRE);
        waitForMainMenu();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith("_opt")) {
                optionsStore = names[i];
            }
        }
    }

    static void waitForMainMenu() {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return Engine.demoMode && Engine.screenState == 1 && Engine.menuGraph != null && !Engine.isLoading;
            }
        });
        pause(200);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + Engine.screenState + ")");
            }
            pause(10);
        }
    }

    /**
     * Waits until a loop of the game (a menu, a text box or play) has ended a frame from now on, so
     * that the loop the next key is meant for takes it.
     */
    static void waitForFrame() {
        final long now = System.currentTimeMillis();
        waitFor("a frame", new Condition() {
            public boolean holds() {
                try {
                    java.lang.reflect.Field field = ResourceLoader.class.getDeclaredField("lastFrame");
                    field.setAccessible(true);
                    return field.getLong(null) > now || Engine.drawEnd > now;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void press(int key) {
        waitForFrame();
        engine.keyPressed(key);
        pause(120);
        engine.keyReleased(key);
        pause(450);
    }

    /** A tap at x, y of the 240x320 screen, held down until two frames of the loop have seen it. */
    static void tap(int x, int y) {
        waitForFrame();
        engine.pointerPressed(x, y);
        waitForFrame();
        waitForFrame();
        engine.pointerReleased(x, y);
        pause(450);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour of a pixel of the frame the game draws now. */
    static int pixel(int x, int y) {
        Image frame = Image.createImage(240, 320);
        engine.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The board of the running game. */
    static GameBoard board() {
        try {
            java.lang.reflect.Field field = Engine.class.getDeclaredField("gameBoard");
            field.setAccessible(true);
            return (GameBoard) field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the box in cell i (keypad key 1 + i) fits the leader. */
    static boolean fits(int i) {
        return ScorePanel.getLeader().isCompatible(board().getBoxes()[i]);
    }

    /** Opens every fitting box with the keypad and waits for the next board. */
    static void clearBoard() {
        final int score = Engine.currentScore;
        boolean[] fitting = new boolean[9];
        for (int i = 0; i < 9; i++) {
            fitting[i] = fits(i);
        }
        for (int i = 0; i < 9; i++) {
            if (fitting[i]) {
                press('1' + i);
            }
        }
        waitFor("the next board", new Condition() {
            public boolean holds() {
                return Engine.currentScore > score && !Engine.inDialog || Engine.resultShown;
            }
        });
    }

    /** From the main menu through the level select into play on a level of a mode. */
    static void play(int mode, int level) {
        for (int i = 0; i < 9 && Engine.focusedIndex != 0; i++) {
            press(LEFT);
        }
        press(FIRE);
        waitFor("the level select", new Condition() {
            public boolean holds() {
                return Engine.screenState == 20;
            }
        });
        press(UP);
        press(Engine.gameMode < mode ? RIGHT : LEFT);
        press(DOWN);
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitForPlay();
    }

    static void waitForPlay() {
        waitFor("play", new Condition() {
            public boolean holds() {
                return Engine.inLoop && !Engine.demoMode && (Engine.screenState == 2 || Engine.screenState == 12);
            }
        });
        pause(300);
    }

    /** Closes the hints that open a new level. */
    static void skipHints() {
        for (int i = 0; i < 5 && Engine.screenState == 12; i++) {
            press(FIRE);
        }
    }

    static String focusedLabel() {
        return Engine.itemNames[Engine.getItemId(Engine.focusedIndex)];
    }

    /** Moves through the menu page (right along a row of the icon grid, then down) and chooses the item. */
    static void choose(String label) {
        for (int i = 0; i < 12 && !label.equals(focusedLabel()); i++) {
            press(i % 4 == 3 ? DOWN : RIGHT);
        }
        press(FIRE);
    }

    static void waitForResult() {
        waitFor("the result", new Condition() {
            public boolean holds() {
                return Engine.resultShown;
            }
        });
    }

    /** Clears the five boards of level 0 on the easy difficulty: the level is won. */
    static void winLevel() {
        for (int board = 0; board < 5; board++) {
            clearBoard();
        }
        waitForResult();
    }
}
