import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Plays the game as the phone runs it: MicroEmulator's Headless starts the MIDlet in this JVM and
 * the keys go to the PuzzleCanvas it shows. PuzzleCanvas keeps its state in statics, so all tests
 * share one MIDlet start and run in name order; each says where it starts and ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Taken once from the Display; key events are sent straight to its keyPressed and keyReleased
	 * from the test thread.
	 */
	static PuzzleCanvas canvas;
	static long deadline;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		deadline = System.currentTimeMillis() + 60000;
		// Headless's threads are not daemons, so it runs from a thread of its own.
		new Thread() {
			public void run() {
				// The system class loader makes the MIDlet run on the same classes the test reads
				// statics from, and the record stores live in memory.
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
			}
		}.start();
		// The loop's first frame comes once the canvas is shown.
		while (PuzzleCanvas.frameCount == 0) {
			limit();
			Thread.sleep(5);
		}
		// Once frameCount is above 0 the canvas is shown, so getCurrent returns it.
		canvas = (PuzzleCanvas) Display.getDisplay(Main.midlet).getCurrent();
	}

	@Before
	public void newLimit() {
		deadline = System.currentTimeMillis() + 60000;
	}

	/** Fails once the current test has waited too long */
	static void limit() {
		assertTrue("waited over a minute", System.currentTimeMillis() < deadline);
	}

	/** Waits until the game loop has run at least one more frame */
	static void frame() throws Exception {
		// The count at entry may belong to a frame already half done, so one call can return after
		// less than a whole frame; press calls frame twice to be sure one full frame passes.
		int start = PuzzleCanvas.frameCount;
		while (PuzzleCanvas.frameCount == start) {
			limit();
			Thread.sleep(2);
		}
	}

	/** Presses and releases a key, each held for whole frames */
	static void press(int key) throws Exception {
		// Two frames down and two frames up mean the loop sees the key down and then up in at
		// least one whole frame each, wherever in a frame the press lands.
		canvas.keyPressed(key);
		frame(); frame();
		canvas.keyReleased(key);
		frame(); frame();
	}

	/**
	 * state 2 with uiMode 1 is the main menu, the screen test01 reaches after the splash.
	 */
	static void waitMainMenu() throws Exception {
		while (PuzzleCanvas.state != 2 || PuzzleCanvas.uiMode != 1) frame();
	}

	/**
	 * state 4 is play; the tests use subState 2 with phase 1 for a stage intro waiting for FIRE,
	 * and 0 with 0 for play with a live cursor.
	 */
	static void waitPlay(int subState, int phase) throws Exception {
		while (PuzzleCanvas.state != 4 || PuzzleCanvas.subState != subState || PuzzleCanvas.phase != phase) frame();
	}

	/** From the main menu, opens the entry at that position */
	static void open(int index) throws Exception {
		while (PuzzleCanvas.menuIndex != index) press(Canvas.KEY_NUM8);
		// KEY_NUM8 steps down with wraparound, as test02 shows, so the loop reaches any index;
		// KEY_NUM5 is FIRE.
		press(Canvas.KEY_NUM5);
	}

	/** Starts stage 1-1 from the main menu and waits for its intro */
	static void play() throws Exception {
		open(0);
		// Waits for the intro, so board can still set the kinds before play begins.
		waitPlay(2, 1);
	}

	/** While an intro waits: a board of kinds 0 and 1 where no two neighbours match, but for the given cells of kind 2 */
	static void board(int cells[]) {
		// Kind (col + row) % 2 is a checkerboard, so no two orthogonal neighbours match: (0,0) is
		// 0, while (1,0) and (0,1) are 1. The board is 14 columns by 16 rows, 224 balls.
		for (int col = 0; col < 14; col++)
			for (int row = 0; row < 16; row++) ball(col, row).type = (col + row) % 2;
		// The array holds col,row pairs, so {1, 0, 2, 0} makes cells (1,0) and (2,0) kind 2.
		for (int i = 0; i < cells.length; i += 2) ball(cells[i], cells[i + 1]).type = 2;
	}

	static Ball ball(int col, int row) {
		// grid holds indexes into balls and negative values for empty cells, as test11 shows, so
		// this works only on a cell that still holds a ball.
		return PuzzleCanvas.balls[PuzzleCanvas.grid[col][row]];
	}

	/** Moves the cursor to a cell while playing */
	static void cursor(int col, int row) throws Exception {
		while (PuzzleCanvas.cursorCol < col) press(Canvas.KEY_NUM6);
		while (PuzzleCanvas.cursorCol > col) press(Canvas.KEY_NUM4);
		while (PuzzleCanvas.cursorRow < row) press(Canvas.KEY_NUM8);
		while (PuzzleCanvas.cursorRow > row) press(Canvas.KEY_NUM2);
	}

	static int ballsLeft() {
		// Empty cells hold negative values, so a full board counts 14 * 16 = 224.
		int n = 0;
		for (int col = 0; col < 14; col++)
			for (int row = 0; row < 16; row++) if (PuzzleCanvas.grid[col][row] >= 0) n++;
		return n;
	}

	/** Ends on the main menu */
	@Test
	public void test01Start() throws Exception {
		while (PuzzleCanvas.state != 1) frame();
		// The first splash shown is image 1, then 2, as the names table gives them.
		assertEquals(1, PuzzleCanvas.imageIndex);
		// The first splash image gives way to the second by itself; FIRE skips the rest.
		while (PuzzleCanvas.imageIndex != 2) frame();
		int skipped = PuzzleCanvas.frameCount;
		press(Canvas.KEY_NUM5);
		waitMainMenu();
		// Fewer than 40 frames from the second splash to the menu shows that FIRE cut it short.
		assertTrue(PuzzleCanvas.frameCount - skipped < 40);
		assertNotNull(PuzzleCanvas.clockImage);
		assertNotNull(PuzzleCanvas.logoImage);
		String entries[] = {"PLAY", "HELP", "ABOUT", "QUIT"};
		for (int i = 0; i < 4; i++) assertEquals(entries[i], PuzzleCanvas.menuItems[i]);
		// The phone starts the MIDlet again after a pause; the same game goes on.
		Main.midlet.startApp();
		// startApp returns early on its second call, so the Display still shows the same canvas.
		assertSame(canvas, Display.getDisplay(Main.midlet).getCurrent());
	}

	/** Starts and ends on the main menu */
	@Test
	public void test02MainMenu() throws Exception {
		assertEquals(0, PuzzleCanvas.menuIndex);
		// Up from entry 0 wraps to the last entry, 3, and down from 3 wraps back to 0.
		press(Canvas.KEY_NUM2);
		assertEquals(3, PuzzleCanvas.menuIndex);
		press(Canvas.KEY_NUM8);
		assertEquals(0, PuzzleCanvas.menuIndex);
		press(Canvas.KEY_NUM8);
		assertEquals(1, PuzzleCanvas.menuIndex);
		// FIRE on entry 1 opens help as uiMode 3; FIRE again returns to uiMode 1.
		press(Canvas.KEY_NUM5);
		assertEquals(3, PuzzleCanvas.uiMode);
		press(Canvas.KEY_NUM5);
		assertEquals(1, PuzzleCanvas.uiMode);
		// Back to entry 0, where test03 and later tests expect to find the menu.
		press(Canvas.KEY_NUM2);
	}

	/** Starts and ends on the main menu */
	@Test
	public void test03Help() throws Exception {
		open(1);
		assertEquals(3, PuzzleCanvas.uiMode);
		// The screen holds 27 wrapped lines, so last is the highest offset that still fills it;
		// with 40 lines it would be 13.
		int last = PuzzleCanvas.wrappedLines.length - 27;
		// The list scrolls past the key block at its top.
		assertTrue(last > 7);
		// Up at the top stays at 0 rather than wrapping as the menu does.
		press(Canvas.KEY_NUM2);
		assertEquals(0, PuzzleCanvas.scrollOffset);
		while (PuzzleCanvas.scrollOffset < last) {
			int before = PuzzleCanvas.scrollOffset;
			press(Canvas.KEY_NUM8);
			assertEquals(before + 1, PuzzleCanvas.scrollOffset);
		}
		// Down at the end is held at last.
		press(Canvas.KEY_NUM8);
		assertEquals(last, PuzzleCanvas.scrollOffset);
		// The block's "]" has scrolled off; the lines below it are centred one by one.
		assertEquals(0, PuzzleCanvas.textOffset);
		press(Canvas.KEY_NUM2);
		assertEquals(last - 1, PuzzleCanvas.scrollOffset);
		press(Canvas.KEY_NUM5);
		assertEquals(1, PuzzleCanvas.uiMode);
	}

	/** Starts and ends on the main menu */
	@Test
	public void test04About() throws Exception {
		open(2);
		assertEquals(4, PuzzleCanvas.uiMode);
		// The about text's first wrapped line is the title.
		assertEquals("PUZZLE", PuzzleCanvas.wrappedLines[0]);
		press(Canvas.KEY_NUM5);
		assertEquals(1, PuzzleCanvas.uiMode);
	}

	/** Starts on the main menu and ends playing stage 1-1 */
	@Test
	public void test05PlayStage() throws Exception {
		play();
		assertEquals("Level 1-1", PuzzleCanvas.wrappedLines[0]);
		assertEquals("Target: 80%", PuzzleCanvas.wrappedLines[1]);
		assertEquals("Time: 4 minutes", PuzzleCanvas.wrappedLines[2]);
		// Stage 1-1 wants 80% of 224 balls: 224 * 80 / 100 = 179.2, kept as 179.
		assertEquals(179, PuzzleCanvas.targetCount);
		// Cells (1,0) to (4,0) become a row of four kind-2 balls, and (9,9) with (9,10) a pair.
		board(new int[] {1, 0, 2, 0, 3, 0, 4, 0, 9, 9, 9, 10});
		press(Canvas.KEY_NUM5);
		waitPlay(0, 0);
		// Left and up at the top-left corner leave the cursor at (0,0) instead of wrapping.
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM2);
		assertEquals(0, PuzzleCanvas.cursorCol);
		assertEquals(0, PuzzleCanvas.cursorRow);
		int time = PuzzleCanvas.timeLeft;
		cursor(2, 0);
		press(Canvas.KEY_NUM5);
		// FIRE at (2,0) removes the whole row of four, leaving 224 - 4 = 220; the clock has been
		// running while the cursor moved, so timeLeft has dropped, and the wait below lets
		// progress count the removal before the next test.
		assertEquals(220, ballsLeft());
		assertTrue(PuzzleCanvas.timeLeft < time);
		while (PuzzleCanvas.progress == 0) frame();
	}

	/** Starts playing and ends on the main menu */
	@Test
	public void test06Pause() throws Exception {
		// KEY_STAR opens the pause menu as subState 1 with its first choice at index 2.
		press(Canvas.KEY_STAR);
		assertEquals(1, PuzzleCanvas.subState);
		assertEquals(2, PuzzleCanvas.menuIndex);
		int time = PuzzleCanvas.timeLeft;
		// Two entries to choose from, wrapping round and skipping the "#" line.
		press(Canvas.KEY_NUM2);
		assertEquals(3, PuzzleCanvas.menuIndex);
		press(Canvas.KEY_NUM8);
		assertEquals(2, PuzzleCanvas.menuIndex);
		// timeLeft is unchanged after the key presses, so the clock stops while paused.
		assertEquals(time, PuzzleCanvas.timeLeft);
		// FIRE on index 2 resumes play, and one frame later the clock is counting again.
		press(Canvas.KEY_NUM5);
		assertEquals(0, PuzzleCanvas.subState);
		frame();
		assertTrue(PuzzleCanvas.timeLeft < time);
		// The phone hiding the game stops the loop and leaves the pause menu open.
		canvas.hideNotify();
		assertEquals(1, PuzzleCanvas.subState);
		press(Canvas.KEY_NUM8);
		assertEquals(2, PuzzleCanvas.menuIndex);
		canvas.showNotify();
		while (PuzzleCanvas.menuIndex != 3) press(Canvas.KEY_NUM8);
		// Index 3 leaves the stage for the main menu, which then starts on entry 0 again.
		press(Canvas.KEY_NUM5);
		waitMainMenu();
		assertEquals(0, PuzzleCanvas.menuIndex);
	}

	/** Starts on the main menu and ends at the intro of stage 1-2 */
	@Test
	public void test07StageComplete() throws Exception {
		play();
		// With a target of 2, removing the one kind-2 pair at (0,0) and (1,0) completes the stage.
		PuzzleCanvas.targetCount = 2;
		board(new int[] {0, 0, 1, 0});
		press(Canvas.KEY_NUM5);
		waitPlay(0, 0);
		press(Canvas.KEY_NUM5);
		// Phase 3 is the level-complete message.
		waitPlay(0, 3);
		assertEquals("Level complete!", PuzzleCanvas.wrappedLines[0]);
		press(Canvas.KEY_NUM5);
		while (PuzzleCanvas.state != 5 || PuzzleCanvas.phase != 2) frame();
		// State 5 phase 2 shows the reward picture; its sheet holds seven images, so overlays 4, 5
		// and 6, placed by GameData.offsets, are all present.
		assertEquals(7, PuzzleCanvas.girlImages.length);
		// FIRE is ignored while the picture is new.
		press(Canvas.KEY_NUM5);
		// State is still 5, so FIRE did nothing this early.
		assertEquals(5, PuzzleCanvas.state);
		while (PuzzleCanvas.animTick < 34) frame();
		// The last overlay keeps blinking after the wait.
		int tick = PuzzleCanvas.animTick;
		frame(); frame();
		assertTrue(PuzzleCanvas.animTick > tick);
		// FIRE after the wait moves on to the next stage's intro, stage index 1.
		press(Canvas.KEY_NUM5);
		waitPlay(2, 1);
		assertEquals(1, PuzzleCanvas.stage);
		assertEquals("Level 1-2", PuzzleCanvas.wrappedLines[0]);
	}

	/** Starts and ends at the intro of stage 1-2 */
	@Test
	public void test08TimeOut() throws Exception {
		// With only 10 ticks left, time runs out within a few frames once FIRE starts play.
		PuzzleCanvas.timeLeft = 10;
		press(Canvas.KEY_NUM5);
		waitPlay(0, 1);
		assertEquals("Time is up!", PuzzleCanvas.wrappedLines[0]);
		assertEquals(0, PuzzleCanvas.timeLeft);
		press(Canvas.KEY_NUM5);
		while (PuzzleCanvas.subState != 2) frame();
		assertEquals(1, PuzzleCanvas.stage);
		assertEquals(224, ballsLeft());
		// FIRE on the time-up message replays the same stage with a full board and full time: 4 *
		// 60 * 28 + 14 = 6734 ticks.
		assertEquals(4 * 60 * 28 + 14, PuzzleCanvas.timeLeft);
	}

	/** Starts and ends at the intro of stage 1-2 */
	@Test
	public void test09StuckBoard() throws Exception {
		// Only one pair matches; column 0 keeps its pattern as it falls.
		board(new int[] {0, 14, 0, 15});
		// Row 15 is column 0's bottom. After the pair goes, each ball in column 0 drops two rows,
		// and a drop of two keeps (col + row) % 2, so no pair is left and phase 2 follows.
		PuzzleCanvas.cursorRow = 15;
		press(Canvas.KEY_NUM5);
		waitPlay(0, 0);
		press(Canvas.KEY_NUM5);
		waitPlay(0, 2);
		assertEquals("No more moves!", PuzzleCanvas.wrappedLines[0]);
		press(Canvas.KEY_NUM5);
		while (PuzzleCanvas.subState != 2) frame();
		// The stuck board is replayed like a time-out, with all 224 balls back.
		assertEquals(224, ballsLeft());
	}

	/** Starts at an intro and ends on the main menu */
	@Test
	public void test10GameEnd() throws Exception {
		// The intro of the ninth stage.
		PuzzleCanvas.stage = 8;
		// Stage and level are set by hand during the intro, so the next win is the game's last.
		PuzzleCanvas.level = 2;
		PuzzleCanvas.targetCount = 2;
		board(new int[] {0, 0, 1, 0});
		// test09 left the cursor on row 15; the pair lies in row 0.
		PuzzleCanvas.cursorRow = 0;
		press(Canvas.KEY_NUM5);
		waitPlay(0, 0);
		press(Canvas.KEY_NUM5);
		waitPlay(0, 3);
		press(Canvas.KEY_NUM5);
		while (PuzzleCanvas.state != 5 || PuzzleCanvas.phase != 2 || PuzzleCanvas.animTick < 30) frame();
		// FIRE once the picture has run 30 ticks goes to phase 4, the closing message, instead of
		// another intro.
		press(Canvas.KEY_NUM5);
		assertEquals(4, PuzzleCanvas.phase);
		assertTrue(PuzzleCanvas.wrappedLines[0].startsWith("Congratulations!"));
		press(Canvas.KEY_NUM5);
		waitMainMenu();
	}

	/** Starts and ends on the main menu */
	@Test
	public void test11RemovalRules() throws Exception {
		play();
		// Column 3 and (4,15) are one group; (5,14) touches it only at a corner.
		board(new int[] {4, 15, 5, 14});
		// Column 3 all kind 2, plus (4,15), makes one group of 16 + 1 = 17, so removing it leaves
		// 224 - 17 = 207.
		for (int row = 0; row < 16; row++) ball(3, row).type = 2;
		// Ball indexes are noted before the removal so they can be followed as balls move.
		int above = PuzzleCanvas.grid[4][14], right = PuzzleCanvas.grid[5][15], last = PuzzleCanvas.grid[13][15];
		press(Canvas.KEY_NUM5);
		waitPlay(0, 0);
		// A lone ball stays, whatever its neighbours at the corners.
		cursor(5, 14);
		// (5,14) has kind 0 at all four orthogonal neighbours, (4,14), (6,14), (5,13) and (5,15),
		// so FIRE on it removes nothing.
		press(Canvas.KEY_NUM5);
		assertEquals(224, ballsLeft());
		cursor(4, 15);
		press(Canvas.KEY_NUM5);
		assertEquals(224 - 17, ballsLeft());
		// The ball above (4,15) fell into it, then column 4 moved left into the empty column 3.
		assertEquals(above, PuzzleCanvas.grid[3][15]);
		// A ball's x, y is its target cell in pixels, 15 + col * 15 and 57 + row * 15, so (3,15)
		// gives 60 and 282.
		assertEquals(15 + 3 * 15, PuzzleCanvas.balls[above].x);
		assertEquals(57 + 15 * 15, PuzzleCanvas.balls[above].y);
		// The emptied cell on top of the shifted column reads -2, while the bottom cell of the now
		// empty last column reads -3, so the two empties hold different values.
		assertEquals(-2, PuzzleCanvas.grid[3][0]);
		// Every column right of column 3 moved one to the left: (5,15) to (4,15) and (13,15) to
		// (12,15).
		assertEquals(right, PuzzleCanvas.grid[4][15]);
		assertEquals(last, PuzzleCanvas.grid[12][15]);
		assertEquals(-3, PuzzleCanvas.grid[13][15]);
		// (4,14) now holds the lone ball from (5,14), still kind 2 because it was never removed.
		assertEquals(2, PuzzleCanvas.balls[PuzzleCanvas.grid[4][14]].type);
		// An empty cell and an empty column do nothing.
		cursor(3, 0);
		// FIRE on the empty cell (3,0) and on the empty column 13 removes nothing.
		press(Canvas.KEY_NUM5);
		cursor(13, 0);
		press(Canvas.KEY_NUM5);
		assertEquals(224 - 17, ballsLeft());
		// KEY_STAR opens the pause menu at index 2, down moves to 3, and FIRE goes back to the
		// main menu.
		press(Canvas.KEY_STAR);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitMainMenu();
	}

	/** Starts on the main menu and ends the MIDlet */
	@Test
	public void test12Quit() throws Exception {
		open(3);
		assertEquals(5, PuzzleCanvas.uiMode);
		// The quit dialog reuses menuItems with a "#" line at index 1, and its cursor starts on 3.
		assertEquals("#", PuzzleCanvas.menuItems[1]);
		assertEquals(3, PuzzleCanvas.menuIndex);
		// FIRE on 3 cancels back to the main menu, still on entry 3.
		press(Canvas.KEY_NUM5);
		assertEquals(1, PuzzleCanvas.uiMode);
		assertEquals(3, PuzzleCanvas.menuIndex);
		press(Canvas.KEY_NUM5);
		// In the reopened dialog, up from 3 reaches 2, the choice that quits.
		press(Canvas.KEY_NUM2);
		assertEquals(2, PuzzleCanvas.menuIndex);
		// Only keyPressed, not press, since press waits for frames that stop coming once the loop
		// ends.
		canvas.keyPressed(Canvas.KEY_NUM5);
		// state -1 marks the loop's end; the wait also covers MicroEmulator dropping the MIDlet's
		// context after notifyDestroyed.
		while (PuzzleCanvas.state != -1 || MIDletBridge.getMIDletContext(Main.midlet) != null) {
			limit();
			Thread.sleep(5);
		}
		assertNull(MIDletBridge.getMIDletContext(Main.midlet));
	}
}
