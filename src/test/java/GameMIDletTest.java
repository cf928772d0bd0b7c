/*
 * Launches the MIDlet headless in MicroEmulator with in-memory record stores, then checks the
 * screen flow, the settings, text wrapping and the rules of a round. Helpers start the emulator,
 * wait for screens, press keys by calling the handlers directly, sample painted pixels and read
 * private fields by reflection. saved() writes a chosen board to the "game" store and continues
 * it, so round tests start from a known layout rather than a shuffle.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet in the emulator as a phone does and drives its screens by their key handlers. */
public class GameMIDletTest{
	/**
	 * Directions and fire use number keys, which both canvases accept here. The soft keys use the
	 * Nokia codes.
	 */
	private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SELECT = Canvas.KEY_NUM5, SOFT1 = FullCanvas.KEY_SOFTKEY1, SOFT2 = FullCanvas.KEY_SOFTKEY2;
	private GameMIDlet midlet;

	private MenuCanvas start() throws Exception{
		// The MIDlet that was current before launch is kept, so the wait can tell the new instance
		// from one left over by an earlier test.
		Object before = MIDletBridge.getCurrentMIDlet();
		// The system class loader makes the emulator run the test classpath's GameMIDlet, so the
		// cast below succeeds.
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
		return (MenuCanvas)shown();
	}

	private MenuCanvas menu() throws Exception{
		MenuCanvas menu = start();
		// State 2 is the menu, reached after the logo and title screens.
		waitFor(() -> menu.screenState == 2);
		return menu;
	}

