/*
 * Provides static helpers for a phone game: guessing the device's soft key codes, drawing text,
 * and keeping game data and on/off flags in record stores. The text helpers share scroll state:
 * wrapperLines counts wrapped lines into totLines and showLines, which boxWrap, wrapper and
 * wrapper2 read, and a zero totLines makes wrapper and wrapper2 count again. drawTicker keeps its
 * scroll position in the ticker fields between calls. Record store access goes through a single
 * shared handle, rs, which must be closed before a store with another name is opened. storeGame
 * writes one fixed byte layout into record 1 of a save store, getGame reads it back in the same
 * order, and the flag records are written once the save succeeds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Standard {
	/**
	 * Soft key codes filled in by setSoftKey; a value of 0 means no code has been chosen yet.
	 */
	public static int LEFT_SOFTKEY1 = 0;
	public static int LEFT_SOFTKEY2 = 0;
	public static int RIGHT_SOFTKEY1 = 0;
	public static int RIGHT_SOFTKEY2 = 0;

	/**
	 * Text images cached by createImageText, indexed 0 to 17.
	 */
	static Image[] imageText = new Image[18];
	/**
	 * strtLine is the first wrapped line shown (the scroll offset), totLines the line count from
	 * wrapperLines and showLines how many lines fit in the clip.
	 */
	static int strtLine = 0;
	static int totLines = 0;
	static int showLines = 0;

	/**
	 * Ticker state kept between drawTicker calls: tickerX is the accumulated scroll offset and the
	 * two char indexes bound the visible slice of tickerBuf, which must be set before drawing.
	 */
	public static int tickerX = 0;
	public static int tickerY = 0;
	public static int tickerStartChar = 0;
	public static int tickerEndChar = 0;
	public static StringBuffer tickerBuf;

	/**
	 * Counter that numbers the flag records from 1, since the first record id in a store is 1.
	 */
	private static short ix = 1;

	/**
	 * Record ids 1, 2 and 3 in the flag store, matching the three records openRecordStore adds to
	 * an empty store.
	 */
	final static short GM_CONT = ix++;
	final static short GM_LOAD = ix++;
	final static short GM_SOUND = ix++;

	/**
	 * Offsets into bytes: a flag record holds bytes[TRUE] or bytes[FALSE].
	 */
	private final static int TRUE = 0; 
	private final static int FALSE = 1; 
	private static final byte[] bytes = new byte[] {84, 70};	//TRUE/FALSE
	/**
	 * The single open store shared by every method that reads or writes records; null while
	 * closed.
	 */
	private static RecordStore rs = null;

	public static void setSoftKey(Canvas display) {
		// The star and pound keys are the second soft keys on every device.
		LEFT_SOFTKEY2 = Canvas.KEY_STAR;
		RIGHT_SOFTKEY2 = Canvas.KEY_POUND;

		// For each phone we test some probable softkey values and stop
		// at the first one that matches.

		// Siemens
		try {
			// Loading succeeds only if this vendor class is present, which selects the key codes
			// below; a ClassNotFoundException falls through to the next probe.
			Class.forName("com.siemens.mp.lcdui.Image");
			LEFT_SOFTKEY1 = -1;
			RIGHT_SOFTKEY1 = -4;
			// Clears option 2 only on this branch.
			GMCanvas.options[2] = false;
			return;
		} catch (ClassNotFoundException cnfe) {

		}

		// Motorola
		try {
			Class.forName("com.motorola.phonebook.PhoneBookRecord");

			// The key name for code -21 decides whether this device uses the negative or the
			// positive codes.
			if (display.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				LEFT_SOFTKEY1 = -21;
				RIGHT_SOFTKEY1 = -22;
			} else {
				LEFT_SOFTKEY1 = 21;
				RIGHT_SOFTKEY1 = 22;
			}

			return;
		} catch (ClassNotFoundException cnfe) {

		}

		boolean found = false; 

		// getKeyName throws IllegalArgumentException for a code the device does not have, so both
		// probes sit in one try; if both names match, the later probe (-6/-7) wins.
		try {
			if (display.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				LEFT_SOFTKEY1 = 21;
				RIGHT_SOFTKEY1 = 22;
				found = true;
			}

			if (display.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				LEFT_SOFTKEY1 = -6;
				RIGHT_SOFTKEY1 = -7;
				found = true;
			}
		} catch (Exception e) {

		}

		if (!found) {
			// Scan all key codes for names containing "SOFT" 1 / 2.
			for (int i = -127; i < 127; i++) {
				try {
					// Later matches overwrite earlier ones, so the highest code whose name has
					// "SOFT" and "1" becomes the left key, and likewise "2" for the right.
					if (display.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
						if (display.getKeyName(i).indexOf("1") >= 0)
							LEFT_SOFTKEY1 = i;

						if (display.getKeyName(i).indexOf("2") >= 0)
							RIGHT_SOFTKEY1 = i;
					}
				} catch (Exception e) {
					// Defaults only while the scan has found nothing.
					if (LEFT_SOFTKEY1 == 0) LEFT_SOFTKEY1 = -6;
					if (RIGHT_SOFTKEY1 == 0) RIGHT_SOFTKEY1 = -7;
				}
			}
		}
	}

	/**
	 * Renders text once into a new mutable image sized to the text width and the font height plus
	 * 2, and stores it in imageText[i]; i must be 0 to 17.
	 */
	public static void createImageText(int i, Font f, StringBuffer text) {
		int w = f.stringWidth(text.toString());
		int h = f.getHeight() + 2;

		imageText[i] = Image.createImage(w, h);

		Graphics g = imageText[i].getGraphics();
		g.setFont(f);
		g.setClip(0, 0, w, h);
		g.setColor(0x8080c0);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		g.drawString(text.toString(), 1, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x303060);
		// This fill covers the whole image, so the final picture is this background plus the
		// outlined text drawn next.
		g.fillRect(0, 0, w, h);
		
		// Drawing at (1,1) leaves room for the one-pixel outline on the left and top.
		drawThickText(g, text, 1, 1, Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
	}

	/**
	 * Draws a dark box with scroll arrows and the wrapped message centred vertically in it, using
	 * the totLines, showLines and strtLine already set.
	 */
	public static void boxWrap(Graphics g, Font f, int lineHeight, StringBuffer message, int x, int y, int w, int h) {
		int textY;
		// Centres the visible lines inside 4-pixel margins; e.g. h 100, lineHeight 12, showLines
		// 7, totLines 3 gives textY = y + 4 + ((100 - 8 - 36) >> 1) = y + 32 and height 36.
		if (totLines < showLines)
			textY = y + 4 + ((h - 8 - (lineHeight * totLines)) >> 1); 
		else
			textY = y + 4 + ((h - 8 - (lineHeight * showLines)) >> 1); 

		int height;	
		if (totLines < showLines)
			height = lineHeight * totLines;
		else
			height = lineHeight * showLines;
		
		g.setClip(x, y, w, h);
		// setColor ignores the top byte, so this fill is opaque.
		g.setColor(0x80000020);
		g.fillRect(x, y, w, h);

		g.setColor(0xffffff);
		
		// arrow pointing down: more text below
		if ((strtLine + showLines) < totLines)
		{
			// A 5-pixel-wide downward triangle in the bottom margin, centred on the box.
			g.drawLine((x + (w >> 1)) - 2, y + h - 4, (x + (w >> 1)) + 2, y + h - 4);
			g.drawLine((x + (w >> 1)) - 2, y + h - 4, (x + (w >> 1)), y + h - 1);
			g.drawLine((x + (w >> 1)) + 2, y + h - 4, (x + (w >> 1)), y + h - 1);
		}

		// arrow pointing up: more text above
		if (strtLine != 0)
		{
			// The matching upward triangle in the top margin.
			g.drawLine((x + (w >> 1)) - 2, y + 4, (x + (w >> 1)) + 2, y + 4);
			g.drawLine((x + (w >> 1)) - 2, y + 4, (x + (w >> 1)), y + 1);
			g.drawLine((x + (w >> 1)) + 2, y + 4, (x + (w >> 1)), y + 1);
		}
		
		// wrapper takes its width, centre and line area from this clip, so the clip must be set
		// first.
		g.setClip(x + 4, textY, w - 8, height);
		
		wrapper(g, f, lineHeight, message);

	}

	// Word-wraps the message inside the clip area; '|' forces a line break.
	public static void wrapper(Graphics g, Font f, int lineheight, StringBuffer message) {
		// Recounts lines only while totLines is 0; an empty message leaves it 0, so it is counted
		// again on every call.
		if (totLines == 0)
			wrapperLines(f, lineheight, message, g.getClipWidth(), g.getClipHeight());

		int x;
		int y;

		int start = 0;
		int lastSpace = 0;

		int clipw = g.getClipWidth();
		// Lines are drawn centred on the middle of the clip.
		int clipx = g.getClipX() + (clipw >> 1);
		y = g.getClipY();
		// Last y at which a whole line still fits; drawing stops once y passes it.
		int maxY = y + g.getClipHeight() - lineheight;
		int currentLine = 0;

		x = 0;
		while (x < message.length()) {

			// lastSpace holds the last space that still fitted. When the text up to this break is
			// wider than the clip, the line is drawn up to lastSpace and the next one starts after
			// it; '|' always breaks.
			if (message.charAt(x) == ' ' || message.charAt(x) == '|')	{
				// With 6-pixel characters and clipw 40, at the space after "aaa bbb" the width 42
				// exceeds 40, so "aaa" (up to lastSpace 3) is drawn and start moves to 4.
				if (f.stringWidth(message.toString().substring(start, x)) > clipw) {
					// Lines before strtLine are counted but neither drawn nor given vertical
					// space; start <= lastSpace keeps the substring bounds ordered, since
					// substring throws when the end is before the start.
					if ((strtLine <= currentLine) && (start <= lastSpace)) {
						g.drawString(message.toString().substring(start,
								lastSpace), clipx, y, Graphics.TOP
								| Graphics.HCENTER);

						y = y + lineheight;
						if (y > maxY)
							break;
					}
					start = lastSpace + 1;
					currentLine++;
				} else if (message.charAt(x) == '|') {
					// A '|' within the width ends the line there and the next one starts after it.
					if (strtLine <= currentLine) {
						g.drawString(message.toString().substring(start, x),
								clipx, y, Graphics.TOP
										| Graphics.HCENTER);

						y = y + lineheight;
						if (y > maxY)
							break;
					}
					start = x + 1;
					currentLine++;
				} else {
					lastSpace = x;
				}

			} else if ((x + 1) >= message.length()) {
				// At the last character an over-wide tail first flushes the part up to lastSpace,
				// then the text from start up to this index is drawn.
				if (f.stringWidth(message.toString().substring(start, x)) > clipw) {
					if ((strtLine <= currentLine) && (start <= lastSpace)) {
						g.drawString(message.toString().substring(start,
								lastSpace), clipx, y, Graphics.TOP
								| Graphics.HCENTER);

						y = y + lineheight;
						if (y > maxY)
							break;
					}
					start = lastSpace + 1;
					currentLine++;
				}
					
				g.drawString(message.toString().substring(start, x),
						clipx, y, Graphics.TOP
								| Graphics.HCENTER);
			}

			x = x + 1;

		} 
	}

	/**
	 * Wraps like wrapper, but scrolls by pixels: start is the y of the first line and may lie
	 * above minY, and lines are drawn at successive y values while the char index starts tracks
	 * where each line begins.
	 */
	public static void wrapper2(Graphics g, Font f, int lineheight, StringBuffer message, int start, int minY) {
		if (totLines == 0)
			wrapperLines(f, lineheight, message, g.getClipWidth(), g.getClipHeight());

		int starts = 0;
		int lastSpace = 0;

		int w = g.getClipWidth();
		int x = g.getClipX() + (w >> 1);
		// Lines are drawn until their top passes minY plus the clip height.
		int maxY = minY + g.getClipHeight();

		for (int i = 0; i < message.length(); i++) {
			if (start > maxY)
				break;

			if (message.charAt(i) == ' ' || message.charAt(i) == '|') {
				if (f.stringWidth(message.toString().substring(starts, i)) > w) {
					// A line is drawn only when its bottom passes minY; e.g. minY 50, lineheight
					// 10, start 35 skips the first line (bottom 45) and draws the second at 45.
					if (start + lineheight > minY)
						g.drawString(message.toString().substring(starts, lastSpace), x, start, Graphics.TOP
								| Graphics.HCENTER);

					start = start + lineheight;
					starts = lastSpace + 1;
				} else if (message.charAt(i) == '|') {
					if (start + lineheight > minY)
						g.drawString(message.toString().substring(starts, i), x, start, Graphics.TOP
								| Graphics.HCENTER);

					start = start + lineheight;

					starts = i + 1;
				} else
					lastSpace = i;

			} else if ((i + 1) >= message.length()) {
				if (f.stringWidth(message.toString().substring(starts, i)) > w) {
					if (start + lineheight > minY)
						g.drawString(message.toString().substring(starts, lastSpace), x, start, Graphics.TOP
								| Graphics.HCENTER);

					start = start + lineheight;
					starts = lastSpace + 1;
				}
				g.drawString(message.toString().substring(starts, i), x, start, Graphics.TOP
						| Graphics.HCENTER);
			}

		}
	}

	/**
	 * Counts the lines the message wraps to at width w, with the same break rules as wrapper, and
	 * sets showLines to how many lines of lineheight fit in displaysize.
	 */
	public static void wrapperLines(Font f, int lineheight, StringBuffer message, int w, int displaysize) {
		int starts = 0;
		int lastSpace = 0;

		totLines = 0;

		for (int i = 0; i < message.length(); i++) {
			if (message.charAt(i) == ' ' || message.charAt(i) == '|') {

				// Each break adds one line; the last line is added at the final character.
				if (f.stringWidth(message.toString().substring(starts, i)) > w || message.charAt(i) == '|') {
					starts = lastSpace + 1;
					totLines++;
				} else
					lastSpace = i;

			} else if ((i + 1) >= message.length()) {
				if (f.stringWidth(message.toString().substring(starts, i)) > w) {
					starts = lastSpace + 1;
					totLines++;
				}
				// Every non-empty message that does not end in a space or '|' gets its last line
				// counted here.
				totLines++;

			}

		}
		// Integer division drops a partial line, e.g. 100 / 12 = 8; lineheight must not be 0.
		showLines = displaysize / lineheight;
	}

	/**
	 * Draws the text eight times at each one-pixel offset in dropColour, then once in the centre
	 * in textColour, giving a one-pixel outline; the graphics colour is left at textColour.
	 */
	public static void drawThickText(Graphics g, StringBuffer text, int x, int y, int location, int dropColour, int textColour) {
		g.setColor(dropColour);
		for(int j = -1; j < 2; j++){
			for(int i = -1; i < 2; i++){
				if (j == 0 && i == 0)
					continue;
				g.drawString(text.toString(), x + i, y + j, location);
			}
		}

		g.setColor(textColour);
		g.drawString(text.toString(), x, y, location);

		
	}

	/**
	 * Moves the ticker by x pixels (negative scrolls left) and draws the slice of tickerBuf that
	 * covers 0 to width at tickerY.
	 */
	public static void drawTicker(Graphics g, Font f, int x, int width) {
		tickerX += x;

		// Skips characters whose start is off screen; e.g. tickerX -20 and 6-pixel characters step
		// tickerStartChar to 4 (start +4), then the decrement below backs up to 3, which starts at
		// -2 and is partly visible.
		while (			(x <= 0 && (tickerX + f.stringWidth(tickerBuf.toString().substring(0, tickerStartChar)) < 0))
					|| 	(x > 0 && (tickerX + f.stringWidth(tickerBuf.toString().substring(0, tickerStartChar)) > width))) {
			tickerStartChar++;

			if (tickerStartChar >= tickerBuf.length()) {
				// Once every character has passed, the ticker restarts from the far side, at width
				// when scrolling left or at 0 when scrolling right.
				tickerX = x > 0 ? 0 : width;
				tickerStartChar = 0;
				tickerEndChar = 0;
			}
		}

		// Keeps the partly visible first character.
		if (tickerStartChar > 0)
			tickerStartChar--;

		if (tickerEndChar < tickerStartChar)
			tickerEndChar = tickerStartChar;

		// Screen x of the first drawn character: tickerX plus the width of the skipped prefix.
		int startX = tickerX + f.stringWidth(tickerBuf.toString().substring(0, tickerStartChar));

		// Extends the slice while its width added to tickerX stays under width, stopping before
		// the end of the buffer.
		while (tickerX + f.stringWidth(tickerBuf.toString().substring(tickerStartChar, tickerEndChar)) < width) {
			tickerEndChar++;
			if (tickerEndChar >= tickerBuf.length()) {
				tickerEndChar--;
				break;
			}
		}

		g.setColor(0xffffff);
		g.drawString(tickerBuf.toString().substring(tickerStartChar, tickerEndChar), startX, tickerY,
				Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Opens or creates the named store into rs; while rs is already open the name is ignored and
	 * that store is used.
	 */
	private static void openRecordStore(StringBuffer name)
			throws RecordStoreException {
		if (rs == null) {
			rs = RecordStore.openRecordStore(name.toString(), true);			
		}

		// A new store gets three one-byte FALSE records with ids 1 to 3, so setRecord on the flag
		// ids and on record 1 of a save store has a record to replace.
		if (rs.getNumRecords() == 0) {
			try {
				rs.addRecord(bytes, FALSE, 1);
				rs.addRecord(bytes, FALSE, 1);
				rs.addRecord(bytes, FALSE, 1);
			} catch (RecordStoreException e) {
				throw new IllegalArgumentException("openRecordStore has failed: ");
			}
		}
	}

	/**
	 * Clearing rs lets the next openRecordStore open a store by name.
	 */
	private static void closeRecordStore() throws RecordStoreException {
		if (rs != null) {
			rs.closeRecordStore();
			rs = null;
		}
	}

	/**
	 * Saves the game into record 1 of the quick store (mode true) or the normal store, then sets
	 * the matching flag in the flag store; any failure clears that flag and throws
	 * IllegalArgumentException with the sizes.
	 */
	public static void storeGame(boolean mode, GMCanvas canvas, View view) {
		StringBuffer flagStore = new StringBuffer("DUNS");
		StringBuffer saveStore = new StringBuffer("DUNSAVE");
		if (mode)
			saveStore = new StringBuffer("DUNQUIK");

		int memory = 0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] dataArr = null;

		try {
			openRecordStore(saveStore);

			// Every value goes out as one byte (writeByte keeps the low 8 bits), in exactly the
			// order getGame reads them.
			dout.writeByte(GMCanvas.gameMode);
			dout.writeByte(GMCanvas.gameLevel);
			dout.writeByte(GMCanvas.HP);
			dout.writeByte(GMCanvas.iDex);
			dout.writeByte(GMCanvas.iAtt);
			dout.writeByte(GMCanvas.iDef);
			dout.writeByte(GMCanvas.iHit);
			dout.writeByte(GMCanvas.iRecovery);
			dout.writeByte(GMCanvas.compassDirec);

			for (int i = 0; i < GMCanvas.MAX_INV; i++)
				dout.writeByte(GMCanvas.invItem[i]);	


			dout.writeByte(GMCanvas.xMap);
			dout.writeByte(GMCanvas.yMap);
			dout.writeByte(GMCanvas.direction);


			for (int i = 0; i < View.MAX_DOORS; i++)
				dout.writeByte(view.doorStatus[i]);
			
			for (int i = 0; i < View.MAX_MONSTERS; i++) {
				dout.writeByte(view.monsterDirec[i]);
				dout.writeByte(view.monsterAction[i]);
				dout.writeByte(view.monsterX[i]);
				dout.writeByte(view.monsterY[i]);
				dout.writeByte(view.monsterHP[i]);	
				dout.writeByte(view.monsterRec[i]);
			}
			
			for (int i = 0; i < View.MAX_SPECIAL; i++) {
				dout.writeByte(view.specType[i]);	
				dout.writeByte(view.specText[i]);
				// Locked specials save bit 0 of their wall cell; the others write a 0 so the
				// layout stays fixed.
				if (view.specUnlock[i] == 0) 
					dout.writeByte((byte) (view.mapOne[view.specWallX[i] + (view.specWallY[i] << View.MAP_WIDTH_SHIFT)] & 0x01));
				else
					dout.writeByte(0);
			}
			
			for (int i = 0; i < View.MAX_PADS; i++) {
				// Pads of type 2 or more, other than 4, save bit 0 of their cell; the rest write a
				// placeholder 0.
				if ((view.padType[i]>= 2) && (view.padType[i] != 4))
					dout.writeByte((byte) (view.mapOne[view.padX[i] + (view.padY[i] << View.MAP_WIDTH_SHIFT)] & 0x01));
				else
					dout.writeByte(0);
			}

			for (int i = 0; i < View.MAX_ITEMS; i++)
				dout.writeByte(view.itemType[i]);
			for (int i = 0; i < View.MAX_ITEMS; i++)
				dout.writeByte(view.itemX[i]);
			for (int i = 0; i < View.MAX_ITEMS; i++)
				dout.writeByte(view.itemY[i]);

			for (int i = 0; i < view.scrolls.length; i++)
				dout.writeByte(view.scrolls[i]);

			// pack bit 2 of eight map cells into one byte
			for (int j = 0; j < View.MAP_WIDTH; j++) {
				// MAP_WIDTH>>3 gives 4 bytes per column j. Bit 2 of cell k*8+n goes to bit 7-n; e.g.
				// only cells 0 and 7 set gives 0x80 + 0x01 = 0x81.
				for (int k = 0; k < View.MAP_WIDTH>>3; k++)
					 dout.writeByte(	((view.mapItem[k<<3][j]&0x04)<<5) + ((view.mapItem[(k<<3)+1][j]&0x04)<<4) + 
					 				((view.mapItem[(k<<3)+2][j]&0x04)<<3) + ((view.mapItem[(k<<3)+3][j]&0x04)<<2) +							
					 				((view.mapItem[(k<<3)+4][j]&0x04)<<1) + (view.mapItem[(k<<3)+5][j]&0x04) +
					 				((view.mapItem[(k<<3)+6][j]&0x04)>>1) + ((view.mapItem[(k<<3)+7][j]&0x04)>>2));				
			}				
				

			for (int i = 0; i < View.MAX_SECRET; i++)
				dout.writeByte(view.secretFound[i]);

			dataArr = bout.toByteArray();

			// Read only for the error message; it stays 0 if the failure comes earlier.
			memory = rs.getSizeAvailable();

			rs.setRecord(1, dataArr, 0, dataArr.length);

			// The save store must be closed before setValue, or the flag would be written into it.
			closeRecordStore();

			dout.close();
			bout.close();

			// Quick saves set GM_CONT and option 0; normal saves set GM_LOAD and option 3.
			if (mode) {
				setValue(GM_CONT, true, flagStore);
				GMCanvas.options[0] = true;
			} else {
				setValue(GM_LOAD, true, flagStore);
				GMCanvas.options[3] = true;
			}
			
			return;
		} catch (Exception e)	{

			try {
				// The save store may still be open; setValue must get the flag store.
				closeRecordStore();
				if (mode)
					setValue(GM_CONT, false, flagStore);
				else
					setValue(GM_LOAD, false, flagStore);
			} catch (Exception e2) {
				
			}

			StringBuffer avail = new StringBuffer("");
			avail.append(memory);

			StringBuffer required = new StringBuffer("");
			required.append(dataArr == null ? 0 : dataArr.length);

			throw new IllegalArgumentException("Store Failed - mem avail "
					+ avail.toString() + " : req " + required.toString());
		}
	}

	/**
	 * Restores the game from record 1 of the quick or normal store in storeGame's byte order; any
	 * failure closes the store and throws IllegalArgumentException.
	 */
	static void getGame(boolean mode, GMCanvas canvas, View view, boolean isLoaded) {
		StringBuffer saveStore = new StringBuffer("DUNSAVE");
		if (mode)
			saveStore = new StringBuffer("DUNQUIK");

		DataInputStream din = null;
		ByteArrayInputStream bin = null;
		byte[] dataArr = null;
		try {
			openRecordStore(saveStore);

			dataArr = rs.getRecord(1);
			bin = new ByteArrayInputStream(dataArr);
			din = new DataInputStream(bin);

			GMCanvas.gameMode = din.readByte();
			GMCanvas.gameLevel = din.readByte();
			GMCanvas.HP = din.readByte();
			GMCanvas.iDex = din.readByte();
			GMCanvas.iAtt = din.readByte();
			GMCanvas.iDef = din.readByte();
			GMCanvas.iHit = din.readByte();
			GMCanvas.iRecovery = din.readByte();
			GMCanvas.compassDirec = din.readByte();

			for (int i = 0; i < GMCanvas.MAX_INV; i++)
				GMCanvas.invItem[i] = din.readByte();

			// In game mode 4 only the stats and inventory are read and the level is raised by one;
			// otherwise the rest is read only when isLoaded is set.
			if (GMCanvas.gameMode == 4) {
				GMCanvas.gameLevel ++;
			} else if (isLoaded) {

			GMCanvas.xMap = din.readByte();
			GMCanvas.yMap = din.readByte();
			GMCanvas.direction = din.readByte();

			for (int i = 0; i < View.MAX_DOORS; i++)
				view.doorStatus[i] = din.readByte();

			for (int i = 0; i < View.MAX_MONSTERS; i++) {

				view.monsterDirec[i] = din.readByte();
				view.monsterAction[i] = din.readByte();
				view.monsterX[i] = din.readByte();
				view.monsterY[i] = din.readByte();
				view.monsterHP[i] = din.readByte();
				view.monsterRec[i] = din.readByte();
			}

				// Clears bit 6 (0x40) in every map cell.
				for (int i = 0; i < view.mapOne.length; i++)
					view.mapOne[i] &= 0xbf;
			
			// Live monsters are marked in mapMonster as 1 + index, so 0 means empty; dead ones
			// mark their cell in mapItem unless they sit at (0,0).
			for (int i = 0; i < View.MAX_MONSTERS; i++) {//just the monster position
				if (view.monsterHP[i] > 0)
					view.mapMonster[view.monsterX[i]][view.monsterY[i]] = (byte)(1+i);
				else {
					if ((view.monsterX[i] != 0) || (view.monsterY[i] != 0)) 
						view.mapItem[view.monsterX[i]][view.monsterY[i]] |= 0x02;
				}
			}


			for (int i = 0; i < View.MAX_SPECIAL; i++) {
				view.specType[i] = din.readByte();
				view.specText[i] = din.readByte();
				// Only bit 0 of the cell is restored; a byte is still read for unlocked specials
				// to keep the stream aligned.
				if (view.specUnlock[i] == 0) {
					view.mapOne[view.specWallX[i] + (view.specWallY[i] << View.MAP_WIDTH_SHIFT)] =
						(byte) ((view.mapOne[view.specWallX[i] + (view.specWallY[i] << View.MAP_WIDTH_SHIFT)] & 0xfe) | din.readByte());
				} else
					din.readByte();
			}

			for (int i = 0; i < View.MAX_PADS; i++) {
				if ((view.padType[i]>= 2) && (view.padType[i] != 4)) {
					view.mapOne[view.padX[i] + (view.padY[i] << View.MAP_WIDTH_SHIFT)] =
						(byte) ((view.mapOne[view.padX[i] + (view.padY[i] << View.MAP_WIDTH_SHIFT)] & 0xfe) | din.readByte());
				} else
					din.readByte();
			}

			for (int i = 0; i < View.MAX_ITEMS; i++)
				view.itemType[i] = din.readByte();	

			for (int i = 0; i < View.MAX_ITEMS; i++)	
				view.itemX[i] = din.readByte();

			for (int i = 0; i < View.MAX_ITEMS; i++)	
				view.itemY[i] = din.readByte();
			for (int i = 0; i < view.scrolls.length; i++)
				view.scrolls[i] = din.readByte();	

			// unpack one byte into bit 2 of eight map cells
			for (int j = 0; j < View.MAP_WIDTH; j++) {
				for (int k = 0; k < View.MAP_WIDTH>>3; k++)	{
					int item = din.readByte();
										

				 	// Keeps only the corpse marks (2) set above, so each cell ends up as 0, 2, 4 or 6.
				 	// The mask drops the sign extension from readByte.
				 	view.mapItem[k<<3][j] = (byte) ((view.mapItem[k<<3][j] & 0x02) | ((item & 0x80) >> 5));
				 	view.mapItem[(k<<3)+1][j] = (byte) ((view.mapItem[(k<<3)+1][j] & 0x02) | ((item & 0x40) >> 4));
					view.mapItem[(k<<3)+2][j] = (byte) ((view.mapItem[(k<<3)+2][j] & 0x02) | ((item & 0x20) >> 3));
				 	view.mapItem[(k<<3)+3][j] = (byte) ((view.mapItem[(k<<3)+3][j] & 0x02) | ((item & 0x10) >> 2));
				 	view.mapItem[(k<<3)+4][j] = (byte) ((view.mapItem[(k<<3)+4][j] & 0x02) | ((item & 0x08) >> 1));
				 	view.mapItem[(k<<3)+5][j] = (byte) ((view.mapItem[(k<<3)+5][j] & 0x02) | (item & 0x04));
				 	view.mapItem[(k<<3)+6][j] = (byte) ((view.mapItem[(k<<3)+6][j] & 0x02) | ((item & 0x02) << 1));			
				 	view.mapItem[(k<<3)+7][j] = (byte) ((view.mapItem[(k<<3)+7][j] & 0x02) | ((item & 0x01) << 2));	
				}				
								
			}
				
				
			for (int i = 0; i < View.MAX_SECRET; i++)
				view.secretFound[i] = din.readByte();
			}
			// Closing here lets later flag calls open the flag store by name.
			closeRecordStore();


			din.close();
			bin.close();

			return;
		} catch (Exception e) {
			// Any failure, including a record too short to read, comes out as this one exception,
			// with the save store closed so that the flags are read from their own store again.
			try {
				closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			throw new IllegalArgumentException("Load failed");
		}
	}

	/**
	 * Writes one flag byte into record id of the named store, creating the store with three false
	 * flags if needed; RecordStoreException passes to the caller.
	 */
	public static void setValue(int id, boolean value, StringBuffer storeName)
			throws RecordStoreException {
		openRecordStore(storeName);

		if (value) 
			rs.setRecord(id, bytes, TRUE, 1);
		else 
			rs.setRecord(id, bytes, FALSE, 1);

		closeRecordStore();
	}

	/**
	 * Reads a flag, returning false on any RecordStoreException, such as an unknown record id.
	 */
	public static boolean getValue(int id, StringBuffer storeName) {
		try {
			openRecordStore(storeName);
			boolean value = false;
			byte[] dataArr = rs.getRecord(id);

			// Only a one-byte record holding bytes[TRUE] counts as true; an empty record gives
			// null and reads as false.
			if (dataArr == null || dataArr.length != 1)
				value = false;
			else
				value = dataArr[0] == bytes[TRUE];

			closeRecordStore();

			return value;
		} catch (RecordStoreException e) {
		}

		return false;
	}
}
