/*
 * Loads every user-visible string for the game from a locale-specific text resource into an array
 * indexed by the short ids declared below. The constructor picks the file from the locale prefix,
 * loadStrings reads up to 3000 bytes, and fromUTF8 decodes them up to the first ']'. Each
 * newline-terminated line then fills the next id in declaration order. Five control-help lines get
 * the device's key names prepended, and getString serves lookups by id.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This class is responsible for reading the required strings file and
 * translating the UTF-8 encoding found in the files into the internal
 * char array used to store UTF-16 Unicode.
 */
class Dictionary {
	/**
	 * Each constant below takes the next value in declaration order, so that order must match the
	 * line order of the text files. Adding or moving one shifts every later id and the hard-coded
	 * cases 27 to 32 in loadStrings.
	 */
	private static short nextId=0;
	static final short TEXT_ZERO=nextId++;
	
	static final short MENU_0=nextId++;
	static final short MENU_1=nextId++;
	static final short MENU_2=nextId++;
	static final short MENU_3=nextId++;
	static final short MENU_4=nextId++;
	static final short MENU_5=nextId++;
	static final short MENU_8=nextId++;
	static final short MENU_9=nextId++;
	static final short MENU_A=nextId++;
	static final short MENU_B=nextId++;
	static final short MENU_C=nextId++;
	static final short MENU_D=nextId++;
	static final short MENU_E=nextId++;
	static final short MENU_F=nextId++;
	static final short MENU_G=nextId++;
	static final short QUIT=nextId++;
	
	static final short BT_WAIT_JOIN=nextId++;
	static final short BT_SEARCH_HOST=nextId++;
	
	//TUTORIAL
	static final short TUT_1=nextId++;
	static final short TUT_2=nextId++;
	static final short TUT_3=nextId++;
	static final short TUT_4=nextId++;
	static final short TUT_5=nextId++;
	
	static final short CONT_1=nextId++;
	static final short CONT_2=nextId++;
	static final short CONT_3=nextId++;
	static final short CONT_4=nextId++;
	static final short CONT_5=nextId++;
	static final short CONT_6=nextId++;
	
	static final short CONT=nextId++;
	static final short CONT2=nextId++;
	static final short LEVEL_COMPLETE=nextId++;
	static final short GAME_OVER=nextId++;
	
	static final short OOT=nextId++;
	
	static final short GET_READY=nextId++;
	static final short ABSORB_GREEN=nextId++;
	static final short ABSORB_PURP=nextId++;
	static final short PRESS_FIRE=nextId++;

	//CREDITS
	static final short CRED_1=nextId++;
	static final short CRED_2=nextId++;
	static final short CRED_3=nextId++;
	static final short CRED_4=nextId++;
	static final short CRED_5=nextId++;
	static final short CRED_6=nextId++;
	static final short CRED_7=nextId++;
	static final short CRED_8=nextId++;
	static final short CRED_9=nextId++;
	
	static final short INT_CONN=nextId++;
	static final short SUB_SUC=nextId++;
	static final short SUB_FAIL=nextId++;
	
	static final short TIME=nextId++;
	static final short LIVES=nextId++;
	static final short SCORE=nextId++;
	
	static final short BACK=nextId++;
	static final short SELECT=nextId++;
	
	static final short ATTACK=nextId++;
	static final short PICKUP=nextId++;
	static final short INV=nextId++;
	static final short OPTIONS=nextId++;
	static final short OPEN=nextId++;
	static final short CLOSE=nextId++;
	static final short INSERT=nextId++;
	static final short REMOVE=nextId++;
	static final short DROP=nextId++;
	static final short MOVE=nextId++;
	static final short USE=nextId++;
	static final short MAP=nextId++;
	static final short GAME=nextId++;

	static final short TEXT_ONE=nextId++;
	static final short TEXT_TWO=nextId++;
	static final short TEXT_THREE=nextId++;
	static final short TEXT_FOUR=nextId++;
	static final short TEXT_FIVE=nextId++;
	static final short TEXT_SIX=nextId++;
	static final short TEXT_ATT=nextId++;
	static final short TEXT_DEF=nextId++;
	static final short TEXT_DEX=nextId++;
	
	static final short W_H1=nextId++;
	static final short W_H2=nextId++;
	static final short W_H3=nextId++;
	
	static final short W_SW1=nextId++;
	static final short W_SW2=nextId++;
	static final short W_SW3=nextId++;
	static final short W_SW4=nextId++;
	
	static final short W_SH1=nextId++;
	static final short W_SH2=nextId++;
	static final short W_SH3=nextId++;
	
	static final short W_A1=nextId++;
	static final short W_A2=nextId++;
	static final short W_A3=nextId++;
	
	static final short W_R1=nextId++;
	static final short W_R2=nextId++;
	static final short W_R3=nextId++;
	static final short W_R4=nextId++;
	
	static final short W_F1=nextId++;
	static final short W_F2=nextId++;
	
	static final short W_C1=nextId++;
	
	static final short W_B1=nextId++;
	static final short W_B2=nextId++;
	
	static final short W_S1=nextId++;
	static final short W_S2=nextId++;
	static final short W_S3=nextId++;
	static final short W_S4=nextId++;
	static final short W_S5=nextId++;
	static final short W_S6=nextId++;
	static final short W_S7=nextId++;
	
	static final short BT_LOST=nextId++;
	
	static final short COMP1=nextId++;
	static final short COMP2=nextId++;
	static final short COMP3=nextId++;
	static final short COMP4=nextId++;
	static final short COMP5=nextId++;

	/**
	 * Equals the number of ids declared above; it sizes the strings array and ends loading.
	 */
	static final short NUM_IDS=nextId;

