/*
 * Plays one game from the level select through a board with keys and taps. The tests run in name
 * order, and each relies on the state the previous one left. They cover the mode row and page
 * swipe of the level select, the hints a new level opens with, clearing a board from the keypad,
 * tapping a box, a wrong box ending the round, colour leaders at a higher score, and frame reading
 * in SpriteSheet. Driver.fits tells which box suits the current leader, so right and wrong boxes
 * are found on the dealt board instead of at fixed positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level select, a board played with keys and taps, its rules, the hints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Driver.start(false);
    }

    @Test
    public void a_levelSelectChangesModeAndPageRefusesLockedLevelsAndStartsOne() {
        // Fire on the first main-menu item opens the level select, screenState 20.
        Driver.press(Driver.FIRE);
        assertEquals(20, Engine.screenState);
        // Up moves focus to the mode row, where right sets gameMode to 1, and a tap near menuTop
        // sets it back to 0.
        Driver.press(Driver.UP);
        Driver.press(Driver.RIGHT);
        assertEquals(1, Engine.gameMode);
        Driver.tap(10, Engine.menuTop + 2);
        assertEquals(0, Engine.gameMode);
        // level 2 is locked: neither a key nor a tap starts it
        Driver.press(Driver.DOWN);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.FIRE);
        Driver.tap(Engine.gridOffsetX + Engine.cellXs[0][1], Engine.gridOffsetY + Engine.cellYs[0][1]);
        // Neither the fire press nor the tap starts the level: the select stays open, with focus
        // moved to cell 1.
        assertEquals(20, Engine.screenState);
        assertEquals(1, Engine.selectedCell);
        // Eight right presses run past the last cell of the first page, so focus turns to page 1.
        for (int i = 0; i < 8; i++) {
            Driver.press(Driver.RIGHT);
        }
        assertEquals(1, Engine.currentPage);
        // a drag to the right turns back to the first page
        Driver.engine.pointerPressed(20, Engine.gridOffsetY);
        Driver.engine.pointerDragged(200, Engine.gridOffsetY);
        Driver.pause(300);
        Driver.engine.pointerReleased(200, Engine.gridOffsetY);
        assertEquals(0, Engine.currentPage);
        // The page index changes at once but scrollOffset settles later, so the test waits for it
        // to reach 0 before tapping cell 0 where it is drawn.
        Driver.waitFor("the page to settle", new Driver.Condition() {
            public boolean holds() {
                return Engine.scrollOffset == 0;
            }
        });
        Driver.tap(Engine.gridOffsetX + Engine.cellXs[0][0], Engine.gridOffsetY + Engine.cellYs[0][0]);
        Driver.waitForPlay();
        assertEquals(0, Engine.currentLevel);
    }

    @Test
    public void b_aNewLevelOpensWithTheHints() {
        assertEquals(12, Engine.screenState);
        assertTrue(Engine.labels[1].startsWith(Engine.strings[17][0]));
        Driver.skipHints();
        // After the hints, screenState is 2 and the backdrop is shown.
        assertEquals(2, Engine.screenState);
        assertFalse(Engine.backdropHidden);
    }

    @Test
    public void c_theKeypadOpensTheFittingBoxesAndTheNextBoardComes() {
        // The old leader is kept to show that clearing the board deals a new one.
        LeaderBox leader = ScorePanel.getLeader();
        Driver.clearBoard();
        assertEquals(1, Engine.currentScore);
        assertNotSame(leader, ScorePanel.getLeader());
        // Box 4 is closed on the new board.
        assertFalse(Driver.board().getBoxes()[4].isSelected());
    }

    @Test
    public void d_aTapOpensAndClosesABox() {
        GameBoard board = Driver.board();
        // Box 0 is used when it fits, otherwise box 8. The assertions allow for a box that does
        // not fit, which the tap leaves closed.
        int i = Driver.fits(0) ? 0 : 8;
        Box box = board.getBoxes()[i];
        // Box positions are relative to the board, so the board offset is added to get screen
        // coordinates.
        int x = board.getOffsetX() + box.getPosition().getX();
        int y = board.getOffsetY() + box.getPosition().getY();
        Driver.tap(x, y);
        assertTrue(box.isSelected() || !Driver.fits(i));
        if (Driver.fits(i)) {
            Driver.tap(x, y);
            assertFalse(box.isSelected());
        }
    }

    @Test
    public void e_aWrongBoxBlocksTheBoardAndLosesTheRound() {
        int wrong = 0;
        // Scanning from 0 finds the first box that does not fit, then the first that does.
        while (Driver.fits(wrong)) {
            wrong++;
        }
        int right = 0;
        while (!Driver.fits(right)) {
            right++;
        }
        // Key '1' plus an index opens that box, so boxes 0 to 8 map to keys 1 to 9. After the
        // wrong box, the fitting one stays closed.
        Driver.press('1' + wrong);
        Driver.press('1' + right);
        assertFalse(Driver.board().getBoxes()[right].isSelected());
        Driver.waitForResult();
        assertFalse(Engine.levelWon);
    }

    @Test
    public void f_theLeadersGetHarderAsTheScoreGrows() {
        // back to play at the checkpoint, then a board dealt for a score of 30
        Driver.press(Driver.RIGHT_SOFT);
        assertFalse(Engine.resultShown);
        assertFalse(GameBoard.colorEnabled);
        // Setting the score to 30 and dealing with startBoard turns on colour leaders, which were
        // off for the board before.
        Engine.currentScore = 30;
        Driver.engine.startBoard();
        assertTrue(GameBoard.colorEnabled);
    }

    @Test
    public void g_aSpriteSheetReadsItsFramesRowByRow() {
        // frames.png: four 2x1 frames in two columns and two rows, red, green, blue and yellow
        SpriteSheet sheet = new SpriteSheet("frames", 2, 2, null);
        assertTrue(sheet.isReady());
        // Frames run row by row, so frame 2, the first of the second row, is blue and frame 3 is
        // yellow. The pixels come back as ARGB ints.
        assertEquals(0xff0000ff, sheet.getTintedFrame(2, 0)[1]);
        assertEquals(0xffffff00, sheet.getTintedFrame(3, 0)[0]);
    }
}