	private Canvas shown(){
		return (Canvas)Display.getDisplay(midlet).getCurrent();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception{
		// Polls every 20 ms for about 10 s at most, then fails if the condition is still false.
		for (int i=0; i<500 && !condition.getAsBoolean(); i++){
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void press(Canvas screen, int... keys){
		for (int key : keys){
			// MenuCanvas also gets the release, because the menu moves its selection on release.
			if (screen instanceof MenuCanvas){
				((MenuCanvas)screen).keyPressed(key);
				((MenuCanvas)screen).keyReleased(key);
			} else {
				((GameCanvas)screen).keyPressed(key);
			}
		}
	}

	private static int pixel(MenuCanvas canvas, int x, int y){
		// Paints into a fresh 176x208 image, the size the canvases draw for, and reads one pixel
		// with the alpha byte masked off.
		Image image = Image.createImage(176, 208);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static Object field(Object object, Class type, String name){
		try {
			// The field is looked up on type, which may be a superclass of the object's class.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	private static byte[] board(Canvas game){
		return (byte[])field(game, GameCanvas.class, "board");
	}

	/** The board as letters, '.' for an empty cell, as saved(int, String) takes it. */
	private static String letters(byte[] board){
		StringBuffer text = new StringBuffer();
		for (int i=0; i<board.length; i++){
			text.append(board[i] == 0 ? '.' : (char)('A'+board[i]-1));
		}
		return text.toString();
	}

	/** Continues a saved round made of the board's letters, '.' for an empty cell, cursor at 0. */
	private GameCanvas saved(int hints, String board) throws Exception{
		byte[] data = new byte[board.length()+2];
		// data[0] stays 0, so the cursor starts at cell 0.
		data[1] = (byte)hints;
		for (int i=0; i<board.length(); i++){
			data[i+2] = (byte)(board.charAt(i) == '.' ? 0 : board.charAt(i)-'A'+1);
		}
		GameMIDlet.writeRecord("game", data);
		midlet.continueGame();
		waitFor(() -> shown() instanceof GameCanvas);
		return (GameCanvas)shown();
	}

	/** Moves the cursor home against the edges, then to the cell, and selects it. */
	private static void pick(Canvas game, int cell){
		// Eight UP,LEFT presses reach cell 0 from anywhere on a grid of up to 8 rows. Cell 11 then
		// takes one DOWN and three RIGHT.
		for (int i=0; i<8; i++){
			press(game, UP, LEFT);
		}
		for (int i=0; i<cell/8; i++){
			press(game, DOWN);
		}
		for (int i=0; i<cell%8; i++){
			press(game, RIGHT);
		}
		press(game, SELECT);
	}

	@Test
	public void startShowsLogoThenTitleThenMenu() throws Exception{
		MenuCanvas menu = start();
		assertEquals(0, menu.screenState);
		// The sleeps bracket the screen changes: the title shows by 3 s and the menu by 5.5 s.
		Thread.sleep(3000);
		assertEquals(1, menu.screenState);
		Thread.sleep(2500);
		assertEquals(2, menu.screenState);
		assertEquals("New game", 1, menu.selectedItem);
	}

	@Test
	public void menuMovesOnReleaseWithinItsEnds() throws Exception{
		MenuCanvas menu = menu();
		// (88,162) and (88,184) are where the up and down arrows appear; the asserted colours tell
		// a drawn arrow from a hidden one.
		assertEquals("up arrow hidden on the first item", 0xffe0a0, pixel(menu, 88, 162));
		menu.keyPressed(DOWN);
		assertEquals(1, menu.selectedItem);
		menu.keyReleased(DOWN);
		assertEquals(2, menu.selectedItem);
		press(menu, DOWN, DOWN, DOWN);
		assertEquals(4, menu.selectedItem);
		assertEquals(0x640a00, pixel(menu, 88, 162));
		assertEquals("down arrow hidden on the last item", 0xffe0a0, pixel(menu, 88, 184));
		press(menu, UP, UP, UP, UP, UP);
		// Without a saved game, item 0 cannot be reached; setting hasSavedGame makes it reachable.
		assertEquals("no Continue game without a saved game", 1, menu.selectedItem);
		midlet.hasSavedGame = true;
		press(menu, UP);
		assertEquals(0, menu.selectedItem);
	}

	@Test
	public void settingsToggleSoundCycleLevelAndAreSaved() throws Exception{
		MenuCanvas menu = menu();
		// From New game, DOWN reaches item 2, whose SOFT1 opens settings (state 3).
		press(menu, DOWN, SOFT1);
		assertEquals(3, menu.screenState);
		press(menu, SOFT1);
		assertFalse(midlet.soundOn);
		press(menu, DOWN, DOWN, SOFT1);
		assertEquals(1, midlet.level);
		// The level goes 2, 3, 4, 5, 6 and then back to 0 on the sixth press.
		press(menu, SOFT1, SOFT1, SOFT1, SOFT1, SOFT1, SOFT1);
		assertEquals("level 7 wraps to 1", 0, midlet.level);
		press(menu, SOFT1, SOFT2);
		assertEquals(2, menu.screenState);
		// A fresh GameMIDlet reads the settings record, which shows the values were written by the
		// time settings were left.
		GameMIDlet restarted = new GameMIDlet();
		restarted.startApp();
		assertFalse(restarted.soundOn);
		assertEquals(1, restarted.level);
	}

	@Test
	public void instructionsScrollWithinTheirPagesAndGoBack() throws Exception{
		MenuCanvas menu = menu();
		press(menu, DOWN, DOWN, SOFT1);
		assertEquals(4, menu.screenState);
		press(menu, DOWN, DOWN);
		// These paints assert nothing. They run paint after scrolling past both ends, so any
		// exception fails the test.
		pixel(menu, 0, 0);
		press(menu, UP, UP, UP);
		pixel(menu, 0, 0);
		press(menu, SOFT2);
		assertEquals(2, menu.screenState);
	}

	@Test
	public void aboutShowsAndGoesBack() throws Exception{
		MenuCanvas menu = menu();
		press(menu, DOWN, DOWN, DOWN, SOFT1);
		assertEquals(5, menu.screenState);
		pixel(menu, 0, 0);
		press(menu, SOFT2);
		assertEquals(2, menu.screenState);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception{
		menu().keyPressed(SOFT2);
		// destroyed is a private field of the emulator's MIDlet class, read by reflection.
		assertEquals(true, field(midlet, MIDlet.class, "destroyed"));
	}

	@Test
	public void wrapTextBreaksAtWidthNewlinesAndPages(){
		assertEquals(GraphicsHelper.textWidth("off"), GraphicsHelper.textWidth("on$$"));
		// At width 54, "aaaa bbbb" is 9 characters (54 pixels), so "cc" starts a new line. "\n\n"
		// adds a blank line, and "dd $$$$ e" is 42 pixels. The final newline adds nothing, so 4
		// lines fill 2 pages.
		String[][] pages = GraphicsHelper.wrapText("aaaa bbbb cc\n\ndd $$$$ e\n", 54, 2);
		assertEquals(2, pages.length);
		assertArrayEquals(new String[]{"aaaa bbbb", "cc"}, pages[0]);
		assertArrayEquals(new String[]{"", "dd $$$$ e"}, pages[1]);
	}

	@Test
	public void newGameDealsPairsSizedByLevel() throws Exception{
		MenuCanvas menu = menu();
		// A saved round written before New game must be gone once the new round shows.
		GameMIDlet.writeRecord("game", new byte[]{0, 3, 1, 1});
		press(menu, SOFT1);
		waitFor(() -> shown() instanceof GameCanvas);
		assertNull("the saved round is dropped", GameMIDlet.readRecord("game"));
		// The default level 0 gives 2 rows of 8.
		assertEquals(16, board(shown()).length);
		midlet.level = 6;
		midlet.newGame();
		waitFor(() -> shown() != menu && board(shown()).length == 64);
		int[] counts = new int[9];
		for (int i=0; i<64; i++){
			// Every face count must be even, since faces are dealt in pairs before the shuffle.
			counts[board(shown())[i]]++;
		}
		for (int face=1; face<=8; face++){
			assertEquals(0, counts[face]%2);
		}
	}

	@Test
	public void playMovesTheCursorAndRemovesAPair() throws Exception{
		start();
		GameCanvas game = saved(3, "AABBCCDDEEFFGGHH");
		// Select cell 0, move to cell 1 and select it; the two adjacent A tiles are removed.
		press(game, SELECT, RIGHT, SELECT);
		assertEquals(1, field(game, GameCanvas.class, "cursor"));
		assertEquals("..BBCCDDEEFFGGHH", letters(board(game)));
	}

	@Test
	public void pairsNeedOneRowOrColumnNothingBetweenAndOneFace() throws Exception{
		start();
		// Row 0 is A B A E C with three empty cells; row 1 is C B, an empty cell, E D, two empty
		// cells, then D.
		GameCanvas game = saved(3, "ABAEC..." + "CB.ED..D");
		// A at 0 and 2 has a B between them. Then A and E differ, E and C differ, and the C tiles
		// at 4 and 8 share neither row nor column. Each failed pick only moves the selection.
		pick(game, 0);
		pick(game, 2);
		pick(game, 3);
		pick(game, 4);
		pick(game, 8);
		assertEquals("tile between, two faces, neither row nor column", "ABAEC...CB.ED..D", letters(board(game)));
		// The D tiles at 12 and 15 go across empty cells, then the B tiles in column 1, then the A
		// tiles once B is gone.
		pick(game, 12);
		pick(game, 15);
		pick(game, 1);
		pick(game, 9);
		pick(game, 0);
		pick(game, 2);
		assertEquals("...EC...C..E....", letters(board(game)));
		// The E tiles in column 3 go. The two C tiles left cannot pair, so the round ends and the
		// save is dropped.
		pick(game, 3);
		pick(game, 11);
		assertEquals("No more pairs", field(game, GameCanvas.class, "endText"));
		assertFalse(midlet.hasSavedGame);
		// Any key on a finished round opens the menu canvas at state 1, the title.
		press(game, SELECT);
		waitFor(() -> shown() instanceof MenuCanvas && ((MenuCanvas)shown()).screenState == 1);
	}

	@Test
	public void hintsCountDownToZeroAndAClearedRoundEnds() throws Exception{
		start();
		// Only the B pair at 2 and 4 is removable; the A tiles at 0 and 7 have a B between them.
		GameCanvas game = saved(2, "A.B.B..A");
		press(game, Canvas.KEY_POUND);
		assertEquals(1, field(game, GameCanvas.class, "hints"));
		assertEquals(2, field(game, GameCanvas.class, "hintA"));
		assertEquals(4, field(game, GameCanvas.class, "hintB"));
		// Hints stop at zero, so the third press changes nothing.
		press(game, Canvas.KEY_STAR, Canvas.KEY_POUND);
		assertEquals(0, field(game, GameCanvas.class, "hints"));
		pick(game, 2);
		pick(game, 4);
		// Removing the B pair clears the row between the A tiles, and the empty board reads
		// "Cleared".
		pick(game, 0);
		pick(game, 7);
		assertEquals("Cleared", field(game, GameCanvas.class, "endText"));
	}

	@Test
	public void leftRoundContinuesAsLeftAlsoAfterARestart() throws Exception{
		MenuCanvas menu = menu();
		press(menu, SOFT1);
		waitFor(() -> shown() instanceof GameCanvas);
		GameCanvas game = (GameCanvas)shown();
		// The cursor ends at cell 9 and one hint is spent before SOFT2 leaves.
		press(game, DOWN, RIGHT, Canvas.KEY_POUND, SOFT2);
		waitFor(() -> shown() != game);
		assertEquals(2, ((MenuCanvas)shown()).screenState);
		assertEquals("Continue game", 0, ((MenuCanvas)shown()).selectedItem);
		GameMIDlet restarted = new GameMIDlet();
		restarted.startApp();
		assertTrue(restarted.hasSavedGame);
		restarted.continueGame();
		waitFor(() -> Display.getDisplay(restarted).getCurrent() instanceof GameCanvas);
		Canvas again = (Canvas)Display.getDisplay(restarted).getCurrent();
		// The continued round matches the one that was left in board, cursor and hints.
		assertEquals(letters(board(game)), letters(board(again)));
		assertEquals(9, field(again, GameCanvas.class, "cursor"));
		assertEquals(2, field(again, GameCanvas.class, "hints"));
	}
}
