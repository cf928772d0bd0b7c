/*
 * Runs one round as a full-screen canvas. The constructor deals or restores the board, paint draws
 * it, and keyPressed sends each key to a cursor move, a hint, tile selection or leaving. The
 * board, cursor, selection and hint cells are state that every key press changes before the screen
 * is repainted. canRemove holds the pairing rule, and findPair applies it to every pair of cells,
 * both to reject a deal that has no first move and to end the round. Leaving writes cursor, hints
 * and board to the "game" store in the same layout the constructor reads back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * A round of the pairs game: 8 columns and level+2 rows of tiles, each face a letter. Two tiles
 * of one face in one row or one column with no tile between them are removed together.
 */
public class GameCanvas extends FullCanvas{
			private GameMIDlet midlet;
			private byte[] board;//row by row, 0=empty, 1..8=a face
			/**
			 * Index into board of the framed cell; every move stays inside the grid, so it remains
			 * 0..board.length-1.
			 */
			private int cursor;
			private int hints = 3;
			/**
			 * Board index of the tile picked first, or -1. It is not saved, so a continued round
			 * starts with nothing selected.
			 */
			private int selected = -1;
			/**
			 * Cells of the last hint, or -1; both are reset when a pair is removed.
			 */
			private int hintA = -1, hintB = -1;
			private String endText;//set when the round is over
			
			/** A new round when saved is null, else the saved round: cursor, hints left, then the board. */
			public GameCanvas(GameMIDlet midlet, byte[] saved){
				super();
				this.midlet = midlet;
				if (saved == null){
					// The board has level+2 rows, so level 0 gives 16 cells and level 6 gives 64.
					board = new byte[8*(midlet.level+2)];
					for (int i=0; i<board.length; i++){
						// i/2%8+1 deals faces 1,1,2,2,...,8,8 and repeats every 16 cells, so each
						// face appears an even number of times on every board size.
						board[i] = (byte)(i/2%8+1);
					}
					Random random = new Random();
					// A Fisher-Yates shuffle, repeated until findPair finds a removable pair, so a
					// new round always has a first move.
					do {
						for (int i=board.length-1; i>0; i--){
							int j = random.nextInt(i+1);
							byte face = board[i];
							board[i] = board[j];
							board[j] = face;
						}
					} while (findPair() < 0);
				} else {
					cursor = saved[0];
					hints = saved[1];
					// The board size comes from the saved bytes, not from the current level
					// setting.
					board = new byte[saved.length-2];
					System.arraycopy(saved, 2, board, 0, board.length);
				}
			}
			
			public void paint(Graphics g){
				g.setColor(0xbc0000);
				g.fillRect(0, 0, 176, 208);
				g.setColor(0x660000);
				g.drawRect(0, 0, 175, 207);
				g.drawImage(GameMIDlet.titleBarImage,0,0,Graphics.TOP+Graphics.LEFT);
				g.drawImage(GameMIDlet.bottomBarImage,0,208,Graphics.BOTTOM+Graphics.LEFT);
				g.drawImage(GameMIDlet.selectKeyImage,1,200,Graphics.BOTTOM+Graphics.LEFT);
				g.drawImage(GameMIDlet.backKeyImage,175,200,Graphics.BOTTOM+Graphics.RIGHT);
				
				String title = endText != null ? endText : "Hints: "+hints;
				// 88 is half the 176-pixel width, so the title is centred.
				GraphicsHelper.drawText(title, 88-GraphicsHelper.textWidth(title)/2, 12, g, 1);
				for (int i=0; i<board.length; i++){
					// Cell i sits at column i%8, row i/8 on a 20-pixel grid; cell 9 is drawn at
					// (28, 46).
					int x = 8+i%8*20;
					int y = 26+i/8*20;
					if (board[i] != 0){
						// the selected tile is blue, a hinted pair green, other tiles dark red
						g.setColor(i == selected ? 0x2244aa : (i == hintA || i == hintB) ? 0x227722 : 0x660000);
						g.fillRect(x+1, y+1, 18, 18);
						// Face 3 shows as 'C'. x+7 centres the 6-pixel character in the 18-pixel
						// tile that starts at x+1.
						GraphicsHelper.drawText(String.valueOf((char)('A'+board[i]-1)), x+7, y+6, g, 1);
					}
					if (i == cursor){
						g.setColor(0xffcc00);
						g.drawRect(x, y, 19, 19);
					}
				}
			}
			
