/*
 * Entry point: loads the shared images once, restores the settings and whether a saved round
 * exists, then shows the menu. Rounds start through newGame or continueGame, which hand GameCanvas
 * either null or the saved bytes. The settings and the round are each one record, id 1, in the
 * stores "settings" and "game". readRecord and writeRecord are their only access, and a round is
 * forgotten by deleting its whole store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The program's start. It holds the shared images, the settings and whether a saved round
 * exists; the settings and the saved round live in two record stores.
 */
public class GameMIDlet extends MIDlet{
			public static Image bottomBarImage, selectKeyImage, exitKeyImage, menuItemImage, titleBarImage, settingsRightKeyImage, backKeyImage;
			public boolean hasSavedGame;
			public boolean soundOn = true;
			public boolean vibrationOn = true;
			/**
			 * The board has level+2 rows; the level is stored as one byte in the settings record.
			 */
			public int level;
			private boolean started;
			
			protected void startApp(){
				// startApp runs again on every resume from pause, so the flag limits loading and
				// the switch to the menu to the first call.
				if (!started){
					started = true;
					bottomBarImage = GraphicsHelper.loadImage("/bottombar.png");
					selectKeyImage = GraphicsHelper.loadImage("/selectkey.png");
					exitKeyImage = GraphicsHelper.loadImage("/exitkey.png");
					menuItemImage = GraphicsHelper.loadImage("/menuitem.png");
					titleBarImage = GraphicsHelper.loadImage("/titlebar.png");
					settingsRightKeyImage = GraphicsHelper.loadImage("/settingsrightkey.png");
					backKeyImage = GraphicsHelper.loadImage("/backkey.png");
					// Settings bytes are sound, vibration (1 means on), then level. Without a
					// record, the field defaults stay.
					byte[] settings = readRecord("settings");
					if (settings != null){
						soundOn = settings[0] == 1;
						vibrationOn = settings[1] == 1;
						level = settings[2];
					}
					hasSavedGame = readRecord("game") != null;
					Display.getDisplay(this).setCurrent(new MenuCanvas(this, 0));
				}
			}
			
			protected void pauseApp(){
			}
			
			protected void destroyApp(boolean unconditional){
			}
			
			public void saveSettings(){
				writeRecord("settings", new byte[]{(byte)(soundOn?1:0), (byte)(vibrationOn?1:0), (byte)level});
			}
			
			public void exitApp(){
				// notifyDestroyed does not call destroyApp, so it is called here first.
				destroyApp(true);
				notifyDestroyed();
			}
			
			public void newGame(){
				dropSavedGame();
				Display.getDisplay(this).setCurrent(new GameCanvas(this, null));
			}
			
			public void continueGame(){
				// With no saved record, readRecord gives null and GameCanvas deals a fresh round.
				Display.getDisplay(this).setCurrent(new GameCanvas(this, readRecord("game")));
			}
			
			public void dropSavedGame(){
				hasSavedGame = false;
				try {
					// Deleting a store that does not exist throws, and that exception is ignored.
					RecordStore.deleteRecordStore("game");
				} catch (RecordStoreException e){
				}
			}
			
			/** The first record of the named store, or null when the store does not exist. */
			public static byte[] readRecord(String name){
				try {
					RecordStore store = RecordStore.openRecordStore(name, false);
					// Record ids start at 1, and writeRecord always keeps the data in that first
					// record.
					byte[] data = store.getRecord(1);
					store.closeRecordStore();
					return data;
				} catch (RecordStoreException e){
					return null;
				}
			}
			
			public static void writeRecord(String name, byte[] data){
				try {
					RecordStore store = RecordStore.openRecordStore(name, true);
					// An empty store gets its first record, id 1; every later write overwrites it.
					if (store.getNumRecords() == 0){
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(1, data, 0, data.length);
					}
					store.closeRecordStore();
				} catch (RecordStoreException e){
				}
			}
		}