	private static Dictionary instance=null;

	private String[] strings;
	/**
	 * Static, so the last constructed Dictionary sets it for all code; a null system locale falls
	 * back to English.
	 */
	static String locale;
	GameCanvas canvas;
	
	/**
	 * Constructor
	 */
	Dictionary(GameCanvas gc, String locale, String encoding) {
		canvas = gc;
		Dictionary.locale = locale == null ? "en" : locale;
		strings=loadStrings();
	}
	
	private String[] loadStrings() {
		String[] strings = new String[NUM_IDS];
		DataInputStream dis = null;
		// Files longer than 3000 bytes are cut off at that length.
		byte[] input=new byte[3000];
		try {
			// Only the prefix is compared, so fr-CA or fr_FR still loads French. Spanish maps to
			// sp.txt and any unmatched locale to English.
			if (locale.startsWith("de")){
				dis = new DataInputStream(getClass().getResourceAsStream("/de.txt"));
			}else if (locale.startsWith("fr")){
				dis = new DataInputStream(getClass().getResourceAsStream("/fr.txt"));
			}else if (locale.startsWith("it")){
				dis = new DataInputStream(getClass().getResourceAsStream("/it.txt"));
			}else if (locale.startsWith("es")){
				dis = new DataInputStream(getClass().getResourceAsStream("/sp.txt"));
			}else{
				dis = new DataInputStream(getClass().getResourceAsStream("/en.txt"));
			}
			// readFully throws EOFException when the file is shorter than the buffer. The bytes
			// read so far stay in place and the rest stay zero, so decoding relies on the ']'
			// terminator.
			dis.readFully(input);
		} catch (EOFException eofe) {
		} catch (Exception e)  {
			// Any other failure, such as a missing resource, returns an array whose entries are
			// all null.
			return strings;
		} finally {
			try {
				if (dis != null) dis.close();
			}
			catch(Exception e_) {}
		}
		String inputStr = fromUTF8(input);
		
		if (inputStr != null) {
			strings[TEXT_ZERO]="";
			int i = 1;
			StringBuffer nextString = null;
			// A line is stored only when its '\n' is reached, so text after the final newline is
			// not stored.
			for (int r = 0; r < inputStr.length(); r++) {
				if (nextString == null)
					nextString = new StringBuffer("");
				if (inputStr.charAt(r) == '\n') {
					// the control help lines are prefixed with the device's key names
					switch (i) {
					 case 27: // CONT_4
						 // Key names come from the device's game-action mappings. For example, a
						 // device naming its LEFT key "4" turns "Move" into "|4 Move".
						 strings[i++]="|"+canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT))+" " + nextString.toString();
						 break;
					 case 28: // CONT_5
						 strings[i++]="|"+canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT))+" " + nextString.toString();
						 break;
					 case 29: // CONT_6
						 strings[i++]="|"+canvas.getKeyName(canvas.getKeyCode(Canvas.UP))+" " + nextString.toString();
						 break;
					 case 30: // CONT
						 strings[i++]="|"+canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN))+" " + nextString.toString();
						 break;
					 case 31: // CONT2
						 strings[i++]="|"+canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE))+" " + nextString.toString();
						 break;
					 case 32: // LEVEL_COMPLETE holds all control lines, the read line goes to the next id
						 // With i at 32, this stores ids 26 to 31 joined. It then falls through: i
						 // becomes 34 and the line just read is stored at id 33.
						 strings[i++]=strings[CONT_3]+strings[CONT_4]+strings[CONT_5]+strings[CONT_6]+strings[CONT]+strings[CONT2];
					 default:
						i++;
						strings[i - 1] = nextString.toString();	 
						break;
					}	
					// Stops once every id is filled, ignoring any extra lines.
					if (i >= Dictionary.NUM_IDS)
						break;
					nextString = null;
					continue;
				}
				// Carriage returns are dropped, so files with CRLF line endings give the same
				// strings.
				if (inputStr.charAt(r) != '\r')
					nextString.append(inputStr.charAt(r));
				
			}
		}
		return strings;
	}

	/**
	 * This will return the string with the required identifier
	 */
	String getString(int which) {
		// May return null when loading failed or the file had fewer lines than ids.
		if (which>=0 && which<strings.length) return strings[which];
		else throw new IllegalArgumentException("Errore"+which+" "+strings.length);
	}
	
	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into UTF-16 chars. The output never holds
	 * more chars than input bytes, so a char array of the input length is enough.
	 */
	static String fromUTF8(byte[] utf8String) {
	    int len = utf8String.length;
	    char[] utf16String = new char[len];
	    int i = 0;
	    for (int j = 0; j < len; j++){
	      int c = utf8String[j] & 0xFF;
	      if (c >= 0x80) {
		    // Lead bytes from 0x80 to 0xDF take the two-byte path. For example, C3 A9 gives (0x03
		    // << 6) | 0x29 = 0xE9, which is é.
		    if (c < 0xE0) {
		      c = (c & 0x1F) << 6 | utf8String[++j] & 0x3F;
		    } else {
		      // Any lead byte from 0xE0 up is read as three bytes: four low bits from the lead,
		      // then six from each continuation byte.
		      c = (c & 0xF) << 12 | (utf8String[++j] & 0x3F) << 6 | utf8String[++j] & 0x3F;
		      // skip the byte order mark
		      if (c == 65279)
		        continue;
		    }
	      }
	      // ']' marks the end of the text
	      if(c==']') break;
		  utf16String[(i++)] = ((char)c);
	    }
	    // Only the i chars written are used, so skipped byte order marks and everything after ']'
	    // add nothing.
	    return new String(utf16String, 0, i);
	}
}