			public void keyPressed(int keyCode){
				if (endText != null){
					// the round is over: title, then menu
					Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet, 1));
					return;
				}
				int action = getGameAction(keyCode);
				if (keyCode == KEY_SOFTKEY2){//leave, keeping the round
					byte[] data = new byte[board.length+2];
					// Layout: cursor, hints, then the board, which is the byte order the
					// constructor reads.
					data[0] = (byte)cursor;
					data[1] = (byte)hints;
					System.arraycopy(board, 0, data, 2, board.length);
					GameMIDlet.writeRecord("game", data);
					midlet.hasSavedGame = true;
					Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet, 2));
					return;
				} else if (keyCode == KEY_POUND || keyCode == KEY_STAR){//hint
					if (hints > 0){
						int pair = findPair();
						// findPair packs the pair as a*length+b. With 8 cells, 20 decodes to cells
						// 2 and 4.
						hintA = pair/board.length;
						hintB = pair%board.length;
						hints--;
					}
				} else if (keyCode == KEY_NUM5 || keyCode == KEY_SOFTKEY1 || action == FIRE){
					select();
				} else if (keyCode == KEY_NUM2 || action == UP){
					// A move that would leave the grid keeps the cursor where it is.
					cursor = cursor >= 8 ? cursor-8 : cursor;
				} else if (keyCode == KEY_NUM8 || action == DOWN){
					cursor = cursor+8 < board.length ? cursor+8 : cursor;
				} else if (keyCode == KEY_NUM4 || action == LEFT){
					cursor = cursor%8 > 0 ? cursor-1 : cursor;
				} else if (keyCode == KEY_NUM6 || action == RIGHT){
					cursor = cursor%8 < 7 ? cursor+1 : cursor;
				}
				repaint();
				// serviceRepaints makes the new state visible before the handler returns.
				serviceRepaints();
			}
			
			private void select(){
				// Pairs the earlier selection with the tile under the cursor. Picking the same
				// tile twice never removes it, because canRemove rejects a == b.
				if (selected >= 0 && canRemove(selected, cursor)){
					board[selected] = 0;
					board[cursor] = 0;
					selected = -1;
					hintA = -1;
					hintB = -1;
					if (midlet.soundOn){
						try {
							// Note 72 for 150 ms at volume 80. A MediaException only loses the
							// sound; the removal still stands.
							Manager.playTone(72, 150, 80);
						} catch (MediaException e){
						}
					}
					// With no pair left the round ends: "Cleared" when every cell is empty,
					// otherwise "No more pairs". The saved round is dropped in both cases.
					if (findPair() < 0){
						endText = "Cleared";
						for (int i=0; i<board.length; i++){
							if (board[i] != 0){
								endText = "No more pairs";
							}
						}
						midlet.dropSavedGame();
					}
				} else if (board[cursor] != 0){
					if (selected >= 0 && midlet.vibrationOn){
						Display.getDisplay(midlet).vibrate(200);
					}
					selected = cursor;
				}
			}
			
			/** The first removable pair as a*board.length+b, or -1 when there is none. */
			private int findPair(){
				for (int a=0; a<board.length; a++){
					for (int b=a+1; b<board.length; b++){
						if (canRemove(a, b)){
							// b is below board.length, so the value decodes uniquely. The scan
							// returns the pair with the lowest a, then the lowest b.
							return a*board.length+b;
						}
					}
				}
				return -1;
			}
			
			private boolean canRemove(int a, int b){
				if (a == b || board[a] == 0 || board[a] != board[b]){
					return false;
				}
				// Tiles in the same row are scanned cell by cell. Otherwise they must share a
				// column, and the scan steps one row (8 cells) at a time.
				int step = a/8 == b/8 ? 1 : 8;
				if (step == 8 && a%8 != b%8){
					return false;
				}
				// Only the cells strictly between are checked, in either argument order. For a=1,
				// b=9 (column 1) there are none, so the pair passes.
				for (int i=Math.min(a, b)+step; i<Math.max(a, b); i+=step){
					if (board[i] != 0){
						return false;
					}
				}
				return true;
			}
		}
