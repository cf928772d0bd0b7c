/*
 * Drives the game's front-end screens on a full-screen canvas, with screenState choosing what
 * paint draws and how keys act. A timer walks the splash sequence from logo to title to menu,
 * swapping the centred image. On the menu, keyPressed activates an item and keyReleased moves the
 * selection. Settings edits sound and level fields held on the midlet and saves them on leaving.
 * The instructions and about screens share one frame and return to the menu on the right soft key.
 * Most state changes are followed by repaint and serviceRepaints, so the new screen is drawn
 * before the handler returns.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas{
			private GameMIDlet midlet;
			private Timer timer;
			private Image image;
			/**
			 * Index into menuItems; item 0 is skipped whenever the midlet has no saved game.
			 */
			public int selectedItem;
			/**
			 * Row being edited on the settings screen, kept within 0..1 by the key handling.
			 */
			private int settingsRow;
			public int screenState;//0=logo, 1=title, 2=menu, 3=settings, 4=instructions, 5=about
			private String title;
			/**
			 * Page of helpLines shown on the instructions screen; reset to 0 each time that screen
			 * or the about screen is opened.
			 */
			private int scrollIndex;
			private final String helpText = "You need to identify pairs of tiles and remove them pair by pair. However, A tile cannot be removed if there are other tiles in-between. You can use hint to help identify a pair. However, the no. of hints per round is limited. \n \n2 - move cursor up \n8 - move cursor down \n4 - move cursor left \n6 - move cursor right \n5 - select a tile \n#* - show hint \n";
			/**
			 * The outer index is the page chosen by scrollIndex, and the inner entries are the
			 * lines drawn on that page.
			 */
			private String[][] helpLines = null;
			private final static String[] menuItems = new String[]{"Continue game", "New game", "Settings", "Instructions", "About"};
			
			public MenuCanvas(GameMIDlet midlet, int screenState){
				super();
				this.midlet = midlet;
				this.screenState = screenState;
				// Wrapped once here, so paint only has to index the result.
				helpLines = GraphicsHelper.wrapText(helpText, 168, 20);
				// The starting state picks the first image: state 0 shows the logo, and any other
				// state shows the title image.
				if (screenState == 0){
					image = GraphicsHelper.loadImage("/funmobile.png");
				} else {
					image = GraphicsHelper.loadImage("/title.png");
					if (screenState == 2){
						initMenuSelection();
					}
				}
				// Only a start straight into the menu skips the timer; starting at state 1 waits
				// one timer period before the menu appears.
				if (screenState != 2){
					scheduleSplash();
				}
			}
			
			public void paint(Graphics g){
				if (screenState == 0 || screenState == 1 || screenState == 2){
					g.setColor(0xffffff);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(image, (getWidth()-image.getWidth())/2, (getHeight()-image.getHeight())/2, Graphics.TOP+Graphics.LEFT);
					if (screenState == 2){
						g.setColor(0x660000);
						g.drawRect(0, 0, 175, 207);
						g.drawImage(GameMIDlet.bottomBarImage,0,208,Graphics.BOTTOM+Graphics.LEFT);
						g.drawImage(GameMIDlet.selectKeyImage,1,200,Graphics.BOTTOM+Graphics.LEFT);
						g.drawImage(GameMIDlet.exitKeyImage,175,200,Graphics.BOTTOM+Graphics.RIGHT);
						
						// Shifts the origin so the arrow coordinates below are relative; it is
						// undone afterwards so later drawing uses screen coordinates again.
						g.translate(24, 75);
						// the up arrow is hidden on the first selectable item
						if (midlet.hasSavedGame && selectedItem != 0 || !midlet.hasSavedGame && selectedItem != 1){
							g.setColor(0x640a00);
							g.drawLine(64, 87, 61, 90);
							g.drawLine(64, 87, 67, 90);
							g.drawLine(61, 91, 67, 91);
							g.setColor(0xaa6707);
							g.drawLine(64, 88, 64, 88);
							g.drawLine(63, 89, 65, 89);
							g.drawLine(62, 90, 66, 90);
						}
						// The down arrow is hidden on the last item, index 4.
						if (selectedItem == menuItems.length-1){
						} else {
							g.setColor(0x640a00);
							g.drawLine(61, 106, 67, 106);
							g.drawLine(61, 107, 64, 110);
							g.drawLine(67, 107, 64, 110);
							g.setColor(0xaa6707);
							g.drawLine(62, 107, 66, 107);
							g.drawLine(63, 108, 65, 108);
							g.drawLine(64, 109, 64, 109);
						}
						g.translate(-24, -75);
						g.drawImage(GameMIDlet.menuItemImage, 88, 167, Graphics.TOP+Graphics.HCENTER);
						// Centres the label on x=88, half of the 176-pixel width; a 60-pixel label
						// starts at 58.
						GraphicsHelper.drawText(menuItems[selectedItem], 88-GraphicsHelper.textWidth(menuItems[selectedItem])/2, 171, g, 1);
					}
				} else if (screenState == 3){
					g.setColor(0xbc0000);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0x660000);
					g.drawRect(0, 0, 175, 207);
					g.drawImage(GameMIDlet.titleBarImage,0,0,Graphics.TOP+Graphics.LEFT);
					g.drawImage(GameMIDlet.bottomBarImage,0,208,Graphics.BOTTOM+Graphics.LEFT);
					g.drawImage(GameMIDlet.selectKeyImage,1,200,Graphics.BOTTOM+Graphics.LEFT);
					g.drawImage(GameMIDlet.settingsRightKeyImage,175,200,Graphics.BOTTOM+Graphics.RIGHT);
					
					GraphicsHelper.drawText("Settings", 88-GraphicsHelper.textWidth("Settings")/2, 12, g, 1);
					
					// The selected row is wrapped in parentheses while the others get "$$" on both
					// sides; row 0 marks the sound text, and row 1 marks both the vibration and
					// level texts.
					String soundText = "sound$$$$$$$$  "+(midlet.soundOn?"on$$":"off");
					String vibrationText = "vibration  "+(midlet.vibrationOn?"on$$":"off");
					String levelText = "level$$$$$$$$  $$"+(midlet.level+1)+"$$";
					if (settingsRow==0){
						soundText = "("+soundText+")";
						vibrationText = "$$"+vibrationText+"$$";
						levelText = "$$"+levelText+"$$";
					} else if (settingsRow == 1){
						soundText = "$$"+soundText+"$$";
						vibrationText = "("+vibrationText+")";
						levelText = "("+levelText+")";
					} else {
						soundText = "$$"+soundText+"$$";
						vibrationText = "$$"+vibrationText+"$$";
						levelText = "("+levelText+")";
					}
					GraphicsHelper.drawText(soundText, 88-GraphicsHelper.textWidth(soundText)/2, 45, g, 1);
					GraphicsHelper.drawText(levelText, 88-GraphicsHelper.textWidth(levelText)/2, 55, g, 1);
				} else if (screenState == 4 || screenState == 5){
					g.setColor(0xbc0000);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0x660000);
					g.drawRect(0, 0, 175, 207);
					g.drawImage(GameMIDlet.titleBarImage,0,0,Graphics.TOP+Graphics.LEFT);
					g.drawImage(GameMIDlet.bottomBarImage,0,208,Graphics.BOTTOM+Graphics.LEFT);
					g.drawImage(GameMIDlet.backKeyImage,175,200,Graphics.BOTTOM+Graphics.RIGHT);
					
					GraphicsHelper.drawText(title, 88-GraphicsHelper.textWidth(title)/2, 12, g, 1);
					if (screenState == 4){
						drawHelp(g);
					} else if (screenState == 5){
						drawAbout(g);
					}
				}
			}
			
			public void keyPressed(int keyCode){
				if (screenState == 2){
					int action = getGameAction(keyCode);
                    // Soft key 1 or the fire action activates the highlighted item.
                    if (keyCode == KEY_SOFTKEY1 || action == FIRE){//enter
                    	if (selectedItem == 0){
                    		midlet.continueGame();
                    	} else if (selectedItem == 1){
                    		midlet.newGame();
                    	} else if (selectedItem == 2){
                    		// Settings always opens on its first row.
                    		settingsRow = 0;
                    		screenState = 3;
                    		repaint();
                    		serviceRepaints();
                    	} else if (selectedItem == 3){
                    		scrollIndex = 0;
                    		screenState = 4;
                    		title = "Instructions";
                    		repaint();
                    		serviceRepaints();
                    	} else if (selectedItem == 4){
                    		scrollIndex = 0;
                    		screenState = 5;
                    		title = "About";
                    		repaint();
                    		serviceRepaints();
                    	}
                    } else if (keyCode==KEY_SOFTKEY2){//exit
                    	midlet.exitApp();
                    }
				} else if (screenState == 3){
					int action = getGameAction(keyCode);
                    if (keyCode == KEY_SOFTKEY1 || action == FIRE){//enter
                    	if (settingsRow == 0){
                    		// Only the field on the midlet changes here; it is written out by
                    		// saveSettings when the screen is left.
                    		midlet.soundOn = !midlet.soundOn;
                    		repaint();
                    		serviceRepaints();
                    	} else if (settingsRow == 1){
                    		// Cycles through 0..6, shown as 1..7; from 6 it wraps to 0.
                    		midlet.level = (midlet.level+1)%7;
                    		repaint();
                    		serviceRepaints();
                    	}
                    } else if (keyCode==KEY_SOFTKEY2){//back
                    	// Saved before returning to the menu, so the changes made on this screen
                    	// are stored on the way out.
                    	midlet.saveSettings();
                    	screenState = 2;
                    	repaint();
                    	serviceRepaints();
                    } else {
                    	if (keyCode == KEY_NUM2 || action == UP){
                    		settingsRow = Math.max(0, settingsRow-1);
                    		repaint();
                    		serviceRepaints();
                    	} else if (keyCode == KEY_NUM8 || action == DOWN){
                    		// Clamped at 1 because only two rows respond to the fire key.
                    		settingsRow = Math.min(1, settingsRow+1);
                    		repaint();
                    		serviceRepaints();
                    	}
                    }
				} else if (screenState == 4 || screenState == 5){
					if (keyCode == KEY_SOFTKEY2){//back
						// selectedItem is left alone, so the menu reappears on the item that
						// opened this screen.
						screenState = 2;
						repaint();
						serviceRepaints();
					} else {
						if (screenState == 4){
							int action = getGameAction(keyCode);
		                    if (keyCode == KEY_NUM2 || action == UP){
		                    	scrollIndex = Math.max(0, scrollIndex-1);
		                    	repaint();
		                    	serviceRepaints();
		                    } else if (keyCode == KEY_NUM8 || action == DOWN){
		                    	// Clamped to the last page; with a single page it stays at 0.
		                    	scrollIndex = Math.min(helpLines.length-1, scrollIndex+1);
		                    	repaint();
		                    	serviceRepaints();
		                    }
		                }
					}
				}
			}
			
			/**
			 * Menu movement happens on release while activation happens on press, so a press that
			 * opens another screen is not also moved by its own release.
			 */
			public void keyReleased(int keyCode){
				if (screenState == 2){
					int action = getGameAction(keyCode);
                    if (keyCode == KEY_NUM2 || action == UP){
                    	selectedItem = Math.max(selectedItem-1,0);
                    	// Without a saved game index 0 is off limits: UP from 1 gives 0, which is
                    	// forced back to 1.
                    	if (!midlet.hasSavedGame && selectedItem==0){
                    		selectedItem = 1;
                    	}
                    } else if (keyCode == KEY_NUM8 || action == DOWN){
                   		// DOWN from 4 stays at 4; the selection does not wrap around.
                   		selectedItem = Math.min(selectedItem+1, menuItems.length-1);
                    	if (!midlet.hasSavedGame && selectedItem==0){
                    		selectedItem = 1;
                    	}
                    }
				}
				// The repaint and garbage-collection request run on every release, whatever the
				// state.
				repaint();
				serviceRepaints();
				System.gc();
			}
			
			public void scheduleSplash(){
				// A new Timer is made on each call because a cancelled java.util.Timer cannot
				// schedule further tasks.
				timer = new Timer();
				timer.schedule(new TimerTask(){
					public void run(){
						// Runs on the timer thread 2500 ms after scheduling. From the logo it
						// loads the title and reschedules, so the title stays for another 2500 ms
						// before the menu appears.
						if (screenState == 0){
							screenState = 1;
							image = GraphicsHelper.loadImage("/title.png");
							repaint();
							timer.cancel();
							scheduleSplash();
						} else {
							timer.cancel();
							initMenuSelection();
							screenState = 2;
							if (midlet.hasSavedGame){
								selectedItem = 0;
							} else {
								selectedItem = 1;
							}
							repaint();
							serviceRepaints();
						}
					}
				}, 2500);
			}
			
			/**
			 * Puts the cursor on "Continue game" when a saved game exists, otherwise on "New
			 * game".
			 */
			private void initMenuSelection(){
				if (midlet.hasSavedGame){
					selectedItem = 0;
				} else {
					selectedItem = 1;
				}
			}
			
			private void drawHelp(Graphics g){
				for (int i=0; i<helpLines[scrollIndex].length; i++){
					GraphicsHelper.drawText(helpLines[scrollIndex][i], 5, 25+i*8, g, 1);
				}
				g.translate(24, 80);
				// The up arrow is hidden on the first page, and the down arrow on the last page.
				if (scrollIndex == 0){
				} else {
					g.setColor(0x640a00);
					g.drawLine(64, 105, 61, 108);
					g.drawLine(64, 105, 67, 108);
					g.drawLine(61, 109, 67, 109);
					g.setColor(0xaa6707);
					g.drawLine(64, 106, 64, 106);
					g.drawLine(63, 107, 65, 107);
					g.drawLine(62, 108, 66, 108);
				}
				if (scrollIndex == helpLines.length-1){
				} else {
					g.setColor(0x640a00);
					g.drawLine(61, 111, 67, 111);
					g.drawLine(61, 112, 64, 115);
					g.drawLine(67, 112, 64, 115);
					g.setColor(0xaa6707);
					g.drawLine(62, 112, 66, 112);
					g.drawLine(63, 113, 65, 113);
					g.drawLine(64, 114, 64, 114);
				}
				g.translate(-24, -80);
			}
			
			private void drawAbout(Graphics g){
				// Built on every paint and drawn with the same 8-pixel line spacing as the help
				// pages.
				String[] aboutDisp = new String[]{
				"Brightleaf",
				"Mahjong Solitaire Deluxe",
				"v. 1.0.0",
				"",
				"Program by Brightleaf.",
				"(c) Brightleaf 2004.",
				"All rights reserved.",
				};
				for (int i=0; i<aboutDisp.length; i++){
					GraphicsHelper.drawText(aboutDisp[i], 5, 25+i*8, g, 1);
				}
			}
		}
