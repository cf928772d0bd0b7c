/*
 * Loads images from the jar, and draws and measures text on a fixed advance: 6 pixels for an
 * ordinary character, 3 for '$'. drawText, textWidth and wrapText therefore agree on widths.
 * wrapText uses textWidth to fill lines, then splits the lines into pages.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images from the jar and text drawn one character at a time with a fixed advance, so the
 * screens can line text up by counting characters. '$' is a half-width blank that draws nothing.
 */
public class GraphicsHelper{
			public static Image loadImage(String path){
				try {
					return Image.createImage(path);
				} catch (IOException e){
					// Turns the checked IOException into an unchecked one, so callers need no try
					// block.
					throw new RuntimeException("missing image "+path);
				}
			}
			
			public static int textWidth(String text){
				int width = 0;
				for (int i=0; i<text.length(); i++){
					// For example, "on$$" is 6+6+3+3 = 18 pixels, as wide as "off".
					width += text.charAt(i) == '$' ? 3 : 6;
				}
				return width;
			}
			
			/**
			 * Draws text from its top-left corner. Font 1, the only one the screens use, is the small
			 * monospace face in white, which reads on the red screens and the dark bars.
			 */
			public static void drawText(String text, int x, int y, Graphics g, int font){
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				for (int i=0; i<text.length(); i++){
					char c = text.charAt(i);
					if (c != '$'){
						g.drawChar(c, x, y, Graphics.TOP+Graphics.LEFT);
					}
					// Advancing by textWidth keeps drawn positions equal to the measured width.
					x += textWidth(String.valueOf(c));
				}
			}
			
			/**
			 * Breaks text at '\n' and between words so that no line is wider than width, then cuts
			 * the lines into pages of at most linesPerPage lines.
			 */
			public static String[][] wrapText(String text, int width, int linesPerPage){
				Vector lines = new Vector();
				String line = "";
				int start = 0;
				for (int i=0; i<=text.length(); i++){
					// A '\n' assumed past the end flushes the last word.
					char c = i < text.length() ? text.charAt(i) : '\n';
					// Each space or newline ends a word. Doubled spaces give empty words, which
					// are skipped.
					if (c == ' ' || c == '\n'){
						String word = text.substring(start, i);
						start = i+1;
						if (word.length() > 0){
							String joined = line.length() == 0 ? word : line+" "+word;
							// A word wider than width on an empty line stays there unbroken,
							// because a break needs a non-empty line.
							if (textWidth(joined) > width && line.length() > 0){
								lines.addElement(line);
								joined = word;
							}
							line = joined;
						}
						// the end of the text closes its last line only when that line holds a word
						if (c == '\n' && (i < text.length() || line.length() > 0)){
							lines.addElement(line);
							line = "";
						}
					}
				}
				// Ceiling division: 4 lines at 2 per page give 2 pages. Empty text gives no lines
				// and no pages.
				String[][] pages = new String[(lines.size()+linesPerPage-1)/linesPerPage][];
				for (int p=0; p<pages.length; p++){
					// The last page holds the remainder; 5 lines at 2 per page leave 1 line on
					// page 3.
					pages[p] = new String[Math.min(linesPerPage, lines.size()-p*linesPerPage)];
					for (int i=0; i<pages[p].length; i++){
						pages[p][i] = (String)lines.elementAt(p*linesPerPage+i);
					}
				}
				return pages;
			}
		}
